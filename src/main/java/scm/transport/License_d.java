package scm.transport;

import java.io.Serializable;

/**
 * The licence the SCM server runs under.
 */
public class License_d implements Serializable {

	public String cContact;

	public String cOrganization;

	public String cControl;

	public int cMaximumUsers;

	public int cGraphsUsers;

	public long cExpirationMillis;
}
