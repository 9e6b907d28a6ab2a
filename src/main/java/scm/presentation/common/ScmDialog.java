package scm.presentation.common;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The client's message and question dialogs.
 */
public class ScmDialog {

	public static void showError(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(Component parent, String message, Throwable t) {
		showError(parent, message);
	}

	public static void showInfo(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public static int confirmYesNo(Component parent, String message) {
		return 0;
	}

	/** 0 yes, 1 no, 2 cancel, 3 yes to all, 4 no to all */
	public static int confirmYesNoAll(Component parent, String message) {
		return 0;
	}

	/** 0 is yes */
	public static int confirmYesCancel(Component parent, String title, String message) {
		return 0;
	}
}
