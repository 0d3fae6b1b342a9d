package eltabex.gui.actions;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import org.jscience.physics.units.Unit;
import eltabex.Intl;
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
import eltabex.domain.output.ProfList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.gui.auditing.RunModelCheckDlg;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.ProfListDlg;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Task;

public class Actions {

	public static final PasteAction PASTE_ACTION = new PasteAction();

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

	private static class HVACOutputAction extends guiAction {
		private static final long serialVersionUID = 1L;
		public HVACOutputAction() {
			super(Intl.intl("HVAC Output..."), createIcon("eltabex/icons/hvac_fan16.png"));
		}
		@Override public void actionPerformed(ActionEvent evt) {
			showHVACOutputDialog();
		}
	}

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
			// An empty list opens the editor with nothing preselected.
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
			EltaBex pySim = (EltaBex) Application.getApp();
			JFrame frm = pySim.getMainFrame();
			PyroMod pyMod = pySim.getMediator();
			ProfList profList = pyMod.getProfList();
			Unit uLen = pySim.getUnitSystem().getLengthUnit();
			
			ProfListDlg dlg = new ProfListDlg(frm, uLen);
			dlg.init(profList);
			// Only a return of 1 from the dialog saves; the edit runs through the task manager so
			// it can be undone.
			if (dlg.doModal() == 1) {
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
		/**
		 * Shared by every SortAction instance; the tooltip repeats the label because this action
		 * may be shown as an icon alone.
		 */
		private static final ImageIcon ICON = createIcon("eltabex/icons/sorttree.gif");
		public SortAction() {
			super(Intl.intl("Sort by Name"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("Sort by Name"));
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			Set<Composite> groups = mediator.getSelectionModel().getSelected(Composite.class);
			CompositeTask task = new CompositeTask(mediator);
			// One task per selected group, run as a single composite task so the sort is one
			// undoable step. An empty selection runs an empty task.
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
			RunModelCheckDlg dlg = new RunModelCheckDlg(EltaBex.getApp().getMainFrame(), EltaBex.getApp().getMediator());
			// Shown modelessly before process() runs, so the dialog is visible while the checks
			// execute.
			dlg.doModeless();
			dlg.process();
		}
	}

	/**
	 * Each device action pairs a menu label with the device class it creates; most pass 0 as the
	 * trailing argument.
	 */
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
	 * Same device type as the duct action; the trailing argument, 1 here and 0 for the duct, tells
	 * the two actions apart.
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

	private static ActionStateUpdater d_actionStateUpdater;

	/**
	 * Must be called once the mediator exists. It brings action state up to date and keeps it in
	 * step with model events. Task manager changes refresh undo and redo.
	 */
	public static void init(PyroMod mediator) {
		d_actionStateUpdater = new ActionStateUpdater(mediator);
		mediator.getEvents().addObserver(d_actionStateUpdater);
		mediator.getTaskManager().addObserver(new Observer() {
			@Override public void update(Observable o, Object arg) {
				// The mediator is looked up from the application on each notification rather than
				// captured here, so it follows the application's current mediator.
				updateUndoRedoActions(((EltaBex)Application.getApp()).getMediator());
			}
		});
	}

	public static void applicationActivated(final EltaBex app) {
	}

	/**
	 * Paste is enabled only when the system clipboard holds at least one supported flavor; the
	 * loop stops at the first match.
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

	public static final ImageIcon createIcon(String loc) {
		// A null path returns a null icon without touching the cache, so an action can be built
		// with no icon.
		if (loc == null) return null;
		// Icons are cached per resource path, so each image is loaded once and shared by every
		// action that names it. A path missing from the classpath yields a null resource, and the
		// ImageIcon constructor fails on that.
		if (! ICONS.containsKey(loc)) ICONS.put(loc, new ImageIcon(Actions.class.getClassLoader().getResource(loc)));
		return ICONS.get(loc);
	}

	public static class ActionStateUpdater implements IEventObserver {

		/**
		 * The constructor brings every action into line with the current model, so actions are
		 * correct before the first event arrives.
		 */
		public ActionStateUpdater(PyroMod mediator) {
			this.updateActions(mediator);
		}

		@Override public void update(Events events) {

			boolean updateAll = false;

			PyroMod med = ((EltaBex) Application.getApp()).getMediator();

			// Full update?
			IEventRecord<PyroMod> pyroEvts = events.getEvents(PyroMod.class);
			updateAll = updateAll || pyroEvts.isModified();
			// A model-changed event also clears undo history, since tasks recorded against the old
			// model must not be undone or redone against the new one.
			if (pyroEvts.containsChange(PyroMod.EVT_MODEL_CHANGED)) med.getTaskManager().clearHistory();

			// More partial updates?

			IEventRecord<Object> objEvts = events.getEvents(Object.class, PyroMod.class, Grid.class);
			// Added or removed objects, a selection change or an evacuation-mode change can change
			// which actions apply, so any of them forces a full update.
			updateAll = updateAll
				|| objEvts.hasAddedObjs()
				|| objEvts.hasRemovedObjs()
				|| objEvts.containsChange(PyroMod.EVT_SEL)
				|| objEvts.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED);
			// Any change to grids, reactions, extra species, miscellaneous simulation parameters
			// or obstructions also forces a full update.
			updateAll = updateAll
				|| events.isAffected(Grid.class)
				|| events.isAffected(Reaction.class)
				|| events.isAffected(ExSpec.class)
				|| events.isAffected(SimParams.Misc.class)
				|| events.isAffected(IObstruction.class);

			// This runs on every event batch; updateAll decides whether every action is refreshed
			// or only the partial updates below apply.
			updateActions(med, events, updateAll);
			// The enabled and force-write refreshes are needed only when no full update ran; a
			// full update already covers these actions.
			if (! updateAll) {
				if (objEvts.containsChange(PyroMod.EVT_ENABLED_CHANGED)) {
					ENABLE_NODE_ACTION.updateState(med);
					DISABLE_NODE_ACTION.updateState(med);
					// The per-scenario toggle depends on both the enabled state and the
					// force-write state, so both branches refresh it.
					TOGGLE_NODE_PER_SCENARIO_ACTION.updateState(med);
				}
				if (objEvts.containsChange(PyroMod.EVT_FORCEWRITE_CHANGED)) {
					ENABLE_FORCE_TO_WRITE_ACTION.updateState(med);
					DISABLE_FORCE_TO_WRITE_ACTION.updateState(med);
					TOGGLE_NODE_PER_SCENARIO_ACTION.updateState(med);
				}
			}

			// Undo and redo are refreshed after every event batch, whether or not anything else
			// changed.
			updateUndoRedoActions(med);
		}

		/**
		 * A full update with no event batch, used for the initial state.
		 */
		private void updateActions(PyroMod mediator) {
			updateActions(mediator, null, true);
		}
	}

}
