/*
 * Answers each query about the record from the sets that subclasses supply through getAddedObjs,
 * getRemovedObjs and getChanges, with getChangedObjs supplying the objects for a chosen set of
 * change types.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AEventRec<ObjT>
	implements IEventRecord<ObjT>
{
	
	@Override
	public boolean isModified() 
	{
		return !getAddedObjs().isEmpty() || !getRemovedObjs().isEmpty() ||
			!getChanges().isEmpty();
	}

	@Override
	public boolean areAddsOnly()
	{
		return hasAddedObjs() && !hasRemovedObjs() && !hasChangedObjs();
	}

	@Override
	public boolean areRemovesOnly()
	{
		return !hasAddedObjs() && hasRemovedObjs() && !hasChangedObjs();
	}

	@Override
	public boolean areChangesOnly()
	{
		return !hasAddedObjs() && !hasRemovedObjs() && hasChangedObjs();
	}
	
	@Override
	public boolean hasAddedObjs()
	{
		return !getAddedObjs().isEmpty();
	}

	@Override
	public boolean hasRemovedObjs()
	{
		return !getRemovedObjs().isEmpty();
	}

	@Override
	public boolean hasChangedObjs()
	{
		return !getChanges().isEmpty();
	}
	
	@Override
	public boolean hasChangedObjs(Object... changes) 
	{
		Set<Object> allChanges = getChanges();
		
		for(Object change: changes) 
		{
			if(allChanges.contains(change))
				return true;
		}
		
		return false;	
	}

	@Override
	public boolean areChangesExclusiveTo(Object... changes) 
	{
		if(changes.length < 1)
		{
			// Calling this without any change types is not expected.
			assert false;
			return false;
		}
		
		int count = 0;
		
		for(Object change: changes)
		{
			if(hasChangedObjs(change))
				count++;
		}
		
		// True when every recorded change type is among the arguments: with changes {A,B}, the
		// arguments (A,B,C) give count 2, equal to size 2, so true, while (A) gives 1, so false.
		return count == getChanges().size();
	}
	
	@Override
	public Set<ObjT> getChangedNotOfType(Object... changes) 
	{
		// Works on a copy so that removeAll leaves the set from getChanges unchanged; with changes
		// {A,B} and the argument A, only B is passed to getChangedObjs.
		Set<Object> types = new HashSet<Object>(getChanges());
		types.removeAll(Arrays.asList(changes));	
		if(types.isEmpty())
			return (Set<ObjT>) Collections.EMPTY_SET;
		
		return getChangedObjs(types.toArray());
	}
}
