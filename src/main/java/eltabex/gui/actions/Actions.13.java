package eltabex.gui.actions;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.gui.OpenMpDlg;
import eltabex.gui.PyroFindDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.auditing.RunModelCheckDlg;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class Actions {

	private static final Logger LOGGER = Logger.getLogger(Actions.class.getName());

	public static final ProtectAction PROTECT_ACTION = new ProtectAction();
	public static final Action TRANSLATE_ACTION = new TranslateAction();
	public static final Action MIRROR_ACTION = new MirrorAction();
	public static final Action SCALE_ACTION = new ScaleAction();
	public static final Action ROTATE_ACTION = new RotateAction();

	public static final AddWallAction ADD_WALL_ACTION = new AddWallAction();
	public static final AddVentAction ADD_VENT_ACTION = new AddVentAction();
	public static final AddSlabAction ADD_SLAB_ACTION = new AddSlabAction();
	public static final AddHoleAction ADD_HOLE_ACTION = new AddHoleAction();
	public static final AddPartCloudAction ADD_PART_CLOUD_ACTION = new AddPartCloudAction();
	public static final RasterizeObjectsAction RASTERIZE_OBJECTS_ACTION = new RasterizeObjectsAction();
	public static final GridAction GRID_ACTION = new GridAction();

	public static final guiAction SPLIT_MESH_ACTION = new ActionsMesh.SplitMeshAction();
	public static final guiAction PARTITION_MESH_ACTION = new ActionsMesh.PartitionMeshAction();
	public static final guiAction REFINE_MESH_ACTION = new ActionsMesh.RefineMeshAction();
	public static final guiAction MERGE_MESH_ACTION = new ActionsMesh.MergeMeshAction();

	public static final Action SORT_ACTION = new SortAction();
	public static final Action IMPORT_ACTION = new ImportAction();

	/**
	 * Holds the geometry, per-face surfaces and per-face colors to write for one obstruction.
	 * newGeom is null when validation rejected the obstruction.
	 */
	public static class GEOMValidation<T extends IObstruction> {
		public final T obst;
		public final IGeomNode newGeom;
		public final Surface[] newSurfaces;
		public final Color[] newColors;

		public GEOMValidation(T obst, IGeomNode newGeom, Surface[] newSurfaces, Color[] newColors) {
			this.obst = obst;
			this.newGeom = newGeom;
			this.newSurfaces = newSurfaces;
			this.newColors = newColors;
		}

	}

	/**
	 * These options are shared by every validation run and are replaced each time the user
	 * confirms the options dialog.
	 */
	private static GeomUtil.GEOMValidateParams s_geomValidateOptions = new GeomUtil.GEOMValidateParams(47);

	/**
	 * Returns one validation entry per obstruction to write as GEOM, or null when the user cancels
	 * the options dialog, the progress monitor or the confirmation. With an empty input, or with
	 * validation turned off in preferences, every obstruction is passed through unchanged and no
	 * dialog is shown.
	 */
	public static <T extends IObstruction> Collection<GEOMValidation<T>> validateGEOM(Window parent,
			Collection<T> obstructions) {
		if (obstructions.isEmpty() || !PyroPrefs.getBoolean(PyroPrefs.VALIDATE_GEOM)) {
			return theUtil.map(obstructions, (obst -> {
				return new GEOMValidation<T>(obst, obst.getGeom(), obst.getSurfaces(), obst.getColors());
			}));
		}

		ValidateGEOMDlg dlg = new ValidateGEOMDlg(parent);
		dlg.load(s_geomValidateOptions);
		if (dlg.doModal() != 1) {
			return null;
		}
		// The chosen options are kept in a static field so the dialog opens with the previous
		// choices the next time it is shown.
		s_geomValidateOptions = dlg.save();

		TaskProgress progress = new TaskProgress();
		progress.reset(obstructions.size());

		guiProgressMonitor pmonitor = new guiProgressMonitor(parent, Intl.intl("Validating GEOM objects"), true,
				progress, 0, true);

		Callable<Collection<GEOMValidation<T>>> getGeoms = () -> {
			try {
				// An ArrayList is used as is, and any other collection is copied so that it can be
				// streamed and counted as a list.
				List<T> obsts = (obstructions instanceof ArrayList) ? (List<T>) obstructions
						: new ArrayList<>(obstructions);
				// Each obstruction is validated independently on a parallel stream, and progress
				// is advanced once per obstruction. The progress total was reset to the collection
				// size so the bar reaches its end.
				List<GEOMValidation<T>> result = obsts.parallelStream().map((T obst) -> {
					Pair<IGeomNode, IntUnaryOperator> conversion = GeomUtil.validateGEOM(s_geomValidateOptions, obst);
					// incrementAndCheck runs inside the parallel map, so a CancellationException
					// thrown here surfaces in the outer catch, which returns null.
					progress.incrementAndCheck(1);

					if (conversion == null) {
						return new GEOMValidation<T>(obst, null, null, null);
					}
					Surface[] newSurfs = obst.getSurfaces();
					Color[] newColors = obst.getColors();
					// Faces are remapped only when the geometry was actually replaced and the
					// obstruction has per-face surfaces or colors; a single surface and a single
					// color apply to any face count, so they are kept as is.
					if (conversion.v1 != obst.getGeom() && (newSurfs.length != 1 || newColors.length != 1)) {
						Surface[] oldSurfs = newSurfs;
						Color[] oldColors = newColors;
						int numFaces = conversion.v1.getNumPrims(1);
						newSurfs = new Surface[numFaces];
						newColors = new Color[numFaces];
						for (int m = 0; m < numFaces; ++m) {
							// The conversion's second element maps each new face index back to the
							// face of the original geometry it came from, which selects the
							// surface and color to carry over. For example, if new face 4 maps to
							// 1, it gets the old surface at index 1.
							int fmap = conversion.v2.applyAsInt(m);
							newSurfs[m] = (oldSurfs.length > 1) ? oldSurfs[fmap] : oldSurfs[0];
							newColors[m] = (oldColors.length > 1) ? oldColors[fmap] : oldColors[0];
						}
						// After remapping, the per-face arrays may hold a single repeated value,
						// so they are passed through optimize before being stored.
						newSurfs = GeomUtil.optimize(newSurfs);
						newColors = GeomUtil.optimize(newColors);
					}
					return new GEOMValidation<>(obst, conversion.v1, newSurfs, newColors);
				}).collect(Collectors.<GEOMValidation<T>>toList());

				IFilteredCollection<GEOMValidation<T>> filtered = theUtil.filter(result, (entry) -> {
					return entry.newGeom != null;
				});
				// When the filter excluded nothing, every obstruction converted, so the result is
				// returned without asking the user.
				if (filtered.isExclusive()) {
					return filtered;
				}

				// Obstructions whose validation returned null geometry are the invalid ones; the
				// message wording depends on that count and on whether only one obstruction was
				// given.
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
					EventQueue.invokeAndWait(() -> {
						opt[0] = guiUtil.showNegativeConfirmDialog(parent, msg, Intl.intl("GEOM Conversion Failed"), 1);
					});
				} catch (Throwable t) {
					// not much else we can do here
					TeciLogging.log(LOGGER, t);
				}
				// If invokeAndWait fails, opt stays at -1. That falls to the default branch and
				// the whole operation is cancelled.
				int option = opt[0];

				switch (option) {
				// Option 1 writes only the obstructions that validated; the invalid ones are
				// dropped from the returned collection.
				case 1:
					return filtered;
				// Option 0 keeps every obstruction, and each invalid one falls back to its current
				// geometry, surfaces and colors.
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
			// exec runs the callable under the modal progress monitor. A failure inside it is
			// rethrown unchecked, carrying the original cause.
			return (Collection<GEOMValidation<T>>) pmonitor.exec(getGeoms);
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	private static class AddWallAction extends AddModelObjAction<Obstruction> {
		private static final long serialVersionUID = -4722144147954253932L;

		public AddWallAction() {
			super(Intl.intl("New Obstruction") + "...", Intl.intl("New Obstruction"),
					PyroGuiUtil.loadEltaBexIcon("newblock16" + "_2.gif"), (mediator -> {
						// New obstructions start as a unit box at the origin, using the model's
						// default surface on all faces.
						AABoxGeom defGeom = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1));
						return new Obstruction(Intl.intl("Obstruction"), GeomNodeUtil.newNode(defGeom),
								new Surface[] { mediator.getDefaultSurface() });
					}));
		}
	}

	private static class AddSlabAction extends AddModelObjAction<Obstruction> {
		private static final long serialVersionUID = 647205419302082191L;

		public AddSlabAction() {
			super(Intl.intl("New Slab") + "...", Intl.intl("New Slab"),
					PyroGuiUtil.loadEltaBexIcon("new_triangle.png"), (mediator -> {
						// The default slab is a 1 x 1 square at z = 0, extruded 0.2 downward.
						IGeom defGeom = new ExtrudedPoly(
								new Quad(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0),
										new Point3d(0, 1, 0)),
								new Vector3d(0, 0, -0.2));
						return new Obstruction(Intl.intl("Slab"), GeomNodeUtil.newNode(defGeom),
								new Surface[] { mediator.getDefaultSurface() });
					}));
		}
	}

	private static class AddVentAction extends AddModelObjAction<Vent> {
		private static final long serialVersionUID = 2560652193221572890L;

		public AddVentAction() {
			super(Intl.intl("New Vent") + "...", Intl.intl("New Vent"),
					PyroGuiUtil.loadEltaBexIcon("newvent16" + ".gif"),
					(mediator -> new Vent(mediator.getNames(Vent.class).generateName(), mediator.getDefaultSurface(),
							new AARectangle())));
		}
	}

	private static class AAddPartCloudAction extends AddModelObjAction<PartCloud> {
		private static final long serialVersionUID = 1125160956409643531L;

		public AAddPartCloudAction(String title, Icon icon, Supplier<IGeom> geomSupplier) {
			super((title + "..."), title, icon, (mod -> {
				IGeom defGeom = geomSupplier.get();
				return new PartCloud(Intl.intl("Particle Cloud"), getDefaultParticle(mod), defGeom);
			}));
		}

		/**
		 * Prefers the water particle. Otherwise it takes the first particle in the flattened list,
		 * and returns null if the model has no particles.
		 */
		private static Particle getDefaultParticle(PyroMod mod) {
			ParticleList parts = mod.getPartList();
			Particle defPart = parts.get(ParticleList.WATER);
			if ((defPart == null) && !parts.flatten().isEmpty()) {
				defPart = (Particle) parts.flatten().iterator().next();
			}
			return defPart;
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
			dlg.initFrom(sp.getOpenMp());
			// The OpenMP settings change only through a task run by the model's task manager, and
			// only after the dialog is confirmed.
			if (dlg.doModal() == 1) {
				Task tsk = dlg.getSaveTask(sp.getOpenMp());
				pyMod.getTaskManager().exec(tsk, Intl.intl("Edit OpenMP Environment"));
			}
		}
	}

	private static class RunModelChecksAction extends guiAction {
		public RunModelChecksAction() {
			super(Intl.intl("Run Model Checks..."));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			RunModelCheckDlg dlg = new RunModelCheckDlg(EltaBex.getApp().getMainFrame(), EltaBex.getApp().getMediator());
			dlg.doModeless();
			// The dialog is made visible before processing starts, so it is already on screen
			// while the checks run.
			dlg.process();
		}
	}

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

	public static Action getSortAction() {
		return SORT_ACTION;
	}

	public static Action getTCPlotsAction() {
		return TC_PLOTS_ACTION;
	}

	public static Action getExSpecListAction() {
		return EXSPEC_LIST_ACTION;
	}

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
