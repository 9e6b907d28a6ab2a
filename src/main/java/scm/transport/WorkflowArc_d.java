package scm.transport;

import java.awt.Point;
import java.io.Serializable;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

/**
 * A transition between two workflow phases. A new arc is drawn as one
 * straight segment between the centres of its phases with the label at its
 * middle; an arc missing either phase has no segments and its label at (-1,-1).
 */
public class WorkflowArc_d implements Serializable
{
	public static final String ELEMENT_NAME = "Arc";
	public static final String NAME_ATTRIBUTE = "name";
	public static final String SOURCE_ATTRIBUTE = "source";
	public static final String DEST_ATTRIBUTE = "dest";
	public static final String PRIMARY_ATTRIBUTE = "primary";
	public static final String BIDIRECTIONAL_ATTRIBUTE = "bidirectional";
	public static final String CONDITIONAL_ATTRIBUTE = "conditional";
	public static final String LABEL_X_ATTRIBUTE = "labelX";
	public static final String LABEL_Y_ATTRIBUTE = "labelY";

	public String m_Name;

	public WorkflowPhase_d m_SourcePhase;

	public WorkflowPhase_d m_DestPhase;

	// Endpoint names, used when the phase itself is missing
	public String m_SourcePhaseName;

	public String m_DestPhaseName;

	public boolean m_Bidirectional = false;

	public boolean m_PrimaryPath = false;

	public String m_Conditional = null;

	public WorkflowSegment_d m_FirstSegment = null;

	public int m_LabelX = -1;

	public int m_LabelY = -1;

	public WorkflowArc_d(String name, WorkflowPhase_d sourcePhase, WorkflowPhase_d destPhase, boolean bidirectional)
	{
		this.m_Name = name;
		this.m_SourcePhase = sourcePhase;
		this.m_DestPhase = destPhase;
		if (sourcePhase != null)
			this.m_SourcePhaseName = sourcePhase.getName();
		if (destPhase != null)
			this.m_DestPhaseName = destPhase.getName();
		this.m_Bidirectional = bidirectional;

		if (sourcePhase != null && destPhase != null)
		{
			Point src = new Point(sourcePhase.getX(), sourcePhase.getY());
			Point dst = new Point(destPhase.getX(), destPhase.getY());
			this.m_FirstSegment = new WorkflowSegment_d(src, dst);
			this.m_LabelX = (src.x + dst.x) / 2;
			this.m_LabelY = (src.y + dst.y) / 2;
		}
	}

	/**
	 * Copy of an existing arc attached to other phases. The endpoint names of
	 * the original are kept where a phase is null.
	 */
	public WorkflowArc_d(WorkflowArc_d arc, WorkflowPhase_d sourcePhase, WorkflowPhase_d destPhase)
	{
		this.m_Name = arc.m_Name;
		this.m_SourcePhase = sourcePhase;
		this.m_DestPhase = destPhase;
		this.m_SourcePhaseName = (sourcePhase != null) ? sourcePhase.getName() : arc.getSourcePhaseName();
		this.m_DestPhaseName = (destPhase != null) ? destPhase.getName() : arc.getDestPhaseName();
		this.m_Bidirectional = arc.m_Bidirectional;
		this.m_PrimaryPath = arc.m_PrimaryPath;
		this.m_Conditional = arc.m_Conditional;
		if (arc.m_FirstSegment != null)
			this.m_FirstSegment = new WorkflowSegment_d(arc.m_FirstSegment);
		this.m_LabelX = arc.m_LabelX;
		this.m_LabelY = arc.m_LabelY;
	}

	public WorkflowPhase_d getSourcePhase()
	{
		return m_SourcePhase;
	}

	public WorkflowPhase_d getDestPhase()
	{
		return m_DestPhase;
	}

	/**
	 * @return the current name of the source phase, or the stored name if there is no source phase
	 */
	public String getSourcePhaseName()
	{
		if (m_SourcePhase != null)
			return m_SourcePhase.getName();
		return m_SourcePhaseName;
	}

	/**
	 * @return the current name of the destination phase, or the stored name if there is no destination phase
	 */
	public String getDestPhaseName()
	{
		if (m_DestPhase != null)
			return m_DestPhase.getName();
		return m_DestPhaseName;
	}

	public boolean getBidirectional()
	{
		return m_Bidirectional;
	}

	/**
	 * @return true if phase is either end of this arc
	 */
	public boolean containsPhase(WorkflowPhase_d phase)
	{
		return (m_SourcePhase == phase) || (m_DestPhase == phase);
	}

	public boolean onPrimaryPath()
	{
		return m_PrimaryPath;
	}

	public void setPrimaryPath(boolean value)
	{
		this.m_PrimaryPath = value;
	}

	public String getConditional()
	{
		return m_Conditional;
	}

	public void setConditional(String conditional)
	{
		this.m_Conditional = conditional;
	}

	public WorkflowSegment_d getFirstSegment()
	{
		return m_FirstSegment;
	}

	public int getLabelX()
	{
		return m_LabelX;
	}

	public int getLabelY()
	{
		return m_LabelY;
	}

	/**
	 * Writes the arc, with its segments as child elements, appended to parent.
	 */
	public void writeAsXML(DocumentImpl doc, Element parent)
	{
		Element me = doc.createElement(ELEMENT_NAME);
		if (m_Name != null)
			me.setAttribute(NAME_ATTRIBUTE, m_Name);
		if (getSourcePhaseName() != null)
			me.setAttribute(SOURCE_ATTRIBUTE, getSourcePhaseName());
		if (getDestPhaseName() != null)
			me.setAttribute(DEST_ATTRIBUTE, getDestPhaseName());
		me.setAttribute(PRIMARY_ATTRIBUTE, String.valueOf(m_PrimaryPath));
		me.setAttribute(BIDIRECTIONAL_ATTRIBUTE, String.valueOf(m_Bidirectional));
		if (m_Conditional != null)
			me.setAttribute(CONDITIONAL_ATTRIBUTE, m_Conditional);
		me.setAttribute(LABEL_X_ATTRIBUTE, String.valueOf(m_LabelX));
		me.setAttribute(LABEL_Y_ATTRIBUTE, String.valueOf(m_LabelY));

		WorkflowSegment_d segment = m_FirstSegment;
		while (segment != null)
		{
			segment.writeAsXML(doc, me);
			segment = segment.getDstSegment();
		}
		parent.appendChild(me);
	}
}
