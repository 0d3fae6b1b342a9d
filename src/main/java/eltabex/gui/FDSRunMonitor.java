/*
 * Runs a simulation as a child process and shows its output, its progress and its remaining time
 * in a window, and also launches results viewers. A run can be local MPI, multi-host cluster or
 * cloud upload. Each public start method sets up the window and then calls a start*Execution
 * method. That method blocks in Process.waitFor until the run exits. Afterwards it opens results,
 * unless the run was killed or gently stopped, or the "Show results" box is unchecked. Every
 * launched process is wrapped in a MonitoredProcess, which owns two stream-reader threads and a
 * shutdown hook. A static loopback ServerSocket lets a launched viewer connect back by sending its
 * comm id, and int commands then travel over that socket. Static state records which windows have
 * a live simulation and which results file already has a viewer window.
 */
package eltabex.gui;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.apache.commons.io.FilenameUtils;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.SimParams;
import eltabex.gui.actions.CloudFDSUtil;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.Win32;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.UncUtil;
import thunderheadeng.util.Win32Native;
import thunderheadeng.util.theUtil;

public class FDSRunMonitor extends guiFrame {

   private static final long serialVersionUID = 5227479430480854756L;
   /**
    * Holds the windows that have a simulation running, compared by identity; it is only touched
    * through the synchronized static methods below.
    */
   private static final Set<FDSRunMonitor> d_fdsRunningMonitors = new IdentityHashSet<>();
   /**
    * Adds the window when fdsRunning is true and removes it otherwise; runFDS and runClusterFDS
    * call it just before starting and just after the process exits.
    */
   private static synchronized void setFDSRunning(FDSRunMonitor fdsRunningMonitor, boolean fdsRunning) {  if (fdsRunning) d_fdsRunningMonitors.add(fdsRunningMonitor);
                                                                                                          else d_fdsRunningMonitors.remove(fdsRunningMonitor); }

   /**
    * True while at least one window anywhere in the application has a simulation running.
    */
   public static synchronized boolean isFDSRunning() {  return !d_fdsRunningMonitors.isEmpty(); }
   protected static synchronized boolean isFDSRunning(FDSRunMonitor fdsRunningMonitor) { return d_fdsRunningMonitors.contains(fdsRunningMonitor); }


   /**
    * Static, so it is shared by every window: killFDS sets it, and the next start*Execution to
    * finish clears it and skips the automatic results display.
    */
   private static boolean killFDS = false;

   /**
    * Local port of the loopback server that viewers connect back to, or -1 when the server socket
    * could not be created, in which case socket features are left out of viewer launches.
    */
   private final static int s_commPort;
   /**
    * Maps the absolute results-file path to the window that is monitoring its viewer. Iteration is
    * wrapped in synchronized blocks on the map itself, as synchronizedMap requires.
    */
   private final static Map<String, FDSRunMonitor> s_runningResultsMonitors = Collections.synchronizedMap(new HashMap<>());

   private JTextArea       d_textArea;
   private JScrollPane     d_textScrollPane;
   private JButton         d_kill        = new JButton(Intl.intl("Kill"));
   private JButton         d_stop        = new JButton(Intl.intl("Stop"));
   /**
    * The checkbox state is written to PREF_RUNSV on every click and read back by loadValues.
    */
   private guiCheckBox     d_cbRunResults = new guiCheckBox(Intl.intl("Show results when finished"));
   private JButton         d_bRunResults  = new JButton(Intl.intl("Show Results"));
   private JButton         d_bOpenResultsFolder  = new JButton(Intl.intl("Open Folder"));
   private JButton         d_bSaveLog  = new JButton(Intl.intl("Save Log"));

   private String	         d_progressStr = Intl.intl("Progress") + ": ";
   private String          d_timeRemStr  = Intl.intl("Time Remaining") + ": ";
   /**
    * Text of the "simulated / end" progress label, for example "1.5s / 300.0s"; FDSTextMonitor
    * rewrites it on each progress line.
    */
   private String          d_ammtProgStr;
   private guiLabel  d_progressLbl = new guiLabel(d_progressStr);
   private guiLabel  d_timeRemLbl = new guiLabel(d_timeRemStr);
   private guiLabel  d_timeElapsedLbl = new guiLabel(Intl.intl("Time Elapsed") + ": ");
   private guiLabel  d_cloudStatusLbl = new guiLabel(Intl.intl("Simulation Status: "));
   private guiLabel  d_ammtRemLbl;
   private guiLabel  d_ammtElapsedLbl;
   private guiLabel  d_ammtProgLbl;
   private HTMLLabel d_cloudStatusLinkLbl = new HTMLLabel("");

   /**
    * Iteration elsewhere synchronizes on this set, and add and remove go through the synchronized
    * wrapper, so the socket listener thread and launching threads can share it.
    */
   private Set<MonitoredProcess> d_monitoredProcesses = Collections.synchronizedSet(new HashSet<MonitoredProcess>());
   /**
    * Non-null only while a local or cluster simulation is running; it blocks a second start on the
    * same window and is the target of killFDS and gentleStop.
    */
   private Process              d_fdsProcess   = null;

   /**
    * Set once the output reports STOP or monitoring ends; it freezes the elapsed-time clock in
    * FDSTextMonitor.
    */
   private boolean		 d_endTime = false;
   /**
    * The first process monitored by this window; only its output is echoed to the text area, and
    * it is cleared when that process stops being monitored.
    */
   private MonitoredProcess  d_process = null;

   private final static String nl = System.getProperty("line.separator");

   private PyroMod d_mediator;

   /**
    * Start and end times are kept in milliseconds; with no start or stop time set they default to
    * 0 ms and 1000 ms.
    */
   private double d_startSimTime;
   private double d_endSimTime;
   private final String d_chid;
   private final File d_datafile;
   private final File d_smvFile;

   /**
    * RESULTS_PREVIEW_MODE and RESULTS_RUN_MODE mark windows that show results, so setMode disables
    * their Show Results button and showResults hides them after a clean exit. The other two modes
    * mark simulation runs.
    */
   public static final int RESULTS_PREVIEW_MODE  = 0;
   public static final int RESULTS_RUN_MODE  = 1;
   public static final int FDS_RUN_MODE = 2;
   public static final int FDS_MPI_RUN_MODE = 3;

   private int d_mode = FDS_RUN_MODE;

   /**
    * Kept as fields so configureCloudFDSActions can detach the local kill and stop handlers before
    * attaching the cloud ones.
    */
   private final ActionListener d_killAction;
   private final ActionListener d_stopAction;

   static {
      // Opens the callback server once per class load; the accept loop runs on its own thread, and
      // only if a port was obtained.
      ClientListener clientListener = new ClientListener();
      s_commPort = clientListener.getCommPort();
      if (s_commPort != -1) new Thread(clientListener).start();
   }

   public FDSRunMonitor(String title, String dataFilename)
   {
		super(title);
		d_textArea           = new JTextArea();
                d_textArea.setBackground(Color.WHITE);
		d_textScrollPane     = new JScrollPane(d_textArea);

		d_mediator    = ((EltaBex) Application.getApp()).getMediator();

      // Application-modal dialogs do not block this window, so Kill and Stop stay usable while one
      // is open.
      setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);


      // Keeps the log pinned to the bottom as text arrives, unless the user has scrolled up.
      AdjustmentListener scrollAdjust = new AdjustmentListener() {
         boolean scrolledAway = false;
         int lastView = 0;

         @Override
         public void adjustmentValueChanged(AdjustmentEvent e) {
            Adjustable adj = e.getAdjustable();
            int currView = adj.getValue() + adj.getVisibleAmount();
            // The bottom threshold leaves one unit of slack: with maximum 1000 and unit increment
            // 16 it is 984, so a view ending at 990 still counts as at the bottom.
            int bottView = adj.getMaximum() - adj.getUnitIncrement();

            // The view end only drops when the user scrolls up. Appending text raises the maximum
            // but leaves the view end unchanged, so new text keeps auto-scrolling until the user
            // moves away.
            if (currView < lastView) scrolledAway = true;
            if (currView >= bottView || !scrolledAway) {
               // Deferred so the value is not changed from inside the adjustment callback that
               // reported it.
               SwingUtilities.invokeLater(() -> adj.setValue(adj.getMaximum()));
               scrolledAway = false;
            }
            lastView = currView;
         }
      };
      d_textScrollPane.getVerticalScrollBar().addAdjustmentListener(scrollAdjust);

