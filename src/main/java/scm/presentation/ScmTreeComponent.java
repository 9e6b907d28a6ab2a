package scm.presentation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import scm.interfaces.Project_int;
import scm.presentation.common.CheckTreeNode;
import scm.presentation.common.FileSelectionTreePanel;
import scm.presentation.common.ScmDialog;
import scm.transport.DirectoryTree_d;
import scm.transport.FileDescriptor_d;
import scm.utilities.SCMFileMgmt;
import scm.utilities.ScmCompManager;

/**
 * The tree of the current generic's directories and files: the project at the root, the generic
 * below it, then directories and files, each read from the server when its parent is first
 * expanded. Only directory and file nodes carry NodeLabels, so the NodeLabels of a node's path are
 * its path below the generic. In the check-tree mode of FileSelectionTreePanel every node is a
 * CheckTreeNode with a check box, the whole generic is read at once, and a click changes a tick.
 */
public class ScmTreeComponent extends JComponent {

	private JTree tree = null;

	private DefaultTreeModel model = null;

	private DefaultMutableTreeNode rootNode = null;

	private DefaultMutableTreeNode genericNode = null;

	private Project_int project = null;

	private String generic = null;

	/** Set in the check-tree mode. */
	private boolean checkTree = false;

	public ScmTreeComponent() {
		setLayout(new BorderLayout());
		model = new DefaultTreeModel(null, true);
		tree = new JTree(model);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.getPath().getLastPathComponent();
				if (node.getChildCount() == 0)
					loadChildren(node);
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
		reload();
	}

