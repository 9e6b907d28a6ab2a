/*
 * Lets the user pick tree directories in a modal dialog, then copies the files under them from the
 * server into the project's local root directory using worker threads. showExtractDialog reads the
 * tree selection and options. startExtraction then either hands a for-edit request to the main
 * display's check-out or calls performExtract. performExtract asks the project for directory
 * trees, flattens them, fetches each directory's file list and appends it to a shared queue.
 * ExtractWorker threads drain that queue through extractOne until directoryScanDone is set and the
 * queue is empty, or until stopRequested is set; per-path messages go into the shared failures map
 * and per-worker failure counts into a second map that performExtract sums after joining the
 * threads.
 */
package scm.presentation.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import scm.exceptions.AlreadyExistsException;
import scm.exceptions.ServerConnectionException;
import scm.interfaces.Project_int;
import scm.interfaces.Scmd_int;
import scm.interfaces.UserSignal_int;
import scm.presentation.ScmMainDisplay;
import scm.presentation.ScmMainProjBar;
import scm.presentation.ScmTreeComponent;
import scm.proxy.ClientToProxyManager;
import scm.transport.CurrentFile_d;
import scm.transport.DirectoryTree_d;
import scm.transport.Directory_d;
import scm.transport.FileDescriptor_d;
import scm.transport.Pref_d;
import scm.utilities.ParseThrowable;
import scm.utilities.SCMFileMgmt;
import scm.utilities.ScmClientReservationManager;
import scm.utilities.ScmCompManager;

// This class is used to extract files from a specific directory in
// the Generic / Tree.
//
public class ExtractFilesDialog implements UserSignal_int
{
   /**
    * Shown in place of a directory name when the root or the whole generic is selected.
    */
   private static String ALL_LABEL = "<ALL>";
   /**
    * Number of ExtractWorker threads performExtract starts for each extraction; all of them share
    * one queue.
    */
   private static int threadCount = 4;

   private JPanel panel = null;
   private JLabel directoryLabel = null;
   private JLabel selectedDirLabel = null;
   private JCheckBox recursiveBox = null;
   private JCheckBox forEditBox = null;
   private ExtractResultsWindow resultsWindow = null;

   private ScmTreeComponent tree = null;
   private Project_int project = null;

   /**
    * Local destination root, stored without a trailing separator so paths can be built by
    * appending a separator and a name.
    */
   private String rootDir = null;
   /**
    * Stays null for dialog extractions, where each file lands under rootDir plus its full
    * repository directory; extractTo sets it from the first selected entry, and extractOne then
    * strips that entry's parent from each directory path.
    */
   private String relativeBase = null;

   // These two variables used to keep track of user selections
   // when asking what to do about an already-existing file.
   private int overwritePolicy = -1;
   /**
    * Monitor that serializes the overwrite prompt across workers, so only one worker asks at a
    * time and overwritePolicy is read and written consistently.
    */
   private Object lock = new Object();


   private GridBagLayout layout = null;
   private GridBagConstraints constraints = null;

   private ScmMainDisplay mainDisplay = null;

   private ClientToProxyManager proxyManager = null;
   private Pref_d prefs = null;
   private boolean useProxy = false;
   /**
    * Maps each failed local path to its exception message for the closing summary; workers write
    * it while holding its own monitor.
    */
   private HashMap failures = null;
   /**
    * Together with an empty queue, this flag tells each worker to exit.
    */
   protected boolean directoryScanDone = false;

   /**
    * Set by stopSignalled, or by a worker on a stop answer or a lost connection; workers check it
    * before each file and performExtract checks it after queuing each directory.
    */
   protected boolean stopRequested = false;

   /**
    * Holds one path Vector of name strings for a single selection, or a Vector of such path
    * Vectors when several directories are selected, as the casts in showExtractDialog show.
    */
   Vector selectedNodes = null;

