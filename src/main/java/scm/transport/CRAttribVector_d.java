package scm.transport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The configurable attributes of a CR, attribute name to value.
 */
public class CRAttribVector_d implements Serializable
{
	public HashMap m_Attributes;

	/**
	 * Makes its own copy of the given attribute map (null gives an empty one).
	 */
	public CRAttribVector_d(Map attributes)
	{
		if (attributes == null)
			this.m_Attributes = new HashMap();
		else
			this.m_Attributes = new HashMap(attributes);
	}
}
