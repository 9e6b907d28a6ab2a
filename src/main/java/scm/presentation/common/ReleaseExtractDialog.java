/*
 * Shows a modal dialog for choosing a generic and one of its releases in the current project, then
 * writes every file version of that release under the project bar's root directory while a results
 * window reports progress. Either static entry point builds the dialog, whose constructor loads
 * the generics and lays out the widgets; runDialog then fills the combos, loops over the dialog
 * and hands a confirmed choice to extractRelease on a background thread. extractRelease fills a
 * shared queue, opens the results window and connects to the server or proxy. It then starts
 * worker threads that each take descriptors through the synchronized nextFile and pass them to
 * extractFile, and waits for all of them before writing a summary. Counters and window lines are
 * guarded by the results window's lock, failure messages by their map's lock, and the volatile
 * halted flag ends the queue early.
 */
package scm.presentation.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import scm.exceptions.ServerConnectionException;
import scm.interfaces.Generic_int;
import scm.interfaces.Project_int;
import scm.interfaces.Scmd_int;
import scm.interfaces.UserSignal_int;
import scm.presentation.ScmMainDisplay;
import scm.presentation.ScmMainProjBar;
import scm.presentation.ScmTreeComponent;
import scm.proxy.ClientToProxyManager;
import scm.transport.CurrentFile_d;
import scm.transport.FileDescriptor_d;
import scm.transport.Pref_d;
import scm.transport.ReleaseFileDescriptor_d;
import scm.transport.Release_d;
import scm.utilities.SCMFileMgmt;
import scm.utilities.SCMBOMGenerator;
import scm.utilities.ScmClientReservationManager;
import scm.utilities.ScmCompManager;

/**
 * Implements UserSignal_int so that this instance can be passed to the results window as its stop
 * action; stopSignalled is the callback that action reaches.
 */
public class ReleaseExtractDialog implements UserSignal_int

{
   public   ReleaseExtractDialog   selfRef           = null;
   /**
    * Number of ExtractWorker threads extractRelease starts; since they all draw from one queue, at
    * most this many files are extracted at once.
    */
   private  int                    workerCount       = 4;

   private  JPanel                 mainPanel         = null;
   private  JLabel                 genericLabel      = null;
   private  JLabel                 releaseLabel      = null;
   private  JComboBox              genericCombo      = null;
   private  JComboBox              releaseCombo      = null;
   private  JCheckBox              createBomCheck    = null;
   private  JCheckBox              includeBaseCheck  = null;

   private  ScmTreeComponent       treeComponent     = null;
   private  Project_int            project           = null;
   private  GridBagLayout          mainLayout        = null;
   private  GridBagConstraints     layoutConstraints = null;
   private  ScmBaseFrame           frame             = null;
   /**
    * Gates refreshReleases: adding items to an empty JComboBox selects the first one and fires the
    * generic combo's listener, so while runDialog refills the combo the listener does nothing
    * until this is set.
    */
   private  boolean                dataReady         = false;
   private  HashMap                genericMap        = null;
   /**
    * Maps a target file path to the message of the exception that stopped its extraction; a later
    * failure on the same path replaces the earlier message.
    */
   private  HashMap                failureMessages   = null;
   private  Vector                 generics          = null;
   private  Vector                 workerThreads     = null;
   /**
    * Queue of release file descriptors still to extract; only nextFile removes from it, and it
    * becomes null once drained or halted.
    */
   private  LinkedList             pendingFiles      = null;
   private  String                 fileSeparator     = null;
   private  String                 rootDir           = null;
   private  String                 projectName       = null;
   /**
    * Release name that refreshReleases should preselect; it is cleared after one refresh so later
    * generic changes fall back to the first listed release.
    */
   private  String                 pendingRelease    = null;
   /**
    * Successful extractions; this and failedCount are only changed inside a block synchronized on
    * resultWindow.
    */
   private  int                    extractedCount    = 0;
   private  int                    failedCount       = 0;
   private  ExtractResultsWindow   resultWindow      = null;
   private  ScmClientReservationManager
                                   reservationManager
                                                     = null;
   private  ClientToProxyManager   proxyManager      = null;
   private  Pref_d                 prefs             = null;
   /**
    * Set from the preferences in extractRelease; when true, reserved file content is fetched
    * through the proxy manager instead of the reservation manager.
    */
   private  boolean                usingProxy        = false;
   private  Generic_int            currentGeneric    = null;
   private  ScmMainProjBar         projBar           = null;
   /**
    * Written by the stop callback and by failing workers on other threads and read by nextFile and
    * the final summary, so it must stay volatile.
    */
   private  volatile boolean       halted            = false;

