package scm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scm.interfaces.Scmd_int;
import scm.presentation.ScmMainDisplay;
import scm.presentation.common.AboutDialog;
import scm.presentation.common.MainMenuBar;
import scm.presentation.common.Screens;
import scm.utilities.ScmCompManager;

public class ScmTest {

	private static ScmMainDisplay display;

	@BeforeClass
	public static void startClient() throws Exception {
		display = ClientFixture.start();
	}

	@AfterClass
	public static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	public void startShowsTheGenericsTree() throws Exception {
		int [] indexes = {1, 2, 4, 8, 9, 11};
		for (int i = 0; i < indexes.length; i++)
			assertNotNull("component " + indexes[i], ScmCompManager.locate(indexes[i]));
		assertTrue(display.isShowing());
		JTree tree = ClientFixture.tree();
		String rows = "";
		for (int i = 0; i < tree.getRowCount(); i++)
			rows += tree.getPathForRow(i).getLastPathComponent() + ";";
		assertTrue(rows, rows.startsWith("Alpha;main;") && rows.contains(";src;") && rows.contains(";docs;"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		try {
			Scm.start("alice", "wrong");
			fail("login with a wrong password accepted");
		}
		catch (Exception refused) {
		}
	}

	@Test
	public void aboutShowsServerVersionsAndNoLicence() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				AboutDialog.showAbout();
			}
		}).start();
		AboutDialog about = (AboutDialog)waitForWindowWith(JTextArea.class);
		String text = ((JTextArea)Screens.find(about, JTextArea.class, null).get(0)).getText();
		about.setVisible(false);
		String version = ((Scmd_int)ScmCompManager.locate(8)).getSoftwareVersion().m_softwareVerNo;
		assertTrue(about.getTitle(), about.getTitle().matches(".*: localhost.*:" + Scm.getServerPort()));
		assertTrue(text, text.contains("Software Version: " + version + "\n"));
		assertTrue(text, text.endsWith("License data unavailable."));
	}

	@Test
	public void helpMenuOpensTheIndex() throws Exception {
		final MainMenuBar bar = (MainMenuBar)display.getJMenuBar();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				bar.getHelpItem().doClick();
			}
		});
		JEditorPane page = (JEditorPane)Screens.find(waitForWindowWith(JEditorPane.class), JEditorPane.class, null).get(0);
		for (int tries = 0; tries < 50 && !page.getText().contains("The main window"); tries++)
			Thread.sleep(100);
		assertTrue(page.getText(), page.getText().contains("The main window"));
	}

	/** The first window besides the main one that shows a component of the type. */
	private static Window waitForWindowWith(Class type) throws Exception {
		for (int tries = 0; tries < 100; tries++) {
			Window [] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++)
				if (windows[i] != display && windows[i].isShowing() && !Screens.find(windows[i], type, null).isEmpty())
					return windows[i];
			Thread.sleep(100);
		}
		throw new AssertionError("no window with a " + type.getName());
	}
}