   // Constructor
   public ExtractFilesDialog()
   {
      // buildPanel calls loadComponents first, so tree, mainDisplay and project are looked up
      // before the panel reads the current selection.
      buildPanel();
      initFailures();
   }

   // Public static way to get an ExtractionDialog
   public static void open()
   {
      // Each call builds a fresh instance, so the overwrite policy, stop flag and failures of an
      // earlier extraction never carry over.
      new ExtractFilesDialog().showExtractDialog();
   }

   // Initializes the storage where any failures get stored during 
   // a file extract.
   //
   private void initFailures()
   {
      failures = new HashMap();
   }

   // Shows the major dialog - where the folder and other file info
   // to be extracted is displayed.
   //
   private void showExtractDialog()
   {
      String [] options = { "Extract files", "Cancel" };
      ScmMainProjBar projBar = null;
      JOptionPane pane = null;
      JDialog dialog = null;
      String name = null;
      int selectionCount = tree.getSelectionCount();

      // Make sure the user has selected something to extract!
      if (selectionCount == 0)
      {
         // With nothing selected the user may choose to extract the whole generic; any answer but
         // 0 returns without showing the dialog.
         if (ScmDialog.confirmYesCancel(mainDisplay, "No directory selected", "No directory was selected would you like to extract the entire generic?") == 0)
         {
            // If the root cannot be selected programmatically, the method gives up rather than
            // extract an unknown set.
            if (!tree.setRootSelected())
            {
               ScmDialog.showError(mainDisplay, "Failed to select the generic on the tree, please select it manually and try again.");
               return;
            }

            selectedNodes = tree.getCurrentDirectory();
         }
         else
            return;
      }
      else if (selectionCount == 1)
         selectedNodes = tree.getCurrentDirectory();
      else if (selectionCount > 1)
         selectedNodes = tree.getCurrentDirectories();
         
      // Depending on what is selected on the tree, set a label
      // showing what we intend to extract, and set some options.
      //
      if (tree.isRootSelected() || tree.isGenericSelected())
      {
         // Selecting the root or generic means extracting everything, so the recursive box is
         // forced on; for ordinary directories it starts off and the user may tick it.
         selectedDirLabel.setText(ALL_LABEL);
         recursiveBox.setSelected(true);
      }
      else
      {
         if (selectedNodes == null)
         {
            ScmDialog.showError(mainDisplay, "Please select a directory to extract.");
            return;
         }

         if (selectionCount == 1)
            selectedDirLabel.setText((String)selectedNodes.get(selectedNodes.size() - 1));
         else
         {
            // Joins the last element of each selected path, so selecting src/a and lib/b shows 'a,
            // b'.
            String names = "";
            for (int i = 0; i < selectedNodes.size(); i++)
            {
                Vector dirPath = (Vector)selectedNodes.elementAt(i);
                name = (String)dirPath.get(dirPath.size() - 1);
                if (i > 0)
                   names += ", " + name;
                else
                   names = name;
            }
            selectedDirLabel.setText(names);
         }

         recursiveBox.setSelected(false);
      }

      forEditBox.setSelected(false);

      // Component 4 is the project bar; its current root directory is the destination shown in the
      // title and becomes rootDir in startExtraction.
      projBar = (ScmMainProjBar)ScmCompManager.locate(4);
      String path = projBar.getCurrentRootDir();
      
      // Show the dialog in its own optionPane modal dialog window.
      pane = new JOptionPane(panel,
                             JOptionPane.QUESTION_MESSAGE,
                             JOptionPane.YES_NO_OPTION,
                             null,
                             options,
                             options[0]);

      dialog = pane.createDialog(mainDisplay, "Extract Files to " + path);
      // The packed height is captured once, so the listener below lets the user widen the dialog
      // but snaps the height back and keeps the width at least 300 pixels; a drag to 250 pixels
      // becomes 300.
      final int height = dialog.getHeight();
      ComponentAdapter cl = new ComponentAdapter()
      {
         public void componentResized(ComponentEvent e)
         {
            int width = 0;
            try
            {
               JDialog prop = (JDialog)e.getComponent();
               width = prop.getWidth();
               if (width < 300) width = 300;
               prop.setSize(width, height);
            } 
            catch(Exception ex) { }
         }
      };
      dialog.addComponentListener(cl);
      dialog.setResizable(true);
      dialog.setSize(300, height);
      // The option-pane dialog is modal, so this call blocks until the user answers; the listener
      // is removed only afterwards.
      dialog.setVisible(true); 
      dialog.removeComponentListener(cl);
      Object selectedValue = null;

      // If they clicked OK, then extract.
      selectedValue = pane.getValue();         
      
      // Any value but the 'Extract files' string, including a closed window, ends here without
      // extracting.
      if (selectedValue != null && selectedValue.equals(options[0]))
         startExtraction();
   }

