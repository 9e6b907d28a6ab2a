package scm.presentation.common;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import scm.Scm;
import scm.exceptions.AlreadyExistsException;
import scm.exceptions.DoesNotExistException;
import scm.exceptions.ServerConnectionException;
import scm.interfaces.Project_int;
import scm.interfaces.ScmFontChange_int;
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
import scm.transport.Generic_d;
import scm.transport.Pref_d;
import scm.utilities.ParseThrowable;
import scm.utilities.SCMBOMGenerator;
import scm.utilities.SCMDateTime;
import scm.utilities.SCMFileMgmt;
import scm.utilities.ScmClientReservationManager;
import scm.utilities.ScmCompManager;

/**
 * Presents a dialog that queries the user for start and end date/times, 
 * source extraction directory and BOM creation preferences.
 */
public class ExtractByTimeDialog 
	extends ScmBaseFrame 
	implements ScmFontChange_int, UserSignal_int 
{
	/**
	 * The single open dialog. The constructor assigns it and closeWindow clears it, so showDialog
	 * can tell whether a dialog is already up.
	 */
	private static ExtractByTimeDialog instance = null;
	/**
	 * The directory label shows this text when the whole generic is chosen, and doExtract compares
	 * against the label to decide whether to fetch the full tree.
	 */
	private static String allDirectoriesLabel = "<ALL>";
    /**
     * Number of ExtractWorker threads that each extraction starts. They all drain one shared
     * queue.
     */
    private static int threadCount = 4;
    /**
     * When this system property is set to any value, a file with no version in the time range is
     * also listed in the failure summary. Without it, the file is only counted as a failure.
     */
    public static final String debugPropertyName = "SCMDebug_ExtractChanges";

	// variables to hold ui components
	private JLabel directoryLabel;	
	private JLabel selectedDirectoryLabel;	
	private JLabel extractToLabel;	
	private JLabel startTimeLabel;	
	private JLabel endTimeLabel;	
	
	private JButton browseButton;
	private JButton extractButton;
	private JButton cancelButton;
	
	private JCheckBox recursiveBox;
	private JCheckBox createBomBox;

	private CalendarButton startCalendarButton;
	private CalendarButton endCalendarButton;
	private CalendarButton copyStartToEndButton;
	private CalendarButton copyEndToStartButton;
	
	private ButtonBar buttonBar;

	private JTextField extractToField;
	
	private JFileChooser fileChooser;
	
	private JSpinner startYearSpinner;
	private JSpinner startMonthSpinner;
	private JSpinner startDaySpinner;
	private JSpinner startHourSpinner;
	private JSpinner startMinuteSpinner;
	private JSpinner startSecondSpinner;
	private JSpinner endYearSpinner;
	private JSpinner endMonthSpinner;
	private JSpinner endDaySpinner;
	private JSpinner endHourSpinner;
	private JSpinner endMinuteSpinner;
	private JSpinner endSecondSpinner;
	
	private SpinnerNumberModel startYearModel;
	private SpinnerNumberModel startMonthModel;
	private SpinnerNumberModel startDayModel;
	private SpinnerNumberModel startHourModel;
	private SpinnerNumberModel startMinuteModel;
	private SpinnerNumberModel startSecondModel;
	private SpinnerNumberModel endYearModel;
	private SpinnerNumberModel endMonthModel;
	private SpinnerNumberModel endDayModel;
	private SpinnerNumberModel endHourModel;
	private SpinnerNumberModel endMinuteModel;
	private SpinnerNumberModel endSecondModel;
	
	private int savedStartYear;
	private int savedStartMonth;
	private int savedStartDay;
	private int savedStartHour;
	private int savedStartMinute;
	private int savedStartSecond;
	private int savedEndYear;
	private int savedEndMonth;
	private int savedEndDay;
	private int savedEndHour;
	private int savedEndMinute;
	private int savedEndSecond;
	
	private GregorianCalendar rangeMinCalendar;
	private GregorianCalendar rangeMaxCalendar;
	
	// system preferences for proxy settings
	private Pref_d prefs = null;
	private Project_int project = null;
	private ScmMainDisplay mainDisplay = null;
	private ScmTreeComponent treeComponent = null;
	private ClientToProxyManager proxyManager = null;
	private boolean useProxy = false;
	/**
	 * Set by stopSignalled, by an overwrite answer of 2, or by a lost connection. The producer
	 * loop and every worker check it.
	 */
	private boolean stopRequested = false;
	/**
	 * Set once every directory's files have been queued. A worker exits only when this is set and
	 * the queue is empty.
	 */
	private boolean producersDone = false;
	/**
	 * While true, SpinnerChangeListener ignores events. This lets code set several spinners and
	 * then validate once.
	 */
	private boolean updatingSpinners = false;
	
	/* Variables to support file overwrite policy. */
	private int overwriteChoice = -1;
	/**
	 * Guards overwriteChoice, which all workers share. Only one overwrite prompt can be open at a
	 * time, and the first "all" answer applies to every worker.
	 */
	private Object overwriteLock = new Object();

	private String localDir = null;
	private String projectName = null;
	private String genericName = null;
	/**
	 * Holds one of two shapes. For a single selection it is one path Vector of String names. For
	 * several selections it is a Vector of such path Vectors.
	 */
	private Vector selectedDirs = null;
	/**
	 * Maps an output file path to its failure text. Workers write to it while holding its own
	 * lock.
	 */
	private HashMap failures = null;
	/**
	 * File descriptors gathered for the BOM. Workers add to it concurrently.
	 */
	private Vector bomFiles = null;

	/* Private so that instances are only created through showDialog(). */
	private ExtractByTimeDialog() {
		super("Extract Changes in time range", true, 575, 350);
		instance = this;
		instance.getContentPane().setLayout(new GridBagLayout());
		ScmMainProjBar p = (ScmMainProjBar)ScmCompManager.locate(4);
		localDir = p.getCurrentRootDir();
		projectName = p.getCurrentProject();
		// remove trailing file separator
		if (localDir.endsWith(File.separator)) {
			// Output paths are later built as localDir + separator + directory, so a trailing
			// separator would be doubled.
			localDir = localDir.substring(0, localDir.length() - 1);
		}
		// Order matters. buildUi reads project and treeComponent, which fetchServices sets.
		// applySelection sets labels built by buildUi and makes the dialog visible, so the
		// collections must exist before it runs.
		fetchServices();
		buildUi();
		initCollections();
		applySelection();
	}
	
	/**
	 * Creates the dialog, or raises the one already showing. A hidden instance, left after an
	 * extract starts or after applySelection gives up, is replaced by a new one.
	 */
	public static void showDialog() {
		try {
			if (instance == null) {
				new ExtractByTimeDialog();
			}
			else {
				if (instance.isVisible()) {
					instance.toFront();
				}
				else {
					new ExtractByTimeDialog();
				}
			}
		}
		catch (Exception e) {
			ScmDialog.showError(null, "Exception occurred in presenting 'Extract by time' dialog\n"
							+ "Exception: " + ParseThrowable.tidyExceptionMessage(e), e);
		}
	}

	private void initCollections() {
		failures = new HashMap();
		bomFiles = new Vector();
	}

	/**
	 * Caches the tree and main display and takes the current project from the tree. buildUi and
	 * the extraction depend on all three.
	 */
	private void fetchServices() 
	{
		treeComponent = (ScmTreeComponent)ScmCompManager.locate(2);

		mainDisplay = (ScmMainDisplay)ScmCompManager.locate(9);
		
		project = treeComponent.getCurrentProject();
	}	

	/** Construct the ui elements. */
	private void buildUi() 
	{
		// add listeners to respond to close window events
		instance.getButtonBar().getCancelButton().addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent event) 
			{
				closeWindow();
			}
		});
		
		instance.getButtonBar().setHelpPage("extractByTime.html");

		// determine the min & max date ranges for the spinner
		rangeMinCalendar = new GregorianCalendar();
		try
		{
			// Follows cPredName back to the first generic in the chain. Its creation date becomes
			// the earliest allowed start.
			Generic_d root = project.getGeneric_d(treeComponent.getGenericForTree());
			while (root.cPredName != null){
				root = project.getGeneric_d(root.cPredName);
			}
			
			String fullDate = root.cCreateDateTime;
			String datePart = null;
			// Only the text before the first "at" is kept. If "at" is missing or comes first,
			// endIndex is negative and substring throws. The catch then applies the 1990-01-01
			// fallback, as it does for any parse or lookup failure.
			int endIndex = fullDate.indexOf("at") -1;
			datePart = fullDate.substring(0 , endIndex).trim();

			Date date = SCMDateTime.yyyyMMdd.parse(datePart);
			rangeMinCalendar.setTime(date);			
		}
		catch (Exception e) 
		{
			// recover by initializing to 01.Jan.1990		
			rangeMinCalendar.set(1990, 0, 1);
		}
		
		// The latest allowed end is 23:59:59 on the day the dialog was built.
		rangeMaxCalendar = new GregorianCalendar();	// today
		rangeMaxCalendar.set(Calendar.HOUR_OF_DAY, 23);
		rangeMaxCalendar.set(Calendar.MINUTE, 59);
		rangeMaxCalendar.set(Calendar.SECOND, 59);

		// create controls for date range
		int startRangeYear = rangeMinCalendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0 and the spinners count from 1, so January is 0 in the
		// calendar and 1 on screen.
		int startRangeMonth = rangeMinCalendar.get(Calendar.MONTH) + 1;
		int startRangeDay = rangeMinCalendar.get(Calendar.DAY_OF_MONTH);
		int endRangeYear = rangeMaxCalendar.get(Calendar.YEAR);
		int endRangeMonth = rangeMaxCalendar.get(Calendar.MONTH) + 1;
		int endRangeDay = rangeMaxCalendar.get(Calendar.DAY_OF_MONTH);
		
		// Each model allows one step past the real range, so spinning beyond an edge still fires a
		// change. validateAndSync then normalizes or rejects the value. A year outside the range
		// always fails, which beeps and restores the last valid values.
		startYearModel = new SpinnerNumberModel(startRangeYear, startRangeYear - 1, endRangeYear + 1, 1);
		// Month 13 rolls into the next year through GregorianCalendar's lenient fields. For
		// example, 2020/13/05 becomes 2021/01/05, and month 0 of 2021 becomes 2020/12.
		startMonthModel = new SpinnerNumberModel(startRangeMonth, 0, 13, 1);
		// Day 0 means the last day of the previous month, so 2021/03/00 becomes 2021/02/28. Day 32
		// rolls forward in the same way.
		startDayModel = new SpinnerNumberModel(startRangeDay, 0, 32, 1);

		startYearSpinner = new JSpinner(startYearModel);
		startMonthSpinner = new JSpinner(startMonthModel);
		startDaySpinner = new JSpinner(startDayModel);
		
		savedStartYear = startRangeYear;
		savedStartMonth = startRangeMonth;
		savedStartDay = startRangeDay;

		JSpinner.NumberEditor startYearEditor = new JSpinner.NumberEditor(startYearSpinner, "0000");
		startYearSpinner.setEditor(startYearEditor);
		JSpinner.NumberEditor startMonthEditor = new JSpinner.NumberEditor(startMonthSpinner, "00");
		startMonthSpinner.setEditor(startMonthEditor);
		JSpinner.NumberEditor startDayEditor = new JSpinner.NumberEditor(startDaySpinner, "00");
		startDaySpinner.setEditor(startDayEditor);
		
		// Hour -1 and minute or second -1 borrow from the next larger field. For example,
		// 2021/03/07 -1:00:00 becomes 2021/03/06 23:00:00. The value 24 (or 60) carries forward.
		startHourModel = new SpinnerNumberModel(0, -1, 24, 1);
		startMinuteModel = new SpinnerNumberModel(0, -1, 60, 1);
		startSecondModel = new SpinnerNumberModel(0, -1, 60, 1);

		startHourSpinner = new JSpinner(startHourModel);
		startMinuteSpinner = new JSpinner(startMinuteModel);
		startSecondSpinner = new JSpinner(startSecondModel);
		
		savedStartHour = 0;
		savedStartMinute = 0;
		savedStartSecond = 0;
		
		JSpinner.NumberEditor startHourEditor = new JSpinner.NumberEditor(startHourSpinner, "00");
		startHourSpinner.setEditor(startHourEditor);
		JSpinner.NumberEditor startMinuteEditor = new JSpinner.NumberEditor(startMinuteSpinner, "00");
		startMinuteSpinner.setEditor(startMinuteEditor);
		JSpinner.NumberEditor startSecondEditor = new JSpinner.NumberEditor(startSecondSpinner, "00");
		startSecondSpinner.setEditor(startSecondEditor);
		
		// The end year uses the same bounds as the start year, so either spinner can reach any
		// year in the range.
		endYearModel = new SpinnerNumberModel(endRangeYear, startRangeYear - 1, endRangeYear + 1, 1);
		endMonthModel = new SpinnerNumberModel(endRangeMonth, 0, 13, 1);
		endDayModel = new SpinnerNumberModel(endRangeDay, 0, 32, 1);

		endYearSpinner = new JSpinner(endYearModel);
		endMonthSpinner = new JSpinner(endMonthModel);
		endDaySpinner = new JSpinner(endDayModel);
		
		savedEndYear = endRangeYear;
		savedEndMonth = endRangeMonth;
		savedEndDay = endRangeDay;

		JSpinner.NumberEditor endYearEditor = new JSpinner.NumberEditor(endYearSpinner, "0000");
		endYearSpinner.setEditor(endYearEditor);
		JSpinner.NumberEditor endMonthEditor = new JSpinner.NumberEditor(endMonthSpinner, "00");
		endMonthSpinner.setEditor(endMonthEditor);
		JSpinner.NumberEditor endDayEditor = new JSpinner.NumberEditor(endDaySpinner, "00");
		endDaySpinner.setEditor(endDayEditor);
		
		// The defaults match rangeMaxCalendar. The initial range therefore runs from the root
		// generic's creation date to the end of today.
		endHourModel = new SpinnerNumberModel(23, -1, 24, 1);
		endMinuteModel = new SpinnerNumberModel(59, -1, 60, 1);
		endSecondModel = new SpinnerNumberModel(59, -1, 60, 1);

		endHourSpinner = new JSpinner(endHourModel);
		endMinuteSpinner = new JSpinner(endMinuteModel);
		endSecondSpinner = new JSpinner(endSecondModel);
		
		savedEndHour = 23;
		savedEndMinute = 59;
		savedEndSecond = 59;
	
		JSpinner.NumberEditor endHourEditor = new JSpinner.NumberEditor(endHourSpinner, "00");
		endHourSpinner.setEditor(endHourEditor);
		JSpinner.NumberEditor endMinuteEditor = new JSpinner.NumberEditor(endMinuteSpinner, "00");
		endMinuteSpinner.setEditor(endMinuteEditor);
		JSpinner.NumberEditor endSecondEditor = new JSpinner.NumberEditor(endSecondSpinner, "00");
		endSecondSpinner.setEditor(endSecondEditor);
		
		// define constraints to begin ui element placement
		GridBagConstraints gridConstraints = new GridBagConstraints();
		gridConstraints.gridwidth = 1;
		gridConstraints.gridheight = 1;
		
		gridConstraints.gridx = 0;
		gridConstraints.gridy = 0;
		gridConstraints.weightx = 10.00;
		gridConstraints.weighty = 0;
		gridConstraints.insets = new Insets(5, 10, 5, 10);
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.anchor = GridBagConstraints.WEST;

		directoryLabel = new JLabel("Directory:");
		instance.getContentPane().add(directoryLabel, gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		selectedDirectoryLabel = new JLabel();
		instance.getContentPane().add(selectedDirectoryLabel, gridConstraints);
		gridConstraints.gridx = 0;
		gridConstraints.gridy++;
		gridConstraints.gridwidth = 1;
		gridConstraints.weightx = 0.0;
		extractToLabel = new JLabel("Extract to:");
		extractToLabel.setToolTipText("Local Directory where you want the files extracted to.");
		instance.getContentPane().add(extractToLabel, gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.weightx = 30.0;
		gridConstraints.gridwidth = 10;
		extractToField = new JTextField(localDir);		
		extractToField.setToolTipText("Local Directory where you want the files extracted to.");
		instance.getContentPane().add(extractToField, gridConstraints);
		// The text field starts at column 1 and spans 10 columns (1 to 10), so the browse button
		// goes in column 11.
		gridConstraints.gridx = 11;
		gridConstraints.weightx = 0.0;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		browseButton = new JButton("... ");
		browseButton.setSize(25,15);
		instance.getContentPane().add(browseButton, gridConstraints);
		gridConstraints.gridx = 0;
		gridConstraints.gridy++;
		gridConstraints.weightx = 1.0;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		startTimeLabel = new JLabel("Start Time (yyyy/mm/dd hh:mm:ss):");
		instance.getContentPane().add(startTimeLabel, gridConstraints);
		gridConstraints.gridx = 0;
		gridConstraints.gridy++;
		gridConstraints.gridwidth = 1;
		gridConstraints.weightx = 10.0;
		gridConstraints.insets = new Insets(5, 10, 5, 1);
		// Glue with a large weightx on both ends of the row keeps the spinner group centered when
		// the window widens.
		instance.getContentPane().add(Box.createGlue(), gridConstraints);
		// year, month, day separated by slashes
		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.weightx = 1.0;
		instance.getContentPane().add(startYearSpinner, gridConstraints);
		String slash = "/";
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 1, 5, 1);
		instance.getContentPane().add(new JLabel(slash), gridConstraints);
		gridConstraints.gridx++;
		instance.getContentPane().add(startMonthSpinner, gridConstraints);
		gridConstraints.gridx = gridConstraints.gridx + 1;
		instance.getContentPane().add(new JLabel(slash), gridConstraints);
		gridConstraints.gridx++;
		instance.getContentPane().add(startDaySpinner, gridConstraints);
		// do the time fields
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 10, 5, 1);
		instance.getContentPane().add(startHourSpinner, gridConstraints);
		String colon = ":";
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 0, 5, 0);
		instance.getContentPane().add(new JLabel(colon), gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 1, 5, 1);
		instance.getContentPane().add(startMinuteSpinner, gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 0, 5, 0);
		instance.getContentPane().add(new JLabel(colon), gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.gridwidth = 1;
		gridConstraints.insets = new Insets(5, 1, 5, 1);
		instance.getContentPane().add(startSecondSpinner, gridConstraints);

		// add calendar button for setting from date with (copy down to end button)
		URL calendarButtonUrl = Scm.class.getResource("images/calendar.gif");
		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.insets = new Insets(5, 10, 5,5);
		startCalendarButton = new CalendarButton(new ImageIcon(calendarButtonUrl),true);
		startCalendarButton.setToolTipText("Set the start date yyyy/mm/dd");
		instance.getContentPane().add(startCalendarButton, gridConstraints);

		URL arrowButtonUrl = Scm.class.getResource("images/Down.gif");
		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.insets = new Insets(5, 10, 5,5);
		copyStartToEndButton = new CalendarButton(new ImageIcon(arrowButtonUrl),true);
		copyStartToEndButton.setToolTipText("Set the end date value equal to the start date");
		instance.getContentPane().add(copyStartToEndButton, gridConstraints);
		// add 2 glue blocks to force left and right justification
		gridConstraints.gridx = gridConstraints.gridx + 1;
		// Right-hand glue that balances the left glue added at the start of this row.
		gridConstraints.weightx = 10.0;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridConstraints.insets = new Insets(5, 5, 5, 10);
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		instance.getContentPane().add(Box.createGlue(), gridConstraints);

		/** proceed to End date time label */
		gridConstraints.gridy = gridConstraints.gridy + 1;
		gridConstraints.gridx = 0;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridConstraints.insets = new Insets(5, 10, 5, 10);
		endTimeLabel = new JLabel("End Time (yyyy/mm/dd hh:mm:ss):");
		instance.getContentPane().add(endTimeLabel, gridConstraints);
		gridConstraints.gridx = 0;
		gridConstraints.gridy++;
		gridConstraints.gridwidth = 1;
		gridConstraints.weightx = 10.0;
		gridConstraints.insets = new Insets(5, 10, 5, 1);
		instance.getContentPane().add(Box.createGlue(), gridConstraints);
		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.weightx = 1.0;
		instance.getContentPane().add(endYearSpinner, gridConstraints);
		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.insets = new Insets(5, 1, 5, 1);
		instance.getContentPane().add(new JLabel(slash), gridConstraints);
		gridConstraints.gridx++;
		instance.getContentPane().add(endMonthSpinner, gridConstraints);
		gridConstraints.gridx++;
		instance.getContentPane().add(new JLabel(slash), gridConstraints);
		gridConstraints.gridx++;
		instance.getContentPane().add(endDaySpinner, gridConstraints);
		// do the time fields
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 10, 5, 1);
		instance.getContentPane().add(endHourSpinner, gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 0, 5, 0);
		instance.getContentPane().add(new JLabel(colon), gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 1, 5, 1);
		instance.getContentPane().add(endMinuteSpinner, gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.insets = new Insets(5, 0, 5, 0);
		instance.getContentPane().add(new JLabel(colon), gridConstraints);	
		gridConstraints.gridx++;
		gridConstraints.gridwidth = 1;
		gridConstraints.insets = new Insets(5, 1, 5, 1);
		instance.getContentPane().add(endSecondSpinner, gridConstraints);
		
		// add calendar button for setting end date 
		calendarButtonUrl = Scm.class.getResource("images/calendar.gif");	
		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.gridwidth = 1;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.insets = new Insets(5, 10, 5,5);
		endCalendarButton = new CalendarButton(new ImageIcon(calendarButtonUrl),true);
		endCalendarButton.setToolTipText("Set the end date yyyy/mm/dd/");
		instance.getContentPane().add(endCalendarButton, gridConstraints);

		arrowButtonUrl = Scm.class.getResource("images/Up.gif");	
		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.insets = new Insets(5, 10, 5,5);
		copyEndToStartButton = new CalendarButton(new ImageIcon(arrowButtonUrl),true);
		copyEndToStartButton.setToolTipText("Set the start date value equal to the end date");
		instance.getContentPane().add(copyEndToStartButton, gridConstraints);

		gridConstraints.gridx = gridConstraints.gridx + 1;
		gridConstraints.weightx = 10.0;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridConstraints.insets = new Insets(5, 5, 5, 10);
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		instance.getContentPane().add(Box.createGlue(), gridConstraints);
		// create the recursive and create bom check boxes
		gridConstraints.gridy++;
		gridConstraints.gridx = 0;
		gridConstraints.gridwidth = 1;
		gridConstraints.insets = new Insets(5, 10, 5, 10);
		gridConstraints.anchor = GridBagConstraints.CENTER;
		recursiveBox = new JCheckBox("Recursive");
		instance.getContentPane().add(recursiveBox, gridConstraints);
		gridConstraints.gridx++;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		createBomBox = new JCheckBox("Create BOM");
		createBomBox.setSelected(true);
		instance.getContentPane().add(createBomBox, gridConstraints);

		Dimension d = new Dimension(90, 25);
		extractButton = new JButton("Extract");
		cancelButton = new JButton("Cancel");
		extractButton.setPreferredSize(d);
		cancelButton.setPreferredSize(d);

		buttonBar = new ButtonBar();
		buttonBar.add(Box.createHorizontalGlue());
		buttonBar.add(extractButton);
		buttonBar.add(Box.createHorizontalStrut(10));
		buttonBar.add(cancelButton);
		buttonBar.add(Box.createHorizontalGlue());

		// add glue to end of  the bar below visible fields to force spacing
		gridConstraints.gridy++;
		gridConstraints.gridx = 0;
		gridConstraints.weighty = 0;
		gridConstraints.anchor = GridBagConstraints.CENTER;
		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		instance.getContentPane().add(Box.createGlue(), gridConstraints);
		// add button bar as last component at bottom
		gridConstraints.gridx++;
		instance.getContentPane().add(buttonBar, gridConstraints);
		// add glue 
		gridConstraints.gridx++;
		gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
		instance.getContentPane().add(Box.createGlue(), gridConstraints);

		extractButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent event) 
			{
				// read the target directory from the text field
				localDir = extractToField.getText();
				// The field may have been edited by hand since browsing, so it is read and trimmed
				// again here.
				if (localDir.endsWith(File.separator)) 
				{
					localDir = localDir.substring(0, localDir.length() - 1);
				}
				// The dialog is hidden, not closed, so instance stays set. A later showDialog sees
				// it as not visible and builds a new dialog.
				instance.setVisible(false);
				// The extraction runs off the event dispatch thread, so the results window can
				// repaint and accept a stop request while files are fetched.
				Thread workThread = new Thread(new Runnable() 
				{
					public void run() 
					{
						runExtractThread();
					}
				});
				workThread.start();
			}
		});
		
		cancelButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent event) 
			{
				closeWindow();
			}	
		});

		// add a change listener to each spinner to sync the values
		SpinnerChangeListener spinnerListener = new SpinnerChangeListener();
		startYearSpinner.addChangeListener(spinnerListener);
		endYearSpinner.addChangeListener(spinnerListener);
		startMonthSpinner.addChangeListener(spinnerListener);
		endMonthSpinner.addChangeListener(spinnerListener);
		startDaySpinner.addChangeListener(spinnerListener);
		endDaySpinner.addChangeListener(spinnerListener);
		startHourSpinner.addChangeListener(spinnerListener);
		endHourSpinner.addChangeListener(spinnerListener);
		startMinuteSpinner.addChangeListener(spinnerListener);
		endMinuteSpinner.addChangeListener(spinnerListener);
		startSecondSpinner.addChangeListener(spinnerListener);
		endSecondSpinner.addChangeListener(spinnerListener);
		
		// set focus listener to on spinner to highlight the contents on focus
		FocusSelectAllListener focusListener = new FocusSelectAllListener();
		startYearEditor.getTextField().addFocusListener(focusListener);
		startMonthEditor.getTextField().addFocusListener(focusListener);
		startDayEditor.getTextField().addFocusListener(focusListener);
		startHourEditor.getTextField().addFocusListener(focusListener);
		startMinuteEditor.getTextField().addFocusListener(focusListener);
		startSecondEditor.getTextField().addFocusListener(focusListener);
		
		endYearEditor.getTextField().addFocusListener(focusListener);
		endMonthEditor.getTextField().addFocusListener(focusListener);
		endDayEditor.getTextField().addFocusListener(focusListener);
		endHourEditor.getTextField().addFocusListener(focusListener);
		endMinuteEditor.getTextField().addFocusListener(focusListener);
		endSecondEditor.getTextField().addFocusListener(focusListener);

		// let the user choose the local directory to extract to.
		browseButton.addActionListener(new ActionListener()	
		{
			public void actionPerformed(ActionEvent event) 
			{
				/* Create the file chooser so the user can select a local dir
				 * to extract the files to.
				 */
				if (fileChooser == null) 
				{
					// The chooser is created once, on the first browse, starting at localDir.
					// Later browses reuse it and its last location.
					fileChooser = new JFileChooser(localDir);
					fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				}
				
				int choice = fileChooser.showDialog(instance, "Select Directory Name");
				if (choice == JFileChooser.APPROVE_OPTION) 
				{
					localDir = new String(fileChooser.getSelectedFile().getAbsolutePath());
					// The field shows the path as the chooser returned it. Only localDir is
					// trimmed, and the extract handler trims the field's text again.
					extractToField.setText(localDir);
					// enforce that the local dir doesn't end in "/" to simplify logic.
					if (localDir.endsWith(File.separator)) 
					{ localDir = 
						localDir.substring(0, localDir.length() - 1);
					}
				}
			}
		});
		
		// add action listener to start calendar button to set month/day/year according to value
		startCalendarButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// fetch the day, month , year from the spinner
				int spinnerDay = ((Integer)startDaySpinner.getValue()).intValue();
				// The month spinner is 1-based and GregorianCalendar.set is 0-based.
				int spinnerMonth = ((Integer)startMonthSpinner.getValue()).intValue() - 1;
				int spinnerYear = ((Integer)startYearSpinner.getValue()).intValue();
				GregorianCalendar dialogCalendar = null;
				
				try
				{
					dialogCalendar = new GregorianCalendar();
					dialogCalendar.set(spinnerYear, spinnerMonth, spinnerDay);
				}
				catch (Exception e)
				{
					// Fallback starting date for the picker if the spinner values cannot be set on
					// a calendar.
					dialogCalendar = rangeMinCalendar;					
				}
									
				CalendarPanel calendarPanel = new CalendarPanel(dialogCalendar);
				int selectChoice = JOptionPane.showOptionDialog(instance,
																calendarPanel  ,
																"Select a date",
																JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null );
				if (selectChoice == JOptionPane.OK_OPTION)
				{
					// set the selected day month year in the spinners and sync the values
					updatingSpinners = true;
					// With the listener muted, day, month and year change together and are checked
					// once below. A half-applied date, such as a new day with the old month, is
					// never validated alone.
					startDaySpinner.setValue(new Integer(calendarPanel.getSelectedDay()));
					// The panel's month is treated as 0-based here, hence the +1 for the spinner.
					startMonthSpinner.setValue(new Integer(calendarPanel.getMonth() + 1));
					startYearSpinner.setValue(new Integer(calendarPanel.getYear()));
					updatingSpinners = false;
					if (!validateAndSync())
					{ Toolkit.getDefaultToolkit().beep(); }
				}
			}			
		});

		// add action listener to end calendar button to set month/day/year according to value
		endCalendarButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// fetch the day, month , year from the spinner
				int spinnerDay = ((Integer)endDaySpinner.getValue()).intValue();
				int spinnerMonth = ((Integer)endMonthSpinner.getValue()).intValue() - 1;
				int spinnerYear = ((Integer)endYearSpinner.getValue()).intValue();
				GregorianCalendar dialogCalendar = null;
				
				try
				{
					dialogCalendar = new GregorianCalendar();
					dialogCalendar.set(spinnerYear, spinnerMonth, spinnerDay);
				}
				catch (Exception e)
				{
					dialogCalendar = rangeMaxCalendar;					
				}
									
				CalendarPanel calendarPanel = new CalendarPanel(dialogCalendar.getTime());
				int selectChoice = JOptionPane.showOptionDialog(instance,
																calendarPanel  ,
																"Select a date",
																JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null );
				if (selectChoice == JOptionPane.OK_OPTION)
				{
					// set the selected day month year in the spinners and sync the values
					updatingSpinners = true;
					endDaySpinner.setValue(new Integer(calendarPanel.getSelectedDay()));
					endMonthSpinner.setValue(new Integer(calendarPanel.getMonth() + 1));
					endYearSpinner.setValue(new Integer(calendarPanel.getYear()));
					updatingSpinners = false;
					if (!validateAndSync())
					{ Toolkit.getDefaultToolkit().beep(); }
				}
			}			
		});

		// add callback to set the end date and time equal to the start date and time.
		copyStartToEndButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				updatingSpinners = true;	// don't allow the reset of the start time spinners.
				// All six end fields are copied with the listener muted and then validated once. A
				// failing result reverts every spinner to the saved values without a beep.
				endDaySpinner.setValue(startDaySpinner.getValue());
				endMonthSpinner.setValue(startMonthSpinner.getValue());
				endYearSpinner.setValue(startYearSpinner.getValue());
				endHourSpinner.setValue(startHourSpinner.getValue());
				endMinuteSpinner.setValue(startMinuteSpinner.getValue());
				endSecondSpinner.setValue(startSecondSpinner.getValue());
				updatingSpinners = false;
				validateAndSync();			
			}			
		});

		copyEndToStartButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				updatingSpinners = true;			// update spinner state to preclude calls to validate
				// Only the date is copied. The start hour, minute and second keep their values.
				int savedMonth = ((Integer)endMonthSpinner.getValue()).intValue();
				int savedDay = ((Integer)endDaySpinner.getValue()).intValue();
				int savedYear = ((Integer)endYearSpinner.getValue()).intValue();
				startDaySpinner.setValue(new Integer(savedDay));
				startMonthSpinner.setValue(new Integer(savedMonth));
				updatingSpinners = false;
				// The flag is cleared before this last set, so the year change reaches
				// SpinnerChangeListener, which runs validateAndSync.
				startYearSpinner.setValue(new Integer(savedYear));			
			}
			
		});		

	}
	
	/** Configure the view based on the selected items in the tree. */
	private void applySelection() 
	{
		// Zero, one or several selected nodes decide how selectedDirs is filled below.
		int selections = treeComponent.getSelectionCount();
		
		/* which generic  are we working with right now ? */
		genericName = treeComponent.getGenericNameFromPath();
		
		if (selections == 0) 
		{
			/* if no directory was selected then ask whether to process the entire generic */
			int result = ScmDialog.confirmYesCancel(mainDisplay,
													"No directory selected",
													"No directory was selected would you like to process the entire" +
													" generic for this time based operation ?");
			// Any answer other than 0 leaves the dialog built but never shown.
			if (result != JOptionPane.YES_OPTION) 
			{ return; }

			//set the tree to select the root
			if (!treeComponent.setRootSelected())
			{ 
				ScmDialog.showError(mainDisplay, "Failed to select the generic on the try.");
				return;
			}
			//set the local dirs to the path out to the generic
			selectedDirs = treeComponent.getCurrentDirectory();
		} 
		else if (selections == 1) 
		{ selectedDirs = treeComponent.getCurrentDirectory(); } 
		else if (selections > 1) 
		{ selectedDirs = treeComponent.getCurrentDirectories(); }

		/* The whole generic was selected. */
		if (treeComponent.isRootSelected() || treeComponent.isGenericSelected()) 
		{
			// The whole generic implies every subdirectory, so recursion is forced on.
			selectedDirectoryLabel.setText(allDirectoriesLabel);
			recursiveBox.setSelected(true);
		}
		else 
		{
			/* We need to know which was selected. */
			if (selectedDirs == null) 
			{
				ScmDialog.showError(mainDisplay, "Please select a directory to extract.");
				return;
			}
			/* Get the name of the directory, not the name of the parent.
			 * Set the label to the name of the directory.
			 */
			if (selections == 1) 
			{
				// For a single selection, selectedDirs is itself the path, and its last element is
				// the directory's own name.
				Vector dirEmtry = selectedDirs;
				int lastDir = dirEmtry.size() -1;
				String dirName = (String)dirEmtry.get(lastDir);
				selectedDirectoryLabel.setText(dirName);
			}
			// set the label to a comma delimeted list of selected values
			else 
			{
				String newLabel = "";
				for (int j = 0; j < selectedDirs.size(); j++) 
				{
					// For several selections, each element is a path Vector, and the label joins
					// their last names with ", ".
					Vector pathVector = (Vector)selectedDirs.elementAt(j);
					String lastName = (String)pathVector.get(pathVector.size()-1);
					if (j > 0) { newLabel = newLabel + ", " + lastName;	}
					else { newLabel = lastName; }
				}
				selectedDirectoryLabel.setText(newLabel);
			}
			// default recursive off since they chose to select a directory instead
			recursiveBox.setSelected(false);
		}
		// The dialog appears only after the selection checks pass. Each early return above leaves
		// it hidden.
		instance.setVisible(true);
	}

	/** Close this window. */
	public void closeWindow() 
	{
		// Clearing the singleton makes the next showDialog build a fresh dialog.
		instance = null;
		super.closeWindow();
	}

	/** Font changes are ignored by this dialog. */
	public void changeFont(Font f) 
	{
		
	}
	
	/**
	 * Produces text such as "2021/03/07 09:05:00" from year 2021, month 3, day 7, 9:05:00. The
	 * year is printed as a plain integer, and the other fields are padded to two digits.
	 */
	private String formatStartTime()
	{ 
		int sYear = ((Integer)startYearSpinner.getValue()).intValue();
		int sMonth = ((Integer)startMonthSpinner.getValue()).intValue();
		int sDay = ((Integer)startDaySpinner.getValue()).intValue();
		int sHour = ((Integer)startHourSpinner.getValue()).intValue();
		int sMinute = ((Integer)startMinuteSpinner.getValue()).intValue();
		int sSecond = ((Integer)startSecondSpinner.getValue()).intValue();
		DecimalFormat fmt = new DecimalFormat("00");

		return sYear + "/" + fmt.format(sMonth) + "/" + fmt.format(sDay) + " " + 
					fmt.format(sHour) + ":" + fmt.format(sMinute) + ":" + fmt.format(sSecond);				
	}

	private String formatEndTime()
	{	
		int eYear = ((Integer)endYearSpinner.getValue()).intValue();
		int eMonth = ((Integer)endMonthSpinner.getValue()).intValue();
		int eDay = ((Integer)endDaySpinner.getValue()).intValue();
		int eHour = ((Integer)endHourSpinner.getValue()).intValue();
		int eMinute = ((Integer)endMinuteSpinner.getValue()).intValue();
		int eSecond = ((Integer)endSecondSpinner.getValue()).intValue();
		DecimalFormat fmt = new DecimalFormat("00");

		return eYear + "/" + fmt.format(eMonth) + "/" + fmt.format(eDay) + " " + 
					fmt.format(eHour) + ":" + fmt.format(eMinute) + ":" + fmt.format(eSecond);				
	}

	/** Perform the extraction operation. This does not actually run in the
	 * event dispatch thread. This method handles initiation of the worker
	 * threads and provides a UI while the extract is in progress.
	 */
	private void runExtractThread() 
	{
		// The checkbox is read on this worker thread, once, when extraction starts.
		boolean recurse = recursiveBox.isSelected();
		
		// enforce that the local dir doesn't end in "/" to simplify logic.
		if (localDir.endsWith(File.separator)) 
		{ localDir = localDir.substring(0, localDir.length() - 1); }
		doExtract(recurse); 
	}
	
	/** Perform the extract operation to extract time based data. 
	 * 
	 * @param recurse boolean flag indicating whether we should extract files for sub-directories under the selected directory.
	 * 
	 * @return The number of files that were extracted successfully, or -1 on error.
	 */
	private int doExtract(boolean recurse) 
	{
		// Flow: fetch directory trees, start workers, queue each directory's files as they are
		// listed, then wait for the workers, report results and optionally write the BOM. Returns
		// the file count minus the worker failures, or -1 on an early error.
		DirectoryTree_d tree = null;
		int numFailed = 0;
		int numSuccessful = 0;
		int numFiles = 0;
		
		/* format the selected time range */
		String sTime = formatStartTime();
		String eTime = formatEndTime();

		/* generate the file description we'll use in the BOM */
		String description = "File(s) modified between " + 
							sTime + " and " + eTime;
		
		/* get a tree structure to iterate over to know where to extract files to. */
		Vector treeVector = new Vector();
		try 
		{
			/* Get the full tree. */
			if (!selectedDirectoryLabel.getText().equals(allDirectoriesLabel)) 
			{
				boolean done = false;
				for (int i = 0; i < selectedDirs.size(); i++) 
				{
					Object dirObj = selectedDirs.elementAt(i);
					Vector dirVector = null;
					// A String element means selectedDirs is a single path, not a list of paths.
					// That path is fetched once and the loop stops.
					if (dirObj instanceof String)
					{
						dirVector = selectedDirs;
						done = true;
					}
					else
					{
						dirVector = (Vector)dirObj;
					}
					/* Get the directory tree for the selected directory */
					Vector pageVector = project.getDirectoryTree(genericName,
																						dirVector,
																						recurse,
																						true);							
					treeVector.addAll(pageVector);
					if (done)
					{
						break;
					}
				}
			}
			else 
			{
				// A null path asks for the tree of the entire generic.
				Vector pageVector = project.getDirectoryTree(genericName, null, recurse, true);		
				treeVector.addAll(pageVector);				
			}
		}
		catch (Exception e) 
		{
			ScmDialog.showError(mainDisplay, "Failed to retrieve directory structure from the server.", e);
			return -1;
		}
		
		/* Create the status window and set its characteristics. */
		ExtractResultsWindow resultsWindow = new ExtractResultsWindow("Extract File Results");
		// The stop control on the results window calls stopSignalled on this dialog.
		resultsWindow.setStopAction("Stop Source Extract", this);
		resultsWindow.setProgressMaximum(0);
		resultsWindow.buildDisplay();
		resultsWindow.showDisplay();
		
		/* Get the local reservation manager. */
		Scmd_int dispatcher = (Scmd_int)ScmCompManager.locate(8);
		ScmClientReservationManager manager = null;
		try 
		{
			manager = ScmClientReservationManager.getInstance(dispatcher);
		}
		catch (ServerConnectionException e) 
		{
			ScmDialog.showError(mainDisplay, "Failed to connect to server.", e);
			resultsWindow.finish();
			return -1;
		}
		
		/* Determine if a proxy is in use. */
		prefs = (Pref_d)ScmCompManager.locate(11);
		useProxy = false;
		if (prefs.cUseProxy) 
		{
			useProxy = true;
			try 
			{
				Integer proxyPort = Integer.valueOf(prefs.cProxyPort);
				proxyManager = ClientToProxyManager.getInstance(prefs.cProxyHost, proxyPort.intValue());
			}
			catch (Exception e) 
			{
				mainDisplay.clearStatus();
				ScmDialog.showError(mainDisplay, "Failed to connect to proxy.", e);
				resultsWindow.finish();
				return -1;
			}
		}
		
		/* Create and start the worker threads. */
		HashMap workerFailureCounts = new HashMap();
		Vector workerThreads = new Vector();
		Vector fileVector = new Vector();
		// Workers start before anything is queued. Until files arrive they poll the empty queue.
		for (int i = 0; i < threadCount; i++) 
		{
			ExtractWorker worker = new ExtractWorker(fileVector, resultsWindow, workerFailureCounts, manager, sTime, eTime);
			Thread workerThread = new Thread(worker);
			workerThreads.add(workerThread);
			workerThread.start();
		}
			
		/* 
		 * Walk the tree structure collecting up all directories. */
		Vector dirVector = new Vector();
		// Every tree is flattened into a list of directories, with each parent before its
		// children.
		for (int i = 0; i < treeVector.size(); i++) 
		{
			tree = (DirectoryTree_d)treeVector.elementAt(i);
			collectDirectories(tree, dirVector);
		}

		/* Ask for the file list of each directory and hand it to the workers */
		String localRoot = localDir;
		Vector dirElements = null;
		Vector fileDescriptorsForDirectory = null;
		Directory_d directory = null;		
		for (int i = 0; i < dirVector.size(); i++) 
		{
			directory = (Directory_d)dirVector.get(i);
			dirElements = SCMFileMgmt.getDirectoryElements(directory.cFullPath);
			
			/* Get the file list for this directory in the time range. */
			try 
			{
				fileDescriptorsForDirectory = project.getFilesForDirectoryInTime(dirElements, genericName, false, sTime, eTime);
			}
			catch (DoesNotExistException e) 
			{
				/* Provide feedback on the dialog to show what directory this
				 * failure occurred on.
				 */
				synchronized (resultsWindow) 
				{
					resultsWindow.appendLine("Get directory for \"" + directory.cFullPath + "\" failed, exception: " + e.getMessage());
				}
				// A missing directory is reported in the results window and skipped. The remaining
				// directories are still processed.
				continue;
				
			}
			catch (Exception e) 
			{
				// Nothing more is queued, so the workers may leave once the queue is empty.
				producersDone = true;
				ScmDialog.showError(mainDisplay, "Failed to retrieve file information.", e);
				resultsWindow.finish();
				return -1;
			}
			
			/* Create the local directory if it does not exist yet. */
			File localDirFile = new File(localRoot);
			// Only the extraction root is created here. Workers create each file's own
			// subdirectory before writing.
			if (!localDirFile.exists()) 
			{
				SCMFileMgmt.mkdirs(localDirFile);
			
				synchronized (resultsWindow) 
				{
					resultsWindow.appendLine("Created directory: " + localDirFile.getAbsolutePath());
				}
			}
		
			/* Hand off the file descriptors to the worker threads for extraction. */
			fileVector.addAll(fileDescriptorsForDirectory);
			// The addAll above locks the Vector itself, the same monitor the workers take with
			// synchronized (pendingFiles). A worker therefore never sees a partly added batch.
			numFiles += fileDescriptorsForDirectory.size();
			// The total grows as each directory is listed, so the progress total can rise during
			// the run.
			resultsWindow.setProgressMaximum(numFiles);
			/* Check to see if work should be halted. */
			if (stopRequested) 
			{ break; }
		}

		/* start from the total number of files; the worker failures are subtracted below. */
		numSuccessful = numFiles;
		
		/* Wait for the worker threads to terminate. */
		producersDone = true;
		// producersDone is set before joining. Each worker leaves once the queue is empty (or a
		// stop is requested), so the joins finish only then.
		for (Iterator i = workerThreads.iterator(); i.hasNext(); ) 
		{
			Thread t = (Thread)i.next();
			try 
			{ t.join(); }
			catch (Exception ignore) 
			{}
		}

		/* Count up the number of failures. */
		for (Iterator i = workerFailureCounts.values().iterator(); i.hasNext(); ) 
		{
			// Each worker reports one total. For example, 10 queued files with worker counts of 2
			// and 1 give numFailed 3 and numSuccessful 7.
			Integer workerFailure = (Integer)i.next();
			numFailed += workerFailure.intValue();
			numSuccessful -= workerFailure.intValue();
		}
		
		/* Check to see if the operation was halted by the user. */
		if (stopRequested) 
		{
			/* We did not finish. */
			synchronized (resultsWindow) 
			{
				resultsWindow.appendLine("** Source load extract halted by user **");
			}
		}
		else 
		{
			/* Generate the bill of materials for the extracted files. */
			if(createBomBox.isSelected()) 
			{
				// The BOM receives a copy of bomFiles and is written for the extraction root. Only
				// runs that were not stopped produce one.
				SCMBOMGenerator.createTimeBasedBOM(new LinkedList(bomFiles),
												projectName,
												genericName,
												description,
												this.localDir);
			}
			
			/* Tell the caller how it went... */
			if (numFailed > 0) 
			{
				synchronized (resultsWindow) 
				{
					resultsWindow.appendLine("** Extract complete, failed to retrieve " + numFailed + " files, " + numSuccessful + " were successful. **");

					/* Add the failed files to the output. */
					if (!failures.isEmpty()) 
					{
						resultsWindow.appendLine("\n--------------- Failure Summary ---------------");
						String key = null;
						for (Iterator i = failures.keySet().iterator(); i.hasNext(); ) 
						{
							key = (String)i.next();
							resultsWindow.appendLine("File: " + key + ": " + failures.get(key));
						}
					}
				}
				/* Don't need the failures anymore, let GC handle it. */
				failures = null;
			}
			else 
			{
				synchronized (resultsWindow) 
				{
					resultsWindow.appendLine("** Extract complete. Successfully retrieved " + numSuccessful + " files. **");
				}
			}
		}
		
		/* close the worker window */
		resultsWindow.finish();
		
		/* Mark the treecomponent for re-examination. */
		ScmTreeComponent scmTreeComponent = (ScmTreeComponent)ScmCompManager.locate(2);
		// Files were written under the local tree, so expanded nodes are re-examined to show them.
		scmTreeComponent.examineExpandedNodes();
		return numSuccessful;
	}

	/** Called from the message dialog to stop a running operation. */
	public void stopSignalled()
	{ stopRequested = true; }

	/** Recursively walk the tree structure and collect up all directories. */
	private void collectDirectories(DirectoryTree_d tree, Vector dirs) 
	{
		// Pre-order: a directory is added before its subdirectories.
		dirs.add(tree.cThisDir);
		for (int i = 0; i < tree.cSubDirs.size(); i++) 
		{
			DirectoryTree_d childDt = ((DirectoryTree_d)tree.cSubDirs.get(i));
			collectDirectories(childDt, dirs);
		}		
	}

	// inner class to handle the business of extracting a list of files for the given out path.

	private class ExtractWorker implements Runnable 
	{
		// attributes
		private Vector pendingFiles = null;
		/**
		 * ExtractWorker is one consumer thread. It removes descriptors from the shared queue,
		 * fetches the version inside the time range, writes it locally and keeps its own failure
		 * count.
		 */
		private ExtractResultsWindow results = null;
		/**
		 * Keyed by the worker itself, so each worker stores exactly one count when it exits.
		 */
		private HashMap workerResults = null;
		private int failureCount = 0;
		private String startText;
		private String endText;
		private ScmClientReservationManager reservations = null;
		
		public ExtractWorker(	Vector pendingFiles,
								ExtractResultsWindow results,
								HashMap workerResults,
								ScmClientReservationManager reservations,
								String sTime,
								String eTime)
		{
			this.pendingFiles = pendingFiles;
			this.results = results;
			this.workerResults = workerResults;
			this.reservations = reservations;
			this.startText = sTime;
			this.endText = eTime;
		}
		
		public void run() 
		{
			FileDescriptor_d desc = null;			
			ScmMainProjBar p = (ScmMainProjBar)ScmCompManager.locate(4);
			// Exit rule: stop when a stop is requested, or when the queue is empty and
			// producersDone is set. An empty queue alone only causes a wait.
			while (!stopRequested) 
			{
				// Grab the next file descriptor out of the collection.
				synchronized (pendingFiles) 
				{
					// Check to see if we're done.
					if (pendingFiles.size() == 0 && producersDone)
					{ break; }

					if (pendingFiles.size() > 0) 
					{ desc = (FileDescriptor_d)pendingFiles.remove(0); } 
					else 
					{ desc = null; }
				}
				
				// If we got nothing to process, sleep, otherwise, extract this file.
				if (desc == null) 
				{
					// Polls the queue once a second while the producer is still listing
					// directories.
					try 
					{ Thread.sleep(1000); }
					catch (Exception ignore) {}
				} 
				else { extractFile(desc, p); }
			}
			
			// Store the count of errors and exit.
			synchronized (workerResults) 
			{ workerResults.put(this, new Integer(failureCount)); }
		}
		
		public void extractFile(FileDescriptor_d desc, ScmMainProjBar p) 
		{
			String slash = File.separator;
			// thisDir is the file's current location, used until the historical version is known.
			String thisDir = SCMFileMgmt.joinDirectoryElements(desc.cDirs);
			String outFilename = localDir + slash + thisDir + slash + desc.cFile;
			String versionLabel = "";
			
			// The basic drill here is to get the file and save it locally.
			// In the event a file with the same name already exists on disk,
			// we use the file overwrite checker to determine if we should
			// silently overwrite the existing file, prompt the user if they
			// want to overwrite, or overwrite all existing files.
			

			/* Retrieve the version of the file for the time based data specified. */
			int attempt = 0;
			// Each file gets at most two attempts. An overwrite resolution of 0 uses up one
			// attempt and retries.
			while (attempt < 2)
			{
				CurrentFile_d getsource = null;
				
				try 
				{	
					getsource = project.getVersionSourceInTimeRange(desc, startText, endText); 
					
					// Null means no version of the file falls inside the range. This counts as a
					// failure and no retry is made.
					if (getsource == null)
					{
						// The message is recorded only when the debug property is set. The failure
						// is counted either way.
						if (System.getProperty(debugPropertyName) != null)
						{
							String failureMessage = "\nFailed to find a version of file " + desc.cFile + " under generic " + desc.cGen + " that matched the specified time range.";
							// remember the failure
							synchronized (failures) 
							{ failures.put(outFilename, failureMessage); }
						}
						failureCount++;
						return;
					}
						
					// check whether path/name has changed so the bom can show it
					String displayText = "";	// set this to empty so we can build on the fly
					String selectedFile = desc.cFile;
					String fileInHistory = getsource.cFileDesc.cFile;
					// The descriptor marks soft deletion as " Yes", with the leading space.
					if (desc.cSoftDeleted.equals(" Yes"))
					{ displayText += " * Soft-Deleted  <br>"; }
					if (!fileInHistory.equals(selectedFile))
					{ displayText += " * Renamed " + selectedFile + "  <br>"; }
					// The file is written where it lived at that version, not where it lives now.
					// For example, a file now at a/b/x.java but at c/y.java in history lands in
					// localDir/c/y.java.
					String histPath = SCMFileMgmt.joinDirectoryElements(getsource.cFileDesc.cDirs);
					if (!histPath.equals(thisDir))
					{ displayText += " * Moved to " + thisDir + "  " ; }

					// Store the information about this file extracted.
					versionLabel = " version " + getsource.cVersion;
					
					/* Fill the outFilename with the name and path of the file we're pulling for the given version */
					outFilename = localDir + slash + histPath + slash + fileInHistory;
									
					// Enforce that the directory exists before we write the file.
					SCMFileMgmt.mkdirs(new File(localDir + slash + histPath));
								
					// If we have a reservation, retrieve the file through the proxy or directly.
					if (getsource.cReservation != null)
					{
						// A reservation means the content is streamed separately, through the
						// proxy when one is configured, otherwise through the reservation manager.
						if (useProxy)
						{
							/* Using a proxy, pull the file through it. */
							getsource.cFileDesc.cVers = getsource.cVersion;
							// cVers, set just above, tells the proxy which version to fetch.
							proxyManager.getFile(getsource.cFileDesc, getsource.cReservation, outFilename, false);
						}
						else 
						{
							/* Using direct dispatch. */
							desc = getsource.cFileDesc;
							reservations.retrieveFileAndStore(getsource.cReservation, outFilename, desc.cFileType, desc.cCharSet, desc.cConvertEOLs, false);
						}					
					}
					else
					{	// write the file locally
						// Without a reservation, the content arrived inline in cData and is
						// written directly.
						SCMFileMgmt.writeFile(outFilename, getsource.cData, getsource.cFileDesc.cFileType, false);
					}

					// Add this file descriptor to the list for virtual BOM generation.
					if(createBomBox.isSelected())
					{ 
						// The rename, move and soft-delete notes travel to the BOM in
						// cSearchResult.
						getsource.cFileDesc.cSearchResult = displayText;
						bomFiles.add(getsource.cFileDesc); 
					}
								
				}
				catch (AlreadyExistsException e) 
				{
					// We must resolve the overwrite condition. Grab the lock and
					// determine if we should even prompt the user.
					// A resolution of 0 retries the extract and 2 stops the operation.
					int resolution = JOptionPane.CANCEL_OPTION;
					// The answer is resolved under the shared lock, so two workers cannot both
					// prompt. A stored "all" choice (3 or 4) is handed to resolveOverwrite for
					// every later collision.
					synchronized (overwriteLock) 
					{
						// Determine how to plow on.
						if (overwriteChoice == -1) 
						{
							// Haven't decided yet.
							resolution = FileOverwriteChecker.confirmOverwrite(results, outFilename, true);
							// 3 means overwrite all and 4 means skip all. The choice is stored for
							// every worker, and this file is retried (0) or skipped (1).
							if (resolution == 3) 
							{
								// User wants to overwrite all.
								overwriteChoice = resolution;
								// Change resolution so this file is extracted.
								resolution = JOptionPane.YES_OPTION;
							}
							else if (resolution == 4) 
							{
								// User wants to skip all.
								overwriteChoice = resolution;
								// Change resolution so this file is not extracted.
								resolution = JOptionPane.NO_OPTION;
							}
						}
						else if (overwriteChoice != JOptionPane.CANCEL_OPTION){
								// Ask the resolver how to plow on.
								resolution = FileOverwriteChecker.resolveOverwrite(results, outFilename, overwriteChoice);
						}
					}
					
					// If we are retrying, then continue. The
					// getFile call will retry.
					if (resolution == JOptionPane.YES_OPTION && attempt == 0)
					{ 
						// Retrying counts as an attempt, so a second collision on the same file
						// fails it instead of looping.
						attempt++;
						continue; 
					}
							
					// Something other than retry was performed.
					failureCount++;
					
					// Any other answer, including a skip, counts this file as failed.
					results.appendLine("Failed to extract: " + outFilename);
					results.appendLine(" > " + e.getMessage());

					// Check to see if we should stop.
					if (resolution == JOptionPane.CANCEL_OPTION)
					{
						// Answer 2 stops all workers, and the producer stops after its current
						// directory.
						stopRequested = true; 
					}
					return;
				}
				catch (Exception e) 
				{	synchronized (results) 
					{
						results.appendLine("Failed to extract: " + outFilename);
						results.appendLine("\t" + e.getMessage());
						// A lost connection halts the whole extraction instead of failing every
						// remaining file one by one.
						if (e instanceof InterruptedException && e.getMessage().equalsIgnoreCase("Connection failed")) 
						{ stopRequested = true; }
					}
					
					// Indicate failure for this entry.
					synchronized (failures) 
					{ failures.put(outFilename, e.getMessage()); }
					failureCount++;
					// Other errors are not retried. The file is recorded and counted as failed.
					break;
				}
				
				// Write results for the pull.
				synchronized (results) 
				{
					// This point is reached only after a successful write, since every failure
					// path above returns, breaks or continues.
					results.appendLine("Successfully extracted: " + outFilename + versionLabel);
					results.incrementProgress();
					return;
				}								
								
			}
		}
		
	}
	
	// private inner class to handle a few spinner related text action which helps the UI experience.

	private class FocusSelectAllListener implements FocusListener
	{
		/**
		 * FocusSelectAllListener selects a spinner's text on focus, so typing replaces the old
		 * value.
		 */
		public void focusGained(FocusEvent fe) 
		{
			// select the whole text when the event's source is a JFormattedTextField
			if(fe.getSource() instanceof JFormattedTextField)
			{
				final JFormattedTextField field = (JFormattedTextField)fe.getSource();
				// The selection is deferred until the field's own focus handling, which resets the
				// text and caret, has run. Otherwise that handling would undo the selection.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() 
					{
						field.selectAll();
					}	
				});
			}
		}

		public void focusLost(FocusEvent fe) 
		{
			// nothing to do when focus is lost.			
		}		
	}

	// private inner class that validates the spinner values whenever one of them changes.

	private class SpinnerChangeListener implements ChangeListener
	{
		/**
		 * SpinnerChangeListener validates the whole range after any user change to a spinner.
		 */
		public void stateChanged(final ChangeEvent arg)
		{
			// Programmatic updates set the flag. Without this check, every setValue in
			// validateAndSync would re-enter it.
			if (updatingSpinners)
			{return;}	// blow out if we are already updating
			// we have a spinner change now we gotta validate everything is cool
			if (!validateAndSync())
			{
				// The spinners have already been restored to the last valid values. The beep
				// signals the rejection.
				Toolkit.getDefaultToolkit().beep();
				return;
			} 
			if (!(arg.getSource() instanceof JSpinner))
			{return;}
			else
			{
				// make a reference to the spinner associated with this event
				final JSpinner spinner = (JSpinner)arg.getSource();
				// we got ourselves a spinner now lets set the caret position.
				if (! (spinner.getEditor() instanceof JSpinner.NumberEditor))
				{ return; }				// it's not a number editor get out
				final JFormattedTextField textField = ((JSpinner.NumberEditor)spinner.getEditor()).getTextField();
				final String text = textField.getText();
				// Deferred so the caret moves after the editor has refreshed its text with the
				// committed value.
				SwingUtilities.invokeLater(new Runnable()
				{ public void run() {textField.setCaretPosition(text.length());	}});
			}
		}
	}
	
	// simple date range check; invalid values are reset to the last valid ones.

	private boolean validateAndSync()
	{
		// assume it's valid until we say otherwise.
		boolean valid = true;
		// get the current values of the day month year and assume they are legal for now.
		int sYear = ((Integer)startYearSpinner.getValue()).intValue();
		// All twelve spinner values are read together. Three rules apply: start not before
		// rangeMinCalendar, end not after rangeMaxCalendar, and start not after end.
		int eYear = ((Integer)endYearSpinner.getValue()).intValue();
		int sMonth = ((Integer)startMonthSpinner.getValue()).intValue();
		int eMonth = ((Integer)endMonthSpinner.getValue()).intValue();
		int sDay = ((Integer)startDaySpinner.getValue()).intValue();
		int eDay = ((Integer)endDaySpinner.getValue()).intValue();
		int sHour = ((Integer)startHourSpinner.getValue()).intValue();
		int eHour = ((Integer)endHourSpinner.getValue()).intValue();
		int sMinute = ((Integer)startMinuteSpinner.getValue()).intValue();
		int eMinute = ((Integer)endMinuteSpinner.getValue()).intValue();
		int sSecond = ((Integer)startSecondSpinner.getValue()).intValue();
		int eSecond = ((Integer)endSecondSpinner.getValue()).intValue();
		// create gregorian calendars for the begin and end date so we can compare
		GregorianCalendar beginCal =  new GregorianCalendar(sYear,sMonth-1,sDay,sHour,sMinute,sSecond);
		// The calendars normalize out-of-range fields. For example, 2021/12/31 23:59:60 becomes
		// 2022/01/01 00:00:00, and that normalized date is what gets checked and written back.
		GregorianCalendar endCal =  new GregorianCalendar(eYear,eMonth-1,eDay,eHour,eMinute,eSecond);
		if (beginCal.before(rangeMinCalendar))
		{ valid = false; }							// start Date earlier than min date	
		if (endCal.after(rangeMaxCalendar))
		{ valid = false; }							// end Date later than max date
		if (beginCal.after(endCal))
		{ valid = false; }							// start Date later than end date
		// The listener is muted while all twelve spinners are rewritten, so the rewrite does not
		// validate itself.
		updatingSpinners = true;					// set up that we are resetting the spinners now.
		if (!valid)
		{
			// set everything back where it was
			startYearSpinner.setValue(new Integer(savedStartYear));
			startMonthSpinner.setValue(new Integer(savedStartMonth));
			startDaySpinner.setValue(new Integer(savedStartDay));
			startHourSpinner.setValue(new Integer(savedStartHour));
			startMinuteSpinner.setValue(new Integer(savedStartMinute));
			startSecondSpinner.setValue(new Integer(savedStartSecond));
			endYearSpinner.setValue(new Integer(savedEndYear));
			endMonthSpinner.setValue(new Integer(savedEndMonth));
			endDaySpinner.setValue(new Integer(savedEndDay));
			endHourSpinner.setValue(new Integer(savedEndHour));
			endMinuteSpinner.setValue(new Integer(savedEndMinute));
			endSecondSpinner.setValue(new Integer(savedEndSecond));		
		}
		else
		{
			// reset the spinners based on the normalized start date and end date
			int startYear = beginCal.get(Calendar.YEAR);
			int startMonth = beginCal.get(Calendar.MONTH) + 1;
			int startDay = beginCal.get(Calendar.DAY_OF_MONTH);
			int startHour = beginCal.get(Calendar.HOUR_OF_DAY);
			int startMinute = beginCal.get(Calendar.MINUTE);
			int startSecond = beginCal.get(Calendar.SECOND);
			int endYear = endCal.get(Calendar.YEAR);
			int endMonth = endCal.get(Calendar.MONTH) + 1;
			int endDay = endCal.get(Calendar.DAY_OF_MONTH);
			int endHour = endCal.get(Calendar.HOUR_OF_DAY);
			int endMinute =  endCal.get(Calendar.MINUTE);
			int endSecond = endCal.get(Calendar.SECOND);
			
			startYearSpinner.setValue(new Integer(startYear));
			startMonthSpinner.setValue(new Integer(startMonth));
			startDaySpinner.setValue(new Integer(startDay));
			startHourSpinner.setValue(new Integer(startHour));
			startMinuteSpinner.setValue(new Integer(startMinute));
			startSecondSpinner.setValue(new Integer(startSecond));
			endYearSpinner.setValue(new Integer(endYear));
			endMonthSpinner.setValue(new Integer(endMonth));
			endDaySpinner.setValue(new Integer(endDay));
			endHourSpinner.setValue(new Integer(endHour));
			endMinuteSpinner.setValue(new Integer(endMinute));
			endSecondSpinner.setValue(new Integer(endSecond));	
			// The saved values change only after a successful check. They are always the last
			// range that passed.
			savedStartYear = startYear;
			savedStartMonth = startMonth;
			savedStartDay = startDay;
			savedStartHour = startHour;
			savedStartMinute = startMinute;
			savedStartSecond = startSecond;
			savedEndYear = endYear;
			savedEndMonth = endMonth;
			savedEndDay = endDay;
			savedEndHour = endHour;
			savedEndMinute = endMinute;
			savedEndSecond = endSecond;
		}
		updatingSpinners = false;
		//return result back to caller	
		return valid;
	}
}
