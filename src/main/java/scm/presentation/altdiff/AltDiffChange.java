package scm.presentation.altdiff;

/**
 * One difference shown by AltDiffFrame.
 */
public class AltDiffChange {

	public String changeType;
}
