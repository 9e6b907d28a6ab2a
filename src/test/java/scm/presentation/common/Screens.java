package scm.presentation.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import scm.ClientFixture;
import scm.utilities.SCMFileMgmt;

/** Drives the extract screens' windows from a test. */
public class Screens {

	/** The showing window with a button of that text. */
	public static Window waitForButton(String text) throws Exception {
		for (int tries = 0; tries < 100; tries++) {
			Window [] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++)
				if (windows[i].isShowing() && !find(windows[i], AbstractButton.class, text).isEmpty())
					return windows[i];
			Thread.sleep(100);
		}
		throw new AssertionError("no window with a button " + text);
	}

	/** The components of the type inside the window, those with the text when one is given. */
	public static Vector find(Container parent, Class type, String text) {
		Vector found = new Vector();
		Component [] children = parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i])
				&& (text == null || text.equals(((AbstractButton)children[i]).getText())))
				found.add(children[i]);
			if (children[i] instanceof Container)
				found.addAll(find((Container)children[i], type, text));
		}
		return found;
	}

	public static void click(Window window, String text) throws Exception {
		click((AbstractButton)find(window, AbstractButton.class, text).get(0));
	}

	/** Clicks on the event thread; a modal dialog the click opens runs the empty task. */
	public static void click(final AbstractButton button) throws Exception {
		SwingUtilities.invokeLater(() -> button.doClick(0));
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The results window's text once it holds the end line; the window is then closed. */
	public static String results(String end) throws Exception {
		for (int tries = 0; tries < 200; tries++) {
			Window [] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++)
				if (windows[i] instanceof ExtractResultsWindow && windows[i].isShowing()) {
					String text = ((JTextArea)find(windows[i], JTextArea.class, null).get(0)).getText();
					if (text.contains(end)) {
						windows[i].dispose();
						return text;
					}
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no results window ending " + end);
	}

	/** The file under the local root holds the seed's Alpha file, e.g. "main/README.txt@1". */
	public static boolean holds(String path, String seedFile) throws Exception {
		File file = new File(ClientFixture.localRoot, path);
		return file.exists() && Arrays.equals(SCMFileMgmt.readFile(file.getPath()),
			SCMFileMgmt.readFile("stubs/seed/files/Alpha/" + seedFile));
	}

	/** The text of the one file in the local root named with the prefix, once it holds the end. */
	public static String written(final String prefix, String end) throws Exception {
		for (int tries = 0; tries < 100; tries++) {
			String [] names = ClientFixture.localRoot.list((dir, name) -> name.startsWith(prefix));
			if (names.length != 1)
				throw new AssertionError(names.length + " files named " + prefix);
			String text = new String(SCMFileMgmt.readFile(new File(ClientFixture.localRoot, names[0]).getPath()));
			if (text.contains(end))
				return text;
			Thread.sleep(100);
		}
		throw new AssertionError(prefix + " file not ended by " + end);
	}

	public static boolean exists(String path) {
		return new File(ClientFixture.localRoot, path).exists();
	}

	public static void emptyRoot() throws Exception {
		SCMFileMgmt.deleteDirectory(ClientFixture.localRoot.getPath());
		ClientFixture.localRoot.mkdirs();
	}
}
