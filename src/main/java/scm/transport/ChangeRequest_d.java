package scm.transport;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * The is the basic CR transport format.  
 * 
 */
public class ChangeRequest_d implements Serializable
{	

	public static final String START_STATE_STRING = "START";

	public static final String TBA_STATE_STRING = "TBA";

	public static final String COMPLETEDSTATE_STRING = "Completed";

	public static final String KILLEDSTATE_STRING = "Killed";

	public static final String BLANK_USER = " ";

	public static final String NO_USER = "No User";

	public static final String NO_GENERIC = "No Generic";

	public static final String NO_STATE = "No State";

	/**
	 * The leading space is part of the value; getDisplayState matches it ignoring case only.
	 */
	public static final String NOTE_STATE = " Note";

	public static final String ACTIVE_CRS = "Active";
	
	public static final String INACTIVE_CRS = "In-Active";
	
	public static final String ALL_CRS = "ALL";
	
	public static final String RELEASEDSTATE_STRING = "Released";

	public int m_CRNum;
	
	// Actual display numbers for the CR
	public String m_StringCRNo;

	public String m_Header;	// This is brief description of the CR

	public String m_Description; // This the detailed description of the CR

	public String m_Creator; // The guy who created this CR

	public String m_DateCreated; // date created

	public String m_CreatedState; // The state into which this CR is created

	public String m_Generic; // The generic under which this CR is created

	public Vector m_Releases;
	
	public Vector m_Attachments;
	
	public CRAttribVector_d m_Attributes; // The various configurable attrib's

	public Vector m_HistoryInfo = null; // I like to keep hold of it...

	public CRAssign_d m_AssignInfo = null; // I like to keep hold of it...

	public String m_searchResult; // the search value that this CR contains...

	// last modified date
	private String lastModifiedDate;


	// Whether the sources were modified while this CR was in process; when
	// set, a TBA CR still reports its generic
	public boolean m_SourcesModified = false;

	public boolean m_InWBS = false;


	public ChangeRequest_d(
		int m_CRNum,
		String Header,
		String Description,
		String Creator,
		String strCrNum,
		Vector History,
		CRAttribVector_d Attributes,
		String CreatedState,
		CRAssign_d assignInfo,
		String DateCreated,
		String lastModifiedDate,
		String genericName,
		Vector releases,
		Vector attachments)
	{
		
		this.m_CRNum = m_CRNum;
		// Placeholder text, not a CR id; toString prints it as CRId until it is replaced.
		this.m_StringCRNo = "Run CRNumDef for a proper Value of this";
		this.m_Header = Header;
		this.m_Description = Description;
		this.m_Creator = Creator;
		// History, releases and attachments must be non-null; each is cloned, which copies only
		// the Vector, not its elements.
		this.m_HistoryInfo = (Vector) History.clone();
		this.m_Attributes = Attributes;
		this.m_CreatedState = CreatedState;
		this.m_AssignInfo = assignInfo;
		this.m_DateCreated = DateCreated;
		this.lastModifiedDate = lastModifiedDate;
		this.m_Generic = genericName;
		this.m_Releases = (Vector) releases.clone();
		this.m_Attachments = (Vector) attachments.clone();		
	}

	public ChangeRequest_d(
		String Header, 
		String Desc,
		String Creator, 
		CRAttribVector_d Attribs, 
		String CreatedState,
		CRAssign_d assignInfo)
	{
		// Make copies of these values and set them up..
		this.m_CRNum = -1;
		// Header, Desc and Creator must be non-null, since new String(null) throws.
		this.m_Header = new String(Header);
		this.m_Description = new String(Desc);
		this.m_Creator = new String(Creator);

		// The attrib vector passed in is a shared reference... so make our own
		// copy of it
		this.m_Attributes = new CRAttribVector_d(Attribs.m_Attributes);
		this.m_AssignInfo = assignInfo;
		if (CreatedState == null)
			this.m_CreatedState = "";
		else
			this.m_CreatedState = new String(CreatedState);

		return;
	}

	public void dump()
	{
		System.out.println("CR Num\t" + this.m_CRNum);
		System.out.println("Header\t" + nullstring(this.m_Header));
		System.out.println("Description\t" + nullstring(this.m_Description));
		System.out.println("Creator \t" + nullstring(this.m_Creator));
		System.out.println("CreatedState\t" + nullstring(this.m_CreatedState));
		System.out.println("Creation Date\t" + nullstring(this.m_DateCreated));
		System.out.println("Last Modified Date\t" + nullstring(this.lastModifiedDate));

		if (this.m_HistoryInfo != null)
			System.out.println("No of CR History\t" + this.m_HistoryInfo.size());
		else
			System.out.println("CR History is null ");

		if (this.m_Attributes != null)
			System.out.println("No. of Attrib\t" + this.m_Attributes.m_Attributes.size());
		else
			System.out.println("Attributes are null ");

		if (this.m_AssignInfo != null)
			this.m_AssignInfo.dump();
		else
			System.out.println("Assign Info is null ");
	}

	private String nullstring(String s)
	{
		if (s == null)
			return "null";
		else
			return s;
	}

