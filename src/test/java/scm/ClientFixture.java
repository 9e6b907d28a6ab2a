package scm;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import scm.presentation.ScmMainDisplay;
import scm.stub.StandInServer;
import scm.utilities.SCMEnv;
import scm.utilities.SCMFileMgmt;
import scm.utilities.ScmCompManager;

/**
 * Starts the stand-in on the test ports and the client on it as Scm.main does, logged in as
 * alice (project Alpha, generic main shown), with an empty temporary directory as the local root.
 */
public class ClientFixture {

	public static StandInServer server;

	/** The local root directory the project bar shows. */
	public static File localRoot;

	public static ScmMainDisplay start() throws Exception {
		// -Dscm.test.portbase lets parallel runs use other ports
		int base = Integer.getInteger("scm.test.portbase", 26000).intValue();
		localRoot = Files.createTempDirectory("scm-root").toFile();
		SCMEnv.setEnv("scm.server.host", "localhost");
		SCMEnv.setEnv("scm.rmi.portnumber", "" + (base + 99));
		SCMEnv.setEnv("scm.transport.portnumber", "" + (base + 101));
		SCMEnv.setEnv("scm.proxy.use", "false");
		SCMEnv.setEnv("scm.proxy.host", "localhost");
		SCMEnv.setEnv("scm.proxy.portnumber", "" + (base + 102));
		SCMEnv.setEnv("scm.localroot", localRoot.getPath());
		server = StandInServer.start(base + 99, base + 101, base + 102);
		return Scm.start("alice", "alice123");
	}

	/** The main window's JTree. */
	public static JTree tree() {
		return (JTree)((JScrollPane)((java.awt.Container)ScmCompManager.locate(2)).getComponent(0)).getViewport().getView();
	}

	/**
	 * Selects the tree nodes at the given paths below the generic, e.g. {"src", "app"} or
	 * {"README.txt"}, expanding their parents; no path clears the selection.
	 */
	public static void select(final String [] ... paths) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTree tree = tree();
				TreePath [] selection = new TreePath[paths.length];
				for (int i = 0; i < paths.length; i++) {
					TreePath path = tree.getPathForRow(1);
					for (int j = 0; j < paths[i].length; j++) {
						tree.expandPath(path);
						TreeNode node = (TreeNode)path.getLastPathComponent();
						for (int k = 0; k < node.getChildCount(); k++)
							if (node.getChildAt(k).toString().equals(paths[i][j]))
								path = path.pathByAddingChild(node.getChildAt(k));
					}
					selection[i] = path;
				}
				tree.setSelectionPaths(selection);
			}
		});
	}

	/** Closes every window, stops the stand-in and removes the local root. */
	public static void stop() throws Exception {
		Window [] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			windows[i].dispose();
		server.stop();
		SCMFileMgmt.deleteDirectory(localRoot.getPath());
	}
}