   // Gets some prelim options from the dialog and starts the 
   // extraction.
   //
   private void startExtraction()
   {
      boolean recursive = recursiveBox.isSelected();
      boolean forEdit = forEditBox.isSelected();
      boolean chkProjOverride = false;
      boolean chkGenOverride = false;

      // Extraction works on the tree nodes themselves rather than the label's name paths, because
      // performExtract rebuilds each server path from the node's user objects.
      Vector nodes = tree.getCurrentTreeNodes();

      ScmMainProjBar projBar = (ScmMainProjBar)ScmCompManager.locate(4);
      rootDir = projBar.getCurrentRootDir();
      relativeBase = null;
      // Dropping a trailing separator keeps later joins from doubling it, e.g. '/work/' becomes
      // '/work'.
      if (rootDir.endsWith(File.separator))
         rootDir = rootDir.substring(0, rootDir.length() - 1);
      if (!forEdit)
      {
         performExtract(nodes, recursive);
      }
      else
      {
         // For edit, files are checked out through the main display instead of extracted here, so
         // no workers or results window are used.
         ScmMainDisplay main = (ScmMainDisplay)ScmCompManager.locate(9);
         ScmTreeComponent tree = (ScmTreeComponent)ScmCompManager.locate(2);
         String genName = tree.getGenericNameFromPath();
         try
         {
            Project_int project = tree.getCurrentProject();
            chkGenOverride = project.getGeneric(genName).isCheckOutPreferenceCommon();
         }
         catch (Exception ex)
         {
            ScmDialog.showError(tree, "Failed to get checkout preference info.", ex);
            return;
         }
         // chkProjOverride is never set in this method, so the third argument is false exactly
         // when the generic reports a common checkout preference.
         main.checkOutToDisk(true, null, !(chkProjOverride || chkGenOverride), false, new Boolean(recursive));
      }
   }

   // Extracts the current tree nodes into the given directory.
   //
   public static int extractTo(Vector selectedFromList, File toDir)
   {
      // A fresh instance supplies the tree, project and display lookups made in its constructor;
      // its dialog panel is built but never shown.
      ExtractFilesDialog thisEx = new ExtractFilesDialog();
      int totalFileCount = 0;
      try
      {
         thisEx.rootDir = toDir.getCanonicalPath();
         if (selectedFromList.size() >= 1)
         {
            // Only the first selected entry sets the base; extractOne removes that entry's parent
            // directory from every repository path, so files land relative to it under toDir.
            thisEx.relativeBase = ((File)selectedFromList.firstElement()).toString();
         }
         Vector allNodes = thisEx.tree.getCurrentTreeNodes();
         // Always recursive here; the method returns performExtract's success count, which is -1
         // on its own failures, or -1 when an exception such as getCanonicalPath's IOException is
         // raised.
         totalFileCount = thisEx.performExtract(allNodes, true);                    
      }
      catch (Exception e)
      {
         ScmDialog.showError(thisEx.mainDisplay, "Error extracting specified files/folders\nException: " + 
         ParseThrowable.tidyExceptionMessage(e), e);
         
         totalFileCount = -1;
      }
      return totalFileCount;
   }
                 
