/*
 * Lets the user choose a stored package and a target directory, then copies every package item's
 * files from the server to local disk, optionally writing a BOM. launch and openForPackage build
 * the frame and call confirmAndExtract, which shows the option panel in a modal dialog and, on
 * confirmation, starts a background thread in run. run checks each item in prepareItem and sends
 * it to the release, phase or directory extractor; these fill a queue that several worker threads
 * drain concurrently. Per-item state in fields (targetDir, projectService, counters) is rewritten
 * for each item and read by the workers, so items are processed one at a time and workers are
 * joined before the next item. The volatile stopRequested flag, set from the results window or by
 * a lost connection, ends all workers and the directory listing.
 */
package scm.presentation.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import scm.exceptions.ServerConnectionException;
import scm.interfaces.Generic_int;
import scm.interfaces.Project_int;
import scm.interfaces.ScmCR_int;
import scm.interfaces.ScmPackage_int;
import scm.interfaces.Scmd_int;
import scm.interfaces.UserSignal_int;
import scm.interfaces.User_int;
import scm.presentation.ScmMainDisplay;
import scm.presentation.ScmMainProjBar;
import scm.presentation.ScmTreeComponent;
import scm.proxy.ClientToProxyManager;
import scm.transport.ChangeRequest_d;
import scm.transport.Chit_d;
import scm.transport.CurrentFile_d;
import scm.transport.DirectoryTree_d;
import scm.transport.Directory_d;
import scm.transport.FileDescriptor_d;
import scm.transport.InterimRelease_d;
import scm.transport.PackageItem_d;
import scm.transport.Packages_d;
import scm.transport.Pref_d;
import scm.transport.ReleaseFileDescriptor_d;
import scm.utilities.PackageXMLReader;
import scm.utilities.ParsePerms;
import scm.utilities.ParseThrowable;
import scm.utilities.SCMDateTime;
import scm.utilities.SCMFileMgmt;
import scm.utilities.SCMPackageBOMGenerator;
import scm.utilities.ScmClientReservationManager;
import scm.utilities.ScmCompManager;

public class PackageExtractFrame extends ScmBaseFrame implements UserSignal_int, Runnable{

  /**
   * Self reference set in the constructor; inner classes and listeners use it as a dialog parent,
   * and setupExtraction registers it as the stop target.
   */
  public PackageExtractFrame extractFrame = null;
  /**
   * Number of worker threads started for each package item, by both extractItems and
   * extractDirectory.
   */
  private int threadCount = 4;

  /**Swing components */
  private GridBagLayout layout;
  private JPanel optionPanel = null;
  private JLabel packageLabel = null;
  private JLabel targetDirLabel = null;
  private JComboBox packageCombo = null;
  private JTextField targetDirField = null;
  private JButton browseButton = null;
  private JCheckBox bomCheckBox = null;
  private JFileChooser fileChooser = null;


  /**
   * CRs, keyed by CR number string, that are left out of a phase extract because they or a
   * predecessor did not qualify; built in resolvePredecessors.
   */
  private HashMap interimCrsByNo = null;
  /**
   * CRs, keyed by CR number string, whose file descriptors are fetched for a phase extract;
   * entries are removed by resolvePredecessors.
   */
  private HashMap qualifiedCrs = null;
  /**
   * Cache from CR number string to the Vector of predecessor CR number strings, so each CR is
   * asked for at most once per resolve.
   */
  private HashMap crPredecessors = null;
  /**
   * Full local path to failure message, shared across items and worker threads; writers lock on
   * the map itself, and printSummary lists it.
   */
  private HashMap failedFiles = null;
  /**
   * Item label to reason, for items refused by prepareItem.
   */
  private HashMap failedItems = null;
  /**
   * Release descriptors for the current item; nextFileDescriptor takes from it and sets it to null
   * once it is empty. It also feeds the BOM.
   */
  private LinkedList fileQueue = null;
  private Vector workerThreads = null;
  private Vector userProjects = null;
  /**
   * True from confirmAndExtract until the dialog is cancelled; prepareItem refuses every item
   * while it is false.
   */
  private boolean extracting = false;
  private boolean useProxy = false;
  /**
   * Set by extractDirectory once all directories are listed; FileExtractWorker stops only when
   * this is true and its queue is empty.
   */
  protected boolean listingComplete = false;
  private String fileSeparator = File.separator;
  /**
   * Local root of the extract; replaced from the text field before run starts, and prepareItem
   * gives it a trailing separator.
   */
  private String baseDir = null;
  private String extractToDir = null;
  /**
   * baseDir plus the item's extractToDir; workers read it to build each file's local path.
   */
  private String targetDir = null;
  private String genericName = null;
  private String projectName = null;
  private String componentName = null;
  private String itemType = null;  
  private String packageName = null;
  /**
   * Log of the whole run, built item by item and sent in one call to packageService.logAction at
   * the end.
   */
  private String logText = "";
  private String userId = "";
  /**
   * filesOk and filesFailed count the current item only; each extract method resets them, and run
   * adds them to the totals below.
   */
  private int filesOk = 0;
  private int filesFailed = 0;
  private int totalFilesOk = 0;
  private int totalFilesFailed = 0;
  /**
   * 1-based position of the current item and the number of items, passed to resetProgress.
   */
  private int itemIndex = 0; 
  private int itemCount = 0;
 
