package scm.presentation.common;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a check box.
 */
public class CheckTreeNode extends DefaultMutableTreeNode {

	private int checkState = 0;

	private boolean selected = false;

	public CheckTreeNode(Object userObject) {
		super(userObject);
	}

	public int getCheckState() {
		return checkState;
	}

	public void setCheckState(int checkState) {
		this.checkState = checkState;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void updateTree(CheckTreeNode node) {
	}
}
