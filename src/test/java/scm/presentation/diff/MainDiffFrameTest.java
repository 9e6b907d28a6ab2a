package scm.presentation.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import scm.presentation.altdiff.AltDiffChange;
import scm.presentation.altdiff.AltDiffFrame;

public class MainDiffFrameTest {

	private static List<String> lines(String... lines) {
		return Arrays.asList(lines);
	}

	@Test
	public void insertAppliedAsLineThenReversedAsBlock() {
		MainDiffFrame frame = new MainDiffFrame("t", lines("a", "c"), lines("a", "x", "y", "c"), 0);
		assertEquals("Insert", frame.changes.get(0).changeType);

		frame.applyChange(frame.changes.get(0), true, false);
		assertEquals(lines("a", "x", "c"), frame.texts.get(0));

		frame.applyChange(frame.changes.get(0), false, true);
		assertEquals(lines("a", "x", "c"), frame.texts.get(1));
		assertTrue(frame.changes.isEmpty());
		frame.dispose();
	}

	@Test
	public void altPopupInsertAboveAsBlockOnRightPanel() {
		AltDiffFrame frame = new AltDiffFrame("t", lines("a", "b1", "b2", "c"), lines("a", "B1", "B2", "c"));
		AltDiffChange change = (AltDiffChange) ((MainDiffFrame) frame).changes.get(0);
		change.changeType = "Change-Insert-Above";

		frame.applyChange(change, true, false);
		assertEquals(lines("a", "b1", "b2", "B1", "B2", "c"), ((MainDiffFrame) frame).texts.get(1));
		frame.dispose();
	}

	@Test
	public void popupDeleteRemovesOnlyFirstChangedLineOfReverseSide() {
		MainDiffFrame frame = new MainDiffFrame("t", lines("a", "b1", "b2"), lines("a", "B1", "B2"), 0);
		frame.changes.get(0).changeType = "Change-Delete";

		frame.applyChange(frame.changes.get(0), true, true);
		assertEquals(lines("a", "B2"), frame.texts.get(1));
		assertEquals(lines("a", "b1", "b2"), frame.texts.get(0));
		frame.dispose();
	}
}
