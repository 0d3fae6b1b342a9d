package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * <p>Undoable task removing objects from their current parents. The
 * {@link IPyroObject#getParent parent pointer} and the position within that
 * parent are recorded for each object, so undo restores them in place.</p>
 *
 *
 */
public class DeletePreserveTask extends AUndoableTask
{

    private final List<MoveRecord> d_src;

    /**
     * <p>Removes the objects from their current parents.</p>
     *
     * @param objs Variable list of objects being removed from other objects.
     */
    public DeletePreserveTask(IPyroObject... objs)
    {
        this(Arrays.asList(objs));
    }

    /**
     * <p>Removes the objects from their current parents.</p>
     *
     * @param objs Collection of objects being removed from other objects.
     */
    public DeletePreserveTask(Collection<? extends IPyroObject> objs)
    {
        d_src = new ArrayList<>(objs.size());
        for (IPyroObject obj : objs)
            d_src.add(new MoveRecord(obj));
    }

    /**
     *
     * @return The move records.
     */
    protected List<MoveRecord> getRecords()
    {
        return d_src;
    }

    /**
     * Restores the deleted objects to their respective parents
     * at their original positions.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void undo()
    {
        // Group records by their old parents
        Map<IPyroObject, List<MoveRecord>> parentMap = new LinkedIdentityHashMap();

        // Records are walked in reverse, but each group is sorted by oldPos below, so the walk
        // order does not affect positions.
        for (int m = d_src.size() - 1; m >= 0 ; m--)
        {
            MoveRecord rec = d_src.get(m);

            List<MoveRecord> oldParentObjs = parentMap.get(rec.oldParent);
            if (oldParentObjs == null)
            {
                oldParentObjs = new ArrayList<>();
                parentMap.put(rec.oldParent, oldParentObjs);
            }
            oldParentObjs.add(rec);
        }

        // Re-insert one set-at-a-time into old group
        for (Map.Entry<IPyroObject, List<MoveRecord>> entry : parentMap.entrySet())
        {
            IPyroObject group = entry.getKey();
            List<MoveRecord> moveRecs = entry.getValue();
            // Sorting by ascending oldPos lets each insert position count the objects already
            // restored.
            Collections.sort(moveRecs);

            // Merge the removed objects back into the current members
            // in increasing old-position order.
            List<IPyroObject> newList = new ArrayList<>(group.getMembers().size() + moveRecs.size());
            List<IPyroObject> newObjs = new ArrayList<>(moveRecs.size());
            Iterator<? extends IPyroObject> memberIt = group.getMembers().iterator();
            int ix = 0;
            for (MoveRecord rec : moveRecs)
            {
                // Current members are copied until the object's old index is reached. For example,
                // members [A,C] plus a removed B at oldPos 1 give [A,B,C].
                for (; ix < rec.oldPos; ++ix)
                    newList.add(memberIt.next());

                newList.add(rec.moveObj);
                newObjs.add(rec.moveObj);
                ix++;
            }

            // Append any remaining objects in old list
            while (memberIt.hasNext())
                newList.add(memberIt.next());

            TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(group);
            // The objects are added first, then reorder places them, because the entry point
            // reorders only existing members.
            ep.addAll(group, newObjs);
            ep.reorder(group, newList);
        }
    }

    /**
     * <p>Remove the objects from their current parent(s). The first time
     * it is called, it records the original position of each object to restore on
     * {@link #undo}.</p>
     *
     */
    @Override
    public void run()
    {
        // Record old parents and positions before removing anything
        recordPositions();

        for (MoveRecord pair : d_src)
            TVEntryPoints.ep(pair.oldParent).remove(pair.oldParent, pair.moveObj);
    }

    //--------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    protected void recordPositions()
    {
        // If records look as if they've been filled out, we're done.
        // Otherwise, compute the positions.
        if (d_src.isEmpty() || d_src.get(0).oldParent != null)
            return;

        // Group by parent, so each can be scanned in O(N)
        Map<IPyroObject, Integer> usedParents = new LinkedIdentityHashMap();
        // Identity maps are used so that equal-but-distinct objects are kept apart.
        Map<IPyroObject, MoveRecord> moveObjs = new IdentityHashMap<>();
        for (int m = 0; m < d_src.size(); m++)
        {
            MoveRecord mr = d_src.get(m);
            mr.oldParent = mr.moveObj.getParent();

            Integer count = usedParents.get(mr.oldParent);
            if (count == null)
                count = 1;
            else
                count += 1;
            usedParents.put(mr.oldParent, count);

            moveObjs.put(mr.moveObj, mr);
        }

        // Scan each parent until we've exhausted the count
        for (Map.Entry<IPyroObject, Integer> entry : usedParents.entrySet())
        {
            int count = 0;
            int ix = 0;
            Iterator<? extends IPyroObject> it = entry.getKey().getMembers().iterator();
            // The scan stops once every record for this parent has been found, so it never walks
            // the whole member list needlessly.
            while (it.hasNext() && count < entry.getValue())
            {
                IPyroObject member = it.next();

                MoveRecord mr = moveObjs.get(member);
                if (mr != null)
                {
                    mr.oldPos = ix;
                    count++;
                }

                ix++;
            }
        }
    }

    /**
     * Record for an object being relocated.
     */
    protected static class MoveRecord implements Comparable<MoveRecord>
    {
        // Object being removed
        public final IPyroObject moveObj;

        // Old parent of object being removed
        public IPyroObject oldParent;

        // Position of moveObj in its parent
        public int oldPos;

        public MoveRecord(IPyroObject moveObj)
        {
            this.moveObj = moveObj;
            oldParent = null;
            oldPos = -1;
        }

        @Override
        public int compareTo(MoveRecord o)
        {
            // Subtraction is safe here because positions are small non-negative indices, or -1 if
            // never found.
            return oldPos - o.oldPos;
        }
    }
}
