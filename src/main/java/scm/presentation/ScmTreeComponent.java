package scm.presentation;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import scm.interfaces.Project_int;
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
 * its path below the generic.
 */
public class ScmTreeComponent extends JComponent {

	private JTree tree = null;

	private DefaultTreeModel model = null;

	private DefaultMutableTreeNode rootNode = null;

	private DefaultMutableTreeNode genericNode = null;

	private Project_int project = null;

	private String generic = null;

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

	public ScmTreeComponent(int mode, String header, String footer) {
	}

	/** Shows the project and generic chosen on the project bar afresh. */
	void reload() {
		ScmMainProjBar bar = (ScmMainProjBar)ScmCompManager.locate(4);
		project = bar.getProject();
		generic = bar.getLastGeneric();
		rootNode = new DefaultMutableTreeNode(bar.getCurrentProject());
		genericNode = null;
		if (generic != null) {
			genericNode = new DefaultMutableTreeNode(generic);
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
					node.add(new DefaultMutableTreeNode(new NodeLabel((String)elements.lastElement(), null), true));
				}
			}
			Vector files = project.getFilesForDirectory(path, generic, false);
			for (int i = 0; i < files.size(); i++) {
				FileDescriptor_d fd = (FileDescriptor_d)files.get(i);
				node.add(new DefaultMutableTreeNode(new NodeLabel(fd.cFile, fd), false));
			}
		}
		catch (Exception e) {
			ScmDialog.showError(this, "Failed to retrieve directory structure from the server.", e);
		}
		model.nodeStructureChanged(node);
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

	/** The selected DefaultMutableTreeNodes. */
	public Vector getCurrentTreeNodes() {
		Vector nodes = new Vector();
		TreePath [] paths = tree.getSelectionPaths();
		for (int i = 0; paths != null && i < paths.length; i++)
			nodes.add(paths[i].getLastPathComponent());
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

	public void useInCheckTree(FileSelectionTreePanel panel) {
	}

	public void setDynamicFont(Font font) {
	}

	public void unsetSelected() {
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
