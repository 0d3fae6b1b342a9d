/*
 * Applies a transform to the geometry of a set of objects, in one of two modes. With zero copies,
 * the objects are moved in place by the transform for iteration 1. With N copies, N transformed
 * copies are made and pasted next to the originals, with copy k using the transform for iteration
 * k. Subclasses give the transform for each iteration. The copy path builds a paste task once,
 * wraps it in a SelectTask that selects the originals and all copies, and replays that task on
 * redo. Run and undo both pause the mediator's updates.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.actions.Actions;
import eltabex.io.PyroDataContainer;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theTimer;

public abstract class TransformTask extends AUndoableTask {
    private final PyroMod d_mediator;
    private final Collection<? extends IPyroObject> d_objs;
    /**
     * Geometry captured in flatten order on the first move, then reused by undo.
     */
    private List<IGeomNode> d_oldGeom = null;
    /**
     * Built on the first copy run and replayed afterwards, so redo pastes the same copy objects
     * again instead of making new ones.
     */
    private Task d_copyTask = null;
    /**
     * Zero selects the move mode. Any other value is the number of copies to make.
     */
    private final int d_n;

    /**
     * Called with iteration numbers starting at 1. A move uses only iteration 1.
     */
    public abstract ITransform getXFormForIteration(int i);

    public TransformTask(PyroMod pyMod, Collection<? extends IPyroObject> objs, int numCopies) {
        d_mediator = pyMod;
        d_objs = new ArrayList<>(objs);
        d_n = numCopies;
    }

    @Override
    public int getEst() {
        return 1;
    }

    private static String generateName(INamed obj, int copyIx) {
        // For example, an object named Wall with copyIx 0 gives Wall[1].
        return obj.getName() + "[" + (copyIx + 1) + "]";
    }

    private void runCopyTask() {
        // If we've already done the copy work, just re-do it
        if (d_copyTask != null) {
            d_copyTask.run();
            return;
        }

        // Doing this from scratch ...

        theTimer timer = new theTimer();
        System.out.print("Transforming/Copying...");

        CompositeTask copies = new CompositeTask(d_mediator);
        List<Object> selObjs = new ArrayList<>(); // used for selection after task is complete
        // The originals are included so that the selection after the task covers the originals as
        // well as every copy.
        selObjs.addAll(d_objs);

        for (int i = 0; i < d_n; ++i) {
            // Offsetting by one gives copy k the transform for iteration k. For TranslateTask with
            // offset (1,0,0) and three copies, the copies land at x offsets 1, 2 and 3.
            TransformInfo ti = getXFormForIteration(i + 1).getInfo();
            PyroDataContainer data;
            try {
                // Each iteration copies the untransformed originals, so each copy receives only
                // its own cumulative transform once.
                ObjectSelection copy = Actions.copyObjects(d_mediator, d_objs, true, Actions.PYRO_DATA_FLAVOR);
                data = (PyroDataContainer) copy.getTransferData(Actions.PYRO_DATA_FLAVOR);

                Collection<? extends IPyroObject> copiedObjs = data.getObjects();
                Map<IPyroObject, IPyroObject> copyMap = getCopyMap(d_objs, copiedObjs);
                // Flattening reaches geometry sources nested inside copied containers, so those
                // are transformed too.
                for (IPyroGeomSrc newObject : Hierarchy.flatten(copiedObjs, IPyroGeomSrc.class)) {
                    IGeomNode node = newObject.getGeom();
                    newObject.setGeom(node.transform(ti));
                }

                // The callback maps each copy back to its original, so the paste can place it
                // under that original's parent.
                Task task = Actions.taskPasteObjects(d_mediator, data.getObjects(), "", 0, new PasteCallback(copyMap)).task;
                copies.addTask(task);

                selObjs.addAll(data.getObjects());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        double time = timer.curr();
        System.out.printf("done (%g s)%n", time);

        // SelectTask runs the paste tasks first and then changes the selection. On undo it
        // restores the selection first and then removes the pastes.
        SelectTask wrapper = new SelectTask(d_mediator, selObjs);
        wrapper.addTask(copies);
        d_copyTask = wrapper;

        d_copyTask.run();
    }

    /** Create a map of newly copied objects to original objects so they can be pasted in the same place. **/
    private static Map<IPyroObject, IPyroObject> getCopyMap(Collection<? extends IPyroObject> originalObjs,
            Collection<? extends IPyroObject> copiedObjs) {
        // The copies must include at least one object for each original, in the same iteration
        // order.
        assert copiedObjs.size() >= originalObjs.size();

        // An identity map matches copies by reference, so two copies that are equal by equals
        // still map to their own originals.
        Map<IPyroObject, IPyroObject> copyMap = new IdentityHashMap<>();
        Iterator<? extends IPyroObject> copyit = copiedObjs.iterator();
        Iterator<? extends IPyroObject> objit = originalObjs.iterator();
        while (objit.hasNext()) { // note that this is left-biased: only the first N copies map to the original N objects.
            copyMap.put(copyit.next(), objit.next());
        }
        return copyMap;
    }

    private static class PasteCallback extends Actions.APasteCallback {
        private final Map<IPyroObject, IPyroObject> d_copyMap;

        public PasteCallback(Map<IPyroObject, IPyroObject> copyMap) {
            d_copyMap = copyMap;
        }

        @Override
        public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
            return Actions.PasteOverwrite.KEEP_EXISTING; // never remove any original objects
        }

        @Override
        public Object getPasteLocation(PyroMod pasteMod, Object pasteObj) {
            // use reallocation information provided by the copy map
            IPyroObject original = d_copyMap.get(pasteObj);
            // Falls back to the default location when the object is not a mapped copy, or when the
            // original's parent refuses the paste.
            if (original != null) {
                IPyroObject parent = original.getParent();
                if (TVEntryPoints.ep(parent).canPaste(pasteMod, parent, pasteObj))
                    return parent;
            }

            return super.getPasteLocation(pasteMod, pasteObj);
        }

        @Override
        public List<Reaction> getActiveReactions(Collection<Reaction> oldReactions,
                Map<Reaction, Actions.PasteCommand> newReactions, List<Reaction> oldActives) throws
                CancellationException {
            return oldActives; // leave reaction stuff unchanged
        }
    }

    private boolean isKeyedByName(Object o) {
        return Util.isKeyedByName(d_mediator, o);
    }

    private void undoCopyTask() {
        assert d_copyTask != null;
        d_copyTask.undo();
    }

    private void runMoveTask() {
        Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
        // On redo after undo, the geometry has been restored already, so transforming it again
        // gives the same result as the first run.
        if (d_oldGeom == null) {
            d_oldGeom = new ArrayList<>(geoms.size());
            for (IPyroGeomSrc obj : geoms)
                d_oldGeom.add(obj.getGeom());
        }

        TransformInfo xform = getXFormForIteration(1).getInfo();
        for (IPyroGeomSrc o : geoms) {
            IGeomNode newGeom = o.getGeom().transform(xform);
            o.setGeom(newGeom);
        }
    }

    private void undoMoveTask() {
        assert d_oldGeom != null;
        int ix = 0;
        // The saved geometry is matched by index, so flatten must return the same objects in the
        // same order as when the snapshot was taken.
        Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
        for (IPyroGeomSrc o : geoms)
            o.setGeom(d_oldGeom.get(ix++));
    }

    @Override
    public void run() {
        d_mediator.pauseUpdates();
        if (d_n == 0)
            runMoveTask();
        else
            runCopyTask();
        d_mediator.resumeUpdates();
    }

    @Override
    public void undo() {
        d_mediator.pauseUpdates();

        if (d_n == 0)
            undoMoveTask();
        else
            undoCopyTask();

        d_mediator.resumeUpdates();
    }
}
