/*
 * Undoable deletion that puts objects back at their former positions on undo. The first run
 * records each object's parent and index and then removes every object. Undo groups the records by
 * old parent, sorts each group by index, and rebuilds that parent's member list by merging the
 * restored objects into its current members.
 */
package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;

public class DeletePreserveTask
	extends
		AUndoableTask
{
	/**
	 * Record for one deleted object. oldParent stays null and oldPos stays -1 until
	 * recordPositions fills them in, and compareTo orders records by oldPos.
	 */
	protected static class MoveRecord
			implements
				Comparable<MoveRecord>
	{
		public final IPyroObject moveObj;
		public Composite<? extends IPyroObject> oldParent;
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
			return oldPos - o.oldPos;
		}
	}

	private final List<MoveRecord> d_src;

	public DeletePreserveTask(IPyroObject ... objs)
	{
		this(Arrays.asList(objs));
	}
	public DeletePreserveTask(Collection<? extends IPyroObject> objs)
	{
		d_src = new ArrayList<MoveRecord>(objs.size());
		for (IPyroObject obj : objs)
			d_src.add(new MoveRecord(obj));
	}

	protected List<MoveRecord> getRecords()
	{
		return d_src;
	}

	public void undo()
	{
		Map<Composite,List<MoveRecord>> parentMap = new LinkedIdentityHashMap<Composite,List<MoveRecord>>();
		for (int i = d_src.size() - 1; i >= 0; --i)
		{
			MoveRecord rec = d_src.get(i);
			List<MoveRecord> oldParentObjs = parentMap.get(rec.oldParent);
			if (oldParentObjs == null)
			{
				oldParentObjs = new ArrayList<MoveRecord>();
				parentMap.put(rec.oldParent, oldParentObjs);
			}

			oldParentObjs.add(rec);
		}

		for(Map.Entry<Composite,List<MoveRecord>> entry : parentMap.entrySet())
		{
			@SuppressWarnings("unchecked")
			Composite group = entry.getKey();
			List<MoveRecord> moveRecs = entry.getValue();
			Collections.sort(moveRecs);

			List<IPyroObject> newList = new ArrayList<IPyroObject>(group.getMembers().size() + moveRecs.size());
			List<IPyroObject> newObjs = new ArrayList<IPyroObject>(moveRecs.size());

			Iterator<IPyroObject> memberIt = group.getMembers().iterator();
			int ix = 0;

			// Current members are copied until ix reaches a record's oldPos, and then the restored
			// object takes that slot. Example: members were A,B,C,D and B (1) and D (3) were
			// deleted, leaving A,C. A is copied, B is placed at 1, C is copied and D is placed at
			// 3, giving A,B,C,D.
			for (MoveRecord rec : moveRecs)
			{
				for (; ix < rec.oldPos; ++ix)
					newList.add(memberIt.next());

				newList.add(rec.moveObj);
				newObjs.add(rec.moveObj);
				++ix;
			}

			while (memberIt.hasNext())
				newList.add(memberIt.next());

			// addAll attaches the restored objects, then reorder applies the merged order.
			group.addAll(newObjs);
			group.reorder(newList);
		}
	}
	public void run()
	{
		recordPositions();
		for (MoveRecord pair : d_src)
			pair.oldParent.remove(pair.moveObj);
	}

	protected void recordPositions()
	{
		// Positions are recorded only once, on the first run
		if (!d_src.isEmpty() && d_src.get(0).oldParent == null)
		{
			Map<Composite<? extends IPyroObject>,Integer> usedParents = new IdentityHashMap<Composite<? extends IPyroObject>,Integer>();
			Map<IPyroObject, MoveRecord> moveObjs = new IdentityHashMap<IPyroObject, DeletePreserveTask.MoveRecord>();
			for (int i = 0; i < d_src.size(); i++)
			{
				MoveRecord mr = d_src.get(i);
				assert mr.moveObj.getParent() instanceof Composite;
				mr.oldParent = (Composite<?>)mr.moveObj.getParent();

				// usedParents counts how many records share each parent, so the member scan below
				// can stop once all of them are found.
				Integer count = usedParents.get(mr.oldParent);
				if (count == null)
					count = 1;
				else
					count = count + 1;
				usedParents.put(mr.oldParent, count);
				moveObjs.put(mr.moveObj, mr);
			}

			for (Map.Entry<Composite<? extends IPyroObject>,Integer> entry : usedParents.entrySet())
			{
				int count = 0;
				int ix = 0;
				// ix counts every member, matched or not, so oldPos is the index in the parent's
				// full member list.
				for (Iterator<? extends IPyroObject> it = entry.getKey().getMembers().iterator(); it.hasNext() && count < entry.getValue(); )
				{
					IPyroObject member = it.next();
					MoveRecord mr = moveObjs.get(member);
					if (mr != null)
					{
						mr.oldPos = ix;
						++count;
					}
					++ix;
				}
			}
		}
	}
}
