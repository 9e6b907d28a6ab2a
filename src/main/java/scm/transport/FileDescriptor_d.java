package scm.transport;

import java.io.Serializable;
import java.util.Vector;

public class FileDescriptor_d implements Serializable {

	public String cFile;

	// Path elements of the file's directory inside the generic
	public Vector cDirs;

	public String cGen;

	public String cProj;

	public String cVers;

	// Nonzero for a binary file (the isBinary of SCMFileMgmt.writeFile)
	public int cFileType;

	public String cCharSet;

	public boolean cConvertEOLs;

	public long cCRC;

	// Comment shown in a bill of materials
	public String cSearchResult;

	// " Yes" when the file is soft-deleted
	public String cSoftDeleted = " No";

	public FileDescriptor_d(String name, Vector dirs, String generic, String project, String version, int fileType) {
		this.cFile = name;
		this.cDirs = dirs;
		this.cGen = generic;
		this.cProj = project;
		this.cVers = version;
		this.cFileType = fileType;
	}
}
