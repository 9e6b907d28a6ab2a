package scm.transport;

import java.io.Serializable;

/**
 * Names the user a project is opened for.
 */
public class Chit_d implements Serializable {

	public String cUserId;

	public Chit_d(String userId) {
		this.cUserId = userId;
	}
}