   //
   // This does the actual extract of the code.  It iterates through 
   // the selected directories, gets the file information, then queues
   // the files for the worker threads.
   //
   private int performExtract(Vector selectedDirs,
                              boolean recursive)
   {
      Vector dirTrees = new Vector();
      DefaultMutableTreeNode node = null;
      String genName = tree.getGenericNameFromPath();
      ExtractWorker worker = null;
      Thread thread = null;
      int failedCount = 0, totalFiles = 0;
      int i = 0;

      // Get a list of all directories needed for the tree
      try
      {
         dirTrees = new Vector();
         for (i = 0; i < selectedDirs.size(); i++)
         {
            node = (DefaultMutableTreeNode)selectedDirs.elementAt(i);
            // Each selected node's label path is sent to the server with the recursive flag, and
            // every returned tree is collected before any file work begins.
            dirTrees.addAll(project.getDirectoryTree(genName, getNodePath(node), recursive));
         }
      }
      catch (Exception ex)
      {
         ScmDialog.showError(mainDisplay, "Failed to retrieve directory structure from the server.", ex);
         return -1;
      }

      // Get Results Window
      resultsWindow = new ExtractResultsWindow("Extract File Results");
      // Registers this object as the UserSignal_int target, so the window's stop action reaches
      // stopSignalled.
      resultsWindow.setStopAction("Stop Source Extract", this);
      resultsWindow.setProgressValue(0);
      // totalFiles is still 0 here; the maximum is raised as each directory's files are queued
      // below.
      resultsWindow.setProgressMaximum(totalFiles);
      resultsWindow.buildDisplay();
      resultsWindow.showDisplay();

      // Start worker threads
      Scmd_int scmd = (Scmd_int)ScmCompManager.locate(8);
      ScmClientReservationManager reservationManager = null;
      try
      {
         reservationManager = ScmClientReservationManager.getInstance(scmd);
      }
      catch (ServerConnectionException ex)
      {
         ScmDialog.showError(mainDisplay, "Failed to connect to server.", ex);
         resultsWindow.finish();
         return -1;
      }

      prefs = (Pref_d)ScmCompManager.locate(11);
      useProxy = false;
      // With the proxy preference on, workers fetch reserved files through the proxy manager; the
      // port string is parsed here, so a non-numeric port fails like a connection error.
      if (prefs.cUseProxy)
      {
         useProxy = true;
         try
         {
            int port = (new Integer(prefs.cProxyPort)).intValue();
            proxyManager = ClientToProxyManager.getInstance(prefs.cProxyHost, port);
         }
         catch (Exception ex)
         {
            mainDisplay.clearStatus();
            ScmDialog.showError(mainDisplay, "Failed to connect to proxy.", ex);     
            resultsWindow.finish();     
            return -1;
         }
      }

      HashMap failureMap = new HashMap();
      Vector threadList = new Vector();
      Vector queue = new Vector();
      // Workers start before any file is queued and poll the empty queue once a second until files
      // arrive or scanning finishes.
      for (i = 0; i < threadCount; i++)
      {
         worker = new ExtractWorker(queue, resultsWindow, failureMap, reservationManager);
         thread = new Thread(worker);
         threadList.add(thread);
         thread.start();
      }

      // Get a list of all directories
      Vector dirList = new Vector();
      for (i = 0; i < dirTrees.size(); i++)
         collectDirectories((DirectoryTree_d)dirTrees.elementAt(i), dirList);


      String dirName = null;
      Vector files = null;

      // For each directory, get all the files to be extracted and put them
      // in the queue for the worker threads to get.
      for (i = 0; i < dirList.size(); i++)
      {
         dirName = ((Directory_d)dirList.get(i)).cFullPath;
         // Splits the full path into name elements, which both select the directory on the server
         // and, without a relativeBase, become the local folders under rootDir.
         Vector elem = SCMFileMgmt.getDirectoryElements(dirName);
         // Files for an entire directory
         try
         {
            files = project.getFilesForDirectory(elem, genName, false);
         }
         catch (Exception ex)
         {
            // No more directories are queued, so the workers can exit once the queue is empty.
            directoryScanDone = true;
            ScmDialog.showError(mainDisplay, "Failed to retrieve file information.", ex);
            resultsWindow.finish();
            return -1;
         }

         // This variable is used to hold the actual local path we'll be extracting to.
         String localPath = rootDir;

         // Example: rootDir '/work' with elements 'src' and 'app' gives '/work/src/app'; with a
         // relativeBase only rootDir itself is checked here, and extractOne computes each file's
         // real path.
         if (relativeBase == null)
            for (int k = 0; k < elem.size(); k++)
            {
               String s = (String)elem.get(k);
               localPath = localPath + File.separator + s;
            }
            
         File localDir = new File(localPath);
         if (!localDir.exists())
         {
            SCMFileMgmt.mkdirs(localDir);
            synchronized (resultsWindow)
            {
               resultsWindow.appendLine("Created directory: " + localDir.getAbsolutePath());
            }
         }
         // Vector methods lock the Vector itself, the same monitor workers hold while checking and
         // removing, so a whole directory's files appear to them at once.
         queue.addAll(files);
         totalFiles += files.size();
         resultsWindow.setProgressMaximum(totalFiles);

         if (stopRequested)
            break;
      }

      // total starts as the number of queued files and is lowered by each worker's failure count
      // after the joins.
      int total = totalFiles;


      // Set only after the last directory is queued or the loop stopped, so a worker that sees an
      // empty queue before this keeps waiting.
      directoryScanDone = true;

      // Joining every worker guarantees each has written its failure count to failureMap before
      // the counts are summed.
      for (i = 0; i < threadList.size(); i++)
      {
         thread = null;
         try
         {
            thread = (Thread)threadList.elementAt(i);
            thread.join();
         }
         catch (Exception ex) { }
      }

      Collection col = failureMap.values();
      Iterator iter = col.iterator();
      Object workerFailures = null;

      while (iter.hasNext())
      {
         workerFailures = iter.next();
         // Each value is the Integer a worker stored under itself; counts 1 and 2 with 10 queued
         // files give failedCount 3 and total 7.
         if (workerFailures instanceof Integer)
         {
            failedCount += ((Integer)workerFailures).intValue();
            total -= (((Integer)workerFailures).intValue());
         }
         workerFailures = null;
      }

      // A user stop is reported alone; the failure summary is printed only when a run that was not
      // stopped had failures.
      if (stopRequested)
         synchronized (resultsWindow)
         {
             resultsWindow.appendLine("** Source load extract halted by user **");
         }
      else if (failedCount > 0)
         synchronized (resultsWindow)
         {
            resultsWindow.appendLine("** Extract complete, failed to retrieve " + failedCount + " files, " + total + " were successful. **");
            resultsWindow.appendLine("\n--------------- Failure Summary ---------------");
         
            Object filename = null;
            Collection keys = null;
            Iterator iter2 = null;
            String thisFile = null;

            keys = failures.keySet();
            iter2 = keys.iterator();
            while (iter2.hasNext())
            {
               thisFile = null;
               filename = iter2.next();
               // Lines come from the shared failures map keyed by local path, since failureMap
               // holds only counts.
               thisFile = "File: " + filename + ": " + failures.get(filename);
               resultsWindow.appendLine(thisFile);
            }
            failures = null;
         }
      else
         synchronized (resultsWindow)
         {
             resultsWindow.appendLine("** Extract complete. Successfully retrieved " + total + " files. **");
         }
      resultsWindow.finish();

      // Re-examine the tree for what files have been retrieved
      ((ScmTreeComponent)ScmCompManager.locate(2)).examineExpandedNodes();

      // The result is queued files minus failures, which extractTo passes on to its caller.
      return total;
   }

