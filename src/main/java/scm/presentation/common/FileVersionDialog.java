/*
 * Lets the user pick one stored version of a file from a combo box in a modal dialog, then either
 * returns that choice or writes that version's content into the local working tree. show and open
 * configure one shared instance, loadVersions fills the combo from the project's file, and
 * confirmSelection runs the dialog. In extraction mode, retrieveVersion hands the work to a
 * VersionExtractor thread, which checks the destination with FileOverwriteChecker and writes
 * through the proxy, the reservation manager or a direct file write. Because every call reuses the
 * same instance, the mode, parent and descriptor fields are set again on each entry.
 */
package scm.presentation.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import scm.interfaces.File_int;
import scm.interfaces.Project_int;
import scm.interfaces.Scmd_int;
import scm.presentation.ScmMainDisplay;
import scm.presentation.ScmMainProjBar;
import scm.presentation.ScmTreeComponent;
import scm.proxy.ClientToProxyManager;
import scm.transport.CurrentFile_d;
import scm.transport.FileDescriptor_d;
import scm.transport.Pref_d;
import scm.utilities.SCMFileMgmt;
import scm.utilities.ScmClientReservationManager;
import scm.utilities.ScmCompManager;

public class FileVersionDialog
{
    /**
     * Created lazily by show or open and reused afterwards, so the panel and combo are built once;
     * getSelectedVersion needs it to exist.
     */
    public static FileVersionDialog instance = null;
    
    private JPanel panel = null;
    private JLabel versionLabel = null;
    private JComboBox versionCombo = null;
    private File_int remoteFile = null;
    private Project_int project = null;
    private FileDescriptor_d fileDesc = null;
    private GridBagLayout layout = null;
    private GridBagConstraints constraints = null;
    private Component owner = null;
    private Vector versions = null;
    private boolean selectOnly = false;
    /**
     * Set only when a select-only dialog is confirmed; a cancel leaves the previous value in
     * place.
     */
    private String selectedVersion = "";
    private Component parentComponent = null;

    public FileVersionDialog()
    {
        buildUi();
    }
    
    /**
     * Extraction mode for the file selected in the tree. Resets the fields that open() sets.
     */
    public static void show()
    {
        if (instance == null)
            instance = new FileVersionDialog();
        
        instance.selectOnly = false;
        instance.parentComponent = null;
        instance.fileDesc = null;
            
        if (instance.loadVersions())
            instance.confirmSelection();
    }
    
    /**
     * Blocks until the modal dialog closes, then returns the shared instance; the choice is read
     * with getSelectedVersion.
     */
    public static FileVersionDialog open(Component parentComponent,
                                         FileDescriptor_d fileDesc)
    {
        if (instance == null)
            instance = new FileVersionDialog();

        instance.selectOnly = true;
        instance.parentComponent = parentComponent;
        instance.fileDesc = fileDesc;

        if (instance.loadVersions())
            instance.confirmSelection();
        
        return instance;
    }
    
    /**
     * Throws NullPointerException if neither show nor open has run yet.
     */
    public static String getSelectedVersion()
    {
        return instance.selectedVersion;
    }
    
    private boolean loadVersions()
    {
        ScmTreeComponent treeComponent =  (ScmTreeComponent)ScmCompManager.locate(2);

        // owner parents the dialog and the error messages; without a parent, the component from
        // ScmCompManager.locate(9) is used.
        if (parentComponent == null)
            owner = (Component)ScmCompManager.locate(9);
        else
            owner = parentComponent;
        
        // Takes the tree selection when no descriptor was passed in; show() passes none.
        if (fileDesc == null)
            fileDesc = treeComponent.getSelectedFile();

        // The project always comes from the tree, even when open supplied the descriptor.
        project = treeComponent.getCurrentProject();

        if (fileDesc == null)
        {
            ScmDialog.showError(owner,
                                "No file selected.",
                                null);
            
            return false;
        }

        try
        {
            remoteFile = project.getFile(fileDesc);
            // The list is expected to hold Strings, since each element is cast when added to the
            // combo.
            versions = remoteFile.getVersions(fileDesc.cGen);
        }
        catch (Exception exc)
        {
            ScmDialog.showError(owner,
                                "Failed to retrieve file version information.",
                                exc);
            
            fileDesc = null;

            return false;
        }

        // Old entries are removed so the combo lists only this file's versions.
        if (versionCombo.getItemCount() > 0)
            versionCombo.removeAllItems();
        
        for (int index = 0; index < versions.size(); index++)
            versionCombo.addItem((String)versions.get(index));

        return true;
    }
    
