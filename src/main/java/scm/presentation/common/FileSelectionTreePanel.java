package scm.presentation.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

import scm.presentation.ScmTreeComponent;
import scm.utilities.SCMFileMgmt;

/**
 * 
 * Tree Panel used to select the files in a delta.
 * 
 */
public class FileSelectionTreePanel extends JPanel {
	
	/**
	 * Holds the most recently constructed panel, replaced by each new one; null until the first
	 * panel is built.
	 */
	public static FileSelectionTreePanel instance = null;
	
	// main tree
	private ScmTreeComponent tree = null;
	
	// panel the tree goes into
	private JPanel treePanel = null;
	
	// root node of tree
	private CheckTreeNode rootNode = null;
	
	/**
	 * Constructor, build GUI
	 * 
	 * param headerText header of tree
	 * param footerText footer of tree
	 * param selection list of initially selected files shown in tree
	*/
	public FileSelectionTreePanel(String headerText, String footerText, Vector selection) {
	
		// instance is assigned before createPanelLayout because that method adds the tree panel
		// through instance, not this.
		super(new GridBagLayout());
		instance = this;
		
		Dimension fileSelectionPanelSize = new Dimension(250, 350);
		instance.setPreferredSize(fileSelectionPanelSize);
		
		// layout panel
		this.createPanelLayout();
		
		// create and customize tree (6 = check tree type)
		instance.tree = new ScmTreeComponent(6, headerText, footerText);
		instance.configureTree();
		
		// apply selected files to tree if not null
		if (selection != null)
		{
			// applySelection walks rootNode, so rootNode must already be non-null when a selection
			// is passed.
			instance.applySelection(selection);
		}
		
		// layout tree
		instance.layoutTree();
	}
	
	/**
	 * Returns the last panel constructed, or null if none has been built yet.
	 */
	public static FileSelectionTreePanel getInstance()
	{
		return instance;
	}
			
	/**
	 * Customize tree
	*/
	private void configureTree() {
	
		// tree specific to this object
		tree.useInCheckTree(this);
		tree.setDynamicFont(FontSettings.getFont(FontSettings.getCurrentSetting()));
		tree.unsetSelected();
		
	} // configureTree()
	
	/**
	 * Layout the panel (tree layout later)	
	 */
	private void createPanelLayout() {
	
		GridBagConstraints c = new GridBagConstraints();
	
		// one panel - tree panel
		treePanel = new JPanel();
		
		c.insets = new Insets(5,10,5,10);
		
		// With a single component in the grid, any positive weight hands it all the extra space in
		// both directions.
		c.weightx = 50;
		c.weighty = 50;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.BOTH;
		instance.add(treePanel, c);
		
	} // createPanelLayout()
	
	/**	
	 * Create tree layout
	 */
	private void layoutTree() {
	
		GridBagLayout gbl = new GridBagLayout();
		
		GridBagConstraints c = new GridBagConstraints();
	
		// main treepanel will get layout manager
		treePanel.setLayout(gbl);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// The tree fills the rest of the row and column.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(tree, c);
		
		// add tree to panel
		treePanel.add(tree);
			
	} // layoutTree()
	
	/**	
	 *  Select all files in list
	 *  
	 *  param selection list of initially selected files
	 */
	private void applySelection(Vector selection) {
	
		// Breadth-first order visits the top-level node (level 1) before any file or directory
		// under it.
		Enumeration e = this.rootNode.breadthFirstEnumeration();
	
		// loop through files within tree
		while (e.hasMoreElements())
		{
			CheckTreeNode node = (CheckTreeNode) e.nextElement();
			
			// nodes other than the top level node
			if (node.getLevel() != 1)
			{
				TreeNode[] nodePath = node.getPath();
				// The path is built from index 2 on, skipping the root and top-level nodes, e.g.
				// root/top/src/A.java gives "src" + separator + "A.java".
				String filePath = "";
				// build the file path from the node path
				if (nodePath.length > 2)
				{
					filePath = nodePath[2].toString();
					for (int i = 3; i < nodePath.length; i++)
					{
						filePath = filePath + File.separator + nodePath[i].toString();
					}
				}
				
				for (Iterator i = selection.iterator(); i.hasNext(); )
				{
					String selectedItem = SCMFileMgmt.convertFileSeparator(i.next().toString());
					
					// if entry represents entire branch, check whether file path is sub path of the entry
					if (selectedItem.endsWith(File.separator + "..."))
					{
						// A branch entry matches its directory and every path below it, e.g.
						// "src/..." matches "src" and paths starting "src/", but not "src2".
						if ((filePath + File.separator).startsWith(selectedItem.substring(0, selectedItem.lastIndexOf("..."))))
						{
							// 1 = entire branch
							node.setCheckState(1);
							node.setSelected(true);
							// update tree
							node.updateTree(node);
							// The first matching entry wins; later entries in the selection are
							// not consulted for this node.
							break;
						}
					}
					else
					{
						if (filePath.equals(selectedItem))
						{
							// 2 = single entry
							node.setCheckState(2);
							node.setSelected(true);
							// update tree
							node.updateTree(node);
							break;
						}
					}
				}
			}
			else
			{
				// An empty selection means the whole top-level branch was chosen; this break
				// ends the whole walk, so no deeper node is checked.
				if (selection.isEmpty())
				{
					// entire branch
					node.setCheckState(1);
					node.setSelected(true);
					break;
				}
				else if (selection.contains("."))
				{
					// single entry
					node.setCheckState(2);
					node.setSelected(true);
				}
			}
			
		} // while
		
		tree.revalidate();
		tree.repaint();
	}
	
