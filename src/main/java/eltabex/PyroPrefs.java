/*
 * Declares the application's preferences as static typed keys with defaults, and offers static
 * helpers that read and write them through the preference store of the running application. Every
 * getter and setter goes through instance(), so callers never hold the store themselves, and set
 * can optionally persist at once. FDS tool locations use string keys built from a revision, the
 * bitness and a tool name, and fall back to install-directory defaults kept in a static map. A
 * preference format version is stored as an enum ordinal, and safe-mode preferences are found by
 * reflection. Class initialization reads the application's install directory, so the application
 * must already exist when this class is first used.
 */
package eltabex;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.domain.GridProcessUtil;
import eltabex.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class PyroPrefs {

    /**
     * Represents all known versions of PyroPrefs.
     */
    public static enum Version {
        /**
         * Stored values are ordinals, so constants may only be appended at the end; reordering or
         * removing one would change what earlier saved numbers mean.
         */
        VER_0000, VER_0001, VER_0002, VER_0003;

        /**
         * Returns the last declared constant, VER_0003 here, so appending a new constant makes it
         * the current version with no other change.
         */
        static Version curr() {
            return Version.values()[ Version.values().length - 1];
        }
    }

    /**
     * Version of the stored preferences, as the ordinal of a {@link Version}.
     */
    static public final TypedProp<Integer> VERSION =
            new TypedProp("EltaBex.version", Version.VER_0000.ordinal());

    /**
     * Each constant pairs a store key with a default, and the getters below return that default
     * while the key is unset.
     */
    static public final TypedProp<Boolean> PREF_CHECKLATEST = new TypedProp("CheckLatest", true);
    /**
     * The default is computed once, when the class loads, from the install directory (see
     * defDatabase).
     */
    static public final TypedProp<String> PREF_LASTLIBRARY = new TypedProp("LastLib", defDatabase());
    static public final TypedProp<Boolean> PREF_FDSPARALLEL_USEMPI = new TypedProp("FDSParallelUseMpi", true);
    static public final TypedProp<String> PREF_FDSCOMPABILITY = new TypedProp("FDS.Compability",eltabex.Version.FDS_DESIGN.toString());
    static public final TypedProp<String> PREF_MPOVLOCATION = new TypedProp("MPOVLocation",
                                        "C:\\Documents and Settings\\user\\My Documents\\megapov-1.2.1-windows\\bin\\megapov.exe");
    /**
     * Evaluated during class initialization, so Application.getApp() must already return the
     * running application or loading this class fails.
     */
    static public final TypedProp<String> PREF_DXFLOCATION = new TypedProp("DXFLocation",
                        Application.getApp().getInstallDir() + File.separator + "dxf2fds" + File.separator + "DXF2FDS.exe");

    /**
     * Whether Smokeview should be run.
     */
    static public final TypedProp<Boolean> PREF_RUNSV = new TypedProp("RunSV", true);
    
    static public final TypedProp<Boolean> PREF_CUT_HOLES = new TypedProp("Display.cutHoles", true);
    
    /**
     * The default is the property name of the BASIC grid-process option, so the store holds that
     * name rather than an enum value.
     */
    static public final TypedProp<String> PREF_OPTIMIZE_FDS_PROCS = new TypedProp("FDS.gridProcesses",
            GridProcessUtil.PREF.BASIC.getPropName());

    static public final TypedProp<String> PREF_MPI_PROC_COUNT = new TypedProp("FDS.mpiProcCount",
            GridProcessUtil.PROC_COUNT.PER_CORE.getPropName());
    
    static final public TypedProp<Boolean> PREF_USEAUTOSAVE
                = new TypedProp("UseAutosave",true);

    static final public TypedProp<Boolean> PREF_CREATE_BACKUP_ON_OPEN = new TypedProp("CreateBackupOnOpen", true);
    

    /**
     * Kept as a plain double in minutes; the UnitDouble default is converted to minutes in the
     * UDProp constructor.
     */
    static final public UDProp PREF_AUTOSAVE_INTERVAL
                = new UDProp("AutosaveInterval",ModelBackup.DEF_AUTOSAVE_PERIOD, NonSI.MINUTE);

    public static final TypedProp<Boolean> AUTOSAVE_ON_RUN_FDS = new TypedProp( "AutosaveOnRunFDS", false );

    static public final TypedProp<Boolean> SKIP_UPDATE = new TypedProp( "Update.skip", false );
    static public final TypedProp<String> SKIP_UPDATE_VERSION = new TypedProp( "Update.skipVersion", "" ); 
    
    static public final TypedProp<Boolean> PROP_ENABLE_FDS_GEOM = new TypedProp( "FDSGeomEnabled", false );
    
    /**
     * Whether geometry is validated before it is written out to FDS.
     */
    static public final TypedProp<Boolean> VALIDATE_GEOM = new TypedProp( "PyroPrefs.ValidateGeom", true );

    
    /**
     * Whether the record preview is enabled.
     */
    static public final TypedProp<Boolean> PREF_RECORD_PREVIEW =
            new TypedProp("EnableRecordPreview", true);
    
    public static final TypedProp<Integer> PREF_CLUSTER_NUMHOSTS = new TypedProp( "NumHosts", 0 );

    /**
     * A preference that also carries a value to use in safe mode.
     */
    public static class SafeModeProp<T> extends TypedProp<T> {
        
        /**
         * The value callers can switch to in safe mode, kept apart from the normal default held by
         * TypedProp.
         */
        public final T safeVal;
        
        public SafeModeProp( String key, T defVal, T safeVal ) {
            super(key, defVal);
            this.safeVal = safeVal;
        }
        
    }
    /**
     * Declared as TypedProp but built as SafeModeProp; getSafeModeProps checks the runtime type,
     * so these two fields are what it collects.
     */
    static public final TypedProp<Boolean> PREF_DRAWCOLORBUFFER = new SafeModeProp("EnableColorBufferDrawing", false, false);
    static public final TypedProp<Boolean> PREF_DRAWDEPTHBUFFER = new SafeModeProp("EnableDepthBufferDrawing", false, false);
    
    // 3d properties
    static public final TypedProp<Boolean> ShowGridProp = new TypedProp("3D.showGrid", true);
    static public final TypedProp<Boolean> ShowBoundaryProp = new TypedProp("3D.showBoundary", true);
    static public final TypedProp<Boolean> ShowBoundaryLinesProp = new TypedProp("3D.showBoundaryLines", false);
    static public final TypedProp<Boolean> UseSVNavProp = new TypedProp("3D.useSVNav", false);

    // system mouse palette
    static public final TypedProp<Double> DefaultSnapSpacing = new TypedProp("FPE.snap.defaultSpacing",1.0);
    static public final TypedProp<Boolean> ShowSystemMouseProp = new TypedProp("FPE.mouse.showSystem", true);
    static public final TypedProp<Boolean> ShowGuidesProp = new TypedProp("FPE.mouse.showGuides", true);

    //drawing properties
    static public final TypedProp<Boolean> ShowOriginProp = new TypedProp("FPE.showOrigin", true);
    static public final TypedProp<Boolean> ShowAppearancesProp2D = new TypedProp("FPE.showTextures", true);
    static public final TypedProp<Boolean> ShowAppearancesProp3D = new TypedProp("3D.showTextures", true);
    static public final TypedProp<Boolean> ShowOutlinesProp2D = new TypedProp("FPE.showOutlines", true);
    static public final TypedProp<Boolean> ShowOutlinesProp3D = new TypedProp("3D.showOutlines", true);
    static public final TypedProp<Boolean> DrawWireframeProp2D = new TypedProp("FPE.drawWireframe", false);
    static public final TypedProp<Boolean> DrawWireframeProp3D = new TypedProp("3D.drawWireframe", false);
    static public final TypedProp<Boolean> UseSmoothLightingProp2D = new TypedProp("FPE.useSmoothLighting", false);
    static public final TypedProp<Boolean> UseSmoothLightingProp3D = new TypedProp("3D.useSmoothLighting", true);

    /**
     * Font size of the record view.
     */
    public static final TypedProp<Float> RECORD_VIEW_FONTSIZE = new TypedProp("RecordViewFontsize", 12.0f);
    
    /**
     * Whether syntax highlighting is enabled.
     */
    public static final TypedProp<Boolean> SYNTAX_HIGHLIGHT_ENABLE = new TypedProp("SyntaxHighlightEnable", Boolean.TRUE);

    /**
     * Limit on the number of obstructions and holes for syntax highlighting.
     */
    public static final TypedProp<Integer> SYNTAX_HIGHLIGHT_OBSTHOLELIMIT = new TypedProp("SyntaxHighlightObstHoleLimit", 4000);
    
    // results options
    static public final TypedProp<Boolean> RESULTS_DISPLAYGE1 = new TypedProp( "InitSmokeViewGE1", false );
    static public final TypedProp<Boolean> RESULTS_MESHBOUNDS = new TypedProp( "WriteGE1Meshes", true );
    static public final TypedProp<Boolean> RESULTS_WRITEGE1 = new TypedProp( "WriteGE1", false );
    static public final TypedProp<Boolean> RESULTS_WRITEPYROGEOM = new TypedProp( "WritePyroGeom", true );
    static public final TypedProp<Boolean> RESULTS_WRITESMVINI = new TypedProp( "WriteINI", true );
    static public final TypedProp<Boolean> RESULTS_WRITEVIEWS = new TypedProp( "WriteViews", true );
    static public final TypedProp<Boolean> RESULTS_WRITEFLOORS = new TypedProp( "WriteFloors", true );

    /**
     * Defaults of 0.01 for edges and 0.1 for faces, so the edge tolerance is ten times tighter
     * than the face tolerance.
     */
    static public final TypedProp<Double> DISPLAY_EDGE_ERROR = new TypedProp( "Display.edgeError", 0.01 );
    static public final TypedProp<Double> DISPLAY_FACE_ERROR = new TypedProp( "Display.faceError", 0.1 );

    // dialog sizes
    static public final TypedProp<Integer> LastSlcfDlgSizeX = new TypedProp("Dialog.size.x.slcf",-1);
    static public final TypedProp<Integer> LastSlcfDlgSizeY = new TypedProp("Dialog.size.y.slcf",-1);

    static public final TypedProp<Integer> LastPl3dDlgSizeX = new TypedProp("Dialog.size.x.pl3d",-1);
    static public final TypedProp<Integer> LastPl3dDlgSizeY = new TypedProp("Dialog.size.y.pl3d",-1);

    static public final TypedProp<Integer> LastBndfDlgSizeX = new TypedProp("Dialog.size.x.bndf",-1);
    static public final TypedProp<Integer> LastBndfDlgSizeY = new TypedProp("Dialog.size.y.bndf",-1);

    static public final TypedProp<Integer> LastIsofDlgSizeX = new TypedProp("Dialog.size.x.isof",-1);
    static public final TypedProp<Integer> LastIsofDlgSizeY = new TypedProp("Dialog.size.y.isof",-1);

    static public final TypedProp<Integer> LastRampDlgSizeX = new TypedProp("Dialog.size.x.ramp",-1);
    static public final TypedProp<Integer> LastRampDlgSizeY = new TypedProp("Dialog.size.y.ramp",-1);

    static public final TypedProp<Integer> LastManageFloorsDlgSizeX = new TypedProp("Dialog.size.x.manageFloors",-1);
    static public final TypedProp<Integer> LastManageFloorsDlgSizeY = new TypedProp("Dialog.size.y.manageFloors",-1);
    
    static public final TypedProp<Integer> LastHotkeyDlgSizeX = new TypedProp("",-1);
    static public final TypedProp<Integer> LastHotkeyDlgSizeY = new TypedProp("",-1);

    // format
    static public final int FDSFORMAT_SCIENTIFIC = 0;
    /**
     * FDSFormatProp holds one of these three ints; they are stored as plain numbers, so their
     * values must stay the same for saved preferences to keep their meaning.
     */
    static public final int FDSFORMAT_ALIGNED = 1;
    static public final int FDSFORMAT_GENERAL = 2;

    static public final TypedProp<Integer> FDSFormatProp = new TypedProp("FDS.format", FDSFORMAT_GENERAL);

    /**
     * Used with FDSFORMAT_GENERAL: six significant digits by default.
     */
    static public final TypedProp<Integer> FDSFormatGenPrecision = new TypedProp("FDS.format.general.precision", 6);

    /**
     * Used with FDSFORMAT_ALIGNED: by default two decimals in a ten-character field.
     */
    static public final TypedProp<Integer> FDSFormatAlignedDec = new TypedProp("FDS.format.aligned.numDecimals", 2);
    static public final TypedProp<Integer> FDSFormatAlignedWidth = new TypedProp("FDS.format.aligned.width", 10);

    // system
    static public final TypedProp<String> UnitSystemProp = new TypedProp("EltaBex.UnitSystem", SIUS.getInstance().getSystemName());

    // license
    static public final TypedProp<String> LicenseDirProp = new TypedProp("EltaBex.licenseDir",defLicenseDir());
    static public final TypedProp<String> LicenseServerProp = new TypedProp("EltaBex.licenseServer","");

    // dir
    static public final TypedProp<String> LastFDSDatabaseDirProp = new TypedProp("File.lastDir.FDSDatabase",
            Application.getApp().getInstallDir() + File.separator + "fds" );
    static public final TypedProp<Integer> LastScreenShotWidth = new TypedProp("File.screenShot.width",1024);
    static public final TypedProp<Integer> LastScreenShotHeight = new TypedProp("File.screenShot.height",768);

    // Pyro Button in corner for screen shot
    static public final TypedProp<Boolean> LastScreenShotPyroButton = new TypedProp("File.screenShot.pyroButton",true);
    
    static public final TypedProp<Boolean> POVScreenShotAntiAlias = new TypedProp("File.screenShot.AntiAlias",true);
    static public final TypedProp<Boolean> POVScreenShotShadows = new TypedProp("File.screenShot.Shadows",true);
    static public final TypedProp<Boolean> POVScreenShotPOVFile = new TypedProp("File.screenShot.POVFile",false);
    
    /**
     * API key for FDS FEA.
     */
    public static final TypedProp<String> FDSFEA_ApiKey = new TypedProp("FDS.FEA.apiKey","");

    // tools
    static final public String FDS_SINGLE = "location";
    static final public String FDS_OPENMP = "openMPLocation";
    static final public String FDS_RUNFDS = "runFDSLocation";
    static final public String FDS_MPIEXEC = "mpiExecLocation";
    static final public String FDS_SMOKEVIEW = "sv.location";

    static final public String FDS_SMPDPORT  = "SMPDPort";
    static final public String FDS_CLUSTERPORT = "clusterPort";

    /** Should results be loaded through a socket?
     */
    public static final TypedProp<Boolean> RESULTS_OPEN_THROUGH_SOCKET = new TypedProp("Results.openThroughSocket",true);

    public static final TypedProp<String> OPEN_DIR_PREF = new TypedProp( "LastDir.Open", String.class );

    /**
     * Default tool paths keyed by full fdsKey strings built with the default revision. Only the
     * single, runfds, mpiexec and smokeview tools get entries, each with the same path for 32-bit
     * and 64-bit, so getFDSLoc finds no default for other tools or revisions.
     */
    static private final Map<String, String> s_fdsLocPrefs = new HashMap();
    static {
        // Runs after the static fields above have been set, and again resolves paths against the
        // install directory when the class loads.
        s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, false), installRootPath("fds", "fds.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, true), installRootPath("fds", "fds.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, false), installRootPath("fds", "runfds.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, true), installRootPath("fds", "runfds.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, false), installRootPath("fds/mpi", "mpiexec.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, true), installRootPath("fds/mpi", "mpiexec.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, false), installRootPath("fds", "smokeview.exe"));
        s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, true), installRootPath("fds", "smokeview.exe"));
    }

    /**
     * Joins install dir, subfolder and file name with File, so the separators in "fds/mpi" are
     * resolved by the platform, and returns an absolute path.
     */
    private static String installRootPath(String subFolder,String name) {
        // coverity[secure_coding]
        File parent = new File(Application.getApp().getInstallDir(), subFolder);
        File fullPath = new File(parent, name);
        return fullPath.getAbsolutePath();
    }

    /**
     * Builds installDir + separator + "property_library.fds" and then turns every "/" into the
     * platform separator. For example, an install dir "C:/App" on Windows gives
     * "C:\App\property_library.fds".
     */
    private static String defDatabase() {
        String defDatabaseFilename = "property_library.fds";
        String installDir = Application.getApp().getInstallDir();
        StringBuffer sb = new StringBuffer(installDir);
        sb.append(File.separator);
        sb.append(defDatabaseFilename);
        String libString = sb.toString();
        // quoteReplacement is needed because a backslash separator would otherwise be read as an
        // escape in the regex replacement string.
        libString = libString.replaceAll("/", Matcher.quoteReplacement(File.separator));
        return libString;
    }

    // coverity[secure_coding]
    private static String defLicenseDir() {
        final String dirSep = File.separator;
        final String programData = System.getenv("ALLUSERSPROFILE");
        return  programData+ dirSep + "Application Data" + dirSep + "EltaBex" + dirSep + "license";
    }

    /**
     * The single store all helpers use; it belongs to the running EltaBex app, so values set here
     * are visible to any other code that reads its preferences.
     */
    static public TeciProps instance() {
        return EltaBex.getApp().getPrefs();
    }

    static public double getDouble(TypedProp<Double> prop) {
        return instance().getDouble(prop);
    }
    
    /**
     * The store keeps only a double, so the stored number is paired with the property's store unit
     * to rebuild a unit-aware value.
     */
    static public UnitDouble getUnitDouble(UDProp prop) {
        return new UnitDouble(instance().getDouble(prop),prop.d_storeUnit);
    }

    static public float getFloat(TypedProp<Float> prop) {
        return instance().getFloat(prop);
    }

    static public String getString(TypedProp<String> prop) {
        return instance().getString(prop);
    }

    static public int getInt(TypedProp<Integer> prop) {
        return instance().getInt(prop);
    }

    static public boolean getBoolean(TypedProp<Boolean> prop) {
        return instance().getBoolean(prop);
    }

    static public <T> T get(TypedProp<T> prop) {
        return instance().get(prop);
    }

    /**
     * Writes to the in-memory store and writes preferences to disk only when saveOnComplete is
     * true; otherwise the change lasts until some later save.
     */
    static public <T> void set(TypedProp<T> prop, T val,boolean saveOnComplete) {
        final EltaBex psm = EltaBex.getApp();
        psm.getPrefs().set(prop, val);
        if ( saveOnComplete ) {
            psm.superSavePreferences();
        }
    }

    /**
     * Converts to the property's store unit before storing. For example, a 90-second UnitDouble
     * written to PREF_AUTOSAVE_INTERVAL is stored as 1.5 minutes.
     */
    static public void set(UDProp prop, UnitDouble val,boolean saveOnComplete) {
        set(prop,val.getValue(prop.d_storeUnit),saveOnComplete);
    }

    /**
     * Does not persist; the change lives only in memory until a later save.
     */
    static public <T> void set(TypedProp<T> prop, T val) {
        set(prop,val,false);
    }

    /**
     * Scans the public fields of this class by reflection and keeps those whose value is a
     * SafeModeProp. field.get(null) works because every public field here is static. Any
     * reflection failure is printed, and the props found so far are returned.
     */
    static public List<SafeModeProp> getSafeModeProps() {
        final List<SafeModeProp> props = new ArrayList();
        try {
            for ( Field field : PyroPrefs.class.getFields() ) {
                final Object val = field.get(null);
                if ( val instanceof SafeModeProp ) {
                    props.add((SafeModeProp) val);
                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Keeps separate 32-bit and 64-bit entries; when the entry is unset, the fixed version string
     * is returned as the default.
     */
    static public String getLastVersion() {
        final String key = EltaBex.is64Bit() ? "LastVersion.64" : "LastVersion.32";
        return instance().getString(key,"2023.3.1206");
    }

    /**
     * Writes the fixed version string under the key for the current bitness, so a later
     * getLastVersion returns it for that bitness only.
     */
    static public void updateLastVersion() {
        final String key = EltaBex.is64Bit() ? "LastVersion.64" : "LastVersion.32";
        instance().set(key,"2023.3.1206");
    }

    private static String getToolPref(TypedProp<String> key32, TypedProp<String> key64) {
        final TypedProp<String> key = getToolPrefKey(key32, key64);
        return getString(key);
    }

    /**
     * Picks the 64-bit key on a 64-bit run and the 32-bit key otherwise; getToolPref then reads
     * that key as a string.
     */
    private static <T> TypedProp<T> getToolPrefKey( TypedProp<T> key32, TypedProp<T> key64 ) {
        return EltaBex.is64Bit() ? key64 : key32;
    }

    /**
     * Each of these four getters passes getDefaultIfUnset as true, so an unset location falls back
     * to the install-directory default in s_fdsLocPrefs.
     */
    static public String getFDSLocation() {
        return getFDSLoc(FDS_SINGLE,true);
    }

    static public String getRunFDSLocation() {
        return getFDSLoc(FDS_RUNFDS,true);
    }

    static public String getMPIExecLocation() {
        return getFDSLoc(FDS_MPIEXEC,true);
    }

    static public String getSmokeviewLocation() {
        return getFDSLoc(FDS_SMOKEVIEW,true);
    }

    /**
     * Looks for the results executable under the install dir, or under "." when none is set, and
     * returns the first path that exists. The search order is the debug build (debug runs only),
     * then the x64 release build, then EltaBexResults.exe at the top level. If none exists, it
     * returns null.
     */
    static public String getResultsLocation() {
        String installDir = Application.getApp().getInstallDir();
        //coverity[fb.STRING_CONTENT]
        String resultsLoc = (installDir == null) ? "." : installDir;
        final List<String> resultsNames = new ArrayList();
        final boolean debug = Application.isDebug();
        if ( debug ) {
            resultsNames.add( "bin/x64/Debug/EltaBexResults/EltaBexResults64_d.exe" );
        }
        resultsNames.add( "bin/x64/Release/EltaBexResults/EltaBexResults64.exe");
        resultsNames.add( "EltaBexResults.exe" );
        
        for ( String behemothName : resultsNames ) {
            final File f = new File( resultsLoc, behemothName );
            if ( f.exists() ) {
                System.out.println( "Results Loc: " + f.getAbsolutePath() );
                return f.getAbsolutePath();
            }
        }
        assert(false);
        return null;
    }

    static public String getFDSLoc(String locKey, boolean getDefaultIfUnset) {
        return getFDSLoc("2023.3.1206", locKey, getDefaultIfUnset);
    }
    
    /**
     * Reads the stored path for this revision, tool and bitness. Only when nothing is stored and
     * the caller asks for it does it fall back to the default map, which holds only
     * default-revision keys.
     */
    static public String getFDSLoc(String pyroRevision, String locKey, boolean getDefaultIfUnset) {    
        final String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
        String value = instance().getString(key, null);

        if (value == null && getDefaultIfUnset) {
            value = s_fdsLocPrefs.get(key);
            assert (value != null);
        }
        return value;
    }
    
    static public void setFDSLoc(String locKey, String value) {
        setFDSLoc("2023.3.1206", locKey, value);
    }

    /**
     * A null value, or one equal to the default for that key, removes the stored entry instead of
     * writing it. The store thus keeps only overrides, and getFDSLoc with fallback still returns
     * the default.
     */
    static public void setFDSLoc(String pyroRevision, String locKey, String value) {
        final String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
        if (value != null && !value.equals(s_fdsLocPrefs.get(key))) {
            instance().set(key, value);
        } else {
            instance().remove(key);
        }
    }

    /**
     * Uses the fixed default revision, which is how the keys in s_fdsLocPrefs line up with the
     * keys getFDSLoc and setFDSLoc build.
     */
    private static String fdsKey(String key, boolean is64Bit) {
        return fdsKey("2023.3.1206", key, is64Bit);
    }

    private static String fdsKey(String pyroRevision, String fdsKey, boolean is64Bit) {
        final String bit = is64Bit ? "64" : "32";
        // Keys take the form "EltaBex_<revision>.FDS.<32|64>.<locKey>". For example, FDS_SMOKEVIEW
        // on a 64-bit build with revision "2023.3.1206" gives
        // "EltaBex_2023.3.1206.FDS.64.sv.location", so each revision and bitness keeps its own
        // tool paths.
        return "EltaBex_" + pyroRevision + ".FDS." + bit + "." + fdsKey;
    }
    
    /**
     * Get the saved version preference.
     * @return VER_0000 if the saved value is not a known version,
     * otherwise the saved version.
     */
    public static Version getVersion() {
        // A missing VERSION reads as its default, 0, which is VER_0000. A stored 2 gives VER_0002,
        // while a stored 7 or -1 is out of range and also gives VER_0000.
        int ver = instance().getInt(VERSION);
        return (ver < Version.values().length && ver >= 0) ?
                Version.values()[ver] :
                Version.VER_0000;
    }
    
    /**
     * Stores the current preference version.
     */
    static public void save() {
        // Writes only the version number into the in-memory store and does not persist; the
        // current version's ordinal is 3 while VER_0003 is last.
        instance().set(VERSION, Version.curr().ordinal());
    }

    /**
     * A double preference with a fixed storage unit. Reads and writes through getUnitDouble and
     * set(UDProp, ...) convert to and from that unit, so callers can pass any compatible unit.
     */
    static public class UDProp
            extends TypedProp<Double> {

        public final Unit d_storeUnit;
        public UDProp( String key, UnitDouble defVal, Unit storeUnit ) {
            // The default is converted to the store unit once, here, so TypedProp's default is
            // already in that unit.
            super(key,defVal.getValue(storeUnit));
            this.d_storeUnit = storeUnit;
        }

    }

}
