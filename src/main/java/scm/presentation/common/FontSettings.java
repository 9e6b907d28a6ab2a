package scm.presentation.common;

import java.awt.Font;

/**
 * The display font sizes the user can choose.
 */
public class FontSettings {

	public static int getCurrentSetting() {
		return 0;
	}

	public static Font getFont(int setting) {
		return null;
	}
}
