package scm.presentation;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

import scm.presentation.common.ExtractByTimeDialog;
import scm.presentation.common.ExtractFilesDialog;
import scm.presentation.common.FileVersionDialog;
import scm.presentation.common.MainMenuBar;
import scm.presentation.common.PackageExtractFrame;
import scm.presentation.common.ReleaseExtractDialog;
import scm.presentation.common.ScmBaseFrame;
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
					// Off the event thread: the screens wait there for their extract workers.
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

	public void checkOutToDisk(boolean toDisk, Vector files, boolean lock, boolean force, Boolean recursive) {
	}
}
