package scm.transport;

import java.io.Serializable;

/**
 * Summary information about a CR.
 */
public class CRHeader_d implements Serializable
{
	// Shown as the previous state when a CR has none
	public static final String PREV_STATE_NONE = "None";
}
