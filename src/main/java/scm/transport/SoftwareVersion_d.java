package scm.transport;

import java.io.Serializable;

/**
 * The versions of the SCM server's software and database.
 */
public class SoftwareVersion_d implements Serializable {

	public String m_softwareVerNo;

	public String m_databaseVerNo;

	// Shown up to its first '@'
	public String m_AdditionalInfo;

	public String m_SupportMailId;

	public String m_ContactInfo;
}