   /**
    * Called from the results window's stop action; workers finish the file they hold and exit at
    * their next check, and directory scanning stops after the current directory.
    */
   public void stopSignalled()
   {
      stopRequested = true;
   }

   // Adds each of the directories in the selected tree branch to
   // the given list.
   private void collectDirectories(DirectoryTree_d parent, Vector allDirs)
   {
      // Pre-order: for a tree a whose children are b (holding c) and d, the list becomes a, b, c,
      // d.
      allDirs.add(parent.cThisDir);

      for (int i = 0; i < parent.cSubDirs.size(); i++)
         collectDirectories((DirectoryTree_d)parent.cSubDirs.get(i), allDirs);
   }

   // Gets a text representation of a tree node path.
   //
   private Vector getNodePath(DefaultMutableTreeNode node)
   {
      // getUserObjectPath runs from the tree root down to this node.
      Object [] path = node.getUserObjectPath();
      Vector thePath = new Vector();
      ScmTreeComponent.NodeLabel label = null;
      String name = null;
      
      for (int i = 0; i < path.length; i++)
      {
         // Null entries and user objects that are not NodeLabels (the cast throws) are skipped;
         // e.g. a root with no user object above labels 'gen' and 'src' yields ['gen', 'src'].
         if (path[i] == null) continue;
         label = null;
         name = null;
         try
         {
            label = (ScmTreeComponent.NodeLabel)path[i];
            name = label.toString();
            thePath.add(name);
         }
         catch (Exception ex) { }
      }
      return thePath;
   }

