package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Replace a number of objects of a model, preserving
 * their positions within their parents.
 */
class ReplacePreserveTask extends AUndoableTask
{
	private final ReplaceRecord[] d_replacements;

	
	/**
	 * a/r object lists should be EXACT parallel lists with
	 * corresponding end objects
	 */
	public ReplacePreserveTask(List<? extends IPyroObject> originals,
	    List<? extends IPyroObject> replacements)
	{
		// Both lists must have the same length and order; a shorter replacement list throws on
		// get.
		d_replacements = new ReplaceRecord[originals.size()];	
		for (int m = 0; m < originals.size(); m++)
			d_replacements[m] = new ReplaceRecord(originals.get(m), replacements.get(m));
	}


	/**
	 * @see Runnable#run()
	 */
	public void run()
	{
		// For ease of swap/undo, keep original index in records; the
		// indices are only computed on the first run
		if (d_replacements.length > 0 && d_replacements[0].index == -1)
		{
			// map originals to associated record, note groups
			Map<IPyroObject, ReplaceRecord> objRecMap = new IdentityHashMap<IPyroObject, ReplaceRecord>();
			Set<Composite<IPyroObject>> groups = new IdentityHashSet<Composite<IPyroObject>>();
			for (ReplaceRecord rec : d_replacements)
			{
				objRecMap.put(rec.original, rec);
				// Each distinct parent is scanned once, so the cost is the sum of the member
				// counts of the parents involved.
				groups.add((Composite<IPyroObject>)rec.original.getParent());
			}
			
			// record indices, note could be slow (replacements * objects in parent)
			for (Composite<IPyroObject> group : groups) {
				int ix = 0;
				for (IPyroObject member : group.getMembers()) {
					ReplaceRecord rec = objRecMap.get(member);
					if (rec != null)
						rec.index = ix;
					ix++;
				}
			}
		}

		runReplacements();
	}


	/**
	 * @see Undoable#undo()
	 */
	public void undo()
	{
		runReplacements();
	}
	
	
	/**
	 * Run or undo the replacements as specified
	 */
	private void runReplacements()
	{		
		// get map of parent -> recs
		Map<Composite, List<ReplaceRecord>> parentRecMap = new LinkedIdentityHashMap<Composite, List<ReplaceRecord>>();
		for (ReplaceRecord rec : d_replacements)
		{
			// group record under the original's parent
			Composite<IPyroObject> parent = (Composite<IPyroObject>)rec.original.getParent();
			List recs = parentRecMap.get(parent);
			if (recs == null)
				parentRecMap.put(parent, recs = new ArrayList<ReplaceRecord>());
			recs.add(rec);
		}
		
		// time to reparent in bulk
		for (Map.Entry<Composite, List<ReplaceRecord>> entry : parentRecMap.entrySet())
		{
			Composite parent = entry.getKey();
			
			// have new list to hold ordered
			List<IPyroObject> members = new ArrayList<IPyroObject>(parent.getMembers());
			
			// reparent each record
			for (ReplaceRecord rec : entry.getValue()) {
				// split transfer in case objects are in same group
				// (which happens if bulk-rasterizing, clearing, then pasting)
				parent.remove(rec.original);
				parent.add(rec.replacement);
				// The slot keeps the original's saved index, so the replacement takes the
				// original's position once reorder runs.
				members.set(rec.index, rec.replacement);
				// After the swap, the next call performs the opposite replacement.
				rec.swap(); // prepare for undo
			}
			
			// reorder
			parent.reorder(members);
		}
	}


	/**
	 * Record of a replacement
	 */
	private static class ReplaceRecord
	{
		public IPyroObject original;
		public IPyroObject replacement;
		public int index;
		
		public ReplaceRecord(IPyroObject original, IPyroObject replacement)
		{
			this.original = original;
			this.replacement = replacement;
			this.index = -1;
		}
		
		
		/**
		 * swap for undo
		 */
		public void swap()
		{
			IPyroObject temp = original;
			original = replacement;
			replacement = temp;
		}
	}

}
