package scm.presentation.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scm.ClientFixture;
import scm.presentation.ScmMainDisplay;
import scm.presentation.ScmTreeComponent;
import scm.proxy.ClientToProxyManager;
import scm.transport.FileDescriptor_d;
import scm.transport.Pref_d;
import scm.utilities.SCMFileMgmt;
import scm.utilities.ScmCompManager;

/** The extract screens as the main window's Action menu opens them, against the stand-in. */
public class ExtractScreensTest {

	private static final String SEED = "stubs/seed/files/Alpha/main/";

	private static ScmMainDisplay display;

	private static File root;

	@BeforeClass
	public static void startClient() throws Exception {
		display = ClientFixture.start();
		root = ClientFixture.localRoot;
	}

	@AfterClass
	public static void stopClient() throws Exception {
		ClientFixture.stop();
	}

	@After
	public void clean() throws Exception {
		SCMFileMgmt.deleteDirectory(root.getPath());
		root.mkdirs();
	}

	@Test
	public void extractsSelectedDirectoriesReadOnly() throws Exception {
		// selected files stand for their directory, taken once
		extract(false, false, new String[] {"docs", "logo.bin"}, new String[] {"docs", "manual.txt"});
		Screens.results("Successfully retrieved 2 files");
		assertFiles(false, "docs/logo.bin@2", "docs/manual.txt@2");
		clean();
		extract(false, false, new String[] {"src"});
		Screens.results("Successfully retrieved 0 files");
		extract(true, false, new String[] {"src"}, new String[] {"docs"});
		Screens.results("Successfully retrieved 4 files");
		// docs/manual.txt is past the reservation size: it arrives over the transport socket
		assertFiles(false, "src/app/App.java@3", "src/lib/Helper.java@3", "docs/logo.bin@2", "docs/manual.txt@2");
		clean();
		extract(true, false);
		Screens.results("Successfully retrieved 5 files");
		assertFiles(false, "README.txt@2", "src/app/App.java@3", "src/lib/Helper.java@3", "docs/logo.bin@2", "docs/manual.txt@2");
		assertFalse(new File(root, "src/lib/Old.java").exists());
	}

	@Test
	public void existingFilesPromptAndEachAnswerActs() throws Exception {
		String [] src = {"src"}, docs = {"docs"};
		extract(true, false, src, docs);
		Screens.results("Successfully retrieved 4 files");
		editLocally();
		extract(true, false, src, docs);
		answer("No to All");
		Screens.results("failed to retrieve 4 files, 0 were successful");
		assertEquals("local\n", read("docs/logo.bin"));
		extract(true, false, src, docs);
		for (int i = 0; i < 4; i++)
			answer(prompt().contains("App.java") ? "Yes" : "No");
		Screens.results("failed to retrieve 3 files, 1 were successful");
		assertFiles(false, "src/app/App.java@3");
		assertEquals("local\n", read("src/lib/Helper.java"));
		editLocally();
		extract(true, false, src, docs);
		answer("Cancel");
		Screens.results("halted by user");
		assertEquals("local\n", read("docs/manual.txt"));
		extract(true, false, src, docs);
		answer("Yes to All");
		Screens.results("Successfully retrieved 4 files");
		assertFiles(false, "src/app/App.java@3", "src/lib/Helper.java@3", "docs/logo.bin@2", "docs/manual.txt@2");
	}

	@Test
	public void overwriteThatCannotBeDoneFailsTheFile() throws Exception {
		// a local directory stands where the file goes: agreeing to overwrite cannot remove it
		new File(root, "docs/logo.bin/mine").mkdirs();
		extract(false, false, new String[] {"docs"});
		answer("Yes to All");
		Screens.results("failed to retrieve 1 files, 1 were successful");
		clean();
		new File(root, "src/app/App.java/mine").mkdirs();
		extractByTime();
		answer("Yes to All");
		Screens.results("failed to retrieve 1 files, 2 were successful");
	}

