/*
 * Holds one fire-simulation model and acts as the mediator through which its objects, managers and
 * listeners exchange domain events. All persisted data lives in the single Serialized object
 * `ser`; transient manager objects wrap parts of it, and the nested MiscRecord and TimeRecord read
 * and write `ser` fields directly instead of keeping copies. Whenever `ser` is created, reset or
 * replaced, updateManagersForLegacyStorage must rebind the managers and initializeListeners must
 * register this model with the manager of each type from getAllPyroObjectTypes, as setSerialized
 * and resetModel do. Selection is split: FDSObject instances carry their own selected flag, while
 * every other object goes through the EltaBexSelectionModel. Events leaving through fireEvents are
 * first passed to the rasterization, which can append its own event before listeners see the
 * batch.
 */
package eltabex.legacy_2006_2;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.DeepFDSObjectIterator;
import eltabex.legacy_2006_2.domain.DisplayablePointObject;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.FDSObjectManager;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.FloorManager;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.GridList;
import eltabex.legacy_2006_2.domain.HeadManager;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IPyroObject;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.MiscManager;
import eltabex.legacy_2006_2.domain.PL3DManager;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.PipeManager;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiManager;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.TimeManager;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.domain.dependencies.ADependencyManager;
import eltabex.legacy_2006_2.domain.dependencies.FDSDependencyMap;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.dependencies.IDependent;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.domain.rasterization.FDSRasterization;
import eltabex.legacy_2006_2.events.FDSRasterDomainEvent;
import eltabex.legacy_2006_2.events.GridDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.events.PyroModDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputFile;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.io.ReacProcessor;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainListener;
import eltabex.legacy_2006_2.thunderheadeng.gui.Mediator;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Disposable;
import eltabex.legacy_2006_2.thunderheadeng.util.DisposableCounter;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.KeyableObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;
import eltabex.legacy_2006_2.thunderheadeng.util.TaskManager;
import eltabex.legacy_2006_2.thunderheadeng.util.TypedCollection;
import eltabex.legacy_2006_2.thunderheadeng.util.TypedList;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Only `ser` and the counter carry persistent state; everything marked transient is rebuilt by the
 * constructors, and saveModel writes `ser` alone, not this object.
 */