	public String toString()
	{
		String sTemp = new String();

		sTemp = sTemp + "CRNum = <" + this.m_CRNum  + ">\n";
		sTemp = sTemp + "CRId = <" + this.m_StringCRNo  + ">\n";		
		sTemp = sTemp + "Header = <" + this.m_Header  + ">\n";

		sTemp = sTemp + "Description = <" + this.m_Description + ">\n";

		sTemp = sTemp + "Creator = <" + this.m_Creator  + ">\n";

		sTemp = sTemp + "CreatedState = <" + this.m_CreatedState + ">\n";

		sTemp = sTemp + "DateCreated = <" + this.m_DateCreated + ">\n";

		sTemp = sTemp + "CurrentGeneric = <" + this.m_Generic + ">\n";

		if (this.m_Attributes != null)
		{
			// Write out each attribute

			Iterator iter = this.m_Attributes.m_Attributes.keySet().iterator();
			while (iter.hasNext())
			{
				String attribName = (String)iter.next();
				// Attribute values must be Strings or this cast throws.
				String attribValue = (String)this.m_Attributes.m_Attributes.get(attribName);

				sTemp = sTemp + "Attribute[" + attribName + "] = <" + attribValue + ">\n";
			}
		}
		// Show history
		if (this.m_HistoryInfo != null)
		{
			// Do each entry
			for (int i = 0; i < this.m_HistoryInfo.size(); i++)
			{
				// Cast it to a real history object
				CRHistory_d crh = (CRHistory_d)this.m_HistoryInfo.get(i);
				sTemp = sTemp + "History item " + i + "\n" + crh.toString() + "\n";									
			}
		}

		if (this.m_AssignInfo != null)
		{
			// CurrentGeneric is printed twice: above from m_Generic, here from the assignment
			// info.
			sTemp = sTemp + "CurrentState = <" + this.m_AssignInfo.m_CurrState + ">\n";

			sTemp = sTemp + "CurrentGeneric = <" + this.m_AssignInfo.m_BelongsToGeneric + ">\n";

			sTemp = sTemp + "CurrentUser = <" + this.m_AssignInfo.m_CurrUser + ">\n";

		}

		return sTemp;
	}

	public String getState()
	{
		// try and get to the current state, blank if there is none
		if (this.m_AssignInfo != null)
			return this.m_AssignInfo.m_CurrState;
		else
			return "";
	}

	public String getDisplayState()
	{
		String ds = null;

		// A CR with no assignment info is shown as TBA.
		if (this.m_AssignInfo != null)
			ds = this.m_AssignInfo.m_CurrState;
		else
			ds = TBA_STATE_STRING;

		// print the prev state also if required
		if (ds.equals(TBA_STATE_STRING))
		{
			// Add the previous state onto the text
			String state = null;
			// scroll backward from end to beginning to find prev state

			if (this.m_HistoryInfo != null)
			{
				// Scans from the newest history entry back and takes the first state that is not a
				// note, giving e.g. "TBA(<state>)".
				for (int i = this.m_HistoryInfo.size() - 1; i >= 0; i--)
				{
					// Get this history entry
					CRHistory_d hist = (CRHistory_d)this.m_HistoryInfo.get(i);
					// Make sure it's not a note state
					if (!hist.m_State.equalsIgnoreCase(NOTE_STATE))
					{
						state = hist.m_State;
						break;
					}
				}
			}

			// if not found specify that explicitly
			if (state == null)
				ds = ds + "(" + CRHeader_d.PREV_STATE_NONE + ")";
			else
				ds = ds + "(" + state + ")";			
		}

		return ds;
	}

	public String getCurrGeneric()
	{
		// ouch cannot get, send blank string rather than error

		if (this.m_AssignInfo != null)
		{
			// m_CurrState must be non-null whenever assignment info is present, here and in the
			// state checks below.
			String strState = this.m_AssignInfo.m_CurrState;
			if (strState.equals(KILLEDSTATE_STRING))
				return "";
			else if (strState.equals(TBA_STATE_STRING)
				&& !m_SourcesModified)
				return "";
			else
				return this.m_AssignInfo.m_BelongsToGeneric;
		}
		else
			return "";
	}

	public String getAssignedUser()
	{
		// ouch cannot get, send blank string rather than error

		if (this.m_AssignInfo != null)
		{
			String strState = this.m_AssignInfo.m_CurrState;
			if (strState.equals(TBA_STATE_STRING)
				|| strState.equals(COMPLETEDSTATE_STRING)
				|| strState.equals(KILLEDSTATE_STRING))
				return "";
			else
				return this.m_AssignInfo.m_CurrUser;
		}
		else
			return "";
	}

	/**
	 * Only Completed and Killed count as inactive; Released, TBA and a missing assignment all
	 * return true.
	 */
	public boolean isActive()
	{
		if (this.m_AssignInfo != null)
		{
			String strState = this.m_AssignInfo.m_CurrState;
			if (strState.equals(COMPLETEDSTATE_STRING)
				|| strState.equals(KILLEDSTATE_STRING))
				return false;
		}

		return true;
	}
}
