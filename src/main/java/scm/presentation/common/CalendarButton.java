package scm.presentation.common;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A small button showing an icon, for the date fields.
 */
public class CalendarButton extends JButton {

	public CalendarButton(Icon icon, boolean small) {
		super(icon);
	}
}
