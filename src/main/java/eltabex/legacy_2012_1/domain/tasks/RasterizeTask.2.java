package eltabex.legacy_2012_1.domain.tasks;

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

/**
 * Task that takes in a group of objects and rasterizes them,
 * possibly combining adjacent/overlapping objects with similar
 * physical parameters into one or more objects
 */
public class RasterizeTask extends CompositeTask<PyroMod>
{
	private final PyroMod d_pyMod;
	private final RasterizationOptions d_props;
	private final Collection<? extends FDSObject> d_objs;
	
	
	/**
	 * Rasterize with the mode and props indicated
	 */
	public RasterizeTask(PyroMod pyMod, Collection<? extends FDSObject> objs, 
		RasterizationOptions props)
	{
		super(pyMod);
		d_pyMod = pyMod;
		// The collection is copied, so later changes to the caller's collection do not alter what
		// gets rasterized.
		d_objs = new ArrayList<FDSObject>(objs);
		d_props = props;
	}


	/**
	 * @see Task#getEst()
	 */
	public int getEst()
	{
		return 1;
	}


	@Override
	protected void queueBeginRuntimeTasks()
	{
		// Outer pause spans the whole method and is balanced by the final resumeUpdates; the inner
		// pause/resume pairs nest inside it.
		d_pyMod.pauseUpdates();
		// The current options are captured first so they can be put back after the subtasks are
		// queued.
		final RasterizationOptions oldOptions = d_pyMod.getRastOptions();
		d_pyMod.pauseUpdates(false);
		{
		// set new settings
		d_pyMod.setRastProps(d_props);
		d_pyMod.resumeUpdates();
		
		// rasterize using requested mode
		if (d_props.mergeIdentical)
			rasterizeAsOne();
		else
			rasterizeSeparately();
		}

		d_pyMod.pauseUpdates(false);
		{
		// restore old settings
		d_pyMod.setRastProps(oldOptions);
		d_pyMod.resumeUpdates();
		}
		
		d_pyMod.resumeUpdates();
	}


	/**
	 * A parent is 'empty' if it contains no children OR it
	 * contains only empty parents
	 */
	private static boolean isEmptyParent(IPyroObject obj)
	{
		if (!(obj instanceof Composite<?>))
			return false;
			
		for (IPyroObject member : ((Composite<? extends IPyroObject>)obj).getMembers()) {
			if (!isEmptyParent(member))
				return false;
		}
		
		return true;
	}

	
	/**
	 * Rasterize entire set at once; this gives the most possible coalesces/duplicate removals
	 */
	private void rasterizeAsOne()
	{
		// convert whole set to rasterized fragments
		FDSRasterization rast = d_pyMod.getRasterizations();
		// Returns one entry per group of sources that rasterized together; a group with several
		// sources is merged output.
		FDSObjectRasterization[] objRasts = rast.rasterize(d_objs);
		
		// find which objects will be deleted, which converted
		Set<FDSObject> delObjs = new LinkedIdentityHashSet<FDSObject>();
		List<Pair<FDSObject, IPyroObject>> replacements = 
			new ArrayList<Pair<FDSObject, IPyroObject>>();
		List<Task> tasks = new ArrayList<Task>();
		for (FDSObjectRasterization rastObjs : objRasts)
		{
			// get merged objects in groups as requested by props;
			// if only 1 source object, can convert directly, otherwise
			// delete sources and add (merged) destination
			IPyroObject newObj = rastObjs.getFrags(d_props.geomGroups);
			// A single source keeps its identity and is converted in place; several sources are
			// deleted and the merged fragments are added as a new object.
			if (rastObjs.sources.size() == 1) {
				replacements.add(new Pair<FDSObject, IPyroObject>(rastObjs.sources.get(0), newObj));
			}
			else {
				// add to delete list
				for (FDSObject src : rastObjs.sources)
					delObjs.add(src);
				// add new frags to common parent (if any)
				if (newObj != null) {
					// Merged fragments go under the sources' shared parent when that is a
					// ModelComposite; otherwise they fall back to the obstructions root.
					IPyroObject commonParent = Hierarchy.getCommonParent(rastObjs.sources);
					if (!(commonParent instanceof ModelComposite))
						commonParent = d_pyMod.getObstructions();
					tasks.add(new AddTask((ModelComposite)commonParent, newObj));
				}
			}
		}
		
		// compose tasks for bulk/vertical changes
		// delete now, as this more readily frees up names for new objects
		addTask(Tasks.delete(delObjs));
		addTask(newConvertTask(d_pyMod, replacements));
		for (Task t : tasks)
			addTask(t);
	}

	
	/**
	 * Rasterize each object separate from the rest
	 */
	private void rasterizeSeparately()
	{
		FDSRasterization rast = d_pyMod.getRasterizations();
		List<Pair<FDSObject, IPyroObject>> replacements = 
			new ArrayList<Pair<FDSObject, IPyroObject>>();
		for (FDSObject obj : d_objs)
		{
			// get frag in groups as requested by props
			FDSObjectRasterization objRast = rast.rasterize(obj);
			// An object with no rasterization is left untouched rather than deleted.
			if (objRast == null)
				continue;
			IPyroObject newObj = objRast.getFrags(d_props.geomGroups);
			replacements.add(new Pair<FDSObject, IPyroObject>(obj, newObj));
		}
		
		// compose tasks for bulk/horizontal changes
		addTask(newConvertTask(d_pyMod, replacements));
	}
	
	
	/**
	 * Convert some group of objects to their paired new objects; an original
	 * paired with null is deleted, one paired with a composite is replaced by it,
	 * otherwise the original takes over the new object's geometry
	 */
	private static Task newConvertTask(PyroMod mediator, 
		List<Pair<FDSObject, IPyroObject>> replacements)
	{
		// Subtasks run in the order added: in-place geometry sets, then deletes, then bulk
		// composite replacements.
		CompositeTask task = new CompositeTask(mediator);
		
		// iterate over a/r pairs, keep a list of complex replacements 
		// (ModelComposites) for end, for simple replacements, just do the 
		// replacement here to avoid requerying, etc.
		List<IPyroObject> toDelete = new ArrayList<IPyroObject>();
		List<FDSObject> originals = new ArrayList<FDSObject>(replacements.size());
		List<IPyroObject> replObjs = new ArrayList<IPyroObject>(replacements.size());
		for (Pair<FDSObject, IPyroObject> replacement : replacements)
		{
			FDSObject obj = replacement.v1;
			IPyroObject newObj = replacement.v2;
			// A null result means nothing remained after rasterizing, so the original is removed.
			if (newObj == null) {
				toDelete.add(replacement.v1);
			}
			else if (newObj instanceof ModelComposite) {
				// save for bulk replace below
				originals.add(obj);
				replObjs.add(newObj);
			}
			else if (obj instanceof IObstruction)
			{
				// get new geom
				IObstruction newObst = (IObstruction)newObj;
				task.addTask(new SetObstGeomTask((IObstruction)obj, 
					((IObstruction)newObj).getGeom(), 
					newObst.getSurfaces(), newObst.getColors()));
			}
			else if (obj instanceof IHole)
				task.addTask(new SetHoleGeomTask((IHole)obj, 
					((IHole)newObj).getGeom(), ((IHole)newObj).getColors()));
		}
		
		if (!toDelete.isEmpty())
			task.addTask(Tasks.delete(toDelete));
		if (!originals.isEmpty())
			task.addTask(Tasks.replace(originals, replObjs, true));
		
		return task;
	}
	
	
	/**
	 * Task to set the geometry, surfaces and colors of an obstruction
	 */
	private static class SetObstGeomTask extends AUndoableTask
	{
		private final IObstruction d_obst;
		private IGeom d_newGeom;
		private Surface[] d_newSurfs;
		private java.awt.Color[] d_newColors;
		
