package eltabex.gui.actions;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.ShowAllGeomTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.domain.tasks.Tasks;
import eltabex.domain.view.SectionBox;
import eltabex.geom.Geometry;
import eltabex.gui.HvacManagerDlg;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.HvacOutputDlg;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.Plot3dDlg;
import eltabex.gui.output.Slcf3dDialog;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.view.SectionBoxDlg;
import eltabex.io.fds.EnabledFilter;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;

/**
 * This class contains most of the actions for the main EltaBex GUI.  Actions are
 * defined as instances of guiAction.<p>
 */
public class Actions {
  /**
   * Marks undeletable objects and all of their ancestors.
   */
  private static void markNonDeletes(
   PyroMod domain, Collection<? extends IPyroObject> delObjs, Set<IPyroObject> nonDelObjs
  ) {
    // Mark all undeletable objects and their parents
    for(IPyroObject obj : Hierarchy.flatten(delObjs, IPyroObject.class)) {
      // Every ancestor of an undeletable object is also marked, so collectDeletes descends into
      // those ancestors instead of deleting them whole.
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
    // A marked object is kept but its children are still visited, so deletable siblings under a
    // kept parent are still removed.
    if (nonDelObjs.contains(delObj)) {
      // Object itself can't be deleted, but one or more descendants might be
      // deletable
      for(IPyroObject child : delObj.getMembers()) {
        collectDeletes(child, nonDelObjs, deletes);
      }
    } else {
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
	  // Unlike getDeleteTask, no try/finally surrounds this. An exception from taskReplaceDep
	  // leaves the wait cursor showing.
	  Application.getApp().beginWaitCursor();
	  Collection<Task> tasks = new ArrayList<>();
	  DepSnapshot deps = srcContainer.getDependencies();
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
    // An empty selection returns null without showing a message, just as when every object is
    // filtered out.
    if (objs.isEmpty()) { return null; }

    Application.getApp().beginWaitCursor();
    try {
      final Set<IPyroObject>
        nonDeletes = new IdentityHashSet(),
        toDelete = new LinkedIdentityHashSet();
  
      // Collect nodes in the hierarchies that are not deletable.  The hierarchy roots
      // are never deletable.
      nonDeletes.addAll(srcContainer.getMembers());
      markNonDeletes(srcContainer, objs, nonDeletes);
      // Find deletable objects
      for(IPyroObject obj : objs) { collectDeletes(obj, nonDeletes, toDelete); }
  
      // Can't continue if nothing survives the filter
      assert !toDelete.contains(null):"Attempting to delete null object. See case 28897.";
      if (toDelete.isEmpty()) {
        JOptionPane.showMessageDialog(
         EltaBex.getApp().getActiveFrame(),
         Intl.intl("Cannot delete selected objects."),
         Intl.intl("Cannot Delete"),
         JOptionPane.ERROR_MESSAGE
        );
  
        return null;
      }

      // Dependencies are looked up for every descendant too, since deleting a parent removes its
      // children and their references.
      final Set<IPyroObject> toFindDeps = new LinkedIdentityHashSet(
       Hierarchy.flatten(toDelete, IPyroObject.class)
      );
      DepSnapshot deps = null;
  
      // If any of the objects to find dependents for are referenceable, get
      // the dep listing
      for(IPyroObject obj : toFindDeps) {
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
      // null here means the user canceled or a required replacement was unavailable. The dialog
      // has already been shown, so nothing is deleted.
      if (replacements == null) {
        return null;   // User canceled
      } else {
        // Set of things to actually delete
        final Set<IPyroObject> finalDeleteSet = new LinkedIdentityHashSet();
        finalDeleteSet.addAll(toDelete);
        finalDeleteSet.addAll(incidentalDeletes);
  
        // Update existing dependencies to remove deleted things
        result = new CompositeTask(srcContainer);
        for(Map.Entry<IPyroObject, IPyroObject> repl : replacements.entrySet()) {
          // A non-empty replacements map can only come from a non-null deps, because
          // getReplacementsFor returns empty when deps is null.
          assert deps != null;
  
          Set<Dependency> dependents = deps.getDependents(repl.getKey());
          for(Dependency dep : dependents) {
            // Dependents that are themselves being deleted need no reference update. Only objects
            // in toFindDeps are skipped here; incidental deletes still get replacement tasks
            // before the delete runs.
            if (
              dep.source instanceof IPyroObject &&
              toFindDeps.contains((IPyroObject) dep.source)
            ) {
              // Object will be deleted - no need to do the replacement
              continue;
            }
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
      // The wait cursor is ended in finally, so every early return and any exception restore it.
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
    // deps is null when no object in the set may be referenced, so there is nothing to replace.
    // The empty map returned here is immutable and differs from the null that means the user
    // canceled.
    if (objects.isEmpty() || deps == null) {
      return Collections.EMPTY_MAP;
    } else {
      final Set<IPyroObject> allDelObjs = objects;
      final Map<IPyroObject, IPyroObject> replacements = new LinkedIdentityHashMap();

      Set<IPyroObject> incidentalDeletes;
      // Each pass handles only the objects added by the previous pass. Strong dependents deleted
      // because a referenced object got no replacement can have dependents of their own, so the
      // loop repeats until a pass schedules nothing new.
      do {
        incidentalDeletes = new LinkedIdentityHashSet();
        for(IPyroObject objToReplace : objects) {
          // Find objects that depend on the object to be deleted
          Set<Dependency> dependents = deps.getDependents(objToReplace);
          if (dependents.isEmpty()) { continue; }
          // The dependent sources are gathered so one containsAll test can check them against the
          // delete set.
          Collection<IDirectDependent> depObjs = dependents.stream().map(dep -> dep.source).collect(Collectors.toSet());

          // If every dependent is itself being deleted, no reference survives, so no replacement
          // is recorded and no prompt is shown.
          if (allDelObjs.containsAll(depObjs)) {
            // All objects depending on this are to be deleted too - no need to
            // prompt the user for replacement
            continue;
          }

          // Find alternative objects to refer to if some cannot be deleted
          IPyroObject root = Hierarchy.getCategoryRoot(objToReplace);
          assert root != null;
          Set<IPyroObject> availableReplacements = new LinkedIdentityHashSet(Hierarchy.flattenComposites(Arrays.asList(root)));
          
          // If it is a default surface option (Outline, Open, etc) then filter for only those
          if (root instanceof SurfaceManager && ((Surface) objToReplace).isValidDefault()) {
          	availableReplacements = ((SurfaceManager) root).getDefaultSurfaceOptions(availableReplacements);
          }

          // A null entry is the option "remove the reference". It is dropped again below if any
          // dependent holds a REQUIRED link.
          availableReplacements.add(null);
          // Objects being deleted in this pass are never offered as replacements for each other.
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
          
          // An empty set means no surviving object can stand in for this one, and removing the
          // reference is not allowed either. The whole delete is abandoned, so no partial map is
          // returned.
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
          // A single candidate, possibly null, needs only a yes/no confirmation instead of a
          // chooser.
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
            if (dlg.doModal() != 1) { 
            	return null; 
            }

            replacement = dlg.getReplacer();
          }

          // A null value records that references will be cleared rather than redirected. The map
          // keeps insertion order, so replacement tasks follow the order in which the user
          // answered.
          replacements.put(objToReplace, replacement);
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
        
        // allDelObjs aliases the caller's set, so this grows the caller's set as well. Later
        // passes then treat the newly scheduled objects as deleted when checking containsAll and
        // removeAll.
        allDelObjs.addAll(incidentalDeletes);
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
      AABox bounds = eltabex.util.GeomUtil.getBounds(obsts);
      // An empty or unbounded selection can give no usable floor elevation or height, so no floor
      // is added.
      if (!bounds.isValid() || bounds.isInfinite()) { return; }

      // The floor's base is set at the lowest Z of the selection and its height spans the
      // selection's bounds.
      Floor newFloor = new Floor(mediator.getNames(Floor.class).generateName(),
       new UnitDouble(bounds.getMinZ(), Geometry.LU),
       new UnitDouble(0, SI.METER),
       new UnitDouble(bounds.getHeight(), Geometry.LU),
       null,
       Floor.DEFAULT_COLOR
      );

      CompositeTask task = new CompositeTask(mediator);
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

      Collection<? extends Grid> grids = mediator.getSelectionModel().flatten(Grid.class, new EnabledFilter());
      if (grids.isEmpty()) { return; }

      Surface surf = mediator.getSurfaceMgr().get(PredefSurf.OPEN);
      assert surf != null;
      if (surf == null) { return; }

      // Boundary info is computed over all enabled meshes, not only the selected ones, so faces
      // shared with other enabled meshes can be told apart from faces on the outside.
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

      // The vent add runs inside a SelectTask, so the new vents are selected as one undoable step.
      SelectTask st = new SelectTask(mediator, newVents);
      st.addTask(new AddGridBoundaryVentsTask(mediator, gridVents));

      mediator.getTaskManager().exec(st, Intl.intl("Add Vents"));
    }
  }

	private static class BoundaryQuantityAction extends guiAction {
	  private static final long serialVersionUID = -2048961257887920858L;
	
	  public BoundaryQuantityAction() {
	    super(Intl.intl("Boundary Quantities") + "...");
	  }
	
	  @Override
	  public void actionPerformed(ActionEvent evt) { Actions.showBoundaryConditionsDialog(); }
	}
	
	private static void showBoundaryConditionsDialog() {
	  JFrame mainFrame = Application.getApp().getMainFrame();
	  PyroMod model = EltaBex.getApp().getMediator();
	  BoundariesDlg bndfDlg = new BoundariesDlg(mainFrame, model);
	  if (bndfDlg.doModal() == 1) {
	    model.getTaskManager().exec(bndfDlg.taskSaveValues(), Intl.intl("Edit Boundary Quantities"));
	  }
	}
	
	private static class Plot3DAction extends guiAction {
	  private static final long serialVersionUID = 2213082634444477130L;
	
	  public Plot3DAction() {
	    super(Intl.intl("Plot3D Data..."), createIcon("eltabex/icons/results2D16.gif"));
	  }
	
	  @Override
	  public void actionPerformed(ActionEvent evt) { Actions.showPlot3DDialog(); }
	}
	
	private static void showPlot3DDialog() {
	  JFrame mainFrame = Application.getApp().getMainFrame();
	  PyroMod model = EltaBex.getApp().getMediator();
	  Plot3dDlg pl3DDialog = new Plot3dDlg(mainFrame, Intl.intl("Plot3D Data"), model.getPlot3d(), 5,
	     PyroPrefs.LastPl3dDlgSizeX, PyroPrefs.LastPl3dDlgSizeY
	  );
	  if (pl3DDialog.doModal() == 1) {
	    model.getTaskManager().exec(pl3DDialog.taskSaveValues(), Intl.intl("Edit Plot3D Output"));
	  }
	}
	
	private static class HVACOutputAction extends guiAction {
		private static final long serialVersionUID = 1L;

		public HVACOutputAction() {
			super(Intl.intl("HVAC Output..."), createIcon("eltabex/icons/hvac_fan16.png"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) { Actions.showHVACOutputDialog(); }
	}

	private static void showHVACOutputDialog() {
		JFrame mainFrame = Application.getApp().getMainFrame();
		PyroMod model = EltaBex.getApp().getMediator();
		HvacOutputDlg hvacOutputDlg = new HvacOutputDlg(model, mainFrame, Intl.intl("HVAC Output"),
						model.getHvacNodeOutput(),
						model.getHvacDuctOutput(),
						20, 20,
						PyroPrefs.LastPl3dDlgSizeX,
						PyroPrefs.LastPl3dDlgSizeY);
		if(hvacOutputDlg.doModal() == 1) {
			model.getTaskManager().exec(hvacOutputDlg.taskSaveValues(), Intl.intl("Edit HVAC Output"));
		}
	}
	  
	private static class IsosurfaceAction extends guiAction {
	  private static final long serialVersionUID = -4828198042434923247L;
	
	  public IsosurfaceAction() { super(Intl.intl("Isosurfaces") + "..."); }
	
	  @Override
	  public void actionPerformed(ActionEvent e) {
	    IsofDialog isof = new IsofDialog(Application.getApp().getMainFrame());
	    isof.doModal();
	  }
	}
	
	private static class Slice3DAction extends guiAction {
	  private static final long serialVersionUID = -3237070857767239656L;
	
	  public Slice3DAction() {
	    super(Intl.intl("3D Slices") + "...", createIcon("eltabex/icons/slices3d.png"));
	  }
	
	  @Override
	  public void actionPerformed(ActionEvent e) { Actions.edit3DSlices(Collections.EMPTY_LIST); }
	}
	
	private static void edit3DSlices(Collection<? extends VolumeSlice> slices) {
	  Slcf3dDialog dialog = new Slcf3dDialog(Application.getApp().getMainFrame());
	  dialog.setInitialSel(slices);
	  dialog.doModal();
	}
	
	private static class SliceAction extends guiAction {
	  private static final long serialVersionUID = -8590951427978755498L;
	
	  public SliceAction() {
	    super(Intl.intl("2D Slices") + "...", createIcon("eltabex/icons/slices16.png"));
	  }
	
	  @Override
	  public void actionPerformed(ActionEvent e) { Actions.editSlices(Collections.EMPTY_LIST); }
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
		// Only the first HVAC object is used as the initial selection. An empty collection opens
		// the dialog with nothing preselected.
		IHvacObject init = (hvacs.isEmpty() ? null : hvacs.iterator().next());
		dlg.init(pyMod.getHvacList(), init);
		dlg.doModal();
	}
	
	private static void editSectionBoxes(Collection<? extends SectionBox> boxes) {
		EltaBex pySim = ((EltaBex)Application.getApp());
		PyroMod pyMod = pySim.getMediator();
		SectionBoxDlg dlg = new SectionBoxDlg(pySim.getMainFrame(), boxes);
		if(dlg.doModal() == 1) {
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
}
