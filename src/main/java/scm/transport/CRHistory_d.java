package scm.transport;

import java.io.Serializable;

/**
 * One entry of a CR's history.
 */
public class CRHistory_d implements Serializable
{
	public String m_State;

	public String toString()
	{
		return "State = <" + this.m_State + ">";
	}
}
