/*
 * Tests FileSelectionTreePanel by building it on the event thread from a Vector of selected paths,
 * sometimes with extra files added to main for that build only. Each test then reads the selection
 * back through getSelectedPaths, or reads the tick on each tree row. open sets the static panel
 * and tree fields that ticks and click read, so each test must call open first. The client is
 * started once for the class and stopped after its last test.
 */
package scm.presentation.common;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scm.ClientFixture;

public class FileSelectionTreePanelTest {

	private static FileSelectionTreePanel panel;

	private static JTree tree;

	@BeforeClass
	public static void startClient() throws Exception {
		ClientFixture.start();
	}

	@AfterClass
	public static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Test
	public void initialSelectionIsShownAndTicksChangeTheSelectedPaths() throws Exception {
		// The selection mixes "." for main itself, a "src/app/..." entry and one file; the
		// expected rows show main, app and App.java ticked from the "..." entry, and manual.txt
		// ticked on its own.
		Vector selection = new Vector(Arrays.asList(".", "src/app/...", "docs/manual.txt"));
		open(selection);
		assertEquals("main+ docs logo.bin manual.txt+ src app+ App.java+ lib Helper.java README.txt", ticks());
		assertEquals(selection, panel.getSelectedPaths());

		// untick the manual, tick Helper.java, make src/app a single entry
		click("manual.txt");
		click("Helper.java");
		// After these presses App.java loses its tick and the list gains "src/app" and
		// "src/lib/Helper.java", in that order.
		click("app");
		assertEquals("main+ docs logo.bin manual.txt src app+ App.java lib Helper.java+ README.txt", ticks());
		assertEquals(Arrays.asList(".", "src/app", "src/lib/Helper.java"), panel.getSelectedPaths());
	}

	@Test
	public void selectionWithoutTheGenericKeepsItsEntries() throws Exception {
		// Without "." the entries still come back exactly as given.
		Vector selection = new Vector(Arrays.asList("src/app/...", "docs/manual.txt"));
		open(selection);
		assertEquals(selection, panel.getSelectedPaths());
	}

	@Test
	public void branchTakesNoSiblingWhoseNameItBegins() throws Exception {
		Vector selection = new Vector(Arrays.asList(".", "src/app/..."));
		// Adding src/application makes a sibling directory whose name starts with "app"; the
		// "src/app/..." entry must not spread to it.
		open(selection, "src/application/Main.java");
		assertEquals(selection, panel.getSelectedPaths());
	}

	@Test
	public void fileWhoseNameBeginsAnotherEntryIsKept() throws Exception {
		Vector selection = new Vector(Arrays.asList(".", "README.txt", "README"));
		// The added file README is a prefix of README.txt; both entries must still read back
		// unchanged.
		open(selection, "README");
		assertEquals(selection, panel.getSelectedPaths());
	}

	/** Shows a panel with the selection on main, with these files added to main for it. */
	private static void open(final Vector selection, String ... files) throws Exception {
		// Each row is a six-field String array whose path field holds the file name.
		Vector rows = new Vector();
		for (int i = 0; i < files.length; i++)
			rows.add(new String[] {"Alpha", "main", files[i], "1", "2024/01/15 10:00:00", files[i]});
		// The rows are added before the panel is built so that its listing includes them. They are
		// removed in finally so later tests see only the base files, even if building fails.
		ClientFixture.server.versions.addAll(rows);
		try {
			// invokeAndWait makes panel and tree set before open returns.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					panel = new FileSelectionTreePanel("Files of the delta", "Tick to include", selection);
					JDialog dialog = new JDialog((java.awt.Frame)null, "Delta files");
					dialog.getContentPane().add(panel);
					dialog.pack();
					dialog.setVisible(true);
					// The tree is the first JTree found anywhere inside the dialog.
					tree = (JTree)Screens.find(dialog, JTree.class, null).get(0);
				}
			});
		}
		finally {
			ClientFixture.server.versions.removeAll(rows);
		}
	}

	/** The rows below the root, each ticked one marked "+". */
	private static String ticks() throws Exception {
		// A one-element array lets the anonymous Runnable write a result that the outer method
		// returns.
		final String [] rows = {""};
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Row 0 is the root and is skipped; only rows currently shown are counted.
				for (int i = 1; i < tree.getRowCount(); i++) {
					JCheckBox box = (JCheckBox)tree.getCellRenderer().getTreeCellRendererComponent(tree,
							tree.getPathForRow(i).getLastPathComponent(), false, true, false, i, false);
					// For example, the first expected string begins "main+ docs", with no leading
					// space before row 1.
					rows[0] += (i > 1 ? " " : "") + box.getText() + (box.isSelected() ? "+" : "");
				}
			}
		});
		return rows[0];
	}

	private static void click(final String name) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Every row whose node text equals the name is pressed, not only the first.
				for (int i = 0; i < tree.getRowCount(); i++)
					if (tree.getPathForRow(i).getLastPathComponent().toString().equals(name)) {
						Rectangle r = tree.getRowBounds(i);
						// Only a MOUSE_PRESSED is sent, near the row's left edge and vertically
						// centred, so the expected ticks rely on a press alone changing the row.
						tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
								0, r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
					}
			}
		});
	}
}