		public SetObstGeomTask(IObstruction obst, IGeom newGeom, 
			Surface[] newSurfs, java.awt.Color[] newColors)
		{
			d_obst = obst;
			d_newGeom = newGeom;
			d_newSurfs = newSurfs;
			d_newColors = newColors;
		}


		/**
		 * @see Runnable#run()
		 */
		public void run()
		{
			// The incoming values are held locally because the fields are overwritten with the
			// current state for undo.
			IGeom newGeom = d_newGeom;
			Surface[] newSurfs = d_newSurfs;
			java.awt.Color[] newColors = d_newColors;
			
			// get old to undo, note that surface setting is 'all or nothing'
			d_newGeom = d_obst.getGeom();
			d_newSurfs = d_obst.getSurfaces();
			d_newColors = d_obst.getColors();
			
			// set geom/color
			if (d_obst.getDomain() != null)
				d_obst.getDomain().pauseUpdates();
			d_obst.setGeom(newGeom, true);
			d_obst.setColors(newColors);
			d_obst.setSurfaces(newSurfs);
			if (d_obst.getDomain() != null)
				d_obst.getDomain().resumeUpdates();
		}


		/**
		 * @see Undoable#undo()
		 */
		public void undo()
		{
			// redo with new = old
			run();
		}
	}

	
	/**
	 * Task to set the geometry and colors of a hole
	 */
	private static class SetHoleGeomTask extends AUndoableTask
	{
		private final IHole d_hole;
		private IGeom d_newGeom;
		private java.awt.Color[] d_newColors;
		
		public SetHoleGeomTask(IHole hole, IGeom newGeom, java.awt.Color[] newColors)
		{
			d_hole = hole;
			d_newGeom = newGeom;
			d_newColors = newColors;
		}


		/**
		 * @see Runnable#run()
		 */
		public void run()
		{
			// Same swap scheme as the obstruction task: each run stores the replaced values in the
			// fields for the next run.
			IGeom newGeom = d_newGeom;
			java.awt.Color[] newColors = d_newColors;
			
			// get old to undo
			d_newGeom = d_hole.getGeom();
			d_newColors = d_hole.getColors();
			
			// set geom/color
			if (d_hole.getDomain() != null)
				d_hole.getDomain().pauseUpdates();
			d_hole.setGeom(newGeom, true);
			d_hole.setColors(newColors);
			if (d_hole.getDomain() != null)
				d_hole.getDomain().resumeUpdates();
		}


		/**
		 * @see Undoable#undo()
		 */
		public void undo()
		{
			// redo with new = old
			run();
		}
	}


}