public class PyroMod
    extends Mediator
    implements Serializable, Disposable {
  static final long serialVersionUID = 1L;
  public static final String DEF_DATABASE_FILENAME = "database4.data";
  public static final String DEF_DATABASE_FILEPATH = "no longer used!";
  public static final String NEWMODELPREF_DATABASE_FILE = "DatabaseFile";
  public static final String PREF_RESTART = "RestartPreviousCalculation";
  public static final String NEWMODELPREF_DTCORE = "SaveRestartFiles";
  public static final String NEWMODELPREF_SIM_END_TIME = "NewModelSimEndTime";
  public static final String NEWMODELPREF_SIM_TIME_STEP = "NewModelSimTimeStep";
  public static final String NEWMODELPREF_SIM_SYNC = "NewModelSimSync";
  public static final String NEWMODELPREF_SIM_NUM_FRAMES = "NewModelSimNumFrames";
  public static final String NEWMODELPREF_ATM_TEMP_LAPSE = "NewModelAtmosphericTempLapseRate";
  public static final String NEWMODELPREF_SIM_TMPA = "NewModelSimAmbientTemp";
  public static final String NEWMODELPREF_SIM_PRESSAMB = "NewModelSimAmbientPressure";
  public static final String NEWMODELPREF_SIM_TMPO = "NewModelSimOutsideTemp";
  public static final String NEWMODELPREF_SIM_U0 = "NewModelSimU0";
  public static final String NEWMODELPREF_SIM_V0 = "NewModelSimV0";
  public static final String NEWMODELPREF_SIM_W0 = "NewModelSimW0";
  public static final String NEWMODELPREF_AUTOMFADJUST = "NewModelAutoMixFracAdj";
  public static final String NEWMODELPREF_GPFSUPPRESS = "NewModelGasPhaseFireSup";
  public static final String NEWMODELPREF_SIM_GVECX = "NewModelSimGvecX";
  public static final String NEWMODELPREF_SIM_GVECY = "NewModelSimGvecY";
  public static final String NEWMODELPREF_SIM_GVECZ = "NewModelSimGvecZ";
  public static final String NEWMODELPREF_NULLVALUE = "null";
  public static final String NEWMODELPREF_SIM_SMAG = "SmagorinskyConstant";
  public static final String NEWMODELPREF_SIM_SCHMIDT = "SchmidtNumber";
  public static final String NEWMODELPREF_SIM_PRANDTL = "PrandtlNumber";
  public static final String PREF_ISOTHERMAL = "IsothermalCalcuation";
  public static final String PREF_INCOMPRESSIBLE = "IncompressibleCalculation";
  public static final String PREF_RADSOLVER = "RadiationSolver";
  public static final String PREF_SMOKEOFF = "3DSmokeVisualization";
  public static final String PREF_SIMTYPE = "SimulationType";
  public static final String PREF_BAROCLINIC = "BaroclinicTorque";
  public static final String PREF_LASTMATLIBRARY = "LastMaterialLib";
  public static final String PREF_LASTREACLIBRARY = "LastReactionLib";
  public static final String PREF_FDSLOCATION = "FDSLocation";
  public static final String PREF_SVLOCATION = "SVLocation";
  public static final String PREF_DXFLOCATION = "DXFLocation";
  public static final String PREF_RUNSV = "RunSV";
  public static final String PREF_DRAWCOLORBUFFER = "EnableColorBufferDrawing";
  public static final String PREF_DRAWDEPTHBUFFER = "EnableDepthBufferDrawing";
  public static final String PREF_USEVERTEXBUFFERS = "UseVertexBuffers";
  public static final String NEWMODELPREF_SPRK_POROUSFLOOR = "PorousFloor";
  public static final String NEWMODELPREF_SPRK_DTSPAR = "NewModelSprinklerDtspar";
  public static final String NEWMODELPREF_PART_DTSAM = "NewModelParticleDtsam";
  public static final String NEWMODELPREF_PART_DTPAR = "NewModelParticleDtpar";
  public static final String NEWMODELPREF_PART_NPPS = "NewModelParticleNumPartsPerSec";
  public static final String NEWMODELPREF_PART_MAXDROP = "NewModelParticleMaxDroplets";
  public static final String PREF_ANGLE_INCREMENT = "AngleIncrement";
  public static final String PREF_CH4_BANDS = "CH4Bands";
  public static final String PREF_KAPPA0 = "Kappa0";
  public static final String PREF_NMIEANG = "NMIEAng";
  public static final String PREF_NUMBER_RADIATION_ANGLES = "NumberRadAngles";
  public static final String PREF_PATH = "RadiPath";
  public static final String PREF_RADTMP = "RadSrcTemp";
  public static final String PREF_TIME_STEP_INCREMENT = "TimeStepIncrement";
  public static final String PREF_WIDE_BAND_MODEL = "WideBandModel";

  /**
   * acquire and release forward this model to the counter.
   */
  private DisposableCounter d_dc = new DisposableCounter();

  /**
   * Public and replaced wholesale by setSerialized, so code that keeps a reference to an older
   * `ser` keeps working on data this model no longer uses.
   */
  public Serialized ser;

  /**
   * Built in the constructor; it is an inner class, so its lookups go through this model's
   * getEltaBexManager.
   */
  private final transient PyroModDependencyManager d_dependencyManager;

  // managers

  private final transient TaskManager d_taskMan;

  /**
   * Read by fireEvents, which rasterizes all objects after each event batch while it is true; the
   * constructor sets it false.
   */
  private transient boolean d_rasterPreview;
  /**
   * The running application's database directory, or null when EltaBex.getApp() returns null.
   */
  private final transient File d_sprkDir;
  /**
   * Cached result of calcAlignTol; null means not computed or stale, and the listener added in the
   * constructor resets it to null.
   */
  private transient UnitDouble d_alignTol;

  /**
   * Holds selections of objects that are not FDSObject instances; FDSObject selection lives in
   * each object's own flag.
   */
  private transient EltaBexSelectionModel d_selModel;

  /**
   * Field initializers run before the constructor body, so these objects receive a `this` whose
   * `ser` is still null; they must not read model data while being constructed.
   */
  private final transient FDSRasterization d_rasterizations = new FDSRasterization(
      this);
  /**
   * updateManagersForLegacyStorage rebinds the head, grid, floor, radi, PL3D and pipe managers to
   * `ser`; the time and misc managers are not handed any record there.
   */
  private final transient HeadManager d_headManager = new HeadManager(this);
  private final transient GridList d_gridList = new GridList(this);
  private final transient TimeManager d_timeManager = new TimeManager(this);
  private final transient FloorManager d_floorManager = new FloorManager(this);
  private final transient MiscManager d_miscManager = new MiscManager(this);
  private final transient RadiManager d_radiManager = new RadiManager(this);
  private final transient PL3DManager d_pl3dManager = new PL3DManager(this);
  private final transient PipeManager d_pipeManager = new PipeManager(this);

  public PyroMod() {
    this(null, false);
  }

  public PyroMod(Serialized preSer) {
    this(preSer, false);
  }

  public PyroMod(boolean selectObjectsWhenAdded) {
    this(null, selectObjectsWhenAdded);
  }

  /**
   * The selection model must exist before resetModel, which clears it; a null preSer gets a fresh
   * Serialized filled with defaults, otherwise the given data is adopted as is.
   */
  public PyroMod(Serialized preSer, boolean selectObjectsWhenAdded) {
    d_selModel = new EltaBexSelectionModel(this);
    d_dependencyManager = new PyroModDependencyManager();
    d_taskMan = new PyroTaskManager(this);

    // Without a running application there is no database directory, and getDBDir returns null.
    d_sprkDir = EltaBex.getApp() != null ? EltaBex.getApp().getDatabaseDir()
        : null;
    d_rasterPreview = false;
    if (preSer == null) {
      ser = new Serialized();
      resetModel();
    }
    else {
      ser = preSer;
      // An adopted Serialized only has its records pushed into the managers; unlike openModel, no
      // missing textures, radi record or floors are filled in here.
      updateManagersForLegacyStorage();
    }

    initializeListeners();
    d_alignTol = null;
    // the cached alignment tolerance depends on the grids, so drop it on changes
    addListener(new IDomainListener() {
      public void domainChanged(List events, Mediator domain) {
        Iterator it = events.iterator();
        while (it.hasNext()) {
          Object evt = it.next();
          if (evt instanceof GridDomainEvent || evt instanceof PyroDomainEvent
              || evt instanceof PyroModDomainEvent) {
            d_alignTol = null;
          }
        }
      }
    });
  }

  /**
   * Lazy: computed on first use after construction or after any event that cleared the cache.
   */
  public UnitDouble getAlignTol() {
    if (d_alignTol == null) {
      d_alignTol = calcAlignTol();
    }
    return d_alignTol;
  }

  /**
   * Returns a quarter of the smallest minimum XY dimension over all grids, in that dimension's
   * unit. Example: grids with minimum XY dimensions 0.4 m and 0.2 m give min 0.2 m and a tolerance
   * of 0.05 m. Starting from Double.MAX_VALUE metres makes the first grid always lower the
   * minimum.
   */
  private UnitDouble calcAlignTol() {
    if ( !d_gridList.isEmpty()) {
      Iterator<Grid> it = d_gridList.iterator();
      UnitDouble mindim = new UnitDouble(Double.MAX_VALUE, SI.METER);
      while (it.hasNext()) {
        Grid g = it.next();
        mindim = UnitDouble.min(mindim, g.getMinXYDim());
      }
      return new UnitDouble(mindim.getValue(mindim.getUnit()) / 4.,
          mindim.getUnit());
    }
    else {
      // With no grids the result is Double.MIN_VALUE, the smallest positive double, in the model's
      // length unit, not zero.
      Unit lenUnit = FdsSISystem.getInstance().getLengthUnit();
      return new UnitDouble(Double.MIN_VALUE, lenUnit);
    }
  }

  /**
   * Overwrites the fields of the current `ser` object rather than creating a new one, so every
   * holder of this `ser` sees the reset. Updates are paused for the whole reset and resumed with
   * an open event, so listeners get one "model opened" notice instead of one event per field.
   */
  public void resetModel() {
    pauseUpdates(false);

    setPreviewMode(false);
    d_selModel.clearSelection();

    ser.d_headRecord = new HeadRecord();
    ser.d_walls = new FDSComposite();
    // The task is run at once instead of being handed to the task manager, so the rename is not
    // queued there.
    ser.d_walls.taskSetName("Model").run();
    ser.d_materials = new MaterialList(new MaterialList());
    ser.d_grids = new Vector<Grid>();
    ser.d_floors = new Hashtable<>();
    ser.d_unprocessedRecords = new String();
    ser.d_reaction = null;
    ser.d_reactions = new ReactionList();
    ser.d_simulationEndTime = null;
    ser.d_restart = false;
    ser.d_dtcore = null;
    ser.d_initialTimeStep = null;
    ser.d_synchronized = false;
    // 1000 frames, 500000 droplets and the 0.2 / 0.5 / 0.5 constants below equal the thresholds in
    // MiscRecord.getInputRecords, so a freshly reset model writes none of those MISC keys.
    ser.d_numFrames = 1000;
    ser.d_atmTempLapse = null;
    ser.d_ambientTemp = null;
    ser.d_ambientPressure = null;
    ser.d_outsideTemp = null;
    ser.d_initVel = null;
    ser.d_notPorousFloor = false;
    ser.d_sprkDtspar = null;
    ser.d_partDtpar = null;
    ser.d_partDtsam = null;
    ser.d_partNpps = null;
    ser.d_partMaxDrop = 500000;
    ser.d_useAutoMixtureFractionAdjust = true;
    ser.d_useGasPhaseFireSuppression = true;
    ser.d_gvec = null;
    ser.d_smag = 0.2;
    ser.d_schmidt = 0.5;
    ser.d_prandtl = 0.5;
    ser.d_isothermal = false;
    ser.d_incompressible = false;
    ser.d_radSolverOff = false;
    ser.d_radi = new RadiRecord(RadiRecord.DEFAULT);
    ser.d_smokeOff = false;
    ser.d_simulationType = 0;
    // Derived from the simulation type just set to 0, so this yields 0.
    ser.d_baroclinic = (ser.d_simulationType == 1) ? 1 : 0;
    ser.d_charVel = null;
    ser.d_gaugeTemp = null;
    ser.d_thcpList = new ThcpList();
    ser.d_isofList = new IsofList();
    ser.d_slcfList = new SlcfList();
    ser.d_bndfList = new BNDFList();
    ser.d_pl3dRecord = new PL3DRecord(null);

    ser.d_partList = new PartList();
    ser.d_sprkList = new SprkList();
    ser.d_pipeRecord = new PipeRecord(
        new UnitDouble(0., FdsSISystem.getInstance().getTimeUnit()), null);
    ser.d_heatDetectors = new HeatDetectorList();
    ser.d_smodList = new SmodList();

    ser.d_textures = new TextureDB();
    // Managers must point at the new records before the default floor is added, or the floor would
    // go into the floor table of the previous state.
    updateManagersForLegacyStorage();
    // Every new model starts with one default floor.
    getFloorManager().taskAddDefaultFloor().run();
    initializeListeners();

    resumeUpdates(PyroModDomainEvent.newOpenInstance());
  }

  public File getDBDir() {
    return d_sprkDir;
  }

  /**
   * Each event is first checked for removals, whose objects are deselected inside a nested pause,
   * and then passed to the rasterization. The rasterization's collected event is appended to the
   * same list the caller passed in, and the list is merged again so the appended entry can combine
   * with existing ones before the base class notifies listeners.
   */
  protected void fireEvents(List<IDomainEvent> events) {
    {
      Iterator<IDomainEvent> it = events.iterator();
      while (it.hasNext()) {
        IDomainEvent event = it.next();
        if (event instanceof PyroDomainEvent) {
          PyroDomainEvent evt = (PyroDomainEvent) event;
          // Removed objects must not stay selected, or selection queries would return objects no
          // longer in the model.
          if (evt.getEventType() == PyroDomainEvent.OBJECT_REMOVED) {
            pauseUpdates(false);
            deselect(evt.getObjects());
            resumeUpdates();
          }
        }
        d_rasterizations.respondToEvents(event);
      }
    }
    // Preview rasterization runs once per batch, after every event has been handed to the
    // rasterization.
    if (d_rasterPreview) {
      d_rasterizations.rasterizeObjects();
    }

    FDSRasterDomainEvent rastEvts = d_rasterizations.getEvents();
    // Nothing is appended when the rasterization recorded no changes, which saves the extra merge.
    if (rastEvts.hasChanges()) {
      events.add(rastEvts);
      events = super.mergeEvents(events);
    }
    super.fireEvents(events);
  }

  public FDSRasterization getRasterizations() {
    return d_rasterizations;
  }

  public void setPreviewMode(boolean rasterPreview) {
  }

  public boolean isPreviewMode() {
    return d_rasterPreview;
  }

  public TaskManager getTaskManager() {
    return d_taskMan;
  }

  public EltaBexSelectionModel getSelectionModel() {
    return d_selModel;
  }

  /**
   * Counting is delegated to the DisposableCounter; dispose itself only detaches this model from
   * its managers.
   */
  public void acquire() {
    d_dc.acquire(this);
  }

  public void release() {
    d_dc.release(this);
  }

  public void dispose() {
    removeListeners();
  }

  /**
   * For every type from getAllPyroObjectTypes, getEltaBexManager must return a manager, or this
   * loop throws on null. For FDSObject subclasses each call returns a new FDSObjectManager over
   * the obstruction tree, and HashSet order leaves the registration order unspecified.
   */
  public void initializeListeners() {
    Set<Class> pyroTypes = getAllPyroObjectTypes();
    for (Class c : pyroTypes) {
      IPyroManager pm = getEltaBexManager(c);
      pm.addDomain(this);
    }
  }

  /**
   * Mirror of initializeListeners; setSerialized calls it before swapping `ser` so managers bound
   * to the old data drop this model.
   */
  public void removeListeners() {
    Set<Class> pyroTypes = getAllPyroObjectTypes();
    for (Class c : pyroTypes) {
      IPyroManager pm = getEltaBexManager(c);
      pm.removeDomain(this);
    }
  }

  /**
   * Fills the model with three materials, five unit-cube obstructions and a chair built from
   * nested composites. The loop runs i = -1 to 3, giving cubes from (-1,-1,-1)-(0,0,0) up to
   * (3,3,3)-(4,4,4) in metres. Each add task is run immediately, and one open event at the end
   * notifies listeners.
   */
  public void initDemoData() {
    ser.d_materials.taskAdd(new Material("Carpet",
        new Color(0.1f, .2f, .3f))).run();
    ser.d_materials.taskAdd(new Material("Wood",
        new Color(.8f, .8f, 0.6f))).run();
    ser.d_materials.taskAdd(new Material("Upholstery", new Color(.4f,
        .5f, .6f))).run();
    Unit m = SI.METER;
    AlignedBlock b;
    for (int i = -1; i < 4; ++i) {
      b = new AlignedBlock(new UnitPoint3D(i, i, i, m),
          new UnitPoint3D(i + 1, i + 1, i + 1, m), getDefaultMaterial());
      b.taskSetName("Obstruction " + i).run();
      ser.d_walls.taskAdd(b).run();
    }
    ( (AlignedBlock) ser.d_walls.get(1)).setMaterial(ser.d_materials.get(
        "Carpet"));
    ( (AlignedBlock) ser.d_walls.get(3)).setMaterial(ser.d_materials.get(
        "Wood"));
    FDSComposite comp = new FDSComposite();
    comp.taskSetName("Chair").run();
    b = new AlignedBlock(new UnitPoint3D(10, 10, 10, m), new UnitPoint3D(15, 12,
        11, m), "Seat", getDefaultMaterial());
    b.setMaterial(ser.d_materials.get("Upholstery"));
    comp.taskAdd(b).run();
    FDSComposite arms = new FDSComposite();
    arms.taskSetName("Arms").run();
    b = new AlignedBlock(new UnitPoint3D(10, 10, 11, m), new UnitPoint3D(11, 12,
        14, m), "Left Arm", getDefaultMaterial());
    b.setMaterial(ser.d_materials.get("Upholstery"));
    arms.taskAdd(b).run();
    b = new AlignedBlock(new UnitPoint3D(14, 10, 11, m), new UnitPoint3D(15, 12,
        14, m), "Right Arm", getDefaultMaterial());
    b.setMaterial(ser.d_materials.get("Upholstery"));
    arms.taskAdd(b).run();
    // The arms composite is nested inside the chair, so the chair holds the seat block and a
    // sub-composite of two arm blocks.
    comp.taskAdd(arms).run();
    ser.d_walls.taskAdd(comp).run();

    fireDomainEvent(PyroModDomainEvent.newOpenInstance());
  }

  public FDSComposite getObstructions() {
    return ser.d_walls;
  }

  /**
   * A new manager over the whole obstruction tree is built on each call.
   */
  public FDSObjectManager<FDSObject> getFDSObjectManager() {
    return new FDSObjectManager<FDSObject>(ser.d_walls, true, FDSObject.class);
  }

  /**
   * A selected composite is returned on its own, without listing its children; unselected
   * composites are searched further.
   */
  public FDSObject[] getSelectedObstructionsArray() {
    Vector selection = new Vector();
    getSelection(ser.d_walls, selection);
    return (FDSObject[]) selection.toArray(new FDSObject[selection.size()]);
  }

  public List<FDSObject> getSelectedObstructions() {
    Vector<FDSObject> selection = new Vector<FDSObject>();
    getSelection(ser.d_walls, selection);
    return selection;
  }

  public Collection<Grid> getSelectedGrids() {
    return getSelectionModel().getSelected(Grid.class);
  }

  public Collection<Material> getSelectedMaterials() {
    return getSelectionModel().getSelected(Material.class);
  }

  public Collection<Reaction> getSelectedReactions() {
    return getSelectionModel().getSelected(Reaction.class);
  }

  /**
   * Walks every object at every nesting depth and collects each whose faces reference the
   * material.
   */
  public List getObstructionsUsing(Material m) {
    List refs = new ArrayList();
    DeepFDSObjectIterator it = new DeepFDSObjectIterator(getObstructions());
    while (it.hasNext()) {
      FDSObject obj = it.next();
      if (objectUses(obj, m)) {
        refs.add(obj);
      }
    }
    return refs;
  }

  /**
   * Compares by identity, so a different Material object with the same name or properties does not
   * count; an object with zero faces never matches.
   */
  private boolean objectUses(FDSObject obj, Material m) {
    for (int i = 0; i < obj.getNumFaces(); ++i) {
      if (obj.getMaterial(i) == m) {
        return true;
      }
    }
    return false;
  }

  /**
   * getSelection stops descending at a selected composite, so the descendant check is what finds
   * objects inside one. Example: with composite "Chair" selected, its "Left Arm" block is not in
   * the array, but isDecendent makes this return true for it.
   */
  public boolean isSelectedDecendent(FDSObject obj) {
    FDSObject[] sel = getSelectedObstructionsArray();
    for (int i = 0; i < sel.length; ++i) {
      if (sel[i] == obj) {
        return true;
      }
      else if (sel[i] instanceof FDSComposite
               && ( (FDSComposite) sel[i]).isDecendent(obj)) {
        return true;
      }

    }
    return false;
  }

  /**
   * Depth-first, in child index order; the check on isSelected comes first, so a selected
   * composite's children are skipped.
   */
  private void getSelection(FDSObject obj, List selection) {
    if (obj.isSelected()) {
      selection.add(obj);
    }
    else if (obj instanceof FDSComposite) {
      int count = ( (FDSComposite) obj).size();
      for (int i = 0; i < count; ++i) {
        getSelection( ( (FDSComposite) obj).get(i), selection);
      }
    }
  }

  /**
   * Pausing collapses the per-object change events into one batch.
   */
  public void setFDSObjectsSelected(Collection<? extends FDSObject> objs,
      boolean selected) {
    pauseUpdates();
    for (FDSObject o : objs) {
      o.setSelected(selected);
    }
    resumeUpdates();
  }

  public void unselectFDSObjects() {
    setFDSObjectsSelected(getSelectedObstructions(), false);
  }

  /**
   * Deselecting before selecting means an object in both the old selection and objsToSelect ends
   * up selected; the outer pause turns both steps into one batch.
   */
  public void setSelectedFDSObjects(Collection<? extends FDSObject> objsToSelect) {
    pauseUpdates();
    Collection<FDSObject> selObsts = getSelectedObstructions();
    setFDSObjectsSelected(selObsts, false);
    setFDSObjectsSelected(objsToSelect, true);
    resumeUpdates();
  }

  /**
   * Clears both selection stores: the selected flags on FDSObjects and the selection model for
   * everything else.
   */
  public void clearSelection() {
    pauseUpdates();
    unselectFDSObjects();
    getSelectionModel().clearSelection();
    resumeUpdates();
  }

  public void select(Collection objs) {
    pauseUpdates();
    for (Object obj : objs) {
      select(obj);
    }
    resumeUpdates();
  }

  /**
   * FDSObjects are selected through their own flag; any other object goes to the selection model.
   */
  public void select(Object obj) {
    if (obj instanceof FDSObject) {
      ( (FDSObject) obj).setSelected(true);
    }
    else {
      getSelectionModel().select(obj);
    }
  }

  public void deselect(Collection objs) {
    pauseUpdates();
    for (Object obj : objs) {
      deselect(obj);
    }
    resumeUpdates();
  }

  /**
   * Same routing as select, reversed.
   */
  public void deselect(Object obj) {
    if (obj instanceof FDSObject) {
      ( (FDSObject) obj).setSelected(false);
    }
    else {
      getSelectionModel().deselect(obj);
    }
  }

  /**
   * The outer pause makes clear and select one batch, so listeners never see an empty selection
   * between them.
   */
  public void setSelection(Collection objs) {
    pauseUpdates();
    clearSelection();
    select(objs);
    resumeUpdates();
  }

  public MaterialList getMaterials() {
    return ser.d_materials;
  }

  public ReactionList getReactions() {
    return ser.d_reactions;
  }

  /**
   * Moves the given grids so they sit together before the grid now at insertPt. The composite task
   * removes the grids when it runs and adds them back at an adjusted index, and run and undo each
   * emit one OBJECT_ORDER_CHANGED grid event.
   */
  public Task taskReorderGrids(final List<Grid> grids, int insertPt) {
    CompositeTask<PyroMod> tsk = new CompositeTask<PyroMod>(this) {
      public void undo() {
        PyroMod.this.pauseUpdates(false);
        super.undo();
        PyroMod.this.resumeUpdates(new GridDomainEvent(grids, PyroDomainEvent.OBJECT_ORDER_CHANGED));
      }

      public void run() {
        PyroMod.this.pauseUpdates(false);
        super.run();
        PyroMod.this.resumeUpdates(new GridDomainEvent(grids, PyroDomainEvent.OBJECT_ORDER_CHANGED));
      }

      protected void queueBeginRuntimeTasks() {
        addTask(PyroMod.this.getGridManager().taskRemoveAll(grids, null));
      }
    };
    // Each moved grid that sits before insertPt shifts the target down by one once it is removed.
    // Example: grids at indices 1 and 5 with insertPt 4 give newInsertPt 3, which is where the
    // grid originally at index 4 sits after both removals. Indices are read when the task is
    // built, not when it runs.
    int newInsertPt = insertPt;
    for (Grid g : grids) {
      int index = getGridManager().indexOf(g);
      if (index < insertPt) {
        --newInsertPt;
      }
    }
    tsk.addTask(getGridManager().taskAddAll(grids, newInsertPt));
    return tsk;
  }

  public String getUnprocessedRecords() {
    return ser.d_unprocessedRecords;
  }

  public void setUnprocessedRecords(String unprocessedRecords) {
    ser.d_unprocessedRecords = unprocessedRecords;
  }

  /**
   * Looks up through the static KEY_GENERATOR, and nothing here checks that the object belongs to
   * this model; the first object with the key wins.
   */
  public Object getObjectForKey(int key) {
    return KeyableObject.KEY_GENERATOR.getFirstObjectWithKey(Integer.valueOf(key));
  }

  /**
   * Keys with no object are logged to stderr and skipped, and objects reached by more than one key
   * collapse in the set, so the result can be smaller than keys.
   */
  public Set<?> getObjectsForKeys(Collection<Integer> keys) {
    Set<Object> objs = new HashSet<Object>(keys.size(), 1f);
    for (Integer key : keys) {
      Object value = KeyableObject.KEY_GENERATOR.getFirstObjectWithKey(key);
      if (value == null) {
        System.err.println("No object returned for key, " + key);
      }
      else {
        objs.add(value);
      }
    }
    return objs;
  }

  /**
   * Nothing is shown for an empty report; otherwise the warnings appear in a modal dialog owned by
   * the main frame when an application exists, or are printed to standard output when suppressed.
   */
  private static void showWarnings(WarningReport<Warning> warnings,
                                   boolean suppress) {
    if ( !warnings.isEmpty()) {
      if ( !suppress) {
        JFrame owner = null;
        if (Application.getApp() != null) {
          owner = Application.getApp().getMainFrame();
        }
        WarningDlg dlg =
            new WarningDlg(owner, Intl.intl("PSM Warnings"),
                           Intl.intl(
                "There were some problems reading the EltaBex file.  The following table lists the problems and how they were resolved."),
                           warnings);
        dlg.doModal();
      }
      else {
        System.out.println("Warnings:\n" + warnings.prepareReport());
      }
    }
  }

  /**
   * Reads a Serialized from the stream and fills a missing texture database and radi record with
   * defaults before adopting it, since the managers and later code expect both to be present. A
   * read failure throws before setSerialized, leaving the current model unchanged.
   */
  public void openModel(EltaBexObjectInputStream ois, boolean suppressWarnings)
      throws
      IOException, ClassNotFoundException, Exception {
    Serialized serNew = null;
    // read the model
    serNew = ois.readModel();

    // fix the texture database
    if (serNew.d_textures == null) {
      serNew.d_textures = new TextureDB();
    }
    if (serNew.d_radi == null) {
      serNew.d_radi = new RadiRecord(RadiRecord.DEFAULT);
    }
    setSerialized(serNew);
    // A loaded model with an empty floor table gets the default floor that resetModel would have
    // added.
    if (ser.d_floors.size() == 0) { // if no floor data exists, add a default
      // floor
      getFloorManager().taskAddDefaultFloor().run();
    }
    setPreviewMode(false);
  }

  /**
   * Only `ser` is written; managers, selection and rasterization are transient and rebuilt from it
   * on load.
   */
  public boolean saveModel(ObjectOutputStream oos) throws IOException {
    oos.writeObject(ser);
    return true;
  }

  /**
   * Parses into a throwaway model, so a parse exception leaves this model's data untouched. On
   * success that model's Serialized is adopted, its floors are discarded in favour of one default
   * floor, and a single open event is fired.
   */
  public boolean readFDS4File(String filename) throws Exception {
    pauseUpdates(false);
    try {
      PyroMod tempMod = new PyroMod();
      FDSInputFile reader = new FDSInputFile();
      reader.parseFile(filename, tempMod);
      // The floor table is replaced before adoption so the default floor added below is the only
      // floor.
      tempMod.ser.d_floors = new Hashtable<>();
      setSerialized(tempMod.ser);
      getFloorManager().taskAddDefaultFloor().run();
      setPreviewMode(false);
      ReactionList rList = tempMod.getReactions();
      // Read after setSerialized, so the record shows the parsed file's settings.
      MiscRecord mRec = getMiscManager().getMiscRecord();
      // there was no reaction written in the file and there are reactions
      if (mRec.getReaction() == null && rList.size() > 0) {
        // set the reaction to the last reaction defined in the file
        mRec.setReaction(ReacProcessor.last.getName());
      }

      tempMod.release();
      tempMod = null;
      resumeUpdates(PyroModDomainEvent.newOpenInstance());
      return true;
    }
    catch (Exception e) {
      // Resuming without an event balances the earlier pause before the exception propagates.
      resumeUpdates();
      throw e;
    }
  }

  /**
   * Returns a new Vector holding the thermocouples, heat detectors, sprinklers and smoke detectors
   * in that order; changing it does not change the model's lists.
   */
  public Collection<DisplayablePointObject> getDisplayablePoints() {
    ThcpList thcpList = ser.d_thcpList;
    HeatDetectorList heatList = ser.d_heatDetectors;
    SprkList sprkList = ser.d_sprkList;
    SmodList smodList = ser.d_smodList;
    Vector<DisplayablePointObject> objects = new Vector<DisplayablePointObject>(
        thcpList.size() + heatList.size() + sprkList.size());
    for (ThcpRecord thcp : thcpList) {
      objects.add(thcp);
    }
    for (HeatDetector heat : heatList) {
      objects.add(heat);
    }
    for (SprkRecord sprk : sprkList) {
      objects.add(sprk);
    }
    for (SmodRecord smod : smodList) {
      objects.add(smod);
    }
    return objects;
  }

  /**
   * Order matters: managers must drop this model before `ser` changes, be rebound to the new
   * records, and only then register again. The selection is cleared because selected objects
   * belong to the old data.
   */
  public void setSerialized(Serialized serialized) {
    removeListeners();
    ser = serialized;
    updateManagersForLegacyStorage();
    initializeListeners();
    d_selModel.clearSelection();
  }

  /**
   * Hands each record-backed manager the matching field of `ser`; a manager left out here would
   * keep editing the previous model's record.
   */
  private void updateManagersForLegacyStorage() {
    d_headManager.setHeadRecord(ser.d_headRecord);
    d_gridList.setGrids(ser.d_grids);
    d_floorManager.setFloors(ser.d_floors);
    d_radiManager.setRadiRecord(ser.d_radi);
    d_pl3dManager.setPL3DRecord(ser.d_pl3dRecord);
    d_pipeManager.setPipeRecord(ser.d_pipeRecord);
  }

  public HeadManager getHeadManager() {
    return d_headManager;
  }

  /**
   * Updates both `ser` and the manager so the two keep pointing at the same record; setting only
   * one would split them until the next rebind.
   */
  public void setHeadRecord(HeadRecord head) {
    ser.d_headRecord = head;
    d_headManager.setHeadRecord(head);
  }

  public GridList getGridManager() {
    return d_gridList;
  }

  public TimeManager getTimeManager() {
    return d_timeManager;
  }

  public FloorManager getFloorManager() {
    return d_floorManager;
  }

  public MiscManager getMiscManager() {
    return d_miscManager;
  }

  public RadiManager getRadiManager() {
    return d_radiManager;
  }

  public PL3DManager getPL3DManager() {
    return d_pl3dManager;
  }

  /**
   * Same two-sided update as setHeadRecord.
   */
  public void setPL3DRecord(PL3DRecord rec) {
    ser.d_pl3dRecord = rec;
    d_pl3dManager.setPL3DRecord(rec);
  }

  public PipeManager getPipeManager() {
    return d_pipeManager;
  }

  /**
   * Same two-sided update as setHeadRecord.
   */
  public void setPipeRecord(PipeRecord pipe) {
    ser.d_pipeRecord = pipe;
    d_pipeManager.setPipeRecord(pipe);
  }

  public ThcpList getThcpList() {
    return ser.d_thcpList;
  }

  public BNDFList getBNDFList() {
    return ser.d_bndfList;
  }

  public IsofList getIsofList() {
    return ser.d_isofList;
  }

  public SlcfList getSlcfList() {
    return ser.d_slcfList;
  }

  public PartList getPartList() {
    return ser.d_partList;
  }

  public SprkList getSprkList() {
    return ser.d_sprkList;
  }

  public HeatDetectorList getHeatDetectors() {
    return ser.d_heatDetectors;
  }

  public SmodList getSmokeDetectors() {
    return ser.d_smodList;
  }

  public TextureDB getTextureDB() {
    return ser.d_textures;
  }

  /**
   * Builds one TypedCollection per type, in the set's iteration order; each type must be one
   * getEltaBexManager handles, or the call on its manager throws on null.
   */
  public Collection<TypedCollection<? extends IPyroObject>>
      collectAllPyroObjectsByType(Set<Class> types) {
    Collection<TypedCollection<? extends IPyroObject>> pyroObjectsByType =
        new Vector<TypedCollection<? extends IPyroObject>>(types.size());
    for (Class c : types) {
      Collection<? extends IPyroObject> coll = getEltaBexManager(c).
          toCollection();
      pyroObjectsByType.add(new TypedCollection<>(coll, c));
    }
    return pyroObjectsByType;
  }

  /**
   * The first pass only sums collection sizes to presize the set; the second pass fills it.
   * Objects reported under more than one type collapse, so the set can hold fewer than that sum.
   */
  public Set<IPyroObject> collectAllPyroObjects(Set<Class> types) {
    int numObjects = 0;
    for (Class c : types) {
      Collection<? extends IPyroObject> coll = getEltaBexManager(c).
          toCollection();
      numObjects += coll.size();
    }
    Set<IPyroObject> allObjects = new HashSet<IPyroObject>(numObjects);
    for (Class c : types) {
      Collection<? extends IPyroObject> coll = getEltaBexManager(c).
          toCollection();
      allObjects.addAll(coll);
    }
    return allObjects;
  }

  /**
   * Union of dependency-bearing and plain types; each must be resolvable by getEltaBexManager or
   * the listener setup fails on null.
   */
  public static Set<Class> getAllPyroObjectTypes() {
    Set<Class> notDependedOn = getAllPyroObjectTypesNotDependedOn();
    Set<Class> dependedOn = getAllPyroObjectTypesDependedOn();
    Set<Class> pyroTypes = new HashSet<Class>(notDependedOn.size() +
                                              dependedOn.size());
    pyroTypes.addAll(notDependedOn);
    pyroTypes.addAll(dependedOn);
    return pyroTypes;
  }

  /**
   * These five types, merged with the rest in getAllPyroObjectTypes, are the ones MiscRecord and
   * the dependency map can point at.
   */
  public static Set<Class> getAllPyroObjectTypesDependedOn() {
    Class[] types = {
        SmodRecord.class,
        HeatDetector.class,
        Material.class,
        PartRecord.class,
        Reaction.class,
    };
    return new HashSet<Class>(new VectorFromArray(types));
  }

  /**
   * The FDSObject subclasses here each resolve in getEltaBexManager to their own FDSObjectManager
   * over the obstruction tree; the remaining types map to list or manager fields.
   */
  public static Set<Class> getAllPyroObjectTypesNotDependedOn() {
    Class[] types = {
        FDSComposite.class,
        AlignedBlock.class,
        Wall.class,
        Slab.class,
        FDSConvexPoly.class,
        AlignedHole.class,
        Hole.class,
        Vent.class,
        BNDFRecord.class,
        Grid.class,
        HeadRecord.class,
        IsofRecord.class,
        MiscRecord.class,
        RadiRecord.class,
        PipeRecord.class,
        PL3DRecord.class,
        SlcfRecord.class,
        SprkRecord.class,
        ThcpRecord.class,
        TimeRecord.class,
        Floor.class,
    };
    return new HashSet<Class>(new VectorFromArray(types));
  }

  /**
   * BNDFRecord is tested first; any FDSObject subclass, matched with isAssignableFrom, gets a new
   * FDSObjectManager filtered to that class. Every other branch needs an exact class match, so a
   * subclass of, say, Grid gets null, as does any unlisted type. The casts through raw
   * IPyroManager get around the generic type check.
   */
  public <T extends IPyroObject>
      IPyroManager<?, T> getEltaBexManager(Class<T> objectType) {
    if (objectType.equals(BNDFRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getBNDFList();
    }
    else if (FDSObject.class.isAssignableFrom(objectType)) {
      return new FDSObjectManager(getObstructions(), true,
                                    objectType);
    }
    else if (objectType.equals(Grid.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getGridManager();
    }
    else if (objectType.equals(HeadRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getHeadManager();
    }
    else if (objectType.equals(HeatDetector.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getHeatDetectors();
    }
    else if (objectType.equals(SmodRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getSmokeDetectors();
    }
    else if (objectType.equals(IsofRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getIsofList();
    }
    else if (objectType.equals(Material.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getMaterials();
    }
    else if (objectType.equals(MiscRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getMiscManager();
    }
    else if (objectType.equals(RadiRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getRadiManager();
    }
    else if (objectType.equals(PartRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getPartList();
    }
    else if (objectType.equals(PipeRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getPipeManager();
    }
    else if (objectType.equals(PL3DRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getPL3DManager();
    }
    else if (objectType.equals(Reaction.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getReactions();
    }
    else if (objectType.equals(SlcfRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getSlcfList();
    }
    else if (objectType.equals(SprkRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getSprkList();
    }
    else if (objectType.equals(ThcpRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getThcpList();
    }
    else if (objectType.equals(TimeRecord.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getTimeManager();
    }
    else if (objectType.equals(Floor.class)) {
      return (IPyroManager<?, T>) (IPyroManager) getFloorManager();
    }
    return null;
  }

  /**
   * The test is reversed from the usual: it holds when type is Material or a supertype of it.
   * Example: Material.class yields the default material, while Reaction.class yields null.
   */
  public <T> T getDefaultReplacementForObjectType(Class<T> type) {
    if (type.isAssignableFrom(Material.class)) {
      Material defaultMat = getDefaultMaterial();
      return type.cast(defaultMat);
    }
    return null;
  }

  /**
   * The default material is looked up by name in the material list.
   */
  public Material getDefaultMaterial() {
    return getMaterials().get("INERT");
  }

  /**
   * Returns one entry per object in the input's order: null for an object nothing depends on,
   * otherwise the replacement chosen in a modal dialog. Cancelling any dialog makes the whole call
   * return null. Example: a manager holding A, B, C, D and objects [B, D], where only D has
   * dependents, offers A and C and returns [null, choice].
   */
  public <T extends IPyroDependedOn> List<T> getReplacementsFor(TypedList<T>
      objects) {
    List<T> replacements = new Vector<T>(objects.size());
    Collection<T> availableReplacements = new LinkedList<T>();
    for (IPyroObject o : getEltaBexManager(objects.getType())) {
      availableReplacements.add(objects.getType().cast(o));
    }
    // Objects being replaced are never offered as replacements for each other; the assert below,
    // active only with assertions enabled, expects every input object to be managed and listed
    // once.
    availableReplacements.removeAll(objects);
    assert availableReplacements.size() ==
        getEltaBexManager(objects.getType()).size() - objects.size();
    T defaultReplace = getDefaultReplacementForObjectType(objects.getType());
    for (T objToReplace : objects) {
      if (getDependencyManager().getDependentsOf(objToReplace).size() == 0) {
        replacements.add(null);
      }
      else {
        ReplaceDlg<T> dlg = new ReplaceDlg<T>(
            "Replace " + objToReplace.getTypeDescription(),
            objToReplace,
            availableReplacements,
            defaultReplace, objects.getType());
        int res = dlg.doModal();
        if (res == guiDialog.OK) {
          T replacement = dlg.getReplacer();
          replacements.add(replacement);
        }
        else {
          return null;
        }
      }
    }
    return replacements;
  }

  public PyroModDependencyManager getDependencyManager() {
    return d_dependencyManager;
  }

  /**
   * Inner class so it can reach this model's managers. Iterators and replacements are provided
   * only for IPyroObject and IPyroDependedOn types respectively; other types get null.
   */
  public class PyroModDependencyManager
      extends ADependencyManager {
    public Map<Class, Set<Class>> getPossibleDepedentsForDependedOns() {
      return FDSDependencyMap.getPossibleDependenciesForObjectsDependedOn();
    }

    public Map<Class, Set<Class>> getPossibleDependedOnsForDependents() {
      return FDSDependencyMap.getPossibleDependenciesForDependentObjects();
    }

    public <T extends IDependent>
        Iterator<T> getDependentObjectsIteratorForType(Class<T> type) {
      if (IPyroObject.class.isAssignableFrom(type)) {
        // Raw cast because the manager lookup is typed on IPyroObject; a type without a manager
        // throws on the null result.
        return getEltaBexManager( (Class) type).iterator();
      }
      return null;
    }

    public <T extends IDependedOn> List<T> getReplacementsFor(TypedList<T>
        objects) {
      if (IPyroDependedOn.class.isAssignableFrom(objects.getType())) {
        return PyroMod.this.getReplacementsFor((TypedList) objects);
      }
      return null;
    }
  }

  /**
   * Has no state of its own beyond the back-reference: every getter reads and every setter writes
   * a field of the owning model's `ser`. Setters fire OBJECT_CHANGED only while the record belongs
   * to a domain, and getInputRecords turns the values into a MISC input record.
   */
  public static class MiscRecord
      extends ADomainObject<PyroMod>
      implements IDependent, IFDSRenderable, IPyroObject {
    private PyroMod d_pyroMod;
    /**
     * Keyed by input-file field name and shared by all instances; getValueRange returns null for a
     * field not listed.
     */
    private static final Hashtable<String, ValueRange> d_ranges;

    static {
      UnitSystem si = FdsSISystem.getInstance();
      d_ranges = new Hashtable<String, ValueRange> (2);
      d_ranges.put("NFRAMES", IntValueRange.createCheckedMin(1, true));
      d_ranges.put("NPPS", IntValueRange.createCheckedMin(1, true));
      d_ranges.put("MAXIMUM_DROPLETS", IntValueRange.createCheckedMin(1, true));
      d_ranges.put("DTCORE", UnitDoubleValueRange.createCheckedMin(0., si.
          getTimeUnit(), false));
      d_ranges.put("DTSAM_PART", UnitDoubleValueRange.createCheckedMin(0., si.
          getTimeUnit(), true));
      d_ranges.put("DTSPAR", UnitDoubleValueRange.createCheckedMin(0., si.
          getTimeUnit(), false));
      d_ranges.put("DTPAR", UnitDoubleValueRange.createCheckedMin(0., si.
          getTimeUnit(), false));
      d_ranges.put("SC", DoubleValueRange.createCheckedMin(0., false));
      d_ranges.put("PR", DoubleValueRange.createCheckedMin(0., false));
      d_ranges.put("CSMAG", DoubleValueRange.createCheckedMin(0., false));
      d_ranges.put("PINF", UnitDoubleValueRange.createCheckedMin(0., si.
          getAmbientPressureUnit(), false));
    }

    /**
     * Only stores the model; whether change events are fired depends on the record later belonging
     * to a domain.
     */
    public MiscRecord(PyroMod mediator) {
      d_pyroMod = mediator;
    }

    public static ValueRange getValueRange(String field) {
      return d_ranges.get(field);
    }

    /**
     * Values come from each record's owning `ser`, so two records are compared by the settings of
     * the models they view; getRenderFile is not among the compared fields.
     */
    public boolean equals(Object o) {
      if ( ! (o instanceof MiscRecord)) {
        return false;
      }
      MiscRecord mr = (MiscRecord) o;
      return (getDtcore() != null ? getDtcore().equals(mr.getDtcore()) :
           mr.getDtcore() == null)
          && (getAmbientTemp() != null ? getAmbientTemp().equals(mr.
          getAmbientTemp()) : mr.getAmbientTemp() == null)
          && (getAmbientPressure() != null ? getAmbientPressure().equals(mr.
          getAmbientPressure()) : mr.getAmbientPressure() == null)
          && (getInitVel() != null ? getInitVel().equals(mr.getInitVel()) :
              mr.getInitVel() == null)
          && (getCharVel() != null ? getCharVel().equals(mr.getCharVel()) :
              mr.getCharVel() == null)
          && (getGaugeTemp() != null ? getGaugeTemp().equals(mr.
          getGaugeTemp()) : mr.getGaugeTemp() == null)
          &&
          (getAtmTempLapse() != null ? getAtmTempLapse().equals(mr.
          getAtmTempLapse()) : mr.getAtmTempLapse() == null)
          && (getOutsideTemp() != null ? getOutsideTemp().equals(mr.
          getOutsideTemp()) : mr.getOutsideTemp() == null)
          && (getSprkDtspar() != null ? getSprkDtspar().equals(mr.
          getSprkDtspar()) : mr.getSprkDtspar() == null)
          && (getPartDtsam() != null ? getPartDtsam().equals(mr.getPartDtsam()) :
              mr.getPartDtsam() == null)
          && (getPartDtpar() != null ? getPartDtpar().equals(mr.getPartDtpar()) :
              mr.getPartDtpar() == null)
          && (getPartNpps() != null ? getPartNpps().equals(mr.getPartNpps()) :
              mr.getPartNpps() == null)
          && (getReaction() != null ? getReaction().equals(mr.getReaction()) :
              mr.getReaction() == null)
          && (getGvec() != null ? getGvec().equals(mr.getGvec()) :
              mr.getGvec() == null)
          && getRestart() == mr.getRestart()
          && getNumFrames() == mr.getNumFrames()
          && getPorousFloor() == mr.getPorousFloor()
          && getPartMaxDrop() == mr.getPartMaxDrop()
          && getAutoMFAdjust() == mr.getAutoMFAdjust()
          && getGPFSuppress() == mr.getGPFSuppress()
          && getSimulationType() == mr.getSimulationType()
          && getSmag() == mr.getSmag()
          && getSchmidt() == mr.getSchmidt()
          && getPrandtl() == mr.getPrandtl()
          && getIsothermal() == mr.getIsothermal()
          && getIncompressible() == mr.getIncompressible()
          && getRadSolverOff() == mr.getRadSolverOff()
          && getSmokeOff() == mr.getSmokeOff()
          && getBaroclinic() == mr.getBaroclinic();
    }

    /**
     * Returns null, and trips the assertion when assertions are enabled; imprint is the way to
     * copy settings from another record.
     */
    public Object clone() {
      assert false;
      return null;
    }

    /**
     * Copies another record's settings into this model, cloning each UnitDouble and UnitPoint3D so
     * the two models do not share mutable values. Pausing collects the event every setter fires,
     * and resumeWithEvent sends one OBJECT_CHANGED in their place.
     */
    public void imprint(MiscRecord mr) {
      pauseUpdates(false);
      setDtcore(mr.getDtcore() != null ? (UnitDouble) mr.getDtcore().clone() :
                null);
      setAmbientTemp(mr.getAmbientTemp() != null ? (UnitDouble) mr.
                     getAmbientTemp().clone() : null);
      setAmbientPressure(mr.getAmbientPressure() != null ? (UnitDouble) mr.
                         getAmbientPressure().clone() : null);
      setInitVel(mr.getInitVel() != null ? (UnitPoint3D) mr.getInitVel().clone() :
                 null);
      setCharVel(mr.getCharVel() != null ? (UnitDouble) mr.getCharVel().clone() :
                 null);
      setGaugeTemp(mr.getGaugeTemp() != null ? (UnitDouble) mr.getGaugeTemp().
                   clone() : null);
      setAtmTempLapse(mr.getAtmTempLapse() != null ? (UnitDouble) mr.
                      getAtmTempLapse().clone() : null);
      setOutsideTemp(mr.getOutsideTemp() != null ? (UnitDouble) mr.
                     getOutsideTemp().clone() : null);
      setSprkDtspar(mr.getSprkDtspar() != null ? (UnitDouble) mr.getSprkDtspar().
                    clone() : null);
      setPartDtsam(mr.getPartDtsam() != null ? (UnitDouble) mr.getPartDtsam().
                   clone() : null);
      setPartDtpar(mr.getPartDtpar() != null ? (UnitDouble) mr.getPartDtpar().
                   clone() : null);
      setPartNpps(mr.getPartNpps() != null ? (UnitDouble) mr.getPartNpps().
                  clone() : null);
      setGvec(mr.getGvec() != null ? (UnitPoint3D) mr.getGvec().clone() : null);
      setRestart(mr.getRestart());
      setNumFrames(mr.getNumFrames());
      setPorousFloor(mr.getPorousFloor());
      setPartMaxDrop(mr.getPartMaxDrop());
      setReaction(mr.getReaction());
      setAutoMFAdjust(mr.getAutoMFAdjust());
      setGPFSuppress(mr.getGPFSuppress());
      setSimulationType(mr.getSimulationType());
      setSmag(mr.getSmag());
      setSchmidt(mr.getSchmidt());
      setPrandtl(mr.getPrandtl());
      setIsothermal(mr.getIsothermal());
      setIncompressible(mr.getIncompressible());
      setRadSolverOff(mr.getRadSolverOff());
      setSmokeOff(mr.getSmokeOff());
      setBaroclinic(mr.getBaroclinic());
      resumeWithEvent();
    }

    public boolean getRestart() {
      return d_pyroMod.ser.d_restart;
    }

    /**
     * Every setter follows this pattern: write the `ser` field, then fire a change event if
     * attached to a domain.
     */
    public void setRestart(boolean restart) {
      d_pyroMod.ser.d_restart = restart;
      fireChangeEvent();
    }

    public UnitDouble getDtcore() {
      return d_pyroMod.ser.d_dtcore;
    }

    public void setDtcore(UnitDouble dtcore) {
      d_pyroMod.ser.d_dtcore = dtcore;
      fireChangeEvent();
    }

    public UnitDouble getAmbientTemp() {
      return d_pyroMod.ser.d_ambientTemp;
    }

    public void setAmbientTemp(UnitDouble ambTemp) {
      d_pyroMod.ser.d_ambientTemp = ambTemp;
      fireChangeEvent();
    }

    public UnitDouble getAmbientPressure() {
      return d_pyroMod.ser.d_ambientPressure;
    }

    public void setAmbientPressure(UnitDouble ambPress) {
      d_pyroMod.ser.d_ambientPressure = ambPress;
      fireChangeEvent();
    }

    public UnitPoint3D getInitVel() {
      return d_pyroMod.ser.d_initVel;
    }

    public void setInitVel(UnitPoint3D initVel) {
      d_pyroMod.ser.d_initVel = initVel;
      fireChangeEvent();
    }

    public int getNumFrames() {
      return d_pyroMod.ser.d_numFrames;
    }

    public void setNumFrames(int nf) {
      d_pyroMod.ser.d_numFrames = nf;
      fireChangeEvent();
    }

    public void setCharVel(UnitDouble charVel) {
      d_pyroMod.ser.d_charVel = charVel;
      fireChangeEvent();
    }

    public UnitDouble getCharVel() {
      return d_pyroMod.ser.d_charVel;
    }

    public void setGaugeTemp(UnitDouble gaugeTemp) {
      d_pyroMod.ser.d_gaugeTemp = gaugeTemp;
      fireChangeEvent();
    }

    public UnitDouble getGaugeTemp() {
      return d_pyroMod.ser.d_gaugeTemp;
    }

    public void setAtmTempLapse(UnitDouble atmTempLapse) {
      d_pyroMod.ser.d_atmTempLapse = atmTempLapse;
      fireChangeEvent();
    }

    public UnitDouble getAtmTempLapse() {
      return d_pyroMod.ser.d_atmTempLapse;
    }

    public UnitDouble getOutsideTemp() {
      return d_pyroMod.ser.d_outsideTemp;
    }

    public void setOutsideTemp(UnitDouble outsideTemp) {
      d_pyroMod.ser.d_outsideTemp = outsideTemp;
      fireChangeEvent();
    }

    /**
     * Stored inverted, so the default false in `ser` means porous. Example: d_notPorousFloor false
     * returns true, and getInputRecords then writes no POROUS_FLOOR key.
     */
    public boolean getPorousFloor() {
      return ! d_pyroMod.ser.d_notPorousFloor;
    }

    public void setPorousFloor(boolean porousFloor) {
      d_pyroMod.ser.d_notPorousFloor = ! porousFloor;
      fireChangeEvent();
    }

    public UnitDouble getSprkDtspar() {
      return d_pyroMod.ser.d_sprkDtspar;
    }

    public void setSprkDtspar(UnitDouble sprkDtspar) {
      d_pyroMod.ser.d_sprkDtspar = sprkDtspar;
      fireChangeEvent();
    }

    public UnitDouble getPartDtsam() {
      return d_pyroMod.ser.d_partDtsam;
    }

    public void setPartDtsam(UnitDouble partDtsam) {
      d_pyroMod.ser.d_partDtsam = partDtsam;
      fireChangeEvent();
    }

    public UnitDouble getPartDtpar() {
      return d_pyroMod.ser.d_partDtpar;
    }

    public void setPartDtpar(UnitDouble partDtpar) {
      d_pyroMod.ser.d_partDtpar = partDtpar;
      fireChangeEvent();
    }

    public UnitDouble getPartNpps() {
      return d_pyroMod.ser.d_partNpps;
    }

    public void setPartNpps(UnitDouble partNpps) {
      d_pyroMod.ser.d_partNpps = partNpps;
      fireChangeEvent();
    }

    public int getPartMaxDrop() {
      return d_pyroMod.ser.d_partMaxDrop;
    }

    public void setPartMaxDrop(int partMaxDrop) {
      d_pyroMod.ser.d_partMaxDrop = partMaxDrop;
      fireChangeEvent();
    }

    public String getReaction() {
      return d_pyroMod.ser.d_reaction;
    }

    public void setReaction(String reaction) {
      d_pyroMod.ser.d_reaction = reaction;
      fireChangeEvent();
    }

    public boolean getAutoMFAdjust() {
      return d_pyroMod.ser.d_useAutoMixtureFractionAdjust;
    }

    public void setAutoMFAdjust(boolean use) {
      d_pyroMod.ser.d_useAutoMixtureFractionAdjust = use;
      fireChangeEvent();
    }

    public boolean getGPFSuppress() {
      return d_pyroMod.ser.d_useGasPhaseFireSuppression;
    }

    public void setGPFSuppress(boolean use) {
      d_pyroMod.ser.d_useGasPhaseFireSuppression = use;
      fireChangeEvent();
    }

    public int getSimulationType() {
      return d_pyroMod.ser.d_simulationType;
    }

    public void setSimulationType(int simType) {
      d_pyroMod.ser.d_simulationType = simType;
      fireChangeEvent();
    }

    public double getSmag() {
      return d_pyroMod.ser.d_smag;
    }

    public void setSmag(double smag) {
      d_pyroMod.ser.d_smag = smag;
      fireChangeEvent();
    }

    public double getSchmidt() {
      return d_pyroMod.ser.d_schmidt;
    }

    public void setSchmidt(double schmidt) {
      d_pyroMod.ser.d_schmidt = schmidt;
      fireChangeEvent();
    }

    public double getPrandtl() {
      return d_pyroMod.ser.d_prandtl;
    }

    public void setPrandtl(double prandtl) {
      d_pyroMod.ser.d_prandtl = prandtl;
      fireChangeEvent();
    }

    public boolean getIsothermal() {
      return d_pyroMod.ser.d_isothermal;
    }

    public void setIsothermal(boolean isothermal) {
      d_pyroMod.ser.d_isothermal = isothermal;
      fireChangeEvent();
    }

    public boolean getIncompressible() {
      return d_pyroMod.ser.d_incompressible;
    }

    public void setIncompressible(boolean incompressible) {
      d_pyroMod.ser.d_incompressible = incompressible;
      fireChangeEvent();
    }

    public boolean getRadSolverOff() {
      return d_pyroMod.ser.d_radSolverOff;
    }

    /**
     * True here means the radiation solver is off; getInputRecords then writes RADIATION as false.
     */
    public void setRadSolverOff(boolean radSolver) {
      d_pyroMod.ser.d_radSolverOff = radSolver;
      fireChangeEvent();
    }

    /**
     * Returns the same RadiRecord object handed to the RadiManager, so changes through either are
     * seen by both.
     */
    public RadiRecord getRadiParams() {
      return d_pyroMod.ser.d_radi;
    }

    public boolean getSmokeOff() {
      return d_pyroMod.ser.d_smokeOff;
    }

    public void setSmokeOff(boolean smokeOff) {
      d_pyroMod.ser.d_smokeOff = smokeOff;
      fireChangeEvent();
    }

    /**
     * Used as a flag: only the value 1 makes getInputRecords write BAROCLINIC, and only when the
     * simulation type is 0.
     */
    public int getBaroclinic() {
      return d_pyroMod.ser.d_baroclinic;
    }

    public void setBaroclinic(int baroclinic) {
      d_pyroMod.ser.d_baroclinic = baroclinic;
      fireChangeEvent();
    }

    public UnitPoint3D getGvec() {
      return d_pyroMod.ser.d_gvec;
    }

    public void setGvec(UnitPoint3D gvec) {
      d_pyroMod.ser.d_gvec = gvec;
      fireChangeEvent();
    }

    public void setRenderFile(String filename) {
      d_pyroMod.ser.d_renderFile = filename;
      fireChangeEvent();
    }

    public String getRenderFile() {
      return d_pyroMod.ser.d_renderFile;
    }

    public String getFDSType() {
      return "MISC";
    }

    /**
     * Writes only values that differ from the input-format defaults, converting each to the unit
     * reported by FdsSISystem. The record is added only when at least one key was set, so an
     * all-default model contributes no MISC record.
     */
    public void getInputRecords(Collection<FDSInputRecord> recs) {
      FDSInputRecord misc = new FDSInputRecord();
      misc.setType("MISC");
      UnitDouble ud;
      UnitPoint3D up3;
      UnitSystem us = FdsSISystem.getInstance();
      int simType = getSimulationType();
      // Any nonzero simulation type writes DNS and skips BAROCLINIC; SC and PR further down are
      // likewise written only for type 0.
      if (simType != 0) {
        misc.setValue("DNS", Boolean.TRUE);
      }
      else {
        int baroclinic = getBaroclinic();
        if (baroclinic == 1) {
          misc.setValue("BAROCLINIC", Boolean.TRUE);
        }
      }
      boolean restart = getRestart();
      if (restart) {
        misc.setValue("RESTART", restart);
      }
      {
        String reaction = getReaction();
        if (reaction != null) {
          misc.setValue("REACTION", reaction);
        }
      }
      {
        // Boxed Booleans are unboxed for the test; false is the non-default value, so only false
        // is written.
        Boolean autoMFAdjust = getAutoMFAdjust();
        if ( !autoMFAdjust) {
          misc.setValue("AUTOMATIC_Z", autoMFAdjust);
        }
      }
      {
        Boolean gpfSuppress = getGPFSuppress();
        if ( !gpfSuppress) {
          misc.setValue("SUPPRESSION", gpfSuppress);
        }
      }
      ud = getDtcore();
      if (ud != null) {
        misc.setValue("DTCORE", ud.getValue(us.getTimeUnit()));
      }
      {
        UnitDouble charVel = getCharVel();
        if (charVel != null) {
          misc.setValue("CHARACTERISTIC_VELOCITY", charVel.getValue(us.
              getVelocityUnit()));
        }
      }
      {
        UnitDouble gaugeTemp = getGaugeTemp();
        if (gaugeTemp != null) {
          misc.setValue("GAUGE_TEMPERATURE", gaugeTemp.getValue(us.getTempUnit()));
        }
      }
      ud = getAtmTempLapse();
      // Equality with the FDSInputRecord default uses UnitDouble.equals, so a value equal to the
      // default in any unit that equals() accepts is omitted.
      if (ud != null && ! ud.equals(FDSInputRecord.DEF_DT0DZ)) {
        misc.setValue("DT0DZ", ud.getValue(us.getAtmGradUnit()));
      }
      ud = getAmbientTemp();
      if (ud != null && ! ud.equals(FDSInputRecord.DEF_AMBIENT_TEMP)) {
        misc.setValue("TMPA", ud.getValue(us.getTempUnit()));
      }
      ud = getAmbientPressure();
      if (ud != null && ! ud.equals(FDSInputRecord.DEF_AMBIENT_PRESSURE)) {
        misc.setValue("PINF", ud.getValue(us.getAmbientPressureUnit()));
      }
      ud = getOutsideTemp();
      if (ud != null && ! ud.equals(FDSInputRecord.DEF_OUTSIDE_TEMP)) {
        misc.setValue("TMPO", ud.getValue(us.getTempUnit()));
      }
      up3 = getInitVel();
      if (up3 != null) {
        // Each velocity component is compared to the default on its own, so a record can carry W0
        // alone when only the vertical component differs.
        if ( ! up3.xu().equals(FDSInputRecord.DEF_INIT_VEL.xu())) {
          misc.setValue("U0", up3.x(us.getVelocityUnit()));
        }
        if ( ! up3.yu().equals(FDSInputRecord.DEF_INIT_VEL.yu())) {
          misc.setValue("V0", up3.y(us.getVelocityUnit()));
        }
        if ( ! up3.zu().equals(FDSInputRecord.DEF_INIT_VEL.zu())) {
          misc.setValue("W0", up3.z(us.getVelocityUnit()));
        }
      }
      {
        int numFrames = getNumFrames();
        // 1000 matches the value resetModel stores, so only a changed frame count is written.
        if (numFrames != 1000) {
          misc.setValue("NFRAMES", numFrames);
        }
      }
      {
        boolean porousFloor = getPorousFloor();
        if ( !porousFloor) {
          misc.setValue("POROUS_FLOOR", porousFloor);
        }
      }
      ud = getSprkDtspar();
      if (ud != null && ! ud.equals(FDSInputRecord.DEF_DTSPAR)) {
        misc.setValue("DTSPAR", ud.getValue(us.getTimeUnit()));
      }
      ud = getPartDtpar();
      if (ud != null && ! ud.equals(FDSInputRecord.DEF_DTPAR)) {
        misc.setValue("DTPAR", ud.getValue(us.getTimeUnit()));
      }
      ud = getPartDtsam();
      // DTSAM_PART is written only for a positive value; zero or negative is treated as unset,
      // with no comparison against a default.
      if (ud != null && (ud.getValue(us.getTimeUnit()) > 0)) {
        misc.setValue("DTSAM_PART", ud.getValue(us.getTimeUnit()));
      }
      ud = getPartNpps();
      if (ud != null && ! ud.equals(FDSInputRecord.DEF_NPPS)) {
        misc.setValue("NPPS", ud.getValue(us.getTimeUnit()));
      }
      {
        int partMaxDrop = getPartMaxDrop();
        // Both 0 and the 500000 set by resetModel count as unset.
        if ((partMaxDrop != 0) && (partMaxDrop != 500000)) {
          misc.setValue("MAXIMUM_DROPLETS", partMaxDrop);
        }
      }
      {
        boolean isothermal = getIsothermal();
        if (isothermal) {
          misc.setValue("ISOTHERMAL", isothermal);
        }
      }
      {
        boolean incompressible = getIncompressible();
        if (incompressible) {
          misc.setValue("INCOMPRESSIBLE", incompressible);
        }
      }
      {
        boolean useRadiation = ! getRadSolverOff();
        if ( !useRadiation) {
          misc.setValue("RADIATION", useRadiation);
        }
      }
      {
        double smag = getSmag();
        // Exact double comparison: the 0.2 stored by resetModel compares equal and is skipped,
        // while a computed value that differs in the last bit is written.
        if (smag != 0.2) {
          misc.setValue("CSMAG", smag);
        }
      }
      if (simType == 0) {
        double schmidt = getSchmidt();
        if (schmidt != 0.5) {
          misc.setValue("SC", schmidt);
        }
        double prandtl = getPrandtl();
        if (prandtl != 0.5) {
          misc.setValue("PR", prandtl);
        }
      }
      {
        boolean smokeOff = getSmokeOff();
        if (smokeOff) {
          // Smoke off is expressed as SMOKE3D set to false.
          misc.setValue("SMOKE3D", ! smokeOff);
        }
      }

      // GVEC is written as a three-element list of Doubles in x, y, z order, in the acceleration
      // unit.
      if ( (up3 = getGvec()) != null && ! up3.equals(FDSInputRecord.DEF_GVEC)) {
        Vector xyz = new Vector(3);
        xyz.add(Double.valueOf(up3.x(us.getAccelUnit())));
        xyz.add(Double.valueOf(up3.y(us.getAccelUnit())));
        xyz.add(Double.valueOf(up3.z(us.getAccelUnit())));
        misc.setValue("GVEC", xyz);
      }
      {
        String renderFile = getRenderFile();
        if (renderFile != null) {
          misc.setValue("RENDER_FILE", renderFile);
        }
      }
      if (misc.getKeys().length > 0) {
        recs.add(misc);
      }
    }

    /**
     * A record not attached to a domain still changes `ser`, but no listener is told.
     */
    private void fireChangeEvent() {
      if (belongsToADomain()) {
        fireDomainEvent(new PyroDomainEvent(this, MiscRecord.class, PyroDomainEvent.OBJECT_CHANGED));
      }
    }

    /**
     * Ends the pause started in imprint with one OBJECT_CHANGED event when attached to a domain.
     */
    private void resumeWithEvent() {
      if (belongsToADomain()) {
        resumeUpdates(new PyroDomainEvent(this, MiscRecord.class, PyroDomainEvent.OBJECT_CHANGED));
      }
    }

    public String getTypeDescription() {
      return "Miscellaneous Record";
    }

    /**
     * Adds the reaction only when the requested type can hold a Reaction and the stored name
     * resolves in the model's reaction list; an unset or unknown name adds nothing.
     */
    public void getObjectsDependedOn(Set<IDependedOn> dependencies,
                                     Class<IDependedOn> type) {
      if (type.isAssignableFrom(Reaction.class)) {
        String reac = getReaction();
        if (reac != null) {
          Reaction r = d_pyroMod.getReactions().get(reac);
          if (r != null) {
            dependencies.add(r);
          }
        }
      }
    }

    /**
     * The dependency is by name: any Reaction whose name equals the stored reaction string counts.
     */
    public boolean dependsOnObject(IDependedOn depOn) {
      if (depOn instanceof Reaction) {
        Reaction depOnReac = (Reaction) depOn;
        String reac = getReaction();
        if (reac != null && reac.equals(depOnReac.getName())) {
          return true;
        }
      }
      return false;
    }

    /**
     * Undoable name swap: run stores the replacement name and undo stores the name captured when
     * the task was built.
     */
    private static class ReplaceReactionTask
        implements Task {
      private final MiscRecord d_owner;
      private final String d_obj, d_replacement;

      public ReplaceReactionTask(MiscRecord owner, String obj, String repl) {
        d_owner = owner;
        d_obj = obj;
        d_replacement = repl;
      }

      public boolean canUndo() {
        return true;
      }

      public int getEst() {
        return Task.SHORT;
      }

      public void undo() {
        d_owner.setReaction(d_obj);
      }

      public void run() {
        d_owner.setReaction(d_replacement);
      }
    }

    /**
     * The current reaction name is read now, so undo restores the value at creation time, even if
     * it changed before the task ran.
     */
    public Task taskSetReaction(String replacement) {
      return new ReplaceReactionTask(this, getReaction(),
                                     replacement);
    }

    /**
     * A null replacement becomes a null name, which clears the reaction so getInputRecords writes
     * no REACTION key.
     */
    public Task taskUpdateAfterDependedOnReplaced(IDependedOn old,
                                                  IDependedOn replacement) {
      assert old instanceof Reaction;
      Reaction replR = (Reaction) replacement;
      return taskUpdateBeforeDependedOnRenamed(old, replR != null ? replR.
                                               getName() : null);
    }

    /**
     * The assertions, active only with assertions enabled, require the stored name to match the
     * reaction being renamed; the returned task then switches to the new name.
     */
    public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID) {
      assert dep instanceof Reaction;
      Reaction depOnReac = (Reaction) dep;
      assert dep != null ? getReaction().equals(depOnReac.getName()) :
          depOnReac == null;
      return taskSetReaction(newID);
    }

    /**
     * Only the reaction's name is stored, so changes to a reaction's other contents need no update
     * here and no task is returned.
     */
    public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info) {
      return null;
    }
  }

  /**
   * Same view pattern as MiscRecord over the stop time, initial time step and sync flag in `ser`,
   * with valid ranges keyed by TIME field name.
   */
  public static class TimeRecord
      extends ADomainObject<PyroMod>
      implements IFDSRenderable, IPyroObject {
    private PyroMod d_pyroMod;
    private static final Hashtable<String, ValueRange> d_ranges;

    static {
      UnitSystem si = FdsSISystem.getInstance();
      d_ranges = new Hashtable<String, ValueRange> (2);
      d_ranges.put("TWFIN", UnitDoubleValueRange.createCheckedMin(0., si.
          getTimeUnit(), true));
      d_ranges.put("DT", UnitDoubleValueRange.createCheckedMin(0., si.
                                                               getTimeUnit(),
          false));
    }

    public TimeRecord(PyroMod mediator) {
      d_pyroMod = mediator;
    }

    public static ValueRange getValueRange(String field) {
      return d_ranges.get(field);
    }

    /**
     * A null stop time or time step on one side only matches null on the other; the sync flags
     * must be identical.
     */
    public boolean equals(Object o) {
      if ( ! (o instanceof TimeRecord)) {
        return false;
      }
      TimeRecord t = (TimeRecord) o;
      return (getSimulationStopTime() == null ? t.getSimulationStopTime() == null :
           getSimulationStopTime().equals(t.getSimulationStopTime()))
          && (getInitialTimeStep() == null ? t.getInitialTimeStep() == null :
              getInitialTimeStep().equals(t.getInitialTimeStep()))
          && getSyncFlag() == t.getSyncFlag();
    }

    public Object clone() {
      assert false;
      return null;
    }

    /**
     * Copies clones of the time values, then ends the pause with one OBJECT_CHANGED event in place
     * of the three the setters fire.
     */
    public void imprint(TimeRecord tr) {
      pauseUpdates(false);
      setInitialTimeStep(tr.getInitialTimeStep() != null ? (UnitDouble) tr.
                         getInitialTimeStep().clone() : null);
      setSimulationStopTime(tr.getSimulationStopTime() != null ? (UnitDouble) tr.
                            getSimulationStopTime().clone() : null);
      setSyncFlag(tr.getSyncFlag());
      resumeUpdates(new PyroDomainEvent(this, TimeRecord.class, PyroDomainEvent.OBJECT_CHANGED));
    }

    public boolean getSyncFlag() {
      return d_pyroMod.ser.d_synchronized;
    }

    public void setSyncFlag(boolean sync) {
      d_pyroMod.ser.d_synchronized = sync;
      fireChangedEvt();
    }

    public UnitDouble getSimulationStopTime() {
      return d_pyroMod.ser.d_simulationEndTime;
    }

    public void setSimulationStopTime(UnitDouble stopTime) {
      d_pyroMod.ser.d_simulationEndTime = stopTime;
      fireChangedEvt();
    }

    public UnitDouble getInitialTimeStep() {
      return d_pyroMod.ser.d_initialTimeStep;
    }

    public void setInitialTimeStep(UnitDouble timeStep) {
      d_pyroMod.ser.d_initialTimeStep = timeStep;
      fireChangedEvt();
    }

    /**
     * Unlike MiscRecord, fires without checking whether the record belongs to a domain.
     */
    private void fireChangedEvt() {
      fireDomainEvent(new PyroDomainEvent(this, TimeRecord.class, PyroDomainEvent.OBJECT_CHANGED));
    }

    public String getFDSType() {
      return "TIME";
    }

    /**
     * TWFIN is written only when it differs from the default, DT whenever it is set, and
     * SYNCHRONIZE only when true; an all-default record adds nothing.
     */
    public void getInputRecords(Collection<FDSInputRecord> recs) {
      FDSInputRecord time = new FDSInputRecord();
      time.setType("TIME");
      UnitSystem us = FdsSISystem.getInstance();
      UnitDouble stopTime = getSimulationStopTime();
      if (stopTime != null && ! stopTime.equals(FDSInputRecord.DEF_TWFIN)) {
        time.setValue("TWFIN", stopTime.getValue(us.getTimeUnit()));
      }
      UnitDouble timeStep = getInitialTimeStep();
      if (timeStep != null) {
        time.setValue("DT", timeStep.getValue(us.getTimeUnit()));
      }
      if (getSyncFlag()) {
        time.setValue("SYNCHRONIZE", Boolean.TRUE);
      }
      if (time.getKeys().length > 0) {
        recs.add(time);
      }
    }

    public String getTypeDescription() {
      return "Time Record";
    }
  }

  /**
   * The lock object is the current `ser`, so after setSerialized callers synchronize on a
   * different object than before the swap.
   */
  public Object getLockObj() {
    return ser;
  }
}