    private void confirmSelection()
    {
        String versionToExtract;
        String buttons[] = {"Select Version", "Cancel"};
        int returnValue;

        // Modal and blocking. YES_OPTION (0) is the first button, so Cancel and closing the window
        // are both treated as a cancel.
        returnValue = JOptionPane.showOptionDialog(owner,
                                                   panel,
                                                   "Choose File Version",
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   null,
                                                   buttons, buttons[0]);

        if (returnValue != JOptionPane.YES_OPTION)
        {
            fileDesc = null;
            
            return;
        }
        
        versionToExtract = (String)versionCombo.getSelectedItem();
        
        // Select-only mode stores the choice on the calling thread; extraction moves to a worker
        // thread.
        if (selectOnly)
            this.selectedVersion = versionToExtract;
        else
            retrieveVersion(versionToExtract);
    }
    
    /**
     * Returns as soon as the worker has started. The worker clears the status set here on each of
     * its return paths, and this method clears it if the thread fails to start.
     */
    private void retrieveVersion(String version)
    {
        VersionExtractor runner = new VersionExtractor(version);
        
        // The cast fails when owner is not a ScmBaseFrame, for example a parent passed to open;
        // the exception is swallowed and no status is shown.
        try
        {
            ((ScmBaseFrame)owner).setStatus("Retrieving version file, please wait...");
        }
        catch (Exception exc)
        {
        }

        // A separate thread keeps the event thread free while the version is fetched and written.
        Thread thread = new Thread(runner);

        try
        {
            thread.start();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        
            try
            {
               ((ScmBaseFrame)owner).clearStatus();
            }
            catch (Exception exc2)
            {
            }
        }
    }

