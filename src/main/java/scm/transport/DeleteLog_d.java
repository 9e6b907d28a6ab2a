package scm.transport;

import java.io.Serializable;

/*
 * This class is just used to keep information about a deleted item
 * 
 */
public class DeleteLog_d implements Serializable
{
	
	public String cWho;
	public String cWhen;
	public int cHow;
	public String cDesc;
	public String cObjRef;			// any extra info you may need to store with the item
	
	/**
	 * cHow takes one of these values; RESTORED shares the field with the two delete kinds.
	 */
	public final static int HOW_DELETE_SOFT = 1;
	public final static int HOW_DELETE_HARD = 2;
	public final static int RESTORED = 3;
	
	
	public DeleteLog_d(
		String strWho,
		String strWhen,
		int nHow,
		String strWhat,
		String strExtraInfo)
	{
		this.cWho = strWho;
		this.cWhen = strWhen;
		this.cHow = nHow;
		this.cDesc = strWhat;
		this.cObjRef = strExtraInfo;
	}

	public String getShortDesc()
	{
		// look for the first occurence of the string " By CR: "
		int pos = cDesc.indexOf( " By CR: " );
		if (pos == -1)
			return cDesc;		
		else
			// Just take the good guys from the front
			return cDesc.substring(0, pos);
	}	
	
	public String getDescWithNewCR(String strCR)
	{
		// look for the first occurence of the string " By CR: "
		String strTarget = " By CR: ";		
		int pos = cDesc.indexOf( strTarget );
		if (pos == -1)
			return cDesc;		
		else
		{
			// Just use the format string up to the point where the
			// cr is placed, followed by the new CR and then the rest
			// after the old CR, which ends at the next space
			int end = cDesc.indexOf( ' ', pos + strTarget.length() );
			return
				cDesc.substring(0, pos + strTarget.length()) +
				strCR +
				(end == -1 ? "" : cDesc.substring(end));
		}
	}
}