  /**Handles into other objects */
  private ExtractResultsWindow resultsWindow = null;
  private ScmClientReservationManager reservationManager = null;
  private ClientToProxyManager proxyManager = null;
  private ScmBaseFrame parentFrame = null;
  private ScmPackage_int packageService = null;
  private ScmCR_int crService = null;
  private User_int user = null;
  private Project_int projectService = null;
  private Generic_int genericService = null;
  private Packages_d packagesData = null;
  private Pref_d prefs = null;
  private ScmMainProjBar projectBar = null;
  private SCMPackageBOMGenerator bomGenerator = null;
  private ParsePerms perms = null;
  /**
   * Written by the stop action and by workers that lose the connection, and read by other threads
   * without a lock; volatile makes the write visible to them.
   */
  private volatile boolean stopRequested = false;

  /**
   * Looks up the user, main display, CR and package services and project bar, and reads the
   * current root directory. Any failure is swallowed and leaves the later fields null; the layout
   * is still built.
   */
  private PackageExtractFrame(){
    super("Package Extraction", true);
    extractFrame = this;
    
    try{
      // The lookup keys are the numbers ScmCompManager registers components under; the casts give
      // the type expected for each.
      user = (User_int)ScmCompManager.locate(1);
      userId = user.getUserId();
      userProjects = user.getProjects();
      String permissions = user.getPermissions();
      perms = new ParsePerms(permissions);
      parentFrame = (ScmMainDisplay)ScmCompManager.locate(9);
      crService = user.getScmCRInterface();
      packageService = user.getScmPackage();
      projectBar = (ScmMainProjBar)ScmCompManager.locate(4);
      baseDir = projectBar.getCurrentRootDir();
    }
    catch(Exception exc){
    }
    // Must run after baseDir is read, because the target field is seeded from it.
    buildLayout();
    initMaps();
  }

  /**
   * confirmAndExtract returns as soon as the dialog closes; an accepted extraction carries on in
   * its own thread.
   */
  public static void launch(){
    PackageExtractFrame frame = new PackageExtractFrame();
    boolean ok = frame.confirmAndExtract();
    if(! ok){
      ScmDialog.showError(null, "Failed to load Release Extract information.", null);
    }
  }

  /**
   * Like launch, but with a caller-supplied parent and a package preselected in the combo.
   */
  public static void openForPackage(ScmBaseFrame parentFrame, String selectedPackage){
    PackageExtractFrame frame = new PackageExtractFrame();
    frame.parentFrame = parentFrame;
    final PackageExtractFrame finFrame = frame;
    final String finPack = selectedPackage;
    // Queued on the event thread: when called there, the modal dialog's event loop runs it after
    // loadPackageNames has cleared and refilled the combo. Selecting the item also sets
    // packageName through the combo listener.
    SwingUtilities.invokeLater(new Runnable(){
      public void run(){
        finFrame.packageCombo.setSelectedItem(finPack);
      }
    });
    boolean ok = frame.confirmAndExtract();
    if(! ok){
      ScmDialog.showError(parentFrame, "Failed to load Release Extract information.", null);
    }
  }

  private void initMaps(){
    failedFiles = new HashMap();
    failedItems = new HashMap();
  }

  /**
   * Resets the run totals, marks extraction active and reloads the package list, then shows the
   * option panel until the user cancels or starts a run. If no package is selected, the dialog is
   * shown again. An empty package is reported and ends the call. Otherwise run starts on a new
   * thread, and the method returns without waiting.
   */
  private boolean confirmAndExtract(){
    String[] options = {"Extract files", "Cancel"};
    totalFilesOk = 0;
    totalFilesFailed = 0;
    extracting = true;
    loadPackageNames();

    boolean ok = true;
    while(true){

      JOptionPane confirmPane = new JOptionPane(optionPanel,
        JOptionPane.QUESTION_MESSAGE,
        JOptionPane.YES_NO_OPTION,
        null,
        options,
        options[0]);
      JDialog confirmDialog = confirmPane.createDialog(parentFrame, "Extract Files ");
      // Height after createDialog has packed the panel; the resize adapter holds the dialog at
      // this height so only the width can change.
      int curHeight = confirmDialog.getHeight();
      DialogResizeAdapter resizer = new DialogResizeAdapter(this, curHeight);
      confirmDialog.addComponentListener(resizer);
      confirmDialog.setResizable(true);
      confirmDialog.setSize(525, curHeight);
      // Blocks until the modal dialog is closed, so the listener can be removed and the dialog
      // disposed right after.
      confirmDialog.setVisible(true);
      confirmDialog.removeComponentListener(resizer);
      confirmDialog.dispose();
      Object selectedValue = confirmPane.getValue();
      // Any value but the first option, including null when the window is closed, counts as a
      // cancel.
      if(selectedValue == null || ! selectedValue.equals(options[0])){
        break;
      }
      if(packageCombo.getSelectedItem() == null){
        ScmDialog.showError(parentFrame, "Please select a package first.", null);
        continue;
      }
      // packageName is kept in step with the combo by its action listener.
      Vector packageItems = packagesData.getPackageItems(packageName);
      if(packageItems.size() == 0){
        ScmDialog.showError(extractFrame, "Package \"" + packageName + "\" has no components " +
        "to be extracted.");
        return ok;
      }
      // The field shows the directory browsed to, or the one the user typed.
      baseDir = targetDirField.getText();
      // run reads packageName, baseDir and the checkbox from this frame.
      Thread worker = new Thread(this);
      worker.start();
      return ok;
    }
    extracting = false;
    return ok;
  }

