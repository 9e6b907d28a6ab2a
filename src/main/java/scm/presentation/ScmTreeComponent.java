package scm.presentation;

import java.awt.Font;
import java.util.Vector;

import javax.swing.JComponent;

import scm.interfaces.Project_int;
import scm.presentation.common.FileSelectionTreePanel;
import scm.transport.FileDescriptor_d;

/**
 * The tree of the current generic's directories and files.
 */
public class ScmTreeComponent extends JComponent {

	public ScmTreeComponent() {
	}

	public ScmTreeComponent(int mode, String header, String footer) {
	}

	public Project_int getCurrentProject() {
		return null;
	}

	public String getGenericForTree() {
		return null;
	}

	public String getGenericNameFromPath() {
		return null;
	}

	public int getSelectionCount() {
		return 0;
	}

	public Vector getCurrentDirectory() {
		return null;
	}

	public Vector getCurrentDirectories() {
		return null;
	}

	public Vector getCurrentTreeNodes() {
		return null;
	}

	public boolean isRootSelected() {
		return false;
	}

	public boolean isGenericSelected() {
		return false;
	}

	public boolean setRootSelected() {
		return false;
	}

	public FileDescriptor_d getSelectedFile() {
		return null;
	}

	public void examineExpandedNodes() {
	}

	public void useInCheckTree(FileSelectionTreePanel panel) {
	}

	public void setDynamicFont(Font font) {
	}

	public void unsetSelected() {
	}

	public class NodeLabel {
	}
}
