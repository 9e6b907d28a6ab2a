package scm.transport;

import java.io.Serializable;

public class Release_d implements Serializable {

	public String cRelease;

	// The release this one is based on; null for none
	public String cBaseRelease;

	public Release_d(String release, String baseRelease) {
		this.cRelease = release;
		this.cBaseRelease = baseRelease;
	}
}
