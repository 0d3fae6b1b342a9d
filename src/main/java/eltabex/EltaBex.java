/*
 * Starts and runs the desktop FDS model editor: it builds the main window, menus and toolbar,
 * loads and saves preferences, checks the license, and saves models to disk. main constructs the
 * application, then on the Swing event thread applies command-line arguments, calls showApp and
 * queues opening of any file named on the command line. The model mediator (d_mediator) is the
 * shared state. Its event bus drives three inner listeners: ModifiedDomainListener keeps the
 * unsaved flag and window title, ViewChangeListener keeps the view tabs and View menu in step, and
 * BackupEvtListener refreshes autosave settings. The constructor must run before showApp, and
 * showApp creates the views before the menus and toolbar because those pull actions from the 3D
 * view.
 */
package eltabex;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.domain.Composite;
import eltabex.domain.FDSRun;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.scenario.EditScenariosAction;
import eltabex.domain.scenario.ExportScenariosAction;
import eltabex.domain.scenario.ScenarioGui;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.event.EventUtil;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.PromptingFDSRenderProps;
import eltabex.gui.PyroCheckForUpdatesDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.SnapshotDialog;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.gui.actions.ExportSmokeINIFileAction;
import eltabex.gui.actions.FdsIoUtil;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.RunFdsActions;
import eltabex.gui.actions.UnitsAction;
import eltabex.gui.floorview.FloorView;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;
import eltabex.recordview.RecordView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.Document;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MRUListener;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.MutuallyExclusiveAction;
import thunderheadeng.gui.OutputLog;
import thunderheadeng.gui.ResourcePaths;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.SelectableActionListener;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorMgrMenu;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.io.MRUFileList;
import thunderheadeng.license3.ActivationDlg;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.util.Disposable;
import thunderheadeng.util.DisposableCounter;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.VersionUtil;
import thunderheadeng.util.theUtil;

/**
 * Application subclass that owns the main frame and every top-level action; the static getApp
 * accessor returns this instance only when the running Application is of this type.
 */
public class EltaBex extends Application implements Disposable
{
	/**
	 * True whenever the FDS7.debug system property is defined at all, even with an empty value,
	 * because only its presence is tested.
	 */
	public static final boolean FDS7_DEBUG = System.getProperty("FDS7.debug") != null;

	private static final Logger LOGGER = Logger.getLogger(EltaBex.class.getSimpleName());
	/**
	 * Search directories for documentation; the full constructor lists three relative folders, the
	 * three-argument constructor none.
	 */
	private final ResourcePaths d_docPaths;
	private EltaBexLM d_licenseMgr;
	/**
	 * Model and event hub shared by every view and action; createDocument replaces it and releases
	 * the previous one first.
	 */
	private PyroMod d_mediator;
	/**
	 * Absolute path of the current model file, or null while the model is untitled; updateTitle,
	 * suggestFile and the backup all read it.
	 */
	private String	d_filename;
	/**
	 * When true, the next plain Save asks for a file name even if one is known, and a reset of the
	 * modified tracker leaves the model flagged as modified.
	 */
	private boolean	d_forceSavePrompt;
	private MRUFileList	d_mruModelFiles;
	private MRUMenu	d_mruModelMenu;
	private MRUFileList	d_mruFDSFiles;
	private MRUMenu	d_mruFDSMenu;
	private ThemeChooserMenu	d_themeMenu;
	private EltaBexColors	d_colorManager;
	private ColorMgrMenu	d_colorMenu;
	/**
	 * Decides whether the model has unsaved changes; it is consulted by the save prompts and the
	 * title, and it feeds the backup's modified flag.
	 */
	private ModifiedDomainListener	d_modifiedTracker;
	private PyroTreeView d_treeView;
	private FloorView d_floorView;
	private ModelView d_3dView;
	private RecordView d_recordView;
	/**
	 * Tabbed container whose tab order must match VIEW_3D, VIEW_2D and VIEW_RECORD, because
	 * ViewChangeListener maps selected indices to view modes through these constants.
	 */
	private JTabbedPane d_mainView;
	private static final int VIEW_3D = 0;
	private static final int VIEW_2D = 1;
	private static final int VIEW_RECORD = 2;
	private JPanel d_3DPanel;
	private JPanel d_recordPanel;
	/**
	 * Created in createViewModes; initActiveView, setMode and setView dereference it, so none of
	 * them may run before showApp has built the views.
	 */
	private ViewChangeListener d_viewChangeListener;
	private NewAction	d_newAction;
	private OpenAction	d_openAction;
	private SaveAction	d_saveAction;
	private SaveAsAction	d_saveAsAction;
	private PreferencesAction	d_prefsAction;
	private ScreenShotAction	d_screenShotAction;
	private ExportFDSFileAction	d_writeFDSFileAction;	// old - need to rename
	private ExportSmokeINIFileAction	d_writeSmokeviewINIFileAction;	// old - need to rename
	private ExportPyroViewsAction d_exportPyroViewsAction;
	private ExportPyroFloorsAction d_exportPyroFloorsAction;
	private ExportSurfaceDatabaseFileAction	d_exportMatDBFileAction;
	private ExportReactionDatabaseFileAction	d_exportReacDBFileAction;
	/**
	 * Plugin script actions, null until the first toolbar build scans the plugins folder; later
	 * rebuilds reuse the same list without scanning again.
	 */
	private Collection<Action> d_customActions;
	private JMenuBar	d_mainMenuBar;
	private JMenu	d_fileMenu;
	private JMenu	d_editMenu;
	private JMenu	d_modelMenu;
	private JMenu	d_deviceMenu;
	private JMenu	d_outputMenu;
	private JMenu	d_fdsMenu;
	private JMenu	d_resultsMenu;
	private JMenu	d_viewMenu;
	private JMenu	d_helpMenu;
	private JToolBar	d_mainToolbar;
	/**
	 * Rebuilt on every updateToolbar call, so setFDSRunMode always acts on the button that is
	 * currently in the toolbar.
	 */
	private DropDownButton d_fdsRunDropdown;
	private UnitSystem	d_unitSystem;

	public static final String	SKETCH_GRID_NAME = Intl.intl("Sketch Grid");


	/**
	 * Window size from the first -sz argument; later -sz arguments are reported as unused.
	 */
	private Pair<Integer,Integer> size = null;
	/**
	 * Window position from the first -loc argument; showApp applies it only when it was set.
	 */
	private Pair<Integer,Integer> location = null;

	/**
	 * First non-option argument that names an existing file; static so the Runnable in main can
	 * read it after the arguments are processed.
	 */
	private static String file = null;
	
	private static final int	TRIAL_VER=0x8;
	private static final int	DATE_LEVEL=0x18;

	/**
	 * Reference counter behind acquire and release.
	 */
	private DisposableCounter d_dc = new DisposableCounter();
	/**
	 * Autosave and backup helper for model files; updateBackup pushes the current filename and
	 * preference values into it.
	 */
	private final ModelBackup d_backup = new ModelBackup("EltaBex", "psm", new PSMBackupHandler());
	private BackupEvtListener d_autosaveListener;
	/**
	 * Single render-settings object handed to every FDS writer; synchronizeRenderProps refreshes
	 * it from preferences and savePreferences writes its formatter back.
	 */
	private final FDSRenderProps	d_fdsRenderProps = new FDSRenderProps();
	private final FilenameManager d_filenames;
	private int d_fdsFullLength;


	/**
	 * Builds the application with autosave and crash reporting on, then does all window work on
	 * the Swing event thread.
	 */
	public static void main (String[] args) {

            final EltaBex imAPyro = new EltaBex(args, true, true);

          	SwingUtilities.invokeLater(new Runnable()
          	{
	          	public void run()
	          	{
	               // Each argument is handled separately; a parse error is shown in a dialog and
	               // logged, and the remaining arguments are still processed.
	               for(int i=0; i<args.length; i++)
	               {
	               	try {
	               		imAPyro.procArgs(args[i]);
	               	} catch(Throwable t) {
	               		String msg = Intl.intl("Error processing command line parameter:\n") + args[i] + "\n" +
	               			String.format("%s%s", t.getClass().getSimpleName(), 
	               				t.getMessage() == null ? "" : "- " + t.getMessage());
	               		JOptionPane.showMessageDialog(null, msg);
	               		t.printStackTrace();
	               	}
	               }

	               
	               // Runs after argument processing so that -sz and -loc values are already in
	               // place when the frame is laid out.
	               imAPyro.showApp();
	               
	               // Opening the command-line model is queued behind showApp in a further event,
	               // so it runs only after the window, license checks and views exist.
	               if(file != null)
	               {
            			Runnable openArgFile = new Runnable() {
            				public void run() {
				               PyroMod pyMod = imAPyro.getMediator();
				               // Opens the file as a task on the mediator's task manager, the same
				               // way the Recent Files menu opens a model.
				               Task tsk = new OpenModelTask(imAPyro, pyMod, file);
				               pyMod.getTaskManager().exec(tsk, Intl.intl("Open EltaBex File"), 10);
            				}
               		};
               		
	               	SwingUtilities.invokeLater(openArgFile);
	               }
	               
	               // Queued last so the warning appears after startup work already on the event
	               // queue.
	               EventQueue.invokeLater(()->imAPyro.d_3dView.showIntelWarning());
	          	}
          	});
        }


    /**
     * Create a "shared" instance of the app. This is used to allow unit tests
     * to share a single instance of the {@link EltaBex} application object.
     */
    public static void initSharedTestInstance() {
        // Creates the instance only if none exists; autosave and crash catching stay off so tests
        // do not install an autosave listener or a global exception handler.
        if (EltaBex.getApp() == null) {
            new EltaBex(new String[] { "-DShowSplash=false" }, false, false);
        }
        // These asserts detect an application that was started the normal way, which has an
        // autosave listener and an uncaught-exception handler that tests cannot share.
        assert EltaBex.getApp() != null : "Unable to initialize application instance.";
        assert EltaBex.getApp().d_autosaveListener == null : "An incompatible application instance already exists.";
        assert null == Thread.getDefaultUncaughtExceptionHandler() : "An incompatible application instance already exists.";
    }



    /**
     * Light constructor: it only passes through to Application and sets up an empty filename
     * manager and document path list, without loading preferences, views or listeners.
     */
    public EltaBex(String appName, String installDir, JFrame mainFrame)
    {
        super(appName, installDir, mainFrame);

        d_filenames = new FilenameManager();
        d_docPaths = new ResourcePaths(this, new String[0]);
    }



	/**
	 * A folder counts as an install folder only when it contains all three of lib, fds and
	 * third-party.
	 */
	public boolean isInstallFolder(File folder) {
		return IOUtil.testFolderContainsAll(folder, new String[]{"lib", "fds", "third-party"});
	}


    private static native void setNativeInstallDir(String installDir);
    private static native void addNativeResourceDir(String dir);
	

	/**
	 * Returns false and does nothing when the new value equals the stored one (Objects.equals, so
	 * two nulls match); otherwise it stores the value and fires EVT_PREFS_CHANGED once. For
	 * example, setting autosave from true to true returns false, and from true to false returns
	 * true.
	 */
	public static <T> boolean setPref(TypedProp<T> prop, T val, boolean saveFile)
	{
		TeciProps prefs = getApp().getPrefs();
		T existing = prefs.get(prop);

		if(Objects.equals(val, existing))
			return false;

		PyroPrefs.set(prop, val, saveFile);

		PyroMod mod = getApp().getMediator();
		mod.getEvents().changed(mod, PyroMod.EVT_PREFS_CHANGED);
		return true;
	}


    /**
     * Copies every entry into PyroPrefs and fires at most one EVT_PREFS_CHANGED event, and only if
     * some value actually differed; the file is saved whenever saveFile is true, changed or not.
     */
    public static <T> void setPrefs(TeciProps prefs, boolean saveFile)
    {
        boolean modified = false;

        for(Map.Entry<Object,Object> entry : prefs.entrySet())
        {
            Object oldVal = PyroPrefs.instance().put(entry.getKey(), entry.getValue());
            // put runs for every entry even after modified becomes true; only the comparison is
            // skipped once a difference has been found.
            modified = modified || !Objects.equals(oldVal, entry.getValue());
        }

        EltaBex app = EltaBex.getApp();

        if(modified)
        {
            PyroMod mod = app.getMediator();
            mod.getEvents().changed(mod, PyroMod.EVT_PREFS_CHANGED);
        }

        if(saveFile)
           app.superSavePreferences();
    }

    

	public @Override String getInstallDir() {
		return super.getInstallDir();
	}


	public ResourcePaths getDocPaths() {
		return d_docPaths;
	}


	/**
	 * Base window title, which updateTitle extends with the modified marker, the file name and the
	 * write-protect note.
	 */
	private static String getFrameTitleBase() {
		return "EltaBex 2023.3.1206";
	}


