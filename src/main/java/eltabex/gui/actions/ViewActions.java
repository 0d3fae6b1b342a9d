/*
 * Implements the Swing actions for views in the model tree: saving and restoring viewpoints,
 * adding, resetting and creating section boxes, duplicating views, making a view active, and
 * adding new views. Most actions take a context flag. When it is set they act on the current
 * selection; otherwise they act on the active view. Each action sets its own enabled state and
 * tooltip in updateEnabled, builds a Task in actionPerformed, and runs it through the domain's
 * task manager so it can be undone. Shared static helpers compute section-box bounds and build the
 * tasks that add section boxes and new views.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetActiveViewTask;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.view.ViewMgr;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.nativebuffered.BoundsCalculator;
import thunderheadeng.scene3d.nativebuffered.Object3D;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ViewActions {
	public static class SaveViewpoint extends guiAction {
		private static final long serialVersionUID = 2377655270982195770L;
		/**
		 * True when the action sits in a context menu and works on the selection; false when it
		 * works on the active view and carries a keyboard accelerator.
		 */
		private final boolean d_context;

		public SaveViewpoint(boolean context) {
			super(Intl.intl("Save Viewpoint"));
			d_context = context;
			if(!d_context) {
				putValue(SHORT_DESCRIPTION, Intl.intl("Saves the current viewpoint to the active view."));
				putValue(ACCELERATOR_KEY, Accelerators.SAVE_VIEWPOINT);
			}
		}

		/**
		 * Only the context variant reacts, and only when the selection changes; the non-context
		 * variant never changes its enabled state here.
		 */
		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if(d_context && selChanged) {
				Pair<String,String> enText = getEnabledText(domain);
				setEnabled(enText != null);
				if(enText != null) {
					setName(enText.v1);
					putValue(SHORT_DESCRIPTION, enText.v2);
				}
			}
		}

		private Pair<String,String> getEnabledText(PyroMod domain) {
			// If there's exactly one view selected, it's enabled.
			EltaBexSelectionModel sel = domain.getSelectionModel();
			IFilteredCollection<View> selViews = sel.getSelected(View.class);
			// A view counts only when it is the sole kind of object selected and exactly one is
			// selected.
			if(selViews.isExclusive() && selViews.size() == 1)
				return new Pair<>(Intl.intl("Save Viewpoint"), Intl.intl("Saves the current viewpoint to the selected view."));

			// If there's a camera selected it's enabled.
			IFilteredCollection<CameraState> selCams = sel.getSelected(CameraState.class);
			// Any number of selected cameras enables the action; each camera's parent view
			// receives the saved viewpoint.
			if(!selCams.isEmpty())
				return new Pair<>(Intl.intl("Save Viewpoint"), Intl.intl("Saves the current viewpoint to the selected viewpoint(s)."));

			// Otherwise it's disabled.
			return null;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();

			List<View> views;
			if(d_context) {
				// A LinkedHashSet keeps selection order and drops duplicates, so a view that is
				// selected along with one of its cameras is saved only once.
				Set<View> viewSet = new LinkedHashSet<>(domain.getSelectionModel().flatten(View.class));
				for(CameraState cstate: domain.getSelectionModel().flatten(CameraState.class))
					viewSet.add((View) cstate.getParent());
				views = new ArrayList<>(viewSet);
			} else
				views = Arrays.asList(domain.getViews().getActiveView());

			run(domain, views);
		}

		private void run(PyroMod domain, List<View> views) {
			// The model view builds the save task for every collected view, and the task manager
			// runs it under one undo name.
			Task t = EltaBex.getApp().getModelView().taskSaveViewState(domain, views);
			domain.getTaskManager().exec(t, Intl.intl("Save Viewpoint"));
		}
	}

	public static class ShowViewpoint extends guiAction {
		private static final long serialVersionUID = -8747821806111685304L;
		private final boolean d_context;

		public ShowViewpoint(boolean context) {
			super(context ? Intl.intl("Reset to Selected Viewpoint") : Intl.intl("Reset to Viewpoint"));
			d_context = context;
			String tt = d_context ? Intl.intl("Resets the scene camera to the selected viewpoint.") : Intl.intl("Resets the scene camera to the viewpoint of the active view.");
			putValue(SHORT_DESCRIPTION, tt);
			if(!d_context)
				putValue(ACCELERATOR_KEY, Accelerators.SHOW_VIEWPOINT);
		}

		/**
		 * Re-evaluated on every update, not only on selection changes, because a view's stored
		 * camera can change without the selection changing.
		 */
		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			setEnabled(getEnabled(domain));
		}

		private boolean getEnabled(PyroMod domain) {
			if(d_context) {
				IFilteredCollection<View> views = domain.getSelectionModel().getSelected(View.class);
				// In context mode, one exclusively selected view with a stored camera wins;
				// failing that, exactly one exclusively selected camera is required.
				if(views.size() == 1 && views.isExclusive() && views.iterator().next().get(View.PROP_CAMERA) != null)
					return true;
				IFilteredCollection<CameraState> cams = domain.getSelectionModel().getSelected(CameraState.class);
				return (cams.size() == 1 && cams.isExclusive());
			} else {
				return (domain.getViews().getActiveView().get(View.PROP_CAMERA) != null);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();

			View view;
			if(d_context) {
				IFilteredCollection<View> views = domain.getSelectionModel().getSelected(View.class);
				// A selected view takes priority. Otherwise the first selected camera is used,
				// which updateEnabled guarantees exists while the action is enabled.
				if(!views.isEmpty()) {
					view = views.iterator().next();
				} else {
					CameraState cstate = domain.getSelectionModel().getSelected(CameraState.class).iterator().next();
					// A camera whose parent is not a View gives nothing to show, so the action
					// quietly does nothing.
					if(!(cstate.getParent() instanceof View))
						return;
					view = (View) cstate.getParent();
				}
			} else
				view = domain.getViews().getActiveView();

			run(app, view);
		}

		private void run(EltaBex app, View view) {
			// Both the stored camera and the view's navigation tool are handed to the application,
			// so restoring a viewpoint also restores the navigation mode.
			CameraState cstate = view.get(View.PROP_CAMERA);
			View.NavTool ntool = view.get(View.PROP_NAV_TOOL);
			app.setView(cstate, ntool);
		}
	}

	public static class AddSectionBox extends guiAction {
		private static final long serialVersionUID = 735067923511468190L;
		private final boolean d_context;

		public AddSectionBox(boolean context) {
			super(Intl.intl("Add Section Box"));
			d_context = context;
			if(!d_context)
				putValue(ACCELERATOR_KEY, Accelerators.NEW_SECTION_BOX);
		}

		/**
		 * Accepts only views that have no section box yet, so the action never replaces an
		 * existing box.
		 */
		private static Predicate<View> getViewFilter() {
			return v -> v.get(View.PROP_SECTION_BOX) == null;
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			// Recomputed only when the selection changes or some view's section-box property
			// changes, since those are the only inputs to getEnabledText.
			if(selChanged
					|| events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)) {
				String text = getEnabledText(domain);
				if(text != null)
					putValue(SHORT_DESCRIPTION, text);

				setEnabled(text != null);
			}
		}

		private String getEnabledText(PyroMod domain) {
			if(d_context)  {
				// The selection must pass the exclusivity check for plain model objects, views and
				// view lists; at least one selected view without a box is then needed. The
				// singular or plural wording follows the number of qualifying views.
				if(domain.getSelectionModel().getSelected(IPyroObject.class, View.class, ViewList.class).isExclusive()) {
					Collection<View> views = domain.getSelectionModel().flatten(View.class, getViewFilter());
					if(!views.isEmpty()) {
						return views.size() == 1 ? Intl.intl("Add a section box to the selected view.") : Intl.intl("Add a section box to the selected views.");
					}
				}
			} else {
				if(getViewFilter().test(domain.getViews().getActiveView()))
					return Intl.intl("Add a section box to the active view.");
			}
			return null;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();

			List<View> views;
			// The filter is applied again here, so views in the selection that already have a box
			// are skipped.
			if(d_context)
				views = new ArrayList<>(domain.getSelectionModel().flatten(View.class, getViewFilter()));
			else
				views = Arrays.asList(domain.getViews().getActiveView());

			run(app, domain, views);
		}

		private void run(EltaBex app, PyroMod domain, List<View> selViews) {
			// New boxes are selected after creation, unlike the Create Section path, which passes
			// false.
			Task task = taskAddSectionBox(app, domain, selViews, true);

			int options = 0;
			// If the only view is the active view, pass an extra exec option.
			if(selViews.size() == 1 && selViews.contains(domain.getViews().getActiveView()))
				options |= 0x20;

			domain.getTaskManager().exec(task, Intl.intl("Add Section Box"), options);
		}
	}

	public static class ResetSectionBox extends guiAction {
		private static final long serialVersionUID = 4332802972926192290L;
		private final boolean d_context;

		public ResetSectionBox(boolean context) {
			super(Intl.intl("Reset Section Box"));
			d_context = context;
			if(!d_context)
				putValue(ACCELERATOR_KEY, Accelerators.RESET_SECTION_BOX);
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			// Besides selection and property changes, added or removed section boxes also trigger
			// a recompute, because they change what flatten(SectionBox.class) returns.
			if(selChanged
					|| events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(SectionBox.class).hasAddedObjs()
					|| events.getEvents(SectionBox.class).hasRemovedObjs()) {
				String enText = getEnabledText(domain);
				// The tooltip is set even when the text is null, which clears it while the action
				// is disabled.
				putValue(SHORT_DESCRIPTION, enText);
				setEnabled(enText != null);
			}
		}

		private String getEnabledText(PyroMod domain) {
			if(d_context) {
				if(!domain.getSelectionModel().flatten(SectionBox.class).isEmpty())
					return Intl.intl("Resets the selected section box(es) to the visible objects.");
			} else {
				if(domain.getViews().getActiveView().get(View.PROP_SECTION_BOX) != null)
					return Intl.intl("Reset the active view's section box to the visible objects.");
			}
			return null;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();

			List<SectionBox> boxes;
			if(d_context)
				boxes = new ArrayList<>(domain.getSelectionModel().flatten(SectionBox.class));
			else
				boxes  = Arrays.asList(domain.getViews().getActiveView().get(View.PROP_SECTION_BOX));

			run(app, domain, boxes);
		}

		private void run(EltaBex app, PyroMod domain, List<SectionBox> boxes) {
			// Each targeted box gets the same bounds, taken from the unclipped model bounds and
			// not from the selection.
			AABox bounds = getSectionBoxBounds(app);
			IGeom geom = new AABoxGeom(bounds);

			List<IGeom> newGeoms = new ArrayList<>(boxes.size());
			// A single geometry instance is listed once per box, so newGeoms lines up index for
			// index with boxes, as SetSectionBoxGeomTask requires.
			for(int i = 0; i < boxes.size(); ++i)
				newGeoms.add(geom);

			Task task = new SetSectionBoxGeomTask(boxes, newGeoms);
			domain.getTaskManager().exec(task, Intl.intl("Reset Section Box"));
		}
	}

	public static class CreationSection extends guiAction {
		private static final long serialVersionUID = 64806327984810562L;

		public CreationSection() {
			super("");
		}

		/**
		 * Uses the same recompute triggers as ResetSectionBox, because the menu name depends on
		 * whether the active view has a section box.
		 */
		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if(selChanged
					|| events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(SectionBox.class).hasAddedObjs()
					|| events.getEvents(SectionBox.class).hasRemovedObjs()) {
				Pair<String,String> enText = getEnabledText(domain);
				if(enText != null) {
					setName(enText.v1);
					putValue(SHORT_DESCRIPTION, enText.v2);
				}
				setEnabled(enText != null);
			}
		}

		private Pair<String,String> getEnabledText(PyroMod domain) {
			if(!domain.getSelectionModel().flatten(IPyroGeomSrc.class).isEmpty()) {
				// The trailing ellipsis appears only when the active view already has a box,
				// because in that case actionPerformed shows a dialog before acting.
				String name = domain.getViews().getActiveView().get(View.PROP_SECTION_BOX) != null ? Intl.intl("Create Section...") : Intl.intl("Create Section");
				String desc = Intl.intl("Creates a section box surrounding the selected objects.");
				return new Pair<>(name, desc);
			} else
				return null;
		}

		/**
		 * Remembers the dialog answer from the previous invocation so the same choice is
		 * preselected next time; it lives as long as this action instance.
		 */
		private Object d_prevSel = null;

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();
			// 0: create new box
			// 1: make new view with new box
			// 2: modify existing box.
			int option = 0;
			View aview = domain.getViews().getActiveView();
			// With no existing box the option stays 0. Otherwise the user chooses between a new
			// view (1) and modifying the existing box (2).
			if(aview.get(View.PROP_SECTION_BOX) != null) {
				String msg = Intl.intl("The active view already has a section box. How would\nyou like to proceed?");
				String newView = Intl.intl("Create a new view with the section box.");
				String resetBox = Intl.intl("Modify the section box in the active view.");
				// intially reset the box in the current view by default.
				// afterwards, initially select what we chose previously.
				Object initSel = d_prevSel != null ? d_prevSel : resetBox;
				Object sel = JOptionPane.showInputDialog(app.getActiveFrame(), msg, Intl.intl("Section Box Exists"), JOptionPane.QUESTION_MESSAGE, null, new Object[]{resetBox, newView}, initSel);
				// Canceled: do nothing.
				if(sel == null)
					return;
				d_prevSel = sel;
				// Any non-null answer other than the new-view string is treated as "modify
				// existing box".
				if(newView.equals(sel))
					option = 1;
				else
					option = 2;
			}

			// First, compute the section bounds.
			Collection<IPyroGeomSrc> selObjs = domain.getSelectionModel().flatten(IPyroGeomSrc.class);
			// Bounds come from the display objects of the selected geometry sources, padded by
			// finalizeSectionBounds.
			AABox bounds = getSectionBoxBounds(app, selObjs);

			// Now, generate a task to create the section box.
			IGeom geom = new AABoxGeom(bounds);
			Task task;
			switch(option) {
			case 0:
				// The box is added to the active view without selecting it (selNewBoxes is false).
				task = taskAddSectionBox(app, domain, Arrays.asList(aview), Arrays.asList(new SectionBox(geom)), false);
				break;
			case 1:
				ViewList parent = (ViewList)domain.getViews().getActiveView().getParent();
				// The new view goes into the same list as the active view. It is not selected but
				// is made active, and taskNewView stores a clone of this box in it.
				task = taskNewView(app, parent, new SectionBox(geom), false, true);
				break;
			default:
				// Only the geometry of the existing box is replaced, so the box object itself and
				// its place in the model stay the same.
				task = new SetSectionBoxGeomTask(Arrays.asList(aview.get(View.PROP_SECTION_BOX)), Arrays.asList(geom));
				break;
			}

			domain.getTaskManager().exec(task, Intl.intl("Create Section"));
		}
	}

	public static class DuplicateView extends guiAction {
		private static final long serialVersionUID = 4400422772447713039L;

		public DuplicateView() {
			super("");
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if(selChanged) {
				Pair<String,String> text = getEnabledText(domain);
				if(text != null) {
					setName(text.v1);
					putValue(SHORT_DESCRIPTION, text.v2);
				}
				setEnabled(text != null);
			}
		}

		private Pair<String,String> getEnabledText(PyroMod domain) {
			// The menu text switches between "View" and "Views" based on how many views the
			// flattened selection contains.
			Collection<View> selViews = domain.getSelectionModel().flatten(View.class);
			if(!selViews.isEmpty()) {
				if(selViews.size() == 1)
					return new Pair<>(Intl.intl("Duplicate View"), Intl.intl("Duplicates the selected view."));
				else
					return new Pair<>(Intl.intl("Duplicate Views"), Intl.intl("Duplicates the selected views."));
			} else
				return null;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mod = EltaBex.getApp().getMediator();
			// An identity-based set, so membership tests below compare object identity rather than
			// equals.
			Set<View> views = new LinkedIdentityHashSet<>(mod.getSelectionModel().flatten(View.class));
			// Each distinct parent list is handled once, even when several of its views are
			// selected.
			Set<ViewList> affectedParents = new LinkedIdentityHashSet<>();
			for(View view: views) {
				affectedParents.add((ViewList)view.getParent());
			}

			List<View> allNewViews = new ArrayList<>(views.size());

			CompositeTask<PyroMod> task = new CompositeTask<>(mod);
			for(ViewList parent: affectedParents) {
				List<View> newViews = new ArrayList<View>();
				// Rebuilds the member order with each clone placed right after its original. For
				// example, members [A, B, C] with B selected give [A, B, B', C].
				List<IPyroObject> newOrder = new ArrayList<IPyroObject>(parent.getChildren().size());
				for(IPyroObject child: parent.getMembers()) {
					if(!views.contains(child)) {
						newOrder.add(child);
						continue;
					}
					if(child instanceof View) {
						View view = (View)child;
						View newView = view.clone();
						newViews.add(newView);
						newOrder.add(child);
						newOrder.add(newView);
						allNewViews.add(newView);
					}
				}
				// Per parent, the clones are added first and then reordered; the reorder function
				// ignores the current children and returns the precomputed list.
				task.addTask(new AddAutoRenameTask<View>(parent, newViews));
				task.addTask(new ChangeOrderTask(parent, children -> newOrder));
			}
			// After all parents are handled, every clone across all lists is selected as the final
			// step of the one composite task.
			task.addTask(new SelectTask(mod, allNewViews));

			mod.getTaskManager().exec(task, Intl.intl("Duplicate View"));
		}
	}

	/**
	 * Replaces the geometry of a list of section boxes by swapping values, so run and undo are the
	 * same operation.
	 */
	private static class SetSectionBoxGeomTask extends AUndoableTask {
		private final List<SectionBox> d_boxes;
		/**
		 * Holds the geometry to apply next; each swap replaces its contents with the geometry that
		 * was just removed.
		 */
		private List<IGeom> d_geom;

		public SetSectionBoxGeomTask(List<SectionBox> boxes, List<IGeom> newGeom) {
			d_boxes = boxes;
			d_geom = newGeom;
		}

		@Override
		public void run() {
			setGeom();
		}

		@Override
		public void undo() {
			setGeom();
		}

		/**
		 * Requires a non-empty box list and at least as many geometries as boxes. Example: a box
		 * at G0 with d_geom [G1] ends at G1 after run, and d_geom becomes [G0]; undo then puts
		 * back G0 and leaves [G1] ready for redo.
		 */
		private void setGeom() {
			// Updates on the first box's domain are paused around the loop and resumed after it,
			// so several boxes change as one batch.
			d_boxes.get(0).getDomain().pauseUpdates();

			List<IGeom> oldGeom = new ArrayList<IGeom>(d_boxes.size());
			for(int i = 0; i < d_boxes.size(); ++i) {
				SectionBox box = d_boxes.get(i);
				oldGeom.add(box.get());
				box.set(d_geom.get(i));
			}
			d_geom = oldGeom;

			d_boxes.get(0).getDomain().resumeUpdates();
		}
	}

	static class SetActiveViewAction extends guiAction {
		private static final long serialVersionUID = -2715114454323192460L;

		public SetActiveViewAction() {
			super(Intl.intl("Set Active"));

			putValue(SHORT_DESCRIPTION, Intl.intl("Sets as the active view"));
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			// Also recomputed when the active view changes, because the rule below compares
			// against the active view.
			if(selChanged || events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW))
				setEnabled(getEnabled(domain));
		}

		private boolean getEnabled(PyroMod domain) {
			// Allow it if a single view other than the active view is selected.
			IFilteredCollection<View> selViews = domain.getSelectionModel().getSelected(View.class);
			// Enabled only for a single, exclusively selected view that is not already active, or
			// for a single exclusively selected camera whose parent view is not active.
			if(selViews.isExclusive() && selViews.size() == 1 && selViews.iterator().next() != domain.getViews().getActiveView())
				return true;

			// Allow it if a single camera in a view other than the active view is selected.
			IFilteredCollection<CameraState> selCameras = domain.getSelectionModel().getSelected(CameraState.class);
			if(selCameras.isExclusive() && selCameras.size() == 1 && selCameras.iterator().next().getParent() != domain.getViews().getActiveView())
				return true;

			return false;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();

			Object selView = null;
			// Try to get the selected view. Use a "find first" algorithm:
			//  first it checks for a selected view.
			//  then checks for a camera and uses the parent of the first camera.
			Collection<View> selViews = domain.getSelectionModel().getSelected(View.class);
			if(!selViews.isEmpty()) {
				selView = selViews.iterator().next();
			} else {
				Collection<CameraState> selCameras = domain.getSelectionModel().getSelected(CameraState.class);
				if(!selCameras.isEmpty())
					selView = selCameras.iterator().next().getParent();
			}

			// Leaves when nothing is selected or a camera's parent is not a View.
			if(!(selView instanceof View))
				return;
			View newView = (View)selView;

			Task task = setActiveView(domain, newView);

			// The task is run with exec option 16.
			int options = 16;
			domain.getTaskManager().exec(task, Intl.intl("Set Active View"), options);
		}

		/**
		 * Public so taskNewView can reuse it through the shared action instance; it wraps a
		 * SetActiveViewTask in a composite so callers can add it to a larger task.
		 */
		public Task setActiveView(PyroMod domain, View newView) {
			CompositeTask<PyroMod> task = new CompositeTask<>(domain);
			task.addTask(new SetActiveViewTask(domain, newView));

			return task;
		}
	}

	public static class AddViewAction extends guiAction {
		private static final long serialVersionUID = 5701921527395540689L;
		private final boolean d_contextMenu;

		public AddViewAction(boolean contextMenu) {
			super(Intl.intl("New View"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Adds a new view to the model."));

			d_contextMenu = contextMenu;
			if(!d_contextMenu)
				putValue(ACCELERATOR_KEY, Accelerators.NEW_VIEW);
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			// The context variant is enabled only when one or more view lists and nothing else are
			// selected; the toolbar variant is never changed here.
			if(d_contextMenu && selChanged) {
				// Enable if only view lists are selected.
				EltaBexSelectionModel sel = domain.getSelectionModel();
				IFilteredCollection<ViewList> views = sel.getSelected(ViewList.class);
				setEnabled(!views.isEmpty() && views.isExclusive());
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();

			ViewList parent;
			// The toolbar variant adds to the root view list, and the context variant to the first
			// selected view list.
			if(!d_contextMenu)
				parent = domain.getViews();
			else
				parent = domain.getSelectionModel().getSelected(ViewList.class).iterator().next();

			// The active view's section box, if any, carries over to the new view, and taskNewView
			// clones it first.
			SectionBox sbox = domain.getViews().getActiveView().get(View.PROP_SECTION_BOX);

			// The new view is both selected and made active.
			Task task = taskNewView(EltaBex.getApp(), parent, sbox, true, true);

			domain.getTaskManager().exec(task, Intl.intl("New View"));
		}
	}

	/**
	 * Builds an undoable task that adds a freshly named view to parent, optionally selecting it
	 * and making it active.
	 */
	private static Task taskNewView(EltaBex app, ViewList parent, SectionBox sbox, boolean select, boolean setActive) {
		PyroMod domain = app.getMediator();
		// The name comes from the domain's name generator for View objects, so it is fixed when
		// the task is built, not when it runs.
		View view = new View(domain.getNames(View.class).generateName());

		// Capture the current viewpoint into the new view.
		app.getModelView().taskSaveViewState(domain, Arrays.asList(view)).run();

		// Add section box
		if(sbox != null)
			view.set(View.PROP_SECTION_BOX, (SectionBox) sbox.clone());

		// if select, select this view.
		CompositeTask<PyroMod> task = select ? new SelectTask(domain, view) : new CompositeTask<>(domain);
		task.addTask(new AddTask<>(parent, view));

		if(setActive)
			task.addTask(Actions.SET_ACTIVE_VIEW_ACTION.setActiveView(domain, view));

		return task;
	}

	/**
	 * Returns section box bounds around the unclipped model bounds.
	 *
	 * @param app The application instance.
	 * @return The bounds.
	 */
	private static AABox getSectionBoxBounds(EltaBex app) {
		// Starts from the clip manager's unclipped bounds, so any current section clipping has no
		// effect on the result.
		return finalizeSectionBounds(app.getModelView().getClipManager().getUnclippedBounds());
	}

	/**
	 * Returns the clipping bounds for the current selection.
	 *
	 * @param app The application instance.
	 * @return The bounds.
	 */
	private static AABox getSelectionSectionBoxBounds(EltaBex app) {
		// Flattens the current selection to geometry sources and delegates to the collection
		// overload.
		Collection<? extends IPyroGeomSrc> objs = app.getMediator().getSelectionModel().flatten(IPyroGeomSrc.class);
		return getSectionBoxBounds(app, objs);
	}

	/**
	 * Returns the clipping bounds for the specified objects.
	 *
	 * @param app The application instance.
	 * @param objs The objects.
	 * @return The bounds.
	 */
	private static AABox getSectionBoxBounds(EltaBex app, Collection<? extends IPyroGeomSrc> objs) {
		List<Object3D> displays = new ArrayList<Object3D>(objs.size());
		// Only display objects that are Object3D instances count toward the bounds; any other kind
		// is filtered out.
		displays.addAll(theUtil.filter(app.getModelView().getDisplayManager().getDisplayObjs(objs), Object3D.class));

		BoundsCalculator boundsCalc = new BoundsCalculator();
		boundsCalc.add(theUtil.toArray(displays, Object3D.class));

		// The merged bounds of all display objects go through the same padding as the model-wide
		// bounds.
		return finalizeSectionBounds(boundsCalc.getBounds());
	}

	private static AABox finalizeSectionBounds(AABox bounds) {
		// The size check runs before scaling, so the 1.1 factor applies to the adjusted box; an
		// extent of 10 on an axis comes out as 11.
		bounds = bounds.ensureValidSize(1.0, 1.0);
		bounds = bounds.scale(1.1);
		return bounds;
	}

	/**
	 * Returns a task to add section boxes to the specified views.
	 *
	 * @param app The application.
	 * @param domain The model.
	 * @param selViews The views.
	 * @param selNewBoxes If true, the new section boxes are selected.
	 * @return The task.
	 */
	private static Task taskAddSectionBox(EltaBex app, PyroMod domain, List<View> selViews, boolean selNewBoxes) {
		// Every view gets its own SectionBox object, but all of them share one geometry built from
		// the unclipped model bounds.
		AABox bounds = getSectionBoxBounds(app);
		IGeom geom = new AABoxGeom(bounds);
		List<SectionBox> newBoxes = new ArrayList<SectionBox>(selViews.size());
		for(int i = 0; i < selViews.size(); ++i) {
			newBoxes.add(new SectionBox(geom));
		}
		return taskAddSectionBox(app, domain, selViews, newBoxes, selNewBoxes);
	}

	private static Task taskAddSectionBox(EltaBex app, PyroMod domain, List<View> selViews, List<SectionBox> newBoxes, boolean selNewBoxes) {
		// Gives the box at index i to the view at index i. newBoxes must therefore be at least as
		// long as selViews and in the same order.
		BiFunction<View, Integer, SectionBox> boxProducer = (v, i) -> newBoxes.get(i);
		ViewPropTask<SectionBox> task = ViewPropTask.set(selViews, View.PROP_SECTION_BOX, boxProducer);

		if(selNewBoxes) {
			// When the new boxes should be selected, the property task is appended to a
			// SelectTask, so both run as one undo step.
			SelectTask selTask = new SelectTask(domain, newBoxes);
			selTask.addTask(task);
			return selTask;
		} else
			return task;
	}
}