	/**	
	 *  Create list from selected nodes in tree
	 *  @return list of selected files.
	 */
	public Vector getSelectedPaths() {
	
		// paths collects ".", branch entries ending in "..." and, at the end, single files;
		// filePaths holds single-file candidates until they are filtered.
		Vector paths = new Vector();
		Vector filePaths = new Vector();
		
		// Breadth-first order adds a parent's branch entry before its descendants are seen, which
		// the ancestor check below relies on.
		Enumeration e = this.rootNode.breadthFirstEnumeration();
		
		// loop through files within tree
		while (e.hasMoreElements())
		{
			CheckTreeNode node = (CheckTreeNode) e.nextElement();
			
			
			// top level node
			if (node.getLevel() == 1)
			{
				if (node.isSelected())
				{
					// entire branch selected
					if (node.getCheckState() == 1)
					{
						// need to return empty vector list as there is an entire branch specified...
						return new Vector();
					}
					else
					{
						if (node.getCheckState() == 2)
						{
							// add "." entry
							paths.add(".");
						}
					}
				}
			}
			
			if (node.isSelected())
			{
				TreeNode[] nodePath = node.getPath();
				boolean subPathAdded = false;
				String filePath = "";
				// check if entire branch is specified first
				if (nodePath.length > 2)
				{
					filePath = nodePath[2].toString();
					
					// if entire branch, and branch not added already, add as a path with "..."
					if (node.getCheckState() == 1)
					{
						// Each longer prefix is tested, the node's own full path last, so a branch
						// under an existing "..." entry is not added again.
						if (!paths.contains(filePath + File.separator + "..."))
						{
							for (int i = 3; i < nodePath.length; i++)
							{
								filePath = filePath + File.separator + nodePath[i].toString();
								if (paths.contains(filePath + File.separator + "..."))
								{
									// there is already an entry for branch - ignore
									subPathAdded = true;
									break;
								}
							}
						}
						else
						{
							subPathAdded = true;
						}
						
						if (!subPathAdded)
						{
							paths.add(filePath + File.separator + "...");
						}
					}
					else // otherwise add full path to list of possible paths to add
					{
						for (int i = 3; i < nodePath.length; i++)
						{
							filePath = filePath + File.separator + nodePath[i].toString();
						}
						filePaths.add(filePath);
					}
				}					
			}
		} // while
		
		/*
		Don't include any file path that is the start of an entry already entered
		*/
		for (Iterator i = filePaths.iterator(); i.hasNext(); )
		{
			boolean pathFound = false;
			String filePath = i.next().toString();
			
			for (Iterator i2 = paths.iterator(); i2.hasNext(); )
			{
				// A file is dropped when a collected entry is its path or begins with its path
				// and a separator, so a file path already added to paths is not added twice.
				String entry = i2.next().toString();
				if (entry.equals(filePath) || entry.startsWith(filePath + File.separator))
				{
					pathFound = true;
					break;
				}
			}
			
			if (!pathFound)
			{
				// not covered by an existing entry so add file individually
				paths.add(filePath);
			}
		}
		
		return paths;
	
	} // getSelectedPaths()
	
	/**	
	 *  Set the root node used to walk the tree
	 *  
	 *  param rootNode root node used to create tree
	 */
	public void setRootNode(CheckTreeNode rootNode) {
	
		this.rootNode = rootNode;
		
	} // setRootNode()
	
	
} // FileSelectionTreePanel
