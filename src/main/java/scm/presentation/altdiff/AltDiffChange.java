package scm.presentation.altdiff;

import scm.presentation.diff.MainDiffFrame.DiffChange;

/**
 * One difference shown by AltDiffFrame.
 */
public class AltDiffChange extends DiffChange {
}
