/*
 * Holds two views of one release file, both fixed at construction and read only through getters:
 * the file's current name, directory path and generic, and the name, directory path and version it
 * had in the release. The two directory Vectors are independent, so a file that was moved or
 * renamed reports both places.
 */
package scm.transport;

import java.io.Serializable;
import java.util.Vector;

/**
 * A file of a release: where the file is now, and the name, place and version it had in the
 * release.
 */
public class ReleaseFileDescriptor_d implements Serializable {

	private String currentName;

	private Vector currentDirectories;

	private String currentGeneric;

	private String versionName;

	private Vector versionDirectories;

	private String versionVersion;

	public ReleaseFileDescriptor_d(String currentName, Vector currentDirectories, String currentGeneric,
			String versionName, Vector versionDirectories, String versionVersion) {
		this.currentName = currentName;
		// Both Vectors are stored as passed, not copied, so later changes the caller makes to them
		// show through the getters.
		this.currentDirectories = currentDirectories;
		this.currentGeneric = currentGeneric;
		this.versionName = versionName;
		this.versionDirectories = versionDirectories;
		this.versionVersion = versionVersion;
	}

	public String getCurrentName() {
		return currentName;
	}

	public Vector getCurrentDirectories() {
		return currentDirectories;
	}

	public String getCurrentGeneric() {
		return currentGeneric;
	}

	public String getVersionName() {
		return versionName;
	}

	public Vector getVersionDirectories() {
		return versionDirectories;
	}

	public String getVersionVersion() {
		return versionVersion;
	}
}
