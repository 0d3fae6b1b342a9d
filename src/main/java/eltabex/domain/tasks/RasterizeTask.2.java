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

public class RasterizeTask extends CompositeTask<PyroMod>
{
   private final PyroMod d_pyMod;
   private final RasterizationOptions d_props;
   private final Collection<? extends FDSObject> d_objs;

   public RasterizeTask(PyroMod pyMod, Collection<? extends FDSObject> objs, RasterizationOptions props)
   {
      super(pyMod);
      d_pyMod = pyMod;
      // The objects are copied so later changes to the caller's collection do not affect what is
      // rasterized.
      d_objs = new ArrayList<>(objs);
      d_props = props;
   }

   @Override
   public int getEst()
   {
      return 1;
   }

   protected void queueBeginRuntimeTasks()
   {
      // updates stay paused while the tasks are queued
      d_pyMod.pauseUpdates();

      // temporarily switch to the requested rasterization options
      RasterizationOptions oldOptions = d_pyMod.getRastOptions();

      // Changing options is done with updates unpaused so the new options take effect before
      // rasterizing.
      d_pyMod.pauseUpdates(false);
      d_pyMod.setRastProps(d_props);
      d_pyMod.resumeUpdates();

      if(d_props.mergeIdentical)
         rasterizeAsOne();
      else
         rasterizeSeparately();

      // The old options are restored after the tasks are queued, not after they run.
      d_pyMod.pauseUpdates(false);

      d_pyMod.setRastProps(oldOptions);
      d_pyMod.resumeUpdates();

      // Balances the pause at the start of this method.
      d_pyMod.resumeUpdates();
   }

   /**
    * True for a composite whose members are all empty composites, including one with no members;
    * false for any non-composite.
    */
   private static boolean isEmptyParent(IPyroObject obj)
   {
      if(!(obj instanceof Composite))
         return false;

      Composite<? extends IPyroObject> comp = (Composite<? extends IPyroObject>) obj;

      for(IPyroObject member : comp.getMembers())
         if(!isEmptyParent(member))
            return false;

      return true;
   }

   private void rasterizeAsOne()
   {
      FDSRasterization rast = d_pyMod.getRasterizations();

      FDSObjectRasterization[] objRasts = rast.rasterize(d_objs);
      Set<FDSObject> delObjs = new LinkedIdentityHashSet<>();
      List<Pair<FDSObject, IPyroObject>> replacements = new ArrayList<>();
      List<Task> tasks = new ArrayList<>();

      // A rasterization with one source replaces that source; one with several sources merges them
      // into a single new object.
      for(FDSObjectRasterization rastObjs : objRasts)
      {
         IPyroObject newObj = rastObjs.getFrags(d_props.geomGroups);

         if(rastObjs.sources.size() == 1)
         {
            replacements.add(new Pair<>(rastObjs.sources.get(0), newObj));
         }
         else
         {
            // merged result: delete all sources and add the new object to their common parent
            for(FDSObject src : rastObjs.sources)
               delObjs.add(src);

            // A merged result that rasterizes to nothing still deletes its sources.
            if(newObj != null)
            {
               IPyroObject commonParent = Hierarchy.getCommonParent(rastObjs.sources);

               // If the sources share no model composite parent, the merged object goes into the
               // obstructions group.
               if(!(commonParent instanceof ModelComposite))
                  commonParent = d_pyMod.getObstructions();

               tasks.add(new AddTask<IPyroObject>((ModelComposite) commonParent, newObj));
            }
         }
      }

      // Deletion is queued first, then conversions, then additions of merged objects.
      addTask(Tasks.delete(delObjs));
      addTask(newConvertTask(d_pyMod, replacements));
      for(Task t : tasks)
         addTask(t);
   }

   private void rasterizeSeparately()
   {
      FDSRasterization rast = d_pyMod.getRasterizations();

      List<Pair<FDSObject, IPyroObject>> replacements = new ArrayList<>();

      for(FDSObject obj : d_objs)
      {
         FDSObjectRasterization objRast = rast.rasterize(obj);

         // Objects that give no rasterization are left unchanged.
         if(objRast == null)
            continue;

         IPyroObject newObj = objRast.getFrags(d_props.geomGroups);

         replacements.add(new Pair<>(obj, newObj));
      }

      addTask(newConvertTask(d_pyMod, replacements));
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static Task newConvertTask(PyroMod mediator, List<Pair<FDSObject, IPyroObject>> replacements)
   {
      CompositeTask task = new CompositeTask(mediator);

      List<IPyroObject> toDelete = new ArrayList<>();
      List<FDSObject> originals = new ArrayList<>(replacements.size());
      List<IPyroObject> replObjs = new ArrayList<>(replacements.size());

      for(Pair<FDSObject, IPyroObject> replacement : replacements)
      {
         FDSObject obj = replacement.v1;
         IPyroObject newObj = replacement.v2;

         // A null result means the object rasterized to nothing, so it is deleted.
         if(newObj == null)
         {
            toDelete.add(replacement.v1);
            continue;
         }

         // A composite result cannot replace geometry in place, so the original object is swapped
         // for it in its parent.
         if(newObj instanceof ModelComposite)
         {
            originals.add(obj);
            replObjs.add(newObj);
            continue;
         }

         // single objects keep their identity and only get the new geometry
         if(obj instanceof IObstruction)
         {
            IObstruction newObst = (IObstruction) newObj;
            task.addTask(new SetObstGeomTask((IObstruction) obj, ((IObstruction) newObj).getGeom(),
                  newObst.getSurfaces(), newObst.getColors()));
         }
         else if(obj instanceof IHole)
         {
            task.addTask(new SetHoleGeomTask((IHole) obj,
                  ((IHole) newObj).getGeom(),
                  ((IHole) newObj).getColors()));
         }
      }

      // Empty lists add no subtask, so an empty replacement list gives an empty composite task.
      if(!toDelete.isEmpty())
         task.addTask(Tasks.delete(toDelete));
      if(!originals.isEmpty())
         task.addTask(Tasks.replace(originals, replObjs, true));

      return task;
   }
}