	@Test
	public void failedFileListLetsTheWorkersEnd() throws Exception {
		// a version row without its path then: the server fails to list docs
		String [] row = {"Alpha", "main", "docs/notes.txt", "1", "2024/01/15 10:00:00"};
		ClientFixture.server.versions.add(row);
		try {
			extract(false, false, new String[] {"docs"});
			String error = answer("OK");
			assertTrue(error, error.startsWith("Failed to retrieve file information."));
		}
		finally {
			ClientFixture.server.versions.remove(row);
		}
		// closes the results window, which holds no end line
		Screens.results("");
		for (int tries = 0; tries < 30 && workersLeft(); tries++)
			Thread.sleep(100);
		assertFalse(workersLeft());
	}

	@Test
	public void forEditChecksOutToTheUserAndWritesWritable() throws Exception {
		HashMap checkouts = ClientFixture.server.checkouts, locks = ClientFixture.server.locks;
		// main's preference takes no lock: bob's check-out leaves the file to alice too
		checkouts.put("Alpha/main/src/lib/Helper.java", "bob");
		extract(true, true, new String[] {"src"}, new String[] {"docs"});
		assertEquals("4 of 4 files checked out for edit.", answer("OK"));
		assertFiles(true, "src/app/App.java@3", "src/lib/Helper.java@3", "docs/logo.bin@2", "docs/manual.txt@2");
		assertEquals("alice", checkouts.get("Alpha/main/src/lib/Helper.java"));
		assertTrue(locks.isEmpty());
		// dev's preference locks: bob's locked README.txt is refused to alice, App.java is locked to her
		clean();
		locks.put("Alpha/dev/README.txt", "bob");
		JComboBox generics = (JComboBox)Screens.find(display, JComboBox.class, null).get(1);
		SwingUtilities.invokeAndWait(() -> generics.setSelectedItem("dev"));
		try {
			extract(true, true);
			String report = answer("OK");
			assertTrue(report, report.startsWith("1 of 2 files checked out") && report.contains("locked by bob"));
			assertEquals("alice", locks.get("Alpha/dev/src/app/App.java"));
		}
		finally {
			SwingUtilities.invokeAndWait(() -> generics.setSelectedItem("main"));
		}
	}

	@Test
	public void extractToPutsFilesBelowTheDirectoryRelativeToTheFirstEntry() throws Exception {
		ClientFixture.select(new String[] {"src", "app"});
		Vector entries = new Vector();
		entries.add(new File("src/app"));
		assertEquals(1, ExtractFilesDialog.extractTo(entries, new File(root, "out")));
		Screens.results("Successfully retrieved 1 files");
		assertEquals(new String(Files.readAllBytes(new File(SEED + "src/app/App.java@3").toPath())), read("out/app/App.java"));
	}

	@Test
	public void extractByTimeWritesEachVersionInRangeAtItsPathThen() throws Exception {
		ClientFixture.select(new String[] {"src"});
		menu("Extract Changes in Time Range...");
		Window dialog = Screens.waitForButton("Extract");
		Vector spinners = Screens.find(dialog, JSpinner.class, null);
		// start 2024/01/10 00:00:00 (main's creation), end today 23:59:59
		set((JSpinner)spinners.get(0), 2023);
		assertEquals(2024, ((JSpinner)spinners.get(0)).getValue());
		set((JSpinner)spinners.get(6), 2024);
		set((JSpinner)spinners.get(7), 2);
		set((JSpinner)spinners.get(8), 10);
		Screens.click(dialog, "Recursive");
		Screens.click(dialog, "Create BOM");
		Screens.click(dialog, "Extract");
		Screens.results("Successfully retrieved 3 files");
		assertFiles(false, "src/app/App.java@1", "src/app/Util.java@1", "src/lib/Old.java@2");
		assertEquals(1, root.list().length);

		clean();
		menu("Extract Changes in Time Range...");
		dialog = Screens.waitForButton("Extract");
		spinners = Screens.find(dialog, JSpinner.class, null);
		set((JSpinner)spinners.get(6), 2024);
		set((JSpinner)spinners.get(7), 2);
		set((JSpinner)spinners.get(8), 10);
		Screens.click((AbstractButton)Screens.find(dialog, CalendarButton.class, null).get(0));
		Window calendar = Screens.waitForButton("OK");
		Button day = (Button)Screens.find(calendar, Button.class, null).stream().filter(b -> ((Button)b).getLabel().equals("15")).findFirst().get();
		day.getActionListeners()[0].actionPerformed(new ActionEvent(day, ActionEvent.ACTION_PERFORMED, "15"));
		Screens.click(calendar, "OK");
		assertEquals(15, ((JSpinner)spinners.get(2)).getValue());
		Screens.click(dialog, "Recursive");
		Screens.click(dialog, "Extract");
		Screens.results("Successfully retrieved 3 files");
		assertFiles(false, "src/app/App.java@1", "src/app/Util.java@1", "src/lib/Old.java@2");
		String bom = new String(Files.readAllBytes(root.listFiles((d, n) -> n.startsWith("SSCM_TIME_BOM_"))[0].toPath()));
		assertTrue(bom, bom.contains("File(s) modified between 2024/01/15 00:00:00 and 2024/02/10 23:59:59"));
		assertTrue(bom, bom.contains("<td>Util.java</td><td>1</td><td>src/app</td><td> * Renamed Helper.java") && bom.contains("* Moved to src/lib"));
		assertTrue(bom, bom.contains("<td>Old.java</td><td>2</td><td>src/lib</td><td> * Soft-Deleted"));
	}

