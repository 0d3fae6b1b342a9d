/*
 * Turns FDS objects into their rasterized forms, building the subtasks only at run time.
 * queueBeginRuntimeTasks puts this task's options on the model, rasterizes either in one pass or
 * object by object, and then puts the previous options back. Both paths yield (original, result)
 * pairs for newConvertTask. That method deletes originals with no result and swaps in composite
 * results. Other results are copied into the original object through SetObstGeomTask or
 * SetHoleGeomTask. Those tasks swap their stored values with the object's current ones, so undo is
 * simply a second run.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.IHole;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.rasterization.FDSObjectRasterization;
import eltabex.legacy_2012_1.domain.rasterization.FDSRasterization;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;

public class RasterizeTask extends CompositeTask<PyroMod> {
  private final PyroMod d_pyMod;
  private final RasterizationOptions d_props;
  private final Collection<? extends FDSObject> d_objs;

  public RasterizeTask(final PyroMod pyMod,
          final Collection<? extends FDSObject> objs,
          final RasterizationOptions props) {
    super(pyMod);
    d_pyMod = pyMod;
    // Copied so that later changes to the caller's collection do not alter what gets rasterized.
    d_objs = new ArrayList<FDSObject>(objs);
    d_props = props;
  }

  @Override
  public int getEst() {
    return 1;
  }

  @Override
  protected void queueBeginRuntimeTasks() {
    // This pause is matched by the final resumeUpdates at 261. The current options are read first
    // so they can be restored at 258 once the subtasks are queued.
    d_pyMod.pauseUpdates();
    final RasterizationOptions oldOptions = d_pyMod.getRastOptions();
    d_pyMod.pauseUpdates(false);
    d_pyMod.setRastProps(d_props);
    d_pyMod.resumeUpdates();

    // mergeIdentical decides whether all objects go through a single rasterize call, where one
    // result may have several sources.
    if (d_props.mergeIdentical) {
      rasterizeAsOne();
    } else {
      rasterizeSeparately();
    }

    d_pyMod.pauseUpdates(false);
    d_pyMod.setRastProps(oldOptions);
    d_pyMod.resumeUpdates();

    d_pyMod.resumeUpdates();
  }

  /**
   * True for a composite whose members are all, recursively, empty composites, including one with
   * no members at all; any non-composite object gives false.
   */
  private static boolean isEmptyParent(IPyroObject obj) {
    if (!(obj instanceof Composite)) {
      return false;
    }
    final Composite<? extends IPyroObject> comp =
            (Composite<? extends IPyroObject>) obj;
    for (final IPyroObject member : comp.getMembers()) {
      if (!isEmptyParent(member)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A result with one source becomes a replacement, handled in place. A result with several
   * sources deletes all of them and adds the new object under their common parent, or under the
   * model's obstructions if that parent is not a ModelComposite. Queue order is deletes, then
   * conversions, then adds.
   */
  private void rasterizeAsOne() {
    final FDSRasterization rast = d_pyMod.getRasterizations();
    final FDSObjectRasterization[] objRasts = rast.rasterize(d_objs);

    // Identity set, so a source is queued for deletion only once, kept in first-seen order.
    final Set<FDSObject> delObjs = new LinkedIdentityHashSet<FDSObject>();
    final List<Pair<FDSObject, IPyroObject>> replacements =
            new ArrayList<Pair<FDSObject, IPyroObject>>();
    final List<Task> tasks = new ArrayList<Task>();
    for (final FDSObjectRasterization rastObjs : objRasts) {
      final IPyroObject newObj = rastObjs.getFrags(d_props.geomGroups);
      if (rastObjs.sources.size() == 1) {
        replacements.add(new Pair<FDSObject, IPyroObject>(rastObjs.sources.get(0), newObj));
      } else {
        for (final FDSObject src : rastObjs.sources) {
          delObjs.add(src);
        }
        // A multi-source result that is null only deletes its sources; nothing is added.
        if (newObj != null) {
          final IPyroObject commonParent = Hierarchy.getCommonParent(rastObjs.sources);
          final ModelComposite cparent =
                  (commonParent instanceof ModelComposite)
                  ? (ModelComposite) commonParent
                  : d_pyMod.getObstructions();
          tasks.add(new AddTask(cparent, newObj));
        }
      }
    }
    addTask(Tasks.delete(delObjs));
    addTask(newConvertTask(d_pyMod, replacements));
    for (final Task t : tasks) {
      addTask(t);
    }
  }

  private void rasterizeSeparately() {
    final FDSRasterization rast = d_pyMod.getRasterizations();
    final List<Pair<FDSObject, IPyroObject>> replacements =
            new ArrayList<Pair<FDSObject, IPyroObject>>();
    for (final FDSObject obj : d_objs) {
      final FDSObjectRasterization objRast = rast.rasterize(obj);
      // An object with no rasterization is left unchanged. A null fragment result, by contrast,
      // reaches newConvertTask and deletes the object.
      if (objRast == null) {
        continue;
      }
      final IPyroObject newObj = objRast.getFrags(d_props.geomGroups);
      replacements.add(new Pair<FDSObject, IPyroObject>(obj, newObj));
    }
    addTask(newConvertTask(d_pyMod, replacements));
  }

  /**
   * Sorts each pair by its result. Null means delete the original. A ModelComposite is swapped in
   * through one Tasks.replace. Anything else is copied into the original, so the original object
   * stays in the model. An obstruction original is cast on the assumption that its result is an
   * obstruction; an original that is neither kind gets no task. Deletion and replacement are
   * queued after the in-place edits.
   */
  private static Task newConvertTask(final PyroMod mediator,
          final List<Pair<FDSObject, IPyroObject>> replacements) {
    final CompositeTask task = new CompositeTask<PyroMod>(mediator);
    final List<IPyroObject> toDelete = new ArrayList<IPyroObject>();
    final List<FDSObject> originals =
            new ArrayList<FDSObject>(replacements.size());
    final List<IPyroObject> replObjs =
            new ArrayList<IPyroObject>(replacements.size());
    for (final Pair<FDSObject, IPyroObject> replacement : replacements) {
      final FDSObject obj = replacement.v1;
      final IPyroObject newObj = replacement.v2;
      if (newObj == null) {
        toDelete.add(replacement.v1);
      } else if (newObj instanceof ModelComposite) {
        originals.add(obj);
        replObjs.add(newObj);
      } else if (obj instanceof IObstruction) {
        final IObstruction newObst = (IObstruction) newObj;
        task.addTask(new SetObstGeomTask((IObstruction) obj,
                ((IObstruction) newObj).getGeom(),
                newObst.getSurfaces(), newObst.getColors()));
      } else if (obj instanceof IHole) {
        task.addTask(new SetHoleGeomTask((IHole) obj,
                ((IHole) newObj).getGeom(),
                ((IHole) newObj).getColors()));
      }
    }
    if (!toDelete.isEmpty()) {
      task.addTask(Tasks.delete(toDelete));
    }
    if (!originals.isEmpty()) {
      task.addTask(Tasks.replace(originals, replObjs, true));
    }
    return task;
  }

  /**
   * The fields hold the values to apply next. run saves the object's current values into them
   * before applying, so a run followed by undo goes geometry A to B and back to A.
   */
  private static class SetObstGeomTask extends AUndoableTask {
    private final IObstruction d_obst;
    private IGeom d_newGeom;
    private Surface[] d_newSurfs;
    private Color[] d_newColors;

    public SetObstGeomTask(final IObstruction obst, final IGeom newGeom,
            final Surface[] newSurfs, final Color[] newColors) {
      d_obst = obst;
      d_newGeom = newGeom;
      d_newSurfs = newSurfs;
      d_newColors = newColors;
    }

    @Override
    public void run() {
      final IGeom newGeom = d_newGeom;
      final Surface[] newSurfs = d_newSurfs;
      final Color[] newColors = d_newColors;
      d_newGeom = d_obst.getGeom();
      d_newSurfs = d_obst.getSurfaces();
      d_newColors = d_obst.getColors();

      // An object with no domain is not in a model, so there are no updates to pause.
      if (d_obst.getDomain() != null) {
        d_obst.getDomain().pauseUpdates();
      }
      d_obst.setGeom(newGeom, true);
      d_obst.setColors(newColors);
      d_obst.setSurfaces(newSurfs);
      if (d_obst.getDomain() != null) {
        d_obst.getDomain().resumeUpdates();
      }
    }

    @Override
    public void undo() {
      run();
    }
  }

  /**
   * Same swap-on-run scheme as SetObstGeomTask, covering geometry and colors only.
   */
  private static class SetHoleGeomTask extends AUndoableTask {
    private final IHole d_hole;
    private IGeom d_newGeom;
    private Color[] d_newColors;

    public SetHoleGeomTask(final IHole hole, final IGeom newGeom,
            final Color[] newColors) {
      d_hole = hole;
      d_newGeom = newGeom;
      d_newColors = newColors;
    }

    @Override
    public void run() {
      final IGeom newGeom = d_newGeom;
      final Color[] newColors = d_newColors;
      d_newGeom = d_hole.getGeom();
      d_newColors = d_hole.getColors();

      if (d_hole.getDomain() != null) {
        d_hole.getDomain().pauseUpdates();
      }
      d_hole.setGeom(newGeom, true);
      d_hole.setColors(newColors);
      if (d_hole.getDomain() != null) {
        d_hole.getDomain().resumeUpdates();
      }
    }

    @Override
    public void undo() {
      run();
    }
  }
}
