package scm.presentation.common;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The base of the client's windows. Below what a window puts in its content pane sit the status
 * line and, when asked for, a button bar: its Cancel and Help buttons appear once the window asks
 * for them (getCancelButton, setHelpPage).
 */
public class ScmBaseFrame extends JFrame {

	private ButtonBar buttonBar;

	private JPanel contentPanel = new JPanel(new BorderLayout());

	private JLabel statusLabel = new JLabel(" ");

	public ScmBaseFrame(String title, boolean withButtonBar) {
		super(title);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(statusLabel, BorderLayout.SOUTH);
		if (withButtonBar) {
			buttonBar = new ButtonBar();
			buttonBar.add(Box.createHorizontalGlue());
			bottom.add(buttonBar, BorderLayout.CENTER);
		}
		super.getContentPane().add(contentPanel, BorderLayout.CENTER);
		super.getContentPane().add(bottom, BorderLayout.SOUTH);
	}

	public ScmBaseFrame(String title, boolean withButtonBar, int width, int height) {
		this(title, withButtonBar);
		setSize(width, height);
	}

	/** The window's own part, above the status line and button bar. */
	public Container getContentPane() {
		return contentPanel == null ? super.getContentPane() : contentPanel;
	}

	public ButtonBar getButtonBar() {
		return buttonBar;
	}

	public void closeWindow() {
		dispose();
	}

	/** Shows the message and the busy cursor until clearStatus. */
	public void setStatus(String message) {
		statusLabel.setText(message);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void clearStatus() {
		statusLabel.setText(" ");
		setCursor(Cursor.getDefaultCursor());
	}
}
