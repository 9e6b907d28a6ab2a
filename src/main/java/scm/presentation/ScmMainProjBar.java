package scm.presentation;

import javax.swing.JPanel;

/**
 * The main window's bar with the current project, generic and local root directory.
 */
public class ScmMainProjBar extends JPanel {

	public String getCurrentProject() {
		return null;
	}

	public String getCurrentRootDir() {
		return null;
	}

	public String getLastGeneric() {
		return null;
	}
}
