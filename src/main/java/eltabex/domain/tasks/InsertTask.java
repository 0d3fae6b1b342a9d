package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

/**
 * Similar to {@link AddTask} but objects are added to a particular position among the parent's members.
 */
public class InsertTask<T extends IPyroObject> extends AddTask<T>
{
   private final int d_ix;

   public InsertTask(IPyroObject group, int ix, T ... objs)
   {
      this(group, ix, Arrays.asList(objs));
   }

   public InsertTask(IPyroObject group, int ix, Collection<T> objs)
   {
      super(group, objs);
      d_ix = ix;
   }

   @Override
   public void run()
   {
      // The new order is computed from the members before the add, so d_ix counts positions among
      // the existing members only; it must be between 0 and the member count or addAll throws.
      List<IPyroObject> newOrder = new ArrayList<>(getParent().getMembers());
      newOrder.addAll(d_ix, getObjects());

      // add the objects, then reorder the parent so they sit at the insertion index
      pauseUpdates();
      @SuppressWarnings("unchecked")
      TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(getParent());
      // Adding appends, so the reorder that follows is what puts the objects at d_ix.
      ep.addAll(getParent(), getObjects());
      ep.reorder(getParent(), newOrder);
      resumeUpdates();
   }
}
