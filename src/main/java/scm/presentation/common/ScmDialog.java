package scm.presentation.common;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import scm.utilities.ParseThrowable;

/**
 * The client's message and question dialogs. Each returns the index of the button chosen, -1
 * when the window is closed; worker threads may call them, the dialog then runs on the event
 * thread while the worker waits.
 */
public class ScmDialog {

	public static void showError(Component parent, String message) {
		ask(parent, "Error", message, JOptionPane.ERROR_MESSAGE, new String[] {"OK"});
	}

	/** The throwable's tidied message is shown below the message. */
	public static void showError(Component parent, String message, Throwable t) {
		if (t instanceof Exception)
			message += "\n" + ParseThrowable.tidyExceptionMessage((Exception)t);
		showError(parent, message);
	}

	public static void showInfo(Component parent, String message) {
		ask(parent, "Information", message, JOptionPane.INFORMATION_MESSAGE, new String[] {"OK"});
	}

	/** 0 yes, 1 no */
	public static int confirmYesNo(Component parent, String message) {
		return ask(parent, "Confirm", message, JOptionPane.QUESTION_MESSAGE, new String[] {"Yes", "No"});
	}

	/** 0 yes, 1 no, 2 cancel, 3 yes to all, 4 no to all */
	public static int confirmYesNoAll(Component parent, String message) {
		return ask(parent, "Confirm", message, JOptionPane.QUESTION_MESSAGE,
			new String[] {"Yes", "No", "Cancel", "Yes to All", "No to All"});
	}

	/** 0 is yes */
	public static int confirmYesCancel(Component parent, String title, String message) {
		return ask(parent, title, message, JOptionPane.QUESTION_MESSAGE, new String[] {"Yes", "Cancel"});
	}

	private static int ask(final Component parent, final String title, final String message,
		final int type, final String [] options) {
		final int [] answer = {-1};
		Runnable dialog = new Runnable() {
			public void run() {
				answer[0] = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
					type, null, options, options[0]);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			dialog.run();
		else {
			try {
				SwingUtilities.invokeAndWait(dialog);
			}
			catch (Exception e) {
			}
		}
		return answer[0];
	}
}
