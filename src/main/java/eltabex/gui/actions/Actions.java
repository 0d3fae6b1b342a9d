/*
 * Defines the application's shared Swing actions as static instances, together with the helpers
 * they call: clipboard copy, cut and paste; deletion that rewires references; geometry transforms;
 * device and manager dialogs; viewing, archiving and restoring results; and GEOM validation. Most
 * actions read the current selection from the mediator of the running EltaBex app, build a Task
 * and execute it through the mediator's TaskManager. init must be called once with the mediator.
 * It registers an ActionStateUpdater that recomputes enabled states on model events, and a
 * TaskManager observer that refreshes Undo and Redo. Context menus reuse these same instances, so
 * every menu that shows an action shares its enabled state.
 */
package eltabex.gui.actions;
import java.awt.datatransfer.DataFlavor;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.quantity.Quantity;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.devices.GasPointDevcEditor;
import eltabex.gui.devices.IDevcEditor;
import eltabex.gui.geom.MirrorDialog;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.gui.geom.TranslateDialog;
import eltabex.io.PyroDataContainer;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.FileFilters;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import javax.swing.JFrame;
import org.jscience.physics.units.Unit;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.SimParams;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.output.ProfList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.gui.auditing.RunModelCheckDlg;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.ProfListDlg;
import thunderheadeng.gui.Application;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Task;
import java.awt.Font;
import java.util.Collection;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.NewGroupDialog;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IFilteredCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import eltabex.domain.ExSpecList;
import eltabex.domain.IImplicitGeomSrc;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.zones.Zone;
import eltabex.gui.appearance.MaterialDlg;
import eltabex.gui.auditing.ModelCheckManagerDlg;
import eltabex.gui.boundcond.MaterialManagerDlg;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.geom.GroupChooserDlg;
import eltabex.gui.geom.TransformDialog;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.zones.ZoneDlg;
import eltabex.util.Util;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;
import java.util.function.Function;
import java.util.function.Supplier;
import eltabex.Accelerators;
import eltabex.WriteProtect;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.SelectByBIMTypeTask;
import eltabex.domain.tasks.SelectByColorTask;
import eltabex.domain.tasks.SelectReferencingObjTask;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.SprinklerLinkModelManagerDlg;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.gui.geom.RasterizationPropsDlg;
import thunderheadeng.gui.guiSimpleError;
import thunderheadeng.util.TaskManager;
import static eltabex.Intl.intl;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.tasks.SimulationTask;
import eltabex.io.fds.EnabledFilter;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSStringRenderer;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.Sets;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.concurrent.ForkJoinPool;
import javafx.stage.FileChooser;
import net.miginfocom.swing.MigLayout;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import eltabex.PyroPrefs;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.tasks.FilterGeomTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.gui.CloudFDSJobsDlg;
import eltabex.gui.FDSLibraryDlg;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.v7.FDS7Const;
import thunderheadeng.gui.MultiSelectTableWithSearch;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiExceptionError;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import java.awt.event.KeyEvent;
import java.util.IdentityHashMap;
import java.util.stream.Collectors;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.tasks.InsertAdditionalRecordsTask;
import eltabex.gui.reaction.SetNewActiveSimpleReacDlg;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import org.jscience.physics.units.SI;
import eltabex.domain.Floor;
import eltabex.domain.GeomUtil;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridUtil;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.domain.tasks.ShowAllGeomTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.HvacManagerDlg;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.HvacOutputDlg;
import eltabex.gui.output.Plot3dDlg;
import eltabex.gui.output.Slcf3dDialog;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.view.SectionBoxDlg;
import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Consumer;
import java.util.logging.Level;
import javax.swing.Timer;
import eltabex.domain.FDSRun;
import eltabex.domain.ResultsArchive;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.CancelledException;
import eltabex.gui.ExSpecManagerDlg;
import eltabex.gui.devices.SmokeLinkModelMgrDlg;
import eltabex.gui.fds.ArchiveResultsDlg;
import eltabex.gui.fds.RestoreResultsDlg;
import eltabex.gui.output.StatisticsDlg;
import eltabex.gui.particle.ParticleManagerDlg;
import eltabex.io.IOUtil;
import thunderheadeng.gui.Win32;
import thunderheadeng.io.TeciLogging;
import java.awt.Color;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.tasks.ReplacePreserveTask;
import eltabex.domain.tasks.SetForceWriteTask;
import eltabex.gui.ConvertCadLinesDlg;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import eltabex.io.TimeHistoryData;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import java.awt.Window;
import java.awt.event.ItemEvent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.SetObstGeomTask;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.NameGenerator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.IntUnaryOperator;
import eltabex.gui.OpenMpDlg;
import eltabex.gui.PyroFindDlg;

public class Actions {
    private final static Logger LOGGER = Logger.getLogger(Actions.class.getName());

    /**
     * Cache behind createIcon, keyed by resource path. Each path's image is loaded once, and every
     * action naming that path then receives the identical ImageIcon instance.
     */
    private static final Hashtable<String, ImageIcon> ICONS = new Hashtable<>();

    // EltaBex-specific DataFlavor for transferring mixed EltaBex data.
    public static DataFlavor PYRO_DATA_FLAVOR =
            new DataFlavor(PyroDataContainer.class,
                    "Mixed EltaBex Data");

    // DataFlavor we're using for copying/pasting FDS records.
    public static DataFlavor FDS_DATA_FLAVOR =
            DataFlavor.stringFlavor;

    public static final ProtectAction PROTECT_ACTION = new ProtectAction();

    /**
     * The context instance recomputes its enabled state from the selection on forced updates. The
     * global instance, built with false, is never changed by AddGroupAction.updateEnabled, so it
     * stays usable even when nothing is selected.
     */
    public static final AddGroupAction CONTEXT_ADD_GROUP_ACTION = new AddGroupAction(true);
    public static final AddGroupAction GLOBAL_ADD_GROUP_ACTION = new AddGroupAction(false);
    public static final ChangeGroupAction CHANGE_GROUP = new ChangeGroupAction();

    /**
     * Each transform action opens a TransformDialog on the selected geometry, widened by
     * getTransformObjs with the explicit sources that implicit geometry is defined by. Callers
     * reach these actions through getTranslateAction and the neighbouring getters.
     */
    public static final Action TRANSLATE_ACTION = new TranslateAction();
    public static final Action MIRROR_ACTION = new MirrorAction();
    public static final Action SCALE_ACTION = new ScaleAction();
    public static final Action ROTATE_ACTION = new RotateAction();

    public static final AddWallAction ADD_WALL_ACTION = new AddWallAction();
    public static final AddVentAction ADD_VENT_ACTION = new AddVentAction();
    public static final AddSlabAction ADD_SLAB_ACTION = new AddSlabAction();
    public static final AddHoleAction ADD_HOLE_ACTION = new AddHoleAction();
    public static final AddPartCloudAction ADD_PART_CLOUD_ACTION = new AddPartCloudAction();
    public static final AddPartLocationAction ADD_PART_LOC_ACTION = new AddPartLocationAction();
    public static final AddInitRegionAction ADD_INIT_REGION_ACTION = new AddInitRegionAction();
    public static final AddHvacDuctAction ADD_HVAC_DUCT_ACTION = new AddHvacDuctAction();
    public static final AddHvacNodeAction ADD_HVAC_NODE_ACTION = new AddHvacNodeAction();

    public static final RasterizeObjectsAction RASTERIZE_OBJECTS_ACTION = new RasterizeObjectsAction();
    public static final ExplodeAction EXPLODE_ACTION = new ExplodeAction();
    public static final GroupGeomAction GROUP_GEOM_ACTION = new GroupGeomAction();
    public static final AddHvacVentNode ADD_HVAC_VENT_NODES = new AddHvacVentNode();
    public static final ConnectWithHvac CONNECT_WITH_HVAC = new ConnectWithHvac();


    public static final ExtrudeLinesAction EXTRUDE_LINES = new ExtrudeLinesAction();

    public static final FindObjectsAction FIND_ACTION = new FindObjectsAction();

    /**
     * The CONTEXT variants are added to every context menu. The GLOBAL variants are added only
     * when the menu is built for an empty selection, and they are also the ones returned by
     * getNewViewAction and the other view getters at the end of this class.
     */
    public static final ViewActions.AddViewAction CONTEXT_ADD_VIEW = new ViewActions.AddViewAction(true);
    public static final ViewActions.AddViewAction GLOBAL_ADD_VIEW = new ViewActions.AddViewAction(false);
    public static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();
    public static final ViewActions.AddSectionBox CONTEXT_ADD_SECTION_BOX = new ViewActions.AddSectionBox(true);
    public static final ViewActions.AddSectionBox GLOBAL_ADD_SECTION_BOX = new ViewActions.AddSectionBox(false);
    public static final ViewActions.ResetSectionBox CONTEXT_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(true);
    public static final ViewActions.ResetSectionBox GLOBAL_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(false);
    public static final ViewActions.SaveViewpoint CONTEXT_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(true);
    public static final ViewActions.SaveViewpoint GLOBAL_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(false);
    public static final ViewActions.ShowViewpoint CONTEXT_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(true);
    public static final ViewActions.ShowViewpoint GLOBAL_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(false);
    public static final ViewActions.CreationSection CREATE_SECTION = new ViewActions.CreationSection();
    public static final ViewActions.DuplicateView DUPLICATE_VIEW = new ViewActions.DuplicateView();

    /**
     * Both actions set the same option bit, to opposite states. Each is enabled only while some
     * selected obstruction currently has the other state, and both appear in the context menu only
     * when EltaBex.isFDSGeomEnabled() is true.
     */
    public static final SetObstOptionAction WRITE_AS_GEOM = new SetObstOptionAction(Intl.intl("Write as GEOM..."), IObstruction.OPTION_WRITEGEOM, true);
    public static final SetObstOptionAction WRITE_AS_OBST = new SetObstOptionAction(Intl.intl("Write as OBST"), IObstruction.OPTION_WRITEGEOM, false);

    public static final UndoAction UNDO_ACTION = new UndoAction();
    public static final RedoAction REDO_ACTION = new RedoAction();
    public static final CopyAction COPY_ACTION = new CopyAction();
    public static final CopyFDSRecordsAction COPY_FDS_ACTION = new CopyFDSRecordsAction();
    public static final GridAction GRID_ACTION = new GridAction();
    public static final ZonesAction ZONES_ACTION = new ZonesAction();
    public static final ControlsAction CONTROLS_ACTION = new ControlsAction();
    public static final CutAction CUT_ACTION = new CutAction();
    public static final EditSelectedNodeAction EDIT_SELECTED_NODE_ACTION = new EditSelectedNodeAction();
    /**
     * Plain enable and disable act directly on the filtered selection and are enabled whenever at
     * least one selected object would change state.
     */
    public static final ChangeEnabledNodeAction ENABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Enable Object(s)"), true);
    public static final ChangeEnabledNodeAction DISABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Disable Object(s)"), false);
    /**
     * The third argument switches actionPerformed to the scenario chooser in
     * toggleObjectsPerScenario. updateState also requires the model to have more than one
     * scenario, so with a single scenario this action stays disabled.
     */
    public static final ChangeEnabledNodeAction TOGGLE_NODE_PER_SCENARIO_ACTION = new ChangeEnabledNodeAction(Intl.intl("Enable/Disable Object(s) per Scenario"), true, true);

    public static final HideNodeAction HIDE_NODE_ACTION = new HideNodeAction();
    public static final HideUnselectedNodeAction HIDE_UNSELECTED_NODE_ACTION = new HideUnselectedNodeAction();
    public static final PasteAction PASTE_ACTION = new PasteAction();
    public static final RemoveSelectedNodeAction REMOVE_SELECTED_NODE_ACTION = new RemoveSelectedNodeAction();
    public static final ShowAllNodesAction SHOW_ALL_NODES_ACTION = new ShowAllNodesAction();
    public static final ShowNodeAction SHOW_NODE_ACTION = new ShowNodeAction();
    public static final AddFloorFromGeomAction ADD_FLOOR_FROM_GEOM_ACTION = new AddFloorFromGeomAction();

    public static final OpenGridsAction OPEN_GRIDS_ACTION = new OpenGridsAction();

    // Managers.
    public static final MaterialManagerAction MATERIAL_MANAGER_ACTION = new MaterialManagerAction();
    public static final SurfaceManagerAction SURFACE_MANAGER_ACTION = new SurfaceManagerAction();
    public static final AppearanceManagerAction APPEARANCE_MANAGER_ACTION = new AppearanceManagerAction();
    public static final ReactionManagerAction REACTION_MANAGER_ACTION = new ReactionManagerAction();
    public static final SprayModelManagerAction SPRAY_MODEL_MANAGER_ACTION = new SprayModelManagerAction();
    public static final SprinklerLinkModelManagerAction SPRINKLER_LINK_MODEL_MANAGER_ACTION = new SprinklerLinkModelManagerAction();
    public static final HeatLinkModelManagerAction HEAT_LINK_MODEL_MANAGER_ACTION = new HeatLinkModelManagerAction();

    public static final SelectRefObjectsAction SELECT_REFERENCING_OBJECTS_ACTION =
            new SelectRefObjectsAction();
    public static final SelectByColorAction SELECT_BY_COLOR_ACTION = new SelectByColorAction();
    public static final SelectByBIMTypeAction SELECT_BY_BIM_TYPE_ACTION = new SelectByBIMTypeAction();
    public static final EditSimulationPropertiesAction EDIT_SIMULATION_PROPERTIES_ACTION =
            new EditSimulationPropertiesAction();
    public static final ViewFDSCloudJobsAction VIEW_FDS_CLOUD_JOBS_ACTION =
            new ViewFDSCloudJobsAction();
    public static final ParticleAction PARTICLE_ACTION = new ParticleAction();
    public static final SmodLinkModelsAction SMOD_MODELS_ACTION = new SmodLinkModelsAction();
    public static final ExSpecListAction EXSPEC_LIST_ACTION = new ExSpecListAction();

