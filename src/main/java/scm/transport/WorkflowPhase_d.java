package scm.transport;

import java.io.Serializable;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

/**
 * A single phase (state) of a workflow lifecycle, with its drawing position
 * (centre point) and its ordering information.
 */
public class WorkflowPhase_d implements Serializable
{
	public static final String ELEMENT_NAME = "Phase";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String X_ATTRIBUTE = "x";
	public static final String Y_ATTRIBUTE = "y";
	public static final String LAST_DEV_ATTRIBUTE = "lastDevelopmentPhase";
	public static final String AFTER_LAST_DEV_ATTRIBUTE = "afterLastDevPhase";
	public static final String BEFORE_PHASE_ATTRIBUTE = "beforePhase";
	public static final String AFTER_PHASE_ATTRIBUTE = "afterPhase";

	public String m_Name;

	// Centre point of the phase
	public int m_X = 0;

	public int m_Y = 0;

	// This is the last phase in which development is done
	public boolean m_LastDevelopmentPhase = false;

	// This phase comes (along the primary path) after the last development phase
	public boolean m_AfterLastDevPhase = false;

	// Name of the phase this phase is displayed before (its successor), or null
	public String m_BeforePhase = null;

	// Name of the phase this phase is displayed after (its predecessor), or null
	public String m_AfterPhase = null;

	public WorkflowPhase_d(String name)
	{
		this.m_Name = name;
	}

	public WorkflowPhase_d(String name, int x, int y)
	{
		this.m_Name = name;
		this.m_X = x;
		this.m_Y = y;
	}

	/**
	 * Copy constructor - takes over every value of the given phase.
	 */
	public WorkflowPhase_d(WorkflowPhase_d phase)
	{
		this.m_Name = phase.m_Name;
		this.m_X = phase.m_X;
		this.m_Y = phase.m_Y;
		this.m_LastDevelopmentPhase = phase.m_LastDevelopmentPhase;
		this.m_AfterLastDevPhase = phase.m_AfterLastDevPhase;
		this.m_BeforePhase = phase.m_BeforePhase;
		this.m_AfterPhase = phase.m_AfterPhase;
	}

	public String getName()
	{
		return m_Name;
	}

	public void rename(String newName)
	{
		this.m_Name = newName;
	}

	public int getX()
	{
		return m_X;
	}

	public int getY()
	{
		return m_Y;
	}

	public boolean getLastDevelopmentPhase()
	{
		return m_LastDevelopmentPhase;
	}

	public void setLastDevelopmentPhase(boolean value)
	{
		this.m_LastDevelopmentPhase = value;
	}

	public boolean getAfterLastDevPhase()
	{
		return m_AfterLastDevPhase;
	}

	public void setAfterLastDevPhase(boolean value)
	{
		this.m_AfterLastDevPhase = value;
	}

	/**
	 * @return name of the phase this phase comes directly before, or null
	 */
	public String getBeforePhase()
	{
		return m_BeforePhase;
	}

	/**
	 * @return name of the phase this phase comes directly after, or null
	 */
	public String getAfterPhase()
	{
		return m_AfterPhase;
	}

	/**
	 * Sets the ordering references.
	 * 
	 * @param beforePhase name of the phase this phase comes before (the next one), or null
	 * @param afterPhase name of the phase this phase comes after (the previous one), or null
	 */
	public void setBeforeAfterPhases(String beforePhase, String afterPhase)
	{
		this.m_BeforePhase = beforePhase;
		this.m_AfterPhase = afterPhase;
	}

	/**
	 * Writes the phase as an element appended to parent.
	 */
	public void writeAsXML(DocumentImpl doc, Element parent)
	{
		Element me = doc.createElement(ELEMENT_NAME);
		me.setAttribute(NAME_ATTRIBUTE, m_Name);
		me.setAttribute(X_ATTRIBUTE, String.valueOf(m_X));
		me.setAttribute(Y_ATTRIBUTE, String.valueOf(m_Y));
		me.setAttribute(LAST_DEV_ATTRIBUTE, String.valueOf(m_LastDevelopmentPhase));
		me.setAttribute(AFTER_LAST_DEV_ATTRIBUTE, String.valueOf(m_AfterLastDevPhase));
		if (m_BeforePhase != null)
			me.setAttribute(BEFORE_PHASE_ATTRIBUTE, m_BeforePhase);
		if (m_AfterPhase != null)
			me.setAttribute(AFTER_PHASE_ATTRIBUTE, m_AfterPhase);
		parent.appendChild(me);
	}
}