   /**
    * Layout comes first because buildLayout loads the generics and creates the combos that
    * runDialog fills.
    */
   private ReleaseExtractDialog()
   {
      selfRef = this;
      buildLayout();
      initFailureMap();
   }

   /**
    * Leaves frame unset, so loadGenerics takes it from the component manager; runDialog returns
    * false only when loading the generics fails, which is the one case reported here.
    */
   public static void launch()
   {
      ReleaseExtractDialog    r;

      r = new ReleaseExtractDialog();
      if (r.runDialog() != true)
      {
         ScmDialog.showError(
            null,
            "Failed to load Release Extract information.",
            null);
      }
   }

   /**
    * Opens the dialog with a given generic and release preselected; an empty or null generic or
    * release shows an error and returns before any dialog is created.
    */
   public static void openForRelease(
      ScmBaseFrame      frame,
      final String      generic,
      final String      release)
   {
      final ReleaseExtractDialog
                  ser;

      if (generic == null || generic.length() == 0)
      {
         ScmDialog.showError(
            frame,
            "You do not currently have any generics or releases defined.\n"+
            "There are no releases defined to extract, please define your\n"+
            "generics and releases first before attempting an extract.");
         return;
      }
      if (release == null || release.length() == 0)
      {
         ScmDialog.showError(
            frame,
            "You do not currently have any releases defined, therefore\n"+
            "there is nothing to extract. Please define your releases\n"+
            "first before attempting an extract.");
         return;
      }
      ser = new ReleaseExtractDialog();
      ser.frame = frame;
      // Lets runDialog's first refreshReleases preselect the release if the last generic used
      // happens to be the requested one.
      ser.pendingRelease = release;
      final String finGen = generic;
      // When called on the event thread, this runnable only runs once the modal dialog starts
      // pumping events, after that first refresh has already cleared pendingRelease.
      SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // Restored before the generic is selected, because the combo's action listener
               // calls refreshReleases, which reads and then clears pendingRelease.
               ser.pendingRelease = release;
               ser.genericCombo.setSelectedItem(finGen);
            }
         });
      if (ser.runDialog() != true)
         ScmDialog.showError(frame, "Failed to load Release Extract information.", null);
   }

   private void initFailureMap()
   {
      failureMessages = new HashMap();
   }

   ///////////////////////////////////////////////////////////////////
   //                      Run the dialog                           //
   ///////////////////////////////////////////////////////////////////

   private boolean runDialog()
   {
      JDialog                 pane;
      // The chosen button's label is returned by getValue, so the first entry doubles as the
      // marker for a confirmed extract.
      String[]                options = new String[] {"Extract files", "Cancel"};
      JOptionPane             opPane;
      Object                  op;
      String                  cGen;
      ScmMainProjBar          sptb;
      String                  initialDir = null;
      Iterator                i;
      ComponentAdapter        resizeListener;

      // Counters are zeroed on every run so a summary never carries over totals from an earlier
      // extract.
      extractedCount = failedCount =0;

      // Reloads the generics even though the constructor already did, so the combo reflects the
      // project as it is now; a failure makes launch or openForRelease report an error.
      if (loadGenerics() != true)
         return false;

      if (genericCombo.getItemCount() != 0)
         genericCombo.removeAllItems();

      // Names come from a HashMap key set, so their order in the combo is not defined.
      i = genericMap.keySet().iterator();
      while (i.hasNext())
      {
         genericCombo.addItem(i.next());
      }
      sptb = (ScmMainProjBar)ScmCompManager.locate(4);
      initialDir = sptb.getCurrentRootDir();
      cGen = sptb.getLastGeneric();
      // For a non-editable combo, a name that is not in the list leaves the current selection
      // unchanged.
      genericCombo.setSelectedItem(cGen);
      dataReady = true;
      // Called explicitly because the listener ignored every event fired while dataReady was
      // false.
      refreshReleases();
      // Repeats only when the user confirms without a release selected; cancel, close or a started
      // extract all leave the loop.
      while (true)
      {
         opPane = new JOptionPane(mainPanel,
                                  JOptionPane.QUESTION_MESSAGE,
                                  JOptionPane.YES_NO_OPTION,
                                  null,
                                  options,
                                  options[0]);
         pane = opPane.createDialog(frame, "Extract Files to "+initialDir);
         // The packed height is captured once and kept final so the resize listener can keep
         // pinning the dialog to it.
         final int h = pane.getHeight();
         // Keep the dialog height fixed and its width at least 400 while resizing
         resizeListener = new ComponentAdapter()
            {
               public void componentResized(ComponentEvent ce)
               {
                  JDialog  dialog;
                  int      w;

                  try{dialog = (JDialog)ce.getComponent();
                      w = dialog.getWidth();
                      if (w < 400) w = 400;
                      dialog.setSize(w, h);}

                  catch(Exception e){return;}
               }
            };
         pane.addComponentListener(resizeListener);
         pane.setResizable(true);
         // Opens at the same 400-pixel minimum width that the resize listener enforces.
         pane.setSize(400, h);
         pane.setVisible(true);
         // setVisible blocks until the modal dialog closes, so the listener is removed only after
         // use. Each pass builds a new dialog, disposed once closed.
         pane.removeComponentListener(resizeListener);
         pane.dispose();

         // Closing the window rather than pressing a button leaves a null value or one that
         // differs from the first option, so both count as cancel.
         op = opPane.getValue();
         if (op == null || op.equals(options[0]) != true)
         {
            break;
         }

         // No release is selected when the chosen generic has none or its releases could not be
         // read.
         if (releaseCombo.getSelectedItem() == null)
         {
            ScmDialog.showError(frame,
                                "Please select a release first.",
                                null);
            continue;
         }

         // On its own thread, which waits for the workers, so that the event thread stays free for
         // the results window and its stop button when the dialog was opened from that thread.
         new Thread(new Runnable()
            {
               public void run()
               {
                  extractRelease();
               }
            }).start();
         // Returns as soon as the thread is started, so extraction errors are shown by
         // extractRelease and never turn into the load-failure message.
         dataReady = false;
         return true;
      }
      dataReady = false;
      // A cancel is also reported as success, since the generics did load.
      return true;
   }

   /**
    * Only raises the flag; each worker finishes the file it holds, and its next call to nextFile
    * returns null.
    */
   public void stopSignalled()
   {
      halted = true;
   }

   ///////////////////////////////////////////////////////////////////
   //                 Refresh the release list                      //
   ///////////////////////////////////////////////////////////////////

   private void refreshReleases()
   {
      Vector            releases = null;
      int               i;
      Release_d         r;
      String            cRelease;

      // Runs from the generic combo's listener and once from runDialog; it replaces the release
      // list with the releases of the selected generic.
      if (dataReady != true)
         return;

      // The selected generic's interface is cached in currentGeneric, which extractRelease looks
      // up again before it is used.
      currentGeneric = (Generic_int)genericMap.get(genericCombo.getSelectedItem());

      try
      {
         releases = currentGeneric.getReleases();
      }

      catch(Exception e)
      {
         // If the releases cannot be read, the release combo is emptied, so no release of the
         // previous generic can be extracted from this one.
         releaseCombo.removeAllItems();
         ScmDialog.showError(frame, "Failed to locate releases.", e);
         return;
      }

      if (releaseCombo.getItemCount() != 0)
         releaseCombo.removeAllItems();

      // Walks the vector backwards so its last release is listed first: releases R1, R2, R3 appear
      // as R3, R2, R1, and R3 stays selected unless one of them equals pendingRelease.
      for (i = releases.size()-1; i>=0; i--)
      {
         r        = (Release_d)releases.get(i);
         cRelease = r.cRelease;
         releaseCombo.addItem(cRelease);
         if (cRelease.equals(pendingRelease))
            releaseCombo.setSelectedItem(cRelease);
      }
      pendingRelease = null;
   }

   ///////////////////////////////////////////////////////////////////
   //                      Extract the release                      //
   ///////////////////////////////////////////////////////////////////

   private void extractRelease()
   {
      // Runs on the thread started by runDialog and blocks until every worker has finished, so the
      // dialog never waits on the extract.
      int                        portNo;
      Scmd_int                   scmd;

      currentGeneric = (Generic_int) genericMap.get(genericCombo.getSelectedItem());

      frame.setStatus("Extracting release information...");
      try
      {
         // Copied into a LinkedList that workers consume from the head; the check box decides
         // whether the releases this one is based on are included.
         pendingFiles = new LinkedList(
                           currentGeneric.
                           getReleaseFds(   (String) releaseCombo.getSelectedItem(),
                                            includeBaseCheck.isSelected()));
      }

      catch(Exception c)
      {
         frame.clearStatus();
         ScmDialog.showError(frame, "Failed to retrieve file information.", c);
         return;
      }

      projBar        = (ScmMainProjBar)ScmCompManager.locate(4);
      fileSeparator  = File.separator;
      rootDir        = projBar.getCurrentRootDir();
      // The bill of materials is built from the full list before any worker starts removing
      // entries from it.
      if (createBomCheck.isSelected() == true)
         SCMBOMGenerator.createReleaseBOM(
                              pendingFiles,
                              projBar.getCurrentProject(),
                              (String)genericCombo.getSelectedItem(),
                              (String)releaseCombo.getSelectedItem(),
                              rootDir);

      frame.clearStatus();

      resultWindow = new ExtractResultsWindow("Extract Release Results");
      resultWindow.setStopAction("Stop release extract", this);
      resultWindow.setProgressMinimum(0);
      // The progress maximum is the file count, but incrementProgress is only called for
      // successful files, so failures leave the bar short of its maximum.
      resultWindow.setProgressMaximum(pendingFiles.size());
      resultWindow.buildDisplay();
      resultWindow.showDisplay();

      scmd = (Scmd_int)ScmCompManager.locate(8);
      try
      {
         // The reservation manager is obtained even when a proxy will be used.
         reservationManager = ScmClientReservationManager.getInstance(scmd);
      }

      catch(ServerConnectionException z)
      {
         frame.clearStatus();
         ScmDialog.showError(frame, "Failed to connect to server.", z);
         resultWindow.finish();
         return;
      }

      prefs       = (Pref_d)ScmCompManager.locate(11);
      if (prefs.cUseProxy == true)
      {
         usingProxy = true;
         try
         {
            // The port is stored as a string; a value that does not parse is caught below and
            // reported as a proxy connection failure.
            portNo = Integer.valueOf(prefs.cProxyPort);
            proxyManager = ClientToProxyManager.getInstance(prefs.cProxyHost, portNo);
         }

         catch(Exception c)
         {
            frame.clearStatus();
            ScmDialog.showError(frame, "Failed to connect to proxy.", c);
            resultWindow.finish();
            return;
         }
      }

      ExtractWorker              worker;
      Thread                     thread;

      // Each worker repeatedly calls nextFile and extractFile until the queue is empty or halted.
      workerThreads = new Vector();
      for (int j=0; j<workerCount; j++)
      {
         worker   = new ExtractWorker();
         thread   = new Thread(worker);
         workerThreads.add(thread);
         thread.start();
      }

      // Waits for every worker so the counters and failure map are final before the summary; an
      // exception while joining is ignored and the next thread is joined.
      for (Iterator j = workerThreads.iterator(); j.hasNext();)
      {
         try
         {
            ((Thread)j.next()).join();
         }

         catch(Exception x) {}
      }

      resultWindow.stopProgress();
      // A halt takes precedence, so failures counted before the stop are not summarised.
      if (halted == true)
         resultWindow.appendLine("** Release extract halted manually **");
      else
         if (failedCount > 0)
         {
            resultWindow.appendLine("*** Extract of release fails. Failed to retrieve "+
                           failedCount+" files. ***");
            resultWindow.appendLine("\n--------------- Failure Summary ---------------");
            String   f;
            Iterator j = null;
            // Lists one line per failed path from the failure map, in the HashMap's undefined
            // order.
            for (j = failureMessages.keySet().iterator(); j.hasNext();)
            {
               f = (String)j.next();
               resultWindow.appendLine("File: "+f+": "+failureMessages.get(f));
            }
         }
         else
            resultWindow.appendLine("*** Extract of release completes successfully ("+
                           extractedCount+" files) ***");
      // The results window is finished before the tree component is asked to re-examine its
      // expanded nodes.
      resultWindow.finish();
      ((ScmTreeComponent)ScmCompManager.locate(2)).examineExpandedNodes();
   }

   private void buildLayout()
   {
      // Builds two rows inside mainPanel: a top row with the generic and release labels and
      // combos, and a bottom row with the two check boxes between glue cells. If the generics
      // cannot be loaded it returns before creating any widget.
      GridBagLayout           l;
      GridBagConstraints      c;
      Component               spacer;

      if (loadGenerics() != true)
         return;

      mainPanel = new JPanel();
      JPanel listPanel = new JPanel();
      JPanel bottomPanel = new JPanel();

      mainLayout = new GridBagLayout();
      layoutConstraints = new GridBagConstraints();
      l = new GridBagLayout();
      c = new GridBagConstraints();
      GridBagLayout bl = new GridBagLayout();
      GridBagConstraints bc = new GridBagConstraints();

      mainPanel.setLayout(mainLayout);
      listPanel.setLayout(l);
      bottomPanel.setLayout(bl);

      ///////////////////////////////////////////////////////////////////
      //                SET SOME GENERIC LAYOUT STUFF                  //
      ///////////////////////////////////////////////////////////////////

      layoutConstraints.insets = new Insets(1, 1, 1, 1);
      layoutConstraints.fill = GridBagConstraints.BOTH;
      layoutConstraints.anchor = GridBagConstraints.WEST;
      layoutConstraints.weightx = 100;
      layoutConstraints.weighty = 100;

      ///////////////////////////////////////////////////////////////////
      //                     BUILD THE TOP PANEL                       //
      ///////////////////////////////////////////////////////////////////

      layoutConstraints.gridx = 0;
      layoutConstraints.gridy = 0;
      layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
      // RELATIVE height makes this panel the next-to-last row, leaving the last row to the bottom
      // panel placed below.
      layoutConstraints.gridheight = GridBagConstraints.RELATIVE;
      mainLayout.setConstraints(listPanel, layoutConstraints);
      mainPanel.add(listPanel);

      ///////////////////////////////////////////////////////////////////
      //                   BUILD THE BOTTOM PANEL                      //
      ///////////////////////////////////////////////////////////////////

      layoutConstraints.gridx = 0;
      layoutConstraints.gridy = 1;
      layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
      layoutConstraints.gridheight = GridBagConstraints.REMAINDER;
      mainLayout.setConstraints(bottomPanel, layoutConstraints);
      mainPanel.add(bottomPanel);

      ///////////////////////////////////////////////////////////////////
      //                  SET TOP PANEL LAYOUT STUFF                   //
      ///////////////////////////////////////////////////////////////////

      c.insets = new Insets(1, 1, 1, 1);
      c.fill = GridBagConstraints.BOTH;
      c.anchor = GridBagConstraints.WEST;
      c.weightx=0;
      c.weighty=0;

      ///////////////////////////////////////////////////////////////////
      //                      CREATE THE GENERIC LABEL                 //
      ///////////////////////////////////////////////////////////////////

      c.weightx=0;
      c.weighty=0;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.gridheight = GridBagConstraints.RELATIVE;
      genericLabel = new JLabel("Generic:");
      l.setConstraints(genericLabel, c);
      listPanel.add(genericLabel);

      ///////////////////////////////////////////////////////////////////
      //                      CREATE THE GENERIC COMBO                 //
      ///////////////////////////////////////////////////////////////////

      c.weightx=50;
      c.weighty=0;
      c.gridx = 1;
      c.gridy = 0;
      c.gridwidth = 1;
      genericCombo = new JComboBox();
      l.setConstraints(genericCombo, c);
      listPanel.add(genericCombo);

      ///////////////////////////////////////////////////////////////////
      //                           DO A JAZZY SPACER                   //
      ///////////////////////////////////////////////////////////////////

      c.weightx=0;
      c.weighty=0;
      c.gridx = 2;
      c.gridy = 0;
      c.gridwidth = 1;
      // A fixed 10-pixel gap separates the generic combo from the release label.
      spacer = Box.createHorizontalStrut(10);
      l.setConstraints(spacer, c);
      listPanel.add(spacer);

      ///////////////////////////////////////////////////////////////////
      //                      CREATE THE RELEASE LABEL                 //
      ///////////////////////////////////////////////////////////////////

      c.weightx=0;
      c.weighty=0;
      c.gridx = 3;
      c.gridy = 0;
      c.gridwidth = GridBagConstraints.RELATIVE;
      releaseLabel = new JLabel("Release:");
      l.setConstraints(releaseLabel, c);
      listPanel.add(releaseLabel);

      ///////////////////////////////////////////////////////////////////
      //                      CREATE THE RELEASE COMBO                 //
      ///////////////////////////////////////////////////////////////////

      c.weightx=50;
      c.weighty=0;
      c.gridx = 4;
      c.gridy = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      releaseCombo = new JComboBox();
      l.setConstraints(releaseCombo, c);
      listPanel.add(releaseCombo);

      ///////////////////////////////////////////////////////////////////
      //                      DO THE SOUTH PANEL                       //
      ///////////////////////////////////////////////////////////////////

      bc.insets = new Insets(1, 1, 1, 1);
      bc.fill = GridBagConstraints.BOTH;
      bc.anchor = GridBagConstraints.WEST;
      // The two glue cells take weight 45 each against 10 for each check box, so extra width goes
      // to the sides and the check boxes stay together in the middle.
      bc.weightx=45;
      bc.weighty=0;
      bc.gridx=0;
      bc.gridy=1;
      bc.gridheight=GridBagConstraints.REMAINDER;
      bc.gridwidth=1;
      spacer = Box.createHorizontalGlue();
      bl.setConstraints(spacer, bc);
      bottomPanel.add(spacer);
      bc.weightx=10;
      bc.weighty=0;
      bc.gridx=1;
      bc.gridy=1;
      bc.gridwidth=GridBagConstraints.RELATIVE;
      createBomCheck = new JCheckBox("Create BOM");
      // Both options start checked, so by default a BOM is written and base releases are included.
      createBomCheck.setSelected(true);
      bl.setConstraints(createBomCheck, bc);
      bottomPanel.add(createBomCheck);
      bc.weightx=10;
      bc.weighty=0;
      bc.gridx=3;
      bc.gridy=1;
      bc.gridwidth=GridBagConstraints.RELATIVE;
      includeBaseCheck = new JCheckBox("Include Base");
      includeBaseCheck.setToolTipText(
                                 "<html>Include all the releases on which this one is based.<br>"+
                                 "If not, only the CRs specifically in this release will be extracted.");
      includeBaseCheck.setSelected(true);
      bl.setConstraints(includeBaseCheck, bc);
      bottomPanel.add(includeBaseCheck);
      bc.weightx=45;
      bc.weighty=0;
      bc.gridx=2;
      bc.gridy=1;
      bc.gridwidth=GridBagConstraints.REMAINDER;
      spacer = Box.createHorizontalGlue();
      bl.setConstraints(spacer, bc);
      bottomPanel.add(spacer);

      ///////////////////////////////////////////////////////////////////
      //                     ASSIGN LISTENERS                          //
      ///////////////////////////////////////////////////////////////////

      genericCombo.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               // Every generic action event reloads the release list; refreshReleases returns at
               // once while dataReady is false.
               refreshReleases();
            }
         });
   }

	/**
	 * Looks up the tree component, its current project and, if none was given, the main display as
	 * frame, then fills genericMap with generic name to Generic_int. On any failure it shows an
	 * error and returns false, possibly leaving the map partly filled.
	 */
	public boolean loadGenerics()
   {
		treeComponent = (ScmTreeComponent)ScmCompManager.locate(2);
		project       = treeComponent.getCurrentProject();
      if (frame == null)
         frame = (ScmMainDisplay)ScmCompManager.locate(9);

		try
		{
			generics = project.getGenerics();
         projectName = project.getName();
		}

		catch(Exception c)
		{
			ScmDialog.showError(frame, "Failed to locate Generic names.", c);
			return false;
		}


      // An existing map is reused but cleared, so generics that no longer exist drop out of the
      // combo on the next run.
      if (genericMap == null)
         genericMap = new HashMap();
      else
         genericMap.clear();

		for (int i = 0; i < generics.size(); i++)
		{
         // Repeated names are skipped, so a list A, B, A makes two entries and asks the project
         // for each generic once.
         if (genericMap.containsKey(generics.get(i)))
				continue;
			try
			{
				genericMap.put(
							generics.get(i),
							project.getGeneric((String)generics.get(i)));
			}

			catch(Exception e)
			{
				ScmDialog.showError(frame, "Failed to locate Generic.", e);
				return false;
			}
	   }
      return true;
   }

   ///////////////////////////////////////////////////////////////////
   //                   Extract a single file version               //
   ///////////////////////////////////////////////////////////////////

   private void extractFile(ReleaseFileDescriptor_d   fileDesc)
   {
      // Extracts one descriptor to disk and records the outcome; any exception is counted as a
      // failure for that file only, unless it ends the whole extract.
      String                  localDir;
      String                  vFile;
      CurrentFile_d           cFile = null;
      FileDescriptor_d        fd, fd2;

      localDir = SCMFileMgmt.joinDirectoryElements(fileDesc.getVersionDirectories());
      // With rootDir /work, joined version directories src/ui and version name Main.java, the
      // target on a slash-separator system is /work/src/ui/Main.java.
      vFile    = rootDir + fileSeparator + localDir + fileSeparator + fileDesc.getVersionName();
      fd       = new FileDescriptor_d(
                        fileDesc.getCurrentName(),
                        fileDesc.getCurrentDirectories(),
                        fileDesc.getCurrentGeneric(),
                        projectName,
                        fileDesc.getVersionVersion(),
                        -1);
      try
      {
         // The returned source either carries its data inline or holds a reservation from which
         // the content must be fetched separately.
         cFile = project.getVersionSource(fd, fd.cVers);
         File  f = new File(vFile);
         File  g = new File(f.getParent());
         // Parent directories are created before any write; a failure is thrown into the catch
         // below and recorded like any other file failure.
         if (SCMFileMgmt.mkdirs(g) != true)
				throw new Exception("Failed to create directory "+g+"\n"+
									 "Please check permissions and retry.");

         if (cFile.cReservation != null)
         {
            if (usingProxy == true)
            {
               // The proxy is asked for the version the server returned, so that version is copied
               // into the descriptor first.
               cFile.cFileDesc.cVers = cFile.cVersion;
               proxyManager.getFile(     cFile.cFileDesc,
                                             cFile.cReservation, vFile, false);
            }
            else
            {
               fd2 = cFile.cFileDesc;
               // File type, character set and end-of-line conversion come from the returned
               // descriptor.
               reservationManager.retrieveFileAndStore(
                                             cFile.cReservation,
														 vFile,
														 fd2.cFileType,
														 fd2.cCharSet,
														 fd2.cConvertEOLs,
                                             false);
            }
         }
         else
            SCMFileMgmt.writeFile(vFile, cFile.cData, cFile.cFileDesc.cFileType, false);
      }

      catch (Exception e)
      {
         // The counter and the window lines are updated under the results window's lock so lines
         // from concurrent workers are not interleaved.
         synchronized(resultWindow)
         {
            failedCount++;
            resultWindow.appendLine("Failed to extract: "+vFile);
            resultWindow.appendLine("\t"+e.getMessage());
            // An InterruptedException whose message is "Connection failed", in any case, stops the
            // whole extract: the remaining queue is dropped at the next nextFile call.
            if (e instanceof InterruptedException &&
                e.getMessage().equalsIgnoreCase("Connection failed") == true)
               halted = true;
         }
         synchronized(failureMessages)
         {
            failureMessages.put(vFile, e.getMessage());
         }
         return;
      }
      // Success uses the same lock as failure, so counts, progress and output lines stay
      // consistent across workers.
      synchronized(resultWindow)
      {
		   resultWindow.appendLine("Successfully extracted: "+vFile+" "+fileDesc.getVersionVersion());
         resultWindow.incrementProgress();
      	extractedCount++;
      }
	}

   /**
    * Synchronized on the dialog so each descriptor is handed to exactly one worker.
    */
   private synchronized ReleaseFileDescriptor_d nextFile()
   {
      if (pendingFiles == null ||
          pendingFiles.size() <= 0 ||
          halted == true)
      {
         // Once the queue is empty or halted it is set to null, dropping any remaining entries so
         // every later call returns null at once.
         pendingFiles = null;
         return null;
      }

      return (ReleaseFileDescriptor_d)pendingFiles.remove(0);
   }

   /**
    * Runnable that extractRelease starts workerCount times; all instances share the dialog's queue
    * and counters.
    */
   private class ExtractWorker implements Runnable
   {

      public ExtractWorker()
      {
         super();
      }

      public void run()
      {
         ReleaseFileDescriptor_d       cFile = null;

         // Ends when nextFile returns null, which happens when the queue is empty or halted.
         while ((cFile = nextFile()) != null)
         {
            extractFile(cFile);
         }
      }
   }

	/**
	 * Launches the dialog directly; it still depends on the components registered with
	 * ScmCompManager.
	 */
	public static void main(String args[])
	{
      launch();
	}
}
