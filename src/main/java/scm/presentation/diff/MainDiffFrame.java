package scm.presentation.diff;

import scm.presentation.common.ScmBaseFrame;

/**
 * Shows the differences between two texts.
 */
public class MainDiffFrame extends ScmBaseFrame {

	public MainDiffFrame() {
		super("Differences", false);
	}

	public int getDiffSide() {
		return 0;
	}

	public void applyChange(DiffChange change, boolean singleLine, boolean reverseSide) {
	}

	public class DiffChange {

		public String changeType;
	}
}