	/**
	 * Full startup: resource paths, unit system, recent-file lists, working folder, colors, the
	 * modified tracker, actions, render settings, the window listener, autosave, crash catcher and
	 * theme migration, in that order.
	 */
	public EltaBex(String cmdLineArgs[], boolean autosave, boolean enableCrashCatcher)
	{
		super("EltaBex", cmdLineArgs, EltaBex.class.getResource("EltaBexSplash.png"), 1);

		// Tells the native library where the install folder is before any native resource folders
		// are added.
		setNativeInstallDir(getInstallDir());

		d_docPaths = new ResourcePaths(this, new String[]{"", "doc/en", "../Results/doc/EltaBex"});

		// Each relative folder is registered both for Java resource lookup and with the native
		// side.
		Stream.of("../Results/lib", "../thunderheadeng/lib")
			.forEach(d -> {
				getResourcePaths().addDir(d);
				addNativeResourceDir(d);
			});

		getMainFrame().setTitle(getFrameTitleBase());

        // Any stored unit-system name other than the English system's name, including an unknown
        // one, selects SI units.
        String unitSystemPref = PyroPrefs.getString(PyroPrefs.UnitSystemProp);
        if(unitSystemPref.equals(EnglishUS.getInstance().getSystemName()))
            d_unitSystem = EnglishUS.getInstance();
        else
            d_unitSystem = SIUS.getInstance();


		d_mruModelFiles = new MRUFileList();
		d_mruModelFiles.load(d_props);

		d_mruFDSFiles = new MRUFileList();
		// A separate key prefix keeps FDS recent files apart from model recent files although both
		// lists are stored in the same properties.
		d_mruFDSFiles.setEntryPrefix("MRU_FDS.");
		d_mruFDSFiles.load(d_props);

		String strWorkingDir = getWorkingDir();
		File workingDir = strWorkingDir != null ? new File(strWorkingDir) : null;
		// Climbs to the nearest existing ancestor, for example from a deleted /a/b/c up to /a; the
		// result is null if no ancestor exists or no working folder is stored.
		while(workingDir != null && !workingDir.exists())
			workingDir = workingDir.getParentFile();

		d_filenames = new FilenameManager(workingDir);

		d_colorManager = new EltaBexColors();
		d_colorManager.load(d_props);

		d_modifiedTracker = new ModifiedDomainListener();
		// d_mediator must already exist here; createDocument is the method in this class that
		// assigns it, and the tracker must be registered before any model event should count.
		d_mediator.getEvents().addObserver(d_modifiedTracker);
		Actions.init(d_mediator);

    	d_newAction = new NewAction();
    	d_openAction = new OpenAction();
    	d_saveAction = new SaveAction();
    	d_saveAsAction = new SaveAsAction();
    	d_prefsAction = new PreferencesAction();
    	d_screenShotAction = new ScreenShotAction();
    	d_writeFDSFileAction = new ExportFDSFileAction();
    	d_exportPyroViewsAction = new ExportPyroViewsAction();
    	d_exportPyroFloorsAction = new ExportPyroFloorsAction();
    	d_writeSmokeviewINIFileAction = new ExportSmokeINIFileAction();
    	d_exportMatDBFileAction = new ExportSurfaceDatabaseFileAction();
    	d_exportReacDBFileAction = new ExportReactionDatabaseFileAction();
    	// The plugin scan is postponed to the first toolbar build.
    	d_customActions = null; // lazy create

        // Render settings are read from preferences before any FDS file can be written.
        synchronizeRenderProps();

		Actions.applicationActivated(this);
		// Every time the main window gains focus, Actions is told the application was activated
		// again.
		getMainFrame().addWindowListener(new WindowAdapter() { 
			public void windowActivated(WindowEvent e) {
				EltaBex.this.windowActivated(e);
			}
		});

        // Only the autosave-enabled instance listens for model, filename and preference events;
        // updateBackup applies the current settings immediately instead of waiting for the first
        // event.
        if(autosave)
        {
            d_autosaveListener = new BackupEvtListener();
            d_mediator.getEvents().addObserver(d_autosaveListener);
            updateBackup();    		
        }

		// Crash reporting is installed only outside development builds and records whether the VM
		// is 64-bit.
		if(enableCrashCatcher && !isDev()) {
			String version = String.format("%s %s", "2023.3.1206", is64Bit() ?"x64":"x86");
			CrashCatcher.install("EltaBex", version, CrashHandler.INSTANCE, AdditionalLogParams.INSTANCE,
					2, new Thread[0]);
		}

		// change default theme to default light theme

		try
        {
		    // used to denote prior versions of eltabex gui
		    if(getPrefs().get(PyroPrefs.VERSION) <= 2)
		    {
		    	// update user prefs to light theme
		    	CrashCatcher.logAction("Changing theme to default Light theme");
		    	// For preferences at version 2 or below, the look and feel switches to the light
		    	// theme, the UI is refreshed and the choice is stored so it sticks; any failure is
		    	// logged and startup goes on.
		    	UIManager.setLookAndFeel(FlatLightLaf.class.getName());
				ThemeChooserMenu.updateUIKeys(FlatLightLaf.class.getName());
				FlatLaf.updateUI();
				setPreference("Theme.LaFPackageName", FlatLightLaf.class.getName());
		    }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }

	}


    /**
     * Read {@link PyroPrefs} settings and configure {@link FDSRenderProps} accordingly.
     */
    public void synchronizeRenderProps()
    {
        // Only the decimal formatter, grid-process rule and MPI process rule are copied; run this
        // again after these preferences change or writers keep the old values.
        d_fdsRenderProps.setDecimalFormatter(getFormatterFromProps());
        d_fdsRenderProps.setGridProcessSetting(getGridProcessPrefFromProps());
        d_fdsRenderProps.setMPIProcessRule(getMPIProcessRuleFromProps());
    }

    
	private static GridProcessUtil.PREF getGridProcessPrefFromProps()
	{
		// The stored string is mapped to a grid-process preference by GridProcessUtil.
		String fromProps = PyroPrefs.getString(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS);
		return GridProcessUtil.getPrefForString(fromProps);
	}