  /**
   * Runs on the thread started by confirmAndExtract. It opens the results window and connections
   * (stopping if they fail), writes a BOM header if asked, then handles each item in order and
   * adds its counters to the totals. It ends by printing the summary, sending the log and
   * refreshing the tree.
   */
  public void run(){
    Vector packageItems = packagesData.getPackageItems(packageName);
    itemCount = packageItems.size();
    // On failure the results window has already been closed, so no items are attempted.
    if(! setupExtraction()){
      return;
    }
    if(bomCheckBox.isSelected()){
      bomGenerator = new SCMPackageBOMGenerator(packageName, baseDir);
      bomGenerator.addBOMHeader();
    }
    String dateTime = SCMDateTime.getDateTime();
    logText = dateTime + " | " +  userId + " | extracting package \"" + packageName + "\" to base directory \"" + 
        baseDir + "\" . Package containing-\n";
    for(int i=0; i< packageItems.size(); i++){
      itemIndex = i + 1;
      // prepareItem also sets projectName, genericName, itemType, componentName and targetDir,
      // which the failure label and the extract methods below use.
      if(!prepareItem(((PackageItem_d)packageItems.get(i)))){
        String failedLabel = itemType + " \"" + componentName + "\" project " + projectName + ", generic " +
            genericName;
        resultsWindow.appendLine("\n Invalid user permissions; Failed to extract: " + failedLabel);
        logText += "\n" + dateTime + " | " + userId + " | package " + packageName + " item (" + (i+1) + ") " +
            "project " + projectName + ", generic " + genericName + " " + itemType + " \"" +
            componentName + "\"; extract failed due to invalid user permissions";
        failedItems.put(failedLabel, "Package item read permission denied");        
      }
      else{
        resultsWindow.appendLine("\n  Starting extraction of package item: " + componentName + " \n");
        logText += dateTime + " | " + userId + " | package " +  packageName + " item (" + (i+1) + ") " +
            "project " + projectName + ", generic " + genericName + " " + itemType + " \"" +
            componentName + "\"; extracted to: " + targetDir + "\n";
        // Each extractor resets filesOk and filesFailed and joins its worker threads before
        // returning, so the totals below include the whole item.
        if(itemType.equals(PackageItem_d.ITEM_TYPE_RELEASE)){
          extractRelease();
        }  
        if(itemType.equals(PackageItem_d.ITEM_TYPE_PHASE)){
          extractInterimRelease();
        }
        if(itemType.equals(PackageItem_d.ITEM_TYPE_DIR)){
          extractDirectory();
        }
        totalFilesFailed += filesFailed;
        totalFilesOk += filesOk;
      }
    }//next package item
    printSummary();
    resultsWindow.finish();
    try{
      // A failure to store the log is ignored; the results window already shows the outcome.
      packageService.logAction(logText);
    }
    catch(RemoteException rExc){}
    ScmTreeComponent tree = (ScmTreeComponent)ScmCompManager.locate(2);
    // Refreshes the expanded nodes of the tree, whose state may have changed after the local files
    // were written.
    tree.examineExpandedNodes();
    if(bomCheckBox.isSelected()){
      // Footer written only after all items have added their entries.
      bomGenerator.addBOMFooter();
    }
  }

  /**
   * Called through UserSignal_int from the results window's stop action. Workers see the flag
   * between files, the directory listing breaks, and printSummary reports a halt instead of
   * counts.
   */
  public void stopSignalled(){
    stopRequested = true;
  }

  /**Load the package names into the combo box */
  private void loadPackageNames(){
    // Cleared first so that a second call does not list names twice.
    if(packageCombo.getItemCount() != 0){
      packageCombo.removeAllItems();
    }
    try{
      if(packageService.doesPackageExist()){
        PackageXMLReader reader = new PackageXMLReader();
        byte[] xmlBytes = null;
        // Nothing is loaded if the server has no package XML. packagesData keeps packages in XML
        // order while only the names are sorted, so items are later looked up by name, not by
        // combo index.
        if((xmlBytes = packageService.retrievePackageXML()) != null){
          reader.parseArray(xmlBytes);
          Vector packages = reader.getPackages();
          Vector packageNames = reader.getPackageNames();
          packagesData = new Packages_d(packages);
          Collections.sort(packageNames, String.CASE_INSENSITIVE_ORDER);
          for(int i=0; i< packages.size(); i++){
            packageCombo.addItem(packageNames.elementAt(i).toString());
          }
        }
      }
    }
    catch(Exception exc){
      ScmDialog.showError(extractFrame, "Exception caught retrieving package names" +
      "\nException: " + ParseThrowable.tidyExceptionMessage(exc), exc);
    }
  }

  /**Check the user's project access and whether it is OK to extract the item */
  private boolean prepareItem(PackageItem_d item){
    // Copies the item's fields into the shared fields that the extract methods and workers read,
    // then checks access. Access requires the project in the user's project list and combined user
    // and project permissions that do not hide source. Any exception denies the item.
    boolean extract = true;
    if(! extracting){
      extract = false;
    }
    else{
      projectName = item.project;
      genericName = item.generic;
      itemType = item.type;
      componentName = item.component;
      extractToDir = item.extractToDir;
      // The leading separator is dropped and baseDir gets a trailing one, so exactly one separator
      // joins them: base "/out" and item "/lib" give "/out/lib".
      if(extractToDir.startsWith(fileSeparator)){
        extractToDir = extractToDir.substring(1);
      }
      if(! baseDir.endsWith(fileSeparator)){
        baseDir += fileSeparator;
      }
      targetDir = baseDir + extractToDir;
      try{
        if(! userProjects.contains(item.project)){
          extract = false;
        }
        else{
          // Also switches projectService and genericService to this item's project and generic,
          // which the extract methods use.
          projectService = user.getProject(projectName, new Chit_d(user.getUserId()));
          genericService = projectService.getGeneric(genericName);
          String pUserPerms = projectService.getPUserPerms();
          String combined = perms.combine(pUserPerms);
          extract = ! new ParsePerms(combined).isSourceHidden();
        }
      }
      catch(Exception ex){
        extract = false;
      }
    }
    return extract;
  }