    /**
     * Has no icon and offers only Smokeview-type files. The consumer runs on a new thread started
     * by RunResultsAction, not on the event thread.
     */
    public static final RunResultsAction RUN_SMOKEVIEW_ACTION = new RunResultsAction(Intl.intl("Open Smokeview..."),
            null, f->FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.SMOKEVIEW, null, f), FileFilters.EXT_FILTER_SMOKEVIEW);
    /**
     * Accepts both Smokeview files and EltaBex results visualization files, whereas the Smokeview
     * action above accepts only the former.
     */
    public static final RunResultsAction RUN_RESULTS_ACTION = new RunResultsAction(Intl.intl("View Results..."),
            PyroGuiUtil.loadEltaBexIcon("EltaBexResults16.png"),
            f->FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.RESULTS, null, f),
            FileFilters.EXT_FILTER_SMOKEVIEW, FileFilters.EXT_FILTER_ELTABEX_RESULTS_VISUALIZATION);
    /**
     * Unlike the two chooser-based actions above, this action opens the results file derived from
     * the model's FDS files without asking. It is disabled while that file does not exist on disk.
     */
    public static final Results3dAction VIEW_RESULTS_ACTION = new Results3dAction();

    /**
     * Each time-history action plots one CSV, chosen by an FdsIoUtil index from the array that
     * getFDSFiles returns. The small icon passed in is overlaid on a shared base icon by
     * TimeHistoryResultsAction.
     */
    public static final TimeHistoryResultsAction VIEW_HRR_RESULTS_ACTION =
            new TimeHistoryResultsAction(Intl.intl("Plot Thermal Results"), PyroGuiUtil.loadEltaBexIcon("burn16.png", 8), FdsIoUtil.FDSFILE_HRR);
    public static final TimeHistoryResultsAction VIEW_DEVC_RESULTS_ACTION =
            new TimeHistoryResultsAction(Intl.intl("Plot Device Results"),
                    PyroGuiUtil.loadEltaBexIcon("smoke.png", 8), FdsIoUtil.FDSFILE_DEVC);
    public static final TimeHistoryResultsAction VIEW_CTRL_RESULTS_ACTION =
            new TimeHistoryResultsAction(Intl.intl("Plot Control Results"),
                    PyroGuiUtil.loadEltaBexIcon("or16.png", 8), FdsIoUtil.FDSFILE_CTRL);

    public static final ResultsPreviewAction RESULTS_PREVIEW_ACTION = new ResultsPreviewAction();
    public static final TCPlotsAction TC_PLOTS_ACTION = new TCPlotsAction();
    public static final ArchiveResultsAction ARCHIVE_RESULTS = new ArchiveResultsAction();
    public static final RestoreResultsAction RESTORE_RESULTS = new RestoreResultsAction();
    public static final OpenResultsFolderAction OPEN_RESULTS_FOLDER = new OpenResultsFolderAction();
    public static final SetReactionAction SET_REACTION_ACTION = new SetReactionAction();
    public static final ClearReactionAction CLEAR_REACTION_ACTION = new ClearReactionAction();
    public static final SetBackgroundSpecAction SET_BACKGROUND_ACTION = new SetBackgroundSpecAction();
    public static final ClearBackgroundSpecAction CLEAR_BACKGROUND_ACTION = new ClearBackgroundSpecAction();
    public static final SetAsDefaultSurfAction SET_DEFAULT_SURFACE_ACTION = new SetAsDefaultSurfAction();
    public static final EnableForceToWriteAction ENABLE_FORCE_TO_WRITE_ACTION = new EnableForceToWriteAction();
    public static final DisableForceToWriteAction DISABLE_FORCE_TO_WRITE_ACTION = new DisableForceToWriteAction();

    public static final EditHvac EDIT_HVAC = new EditHvac();

    public static final ModelCheckManagerAction MODEL_CHECK_MANAGER_ACTION = new ModelCheckManagerAction();

    /**
     * Invoking this action throws an unchecked RuntimeException from its handler. Its label is the
     * literal x_x and is not passed through Intl.
     */
    public static final CrashAction CRASH_ELTABEX = new CrashAction();

    public static final EditOpenMpAction EDIT_OPENMP_ACTION = new EditOpenMpAction();

    public static final SelectHvacNetwork SELECT_HVAC_NETWORK = new SelectHvacNetwork();

    /**
     * These mesh actions are defined in ActionsMesh, but their enabled states are set here by
     * ActionStateUpdater.updateActions, from whether the selection consists only of grids or grid
     * lists. Merge uses its own test.
     */
    public static final guiAction SPLIT_MESH_ACTION = new ActionsMesh.SplitMeshAction();
    public static final guiAction PARTITION_MESH_ACTION = new ActionsMesh.PartitionMeshAction();
    public static final guiAction REFINE_MESH_ACTION = new ActionsMesh.RefineMeshAction();
    public static final guiAction MERGE_MESH_ACTION = new ActionsMesh.MergeMeshAction();

    public static final EditLibAction EDIT_LIBRARIES_ACTION = new EditLibAction();

    /**
     * The trailing int is forwarded to DevcEditorFactory.create as hvacType. Among the actions in
     * this class, only the HVAC node device action passes a value other than 0; it passes 1.
     */
    public static final NewDeviceAction NEW_GAS_POINT_DEVICES_ACTION = new NewDeviceAction<>(
            Intl.intl("New Gas-phase Device..."), GasPointMeasurer.class, 0);
    public static final NewDeviceAction NEW_SOLID_POINT_DEVICES_ACTION = new NewDeviceAction<>(
            Intl.intl("New Solid-phase Device..."), SolidPointMeasurer.class, 0);
    public static final NewDeviceAction NEW_THERMOCOUPLE_ACTION = new NewDeviceAction<>(
            Intl.intl("New Thermocouple..."), Thermocouple.class, 0);
    public static final NewDeviceAction NEW_FED_DEVICE_ACTION = new NewDeviceAction<>(
            Intl.intl("New FED Device..."), FEDMeasurer.class, 0);
    public static final NewDeviceAction NEW_FED_MEASURER_ACTION = new NewDeviceAction<>(
            Intl.intl("New FED Device..."), FEDMeasurer.class, 0);
    /**
     * Supplies its own editor factory, a GasPointDevcEditor preset to the Time quantity in CREATE
     * mode, so DevcEditorFactory is not consulted for this action.
     */
    public static final NewDeviceAction<GasPointMeasurer> NEW_TIME_DEVC_ACTION = new NewDeviceAction<>(
            Intl.intl("New Time Device..."), GasPointMeasurer.class, createIcon("eltabex/icons/clock16.png"),
            mod->new GasPointDevcEditor(mod, Intl.intl("Time"), Intl.intl("Time"),
                    Quantity.TIME.create(), IDevcEditor.Mode.CREATE));
    public static final NewDeviceAction NEW_PATH_OBSCURATION_MEASURER_ACTION = new NewDeviceAction<>(
            Intl.intl("New Beam Detector Device..."), PathObscurationMeasurer.class, 0);
    public static final NewDeviceAction NEW_LAYER_INFORMATION_MEASURER_ACTION = new NewDeviceAction<>(
            Intl.intl("New Layer Zoning Device..."), LayerMeasurer.class, 0);

    /**
     * The concrete transform actions differ only in labels, icon and which TransformDialog the
     * BiFunction builds. Gathering the selection and widening it is shared in
     * TransformAction.actionPerformed.
     */
    private static class TranslateAction extends TransformAction {
        private static final long serialVersionUID = 7738165452601928234L;

        public TranslateAction() {
            super(Intl.intl("Move")+"...", Intl.intl("Move or copy an object"),
                    createIcon("eltabex/icons/moveObj16.gif"), (pyMod, objs)->
                    new TranslateDialog(pyMod, objs));
        }
    }

    private static class MirrorAction extends TransformAction {
        private static final long serialVersionUID = -462716911275992089L;

        public MirrorAction() {
            super(Intl.intl("Mirror")+"...", Intl.intl("Mirror or copy an object"),
                    createIcon("eltabex/icons/mirror16.png"), (pyMod, objs)->new MirrorDialog(pyMod, objs));
        }
    }

    private static class ScaleAction extends TransformAction {
        private static final long serialVersionUID = -3336637975398614805L;

        /**
         * Uses the TransformAction constructor that takes no icon, so Scale appears as text only
         * in menus and toolbars.
         */
        public ScaleAction() {
            super(Intl.intl("Scale")+"...", Intl.intl("Scale or copy an object"), (pyMod, objs)->new ScaleDialog(pyMod, objs));
        }
    }

    private static class RotateAction extends TransformAction {
        private static final long serialVersionUID = -5606456857221272593L;

        public RotateAction() {
            super(Intl.intl("Rotate")+"...",
                    Intl.intl("Rotate or copy an object"), createIcon("eltabex/icons/rotateObj16.gif"),
                    (pyMod, objs)->new RotateDialog(pyMod, objs));
        }
    }

    /**
     * The factory runs on each invocation and returns a new, unattached obstruction. Nothing
     * enters the model unless the user confirms the ModelObjectDialog that AddModelObjAction
     * opens.
     */
    private static class AddWallAction extends AddModelObjAction<Obstruction> {
        private static final long serialVersionUID = -4722144147954253932L;

        public AddWallAction() {
            super(Intl.intl("New Obstruction")+"...",
                    Intl.intl("New Obstruction"), PyroGuiUtil.loadEltaBexIcon("newblock16_2.gif"), mediator->{
                // The default block is the unit box from the origin to (1, 1, 1). It takes the
                // model's current default surface as its only surface.
                AABoxGeom defGeom = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1));
                return new Obstruction(Intl.intl("Obstruction"), GeomNodeUtil.newNode(defGeom), new Surface[] {mediator.getDefaultSurface()});
            });
        }
    }

    private static class AddSlabAction extends AddModelObjAction<Obstruction> {
        private static final long serialVersionUID = 647205419302082191L;

        public AddSlabAction() {
            super(Intl.intl("New Slab")+"...",
                    Intl.intl("New Slab"), PyroGuiUtil.loadEltaBexIcon("new_triangle.png"), mediator->{
                Quad base = new Quad(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0));
                // The slab starts from the unit square in the z=0 plane and is extruded along the
                // vector (0, 0, -0.2), which points down from that plane.
                IGeom defGeom = new ExtrudedPoly(base, new Vector3d(0, 0, -0.2));
                return new Obstruction(Intl.intl("Slab"), GeomNodeUtil.newNode(defGeom), new Surface[] {mediator.getDefaultSurface()});
            });
        }
    }

    private static class AddVentAction extends AddModelObjAction<Vent> {
        private static final long serialVersionUID = 2560652193221572890L;

        public AddVentAction() {
            // Vents take a unique name from the model's name generator when they are built,
            // whereas new obstructions, slabs and holes start from a fixed translated name.
            super(Intl.intl("New Vent")+"...", Intl.intl("New Vent"), PyroGuiUtil.loadEltaBexIcon("newvent16.gif"),
                    mediator->new Vent(mediator.getNames(Vent.class).generateName(),
                            mediator.getDefaultSurface(), new AARectangle()));
        }
    }

    private static class AddHoleAction extends AddModelObjAction<Hole> {
        private static final long serialVersionUID = -4133691410946173213L;

        public AddHoleAction() {
            super(Intl.intl("New Hole")+"...", Intl.intl("New Hole"), PyroGuiUtil.loadEltaBexIcon("newhole16.gif"),
                    mod->{
                // Holes use the same default unit box as obstructions but carry no surfaces.
                AABoxGeom geom = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1));
                return new Hole(Intl.intl("Hole"), GeomNodeUtil.newNode(geom));
            });
        }
    }

    private static class AddPartCloudAction extends AAddPartCloudAction {
        private static final long serialVersionUID = 6485134319840189877L;

        public AddPartCloudAction() {
            // Both particle actions share AAddPartCloudAction, which calls this Supplier again on
            // every invocation, so each new cloud gets its own geometry object.
            super(Intl.intl("New Particle Cloud"),
                    PyroGuiUtil.loadEltaBexIcon("newpartCloud16.gif"), ()->
                    new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1)));
        }
    }

    private static class AddPartLocationAction extends AAddPartCloudAction {
        private static final long serialVersionUID = -3300751757155564813L;

        /**
         * A particle location uses the same base action as a particle cloud, but its geometry is a
         * single point at the origin instead of a box. Its icon comes from createNewObjIcon rather
         * than loadEltaBexIcon.
         */
        public AddPartLocationAction() {
            super(Intl.intl("New Particle Location"),
                    PyroGuiUtil.createNewObjIcon("single_part16.gif"), ()->new Point(new Point3d(0, 0, 0)));
        }
    }

	/**
	 * Opens the boundary-quantity dialog through showBoundaryConditionsDialog, which executes the
	 * dialog's save task only when the user confirms with OK.
	 */
	private static class BoundaryQuantityAction extends guiAction {
		private static final long serialVersionUID = -2048961257887920858L;
		public BoundaryQuantityAction() {
			super(Intl.intl("Boundary Quantities") + "...");
		}
		@Override
		public void actionPerformed(ActionEvent evt) {
			showBoundaryConditionsDialog();
		}
	}

	/**
	 * Opens the Plot3D output dialog through showPlot3DDialog. Changes reach the model only
	 * through the dialog's save task, which runs on OK.
	 */
	private static class Plot3DAction extends guiAction {

		private static final long serialVersionUID = 2213082634444477130L;

		public Plot3DAction() {
			super(Intl.intl("Plot3D Data..."), createIcon("eltabex/icons/results2D16.gif"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			showPlot3DDialog();
		}

	}

	/**
	 * Opens the HVAC output dialog through showHVACOutputDialog, which edits the model's HVAC node
	 * and duct output objects.
	 */
	private static class HVACOutputAction extends guiAction {
		private static final long serialVersionUID = 1L;
		public HVACOutputAction() {
			super(Intl.intl("HVAC Output..."), createIcon("eltabex/icons/hvac_fan16.png"));
		}
		@Override public void actionPerformed(ActionEvent evt) {
			showHVACOutputDialog();
		}
	}

	/**
	 * Unlike the boundary and Plot3D actions, this action runs no task after the dialog closes. It
	 * only shows IsofDialog modally.
	 */
	private static class IsosurfaceAction extends guiAction {

		private static final long serialVersionUID = -4828198042434923247L;

		public IsosurfaceAction() {
			super(Intl.intl("Isosurfaces") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final IsofDialog isof = new IsofDialog(Application.getApp().getMainFrame());
			isof.doModal();
		}
		
	}

	private static class Slice3DAction extends guiAction {
		
		private static final long serialVersionUID = -3237070857767239656L;
		
		public Slice3DAction() {
			super(Intl.intl("3D Slices") + "...", createIcon("eltabex/icons/slices3d.png"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Passes an empty collection as the initial selection. editSelectedNode instead passes
			// the selected volume slices.
			edit3DSlices(Collections.EMPTY_LIST);
		}
	}

	private static class SliceAction extends guiAction {

		private static final long serialVersionUID = -8590951427978755498L;

		public SliceAction() {
			super(Intl.intl("2D Slices") + "...", createIcon("eltabex/icons/slices16.png"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editSlices(Collections.EMPTY_LIST);
		}
	}

	private static class ProfListAction extends guiAction {
		private static final long serialVersionUID = -7698826729950460193L;
		public ProfListAction() {
			super(Intl.intl("Edit Solid &Profiles..."));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is initialised from the model's profile list and given the display length
			// unit. The model changes only through the task returned by taskSaveTo, and that task
			// is executed through the TaskManager on OK.
			EltaBex pySim = (EltaBex) Application.getApp();
			JFrame frm = pySim.getMainFrame();
			PyroMod pyMod = pySim.getMediator();
			ProfList profList = pyMod.getProfList();
			Unit uLen = pySim.getUnitSystem().getLengthUnit();
			
			ProfListDlg dlg = new ProfListDlg(frm, uLen);
			dlg.init(profList);
			if (dlg.doModal() == guiDialog.OK) {
				Task t = dlg.taskSaveTo(pyMod, profList);
				pyMod.getTaskManager().exec(t, Intl.intl("Edit Solid Profiles"));
			}
		}
	}

	public static class MsrStatsAction extends guiAction {
		private static final long serialVersionUID = 2526136464453806397L;
		public MsrStatsAction() {
			super(Intl.intl("Statistics..."), createIcon("eltabex/icons/stat16.png"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			editStats(Collections.EMPTY_LIST);
		}
	}

	private static class SortAction extends guiAction {
		private static final long serialVersionUID = -3609795906592900294L;
		private static final ImageIcon ICON = createIcon("eltabex/icons/sorttree.gif");
		public SortAction() {
			super(Intl.intl("Sort by Name"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("Sort by Name"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// Adds one SortByNameTask per selected group to a single CompositeTask, so the whole
			// sort is recorded as one step. updateActions disables this action when no group is
			// selected.
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			Set<Composite> groups = mediator.getSelectionModel().getSelected(Composite.class);
			CompositeTask task = new CompositeTask(mediator);
			for (Composite group : groups) task.addTask(new SortByNameTask(group));
			mediator.getTaskManager().exec(task, Intl.intl("Sort by Name"));
		}
	}

	private static class RunModelChecksAction extends guiAction {
		public RunModelChecksAction() {
			super(Intl.intl("Run Model Checks..."));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is shown modeless before process() is called, so the checks run while the
			// dialog is already on screen.
			RunModelCheckDlg dlg = new RunModelCheckDlg(EltaBex.getApp().getMainFrame(), EltaBex.getApp().getMediator());
			dlg.doModeless();
			dlg.process();
		}
	}

	public static final NewDeviceAction<AABoxMeasurer> NEW_HEAT_RELEASE_RATE_MEASURER_ACTION = new NewDeviceAction<AABoxMeasurer>(Intl.intl("New Heat Release Rate Device..."), AABoxMeasurer.class, 0);

	public static final NewDeviceAction<FlowMeasurer> NEW_FLOW_MEASURER_ACTION = new NewDeviceAction<FlowMeasurer>(Intl.intl("New Flow Measuring Device..."), FlowMeasurer.class, 0);

	public static final NewDeviceAction<Aspirator> NEW_ASPIRATOR_ACTION = new NewDeviceAction<Aspirator>(Intl.intl("New Aspirator..."), Aspirator.class, 0);

	public static final NewDeviceAction<AspiratorSampler> NEW_ASPIRATOR_SAMPLER_ACTION = new NewDeviceAction<AspiratorSampler>(Intl.intl("New Aspirator Sampler..."), AspiratorSampler.class, 0);

	public static final NewDeviceAction<SmokeDetector> NEW_SMOKE_DETECTOR_ACTION = new NewDeviceAction<SmokeDetector>(Intl.intl("New Smoke Detector..."), SmokeDetector.class, createIcon("eltabex/icons/smoke.png"), 0);

	public static final NewDeviceAction<HeatDetector> NEW_HEAT_DETECTOR_DEVICE_ACTION = new NewDeviceAction<HeatDetector>(Intl.intl("New Heat Detector..."), HeatDetector.class, createIcon("eltabex/icons/heat.png"), 0);

	public static final NewDeviceAction<SprinklerLink> NEW_SPRINKLER_LINK_ACTION = new NewDeviceAction<SprinklerLink>(Intl.intl("New Sprinkler Link..."), SprinklerLink.class, 0);

	public static final NewDeviceAction<Nozzle> NEW_NOZZLE_ACTION = new NewDeviceAction<Nozzle>(Intl.intl("New Nozzle..."), Nozzle.class, 0);

	public static final NewDeviceAction<Sprinkler> NEW_SPRINKLER_DEVICE_ACTION = new NewDeviceAction<Sprinkler>(Intl.intl("New Sprinkler..."), Sprinkler.class, createIcon("eltabex/icons/sprk2.png"), 0);

	public static final NewDeviceAction<DryPipe> NEW_DRY_PIPE_ACTION = new NewDeviceAction<DryPipe>(Intl.intl("New Dry Pipe..."), DryPipe.class, 0);

	@Deprecated public static final NewDeviceAction<CableFailDetector> NEW_CABLE_MSR_ACTION = new NewDeviceAction<CableFailDetector>(Intl.intl("New Cable Failure Detector..."), CableFailDetector.class, 0);

	public static final NewDeviceAction<ASimCtrlDevice> NEW_SIMCTRL_ACTION = new NewDeviceAction<ASimCtrlDevice>(Intl.intl("New Sim Control Device..."), ASimCtrlDevice.class, 0);

	public static final NewDeviceAction<HvacDevice> NEW_HVAC_DUCT_DEVICE_ACTION = new NewDeviceAction<HvacDevice>(Intl.intl("New HVAC Duct Device..."), HvacDevice.class,
		createIcon("eltabex/icons/hvac_duct16.png"),
	0);

	/**
	 * Both HVAC device actions create an HvacDevice. They differ only in icon and in the hvacType
	 * they pass to DevcEditorFactory: 0 for the duct device, 1 for the node device.
	 */
	public static final NewDeviceAction<HvacDevice> NEW_HVAC_NODE_DEVICE_ACTION = new NewDeviceAction<HvacDevice>(Intl.intl("New HVAC Node Device..."), HvacDevice.class,
		createIcon("eltabex/icons/hvac_node16.png"),
	1);

	public static final BoundaryQuantityAction BOUNDARYQUANTITY_ACTION = new BoundaryQuantityAction();

	public static final Plot3DAction PLOT3D_ACTION = new Plot3DAction();

	public static final HVACOutputAction HVAC_OUTPUT_ACTION = new HVACOutputAction();

	public static final IsosurfaceAction ISOSURFACE_ACTION = new IsosurfaceAction();

	public static final SliceAction SLICE_ACTION = new SliceAction();

	public static final Slice3DAction SLICE3D_ACTION = new Slice3DAction();

	public static final ProfListAction PROF_ACTION = new ProfListAction();

	public static final MsrStatsAction MSR_STATS_ACTION = new MsrStatsAction();

	public static final Action SORT_ACTION = new SortAction();

	public static final Action IMPORT_ACTION = new ImportAction();

	public static final Action RUN_MODEL_CHECKS_ACTION = new RunModelChecksAction();

	/**
	 * Held in a static field so that the observer registered by init stays reachable. Each call to
	 * init replaces it with a new instance.
	 */
	private static ActionStateUpdater d_actionStateUpdater;

	/**
	 * Must run once the mediator exists, before any enabled state can be relied on. The
	 * ActionStateUpdater constructor performs a forced full update at once, and the anonymous
	 * observer refreshes Undo and Redo whenever the TaskManager notifies its observers.
	 */
	public static void init(PyroMod mediator) {
		d_actionStateUpdater = new ActionStateUpdater(mediator);
		mediator.getEvents().addObserver(d_actionStateUpdater);
		mediator.getTaskManager().addObserver(new Observer() {
			@Override public void update(Observable o, Object arg) {
				// Reads the mediator from the running app on every notification instead of
				// capturing the init argument.
				updateUndoRedoActions(((EltaBex)Application.getApp()).getMediator());
			}
		});
	}

	public static void applicationActivated(final EltaBex app) {
	}

	/**
	 * Enables Paste when the system clipboard offers either supported flavor. FDS_DATA_FLAVOR is
	 * the plain string flavor, so any text on the clipboard enables Paste, even text that later
	 * fails to parse as FDS records.
	 */
	public static void updatePasteAction() {
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		boolean flavorAvailable = false;
		for (DataFlavor flavor : getSupportedPasteFlavors()) {
			if (cb.isDataFlavorAvailable(flavor)) {
				flavorAvailable = true;
				break;
			}
		}
		PASTE_ACTION.setEnabled(flavorAvailable);
	}

	/**
	 * A null path returns null, so an action can be built without an icon. Any other path is
	 * resolved through this class's class loader. The first lookup stores the ImageIcon in ICONS,
	 * and later calls return that same instance.
	 */
	public static final ImageIcon createIcon(String loc) {
		if (loc == null) return null;
		if (! ICONS.containsKey(loc)) ICONS.put(loc, new ImageIcon(Actions.class.getClassLoader().getResource(loc)));
		return ICONS.get(loc);
	}

	/**
	 * Observes model events and decides how much to recompute. It performs a full refresh of
	 * selection-dependent actions when the model, selection, membership or certain domain types
	 * change. Otherwise it refreshes only the enable/disable and force-write actions for their own
	 * change events. Undo and Redo are refreshed after every batch of events.
	 */
	public static class ActionStateUpdater implements IEventObserver {

		public ActionStateUpdater(PyroMod mediator) {
			this.updateActions(mediator);
		}

		@Override public void update(Events events) {

			boolean updateAll = false;

			PyroMod med = ((EltaBex) Application.getApp()).getMediator();

			// Full update?
			IEventRecord<PyroMod> pyroEvts = events.getEvents(PyroMod.class);
			// Any modification recorded on the PyroMod itself forces a full refresh.
			updateAll = updateAll || pyroEvts.isModified();
			// When the batch contains PyroMod.EVT_MODEL_CHANGED, the TaskManager history is
			// cleared. Undo and Redo are refreshed afterwards, at the end of update.
			if (pyroEvts.containsChange(PyroMod.EVT_MODEL_CHANGED)) med.getTaskManager().clearHistory();

			// More partial updates?

			IEventRecord<Object> objEvts = events.getEvents(Object.class, PyroMod.class, Grid.class);
			// A full refresh is also forced by added or removed objects, or by a selection or
			// evacuation change recorded on any object, PyroMod or Grid. Any change affecting
			// grids, reactions, species, miscellaneous sim parameters or obstructions forces one
			// too.
			updateAll = updateAll
				|| objEvts.hasAddedObjs()
				|| objEvts.hasRemovedObjs()
				|| objEvts.containsChange(PyroMod.EVT_SEL)
				|| objEvts.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED);
			updateAll = updateAll
				|| events.isAffected(Grid.class)
				|| events.isAffected(Reaction.class)
				|| events.isAffected(ExSpec.class)
				|| events.isAffected(SimParams.Misc.class)
				|| events.isAffected(IObstruction.class);

			// Called on every event batch. With updateAll false, only the always-updated group at
			// the end of updateActions runs.
			updateActions(med, events, updateAll);
			// Partial path. Enabled and force-write flags can change without any selection change,
			// so their specific events refresh just the matching actions. The per-scenario toggle
			// is refreshed for either event.
			if (! updateAll) {
				if (objEvts.containsChange(PyroMod.EVT_ENABLED_CHANGED)) {
					ENABLE_NODE_ACTION.updateState(med);
					DISABLE_NODE_ACTION.updateState(med);
					TOGGLE_NODE_PER_SCENARIO_ACTION.updateState(med);
				}
				if (objEvts.containsChange(PyroMod.EVT_FORCEWRITE_CHANGED)) {
					ENABLE_FORCE_TO_WRITE_ACTION.updateState(med);
					DISABLE_FORCE_TO_WRITE_ACTION.updateState(med);
					TOGGLE_NODE_PER_SCENARIO_ACTION.updateState(med);
				}
			}

			updateUndoRedoActions(med);
		}

		/**
		 * The initial forced update passes no event record, so every action in the always-updated
		 * group must accept null events.
		 */
		private void updateActions(PyroMod mediator) {
			updateActions(mediator, null, true);
		}

	    /**
	     * force selects the branch that rebuilds nearly every selection-dependent enabled state.
	     * The trailing group runs regardless and receives force itself; most of the updateEnabled
	     * methods shown in this class act only when it is true.
	     */
	    private void updateActions(PyroMod mediator, Events events, boolean force) {
	        EltaBexSelectionModel sm = mediator.getSelectionModel();

	        if (force) {
	            SELECT_HVAC_NETWORK.updateState(mediator);

	            // Set to true here and then recomputed by SELECT_BY_COLOR_ACTION.updateEnabled
	            // further down, so the later call decides the final state.
	            SELECT_BY_COLOR_ACTION.setEnabled(true);
	            ENABLE_NODE_ACTION.updateState(mediator);
	            DISABLE_NODE_ACTION.updateState(mediator);
	            TOGGLE_NODE_PER_SCENARIO_ACTION.updateState(mediator);
	            
	            IFilteredCollection<? extends IPyroObject> groups = sm.getSelected(Composite.class);
	            
	            getSortAction().setEnabled(!groups.isEmpty());
	            
	            // The flattened set of geometry sources drives the floor, transform, hide, show
	            // and filter actions. An empty result disables all of them.
	            Collection<IPyroGeomSrc> geoms = sm.flatten(IPyroGeomSrc.class);
	            getAddFloorFromGeomAction().setEnabled(!geoms.isEmpty());
	            
	            RASTERIZE_OBJECTS_ACTION.updateEnabled();
	            WRITE_AS_GEOM.updateEnabled();
	            WRITE_AS_OBST.updateEnabled();
	            EXPLODE_ACTION.updateEnabled();
	            GROUP_GEOM_ACTION.updateEnabled();
	            SELECT_BY_COLOR_ACTION.updateEnabled();
	            ADD_HVAC_VENT_NODES.updateEnabled();
	            CONNECT_WITH_HVAC.updateEnabled(mediator);
	            EXTRUDE_LINES.updateEnabled();
	            
	            IFilteredCollection<? extends Surface> surfs = sm.getSelected(Surface.class);
	            // Enabled only when exactly one object is selected, it is a surface (isExclusive
	            // rules out mixed selections), it is a valid default, and it is not already the
	            // model's default surface. For example, selecting the current default surface
	            // disables the action.
	            SET_DEFAULT_SURFACE_ACTION
	                .setEnabled(surfs.isExclusive() && surfs.size() == 1
	                        && surfs.iterator().next().isValidDefault()
	                        && surfs.iterator().next() != mediator.getSimParams().getMisc().getSurfDefault());
	            
	            IFilteredCollection<? extends IPyroObject> reacs = sm.getSelected(Reaction.class); 
	            // For a single selected reaction, Set and Clear are mutually exclusive: an active
	            // reaction can only be cleared, and an inactive one can only be set.
	            CLEAR_REACTION_ACTION.setEnabled(reacs.isExclusive()
	                    && reacs.size() == 1
	                    && ((Reaction) reacs.iterator().next()).isActive());
	            
	            SET_REACTION_ACTION.setEnabled(reacs.isExclusive()
	                    && reacs.size() == 1
	                    && !((Reaction) reacs.iterator().next()).isActive());
	            
	            // Same rule for species: a lone background species can only be cleared, and any
	            // other lone species can only be made the background species.
	            IFilteredCollection<? extends IPyroObject> specs = sm.getSelected(ExSpec.class); 
	            CLEAR_BACKGROUND_ACTION.setEnabled(specs.isExclusive()
	                    && specs.size() == 1
	                    && ((ExSpec) specs.iterator().next()).isBackgroundSpec());
	            
	            SET_BACKGROUND_ACTION.setEnabled(specs.isExclusive()
                    && specs.size() == 1
                    && !((ExSpec) specs.iterator().next()).isBackgroundSpec());
	            
	            ENABLE_FORCE_TO_WRITE_ACTION.updateState(mediator);
                DISABLE_FORCE_TO_WRITE_ACTION.updateState(mediator);
	            
                // Mesh actions need a selection made up only of grids or grid lists. A grid
                // selected together with an obstruction disables all four.
                IFilteredCollection<IPyroObject> grids = sm.getSelected(IPyroObject.class, Grid.class, GridList.class);
                getOpenGridsAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                getSubdivideMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                getPartitionMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                getRefineMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                
                // Merge has its own availability test in ActionsMesh and does not use the
                // exclusive-grid rule above.
                getMergeMeshAction().setEnabled(ActionsMesh.MergeMeshAction.isMergeOptionAvailable(sm));
                
                getTranslateAction().setEnabled(!geoms.isEmpty());
                getMirrorAction().setEnabled(!geoms.isEmpty());
                getScaleAction().setEnabled(!geoms.isEmpty());
                getRotateAction().setEnabled(!geoms.isEmpty());
                HIDE_NODE_ACTION.setEnabled(!geoms.isEmpty());
                SHOW_NODE_ACTION.setEnabled(!geoms.isEmpty());
                HIDE_UNSELECTED_NODE_ACTION.setEnabled(!geoms.isEmpty());
                SHOW_ALL_NODES_ACTION.setEnabled(true);

	            // Cut, Copy, Copy FDS Records and Delete need at least one selected model object.
	            // Paste is enabled unconditionally here, unlike updatePasteAction, which checks
	            // the clipboard.
	            IFilteredCollection<IPyroObject> pyros = sm.getSelected(IPyroObject.class);
	            boolean cutEnabled = !pyros.isEmpty();
	            boolean copyEnabled = !pyros.isEmpty();
	            boolean removeEnabled = !pyros.isEmpty();
	            CUT_ACTION.setEnabled(cutEnabled);
	            COPY_ACTION.setEnabled(copyEnabled);
	            COPY_FDS_ACTION.setEnabled(copyEnabled);
	            REMOVE_SELECTED_NODE_ACTION.setEnabled(removeEnabled);
	            EDIT_SELECTED_NODE_ACTION.updateEnabled(mediator);
	            PASTE_ACTION.setEnabled(true);
	            
	            updateUndoRedoActions(mediator);
	        }

	        // These can be updated whenever something changes.
	        CONTEXT_ADD_GROUP_ACTION.updateEnabled(mediator, events, force);
	        // This group runs on every update, including the initial one where events is null.
	        // Each action decides from force whether to recompute.
	        GLOBAL_ADD_GROUP_ACTION.updateEnabled(mediator, events, force);
	        SELECT_REFERENCING_OBJECTS_ACTION.updateEnabled(mediator, events, force);
	        CHANGE_GROUP.updateEnabled(mediator, events, force);
            CONTEXT_ADD_VIEW.updateEnabled(mediator, events, force);
            SET_ACTIVE_VIEW_ACTION.updateEnabled(mediator, events, force);
            CONTEXT_ADD_SECTION_BOX.updateEnabled(mediator, events, force);
            GLOBAL_ADD_SECTION_BOX.updateEnabled(mediator, events, force);
            CONTEXT_RESET_SECTION_BOX.updateEnabled(mediator, events, force);
            GLOBAL_RESET_SECTION_BOX.updateEnabled(mediator, events, force);
            CONTEXT_SAVE_VIEW_CAMERA.updateEnabled(mediator, events, force);
            GLOBAL_SAVE_VIEW_CAMERA.updateEnabled(mediator, events, force);
            CONTEXT_SHOW_VIEW_CAMERA.updateEnabled(mediator, events, force);
            GLOBAL_SHOW_VIEW_CAMERA.updateEnabled(mediator, events, force);
            CREATE_SECTION.updateEnabled(mediator, events, force);
            DUPLICATE_VIEW.updateEnabled(mediator, events, force);
         }
	}

    /*
     * Helper functions.
     */
    
    private static boolean isExplodable(IGeomNode geom) {
        // A node is explodable when it has child nodes or when its own local geometry is a
        // GeomGroup. For example, a single box node with no children is not explodable.
        return !geom.getChildren().isEmpty() || isExplodable(geom.getLocalGeom());
    }

    /**
     * Only GeomGroup instances count; any other geometry type returns false.
     */
    private static boolean isExplodable(IGeom geom) {
        return geom instanceof GeomGroup;
    }

	private static void updateUndoRedoActions(PyroMod mediator) {
        UNDO_ACTION.update(mediator.getTaskManager());
        REDO_ACTION.update(mediator.getTaskManager());
    }

    /**
     * A null entry in actions produces a separator. The default action, when it appears in the
     * list, is drawn in bold at its normal position rather than being moved.
     */
    private static JPopupMenu generateContextMenu(List<Action> actions, Action defAction) {
	    JPopupMenu ctxMenu = new JPopupMenu();
	    for (Action action : actions) {
	        if (action != null) {
	            JMenuItem item = ctxMenu.add(action);
	            if (action == defAction) {
	                item.setFont(item.getFont().deriveFont(Font.BOLD));
	            }
	        }
	        else {
	            ctxMenu.addSeparator();
	        }
	    }
	    return ctxMenu;
	}

	/**
	 * Builds a fresh popup on each call from the shared action instances, in a fixed order, with
	 * separators between sections. selStuff is checked only for emptiness, which adds the global
	 * view actions.
	 */
	public static JPopupMenu getContextMenu(Collection<?> selStuff) {
        ActionListBuilder actions = new ActionListBuilder();

        actions.add(CONTEXT_ADD_GROUP_ACTION);
        actions.add(getAddFloorFromGeomAction());
        actions.add(CREATE_SECTION);
        actions.add(getSortAction());

        actions.addSeparator();

        actions.add(CHANGE_GROUP);
        actions.add(EXPLODE_ACTION);
        actions.add(GROUP_GEOM_ACTION);
        actions.add(getRasterizeAction());
        // The GEOM write options appear only while FDS GEOM support is enabled.
        if (EltaBex.isFDSGeomEnabled()) {
            actions.add(WRITE_AS_GEOM);
            actions.add(WRITE_AS_OBST);
        }
        actions.add(SELECT_REFERENCING_OBJECTS_ACTION);
        actions.add(getSelectByColorAction());
        actions.add(getSelectByBimAction());
        actions.add(ENABLE_FORCE_TO_WRITE_ACTION);
        actions.add(DISABLE_FORCE_TO_WRITE_ACTION);
        actions.add(SELECT_HVAC_NETWORK);
        actions.add(ADD_HVAC_VENT_NODES);
        actions.add(CONNECT_WITH_HVAC);
        actions.add(EXTRUDE_LINES);
        actions.add(SET_DEFAULT_SURFACE_ACTION);
        actions.add(CLEAR_REACTION_ACTION);
        actions.add(SET_REACTION_ACTION);
        actions.add(CLEAR_BACKGROUND_ACTION);
        actions.add(SET_BACKGROUND_ACTION);

        actions.addSeparator();

        actions.add(CONTEXT_ADD_VIEW);
        actions.add(SET_ACTIVE_VIEW_ACTION);
        actions.add(CONTEXT_ADD_SECTION_BOX);
        actions.add(CONTEXT_RESET_SECTION_BOX);
        actions.add(CONTEXT_SAVE_VIEW_CAMERA);
        actions.add(CONTEXT_SHOW_VIEW_CAMERA);
        actions.add(DUPLICATE_VIEW);
        if (selStuff.isEmpty()) {
            actions.add(GLOBAL_ADD_VIEW);
            actions.add(GLOBAL_ADD_SECTION_BOX);
            actions.add(GLOBAL_RESET_SECTION_BOX);
            actions.add(GLOBAL_SAVE_VIEW_CAMERA);
            actions.add(GLOBAL_SHOW_VIEW_CAMERA);
        }

        actions.add(getOpenGridsAction());
        actions.add(getSubdivideMeshAction());
        actions.add(getPartitionMeshAction());
        actions.add(getRefineMeshAction());
        actions.add(getMergeMeshAction());
        
        actions.addSeparator();

        actions.add(getTranslateAction());
        actions.add(getMirrorAction());
        actions.add(getScaleAction());
        actions.add(getRotateAction());

        actions.addSeparator();

        actions.add(getCutAction());
        actions.add(getCopyAction());
        actions.add(getCopyFDSAction());
        actions.add(getPasteAction());
        actions.add(getDeleteAction());
        
        actions.addSeparator();
        actions.add(getEnableNodeAction());
        actions.add(getDisableNodeAction());
        actions.add(getToggleNodePerScenarioAction());

        actions.addSeparator();

        actions.add(getHideNodeAction());
        actions.add(getShowNodeAction());
        actions.add(getHideUnselectedNodeAction());
        actions.add(getShowAllNodesAction());

        actions.addSeparator();
        // The rename action comes from the application's tree view rather than from this class.
        actions.add(EltaBex.getApp().getTreeView().getRenameAction());
        actions.add(getEditNodeAction());
        
        // The bold default is the first enabled entry in DEFAULT_ACTIONS, judged by the enabled
        // states as last computed.
        return generateContextMenu(actions.finalizeList(), getDefaultAction(EltaBex.getApp().getMediator()));
    }

	private static class AddGroupAction extends guiAction {
        private static final long serialVersionUID = -5753214153164506236L;

        private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/newcomposite16_2.gif");
        
        /**
         * True for the context-menu instance, the only one whose enabled state follows the
         * selection.
         */
        private final boolean d_context;
        
        public AddGroupAction(boolean context) {
            super(Intl.intl("New Group") + "...", ICON);
            d_context = context;

            String tt = Intl.intl("Adds a new group to the model.");
            putValue(SHORT_DESCRIPTION, tt);
        }

        /**
         * Only the context instance reacts, and only on forced updates; it needs at least one
         * selected object.
         */
        public void updateEnabled(PyroMod mediator, Events ev, boolean force) {
            if (d_context && force) {
                setEnabled(!mediator.getSelectionModel().getSelected(IPyroObject.class).isEmpty());
            }
        }
        
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = EltaBex.getApp().getMediator();
            Collection<IPyroObject> sel = mediator.getSelectionModel().getSelected(IPyroObject.class);
            
            Composite root = mediator.getObstructions();
            Composite parent = mediator.getObstructions();
            
            // Both the category root and the parent default to the model's obstruction tree. If
            // the selection is a single group, that group becomes the parent; otherwise the common
            // parent of the selection is used. Either is accepted only when it and its category
            // root are Composites. Example: selecting two objects in group G makes G the proposed
            // parent.
            if (!sel.isEmpty()) {
                IPyroObject commonParent = sel.size() == 1
                    && sel.iterator().next() instanceof Composite
                    ? sel.iterator().next()
                    : Hierarchy.getCommonParent(sel);
                if (commonParent instanceof Composite) {
                    IPyroObject croot = Hierarchy.getCategoryRoot(commonParent);
                    if (croot instanceof Composite) {
                        root = (Composite)croot;
                        parent = (Composite)commonParent;
                    }
                }
            }

            NewGroupDialog dlg = new NewGroupDialog(Application.getApp().getMainFrame(), root, parent);
            
            // The dialog may choose a different parent. The new group is then created by that
            // parent.
            if (dlg.doModal() == guiDialog.OK) {
                parent = dlg.getParentComposite();
                
                String desc = dlg.getCompositeDescription();
                
                Composite<? extends IPyroObject> newGroup = parent.newGroup(desc);
                
                // The SelectTask wraps the AddTask, so adding and selecting the new group are
                // executed together as one TaskManager step.
                CompositeTask tsk = new SelectTask(mediator, newGroup);
                tsk.addTask(new AddTask(parent, newGroup));
                
                mediator.getTaskManager().exec(tsk, Intl.intl("New Group"));
            }
        }
    }

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	
	private static class ChangeGroupAction extends guiAction {

		private static final long serialVersionUID = -8844052856105830129L;
		private static final ImageIcon ICON = createIcon("eltabex/icons/composite16_2.gif");

		public ChangeGroupAction() {
			super(Intl.intl("Change Group") + "...", ICON);
			putValue(Action.SHORT_DESCRIPTION, Intl.intl("Change Group"));
		}
		
		/**
		 * Recomputed only when selChanged is true; updateActions passes its force flag here.
		 */
		public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
			if (selChanged) {
				this.setEnabled(this.getEnabled(mediator));
			}
		}
		
		private boolean getEnabled(PyroMod mediator) {
			Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
			return this.getMoveInfo(objs) != null;
		}
		
		/**
		 * Returns null when the selection's common parent is not a Composite, or when that
		 * parent's category root is not a Composite. Otherwise the pair is built with the category
		 * root first and the common parent second.
		 */
		private Pair<Composite, Composite> getMoveInfo(Collection<IPyroObject> objs) {
			IPyroObject commonParent = Hierarchy.getCommonParent(objs);
			if (!(commonParent instanceof Composite)) return null;
			IPyroObject categoryRoot = Hierarchy.getCategoryRoot(commonParent);
			if (!(categoryRoot instanceof Composite)) return null;
			return new Pair<Composite, Composite>((Composite)categoryRoot, (Composite) commonParent);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			Collection<IPyroObject> objs = mediator.getSelectionModel().getSelected(IPyroObject.class);
			Pair<Composite, Composite> moveInfo = this.getMoveInfo(objs);
			// Relies on updateEnabled having disabled the action whenever getMoveInfo would return
			// null.
			assert moveInfo != null; // invariant
			JFrame mf = Application.getApp().getMainFrame();
			GroupChooserDlg dlg = new GroupChooserDlg(mf, moveInfo.v1, moveInfo.v2, objs);
			if (dlg.doModal() == guiDialog.OK) {
				Composite target = dlg.getGroup();
				boolean isNew = dlg.isCreateNew();
				String newCompositeName = dlg.getNewText();
				CompositeTask tsk = new CompositeTask(mediator);
				// When the dialog asks for a new group, the group is created inside the chosen
				// target, added in the same task, and becomes the real destination.
				if (isNew) {
					Composite child = target.newGroup(newCompositeName);
					tsk.addTask(new AddTask<IPyroObject>(target, child));
					target = child;
				}
				// The objects are inserted after the target's current last member, so they keep
				// their relative order at the end of the group.
				tsk.addTask(new ReorderObjectsTask(target, target.getMembers().size(), objs));
				mediator.getTaskManager().exec(tsk, Intl.intl("Change Group"));
			}
		}
		
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Transform Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	
	
	private static abstract class AModelObjAction extends guiAction {
		private static final long serialVersionUID = 4665029373358628882L;

		/**
		 * Built from the constructor's type list; getSelObjs keeps only flattened model objects
		 * that pass it.
		 */
		private TypeFilter<IModelObj> d_filter;
		public AModelObjAction(String name, String shortDesc, Class<? extends IModelObj>... types) {
			super(name);
			this.putValue(Action.SHORT_DESCRIPTION, shortDesc);
			d_filter = new TypeFilter<IModelObj>(types);
		}
		
		protected Collection<IModelObj> getSelObjs() {
			return EltaBex.getApp().getMediator().getSelectionModel().flatten(IModelObj.class, d_filter);
		}
		
	}

	/**
	 * Explodes selected obstructions, holes and generic geometry whose geometry is composite into
	 * separate objects, as one ExplodeTask.
	 */
	public static class ExplodeAction extends AModelObjAction {
		private static final long serialVersionUID = 530618320977170151L;
		public ExplodeAction() {
			super(Intl.intl("Explode Composites"),
					Intl.intl("Explode composite objects into multiple sub-objects"),
					IObstruction.class, IHole.class, GenericGeomSrc.class);
		
		}
		@Override
		protected Collection<IModelObj> getSelObjs() {
			// Keeps only objects whose geometry node isExplodable, so the action is enabled only
			// when at least one candidate has child nodes or a GeomGroup.
			return theUtil.filter(super.getSelObjs(), o -> isExplodable(o.getGeom()));
		}
		
		@Override
		public void updateEnabled() {
			this.setEnabled(!this.getSelObjs().isEmpty());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Collection<IModelObj> coll = this.getSelObjs();
			if (coll.isEmpty()) return;
			ExplodeTask t = new ExplodeTask(EltaBex.getApp().getMediator(), coll);
			EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Explode"));
		}
	}

	public static class GroupGeomAction extends AModelObjAction {
		private static final long serialVersionUID = -2865070841485475727L;
		public GroupGeomAction() {
			super(Intl.intl("Merge into Composite..."),
					Intl.intl("Merge multiple objects into one composite object"),
					IObstruction.class, IHole.class, GenericGeomSrc.class);
		}
		
		@Override
		public void updateEnabled() {
			Collection<IModelObj> coll = this.getSelObjs();
			// Needs at least two objects, and they must be all FDSObjects or all GenericGeomSrcs.
			// Generic geometry mixed with obstructions or holes disables merging.
			boolean enabled = coll.size() >= 2 &&
					(Util.isExclusive(coll, FDSObject.class) || Util.isExclusive(coll, GenericGeomSrc.class));
			this.setEnabled(enabled);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			Collection<IModelObj> coll = this.getSelObjs();
			if (coll.isEmpty()) return;
			GroupGeomTask.ConvertType type;
			// When the selection is uniform, the target type follows it. Otherwise the user
			// chooses. The assertion records that generic geometry never takes part in such a
			// mixed selection.
			if (Util.isExclusive(coll, IObstruction.class)) {
				type = GroupGeomTask.ConvertType.OBSTRUCTION;
			} else if (Util.isExclusive(coll, IHole.class)) {
				type = GroupGeomTask.ConvertType.HOLE;
			} else if (Util.isExclusive(coll, GenericGeomSrc.class)) {
				type = GroupGeomTask.ConvertType.GENERIC;
			} else {
				assert theUtil.filter(coll, GenericGeomSrc.class).isEmpty();
				String obstStr = Intl.intl("Obstruction");
				String holeStr = Intl.intl("Hole"); 
				int sel = JOptionPane.showOptionDialog(
						EltaBex.getApp().getMainFrame(),
						Intl.intl("The selection has mixed object types. What type of object\n" + 
								"would you like to turn the selection into?"),
						Intl.intl("Object Type"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.INFORMATION_MESSAGE,
						null,
						new Object[] {obstStr, holeStr, Intl.intl("Cancel")},
						obstStr);
				// showOptionDialog returns the index of the pressed button: 0 for Obstruction, 1
				// for Hole, 2 for Cancel, and -1 if the dialog is closed. OK_OPTION and NO_OPTION
				// equal 0 and 1, which is why they match the first two buttons here.
				if (sel != JOptionPane.OK_OPTION && sel != JOptionPane.NO_OPTION) return;
				type = sel == JOptionPane.OK_OPTION? GroupGeomTask.ConvertType.OBSTRUCTION : GroupGeomTask.ConvertType.HOLE;
			}
			GroupGeomTask t = new GroupGeomTask(EltaBex.getApp().getMediator(), coll, type);
			EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Group"));
		}
	}

	/**
	 * A selected object qualifies if it is a geometry source or contains one among its members at
	 * any depth. For example, a selected empty group is excluded.
	 */
	private static Collection<IPyroObject> getSelectedGeom(PyroMod pyMod) {
		Predicate<IPyroObject> filter = new Predicate<IPyroObject>() {
			@Override
			public boolean test(IPyroObject o) {
				if (o instanceof IPyroGeomSrc) return true;
				return !Hierarchy.flatten(o.getMembers(), IPyroGeomSrc.class).isEmpty();
			}
		}; 
		return pyMod.getSelectionModel().getSelected(IPyroObject.class, filter);
	}

	/**
	 * Adds the explicit geometry sources that implicit geometry in the selection is defined by.
	 * Returns baseObjs itself when nothing is implicit, nothing defining is found, or every
	 * defining source is already among the objects. Otherwise it returns a new list with the
	 * missing sources appended.
	 */
	public static Collection<IPyroObject> getTransformObjs(
			EltaBex app,
			PyroMod domain,
			Collection<IPyroObject> baseObjs) throws CancellationException {
		Collection<IImplicitGeomSrc> iobjs = Hierarchy.flatten(baseObjs, IImplicitGeomSrc.class);
		if (iobjs.isEmpty()) return baseObjs;
		
		Set<IPyroGeomSrc> definingObjs = new LinkedIdentityHashSet<IPyroGeomSrc>();
		{
			// breadth-first walk over implicit sources, collecting the explicit sources they depend on
			Deque<IImplicitGeomSrc> open = new ArrayDeque<IImplicitGeomSrc>(iobjs);
			// closed starts with the initial implicit sources. Each implicit source is therefore
			// expanded at most once, which also stops cycles between implicit sources.
			Set<IPyroGeomSrc> closed = new IdentityHashSet<IPyroGeomSrc>(iobjs);
			
			List<IPyroGeomSrc> tempList = new ArrayList<IPyroGeomSrc>();
			while(!open.isEmpty()) {
				IImplicitGeomSrc isrc = open.removeFirst();
				// getDefiningObjs appends into tempList, which is cleared after each use so one
				// source's results never carry over to the next.
				isrc.getDefiningObjs(tempList);
				if (tempList.isEmpty()) {
					// An implicit source with no defining objects counts as defining itself.
					definingObjs.add(isrc);
				} else {
					for (IPyroGeomSrc src : tempList) {
						if (src instanceof IImplicitGeomSrc) {
							if (closed.add(src)) {
								open.addLast((IImplicitGeomSrc) src);
							}
						} else {
							definingObjs.add(src);
						}
					}
					tempList.clear();
				}
			}
		}
		
		if (definingObjs.isEmpty()) return baseObjs;
		
		Set<IPyroGeomSrc> allSrcs = new IdentityHashSet<IPyroGeomSrc>(Hierarchy.flatten(baseObjs, IPyroGeomSrc.class));
		// Membership uses identity. A defining source that is equal to, but not the same object
		// as, a selected one still counts as missing.
		Collection<IPyroGeomSrc> missing = theUtil.filter(definingObjs, src -> !allSrcs.contains(src));
		if (missing.isEmpty()) return baseObjs;
		// The caller's collection is not modified; a new list holds the original objects followed
		// by the missing sources.
		List<IPyroObject> tobjs = new ArrayList<IPyroObject>(baseObjs);
		tobjs.addAll(missing);
		return tobjs;
	}

	private static class TransformAction extends guiAction {

		private static final long serialVersionUID = 5352086256413199064L;
		/**
		 * Builds the concrete dialog from the mediator and the final object list. actionPerformed
		 * only shows the dialog modally and ignores its result.
		 */
		private final BiFunction<PyroMod, Collection<IPyroObject>, TransformDialog> d_dlgProducer;

		public TransformAction(String title, String desc, BiFunction<PyroMod, Collection<IPyroObject>,
				TransformDialog> dlgProducer) {
			super(title);
			this.putValue(Action.SHORT_DESCRIPTION, desc);
			d_dlgProducer = dlgProducer;
		}

		public TransformAction(String title, String desc, Icon icon,
				BiFunction<PyroMod, Collection<IPyroObject>, TransformDialog> dlgProducer) {
			super(title, icon);
			this.putValue(Action.SHORT_DESCRIPTION, desc);
			d_dlgProducer = dlgProducer;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = (EltaBex) Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			Collection<IPyroObject> sel = getSelectedGeom(pyMod);
			// The selection is widened with defining sources before the dialog is built, so the
			// dialog sees both.
			Collection<IPyroObject> objs = getTransformObjs(pySim, pyMod, sel);
			TransformDialog dlg = d_dlgProducer.apply(pyMod, objs);
			dlg.doModal();
		}
		
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// View Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class ControlsAction extends guiAction {

		private static final long serialVersionUID = -1353840320433837535L;
		
		public final static Icon ICON = PyroGuiUtil.loadEltaBexIcon("or16.png");
		
		public ControlsAction() {
			super(
					Intl.intl("Edit Activation Controls..."),
					ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editControls(null);
		}

	};

	/**
	 * A null init opens the controls dialog with no control preselected. editSelectedNode passes
	 * the first selected control.
	 */
	public static void editControls(ControlBridge init) {
		EltaBex app = EltaBex.getApp();
		PyroMod pyMod = app.getMediator();
		ControlDlg dlg = new ControlDlg(app.getMainFrame(), pyMod);
		dlg.init(pyMod.getControls(), init);
		dlg.doModal();
	}

	private static class ZonesAction extends guiAction {

		private static final long serialVersionUID = 4370852229085106087L;
		
		public final static Icon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");
		
		public ZonesAction() {
			super(
					Intl.intl("Edit Zones..."),
					ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			editZones(null);
		}

	};

	/**
	 * A null init opens the zone dialog with no zone preselected. editSelectedNode passes the
	 * first selected zone.
	 */
	public static void editZones(Zone init) {
		PyroMod mediator = EltaBex.getApp().getMediator();
		ZoneDlg dlg = new ZoneDlg(EltaBex.getApp().getMainFrame(), mediator);
		dlg.init(mediator.getZoneMgr(), init);
		dlg.doModal();
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Grid Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	public static class GridAction extends guiAction {

		private static final long serialVersionUID = -4771890178672966907L;
	
		private static final ImageIcon ICON = createIcon("eltabex/icons/3dgrid_smooth16.gif");

		public GridAction() {
			super(Intl.intl("Edit Meshes..."), ICON);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			doEditGrids(null);
		}
	}

	/**
	 * A null init opens the mesh manager with no mesh preselected. editSelectedNode passes the
	 * first selected grid.
	 */
	public static void doEditGrids(Grid init) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		GridList gList = pyMod.getGridManager();
	
		GridManagerDlg dlg = new GridManagerDlg(pySim.getMainFrame());
		dlg.init(gList, init);
		dlg.doModal();
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Materials Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class MaterialManagerAction extends guiAction {

		private static final long serialVersionUID = 1944586403465706691L;
	
		private static final ImageIcon ICON = createIcon(
				"eltabex/icons/surfacedb16.gif");
	
		public MaterialManagerAction() {
			super(Intl.intl("Edit Materials")+"...", ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			editMaterials(null);
		}
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Surfaces Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class SurfaceManagerAction extends guiAction {

		private static final long serialVersionUID = -5838150951911141872L;

		private static final ImageIcon ICON = createIcon(
				"eltabex/icons/surf2a.gif");
	
	
		public SurfaceManagerAction() {
			super(Intl.intl("Edit Surfaces")+"...", ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			EltaBex pySim = (EltaBex) Application.getApp();
			PyroMod pyMod = pySim.getMediator();
			SurfaceManager surfs = pyMod.getSurfaceMgr();
			// Opens the surface manager with the predefined INERT surface preselected, whereas
			// editSelectedNode on the surface manager node passes null.
			editSurfaces(surfs.get(PredefSurf.INERT));
		}
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Appearances Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class AppearanceManagerAction extends guiAction {

		private static final long serialVersionUID = 6756339722458509542L;

		private static final ImageIcon ICON = PyroGuiUtil
				.loadEltaBexIcon("textures.png");

		public AppearanceManagerAction() {
			super(Intl.intl("Edit Appearances..."), ICON);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();
			MaterialDB mats = pyMod.getAppearances();
			// Preselects the first appearance found by flattening the database, or none when the
			// database is empty.
			Collection<eltabex.domain.appearance.Material> matsColl = mats.flatten();
			eltabex.domain.appearance.Material initApp = !matsColl.isEmpty()?
					matsColl.iterator().next() : null;
					
			editAppearance(initApp);
		}
	}

	/**
	 * Private, yet reached both from MaterialManagerAction and from editSelectedNode, which passes
	 * the first selected material or null.
	 */
	private static void editMaterials(Material init) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();
		MaterialManagerDlg mm = new MaterialManagerDlg(pySim.getMainFrame());
		mm.init(pyMod.getMaterialMgr(), init);
		mm.doModal();
	}

	/**
	 * init may be null; editSelectedNode passes null when the surface manager node itself is
	 * selected.
	 */
	public static void editSurfaces(Surface init) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();
		SurfaceManagerDlg mm = new SurfaceManagerDlg(pySim.getMainFrame());
		mm.init(pyMod.getSurfaceMgr(), init);
		mm.doModal();
	}

	/**
	 * Shared by ModelCheckManagerAction (null init) and editSelectedNode (the first selected model
	 * check, or null for the manager).
	 */
	public static void editModelChecks(ModelCheck init) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();
		ModelCheckManagerDlg mcm = new ModelCheckManagerDlg(pySim.getMainFrame());
		mcm.init(pyMod.getModelCheckMgr(), init);
		mcm.doModal();
	}

	public static void editAppearance(eltabex.domain.appearance.Material init) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		MaterialDlg dlg = new MaterialDlg(pySim.getMainFrame(), Intl
				.intl("Appearances"), pyMod.getAppearances(), init, false);
		dlg.doModal();
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Reactions Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//

	private static class ReactionManagerAction extends guiAction {

		private static final long serialVersionUID = -6547490850786824553L;
		
		private static final ImageIcon ICON = createIcon(
				"eltabex/icons/reaction16.gif");
	
		public ReactionManagerAction() {
			super(Intl.intl("Edit Reactions")+"...", ICON);
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			doEditReactions(null);
		}
	}

	/**
	 * The reaction manager also needs the species list. rInit may be null for no preselection.
	 */
	public static void doEditReactions(Reaction rInit) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
	
		ReactionList reactMan = pyMod.getReactions();
		ExSpecList specList = pyMod.getExSpecList();
	
		ReactionManagerDlg dlg = new ReactionManagerDlg(
				pySim.getMainFrame(), reactMan, specList);
		dlg.init(rInit);
		dlg.doModal();
	}

	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	// Edit All Spray Models Menu Actions
	//*********************************************************//
	//*********************************************************//
	//*********************************************************//
	

	private static class SprayModelManagerAction extends guiAction {

		private static final long serialVersionUID = 33312413867539079L;
	
		public SprayModelManagerAction() {
			super(Intl.intl("Edit Spray Models")+"...");
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			editSprayModel(null);
		}
	}

    // Spray Model Manager
    
    public static void	editSprayModel(SprayModel	init	)	{
        EltaBex  pySim = (EltaBex)Application.getApp();
        PyroMod  pyMod = pySim.getMediator();
        SprayModelManagerDlg	mm	= new	SprayModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSprayModels(),init);
        mm.doModal();
    }

    private static class SprinklerLinkModelManagerAction extends guiAction
    {

        private static final long serialVersionUID = -6297257725709429957L;

        public SprinklerLinkModelManagerAction()
        {
            super(Intl.intl("Edit Sprinkler Link Models")+"...");
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            editSprinklerLinkModels(null);
        }
    }

    public static void editSprinklerLinkModels(SprinklerLinkModel init)
    {
        EltaBex  pySim = (EltaBex)Application.getApp();
        PyroMod  pyMod = pySim.getMediator();
        SprinklerLinkModelManagerDlg	mm	= new	SprinklerLinkModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSprinklerLinkModels(),init);
        mm.doModal();
    }

    private static class HeatLinkModelManagerAction extends guiAction
    {

        private static final long serialVersionUID = -4139995227218552645L;

        public HeatLinkModelManagerAction()
        {
            super(Intl.intl("Edit Heat Detector Models")+"...");
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            editHeatLinkModels(null);
        }
    }

    public static void editHeatLinkModels(HeatLinkModel init)
    {
        EltaBex  pySim = (EltaBex)Application.getApp();
        PyroMod  pyMod = pySim.getMediator();
        HeatLinkModelManagerDlg	mm	= new	HeatLinkModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getHeatLinkModels(),init);
        mm.doModal();
    }

    private static class SelectRefObjectsAction extends guiAction
    {
        private static final long serialVersionUID = 8621399013459559802L;

        public SelectRefObjectsAction()
        {
            super(Intl.intl("Select Referencing Objects"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Select all referencing objects"));
        }

        public void updateEnabled( PyroMod mediator
                                 , Events  events
                                 , boolean selChanged
                                 )
        {
            if ( selChanged )
            {
                // The enabled test uses the flattened selection, while actionPerformed passes only
                // the directly selected objects to the task.
                setEnabled(!mediator.getSelectionModel().flatten(IPyroObject.class).isEmpty());
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            Collection<IPyroObject> selObjs = mediator.getSelectionModel().getSelected(IPyroObject.class);
            Task tsk = new SelectReferencingObjTask(mediator, selObjs);
            // The task is run directly instead of through the TaskManager, so this selection
            // change is not recorded as a step there.
            tsk.run();
        }
    }

    private static class SelectByBIMTypeAction extends AModelObjAction
    {
        private static final long serialVersionUID = 1L;

        public SelectByBIMTypeAction()
        {
            super( Intl.intl("Select By BIM Type")
                 , Intl.intl("Select All Visible Objects With the Same BIM Type")
                 );
        }

        @Override
        public void updateEnabled()
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            setEnabled(!pyMod.getSelectionModel().flatten(IModelObj.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // The selection is copied into a new list, so the task holds a snapshot independent of
            // the live selection collection.
            Collection<IPyroObject> selObjs = new ArrayList<>(pyMod.getSelectionModel().getSelected(IPyroObject.class));
                    
            Task task = new SelectByBIMTypeTask(pyMod, selObjs);
            pyMod.getTaskManager().exec(task, Intl.intl("Select by BIM Type"));
        }
    }

    private static class SelectByColorAction extends AModelObjAction
    {
        private static final long serialVersionUID = 3466837901925077037L;

        public SelectByColorAction()
        {
            super( Intl.intl("Select by Color")
                 , Intl.intl("Select All Visible Objects with the Same Color")
                 , AFDSObject.class
                 );
        }

        @Override
        public void updateEnabled()
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // The enabled test looks at flattened FDSObjects, but the task receives only directly
            // selected AFDSObjects.
            setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            PyroMod mediator = EltaBex.getApp().getMediator();
            Collection<AFDSObject> selObjs = mediator.getSelectionModel().getSelected(AFDSObject.class);
                    
            Task tsk = new SelectByColorTask(mediator, selObjs);
            mediator.getTaskManager().exec(tsk,Intl.intl("Select by Color"));
        }
    }

    /**
     * New objects go under the selection's common parent when that parent lies within the
     * obstruction tree; otherwise they go to the obstruction root. Example: with a hole inside
     * group G selected, a new object lands in G; with a surface selected, it lands at the root.
     */
    protected static ModelComposite getModelInsertLoc()
    {
        PyroMod mediator = EltaBex.getApp().getMediator();
        Collection<IPyroObject> sel = mediator.getSelectionModel().getSelected(IPyroObject.class);
        if ( ! sel.isEmpty() )
        {
            IPyroObject parent = Hierarchy.getCommonParent(sel);
            if ( Hierarchy.isDescendent(mediator.getObstructions(),parent) )
            {
                return (ModelComposite)parent;
            }
        }
        return mediator.getObstructions();
    }

    private static class AAddPartCloudAction extends AddModelObjAction<PartCloud>
    {
        private static final long serialVersionUID = 1125160956409643531L;

        public AAddPartCloudAction( String title, Icon icon, Supplier<IGeom> geomSupplier )
        {
            super( title + "..."
                 , title
                 , icon
                 , (mod) -> { IGeom defGeom = geomSupplier.get();
                              // Every cloud, including particle locations, starts with the
                              // translated name Particle Cloud, and the Supplier provides its
                              // geometry.
                              return new PartCloud(Intl.intl("Particle Cloud"), getDefaultParticle(mod), defGeom);
                            }
                 );
        }

        /**
         * Prefers the particle stored under ParticleList.WATER, then the first particle in the
         * list. With an empty list it returns null, and the cloud is constructed with null.
         */
        private static Particle getDefaultParticle(PyroMod mod)
        {
            ParticleList parts = mod.getPartList();
            Particle defPart = parts.get(ParticleList.WATER);
            if ( defPart == null && ! parts.flatten().isEmpty() )
            {
                defPart = parts.flatten().iterator().next();
            }
            return defPart;
        }
    }

    private static class AddInitRegionAction extends AddModelObjAction<InitRegion>
    {
        private static final long serialVersionUID = -8850048267472473386L;

        public AddInitRegionAction()
        {
            super( Intl.intl("New Init Region")+"..."
                 , Intl.intl("New Init Region")
                 , PyroGuiUtil.createNewObjIcon("init16.png")
                 , (mod) ->  {
                              AABoxGeom defGeom =
                                new AABoxGeom( new Point3d(0, 0, 0), new Point3d(1, 1, 1) );
                              return new InitRegion(Intl.intl("Init Region"), defGeom);
                            }
                 );
        }
    }

    private static class AddHvacNodeAction extends AddModelObjAction<HvacNode>
    {
        private static final long serialVersionUID = -4893294826997045376L;

        public AddHvacNodeAction()
        {
            super( Intl.intl("New HVAC Node...")
                 , Intl.intl("New HVAC Node")
                 , PyroGuiUtil.createNewObjIcon("hvac_node16.png")
                 , (mod) ->  {
                              // HVAC nodes and ducts take a unique name from the model's name
                              // generator for their type.
                              return new HvacNode( mod.getNames(HvacNode.class).generateName()
                                                 );
                            }
                 );
        }
    }

    private static class AddHvacDuctAction extends AddModelObjAction<HvacDuct>
    {
        private static final long serialVersionUID = 3024479750424912479L;

        public AddHvacDuctAction()
        {
            super( Intl.intl("New HVAC Duct...")
                 , Intl.intl("New HVAC Duct")
                 , PyroGuiUtil.createNewObjIcon("hvac_duct16.png")
                 , (mod) ->  {
                              return new HvacDuct( mod.getNames(HvacDuct.class).generateName()
                                                 );
                            }
                 );
        }
    }

    /**
     * Generic new-object action. The factory builds a fresh, unattached object on every
     * invocation, and the ModelObjectDialog in ADD mode edits it. saveValues runs only on OK;
     * after a cancel nothing refers to the object.
     */
    private static class AddModelObjAction<T extends IModelObj> extends guiAction
    {
        private static final long serialVersionUID = -620358460530122662L;
        private final Function<PyroMod,T> d_factory;

        /**
         * This overload resolves the icon name through PyroGuiUtil.createNewObjIcon.
         */
        public AddModelObjAction( String title, String desc, String pyroIcon, Function<PyroMod,T> factory )
        {
            this( title, desc, PyroGuiUtil.createNewObjIcon(pyroIcon), factory );
        }

        public AddModelObjAction( String title, String desc, Icon icon, Function<PyroMod,T> factory )
        {
            super( title, icon );
            putValue(Action.SHORT_DESCRIPTION, desc);
            d_factory = factory;
        }

        @Override
        public void actionPerformed(@SuppressWarnings("unused") ActionEvent e )
        {
            EltaBex app = EltaBex.getApp();
            // The insertion location is taken from the selection at the moment the dialog opens.
            Collection<T>  objs = Collections.singleton(d_factory.apply(app.getMediator()));
            ModelObjectDialog    dlg  = new ModelObjectDialog ( app.getActiveFrame()
                                                              , app.getMediator()
                                                              , objs
                                                              , getModelInsertLoc()
                                                              , ModelObjectDialog.ADD
                                                              );
            if ( dlg.doModal() == guiDialog.OK )
            {
                dlg.saveValues(objs);
            }
        }
    }

    private static class RasterizeObjectsAction extends guiAction
    {
        private static final long serialVersionUID = 8380453107532657945L;
        private static final ImageIcon ICON = null;

        public RasterizeObjectsAction()
        {
            super(Intl.intl("Convert to Blocks")+"...", ICON);
        }

        @Override
        public void updateEnabled()
        {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed( @SuppressWarnings("unused")ActionEvent e )
        {
            PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
            // Rasterizing needs at least one grid. With none, an error is shown and no dialog
            // opens.
            if ( pyMod.getGridManager().flatten().isEmpty() )
            {
                EltaBex.getApp().error(new guiSimpleError(Intl.intl("There are currently no grids to rasterize the selected objects against.")));
                return;
            }
            RasterizationPropsDlg dlg = new RasterizationPropsDlg();
            // The dialog starts from the model's stored rasterization options. The edited options
            // are handed to RasterizeTask and are not written back here.
            dlg.load(pyMod.getRasterizations().getRastOptions());
            if ( dlg.doModal() != guiDialog.OK )
            {
                return;
            }
            RasterizationOptions props = dlg.save();
            // Objects are read from the selection again after the dialog closes.
            Collection<FDSObject> objs = pyMod.getSelectionModel().flatten(FDSObject.class);
            Task tsk = new RasterizeTask(pyMod, objs, props);
            pyMod.getTaskManager().exec(tsk, Intl.intl("Convert to Blocks"));
        }
    }

    /**
     * Toggles write protection. When the model is protected, a confirmation dialog, which checks
     * the password if one was set, precedes removal; otherwise the user may add protection with an
     * optional password.
     */
    private static class ProtectAction extends guiAction
    {
        private static final long serialVersionUID = -7803068167094385248L;
        public static final ImageIcon ICON = null;

        public ProtectAction()
        {
            super(Intl.intl("Write Protection..."), ICON);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Prevent changes to the model."));
        }

        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            EltaBex app = EltaBex.getApp();
            PyroMod mod = app.getMediator();
            if ( mod.isWriteProtected() )
            {
                boolean checkPassword = WriteProtect.isPasswordProtected(mod);
                WriteProtect.RemoveProtectionDlg dlg = new WriteProtect.RemoveProtectionDlg(app.getMainFrame(), checkPassword);
                if ( dlg.doModal() == guiDialog.OK )
                {
                    WriteProtect.removeProtection(mod);
                    // The change is announced with PyroMod.EVT_CHANGED directly, not through a
                    // task, so it is not recorded in the TaskManager history.
                    mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
                }
            }
            else
            {
                WriteProtect.AddProtectionDlg dlg = new WriteProtect.AddProtectionDlg(app.getMainFrame());
                if ( dlg.doModal() == guiDialog.OK )
                {
                    // A null password adds protection without a password.
                    String strPass = null;
                    if(dlg.getPasswordProtection())
                    {
                        strPass = dlg.getPassword();
                    }
                    WriteProtect.addProtection(mod, strPass);
                    mod.getEvents().changed(mod, PyroMod.EVT_CHANGED);
                }
            }
        }
    }

    private static class CrashAction extends guiAction
    {

        private static final long serialVersionUID = 1519871291030549471L;

        public CrashAction()
        {
            super("x_x", e -> {throw new RuntimeException();});
        }
        
    }

    private static class UndoAction extends guiAction
    {

        private static final long serialVersionUID = -2894482227587354644L;
        public static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Undo16.gif");
        
        public UndoAction()
        {
            super(Intl.intl("Undo"), ICON);
            putValue(Action.ACCELERATOR_KEY, Accelerators.UNDO);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Undo"));
        }
        
        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            mediator.getTaskManager().undo();
        }
        
        /**
         * Both the enabled flag and the visible label follow the TaskManager: the label and
         * tooltip become describeUndo's text.
         */
        public void update( TaskManager mgr )
        {
            setEnabled(mgr.canUndo());
            String desc = mgr.describeUndo();
            setName(desc);
            putValue(Action.SHORT_DESCRIPTION, desc);
        }
    }

    private static class RedoAction extends guiAction
    {
        private static final long serialVersionUID = -6347326337464097037L;
        private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Redo16.gif");
            
        public RedoAction()
        {
            super(Intl.intl("Redo"), ICON);
            putValue(Action.ACCELERATOR_KEY, Accelerators.REDO);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Redo"));
        }
        
        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            mediator.getTaskManager().redo();
        }
        
        /**
         * Mirrors UndoAction.update, using canRedo and describeRedo.
         */
        public void update( TaskManager mgr )
        {
            setEnabled(mgr.canRedo());
            String desc = mgr.describeRedo();
            setName(desc);
            putValue(Action.SHORT_DESCRIPTION, desc);
        }
    }

    private static class CopyAction extends guiAction
    {
        private static final long serialVersionUID = -7907213396355322043L;
        private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Copy16.gif");
        public CopyAction()
        {
            super(Intl.intl("Copy"), ICON);
            putValue(Action.ACCELERATOR_KEY, Accelerators.COPY);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Copy"));
        }

        @Override
        public void actionPerformed( @SuppressWarnings("unused") ActionEvent e )
        {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            // Copies the selection to the system clipboard using the EltaBex data flavor, the same
            // flavor a paste must request.
            doCopy( mediator
                  , Toolkit.getDefaultToolkit().getSystemClipboard()
                  , PYRO_DATA_FLAVOR
                  );
        }
    }

	/** guiAction that copies the selection to the clipboard as FDS records. */
	private static class CopyFDSRecordsAction extends guiAction {
		private static final long serialVersionUID = -827474727532744310L;
		private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Copy16.gif");
		
		/** Create a new guiAction. */
		@SuppressWarnings("unused")
		public CopyFDSRecordsAction() {
			super(intl("Copy FDS Records"), ICON);
			this.putValue(SHORT_DESCRIPTION, intl("Copy FDS Records"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Requests only the FDS text flavor, so the clipboard receives the rendered records
			// and no EltaBex object data.
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			doCopy(mediator, Toolkit.getDefaultToolkit().getSystemClipboard(), FDS_DATA_FLAVOR);
		}		
	}

	/** Puts the selected data in the mediator into the clipboard. Copies the data in the supplied 
	 * <code>copyFlavors</code>. */
	public static void doCopy(PyroMod srcContainer, Clipboard c, DataFlavor ...copyFlavors) {
		// Logs at INFO level, then shows the wait cursor while copying.
		LOGGER.info("Copying...");
		Application.getApp().beginWaitCursor();
		// Only directly selected objects are passed; copyObjects may add bridge objects to them.
		Collection<IPyroObject> sel = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
		try {
			ObjectSelection os = copyObjects(srcContainer, sel, true, copyFlavors);
			// The ObjectSelection is also passed as the clipboard owner. setContents throws
			// IllegalStateException when the clipboard is unavailable, and copyObjects declares
			// IOException; each leads to its own error dialog.
			c.setContents(os, os);
		}
		catch(IllegalStateException e) {
			PyroGuiUtil.showError(Application.getApp(), intl("Clipboard Unavailable"), intl("The clipboard is unavailable."), e);
		} catch (IOException e) {
			PyroGuiUtil.showError(Application.getApp(), intl("Cannot Copy Objects"), intl("Cannot copy selected objects."), e);
		}
		Application.getApp().endWaitCursor();
	}

	/** Returns the set of data flavors that are exported by the Copy action. */
	public static Set<DataFlavor> getSupportedCopyFlavors() {
		// Both flavors go into an identity set; PYRO_DATA_FLAVOR and the shared string flavor are
		// distinct objects, so the set holds two entries.
		DataFlavor[] flavors = { PYRO_DATA_FLAVOR, FDS_DATA_FLAVOR };
		return new IdentityHashSet<>(Arrays.asList(flavors));
	}

	/** Returns the set of data flavors that this application handles on the Paste action. */
	public static Set<DataFlavor> getSupportedPasteFlavors() {
		// Paste accepts exactly the copy flavors, and updatePasteAction checks the clipboard
		// against this set.
		return getSupportedCopyFlavors();
	}

	/** Converts the selected objects into a form that can be put in the clipboard. Copies the data in the supplied 
	 * <code>copyFlavors</code>. */
	public static ObjectSelection copyObjects(PyroMod container, Collection<? extends IPyroObject> objectsToCopy, 
			boolean includeBridgeObjs, DataFlavor ...flavors) throws IOException {
		// Sometimes we may want bridge objects to follow their linked objects when they are
		// copied (e.g. for cut and copy). In this case, we implicitly add the objects
		// so they can be pasted
		if(includeBridgeObjs) {
			// reuse the collection as a lookup set if it already is one
			Set<? extends IPyroObject> copySet = null;
			if(objectsToCopy instanceof Set) copySet = (Set<? extends IPyroObject>)objectsToCopy;
			
			boolean modified = false;
			// Reused for each bridge and cleared first, so one bridge's objects never leak into
			// the next test.
			List<IPyroObject> bridgedObjs = new ArrayList<>();
			for(IBridgeObj bridge : container.getBridges().flatten()) {
				bridgedObjs.clear();
				bridge.getBridgedObjects(bridgedObjs); // get bridged objects
				if(bridgedObjs.isEmpty()) continue;	
				
				// a leak to the outer zone does not require the outer zone to be copied
				if(bridge instanceof Leak) {
					bridgedObjs.remove(container.getZoneMgr().getOuter());
				}

				// if the objects being copied contain all of the bridged objects, add implicitly
				if(copySet == null) copySet = new IdentityHashSet<>(objectsToCopy);
				// A bridge is added only when every object it bridges is in the copy set or inside
				// a composite of it. Example: a bridge between zones A and B is copied along when
				// both zones are copied.
				if(Hierarchy.flattenComposites(copySet).containsAll(bridgedObjs)) {
					// The caller's collection is copied once, on the first added bridge, so the
					// argument itself is never modified. The lookup set is not updated, so a
					// bridge can never qualify because of another added bridge.
					if(!modified) objectsToCopy = new ArrayList<>(objectsToCopy);
					modified = true;
					((List<IPyroObject>)objectsToCopy).add(bridge);
				}
			}
		}
		
		// prepare a pyro data record
		PyroDataContainer pyroRenData = null;
		if(theUtil.contains(PYRO_DATA_FLAVOR, flavors)) {
			// serialCopy is given a Serializable collection; any other collection type is first
			// copied into an ArrayList.
			if(!(objectsToCopy instanceof Serializable)) {
				objectsToCopy = new ArrayList<IPyroObject>(objectsToCopy);
			}
			Collection<? extends IPyroObject> copy = (Collection<? extends IPyroObject>)theUtil.serialCopy(objectsToCopy);
			pyroRenData = new PyroDataContainer(copy);
		}
		
		// prepare an FDS data record
		String fdsRenData = null;
		if(theUtil.contains(FDS_DATA_FLAVOR, flavors)) {
			// FDS text is rendered from the flattened objects with the app's FDS render
			// properties.
			Collection<IPyroObject> fdsObjectsToCopy = Hierarchy.flatten(objectsToCopy, IPyroObject.class);
			FDSRenderer writer = FDS.newRenderer(container, EltaBex.getApp().getFDSRenderProps(), 
					FDSRenderer.RENDER_ORIGIN.DEFAULT);
			// The raster grid supplier ignores its argument and always returns the enabled grids
			// of the source container.
			writer.getProps().setRasterGridSupplier(objs -> { 
				return theUtil.filter(container.getGridManager().flatten(), new EnabledFilter());
			});
			FDSStringRenderer rend = new FDSStringRenderer(writer.getProps());
			writer.renderObjects(rend, fdsObjectsToCopy, Collections.emptyMap()); 
			fdsRenData = rend.toString();
		}

		// A field stays null when its flavor was not requested. Cut requests only the EltaBex
		// flavor, so it puts no FDS text on the clipboard.
		return new ObjectSelection(pyroRenData, fdsRenData, PYRO_DATA_FLAVOR);
	}

	/** guiAction that cuts the selected objects to the clipboard. */
	private static class CutAction extends guiAction {
		private static final long serialVersionUID = -6546742384472571267L;
		private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Cut16.gif");

		/** Create a new guiAction. */
		public CutAction() {
			super(intl("Cut"), ICON);
			this.putValue(ACCELERATOR_KEY, Accelerators.CUT);
			this.putValue(SHORT_DESCRIPTION, intl("Cut"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Actions.doCut(mediator, Toolkit.getDefaultToolkit().getSystemClipboard());
		}			
	}

	/** Puts the selected objects into a clipboard and deletes them. 
	 * @param srcContainer PyroMod register
	 * @param c Clipboard to load with cut data*/
	public static void doCut(PyroMod srcContainer, Clipboard c) {
		// The wait cursor covers both steps, so it stays visible through any delete prompts.
		Application.getApp().beginWaitCursor();
		// Only the EltaBex flavor is copied. Copying happens before the delete, so the clipboard
		// keeps the objects even if the delete is refused or cancelled.
		Actions.doCopy(srcContainer, c, PYRO_DATA_FLAVOR);
		Actions.doDelete(srcContainer);
		Application.getApp().endWaitCursor();
	}

	/** List of the preferred default actions for the system. */
	private static final List<guiAction> DEFAULT_ACTIONS = Arrays.asList(
			SET_ACTIVE_VIEW_ACTION, CONTEXT_SHOW_VIEW_CAMERA, EDIT_SELECTED_NODE_ACTION );

	/**
	 * Bit flags are combined with | and checked with test(options, flag). For example, 1|2 = 3
	 * selects the inserted objects and also lets explicitly pasted objects be replaced by
	 * equivalent existing ones.
	 */
	public static final int PASTEOPT_SELECT_INSERTED_OBJS = 1;

	/**
	 * Sets explicitKeepExisting in taskInsertObjects, so explicitly pasted objects may be
	 * substituted by equivalent existing objects.
	 */
	public static final int PASTEOPT_INSERT_ALL_AS_IMPLICIT = 2;

	/**
	 * Clears implicitKeepExisting, so dependencies pulled in by the paste are never substituted by
	 * equivalent existing objects.
	 */
	public static final int PASTEOPT_INSERT_ALL_AS_EXPLICIT = 4;

	/** Get the default action for this domain (if any). */
	public static guiAction getDefaultAction(PyroMod domain) {
		// Priority follows DEFAULT_ACTIONS: setting the active view, then showing the viewpoint,
		// then opening properties. Returns the first action that is currently enabled, or null
		// when none is.
		for(guiAction action : DEFAULT_ACTIONS) {
			if(action.isEnabled()) return action;
		}
		return null;
	}

	/** Edit the selected nodes in the tree. */
	private static class EditSelectedNodeAction extends guiAction {
		/**
		 * Opens the properties dialog that fits the selection, by way of editSelectedNode.
		 */
		private static final long serialVersionUID = -564450018016717491L;
		private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Edit16.gif");
	
		/** Create a new guiAction. */
		public EditSelectedNodeAction() {
			super(intl("Properties")+"...", ICON);
			this.putValue(SHORT_DESCRIPTION, intl("Properties"));
		}

		/** Construct a set of types that cannot be edited. */
		private static final Set<Class> NONEDIT_TYPES = Sets.fromArrayHS(new Class[] {
				CameraState.class, DeviceManager.class, View.class, ViewList.class});
		/** Construct a set of types that can always be edited. */
		private static final Set<Class> EDIT_TYPES = Sets.fromArrayHS(new Class[0]);
		/** Cache for results of {@link #EDIT_FUNC}. */
		private static final Map<Class,Boolean> EDIT_CACHE = new HashMap<>();
		/** Initialize the cache on class load. */
		static {
			for(Class type : NONEDIT_TYPES) EDIT_CACHE.put(type, false);
			for(Class type : EDIT_TYPES) EDIT_CACHE.put(type, true);
		}
		/** Calculates, for a given type, whether or not it can be edited. */
		private static final Function<Class, Boolean> EDIT_FUNC = cls -> {
			// only model objects can be edited
			if(!(IPyroObject.class.isAssignableFrom(cls))) return false;
			// do we have a rule for this type or one of its supertypes?
			Boolean result = theUtil.findObjectForClass(EDIT_CACHE, cls);
			// types without a rule can be edited
			return (result == null) ? true : result;
		};
		/** Predicate that returns true if the given object can be opened using the {@link Actions#editSelectedNode()} action. */
		private static Predicate<Object> EDIT_FILTER = obj -> { 
			// look up the cached result for the object's type
			return EDIT_CACHE.computeIfAbsent(obj.getClass(), EDIT_FUNC);
		};

		/**
		 * Enabled only when every selected object passes EDIT_FILTER and all of them share one
		 * category root. Example: two objects in the same category enable it; objects from two
		 * categories, or any selected View, disable it. An empty selection leaves it disabled.
		 */
		public void updateEnabled(PyroMod mediator) {
			EltaBexSelectionModel sm = mediator.getSelectionModel();

			// select a suitable category 
			IPyroObject editCategory = null;
			// EDIT_FILTER caches one answer per concrete class, so repeated updates over large
			// selections do no repeated type lookups.
			for(Object o : sm.getSelection()) { 
				if(!EDIT_FILTER.test(o)) {
					// only one can be open at a time, so set null so we don't consider it
					editCategory = null;
					break;
				}
				// The cast holds because EDIT_FUNC rejects anything that is not an IPyroObject.
				IPyroObject category = Hierarchy.getCategoryRoot((IPyroObject)o);
				if(editCategory == null) editCategory = category;
				else if(category != editCategory) {
					// only one can be open at a time, so set null so we don't consider it
					editCategory = null;
					break;
				}
			}
			// enable 
			EDIT_SELECTED_NODE_ACTION.setEnabled(editCategory != null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Actions.editSelectedNode();
		}
	}

	/** Returns the number of counts that are non-zero. */
	private static int countNonZero(int ...counts) {
		// Counts only positive entries. For example, (3, 0, 1) gives 2.
		int num = 0;
		for(int count : counts) {
			if(count > 0) num++;
		}
		return num;
	}

	/** Edit the selected nodes of the tree. */
	public static void editSelectedNode() {
		// Dispatches to exactly one editor based on the kinds of object selected, and does nothing
		// when the selection mixes kinds or contains none of them.
		PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
		EltaBexSelectionModel selModel = pyMod.getSelectionModel();
		
		// Model objects and model composites are counted together as a single kind.
		Collection<IPyroObject> selModelObjs = 
				selModel.getSelected(IPyroObject.class, IModelObj.class, ModelComposite.class);
		int selGrids = selModel.getNum(Grid.class), selGridList = selModel.getNum(GridList.class);
		int selZones = selModel.getNum(Zone.class), selZoneMgr = selModel.getNum(ZoneMgr.class);
		int selSurf = selModel.getNum(Surface.class), selSurfMgr = selModel.getNum(SurfaceManager.class);
		int selExSpecs = selModel.getNum(ExSpec.class), selExSpecList = selModel.getNum(ExSpecList.class);
		int selParticles = selModel.getNum(Particle.class), selParticleList = selModel.getNum(ParticleList.class);
		int selReacs = selModel.getNum(Reaction.class), selReacList = selModel.getNum(ReactionList.class);
		int selMatls = selModel.getNum(Material.class), selMatlMgr = selModel.getNum(MaterialManager.class);
		int selDevices = selModel.getNum(IDevice.class);
		int selCtrls = selModel.getNum(ControlBridge.class), selCtrlMgr = selModel.getNum(ControlMgr.class);
		int selStatMgr = selModel.getNum(StatisticMgr.class);
		int selStats = selModel.getNum(IMeasurementStat.class);
		int selSlcfMgr = selModel.getNum(SliceList.class);
		int selSlcf = selModel.getNum(PlanarSlice.class);
		int selSlcf3dMgr = selModel.getNum(Slice3dList.class);
		int selSlcf3d = selModel.getNum(VolumeSlice.class);
		int selHvacMgr = selModel.getNum(HvacList.class);
		int selHvac = selModel.getNum(IHvacObject.class);
		int selSectionBoxes = selModel.getNum(SectionBox.class);
		int selModelCheckMgr = selModel.getNum(ModelCheckManager.class);
		int selModelChecks = selModel.getNum(ModelCheck.class);
		
		// only one type at a time may be edited
		int selectedGroups = countNonZero(selModelObjs.size(), selGrids, selGridList, selZones, selZoneMgr, 
				selSurf, selSurfMgr, selExSpecs, selExSpecList, selParticles, selParticleList, selReacs, selReacList, 
				selMatls, selMatlMgr, selDevices, selCtrls, selCtrlMgr, selStatMgr, selStats, selSlcfMgr, selSlcf,
				selSlcf3dMgr, selSlcf3d, selHvac, selHvacMgr,  
				selSectionBoxes, selModelCheckMgr, selModelChecks);
		// Exactly one kind may be present. Two grids give 1 and open the mesh manager on the first
		// grid; a grid plus a surface give 2 and nothing opens.
		if(selectedGroups != 1) return;
		
		// Individual items pass their first selected instance; manager nodes pass null or an empty
		// collection. Devices open only when exactly one device is selected.
		if(selGrids > 0) doEditGrids(selModel.getSelected(Grid.class).iterator().next());
		else if(selGridList > 0) doEditGrids(null);
		else if(selZones > 0) editZones(selModel.getSelected(Zone.class).iterator().next());
		else if(selZoneMgr > 0) editZones(null);
		else if(selSurf > 0) editSurfaces(selModel.getSelected(Surface.class).iterator().next());
		else if(selSurfMgr > 0) editSurfaces(null);
		else if(selExSpecs > 0) editSpecies(selModel.getSelected(ExSpec.class).iterator().next());
		else if(selExSpecList > 0) editSpecies(null);
		else if(selParticles > 0) editParticles(selModel.getSelected(Particle.class).iterator().next());
		else if(selParticleList > 0) editParticles(null);
		else if(selMatls > 0) editMaterials(selModel.getSelected(Material.class).iterator().next());
		else if(selMatlMgr > 0) editMaterials(null);
		else if(selReacs > 0) doEditReactions(selModel.getSelected(Reaction.class).iterator().next());
		else if(selReacList > 0) doEditReactions(null);
		else if(selDevices == 1) editDevice(selModel.getSelected(IDevice.class).iterator().next(), 0);
		else if(selCtrlMgr > 0) editControls(null);
		else if(selCtrls > 0) editControls(selModel.getSelected(ControlBridge.class).iterator().next());
		else if(selStatMgr > 0) editStats(Collections.emptyList());
		else if(selStats > 0) editStats(selModel.getSelected(IMeasurementStat.class));
		else if(selSlcfMgr > 0) editSlices(Collections.emptyList());
		else if(selSlcf > 0) editSlices(selModel.getSelected(PlanarSlice.class));
		else if(selSlcf3dMgr > 0) edit3DSlices(Collections.emptyList());
		else if(selSlcf3d > 0) edit3DSlices(selModel.getSelected(VolumeSlice.class));
		else if(selHvacMgr > 0) editHvac(Collections.emptyList());
		else if(selHvac > 0) editHvac(selModel.getSelected(IHvacObject.class));
		else if(selSectionBoxes > 0) editSectionBoxes(selModel.getSelected(SectionBox.class));
		else if(selModelCheckMgr > 0) editModelChecks(null);
		else if(selModelChecks > 0) editModelChecks(selModel.getSelected(ModelCheck.class).iterator().next());
		else if(!selModelObjs.isEmpty()) {
			// get parent
			IPyroObject parent = selModelObjs.iterator().next().getParent();
			// The dialog's parent is the first object's parent when that is a ModelComposite,
			// otherwise the obstruction root.
			if(!(parent instanceof ModelComposite)) parent = pyMod.getObstructions();
			
			// open edit dialog
			List<IPyroObject> selObjs = new ArrayList<>(selModelObjs);
			ModelObjectDialog dlg = new ModelObjectDialog(Application.getApp().getMainFrame(), pyMod, selObjs, (ModelComposite)parent, ModelObjectDialog.EDIT);
			// The dialog is given a list copy, and on OK the values are saved back to the original
			// selection collection.
			if(dlg.doModal() == guiDialog.OK) dlg.saveValues(selModelObjs);
		}
	}

	/** {@link guiAction} class to show the global FDS simulation properties dialog. */
	private static class EditSimulationPropertiesAction extends guiAction {
		private static final long serialVersionUID = -7243756585802759467L;
		private static final ImageIcon ICON = null;

		/** Creates a new action. */
		public EditSimulationPropertiesAction() {
			super(intl("Simulation Parameters")+"...", ICON);
			this.putValue(SHORT_DESCRIPTION, intl("Simulation Parameters"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Actions.editSimulationProperties();
		}
	}

	/** Shows the global FDS simulation properties dialog. */
	public static void editSimulationProperties() { 
		// The dialog is constructed without the model; on OK a SimulationTask built from the
		// dialog is executed through the TaskManager.
		SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(Application.getApp().getMainFrame());
		if(dlg.doModal() == guiDialog.OK) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Task tsk = new SimulationTask(mediator, dlg);
			mediator.getTaskManager().exec(tsk, intl("Edit Sim Params"));
		}
	}

	private static class ViewFDSCloudJobsAction extends guiAction {
		private static final long		serialVersionUID		= -7543756586812759467L;
		private static final ImageIcon	ICON					= null;

		public ViewFDSCloudJobsAction() {
			super(Intl.intl("View FDS Cloud Jobs..."), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("View FDS Cloud Jobs"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Resolved before the work is submitted, so the worker's error dialogs use the frame
			// that was active when the action ran.
			JFrame frame = Application.getApp().getActiveFrame();
			final TaskProgress progress = new TaskProgress();
			final guiProgressMonitor progressMonitor = new guiProgressMonitor(Application.getApp().getMainFrame(), Intl.intl("Fetching Cloud FDS Jobs..."), true, progress, 0, true);
			// The fetch runs on the common ForkJoinPool, and begin() is called on this thread
			// after submission. Every exit path of the worker calls progress.cancel().
			ForkJoinPool.commonPool().execute(() -> {
				try {
					progress.setMessage(Intl.intl("Verifying API Key..."));
					String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);

					// A missing API key preference ends the fetch with an error dialog before any
					// request is made.
					if (apiKey == null) {
						JOptionPane.showMessageDialog(frame, Intl.intl("Failed to get API Key."), Intl.intl("Error Loading API Key"), JOptionPane.ERROR_MESSAGE);
						progress.cancel();
						return;
					}

					progress.setMessage(Intl.intl("Fetching Cloud FDS Jobs..."));
					ArrayList<CloudFDSJobsDlg.CloudFDSJob> jobs = new ArrayList<CloudFDSJobsDlg.CloudFDSJob>();
					// Each entry is read as a JSON object with a string folder and numeric id and
					// status. json-simple represents integers as Long, hence the casts; a missing
					// or differently typed field ends in the catch block.
					JSONArray listData = CloudFDSUtil.getSimsList(CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA, apiKey);
					progress.setIndeterminate(false);
					progress.setProgress(0);
					progress.setMax(listData.size());

					for (int i = 0; i < listData.size(); i++) {
						JSONObject data = (JSONObject) listData.get(i);
						String folder = (String) data.get("folder");
						long id = (Long) data.get("id");
						long statusCode = (Long) data.get("status");
						CloudFDSUtil.FDS_FEA_STATUS status = CloudFDSUtil.getStatusFromCode(statusCode);
						jobs.add(new CloudFDSJobsDlg.CloudFDSJob(folder, id, status));
						// Progress is set to the index before moving on, so it reaches size minus
						// one, not size.
						progress.setProgress(i);
					}
					progress.cancel();

					guiDialog dlg = new CloudFDSJobsDlg(Application.getApp().getMainFrame(), jobs);
					// The dialog is constructed on the worker thread but shown through invokeLater
					// on the event thread.
					EventQueue.invokeLater(dlg::doModal);

				} catch (Exception ex) {
					JOptionPane.showMessageDialog(frame, Intl.intl("Failed to get Cloud FDS Jobs."), Intl.intl("Error Fetching Jobs"), JOptionPane.ERROR_MESSAGE);
					progress.cancel();
				}
			});
			progressMonitor.begin();
		}
	}

	private static class EditLibAction extends guiAction {
		private static final long	serialVersionUID	= -8900685277728987112L;

		public EditLibAction() {
			// createIcon(null) returns null, so this action has no icon.
			super(Intl.intl("Edit Libraries..."), createIcon(null));
			putValue(SHORT_DESCRIPTION, Intl.intl("Edit Libraries"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = EltaBex.getApp();
			guiDialog dlg = new FDSLibraryDlg(pySim.getMainFrame(), null);
			dlg.doModal();
		}

	}

	/**
	 * Export objsToExport to the specified file.
	 * 
	 * @param parentComp
	 *            The parent component for the file dialog.
	 * @param defaultFile
	 *            The path to use in the file dialog, may be null
	 * @param container
	 *            The eltabex container
	 * @param objsToExport
	 *            The objects to export
	 * @param parentPathPref
	 *            The eltabex preference used to remember the last accessed path (for use in the
	 *            file dialog). Will be used only if non-null.
	 * 
	 * @return The path of the file that was written. Null if no file was written.
	 */
	public static File exportToFile(Component parentComp, File defaultFile, PyroMod container, Collection<? extends IPyroObject> objsToExport, String parentPathPref) {

		EltaBex pySim = EltaBex.getApp();

		// The user picks the file first. A cancelled chooser or a failed file creation returns
		// null before anything is rendered.
		File selectedFile = getValidLibraryFileFromUser(parentComp, defaultFile, parentPathPref);

		if (selectedFile == null) { return null; }

		// The last-directory preference is recorded before rendering, so it is kept even if
		// writing then fails.
		if (parentPathPref != null) {
			EltaBex.getApp().setLastDir(parentPathPref, selectedFile);
		}

		pySim.beginWaitCursor();

		try {
			FDSRenderer writer = FDS.newRenderer(container, EltaBex.getApp().getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);
			writer.renderFile(selectedFile, objsToExport);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parentComp, Intl.intl("The library file could not be written."), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
			// On a write failure the wait cursor is ended before returning null; on success it is
			// ended after rendering.
			pySim.endWaitCursor();
			return null;
		}

		pySim.endWaitCursor();

		return selectedFile;
	}

	private static File getValidLibraryFileFromUser(Component parentComp, File defaultFile, String parentPathPref) {
		// Suggests untitled.fds when there is no default file. A default named database3.data or
		// database4.data keeps its directory but gets the untitled.fds name; any other default is
		// offered as is.
		if (defaultFile == null) {
			defaultFile = new File("untitled.fds");
		}
		else {
			if (defaultFile.getName().equals("database3.data") || defaultFile.getName().equals("database4.data")) {
				defaultFile = new File(defaultFile.getParent(), "untitled.fds");
			}
		}

		guiJFXFileChooser chooser = new guiJFXFileChooser(defaultFile.getName(), defaultFile.getAbsolutePath(), null, false, false, false, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_FDS6_DATABASE });
		File f = chooser.showSaveDialog();
		if (f == null) { return null; }

		// A chosen file that does not exist yet is created empty. A creation failure shows the
		// write error and returns null.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				JOptionPane.showMessageDialog(parentComp, Intl.intl("The library file could not be written."), Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		return f;
	}

	public static boolean isObjectInUse(PyroMod pyroMod, final Collection<IPyroObject> objs, DepSnapshot deps) {
		// Passing null makes the method take a fresh dependency snapshot from the model.
		if (deps == null) {
			deps = pyroMod.getDependencies();
		}

		Set<IPyroObject> total = new IdentityHashSet<IPyroObject>();
		Predicate<Object> filter = new Predicate<Object>() {
			@Override
			public boolean test(Object o) {
				// Only enabled IDirectDependent objects outside objs count as users. Example:
				// disabling A while an enabled dependent B stays untouched returns true; disabling
				// A and B together returns false.
				if (o instanceof IPyroObject) { return ((IPyroObject) o).isEnabled() && !objs.contains(o)
						&& o instanceof IDirectDependent; }
				return false;
			}
		};

		for (IPyroObject obj : objs) {
			deps.findAllDependents(filter, obj, total);
		}

		return !total.isEmpty();
	}

	private static class ChangeEnabledNodeAction extends guiAction {

		private static final long			serialVersionUID					= -5664988163492864743L;
		/**
		 * Target state for plain enable or disable. It also drops selected objects that are
		 * already in that state.
		 */
		private boolean						d_enabled;
		/**
		 * Selects the per-scenario chooser instead of a direct change, and keeps every object in
		 * the selection whatever its current state.
		 */
		private boolean						d_perScenario;

		private static final String			IN_USE_DLG_TITLE					= Intl.intl("Error: In Use");

		public ChangeEnabledNodeAction(String actionName, boolean enabled, boolean perScenario) {
			super(actionName);
			d_enabled = enabled;
			d_perScenario = perScenario;
		}

		public ChangeEnabledNodeAction(String actionName, boolean enabled) {
			this(actionName, enabled, false);
		}

		/**
		 * Flattens the selection to objects that pass Hierarchy.CompositeFilter and are not
		 * reactions. Outside per-scenario mode, objects already in the target state are dropped.
		 */
		protected Collection<IPyroObject> getSelection() {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			Predicate<IPyroObject> nonComposite = new Hierarchy.CompositeFilter<IPyroObject>();

			// Reactions are fixed in state with respect to enabled states of scenarios.
			Predicate<IPyroObject> nonReactionEnabled = new Predicate<IPyroObject>() {
				@Override
				public boolean test(IPyroObject o) {
					return !(o instanceof Reaction) && (o.isEnabled() != d_enabled || d_perScenario);
				}
			};

			Predicate<IPyroObject> filter = nonComposite.and(nonReactionEnabled);

			return mediator.getSelectionModel().flatten(IPyroObject.class, filter);
		}

		/**
		 * Plain actions need at least one object to change. The per-scenario action also needs
		 * more than one scenario, so with one scenario it stays disabled even when objects are
		 * selected.
		 */
		public void updateState(PyroMod pyroMod) {
			Collection<IPyroObject> selObjs = getSelection();
			boolean hasMultiScenarios = pyroMod.getScenarios().getMembers().size() > 1;
			boolean hasObjs = !selObjs.isEmpty();

			if (!d_perScenario) {
				setEnabled(hasObjs);
			}
			else {
				setEnabled(hasObjs && hasMultiScenarios);
			}

		}

		private void enable(PyroMod pyroMod, Collection<IPyroObject> selObjs) {
			// if there are disabled dependencies, ask the user if they also want to
			// enable the dependencies of these objects. If not selection is simply
			// enabled, otherwise the depedendencies will be enabled as well.
			DepSnapshot dp = new DepSnapshot();
			for (IPyroObject obj : selObjs) {
				dp.takeSnapshot(obj);
			}

			// removeMappings is given the selection itself before the depended-on set is read.
			dp.removeMappings(selObjs);

			Set<IPyroObject> allDepOns = dp.getAllDependedOn();
			Predicate<IPyroObject> filter = o -> !o.isEnabled();
			// Only dependencies that are currently disabled lead to a question.
			Collection<IPyroObject> disabledDepOns = theUtil.filter(allDepOns, IPyroObject.class, filter);
			Collection<IPyroObject> enableObjs = new LinkedHashSet<IPyroObject>(selObjs);

			boolean goForEnable = disabledDepOns.isEmpty();

			if (!goForEnable) {
				String msg = String.format(Intl.intl("Enable %s additional object(s)?"), disabledDepOns.size());
				int choice = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(), msg, Intl.intl("Enable Dependencies"), JOptionPane.OK_CANCEL_OPTION);

				// For OK_CANCEL_OPTION, OK returns OK_OPTION, which equals YES_OPTION, so OK also
				// enables the dependencies. Any other answer leaves goForEnable false, and no task
				// runs.
				if (choice == JOptionPane.YES_OPTION) {
					goForEnable = true;
					enableObjs.addAll(disabledDepOns);
				}
			}

			if (goForEnable) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod, enableObjs, true);
				pyroMod.getTaskManager().exec(tsk, getName());
			}
		}

		/**
		 * Returns an empty string when the task ran, otherwise the in-use message. The message box
		 * is shown only outside per-scenario mode; per-scenario callers collect the text into a
		 * warning report.
		 */
		private String disable(PyroMod pyroMod, Collection<IPyroObject> selObjs) {

			String msg = "";

			// block disabling of object if it is in use by another object.
			Predicate<IPyroObject> filter = o -> o.isEnabled();
			// Only objects that are currently enabled are disabled.
			Collection<IPyroObject> disabledObjs = theUtil.filter(selObjs, filter);

			// The in-use test excludes the objects being disabled from the dependents it counts,
			// so disabling an object together with everything that uses it goes ahead.
			if (!isObjectInUse(pyroMod, theUtil.filter(disabledObjs, filter), null)) {
				Task tsk = new SetEnabledSomeObjsTask(pyroMod, disabledObjs, false);
				pyroMod.getTaskManager().exec(tsk, getName());

			}
			else {
				if (selObjs.size() <= 1) {
					msg = Intl.intl("The selected object is in use.");
				}
				else {
					msg = Intl.intl("One or more of the selected objects is in use.");
				}

				if (!d_perScenario) {
					JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), msg, IN_USE_DLG_TITLE, JOptionPane.ERROR_MESSAGE);
				}
			}

			return msg;
		}

		/**
		 * Lists every scenario with its generated CHID. After OK, the method activates each chosen
		 * scenario in turn, disables or enables the objects there, records their status, and
		 * finally reactivates the scenario that was active at the start.
		 */
		private void toggleObjectsPerScenario(EltaBex app, PyroMod pyroMod, Collection<IPyroObject> selObjs, ScenarioList scenarioList) {
			String fileName = app.getFilename();
			guiDialog scenarioChooser = new guiDialog(app.getMainFrame(), Intl.intl("Enable/Disable Object(s) per Scenario"), 9);
			Collection<Scenario> availableScenarios = scenarioList.flatten();
			MultiSelectTableWithSearch<Scenario> dataTable = new MultiSelectTableWithSearch<Scenario>(Intl.intl("Scenario (CHID)"), obj -> {
				String chid = FDSRenderer.generateChid(fileName, obj.getName());
				return String.format("%s (%s)", obj.getName(), chid);
			});
			// The second argument holds the scenarios where objsAreEnabled is true; the third
			// holds those where neither objsAreEnabled nor objsAreDisabled is true.
			dataTable.setObjs(availableScenarios, theUtil.filter(availableScenarios, s -> s.objsAreEnabled(selObjs)), theUtil.filter(availableScenarios, s -> !s.objsAreEnabled(selObjs) && !s
					.objsAreDisabled(selObjs)));

			Container dlgComp = scenarioChooser.getDialogPane();
			dlgComp.setLayout(new MigLayout("fill, insets 0", "", "[]6[grow]"));
			dlgComp.add(new guiLabel(Intl.intl("Select/Deselect Scenarios to Enable/Disable the Object(s) for:")), "wrap");
			dlgComp.add(dataTable.getEditor(), "grow");
			scenarioChooser.setResizable(true);

			if (scenarioChooser.doModal() != guiDialog.OK) { return; }

			// Scenarios the table reports as neither selected nor deselected are left untouched.
			Collection<Scenario> scenariosToEnable = theUtil.filter(availableScenarios, s1 -> dataTable.isSelected(s1));
			Collection<Scenario> scenariosToDisable = theUtil.filter(availableScenarios, s1 -> dataTable.isDeselected(s1));

			Scenario initScenario = scenarioList.getActive();

			WarningReport warningReport = new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), WarningReport.SORT_NONE);

			// disable in the chosen scenarios first, collecting "in use" warnings.
			for (Scenario s : scenariosToDisable) {
				// Disabling happens scenario by scenario with that scenario active, so in-use
				// checks and the resulting state apply within that scenario.
				scenarioList.setActive(s);
				String warningString = disable(pyroMod, selObjs);

				if (!warningString.isEmpty()) {
					warningReport.addWarning(new Warning(String.format("%s: %s", s.getName(), Intl.intl(warningString)), Intl.intl("Objects were not disabled.")));
				}

				// recordStatus runs after each change, even when disabling was refused in that
				// scenario.
				s.recordStatus(selObjs);
			}

			// The original scenario is reactivated between the disable loop and the enable loop,
			// and again at the end.
			scenarioList.setActive(initScenario);

			// then enable in the chosen scenarios, one at a time.
			for (Scenario s : scenariosToEnable) {
				scenarioList.setActive(s);
				enable(pyroMod, selObjs);
				s.recordStatus(selObjs);
			}

			if (!warningReport.isEmpty()) {
				WarningDlg warnDlg = new WarningDlg(EltaBex.getApp().getActiveFrame(), IN_USE_DLG_TITLE, Intl.intl("Could not disable objects in selection for some scenarios."),
						warningReport);
				warnDlg.doModal();
			}

			scenarioList.setActive(initScenario);
		}

		/**
		 * Uses the selection model to enable or disable the selected item(s)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod mediator = app.getMediator();

			// Model updates are paused around the whole operation, including any dialogs, and
			// resumed at the end.
			mediator.pauseUpdates();

			ScenarioList scenarioList = mediator.getScenarios();
			Collection<IPyroObject> selObjs = getSelection();

			if (d_perScenario) {
				toggleObjectsPerScenario(app, mediator, selObjs, scenarioList);
			}
			else if (d_enabled) {
				enable(mediator, selObjs);
			}
			else {
				disable(mediator, selObjs);
			}

			mediator.resumeUpdates();

		}
	};

	private static class HideNodeAction extends guiAction {
		private static final long	serialVersionUID	= -121363112383909202L;

		public HideNodeAction() {
			super(Intl.intl("Hide"));
			putValue(ACCELERATOR_KEY, Accelerators.HIDE);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();

			// Hides every geometry source in the flattened selection; ShowNodeAction runs the same
			// task with true.
			Task tsk = new ShowSomeGeomTask(mediator, mediator.getSelectionModel().flatten(IPyroGeomSrc.class), false);
			mediator.getTaskManager().exec(tsk, getName());
		}
	}

	private static class HideUnselectedNodeAction extends guiAction {
		private static final long	serialVersionUID	= 2847617481608042700L;

		public HideUnselectedNodeAction() {
			super(Intl.intl("Filter"));
			putValue(ACCELERATOR_KEY, Accelerators.FILTER);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();

			// FilterGeomTask receives the flattened selected geometry; the action is labelled
			// Filter and has its own accelerator.
			Task tsk = new FilterGeomTask(mediator, mediator.getSelectionModel().flatten(IPyroGeomSrc.class));
			mediator.getTaskManager().exec(tsk, getName());
		}
	}

	/**
	 * Returns a PyroDataContainer from the EltaBex flavor when it is present and from the current
	 * version. Otherwise it parses clipboard text as FDS records into a temporary model. Returns
	 * null, after an error dialog or a beep, when neither works.
	 */
	public static PyroDataContainer getClipboardObjects(Transferable contents, PyroMod destMod) {
		PyroDataContainer data = null;

		try {
			// The EltaBex flavor is tried first; an UnsupportedFlavorException falls through to
			// treating the clipboard as FDS text.
			data = (PyroDataContainer) contents.getTransferData(PYRO_DATA_FLAVOR);

			// block paste if between dissimilar versions of eltabex.
			try { // any failure here is treated as a version mismatch.
				if (!data.isCurrentVersion()) {
					data = null;
					JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Cannot paste between dissimilar versions of EltaBex."), Intl.intl("Paste Error"), JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e) {
				// Any failure while checking the version is treated like a mismatch: the data is
				// dropped and the same warning appears.
				data = null;
				JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(), Intl.intl("Cannot paste between dissimilar versions of EltaBex."), Intl.intl("Paste Error"), JOptionPane.WARNING_MESSAGE);
			}
		} catch (IOException ioe) {
			Application.getApp().error(new guiExceptionError(ioe));
		} catch (UnsupportedFlavorException udfe) {
			// Not EltaBex data, so try parsing the clipboard as FDS text.
			try {
				String clipboardText = (String) contents.getTransferData(FDS_DATA_FLAVOR);
				// parse the records into a temporary model.
				PyroMod emptyTempMod = new PyroMod();
				// Parser version 6 is requested. Parsed objects land in the empty temporary model,
				// and destMod is passed to parseBuffer as well.
				FDSParser file = FDS.newParser(6);
				// Records the parser does not turn into objects stay in the temporary model as
				// unprocessed text. pasteObjects later hands them to InsertAdditionalRecordsTask.
				FDSParseResult result = file.parseBuffer(clipboardText, emptyTempMod, destMod);

				// The data is accepted when objects were extracted or when showWarnings(false)
				// returns true; otherwise the text yields nothing and only a beep sounds.
				if (result.warningReport.showWarnings(false) || !result.extractedObjs.isEmpty()) {
					String unprocessed = emptyTempMod.getUnprocessedRecords();
					data = new PyroDataContainer(result.extractedObjs, unprocessed);
				}
				else {
					Toolkit.getDefaultToolkit().beep();
				}
			} catch (IOException ioe) {
				Application.getApp().error(new guiExceptionError(ioe));
			} catch (UnsupportedFlavorException udfe2) {
				// Clipboard content that is neither flavor just beeps.
				Toolkit.getDefaultToolkit().beep();
			} catch (FDSParseException rfe) {
				Application.getApp().error(new guiExceptionError(rfe));
			}
		}

		return data;
	}

	private static class PasteAction extends guiAction {
		private static final long		serialVersionUID	= -8752980443667274078L;
		final static private ImageIcon	ICON		= createIcon("thunderheadeng/gui/graphics/Paste16.gif");

		public PasteAction() {
			super(Intl.intl("Paste"), ICON);
			putValue(ACCELERATOR_KEY, Accelerators.PASTE);
			putValue(SHORT_DESCRIPTION, Intl.intl("Paste"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			PyroMod mediator = EltaBex.getApp().getMediator();

			Application.getApp().beginWaitCursor();
			try {
				// UIPasteCallback takes its preferred paste locations from the selection at this
				// moment. Cancelling any prompt raises CancellationException, which abandons the
				// paste before anything executes.
				doPaste(mediator, clip, new UIPasteCallback(mediator));
			} catch (CancellationException e1) {
				// paste was canceled.
			} finally {
				Application.getApp().endWaitCursor();
			}
		}

	};

    public static void doTransfer(PyroMod srcDomain, PyroMod destDomain, Collection<? extends IPyroObject> objs)
            throws IOException {
        try {
            // Pastes with the same prompting callback as the Paste action; the destination's
            // selection sets the preferred locations.
            IPasteCallback callback = new UIPasteCallback(destDomain);
            //ensure that objs implements interface Serializable
            if (!(objs instanceof Serializable)) {
                // serialCopy is given a Serializable collection; other collection types are first
                // copied into an ArrayList.
                objs = new ArrayList<>(objs);
            }

            Collection<? extends IPyroObject> copiedObjs = (Collection<? extends IPyroObject>) theUtil.serialCopy(objs);
            // No unprocessed FDS text accompanies a transfer, so an empty string is passed.
            pasteObjects(destDomain, copiedObjs, "", callback);
        } catch (CancellationException e) {

        }
    }

    public static void doPaste(PyroMod destContainer, java.awt.datatransfer.Clipboard clipboard, IPasteCallback pasteCallback) {
        try {
            // getContents is called with the app as requestor. A null result from
            // getClipboardObjects means there is nothing to paste.
            PyroDataContainer data = getClipboardObjects(clipboard.getContents(EltaBex.getApp()), destContainer);
            if (data != null) {
                pasteObjects(destContainer, data.getObjects(), data.getUnprocessedRecords(), pasteCallback);
            }
        } catch (CancellationException e) {
            return;
        } catch (IllegalStateException e) {
            guiUtil.showError(EltaBex.getApp(), Intl.intl("Clipboard Unavailable."), Intl.intl("The clipboard is unavailable."), e);
        }
    }

    public static void pasteObjects(PyroMod destContainer, Collection<? extends IPyroObject> pasteObjs, String unprocessedRecords,
                                    IPasteCallback pasteCallback) {
        // Always selects the inserted objects and uses the default substitution rules.
        Task paste = taskPasteObjects(destContainer, pasteObjs, unprocessedRecords, PASTEOPT_SELECT_INSERTED_OBJS, pasteCallback).task;
        boolean resetCamera = destContainer.getAllGeom().isEmpty();
        // The exec option is 2 when the destination has no geometry before the paste and 0
        // otherwise. The check runs before the paste task executes.
        int options = resetCamera ? 2 : 0;
        destContainer.getTaskManager().exec(paste, Intl.intl("Paste"), options);
    }

    public static PasteInfo taskPasteObjects(final PyroMod destContainer, Collection<? extends IPyroObject> pasteObjs,
                                             String unprocessedRecords, int options,
                                             IPasteCallback pasteCallback) {
        // Object insertion comes first, and any unprocessed FDS records are appended after it in
        // the same CompositeTask.
        PasteInfo insertTask = taskInsertObjects(destContainer, pasteObjs, pasteCallback, options);
        CompositeTask paste = new CompositeTask(destContainer);
        paste.addTask(insertTask.task);
        // The per-object decisions from taskInsertObjects are passed through unchanged.
        paste.addTask(new InsertAdditionalRecordsTask(destContainer, unprocessedRecords));
        return new PasteInfo(paste, insertTask.commands);
    }

    public static class PasteInfo {
        public final Task task;
        /**
         * One entry per planned object, in planning order, telling callers which objects were
         * overwritten, renamed or substituted.
         */
        public final Map<IPyroObject, PasteCommand> commands;

        public PasteInfo(Task task, Map<IPyroObject, PasteCommand> commands) {
            this.task = task;
            this.commands = commands;
        }
    }

    /**
     * True only if every bit of option is set in options. For example, test(5, 4) is true and
     * test(5, 2) is false.
     */
    private static boolean test(int options, int option) {
        return ((options & option) == option);
    }

    /**
     * Plans a paste in two passes: first the explicit objects, then every object they depend on
     * according to a DepSnapshot. Each gets a PasteCommand; then pasted reactions are offered for
     * activation and all commands become tasks. With PASTEOPT_SELECT_INSERTED_OBJS, everything is
     * wrapped in a SelectTask.
     */
    public static PasteInfo taskInsertObjects(PyroMod mod, Collection<? extends IPyroObject> pasteObjs,
                                              IPasteCallback pasteCallback, int options) {
        // An empty paste returns the shared EmptyTask and an empty map, so callers need no special
        // case.
        if (pasteObjs.isEmpty()) {
            return new PasteInfo(EmptyTask.INSTANCE, Collections.EMPTY_MAP);
        }

        DepSnapshot ds = new DepSnapshot();

        for (IPyroObject obj : pasteObjs) {
            ds.takeSnapshot(obj);
        }

        // Everything the pasted objects depend on, whether or not it was pasted explicitly.
        Set<IPyroObject> implicitInserts = ds.getAllDependedOn();

        Map<IPyroObject, PasteCommand> pasteCommands = new LinkedIdentityHashMap();
        // By default explicitly pasted objects are never substituted by equivalent existing ones,
        // while implicit dependencies may be; the two option flags reverse these defaults.
        boolean explicitKeepExisting = test(options, PASTEOPT_INSERT_ALL_AS_IMPLICIT);
        boolean implicitKeepExisting = !test(options, PASTEOPT_INSERT_ALL_AS_EXPLICIT);
        // Shared by both passes. An object already placed by the explicit pass is skipped by the
        // implicit pass and keeps its first location and command.
        Map<Object, Object> pasteLocations = new IdentityHashMap(pasteObjs.size());
        queueInsertTasks(mod, pasteObjs, pasteLocations, explicitKeepExisting, pasteCallback, pasteCommands);
        queueInsertTasks(mod, implicitInserts, pasteLocations, implicitKeepExisting, pasteCallback, pasteCommands);
        // Runs after both passes so the callback sees every reaction decision. It may prompt and
        // throw CancellationException, which aborts the paste before any task is built.
        PasteReactionCommand pasteCommandReac = queueSetReactionTask(mod, pasteCommands, pasteCallback);


        Task task = convertInsertCommandsToTask(ds, mod, pasteCommands);
        Task reacTask = convertReactionSelectionToTask(pasteCommandReac, mod);
        CompositeTask<PyroMod> taskQueue = new CompositeTask(mod);
        taskQueue.addTask(task);
        taskQueue.addTask(reacTask);
        if (test(options, PASTEOPT_SELECT_INSERTED_OBJS)) {
            Deque<IPyroObject> objsNoSubs = new ArrayDeque<>();
            for (Map.Entry<IPyroObject, PasteCommand> entry : pasteCommands.entrySet()) {
                // Substituted objects are never inserted, so they are left out of the selection.
                if (entry.getValue().command != PasteCommand.SUBSTITUTE) {
                    objsNoSubs.add(entry.getKey());
                }
            }
            SelectTask wrapper = new SelectTask(mod, objsNoSubs);
            wrapper.addTask(taskQueue);
            task = wrapper;
        }
        return new PasteInfo(task, pasteCommands);
    }

    /**
     * First rewires references. For each depended-on object that will be substituted, every
     * dependent recorded in the pasted snapshot gets a replacement task pointing at the existing
     * object. Then OVERWRITE commands become paste tasks at once and RENAME commands are appended
     * last. Example: a pasted object using surface S, with an equivalent S' already present, ends
     * up referencing S', and S is not inserted.
     */
    private static Task convertInsertCommandsToTask(DepSnapshot ds, PyroMod mod, Map<IPyroObject, PasteCommand> pasteCommands) {
        CompositeTask<PyroMod> insertQueue = new CompositeTask(mod);
        for (IPyroObject dependedOn : ds.getAllDependedOn()) {
            PasteCommand dependedOnPasteCommand = pasteCommands.get(dependedOn);
            if (dependedOnPasteCommand == null || dependedOnPasteCommand.command != PasteCommand.SUBSTITUTE) {
                continue;
            }

            for (Dependency dep : ds.getDependents(dependedOn)) {
                insertQueue.addTask(DepUtil.getReplacementTask(ds, dep.source, dependedOn, (IPyroObject) dependedOnPasteCommand.param));
            }
        }
        // The model's dependency snapshot is taken once, while planning, and shared by every paste
        // task built here.
        DepSnapshot insertDeps = mod.getDependencies();
        List<Task> renameTasks = new ArrayList<>();
        for (Map.Entry<IPyroObject, PasteCommand> entry : pasteCommands.entrySet()) {
            final IPyroObject obj = entry.getKey();
            final PasteCommand pc = entry.getValue();
            switch (pc.command) {
                case PasteCommand.OVERWRITE: {
                    TVEntryPoint ep = TVEntryPoints.ep(pc.pasteLoc);
                    IPyroObject repl = (IPyroObject) pc.param;
                    insertQueue.addTask(ep.paste(mod, pc.pasteLoc, obj, repl, TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING, insertDeps));
                    break;
                }
                case PasteCommand.RENAME: {
                    TVEntryPoint ep = TVEntryPoints.ep(pc.pasteLoc);
                    IPyroObject repl = (IPyroObject) pc.param;
                    renameTasks.add(ep.paste(mod, pc.pasteLoc, obj, repl, TVEntryPoint.ConflictResolution.RENAME_NEW, insertDeps));
                    break;
                }
                case PasteCommand.SUBSTITUTE:
                    break;
            }
        }
        //renaming pastes are queued after all other inserts
        for (Task renameTask : renameTasks) {
            insertQueue.addTask(renameTask);
        }

        // Order inside the queue: reference replacements, then overwriting inserts, then renaming
        // inserts.
        return insertQueue;
    }

    /**
     * Builds the task from the callback's chosen list of active reactions.
     */
    private static Task convertReactionSelectionToTask(PasteReactionCommand c, PyroMod mod) {
        return mod.getReactions().taskSetActiveReactions(c.newActives);
    }

    /**
     * Walks the pasted objects depth first. Top-level objects (parent null) get a location from
     * the callback; children of a pasted group use that group. Each group is replaced in the
     * output by clone(false), and its original members are visited under the clone. Nulls,
     * already-placed objects and objects without a location are skipped.
     */
    private static void getPasteLocs(PyroMod pasteMod, Object parent, Collection<?> children,
                                     IPasteCallback pasteCallback,
                                     Map<Object, Object> pasteLocations,
                                     List<Object> pasteObjs) {
        Object pasteLoc;
        for (Object child : children) {
            if (child == null) {
                continue;
            }
            if (pasteLocations.containsKey(child)) {
                continue;
            }
            if ((pasteLoc = parent) == null) {
                pasteLoc = pasteCallback.getPasteLocation(pasteMod, child);
                if (pasteLoc == null) {
                    // An object with no location is reported on standard error and left out of the
                    // paste.
                    System.err.println("Nowhere to paste " + child.getClass());
                    continue;
                }
            }

            if (child instanceof Composite) {
                Composite group = (Composite) child;
                Collection<?> newChildren = group.getMembers();
                // The clone, not the original group, is what gets inserted and what its members
                // are placed into.
                child = group.clone(false);
                pasteObjs.add(child);
                getPasteLocs(pasteMod, (Composite) child, newChildren, pasteCallback, pasteLocations, pasteObjs);
            } else {
                pasteObjs.add(child);
            }
            // Keyed by the clone for groups and by the object itself otherwise.
            pasteLocations.put(child, pasteLoc);
        }
    }

    private static void queueInsertTasks(PyroMod insertDomain, Collection<? extends Object> objects, Map<Object, Object> pasteLocations, boolean keepExistingIfEqual, IPasteCallback pasteCallback, Map<IPyroObject, PasteCommand> pasteCommands) {

        List<Object> pasteObjs = new ArrayList<>(objects.size());
        // Produces the flat, depth-first list with a location for each object, then plans each one
        // with the single-object overload.
        getPasteLocs(insertDomain, null, objects, pasteCallback, pasteLocations, pasteObjs);
        for (Object o : pasteObjs) {
            queueInsertTasks(insertDomain, pasteLocations.get(o), o, keepExistingIfEqual, pasteCallback, pasteCommands);
        }
    }

    public static class PasteReactionCommand {
        public final List<Reaction> prevActives;
        public final List<Reaction> newActives;

        public PasteReactionCommand(List<Reaction> prevActives, List<Reaction> newActives) {
            this.prevActives = prevActives;
            this.newActives = newActives;
        }
    }

    /**
     * OVERWRITE inserts the object (param is the conflicting existing object, or null when there
     * is none). SUBSTITUTE skips insertion and redirects references to param. RENAME inserts with
     * the RENAME_NEW resolution after all other inserts. pasteLoc is where the object goes.
     */
    public static class PasteCommand {
        public static final int OVERWRITE = 0;
        public static final int SUBSTITUTE = 1;
        public static final int RENAME = 2;
        public final int command;
        public final Object pasteLoc;
        public final Object param;

        public PasteCommand(int command, Object pasteLoc, Object param) {
            this.command = command;
            this.pasteLoc = pasteLoc;
            this.param = param;
        }
    }

    /**
     * Chooses one object's command from its conflict in the destination category. No conflict
     * gives OVERWRITE with null. An equivalent existing object gives SUBSTITUTE when
     * keepExistingIfEqual holds. Otherwise the object is renamed if allowed, merged into the root
     * if possible, or the callback decides between keeping and replacing.
     */
    private static void queueInsertTasks(PyroMod insertDomain, Object pasteLoc, Object object, boolean keepExistingIfEqual, IPasteCallback pasteCallback, Map<IPyroObject, PasteCommand> pasteCommands) {
        assert object instanceof IPyroObject;

        IPyroObject o = (IPyroObject) object;
        TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(o);

        Object root = ep.getCategoryRoot(insertDomain, o);
        // A missing category root is only logged. When no TVEntryPoint is found for the root,
        // there is no conflict lookup and the object is planned as a plain insert.
        if (root == null) {
            System.err.println("No category root for " + o.getClass());
        }
        TVEntryPoint rootEP = TVEntryPoints.ep(root);
        IPyroObject existing = rootEP != null ? (IPyroObject) rootEP.getConflict(insertDomain, root, o) : null;
        if (existing == null) {
            pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, null));
        } else {
            if (keepExistingIfEqual && rootEP.isEquivalent(insertDomain, root, existing, o)) {
                // An existing decision for the same object is kept; substitution never overrides
                // it.
                if (!pasteCommands.containsKey(o)) {
                    pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
                }
            } else {
                // With substitution off, a conflicting dependent singleton is left out of the plan
                // entirely and is not inserted.
                if (!keepExistingIfEqual && ep.isDependentSingleton(insertDomain, o)) {
                    return;
                }
                if (ep.canRename(insertDomain, o)) {
                    // A dependent singleton is treated as an ExSpec and renamed only if its fuel
                    // reaction is already in the plan. This relies on that reaction having been
                    // planned earlier in the same paste.
                    if (ep.isDependentSingleton(insertDomain, o)) {
                        ExSpec spec = (ExSpec) o;
                        Reaction r = spec.getReactionForFuel();
                        if (!pasteCommands.containsKey(r)) {
                            return;
                        }
                    }
                    pasteCommands.put(o, new PasteCommand(PasteCommand.RENAME, pasteLoc, existing));
                } else {
                    if (ep.canMerge(insertDomain, o)) {
                        // A merged object is planned as OVERWRITE under the merged object's key
                        // instead of the pasted one. A null merge result falls through to asking
                        // the callback.
                        IPyroObject mergedObj = ep.mergeToRoot(insertDomain, o);
                        if (mergedObj != null) {
                            pasteCommands.put(mergedObj, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
                            return;
                        }
                    }
                    // The callback may throw CancellationException, which aborts all remaining
                    // planning.
                    PasteOverwrite replace = pasteCallback.getReplaceModelObject(existing, o);
                    switch (replace) {
                        case KEEP_EXISTING: {
                            pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
                            break;
                        }
                        case REPLACE_EXISTING: {
                            pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
                            break;
                        }
                    }
                }
            }
        }
    }

    private static PasteReactionCommand queueSetReactionTask(PyroMod mod, Map<IPyroObject, PasteCommand> pasteCommands,
                                                             IPasteCallback callback) {
        // Only pasted reactions that will actually be inserted are passed on; substituted
        // reactions are left out.
        Map<Reaction, PasteCommand> filteredCommandList = pasteCommands.entrySet().stream()
                .filter(kvPair -> kvPair.getKey() instanceof Reaction)
                .filter(kvPair -> kvPair.getValue().command != PasteCommand.SUBSTITUTE)
                .collect(Collectors.toMap(kvPair -> (Reaction) kvPair.getKey(), kvPair -> kvPair.getValue()));
        // Read before any paste task runs, so this list and the flattened reactions describe the
        // model before the paste.
        List<Reaction> oldActives = mod.getReactions().getActiveReactions();
        List<Reaction> newActives = callback.getActiveReactions(mod.getReactions().flatten(), filteredCommandList, oldActives);

        return new PasteReactionCommand(oldActives, newActives);
    }

    public static enum PasteOverwrite {
        REPLACE_EXISTING, KEEP_EXISTING
    }

    /**
     * Hooks for the decisions a paste needs. Both prompting methods may throw
     * CancellationException to abandon the whole paste.
     */
    public static interface IPasteCallback {
        PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException;

        Object getPasteLocation(PyroMod pasteMod, Object pasteObj);

        List<Reaction> getActiveReactions(Collection<Reaction> oldReactions, Map<Reaction, PasteCommand> newReactions, List<Reaction> oldActives) throws CancellationException;
    }

    public static abstract class APasteCallback implements IPasteCallback {
        /**
         * Locations tried in order before falling back to the object's own choice.
         */
        private final Object[] d_preferredPasteLocs;

        public APasteCallback(Object... preferredPasteLocs) {
            d_preferredPasteLocs = preferredPasteLocs;
        }

        @Override
        public Object getPasteLocation(PyroMod pasteMod, Object pasteObj) {
            // The first preferred location whose TVEntryPoint accepts the object wins; if none
            // accepts it, the object's own TVEntryPoint chooses.
            for (Object preferredLoc : d_preferredPasteLocs) {
                if (TVEntryPoints.ep(preferredLoc).canPaste(pasteMod, preferredLoc, pasteObj)) {
                    return preferredLoc;
                }
            }
            return TVEntryPoints.ep(pasteObj).getPasteLocation(pasteMod, pasteObj);
        }
    }

    public static class UIPasteCallback extends APasteCallback {
        /**
         * Remembers a Yes to All or No to All answer, so later conflicts in the same paste are
         * answered without a prompt. Each paste creates a new callback, so the answer lasts for
         * one paste.
         */
        private PasteOverwrite d_replace = null;

        public UIPasteCallback(PyroMod domain) {
            super(getDefaultPasteLocs(domain));
        }

        /**
         * A single selected item is itself the preferred location. With several selected items,
         * their common IPyroObject parent is used when there is one; otherwise the array is empty.
         */
        private static Object[] getDefaultPasteLocs(PyroMod domain) {
            List<Object> pasteLocs = new ArrayList<>();
            Set<?> sel = domain.getSelectionModel().getSelection();
            if (sel.size() == 1) {
                pasteLocs.add(sel.iterator().next());
            } else {
                IPyroObject commonParent = Hierarchy.getCommonParent(theUtil.filter(sel, IPyroObject.class));
                if (commonParent != null) {
                    pasteLocs.add(commonParent);
                }
            }
            return theUtil.toArray(pasteLocs, Object.class);
        }

        @Override
        public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
            // The prompt names the pasted object, not the existing one.
            String description = Util.getName(pasteObj);
            String msg = String.format(Intl.intl("%s already exists in the model.\nWould you like to replace it?"), description);
            return getReplaceModelObject(modelObj, pasteObj, msg);
        }

        public PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj,
                                                    String msg) throws CancellationException {
            // Shows five buttons. Yes and No answer this conflict only; the To All variants also
            // set d_replace. Cancel or closing the dialog throws CancellationException.
            if (d_replace != null) {
                return d_replace;
            }

            final String YES = Intl.intl("Yes");
            final String YES_TO_ALL = Intl.intl("Yes to All");
            final String NO = Intl.intl("No");
            final String NO_TO_ALL = Intl.intl("No to All");
            final String CANCEL = Intl.intl("Cancel");
            final Object[] INSERT_OVERWRITE_OPTIONS = new String[]{YES, YES_TO_ALL, NO, NO_TO_ALL, CANCEL};
            JOptionPane optionPane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, INSERT_OVERWRITE_OPTIONS, YES);
            JDialog optionDlg = optionPane.createDialog(thunderheadeng.gui.Application.getApp().getActiveFrame(), Intl.intl("Object Exists"));
            optionDlg.setVisible(true);
            Object response = optionPane.getValue();
            PasteOverwrite overwrite;
            if (YES.equals(response)) {
                overwrite = PasteOverwrite.REPLACE_EXISTING;
            } else if (YES_TO_ALL.equals(response)) {
                overwrite = PasteOverwrite.REPLACE_EXISTING;
                d_replace = overwrite;
            } else if (NO.equals(response)) {
                overwrite = PasteOverwrite.KEEP_EXISTING;
            } else if (NO_TO_ALL.equals(response)) {
                overwrite = PasteOverwrite.KEEP_EXISTING;
                d_replace = overwrite;
            } else {
                throw new CancellationException();
            }
            return overwrite;
        }

        /**
         * Nothing pasted, or pasted reactions of mixed types, keeps a copy of the old actives.
         * Otherwise simple reactions go through a chooser dialog and complex ones through a
         * yes/no/cancel prompt; cancelling either throws CancellationException.
         */
        @Override
        public List<Reaction> getActiveReactions(Collection<Reaction> oldReactions,
                                                 Map<Reaction, PasteCommand> newReactions,
                                                 List<Reaction> oldActives) throws CancellationException {
            if (newReactions.size() == 0) {
                return new ArrayList<>(oldActives);
            }
            Set<Reaction.ReacType> types = newReactions.keySet().stream()
                    .map(r -> r.getReacType())
                    .collect(Collectors.toSet());
            if (types.size() != 1) {
                //User cannot make a reaction active if two different types present.
                return new ArrayList<>(oldActives);
            }
            // When the model had no reactions, one pasted reaction, or any number of complex ones,
            // become active without a prompt.
            if (oldReactions.size() == 0) {
                //no reactions in the original model: a single pasted reaction or pasted complex reactions become active by default
                if (newReactions.size() == 1) {
                    return new ArrayList<>(newReactions.keySet());
                } else if (types.size() == 1 && types.contains(Reaction.ReacType.COMPLEX)) {
                    return new ArrayList<>(newReactions.keySet());
                }
            }
            // Example: pasting two simple reactions into a model that has reactions opens
            // SetNewActiveSimpleReacDlg on the pasted ones, each labelled with the pasted-object
            // suffix.
            if (types.contains(Reaction.ReacType.SIMPLE)) {
                Function<Reaction, String> nameMapper = (Reaction reac) -> {
                    if (newReactions.containsKey(reac)) {
                        return String.format(Intl.intl("%s (Pasted Object)"), reac.getName());
                    } else {
                        return reac.getName();
                    }
                };
                SetNewActiveSimpleReacDlg dlg = new SetNewActiveSimpleReacDlg(new ArrayList<>(newReactions.keySet()),
                        nameMapper, oldActives);
                if (dlg.doModal() == guiDialog.OK) {
                    return dlg.getSelectedReacs();
                } else {
                    throw new CancellationException();
                }
            } else if (types.contains(Reaction.ReacType.COMPLEX)) {
                int sel = JOptionPane.showConfirmDialog(
                        EltaBex.getApp().getActiveFrame(),
                        Intl.intl("Would you like to set pasted complex reactions as 'Active'?"),
                        Intl.intl("Set Reactions Active"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (sel == JOptionPane.YES_OPTION) {
                    //Make everything into new actives
                    return new ArrayList<>(newReactions.keySet());
                } else if (sel == JOptionPane.NO_OPTION) {
                    //Keep the existing active reactions
                    return new ArrayList<>(oldActives);
                } else if (sel == JOptionPane.CANCEL_OPTION) {
                    //cancel paste
                    throw new CancellationException();
                }
            }
            // Reached when the complex prompt returns none of the three buttons, for example when
            // it is closed. The old list itself is returned, not a copy.
            return oldActives;
        }
    }

    public static class RemoveSelectedNodeAction extends guiAction {
        private static final long serialVersionUID = -5504045286867996285L;
        private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Delete16.gif");

        public RemoveSelectedNodeAction() {
            super(Intl.intl("Delete"), ICON);
            // Both Delete and Backspace trigger the action.
            this.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            this.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
            this.putValue(Action.SHORT_DESCRIPTION, Intl.intl("Delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = ((EltaBex) thunderheadeng.gui.Application.getApp()).getMediator();
            doDelete(mediator);
        }
    }

    public static void doDelete(PyroMod srcContainer) {
        // Prints a progress line to standard output before building the task.
        System.out.println("Deleting...");
        Set<IPyroObject> objs = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
        Task t = getDeleteTask(srcContainer, objs);
        // Null means nothing could be deleted or the user cancelled a prompt; nothing is executed
        // in that case.
        if (t == null) {
            return;
        }
        srcContainer.getTaskManager().exec(t, Intl.intl("Delete"));
    }

  /**
   * Marks undeletable objects and all of their ancestors.
   */
  private static void markNonDeletes(
   PyroMod domain, Collection<? extends IPyroObject> delObjs, Set<IPyroObject> nonDelObjs
  ) {
    // Mark all undeletable objects and their parents
    for(IPyroObject obj : Hierarchy.flatten(delObjs, IPyroObject.class)) {
      // Marking every ancestor stops collectDeletes from taking a whole parent, which would remove
      // the undeletable object along with it.
      if (!Util.canDelete(domain, obj)) {
        for(; obj != null; obj = obj.getParent()) { nonDelObjs.add(obj); }
      }
    }
  }

  /**
   * Adds all objects in a hierarchy that can be removed to a set.
   */
  private static void collectDeletes(
   IPyroObject delObj, Set<IPyroObject> nonDelObjs, Set<IPyroObject> deletes
  ) {
    if (nonDelObjs.contains(delObj)) {
      // Object itself can't be deleted, but one or more descendants might be
      // deletable
      for(IPyroObject child : delObj.getMembers()) {
        collectDeletes(child, nonDelObjs, deletes);
      }
    } else {
      // Descendants of a collected object are not visited. Example: for group G holding deletable
      // A and undeletable B, G is marked through B, so only A is collected and G and B remain.
      deletes.add(delObj);
    }
  }

  /**
   * Returns the tasks that replace references to the original object with
   * the replacement object in every object that depends on the original.
   */
  public static <E extends IPyroObject> Collection<Task> getReplaceTasks(
   PyroMod srcContainer, E original, E replacement
  ) {
	  Application.getApp().beginWaitCursor();
	  Collection<Task> tasks = new ArrayList<>();
	  DepSnapshot deps = srcContainer.getDependencies();
	  // Each dependent in the model's current snapshot supplies its own replacement task. The
	  // tasks are returned to the caller, not executed.
	  for(Dependency dep : deps.getDependents(original)) {
		  tasks.add(dep.source.taskReplaceDep(original, replacement));
	  }
	  Application.getApp().endWaitCursor();
	  return tasks;
  }

  /**
   * Returns the appropriate task to delete the collection of incoming objects.
   * Only the objects that can actually be deleted are passed to the composite
   * task.
   */
  public static Task getDeleteTask(PyroMod srcContainer, Collection<? extends IPyroObject> objs) {
    // An empty request returns null before the wait cursor is shown.
    if (objs.isEmpty()) { return null; }

    Application.getApp().beginWaitCursor();
    try {
      final Set<IPyroObject>
        nonDeletes = new IdentityHashSet(),
        toDelete = new LinkedIdentityHashSet();
  
      // Collect nodes in the hierarchies that are not deletable.  The hierarchy roots
      // are never deletable.
      nonDeletes.addAll(srcContainer.getMembers());
      // Top-level members of the model are added first, so every category root stays undeletable
      // even when selected, while its deletable members can still be removed.
      markNonDeletes(srcContainer, objs, nonDeletes);
      // Find deletable objects
      for(IPyroObject obj : objs) { collectDeletes(obj, nonDeletes, toDelete); }
  
      // Can't continue if nothing survives the filter
      assert !toDelete.contains(null):"Attempting to delete null object. See case 28897.";
      // When every selected object is undeletable, the user is told and null is returned.
      if (toDelete.isEmpty()) {
        JOptionPane.showMessageDialog(
         EltaBex.getApp().getActiveFrame(),
         Intl.intl("Cannot delete selected objects."),
         Intl.intl("Cannot Delete"),
         JOptionPane.ERROR_MESSAGE
        );
  
        return null;
      }

      // Dependencies are looked up for every object in the deleted subtrees, not only the selected
      // roots.
      final Set<IPyroObject> toFindDeps = new LinkedIdentityHashSet(
       Hierarchy.flatten(toDelete, IPyroObject.class)
      );
      DepSnapshot deps = null;
  
      // If any of the objects to find dependents for are referenceable, get
      // the dep listing
      for(IPyroObject obj : toFindDeps) {
        // The snapshot is taken only if some object may be referenced. With deps left null,
        // getReplacementsFor returns an empty map and no rewiring happens.
        if (TVEntryPoints.ep(obj).mayBeReferenced(srcContainer, obj)) {
          deps = srcContainer.getDependencies();
          break;
        }
      }
      // Add extra objects to delete if there is not a matching replacement link.
      final Set<IPyroObject> incidentalDeletes = new IdentityHashSet();
  
      // Check for object dependencies that need replacement
      final Map<IPyroObject, IPyroObject> replacements = getReplacementsFor(srcContainer, deps, toFindDeps, incidentalDeletes
      );
      CompositeTask result;
      // Null means the user cancelled a replacement prompt, or an object could not be freed from
      // its references.
      if (replacements == null) {
        return null;   // User canceled
      } else {
        // Set of things to actually delete
        final Set<IPyroObject> finalDeleteSet = new LinkedIdentityHashSet();
        // Incidental deletes found while resolving references are removed together with the
        // selection.
        finalDeleteSet.addAll(toDelete);
        finalDeleteSet.addAll(incidentalDeletes);
  
        // Update existing dependencies to remove deleted things
        result = new CompositeTask(srcContainer);
        for(Map.Entry<IPyroObject, IPyroObject> repl : replacements.entrySet()) {
          assert deps != null;
  
          Set<Dependency> dependents = deps.getDependents(repl.getKey());
          for(Dependency dep : dependents) {
            if (
              dep.source instanceof IPyroObject &&
              toFindDeps.contains((IPyroObject) dep.source)
            ) {
              // Object will be deleted - no need to do the replacement
              continue;
            }
            // Each surviving dependent gets a task that points its reference at the chosen
            // replacement, or at null.
            result.addTask(
             DepUtil.getReplacementTask(deps, dep.source, repl.getKey(), repl.getValue())
            );
          }
        }
  
        // Create delete task for the selected objects
        result.addTask(Tasks.delete(finalDeleteSet));
  
        return result;
      }
    } finally {
      // The cursor is restored in finally, so early returns and dialogs above still end the wait
      // cursor.
      EltaBex.getApp().endWaitCursor();
    }
  }

  /**
   * Sanity-checks the set of incoming objects and then gives the user a chance
   * to replace dependents on them.  Object/dependency maps are updated, and a
   * set of object/replacement pairs is returned used for generating delete
   * tasks later, or null if the user canceled.
   */
  public static Map<IPyroObject, IPyroObject> getReplacementsFor(
   PyroMod srcContainer, DepSnapshot deps, Set<IPyroObject> objects, Collection<IPyroObject> collectedIncidental
  ) {
    // With no objects or no snapshot there is nothing to rewire, so the map is empty rather than
    // null.
    if (objects.isEmpty() || deps == null) {
      return Collections.EMPTY_MAP;
    } else {
      // allDelObjs aliases the caller's set, so incidental deletes added below also appear in the
      // caller's toFindDeps.
      final Set<IPyroObject> allDelObjs = objects;
      final Map<IPyroObject, IPyroObject> replacements = new LinkedIdentityHashMap();

      Set<IPyroObject> incidentalDeletes;
      // Works in rounds. Each round handles the objects made incidental deletes in the previous
      // round, until a round adds none. Example: deleting A with no replacement also schedules a
      // deletable B that strongly depends on A; the next round checks what depends on B.
      do {
        incidentalDeletes = new LinkedIdentityHashSet();
        for(IPyroObject objToReplace : objects) {
          // Find objects that depend on the object to be deleted
          Set<Dependency> dependents = deps.getDependents(objToReplace);
          if (dependents.isEmpty()) { continue; }
          Collection<IDirectDependent> depObjs = dependents.stream().map(dep -> dep.source).collect(Collectors.toSet());

          // When every dependent is already being deleted, no replacement is needed.
          if (allDelObjs.containsAll(depObjs)) {
            // All objects depending on this are to be deleted too - no need to
            // prompt the user for replacement
            continue;
          }

          // Find alternative objects to refer to if some cannot be deleted
          IPyroObject root = Hierarchy.getCategoryRoot(objToReplace);
          assert root != null;
          // Candidates are the objects of the same category, minus those being deleted. null
          // stands for removing the reference and is dropped when any dependency is REQUIRED.
          Set<IPyroObject> availableReplacements = new LinkedIdentityHashSet(Hierarchy.flattenComposites(Arrays.asList(root)));
          
          // If it is a default surface option (Outline, Open, etc) then filter for only those
          if (root instanceof SurfaceManager && ((Surface) objToReplace).isValidDefault()) {
          	// A surface that is a valid default may only be replaced by one of the surface
          	// manager's default options.
          	availableReplacements = ((SurfaceManager) root).getDefaultSurfaceOptions(availableReplacements);
          }

          availableReplacements.add(null);
          availableReplacements.removeAll(objects);

          for(Dependency dep : dependents) {
            if (dep.link == DLink.REQUIRED) {
              // Object requires a replacement
              availableReplacements.remove(null);
            }

            // Some replacements may have objects of incompatible types - keep only
            // objects that are valid replacements for all dependents
            dep.source.removeInvalidReplacements(objToReplace, availableReplacements);
          }
          
          // No candidate is left, not even null, so the delete is refused with a message and the
          // whole operation is abandoned.
          if (availableReplacements.isEmpty()) {
            JOptionPane.showMessageDialog(
             EltaBex.getApp().getMainFrame(),
             String.format(Intl.intl("Cannot delete %s.  It is currently in use."), Util.getName(objToReplace)),
             Intl.intl("Delete Error"),
             JOptionPane.WARNING_MESSAGE
            );
            return null;   // No alternatives - can't replace deleted objects
          }

          // Replacement required - put up either the replacement selection dialog or
          // a warning confirmation
          String typeDesc = TVEntryPoints.ep(objToReplace).getCategoryName();
          IPyroObject replacement = null;
          // A single candidate is offered as a yes/no confirmation. When that candidate is null,
          // the message says the references will be removed.
          if (availableReplacements.size() == 1) {
            // Only one possible choice - offer replacment or deletion
            replacement = availableReplacements.iterator().next();
            String message =
             (replacement == null) ?
             String.format(
              Intl.intl("%s references will be removed.  Would you like to continue?"),
              Util.getName(objToReplace)
             ) :
             String.format(
              Intl.intl("References to %s will be replaced with %s.  Would you like to continue?"),
              Util.getName(objToReplace), Util.getName(replacement)
             );
            int choice = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(), message, String.format(Intl.intl("%s Replacement"), typeDesc),
             JOptionPane.YES_NO_OPTION
            );
            if (choice != JOptionPane.YES_OPTION) {
              return null;
            }
          } else {
            // Multiple possible replacements - use the selection dialog
            ReplaceDlg<IPyroObject> dlg = new ReplaceDlg<>(typeDesc, objToReplace, availableReplacements);
            if (dlg.doModal() != guiDialog.OK) { 
            	return null; 
            }

            replacement = dlg.getReplacer();
          }

          // Recorded before the cascade check; the map keeps its insertion order for the rewiring
          // tasks.
          replacements.put(objToReplace, replacement);
          // Only a null replacement cascades: strong dependents outside the delete set that can
          // themselves be deleted are scheduled too.
          if (replacement == null) {
            // Finally, look for dependencies without replacements
            for(Dependency dep : dependents) {
              // If no replacement is supplied then all strong dependents must be deleted as well
              if (
                dep.link == DLink.STRONG &&
                dep.source instanceof IPyroObject &&
                !objects.contains((IPyroObject)dep.source) &&
                Util.canDelete(srcContainer, dep.source)
              ) {
                // Strongly referenced, no replacement, not already scheduled for deletion: schedule for deletion
                incidentalDeletes.add((IPyroObject)dep.source);
              }
            }
          }
        }
        
        allDelObjs.addAll(incidentalDeletes);
        // The next round checks only the newly added incidental deletes.
        objects = incidentalDeletes;
        collectedIncidental.addAll(incidentalDeletes);
      } while (!objects.isEmpty());

      return replacements;
    }
  }

  private static class ShowAllNodesAction extends guiAction {
	  private static final long serialVersionUID = 7710554227825807626L;
	  
	  public ShowAllNodesAction() {
	    super(Intl.intl("Show All"));
	    putValue(ACCELERATOR_KEY, Accelerators.SHOW_ALL);
	  }
	
	  @Override
	  public void actionPerformed(ActionEvent e) {
	    PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
	    Task tsk = new ShowAllGeomTask(mediator);
	    mediator.getTaskManager().exec(tsk, getName());
	  }
	}

	private static class ShowNodeAction extends guiAction {
	  private static final long serialVersionUID = -5077749889862006752L;
	
	  public ShowNodeAction() {
	    super(Intl.intl("Show"));
	    putValue(ACCELERATOR_KEY, Accelerators.SHOW);
	  }
	
	  @Override
	  public void actionPerformed(ActionEvent e) {
	    PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
	    Task tsk = new ShowSomeGeomTask(mediator, mediator.getSelectionModel().flatten(IPyroGeomSrc.class), true);
	    mediator.getTaskManager().exec(tsk, getName());
	  }
	}

  private static class AddFloorFromGeomAction extends guiAction {
    private static final long serialVersionUID = 7757685971048096646L;
    private static final ImageIcon ICON = createIcon("eltabex/icons/managefloors16_2.gif");

    public AddFloorFromGeomAction() {
      super(Intl.intl("Add Floor to Fit Objects"), ICON);

      putValue(SHORT_DESCRIPTION, Intl.intl("Add Floor to Fit Objects"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
      Collection<IPyroGeomSrc> obsts = mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
      if (obsts.isEmpty()) { return; }
      // Invalid or infinite bounds add no floor.
      AABox bounds = eltabex.util.GeomUtil.getBounds(obsts);
      if (!bounds.isValid() || bounds.isInfinite()) { return; }

      // The floor's base is the minimum z of the selected geometry and its height is the z extent,
      // both in the geometry length unit. Example: objects spanning z 3 to 6 give a floor at 3
      // with height 3. The third argument is a zero length in metres.
      Floor newFloor = new Floor(mediator.getNames(Floor.class).generateName(),
       new UnitDouble(bounds.getMinZ(), Geometry.LU),
       new UnitDouble(0, SI.METER),
       new UnitDouble(bounds.getHeight(), Geometry.LU),
       null,
       Floor.DEFAULT_COLOR
      );

      CompositeTask task = new CompositeTask(mediator);
      // Added through a single AddTask wrapped in a CompositeTask, so the new floor is added as
      // one step.
      task.addTask(new AddTask(mediator.getFloorManager(), newFloor));

      mediator.getTaskManager().exec(task, Intl.intl("New Floor"));
    }
  }

  private static class OpenGridsAction extends guiAction {
    private static final long serialVersionUID = 1449682465607102043L;
    private static final ImageIcon ICON = createIcon("eltabex/icons/boundary16.gif");

    public OpenGridsAction() {
      super(Intl.intl("Open Mesh Boundaries"), ICON);
      
      putValue(SHORT_DESCRIPTION, Intl.intl("Create open boundary vents for the selected, enabled meshes"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = EltaBex.getApp().getMediator();

      // Only selected meshes that are enabled are considered.
      Collection<? extends Grid> grids = mediator.getSelectionModel().flatten(Grid.class, new EnabledFilter());
      if (grids.isEmpty()) { return; }

      Surface surf = mediator.getSurfaceMgr().get(PredefSurf.OPEN);
      // The assertion is backed by a check, so with assertions off a missing OPEN surface simply
      // does nothing.
      assert surf != null;
      if (surf == null) { return; }

      // Boundary information is computed over all enabled meshes of the model, while vents are
      // built only for the selected ones, trying every GridFace.
      Map<Grid, GridMergeUtil.BoundaryInfo> gridBoundaries = GridMergeUtil
       .mergeGrids(
        mediator.getGridManager().flatten(new EnabledFilter()),
        Collections.EMPTY_LIST
       )
       .faces;
      List<Pair<Grid, List<Vent>>> gridVents = GridUtil.constructVents(grids, gridBoundaries, surf, GridUtil.GridFace.values());
      if (gridVents.isEmpty()) { return; }

      List<Vent> newVents = new ArrayList<>();
      for(Pair<Grid, List<Vent>> pair : gridVents) { newVents.addAll(pair.v2); }

      // The new vents are selected by the same task that adds them.
      SelectTask st = new SelectTask(mediator, newVents);
      st.addTask(new AddGridBoundaryVentsTask(mediator, gridVents));

      mediator.getTaskManager().exec(st, Intl.intl("Add Vents"));
    }
  }

	private static void showBoundaryConditionsDialog() {
	  JFrame mainFrame = Application.getApp().getMainFrame();
	  PyroMod model = EltaBex.getApp().getMediator();
	  BoundariesDlg bndfDlg = new BoundariesDlg(mainFrame, model);
	  // The model changes only through the dialog's save task, which is executed on OK.
	  if (bndfDlg.doModal() == guiDialog.OK) {
	    model.getTaskManager().exec(bndfDlg.taskSaveValues(), Intl.intl("Edit Boundary Quantities"));
	  }
	}

	private static void showPlot3DDialog() {
	  JFrame mainFrame = Application.getApp().getMainFrame();
	  PyroMod model = EltaBex.getApp().getMediator();
	  // The Plot3D limit and the size preference keys are passed to the dialog, and the change is
	  // saved through its task on OK.
	  Plot3dDlg pl3DDialog = new Plot3dDlg(mainFrame, Intl.intl("Plot3D Data"), model.getPlot3d(), FDS7Const.MAX_NUM_PL3D,
	     PyroPrefs.LastPl3dDlgSizeX, PyroPrefs.LastPl3dDlgSizeY
	  );
	  if (pl3DDialog.doModal() == guiDialog.OK) {
	    model.getTaskManager().exec(pl3DDialog.taskSaveValues(), Intl.intl("Edit Plot3D Output"));
	  }
	}

	private static void showHVACOutputDialog() {
		JFrame mainFrame = Application.getApp().getMainFrame();
		PyroMod model = EltaBex.getApp().getMediator();
		// Reuses the Plot3D dialog size preference keys and the node and duct quantity limits.
		HvacOutputDlg hvacOutputDlg = new HvacOutputDlg(model, mainFrame, Intl.intl("HVAC Output"),
						model.getHvacNodeOutput(),
						model.getHvacDuctOutput(),
						HvacNodeOutput.MAX_QUANTITIES, HvacDuctOutput.MAX_QUANTITIES,
						PyroPrefs.LastPl3dDlgSizeX,
						PyroPrefs.LastPl3dDlgSizeY);
		if(hvacOutputDlg.doModal() == guiDialog.OK) {
			model.getTaskManager().exec(hvacOutputDlg.taskSaveValues(), Intl.intl("Edit HVAC Output"));
		}
	}

	private static void edit3DSlices(Collection<? extends VolumeSlice> slices) {
	  Slcf3dDialog dialog = new Slcf3dDialog(Application.getApp().getMainFrame());
	  dialog.setInitialSel(slices);
	  dialog.doModal();
	}

	private static void editSlices(Collection<? extends PlanarSlice> slices) {
	  SlcfDialog slcf = new SlcfDialog(Application.getApp().getMainFrame());
	  slcf.setInitialSel(slices);
	  slcf.doModal();
	}

	private static void editHvac(Collection<? extends IHvacObject> hvacs) {
		EltaBex pySim = ((EltaBex)Application.getApp());
		PyroMod pyMod = pySim.getMediator();
		HvacManagerDlg dlg = new HvacManagerDlg(pySim.getMainFrame(), pyMod, pySim.getUnitSystem());
		// The first given HVAC object is preselected, or none when the collection is empty.
		IHvacObject init = (hvacs.isEmpty() ? null : hvacs.iterator().next());
		dlg.init(pyMod.getHvacList(), init);
		dlg.doModal();
	}

	private static void editSectionBoxes(Collection<? extends SectionBox> boxes) {
		EltaBex pySim = ((EltaBex)Application.getApp());
		PyroMod pyMod = pySim.getMediator();
		SectionBoxDlg dlg = new SectionBoxDlg(pySim.getMainFrame(), boxes);
		// Saves through the dialog's task only on OK.
		if(dlg.doModal() == guiDialog.OK) {
			Task task = dlg.taskSave(boxes);
			pyMod.getTaskManager().exec(task, Intl.intl("Edit Section Boxes"));
		}
	}

	private static class ParticleAction extends guiAction {
	  private static final long serialVersionUID = -3975184438299663937L;
	  private static final ImageIcon ICON = createIcon("eltabex/icons/particles16.gif");
	
	  public ParticleAction() {
	    super(Intl.intl("Edit Particles") + "...", ICON);
	  }
	
	  @Override
	  public void actionPerformed(ActionEvent e) { Actions.editParticles(null); }
	}

   /**
    * defSel may be null; the particle manager then opens with no particle preselected.
    */
   public static void editParticles(
      Particle defSel)
   {
      EltaBex pySim = EltaBex.getApp();
      PyroMod pyMod = pySim.getMediator();
      ParticleManagerDlg dlg = new ParticleManagerDlg(pySim.getMainFrame());
      dlg.init(pyMod.getPartList(), defSel);
      dlg.doModal();
   }

   public static void editSmokeLinkModels(
      SmokeLinkModel defaultSel)
   {
      EltaBex pySim = EltaBex.getApp();
      JFrame frm = pySim.getMainFrame();
      PyroMod pyMod = pySim.getMediator();
      SmokeLinkModelMgrDlg dlg = new SmokeLinkModelMgrDlg(frm);
      dlg.init(pyMod.getSmokeLinkModels(), defaultSel);
      dlg.doModal();
   }

   private static class ExSpecListAction extends guiAction
   {
      private static final long serialVersionUID = 7833174983211536934L;

      private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon(
         "molecule16.png"); //$NON-NLS-1$

      public ExSpecListAction()
      {
         super(Intl.intl("Edit Species") + "...", ICON); //$NON-NLS-1$ //$NON-NLS-2$
      }

      @Override
      public void actionPerformed(
         ActionEvent evt)
      {
         Actions.editSpecies(null);
      }
   }

   /**
    * defaultSel may be null; editSelectedNode passes the first selected species, or null for the
    * list node.
    */
   public static void editSpecies(
      ExSpec defaultSel)
   {
      EltaBex pySim = (EltaBex)Application.getApp();
      JFrame frm = pySim.getMainFrame();
      PyroMod pyMod = pySim.getMediator();
      ExSpecList exSpecList = pyMod.getExSpecList();
      ExSpecManagerDlg dlg = new ExSpecManagerDlg(frm);
      dlg.init(exSpecList, defaultSel);
      dlg.doModal();
   }

   /**
    * Null is invalid. A species is valid when the model's list has an entry with the same name, or
    * when the name is predefined, so an object outside the model with a known name also passes.
    */
   public static boolean isValidSpecies(
      ExSpec spec)
   {
      if (spec == null)
         return false;

      ExSpecList specList = ((EltaBex)Application.getApp())
         .getMediator().getExSpecList();

      if (specList.get(spec.getName()) != null)
         return true;
      if (ExSpecList.isPredefinedSpecies(spec.getName()))
         return true;

      return false;
   }

   private static class SmodLinkModelsAction extends guiAction
   {
      private static final long serialVersionUID = -8587146107133497882L;

      public SmodLinkModelsAction()
      {
         super(Intl.intl("Edit Smoke Detector Models") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
      }

      @Override
      public void actionPerformed(
         ActionEvent e)
      {
         Actions.editSmokeLinkModels(null);
      }
   }

   private static void editStats(
      Collection<? extends IMeasurementStat> stats)
   {
      EltaBex pySim = EltaBex.getApp();
      JFrame frm = pySim.getMainFrame();
      PyroMod pyMod = pySim.getMediator();
      StatisticsDlg dlg = new StatisticsDlg(frm);
      // The first given statistic is preselected, or none when the collection is empty.
      IMeasurementStat init =
        stats.isEmpty() ? null : stats.iterator().next() ;
      dlg.init(pyMod.getMsrStatMgr(), init);
      dlg.doModal();
   }

   public static File getResultsDir(
      EltaBex app)
   {
      // Null when no FDS input file can be determined; otherwise that file's parent directory.
      File fdsFile = getFDSFile(app);
      return fdsFile == null ? null : fdsFile.getParentFile();
   }

   public static File getFDSFile(
      EltaBex app)
   {
      PyroMod pyMod = app.getMediator();
      // Prefers the path recorded by the last FDS run, then the default input file derived from
      // the saved model file. An unsaved model with no recorded path yields null.
      FDSRun lastRun = pyMod.getLastFDSRun();

      if (lastRun.fdsFilepath != null)
         return new File(lastRun.fdsFilepath);

      if (app.getFilename() != null)
      {
         File pyroFile = new File(app.getFilename());
         return FdsIoUtil.getDefaultFDSInputFile(pyMod, pyroFile);
      }

      return null;
   }

   public static File[] getFDSFiles(
      EltaBex app)
   {
      File fdsFile = getFDSFile(app);

      if (fdsFile == null)
         return null;

      // Null when there is no input file. Callers index the returned array: 2 for the results
      // file, 3 for the default CSV, and the FdsIoUtil constants for time histories.
      return FdsIoUtil.getFDSFiles(fdsFile);
   }

   private static File getDefaultResultsDir(
      PyroMod pyMod,
      File eltabexFile)
   {
      return FdsIoUtil.getDefaultFDSInputFile(pyMod, eltabexFile)
         .getParentFile();
   }

   /**
    * Base for actions that open a results file derived from the model; each is enabled only while
    * that file exists. It re-checks when the model's file name changes and on a two-second
    * coalescing Swing timer.
    */
   private static abstract class ViewResultsAction
      extends guiAction
      implements IEventObserver
   {
      private static final long serialVersionUID = -2275722072265128579L;

      /**
       * Registers with the current mediator's events during construction, so the app and its
       * mediator must already exist when the static fields of Actions are initialised.
       */
      public ViewResultsAction(
         String name, Icon icon)
      {
         super(name, icon);
         putValue("ShortDescription", getName()); //$NON-NLS-1$

         // Listen for events that could change the file name
         EltaBex.getApp().getMediator().getEvents().addObserver(this);

         // Disable if no results file found
         setEnabledUpdator(() ->
         {
            File resultsFile = getResultsFile(EltaBex.getApp());
            return
               resultsFile != null &&
               resultsFile.exists();
         });

         // Also set a timer to recheck every 2 seconds
         ActionListener updator = e -> updateEnabled();
         // The timer calls updateEnabled every 2000 ms from construction onward; setCoalesce
         // merges queued ticks into one.
         Timer timer = new Timer(2000, updator);
         timer.setCoalesce(true);
         timer.start();
      }

      protected abstract File getResultsFile(
         EltaBex app);

      protected abstract void showResults(
         File file);

      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         File resultsFile = getResultsFile(app);

         // Checked again at click time. A missing file shows a warning, naming the expected path
         // when one is known, and nothing opens.
         if (resultsFile == null || !resultsFile.exists())
         {
            String msg = resultsFile == null
               ? Intl.intl("Results do not exist.") //$NON-NLS-1$
               : String.format(
                  Intl.intl("Cannot find %s."), //$NON-NLS-1$
                  resultsFile.getAbsolutePath());
            JOptionPane.showMessageDialog(
               EltaBex.getApp().getActiveFrame(),
               msg, Intl.intl("Missing Results"), //$NON-NLS-1$
               JOptionPane.WARNING_MESSAGE);
            return;
         }

         showResults(resultsFile);
      }

      public void update(
         Events events)
      {
         // Only a file-name change on the PyroMod triggers a re-check from events; the timer
         // covers all other changes.
         if (events.getEvents(
            PyroMod.class).hasChangedObjs(PyroMod.EVT_FILENAME_CHANGED))
         {
            updateEnabled();
         }
      }
   }

   private static class Results3dAction
      extends ViewResultsAction
   {
      private static final long serialVersionUID = 6453125073690686274L;

      public Results3dAction()
      {
         super(
            Intl.intl("View Results"), //$NON-NLS-1$
            PyroGuiUtil.loadEltaBexIcon(
               "EltaBexResults16.png")); //$NON-NLS-1$
      }

      @Override
      protected File getResultsFile(
         EltaBex app)
      {
         File[] fdsFiles = getFDSFiles(app);
         if (fdsFiles != null)
         {
            // The third file is the results file
            return fdsFiles[2];
         }
         return null;
      }

      @Override
      protected void showResults(
         File file)
      {
         // Run in a separate thread
         Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               runResults(file);
            }
         };

         // A new thread per click keeps FDSRunMonitor.showResults off the event thread.
         new Thread(r).start();
      }

      private void runResults(
         File file)
      {
         FDSRunMonitor.showResults(
            FDSRunMonitor.ResultsApp.RESULTS,
            null, file);
      }
   }

   /**
    * Lets the user pick a results file, defaulting to the model's results file or the last open
    * directory, then hands the chosen file to the consumer on a new thread.
    */
   private static class RunResultsAction
      extends guiAction
      implements Runnable
   {
      private static final long serialVersionUID = 3775970234632272022L;

      private final Consumer<File> d_run;
      private final FileChooser.ExtensionFilter[] d_filters;
      /**
       * Carries the chosen file from actionPerformed on the event thread to run() on the worker
       * thread. volatile makes the write visible there, and run() reads it once into a local.
       */
      private volatile File d_tempFile;

      public RunResultsAction(
         String actionName,
         Icon icon,
         Consumer<File> run,
         FileChooser.ExtensionFilter... filters)
      {
         super(actionName, icon);
         d_run = run;
         d_filters = filters;
      }

      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         // With no known FDS file, the chooser opens at the last open directory instead.
         File[] fdsFiles = getFDSFiles(app);

         // Default to the results file
         File defFile = fdsFiles == null ? null : fdsFiles[2];

         guiJFXFileChooser chooser = new guiJFXFileChooser(
            defFile != null ? defFile.getName() : null,
            defFile != null ? defFile.getAbsolutePath() :
               PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
            null,
            true, true, false,
            d_filters);

         d_tempFile = chooser.showOpenDialog();
         if (d_tempFile == null)
            return;

         new Thread(this).start();
      }

      @Override
      public void run()
      {
         File tempFile = d_tempFile;
         if (tempFile != null)
            d_run.accept(tempFile);
      }
   }

   /**
    * True only for an existing directory with at least one entry, so an empty results folder
    * counts as having no results.
    */
   public static boolean hasResults(
      File resultsDir)
   {
      return
         resultsDir != null &&
         resultsDir.exists() &&
         resultsDir.isDirectory() &&
         IOUtil.listFiles(resultsDir).size() > 0
      ;
   }

   private static class OpenResultsFolderAction extends guiAction
   {
      private static final long serialVersionUID = 1L;

      public OpenResultsFolderAction()
      {
         super(Intl.intl("Open Results Folder")); //$NON-NLS-1$
      }

      @Override
      public void actionPerformed(
         ActionEvent evt)
      {
         EltaBex app = EltaBex.getApp();
         File f = getResultsDir(app);
         // Anything other than an existing directory gives a warning instead of opening a folder.
         if (f != null && f.exists() && f.isDirectory())
         {
            try
            {
               // Failures are shown to the user and also logged at WARNING level.
               Win32.openExplorerToFolder(f);
            }
            catch (Exception e)
            {
               guiUtil.showError(
                  app,
                  Intl.intl("Error in Open Results Folder"), //$NON-NLS-1$
                  Intl.intl("Operation Aborted"), e); //$NON-NLS-1$
               TeciLogging.log(
                  LOGGER,
                  Level.WARNING,
                  e);
            }
         }
         else
         {
            JOptionPane.showMessageDialog(
               EltaBex.getApp().getActiveFrame(),
               Intl.intl("Results folder not found."), //$NON-NLS-1$
               Intl.intl("No results"), //$NON-NLS-1$
               JOptionPane.WARNING_MESSAGE);
         }
      }
   }

   private static class ArchiveResultsAction extends guiAction
   {
      private static final long serialVersionUID = 8423782582048981884L;

      public ArchiveResultsAction()
      {
         super(Intl.intl("Archive FDS Results...")); //$NON-NLS-1$
      }

      @Override
      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         app.beginWaitCursor();
         try
         {
            // CancelledException covers both a user cancel and an I/O error that has already been
            // shown, so it is ignored here.
            archiveResults(getResultsDir(app));
         }
         catch (CancelledException e1)
         {
            ; // already handled..
         }
         finally
         {
            app.endWaitCursor();
         }
      }
   }

   private static void archiveResults(
      File srcResultsDir)
      throws CancelledException
   {
      // Without results there is nothing to archive; the user is told and the method returns
      // normally.
      if (!hasResults(srcResultsDir))
      {
         JOptionPane.showMessageDialog(
            EltaBex.getApp().getActiveFrame(),
            Intl.intl("There are no results to archive."), //$NON-NLS-1$
            Intl.intl("No results"), //$NON-NLS-1$
            JOptionPane.WARNING_MESSAGE);
         return;
      }

      EltaBex app = EltaBex.getApp();
      ArchiveResultsDlg dlg = new ArchiveResultsDlg(app.getActiveFrame());
      // The dialog starts with a suggested name that is not yet used by any archive method in the
      // model's folder.
      String suggestedName = suggestArchiveName(
         app.getMediator(),
         app.getFilename());
      dlg.setName(suggestedName);

      if (dlg.doModal() != guiDialog.OK)
         throw new CancelledException();

      String name = dlg.getName();
      ResultsArchive.IMethod method = dlg.getMethod();
      // Whether the current results stay in place after archiving is passed on to the chosen
      // method.
      boolean keepCurrentResults = dlg.getRetainCurrentResults();
      Object options = dlg.getOptions();

      try
      {
         // Archives are written next to the model file, so the model must have a file name.
         File pyroFile = new File(app.getFilename());
         method.archive(
            srcResultsDir,
            pyroFile.getParentFile(),
            name,
            keepCurrentResults,
            options);

         // The record is added only after archive() returns without error, and it is stamped with
         // the current time in milliseconds.
         ResultsArchive.Record rec =
            new ResultsArchive.Record(
               name,
               method,
               Calendar.getInstance().getTimeInMillis());
         EltaBex.getApp().getMediator().getResultsArchive().addArchive(rec);
      }
      catch (IOException e)
      {
         showArchiveIOException(e);
         // The error has been shown, so the caller receives only CancelledException.
         throw new CancelledException();
      }
   }

   private static void showArchiveIOException(
      IOException e)
   {
      showIOException(e, Intl.intl("Could not create archive.")); //$NON-NLS-1$
   }

   private static void showRestoreIOException(
      IOException e)
   {
      showIOException(e, Intl.intl("Could not restore archive.")); //$NON-NLS-1$
   }

   /**
    * Appends the exception's simple class name and localized message on a second line below
    * baseMsg.
    */
   public static void showIOException(
      IOException e,
      String baseMsg)
   {
      JOptionPane.showMessageDialog(
         EltaBex.getApp().getActiveFrame(),
         baseMsg + "\n" + //$NON-NLS-1$
         e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(), //$NON-NLS-1$
         Intl.intl("File Error"), //$NON-NLS-1$
         JOptionPane.ERROR_MESSAGE);
   }

   private static String suggestArchiveName(
      PyroMod pyMod,
      String psmFile)
   {
      // 1st Priority name: [case]_results_YYYY_MM_DD
      String chid = FDSRenderer.generateChid(
         new File(psmFile).getName(),
         FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));

      // The base name is the CHID followed by _results_ and the year, month and day, with month
      // and day padded to two digits.
      Calendar cal = Calendar.getInstance();
      int year = cal.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, which is why month + 1 is formatted.
      int month = cal.get(Calendar.MONTH);
      int day = cal.get(Calendar.DAY_OF_MONTH);
      String baseName = String.format(
         "%s_results_%d_%02d_%02d", //$NON-NLS-1$
         chid,
         year,
         month + 1,
         day);

      String suggestedName = baseName;

      // Otherwise append _1, _2, etc until the name is free
      File dir = new File(psmFile).getParentFile();
      // Empty loop body. The condition tests the current name, and only when that name is taken
      // does the update build the next one from baseName, so names run base, base_1, base_2 rather
      // than base_1_2.
      for (int id = 1;
           archiveNameExists(dir, suggestedName);
           suggestedName = baseName + "_" + id++) //$NON-NLS-1$
         ;

      return suggestedName;
   }

   /**
    * A name counts as taken if any archive method reports something by that name in dir.
    */
   private static boolean archiveNameExists(
      File dir,
      String name)
   {
      for (ResultsArchive.IMethod method : ResultsArchive.ALL_METHODS)
      {
         if (method.exists(dir, name))
            return true;
      }
      return false;
   }

   private static class RestoreResultsAction extends guiAction
   {
      private static final long serialVersionUID = -7446116802125072040L;

      public RestoreResultsAction()
      {
         super(Intl.intl("Restore FDS Results...")); //$NON-NLS-1$
      }

      /**
       * An unsaved model has no archives; otherwise the list holds the archives that are active in
       * the model file's folder.
       */
      private List<ResultsArchive.Record> getActiveRecords()
      {
         String filename = EltaBex.getApp().getFilename();
         if (filename == null)
            return Collections.emptyList();

         ResultsArchive archive =
            EltaBex.getApp().getMediator().getResultsArchive();

         return archive.getActiveArchives(new File(filename).getParentFile());
      }

      public void actionPerformed(
         ActionEvent e)
      {
         EltaBex app = EltaBex.getApp();
         app.beginWaitCursor();

         try
         {
            run();
         }
         finally
         {
            app.endWaitCursor();
         }
      }

      private void run()
      {
         EltaBex app = EltaBex.getApp();

         List<ResultsArchive.Record> recs = getActiveRecords();
         if (recs.isEmpty())
         {
            JOptionPane.showMessageDialog(
               EltaBex.getApp().getActiveFrame(),
               Intl.intl("There are currently no archived results."), //$NON-NLS-1$
               Intl.intl("No Archived Results"), //$NON-NLS-1$
               JOptionPane.WARNING_MESSAGE);
            return;
         }

         File outputDir = getResultsDir(app);
         // Falls back to the default results directory when the current one does not exist.
         if (!outputDir.exists())
            outputDir = getDefaultResultsDir(EltaBex.getApp().getMediator(),
               new File(EltaBex.getApp().getFilename()));

         RestoreResultsDlg dlg = new RestoreResultsDlg(EltaBex.getApp().getActiveFrame());
         dlg.setDefaultDestination(outputDir);
         dlg.load(recs);
         if (dlg.doModal() != guiDialog.OK)
            return;

         outputDir = dlg.getDestinationDir();
         File workingDir = new File(EltaBex.getApp().getFilename()).getParentFile();
         boolean retain = dlg.getRetainArchive();
         ResultsArchive.Record rec = dlg.getSelectedRecord();

         // The restore goes first into a temporary directory inside outputDir. Only after that
         // succeeds are the old contents removed and the restored files moved up.
         File tempOutputDir = getTempResultsDir(outputDir);

         try
         {
            rec.method.restore(workingDir, rec.name, tempOutputDir, retain);

            // Remove the old directory contents
            for (File child : IOUtil.listFiles(outputDir))
            {
               // The temporary directory lives inside outputDir, so it is skipped while the old
               // contents are cleared.
               if (child.getName().equals(tempOutputDir.getName()))
                  continue;

               IOUtil.delete(child);
            }

            // Move the new into place
            for (File child : IOUtil.listFiles(tempOutputDir))
            {
               File newName = new File(outputDir, child.getName());
               // renameTo reports failure only through its return value, so false is turned into
               // an IOException and the restore is reported as failed.
               if (!child.renameTo(newName))
               {
                  String msg = String.format(
                     Intl.intl("Cannot rename %1$s to %2$s."), //$NON-NLS-1$
                     tempOutputDir.getAbsolutePath(),
                     outputDir.getAbsolutePath());
                  throw new IOException(msg);
               }
            }

            IOUtil.delete(tempOutputDir);
         }
         catch (IOException exc)
         {
            // On failure the temporary directory is removed if it exists; an error during that
            // cleanup is only printed.
            Actions.showRestoreIOException(exc);
            try
            {
               if (tempOutputDir.exists())
                  IOUtil.delete(tempOutputDir);
               return;
            }
            catch (IOException exc2)
            {
               exc2.printStackTrace();
               return;
            }
         }

         JOptionPane.showMessageDialog(
            EltaBex.getApp().getActiveFrame(),
            String.format(
               Intl.intl("Archive, \"%1$s,\" successfully restored to%n%2$s."), rec.name, //$NON-NLS-1$
               outputDir.getAbsolutePath()),
            Intl.intl("Archive Restored"), //$NON-NLS-1$
            JOptionPane.INFORMATION_MESSAGE);
      }

      /**
       * Example: for results directory R, tries R/~R, then R/~R_1, R/~R_2 and so on until a name
       * is free.
       */
      private static File getTempResultsDir(
         File actualResultsDir)
      {
         File parent = actualResultsDir;
         String actualResultsName = actualResultsDir.getName();
         int ix = 1;
         File result = new File(parent, "~" + actualResultsName); //$NON-NLS-1$
         while (result.exists())
            result = new File(parent, "~" + actualResultsName + "_" + ix++); //$NON-NLS-1$ //$NON-NLS-2$
         return result;
      }
   }

   private static class ResultsPreviewAction
      extends guiAction
      implements Runnable
   {
      private static final long serialVersionUID = -8495001270655031766L;
      private static final ImageIcon ICON = null;

      public ResultsPreviewAction()
      {
         super(
            Intl.intl("Preview Model in Results") + "...", //$NON-NLS-1$ //$NON-NLS-2$
            ICON);
      }

      /**
       * The preview runs on a new thread so that writing the file and starting the preview keep
       * the event thread free.
       */
      public void actionPerformed(ActionEvent e)
      {
         // Run in a separate thread
         new Thread(this).start();
      }

      public void run()
      {
         EltaBex app = (EltaBex)Application.getApp();
         PyroMod pyMod = app.getMediator();

         // Pause model updates while the times are changed
         pyMod.pauseUpdates(false);

         // Start and stop times are saved, set to zero for the preview file, and restored on both
         // the success and the temp-file failure paths.
         UnitDouble startTime = pyMod.getSimParams().getTime().getStartTime();
         pyMod.getSimParams().getTime().setStartTime(new UnitDouble(0.0, SI.SECOND));
         UnitDouble stopTime = pyMod.getSimParams().getTime().getStopTime();
         pyMod.getSimParams().getTime().setStopTime(new UnitDouble(0.0, SI.SECOND));

         File tempFile = null;
         try
         {
            // A temp file failure restores the old times and updates before returning.
            tempFile = File.createTempFile("eltabex", ".data");
         }
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(
               Application.getApp().getMainFrame(),
               Intl.intl("An error occurred trying to create a " + //$NON-NLS-1$
                  "temporary file."), Intl.intl("Temporary File Error"), //$NON-NLS-1$
               JOptionPane.ERROR_MESSAGE);
            pyMod.getSimParams().getTime().setStartTime(startTime);
            pyMod.getSimParams().getTime().setStopTime(stopTime);
            pyMod.resumeUpdates();
            return;
         }

         // writeFDSFile reports whether writing succeeded; the original times are restored
         // whatever the result.
         boolean written = app.writeFDSFile(tempFile, false,
            FDSRenderer.RENDER_ORIGIN.DEFAULT);

         // Revert to old times
         pyMod.getSimParams().getTime().setStartTime(startTime);
         pyMod.getSimParams().getTime().setStopTime(stopTime);

         pyMod.resumeUpdates();

         // The preview is launched only when the file was written.
         if (written)
         {
            FDSRunMonitor runner = new FDSRunMonitor(Intl.intl("Preview") + " - " + //$NON-NLS-1$ //$NON-NLS-2$
               tempFile.getName(), tempFile.getAbsolutePath());
            runner.previewResults(pyMod.getSimParams().getOpenMp());
         }
      }
   }

    /**
     * Creates a device through a DeviceDlg built by newDevcDlg. On OK, the device returned by the
     * dialog is added to the model's devices and selected in one task.
     */
    private static class NewDeviceAction<T extends IDevice> extends guiAction {

        private static final long serialVersionUID = -2753847817063318197L;
        private final Class<T> d_class;
        /**
         * Produces the editor shown in the dialog. A null editor means no dialog and no new
         * device.
         */
        private final Function<PyroMod, ? extends IDevcEditor<T>> d_editor;

        public NewDeviceAction(String title, Class<T> type, int hvacType) {
            this(title, type, null, hvacType);
        }

        public NewDeviceAction(String title, Class<T> type, Icon icon, int hvacType) {
            this(title, type, icon, mod -> {
                return DevcEditorFactory.create(mod, type, IDevcEditor.Mode.CREATE, hvacType);
            });
        }

        public NewDeviceAction(String title, Class<T> type, Icon icon, Function<PyroMod, ? extends IDevcEditor<T>> editor) {
            super(title, icon);
            d_class = type;
            d_editor = editor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = EltaBex.getApp();
            PyroMod pyMod = pySim.getMediator();

            DeviceDlg<T> dlg = newDevcDlg(d_class, d_editor);
            if(dlg == null)
                return;

            if (dlg.doModal() == guiDialog.OK) {
                // save(null) returns the device to add; editDevice passes its existing device
                // instead.
                T obj = dlg.save(null);

                SelectTask wrapper = new SelectTask(pyMod, obj);
                wrapper.addTask(new AddTask<>(pyMod.getDevices(), obj));
                pyMod.getTaskManager().exec(wrapper, Intl.intl("New Device"));
            }
        }
    }

    private static class SetReactionAction extends guiAction {

        private static final long serialVersionUID = -440688445518228251L;

        public SetReactionAction() {
            super(Intl.intl("Set as Active Reaction"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Collection<Reaction> selReacs = pyMod.getSelectionModel().getSelected(Reaction.class);
            // Acts only on exactly one selected reaction; any other count does nothing.
            if (selReacs.size() != 1) {
                return;
            }

            Task tsk = pyMod.getReactions().taskSetActiveReaction(selReacs.iterator().next());
            pyMod.getTaskManager().exec(tsk, Intl.intl("Set Active Reaction"));
        }
    }

    private static class ClearReactionAction extends guiAction {

        private static final long serialVersionUID = 2848291704782496755L;

        public ClearReactionAction() {
            super(Intl.intl("Set Reaction Inactive"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Collection<Reaction> selReacs = pyMod.getSelectionModel().getSelected(Reaction.class);
            if (selReacs.size() != 1) {
                return;
            }

            Task tsk = pyMod.getReactions().taskClearActiveReaction(selReacs.iterator().next());
            pyMod.getTaskManager().exec(tsk, Intl.intl("Set Reaction Inactive"));
        }
    }

    /**
     * Offers a CSV chooser that defaults to the fourth file from getFDSFiles and remembers the
     * chosen folder. Any error while reading or plotting the CSV, even an Error, is reported
     * instead of propagating.
     */
    private static class TCPlotsAction extends guiAction {

        private static final long serialVersionUID = 2337901439261898105L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/results2D16.gif");

        public TCPlotsAction() {
            super(Intl.intl("View Time History Results") + "...", ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            JFrame frm = app.getMainFrame();

            File[] fdsFiles = getFDSFiles(app);
            File defFile = (fdsFiles == null ? null : fdsFiles[3]);

            // choose the file
            guiJFXFileChooser chooser = new guiJFXFileChooser(
                    defFile != null ? defFile.getName() : null,
                    defFile != null ? defFile.getAbsolutePath() : PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                    null,
                    false,
                    false,
                    false,
                    new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_CSV}
            );
            File f = chooser.showOpenDialog();
            if (f == null) {
                return;
            }
            PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

            try {
                TimeHistoryData data = new TimeHistoryData(f);
                TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
                dlg.setVisible(true);
            } catch (Throwable t) {
                guiUtil.showError(frm, Intl.intl("CSV Error"),
                        String.format(Intl.intl("Error Reading %s"), f.getName()), t);
            }
        }
    }

    private static class ClearBackgroundSpecAction extends guiAction {

        private static final long serialVersionUID = 1L;

        public ClearBackgroundSpecAction() {
            super(Intl.intl("Set Species as Non-Background"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // Clears the background species by passing null, without checking which species is
            // selected. Enabling already requires the lone selected species to be the background
            // species.
            Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(null);
            pyMod.getTaskManager().exec(t, getName());
        }
    }

    private static class SetBackgroundSpecAction extends guiAction {

        private static final long serialVersionUID = 1L;

        public SetBackgroundSpecAction() {
            super(Intl.intl("Set as Background Species"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Collection<ExSpec> selSpecs = pyMod.getSelectionModel().getSelected(ExSpec.class);
            if (selSpecs.size() != 1) {
                return;
            }

            Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(selSpecs.iterator().next());
            pyMod.getTaskManager().exec(t, Intl.intl("Set Background Species"));
        }
    }

    /**
     * The Enable and Disable variants differ only in the target value returned by getEnabled.
     */
    private abstract static class AForceToWriteAction extends guiAction {

        private static final long serialVersionUID = 5798507937509893201L;

        public AForceToWriteAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            PyroMod mod = app.getMediator();

            app.beginWaitCursor();

            Collection<NamedPyroObject> sel = getSelection(mod);
            NamedPyroObject[] objs = new NamedPyroObject[sel.size()];
            sel.toArray(objs);
            // The task receives every selected named object, including those that updateState
            // skips.
            mod.getTaskManager().exec(new SetForceWriteTask(getEnabled(), objs), "Set Force Write");

            app.endWaitCursor();
        }

        private Collection<NamedPyroObject> getSelection(PyroMod mod) {
            return mod.getSelectionModel().getSelected(NamedPyroObject.class);
        }

        abstract boolean getEnabled();

        /**
         * Enabled when at least one selected named object would change. Objects already at the
         * target, predefined surfaces, AFDSObjects and composites do not count.
         */
        public void updateState(PyroMod mod) {
            Collection<NamedPyroObject> selObjs = getSelection(mod);
            boolean shouldEnable = false;

            for (NamedPyroObject obj : selObjs) {
                if (obj.isForceWrite() == getEnabled()) {
                    continue;
                }
                if ((obj instanceof Surface) && ((Surface) obj).isPredefined()) {
                    continue;
                }

                if( obj instanceof AFDSObject || obj instanceof Composite )
                    continue;
                
                shouldEnable = true;
                break;
            }

            setEnabled(shouldEnable);
        }
    }

    private static class SetAsDefaultSurfAction extends guiAction {

        private static final long serialVersionUID = 7406551533016012983L;

        public SetAsDefaultSurfAction() {
            super(Intl.intl("Set as the Default Surface"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            SimParams.Misc misc = pyMod.getSimParams().getMisc();

            Collection<Surface> selSurfs = pyMod.getSelectionModel().getSelected(Surface.class);
            // Only exactly one selected surface is acted on; any other count does nothing.
            if (selSurfs.size() != 1) {
                return;
            }
            Surface selSurf = selSurfs.iterator().next();

            pyMod.getTaskManager().exec(misc.taskSetSurfDefault(selSurf), Intl.intl("Set Default Surface"));
        }
    }

    private static class EnableForceToWriteAction extends AForceToWriteAction {

        private static final long serialVersionUID = 2883115053592738359L;

        public EnableForceToWriteAction() {
            super(Intl.intl("Enable Always Write"));
        }

        @Override
        boolean getEnabled() {
            return true;
        }
    }

    private static class DisableForceToWriteAction extends AForceToWriteAction {

        private static final long serialVersionUID = 7970169758889109186L;

        public DisableForceToWriteAction() {
            super(Intl.intl("Disable Always Write"));
        }

        @Override
        boolean getEnabled() {
            return false;
        }
    }

    private static class TimeHistoryResultsAction extends ViewResultsAction {

        private static final long serialVersionUID = 3455292903861794750L;
        /**
         * Index into the array returned by getFDSFiles for the CSV this action plots.
         */
        private final int d_fileIx;

        public TimeHistoryResultsAction(String name, javax.swing.Icon icon, int fileIx) {
            // The caller's icon is drawn as a decoration over the shared results2D16 icon.
            super(name, new DecoratedIcon(PyroGuiUtil.loadEltaBexIcon("results2D16.gif"), icon, 3));
            d_fileIx = fileIx;
        }

        @Override
        protected File getResultsFile(EltaBex app) {
            File[] files = getFDSFiles(app);
            if (files != null) {
                return files[d_fileIx];
            }
            return null;
        }

        @Override
        protected void showResults(File csvFile) {
            JFrame frm = EltaBex.getApp().getActiveFrame();

            try {
                TimeHistoryData data = new TimeHistoryData(csvFile);
                TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
                dlg.setVisible(true);
            } catch (Throwable t) {
                guiUtil.showError(frm, Intl.intl("CSV Error"),
                        String.format(Intl.intl("Error Reading %s"), csvFile.getName()), t);
            }
        }
    }

    /**
     * Grows the selection to whole HVAC networks with a breadth-first search. Example: vent V
     * attached to vent node N1, which ends duct D whose other end is N2, yields V, N1, D, N2 and
     * then N2's other ducts.
     */
    private static class SelectHvacNetwork extends guiAction {

        private static final long serialVersionUID = 6100450032999815574L;

        public SelectHvacNetwork() {
            super(Intl.intl("Select HVAC Network"));
            putValue(SHORT_DESCRIPTION, Intl.intl("Select the entire HVAC network containing the selected objects."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            EltaBex app = EltaBex.getApp();
            PyroMod mod = app.getMediator();

            app.beginWaitCursor();

            Collection<IPyroObject> sel = getSelection(app.getMediator());

            // build the connectivity
            Map<IPyroObject, Collection<IPyroObject>> implicitLinks = new IdentityHashMap<>();
            // Creates the list for each key on first use in computeIfAbsent.
            Function<IPyroObject, Collection<IPyroObject>> listMaker = (IPyroObject o) -> {
                return new ArrayList<>();
            };
            
            // ducts to node
            for( HvacDuct duct : mod.getObstructions().flatten(HvacDuct.class) ) {
                // Links each node to the ducts that end on it, so a search that reaches a node can
                // continue to those ducts.
                for( HvacNode node : duct.getNodes() ) {
                    if( node == null )
                        continue;
                    
                    // link the node to the duct
                    Collection<IPyroObject> ducts = implicitLinks.computeIfAbsent(node, listMaker);
                    ducts.add(duct);
                }
            }
            
            // node to vent
            for( HvacNode node : mod.getObstructions().flatten(HvacNode.class) ) {
                // Only vent-type nodes with a vent are linked from that vent.
                if (node.getNodeType() != HvacNode.NodeType.VENT)
                    continue;
                
                Vent vent = node.getVent();
                if( vent == null )
                    continue;
                
                // link the vent to the node
                Collection<IPyroObject> nodes = implicitLinks.computeIfAbsent(vent, listMaker);
                nodes.add(node);
            }
            
            // breadth-first search over the network
            List<IPyroObject> result = new ArrayList<>();

            Deque<IPyroObject> open = new ArrayDeque<>(sel);
            // closed is seeded with the selection, so selected objects are expanded once and never
            // queued again; result keeps breadth-first order.
            Set<IPyroObject> closed = new IdentityHashSet(sel);

            while (!open.isEmpty()) {
                IPyroObject comp = open.removeFirst();
                result.add(comp);

                // We always expand on links.
                for (IPyroObject obj : implicitLinks.getOrDefault(comp, Collections.emptyList())) {
                    if( closed.add(obj) )
                        open.addLast(obj);
                }

                // Besides the precomputed links, a vent node adds its vent and a duct adds its end
                // nodes; any other node expands only through its links.
                if (comp instanceof HvacNode) {
                    HvacNode node = (HvacNode) comp;

                    // We never expand on nodes, unless we have a vent node.
                    if (node.getNodeType() != HvacNode.NodeType.VENT) {
                        continue;
                    }

                    Vent vent = node.getVent();
                    if( vent != null && closed.add(vent) )
                        open.addLast(vent);
                    
                } // the end nodes of a duct are members
                else if (comp instanceof HvacDuct) {
                    HvacDuct duct = (HvacDuct) comp;

                    for( HvacNode node :duct.getNodes() ) {
                        if( node != null && closed.add(node) )
                            open.addLast(node);
                    }
                }
            }

            // Replaces the selection through the TaskManager, then reports how many objects were
            // selected.
            mod.getTaskManager().exec(new SelectTask(mod, result), Intl.intl("Select HVAC Network"));

            app.endWaitCursor();
            
            String msg = result.isEmpty()? Intl.intl("No objects selected") : String.format(Intl.intl("%d objects selected"),result.size());
            JOptionPane.showMessageDialog(app.getActiveFrame(), msg);
        }

        public void updateState(PyroMod mod) {
            // at least one HVAC component or HVAC vent selected
            boolean enabled = !getSelection(mod).isEmpty();
            setEnabled(enabled);
        }

        /**
         * Counts HVAC geometry components and vents whose surface is the predefined HVAC surface,
         * within the flattened selection.
         */
        private Collection<IPyroObject> getSelection(PyroMod mod) {
            return mod.getSelectionModel().flatten(IPyroObject.class,
                    obj -> obj instanceof IHvacGeomComp || (obj instanceof Vent && ((Vent) obj).getSurface().isPredefined(PredefSurf.HVAC)));
        }
    }

    /**
     * Replaces selected generic geometry, as filtered by getObjects, with wall obstructions. Each
     * curve becomes a centred WallGeom of the chosen thickness and height, and all walls are
     * grouped into one obstruction that keeps the source's name and uses the model's default
     * surface.
     */
    private static class ExtrudeLinesAction extends guiAction {

        private static final long serialVersionUID = -4524190554003085090L;

        public ExtrudeLinesAction() {
            super(Intl.intl("Convert CAD lines into Walls"));
            putValue(SHORT_DESCRIPTION, Intl.intl("Convert CAD lines into walls by extruding up."));
        }

        private Collection<GenericGeomSrc> getObjects() {
            return EltaBex.getApp().getMediator()
                    .getSelectionModel()
                    .flatten(GenericGeomSrc.class, new Predicate<GenericGeomSrc>() {
                        @Override
                        public boolean test(GenericGeomSrc o) {
                            int lcount = o.getGeom().getNumPrims(2);
                            return lcount != 0 && lcount == o.getGeom().getNumPrims(7);
                        }
                    });
        }

        @Override
        public void updateEnabled() {
            setEnabled(!getObjects().isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Collection<GenericGeomSrc> lobjs = getObjects();
            if (lobjs.isEmpty()) {
                return;
            }

            // get the info
            ConvertCadLinesDlg dlg = new ConvertCadLinesDlg(EltaBex.getApp().getMainFrame());
            if (dlg.doModal() != guiDialog.OK) {
                return;
            }

            // build the new objects
            PyroMod domain = EltaBex.getApp().getMediator();
            // Thickness and height from the dialog are converted to metres.
            double thickness = dlg.getWallThickness().get(SI.METER);
            double height = dlg.getWallHeight().get(SI.METER);
            WallGeom.Alignment alignment = WallGeom.Alignment.CENTER;
            Surface[] surf = new Surface[]{domain.getDefaultSurface()};

            List<GenericGeomSrc> removeObjs = new ArrayList<>(lobjs.size());
            List<Obstruction> newObjs = new ArrayList<>(lobjs.size());

            for (GenericGeomSrc lobj : lobjs) {
                IGeomNode geom = lobj.getGeom();
                IPropsSrc oldProps = lobj.getDisplayProps();

                // explode the current geometry and convert curves to walls
                List<ICurve> curves = thunderheadeng.geometry.objs.GeomUtil.explode(geom.flatten().getLocalGeom(), new Class[]{ICurve.class});
                List<WallGeom> wallGeoms = new ArrayList<>(curves.size());
                List<Color> newColors = new ArrayList<>();

                for (int m = 0; m < curves.size(); ++m) {
                    // Display properties are read by curve index, so the m-th curve takes the
                    // colour of the m-th property entry.
                    IPrimProps pprops = oldProps.get(m);
                    ICurve curve = curves.get(m);

                    WallGeom wgeom = new WallGeom(curve, alignment, thickness, height, 0);
                    wallGeoms.add(wgeom);
                    // Each wall contributes one copy of its source colour per primitive counted by
                    // getNumPrims(7), in curve order, and the whole list is then passed through
                    // GeomUtil.optimize.
                    for (int i = 0; i < wgeom.getNumPrims(7); ++i) {
                        newColors.add(pprops.getColor());
                    }
                }

                // make the new object
                // group into one geometry source
                geom = GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(wallGeoms));

                Obstruction obst = new Obstruction(lobj.getName(), geom, surf);
                obst.setColors(GeomUtil.optimize(theUtil.toArray(newColors, Color.class)));

                removeObjs.add(lobj);
                newObjs.add(obst);
            }

            SelectTask selTask = new SelectTask(domain, newObjs);
            // ReplacePreserveTask swaps the old objects for the new ones within the same step that
            // selects the new walls.
            selTask.addTask(new ReplacePreserveTask(removeObjs, newObjs));
            domain.getTaskManager().exec(selTask, Intl.intl("Convert Lines to Walls"));
        }
    }

    private static <T extends IDevice> DeviceDlg<T> newDevcDlg(Class<T> type,
            Function<PyroMod, ? extends IDevcEditor<T>> edFactory) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();

        IDevcEditor<T> editor = edFactory.apply(pyMod);
        // A factory that yields no editor is reported on standard error and returns null; callers
        // then do nothing.
        if (editor == null) {
            System.err.println("No device editor for " + type);
            return null;
        }

        return new DeviceDlg<>(pySim.getActiveFrame(), pyMod, type, editor);
    }

  /**
   * Opens the editor for the device's runtime class in EDIT mode with the given hvacType and loads
   * the device. On OK, the values are saved into the same object inside a one-time task.
   */
  public static <T extends IDevice>
  void editDevice(final T devc, final int hvacType) {
    DeviceDlg dlg = newDevcDlg(devc.getClass(), mod -> {
      IDevcEditor e = DevcEditorFactory.create(mod, devc.getClass(), IDevcEditor.Mode.EDIT, hvacType);
      return e;
    });
    
    if(dlg == null) return;
    
    EltaBex pySim = EltaBex.getApp();
    final PyroMod pyMod = pySim.getMediator();
    dlg.load(devc);
    
    if(dlg.doModal() == guiDialog.OK) {
      Task t = new AOneTimeTask() {
        public void run() {
          // Updates are paused around the save, so the device's individual changes are announced
          // together.
          pyMod.pauseUpdates();
          dlg.save(devc);
          pyMod.resumeUpdates();
        }
      };
      pyMod.getTaskManager().exec(t, Intl.intl("Edit Device"));
    }
  }

  private static class EditHvac extends guiAction {
    private static final long serialVersionUID = 7114950057820074299L;
    private static final ImageIcon ICON;
    static { ICON = PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png"); }
    
    public EditHvac() {
      super(Intl.intl("Edit HVAC..."), ICON);
      this.putValue(SHORT_DESCRIPTION, Intl.intl("Edit an HVAC Component"));
    }
    @Override public void actionPerformed(ActionEvent e) {
      editHvac(Collections.emptyList());
    }
  } // end nested class

  private static class AddHvacVentNode extends guiAction {
    private static final long serialVersionUID = 3934500793661271882L;

    public AddHvacVentNode() {
      super(Intl.intl("Add HVAC Nodes..."));
      this.putValue(SHORT_DESCRIPTION, Intl.intl("Add an HVAC vent node"));
    }
    
    public @Override void updateEnabled() {
      PyroMod domain = EltaBex.getApp().getMediator();
      // Enabled when the flattened selection contains any vent.
      setEnabled(!domain.getSelectionModel().flatten(Vent.class).isEmpty());
    }
    
    public @Override void actionPerformed(ActionEvent e) {
      final PyroMod domain = EltaBex.getApp().getMediator();
      Collection<Vent> vents = domain.getSelectionModel().flatten(Vent.class);
      if(vents.isEmpty()) return;
      
      CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());
      
      try {
        // Non-HVAC vents trigger a prompt. Yes converts them in the same task, No keeps only vents
        // already on the HVAC surface, and Cancel aborts the action.
        Task convertTask = uiConvertToHvac(EltaBex.getApp(), domain, vents, () -> {
          String msg = Intl.intl("Nodes can only be added for HVAC vents. Would you like to\n" +
          "convert all vents in the selection to compatible vents?");
          int option = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(), msg,
          Intl.intl("Convert to HVAC Vents?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
          if(option == JOptionPane.YES_OPTION) return true;
          else if(option == JOptionPane.NO_OPTION) return false;
          else throw new CancellationException();
        });
        // without conversion, nodes are only added for vents that are already HVAC vents
        if(convertTask == EmptyTask.INSTANCE)
          vents = new ArrayList<>(theUtil.filter(vents, new Predicate<Vent>() {
            public boolean test(Vent o) {
              return o.getSurface().isPredefined(PredefSurf.HVAC);
            }
          }));
        else task.addTask(convertTask);
      } catch(CancellationException exc) { return; }
      
      List<HvacNode> newNodes = new ArrayList<>(vents.size());
      // One name is generated per vent, and the names are used in vent order.
      List<String> nodeNames = domain.getNames(HvacNode.class).generateNames(vents.size());
      int m = 0;
      for(Vent vent : vents) {
        String name = nodeNames.get(m++);
        HvacNode newNode = new HvacNode(name);
        newNode.setVent(vent);
        newNodes.add(newNode);
      }
      // New nodes go under the vents' common parent group, or under the obstruction root when that
      // parent is not a Composite.
      IPyroObject parentObj = Hierarchy.getCommonParent(vents);
      Composite parent = parentObj instanceof Composite ? (Composite) parentObj
                         : domain.getObstructions();
      task.addTask(new AddAutoRenameTask<>(parent, newNodes));
      
      domain.getTaskManager().exec(task, Intl.intl("Add HVAC Vent Nodes"));
    }
  } // end nested class

  private static Task uiConvertToHvac(
  EltaBex app, PyroMod domain, final Collection<? extends Vent> vents,
  final Supplier<Boolean> convertAnswer
  ) {
    // Asks only when some vent is not on the predefined HVAC surface. The Supplier may throw
    // CancellationException to abort.
    boolean containsNonHVAC = vents.stream().anyMatch(v -> !v.getSurface().isPredefined(PredefSurf.HVAC));
    if(containsNonHVAC) {
      boolean convert = convertAnswer.get();
      Surface hvacSurf = domain.getSurfaceMgr().get(PredefSurf.HVAC);
      
      if(convert) {
        CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());
        // Every converted vent gets the HVAC surface and null open properties from this shared
        // snapshot.
        VentSurfSnapshot hvacSnapshot = new VentSurfSnapshot(hvacSurf, null);
        for(Vent vent : vents)
          if(!vent.getSurface().isPredefined(PredefSurf.HVAC))
            task.addTask(new ConvertToHvacTask(vent, hvacSnapshot));
        return task;
      }
    }
    
    return EmptyTask.INSTANCE;
  }

  private static class ConvertToHvacTask extends AReplaceRefTask<VentSurfSnapshot> {
    private final Vent d_vent;
    
    public ConvertToHvacTask(Vent vent, VentSurfSnapshot hvacSnapshot) {
      // The first snapshot records the vent's current surface and open properties; the second is
      // the HVAC snapshot.
      super(new VentSurfSnapshot(vent), hvacSnapshot);
      d_vent = vent;
    }
    
    /**
     * Applies whichever snapshot it is given to the vent.
     */
    protected void set(VentSurfSnapshot obj) { obj.apply(d_vent); }
  }

  /**
   * A surface and open properties that apply() writes back to a vent together.
   */
  private static class VentSurfSnapshot {
    private final Surface d_surf;
    private final Vent.OpenProps d_openProps;
    
    public VentSurfSnapshot(Vent vent) {
      d_surf = vent.getSurface();
      d_openProps = vent.getOpenProps();
    }
    
    public VentSurfSnapshot(Surface surf, Vent.OpenProps openProps) {
      d_surf = surf;
      d_openProps = openProps;
    }
    
    public void apply(Vent vent) {
      vent.setSurface(d_surf);
      vent.setOpenProps(d_openProps);
    }
  }

  private static class ConnectWithHvac extends guiAction {
    private static final long serialVersionUID = -3466016507346646669L;

    public ConnectWithHvac() {
      super(Intl.intl("Connect with HVAC..."));
      this.putValue(SHORT_DESCRIPTION, Intl.intl("Adds HVAC nodes and connects with an HVAC duct"));
    }
    
    public Collection<Vent> getObjs(PyroMod mod) {
      return mod.getSelectionModel().getSelected(Vent.class);
    }
    
    public void updateEnabled(PyroMod mod) {
      IFilteredCollection<Vent> vents = mod.getSelectionModel().getSelected(Vent.class);
      // Needs exactly two selected objects, both vents.
      boolean enabled = vents.isExclusive() && vents.size() == 2;
      setEnabled(enabled);
    }
    
    public @Override void actionPerformed(ActionEvent e) {
      PyroMod mod = EltaBex.getApp().getMediator();
      List<Vent> vents = new ArrayList<>(getObjs(mod));
      assert vents.size() == 2;
      
      CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());
      
      try {
        // The warning allows only OK or Cancel; Cancel aborts before anything is created.
        Task convertTask = uiConvertToHvac(EltaBex.getApp(), mod, vents, () -> {
          String msg = Intl.intl("The vents in the selection will be converted to compatible HVAC vents.");
          int option = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(), msg,
          Intl.intl("Convert to HVAC Vents"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
          if(option == JOptionPane.OK_OPTION) return true;
          else throw new CancellationException();
        });
        task.addTask(convertTask);
      } catch(CancellationException exc) { return; }
      
      NameGenerator nodeNames = mod.getNames(HvacNode.class);
      // Both names come from one call, so the two new nodes get distinct names.
      List<String> newNodeNames = nodeNames.generateNames(2);
      HvacNode node1 = newNode(newNodeNames.get(0), vents.get(0)),
               node2 = newNode(newNodeNames.get(1), vents.get(1));
      HvacDuct duct = new HvacDuct(mod.getNames(HvacDuct.class).generateName());
      duct.setNodes(node1, node2);
      
      IPyroObject parentObj = Hierarchy.getCommonParent(vents);
      Composite parent = parentObj instanceof Composite ? (Composite) parentObj
                         : mod.getObstructions();
      // The nodes and the duct are added under the vents' common parent group, or under the
      // obstruction root.
      task.addTask(new AddAutoRenameTask<>(parent, node1, node2, duct));
      task.addTask(new SelectTask(mod, duct));
      
      mod.getTaskManager().exec(task, Intl.intl("Connect with HVAC"));
      
      // Opens the editor for the current selection after exec returns; the task above selects the
      // duct.
      editSelectedNode();
    }
    
    private static HvacNode newNode(String name, Vent vent) {
      HvacNode node = new HvacNode(name);
      node.setVent(vent);
      return node;
    }
  }

  private static class ModelCheckManagerAction extends guiAction {
    private static final long serialVersionUID = 8074309454032464721L;
    private static final ImageIcon ICON =
        createIcon("eltabex/icons/clipboard-check.png");
    
    public ModelCheckManagerAction() {
      super(Intl.intl("Edit Model Checks..."), ICON);
      putValue(SHORT_DESCRIPTION, Intl.intl("Edit Model Checks..."));
    }
    
    public @Override void actionPerformed(ActionEvent e) {
      editModelChecks(null);
    }
  } // end nested class

  /**
   * Sets or clears option bits on each obstruction and records each one's previous full option
   * set. Undo clears all options and then sets the recorded ones.
   */
  private static class SetObstOptionsTask extends AUndoableTask {
    public final Collection<? extends IObstruction> obsts;
    public final int options;
    public final boolean state;
    /**
     * Indexed by iteration order, so the collection must iterate the same way in run and in undo.
     */
    private int[] d_prevOptions = null;
    
    public SetObstOptionsTask(Collection<? extends IObstruction> obsts, int options, boolean state) {
      this.obsts = obsts; this.options = options; this.state = state;
    }
    
    public @Override void run() {
      if(obsts.isEmpty()) return;
      // Updates are paused on the first obstruction's domain, if it has one.
      PyroMod domain = obsts.iterator().next().getDomain();
      if(domain != null) domain.pauseUpdates();
      d_prevOptions = new int[obsts.size()];
      int ix = 0;
      for(IObstruction obst : obsts) {
        d_prevOptions[ix++] = obst.getSetOptions();
        obst.setOptions(options, state);
      }
      if(domain != null) domain.resumeUpdates();
    }
    
    public @Override void undo() {
      if(obsts.isEmpty()) return;
      PyroMod domain = obsts.iterator().next().getDomain();
      if(domain != null) domain.pauseUpdates();
      int ix = 0;
      // clear the options, then restore the ones recorded by run()
      for(IObstruction obst : obsts) {
        obst.setOptions(IObstruction.ALL_OPTIONS, false);
        obst.setOptions(d_prevOptions[ix++], true);
      }
      d_prevOptions = null;
      if(domain != null) domain.resumeUpdates();
    }
  } // end nested class

  private static class SetObstOptionAction extends guiAction {
    private static final long serialVersionUID = 1L;
    
    public SetObstOptionAction(String name, int options, boolean state) {
      // Copies the flattened selection into a list and calls setObstructionOption with isNew
      // false, so the change goes through the TaskManager.
      super(name, e -> {
        PyroMod mod = EltaBex.getApp().getMediator();
        Collection<IObstruction> selObsts = new ArrayList<>(
          mod.getSelectionModel().flatten(IObstruction.class));
        setObstructionOption(EltaBex.getApp().getActiveFrame(), mod, name,
          selObsts, options, state, false);
      });
      setEnabledUpdator(() -> {
        PyroMod mod = EltaBex.getApp().getMediator();
        Collection<? extends IObstruction> obsts =
          mod.getSelectionModel().flatten(IObstruction.class);
        // Enabled when any selected obstruction has the option in the opposite state.
        return obsts.stream().anyMatch(o -> o.getOptions(options) != state);
      });
    }
  } // end nested class

  public static void setObstructionOption(
  Window parent, PyroMod mod, String actionName, Collection<? extends IObstruction> obsts,
  int options, boolean state, boolean isNew
  ) {
    // With isNew the task runs immediately, outside the TaskManager; otherwise it is executed as a
    // step named after the action.
    Consumer<Task> invokeTask = task -> {
      if(isNew) task.run(); else mod.getTaskManager().exec(task, actionName);
    };
    
    // turning on option 0x80 first validates the obstructions that do not have it yet
    if(state && (options & 0x80) != 0) {
      // Obstructions that already have OPTION_WRITEGEOM are neither validated nor included in the
      // task.
      Collection<IObstruction> modifiedGEOMObsts = theUtil.filter(obsts, obst -> !obst.getOptions(IObstruction.OPTION_WRITEGEOM));
      Collection<GEOMValidation<IObstruction>> validated = validateGEOM(Application.getApp().getActiveFrame(), modifiedGEOMObsts);
      
      // A null result (cancelled) or an empty one changes nothing.
      if(validated != null && !validated.isEmpty()) {
        CompositeTask<PyroMod> ctask = new CompositeTask<>(mod);
        ctask.addTask(new SetObstOptionsTask(theUtil.map(validated, entry -> entry.obst), options, state));
        // Geometry, surfaces and colours are replaced only for obstructions whose validated
        // geometry differs from their current node.
        for(GEOMValidation<IObstruction> gval : validated)
          if(gval.newGeom != gval.obst.getGeom())
            ctask.addTask(new SetObstGeomTask(
              gval.obst, gval.newGeom, gval.newSurfaces, gval.newColors));
        invokeTask.accept(ctask);
      }
    } else invokeTask.accept(new SetObstOptionsTask(obsts, options, state));
  }

  /**
   * Result of validating one obstruction. newGeom is null when validation returned nothing;
   * otherwise it may be the obstruction's own geometry.
   */
  public static class GEOMValidation<T extends IObstruction> {
    public final T obst; public final IGeomNode newGeom;
    public final Surface[] newSurfaces; public final Color[] newColors;
    public GEOMValidation(T obst, IGeomNode newGeom, Surface[] newSurfaces, Color[] newColors) {
      this.obst = obst; this.newGeom = newGeom; this.newSurfaces = newSurfaces; this.newColors = newColors;
    }
  }

  private static class ValidateGEOMDlg extends guiDialog {
    private static final long serialVersionUID = 1L;
    
    /**
     * Mode values 1, 3 and 2, each with a label and a tooltip; the value becomes the low bits of
     * the validation options.
     */
    private final guiComboBox<Integer> d_mode =
      guiUtil.newCombo(
        1, Intl.intl("Quick"),
        "<html>" +
        Intl.intl("Performs a basic test to see if the object appears manifold, but does<br>" +
        "not check for self-intersection or attempt to clean the object. This<br>" +
        "option is the fastest and ensures the object's geometry will not change,<br>" +
        "but it also cannot fix errors in the object's geometry."),
        3, Intl.intl("Clean if non-manifold"),
        "<html>" +
        Intl.intl("Checks if the object appears to be manifold, and if not, performs an object cleanup.<br>" +
        "This option will only change the object's geometry if necessary, but it might not<br>" +
        "correct the geometry of objects that self-intersect."),
        2, Intl.intl("Force cleanup"),
        "<html>" +
        Intl.intl("Forces the object to be cleaned if possible. This option will likely change the geometry<br>" +
        "of the object, but it will ensure the object does not self-intersect."))
    ;
    private final guiCheckBox d_removeInternalFaces =
      new guiCheckBox(Intl.intl("Remove internal faces"));
    private final guiCheckBox d_removeVestigialFaces = new guiCheckBox(
      Intl.intl("Remove vestigial non-manifold faces"));
    private final guiCheckBox d_keepIsectResult = new guiCheckBox(
      Intl.intl("Keep intersection result even if non-manifold."));
    
    public ValidateGEOMDlg(Window parent) {
      super(parent, Intl.intl("Convert to GEOM"), 9);
      d_removeInternalFaces.setToolTipText("<html>" +
        Intl.intl("Removes invalid faces that appear to be internal to the object. In certain cases,<br>" +
        "this option may remove valid portions of the object. Uncheck if this happens."));
      d_removeVestigialFaces.setToolTipText("<html>" +
        Intl.intl("Removes faces that are not connected to others on at least one edge in an attempt<br>" +
        "to make the object manifold."));
      d_keepIsectResult.setToolTipText("<html>" +
        Intl.intl("Keeps the intersection result even if it's non-manifold. This can be used for<br>" +
        "debugging purposes to try to identify invalid portions of the object."));
  
      guiLabel modeLbl = guiUtil.lbl(
        Intl.intl("Conversion Mode:"), 
        "<html>" +
        Intl.intl("Defines how the geometry of the selected objects will be tested and possibly adjusted<br>" +
        "to ensure the object is a closed manifold as required by FDS.")
      );
      GridBagHelper gb = new GridBagHelper(getDialogPane());
      gb.addRow(modeLbl, d_mode);
      gb.addTitle(Intl.intl("Geometry Clean-up"));
      gb.indent();
      gb.addRow(d_removeInternalFaces, 0);
      gb.addRow(d_removeVestigialFaces, 0);
      gb.unindent();
      if(EltaBex.FDS7_DEBUG)
        gb.addRow(d_keepIsectResult, 0);
      gb.finalizeRows();
  
      // the clean-up options only apply to modes that include bit 2
      d_mode.addItemListener(e -> {
        if(e.getStateChange() != ItemEvent.SELECTED) return;
        // Example: mode 3 gives 3 & 2 = 2, which enables the clean-up boxes; mode 1 gives 0 and
        // disables them.
        boolean isect = (d_mode.getSelectedItem().intValue()
          & 2) != 0;
        d_removeInternalFaces.setEnabled(isect);
        d_removeVestigialFaces.setEnabled(isect);
        d_keepIsectResult.setEnabled(isect);
      });
    }
    
    public void load(GeomUtil.GEOMValidateParams params) {
      int modeOpts = 3;
      // The mode is taken from the two lowest option bits; the remaining flags set the check
      // boxes.
      d_mode.setSelectedItem(params.options & modeOpts);
      d_removeInternalFaces.setSelected(params.test(GeomUtil.OPT_REMOVE_INTERNAL_FACES));
      d_removeVestigialFaces.setSelected(params.test(GeomUtil.OPT_REMOVE_VESTIGIAL_FACES));
      d_keepIsectResult.setSelected(params.test(GeomUtil.OPT_KEEP_ISECT_RESULT_IF_NONMANIFOLD));
    }
    
    public GeomUtil.GEOMValidateParams save() {
      int options = 0x0;
      // Options are rebuilt from scratch: the mode value OR'd with the flags of the checked boxes.
      options |= d_mode.getSelectedItem().intValue();
      if(d_removeInternalFaces.isSelected())
        options |= GeomUtil.OPT_REMOVE_INTERNAL_FACES;
      if(d_keepIsectResult.isSelected())
        options |= GeomUtil.OPT_KEEP_ISECT_RESULT_IF_NONMANIFOLD;
      if(d_removeVestigialFaces.isSelected())
        options |= GeomUtil.OPT_REMOVE_VESTIGIAL_FACES;
      return new GeomUtil.GEOMValidateParams(options);
    }
  } // end nested class

  /**
   * Shared across calls. The dialog starts from the last saved choice and save() replaces it, so
   * choices last for the session.
   */
  private static GeomUtil.GEOMValidateParams s_geomValidateOptions =
    new GeomUtil.GEOMValidateParams(47);

	public static <T extends IObstruction> Collection<GEOMValidation<T>> validateGEOM(Window parent,
			Collection<T> obstructions) {
		// With nothing to validate, or validation turned off in preferences, every obstruction
		// passes with its current geometry, surfaces and colours.
		if (obstructions.isEmpty() || !PyroPrefs.getBoolean(PyroPrefs.VALIDATE_GEOM)) {
			return theUtil.map(obstructions, (obst -> {
				return new GEOMValidation<T>(obst, obst.getGeom(), obst.getSurfaces(), obst.getColors());
			}));
		}

		ValidateGEOMDlg dlg = new ValidateGEOMDlg(parent);
		dlg.load(s_geomValidateOptions);
		// A cancelled dialog returns null, which callers treat as abandoning the change.
		if (dlg.doModal() != guiDialog.OK) {
			return null;
		}
		s_geomValidateOptions = dlg.save();

		TaskProgress progress = new TaskProgress();
		progress.reset(obstructions.size());

		guiProgressMonitor pmonitor = new guiProgressMonitor(parent, Intl.intl("Validating GEOM objects"), true,
				progress, 0, true);

		Callable<Collection<GEOMValidation<T>>> getGeoms = () -> {
			try {
				// Copied into an ArrayList unless it already is one, then processed with a
				// parallel stream.
				List<T> obsts = (obstructions instanceof ArrayList) ? (List<T>) obstructions
						: new ArrayList<>(obstructions);
				List<GEOMValidation<T>> result = obsts.parallelStream().map((T obst) -> {
					Pair<IGeomNode, IntUnaryOperator> conversion = GeomUtil.validateGEOM(s_geomValidateOptions, obst);
					// Progress is advanced once per obstruction from the parallel workers.
					progress.incrementAndCheck(1);

					if (conversion == null) {
						return new GEOMValidation<T>(obst, null, null, null);
					}
					Surface[] newSurfs = obst.getSurfaces();
					Color[] newColors = obst.getColors();
					// Per-face surfaces and colours are remapped only when the geometry changed
					// and the obstruction had more than one surface or colour. The operator maps
					// each new face to an old one. Example: old colours red and blue, with new
					// face 0 mapped to old face 1, give blue.
					if (conversion.v1 != obst.getGeom() && (newSurfs.length != 1 || newColors.length != 1)) {
						Surface[] oldSurfs = newSurfs;
						Color[] oldColors = newColors;
						int numFaces = conversion.v1.getNumPrims(1);
						newSurfs = new Surface[numFaces];
						newColors = new Color[numFaces];
						for (int m = 0; m < numFaces; ++m) {
							int fmap = conversion.v2.applyAsInt(m);
							// A single-entry array is copied to every new face; longer arrays are
							// indexed through the face map.
							newSurfs[m] = (oldSurfs.length > 1) ? oldSurfs[fmap] : oldSurfs[0];
							newColors[m] = (oldColors.length > 1) ? oldColors[fmap] : oldColors[0];
						}
						newSurfs = GeomUtil.optimize(newSurfs);
						newColors = GeomUtil.optimize(newColors);
					}
					return new GEOMValidation<>(obst, conversion.v1, newSurfs, newColors);
				}).collect(Collectors.<GEOMValidation<T>>toList());

				IFilteredCollection<GEOMValidation<T>> filtered = theUtil.filter(result, (entry) -> {
					return entry.newGeom != null;
				});
				if (filtered.isExclusive()) {
					return filtered;
				}

				// Example: five obstructions with two invalid ones give the plural message with
				// the count 2.
				int invalidCount = obsts.size() - filtered.size();
				String msg;
				if (filtered.isEmpty() && obsts.size() == 1) {
					msg = Intl.intl(
							"The selected obstruction appears to be invalid to write as GEOM.\nDo you want to write it as GEOM anyway? This may lead to FDS errors.");
				} else if (invalidCount == 1) {
					msg = Intl.intl(
							"One of the selected obstructions appears to be invalid to write as GEOM.\nDo you want to write it as GEOM anyway? This may lead to FDS errors.");
				} else {
					msg = String.format(Intl.intl(
							"%d of the selected obstructions appear to be invalid to write as GEOM.\nDo you want to write them as GEOM anyway? This may lead to FDS errors."),
							invalidCount);
				}

				// ask on the event thread, since this runs in the progress monitor's worker
				final int[] opt = new int[] { -1 };
				try {
					// The question is asked on the event thread, and the worker waits for the
					// answer.
					EventQueue.invokeAndWait(() -> {
						opt[0] = guiUtil.showNegativeConfirmDialog(parent, msg, Intl.intl("GEOM Conversion Failed"), 1);
					});
				} catch (Throwable t) {
					// not much else we can do here
					TeciLogging.log(LOGGER, t);
				}
				int option = opt[0];

				// Answer 1 keeps only the valid results; 0 also keeps the invalid ones with their
				// unchanged geometry. Anything else, including the -1 left when the dialog could
				// not be shown, returns null.
				switch (option) {
				case 1:
					return filtered;
				case 0:
					return theUtil.map(result, (entry) -> {
						return (entry.newGeom != null) ? entry
								: new GEOMValidation<>(entry.obst, entry.obst.getGeom(), entry.obst.getSurfaces(),
										entry.obst.getColors());
					});
				default:
					return null;
				}
			} catch (CancellationException e) {
				return null;
			}
		};

		try {
			return pmonitor.exec(getGeoms);
		} catch (ExecutionException e) {
			// A worker failure is rethrown unchecked with its cause.
			throw new RuntimeException(e.getCause());
		}
	}

	private static class FindObjectsAction extends guiAction {
		private static final long serialVersionUID = -6112121873537434014L;

		public FindObjectsAction() {
			super(Intl.intl("Find..."));
			putValue(SHORT_DESCRIPTION, Intl.intl("Find objects matching a search string"));
			putValue(ACCELERATOR_KEY, Accelerators.FIND);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			EltaBex app = EltaBex.getApp();
			PyroFindDlg find = new PyroFindDlg(app.getActiveFrame(), app.getMediator());

			// The find dialog is modeless, so editing can continue while it is open.
			find.doModeless();
		}

	}

	private static class EditOpenMpAction extends guiAction {
		private static final long serialVersionUID = 1903040629493204595L;

		public EditOpenMpAction() {
			super(Intl.intl("OpenMP Environment..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod pyMod = EltaBex.getApp().getMediator();
			SimParams sp = pyMod.getSimParams();
			OpenMpDlg dlg = new OpenMpDlg(EltaBex.getApp().getMainFrame());
			// The dialog starts from the model's OpenMP settings and saves through its own task on
			// OK.
			dlg.initFrom(sp.getOpenMp());
			if (dlg.doModal() == guiDialog.OK) {
				Task tsk = dlg.getSaveTask(sp.getOpenMp());
				pyMod.getTaskManager().exec(tsk, Intl.intl("Edit OpenMP Environment"));
			}
		}
	}

	/**
	 * Returns the general import action under this name.
	 */
	public static Action getImportDXFAction() {
		return IMPORT_ACTION;
	}

	public static Action getProtectAction() {
		return PROTECT_ACTION;
	}

	public static Action getTranslateAction() {
		return TRANSLATE_ACTION;
	}

	public static Action getMirrorAction() {
		return MIRROR_ACTION;
	}

	public static Action getScaleAction() {
		return SCALE_ACTION;
	}

	public static Action getRotateAction() {
		return ROTATE_ACTION;
	}

	public static Action getGridAction() {
		return GRID_ACTION;
	}

	/**
	 * The subdivide getter returns the split-mesh action from ActionsMesh.
	 */
	public static Action getSubdivideMeshAction() {
		return SPLIT_MESH_ACTION;
	}

	public static Action getPartitionMeshAction() {
		return PARTITION_MESH_ACTION;
	}

	public static Action getRefineMeshAction() {
		return REFINE_MESH_ACTION;
	}

	public static Action getMergeMeshAction() {
		return MERGE_MESH_ACTION;
	}

	public static AddWallAction getAddWallAction() {
		return ADD_WALL_ACTION;
	}

	public static AddVentAction getAddVentAction() {
		return ADD_VENT_ACTION;
	}

	public static AddSlabAction getAddSlabAction() {
		return ADD_SLAB_ACTION;
	}

	public static AAddPartCloudAction getAddPartCloudAction() {
		return ADD_PART_CLOUD_ACTION;
	}

	public static AddHoleAction getAddHoleAction() {
		return ADD_HOLE_ACTION;
	}

	public static RasterizeObjectsAction getRasterizeAction() {
		return RASTERIZE_OBJECTS_ACTION;
	}

	public static Action getUndoAction() {
		return UNDO_ACTION;
	}

	public static Action getRedoAction() {
		return REDO_ACTION;
	}

	public static guiAction getCopyAction() {
		return COPY_ACTION;
	}

	public static Action getCopyFDSAction() {
		return COPY_FDS_ACTION;
	}

	public static guiAction getCutAction() {
		return CUT_ACTION;
	}

	public static RemoveSelectedNodeAction getDeleteAction() {
		return REMOVE_SELECTED_NODE_ACTION;
	}

	public static EditSelectedNodeAction getEditNodeAction() {
		return EDIT_SELECTED_NODE_ACTION;
	}

	public static Action getEnableNodeAction() {
		return ENABLE_NODE_ACTION;
	}

	public static Action getDisableNodeAction() {
		return DISABLE_NODE_ACTION;
	}

	public static Action getToggleNodePerScenarioAction() {
		return TOGGLE_NODE_PER_SCENARIO_ACTION;
	}

	public static Action getHideNodeAction() {
		return HIDE_NODE_ACTION;
	}

	public static Action getHideUnselectedNodeAction() {
		return HIDE_UNSELECTED_NODE_ACTION;
	}

	public static guiAction getPasteAction() {
		return PASTE_ACTION;
	}

	public static Action getShowAllNodesAction() {
		return SHOW_ALL_NODES_ACTION;
	}

	public static Action getShowNodeAction() {
		return SHOW_NODE_ACTION;
	}

	public static AddFloorFromGeomAction getAddFloorFromGeomAction() {
		return ADD_FLOOR_FROM_GEOM_ACTION;
	}

	public static OpenGridsAction getOpenGridsAction() {
		return OPEN_GRIDS_ACTION;
	}

	public static MaterialManagerAction getMaterialManagerAction() {
		return MATERIAL_MANAGER_ACTION;
	}

	public static SurfaceManagerAction getSurfaceManagerAction() {
		return SURFACE_MANAGER_ACTION;
	}

	public static ReactionManagerAction getReactionManagerAction() {
		return REACTION_MANAGER_ACTION;
	}

	public static SprayModelManagerAction getSprayModelManagerAction() {
		return SPRAY_MODEL_MANAGER_ACTION;
	}

	public static SprinklerLinkModelManagerAction getSprinklerLinkModelManagerAction() {
		return SPRINKLER_LINK_MODEL_MANAGER_ACTION;
	}

	public static HeatLinkModelManagerAction getHeatLinkModelManagerAction() {
		return HEAT_LINK_MODEL_MANAGER_ACTION;
	}

	public static SelectByColorAction getSelectByColorAction() {
		return SELECT_BY_COLOR_ACTION;
	}

	public static SelectByBIMTypeAction getSelectByBimAction() {
		return SELECT_BY_BIM_TYPE_ACTION;
	}

	public static Action getResultsPreviewAction() {
		return RESULTS_PREVIEW_ACTION;
	}

	public static Action getEditSimulationPropertiesAction() {
		return EDIT_SIMULATION_PROPERTIES_ACTION;
	}

	public static BoundaryQuantityAction getBoundaryConditionAction() {
		return BOUNDARYQUANTITY_ACTION;
	}

	public static IsosurfaceAction getIsosurfaceAction() {
		return ISOSURFACE_ACTION;
	}

	public static Plot3DAction getPlot3DAction() {
		return PLOT3D_ACTION;
	}

	public static HVACOutputAction getHVACOutputAction() {
		return HVAC_OUTPUT_ACTION;
	}

	public static SliceAction getSliceAction() {
		return SLICE_ACTION;
	}

	public static Slice3DAction getSlice3DAction() {
		return SLICE3D_ACTION;
	}

	public static ProfListAction getProfListAction() {
		return PROF_ACTION;
	}

	public static ParticleAction getParticleAction() {
		return PARTICLE_ACTION;
	}

	public static SmodLinkModelsAction getSmokeDetectorModelsAction() {
		return SMOD_MODELS_ACTION;
	}

	/**
	 * Typed as Action; updateActions uses it to enable sorting only when a group is selected.
	 */
	public static Action getSortAction() {
		return SORT_ACTION;
	}

	public static Action getTCPlotsAction() {
		return TC_PLOTS_ACTION;
	}

	public static Action getExSpecListAction() {
		return EXSPEC_LIST_ACTION;
	}

	/**
	 * The HVAC list action opens the HVAC manager with nothing preselected.
	 */
	public static Action getHvacListAction() {
		return EDIT_HVAC;
	}

	public static Action getModelCheckManagerAction() {
		return MODEL_CHECK_MANAGER_ACTION;
	}

	public static Action getCrashAction() {
		return CRASH_ELTABEX;
	}

	public static Action getEditOpenMpAction() {
		return EDIT_OPENMP_ACTION;
	}

	public static Action getFindAction() {
		return FIND_ACTION;
	}

	/**
	 * The plain view getters return the GLOBAL variants, which are not tied to a context
	 * selection.
	 */
	public static Action getNewViewAction() {
		return GLOBAL_ADD_VIEW;
	}

	public static Action getNewSectionBoxAction() {
		return GLOBAL_ADD_SECTION_BOX;
	}

	public static Action getResetSectionBoxAction() {
		return GLOBAL_RESET_SECTION_BOX;
	}

	public static Action getSaveViewpointAction() {
		return GLOBAL_SAVE_VIEW_CAMERA;
	}

	public static Action getResetViewpointAction() {
		return GLOBAL_SHOW_VIEW_CAMERA;
	}
}