	private static GridProcessUtil.PROC_COUNT getMPIProcessRuleFromProps()
	{
		// The stored string is mapped to an MPI process-count rule by GridProcessUtil.
		String fromProps = PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT);
		return GridProcessUtil.getProcCountForString(fromProps);
	}
	

    /**
     * Construct a "formatter" object based on {@link PyroPrefs} settings.
     *
     * @return The newly constructed {@link FDSRenderProps.IDecimalFormatter} object.
     */
    private static FDSRenderProps.IDecimalFormatter getFormatterFromProps()
    {
        // Type 1 gives an aligned formatter, type 2 a general formatter, anything else scientific.
        // Invalid settings also fall back to scientific: aligned needs at least one decimal and a
        // width of decimals plus three, so width 8 with 5 decimals passes while width 7 fails.
        // General needs a precision above 2, so 3 passes and 2 fails.
        int formatterType = PyroPrefs.getInt(PyroPrefs.FDSFormatProp);
        if (formatterType == 1)
        {
            int width = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedWidth);
            int decs = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedDec);
            int minDecs = 1;
            int minWidth = decs+3;
            if(width >= minWidth && decs >= minDecs)
                return new FDSRenderProps.AlignedFormatter(width,decs);
        }
        else if (formatterType == 2)
        {
            int precision = PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision);
            if(precision > 2)
                return new FDSRenderProps.GeneralFormatter(precision);
        }
        return new FDSRenderProps.ScientificFormatter();
    }

    
    /**
     * Store the formatter settings into the preferences.
     *
     * @param formatter The decimal formatter to store.
     */
    private static void setFormatterToProps(FDSRenderProps.IDecimalFormatter formatter)
    {
        // Inverse of getFormatterFromProps using the same codes 1, 2 and 0; saveFile is false, so
        // the values reach disk only when the preferences are saved later, as savePreferences
        // does.
        if(formatter instanceof FDSRenderProps.AlignedFormatter)
        {
            FDSRenderProps.AlignedFormatter aligned = (FDSRenderProps.AlignedFormatter)formatter;
            PyroPrefs.set(PyroPrefs.FDSFormatProp, 1, false);
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedWidth, aligned.width, false);
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedDec, aligned.numDecimals, false);
        }
        else if(formatter instanceof FDSRenderProps.GeneralFormatter)
        {
            FDSRenderProps.GeneralFormatter general = (FDSRenderProps.GeneralFormatter)formatter;
            PyroPrefs.set(PyroPrefs.FDSFormatProp, 2, false);
            PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, general.precision, false);
        }
        else
            PyroPrefs.set(PyroPrefs.FDSFormatProp, 0, false);
    }
    
    
	public static boolean isFDSGeomEnabled()
	{
		return PyroPrefs.getBoolean(PyroPrefs.PROP_ENABLE_FDS_GEOM);
	}

	/**
	 * After the base safe-mode settings, each PyroPrefs safe-mode property is forced to its safe
	 * value and logged, and then the render preferences get their own safe values.
	 */
	@Override
	protected void loadSafeModeProps(TeciProps props)
	{
		super.loadSafeModeProps(props);

		for(PyroPrefs.SafeModeProp prop : PyroPrefs.getSafeModeProps()) {
			System.out.printf("Setting preference \"%s\"=%s%n", prop.key, prop.safeVal);
			props.set(prop, prop.safeVal);
		}

		RenderPrefs.loadSafeModeProps(props);
	}


	public FilenameManager getFilenameManager() {
		return d_filenames;
	}


	public static FilenameManager getFilenames() {
		return getApp().getFilenameManager();
	}

	/**
	 * Handles one command-line argument. "-sz1024,768" sets the size to 1024x768 and "-loc10,20"
	 * the position. The first existing file path becomes the file to open, "-D" arguments are
	 * skipped, and everything else is reported. A missing or non-numeric part throws, and main
	 * catches and shows the error.
	 */
	public void procArgs(String arg)
	{
		if(arg.startsWith("-sz") && (size==null))
		{
			StringTokenizer st = new StringTokenizer(arg.substring(3, arg.length()),",");
			size = new Pair<Integer,Integer>(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		}
		else if(arg.startsWith("-loc") && (location==null))
		{
			StringTokenizer st = new StringTokenizer(arg.substring(4, arg.length()),",");
			location = new Pair<Integer,Integer>(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
		}
		else if(file==null && !arg.startsWith("-"))
		{
			File f = new File(arg);
			if(f.exists())
				file = arg;
			else
				System.out.println("Invalid File Name: "+arg);
		}
		else if (arg.startsWith("-D"))
		{
			// property setting, ergo: ignore
		}
		else
		{
			System.out.println("Unused Parameter: "+arg);
		}
	}


	/**
	 * acquire and release delegate to the counter with this instance as owner.
	 */
	public void acquire() { d_dc.acquire(this); }
	public void release() { d_dc.release(this); }


	/**
	 * Releases the mediator and the 3D view through theUtil.
	 */
	public void dispose() {
		theUtil.release(d_mediator);
		theUtil.release(d_3dView);
	}


	/**
	 * Returns null both when no application exists and when the running Application is another
	 * type, so callers that may run outside the app must check.
	 */
	public static EltaBex getApp() {
		Application app = Application.getApp();
		return app instanceof EltaBex ? (EltaBex)app : null;
	}


    public static Optional<EltaBex> getAppOpt() {
        return Optional.ofNullable(getApp());
    }


    public void setFDSCompability(FDSVersion comp)
	{
		getPrefs().set(PyroPrefs.PREF_FDSCOMPABILITY, comp.toString());
	}

	/**
	 * Any parse failure, such as an unset or malformed preference, silently yields the FDS design
	 * version.
	 */
	public FDSVersion getFDSCompability()
	{
		String comp = getPrefs().getString(PyroPrefs.PREF_FDSCOMPABILITY);

		try {
			return FDSVersion.parse(comp);
		} catch (Exception e) {
			// do nothing... falling through to default.
		}

		// fall back on default.
		return Version.FDS_DESIGN;
	}


	/**
	 * Looks for the fds folder under the install folder and falls back to the system temp folder,
	 * with a warning, when it is missing.
	 */
	public File getDatabaseDir()
	{

		String fdsPath = getInstallDir() + "\\fds";
		File fdsFolder = new File(fdsPath);

		if(!fdsFolder.exists()) {
			System.err.println("PyroMod Warning: unable to loacate DB directory: /fds");
			String tempPath = System.getProperty("java.io.tmpdir");
			fdsFolder = new File(tempPath);
		}

		return fdsFolder;

	}


    
    /**
     * Return the user-selected image DB folder, or the database folder if none is valid.
     * 
     * @return The image DB folder.
     */
    public File getTextureDBDir()
    {
        // The texture.dir preference is used only if it names a readable directory; otherwise the
        // problem is logged and the database folder is returned.
        String dir = getPreference("texture.dir");
        if (dir != null)
        {
            File altDir = new File(dir);
            if (altDir.isDirectory() && altDir.canRead())
                return altDir;

            System.err.println("rejecting invalid texture dir: " + dir);
        }
        return getDatabaseDir();
    }


	public ModelBackup getBackup() {
		return d_backup;
	}


	/**
	 * Fetch the {@link FDSRenderProps} object used when writing FDS files.
	 * Its settings are synchronized from the preferences.
	 * 
	 * @return The {@link FDSRenderProps}.
	 */
	public FDSRenderProps getFDSRenderProps() {
	    return d_fdsRenderProps;
	}


	/**
	 * Builds and shows the main window. The views must exist before the left panel, view tabs,
	 * hotkeys and menus, and d_viewChangeListener must exist before initActiveView. Licensing, the
	 * update check and the FDS executable check run after the frame is visible.
	 */
	public void showApp()
	{
		// Tooltips and popup menus use heavyweight windows so that heavyweight components do not
		// hide them.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		JFrame frame = getMainFrame();

		if(size != null)
		{
			Dimension dimension = new Dimension(size.v1.intValue(), size.v2.intValue());
			frame.setSize(dimension);
		}

		if(location != null){
			Point point = new Point(location.v1.intValue(), location.v2.intValue());
			frame.setLocation(point);
		}

		// Loads the 16 and 32 pixel window icons; an IOException is only logged and the frame
		// keeps its default icon.
		try {
			frame.setIconImages(Arrays.asList(new BufferedImage[]{
				ImageIO.read(getClass().getResource("/eltabex/icons/EltaBexIcon16.png")),
				ImageIO.read(getClass().getResource("/eltabex/icons/EltaBexIcon32.png"))
				}));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The listener's constructor sets the title at once, and it updates the title again on
		// each filename change.
		d_mediator.getEvents().addObserver( new FrameDomainListener() );
		
		// The 3D view is created first because the floor view is given its render component.
		d_3dView=new ModelView(d_mediator, d_colorManager );
		d_treeView = new PyroTreeView(d_mediator);
        d_floorView = new FloorView(d_mediator, d_3dView.getRenderComp());
        d_recordView = new RecordView(d_mediator);
        
        //Must be created first
        Component leftView = createLeftPanel();
		// Builds the tab pane and registers ViewChangeListener, which initActiveView below depends
		// on.
		Component rightView = createViewModes();

        // Hotkeys load only after the views exist, since the action map refers to view actions.
        KeyboardAcceleratorIO.loadHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));

		// Model geometry searches follow the 3D view's hole-cutting setting from the start.
		d_mediator.updateGeomSearchesEnabled( d_3dView.isHoleCuttingEnabled() );

		Container framePane = frame.getContentPane();
		framePane.setLayout(new BorderLayout());

		JSplitPane sp = new JSplitPane();
		sp.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		sp.setContinuousLayout(true);
		sp.setLeftComponent(leftView);
		sp.setRightComponent(rightView);
		framePane.add(sp, BorderLayout.CENTER);
		// The tree panel starts 250 pixels wide; continuous layout redraws both sides while the
		// divider is dragged.
		sp.setDividerLocation(250);
		sp.setDividerSize(9);
		
        // Builds all menus; the View menu stays an empty placeholder until initActiveView fills it
        // for the active view mode.
        nowCreateMenuBar();	
		
		framePane.add(createToolbar(), BorderLayout.NORTH);
		
		frame.setVisible(true);

		// Picks the view mode stored on the active view, or the default mode, which rebuilds the
		// View menu and selects the matching tab.
		initActiveView();
		
		
		// ---
		// Create License Manager 
		// ---
		Calendar cal = Calendar.getInstance();
		cal.set(2005, Calendar.NOVEMBER, 1);
		try 
		{			
			// Starts the license manager from the stored license folder and server; a false result
			// opens the activation dialog, and a queued floating license shows a modal wait
			// dialog.
			d_licenseMgr = EltaBexLM.getInstance();
			boolean status = d_licenseMgr.startFromPrefs(getPrefs(),
					PyroPrefs.LicenseDirProp, PyroPrefs.LicenseServerProp);

			if (!status)
				showActivationDialog();
			
			if (d_licenseMgr.inQueue())
			{
				FloatingWaitDlg queueDlg = new FloatingWaitDlg(getMainFrame(), d_licenseMgr);
				queueDlg.doModal();
			}
		}
		catch (Throwable everything)
		{
			// Any failure while setting up licensing ends the process with exit code -1.
			everything.printStackTrace();
			System.exit(-1);
		}
		
		// Without authorization the application quits without a cancel option.
		if(!d_licenseMgr.isAuthorized())
			quit(false);
		
		// ---
		// LicenseManager setup done
		// ---
			
			
		LicensePrompt.checkRenewPrompt(getMainFrame(), d_licenseMgr, "EltaBex", "www.product.example", 
				PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"), new RegisterAction(), 30, getSplash());
				
		// Update check at startup; the last callback stores the user's check-on-startup choice and
		// saves preferences.
		VersionUtil.checkForUpdatesOnStartup( "EltaBex", getPrefs(), 
				PyroPrefs.PREF_CHECKLATEST, PyroPrefs.SKIP_UPDATE, PyroPrefs.SKIP_UPDATE_VERSION,
				VersionUtil.getVersionSupplier(EltaBexLM.getInstance()), 
				versionSource-> new PyroCheckForUpdatesDlg(EltaBex.getApp(), true, 
					CompletableFuture.completedFuture(versionSource)),
				checkOnStartup -> PyroPrefs.set(PyroPrefs.PREF_CHECKLATEST, checkOnStartup, true));
		
		// The FDS menu and toolbar are rebuilt after the license and startup dialogs have run.
		updateFDSMenu();
		updateToolbar();

		// Compares with the previously used version last, once the window and license are ready
		// for a dialog.
		checkFDSVersions();
	}


	/** 
	 * Check the FDS version being used and compare against most recent installation
	 * for existing custom FDS executables. If they are found, ask the user if they
	 * wish to re-use the custom executables in the current installation.
	 */
	private void checkFDSVersions() {

		// If the previous run used another version that had custom FDS executables stored, lists
		// their paths and offers to copy each one over for this version. For example, a previous
		// version with only a custom "location" entry produces a dialog with one path, and Yes
		// stores that path under "location".
		String lastVersion = PyroPrefs.getLastVersion();

		// first time using newest version, ask if they'd
		// like to reuse previous version custom FDS Executables

		if(!lastVersion.equals("2023.3.1206"))
		{
			String[] fdsLocKeys = new String[]{"location", "sv.location"};
			ArrayList<Pair<String,String>> customExes = new ArrayList<>();

			for(String fdsLocKey : fdsLocKeys) {
				// The boolean argument is passed as false for each of the two keys, main FDS and
				// sv.
				String lastLoc = PyroPrefs.getFDSLoc(lastVersion, fdsLocKey, false);

				if(lastLoc != null)
					customExes.add(new Pair<>(fdsLocKey, lastLoc));
			}

			if(!customExes.isEmpty())
			{
				String msg = String.format(Intl.intl("Your previous EltaBex installation (%s) used custom FDS executables." + 
						"%nWould you like to continue using these?"), lastVersion);

				for(Pair<String,String> customExe : customExes)
					msg += "\n\t" + customExe.v2;

				int option = JOptionPane.showConfirmDialog(getActiveFrame(), msg, 
						Intl.intl("Use Custom FDS Executables?"), JOptionPane.YES_NO_OPTION);

				// Only an explicit Yes copies the paths; No or closing the dialog leaves the
				// current settings alone.
				if(option == JOptionPane.YES_OPTION) {
					for(Pair<String,String> customExe : customExes)
						PyroPrefs.setFDSLoc(customExe.v1, customExe.v2);
				}
			}
		}

		PyroPrefs.updateLastVersion();
	}



	/**
	 * Returns the stored folder without checking that it still exists; null when nothing is
	 * stored.
	 */
	public File getLastDir(String prefName)
	{
		String pref = getPreference(prefName);
		if (pref == null) {
			return null;
		}
		else {
			return new File(pref);
		}
	}


	/**
	 * Stores the parent folder of the given file; a null file or one without a parent leaves the
	 * preference as it is.
	 */
	public void setLastDir(String prefName, File childFile)
	{
		if (childFile != null)
		{
			File parentFile = childFile.getParentFile();
			if (parentFile != null)
				setPreference(prefName, parentFile.getAbsolutePath());
		}
	}


	public void setCurrentDir(File file)
	{
	}


	private void windowActivated(WindowEvent e) {
		Actions.applicationActivated(this);
	}

	/**
	 * A minimum size of zero lets the toolbar shrink without forcing the frame wider; the toolbar
	 * cannot be undocked.
	 */
	private JToolBar createToolbar() 
	{
		JToolBar tb = new JToolBar();
		tb.setMinimumSize(new Dimension(0,0));
		tb.setFloatable(false);
		
		d_mainToolbar = tb;
		
		updateToolbar();
		return tb;
	}
	
	// Rebuilds the main toolbar
	private void updateToolbar() 
	{	
		JToolBar tb = d_mainToolbar;
		tb.removeAll();
				
		tb.add(getNewAction());
		tb.add(getOpenAction());
		tb.add(getSaveAction());
		tb.addSeparator();
		
		tb.add(Actions.IMPORT_ACTION);
		tb.add(getWriteFDSFileAction());
		tb.addSeparator();
		
		tb.add(Actions.getUndoAction());
		tb.add(Actions.getRedoAction());
		tb.addSeparator();
		
		guiUtil.addMEToolbarItems(tb, new SelectableAction[]{UnitsAction.SI_ACTION, UnitsAction.NON_SI_UNITS_ACTION});			
		tb.addSeparator();
		tb.add(new EditScenariosAction());
		tb.add(ScenarioGui.createScenariosBox(d_mediator));
				
		// The dropdown offers local, MPI and cluster FDS runs; setFDSRunMode chooses which one it
		// shows.
		d_fdsRunDropdown = new DropDownButton(new Action[]{
				RunFdsActions.RUN_FDS_ACTION, 
				RunFdsActions.RUN_FDS_MPI_ACTION, 
				RunFdsActions.RUN_FDS_CLUSTER_ACTION});
		
		d_fdsRunDropdown.setHideActionText(true);
		tb.add(Box.createHorizontalStrut(3));
		tb.add( d_fdsRunDropdown );

        // Dropdown for the time-history result views, shown as an icon without text.
        DropDownButton timeHistoryBtn = new DropDownButton(new Action[] {
            Actions.VIEW_HRR_RESULTS_ACTION, Actions.VIEW_DEVC_RESULTS_ACTION, 
            Actions.VIEW_CTRL_RESULTS_ACTION, Actions.TC_PLOTS_ACTION 
            });
        timeHistoryBtn.setHideActionText(true);
        
        tb.add( timeHistoryBtn );
        tb.add(Actions.VIEW_RESULTS_ACTION);
        
        // Plugin scripts are scanned on the first build only and reused afterwards.
        if(d_customActions == null)
        	d_customActions = getCustomActions();

        if(!d_customActions.isEmpty())
        {
        	tb.addSeparator();
        	for(Action custom : d_customActions)
        		tb.add(custom);
        }
        
        // Every toolbar component is made non-focusable so clicks leave keyboard focus in the
        // views, and button mnemonics are cleared so they cannot clash with menu mnemonics.
        Component[] c = tb.getComponents();
        for(int i=0; i< c.length; i++)
        {
        	c[i].setFocusable(false);
        	
        	if(c[i] instanceof JButton)
        	{
        		((JButton)c[i]).setMnemonic(0);
        	}
        }
	}


	/**
	 * Makes one action per .js file in the install folder's plugins directory. A missing folder
	 * gives listFiles null and an empty list, a script that fails to load is logged and skipped,
	 * and the order follows listFiles, which is unspecified.
	 */
	private Collection<Action> getCustomActions() {

		File installDir = new File(getInstallDir());
		File plugins = new File(installDir, "plugins");

		FilenameFilter js = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".js");
			}
		};

		Collection<Action> actions = new ArrayList<>();

		File[] files = plugins.listFiles(js);

		if(files == null)
			return Collections.emptyList();

		for(File f : files) {
			try {
				Action a = new ScriptAction(f);
				actions.add(a);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return actions;
	}

	
	// Discards the modified state and quits without prompting; the work is scheduled on the Swing EDT
	public void quitScriptSafe()
	{
		EventQueue.invokeLater( ()->{
			d_modifiedTracker.reset();
			quit(false);
		});
	}
	
	
	/**
	 * Quits when the save prompt and the running-FDS prompt both pass, or whenever allowCancel is
	 * false. In the second case both prompts are still shown, since the left side is evaluated
	 * first. For example, Cancel on the save prompt with allowCancel true keeps the application
	 * open.
	 */
	public void quit(boolean allowCancel) 
	{
		if( ( promptSaveIfModified(allowCancel) && promptComfirmIfRunning(allowCancel) ) || !allowCancel)
		{
			// The license manager is closed before the base class runs its own shutdown.
			d_licenseMgr.closeLM();
			super.quit(allowCancel);
		}
	}

	/**
	 * Writes PyroPrefs first and then the base application properties.
	 */
	public void superSavePreferences()
	{
		PyroPrefs.save();
		super.savePreferences();
	}
	
	/**
	 * Copies the in-memory state (recent files, colors, unit system, 3D view settings, FDS number
	 * format) into the properties before writing them; d_3dView must exist, so this is only valid
	 * after showApp.
	 */
	public void savePreferences()
	{
		d_mruModelFiles.store(d_props);
		d_mruFDSFiles.store(d_props);
		d_colorManager.store(d_props);

        PyroPrefs.set(PyroPrefs.UnitSystemProp, d_unitSystem.getSystemName(), false);

		d_3dView.savePreferences();

		setFormatterToProps(d_fdsRenderProps.getDecimalFormatter());
		superSavePreferences();
	}


	/**
	 * Migration for preferences older than VER_0002: a stored anisotropic filtering of exactly
	 * 16.0 is reset to the current default, and any other value is kept.
	 */
	public void readPreferences()
	{
		super.readPreferences();

		PyroPrefs.Version ver = PyroPrefs.getVersion();

		if(ver.ordinal() < PyroPrefs.Version.VER_0002.ordinal() && 
			d_props.get(RenderPrefs.PREF_ANISOTROPIC_FILTERING) == 16.0)
		{
			d_props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
		}
	}


	public void saveKeyboardAccelerators()
	{
		KeyboardAcceleratorIO.exportHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));
	}


	/**
	 * Returns true when the caller may continue. With unsaved changes, Yes saves and returns the
	 * save result, No returns true, and Cancel or closing the dialog returns false. When
	 * cancelling is not allowed, Yes always asks for a file name through doSave(true).
	 */
	public boolean promptSaveIfModified(boolean allowCancel) {

		if(d_modifiedTracker.isModified()) {
			int availOptions = allowCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION;
			int opt = JOptionPane.showConfirmDialog(getMainFrame(), Intl.intl("Save file now") + "?",
					Intl.intl("File Modified"), availOptions );

			if(opt == JOptionPane.YES_OPTION )
				return doSave(!allowCancel);

			else if(opt == JOptionPane.NO_OPTION)
				return true;
			else
				return false;
		}

		return true;
	}


	/**
	 * Returns true when no FDS run is active. During a run it asks OK/Cancel if cancelling is
	 * allowed; otherwise it only warns that the run will be terminated and returns true.
	 */
	private boolean promptComfirmIfRunning(boolean allowCancel) 
	{
		if(FDSRunMonitor.isFDSRunning()) { 

			String title = Intl.intl("Simulation in Progress");

			if(allowCancel) {
				String msg = Intl.intl("Exit and terminate FDS simulation?");
				int options = JOptionPane.OK_CANCEL_OPTION;

				if(JOptionPane.showConfirmDialog( getMainFrame(), msg, title, options) == JOptionPane.OK_OPTION)
					return true;

				else
					return false;
			}
			else {
				String msg = Intl.intl("FDS Simulation will be terminated.");

				JOptionPane.showMessageDialog( getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE);	
				return true;
			}
		}
		else
			return true;

	}

	/** Create a new mediator with initialized databases; no document is returned */
	public Document createDocument()
	{
		theUtil.release(d_mediator);
		d_mediator = new PyroMod(true);

		File texDBDir = getTextureDBDir();
		d_mediator.initializeDatabases(texDBDir);

		return null;
	}


	public PyroMod getMediator()
	{
		return d_mediator;
	}


	public ModelView get3DView()
	{
		return d_3dView;
	}
	
	public PyroTreeView getTreeView()
	{
		return d_treeView;
	}
	
	
	public ColorScheme getColorScheme()
	{
		return d_colorManager.getCurrentColorScheme();
	}


	public EltaBexColors getColorManager()
	{
		return d_colorManager;
	}


    /**
     * Create the menu bar for the application.
     * @return The menu bar created. The menu bar should NOT be added to the application window here.
     */
    public JMenuBar createMenuBar()
	{
		return new JMenuBar();
	}
	
    /**
     * Creates every menu field and then installs them through updateMainMenuBar; the View menu
     * starts as an empty placeholder.
     */
    public JMenuBar nowCreateMenuBar()
    {
    	JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    	createFileMenu();
        createEditMenu();
        createModelMenu();
        createDeviceMenu();
        createOutputMenu();
        updateFDSMenu();
        createResultsMenu();
        d_viewMenu = new JMenu();
        createHelpMenu();

        updateMainMenuBar();
        return d_mainMenuBar;
	}


	/**
	 * Rebuilds the main menu bar from the current menus and installs
	 * it in the main frame. Called after any major menu is created or updated.
	 */
	private JMenuBar updateMainMenuBar()
	{
		// Builds a fresh bar from the current menu fields, so a menu replaced by updateViewMenu
		// appears only after this runs. The crash accelerator is bound on the root pane each time.
		d_mainMenuBar = new JMenuBar();
		d_mainMenuBar.add(d_fileMenu);
		d_mainMenuBar.add(d_editMenu);
		d_mainMenuBar.add(d_modelMenu);
		d_mainMenuBar.add(d_deviceMenu);
		d_mainMenuBar.add(d_outputMenu);
		d_mainMenuBar.add(d_fdsMenu);
		d_mainMenuBar.add(d_resultsMenu);
		d_mainMenuBar.add(d_viewMenu);
		d_mainMenuBar.add(d_helpMenu);

		JFrame frame = getMainFrame();
		frame.setJMenuBar(d_mainMenuBar);
		frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				Accelerators.CRASH, Actions.CRASH_ELTABEX);
		frame.getRootPane().getActionMap().put(Actions.CRASH_ELTABEX, Actions.CRASH_ELTABEX);
		frame.setVisible(true);
		
		return d_mainMenuBar;
	}


	public JMenu createFileMenu()
	{

		d_fileMenu = new guiMenu(Intl.intl("&File"));

		d_fileMenu.add(d_newAction);
		d_fileMenu.add(d_openAction);
		d_fileMenu.addSeparator();
		d_fileMenu.add(d_saveAction);
		d_fileMenu.add(d_saveAsAction);
		d_fileMenu.addSeparator();
		d_fileMenu.add(Actions.getProtectAction());
		d_fileMenu.add(d_prefsAction);
		d_fileMenu.addSeparator();
		d_fileMenu.add(Actions.IMPORT_ACTION);
		
		JMenu exportMenu = new guiMenu(Intl.intl("Export"));
		exportMenu.add(d_writeFDSFileAction);
		exportMenu.add(new ExportScenariosAction(this));
		exportMenu.add(d_exportPyroViewsAction);
		exportMenu.add(d_exportPyroFloorsAction);
		exportMenu.add(d_writeSmokeviewINIFileAction);
		exportMenu.add(d_exportMatDBFileAction);
		exportMenu.add(d_exportReacDBFileAction);
		
		d_fileMenu.add(exportMenu);
		
		d_fileMenu.add(d_screenShotAction);
		d_fileMenu.addSeparator();
		
		// On a recent model file, first offers to save the current model; if the user cancels
		// that, it returns true without opening anything, otherwise it returns the open task's
		// success flag.
		d_mruModelMenu = new MRUMenu(Intl.intl("Recent EltaBex Files"), d_mruModelFiles, new MRUListener()
			{
			public boolean itemSelected(int index, String name) 
			{
				if(!promptSaveIfModified(true))
					return true;
				
				PyroMod pyMod = getMediator();
				
				OpenModelTask tsk = new OpenModelTask(EltaBex.this, pyMod, name );
				pyMod.getTaskManager().exec(tsk, Intl.intl("Open EltaBex File"), 10);
				
				return tsk.success();
				}
			});
		
		d_fileMenu.add(d_mruModelMenu);

		
		// Same pattern for recent FDS files, which are imported as a task that resets the camera.
		d_mruFDSMenu = new MRUMenu(Intl.intl("Recent FDS Files"), d_mruFDSFiles, new MRUListener()
			{
			public boolean itemSelected(int index, String name) 
			{
				if(!promptSaveIfModified(true))
					return true;
				
				PyroMod pyMod = getMediator();
				ImportFDSFile tsk = new ImportFDSFile(EltaBex.this, pyMod, name);
				pyMod.getTaskManager().exec(tsk, Intl.intl("Import FDS File"), PyroTaskManager.OPT_RESET_CAMERA);
			
				return tsk.getSuccess();
				}
			});
		
		d_fileMenu.add(d_mruFDSMenu);


		
		
		d_fileMenu.addSeparator();
		d_fileMenu.add(new ExitAction());
		return d_fileMenu;
	}
	
	public JMenu createEditMenu()
	{
		d_editMenu = new guiMenu(Intl.intl("&Edit"));
		d_editMenu.add(Actions.getUndoAction());
		d_editMenu.add(Actions.getRedoAction());
		d_editMenu.addSeparator();
		d_editMenu.add(Actions.getCutAction());
		d_editMenu.add(Actions.getCopyAction());
		d_editMenu.add(Actions.getCopyFDSAction());
		d_editMenu.add(Actions.getPasteAction());
		d_editMenu.addSeparator();
		Actions.getDeleteAction().addToMenu(d_editMenu);
		d_editMenu.addSeparator();
		d_editMenu.add(Actions.getFindAction());
		d_editMenu.add(Actions.getHideNodeAction());
		d_editMenu.add(Actions.getShowNodeAction());
		d_editMenu.add(Actions.getHideUnselectedNodeAction());
		d_editMenu.add(Actions.getShowAllNodesAction());
		return d_editMenu;
	}
	
	public JMenu createModelMenu()
	{
		d_modelMenu = new guiMenu(Intl.intl("&Model"));
		d_modelMenu.add(Actions.EDIT_LIBRARIES_ACTION);
		d_modelMenu.add(Actions.APPEARANCE_MANAGER_ACTION);
		d_modelMenu.addSeparator();	
		
		 d_modelMenu.add(Actions.getGridAction());
		 
		  d_modelMenu.add(Actions.ZONES_ACTION);
		  
		 d_modelMenu.add(Actions.getExSpecListAction());
		 d_modelMenu.add(Actions.getReactionManagerAction());
		 d_modelMenu.add(Actions.getMaterialManagerAction());
		 d_modelMenu.add(Actions.getSurfaceManagerAction());
		 d_modelMenu.add(Actions.getParticleAction());
		 d_modelMenu.add(Actions.getHvacListAction());
		 d_modelMenu.add(Actions.getModelCheckManagerAction());
		
 		d_modelMenu.addSeparator();
		d_modelMenu.add(Actions.getAddWallAction());
		d_modelMenu.add(Actions.getAddHoleAction());
		d_modelMenu.add(Actions.getAddVentAction());	
		d_modelMenu.add(Actions.getAddSlabAction());
		d_modelMenu.add(Actions.getAddPartCloudAction());

		d_modelMenu.add(Actions.ADD_PART_LOC_ACTION);
		
		d_modelMenu.add(Actions.ADD_INIT_REGION_ACTION);
		d_modelMenu.add(Actions.ADD_HVAC_NODE_ACTION);
		d_modelMenu.add(Actions.ADD_HVAC_DUCT_ACTION);
		d_modelMenu.add(Actions.GLOBAL_ADD_GROUP_ACTION);
		
		d_modelMenu.addSeparator();
		d_modelMenu.add(Actions.CHANGE_GROUP);
		
		d_modelMenu.add(Actions.getTranslateAction());
		d_modelMenu.add(Actions.getMirrorAction());
		d_modelMenu.add(Actions.getScaleAction());
		d_modelMenu.add(Actions.getRotateAction());
		
		d_modelMenu.add(Actions.getRasterizeAction());
		d_modelMenu.addSeparator();
		d_modelMenu.add(Actions.getEditNodeAction());
		return d_modelMenu;

	}
	
	public JMenu createDeviceMenu()
	{
		d_deviceMenu = new guiMenu(Intl.intl("&Devices"));
		d_deviceMenu.add(Actions.CONTROLS_ACTION);
		d_deviceMenu.addSeparator();
		d_deviceMenu.add(Actions.NEW_SIMCTRL_ACTION);
		d_deviceMenu.add(Actions.NEW_TIME_DEVC_ACTION);
		d_deviceMenu.addSeparator();
		d_deviceMenu.add(Actions.NEW_ASPIRATOR_SAMPLER_ACTION);
		d_deviceMenu.add(Actions.NEW_ASPIRATOR_ACTION);
		
		d_deviceMenu.addSeparator();
		d_deviceMenu.add(Actions.NEW_GAS_POINT_DEVICES_ACTION);
		d_deviceMenu.add(Actions.NEW_SOLID_POINT_DEVICES_ACTION);
		d_deviceMenu.addSeparator();
		
		d_deviceMenu.add(Actions.NEW_THERMOCOUPLE_ACTION);	
		d_deviceMenu.add( Actions.NEW_FED_DEVICE_ACTION );
		d_deviceMenu.add(Actions.NEW_FLOW_MEASURER_ACTION);
		d_deviceMenu.add(Actions.NEW_HEAT_RELEASE_RATE_MEASURER_ACTION);
		d_deviceMenu.add(Actions.NEW_LAYER_INFORMATION_MEASURER_ACTION);
		d_deviceMenu.add(Actions.NEW_PATH_OBSCURATION_MEASURER_ACTION);
				
		d_deviceMenu.addSeparator();
		d_deviceMenu.add(Actions.NEW_HEAT_DETECTOR_DEVICE_ACTION);
		d_deviceMenu.add(Actions.getHeatLinkModelManagerAction());
		d_deviceMenu.add(Actions.NEW_SMOKE_DETECTOR_ACTION);
		d_deviceMenu.add(Actions.getSmokeDetectorModelsAction());
		
		
		d_deviceMenu.addSeparator();
		d_deviceMenu.add(Actions.NEW_HVAC_DUCT_DEVICE_ACTION);
		d_deviceMenu.add(Actions.NEW_HVAC_NODE_DEVICE_ACTION);
	
		d_deviceMenu.addSeparator();
		d_deviceMenu.add(      Actions.NEW_SPRINKLER_DEVICE_ACTION    );
		d_deviceMenu.add( 	   Actions.NEW_NOZZLE_ACTION    );
		d_deviceMenu.add(      Actions.NEW_SPRINKLER_LINK_ACTION      );
		d_deviceMenu.add( 	   Actions.getSprayModelManagerAction() );
		d_deviceMenu.add(      Actions.getSprinklerLinkModelManagerAction()        );
		d_deviceMenu.add( 	   Actions.NEW_DRY_PIPE_ACTION    );
		return d_deviceMenu;
	}

	public JMenu createOutputMenu()
	{
		d_outputMenu = new guiMenu(Intl.intl("&Output"));
		d_outputMenu.add(Actions.getProfListAction());
		d_outputMenu.add(Actions.getSliceAction());
		d_outputMenu.add(Actions.getSlice3DAction());
		d_outputMenu.add(Actions.getBoundaryConditionAction());
		d_outputMenu.add(Actions.getIsosurfaceAction());
		d_outputMenu.add(Actions.getPlot3DAction());
		d_outputMenu.add(Actions.getHVACOutputAction());
		d_outputMenu.add(Actions.MSR_STATS_ACTION);
		return d_outputMenu;
	}

	/**
	 * Creates the Analysis menu once and clears it on later calls, so rebuilding after license
	 * changes never duplicates items.
	 */
	public JMenu updateFDSMenu()
	{

		if (d_fdsMenu==null)
		{
			d_fdsMenu = new guiMenu(Intl.intl("&Analysis"));
		}
		else
		{
			d_fdsMenu.removeAll();
		}

		d_fdsMenu.add(Actions.getEditSimulationPropertiesAction());
		d_fdsMenu.add(Actions.getEditOpenMpAction());
		d_fdsMenu.addSeparator();		
		d_fdsMenu.add(RunFdsActions.RUN_FDS_ACTION);
		d_fdsMenu.add(RunFdsActions.RESUME_FDS_ACTION);
		d_fdsMenu.add(RunFdsActions.RUN_FDS_MPI_ACTION);
		d_fdsMenu.add(RunFdsActions.RESUME_FDS_MPI_ACTION);
		
		d_fdsMenu.addSeparator();
		d_fdsMenu.add(RunFdsActions.RUN_FDS_CLUSTER_ACTION);
		d_fdsMenu.add(RunFdsActions.RESUME_FDS_CLUSTER_ACTION);

		JMenu cloudMenu = new guiMenu(Intl.intl("Manage Cloud Simulations"));
		// The cloud submenu holds one external link to the cloud portal.
		Action openCloudPortalAction = new OpenExternalUrlAction(Intl.intl("CFD FEA"), null, "https://cloud.partner.example/");


		cloudMenu.add(openCloudPortalAction);
		d_fdsMenu.add(new JPopupMenu.Separator());
		d_fdsMenu.add(RunFdsActions.RUN_FDS_CLOUD_ACTION);
		d_fdsMenu.add(Actions.VIEW_FDS_CLOUD_JOBS_ACTION);
		d_fdsMenu.add(cloudMenu);
		d_fdsMenu.addSeparator();


		d_fdsMenu.add(Actions.RUN_MODEL_CHECKS_ACTION);


		d_fdsFullLength = d_fdsMenu.getItemCount();
		return d_fdsMenu;
	}


	public JMenu createResultsMenu()
	{
		d_resultsMenu = new guiMenu(Intl.intl("&Results"));
		d_resultsMenu.add(Actions.getResultsPreviewAction());
		d_resultsMenu.add(Actions.RUN_RESULTS_ACTION);
		d_resultsMenu.add(Actions.RUN_SMOKEVIEW_ACTION);
		d_resultsMenu.add(Actions.getTCPlotsAction());
		d_resultsMenu.add(Actions.OPEN_RESULTS_FOLDER);
		d_resultsMenu.addSeparator();
		d_resultsMenu.add(Actions.ARCHIVE_RESULTS);
		d_resultsMenu.add(Actions.RESTORE_RESULTS);
		

		return d_resultsMenu;
	}


    /**
     * Builds a new View menu for the given mode. Every mode gets the three view choices, the theme
     * menu and the units menu. Model modes add filters, clipping, hole cutting, guides, colors and
     * camera resets; 3D adds the navigation toggle; 2D adds the grid choice, snap size and origin
     * marker. The caller must install it with updateMainMenuBar.
     */
    public JMenu updateViewMenu(ViewMode selectedView)
    {
        d_viewMenu = new guiMenu(Intl.intl("&View"));

        // -- for dealing with the 3D View Item [Selection]
        JRadioButtonMenuItem show3DViewItem = new JRadioButtonMenuItem(
                new SelectViewModeAction(Intl.intl("Show 3D View"), ViewMode.MV_3D));
        
        JRadioButtonMenuItem show2DViewItem = new JRadioButtonMenuItem(
                new SelectViewModeAction(Intl.intl("Show 2D View"), ViewMode.MV_2D));
        
        JRadioButtonMenuItem showRecordViewItem = new JRadioButtonMenuItem(
                new SelectViewModeAction(Intl.intl("Show Record View"), ViewMode.RECORD));
        
        // The group makes the three view items mutually exclusive, and the switch below marks the
        // current mode.
        ButtonGroup viewGroup = new ButtonGroup();
        
        viewGroup.add(show3DViewItem);
        viewGroup.add(show2DViewItem);        
        viewGroup.add(showRecordViewItem);

        d_viewMenu.add(show3DViewItem);
        d_viewMenu.add(show2DViewItem);
        d_viewMenu.add(showRecordViewItem);        

        switch (selectedView)
        {
            case MV_2D:
                show2DViewItem.setSelected(true);
                break;
            case MV_3D:
                show3DViewItem.setSelected(true);
                break;
            case RECORD:
                showRecordViewItem.setSelected(true);
                break;
        }

        // --
        d_viewMenu.addSeparator();

        if (selectedView.isModelView)
        {
            d_viewMenu.add(Actions.GLOBAL_ADD_VIEW);
            d_viewMenu.add(Actions.GLOBAL_ADD_SECTION_BOX);
            d_viewMenu.add(Actions.GLOBAL_RESET_SECTION_BOX);
            d_viewMenu.add(Actions.GLOBAL_SAVE_VIEW_CAMERA);
            d_viewMenu.add(Actions.GLOBAL_SHOW_VIEW_CAMERA);

            d_viewMenu.addSeparator();

            JMenu filterActionsSubMenu = new JMenu(Intl.intl("Show Object Types"));
            // The FDS preview filter goes directly into the View menu;
            // all other object filters go into the submenu.
            for (BooleanAction action : d_3dView.getFilterActions())
            {
            	BooleanAction fdsPreviewAction = ModelView.Filter.FDSPREVIEW.action.apply(d_3dView);
                
            	if (action.getName() == fdsPreviewAction.getName())
                {
                    d_viewMenu.add(new JCheckBoxMenuItem(action));
                }
                else
                    guiUtil.addSelectableMenuItem(filterActionsSubMenu, action);
            }

            d_viewMenu.add(filterActionsSubMenu);
            d_viewMenu.addSeparator();

            for (BooleanAction action : d_3dView.getClipFilterActions())
            {
                d_viewMenu.add(new JCheckBoxMenuItem(action));
            }
            d_viewMenu.addSeparator();
        }

        if (selectedView == ViewMode.MV_3D)
        {
            BooleanAction useSVNavAction = d_3dView.getUseSVNavAction();
            JCheckBoxMenuItem smokeViewNavItem = new JCheckBoxMenuItem(useSVNavAction);
            // The listener ties the checkbox to the action's property changes, so a change made
            // elsewhere is reflected in the menu.
            useSVNavAction.addPropertyChangeListener(new SelectableActionListener(smokeViewNavItem, useSVNavAction));
            d_viewMenu.add(smokeViewNavItem);
            
            d_viewMenu.addSeparator();
        }

        if (selectedView.isModelView)
        {

            BooleanAction cutAction = d_3dView.getCutHolesAction();
            JCheckBoxMenuItem cutItem = new JCheckBoxMenuItem(cutAction);
            cutAction.addPropertyChangeListener(new SelectableActionListener(cutItem, cutAction));
            d_viewMenu.add(cutItem);
            d_viewMenu.addSeparator();
        }

        if (selectedView == ViewMode.MV_2D)
        {
            MutuallyExclusiveAction noGridAction = d_3dView.getNoGridAction();
            // Each grid radio item forwards its item events to its exclusive action; the three are
            // added in the order sketch grid, model grids, none.
            JRadioButtonMenuItem noGridBtn = new JRadioButtonMenuItem(noGridAction);
            noGridBtn.addItemListener(noGridAction);
            MutuallyExclusiveAction sketchAction = d_3dView.getSketchGridAction();
            JRadioButtonMenuItem sketchBtn = new JRadioButtonMenuItem(sketchAction);
            sketchBtn.addItemListener(sketchAction);
            MutuallyExclusiveAction modelGridAction = d_3dView.getModelGridsAction();
            JRadioButtonMenuItem modelGridsBtn = new JRadioButtonMenuItem(modelGridAction);
            modelGridsBtn.addItemListener(modelGridAction);

            
            d_viewMenu.add(sketchBtn);
            d_viewMenu.add(modelGridsBtn);            
            d_viewMenu.add(noGridBtn);
            d_viewMenu.add(d_3dView.getEditSnapSizeAction());

            // Menu Item: Coordinates Origin Marker
            JCheckBoxMenuItem showOrigin = new JCheckBoxMenuItem(d_3dView.getShowOriginAction());
            d_3dView.getShowOriginAction().addPropertyChangeListener(
            		new SelectableActionListener(showOrigin, d_3dView.getShowOriginAction()));
            d_viewMenu.add(showOrigin);
            // --
            d_viewMenu.addSeparator();
        }
        
        if (selectedView.isModelView)
        {
        	JCheckBoxMenuItem showGuides = new JCheckBoxMenuItem(d_3dView.getShowGuidesAction());
        	d_3dView.getShowGuidesAction().addPropertyChangeListener(
            		new SelectableActionListener(showGuides, d_3dView.getShowGuidesAction()));
        	d_viewMenu.add(showGuides);
        	
           	JCheckBoxMenuItem showPointer = new JCheckBoxMenuItem(d_3dView.getShowPointerAction());
        	d_3dView.getShowPointerAction().addPropertyChangeListener(
            		new SelectableActionListener(showPointer, d_3dView.getShowPointerAction()));
        	d_viewMenu.add(showPointer);
        	d_viewMenu.addSeparator();
        }

        if (selectedView == ViewMode.RECORD)
        {
        }

        // A new theme menu and color menu are built on each rebuild and stored in the fields.
        d_themeMenu = new ThemeChooserMenu( Intl.intl("Theme") );
        d_viewMenu.add( d_themeMenu );
        
        
        if(selectedView.isModelView)
        {
            d_colorMenu = new ColorMgrMenu(Intl.intl("&Color Scheme"), d_colorManager );
            d_viewMenu.add(d_colorMenu);
        }

        JMenu unitsMenu = new guiMenu(Intl.intl("&Units"));
        guiUtil.addMEMenuItems(unitsMenu, new SelectableAction[]{UnitsAction.SI_ACTION, UnitsAction.NON_SI_UNITS_ACTION});
        d_viewMenu.add(unitsMenu);

        if(selectedView.isModelView)
        {
            d_viewMenu.addSeparator();
            d_viewMenu.add(d_3dView.getResetToAllAction());
            d_viewMenu.add(d_3dView.getResetToSelectedAction());
            d_viewMenu.add(d_3dView.getFillViewAction());
        }

        return d_viewMenu;
    }


	private class RegisterAction extends guiAction
	{

		private static final long serialVersionUID = -223740323501920782L;

		public RegisterAction() {
			super(Intl.intl("&License") + "...");

		}

		/**
		 * Does nothing but log when licensing has not been set up yet; otherwise it opens the
		 * activation dialog.
		 */
		public void actionPerformed(ActionEvent e) {
			if (d_licenseMgr==null)
			{
				System.err.println("null license manager");
				return;
			}	
	
			showActivationDialog();
		}
	}


	/**
	 * Modal activation dialog; afterwards the FDS menu and toolbar are rebuilt and all preferences
	 * saved, so license changes show up and persist.
	 */
	public void showActivationDialog() {
    	ActivationDlg dlg = new ActivationDlg(getMainFrame(), d_licenseMgr,
				"EltaBex 2023.3.1206",null,getPrefs(), PyroPrefs.LicenseDirProp,
				PyroPrefs.LicenseServerProp, new Color(.61f,.76f,.93f));
    	dlg.doModal();

    	updateFDSMenu();
    	updateToolbar();

        savePreferences();
    }


    public JMenu createHelpMenu()
	{
		d_helpMenu = new guiMenu(Intl.intl("&Help"));

		// Manual links are built from the documentation version, and the FDS and Smokeview guide
		// links from the FDS design version's major, minor and maintenance numbers.
		String urlVerSlug = Version.getDocsVersion();
		Action openManualAction = new OpenExternalUrlAction(Intl.intl("Eltabex &User Manual"), 
			null, String.format("https://support.vendor.example/docs/eltabex/%s/user-manual/", urlVerSlug));
		
		Action openResultsManual = new OpenExternalUrlAction(Intl.intl("EltaBex &Results Manual"), 
			null, String.format("https://support.vendor.example/docs/eltabex/%s/results-user-manual/", urlVerSlug));
		
		Action openWebDocsAction = new OpenExternalUrlAction(Intl.intl("More Help &Online"), null,
			"https://support.vendor.example/eltabex/");

		String urlFdsSlug = String.format("https://github.com/firemodels/fds/releases/download/FDS-%d.%d.%d/", 
			Version.FDS_DESIGN.major, Version.FDS_DESIGN.minor, Version.FDS_DESIGN.maintenance);
		String urlFdsGuide = urlFdsSlug + "FDS_User_Guide.pdf";
		String urlFdsTechRef = urlFdsSlug + "FDS_Technical_Reference_Guide.pdf";
		String urlSmvGuide = urlFdsSlug + "SMV_User_Guide.pdf";

		guiMenu moreHelp = new guiMenu(Intl.intl("More &Help"));
		moreHelp.add(new OpenExternalUrlAction(Intl.intl("&FDS User Guide"), null,
			urlFdsGuide));

		moreHelp.add(new OpenExternalUrlAction(Intl.intl("FDS &Technical Reference"), null,
			urlFdsTechRef));

		moreHelp.add(new OpenExternalUrlAction(Intl.intl("&Smokeview User Guide"), null,
			urlSmvGuide));

		d_helpMenu.add(openManualAction);
		d_helpMenu.add(openResultsManual);
		d_helpMenu.add(openWebDocsAction);
		d_helpMenu.add(moreHelp);
		
		d_helpMenu.addSeparator();
		Action registerItem = new RegisterAction();
		d_helpMenu.add(registerItem);

		d_helpMenu.add(new RemoveLicenseAction());
		d_helpMenu.add(new CheckForUpdatesAction());

		// Development builds also get a menu item, with an accelerator, that asks the JVM to run
		// garbage collection.
		if(isDev())
		{
			Action runGC = new guiAction(Intl.intl("Run Java Garbage Collector")) {
				private static final long serialVersionUID = 4614702983731840826L;

				@Override
				public void actionPerformed(ActionEvent e) {
					System.gc();
				}
			};

			runGC.putValue(Action.ACCELERATOR_KEY, Accelerators.GARBAGE_COLLECTOR);

			d_helpMenu.addSeparator();
			d_helpMenu.add(runGC);
		}

		d_helpMenu.addSeparator();
		d_helpMenu.add(new SaveOutputLogAction());
		d_helpMenu.add(new HelpAboutAction());

		return d_helpMenu;
	}


	/**
	 * Updates the menus, layout and tab for the new mode; for modes other than the record view the
	 * 3D view is also switched to that mode.
	 */
	private void setMode(ViewMode newMode)
	{
	    // Nothing to do on Record View
		if (newMode == ViewMode.RECORD)
		    d_viewChangeListener.updateActiveView(newMode);
		
		else
		{			
		    d_viewChangeListener.updateActiveView(newMode);
		    d_3dView.setMode(newMode);
		}
	}

	/**
	 * Keeps the selected tab, the View menu and the view mode in step. The one-permit semaphore
	 * stops the loop between tab events and programmatic tab changes: whichever path acquires it
	 * first makes the other return or skip its tab selection.
	 */
	class ViewChangeListener implements ChangeListener, IEventObserver
	{
	    private final Semaphore d_tabLock = new Semaphore(1);

	    /**
	     * When the user clicks a tab this takes the permit and calls setMode, whose
	     * updateActiveView then fails tryAcquire and does not reselect the tab. When
	     * updateActiveView holds the permit, the change event from setSelectedIndex fails here and
	     * returns.
	     */
	    public void stateChanged(ChangeEvent e)
	    {
	        // If the tab lock was not acquired, then we
	        // are placing the active view elsewhere, and
	        // should do no work.
	        if (!d_tabLock.tryAcquire())
	            return;

	        // Index 0 is the 3D view, 1 the 2D view, and any other index, including -1 for no
	        // selection, the record view.
	        switch (d_mainView.getSelectedIndex()) {
	        case VIEW_3D:
	            setMode(ViewMode.MV_3D);
	            break;
	        case VIEW_2D:
	            setMode(ViewMode.MV_2D);
	            break;
	        // View Record
	        default:
	            setMode(ViewMode.RECORD);
	            break;
	        }

            d_tabLock.release();
	    }

	    /**
	     * A model change rebuilds from the active view, with the default mode as fallback;
	     * otherwise a camera change applies the active view's stored mode, if it has one.
	     */
	    public void update(Events events) {        
	        if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) {
	            initActiveView();
	        }
	        
	        else if (View.isCamChanged(d_mediator, events)) {
	            EltaBex.this.updateActiveView();
	        }
        }

		/**
		 * The menu and layout are always updated; the tab is selected only if the permit is free,
		 * which is false while a user tab click is being handled.
		 */
		public void updateActiveView(ViewMode mode)
	    {
	        updateViewMenu(mode);
	        updateMainMenuBar();
	        updateViewLayout(mode);
	        
	        if (d_tabLock.tryAcquire())
	        {    
	            switch(mode)
	            {
	                case MV_2D: d_mainView.setSelectedIndex(VIEW_2D);
	                break;
	                case MV_3D: d_mainView.setSelectedIndex(VIEW_3D);
	                break;
	                case RECORD: d_mainView.setSelectedIndex(VIEW_RECORD);
	                break;
	            }
	            d_tabLock.release();
	        }
         }
	}
	
	
    /**
     * Uses the active view's stored mode, or the default mode when none is stored.
     */
    private void initActiveView()
    {
        View activeView = d_mediator.getViews().getActiveView();
        ViewMode vm = activeView.getViewMode().orElse(ViewMode.getDefault());
        d_viewChangeListener.updateActiveView(vm);
    }


    /**
     * Does nothing when the active view has no stored mode.
     */
    private void updateActiveView()
    {
    	View activeView = d_mediator.getViews().getActiveView();
        activeView.getViewMode().ifPresent(vm -> d_viewChangeListener.updateActiveView(vm));
    }
	
    
    /**
     * Set the camera to the specified settings and viewMode.
     * 
     * @param cstate The {@link CameraState} used to position the camera. 
     * @param ntool The {@link View.NavTool} used to position the camera.
     */
    public void setView(CameraState cstate, View.NavTool ntool)
    {
        // Menus and tab switch to the camera's mode before the camera is applied to the 3D view.
        d_viewChangeListener.updateActiveView(cstate.getViewMode());
        d_3dView.setView(cstate, ntool);
    }


    
	/**
	 * Left panel: floor view on top, tree toolbar below it, and the tree in a scroll pane that
	 * always shows a horizontal bar.
	 */
	public Component createLeftPanel()
	{
	    JScrollPane pane = new JScrollPane(d_treeView);
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        
        JToolBar tbTree = new JToolBar(JToolBar.HORIZONTAL);
        tbTree.add(d_treeView.getAutoExpandButton());
        tbTree.addSeparator();
        tbTree.add(d_treeView.getCollapseAllButton());
        tbTree.add(d_treeView.getExpandAllButton());
        tbTree.setFloatable(false);

        Utils.noToolBarFocus(tbTree);
        
        registerHorizontalViewToolbar(d_floorView); 
        
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(d_floorView, BorderLayout.NORTH);
        northPanel.add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.CENTER);
        northPanel.add( tbTree, BorderLayout.SOUTH );
                 
        guiPanel panel = new guiPanel();
        
        panel.add(northPanel, BorderLayout.NORTH);
        panel.add(pane, BorderLayout.CENTER);
        

        return panel;
	}

	/**
	 * Registers the sketch grid and record view as modification targets, so their own changes
	 * count as unsaved work. The tabs are added in the order fixed by VIEW_3D, VIEW_2D and
	 * VIEW_RECORD.
	 */
	public Component createViewModes()
	{
	    // Cannot be initialized in Constructor
		d_modifiedTracker.addTarget(d_3dView.getSketchGrid());
		
		d_3DPanel = d_3dView.getViewComponent();
		
		d_colorManager.addColorChangedListener(d_recordView);
		d_modifiedTracker.addTarget(d_recordView);

		d_mainView = new JTabbedPane(JTabbedPane.BOTTOM );

		// Under the Windows look and feel, negative insets trim the tabbed pane's default border.
		if (UIManager.getLookAndFeel().getClass().getName().equals(
            	"com.sun.java.swing.plaf.windows.WindowsLookAndFeel"))
			d_mainView.setBorder(BorderFactory.createEmptyBorder(-2, -2, -1, -4));
		
		d_mainView.add(Intl.intl("3D View"), d_3DPanel);
		// The 2D tab has no component of its own; selecting it switches the mode of the 3D view
		// through setMode.
		d_mainView.add(Intl.intl("2D View"), null);
		d_mainView.add(Intl.intl("Record View"), d_recordView);

		// The same listener reacts both to tab changes and to mediator events.
		d_viewChangeListener = new ViewChangeListener();
		d_mainView.addChangeListener(d_viewChangeListener);
		d_mediator.getEvents().addObserver(d_viewChangeListener);
		
		return d_mainView;
	}


	public RecordView getRecordView()
	{
		return d_recordView;
	}

    
    public void setUnitSystem(UnitSystem system)
    {
        d_unitSystem = system;
    }


    public UnitSystem getUnitSystem()
    {
        return d_unitSystem;
    }

	/**
	 * Casts the current Application directly, so it requires the running app to be of this class.
	 */
	public static EltaBexLM getLicenseManager()
	{
		return ((EltaBex)Application.getApp()).d_licenseMgr;		
	}

	/**
	 * Uses sun.arch.data.model when present; otherwise it looks for "64" anywhere in the VM name,
	 * case-insensitively.
	 */
	public static boolean is64Bit()
	{
		String bits = System.getProperty("sun.arch.data.model", null);

		if(bits == null) {
			String name = System.getProperty("java.vm.name");
			return name.toLowerCase().indexOf("64") >= 0;
		}
		else
			return bits.equals("64");
	}


	/**
	 * FreeImage is loaded with one alternative library name listed; the application's own native
	 * library follows.
	 */
	protected void loadLibraries() {
		loadLib("FreeImage", new String[]{"FreeImaged"});
		loadLib("EltaBex", new String[0]);
	}


	/**
	 * Refreshes the title on construction and once per event batch that contains a filename change
	 * on any PyroMod channel.
	 */
	class FrameDomainListener implements IEventObserver
	{
		public FrameDomainListener() {
			updateTitle();
		}

		@Override
		public void update(Events events) {
			for(EventChannel<?> channel : events.getAffectedChannels(PyroMod.class)) {
				if(channel.containsChange(PyroMod.EVT_FILENAME_CHANGED)) {
					updateTitle();
					break;
				}
			}
		}
	}


	private void updateTitle()
	{
		// The title looks like "EltaBex 2023.3.1206 - *model.psm (write-protected)". A '*' marks
		// unsaved changes, and "Untitled" is used when there is no filename.
		String title = getFrameTitleBase() + " - ";

		if(d_modifiedTracker.isModified())
			title += "*";

		if(d_filename == null)
			title += "Untitled";
		else
			title += d_filename;

		if(d_mediator.isWriteProtected())
			title += " " + Intl.intl("(write-protected)");

		getMainFrame().setTitle(title);
	}



	
	/**
	 * Tracks unsaved changes from two sources: its own flag, set by model events, and registered
	 * Modifiable targets that report their own state.
	 */
	private class ModifiedDomainListener implements IEventObserver {

		private boolean		d_modified;
		private Vector<Modifiable>	d_targets;


		public ModifiedDomainListener() {
			d_modified = false;
			d_targets = new Vector<Modifiable>();
		}


		/**
		 * Additions and removals always count as modifications; changes count only when every
		 * change is of a modifying kind.
		 */
		private boolean isModifiedEvt(IEventRecord<?> oevts) {
			return oevts.hasAddedObjs() || oevts.hasRemovedObjs() || (oevts.hasChangedObjs() && 
				oevts.areChangesExclusiveTo(EventUtil.acceptOnlyModifying()));
		}

		/**
		 * A filename change in a batch wins over modifications in the same batch, so a save or
		 * open, which both fire EVT_FILENAME_CHANGED, clears the unsaved state.
		 */
		public void update(Events events)
		{
			boolean reset = false;
			boolean modified = false;
			
			// handle PyroMod events
			IEventRecord<PyroMod> pyromodEvts = events.getEvents(PyroMod.class);

			reset = reset || pyromodEvts.containsChange(PyroMod.EVT_FILENAME_CHANGED);
			modified = modified || isModifiedEvt(pyromodEvts);

			// After a run-settings or model change, the FDS run dropdown shows the mode of the
			// last run.
			if(pyromodEvts.containsChange(PyroMod.EVT_FDS_RUN_CHANGED) || pyromodEvts.containsChange(PyroMod.EVT_MODEL_CHANGED))
				setFDSRunMode(d_mediator.getLastFDSRun().mode);

			// handle Object Events
			IEventRecord<Object> otherEvts = events.getEvents(Object.class, FDSObjectRasterization.class, PyroMod.class);
			modified = modified || isModifiedEvt(otherEvts);

			if(reset) reset();
			else if(modified) setModified();
		}


		/**
		 * The own flag is set to d_forceSavePrompt rather than false, so a model marked for a
		 * forced save prompt still counts as modified; targets and the backup are cleared and the
		 * title refreshed.
		 */
		private void reset() {
			d_modified = d_forceSavePrompt;

			for(Modifiable target : d_targets)
				target.setModified(false);

			updateTitle();
			d_backup.setModified(false);
		}


		private void setModified() {
			d_modified=true;
			d_backup.setModified(true);
			updateTitle();
		}


		public void addTarget(Modifiable target) {
			d_targets.add(target);
		}


		/**
		 * True if the own flag is set or any target reports a modification.
		 */
		public boolean isModified() {
			if(d_modified)
				return true;

			for(Modifiable target : d_targets) {
				if(target.isModified())
					return true;
			}

			return false;
		}

	}
	
	/**
	 * New Model: after the save prompt passes, updates are paused while the view and model are
	 * reset, then model and filename change events are fired, which reset the tracker, the title
	 * and the active view.
	 */
	private class NewAction extends guiAction 
	{
		private static final long serialVersionUID = -1379000806342902795L;

		public NewAction() {
			super(Intl.intl("&New"), PyroGuiUtil.loadTeciIcon("New16.gif"));
			putValue(ACCELERATOR_KEY, Accelerators.NEW);
			putValue(SHORT_DESCRIPTION, Intl.intl("New"));
		}

		public void actionPerformed(ActionEvent e) {
			if(promptSaveIfModified(true)) 
			{
				getMediator().pauseUpdates(false);

				resetView();

				PyroMod pyMod = getMediator();
				Task tsk = new ResetModelTask(pyMod);
				pyMod.getTaskManager().exec(tsk, Intl.intl("New Model"), 6 );	

				getMediator().resumeUpdates();

				getMediator().getEvents().changed(getMediator(), PyroMod.EVT_MODEL_CHANGED, PyroMod.EVT_FILENAME_CHANGED);
			}
		}
	}
	
	/**
	 * Any mode other than parallel, cluster or cloud maps to the plain local run; the toolbar must
	 * already exist because the dropdown is used here.
	 */
	public void setFDSRunMode(FDSRun.Mode type)
	{	
		Action defAction;
		switch(type)
		{
		case PARALLEL:
			defAction = RunFdsActions.RUN_FDS_MPI_ACTION;
			break;
		case CLUSTER:
			defAction = RunFdsActions.RUN_FDS_CLUSTER_ACTION;
			break;
		case CLOUD:
			defAction = RunFdsActions.RUN_FDS_CLOUD_ACTION;
			break;
		default:
			defAction = RunFdsActions.RUN_FDS_ACTION;
			break;
		}
		d_fdsRunDropdown.setSelectedAction(defAction);
	}


	public DropDownButton getFDSRunDropdown() {
		return d_fdsRunDropdown;	
	}


	/**
	 * Restores the default snap spacing, the sketch grid snapper and the default filters, and
	 * clears the filename without forcing a save prompt.
	 */
	private void resetView()
	{
		double	spacing = PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing);

		d_3dView.setSketchGridSpacing(spacing);
		d_3dView.setActiveSnapper(ModelView.SNAPPER_SKETCH);
		d_3dView.resetFilterProps();
		
		setFilename(null, false);
	}


	/**
	 * scheduleSave true makes the next plain Save ask for a name and keeps the model marked as
	 * modified after the next tracker reset.
	 */
	public void setFilename(String fn, boolean scheduleSave)
	{
		d_filename = fn;
		d_forceSavePrompt = scheduleSave;

		if(d_filename != null)
			setCurrentDir(new File(fn));
	}




	public void setSnapToSpacing( double spacing )
	{
		d_3dView.setSketchGridSpacing( spacing );
	}


	public ModelView getModelView()
	{
		return d_3dView;
	}
	
	public MRUMenu getMRUMenu()
	{
		return d_mruModelMenu;
	}

	public MRUMenu getFDSMRUMenu()
	{
		return d_mruFDSMenu;
	}
	
	public String getFilename()
	{
		return d_filename;
	}

	
	/**
	 * A plain Save asks for a file name when the model is untitled or a prompt has been scheduled.
	 */
	public boolean getPromptOnNextSave()
	{
		return d_filename==null || d_forceSavePrompt;
	}


	/**
	 * Asks for an image file named after the model, remembers its folder, and leaves the capture
	 * to a modal snapshot dialog on the 3D view.
	 */
	public class ScreenShotAction extends guiAction {
		private static final long serialVersionUID = -4214631769979609605L;

		public ScreenShotAction() {
			super(Intl.intl("Screenshot") + "...", (Icon)null);
		}
		public void actionPerformed(ActionEvent e) {
			
			guiJFXFileChooser chooser=new guiJFXFileChooser(
					EltaBex.getApp().suggestFile("png").getName(),
					PyroPrefs.get( PyroPrefs.OPEN_DIR_PREF ),
							null,
							Boolean.valueOf(true),
							Boolean.valueOf(true),
							Boolean.valueOf(false),
							new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_JPEG_SINGLE, FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA, FileFilters.EXT_FILTER_GIF, FileFilters.EXT_FILTER_PPM}
			);
			
			File f=chooser.showSaveDialog();
			
			if (f==null)
				return;
			
			PyroPrefs.set( PyroPrefs.OPEN_DIR_PREF, f.getParent() );
			
			SnapshotDialog dlg = new SnapshotDialog(getActiveFrame(), (EltaBex)Application.getApp(), d_3dView, f);
			dlg.doModal();		
		}
	}


	/**
	 * Swaps the model file's extension, so a model saved as room.psm suggests room.fds for "fds";
	 * untitled models suggest "untitled." plus the extension.
	 */
	public File suggestFile(String ext) 
	{
		String fn = d_filename;

		return fn == null ?
			new File(String.format(Intl.intl("untitled.%s"), ext)) :
			new File(FilenameManager.changeExtension(fn, ext));
	}


	/**
	 * For a saved model the suggested name is the generated CHID plus .fds; returns null if the
	 * user cancels, otherwise remembers the chosen folder.
	 */
	public File getFDSSaveFile()
	{
		File defFn = suggestFile("fds");

		if(Objects.nonNull(getFilename())) {
			String chid = FDSRenderer.generateChid(new File(getFilename()).getName(),
				FDSRenderer.getDefaultScenarioNameForChid(getMediator().getScenarios()));
			defFn = new File(defFn.getParentFile(), String.format("%s.fds", chid));
		}

		guiJFXFileChooser chooser=new guiJFXFileChooser(defFn.getName(),
			PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
			Intl.intl("Choose a Location to Save the FDS Data File"),
			Boolean.valueOf(false),
			Boolean.valueOf(false),
			Boolean.valueOf(false),
			new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_FDS6});

		File f=chooser.showSaveDialog();

		if (f==null)
			return null;

		PyroPrefs.set( PyroPrefs.OPEN_DIR_PREF, f.getParent() );

		return f;
	}


	/** returns true on success */
	public boolean writeFDSFile(File file, boolean silent, FDSRenderer.RENDER_ORIGIN origin)
	{
		try
		{
			if(!file.exists())
				if(!file.createNewFile())
					throw new IOException(Intl.intl("Unable to create new file"));

			beginWaitCursor();
			FDSRenderer writer = FDS.newRenderer(getMediator(),
				silent ? d_fdsRenderProps : new PromptingFDSRenderProps(d_mediator, d_fdsRenderProps), origin);
			writer.renderFile( file );
			endWaitCursor();

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(getMainFrame(),
					Intl.intl("An error occurred creating the file") + ":\n"+e.getMessage(),
					Intl.intl("File Error"), JOptionPane.ERROR_MESSAGE);

			return false;
		}
	}


	/**
	 * Opens a model after the save prompt passes; the chosen folder is remembered before the open
	 * task starts.
	 */
	private class OpenAction extends guiAction 
	{
		private static final long serialVersionUID = -314777515582078033L;

		public OpenAction() {
			super(Intl.intl("&Open") + "...", Actions.createIcon("thunderheadeng/gui/graphics/Open16.gif"));
			putValue(ACCELERATOR_KEY, Accelerators.OPEN);
			putValue(SHORT_DESCRIPTION, Intl.intl("Open"));
		}


		public void actionPerformed(ActionEvent e)
		{
			if( !promptSaveIfModified(true))
				return;

			guiJFXFileChooser chooser=new guiJFXFileChooser(null,
				PyroPrefs.get( PyroPrefs.OPEN_DIR_PREF ),
				null,
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				Boolean.valueOf(false),
				new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_ELTABEX});

			File f=chooser.showOpenDialog();

			if(f == null)
				return;
			else
			{
				PyroPrefs.set( PyroPrefs.OPEN_DIR_PREF, f.getParent() );
				
				PyroMod pyMod = getMediator();
				Task tsk = new OpenModelTask(EltaBex.this, pyMod, f.getAbsolutePath());
				pyMod.getTaskManager().exec(tsk, Intl.intl("Open Model"), 14);
			}
		}
	}


	class SaveAction extends guiAction {
		private static final long serialVersionUID = -3394671309391787050L;

		public SaveAction() {
			super(Intl.intl("&Save"), PyroGuiUtil.loadTeciIcon("Save16.gif"));
			putValue(ACCELERATOR_KEY, Accelerators.SAVE);
			putValue(SHORT_DESCRIPTION, Intl.intl("Save"));
		}

		/**
		 * Plain Save asks for a name only for an untitled model or a scheduled prompt.
		 */
		public void actionPerformed(ActionEvent e) {
			doSave(false);
		}
	}


    class SaveAsAction extends guiAction {
		private static final long serialVersionUID = -5573502808869847714L;

		public SaveAsAction() {
			super(Intl.intl("S&ave As") + "...");
			putValue(SHORT_DESCRIPTION, Intl.intl("Save As"));
		}

		public void actionPerformed(ActionEvent e) {
			// Save As always asks for a file name.
			doSave(true);
		}
	}
    

    /**
     * Saves the model if it has unsaved changes, prompting for a file
     * name when none has been chosen yet.
     */
    public boolean saveIfModified()
    {
        // Saves only when the tracker reports changes; with nothing to save it returns true.
        if (d_modifiedTracker.isModified())
            return doSave(false);

        return true;
    }


	/**
	 * Suggests the model name with a .psm extension, remembers the chosen folder, and returns null
	 * on cancel.
	 */
	public File promptSaveFile()
	{
		guiJFXFileChooser chooser=new guiJFXFileChooser(suggestFile("psm").getName(),
			PyroPrefs.get( PyroPrefs.OPEN_DIR_PREF ),
			null,
			Boolean.valueOf(false),
			Boolean.valueOf(false),
			Boolean.valueOf(false),
			new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_ELTABEX});

        File f=chooser.showSaveDialog();

        if (f==null)
        	return null;
        else
        {
        	PyroPrefs.set( PyroPrefs.OPEN_DIR_PREF, f.getParent() );
        }

        return f;
	}

	
	/**
	 * Returns false when the user cancels the file dialog; otherwise it saves to the chosen file
	 * or the current one.
	 */
	public boolean doSave(boolean bForcePrompt)
	{
		File saveFile;
		if(bForcePrompt || getPromptOnNextSave())
		{
			saveFile = promptSaveFile();

			if(saveFile == null)
				return false;
		}
		else
			saveFile = new File(d_filename);
		
		return doSave(saveFile);
	}


	/**
	 * Pending record-view edits are applied first so they are written. After a successful write
	 * the file goes to the recent list, becomes the current filename, and EVT_FILENAME_CHANGED
	 * clears the unsaved state and updates title and backup.
	 */
	public boolean doSave(File saveFile)
	{
		beginWaitCursor();
		
        d_recordView.applyChanges();
        
			ObjectOutputStream oos = null;
			try {
				oos = new EltaBexObjectOutputStream( new BufferedOutputStream(
					new FileOutputStream(saveFile)) );
				writeModel(d_mediator, oos);

				d_forceSavePrompt = false;
				d_mruModelMenu.usedFile(saveFile.getAbsolutePath());
				d_filename = saveFile.getAbsolutePath();
				d_mediator.getEvents().changed(d_mediator, PyroMod.EVT_FILENAME_CHANGED);
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
				error(new guiExceptionError(ex));

			} finally {
				if(oos != null)
					try {
						oos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
						error(ex.getMessage());
						return false;
					}
				endWaitCursor();
			}
		return false;
	}


	/**
	 * Writes the model, then the sketch grid spacing as a double, the active snapper as an int and
	 * the filter settings as an object; code that loads the file must read them back in exactly
	 * this order.
	 */
	public void writeModel(PyroMod pyMod, ObjectOutputStream oos) throws IOException
	{
	    if(d_3dView == null)
	        throw new IOException("ModelView required for saving model.");
	    
		pyMod.saveModel(oos);

		oos.writeDouble(d_3dView.getSketchGridSpacing());

		int snapper = d_3dView.getCurrentSnapper();
		oos.writeInt(snapper);
		
		oos.writeObject(d_3dView.getFilterProps());
	}

	
	/**
	 * Checks the model first, then asks for a target file, then writes it with user prompts
	 * enabled; cancelling at either step writes nothing.
	 */
	class ExportFDSFileAction extends guiAction {

		private static final long serialVersionUID = -9165823869304520671L;

		
		public ExportFDSFileAction() {
			super(Intl.intl("FDS File") + "...", PyroGuiUtil.loadTeciIcon("Export16.gif"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Write FDS File"));
		}


		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod pyMod = app.getMediator();
			if(!FdsIoUtil.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.DEFAULT))
				return;

			File outFile = app.getFDSSaveFile();

			if(outFile == null)
				return;

			EltaBex.this.writeFDSFile(outFile, false, FDSRenderer.RENDER_ORIGIN.DEFAULT);
		}
	}

	
	/**
	 * Enabled only while the surface manager holds at least one surface; events touching Surface
	 * channels re-evaluate that.
	 */
	class ExportSurfaceDatabaseFileAction extends guiAction implements IEventObserver {
		
		private static final long serialVersionUID = 8282010341995972716L;
		
		public ExportSurfaceDatabaseFileAction(){
			super(Intl.intl("Surface Database") + "...", PyroGuiUtil.loadEltaBexIcon("surf2.gif"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Export Surface Database"));
			setEnabledUpdator( ()-> !d_mediator.getSurfaceMgr().flatten().isEmpty() );
			d_mediator.getEvents().addObserver(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mod = getMediator();
			Composite<Surface> man = mod.getSurfaceMgr();
			Actions.exportToFile(getMainFrame(), null, mod, man.flatten(), 
				PyroPrefs.LastFDSDatabaseDirProp.key.toString());
		}
		
		@Override
		public void update(Events events){
			if(!events.getAffectedChannels(Surface.class).isEmpty())
				updateEnabled();
		}
	}
	
	/**
	 * Same pattern for reactions: enabled only while at least one reaction exists, and
	 * re-evaluated on Reaction events.
	 */
	class ExportReactionDatabaseFileAction extends guiAction implements IEventObserver {
		
		private static final long serialVersionUID = -3794092544985096221L;
		
		public ExportReactionDatabaseFileAction(){
			super(Intl.intl("Reaction Database") + "...", PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Export Reaction Database"));
			setEnabledUpdator( ()-> !d_mediator.getReactions().flatten().isEmpty() );
			d_mediator.getEvents().addObserver(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mod = getMediator();
			Composite<Reaction> man = mod.getReactions();
			Actions.exportToFile(getMainFrame(), null, mod, man.flatten(), 
				PyroPrefs.LastFDSDatabaseDirProp.key.toString());
		}
		
		@Override
		public void update(Events events) {
			if(!events.getAffectedChannels(Reaction.class).isEmpty())
				updateEnabled();
		}
	}

	
	/**
	 * Shows the preferences dialog on the given tab and saves its data only when closed with OK.
	 */
	private void editPreferences(PreferencesDialog.Tabs tab)
	{
		PreferencesDialog dlg = new PreferencesDialog(d_3dView::getDefaultPrefs,
			RenderPrefs::getPreferredPrefs, RenderPrefs::getCompatibilityPrefs, tab);
		if (dlg.doModal()==guiDialog.OK)
		{
			dlg.saveData();
		}
	}


	class PreferencesAction extends guiAction {
		private static final long serialVersionUID = -4195888250080653592L;

		public PreferencesAction() {
			super(Intl.intl("&Preferences...") );
		}

		public void actionPerformed(ActionEvent e)
		{
			editPreferences(PreferencesDialog.Tabs.ELTABEX);
		}
	}
	
	/**
	 * Removes a local license by running a helper executable on the license files. A location
	 * containing "@" is treated as a floating license and refused. Success means every listed file
	 * is gone; after that, licensing restarts and the app exits if it is no longer authorized.
	 */
	private class RemoveLicenseAction extends guiAction
	{
		private static final long serialVersionUID = 3921008626534333576L;

		public RemoveLicenseAction()
		{
			super(Intl.intl("&Remove License..."), Actions.createIcon("eltabex/icons/blank16.gif"));
		}


		/**
		 * Each child stream is drained on its own thread, so the helper cannot block on a full
		 * output pipe while this thread waits for it.
		 */
		private void redirectStream(InputStream in, OutputStream out)
		{
			new Thread()
			{
				public void run()
				{
					FDSRunMonitor.redirectStream(out, in);
				}

			}.start();

		}


		public void actionPerformed(ActionEvent evt)
		{
			String strFiles = d_licenseMgr.getLicenseLocation();

			if(strFiles.contains("@")) {
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
					Intl.intl("Unable to remove floating license."),
					Intl.intl("Invalid License Type"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			int result = JOptionPane.showConfirmDialog(
					EltaBex.getApp().getMainFrame(),
					Intl.intl("Permenantly remove license?"),
					Intl.intl("Remove License"),
					JOptionPane.OK_CANCEL_OPTION);

			if(result == JOptionPane.OK_OPTION)
			{
				try
				{
					// Files are separated by ';'; for example "a.lic;b.lic" gives the arguments
					// helper, a.lic, b.lic, with the helper path in quotes.
					String[] files = strFiles.split(";");
					
					String[] procArgs = new String[files.length + 1];
					
					procArgs[0] = String.format("\"%s\"", 
						EltaBex.getApp().getInstallDir() + File.separator + "uacAwareDelete.exe");
					
					System.arraycopy(files, 0, procArgs, 1, files.length);
					
					Process p = Runtime.getRuntime().exec(procArgs, null, null);

					//redirect standard streams to stop deadlock
					redirectStream(p.getInputStream(), System.out);
					redirectStream(p.getErrorStream(), System.err);

					
					int code = p.waitFor();
					System.out.printf("uacAwareDelete.exe returned with exit code: %s%n", code);
					
					boolean deleted = true;
					
					for(String fn : files)
					{
						File f = new File(fn);
						// Stays true only if no listed file still exists.
						deleted &= !f.exists();
					}

					if(deleted) 
					{
						String[] ccCodes = new String[]
							{
								"<CONFIRMATION_CODE_1>",
								"<CONFIRMATION_CODE_2>",
								"<CONFIRMATION_CODE_3>",
								"<CONFIRMATION_CODE_4>",
								"<CONFIRMATION_CODE_5>",
								"<CONFIRMATION_CODE_6>",
								"<CONFIRMATION_CODE_7>",
								"<CONFIRMATION_CODE_8>",
								"<CONFIRMATION_CODE_9>",
								"<CONFIRMATION_CODE_10>"
							};
						
						// Picks a random index from 0 to the array length minus one.
						int i = (int) (ccCodes.length * Math.random()) % ccCodes.length;
						
						JOptionPane.showMessageDialog(
								EltaBex.getApp().getMainFrame(),
								Intl.intl("License successfully removed.\n\nConfirmation code:  " + ccCodes[i]),
								Intl.intl("Remove License"),
								JOptionPane.WARNING_MESSAGE);

						// Licensing restarts from the stored settings, so another license still
						// present can take over.
						d_licenseMgr.closeLM();
						
						d_licenseMgr.startFromPrefs(getPrefs(),
								PyroPrefs.LicenseDirProp, PyroPrefs.LicenseServerProp);
						
						if(!d_licenseMgr.isAuthorized()) 
						{
							JOptionPane.showMessageDialog(
									EltaBex.getApp().getMainFrame(), 
									Intl.intl("EltaBex is not Licensed and will close."),
									Intl.intl("EltaBex (Unlicensed)"),									
									JOptionPane.ERROR_MESSAGE);
							
							EltaBex.getApp().quit();
							System.exit(0);
						}						 
						return;
					}

					else
					{						
						JOptionPane.showMessageDialog(
							EltaBex.getApp().getMainFrame(),
							Intl.intl("Unable to remove license."),
							Intl.intl("Operation Failed"),
							JOptionPane.ERROR_MESSAGE);
						return;
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private class ExitAction extends guiAction {
		private static final long serialVersionUID = 1505224990952234402L;
		public ExitAction() {
			super( Intl.intl("E&xit") );
		}
		public void actionPerformed(ActionEvent e) {
			quit(true);
		}
	}
	
	private void updateViewLayout(ViewMode mode)
	{
	    if (mode == ViewMode.RECORD)
	   {
	        d_3DPanel.setVisible(false);
	    }
	    else
	    {
	        d_recordView.setVisible(false);
	        d_3DPanel.setVisible(true);
	    }	        
	}

	/**
	 * Menu action that switches to a fixed view mode through setMode, which also updates the tab
	 * and menus.
	 */
	class SelectViewModeAction extends guiAction
	{
		private static final long serialVersionUID = 490338083450292036L;
		private final ViewMode d_mode;


		public SelectViewModeAction(String name, ViewMode mode)
		{
			super(name);
			d_mode = mode;
		}


		public void actionPerformed(ActionEvent e)
		{
			setMode(d_mode);
		}
	}


	/**
	 * Opens the target URI in the desktop browser and uses it as the tooltip; any failure is
	 * logged and shown, parented to the main frame when the app exists.
	 */
	private static class OpenExternalUrlAction extends guiAction {

		private static final long serialVersionUID = 5010076194463905665L;

		private String d_target;


		public OpenExternalUrlAction(String name, Icon icon, String target) {
			super(name, icon);
			putValue(SHORT_DESCRIPTION, target);
			d_target = target;
		}


		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				Desktop.getDesktop().browse(URI.create(d_target));
			}
			catch (Exception e) {
				JFrame mainFrame = null;

				if(EltaBex.getApp() != null)
					mainFrame = EltaBex.getApp().getMainFrame();							

				e.printStackTrace();

				JOptionPane.showMessageDialog(mainFrame, e.getLocalizedMessage(),
						Intl.intl("Error Opening URL"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}


	/** Action for exporting output log for bug reports and analysis */
	private static class SaveOutputLogAction extends guiAction {
		private static final long serialVersionUID = 8839198657863594353L;

		public SaveOutputLogAction() {
			super(Intl.intl("Save Output Log..."));
		}


		/**
		 * Copies the current output log file to a user-chosen text file and remembers the chosen
		 * folder; a copy failure is shown in a dialog.
		 */
		@Override
		public void actionPerformed(ActionEvent evt) {
			if(EltaBex.getApp() == null)
				return;

			EltaBex pySim = EltaBex.getApp();
			guiJFXFileChooser chooser=new guiJFXFileChooser(
					"output_log.txt",
					PyroPrefs.get( PyroPrefs.OPEN_DIR_PREF ),
							null,
							Boolean.valueOf(false),
							Boolean.valueOf(false),
							Boolean.valueOf(true),
							new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_TEXT});

			File f = chooser.showSaveDialog();

			if(f == null)
				return;
			else
				PyroPrefs.set( PyroPrefs.OPEN_DIR_PREF, f.getParent() );

			try {
				System.out.printf("Copying log file to: %s%n", f);
				CopyFile.copy(OutputLog.logFile, f);
			}
			catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(pySim.getMainFrame(), e.getLocalizedMessage());
			}
		}
	}
	

	private static class CheckForUpdatesAction extends guiAction {
		private static final long serialVersionUID = -7743518332575962275L;

		public CheckForUpdatesAction() {
			super(Intl.intl("Check for Updates..."));
		}


		/**
		 * The check-on-startup choice is stored and saved only when the dialog returns 1.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			EltaBex pySim = EltaBex.getApp();
			CompletableFuture<VersionUtil.URLVersionSource> versionSource = VersionUtil.getDefaultSrc("EltaBex");
			PyroCheckForUpdatesDlg dlg = new PyroCheckForUpdatesDlg(pySim ,
					PyroPrefs.getBoolean(PyroPrefs.PREF_CHECKLATEST), (CompletableFuture) versionSource);
			if(dlg.doModal() == 1)
				PyroPrefs.set(PyroPrefs.PREF_CHECKLATEST, dlg.isCheckOnStart(), true);
		}

	}


	private static class HelpAboutAction extends guiAction {
		private static final long serialVersionUID = 7878803891449394855L;


		public HelpAboutAction() {
			super(Intl.intl("About..."));
		}


		private static void addEmptyRow(GridBagHelper gb) {
			gb.addRow(Box.createVerticalStrut(12), 0);
		}


		/**
		 * Wraps text as HTML and turns each newline into a line break so multi-line strings show
		 * as separate lines in the label.
		 */
		private static JComponent lbl(String msg) {
			msg = "<html>" + msg.replaceAll("[\n]", "<br>");
			return new guiLabel(msg);
		}


		private static <T extends Component> T init(T comp) {
			// Fully transparent background, so the white canvas shows through.
			comp.setBackground(new Color(1f, 1f, 1f, 0f));
			return comp;
		}


		/**
		 * White panel with a black line border, plus 6 pixels of padding inside when indentBorder
		 * is true.
		 */
		private static guiPanel newCanvas(boolean indentBorder) {
			guiPanel overlay = new guiPanel();
			overlay.setBackground(Color.WHITE);
			Border border = BorderFactory.createLineBorder(Color.BLACK);

			if(indentBorder)
				border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6));

			overlay.setBorder(border);
			return overlay;
		}


		@Override
		public void actionPerformed(ActionEvent e) {

			EltaBex pySim = EltaBex.getApp();
			guiDialog dlg = new guiDialog(pySim.getMainFrame(), "EltaBex 2023.3.1206", 1);
			guiPanel overlay = newCanvas(false);
			guiPanel contentPnl = new guiPanel();
			contentPnl.setBackground(new Color(0, 0, 0, 0));
			overlay.add(contentPnl);

			GridBagHelper gb = new GridBagHelper(contentPnl, true);
			gb.rowSpace = 0;

			gb.addRow(Intl.intl("Revision:  ") + "2023.3.1206", 0);
			addEmptyRow(gb);

			JLabel bgImage = new JLabel(PyroGuiUtil.loadEltaBexIcon("EltaBexLogo60.png"));
			gb.addRow(bgImage, 0);
			addEmptyRow(gb);

			gb.addRow(String.format(
				Intl.intl("EltaBex is a preprocessor for FDS %s and later."),
				Version.FDS_DESIGN
			), 0);
			addEmptyRow(gb);

			gb.addRow(Intl.intl("Developed by Thunderhead Engineering Consultants, Inc."), 0);
			gb.addRow(init(new guiURLLabel("http://www.vendor.example")), 0);
			addEmptyRow(gb);

			String localizationCredit = Intl.intl("Localization Credit");
			// The credit row appears only when a translation exists, meaning the localized text
			// differs from the untranslated key.
			if(!localizationCredit.equals("Localization Credit")) 
			{
				gb.addFilledRow(lbl(localizationCredit));
				addEmptyRow(gb);
			}
			
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			gb.addRow(String.format(
				Intl.intl("Copyright (c) 2002-%d All Rights Reserved."), thisYear
			), 0);

			gb.addFilledRow(lbl(EltaBex.getLicenseManager().getDescription()));
			addEmptyRow(gb);

			Runtime rt = Runtime.getRuntime();
			// Memory figures use integer division to megabytes, so 536870912 bytes shows as 512
			// MB; totalMemory is the heap currently reserved.
			String rtLbl = String.format(
				Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit: %d MB\nJava Max Memory:   %d MB"),
				rt.freeMemory() / 1024 / 1024,
				rt.totalMemory() / 1024 / 1024,
				rt.maxMemory() / 1024 / 1024
			);
			gb.addFilledRow(lbl(rtLbl));
			addEmptyRow(gb);

			gb.addTitle(Intl.intl("GPU Information"));
			addEmptyRow(gb);

			// GPU details are fetched through a supplier from the current 3D view's render
			// component.
			Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = () -> 
				EltaBex.getApp().get3DView().getRenderComp().getOpenGLInfo();
			GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
			gb.addIdentRow(gpuPnl, 0, 1.0d);
			addEmptyRow(gb);
			
			gb.addRow(new guiLabel(guiUtil.loadTeciIcon("teci_logo.png")), 0);
			dlg.getDialogPane().add(overlay, BorderLayout.CENTER);

			JButton ok = dlg.getButton(1);

			JButton legal = new JButton(Intl.intl("Disclaimer"));
			legal.addActionListener( evt -> {
				String msg = "Example Vendor makes no warranty, expressed or implied, to " + 
					"\nusers of EltaBex, and accepts no responsibility for its use. Users of EltaBex" +
					"\nassume sole responsibility under Federal law for determining the appropriateness" +
					"\nof its use in any particular application, for any conclusions drawn from the" +
					"\nresults of its use, and for any actions taken or not taken as a result of" +
					"\nanalyses performed using these tools." +
					"\n\nThe US Department of Commerce makes no warranty, expressed or " +
					"\nimplied, to users of the Fire Dynamics Simulator (FDS), and accepts no " +
					"\nresponsibility for its use. Users of FDS assume sole responsibility under" +
					"\nFederal law for determining the appropriateness of its use in any " +
					"\nparticular application; for any conclusions drawn from the results of " +
					"\nits use; and for any actions taken or not taken as a result of analyses " +
					"\nperformed using these tools.";
				
				JOptionPane.showMessageDialog(dlg, msg, 
						Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
			});

			JButton credits = new JButton(Intl.intl("Credits"));
			credits.addActionListener( e1 -> { 
				String[] libs = new String[]{"FreeImage v3.18.0", "FreeType v2.2.1", "FTGL v2.15", "JSON.simple v1.1.1"};
				StringBuilder libStr = new StringBuilder(Intl.intl("EltaBex uses the following open source libraries:\n"));
				
				for(String lib : libs) {
					libStr.append('\n');
					libStr.append("        ");
					libStr.append(lib);
				}

				JOptionPane.showMessageDialog( dlg, libStr.toString(), Intl.intl("Credits"), JOptionPane.INFORMATION_MESSAGE);
			});

			// The dialog shows Disclaimer, Credits and OK buttons, with OK as the default button.
			dlg.setButtons(new JComponent[]{ legal, credits, ok } );
			dlg.getRootPane().setDefaultButton(ok);
			dlg.pack();
			dlg.doModal();
		}
	}


    public NewAction getNewAction()
    {
        return d_newAction;
    }


    public OpenAction getOpenAction()
    {
        return d_openAction;
    }


    public SaveAction getSaveAction()
    {
        return d_saveAction;
    }


    public ScreenShotAction getScreenShotAction()
    {
        return d_screenShotAction;
    }


    public SaveAsAction getSaveAsAction()
    {
        return d_saveAsAction;
    }


    public ExportFDSFileAction getWriteFDSFileAction()
    {
        return d_writeFDSFileAction;
    }


	/**
	 * Refreshes the autosave settings when the model, the filename or the preferences change.
	 */
	private class BackupEvtListener implements IEventObserver {
		public void update(Events events) {
			if(events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED,
					PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_PREFS_CHANGED))
			{
				updateBackup();
			}
		}
	}

	/**
	 * Copies the current filename and the autosave flag, interval and backup-on-open preferences
	 * into the backup helper.
	 */
	private void updateBackup() {
		TeciProps prefs = getPrefs();
		d_backup.setFilename(d_filename);
		d_backup.setAutosaveEnabled(prefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
		d_backup.setAutosavePeriod(PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL));
		d_backup.setBackupEnabled(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
	}


}