  /**
   * Builds a grid of four rows: package label and combo; directory label, field and browse button;
   * horizontal glue; and the BOM checkbox.
   */
  private void buildLayout(){
    optionPanel = new JPanel();
    layout = new GridBagLayout();
    getContentPane().setLayout(layout);
    GridBagConstraints gbc = new GridBagConstraints();
    packageLabel = new JLabel("Package to be extracted: ");
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.anchor = GridBagConstraints.WEST;
    getContentPane().add(packageLabel, gbc);
    Dimension comboSize = new Dimension(150, 25);
    packageCombo = new JComboBox();
    packageCombo.setMinimumSize(comboSize);
    packageCombo.setPreferredSize(comboSize);
    gbc.gridx++;
    gbc.weightx = 10;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.NONE;
    getContentPane().add(packageCombo, gbc);

    targetDirLabel = new JLabel("Target Extract Directory: ");
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    getContentPane().add(targetDirLabel, gbc);

    Dimension fieldSize = new Dimension(250, 25);
    targetDirField = new JTextField();
    targetDirField.setPreferredSize(fieldSize);
    targetDirField.setText(baseDir);
    gbc.gridx++;
    gbc.gridwidth = 1;
    gbc.weightx = 10;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(targetDirField, gbc);

    Dimension buttonSize = new Dimension(25, 25);
    browseButton = new JButton("...  ");
    browseButton.setPreferredSize(buttonSize);
    gbc.gridx++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    getContentPane().add(browseButton, gbc);

    gbc.insets = new Insets(1, 1, 1, 1);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 45;
    gbc.weighty = 0;
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridheight = GridBagConstraints.REMAINDER;
    gbc.gridwidth = 1;
    Component hGlue = Box.createHorizontalGlue();
    getContentPane().add(hGlue, gbc);
    
    gbc.weightx = 10;
    gbc.weighty = 0;
    gbc.gridx = 1;
    gbc.gridy ++;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    bomCheckBox = new JCheckBox("Create BOM");
    bomCheckBox.setSelected(true);
    getContentPane().add(bomCheckBox, gbc);

    // The content pane is placed inside optionPanel, which confirmAndExtract shows as the dialog
    // message; the frame itself is not shown.
    optionPanel.add(getContentPane());

    packageCombo.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        // Keeps packageName equal to the selected name for confirmAndExtract and run.
        packageName = packageCombo.getSelectedItem().toString();
      }
    });

    browseButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        // Created once, starting at the baseDir of that moment, and then reused so it opens where
        // the user last browsed.
        if(fileChooser == null){
          fileChooser = new JFileChooser(baseDir);
          fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        int returnVal = fileChooser.showDialog(extractFrame, "Select Directory Name");
        if(returnVal == JFileChooser.APPROVE_OPTION){
          // The field gets the path as chosen; confirmAndExtract later replaces baseDir with the
          // field's text, so the field decides the target.
          baseDir = fileChooser.getSelectedFile().getAbsolutePath();
          targetDirField.setText(baseDir);
          if(baseDir.endsWith(File.separator)){
            baseDir = baseDir.substring(0, baseDir.length() - 1);
          } 
          targetDir = baseDir + extractToDir;         
        }       
      }
    });
  }

  /**Extracts one file version of a release into the target directory */
  private void extractReleaseFile(ReleaseFileDescriptor_d fd){
    String dirPortion = SCMFileMgmt.joinDirectoryElements(fd.getVersionDirectories());
    String fullPath = targetDir + fileSeparator + dirPortion +
      fileSeparator + fd.getVersionName();

    FileDescriptor_d fdTemp = new FileDescriptor_d(fd.getCurrentName(),
      fd.getCurrentDirectories(), fd.getCurrentGeneric(),
      projectName, fd.getVersionVersion(), -1);
    CurrentFile_d result = null;
    try{
      // Checked before any server call or directory creation, so an item path that resolves
      // outside baseDir is never written.
      if(! isInsideBaseDir(fullPath)){
        throw new IOException("Path is outside the target extract directory: " + fullPath);
      }
      result = projectService.getVersionSource(fdTemp, fdTemp.cVers);
      File targetFile = new File(fullPath);
      File enclosingDir = new File(targetFile.getParent());
      // Parent directories are created first, so the store calls below can open the file.
      SCMFileMgmt.mkdirs(enclosingDir);

      //Content is fetched through a reservation when one is given, else it came with the result
      if(result.cReservation != null){
        if(useProxy){
          // The descriptor given to the proxy carries the version the server returned.
          result.cFileDesc.cVers = result.cVersion;
          proxyManager.getFile(result.cFileDesc, result.cReservation, fullPath, false);
        }
        else{
          FileDescriptor_d fd2 = result.cFileDesc;
          reservationManager.retrieveFileAndStore(result.cReservation,
            fullPath, fd2.cFileType, fd2.cCharSet, fd2.cConvertEOLs, false);
        }
      }
      else{
        SCMFileMgmt.writeFile(fullPath, result.cData, result.cFileDesc.cFileType, false);
      }
    }
    catch(Exception exc){
      synchronized(resultsWindow){
        ++filesFailed;
        resultsWindow.appendLine("Failed to extract: " + fullPath);
        resultsWindow.appendLine("\t" + exc.getMessage());
        boolean logFailure = true;
        // An InterruptedException whose message is "Connection failed" stops every worker and is
        // not logged, since further files would fail the same way.
        if(exc instanceof InterruptedException){
          if(exc.getMessage().equalsIgnoreCase("Connection failed")){
            stopRequested = true;
            logFailure = false;
          }
        }
        if(logFailure){
          try{
            user.log("Failed to extract file " + fullPath + ", exception: ", exc);
          }
          catch(Exception logExc){
            exc.printStackTrace();
            logExc.printStackTrace();
          }
        }
      }
      synchronized(failedFiles){
        // Keyed by path, so a second failure for the same path keeps only the latest message.
        failedFiles.put(fullPath, exc.getMessage());
      }
      return;
    }
    synchronized(resultsWindow){
      resultsWindow.appendLine("Successfully extracted: " + fullPath + " " + fd.getVersionVersion());
      // Only successes advance the progress bar.
      resultsWindow.incrementProgress();
      ++filesOk;
    }
  }

  /**
   * Runs a release or phase item from fileQueue. The BOM must be written first, because the
   * workers empty fileQueue and then set it to null. Progress is sized to the queue, threadCount
   * workers drain it, and all are joined before returning.
   */
  public void extractItems(){
    if(bomCheckBox.isSelected()){
      bomGenerator.createBOM(fileQueue, projectName, genericName, componentName, extractToDir, itemType);
    }
    parentFrame.clearStatus();
    resultsWindow.setProgressMaximum(fileQueue.size());
    workerThreads = new Vector();
    for(int i=0; i<threadCount; i++){
      ReleaseExtractWorker worker = new ReleaseExtractWorker();
      Thread thisWorker = new Thread(worker);
      workerThreads.add(thisWorker);
      thisWorker.start();
    }
    Iterator workerIter = workerThreads.iterator();
    while(workerIter.hasNext()){
      Thread thisWorker = (Thread)workerIter.next();
      try{
        thisWorker.join();
      }
      catch(Exception exc){}
    }
  }

  /**
   * Opens the results window and connects to the server, plus the proxy when the preferences ask
   * for it. useProxy stays as last set when the proxy is not wanted. False when a connection fails.
   */
  private boolean setupExtraction(){
    // Opened for the whole run; items reset its progress as they start.
    resultsWindow = new ExtractResultsWindow("Extract Package Results");
    resultsWindow.setStopAction("Stop package extract", extractFrame);
    resultsWindow.setProgressValue(0);
    // Maximum stays 0 until an item sets its own file count.
    resultsWindow.setProgressMaximum(0);
    resultsWindow.buildDisplay();
    resultsWindow.showDisplay();
  
    //Connection / prefs settings
    Scmd_int scmService = (Scmd_int)ScmCompManager.locate(8);
    try{
      // Used by extractReleaseFile; extractDirectory gets its own instance for its workers.
      reservationManager = ScmClientReservationManager.getInstance(scmService);
    }
    catch(ServerConnectionException connExc){
      parentFrame.clearStatus();
      ScmDialog.showError(parentFrame, "Failed to connect to server.", connExc);
      resultsWindow.finish();
      return false;
    }

    prefs = (Pref_d)ScmCompManager.locate(11);
    if(prefs.cUseProxy){
      useProxy = true;
      try{
        int portNo = Integer.valueOf(prefs.cProxyPort).intValue();
        proxyManager = ClientToProxyManager.getInstance(prefs.cProxyHost, portNo);
      }
      catch(Exception exc){
        parentFrame.clearStatus();
        ScmDialog.showError(parentFrame, "Failed to connect to proxy.", exc);
        resultsWindow.finish();
        return false;
      }
    }
    return true;
  }

  /**
   * After a stop, only the halt line is shown. Otherwise any file failures, from every item and
   * both extract paths, and then item failures are listed before the counts.
   */
  private void printSummary(){
    resultsWindow.stopProgress();
    if(stopRequested){
      resultsWindow.appendLine("** Release extract halted manually **");
    }
    else{
      if((totalFilesFailed > 0) || (failedItems.size() >0)){
        resultsWindow.appendLine("\n--------------- Failure Summary ---------------");
        Iterator failIter = null;
        failIter = failedFiles.keySet().iterator();
        String fullPath = null;
        while(failIter.hasNext()){
          fullPath = (String)failIter.next();
          resultsWindow.appendLine("File: " + fullPath + ": " + failedFiles.get(fullPath));
        }
        failIter = failedItems.keySet().iterator();
        String itemName = null;
        while(failIter.hasNext()){
          itemName = (String)failIter.next();
          resultsWindow.appendLine("Item: " + itemName + ": " + failedItems.get(itemName));
        }
      }
      resultsWindow.appendLine("\n ");
      resultsWindow.appendLine("*** Extract of package completed ***");
      String summary = "  " + totalFilesOk + " files extracted successfully. \n " +
        "  " + failedItems.size() + " item(s) and "  + totalFilesFailed +
        " file(s) failed to extract. \n ";
      resultsWindow.appendLine(summary);
    }
  }

  /**
   * Extracts a directory item and its subtree. Workers start before the listing, so files download
   * while later directories are still being listed; they poll the shared queue and exit once
   * listingComplete is set and the queue is empty. filesOk begins as the number of files queued,
   * and each worker's failure count is moved to filesFailed after the join. For example, 10 queued
   * files with workers reporting 2 and 1 failures give 7 ok and 3 failed.
   */
  private void extractDirectory(){
    resultsWindow.resetProgress(0, itemIndex, itemCount);
    boolean recursive = true;
    filesOk = 0;
    filesFailed = 0;
    int fileCount = 0;
    listingComplete = false;
    Vector directoryTree = null;

    Vector directoryVector = new Vector();

    /**Get the complete directory tree */
    try{
      // "." means the generic's root, passed as an empty element list; any other name is split
      // into path elements.
      if(componentName.equals(".")){
        directoryTree = projectService.getDirectoryTree(genericName, new Vector(), recursive);
      }
      else{
        directoryTree = projectService.getDirectoryTree(genericName,
          SCMFileMgmt.getDirectoryElements(componentName), recursive);
      }
    }
    catch(Exception exc){
      ScmDialog.showError(parentFrame,
        "Failed to retrieve directory structure from the server for " + componentName +
        ".", exc);
      return;
    }
    // fileCount is 0 here; the maximum grows as each directory's files are queued.
    resultsWindow.setProgressMaximum(fileCount);
    // The trailing separator is removed, because separators are added before each directory
    // element below.
    if(targetDir.endsWith(File.separator)){
      targetDir = targetDir.substring(0, targetDir.length() - 1);
    }

    /**Set up retrieval threads */
    Scmd_int scmService = (Scmd_int)ScmCompManager.locate(8);
    ScmClientReservationManager conn = null;
    try{
      conn = ScmClientReservationManager.getInstance(scmService);
    }
    catch(ServerConnectionException connExc){
      ScmDialog.showError(parentFrame, "Failed to connect to server.", connExc);
      return;
    }

    prefs = (Pref_d)ScmCompManager.locate(11);
    // Reset here, unlike setupExtraction, so a directory item uses the proxy only if the current
    // preferences ask for it.
    useProxy = false;

    if(prefs.cUseProxy){
      useProxy = true;
      try{
        int portNo = Integer.valueOf(prefs.cProxyPort).intValue();
        proxyManager = ClientToProxyManager.getInstance(prefs.cProxyHost, portNo);
      }
      catch(Exception exc){
        parentFrame.clearStatus();
        ScmDialog.showError(parentFrame, "Failed to connect to proxy.", exc);
        return;
      }
    }
    FileExtractWorker worker = null;
    Thread thread = null;
    HashMap results = new HashMap();
    Vector workerThreads = new Vector();
    // Shared by all workers, which lock on it; Vector.addAll locks on the same Vector, so queuing
    // and taking do not interleave.
    Vector qVec = new Vector();
    // Kept apart from qVec because workers remove entries from qVec while the listing is still
    // running.
    Vector listedFiles = new Vector();
    // Workers poll qVec until listingComplete is set, so they must not be told the listing is done
    // until every directory has been queued, or the listing has stopped.
    for(int i=0; i<threadCount; i++){
      worker = new FileExtractWorker(qVec, resultsWindow, results, conn);
      thread = new Thread(worker);
      workerThreads.add(thread);
      thread.start();
    }

    /**Get directories into a vector */
    Directory_d thisDir = null;
    // Flattens the tree parents-first, so a directory is created and queued before its
    // subdirectories.
    for(int i=0; i< directoryTree.size(); i++){
      collectDirectories(((DirectoryTree_d)directoryTree.elementAt(i)), directoryVector);
    }

    Vector dirs = null;
    Vector files = null;
    for(int i=0; i<directoryVector.size(); i++){
      thisDir = (Directory_d)directoryVector.get(i);
      dirs = SCMFileMgmt.getDirectoryElements(thisDir.cFullPath);
      try{
        files = projectService.getFilesForDirectory(dirs, genericName, false);
      }
      catch(Exception exc){
        ScmDialog.showError(parentFrame, "Failed to retrieve file information.", exc);
        // Ends the listing, so the workers are told it is complete and joined below.
        break;
      }
      String fullPath = targetDir;
      for(int j=0; j<dirs.size(); j++){
        fullPath += File.separator + dirs.get(j);
      }
      File nextDir = new File(fullPath);
      // Checked before mkdirs, so no directory is created outside baseDir; its files are not
      // queued.
      if(! isInsideBaseDir(fullPath)){
        synchronized(resultsWindow){
          resultsWindow.appendLine("Skipped directory outside the target extract directory: " + fullPath);
        }
        continue;
      }
      if(! nextDir.exists()){
        SCMFileMgmt.mkdirs(nextDir);
        synchronized(resultsWindow){
          resultsWindow.appendLine("Created directory: " + nextDir.getAbsolutePath());
        }
      }
      qVec.addAll(files);
      listedFiles.addAll(files);
      fileCount += files.size();
      resultsWindow.setProgressMaximum(fileCount);
      // Tested after each directory is queued, so a stop ends the listing at a directory boundary.
      if(stopRequested){
        break;
      }
    }//next directory
    // The BOM lists every file queued, including those the workers have already taken.
    fileQueue = new LinkedList(listedFiles);
    if(bomCheckBox.isSelected()){
      bomGenerator.createBOM(fileQueue, projectName, genericName, componentName, extractToDir, itemType);
    }


    // filesOk must be set before listingComplete; once that is set, workers may finish and be
    // joined.
    filesOk = fileCount;
    listingComplete = true;

    for(int i=0; i< workerThreads.size(); i++){
      thread = (Thread)workerThreads.get(i);
      try{
        thread.join();
      }
      catch(Exception exc){}
    }
    // Each worker records its failure count under itself when it exits, so every joined worker has
    // an entry.
    Iterator iter = results.values().iterator();
    while(iter.hasNext()){
        int workerFailures = ((Integer) iter.next()).intValue();
        filesFailed += workerFailures;
        filesOk -= workerFailures;
    }
  }

  /**
   * Fills fileQueue with the release's file descriptors and hands it to extractItems; if the
   * lookup fails, the item is skipped with both counters at 0.
   */
  private void extractRelease(){
    resultsWindow.resetProgress(0, itemIndex, itemCount);
    filesOk = 0;
    filesFailed = 0;
    parentFrame.setStatus("Extracting release information...");
    try{
      fileQueue = new LinkedList(genericService.getReleaseFds(componentName, true));
    }
    catch(Exception exc){
      parentFrame.clearStatus();
      ScmDialog.showError(parentFrame, "Failed to retrieve file information.", exc);
      return;
    }
    extractItems();
  }

   /**
    * Extracts a lifecycle phase. The phase name must be one of the project's phases, though a
    * failed phase lookup is only reported. The query-qualified CRs are gathered, those whose
    * predecessors did not qualify are dropped, and files are fetched for the remaining CR numbers.
    */
   private void extractInterimRelease(){
    resultsWindow.resetProgress(0, itemIndex, itemCount);
    filesOk = 0;
    filesFailed = 0;

    //Does Phase exist
    try{
      if(! projectService.getLifeCyclePhases().contains(componentName)){
        ScmDialog.showError(extractFrame, "Invalid phase <" + componentName + "> specified.");
        return;
      }
    }
    catch(Exception e2){
      System.err.println("Unable to locate project lifecycle phases.");
    }

    try{
      qualifiedCrs = new HashMap();
      interimCrsByNo = new HashMap();
      InterimRelease_d interimReleases = genericService.retrieveCRsForInterimRelease(componentName);

      ChangeRequest_d cr = null;      
      for(int i=0; i<interimReleases.cQueryQualified.size(); i++){
        cr = (ChangeRequest_d)interimReleases.cQueryQualified.get(i);
        qualifiedCrs.put(cr.m_StringCRNo, cr);
      }//next query qualified CR
      // Needs qualifiedCrs and interimCrsByNo filled first; it removes entries from qualifiedCrs.
      resolvePredecessors(interimReleases.cQualifyWithDeps);
      Vector descriptorCrNos = new Vector();

      Iterator iter = qualifiedCrs.keySet().iterator();
      while(iter.hasNext()){
        descriptorCrNos.add(iter.next());
      }
      try{
        fileQueue = new LinkedList(genericService.getInterimReleaseFDs(descriptorCrNos, true));
      }
      catch(Exception exc){
        parentFrame.clearStatus();
        ScmDialog.showError(parentFrame, "Failed to retrieve file information.", exc);
        return;
      }
    }
    catch(Exception exc){
      System.err.println("Unable to locate interim release information: " + exc.getMessage());
      return;
    }
    extractItems();
  }

  /**
   * Caches predecessors for both CR sets and records each dependency-qualified CR as interim. It
   * then removes any qualified CR with a predecessor that is interim but not qualified, repeating
   * until a pass removes nothing. Example: qualified A and B, B after A, and A after interim C.
   * Pass 1 removes A; B stays because removals wait until the pass ends. Pass 2 removes B. Pass 3
   * removes nothing.
   */
  private void resolvePredecessors(Vector qualify) throws Exception{
    boolean changes = true;
    ChangeRequest_d cr = null;
    String targetGeneric = genericName;
    String projectName = this.projectName;

    Vector predecessors = null;
    crPredecessors = new HashMap();

    Vector removeItems = null;
    for(int i=0; i< qualify.size(); i++){
      cr = (ChangeRequest_d)qualify.get(i);
      // Each CR's predecessors are fetched once and reused by both loops below.
      if((predecessors = (Vector)crPredecessors.get(cr.m_StringCRNo)) == null){
        //Get the predecessors
        predecessors = crService.getCRPredecessors(projectName, cr.m_CRNum, targetGeneric);
        crPredecessors.put(cr.m_StringCRNo, predecessors);
      }
      if((interimCrsByNo.get(cr.m_StringCRNo) == null) && (changes)){
        interimCrsByNo.put(cr.m_StringCRNo, cr);
      }
    }//next CR in qualification set

    //Get the predecessors for the query qualified CRs
    Iterator iter = qualifiedCrs.keySet().iterator();
    while(iter.hasNext()){
      cr = (ChangeRequest_d) qualifiedCrs.get(iter.next());
      if((predecessors = (Vector)crPredecessors.get(cr.m_StringCRNo)) == null){
        //Get the predecessors
        predecessors = crService.getCRPredecessors(projectName, cr.m_CRNum, targetGeneric);
        crPredecessors.put(cr.m_StringCRNo, predecessors);
      }
    }//next query qualified

    String predNo = null;
    Iterator qualIter = null;
    removeItems = new Vector();
    boolean removed;

    //If one of the predecessors is in the unqualified group, remove
    do{
      removed = false;
      qualIter = qualifiedCrs.keySet().iterator();
      while(qualIter.hasNext()){
        cr = (ChangeRequest_d)qualifiedCrs.get(qualIter.next());
        predecessors = (Vector)crPredecessors.get(cr.m_StringCRNo);        
        for(int i=0; i<predecessors.size(); i++){
          predNo = (String)predecessors.get(i);
          //Predecessor considered
          if((qualifiedCrs.get(predNo) != null) || (interimCrsByNo.get(predNo) != null)){
            //Predecessor has not been qualified
            if((qualifiedCrs.get(predNo) == null) && (changes)){
              interimCrsByNo.put(cr.m_StringCRNo, cr);
              removeItems.add(cr.m_StringCRNo);
              removed = true;
              break;
            }
          }
        }//next predecessor
      }
      // Removal waits until the key iteration is done, so the map is not changed while it is being
      // iterated.
      for(int i=0; i< removeItems.size(); i++){
        qualifiedCrs.remove(removeItems.get(i));
      }
    }while(removed);
  }

  /**
   * Compares canonical paths, so ".." and links are resolved before the test. The separator-ended
   * prefix stops "/out2/x" from matching base "/out". A path that cannot be resolved counts as
   * outside.
   */
  private boolean isInsideBaseDir(String path){
    try{
      String base = new File(baseDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.equals(base) || target.startsWith(basePrefix);
    }
    catch(IOException exc){
      return false;
    }
  }

  /**
   * Adds the directory before its subdirectories, recursing depth first.
   */
  private void collectDirectories(DirectoryTree_d dir, Vector resultsVec){
    resultsVec.add(dir.cThisDir);
    for(int i=0; i< dir.cSubDirs.size(); i++){
      collectDirectories(((DirectoryTree_d)dir.cSubDirs.get(i)), resultsVec);
    }
  }

  /**
   * Repeats until nextFileDescriptor returns null, which happens when the queue is empty or a stop
   * was requested.
   */
  private class ReleaseExtractWorker implements Runnable{
    public ReleaseExtractWorker(){

    }
    public void run(){
      ReleaseFileDescriptor_d fd = null;
      while((fd = nextFileDescriptor()) != null){
        extractReleaseFile(fd);
      }
    }
  }

  /**
   * Directory-item worker that takes file descriptors from a queue shared with the listing loop
   * and with the other workers. It records its failure count in the shared map under itself when
   * it exits.
   */
  private class FileExtractWorker implements Runnable{

    private Vector queue = null;
    private ExtractResultsWindow results = null;
    private HashMap workerCounts = null;
    /**
     * Touched only by this worker's thread, so it needs no lock; the total is published to
     * workerCounts at exit.
     */
    private int failedCount = 0;
    private ScmClientReservationManager reservations = null;

    public FileExtractWorker(Vector queue, ExtractResultsWindow results, HashMap workerCounts,
      ScmClientReservationManager reservations){
      this.queue = queue;
      this.results = results;
      this.workerCounts = workerCounts;
      this.reservations = reservations;
    }

    public void run(){
      FileDescriptor_d fd = null;
      while(! stopRequested){
        synchronized(queue){
          // Stops only once the listing has finished and nothing is left, so an empty queue during
          // listing makes the worker sleep and try again.
          if((queue.size() == 0) && (listingComplete)){
            break;
          }
          if(queue.size() > 0){
            fd = (FileDescriptor_d) queue.remove(0);
          }
          else{
            fd = null;
          }
        }//synchronized processing queue
        if(fd != null){
          extractFile(fd);
        }
        else{
          try{
            // Sleeps one second before checking the queue again.
            Thread.sleep(1000);
          }
          catch(Exception waitExc){}
        }
      }
      synchronized(workerCounts){
        // Written also after a stop, so extractDirectory can sum the counts of all joined workers.
        workerCounts.put(this, new Integer(failedCount));
      }
    }
 
    /**
     * Writes one file at its current directories and name under targetDir. The path checks and the
     * three delivery routes match extractReleaseFile. Successes are not counted here;
     * extractDirectory derives them from failedCount.
     */
    public void extractFile(FileDescriptor_d fd){
      String dirPortion = SCMFileMgmt.joinDirectoryElements(fd.cDirs);
      String fullPath = targetDir + fileSeparator + dirPortion +
          fileSeparator + fd.cFile;
      CurrentFile_d result = null;
      try{
        if(! isInsideBaseDir(fullPath)){
          throw new IOException("Path is outside the target extract directory: " + fullPath);
        }
        result = projectService.getSource(fd, dirPortion);
        File targetFile = new File(fullPath);
        File enclosingDir = new File(targetFile.getParent());
        SCMFileMgmt.mkdirs(enclosingDir);

        //Content is fetched through a reservation when one is given, else it came with the result
        if(result.cReservation != null){
          if(useProxy){
            result.cFileDesc.cVers = result.cVersion;
            proxyManager.getFile(result.cFileDesc, result.cReservation, fullPath, false);
          }
          else{
            FileDescriptor_d fd2 = result.cFileDesc;
            reservations.retrieveFileAndStore(result.cReservation,
                fullPath, fd2.cFileType, fd2.cCharSet, fd2.cConvertEOLs, false);
          }
        }
        else{
          SCMFileMgmt.writeFile(fullPath, result.cData, result.cFileDesc.cFileType, false);
        }
      }
      catch(Exception exc){
        synchronized(results){
          results.appendLine("Failed to extract: " + fullPath);
          results.appendLine("\t" + exc.getMessage());
          boolean logFailure = true;
          if(exc instanceof InterruptedException){
            if(exc.getMessage().equalsIgnoreCase("Connection failed")){
              stopRequested = true;
              logFailure = false;
            }
          }
          if(logFailure){
            try{
              user.log("Failed to extract file " + fullPath + ", exception: ", exc);
            }
            catch(Exception logExc){
              exc.printStackTrace();
              logExc.printStackTrace();
            }
          }
        }//synchronized output window
        synchronized(failedFiles){
          failedFiles.put(fullPath, exc.getMessage());
        }
        ++failedCount;
        return;
      }
      synchronized(results){
        results.appendLine("Successfully extracted: " + fullPath);
        results.incrementProgress();
      }
    }
  }

  /**
   * Synchronized on the frame, so two workers never take the same descriptor. Once the queue is
   * empty or a stop is requested, fileQueue is set to null, so later calls return null at once
   * until the next item assigns a new list.
   */
  private synchronized ReleaseFileDescriptor_d nextFileDescriptor(){
    ReleaseFileDescriptor_d nextFd = null;
    if((fileQueue != null) && (fileQueue.size() > 0) && (! stopRequested)){
      nextFd = (ReleaseFileDescriptor_d)fileQueue.remove(0);
    }
    else{
      fileQueue = null;
      nextFd = null;
    }
    return nextFd;
  }

  /**
   * Runs the dialog without a parent frame.
   */
  public static void main(String[] args){
    PackageExtractFrame.launch();
  }

}
