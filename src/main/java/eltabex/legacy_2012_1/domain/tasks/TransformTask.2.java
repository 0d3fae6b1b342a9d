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

/**
 * Moves objects in place when the copy count is zero, otherwise adds that many transformed copies;
 * subclasses supply the matrix for each step.
 */
public abstract class TransformTask extends AUndoableTask{
	private final PyroMod d_mediator;
	private final Collection<? extends IPyroObject> d_objs;
	private List<IGeom> d_oldGeom = null;
	private Task d_copyTask = null;
	private final int d_n; //Number of copies (0 = plain transform only).

	public abstract Matrix4d getXFormForIteration(int iteration); //from 1 to d_n, inclusive
	
	public TransformTask(PyroMod pyMod, Collection<? extends IPyroObject> objs, int numCopies){
		d_mediator = pyMod; d_objs = new ArrayList<>(objs); d_n = numCopies;
	}
	
	@Override public int getEst() {return 1;} 

	private static String generateName(INamed obj, int copyIx){
		return obj.getName()+"["+(copyIx+1)+"]"; //Number iterations starting from 1
	}
	
	/**
	 * The copy tree is built on the first run and replayed on later runs, so redo reuses the same
	 * clone objects.
	 */
	private void runCopyTask(){
		if (d_copyTask != null) {
			d_copyTask.run();
			return;
		}
		
		theTimer timer = new theTimer();
		System.out.print("Transforming/Copying...");
		CompositeTask copies = new CompositeTask(d_mediator);
		// Selection ends up with the originals followed by every new copy.
		List selObjs = new ArrayList();
		selObjs.addAll(d_objs);
		List<Pair<Composite, INamed>> toAutoRename = new ArrayList<>();
		
		for (int i = 0; i < d_n; i++) {
			Matrix4d xform = getXFormForIteration(i+1);
			for (IPyroObject o: d_objs) {
				IPyroObject mgr = Hierarchy.getCategoryRoot(o);
				// Objects whose category root is not a composite are skipped and get no copy.
				if (!(mgr instanceof Composite)) {continue;}
				
				// Copies go next to the original when its parent is a composite, otherwise
				// straight under the category root.
				Composite pasteTarget = o.getParent() instanceof Composite ? (Composite) o.getParent() : (Composite) mgr;
				IPyroObject newObject = copy((Composite)mgr, pasteTarget, o, i, xform, true, copies, toAutoRename);
				selObjs.add(newObject);
			}
		}
 
		double time = timer.curr();
		System.out.printf("done (%g s)%n", time);
		SelectTask wrapper = new SelectTask(d_mediator, selObjs);

		{ //Generate AutoRenameTasks
			// Groups name-keyed copies by manager; a linked map keeps task order in first-seen
			// order.
			Map<Composite, List<INamed>> mgrAutoRenameMap = new LinkedIdentityHashMap<>();
			for (Pair<Composite, INamed> pair: toAutoRename) {
				List<INamed> list = mgrAutoRenameMap.get(pair.v1);
				if (list == null) {
					list = new ArrayList<>();
					mgrAutoRenameMap.put(pair.v1, list);
				}
				list.add(pair.v2);
			}

			for (Map.Entry<Composite, List<INamed>> entry: mgrAutoRenameMap.entrySet()) {
				AutoRenameTask renameTsk = new AutoRenameTask(entry.getKey(), entry.getValue());
				wrapper.addTask(renameTsk);
			}
		}
		// Rename tasks are added before the copies task.
		wrapper.addTask(copies);
		d_copyTask = wrapper; //Store so that re-running TransformTask doesn't involve redoing copies
		d_copyTask.run();
	}
	
	@SneakyThrows
	private IPyroObject copy(Composite mgr, Composite parent, IPyroObject o, int i, Matrix4d xform, boolean forceRename, CompositeTask task, List<Pair<Composite, INamed>> toAutoRename) {
		if (o instanceof Composite) {
			Composite<? extends IPyroObject> group = (Composite<? extends IPyroObject>) o;
			Composite<? extends IPyroObject> clone = group.clone(false);
			// Only the top-level copy gets the "[n]" suffix; children inside a copied group keep
			// their names.
			if (forceRename) {
				clone.setName(generateName(group, i));
			}
			for (IPyroObject child: group.getMembers()) {
				copy(mgr, clone, child, i, xform, false, task, toAutoRename);
			}
			task.addTask(new AddTask(parent, clone));
			return clone;
		}else {
			IPyroGeomSrc newObject = (IPyroGeomSrc) (o.clone());
			// Leaf objects are moved by the matrix for this iteration; groups themselves are not
			// transformed.
			newObject.setGeom(newObject.getGeom().transform(xform, IGeom.XformOp.RETAINED), true);
			if (newObject instanceof INamed) {
				INamed named = (INamed) newObject;
				// Objects keyed by name are left for AutoRenameTask to rename, which avoids
				// duplicate keys that the suffix alone might produce.
				if (this.isKeyedByName(newObject)) {
					toAutoRename.add(new Pair(mgr, named));
				}else if (forceRename) {
					named.setName(named.getName()+"["+(i+1)+"]");
				}
			}
			task.addTask(new AddTask(parent, newObject));
			return newObject;
		}
	}

	private boolean isKeyedByName(Object o) {
		return Util.isKeyedByName(d_mediator, o);
	}
	
	private void undoCopyTask(){assert d_copyTask != null; d_copyTask.undo();}
	
	private void runMoveTask(){
		final Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
		// Original geometry is saved only on the first run, so redo still undoes back to the true
		// starting state.
		if (d_oldGeom == null){
			d_oldGeom = new ArrayList<IGeom>(geoms.size());
			for (IPyroGeomSrc obj: geoms){d_oldGeom.add(obj.getGeom());}
		}
		// A plain move always applies iteration 1.
		Matrix4d xform = getXFormForIteration(1);
		for (IPyroGeomSrc o: geoms){
			IGeom newGeom = o.getGeom().transform(xform, IGeom.XformOp.RETAINED);
			o.setGeom(newGeom, true);
		}
	}
	private void undoMoveTask(){
		assert d_oldGeom != null;
		int ix = 0;
		final Collection<IPyroGeomSrc> geoms = Hierarchy.flatten(d_objs, IPyroGeomSrc.class);
		// Depends on flatten returning the same objects in the same order as when the geometry was
		// saved.
		for (IPyroGeomSrc o: geoms){o.setGeom(d_oldGeom.get(ix++), false);}
	}
	
	@Override
	public void run() {
		d_mediator.pauseUpdates();
		if (d_n == 0) {
			runMoveTask();
		}else {
			runCopyTask();
		}
		d_mediator.resumeUpdates();
	}
	
	@Override
	public void undo() {
		d_mediator.pauseUpdates();
		if (d_n == 0) {
			undoMoveTask();
		}else {
			undoCopyTask();
		}
		d_mediator.resumeUpdates();
	}
}
