package scm.presentation.altdiff;

import scm.presentation.common.ScmBaseFrame;

/**
 * Shows the differences between two texts, block by block.
 */
public class AltDiffFrame extends ScmBaseFrame {

	public AltDiffFrame() {
		super("Differences", false);
	}

	public void applyChange(AltDiffChange change, boolean block, boolean reverseSide) {
	}
}