		d_startSimTime = 0.0;
		d_endSimTime   = 1000.0;
      UnitDouble currentStartTime = d_mediator.getSimParams().getTime().getStartTime();
      UnitDouble currentStopTime  = d_mediator.getSimParams().getTime().getStopTime();
      // Times are turned into milliseconds, so a stop time of 300 s becomes 300000.0 and the
      // progress label starts as "0.0s / 300.0s".
      if (currentStartTime != null)
			d_startSimTime = currentStartTime.getValue(SI.SECOND) * 1000.0;
		if (currentStopTime != null)
			d_endSimTime = currentStopTime.getValue(SI.SECOND) * 1000.0;

		d_ammtProgStr = "0.0s / " + d_endSimTime/1000.0 + "s";
      d_ammtRemLbl    = new guiLabel("");
		d_ammtElapsedLbl = new guiLabel("0:00:00");
		d_ammtProgLbl   = new guiLabel(d_ammtProgStr);

	   ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("run16.png");
      setIconImage(ico.getImage());

		Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());

		// Locally the kill button sends an interrupt to the process, and the stop button asks for
		// a stop through the stop file.
		d_killAction =  evt -> killFDS();
      d_stopAction = evt -> gentleStop();

      d_kill.addActionListener(d_killAction);
      d_stop.addActionListener(d_stopAction);

		// Both buttons stay disabled until runFDS or runClusterFDS has a live process, or a cloud
		// run has started.
		d_kill.setEnabled(false);
		d_stop.setEnabled(false);
      d_textArea.setEditable(false);
      d_textScrollPane.setAutoscrolls(true);
      d_cbRunResults.addActionListener(evt -> PyroPrefs.set(PyroPrefs.PREF_RUNSV, d_cbRunResults.isSelected(), true));

      d_datafile = new File(dataFilename);
      // For "room.fds" the chid is "room" and the results file is "room.smv" in the same folder;
      // getStopFile uses the same chid.
      d_chid = FilenameUtils.removeExtension(d_datafile.getName());
      File svfile = new File(d_datafile.getParent(), d_chid + ".smv");
      d_smvFile = svfile;

      d_bRunResults.addActionListener(evt -> {
         // Runs on a new thread because showResults waits for the viewer process to exit.
         Thread t = new Thread(this::showResults);
         t.start();
      });
      d_bOpenResultsFolder.addActionListener(evt -> {
         try {
            Win32.openExplorerToFolder(d_datafile.getParentFile());
         } catch (Exception e) {
            guiUtil.showError(this, Intl.intl("Error in Open Folder"), Intl.intl("Operation Aborted"), e);
            e.printStackTrace();
         }
      });
      d_bSaveLog.addActionListener(evt -> saveLog());

      setSize(500, 500);
      setResizable(true);

      int row = 0;
      // The header and log span all six columns and the log takes all spare space. Below them come
      // label/value pairs in columns 0 and 1, then the checkbox and then the buttons.
      GridBagUtil.add(mainPanel, new FlashyHeader(), 0, row++, 6, 1, 12, 12, 0, 12, 0, 1, 0);
      GridBagUtil.add(mainPanel, d_textScrollPane, 0, row++, 6, 1, 12, 12, 0, 12,
                     GridBagConstraints.BOTH, 1, 1, GridBagConstraints.CENTER);

      GridBagUtil.add(mainPanel, d_progressLbl, 0, row, 1, 1, 12, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_ammtProgLbl, 1, row++, 1, 1, 12, 6, 0, 12,
                      GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_timeElapsedLbl, 0, row, 1, 1, 6, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_ammtElapsedLbl, 1, row++, 1, 1, 6, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_timeRemLbl, 0, row, 1, 1, 6, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_ammtRemLbl, 1, row++, 1, 1, 6, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_cloudStatusLbl, 0, row, 1, 1, 6, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_cloudStatusLinkLbl, 1, row++, 1, 1, 6, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(mainPanel, d_cbRunResults, 0, row++, 6, 1, 12, 0, 0, 0, 0, 0, 0,
                      GridBagConstraints.CENTER);

      // The cloud status row stays hidden until configureCloudFDSRun reveals it and hides the
      // local progress rows.
      d_cloudStatusLbl.setVisible(false);
      d_cloudStatusLinkLbl.setVisible(false);
      guiPanel buttonPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
      buttonPanel.add(d_kill);
      buttonPanel.add(d_stop);
      buttonPanel.add(d_bRunResults);
      buttonPanel.add(d_bOpenResultsFolder);
      buttonPanel.add(d_bSaveLog);
      GridBagUtil.add(mainPanel, buttonPanel, 0, row++, 6, 1, 12, 0, 12, 0, 0, 0, 0, GridBagConstraints.CENTER);

   }

   private void setMode(int mode){

      d_mode = mode;

      // A window that is itself showing results does not offer to launch results again.
      if (d_mode == RESULTS_PREVIEW_MODE || d_mode == RESULTS_RUN_MODE)
         d_bRunResults.setEnabled(false);
   }

   /**
    * Uses the Results viewer on this window's .smv file; launch errors are shown in dialogs, not
    * thrown.
    */
   private void showResults() { showResults(ResultsApp.RESULTS, this, d_smvFile); }

   /**
    * Shows a dialog for a missing or invalid viewer executable and a general error dialog for any
    * other failure, so callers never see an exception.
    */
   public static void showResults(ResultsApp app, FDSRunMonitor monitor, File resultsFile) {
      try {
         FDSRunMonitor.showResults(app, resultsFile, monitor);
      } catch (FileNotFoundException e) {
         JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                                       Intl.intl("The location specified for the Results executable is invalid.\n" +
                                                 "Please specify a valid file by going to \"File->Preferences.\""),
                                       Intl.intl("Invalid Results Executable Specified"),
                                                 JOptionPane.ERROR_MESSAGE);
      } catch (Throwable t) {
         guiUtil.showError(Application.getApp().getActiveFrame(),
               Intl.intl("Error While Showing Results"), Intl.intl("An error ocurred while attempting to show the results."), t);
      }
   }

   /**
    * @param app results viewer to launch
    * @return exit value of process
    */
   private static int showResults(ResultsApp app, File resultsFile, FDSRunMonitor existingMonitor) throws FileNotFoundException, Exception {
      // Returns -1 with nothing launched when no viewer path is configured.
      String resultsExePath = app.getExePath();
      if (resultsExePath == null) return -1;

      String smvPath = resultsFile.getAbsolutePath();
      final String key = smvPath;

      FDSRunMonitor runner;
      MonitoredProcess process;
      // Holding the map lock covers the duplicate check, the launch and the registration, so two
      // requests for the same file cannot both start a viewer. The wait for exit happens after the
      // lock is released.
      synchronized (s_runningResultsMonitors) {
         // When a Results viewer is already registered for this file, no new process is started.
         // If it has a socket, its window comes forward and a REFRESH command is sent; either way
         // the method returns 0.
         if (app == ResultsApp.RESULTS && s_runningResultsMonitors.containsKey(key)) {
            FDSRunMonitor monitor = s_runningResultsMonitors.get(key);
            MonitoredProcess mp = null;
            synchronized(monitor.d_monitoredProcesses) {
               for (MonitoredProcess proc : monitor.d_monitoredProcesses) {
                  if (proc.isConnected()) {
                     mp = proc;
                     break;
                  }
               }
            }
            if (mp != null) {
               EventQueue.invokeLater(() -> monitor.toFront());
               mp.allowSetForegroundWindow();
               mp.run(ClientCommand.REFRESH);
            }
            return 0;
         }

         // If a window is passed in, it is reused. Otherwise a new results-mode window titled
         // after the file is created and shown.
         if (existingMonitor != null) { runner = existingMonitor; }
         else {
            runner = new FDSRunMonitor(Intl.intl("Results") + " - " + resultsFile.getName(), resultsFile.getAbsolutePath());
            runner.setMode(RESULTS_RUN_MODE);
            runner.loadValues();
            runner.setVisible(true);
            runner.setLocationRelativeTo(runner.getParentFrame());
         }

         // Unless the unc_disable property is set, the path is turned into a local one, but only
         // if that local file exists; any failure keeps the original path.
         if (System.getProperty("unc_disable") == null) {
            try {
               String smvFilenameLocal = UncUtil.convertToLocal(smvPath);
               File   fSmvFilenameLocal = new File(smvFilenameLocal);
               if (fSmvFilenameLocal.isFile()) smvPath = smvFilenameLocal;
               else {
                  System.err.printf("Error converting SMV filename: %s -> %s%n", smvPath, smvFilenameLocal);
                  System.err.printf("Error converting SMV filename: Using original filename.%n");
               }
            } catch (Throwable t) { t.printStackTrace(); }
         }

         String resultsLoc = app.getExePath();
         if (resultsLoc == null) throw new FileNotFoundException();

         // A configured path that does not exist raises FileNotFoundException, which the public
         // wrapper turns into the invalid-executable dialog.
         if(!new File(resultsLoc).exists())
            throw new FileNotFoundException(resultsLoc);

         File tempFile = new File(smvPath);
         // The random id is passed to the viewer and stored on the MonitoredProcess, so an
         // incoming socket can be matched to this launch.
         int commId = newCommId();
         boolean isResults = app == ResultsApp.RESULTS;
         // The file is sent over the socket instead of the command line only when the viewer is
         // Results, a callback port exists and the RESULTS_OPEN_THROUGH_SOCKET preference is on.
         boolean openThroughSocket = isResults && s_commPort != -1 && PyroPrefs.getBoolean(PyroPrefs.RESULTS_OPEN_THROUGH_SOCKET);
         
         List<String> args = new ArrayList<>();
         args.add(resultsLoc);
         // ResultsApp.SMOKEVIEW gets only the file path. Results gets a debug flag, the locale,
         // the main window's bounds and the callback details.
         if (!isResults) {
            args.add(smvPath);
         } else {
            if (Application.isVerbose())   args.add("-debug");
            if (!openThroughSocket) {
               args.add("-r");
               args.add(smvPath);
            }
            args.add("-locale");
            args.add(Locale.getDefault().toString());
            JFrame mainFrame = EltaBex.getApp().getMainFrame();
            Point loc = mainFrame.getLocationOnScreen();
            Dimension size;
            // A maximized main window sends Integer.MAX_VALUE for both width and height, instead
            // of its actual size.
            if ((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH)
               size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
            else
               size = mainFrame.getSize();
            args.add("-x");
            args.add(Integer.toString(loc.x));
            args.add("-y");
            args.add(Integer.toString(loc.y));
            args.add("-w");
            args.add(Integer.toString(size.width));
            args.add("-h");
            args.add(Integer.toString(size.height));
            if (s_commPort != -1) {
               args.add("-commport");
               args.add(Integer.toString(s_commPort));
               args.add("-commid");
               args.add(Integer.toString(commId));
            }
         }
         // A null environment makes the child inherit this process's environment; the working
         // directory is the results file's folder.
         Process p =  Runtime.getRuntime().exec(theUtil.toArray(args, String.class), null, tempFile.getParentFile());

         // TextMonitor only forwards lines, so no progress parsing is done for viewer output.
         process = runner.monitorProcess(p, commId, app.name, resultsLoc, TextMonitor.class);

         if (app == ResultsApp.RESULTS) {
            if (openThroughSocket) {
               // If the viewer has already connected, the callback runs at once; otherwise it runs
               // later on the listener thread when connect succeeds.
               process.onConnect(proc -> {
                  proc.allowSetForegroundWindow();
                  proc.openFile(tempFile, runner.d_mode == RESULTS_PREVIEW_MODE);
               });
            }
            // Registered only after launch, so a second request for the same file takes the early
            // path above.
            s_runningResultsMonitors.put(key, runner);
         }
      }

      try {
         // Blocks until the viewer exits, then stops its readers and closes its socket and hook.
         int exitCode = process.d_process.waitFor();
         runner.stopMonitoring(process);
         // A results window is hidden only after a clean exit, which leaves any error output
         // visible.
         if ((runner.d_mode == RESULTS_PREVIEW_MODE || runner.d_mode == RESULTS_RUN_MODE) && exitCode == 0)
            runner.setVisible(false);
         return exitCode;
      } finally {
         // The map entry is removed even if waiting is interrupted, so a later request can launch
         // a new viewer.
         if (app == ResultsApp.RESULTS) {
            s_runningResultsMonitors.remove(key);
            System.out.println("done showing results");
         }
      }
   }
   
   /**
    * The two launchable viewers; name is used as the process label passed to monitorProcess.
    */
   public static enum ResultsApp {
      SMOKEVIEW("Smokeview"), RESULTS("Results");
      
      public final String name;
      ResultsApp(String name) {
         this.name = name;
      }
      
      /**
       * The path comes from the preferences, and it may be null when none is configured.
       */
      public String getExePath() {
         switch (this) {
         case SMOKEVIEW:
            return PyroPrefs.getSmokeviewLocation();
         case RESULTS:
            return PyroPrefs.getResultsLocation();
         default:
            assert false;
            return null;
         }
      }
   }


   /**
    * Runs one single-process simulation in preview mode; loadValues forces results on, so the
    * viewer opens when a clean run finishes.
    */
   public void previewResults(SimParams.OpenMp omp)
   {
      setMode(FDSRunMonitor.RESULTS_PREVIEW_MODE);
      loadValues();
      setVisible(true);
      setLocationRelativeTo(getParentFrame());
      OpenMpOptions ompOpts = new OpenMpOptions(omp.getOmpNumThreadsFlag(), omp.getOmpNumThreads(),
                                                omp.getOmpStacksizeFlag(), omp.getOmpStacksize());
      startFDSExecution(d_datafile.getAbsolutePath(), 1, GridProcessUtil.PROC_COUNT.ONE_PROC, ompOpts);
   }

   @Deprecated
   public void startFDS(FDSRunMonitor.OpenMpOptions omp)
   {
      // Does nothing if this window already has a simulation running.
      if (d_fdsProcess != null) return;

      setMode(FDS_RUN_MODE);
      loadValues();
      setVisible(true);
      setLocationRelativeTo(getParentFrame());
      startFDSExecution(d_datafile.getAbsolutePath(), 1, GridProcessUtil.PROC_COUNT.ONE_PROC, omp);
   }

   private Component getParentFrame() {
      return Application.getApp() != null ? Application.getApp().getMainFrame() : null;
   }

   /**
    * MPI variant: the process count is derived from the mesh count and allocation rule inside
    * runFDS.
    */
   public void startFDSmpi(int numEnabledMeshes, GridProcessUtil.PROC_COUNT processAllocRule, FDSRunMonitor.OpenMpOptions omp)
   {
      if (d_fdsProcess != null) return;

      setMode(FDS_MPI_RUN_MODE);
      ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("runparallel16.png");
      setIconImage(ico.getImage());

      loadValues();
      setVisible(true);
      setLocationRelativeTo(getParentFrame());
      String fdsInputFile = d_datafile.getAbsolutePath();
      startFDSExecution(fdsInputFile, numEnabledMeshes, processAllocRule, omp);
    }

   /**
    * The mode is not set, so it stays at its FDS_RUN_MODE default; the host map decides how many
    * processes run on each host.
    */
   public void startClusterFDS(Map<String, Integer> hostMap, int numGrids, File simulatorExe, FDSRunMonitor.OpenMpOptions omp)
   {
      if (d_fdsProcess != null) return;
      ImageIcon ico = PyroGuiUtil.loadEltaBexIcon("runcluster.png");
      setIconImage(ico.getImage());

      loadValues();
      setVisible(true);
      setLocationRelativeTo(getParentFrame());

      startClusterFDSExecution(hostMap, d_datafile.getAbsolutePath(), simulatorExe, omp);
    }

   /**
    * No loadValues call, since configureCloudFDSRun hides the results checkbox and button anyway.
    */
   public void startCloudFDS(CloudFDSDlg.CFD_FEA_Params params, FDSRenderer.Filenames filenames, File outFile2)
   {
      setVisible(true);
      setLocationRelativeTo(getParentFrame());
      configureCloudFDSRun();
      startCloudFDSExecution(params, filenames, outFile2);
   }

   /**
    * Logo on the left spanning five rows; glue in rows 0 and 4 takes vertical space, centring the
    * three text rows beside it.
    */
   private class FlashyHeader extends JPanel
   {
		private static final long serialVersionUID = -4104573031898867922L;

		public FlashyHeader() {
         super(new GridBagLayout());

         ImageIcon fdsLogo = new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/fds_dlg_logo.gif"));
         JLabel logo = new JLabel(fdsLogo);
         logo.setBorder(BorderFactory.createRaisedBevelBorder());

         guiLabel header = new guiLabel("<html><b>Fire Dynamics Simulator (FDS)</b>");
         guiLabel middle  = new guiLabel("NIST Engineering Laboratory");
         guiLabel under  = new guiLabel("National Institute of Standards and Technology (NIST)");

         GridBagUtil.add(this, logo, 0, 0, 1, 5, 0, 0, 0, 0);
         GridBagUtil.add(this, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0,
                         GridBagConstraints.VERTICAL, 0, 1);
         GridBagUtil.add(this, header, 1, 1, 1, 1, 0, 12, 0,  0);
         GridBagUtil.add(this, middle , 1, 2, 1, 1, 0, 12, 0,  0);
         GridBagUtil.add(this, under , 1, 3, 1, 1, 0, 12, 0,  0);
         GridBagUtil.add(this, Box.createGlue(), 1, 4, 1, 1, 0, 0, 0, 0,
                         GridBagConstraints.VERTICAL, 0, 1);
      }
   }

   /**
    * Ties a child process to its two output readers, its shutdown hook and an optional socket back
    * to a viewer; every socket method is synchronized, so commands do not interleave.
    */
   private static class MonitoredProcess {

      public final Process d_process;
      /**
       * Registered as a shutdown hook so the run is interrupted if the application exits; close
       * unregisters it.
       */
      public final Thread destroyer;
      public final TextMonitor d_outputMonitor;
      public final TextMonitor d_errorMonitor;
      public final int commId;
      public Socket resultsSocket;
      public DataOutputStream out;
      public DataInputStream in;
      /**
       * Callbacks queued before a socket exists; connect runs and clears them, and onConnect runs
       * new ones at once once connected.
       */
      public List<Consumer<MonitoredProcess>> onConnect;
      public MonitoredProcess(Process p, int commId, TextMonitor outputMonitor, TextMonitor errorMonitor, Thread destroyer) {
         this.d_process = p;
         this.d_outputMonitor = outputMonitor;
         this.d_errorMonitor = errorMonitor;
         this.commId = commId;
         this.destroyer = destroyer;
         this.onConnect = new ArrayList<>();
         Runtime.getRuntime().addShutdownHook(destroyer);
      }
      public synchronized boolean isConnected() { return resultsSocket != null; }
      public synchronized void onConnect(Consumer<MonitoredProcess> func) {
         if (resultsSocket != null) func.accept(this);
         else onConnect.add(func);
      }
      public synchronized boolean connect(Socket resultsSocket) {
         // A process accepts only its first socket; later ones get false.
         if (this.resultsSocket != null) return false;
         try {
            this.out = new DataOutputStream(
                  new BufferedOutputStream(resultsSocket.getOutputStream()));
            this.in = new DataInputStream(resultsSocket.getInputStream());
            this.resultsSocket = resultsSocket;
            // Callbacks run while holding this object's lock, so they may call run, openFile or
            // call directly.
            for (Consumer<MonitoredProcess> proc : onConnect)
               proc.accept(this);
            this.onConnect.clear();
            return true;
         } catch (IOException e) {
            e.printStackTrace();
            this.out = null;
            this.in = null;
            return false;
         }
      }
      public synchronized void close() {
         // Only a hook that has not started can be removed; during shutdown the hook is already
         // running and removeShutdownHook would throw.
         if (destroyer.getState() == Thread.State.NEW)
            Runtime.getRuntime().removeShutdownHook(destroyer);

         if (this.d_errorMonitor != null)
            this.d_errorMonitor.stopMonitoring();

         if (this.d_outputMonitor != null)
            this.d_outputMonitor.stopMonitoring();

         if (resultsSocket != null) {
            try {
               resultsSocket.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
            this.resultsSocket = null;
            this.out = null;
            this.in = null;
         }
      }
      /**
       * Fire-and-forget: writes the command id and flushes without waiting for a reply; a no-op
       * when not connected.
       */
      public synchronized void run(ClientCommand method) {
         if (resultsSocket == null) return;
         try {
            out.writeInt(method.id);
            out.flush();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      /**
       * Writes the command id and then the path with writeUTF. It sends PREVIEW_RESULTS for a
       * preview and LOAD_RESULTS otherwise, and does nothing if the file is missing.
       */
      public synchronized void openFile (File file, boolean preview) {
         if (resultsSocket == null) return;
         if (!file.exists()) return;
         try {
            ClientCommand command = preview ? 
                  ClientCommand.PREVIEW_RESULTS : ClientCommand.LOAD_RESULTS;
            out.writeInt(command.id);
            out.writeUTF(file.getPath());
            out.flush();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      /**
       * Sends a command and blocks for one int reply; returns null when not connected or on any
       * I/O error.
       */
      public synchronized Integer call(ClientCommand method) {
         if (resultsSocket == null) return null;
         try {
            out.writeInt(method.id);
            out.flush();
            return in.readInt();
         } catch (IOException e) {
            return null;
         }
      }
      /**
       * Asks the viewer for its pid and passes it to Win32Native.allowSetForegroundWindow; a null
       * reply skips the call.
       */
      public void allowSetForegroundWindow() {
         Integer pid = call(ClientCommand.GET_PID);
         if (pid != null)
            Win32Native.allowSetForegroundWindow(pid);
      }
   }

   /**
    * The chosen folder is saved as the next default open directory; any write failure gives a
    * generic error dialog.
    */
   public void saveLog() {
      guiJFXFileChooser chooser = new guiJFXFileChooser("log.txt",
                                                  PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                                                  null,
                                                  false, false, true,
                                                  FileFilters.EXT_FILTER_TEXT);
      File f = chooser.showSaveDialog();
      if (f == null) return;
      PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
      try {
         PrintWriter v_writer = new PrintWriter(new FileOutputStream(f));
         v_writer.print(d_textArea.getText());
         v_writer.close();
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this,
                                        Intl.intl("An unknown error occurred trying to write the file."),
                                        Intl.intl("Error Writing File"),
                                        JOptionPane.ERROR_MESSAGE);
      }
   }

		@Override
		public boolean close() {
			// Only asks when this window has a live simulation; declining keeps the window open
			// and the run alive.
			if (FDSRunMonitor.isFDSRunning(this)) {
				String msg = Intl.intl("Close and terminate FDS simulation?");
				String title = Intl.intl("Simulation in Progress");
            int options = JOptionPane.YES_NO_OPTION;
            int ret = JOptionPane.showConfirmDialog(this, msg, title, options);
				if (ret != JOptionPane.YES_OPTION) return false;
				killFDS();
			}
			return super.close();
		}

		public void loadValues() {
      // Preview always shows results; other modes restore the last saved checkbox choice.
      if (d_mode == RESULTS_PREVIEW_MODE) {
         d_cbRunResults.setSelected(true); // always run when previewing results
         return;
      }
      boolean runSV = PyroPrefs.getBoolean(PyroPrefs.PREF_RUNSV);
      d_cbRunResults.setSelected(runSV);
	}

	private void startFDSExecution(String dataFilename, int numEnabledMeshes, GridProcessUtil.PROC_COUNT processAllocRule, FDSRunMonitor.OpenMpOptions omp)
	{
      // A stop file left by an earlier run is deleted first, because one that still exists after
      // the run is read as a gentle stop.
      File stop = getStopFile();
      if (stop.exists())
         stop.delete();
      
		int exitCode = runFDS(dataFilename, numEnabledMeshes, processAllocRule, omp);
		System.out.println("FDS Exit Code: " + exitCode);

		// A kill request clears the shared flag and skips results. Otherwise results open only for
		// exit code 0, with no stop file, and with the box checked.
		if (killFDS) {
			killFDS = false;
		} else if (!getStopFile().exists() && exitCode == 0 && d_cbRunResults.isSelected()) {
				showResults();
		}
	}

	private void startClusterFDSExecution(Map<String, Integer> hostMap, String dataFilename,
			File simulatorExe, FDSRunMonitor.OpenMpOptions omp){
      File stop = getStopFile();
      if (stop.exists())
         stop.delete();

		// Follows the same post-run rules as startFDSExecution: a kill clears the flag, and
		// results need a clean exit, no stop file and the box checked.
		int exitCode = runClusterFDS(hostMap, dataFilename, simulatorExe, omp);
		System.out.println("FDS Exit Code: " + exitCode);

		if (killFDS) {
			killFDS = false;
		}else if (!getStopFile().exists() && exitCode == 0 && d_cbRunResults.isSelected()) {
				showResults();
		}
	}

   private void startCloudFDSExecution(CloudFDSDlg.CFD_FEA_Params params, FDSRenderer.Filenames filenames, File outFile)
   {
      // The input file, the floors file and the geometry file are uploaded in that order. The
      // first failure sets the status to failed, logs it, shows the error and returns before the
      // simulation is started.
      String folderName = CloudFDSUtil.getFolderName(outFile);
      try {
         setCloudFDSStatus(Intl.intl("Starting..."));
         println(Intl.intl("Uploading FDS input file"));
         String uploadFolder = CloudFDSUtil.getUploadLocation(outFile, folderName, params);
         CloudFDSUtil.uploadFile(uploadFolder, outFile);
      } catch (Exception e) {
         String message = Intl.intl("FDS input file failed to upload");
         setCloudFDSStatus(Intl.intl("Failed..."));
         println(message);
         JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), message, JOptionPane.ERROR_MESSAGE);
         return;
      }

      try {
         println(Intl.intl("Uploading EltaBex Floor file"));
         File pyroFloors = new File(filenames.dir, filenames.floors);
         String uploadFolder = CloudFDSUtil.getUploadLocation(pyroFloors, folderName, params);
         CloudFDSUtil.uploadFile(uploadFolder, pyroFloors);
      } catch (Exception e) {
         String message = Intl.intl("EltaBex Floors failed to upload");
         setCloudFDSStatus(Intl.intl("Failed..."));
         println(message);
         JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), message, JOptionPane.ERROR_MESSAGE);
         return;
      }

      try {
         println(Intl.intl("Uploading EltaBex Geometry file"));
         File pyroGeom = new File(filenames.dir, filenames.geom);
         String uploadFolder = CloudFDSUtil.getUploadLocation(pyroGeom, folderName, params);
         CloudFDSUtil.uploadFile(uploadFolder, pyroGeom);
      } catch (Exception e) {
         String message = Intl.intl("EltaBex Geometry failed to upload");
         setCloudFDSStatus(Intl.intl("Failed..."));
         println(message);
         JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), message, JOptionPane.ERROR_MESSAGE);
         return;
      }
      
      try {
         println(Intl.intl("Starting service"));
         int id = CloudFDSUtil.startSim(folderName, params);
         // The link is built from the provider base URI and the returned simulation id, and it is
         // shown as an HTML anchor in the status row.
         String simulationLink = String.format(CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA.URI + "/en/simulation/view/%1$d", id);
         println(String.format(Intl.intl("Simulation %1$d started, for simulation status visit:\n" + 
                    simulationLink + "\nSimulation will continue after closing this window or EltaBex."), id));
         setCloudFDSStatus(String.format("<a href=%1$s>%1$s</a>", simulationLink));
         // From here the buttons control the remote run: Kill calls stopSim with true and Stop
         // with false.
         configureCloudFDSActions(f -> CloudFDSUtil.stopSim(params, id, true),
               f -> CloudFDSUtil.stopSim(params, id, false));
                  
      } catch (Exception e) {
         String message = Intl.intl("Simulation failed to start");
         setCloudFDSStatus(Intl.intl("Failed..."));
         println(message);
         JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), message, JOptionPane.ERROR_MESSAGE);
      }
   
   }

	/**
	 * Runs FDS - display output in a dialog
	 *
    * @return exit value of process
    */
	private int runFDS(String dataFilename, int numEnabledMeshes, GridProcessUtil.PROC_COUNT processAllocRule, FDSRunMonitor.OpenMpOptions omp)
	{
		/*
		 * Configure parameters
		 */
		String fdsLocation    = PyroPrefs.getFDSLocation();
		String runfdsLocation = PyroPrefs.getRunFDSLocation();
		String mpiexecLocation= PyroPrefs.getMPIExecLocation();
		File fdsExeFile       = new File(fdsLocation);
		// The OpenMP executable is looked for beside the main executable; if it is missing, the
		// main executable is used for threaded runs as well.
		File fdsOpenMPExeFile = new File(String.format("%s\\fds_openmp.exe", fdsExeFile.getParent()));

		if (!fdsOpenMPExeFile.exists())
			fdsOpenMPExeFile = fdsExeFile;

		// The launcher and mpiexec are checked in order after the executable; each missing file
		// gives its own dialog and the method returns -1.
		if (!fdsExeFile.exists()) {
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					Intl.intl("The location for FDS has not yet been specified.  Please do so by") + nl +
					Intl.intl("going to \"File->Preferences.\""),
					Intl.intl("Invalid FDS_MPI File Specified"),
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}

		File runfdsFile  = new File(runfdsLocation);
		if (!runfdsFile.exists()) {
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					              Intl.intl("Cannot find program launcher (runfds.exe)."),
					              Intl.intl("Error Launching FDS"),
					              JOptionPane.ERROR_MESSAGE);
			return -1;
		}

		File mpiexecFile = new File(mpiexecLocation);
		if (!mpiexecFile.exists()) {
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					              Intl.intl("Cannot find program launcher (mpiexec.exe)."),
					              Intl.intl("Error Launching FDS"),
					              JOptionPane.ERROR_MESSAGE);
			return -1;
		}

		// PATH is built from the launcher, mpiexec and executable folders plus the Windows
		// directory and its system32 folder, and it replaces the inherited PATH.
		String envPath = MpiUtil.buildEnvPath("", runfdsFile.getParent(), mpiexecFile.getParent(), fdsExeFile.getParent(),
		                                              System.getenv("WINDIR"), System.getenv("WINDIR") + "\\system32");


		File inputFileObj = new File(dataFilename);
		File workingDir = inputFileObj.getParentFile();

		int numProcs = MpiUtil.getNumProcs(processAllocRule, numEnabledMeshes);
		int numThreads = MpiUtil.getNumOpenMPThreads(omp);

		String fdsExeArg;
		// If the launcher sits beside the executable, only its name is passed; otherwise the full
		// path is. One thread picks the plain executable and more threads pick the OpenMP one.
		if (theUtil.equal(runfdsFile.getParent(), fdsExeFile.getParent()))
			fdsExeArg = numThreads == 1 ? fdsExeFile.getName() : fdsOpenMPExeFile.getName();
		else
			fdsExeArg = numThreads == 1 ? fdsExeFile.getPath() : fdsOpenMPExeFile.getPath();

		// For example: runfds, mpiexec, -localonly, -n, 4, the executable, room.fds. The input
		// file is given by name only, because the working directory is its folder.
		List<String> argsList = Arrays.asList(runfdsFile.getPath(), mpiexecFile.getName(), "-localonly", "-n", Integer.toString(numProcs),
				                  fdsExeArg, inputFileObj.getName()
				                 );

		// Closing the window during setup cancels the launch.
		if (!isVisible()) {
			System.out.println("launch aborted, run monitor dialog closed");
			return -1;
		}

		try {
			System.out.println();
			FDSRunMonitor.setFDSRunning(this, true);

			ProcessBuilder pBuilder = new ProcessBuilder(argsList);
			// The inherited MPI variables are removed, the run's MPI and OpenMP variables are
			// added, and PATH is set last so nothing overrides it.
			MpiUtil.scrubEnvMpi(pBuilder.environment());
			pBuilder.directory(workingDir);
			pBuilder.environment().putAll(MpiUtil.getMpiEnvEx(omp));
			pBuilder.environment().put("PATH", envPath);

			println("ENV:  " + pBuilder.environment());
			println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
			println("WDIR: " + pBuilder.directory());
			System.out.println("ENV:  " + pBuilder.environment());
			System.out.println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
			System.out.println("WDIR: " + pBuilder.directory());

			Process p = pBuilder.start();
			// Readers start before the process is stored and the buttons are enabled, so output is
			// captured from the first line.
			MonitoredProcess mp = monitorProcess(p, newCommId(), "FDS", fdsLocation, FDSTextMonitor.class);
			d_fdsProcess = p;

			d_kill.setEnabled(true);
			d_stop.setEnabled(true);

			// Blocks the calling thread until the run exits, however it ends: normally, killed or
			// stopped.
			int code = p.waitFor();

			d_kill.setEnabled(false);
			d_stop.setEnabled(false);

			// Cleared before stopMonitoring, so a close request made after exit no longer asks for
			// confirmation.
			FDSRunMonitor.setFDSRunning(this, false);
			stopMonitoring(mp);
			d_fdsProcess = null;

			return code;
		} catch (Exception e) {
         e.printStackTrace();
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					                 Intl.intl("An unknown error ocurred while attempting to run FDS."),
					                 Intl.intl("Error While Executing FDS"),
					                 JOptionPane.ERROR_MESSAGE);
			return -1;
		}
	}

	private int runClusterFDS(Map<String, Integer> hostMap, String dataFilename,
					File simulatorExe, FDSRunMonitor.OpenMpOptions omp)
	{
		// The cluster_mpiexec system property overrides the preferred mpiexec location.
		File mpiexecLocation = new File(PyroPrefs.getMPIExecLocation());
		if (System.getProperties().containsKey("cluster_mpiexec"))
			mpiexecLocation = new File(System.getProperty("cluster_mpiexec"));
		File runfdsFile  = new File(PyroPrefs.getRunFDSLocation());

		//verify that  file exists
		if(simulatorExe == null) {
			// The checks run in order: executable set, MPI service ready, credentials accepted,
			// executable exists, mpiexec exists; each failure returns -1.
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					Intl.intl("The location for FDS has not yet been specified.  Please do so by") + nl +
					Intl.intl("going to \"File->Preferences.\""),
					Intl.intl("Invalid FDS File Specified"),
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}

		//test hydra_service running
		System.out.println("testing hydra service...");
		int hydraRunning = MpiUtil.testHydraServiceReady(this, mpiexecLocation);
		if (hydraRunning != 0)
			return -1;
		System.out.println("hydra service ready");

		//test credentials
		System.out.println("testing mpi credentials...");
		if (!MpiUtil.mpiAuth(this, mpiexecLocation)) {
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
              Intl.intl("Cluster FDS was unable to start processes on this computer."),
              Intl.intl("MPI Error"),
              JOptionPane.ERROR_MESSAGE);
		return -1;
		}
		System.out.println("credentials verified");

		if(!simulatorExe.exists()) {
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					Intl.intl("The location for FDS_MPI has not yet been specified.  Please do so by") + nl +
					Intl.intl("going to \"File->Preferences.\""),
					Intl.intl("Invalid FDS_MPI File Specified"),
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}

		if(!mpiexecLocation.exists()){
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
              Intl.intl("Cannot find program launcher (mpiexec.exe)."),
              Intl.intl("Error Launching FDS"),
              JOptionPane.ERROR_MESSAGE);
			return -1;
		}

		//create directory to start in
		String uncWorkingFolder = d_datafile.getParent();

		// The working folder is turned into UNC form so remote hosts can reach it, unless
		// unc_disable is set; a failed conversion aborts the launch.
		if (System.getProperty("unc_disable") == null) {
			try {
				uncWorkingFolder = UncUtil.convertToUnc(uncWorkingFolder);
			} catch (Throwable t) {
				t.printStackTrace();
				JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
						Intl.intl("Unable to convert FDS file to UNC format."));
				return -1;
			}
		}

		String envPath = MpiUtil.buildEnvPath("", runfdsFile.getParent(), mpiexecLocation.getParent(), simulatorExe.getParent(),
                                              System.getenv("WINDIR"), System.getenv("WINDIR") + "\\system32");

		//build FDS command
		List<String> args = new ArrayList<>();
		// Global options come first: optional -v and -delegate, no inherited environment, working
		// directory, PATH, I_MPI_WAIT_MODE (default "1" unless a system property sets it) and the
		// OpenMP variables when their flags are set.
		args.add(runfdsFile.getPath());

		//add mpiexec
		args.add(mpiexecLocation.getPath());

		if (System.getProperties().containsKey("debugcluster")) {
			System.out.println("[debugcluster] Adding -v arg to mpiexec.");
			args.add("-v");
		}

		if (System.getProperties().containsKey("cluster_delegate")) {
			System.out.println("[cluster_delegate] Adding -delegate arg to mpiexec.");
			args.add("-delegate");
		}

		//add common options
		args.add("-genvnone");

		//add working dir
		args.add("-gwdir");
		args.add(uncWorkingFolder);

		//set path to enviorment
		args.add("-genv");
		args.add("PATH");
		args.add(envPath);

		if (System.getProperty("I_MPI_WAIT_MODE") != null) {
			args.add("-genv");
			args.add("I_MPI_WAIT_MODE");
			args.add(System.getProperty("I_MPI_WAIT_MODE"));
		} else {
		    args.add("-genv");
		    args.add("I_MPI_WAIT_MODE");
		    args.add("1");
		}

		if (omp.numThreadsFlag) {
			args.add("-genv");
			args.add("OMP_NUM_THREADS");
			args.add(omp.numThreads);
		}
		if (omp.stacksizeFlag) {
			args.add("-genv");
			args.add("OMP_STACKSIZE");
			args.add(omp.stacksize);
		}

		String fdsExeArg;
		if (theUtil.equal(runfdsFile.getParent(), simulatorExe.getParent()))
			fdsExeArg = simulatorExe.getName();
		else
			fdsExeArg = simulatorExe.getPath();
		//add hosts, num processes and exe
		Set<String> hostSet = hostMap.keySet();
		// Each host adds its own section, separated by ":"; for {a=2, b=4} the tail is "-host a -n
		// 2 exe room.fds : -host b -n 4 exe room.fds", in key-set order.
		Iterator<String> iter = hostSet.iterator();
		while (iter.hasNext()){
			String host = iter.next();
			args.add("-host");
			args.add(host);
			args.add("-n");
			args.add(hostMap.get(host).toString());
			args.add(fdsExeArg);
			args.add(d_datafile.getName());
			if (iter.hasNext())
				args.add(":");
		}

		if (!isVisible()) {
			System.out.println("fds cluster launch aborted, run monitor dialog closed");
			return -1;
		}

		try { //actually run fds
			FDSRunMonitor.setFDSRunning(this, true);

			ProcessBuilder pBuilder = new ProcessBuilder(args);
			MpiUtil.scrubEnvMpi(pBuilder.environment());
			// The process itself also starts in the UNC folder, and PATH is replaced the same way
			// as for local runs.
			pBuilder.directory(new File(uncWorkingFolder));
			pBuilder.environment().put("PATH", envPath);
			println("ENV:  " + pBuilder.environment());
			println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
			println("WDIR: " + pBuilder.directory());
			System.out.println("ENV:  " + pBuilder.environment());
			System.out.println("CMD:  " + MpiUtil.buildCmdStr(pBuilder.command()));
			System.out.println("WDIR: " + pBuilder.directory());
			Process p = pBuilder.start();
			MonitoredProcess mp = monitorProcess(p, newCommId(), "FDS", simulatorExe.getName(), FDSTextMonitor.class);
			d_fdsProcess = p;

			d_kill.setEnabled(true);
			d_stop.setEnabled(true);

			int code = p.waitFor();

			d_kill.setEnabled(false);
			d_stop.setEnabled(false);

			FDSRunMonitor.setFDSRunning(this, false);
			stopMonitoring(mp);
			d_fdsProcess = null;

			return code;
		} catch (Exception e) {
         e.printStackTrace();
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					                 Intl.intl("An unknown error ocurred while attempting to run FDS."),
					                 Intl.intl("Error While Executing FDS"),
					                 JOptionPane.ERROR_MESSAGE);
			return -1;
		}


	}

   /**
    * Starts one reader for stdout (blue) and one for stderr (red), registers the process with this
    * window and returns it.
    */
   private MonitoredProcess monitorProcess(Process runningProcess, int commId, String name, String location, Class<? extends TextMonitor> monitorType) {
      TextMonitor outputMonitor, errorMonitor;
      try {
         // Both reader types are inner classes, so their constructors take the enclosing
         // FDSRunMonitor as the first parameter.
         Constructor<? extends TextMonitor> constructor = monitorType.getConstructor(FDSRunMonitor.class, InputStream.class, Color.class, boolean.class);

         // Only the window's first process echoes its output, so a second process does not mix its
         // lines into the log.
         boolean print = d_process == null;

         outputMonitor = constructor.newInstance(this, runningProcess.getInputStream(), Color.BLUE, print);
         errorMonitor = constructor.newInstance(this, runningProcess.getErrorStream(), Color.RED, print);

         outputMonitor.startMonitoring();
         errorMonitor.startMonitoring();
      } catch (Exception e) {
         e.printStackTrace();
         assert false;
         // If reflection fails, the process is still tracked but without readers; close checks for
         // the null monitors.
         outputMonitor = errorMonitor = null;
      }
      MonitoredProcess mp = new MonitoredProcess(runningProcess, commId, outputMonitor, errorMonitor, (new ProcessDestroyer()));
      d_monitoredProcesses.add(mp);
      if (d_process == null)
         d_process = mp;
      return mp;
   }
   
   private static int newCommId() {
      // A random id in [0, Integer.MAX_VALUE); ClientListener matches incoming sockets on it.
      return (int) (Math.random() * Integer.MAX_VALUE);
   }

	public void killFDS() {
		// The flag is set even when no local process exists, so the next finished run still skips
		// results.
		killFDS = true;
		if (d_fdsProcess == null)
			return;

		try {
			d_fdsProcess.getOutputStream().write(3); // ctrl-c
			d_fdsProcess.getOutputStream().flush();
		} catch (Exception e) {
         e.printStackTrace();
		}
	}
   
   /**
    * For data file room.fds this is room.stop in the same folder.
    */
   private File getStopFile() {
      File dir = d_datafile.getParentFile();
      String stopFn = d_chid + ".stop";
      return new File(dir, stopFn);
   }
   
   /**
    * Creates the stop file, then waits in the background for the process to exit, showing a
    * two-step progress dialog; cancelling it deletes the stop file.
    */
   public void gentleStop() {
      this.beginWaitCursor();
      try {
         final ProgressMonitor pm = new ProgressMonitor(this, "Stopping FDS Run",
                 "", 0, 2);
         pm.setProgress(0);
         // Zero delays make the progress dialog appear at once.
         pm.setMillisToDecideToPopup(0);
         pm.setMillisToPopup(0);
         
         final SwingWorker<Void,Void> worker =
            new SwingWorker<Void,Void>() {
            @Override
            public Void doInBackground() throws Exception {
               FDSRunMonitor.this.getStopFile().createNewFile();
               this.setProgress(1);
               // Waits on the live process, so it is only meaningful while d_fdsProcess is set,
               // which is when the Stop button is enabled.
               FDSRunMonitor.this.d_fdsProcess.waitFor();
               this.setProgress(2);
               return null;
            }
            @Override
            public void done() {
               pm.setProgress(0);
               pm.close();
            }
         };
         
         worker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
               // Each progress step checks for a cancel request; a cancel stops the worker and
               // removes the stop request, so the run goes on.
               if ("progress" == evt.getPropertyName()) {
                  if (pm.isCanceled()) {
                     worker.cancel(true);
                     //Remove the stop file.
                     FDSRunMonitor.this.getStopFile().delete();
                  } else {
                     int progress = (Integer) evt.getNewValue();
                     pm.setProgress(progress);
                  }
               }
            }
         });
         
         worker.execute();
      } catch (Exception e) {
         this.endWaitCursor();
         return;
      }
      this.endWaitCursor();
   }
   
   @Override
   public void beginWaitCursor() {
      // The root pane is disabled while the wait cursor shows, which blocks input to the window.
      this.getRootPane().setEnabled(false);
      super.beginWaitCursor();
   }
   
   @Override
   public void endWaitCursor() {
      super.endWaitCursor();
      this.getRootPane().setEnabled(true);
   }
   
   /**
    * Removes the process from this window, frees the echo slot if it held it, then stops its
    * readers and closes its socket and hook.
    */
   private void stopMonitoring(MonitoredProcess mp) {
      d_monitoredProcesses.remove(mp);
      if (d_process == mp)
         d_process = null;
      mp.close();
   }
   
   /**
    * Removes the local handlers first, so a click reaches only the cloud actions.
    */
   private void configureCloudFDSActions(ActionListener cloudKill, ActionListener cloudStop) {
      d_kill.setEnabled(true);
      d_stop.setEnabled(true);
      d_kill.removeActionListener(d_killAction);
      d_stop.removeActionListener(d_stopAction);
      d_kill.addActionListener(cloudKill);
      d_stop.addActionListener(cloudStop);
   }

   /**
    * The local progress and results controls are hidden, since a cloud run reports no local
    * output; only the status link row is shown.
    */
   private void configureCloudFDSRun() {
      d_cbRunResults.setVisible(false);
      d_bRunResults.setVisible(false);
      d_timeElapsedLbl.setVisible(false);
      d_ammtElapsedLbl.setVisible(false);
      d_progressLbl.setVisible(false);
      d_ammtProgLbl.setVisible(false);
      d_timeRemLbl.setVisible(false);
      d_ammtRemLbl.setVisible(false);
      d_cloudStatusLbl.setVisible(true);
      d_cloudStatusLinkLbl.setVisible(true);
   }
   
   private void setCloudFDSStatus(String statusLink) {
      d_cloudStatusLinkLbl.setText(statusLink);
   }

   /**
    * Parses simulation output to update the progress label and to estimate remaining wall-clock
    * time, with a one-second Swing timer driving the countdown and elapsed clocks.
    */
   public class FDSTextMonitor extends TextMonitor implements ActionListener
   {
	   /**
	    * Seconds left; it starts at 0, so the first tick shows 0:00:00 and takes it to -1, which
	    * hides the countdown until a progress line resets it.
	    */
	   private long 	          d_remainingTime;
	   private int 	             d_timeElapsed;
	   private StringTokenizer   d_token;
      private long       	       d_startTime = System.currentTimeMillis();
      private long              d_checkTime;
	   private long              d_prevTime = d_startTime;
      private double		          d_requiredTotal = 0.0;
      private double		          d_required;
      private double 		       d_prevSimTime = 0.0;
      private double		          d_currentSimTime;

      public FDSTextMonitor(InputStream stream, Color textColor, boolean print) {
         super(stream, textColor, print);
         d_timeElapsed = 0;
         // Ticks every 1000 ms on the event thread.
         new Timer(1000, this).start();
      }

		/**
		 * Example: a remaining value of 3725 gives 1 hour, then 125 seconds, so 2 minutes and 5
		 * seconds, shown as "1:02:05"; the value is decremented after it is read.
		 */
		public void actionPerformed(ActionEvent evt){
			if (d_remainingTime >= 0) {
				long tempTime = d_remainingTime--;
				long hrs = tempTime / 3600;
				tempTime -= hrs * 3600;
				long mins = tempTime / 60;
				tempTime -= mins * 60;
				if (tempTime < 0)
					tempTime = 0;
				String displayText = hrs + ":";
				if (mins >= 10)
					displayText += mins + ":";
				else
					displayText += "0" + mins + ":";
				if (tempTime >= 10)
					displayText += tempTime;
				else
					displayText += "0" + tempTime;

				d_ammtRemLbl.setText(displayText);

			}
			// The elapsed clock counts one second per tick until STOP is seen or monitoring stops.
			if (!d_endTime) {
				long tempTime = d_timeElapsed++;
				long hrs = tempTime / 3600;
				tempTime -= hrs * 3600;
				long mins = tempTime / 60;
				tempTime -= mins * 60;
				String displayText = hrs + ":";
				if (mins >= 10)
					displayText += mins + ":";
				else
					displayText += "0" + mins + ":";
				if (tempTime >= 10)
					displayText += tempTime;
				else
					displayText += "0" + tempTime;

				d_ammtElapsedLbl.setText(displayText);
			}
		}

	   @Override
	   public void stopMonitoring() {
         // Also stops the countdown at zero and freezes the elapsed clock, in addition to marking
         // the reader as stopped.
         d_running = false;
		   d_endTime = true;
		   d_remainingTime = 0;
	   }

      @Override
	   protected void parseLine(String line)
	   {
         // Spaces, tabs, commas, colons and the letter s all split tokens; only lines whose first
         // token is "Time" are parsed.
         d_token = new StringTokenizer(line, ",\t s:");
         if (d_token.hasMoreTokens()) {
            String check = d_token.nextToken();

            if(check.equals("Time"))
            {
               try {
                  d_token.nextToken();
                  d_token.nextToken();
                  d_token.nextToken();
                  d_token.nextToken();
                  d_checkTime = System.currentTimeMillis();
                  // The fifth token after "Time" is read as the simulated time in seconds and kept
                  // in milliseconds; a short or non-numeric line is reported and skipped.
                  d_currentSimTime = Double.valueOf(d_token.nextToken()) * 1000.0;
                  long clockTime     = d_checkTime - d_prevTime;
                  double simTimeLength = d_endSimTime - d_startSimTime;
                  d_ammtProgStr = (d_currentSimTime / 1000.0) + "s / " + (d_endSimTime / 1000.0) + "s";
                  d_ammtProgLbl.setText(d_ammtProgStr);
                  // The rate comes from the latest interval only. With 2000 ms of wall time for
                  // 500 ms of simulated time and a 10000 ms span, required is 40000 ms; with 6000
                  // ms already elapsed, 34 s remain.
                  d_required = (clockTime * simTimeLength)/ (d_currentSimTime - d_prevSimTime);
                  d_requiredTotal = d_required;
                  d_remainingTime = (long) ((d_requiredTotal - (d_checkTime - d_startTime)) / 1000.0);
                  d_prevSimTime = d_currentSimTime;
                  d_prevTime = d_checkTime;
               } catch (Exception
               i) {
                  System.out.println("Line in incorrect format\n" + line);
               }
               
            } else if (check.equals("STOP")) {
               // Marks the end of the run and freezes the elapsed clock; the countdown stays as it
               // was.
               d_endTime = true;
            }
         }
	   }
   }

   /**
    * A reader thread that echoes each line to the log when print is set and passes it to
    * parseLine; it ends at end of stream or on a read error.
    */
   public class TextMonitor extends Thread
   {
      private InputStream      d_stream;
      protected volatile boolean d_running = true;
      private boolean d_print;

      public TextMonitor(InputStream stream, Color textColor, boolean print)
      {
         d_stream = stream;
         d_print = print;
      }

      /**
       * Must be called only once, since a Thread cannot be started twice.
       */
      public void startMonitoring() {
         d_running = true;
         this.start();
      }
      /**
       * A no-op here; the reader ends when the stream closes. FDSTextMonitor overrides it to
       * freeze its clocks.
       */
      public void stopMonitoring() {}

      public boolean isRunning() {
          return d_running;
      }

      protected void parseLine(String line) {}

      @Override
      public void run()
      {
         try {
            InputStreamReader inputReader = new InputStreamReader(d_stream);
            BufferedReader bufferedInput  = new BufferedReader(inputReader);
            String line;

            while ((line = bufferedInput.readLine()) != null) {
               if (d_print) FDSRunMonitor.this.println(line);
               parseLine(line);
            }

            // A blank line marks the end of this stream in the log.
            if (d_print) FDSRunMonitor.this.println("");
            d_running = false;
         } catch(Exception e) { e.printStackTrace(); }
      }
   }

   /**
    * Copies text line by line until the input ends, then flushes and closes the writer, which also
    * closes outStream; any exception returns false.
    */
   public static boolean redirectStream(OutputStream outStream, InputStream inStream)
   {
      try {
         InputStreamReader readStream = new InputStreamReader(inStream);
         BufferedReader reader        = new BufferedReader(readStream);
         PrintWriter writer           = new PrintWriter(outStream);
         String line                  = null;

         while ((line = reader.readLine()) != null)
            writer.println(line);

         writer.flush();
         writer.close();

         return true;
      } catch(Exception e) { return false; }
   }

   /**
    * Appends the text and then the platform line separator.
    */
   public void println(String text) {
      print(text);
      print(nl);
   }

   public void print(String text){
      d_textArea.append(text);
   }

	/*
	* This thread is supposed to make sure the process is killed
	* when the main program exits (even if it exits unexpectadly)
	*/
   private class ProcessDestroyer extends Thread
   {
      @Override
      public void run()
      {
         // Runs as a shutdown hook and interrupts this window's live run, if it has one.
         killFDS();
      }
	}

   private static class ClientListener
   implements Runnable
   {
      /**
       * -1 and a null socket mean the server could not be opened; the static initializer then
       * never starts run.
       */
      private final int d_commPort;
      private final ServerSocket d_serverSkt;
      public ClientListener() {
         ServerSocket serverSkt = null;
         int  commPort  = -1;
         try {
            // Port 0 picks a free port, and a null host name gives the loopback address, so only
            // local processes can connect.
            serverSkt = new ServerSocket(0, 0, InetAddress.getByName(null));
            commPort = serverSkt.getLocalPort();
         } catch (IOException e) {
            System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
            e.printStackTrace();
         }
         d_serverSkt = serverSkt;
         d_commPort = commPort;
      }
      public int getCommPort() {
         return d_commPort;
      }
      /**
       * Finds the process with this id across all registered results windows, taking the map lock
       * before each process set, the same order showResults uses.
       */
      private boolean connectToProcess(int commId, Socket clientSkt) throws Exception {
         synchronized(s_runningResultsMonitors) {
            for (FDSRunMonitor monitor : s_runningResultsMonitors.values()) {
               synchronized(monitor.d_monitoredProcesses) {
                  for (MonitoredProcess proc : monitor.d_monitoredProcesses) {
                     if (proc.commId == commId) {
                        if (proc.connect(clientSkt))
                           return true;
                     }
                  }
               }
            }
            return false;
         }
      }
      @Override
      public void run() {
         // Loops for the life of the application; after a failed accept or read it waits one
         // second and tries again.
         while (true)
            try {
               Socket clientSkt = d_serverSkt.accept();
               // The first int a client sends is its comm id. DataInputStream does not buffer, so
               // nothing after the id is read before connect wraps the stream again.
               DataInputStream din = new DataInputStream(clientSkt.getInputStream());
               int commId = din.readInt();
               connectToProcess(commId, clientSkt);
            } catch (Exception e) {
               System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
               e.printStackTrace();
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e1) {
                  e1.printStackTrace();
               }
            }
         }
   }

   /**
    * Ids written as ints to a connected viewer; LOAD_RESULTS and PREVIEW_RESULTS are followed by a
    * writeUTF path, and GET_PID expects one int reply.
    */
   private enum ClientCommand {
      REFRESH(0), GET_PID(1), LOAD_RESULTS(2), PREVIEW_RESULTS(3);
      public final int id;
      private ClientCommand(int id) {
         this.id = id;
      }
   }

   /**
    * OpenMP settings for a run. In cluster runs each flag decides whether its string value is
    * passed as an environment variable; local runs pass the whole object to MpiUtil.
    */
   public static class OpenMpOptions {
      public final boolean numThreadsFlag;
      public final String  numThreads;
      public final boolean stacksizeFlag;
      public final String  stacksize;
      public OpenMpOptions (boolean numThreadsFlag, String numThreads, boolean stacksizeFlag, String stacksize) {
         this.numThreadsFlag = numThreadsFlag;
         this.numThreads     = numThreads;
         this.stacksizeFlag  = stacksizeFlag;
         this.stacksize      = stacksize;
      }
   }
}
