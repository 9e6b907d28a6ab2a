package scm.interfaces;

import java.awt.Font;

/**
 * Told when the user changes the display font.
 */
public interface ScmFontChange_int {

	public void changeFont(Font font);
}
