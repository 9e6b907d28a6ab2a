package scm.presentation;

import java.util.Vector;

import scm.presentation.common.ScmBaseFrame;

/**
 * The client's main window.
 */
public class ScmMainDisplay extends ScmBaseFrame {

	public ScmMainDisplay() {
		super("SCM", false);
	}

	public void checkOutToDisk(boolean toDisk, Vector files, boolean lock, boolean force, Boolean recursive) {
	}
}
