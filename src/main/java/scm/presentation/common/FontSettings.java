package scm.presentation.common;

import java.awt.Font;

/**
 * The display font sizes the user can choose: 0 small, 1 medium, 2 large.
 */
public class FontSettings {

	public static int getCurrentSetting() {
		return 1;
	}

	public static Font getFont(int setting) {
		return new Font("Dialog", Font.PLAIN, 10 + 2 * setting);
	}
}
