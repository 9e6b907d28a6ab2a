package scm.presentation.common;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a check box. The check state is 0 for none, 1 for the entire branch (the node
 * and everything below it) and 2 for the single entry (the node alone).
 */
public class CheckTreeNode extends DefaultMutableTreeNode {

	private int checkState = 0;

	private boolean selected = false;

	public CheckTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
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

	/**
	 * Hands the node's state down to everything below it: ticked as part of an entire branch,
	 * otherwise unticked.
	 */
	public void updateTree(CheckTreeNode node) {
		boolean branch = node.isSelected() && node.getCheckState() == 1;
		for (int i = 0; i < node.getChildCount(); i++) {
			CheckTreeNode child = (CheckTreeNode)node.getChildAt(i);
			child.setCheckState(branch ? 1 : 0);
			child.setSelected(branch);
			updateTree(child);
		}
	}
}
