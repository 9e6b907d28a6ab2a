package scm.transport;

import java.awt.Point;
import java.io.Serializable;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

/**
 * One straight piece of a drawn workflow arc. Segments are chained from the
 * source end of the arc to the destination end.
 */
public class WorkflowSegment_d implements Serializable
{
	public static final String ELEMENT_NAME = "Segment";
	public static final String SRC_X_ATTRIBUTE = "srcX";
	public static final String SRC_Y_ATTRIBUTE = "srcY";
	public static final String DST_X_ATTRIBUTE = "dstX";
	public static final String DST_Y_ATTRIBUTE = "dstY";

	public Point m_SrcPoint;

	public Point m_DstPoint;

	// Next segment towards the destination phase, null for the last one
	public WorkflowSegment_d m_DstSegment = null;

	public WorkflowSegment_d(Point srcPoint, Point dstPoint)
	{
		this.m_SrcPoint = new Point(srcPoint);
		this.m_DstPoint = new Point(dstPoint);
	}

	/**
	 * Copy constructor - copies this segment and the rest of the chain after it.
	 */
	public WorkflowSegment_d(WorkflowSegment_d segment)
	{
		this(segment.m_SrcPoint, segment.m_DstPoint);
		if (segment.m_DstSegment != null)
			this.m_DstSegment = new WorkflowSegment_d(segment.m_DstSegment);
	}

	public Point getSrcPoint()
	{
		return m_SrcPoint;
	}

	public Point getDstPoint()
	{
		return m_DstPoint;
	}

	public WorkflowSegment_d getDstSegment()
	{
		return m_DstSegment;
	}

	/**
	 * Writes this segment only (not the rest of the chain) as an element appended to parent.
	 */
	public void writeAsXML(DocumentImpl doc, Element parent)
	{
		Element me = doc.createElement(ELEMENT_NAME);
		me.setAttribute(SRC_X_ATTRIBUTE, String.valueOf(m_SrcPoint.x));
		me.setAttribute(SRC_Y_ATTRIBUTE, String.valueOf(m_SrcPoint.y));
		me.setAttribute(DST_X_ATTRIBUTE, String.valueOf(m_DstPoint.x));
		me.setAttribute(DST_Y_ATTRIBUTE, String.valueOf(m_DstPoint.y));
		parent.appendChild(me);
	}
}