    /**
     * Runs off the event thread and reads the dialog's project and owner. It keeps the fileDesc
     * of the dialog that started it, so opening the dialog again does not change its file, and
     * clears that copy after a failed retrieval and after every write attempt.
     */
    private class VersionExtractor
        implements Runnable
    {
        String version;
        FileDescriptor_d fileDesc = FileVersionDialog.this.fileDesc;

        VersionExtractor(String version)
        {
            this.version = version;
        }

        public void run()
        {
            ScmTreeComponent treeComponent = (ScmTreeComponent)ScmCompManager.locate(2);
            CurrentFile_d retrievedFile = null;

            if (FileVersionDialog.this.selectOnly)
            {
                FileVersionDialog.this.selectedVersion = new String(version);
                
                try
                {
                   ((ScmBaseFrame)owner).clearStatus();
                }
                catch (Exception exc2)
                {
                }

                return;
            }

            try
            {
                // The result carries either the content itself or a reservation to fetch it with,
                // and which one it carries chooses the write path below.
                retrievedFile = project.getVersionSource(fileDesc, version);
            }
            catch (Exception exc)
            {
                ScmDialog.showError(owner,
                                    "Failed to retrieve file version.",
                                    exc);
                
                try
                {
                   ((ScmBaseFrame)owner).clearStatus();
                }
                catch (Exception exc2)
                {
                }

                fileDesc = null;

                return;
            }

            ScmMainProjBar scmProjBar =
                (ScmMainProjBar)ScmCompManager.locate(4);
            
            ScmMainDisplay display = (ScmMainDisplay)
                ScmCompManager.locate(9);

            String fileSeparator = File.separator;
            String currentDir = scmProjBar.getCurrentRootDir();
            String subDirs =
                SCMFileMgmt.joinDirectoryElements(fileDesc.cDirs);
            
            // Example: root "/work", joined subdirectories "src/app" and file "Main.java" give
            // "/work/src/app/Main.java" with the Unix separator.
            String destination =
                currentDir + fileSeparator + subDirs + fileSeparator +
                    fileDesc.cFile;

            // confirmOverwrite may delete the existing file or create the directory. Any result
            // other than YES_OPTION, including a failed path resolution, stops before writing.
            // With the file absent and its directory present, it returns YES_OPTION without
            // asking.
            if (FileOverwriteChecker.confirmOverwrite(display, destination, false)
                    != JOptionPane.YES_OPTION)
            {
                try
                {
                   ((ScmBaseFrame)owner).clearStatus();
                }
                catch (Exception exc2)
                {
                }

                return;
            }
            
            Pref_d prefs = (Pref_d)ScmCompManager.locate(11);
            
            try
            {
                if (retrievedFile.cReservation != null)
                {
                    // With a proxy configured, the file is fetched through the proxy manager for
                    // that host and port; otherwise the reservation is redeemed from the server
                    // component directly.
                    if (prefs.cUseProxy)
                    {
                        int proxyPort = 0;

                        try
                        {
                            // A port string that is not a number becomes 0.
                            proxyPort = Integer.valueOf(prefs.cProxyPort).intValue();
                        }
                        catch (NumberFormatException e)
                        {
                            proxyPort = 0;
                        }
                        
                        // The descriptor handed to the proxy is set to the retrieved version
                        // number before the call.
                        retrievedFile.cFileDesc.cVers = retrievedFile.cVersion;

                        ClientToProxyManager proxyManager =
                            ClientToProxyManager.getInstance(prefs.cProxyHost, proxyPort);

                        proxyManager.getFile(retrievedFile.cFileDesc,
                                             retrievedFile.cReservation,
                                             destination, false);
                    }
                    else
                    {
                        Scmd_int server = (Scmd_int)ScmCompManager.locate(8);
                        FileDescriptor_d desc = retrievedFile.cFileDesc;
                        
                        ScmClientReservationManager reservationManager =
                            ScmClientReservationManager.getInstance(server);

                        reservationManager.retrieveFileAndStore(retrievedFile.cReservation,
                                                                destination,
                                                                desc.cFileType,
                                                                desc.cCharSet,
                                                                desc.cConvertEOLs,
                                                                false);
                    }
                }
                else
                {
                    // Without a reservation, the content arrived in cData and is written directly
                    // with the descriptor's file type.
                    SCMFileMgmt.writeFile(destination,
                                          retrievedFile.cData,
                                          retrievedFile.cFileDesc.cFileType,
                                          false);
                }
                
                // Reached only when the chosen write path did not throw.
                ScmDialog.showInfo(owner,
                                   "Version " + version + " of file " 
                                       + fileDesc.cFile +
                                       " successfully extracted");
                
                treeComponent.examineExpandedNodes();
            }
            catch (Exception eFile)
            {
                ScmDialog.showError(owner,
                                    "Failed to write file version to disk.",
                                    eFile);
            }
            finally
            {
                // Runs after both a successful and a failed write, so the busy message always goes
                // and the worker's fileDesc is reset.
                try
                {
                   ((ScmBaseFrame)owner).clearStatus();
                }
                catch (Exception exc2)
                {
                }

                fileDesc = null;
            }
        }
    }
    
    /**
     * Built once per instance: the label sits in column 0 with no extra width, and the combo sits
     * in column 1 with weightx 1 so it takes the remaining width.
     */
    private void buildUi()
    {
        panel = new JPanel();
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
        panel.setLayout(layout);

        constraints.insets = new Insets(1, 1, 1, 1);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 0.;          
        constraints.weighty = 0.;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        versionLabel = new JLabel("Versions");
        layout.setConstraints(versionLabel, constraints);
        panel.add(versionLabel);

        constraints.weightx = 1.;          
        constraints.weighty = 0.;
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        versionCombo = new JComboBox();
        layout.setConstraints(versionCombo, constraints);
        panel.add(versionCombo);
    }

    /**
     * Starts extraction mode for the tree's current selection, so ScmCompManager must already hold
     * the tree component it casts.
     */
    public static void main(String[] args)
    {
        show();
    }
}
