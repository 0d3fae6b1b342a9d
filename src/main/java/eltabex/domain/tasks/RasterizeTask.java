/*
 * Replaces a set of FDS objects with their rasterized fragments, as a queue of undoable child
 * tasks. queueBeginRuntimeTasks installs this task's rasterization options on the model, runs the
 * rasterization at once, then puts the previous options back; the edits to the model are only
 * queued as child tasks. With mergeIdentical set, all objects are rasterized together and a result
 * drawn from several sources becomes one new object; otherwise each object is rasterized on its
 * own. newConvertTask turns each original and result pair into a delete, a replace, or an in-place
 * geometry update.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;

import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;

public class RasterizeTask extends CompositeTask<PyroMod> {
	private final PyroMod d_pyMod;
	private final RasterizationOptions d_props;
	private final Collection<? extends FDSObject> d_objs;

	public RasterizeTask(PyroMod pyMod, Collection<? extends FDSObject> objs,
			RasterizationOptions props) {
		super(pyMod);
		d_pyMod = pyMod;
		// Copies the input, so later changes to the caller's collection do not change which
		// objects are rasterized.
		d_objs = new ArrayList<>(objs);
		d_props = props;
	}

	@Override
	public int getEst() {
		return 1;
	}

	@Override
	protected void queueBeginRuntimeTasks() {
		// Pause updates while rasterizing
		d_pyMod.pauseUpdates();

		// Turn on rasterization properties
		RasterizationOptions oldOptions = d_pyMod.getRastOptions();
		// The task's options are set before rasterizing and oldOptions is set back afterwards, so
		// the model's own settings are unchanged once the rasterization has run.
		d_pyMod.pauseUpdates(false);
		d_pyMod.setRastProps(d_props);
		d_pyMod.resumeUpdates();

		// Rasterize FDS Objects / fragments
		if (d_props.mergeIdentical)
			rasterizeAsOne();
		else
			rasterizeSeparately();

		d_pyMod.pauseUpdates(false);

		// Reset rasterization props
		d_pyMod.setRastProps(oldOptions);
		d_pyMod.resumeUpdates();

		// Resume listeners
		d_pyMod.resumeUpdates();
	}

	/**
	 * Check if every child of a {@link Composite} is itself (recursively) an
	 * empty Composite.
	 */
	private static boolean isEmptyParent(IPyroObject obj) {
		if (!(obj instanceof Composite)) {
			return false;
		}

		Composite<? extends IPyroObject> comp = (Composite<? extends IPyroObject>) obj;

		for (IPyroObject member : comp.getMembers())
			if (!isEmptyParent(member))
				return false;

		return true;
	}

	private void rasterizeAsOne() {
		FDSRasterization rast = d_pyMod.getRasterizations();

		// Run the rasterization
		FDSObjectRasterization[] objRasts = rast.rasterize(d_objs);

		Set<FDSObject> delObjs = new LinkedIdentityHashSet();
		List<Pair<FDSObject, IPyroObject>> replacements = new ArrayList<>();
		List<Task> tasks = new ArrayList<>();

		for (FDSObjectRasterization rastObjs : objRasts) {
			IPyroObject newObj = rastObjs.getFrags(d_props.geomGroups);
			// A result with one source is handled as in the separate path: newConvertTask swaps
			// the source for its fragments.
			if (rastObjs.sources.size() == 1)
				replacements.add(new Pair(rastObjs.sources.get(0), newObj));
			else {
				// Delete old objects and add a task to add the new merged
				// composite.
				for (FDSObject src : rastObjs.sources)
					delObjs.add(src);

				// When the merged result is null, the sources are only deleted. Otherwise the new
				// object goes under the sources' common parent if that is a ModelComposite, else
				// under the model's obstructions.
				if (newObj != null) {
					IPyroObject commonParent = Hierarchy
							.getCommonParent(rastObjs.sources);
					if (!(commonParent instanceof ModelComposite))
						commonParent = d_pyMod.getObstructions();

					tasks.add(new AddTask((ModelComposite) commonParent, newObj));
				}
			}
		}
		// Child tasks run in this order: first the deletion of merged sources, then the
		// single-source conversions, then the additions of merged objects.
		addTask(Tasks.delete(delObjs));
		addTask(newConvertTask(d_pyMod, replacements));
		for (Task t : tasks)
			addTask(t);
	}

	private void rasterizeSeparately() {
		FDSRasterization rast = d_pyMod.getRasterizations();
		List<Pair<FDSObject, IPyroObject>> replacements = new ArrayList<>();

		for (FDSObject obj : d_objs) {
			FDSObjectRasterization objRast = rast.rasterize(obj);
			// A null rasterization leaves that object as it is, and no replacement is queued for
			// it.
			if (objRast == null)
				continue;

			IPyroObject newObj = objRast.getFrags(d_props.geomGroups);
			replacements.add(new Pair(obj, newObj));
		}

		addTask(newConvertTask(d_pyMod, replacements));
	}

	private static Task newConvertTask(PyroMod mediator,
			List<Pair<FDSObject, IPyroObject>> replacements) {
		// Builds one composite child task. For example, the pairs (obstA, null), (obstB, a
		// composite) and (holeC, a hole) give a SetHoleGeomTask for holeC inside the loop, then a
		// delete of obstA, then a replace of obstB.
		CompositeTask task = new CompositeTask(mediator);
		List<IPyroObject> toDelete = new ArrayList<>();
		List<FDSObject> originals = new ArrayList<>(replacements.size());
		List<IPyroObject> replObjs = new ArrayList<>(replacements.size());

		for (Pair<FDSObject, IPyroObject> replacement : replacements) {
			FDSObject obj = replacement.v1;
			IPyroObject newObj = replacement.v2;
			if (newObj == null) {
				toDelete.add(replacement.v1);
				continue;
			}

			// Composite results are gathered into a single replace. Other results keep the
			// original object and copy only geometry, surfaces or colors onto it. An original that
			// is neither an obstruction nor a hole, with a non-composite result, is left
			// unchanged.
			if (newObj instanceof ModelComposite) {
				originals.add(obj);
				replObjs.add(newObj);
			} else if (obj instanceof IObstruction) {
				IObstruction newObst = (IObstruction) newObj;
				task.addTask(new SetObstGeomTask((IObstruction) obj,
						((IObstruction) newObj).getGeom(),
						newObst.getSurfaces(), newObst.getColors()));
			} else if (obj instanceof IHole)
				task.addTask(new SetHoleGeomTask((IHole) obj,
						((IHole) newObj).getGeom(), ((IHole) newObj)
								.getColors()));
		}

		// An empty list adds no child task.
		if (!toDelete.isEmpty())
			task.addTask(Tasks.delete(toDelete));
		if (!originals.isEmpty())
			task.addTask(Tasks.replace(originals, replObjs, true));

		return task;
	}
}
