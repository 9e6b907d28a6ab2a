/*
 * Serializable holder of a single release name, set at construction.
 */
package scm.transport;

import java.io.Serializable;

public class Release_d implements Serializable {

	public String cRelease;

	public Release_d(String release) {
		this.cRelease = release;
	}
}
