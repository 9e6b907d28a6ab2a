package scm.presentation.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row of buttons at the bottom of a window. Cancel and Help are added when first asked for.
 */
public class ButtonBar extends JPanel {

	private JButton cancelButton;

	private JButton helpButton;

	private String helpPage;

	public ButtonBar() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			add(cancelButton);
		}
		return cancelButton;
	}

	/** The Help button opens this page. */
	public void setHelpPage(String page) {
		helpPage = page;
		if (helpButton == null) {
			helpButton = new JButton("Help");
			helpButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					HelpViewer.showPage(helpPage);
				}
			});
			add(helpButton);
		}
	}
}