   // Builds the panel which states which directory is to be
   // extracted, along with other options.
   //
   private void buildPanel()
   {
      loadComponents();
      panel = new JPanel();
      layout = new GridBagLayout();
      constraints = new GridBagConstraints();

      panel.setLayout(layout);

      constraints.insets = new Insets(1, 2, 1, 1);
      // BOTH fill, with weightx 1 only on the directory label, lets that label take the extra
      // width when the dialog is widened.
      constraints.fill = constraints.BOTH;

      // Set a 0,0 label of "Directory:" so they know the directory name is at the
      // right of this.
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = constraints.RELATIVE;
      directoryLabel = new JLabel("Directory:");
      layout.setConstraints(directoryLabel, constraints);
      panel.add(directoryLabel);

      // This is the main Label which states the directory they're 
      // extracting.  Since this is the longest component here, make 
      // constraints that reflect a long horizontal component.
      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.insets = new Insets(1, 14, 1, 1);
      constraints.gridwidth = constraints.REMAINDER;
      // The label starts with the current directory's last name, or a blank when nothing is
      // selected; showExtractDialog rewrites it before display.
      selectedNodes = tree.getCurrentDirectory();

      if (selectedNodes != null)
      {
         selectedDirLabel = new JLabel((String)selectedNodes.get(selectedNodes.size() - 1));
      }
      else
         selectedDirLabel = new JLabel(" ");
      layout.setConstraints(selectedDirLabel, constraints);
      panel.add(selectedDirLabel);

      // This is the recursive checkbox. This decides what the user
      // wants to be extracted.
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.insets = new Insets(1, 0, 1, 1);
      constraints.gridwidth = constraints.RELATIVE;
      recursiveBox = new JCheckBox("Recursive");
      layout.setConstraints(recursiveBox, constraints);
      panel.add(recursiveBox);

      // For Edit Checkbox...Check out boolean set if told to.
      constraints.gridx = 1;
      constraints.insets = new Insets(1, 8, 1, 1);
      // Row 1, column 1; it reuses the recursive box's weights and RELATIVE width, changing only
      // the column and left inset.
      forEditBox = new JCheckBox("For Edit");
      layout.setConstraints(forEditBox, constraints);
      panel.add(forEditBox);
   }

   public void loadComponents()
   {
      // Components 2 and 9 are the tree and the main display; project is the tree's current
      // project at construction and serves every server call of this instance.
      tree = (ScmTreeComponent)ScmCompManager.locate(2);
      mainDisplay = (ScmMainDisplay)ScmCompManager.locate(9);
      project = tree.getCurrentProject();
   }


