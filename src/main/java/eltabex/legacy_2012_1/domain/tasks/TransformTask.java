/*
 * Applies a transform supplied by subclasses through getXFormForIteration. When numCopies is zero
 * it moves the objects; otherwise it adds numCopies transformed copies. A move flattens the
 * objects to geometry sources, saves their geometries on the first run and sets transformed ones.
 * Undo puts the saved list back by position. A copy builds one SelectTask of add and rename
 * subtasks on the first run, caches it, and reruns or undoes that cached task afterwards. Both run
 * and undo wrap their work in pauseUpdates/resumeUpdates.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import lombok.SneakyThrows;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theTimer;
import eltabex.legacy_2012_1.util.Util;

public abstract class TransformTask extends AUndoableTask {
  private final PyroMod d_mediator;
  private final Collection<? extends IPyroObject> d_objs;
  /**
   * Stays null until the first move run and is never refilled, so redo cannot overwrite the
   * originals.
   */
  private List<IGeom> d_oldGeom = null;
  /**
   * Stays null until the first copy run.
   */
  private Task d_copyTask = null;
  /**
   * Zero means move in place; a positive count means that many copies.
   */
  private final int d_n;

  public TransformTask(final PyroMod pyMod,
          final Collection<? extends IPyroObject> objs, final int numCopies) {
    d_mediator = pyMod;
    // Buffer the selected objects.
    d_objs = new ArrayList<IPyroObject>(objs);
    d_n = numCopies;
  }

  @Override
  public int getEst() {
    return 1;
  }

  /**
   * copyIx is zero-based, so the first copy of "Wall" is named "Wall[1]".
   */
  private static String generateName(final INamed obj, final int copyIx) {
    return obj.getName() + "[" + (copyIx + 1) + "]";
  }

  /**
   * Copy i, counted from zero, uses getXFormForIteration(i + 1), so the first copy gets iteration
   * 1 and the originals act as iteration 0. Objects whose category root is not a Composite are
   * skipped. Copies go into the object's parent when that parent is a Composite, otherwise into
   * the root. The selection holds the originals plus each top-level copy.
   */
  private void runCopyTask() {
    if (d_copyTask != null) {
      d_copyTask.run();
      return;
    }

    final theTimer timer = new theTimer();
    System.out.print("Transforming/Copying...");
    final CompositeTask copies =
            new CompositeTask<PyroMod>(d_mediator);

    final List selObjs = new ArrayList();
    selObjs.addAll(d_objs);

    final List<Pair<Composite, INamed>> toAutoRename = new ArrayList<Pair<Composite, INamed>>();
    for (int i = 0; i < d_n; ++i) {
      final Matrix4d xform = getXFormForIteration(i + 1);
      for (final IPyroObject o : d_objs) {
        final IPyroObject mgr = Hierarchy.getCategoryRoot(o);
        if (!(mgr instanceof Composite)) {
          continue;
        }

        final Composite pasteTarget = o.getParent() instanceof Composite
                ? (Composite) o.getParent()
                : (Composite) mgr;
        final IPyroObject newObject = copy((Composite) mgr, pasteTarget, o, i, xform, true, copies, toAutoRename);
        selObjs.add(newObject);
      }
    }

    final double time = timer.curr();
    System.out.printf("done (%g s)%n", time);
    final SelectTask wrapper = new SelectTask(d_mediator, selObjs);

    // Groups the name-keyed copies by manager identity in first-seen order, giving one
    // AutoRenameTask per manager; these are added to the wrapper before the add subtasks.
    final Map<Composite, List<INamed>> mgrAutoRenameMap = new LinkedIdentityHashMap<Composite, List<INamed>>();
    for (final Pair<Composite, INamed> pair : toAutoRename) {
      List<INamed> list = mgrAutoRenameMap.get(pair.v1);
      if (list == null) {
        list = new ArrayList<INamed>();
        mgrAutoRenameMap.put(pair.v1, list);
      }
      list.add(pair.v2);
    }

    for (final Map.Entry<Composite, List<INamed>> entry : mgrAutoRenameMap.entrySet()) {
      final AutoRenameTask<INamed> renameTsk = new AutoRenameTask<INamed>(
              entry.getKey(), entry.getValue());
      wrapper.addTask(renameTsk);
    }

    wrapper.addTask(copies);
    d_copyTask = wrapper;
    d_copyTask.run();
  }

  /**
   * Recursive. A composite is cloned with clone(false), each child is copied into the clone, and
   * the clone's own add task is queued after its children's. Only the top-level call renames,
   * since nested calls pass false. Example: with i = 0, group "G" holding "O" (not keyed by name)
   * becomes "G[1]" holding "O".
   */
  @SneakyThrows
  private IPyroObject copy(final Composite mgr, final Composite parent,
          final IPyroObject o, final int i, final Matrix4d xform,
          final boolean forceRename, final CompositeTask task,
          final List<Pair<Composite, INamed>> toAutoRename) {
    if (o instanceof Composite) {
      final Composite<? extends IPyroObject> group = (Composite<? extends IPyroObject>) o;
      final Composite<? extends IPyroObject> clone = group.clone(false);
      if (forceRename) {
        clone.setName(generateName(group, i));
      }

      for (final IPyroObject child : group.getMembers()) {
        copy(mgr, clone, child, i, xform, false, task, toAutoRename);
      }

      task.addTask(new AddTask<IPyroObject>(parent, clone));
      return clone;
    } else {
      final IPyroGeomSrc newObject = (IPyroGeomSrc) o.clone();
      newObject.setGeom(newObject.getGeom().transform(xform, IGeom.XformOp.RETAINED), true);
      if (newObject instanceof INamed) {
        final INamed named = (INamed) newObject;
        // Name-keyed copies are always left to auto-rename, whatever forceRename is.
        if (isKeyedByName(newObject)) {
          toAutoRename.add(new Pair<Composite, INamed>(mgr, named));
        } else if (forceRename) {
          named.setName(named.getName() + "[" + (i + 1) + "]");
        }
      }
      task.addTask(new AddTask<IPyroObject>(parent, newObject));
      return newObject;
    }
  }

  private boolean isKeyedByName(final Object o) {
    return Util.isKeyedByName(d_mediator, o);
  }

  private void undoCopyTask() {
    assert(d_copyTask != null);
    d_copyTask.undo();
  }

  private void runMoveTask() {
    final Collection<IPyroGeomSrc> geoms =
            Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
    // Redo starts from the restored originals, because undo sets them back before any new run.
    if (d_oldGeom == null) {
      d_oldGeom = new ArrayList<IGeom>(geoms.size());
      for (final IPyroGeomSrc obj : geoms) {
        d_oldGeom.add(obj.getGeom());
      }
    }

    final Matrix4d xform = getXFormForIteration(1);
    for (final IPyroGeomSrc o : geoms) {
      final IGeom newGeom = o.getGeom().transform(xform, IGeom.XformOp.RETAINED);
      o.setGeom(newGeom, true);
    }
  }

  /**
   * Restores by position, so flatten must return the same objects in the same order as in
   * runMoveTask.
   */
  private void undoMoveTask() {
    assert(d_oldGeom != null);
    int ix = 0;
    final Collection<IPyroGeomSrc> geoms =
            Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
    for (final IPyroGeomSrc o : geoms) {
      o.setGeom(d_oldGeom.get(ix++), false);
    }
  }

  @Override
  public void run() {
    d_mediator.pauseUpdates();
    if (d_n == 0) {
      runMoveTask();
    } else {
      runCopyTask();
    }
    d_mediator.resumeUpdates();
  }

  @Override
  public void undo() {
    d_mediator.pauseUpdates();
    if (d_n == 0) {
      undoMoveTask();
    } else {
      undoCopyTask();
    }
    d_mediator.resumeUpdates();
  }

  /**
   * Called with 1 for a move and with 1 to numCopies for copies.
   */
  public abstract Matrix4d getXFormForIteration(int copyIx);
}
