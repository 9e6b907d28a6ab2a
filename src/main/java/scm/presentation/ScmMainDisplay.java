package scm.presentation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

import scm.exceptions.AlreadyExistsException;
import scm.interfaces.Project_int;
import scm.interfaces.Scmd_int;
import scm.interfaces.User_int;
import scm.presentation.common.ExtractByTimeDialog;
import scm.presentation.common.ExtractFilesDialog;
import scm.presentation.common.FileOverwriteChecker;
import scm.presentation.common.FileVersionDialog;
import scm.presentation.common.MainMenuBar;
import scm.presentation.common.PackageExtractFrame;
import scm.presentation.common.ReleaseExtractDialog;
import scm.presentation.common.ScmBaseFrame;
import scm.presentation.common.ScmDialog;
import scm.transport.CurrentFile_d;
import scm.transport.DirectoryTree_d;
import scm.transport.FileDescriptor_d;
import scm.utilities.ParseThrowable;
import scm.utilities.SCMFileMgmt;
import scm.utilities.ScmClientReservationManager;
import scm.utilities.ScmCompManager;

/**
 * The client's main window: menus, the project bar, the tree and the status line.
 */
public class ScmMainDisplay extends ScmBaseFrame {

	/** The Action menu's screens, in the order of openScreen. */
	private static final String [] screens = {"Extract Files...", "Extract Changes in Time Range...",
		"Extract Release...", "Extract Package...", "Extract File Version..."};

	public ScmMainDisplay() {
		super("SCM", false);
	}

	/**
	 * Builds the window from the registered project bar and tree. The window must be registered
	 * first, or the menu bar leaves Raise Main Window disabled.
	 */
	public void buildDisplay() {
		MainMenuBar menuBar = new MainMenuBar(true);
		menuBar.getQuitItem().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		for (int i = 0; i < screens.length; i++) {
			final int screen = i;
			JMenuItem item = new JMenuItem(screens[i]);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Off the event thread: most screens wait there for their extract workers.
					new Thread(new Runnable() {
						public void run() {
							openScreen(screen);
						}
					}).start();
				}
			});
			menuBar.addActionItem(item);
		}
		menuBar.rebuildHelpMenu("mainWindow.html");
		setJMenuBar(menuBar);
		getContentPane().add((ScmMainProjBar)ScmCompManager.locate(4), BorderLayout.NORTH);
		getContentPane().add((ScmTreeComponent)ScmCompManager.locate(2), BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800, 600);
		setVisible(true);
	}

	private void openScreen(int screen) {
		switch (screen) {
		case 0:
			ExtractFilesDialog.open();
			break;
		case 1:
			ExtractByTimeDialog.showDialog();
			break;
		case 2:
			ReleaseExtractDialog.launch();
			break;
		case 3:
			PackageExtractFrame.launch();
			break;
		default:
			FileVersionDialog.show();
		}
	}

	/**
	 * Checks the files (FileDescriptor_ds; null: those of the tree's selected directories) out to
	 * the user for edit, locked when lock is set, and, with toDisk, writes them writable under the
	 * local root. force is not used. The outcome is reported in one message.
	 */
	public void checkOutToDisk(boolean toDisk, Vector files, boolean lock, boolean force, Boolean recursive) {
		ScmTreeComponent tree = (ScmTreeComponent)ScmCompManager.locate(2);
		Project_int project = tree.getCurrentProject();
		String root = ((ScmMainProjBar)ScmCompManager.locate(4)).getCurrentRootDir();
		String failures = "";
		int done = 0;
		setStatus("Checking out files for edit...");
		try {
			String user = ((User_int)ScmCompManager.locate(1)).getUserId();
			if (files == null)
				files = selectedFiles(tree, project, recursive.booleanValue());
			for (int i = 0; i < files.size(); i++) {
				FileDescriptor_d fd = (FileDescriptor_d)files.get(i);
				String path = new File(new File(root, SCMFileMgmt.joinDirectoryElements(fd.cDirs)), fd.cFile).getPath();
				try {
					CurrentFile_d cf = project.checkOut(fd, user, lock);
					if (toDisk)
						writeForEdit(cf, path);
					done++;
				}
				catch (Exception e) {
					failures += "\n" + path + ": " + ParseThrowable.tidyExceptionMessage(e);
				}
			}
		}
		catch (Exception e) {
			clearStatus();
			ScmDialog.showError(this, "Failed to check out the selected files.", e);
			return;
		}
		clearStatus();
		ScmDialog.showInfo(this, done + " of " + files.size() + " files checked out for edit." + failures);
	}

	/** The files of the selected directories; the whole generic's when its root or generic is selected. */
	private Vector selectedFiles(ScmTreeComponent tree, Project_int project, boolean recursive) throws Exception {
		Vector dirs = tree.getCurrentDirectories();
		if (tree.isRootSelected() || tree.isGenericSelected()) {
			dirs.clear();
			dirs.add(new Vector());
		}
		Vector trees = new Vector();
		for (int i = 0; i < dirs.size(); i++)
			trees.addAll(project.getDirectoryTree(tree.getGenericForTree(), (Vector)dirs.get(i), recursive));
		Vector files = new Vector();
		while (!trees.isEmpty()) {
			DirectoryTree_d dir = (DirectoryTree_d)trees.remove(0);
			trees.addAll(dir.cSubDirs);
			files.addAll(project.getFilesForDirectory(SCMFileMgmt.getDirectoryElements(dir.cThisDir.cFullPath),
				tree.getGenericForTree(), false));
		}
		return files;
	}

	/** Writes the checked-out content writable; a writable file already there is replaced only if the user agrees. */
	private void writeForEdit(CurrentFile_d cf, String path) throws Exception {
		FileDescriptor_d fd = cf.cFileDesc;
		SCMFileMgmt.mkdirs(new File(path).getParentFile());
		try {
			if (cf.cReservation == null)
				SCMFileMgmt.writeFile(path, cf.cData, fd.cFileType, true);
			else
				ScmClientReservationManager.getInstance((Scmd_int)ScmCompManager.locate(8)).retrieveFileAndStore(
					cf.cReservation, path, fd.cFileType, fd.cCharSet, fd.cConvertEOLs, false);
		}
		catch (AlreadyExistsException e) {
			if (FileOverwriteChecker.confirmOverwrite(this, path, false) != 0)
				throw e;
			writeForEdit(cf, path);
		}
		new File(path).setWritable(true);
	}
}