   // This is an inner class which represents the worker threads.
   // These threads pull files off a queue and perform the extract.
   //
   private class ExtractWorker implements Runnable
   {
      /**
       * Shared with all workers and performExtract; every check-and-remove happens while holding
       * its monitor.
       */
      private Vector queue = null;
      private ExtractResultsWindow results = null;
      /**
       * Shared map from worker to its final failure count, filled once as each worker exits.
       */
      private HashMap failureMap = null;
      /**
       * Changed only on this worker's thread, so it needs no lock until it is published in
       * failureMap.
       */
      private int failureCount = 0;
      private ScmClientReservationManager reservationManager = null;

      public ExtractWorker(Vector files, ExtractResultsWindow window, HashMap failures, ScmClientReservationManager reservationManager)
      {
         queue = files;
         results = window;
         failureMap = failures;
         this.reservationManager = reservationManager;
      }

      public void run()
      {
         FileDescriptor_d file = null;
         // Looked up once per thread and passed to every extractOne call.
         ScmMainProjBar mainBar = (ScmMainProjBar)ScmCompManager.locate(4);
         
         while (true)
         {
            if (stopRequested)
               break;

            synchronized (queue)
            {
               // Exits only when nothing is left and no more directories will come; an empty queue
               // during scanning means wait.
               if (queue.size() == 0 && directoryScanDone)
                  break;
               else if (queue.size() > 0)
               {
                  file = (FileDescriptor_d)queue.remove(0);
               }
               else
                  file = null;
            }

            if (file == null)
            {
               try
               {
                  // Sleeps one second before polling again, so a worker can lag a stop or new
                  // files by up to that long.
                  Thread.sleep(1000);
               }
               catch (Exception ex) { }
            }
            else
               extractOne(file, mainBar);
         }
         
         synchronized (failureMap)
         {
            // Stored under failureMap's lock and keyed by this worker, so each thread adds exactly
            // one entry, even when the stop flag ended it early.
            failureMap.put(this, new Integer(failureCount));
         }
      }

