package scm.presentation.common;

/**
 * Shows the client's help pages.
 */
public class HelpViewer {

	public static void showPage(String page) {
	}

	public static void showIndex() {
	}
}
