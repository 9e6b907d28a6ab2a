package scm.transport;

import java.io.Serializable;

public class Directory_d implements Serializable {

	// The directory's path inside the generic, e.g. "src/app"
	public String cFullPath;

	public Directory_d(String fullPath) {
		this.cFullPath = fullPath;
	}
}
