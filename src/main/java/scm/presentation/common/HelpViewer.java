/*
 * One help window is shared by every call: showPage builds the frame and editor pane on first use,
 * loads the page found under help/ next to the Scm class, then shows and raises the frame. Clicked
 * links go through the same show method, so any page that fails to load is replaced by a short
 * notice naming it.
 */
package scm.presentation.common;

import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import scm.Scm;

/**
 * Shows the client's help pages, the HTML files under scm/help, in one window; links between
 * the pages are followed.
 */
public class HelpViewer {

	private static JFrame frame = null;

	private static JEditorPane pane = null;

	public static void showPage(String page) {
		// Both statics are set together in this block, so show can rely on pane once frame exists.
		if (frame == null) {
			pane = new JEditorPane();
			pane.setEditable(false);
			pane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
						show(e.getURL(), e.getDescription());
				}
			});
			frame = new JFrame("Help");
			frame.getContentPane().add(new JScrollPane(pane));
			frame.setSize(500, 400);
		}
		show(Scm.class.getResource("help/" + page), page);
		frame.setVisible(true);
		frame.toFront();
	}

	public static void showIndex() {
		showPage("index.html");
	}

	private static void show(URL url, String page) {
		try {
			pane.setPage(url);
		}
		catch (Exception e) {
			pane.setText("No help page " + page + ".");
		}
	}
}