	@Test
	public void skippedFileOfTheTimeRangeIsNotAlsoReportedExtracted() throws Exception {
		new File(root, "src/app").mkdirs();
		Files.write(new File(root, "src/app/App.java").toPath(), "local\n".getBytes());
		extractByTime();
		answer("No");
		String text = Screens.results("failed to retrieve 1 files, 2 were successful");
		assertFalse(text, text.contains("App.java version"));
		assertEquals("local\n", read("src/app/App.java"));
	}

	@Test
	public void fileVersionOpenGivesTheChoiceAndShowWritesTheSelectedFile() throws Exception {
		ClientFixture.select(new String[] {"src", "app", "App.java"});
		final FileDescriptor_d app = ((ScmTreeComponent)ScmCompManager.locate(2)).getSelectedFile();
		Thread open = new Thread(() -> FileVersionDialog.open(display, app));
		open.start();
		choose("2");
		open.join(5000);
		assertEquals("2", FileVersionDialog.getSelectedVersion());
		// show() after open() must take the tree's selection, not open()'s file
		ClientFixture.select(new String[] {"README.txt"});
		menu("Extract File Version...");
		choose("1");
		assertEquals("Version 1 of file README.txt successfully extracted", answer("OK"));
		assertFiles(false, "README.txt@1");
		assertEquals(1, root.list().length);
	}

	@Test
	public void versionExtractKeepsItsFileWhenTheDialogOpensAgain() throws Exception {
		// App.java's extract waits on the question to create its directory while README.txt's starts
		ClientFixture.select(new String[] {"src", "app", "App.java"});
		menu("Extract File Version...");
		choose("2");
		Screens.waitForButton("Yes");
		ClientFixture.select(new String[] {"README.txt"});
		menu("Extract File Version...");
		answer("Yes");
		choose("1");
		HashSet messages = new HashSet(Arrays.asList(answer("OK"), answer("OK")));
		assertEquals(new HashSet(Arrays.asList("Version 2 of file App.java successfully extracted",
			"Version 1 of file README.txt successfully extracted")), messages);
		assertFiles(false, "src/app/App.java@2", "README.txt@1");
	}

	@Test
	public void largeFileArrivesThroughTheProxyAsInline() throws Exception {
		Object prefs = ScmCompManager.locate(11);
		Pref_d proxy = new Pref_d();
		proxy.cUseProxy = true;
		proxy.cProxyHost = "localhost";
		proxy.cProxyPort = "" + (Integer.getInteger("scm.test.portbase", 26000).intValue() + 102);
		ScmCompManager.register(11, proxy);
		try {
			extract(false, false, new String[] {"docs"});
			Screens.results("Successfully retrieved 2 files");
			assertFiles(false, "docs/logo.bin@2", "docs/manual.txt@2");
			// the extract opened the proxy connection: a new one to port 1 would be refused
			ClientToProxyManager.getInstance("localhost", 1);
		}
		finally {
			ScmCompManager.register(11, prefs);
			ClientToProxyManager.shutDown();
		}
	}

	@Test
	public void stopHaltsTheExtractAndLeavesTheRest() throws Exception {
		extract(true, false);
		Screens.click(Screens.waitForButton("Stop Source Extract"), "Stop Source Extract");
		Screens.results("** Source load extract halted by user **");
		assertTrue(countFiles(root) < 5);
	}