	/**
	 * The check tree (mode 6) for FileSelectionTreePanel, the header above it and the footer below;
	 * useInCheckTree fills it.
	 */
	public ScmTreeComponent(int mode, String header, String footer) {
		checkTree = true;
		setLayout(new BorderLayout());
		model = new DefaultTreeModel(null, true);
		tree = new JTree(model);
		tree.setRowHeight(0);
		// a click ticks; a double click does not fold as well
		tree.setToggleClickCount(0);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private JCheckBox box = new JCheckBox();

			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				CheckTreeNode node = (CheckTreeNode)value;
				if (node.getLevel() == 0)
					return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				box.setText(node.toString());
				box.setFont(tree.getFont());
				box.setOpaque(false);
				box.setSelected(node.isSelected() || isCovered(node));
				box.setEnabled(!isCovered(node));
				return box;
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path == null)
					return;
				CheckTreeNode node = (CheckTreeNode)path.getLastPathComponent();
				if (node.getLevel() == 0 || isCovered(node))
					return;
				// a directory or the generic goes none, entire branch, single entry; a file none, single entry
				int state = 0;
				if (node.getCheckState() == 0)
					state = node.getAllowsChildren() ? 1 : 2;
				else if (node.getCheckState() == 1)
					state = 2;
				node.setCheckState(state);
				node.setSelected(state != 0);
				node.updateTree(node);
				tree.repaint();
			}
		});
		add(new JLabel(header), BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		add(new JLabel(footer), BorderLayout.SOUTH);
	}

	/** Whether an entire branch above the node takes it in. */
	private boolean isCovered(CheckTreeNode node) {
		for (TreeNode parent = node.getParent(); parent != null; parent = parent.getParent())
			if (((CheckTreeNode)parent).isSelected() && ((CheckTreeNode)parent).getCheckState() == 1)
				return true;
		return false;
	}

	/** Shows the project and generic chosen on the project bar afresh. */
	void reload() {
		ScmMainProjBar bar = (ScmMainProjBar)ScmCompManager.locate(4);
		project = bar.getProject();
		generic = bar.getLastGeneric();
		rootNode = newNode(bar.getCurrentProject(), true);
		genericNode = null;
		if (generic != null) {
			genericNode = newNode(generic, true);
			rootNode.add(genericNode);
		}
		model.setRoot(rootNode);
		if (genericNode != null)
			tree.expandPath(new TreePath(genericNode.getPath()));
	}

	/** Adds the directory's subdirectories, then its files. */
	private void loadChildren(DefaultMutableTreeNode node) {
		Vector path = pathOf(node);
		try {
			Vector trees = project.getDirectoryTree(generic, path, true);
			for (int i = 0; i < trees.size(); i++) {
				Vector subDirs = ((DirectoryTree_d)trees.get(i)).cSubDirs;
				for (int j = 0; j < subDirs.size(); j++) {
					Vector elements = SCMFileMgmt.getDirectoryElements(((DirectoryTree_d)subDirs.get(j)).cThisDir.cFullPath);
					node.add(newNode(new NodeLabel((String)elements.lastElement(), null), true));
				}
			}
			Vector files = project.getFilesForDirectory(path, generic, false);
			for (int i = 0; i < files.size(); i++) {
				FileDescriptor_d fd = (FileDescriptor_d)files.get(i);
				node.add(newNode(new NodeLabel(fd.cFile, fd), false));
			}
		}
		catch (Exception e) {
			ScmDialog.showError(this, "Failed to retrieve directory structure from the server.", e);
		}
		model.nodeStructureChanged(node);
	}

	private DefaultMutableTreeNode newNode(Object label, boolean allowsChildren) {
		if (checkTree)
			return new CheckTreeNode(label, allowsChildren);
		return new DefaultMutableTreeNode(label, allowsChildren);
	}

	/** Reads the directories below the node and their files, all the way down. */
	private void loadAll(DefaultMutableTreeNode node) {
		loadChildren(node);
		for (int i = 0; i < node.getChildCount(); i++)
			if (node.getChildAt(i).getAllowsChildren())
				loadAll((DefaultMutableTreeNode)node.getChildAt(i));
	}

	/** The node's NodeLabel names: its path elements below the generic. */
	private Vector pathOf(DefaultMutableTreeNode node) {
		Object [] objects = node.getUserObjectPath();
		Vector path = new Vector();
		for (int i = 0; i < objects.length; i++)
			if (objects[i] instanceof NodeLabel)
				path.add(objects[i].toString());
		return path;
	}

	public Project_int getCurrentProject() {
		return project;
	}

	public String getGenericForTree() {
		return generic;
	}

	/** The generic of the selected path, which is the tree's one generic. */
	public String getGenericNameFromPath() {
		return generic;
	}

	public int getSelectionCount() {
		return tree.getSelectionCount();
	}

	/**
	 * The selected directory's path elements below the generic (a file's own directory); null when
	 * nothing below the generic is selected.
	 */
	public Vector getCurrentDirectory() {
		TreePath selected = tree.getSelectionPath();
		if (selected == null)
			return null;
		return directoryOf((DefaultMutableTreeNode)selected.getLastPathComponent());
	}

	/** The getCurrentDirectory of each selected node, a Vector of such paths. */
	public Vector getCurrentDirectories() {
		Vector nodes = getCurrentTreeNodes();
		Vector dirs = new Vector();
		for (int i = 0; i < nodes.size(); i++) {
			Vector dir = directoryOf((DefaultMutableTreeNode)nodes.get(i));
			if (dir != null)
				dirs.add(dir);
		}
		return dirs;
	}

	private Vector directoryOf(DefaultMutableTreeNode node) {
		if (!node.getAllowsChildren())
			node = (DefaultMutableTreeNode)node.getParent();
		Vector path = pathOf(node);
		return path.size() == 0 ? null : path;
	}

	/** The selected DefaultMutableTreeNodes, a file's directory for a file, each node once. */
	public Vector getCurrentTreeNodes() {
		Vector nodes = new Vector();
		TreePath [] paths = tree.getSelectionPaths();
		for (int i = 0; paths != null && i < paths.length; i++) {
			TreeNode node = (TreeNode)paths[i].getLastPathComponent();
			if (!node.getAllowsChildren())
				node = node.getParent();
			if (!nodes.contains(node))
				nodes.add(node);
		}
		return nodes;
	}

	public boolean isRootSelected() {
		return tree.isPathSelected(new TreePath(rootNode.getPath()));
	}

	public boolean isGenericSelected() {
		return genericNode != null && tree.isPathSelected(new TreePath(genericNode.getPath()));
	}

	/** Selects the root, and so the whole generic; false when there is no generic. */
	public boolean setRootSelected() {
		if (genericNode == null)
			return false;
		tree.setSelectionPath(new TreePath(rootNode.getPath()));
		return true;
	}

	/** The selected file, null when no file is selected. */
	public FileDescriptor_d getSelectedFile() {
		TreePath selected = tree.getSelectionPath();
		if (selected == null)
			return null;
		Object label = ((DefaultMutableTreeNode)selected.getLastPathComponent()).getUserObject();
		return label instanceof NodeLabel ? ((NodeLabel)label).file : null;
	}

	/**
	 * Reads the expanded directories again from the server, keeping what was expanded and
	 * selected. Extract threads call it, so the work is handed to the event thread.
	 */
	public void examineExpandedNodes() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Vector expanded = new Vector();
				Enumeration e = tree.getExpandedDescendants(new TreePath(rootNode.getPath()));
				while (e != null && e.hasMoreElements())
					expanded.add(e.nextElement());
				TreePath [] selected = tree.getSelectionPaths();
				reload();
				for (int i = 0; i < expanded.size(); i++)
					tree.expandPath(findPath((TreePath)expanded.get(i)));
				for (int i = 0; selected != null && i < selected.length; i++)
					tree.addSelectionPath(findPath(selected[i]));
			}
		});
	}

	/**
	 * The node now at the old path's names, or as near to it as there is; its parents are expanded
	 * on the way, which reads their children.
	 */
	private TreePath findPath(TreePath old) {
		DefaultMutableTreeNode node = rootNode;
		for (int i = 1; i < old.getPathCount(); i++) {
			tree.expandPath(new TreePath(node.getPath()));
			Enumeration children = node.children();
			while (children.hasMoreElements()) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
				if (child.toString().equals(old.getPathComponent(i).toString()))
					node = child;
			}
		}
		return new TreePath(node.getPath());
	}

	/**
	 * Fills the check tree with the current generic, every directory and file of it, all shown
	 * unfolded, and hands its root to the panel.
	 */
	public void useInCheckTree(FileSelectionTreePanel panel) {
		reload();
		loadAll(genericNode);
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
		panel.setRootNode((CheckTreeNode)rootNode);
	}

	public void setDynamicFont(Font font) {
		tree.setFont(font);
	}

	/** Leaves no row of the tree selected. */
	public void unsetSelected() {
		tree.clearSelection();
	}

	/** A directory's or file's name in the tree; a file's label also holds its descriptor. */
	public class NodeLabel {

		private String name;

		private FileDescriptor_d file;

		public NodeLabel(String name, FileDescriptor_d file) {
			this.name = name;
			this.file = file;
		}

		public String toString() {
			return name;
		}
	}
}
