package scm.presentation.common;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A small button showing an icon, for the date fields.
 */
public class CalendarButton extends JButton {

	/** small leaves only a two pixel margin around the icon. */
	public CalendarButton(Icon icon, boolean small) {
		super(icon);
		if (small)
			setMargin(new Insets(2, 2, 2, 2));
	}
}
