/*
 * Moves a set of objects into a target's member list at a requested position, reusing
 * DeletePreserveTask's move records and undo. Run and undo both go through run(boolean). It does
 * the move with updates paused. Then, in a second paused batch, it fires children-changed on the
 * target and on each old parent, and parent-changed on each moved object.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Moves objects to a given position among the target's members.
 */
public class ReorderObjectsTask extends DeletePreserveTask
{
   private final IPyroObject d_target;
   private final int d_insertPt;

   public ReorderObjectsTask(IPyroObject target, int insertPt, IPyroObject ... objs)
   {
      this(target, insertPt, Arrays.asList(objs));
   }

   public ReorderObjectsTask(IPyroObject target, int insertPt, Collection<? extends IPyroObject> objs)
   {
      super(objs);
      d_target = target;
      d_insertPt = insertPt;
   }

   @Override
   public void undo()
   {
      run(false);
   }

   @Override
   public void run()
   {
      run(true);
   }

   public void run(boolean ascend)
   {
      d_target.getDomain().pauseUpdates(false);

      if(ascend)
         doAction();
      else
         undoAction();

      d_target.getDomain().resumeUpdates();

      // trigger the appropriate events
      d_target.getDomain().pauseUpdates();

      d_target.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
      for(DeletePreserveTask.MoveRecord mr : getRecords())
      {
         mr.oldParent.changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
         mr.moveObj.changedEvt(PyroMod.EVT_PARENT_CHANGED);
      }

      d_target.getDomain().resumeUpdates();
   }

   public void doAction()
   {
      Set<IPyroObject> toInsert = new LinkedIdentityHashSet<>();
      for(DeletePreserveTask.MoveRecord pair : getRecords())
         toInsert.add(pair.moveObj);

      // Anchors on the last member before insertPt that is not being moved, because the count
      // insertPt no longer holds once super.run() changes the list; a null anchor means insert at
      // the front.
      IPyroObject insertAfter = null;
      Iterator<? extends IPyroObject> objit = d_target.getMembers().iterator();

      for(int ix = 0; objit.hasNext() && ix < d_insertPt; ix++)
      {
         IPyroObject obj = objit.next();

         if(!toInsert.contains(obj))
            insertAfter = obj;
      }

      super.run();

      // Example: with members [A,B,C,D], moving B and D with insertPt 3 gives anchor C; if the
      // list is then [A,C], the search stops at C with insertIx 2, giving [A,C,B,D].
      int insertIx = 0;

      if(insertAfter != null)
      {
         insertIx = 1;

         for(Object obj : d_target.getMembers())
         {
            if(obj == insertAfter)
               break;

            insertIx++;
         }
      }

      new InsertTask<IPyroObject>(d_target, insertIx, toInsert).run();
   }

   public void undoAction()
   {
      List<MoveRecord> recs = getRecords();

      // Moved objects are removed from the target in reverse record order before the superclass
      // undo runs.
      for(int m = recs.size() - 1; m >= 0; m--)
      {
         MoveRecord rec = recs.get(m);
         TVEntryPoints.ep(d_target).remove(d_target, rec.moveObj);
      }

      super.undo();
   }
}
