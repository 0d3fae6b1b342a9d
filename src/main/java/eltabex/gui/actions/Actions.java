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

/**
 * Registry of the application's shared Swing actions. Each action is one static instance, so
 * menus, toolbars and context menus that use the same constant share one object, and enabling or
 * disabling it shows in all of them at once. Because every field is built during static
 * initialization, a constructor here that fails stops the whole class from loading.
 */
public class Actions {
    private final static Logger LOGGER = Logger.getLogger(Actions.class.getName());

    /**
     * Cache of icons keyed by String. Hashtable is synchronized and rejects null keys and null
     * values, so a null key or a failed icon load must not be put here.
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
     * The two instances differ only in the boolean argument, which keeps a context-menu variant
     * apart from the global menu variant. The same pattern is used for the paired view actions
     * further down.
     */
    public static final AddGroupAction CONTEXT_ADD_GROUP_ACTION = new AddGroupAction(true);
    public static final AddGroupAction GLOBAL_ADD_GROUP_ACTION = new AddGroupAction(false);
    public static final ChangeGroupAction CHANGE_GROUP = new ChangeGroupAction();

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
     * Both options use the same value 128 and differ only in the boolean, so the flag decides
     * whether objects are written as GEOM or as OBST.
     */
    public static final SetObstOptionAction WRITE_AS_GEOM = new SetObstOptionAction(Intl.intl("Write as GEOM..."), 128, true);
    public static final SetObstOptionAction WRITE_AS_OBST = new SetObstOptionAction(Intl.intl("Write as OBST"), 128, false);

    public static final UndoAction UNDO_ACTION = new UndoAction();
    public static final RedoAction REDO_ACTION = new RedoAction();
    public static final CopyAction COPY_ACTION = new CopyAction();
    public static final CopyFDSRecordsAction COPY_FDS_ACTION = new CopyFDSRecordsAction();
    public static final GridAction GRID_ACTION = new GridAction();
    public static final ZonesAction ZONES_ACTION = new ZonesAction();
    public static final ControlsAction CONTROLS_ACTION = new ControlsAction();
    public static final CutAction CUT_ACTION = new CutAction();
    public static final EditSelectedNodeAction EDIT_SELECTED_NODE_ACTION = new EditSelectedNodeAction();
    public static final ChangeEnabledNodeAction ENABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Enable Object(s)"), true);
    public static final ChangeEnabledNodeAction DISABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Disable Object(s)"), false);
    /**
     * Uses the three-argument constructor. The extra true makes this instance act per scenario
     * rather than enabling objects across the whole model.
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
     * No icon is passed, unlike the results action below. Both route the chosen file to
     * FDSRunMonitor.showResults and differ only in the ResultsApp value and the file filters they
     * accept.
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
    public static final Results3dAction VIEW_RESULTS_ACTION = new Results3dAction();

    /**
     * The three plot actions share one class and are told apart by the final integer (3, 4 or 5)
     * and by their label and icon.
     */
    public static final TimeHistoryResultsAction VIEW_HRR_RESULTS_ACTION =
            new TimeHistoryResultsAction(Intl.intl("Plot Thermal Results"), PyroGuiUtil.loadEltaBexIcon("burn16.png", 8), 3);
    public static final TimeHistoryResultsAction VIEW_DEVC_RESULTS_ACTION =
            new TimeHistoryResultsAction(Intl.intl("Plot Device Results"),
                    PyroGuiUtil.loadEltaBexIcon("smoke.png", 8), 4);
    public static final TimeHistoryResultsAction VIEW_CTRL_RESULTS_ACTION =
            new TimeHistoryResultsAction(Intl.intl("Plot Control Results"),
                    PyroGuiUtil.loadEltaBexIcon("or16.png", 8), 5);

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

    public static final CrashAction CRASH_ELTABEX = new CrashAction();

    public static final EditOpenMpAction EDIT_OPENMP_ACTION = new EditOpenMpAction();

    public static final SelectHvacNetwork SELECT_HVAC_NETWORK = new SelectHvacNetwork();

