/*
 * Replaces the selection with all dependents of the given objects that the tree shows, as found in
 * a dependency snapshot taken for those objects. The input is copied at construction.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Selects all objects shown in the tree that depend on the given objects.
 */
public class SelectReferencingObjTask extends AOneTimeTask
{
   private final PyroMod d_mediator;
   private final Collection<? extends IPyroObject> d_selObjs;

   public SelectReferencingObjTask(PyroMod med, Collection<? extends IPyroObject> objs)
   {
      d_mediator = med;
      d_selObjs = new ArrayList<>(objs);
   }

   @Override
   public int getEst()
   {
      return 1;
   }

   @Override
   public void run()
   {
      d_mediator.pauseUpdates();

      DepSnapshot ds = d_mediator.getDependencies(d_selObjs);

      // only objects that appear in the tree are selected
      Predicate<Object> filter = new Predicate<Object>()
      {
         @Override
         public boolean test(Object o)
         {
            if(!(o instanceof IPyroObject))
               return false;

            TVEntryPoint ep = TVEntryPoints.ep(o);
            if(ep == null)
               return false;

            return ep.showInTree(d_mediator, o);
         }
      };

      // Results for all given objects accumulate into one identity-based linked set, so a
      // dependent shared by several inputs is selected once and discovery order is kept.
      Set<IPyroObject> total = new LinkedIdentityHashSet<>();
      for(IPyroObject obj : d_selObjs)
         ds.findAllDependents(filter, obj, total);

      d_mediator.getSelectionModel().clearSelection();
      d_mediator.getSelectionModel().selectAll(total);
      d_mediator.resumeUpdates();
   }
}
