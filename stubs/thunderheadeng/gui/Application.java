// Stand-in for the maker's thunderheadeng library (not available): the application object, which
// owns the main frame, splash screen, command-line arguments, install/working/resource folders,
// the preferences file in the user's home, wait cursors, error dialogs and quitting.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import com.formdev.flatlaf.FlatLightLaf;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Base class of a desktop application. There is one instance per program ({@link #getApp()}).
 * <p>
 * The constructor sets the instance, applies "-Dkey=value" arguments as system properties, finds
 * the install folder, reads the preferences, shows the splash screen, loads the native libraries,
 * creates the main frame and then the document ({@link #createDocument()}), so a subclass can use
 * all of these in its own constructor. The main frame is shown by the subclass.
 */
public abstract class Application
{
	private static final Logger LOGGER = Logger.getLogger(Application.class.getSimpleName());

	/** Name of the native library that serves the program's own native methods. */
	public static final String NATIVE_LIBRARY = "eltabexnative";

	/** Whether the splash screen is shown on start-up (also "-DShowSplash=false"). */
	public static final TypedProp<Boolean> PROP_SHOWSPLASH = new TypedProp<Boolean>("ShowSplash", true);
	/** The look and feel class chosen in the theme menu. */
	public static final TypedProp<String> PROP_LAF = new TypedProp<String>("Theme.LaFPackageName", FlatLightLaf.class.getName());
	private static final TypedProp<String> PROP_WORKINGDIR = new TypedProp<String>("WorkingDir", String.class);
	/** System property that starts the program with the safe-mode preferences. */
	public static final String SAFE_MODE_PROPERTY = "SafeMode";

	private static Application s_app;

	/** The preferences, read from and saved to the user's home folder. */
	protected TeciProps d_props;

	private final String d_appName;
	private final String[] d_args;
	private final String d_installDir;
	private final ResourcePaths d_resourcePaths;
	private JFrame d_mainFrame;
	private SplashScreen d_splash;
	private Document d_document;
	private int d_waitCount;
	private static final MouseListener MOUSE_TRAP = new MouseAdapter() {};


	/**
	 * Creates the application with a main frame and an install folder given by the caller (used
	 * for embedding and tests): no splash screen and no arguments.
	 */
	public Application(String appName, String installDir, JFrame mainFrame)
	{
		s_app = this;
		d_appName = appName;
		d_args = new String[0];
		d_installDir = installDir != null ? installDir : findInstallDir();
		d_resourcePaths = new ResourcePaths(this, new String[]{"", "lib"});
		initPreferences();
		d_mainFrame = mainFrame != null ? mainFrame : new JFrame(appName);
		initMainFrame();
		d_document = createDocument();
	}


	/**
	 * Creates the application and its main frame (not yet visible).
	 *
	 * @param appName name of the program; also names the preferences folder ~/.appName
	 * @param args command-line arguments; "-Dkey=value" ones are set as system properties
	 * @param splashImage image of the splash screen, or null for none
	 * @param splashSeconds minimum time the splash screen stays up, in seconds
	 */
	public Application(String appName, String[] args, URL splashImage, int splashSeconds)
	{
		s_app = this;
		d_appName = appName;
		d_args = args != null ? args.clone() : new String[0];
		applyPropertyArgs(d_args);

		OutputLog.start(appName);

		d_installDir = findInstallDir();
		d_resourcePaths = new ResourcePaths(this, new String[]{"", "lib"});
		initPreferences();

		if(splashImage != null && getPrefs().getBoolean(PROP_SHOWSPLASH)
			&& !"false".equalsIgnoreCase(System.getProperty(PROP_SHOWSPLASH.key)))
		{
			d_splash = new SplashScreen(splashImage, splashSeconds * 1000);
		}

		loadLib(NATIVE_LIBRARY, new String[0]);
		loadLibraries();

		d_mainFrame = new JFrame(appName);
		initMainFrame();
		d_document = createDocument();
	}


	/** The application object of this program, or null before one is created. */
	public static Application getApp()
	{
		return s_app;
	}


	/** The command-line arguments given to the constructor. */
	public String[] getArgs()
	{
		return d_args.clone();
	}


	// ------------------------------------------------------------------
	// start-up

	private static void applyPropertyArgs(String[] args)
	{
		for(String arg : args)
		{
			if(!arg.startsWith("-D") || arg.length() <= 2)
				continue;
			int eq = arg.indexOf('=');
			if(eq < 0)
				System.setProperty(arg.substring(2), "true");
			else
				System.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
		}
	}


	/**
	 * The install folder: the system property "install.dir" if set, else the nearest folder,
	 * going up from where the program's classes were loaded, that {@link #isInstallFolder(File)}
	 * accepts, else the current folder.
	 */
	private String findInstallDir()
	{
		String prop = System.getProperty("install.dir");
		if(prop != null)
			return new File(prop).getAbsolutePath();

		try
		{
			CodeSource src = getClass().getProtectionDomain().getCodeSource();
			if(src != null && src.getLocation() != null)
			{
				for(File dir = new File(src.getLocation().toURI()).getAbsoluteFile(); dir != null; dir = dir.getParentFile())
				{
					if(dir.isDirectory() && isInstallFolder(dir))
						return dir.getAbsolutePath();
				}
			}
		}
		catch(URISyntaxException | SecurityException | IllegalArgumentException e)
		{
			LOGGER.log(Level.WARNING, "Cannot locate the program's classes", e);
		}
		return new File(System.getProperty("user.dir")).getAbsolutePath();
	}


	/** Whether the folder looks like the install folder of the program. */
	public boolean isInstallFolder(File folder)
	{
		return new File(folder, "lib").isDirectory();
	}


	private void initPreferences()
	{
		d_props = new TeciProps();
		readPreferences();
		if(isSafeMode())
			loadSafeModeProps(d_props);
		applyLookAndFeel();
	}


	/** Whether the program was started in safe mode (system property {@value #SAFE_MODE_PROPERTY}). */
	public static boolean isSafeMode()
	{
		String val = System.getProperty(SAFE_MODE_PROPERTY);
		return val != null && !val.equalsIgnoreCase("false");
	}


	/**
	 * Puts the safe-mode values into the preferences; called at start-up in safe mode. The base
	 * class goes back to the default theme.
	 */
	protected void loadSafeModeProps(TeciProps props)
	{
		props.set(PROP_LAF, PROP_LAF.defVal);
	}


	private void applyLookAndFeel()
	{
		String laf = getPrefs().get(PROP_LAF);
		try
		{
			UIManager.setLookAndFeel(laf);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot set look and feel " + laf + ", using the default", e);
			try
			{
				laf = PROP_LAF.defVal;
				UIManager.setLookAndFeel(laf);
			}
			catch(Exception e2)
			{
				LOGGER.log(Level.SEVERE, e2.toString(), e2);
				return;
			}
		}
		ThemeChooserMenu.updateUIKeys(laf);
	}


	/**
	 * Loads the native libraries the program needs. The base class loads none (the library
	 * {@value #NATIVE_LIBRARY} is always tried first).
	 */
	protected void loadLibraries()
	{
	}


	/**
	 * Loads a native library: first from the resource folders, then by the library path, trying
	 * the alternative names after the name. A library that cannot be found is logged and skipped,
	 * so the program runs until it calls one of its native methods.
	 *
	 * @return whether one of the names was loaded
	 */
	protected boolean loadLib(String name, String[] alternatives)
	{
		String[] names = new String[alternatives.length + 1];
		names[0] = name;
		System.arraycopy(alternatives, 0, names, 1, alternatives.length);

		for(String n : names)
		{
			File f = d_resourcePaths.findFile(System.mapLibraryName(n));
			try
			{
				if(f != null)
					System.load(f.getAbsolutePath());
				else
					System.loadLibrary(n);
				LOGGER.info("Loaded native library " + n);
				return true;
			}
			catch(UnsatisfiedLinkError | SecurityException e)
			{
				// try the next name
			}
		}
		LOGGER.warning("Native library " + name + " not found; going on without it");
		return false;
	}


	private void initMainFrame()
	{
		d_mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		d_mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				quit(true);
			}

			@Override
			public void windowOpened(WindowEvent e) {
				hideSplash();
			}
		});

		if(d_mainFrame.getWidth() == 0 || d_mainFrame.getHeight() == 0)
		{
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			d_mainFrame.setSize(screen.width * 4 / 5, screen.height * 4 / 5);
			d_mainFrame.setLocationRelativeTo(null);
		}

		JMenuBar bar = createMenuBar();
		if(bar != null)
			d_mainFrame.setJMenuBar(bar);
	}


	/** Creates the document of the application; called once by the constructor. */
	public Document createDocument()
	{
		return null;
	}


	/**
	 * Creates the menu bar of the main frame; called once by the constructor, which installs it.
	 */
	public JMenuBar createMenuBar()
	{
		return new JMenuBar();
	}


	public Document getDocument()
	{
		return d_document;
	}


	// ------------------------------------------------------------------
	// frames and splash

	public JFrame getMainFrame()
	{
		return d_mainFrame;
	}


	/** The frame of the program that has the focus, else the main frame. */
	public JFrame getActiveFrame()
	{
		for(Frame f : Frame.getFrames())
		{
			if(f instanceof JFrame && f.isActive())
				return (JFrame) f;
		}
		return d_mainFrame;
	}


	/**
	 * Makes a strip of view controls look like the frame's toolbars (toolbar background, line
	 * below), also after a change of the look and feel.
	 */
	public void registerHorizontalViewToolbar(JComponent strip)
	{
		Runnable style = () -> {
			strip.setOpaque(true);
			Color bg = UIManager.getColor("ToolBar.background");
			// a plain Color, so a new look and feel's panel background does not replace it
			if(bg != null)
				strip.setBackground(new Color(bg.getRGB(), true));
			Color line = UIManager.getColor("Separator.foreground");
			strip.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, line != null ? line : Color.GRAY));
		};
		style.run();
		UIManager.addPropertyChangeListener(e -> {
			if("lookAndFeel".equals(e.getPropertyName()))
				style.run();
		});
	}


	/** The splash screen, or null if none was shown. */
	public SplashScreen getSplash()
	{
		return d_splash;
	}


	/** Hides the splash screen, if one is shown. */
	public void hideSplash()
	{
		if(d_splash != null)
			d_splash.hideSplash();
	}


	// ------------------------------------------------------------------
	// folders

	public String getInstallDir()
	{
		return d_installDir;
	}


	/** The folders searched for resources and native libraries. */
	public ResourcePaths getResourcePaths()
	{
		return d_resourcePaths;
	}


	/** The folder last worked in (kept in the preferences), or the current folder. */
	public String getWorkingDir()
	{
		String dir = getPrefs().get(PROP_WORKINGDIR);
		return dir != null ? dir : System.getProperty("user.dir");
	}


	public void setWorkingDir(String dir)
	{
		getPrefs().set(PROP_WORKINGDIR, dir);
	}


	// ------------------------------------------------------------------
	// preferences

	public TeciProps getPrefs()
	{
		return d_props;
	}


	/** The preferences file: ~/.appName/appName.properties. */
	public File getPreferencesFile()
	{
		return TeciProps.getUserFile(d_appName);
	}


	public String getPreference(String key)
	{
		return d_props.getProperty(key);
	}


	/** Sets a preference; null removes it. */
	public void setPreference(String key, String value)
	{
		d_props.set(key, value);
	}


	/** Reads the preferences file into the preferences. */
	public void readPreferences()
	{
		try
		{
			d_props.load(getPreferencesFile());
		}
		catch(IOException | IllegalArgumentException e)
		{
			LOGGER.log(Level.WARNING, "Cannot read preferences " + getPreferencesFile(), e);
		}
	}


	/** Writes the preferences to the preferences file. */
	public void savePreferences()
	{
		try
		{
			d_props.save(getPreferencesFile(), d_appName + " preferences");
		}
		catch(IOException e)
		{
			LOGGER.log(Level.WARNING, "Cannot save preferences " + getPreferencesFile(), e);
		}
	}


	// ------------------------------------------------------------------
	// run modes

	/** Debug run: system property "debug". */
	public static boolean isDebug()
	{
		return System.getProperty("debug") != null;
	}


	/** Verbose output: system property "verbose", or a debug run. */
	public static boolean isVerbose()
	{
		return System.getProperty("verbose") != null || isDebug();
	}


	/**
	 * Development run: system property "dev", or the program's classes are not in a jar (run
	 * from a build folder).
	 */
	public static boolean isDev()
	{
		if(System.getProperty("dev") != null)
			return true;
		Application app = getApp();
		Class<?> cls = app != null ? app.getClass() : Application.class;
		URL url = cls.getResource(cls.getSimpleName() + ".class");
		return url != null && !"jar".equals(url.getProtocol());
	}


	// ------------------------------------------------------------------
	// wait cursor

	/**
	 * Shows the wait cursor over the main frame and blocks its mouse input until the matching
	 * {@link #endWaitCursor()}; calls nest. May be called from any thread.
	 */
	public void beginWaitCursor()
	{
		if(!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(this::beginWaitCursor);
			return;
		}
		if(++d_waitCount == 1 && d_mainFrame != null)
		{
			JRootPane root = d_mainFrame.getRootPane();
			Component glass = root.getGlassPane();
			glass.addMouseListener(MOUSE_TRAP);
			glass.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			glass.setVisible(true);
		}
	}


	public void endWaitCursor()
	{
		if(!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(this::endWaitCursor);
			return;
		}
		if(d_waitCount > 0 && --d_waitCount == 0 && d_mainFrame != null)
		{
			Component glass = d_mainFrame.getRootPane().getGlassPane();
			glass.removeMouseListener(MOUSE_TRAP);
			glass.setCursor(null);
			glass.setVisible(false);
		}
	}


	// ------------------------------------------------------------------
	// errors

	/** Shows an error to the user. */
	public void error(guiError err)
	{
		error(err.getMessage());
	}


	public void error(String msg)
	{
		error(d_appName + " Error", msg);
	}


	public void error(String title, String msg)
	{
		hideSplash();
		JOptionPane.showMessageDialog(getActiveFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
	}


	// ------------------------------------------------------------------
	// quit

	public void quit()
	{
		quit(true);
	}


	/**
	 * Ends the program: saves the preferences, closes the frames and exits. Subclasses ask the
	 * user first (allowCancel says whether the user may cancel) and call this when quitting.
	 */
	public void quit(boolean allowCancel)
	{
		try
		{
			savePreferences();
		}
		catch(RuntimeException e)
		{
			LOGGER.log(Level.SEVERE, "Cannot save preferences on exit", e);
		}
		finally
		{
			// always ends the program, whatever happened above
			System.exit(0);
		}
	}
}
