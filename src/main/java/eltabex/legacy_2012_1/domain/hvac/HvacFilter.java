/*
 * Describes a filter whose property map keeps three parallel lists, SPEC_ID, LOADING and
 * LOADING_MULTIPLIER, where position i of each belongs to the same spec. Candidate specs are
 * filtered by removeInvalidReplacements. An undoable task from taskReplaceDep then calls
 * setExSpec, which rebuilds all three lists together so their positions stay aligned. A time
 * function is kept as a field and copied on clone.
 */
package eltabex.legacy_2012_1.domain.hvac;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

public class 	HvacFilter
	extends		HvacComponent
{

// **********
// Public Members
// **********
	
	private static final long serialVersionUID = 1L;
	
	public static final String OPT_LOSS_RAMP = "opt_loss_ramp";
	
	public	TimeFunction d_func;
	
// **********
// Constructor Methods
// **********
	
	public HvacFilter(String id)
	{
		super(id);
		setDefaults(this);
		d_func = TimeFunction.newDefault();
	}
	
// **********
// Public Methods
// **********	
	
	public static void setDefaults(HvacComponent obj) 
	{
		obj.setProp("TYPE_ID", "FILTER");
		obj.setProp("CLEAN_LOSS", new UnitDouble(0.0, Unit.ONE));
		obj.setProp("EFFICIENCY", new UnitDouble(0.0, Unit.ONE));
		// These defaults are shared immutable empty lists; setExSpec copies the lists into new
		// ArrayLists before changing anything.
		obj.setProp("LOADING", Collections.EMPTY_LIST);
		obj.setProp("LOADING_MULTIPLIER", Collections.EMPTY_LIST);
		obj.setProp("SPEC_ID", Collections.EMPTY_LIST);
		obj.setProp("LOSS", Collections.EMPTY_LIST);
		obj.setProp("RAMP_ID", null);
		obj.setProp(OPT_LOSS_RAMP, "LOSS");
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) 
	{
		// Only SPEC_ID is reported as a dependency; RAMP_ID is not.
		addDep(deps, "SPEC_ID");
	}

	@Override
	public <T extends eltabex.legacy_2012_1.domain.IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) 
	{
		if (old instanceof ExSpec) 
		{
			Util.removeAllNotOfType(objs, ExSpec.class);
			// Don't include specs we're already attached to
			List<ExSpec> specs = (List<ExSpec>)getProp ("SPEC_ID");
			// Every spec already in SPEC_ID is dropped, old included, so a spec cannot appear
			// twice in the list.
			for (ExSpec s : specs) 
			{
				if (objs.contains (s)) 
					objs.remove (s);
			}
		}
	}

	@Override
	public Task taskReplaceDep(final eltabex.legacy_2012_1.domain.IPyroObject old, final eltabex.legacy_2012_1.domain.IPyroObject replacement) 
	{
		if (old instanceof ExSpec) 
		{
			// return a AUndoableTask to represent the replace operation 
			return new AUndoableTask () 
			{
				private ExSpec d_oldSpec;
				private ExSpec d_replSpec;
				
				@Override
				public void run() 
				{
					d_oldSpec = (ExSpec)old;
					d_replSpec = (ExSpec)replacement;
					// undo swaps the two fields and calls setExSpec again, so the replacement is
					// taken out and the original put back with the loading values it carried.
					setExSpec(d_oldSpec, d_replSpec);
				}

				@Override
				public void undo() {
					ExSpec hold = d_oldSpec;
					d_oldSpec = d_replSpec;
					d_replSpec = hold;
					setExSpec(d_oldSpec, d_replSpec);
				}
			};
		} 
		else 
			return super.taskReplaceDep(old, replacement);
	}
	
// **********
// Private Methods
// **********	
	
	private void setExSpec(ExSpec old, ExSpec replacement) 
	{
		ArrayList<ExSpec> specs =					new ArrayList<ExSpec>((Collection<ExSpec>)getProp("SPEC_ID"));
		ArrayList<UnitDouble> loading =			new ArrayList<UnitDouble>((Collection<UnitDouble>)getProp("LOADING"));
		ArrayList<UnitDouble> loadMult =			new ArrayList<UnitDouble>((Collection<UnitDouble>)getProp("LOADING_MULTIPLIER"));
		
		// indexOf uses equals; when old is absent, the three lists are stored back with unchanged
		// contents.
		int i = specs.indexOf(old);
		
		if (i >= 0)
		{
		    UnitDouble load = loading.get(i);
		    UnitDouble mult = loadMult.get(i);
		    // The entry is removed from all three lists at the same index, keeping them aligned.
		    specs.remove(i);
		    loading.remove(i);
		    loadMult.remove(i);
		    // Example: specs [S1, S2] with loadings [L1, L2], replacing S1 with S3, gives [S2, S3]
		    // and [L2, L1], because the replacement goes to the end carrying the removed entry's
		    // values. A null replacement only removes the entry.
		    if (replacement != null)
		    {
		    	specs.add(replacement);
		    	loading.add(load);
		    	loadMult.add(mult);
		    }
		}
		
		// New lists are stored rather than editing the old ones, so a clone that shares the old
		// lists is unaffected.
		setProp("SPEC_ID", specs);
		setProp("LOADING", loading);
		setProp("LOADING_MULTIPLIER", loadMult);
		changedEvt();
	}
	
// **********
// Utility Methods
// **********
	
	@Override
	public Object  clone()
	{
		HvacFilter clone = (HvacFilter)super.clone();
		// The parent copies the property map, and d_func lives outside it, so it is cloned here.
		clone.d_func = (TimeFunction)d_func.clone();
		return clone;
	}
}
