package scm.transport;

import java.io.Serializable;

/**
 * A file entry of a DirectoryTree_d.
 */
public class TreeFileHdr_d implements Serializable {

	public String cName;

	public TreeFileHdr_d(String name) {
		this.cName = name;
	}
}
