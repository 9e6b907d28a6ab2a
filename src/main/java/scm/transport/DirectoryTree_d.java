/*
 * Holds one directory, its file headers and its subdirectory nodes as a serializable tree, which
 * toString prints recursively.
 */
package scm.transport;

import java.io.Serializable;
import java.util.Vector;

public class DirectoryTree_d implements Serializable {

	public Directory_d cThisDir;

	public Vector cSubDirs;

	public Vector cFiles;

	public boolean isFilled;

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		// cThisDir must be set before calling toString, since its full path is read without a null
		// check.
		sb.append("DirectoryTree_d: " + this.cThisDir.cFullPath + 	" {\n");
		if (this.cFiles == null || this.cFiles.size() == 0)
			sb.append("  No Files\n");
		else
		{	for (int i = 0; i < this.cFiles.size(); i++)
			{
				TreeFileHdr_d f = (TreeFileHdr_d)this.cFiles.get(i);
				sb.append("  Files[" + i + "]: " + f.cName + "\n");
			}
		}

		if (this.cSubDirs == null || this.cSubDirs.size() == 0)
			sb.append("  No sub-directories\n");
		else
		{
			for (int i = 0; i < this.cSubDirs.size(); i++)
			{
				DirectoryTree_d subDir = (DirectoryTree_d)this.cSubDirs.get(i);
				// Each subdirectory prints its own full block recursively, so nested braces appear
				// inside the parent's output.
				sb.append("  SubDir[" + i + "]: " + subDir.toString() + "\n");
			}
		}

		sb.append("}");

		return sb.toString();
	}

} // class DirectoryTree_d
