/*
 * Tests MainDiffFrame and AltDiffFrame by showing a frame, pressing its first mark button (a
 * JButton whose text is empty) and picking an action in the window that opens. Each test then
 * compares the left text (texts index 0) and the right text (index 1), and checks pending changes.
 */
package scm.presentation.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import scm.presentation.altdiff.AltDiffFrame;
import scm.presentation.common.Screens;

public class MainDiffFrameTest {

	private static List<String> lines(String... lines) {
		return Arrays.asList(lines);
	}

	/** Clicks the first mark once the last change is applied; returns the chooser showing the button. */
	private static Window clickMark(MainDiffFrame frame, String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		// The click is queued rather than waited on, leaving the test thread free to poll for the
		// chooser.
		SwingUtilities.invokeLater(((JButton) Screens.find(frame, JButton.class, "").get(0))::doClick);
		return Screens.waitForButton(button);
	}

	@Test
	public void insertAppliedAsLineThenReversedAsBlock() throws Exception {
		// Trace: after "Insert line left" the left becomes a,x,c and the only remaining difference
		// is y on the right. "Delete block right" then removes y, so both sides are a,x,c and no
		// changes remain.
		MainDiffFrame frame = new MainDiffFrame("t", lines("a", "c"), lines("a", "x", "y", "c"), 0);
		Screens.click(clickMark(frame, "Insert line left"), "Insert line left");
		Screens.click(clickMark(frame, "Delete block right"), "Delete block right");
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(lines("a", "x", "c"), frame.texts.get(0));
		assertEquals(lines("a", "x", "c"), frame.texts.get(1));
		assertTrue(frame.changes.isEmpty());
		frame.dispose();
	}

	@Test
	public void altPopupInsertAboveAsBlockOnRightPanel() throws Exception {
		MainDiffFrame frame = new AltDiffFrame("t", lines("a", "b1", "b2", "c"), lines("a", "B1", "B2", "c"));
		JButton block = (JButton) Screens.find(clickMark(frame, "Change block right"), JButton.class, "Change block right").get(0);
		// A right press on a Change button opens the popup.
		SwingUtilities.invokeAndWait(() -> block.dispatchEvent(
			new MouseEvent(block, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, true)));
		Screens.click(Screens.waitForButton("Apply As Insert Above"), "Apply As Insert Above");
		SwingUtilities.invokeAndWait(() -> {});
		// Insert Above on the right places the left lines b1,b2 above B1,B2 and leaves the left
		// text as it was.
		assertEquals(lines("a", "b1", "b2", "c"), frame.texts.get(0));
		assertEquals(lines("a", "b1", "b2", "B1", "B2", "c"), frame.texts.get(1));
		frame.dispose();
	}
}