      public void extractOne(FileDescriptor_d file, ScmMainProjBar bar)
      {
          String pathToRemote = null;
          String fullPath = null;
          char slash = File.separator.charAt(0);
          String fileStr = file.cFile;
          // dirStr is the repository directory rebuilt from the descriptor's elements; it is both
          // the local subpath and the directory sent to getSource.
          String dirStr = SCMFileMgmt.joinDirectoryElements(file.cDirs);

          if (relativeBase != null)
          {
              File f = new File(relativeBase);
              String baseParent = f.getParent();
              // A base with no parent keeps the full directory path, as in the non-relative case.
              if (baseParent == null)
              {
                  fullPath = rootDir + File.separator + dirStr + File.separator + fileStr;
              }
              else
              {
                  // The substring keeps what follows the first baseParent.length()+1 characters,
                  // so dirStr is expected to start with the base's parent and one separator; e.g.
                  // 'src/app/ui' with parent 'src' leaves 'app/ui'.
                  pathToRemote = dirStr.substring(baseParent.length() + 1);
                  fullPath = rootDir + slash + pathToRemote + slash + fileStr;
              }
          }
          else
          {
              fullPath = rootDir + slash + dirStr + slash + fileStr;
          }

          // Counts overwrite retries; the loop allows one retry after the first attempt.
          int outerCounter = 0;
          
          // Retry when the user chooses to overwrite an already-existing file
          while (outerCounter < 2)
          {
              try
              {
                // getSource returns either a reservation for fetching the content separately or
                // the file data inline, as the branches below show.
                CurrentFile_d cf = project.getSource(file, dirStr);
                
                File toFile = new File(fullPath);
                File par = new File(toFile.getParent());
                
                // Parent folders are made per file because relativeBase paths can differ from the
                // folders performExtract created.
                SCMFileMgmt.mkdirs(par);
                if (cf.cReservation != null)
                {
                    if (useProxy == true)
                    {
                        // The proxy request carries the version on the descriptor it sends, so the
                        // returned version is copied in first.
                        cf.cFileDesc.cVers = cf.cVersion;
                        proxyManager.getFile(cf.cFileDesc, cf.cReservation, fullPath, false);
                    }
                    else
                    {
                      // The server's descriptor replaces the queued one, so file type, charset and
                      // EOL conversion follow the values getSource returned.
                      file = cf.cFileDesc;
                      reservationManager.retrieveFileAndStore(cf.cReservation, fullPath, file.cFileType, file.cCharSet, file.cConvertEOLs, false);
                    }
                }
                else
                {   
                    SCMFileMgmt.writeFile(fullPath, cf.cData, cf.cFileDesc.cFileType, false);
                }
              }
              catch (AlreadyExistsException ae)
              {
                // 0 retries with overwrite (once: a second conflict fails the file), 1 skips the
                // file, anything else stops; answers 3 and 4 are kept for all following files.
                int action = 2;
                
                synchronized (lock)
                {
                   // A stored 2 leaves action at 2, so every later conflict stops too; answers 0
                   // and 1 are not stored, and the next conflict asks again.
                   if (overwritePolicy == -1)
                   {
                      action = FileOverwriteChecker.confirmOverwrite(results, fullPath, true);
                      if (action == 3)
                      {
                         overwritePolicy = action;
                         action = 0;
                      }
                      else if (action == 4)
                      {
                         overwritePolicy = action;
                         action = 1;
                      }
                      else if (action == 2)
                      {
                         overwritePolicy = action;
                      }
                   }
                   else if (overwritePolicy != 2)
                   {
                      // With a remembered 3 or 4, resolveOverwrite turns the policy into this
                      // file's action.
                      action = FileOverwriteChecker.resolveOverwrite(results, fullPath, overwritePolicy);
                   }
                }
               
                synchronized (results)
                {
                   // Example: a first conflict answered 0 raises outerCounter to 1 and retries; if
                   // the retry conflicts again, action 0 with outerCounter 1 logs a failure.
                   if (action == 1 || (action == 0 && outerCounter > 0))
                   {
                       results.appendLine("Failed to extract: " + fullPath);
                       results.appendLine("\t" + ae.getMessage());
                   }
                   else if (action == 0)
                   {
                      outerCounter++;
                      continue;                      
                   }
                   else
                   {
                     // A stop answer also records this file as failed below and halts every worker
                     // and the directory scan.
                     stopRequested = true;
                   }
                }

                synchronized (failures)
                {
                    failures.put(fullPath, ae.getMessage());
                }
               
                failureCount++;
                return;
             }
             catch (Exception ex)
             {
                synchronized (results)
                {
                    results.appendLine("Failed to extract: " + fullPath);
                    results.appendLine("\t" + ex.getMessage());
                    // A connection loss reported as an InterruptedException with the message
                    // 'Connection failed' stops all workers; other errors fail only this file.
                    if (ex instanceof InterruptedException)
                    {
                       if (ex.getMessage().equalsIgnoreCase("Connection failed"))
                       {
                          stopRequested = true;
                       }
                    }
                }
                synchronized (failures)
                {
                   failures.put(fullPath, ex.getMessage());
                }

                failureCount++;
                return;
             }
             
             // Reached only after a successful write, because every failure path returns first.
             break;
          }
          
         // Progress moves only on success, so a run with failures ends below the progress maximum.
         synchronized (results)
         {
             results.appendLine("Successfully extracted: " + fullPath);
             results.incrementProgress();
         }
      }

   }

   /**
    * Opens the dialog directly; it needs ScmCompManager to already hold the tree and main display,
    * since loadComponents calls methods on them.
    */
   public static void main(String [] args)
   {
      ExtractFilesDialog.open();
   }
}
