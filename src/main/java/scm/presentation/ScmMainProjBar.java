package scm.presentation;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import scm.interfaces.Project_int;
import scm.interfaces.User_int;
import scm.presentation.common.ScmDialog;
import scm.transport.Chit_d;
import scm.utilities.SCMEnv;
import scm.utilities.ScmCompManager;

/**
 * The main window's bar with the current project, generic and local root directory. Choosing
 * another project or generic reloads the tree.
 */
public class ScmMainProjBar extends JPanel {

	private JComboBox projectCombo = new JComboBox();

	private JComboBox genericCombo = new JComboBox();

	private JTextField rootDirField = new JTextField(20);

	private Project_int project = null;

	/** Set while the generic combo is refilled, so its events reload nothing. */
	private boolean loading = false;

	public ScmMainProjBar() {
		super(new FlowLayout(FlowLayout.LEFT));
		// The local root comes from scm.localroot, else the working directory.
		String root = SCMEnv.getEnv("scm.localroot");
		rootDirField.setText(root == null ? System.getProperty("user.dir") : root);
		add(new JLabel("Project:"));
		add(projectCombo);
		add(new JLabel("Generic:"));
		add(genericCombo);
		add(new JLabel("Local root:"));
		add(rootDirField);

		try {
			Vector projects = ((User_int)ScmCompManager.locate(1)).getProjects();
			for (int i = 0; i < projects.size(); i++)
				projectCombo.addItem(projects.get(i));
		}
		catch (Exception e) {
			ScmDialog.showError(this, "Failed to retrieve the project list.", e);
		}
		loadGenerics();

		projectCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadGenerics();
				((ScmTreeComponent)ScmCompManager.locate(2)).reload();
			}
		});
		genericCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!loading)
					((ScmTreeComponent)ScmCompManager.locate(2)).reload();
			}
		});
	}

	public String getCurrentProject() {
		return (String)projectCombo.getSelectedItem();
	}

	public String getCurrentRootDir() {
		return rootDirField.getText();
	}

	/** The generic chosen last, the one the tree shows. */
	public String getLastGeneric() {
		return (String)genericCombo.getSelectedItem();
	}

	/** The current project's server side, for the tree. */
	Project_int getProject() {
		return project;
	}

	private void loadGenerics() {
		loading = true;
		genericCombo.removeAllItems();
		project = null;
		try {
			User_int user = (User_int)ScmCompManager.locate(1);
			if (getCurrentProject() != null) {
				project = user.getProject(getCurrentProject(), new Chit_d(user.getUserId()));
				Vector generics = project.getGenerics();
				for (int i = 0; i < generics.size(); i++)
					genericCombo.addItem(generics.get(i));
			}
		}
		catch (Exception e) {
			ScmDialog.showError(this, "Failed to retrieve the generics of " + getCurrentProject() + ".", e);
		}
		loading = false;
	}
}
