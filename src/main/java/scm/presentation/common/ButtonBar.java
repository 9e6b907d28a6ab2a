package scm.presentation.common;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of buttons at the bottom of a window.
 */
public class ButtonBar extends JPanel {

	public JButton getCancelButton() {
		return null;
	}

	public void setHelpPage(String page) {
	}
}
