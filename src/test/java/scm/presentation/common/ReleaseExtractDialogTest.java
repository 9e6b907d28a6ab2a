/*
 * Tests ReleaseExtractDialog by opening it through launch on a new thread or through
 * openForRelease on the event thread. Each test presses "Extract files" and waits for the results
 * text. It then compares files under the local root with seed files and checks the BOM and
 * file-list reports. The local root is emptied before each test so that exists and holds see only
 * that extract's output.
 */
package scm.presentation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scm.ClientFixture;
import scm.presentation.ScmMainDisplay;

public class ReleaseExtractDialogTest {

	/**
	 * The main display from ClientFixture.start, passed to openForRelease.
	 */
	private static ScmMainDisplay display;

	@BeforeClass
	public static void startClient() throws Exception {
		display = ClientFixture.start();
	}

	@AfterClass
	public static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@Before
	public void emptyRoot() throws Exception {
		Screens.emptyRoot();
	}

	/** Runs launch() as the Action menu does, on R2 (the release shown first), with Include Base as given. */
	private String extractR2(boolean includeBase) throws Exception {
		// launch runs on its own thread, and the test thread polls for the dialog with
		// waitForButton.
		new Thread(ReleaseExtractDialog::launch).start();
		Window dialog = Screens.waitForButton("Extract files");
		// The checkbox is matched by its text; find casts matches to AbstractButton when a text is
		// given, which JCheckBox satisfies.
		JCheckBox base = (JCheckBox)Screens.find(dialog, JCheckBox.class, "Include Base").get(0);
		SwingUtilities.invokeAndWait(() -> base.setSelected(includeBase));
		// The release is read from the second combo box (index 1) inside the dialog.
		assertEquals("R2", ((JComboBox)Screens.find(dialog, JComboBox.class, null).get(1)).getSelectedItem());
		Screens.click(dialog, "Extract files");
		// results returns once the text holds this line and also disposes the results window.
		return Screens.results("*** Extract of release");
	}

	@Test
	public void releaseR2WithAndWithoutBase() throws Exception {
		// Without the base, only R2's three files are extracted, all at revision 2.
		String text = extractR2(false);
		assertTrue(text, text.contains("completes successfully (3 files)"));
		assertTrue(Screens.holds("src/app/App.java", "main/src/app/App.java@2"));
		assertTrue(Screens.holds("src/lib/Util.java", "main/src/lib/Util.java@2"));
		assertTrue(Screens.holds("docs/manual.txt", "main/docs/manual.txt@2"));
		assertFalse(Screens.exists("README.txt") || Screens.exists("src/lib/Helper.java"));
		String bom = Screens.written("SSCM_REL_BOM_", "End Of Report");
		assertTrue(bom, bom.contains("<i>R2</i>") && bom.contains("<td>Util.java</td><td>2</td><td>src/lib</td>"));
		// Expected file-list lines show the path with dots for separators, then a tab and the
		// revision.
		assertEquals("docs.manual.txt\t2\nsrc.app.App.java\t2\nsrc.lib.Util.java\t2\n",
			Screens.written("SSCM_REL_FL_", ""));

		// The root is emptied again because the second extract writes to the same place, and
		// exists would otherwise see the first run's files.
		Screens.emptyRoot();
		text = extractR2(true);
		// With the base added the count rises from 3 to 6, and Util.java still comes out at
		// revision 2.
		assertTrue(text, text.contains("completes successfully (6 files)"));
		assertTrue(Screens.holds("README.txt", "main/README.txt@1"));
		assertTrue(Screens.holds("src/lib/Old.java", "main/src/lib/Old.java@1"));
		assertTrue(Screens.holds("docs/logo.bin", "main/docs/logo.bin@1"));
		assertTrue(Screens.holds("src/lib/Util.java", "main/src/lib/Util.java@2"));
		assertFalse(Screens.exists("src/app/Util.java"));
		// A base file at the root appears with a leading dot, as ".README.txt".
		assertTrue(Screens.written("SSCM_REL_FL_", "").contains(".README.txt\t1\n"));
	}

	/** Called on the event thread, the dialog opens on the release given and extracts it. */
	@Test
	public void openForReleasePreselects() throws Exception {
		SwingUtilities.invokeLater(() -> ReleaseExtractDialog.openForRelease(display, "main", "R1"));
		Window dialog = Screens.waitForButton("Extract files");
		// The empty task runs after queued events, so the combo selection has settled before it is
		// read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("R1", ((JComboBox)Screens.find(dialog, JComboBox.class, null).get(1)).getSelectedItem());
		Screens.click(dialog, "Extract files");
		String text = Screens.results("*** Extract of release");
		assertTrue(text, text.contains("completes successfully (6 files)"));
		assertTrue(Screens.holds("src/app/Util.java", "main/src/app/Util.java@1"));
		assertTrue(Screens.written("SSCM_REL_BOM_", "End Of Report").contains("<i>R1</i>"));
	}

	/** Opened on the event thread, the extract leaves it free: the stop reaches the running workers. */
	@Test
	public void stopReachesExtractOpenedOnEventThread() throws Exception {
		SwingUtilities.invokeLater(() -> ReleaseExtractDialog.openForRelease(display, "main", "R1"));
		AbstractButton extract = (AbstractButton)Screens.find(Screens.waitForButton("Extract files"),
			AbstractButton.class, "Extract files").get(0);
		// The worker on manual.txt waits on the stand-in to reserve its content until this is left
		synchronized (ClientFixture.server) {
			// While this thread holds the server's monitor, the extract cannot finish, so the stop
			// press lands while the extract is running.
			SwingUtilities.invokeLater(() -> extract.doClick(0));
			Window results = Screens.waitForButton("Stop release extract");
			FutureTask stop = new FutureTask(() -> ((AbstractButton)Screens.find(results, AbstractButton.class,
				"Stop release extract").get(0)).doClick(0), null);
			SwingUtilities.invokeLater(stop);
			// The five-second limit fails the test if the event thread stays busy and never runs
			// the stop click.
			stop.get(5, TimeUnit.SECONDS);
		}
		// The monitor is released first, so the halted line can be written.
		Screens.results("** Release extract halted manually **");
	}
}
