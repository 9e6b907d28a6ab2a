package scm.transport;

import java.io.Serializable;
import java.util.Vector;

/**
 * The CRs of an interim release: those that qualify, and those that qualify only if their
 * predecessors do (Vectors of ChangeRequest_d).
 */
public class InterimRelease_d implements Serializable {

	public Vector cQueryQualified = new Vector();

	public Vector cQualifyWithDeps = new Vector();
}