    public static final guiAction SPLIT_MESH_ACTION = new ActionsMesh.SplitMeshAction();
    public static final guiAction PARTITION_MESH_ACTION = new ActionsMesh.PartitionMeshAction();
    public static final guiAction REFINE_MESH_ACTION = new ActionsMesh.RefineMeshAction();
    public static final guiAction MERGE_MESH_ACTION = new ActionsMesh.MergeMeshAction();

    public static final EditLibAction EDIT_LIBRARIES_ACTION = new EditLibAction();

    /**
     * These raw-typed NewDeviceAction fields take the device class and 0. The time device below is
     * the one that supplies its own icon and editor factory.
     */
    public static final NewDeviceAction NEW_GAS_POINT_DEVICES_ACTION = new NewDeviceAction<>(
            Intl.intl("New Gas-phase Device..."), GasPointMeasurer.class, 0);
    public static final NewDeviceAction NEW_SOLID_POINT_DEVICES_ACTION = new NewDeviceAction<>(
            Intl.intl("New Solid-phase Device..."), SolidPointMeasurer.class, 0);
    public static final NewDeviceAction NEW_THERMOCOUPLE_ACTION = new NewDeviceAction<>(
            Intl.intl("New Thermocouple..."), Thermocouple.class, 0);
    /**
     * The same label and FEDMeasurer class are registered twice, once here and once in the next
     * field, as two separate instances.
     */
    public static final NewDeviceAction NEW_FED_DEVICE_ACTION = new NewDeviceAction<>(
            Intl.intl("New FED Device..."), FEDMeasurer.class, 0);
    public static final NewDeviceAction NEW_FED_MEASURER_ACTION = new NewDeviceAction<>(
            Intl.intl("New FED Device..."), FEDMeasurer.class, 0);
    /**
     * Builds a gas-phase device that is preset to the TIME quantity. Its editor opens in CREATE
     * mode with "Time" as the text for both of its string arguments.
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
     * A transform action only supplies its labels, icon and a factory. The factory receives the
     * model and the selected objects and opens the matching dialog.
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

    /**
     * This is the only transform action built without an icon, so it uses the icon-less super
     * constructor.
     */
    private static class ScaleAction extends TransformAction {
        private static final long serialVersionUID = -3336637975398614805L;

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
     * New obstructions start as a 1×1×1 axis-aligned box at the origin. The box's single surface
     * comes from the mediator's current default surface at the moment the action runs, not when
     * the action was created.
     */
    private static class AddWallAction extends AddModelObjAction<Obstruction> {
        private static final long serialVersionUID = -4722144147954253932L;

        public AddWallAction() {
            super(Intl.intl("New Obstruction")+"...",
                    Intl.intl("New Obstruction"), PyroGuiUtil.loadEltaBexIcon("newblock16_2.gif"), mediator->{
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
                // The quad's corners go in counter-clockwise order when seen from +z, giving a 1×1
                // square in the z=0 plane.
                Quad base = new Quad(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0));
                // The extrusion runs downward. With (0,0,-0.2) the slab fills z from -0.2 to 0, so
                // its top face sits on the z=0 plane.
                IGeom defGeom = new ExtrudedPoly(base, new Vector3d(0, 0, -0.2));
                return new Obstruction(Intl.intl("Slab"), GeomNodeUtil.newNode(defGeom), new Surface[] {mediator.getDefaultSurface()});
            });
        }
    }

    private static class AddVentAction extends AddModelObjAction<Vent> {
        private static final long serialVersionUID = 2560652193221572890L;

        /**
         * Unlike obstructions and holes, which always get a fixed name, a vent gets a name
         * generated by the model's Vent name registry, so repeated adds produce different names.
         */
        public AddVentAction() {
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
                // A hole takes a default 1×1×1 box at the origin, the same as an obstruction, but
                // it has no surface.
                AABoxGeom geom = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1));
                return new Hole(Intl.intl("Hole"), GeomNodeUtil.newNode(geom));
            });
        }
    }

    private static class AddPartCloudAction extends AAddPartCloudAction {
        private static final long serialVersionUID = 6485134319840189877L;

        /**
         * The geometry supplier takes no arguments, so each particle cloud starts as a fresh 1×1×1
         * box at the origin.
         */
        public AddPartCloudAction() {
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
}
