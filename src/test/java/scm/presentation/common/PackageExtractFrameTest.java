package scm.presentation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scm.ClientFixture;
import scm.presentation.ScmMainDisplay;

public class PackageExtractFrameTest {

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

	/** Runs launch() as the Action menu does on Bundle, the package shown first. */
	@Test
	public void bundleItemsUnderTheirDirectoriesSecretRefused() throws Exception {
		new Thread(PackageExtractFrame::launch).start();
		Window dialog = Screens.waitForButton("Extract files");
		Screens.click(dialog, "Extract files");
		String text = Screens.results("failed to extract.");
		assertTrue(text, text.contains("  9 files extracted successfully.")
			&& text.contains("  1 item(s) and 0 file(s) failed to extract."));
		assertTrue(text, text.contains("Item: directory \".\" project Secret, generic main: Package item read permission denied"));
		assertFalse(Screens.exists("secret"));

		assertTrue(Screens.holds("release/README.txt", "main/README.txt@1"));
		assertTrue(Screens.holds("release/src/lib/Util.java", "main/src/lib/Util.java@2"));
		assertTrue(Screens.holds("release/docs/manual.txt", "main/docs/manual.txt@2"));
		// Test phase: CR-3 needs CR-4 (Development) and CR-5 needs CR-3, so only CR-2 and CR-6
		assertTrue(Screens.holds("interim/README.txt", "main/README.txt@2"));
		assertTrue(Screens.holds("interim/docs/logo.bin", "main/docs/logo.bin@2"));
		assertFalse(Screens.exists("interim/src") || Screens.exists("interim/docs/manual.txt"));
		// "/lib": the leading separator dropped
		assertTrue(Screens.holds("lib/src/lib/Helper.java", "main/src/lib/Helper.java@3"));

		String bom = Screens.written("SSCM_PKG_BOM_", "End Of Report");
		assertEquals(bom, 3, bom.split("Extracted to:").length - 1);
		assertTrue(bom, bom.contains("<i>Bundle</i>") && bom.contains("<i>interim</i>")
			&& bom.contains("<td>logo.bin</td><td>2</td><td>docs</td>") && bom.contains("<td>Helper.java</td><td>3</td>"));
		assertEquals(9, Screens.written("SSCM_PKG_FL_", "").split("\n").length);
		String log = ClientFixture.server.packageLog.toString();
		assertTrue(log, log.contains("alice: ") && log.contains("extracting package \"Bundle\"")
			&& log.contains("item (4) project Secret, generic main directory \".\"; extract failed"));
	}

	/** Called on the event thread, the frame opens on the package given and extracts it. */
	@Test
	public void openForPackagePreselects() throws Exception {
		SwingUtilities.invokeLater(() -> PackageExtractFrame.openForPackage(display, "Docs"));
		Window dialog = Screens.waitForButton("Extract files");
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Docs", ((JComboBox)Screens.find(dialog, JComboBox.class, null).get(0)).getSelectedItem());
		Screens.click(dialog, "Extract files");
		String text = Screens.results("failed to extract.");
		assertTrue(text, text.contains("  2 files extracted successfully."));
		assertTrue(Screens.holds("dev/README.txt", "dev/README.txt@1"));
		assertTrue(Screens.holds("dev/src/app/App.java", "dev/src/app/App.java@2"));
	}

	/** A directory typed into the field, not browsed to, is where the package goes. */
	@Test
	public void typedTargetDirectory() throws Exception {
		SwingUtilities.invokeLater(() -> PackageExtractFrame.openForPackage(display, "Docs"));
		Window dialog = Screens.waitForButton("Extract files");
		JTextField field = (JTextField)Screens.find(dialog, JTextField.class, null).get(0);
		SwingUtilities.invokeAndWait(() -> field.setText(new File(ClientFixture.localRoot, "typed").getPath()));
		Screens.click(dialog, "Extract files");
		Screens.results("failed to extract.");
		assertTrue(Screens.holds("typed/dev/README.txt", "dev/README.txt@1"));
		assertFalse(Screens.exists("dev"));
	}

	/** The BOM of a directory item lists the files workers took while later directories were listed. */
	@Test
	public void directoryBomListsFilesTakenDuringListing() throws Exception {
		new File(ClientFixture.localRoot, "dev").mkdirs();
		SwingUtilities.invokeLater(() -> PackageExtractFrame.openForPackage(display, "Docs"));
		Window dialog = Screens.waitForButton("Extract files");
		Window results;
		// The item waits on the stand-in for its project until the results window is found
		synchronized (ClientFixture.server) {
			Screens.click(dialog, "Extract files");
			results = Screens.waitForButton("Stop package extract");
		}
		// Listing "src" waits here to note the directory it made, while a worker wakes and takes README.txt
		synchronized (results) {
			Thread.sleep(2000);
		}
		Screens.results("failed to extract.");
		String bom = Screens.written("SSCM_PKG_BOM_", "End Of Report");
		assertTrue(bom, bom.contains("<td>README.txt</td>") && bom.contains("<td>App.java</td>"));
	}
}
