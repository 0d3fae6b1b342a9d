package eltabex.gui.actions;
import static eltabex.Intl.intl;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import javax.swing.ImageIcon;

import eltabex.Accelerators;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.gui.tasks.SimulationTask;
import eltabex.io.PyroDataContainer;
import eltabex.io.fds.EnabledFilter;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSStringRenderer;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**Contains the guiActions for the EltaBex application.
 */
public class Actions {
	private static final Logger LOGGER = Logger.getLogger(Actions.class.getName());
	/** Flavor for mixed (EltaBex) data. */
	public static DataFlavor PYRO_DATA_FLAVOR = new DataFlavor(PyroDataContainer.class, "Mixed EltaBex Data");
	/** Flavor for FDS-only data. */
	public static DataFlavor FDS_DATA_FLAVOR = DataFlavor.stringFlavor;
	/** VIEW action to set the selected view as active. */
	public static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();
	/** Show the camera for the selected node. */
	@SuppressWarnings("unused")
	public static final ViewActions.ShowViewpoint CONTEXT_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(true);
	/** Edit the properties of the currently-selected object. */
	public static final EditSelectedNodeAction EDIT_SELECTED_NODE_ACTION = new EditSelectedNodeAction();
	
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
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			doCopy(mediator, Toolkit.getDefaultToolkit().getSystemClipboard(), FDS_DATA_FLAVOR);
		}		
	}

	/** Puts the selected data in the mediator into the clipboard. Copies the data in the supplied 
	 * <code>copyFlavors</code>. */
	public static void doCopy(PyroMod srcContainer, Clipboard c, DataFlavor ...copyFlavors) {
		LOGGER.info("Copying...");
		Application.getApp().beginWaitCursor();
		Collection<IPyroObject> sel = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
		try {
			ObjectSelection os = copyObjects(srcContainer, sel, true, copyFlavors);
			// The selection is its own clipboard owner.
			c.setContents(os, os);
		}
		catch(IllegalStateException e) {
			PyroGuiUtil.showError(Application.getApp(), intl("Clipboard Unavailable"), intl("The clipboard is unavailable."), e);
		} catch (IOException e) {
			PyroGuiUtil.showError(Application.getApp(), intl("Cannot Copy Objects"), intl("Cannot copy selected objects."), e);
		}
		// This is not in a finally block, so an unchecked exception other than
		// IllegalStateException leaves the wait cursor on.
		Application.getApp().endWaitCursor();
	}
	/** Returns the set of data flavors that are exported by the Copy action. */
	public static Set<DataFlavor> getSupportedCopyFlavors() {
		DataFlavor[] flavors = { PYRO_DATA_FLAVOR, FDS_DATA_FLAVOR };
		// An identity set, so flavors are matched by reference to these two constants, not by
		// DataFlavor.equals.
		return new IdentityHashSet<>(Arrays.asList(flavors));
	}
	/** Returns the set of data flavors that this application handles on the Paste action. */
	public static Set<DataFlavor> getSupportedPasteFlavors() {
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
			// Any Set is used as-is for the containment checks below, so no second copy is made in
			// that case; for other collections an identity set is built lazily, only once a bridge
			// with linked objects is found.
			if(objectsToCopy instanceof Set) copySet = (Set<? extends IPyroObject>)objectsToCopy;
			
			boolean modified = false;
			List<IPyroObject> bridgedObjs = new ArrayList<>();
			for(IBridgeObj bridge : container.getBridges().flatten()) {
				bridgedObjs.clear();
				bridge.getBridgedObjects(bridgedObjs); // get bridged objects
				if(bridgedObjs.isEmpty()) continue;	
				
				// a leak to the outer zone does not require the outer zone to be copied
				if(bridge instanceof Leak) {
					// The outer zone is dropped from the linked objects, so a leak whose other end
					// is the outer zone is copied along with just its inner zone.
					bridgedObjs.remove(container.getZoneMgr().getOuter());
				}

				// if the objects being copied contain all of the bridged objects, add implicitly
				if(copySet == null) copySet = new IdentityHashSet<>(objectsToCopy);
				// A bridge is added only when every linked object, composites expanded, is in the
				// copy set. A bridge with even one linked object left out is not copied, so it
				// never comes back pointing at nothing on paste.
				if(Hierarchy.flattenComposites(copySet).containsAll(bridgedObjs)) {
					// The caller's collection is never changed: it is copied into a new ArrayList
					// once, before the first bridge is added. Later bridges go into that same
					// list. The copy set is not updated, so added bridges don't count when testing
					// the next bridge.
					if(!modified) objectsToCopy = new ArrayList<>(objectsToCopy);
					modified = true;
					((List<IPyroObject>)objectsToCopy).add(bridge);
				}
			}
		}
		
		// prepare a pyro data record
		PyroDataContainer pyroRenData = null;
		if(theUtil.contains(PYRO_DATA_FLAVOR, flavors)) {
			// The copy below goes through Java serialization, so a collection that is not
			// Serializable is first copied into an ArrayList.
			if(!(objectsToCopy instanceof Serializable)) {
				objectsToCopy = new ArrayList<IPyroObject>(objectsToCopy);
			}
			// The copy is a deep serialized one, so later edits to the model don't change what is
			// already on the clipboard.
			Collection<? extends IPyroObject> copy = (Collection<? extends IPyroObject>)theUtil.serialCopy(objectsToCopy);
			pyroRenData = new PyroDataContainer(copy);
		}
		
		// prepare an FDS data record
		String fdsRenData = null;
		if(theUtil.contains(FDS_DATA_FLAVOR, flavors)) {
			// FDS records are written for the flattened objects, so a composite gives the records
			// of its members.
			Collection<IPyroObject> fdsObjectsToCopy = Hierarchy.flatten(objectsToCopy, IPyroObject.class);
			FDSRenderer writer = FDS.newRenderer(container, EltaBex.getApp().getFDSRenderProps(), 
					FDSRenderer.RENDER_ORIGIN.DEFAULT);
			// Raster grids come from all enabled grids of the model, not just the copied objects,
			// so copied records line up with the model's full grid set.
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
		Application.getApp().beginWaitCursor();
		// The copy runs before the delete, so the selection is still in place to copy. If the copy
		// fails, an error is shown but the delete still runs.
		Actions.doCopy(srcContainer, c, PYRO_DATA_FLAVOR);
		Actions.doDelete(srcContainer);
		Application.getApp().endWaitCursor();
	}
	
	/** List of the preferred default actions for the system. */
	private static final List<guiAction> DEFAULT_ACTIONS = Arrays.asList(
			SET_ACTIVE_VIEW_ACTION, CONTEXT_SHOW_VIEW_CAMERA, EDIT_SELECTED_NODE_ACTION );
	/**
	 * Paste option bit flags, meant to be OR-ed together: 1, 2 and 4 each use a separate bit.
	 */
	public static final int PASTEOPT_SELECT_INSERTED_OBJS = 1;
	public static final int PASTEOPT_INSERT_ALL_AS_IMPLICIT = 2;
	public static final int PASTEOPT_INSERT_ALL_AS_EXPLICIT = 4;
	/** Get the default action for this domain (if any). */
	public static guiAction getDefaultAction(PyroMod domain) {
		// The first enabled action in list order wins. The domain argument is not used.
		for(guiAction action : DEFAULT_ACTIONS) {
			if(action.isEnabled()) return action;
		}
		return null;
	}

	/** Edit the selected nodes in the tree. */
	private static class EditSelectedNodeAction extends guiAction {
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
			// Rules are set per class. A subclass with no entry of its own takes the rule of the
			// nearest listed supertype, through findObjectForClass in EDIT_FUNC.
			for(Class type : NONEDIT_TYPES) EDIT_CACHE.put(type, false);
			for(Class type : EDIT_TYPES) EDIT_CACHE.put(type, true);
		}
		/** Calculates, for a given type, whether or not it can be edited. */
		private static final Function<Class, Boolean> EDIT_FUNC = cls -> {
			// only model objects can be edited
			if(!(IPyroObject.class.isAssignableFrom(cls))) return false;
			// do we have a rule for this type or one of its supertypes?
			Boolean result = (Boolean)theUtil.findObjectForClass(EDIT_CACHE, cls);
			// types without a rule can be edited
			return (result == null) ? true : result;
		};
		/** Predicate that returns true if the given object can be opened using the {@link Actions#editSelectedNode()} action. */
		private static Predicate<Object> EDIT_FILTER = obj -> { 
			// look up the cached result for the object's type
			return EDIT_CACHE.computeIfAbsent(obj.getClass(), EDIT_FUNC);
		};

		public void updateEnabled(PyroMod mediator) {
			EltaBexSelectionModel sm = mediator.getSelectionModel();

			// select a suitable category 
			IPyroObject editCategory = null;
			// Editing is enabled only when every selected object is editable and all share one
			// category root. An empty selection leaves editCategory null, so the action is
			// disabled.
			for(Object o : sm.getSelection()) { 
				if(!EDIT_FILTER.test(o)) {
					// only one can be open at a time, so set null so we don't consider it
					editCategory = null;
					break;
				}
				// Safe to cast here, since EDIT_FILTER only passes IPyroObject types.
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
		// Only positive counts are counted. For example, counts of 3, 0 and 1 give 2.
		int num = 0;
		for(int count : counts) {
			if(count > 0) num++;
		}
		return num;
	}

	/** Edit the selected nodes of the tree. */
	public static void editSelectedNode() {
		PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
		EltaBexSelectionModel selModel = pyMod.getSelectionModel();
		
		// Model objects are gathered as one group, whatever their concrete type, so a mix of
		// obstructions and composites counts as a single type.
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
		// Nothing happens unless exactly one group is selected. Zero groups or a mix of groups
		// both return without a message.
		if(selectedGroups != 1) return;
		
		// Branches are tested in this order. For most groups, several selected items open the
		// dialog on the first one the iterator returns.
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
			// Objects whose parent is not a composite are treated as children of the obstructions
			// root.
			if(!(parent instanceof ModelComposite)) parent = pyMod.getObstructions();
			
			// open edit dialog
			List<IPyroObject> selObjs = new ArrayList<>(selModelObjs);
			ModelObjectDialog dlg = new ModelObjectDialog(Application.getApp().getMainFrame(), pyMod, selObjs, (ModelComposite)parent, 1);
			// Values are saved only when doModal returns 1. Any other return leaves the objects
			// unchanged.
			if(dlg.doModal() == 1) dlg.saveValues(selModelObjs);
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
		SimulationPropertiesDlg dlg = new SimulationPropertiesDlg(Application.getApp().getMainFrame());
		// Parameters are applied only when doModal returns 1, and then through the task manager
		// rather than directly.
		if(dlg.doModal() == 1) {
			PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
			Task tsk = new SimulationTask(mediator, dlg);
			mediator.getTaskManager().exec(tsk, intl("Edit Sim Params"));
		}
	}
}