	private static int countFiles(File dir) {
		int n = 0;
		for (File f : dir.listFiles())
			n += f.isDirectory() ? countFiles(f) : 1;
		return n;
	}

	/** Selects the paths (none: the whole generic, agreed to) and extracts from Extract Files. */
	private static void extract(boolean recursive, boolean forEdit, String [] ... paths) throws Exception {
		ClientFixture.select(paths);
		menu("Extract Files...");
		if (paths.length == 0)
			answer("Yes");
		Window dialog = Screens.waitForButton("Extract files");
		if (recursive != ((AbstractButton)Screens.find(dialog, AbstractButton.class, "Recursive").get(0)).isSelected())
			Screens.click(dialog, "Recursive");
		if (forEdit)
			Screens.click(dialog, "For Edit");
		Screens.click(dialog, "Extract files");
	}

	/** Extracts src recursively from the time range screen, from main's creation to 2024/02/10. */
	private static void extractByTime() throws Exception {
		ClientFixture.select(new String[] {"src"});
		menu("Extract Changes in Time Range...");
		Window dialog = Screens.waitForButton("Extract");
		Vector spinners = Screens.find(dialog, JSpinner.class, null);
		set((JSpinner)spinners.get(6), 2024);
		set((JSpinner)spinners.get(7), 2);
		set((JSpinner)spinners.get(8), 10);
		Screens.click(dialog, "Recursive");
		Screens.click(dialog, "Extract");
	}

	/** Whether a worker thread of an Extract Files run is still alive. */
	private static boolean workersLeft() {
		for (StackTraceElement [] stack : Thread.getAllStackTraces().values())
			for (int i = 0; i < stack.length; i++)
				if (stack[i].getClassName().startsWith(ExtractFilesDialog.class.getName() + "$ExtractWorker"))
					return true;
		return false;
	}

	private static void editLocally() throws Exception {
		String [] paths = {"src/app/App.java", "src/lib/Helper.java", "docs/logo.bin", "docs/manual.txt"};
		for (int i = 0; i < paths.length; i++) {
			File f = new File(root, paths[i]);
			f.setWritable(true);
			Files.write(f.toPath(), "local\n".getBytes());
		}
	}

	/** Each "path@version": the local file holds that seed version, read-only or writable. */
	private static void assertFiles(boolean writable, String ... versions) throws Exception {
		for (int i = 0; i < versions.length; i++) {
			String path = versions[i].substring(0, versions[i].indexOf('@'));
			assertEquals(path, new String(Files.readAllBytes(new File(SEED + versions[i]).toPath()), "ISO-8859-1"),
				new String(Files.readAllBytes(new File(root, path).toPath()), "ISO-8859-1"));
			assertEquals(path, writable,
				Files.getPosixFilePermissions(new File(root, path).toPath()).contains(PosixFilePermission.OWNER_WRITE));
		}
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()));
	}

	/** The message of the question showing now. */
	private static String prompt() throws Exception {
		return ((JOptionPane)Screens.find(Screens.waitForButton("No to All"), JOptionPane.class, null).get(0)).getMessage().toString();
	}

	/** Presses the button of the question showing now and gives its message. */
	private static String answer(String text) throws Exception {
		Window w = Screens.waitForButton(text);
		String message = ((JOptionPane)Screens.find(w, JOptionPane.class, null).get(0)).getMessage().toString();
		Screens.click(w, text);
		return message;
	}

	/** Picks the version in the version dialog and confirms it. */
	private static void choose(String version) throws Exception {
		Window w = Screens.waitForButton("Select Version");
		JComboBox combo = (JComboBox)Screens.find(w, JComboBox.class, null).get(0);
		SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(version));
		Screens.click(w, "Select Version");
	}

	private static void menu(String text) throws Exception {
		JMenuBar bar = display.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			for (int j = 0; m != null && j < m.getItemCount(); j++)
				if (m.getItem(j) != null && text.equals(m.getItem(j).getText()))
					Screens.click(m.getItem(j));
		}
	}

	private static void set(JSpinner spinner, int value) throws Exception {
		SwingUtilities.invokeAndWait(() -> spinner.setValue(Integer.valueOf(value)));
	}
}
