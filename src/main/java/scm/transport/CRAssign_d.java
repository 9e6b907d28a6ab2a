package scm.transport;

import java.io.Serializable;

/**
 * Current assignment of a CR: its state, the generic it belongs to and the
 * user it is assigned to.
 */
public class CRAssign_d implements Serializable
{
	public String m_CurrState;

	public String m_BelongsToGeneric;

	public String m_CurrUser;

	public void dump()
	{
		System.out.println("CurrState\t" + this.m_CurrState);
		System.out.println("BelongsToGeneric\t" + this.m_BelongsToGeneric);
		System.out.println("CurrUser\t" + this.m_CurrUser);
	}
}
