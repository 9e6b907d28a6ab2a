package scm.presentation.common;

import javax.swing.JFrame;

/**
 * The base of the client's windows.
 */
public class ScmBaseFrame extends JFrame {

	private ButtonBar buttonBar;

	public ScmBaseFrame(String title, boolean withButtonBar) {
		super(title);
	}

	public ScmBaseFrame(String title, boolean withButtonBar, int width, int height) {
		this(title, withButtonBar);
		setSize(width, height);
	}

	public ButtonBar getButtonBar() {
		return buttonBar;
	}

	public void closeWindow() {
		dispose();
	}

	public void setStatus(String message) {
	}

	public void clearStatus() {
	}
}
