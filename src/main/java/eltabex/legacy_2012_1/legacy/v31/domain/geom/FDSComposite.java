/*
 * Named group of legacy objects that converts each member in order and gathers the results into a
 * ModelComposite.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.signals.IInPin;

public class FDSComposite extends APyroObject
	implements FDSObject
{
	static final long serialVersionUID = 1L;
	
	private String d_name;
	private List<FDSObject> d_members;

	public IPyroObject convert()
	{
		List<IPyroObject> newObjs = new ArrayList<IPyroObject>(d_members.size());
		for (int i = 0; i < d_members.size(); i++)
		{
			IPyroObject newMember = d_members.get(i).convert();
			// Each slot is cleared once its member is converted, so after one call the list holds
			// only nulls and convert is meant to run once.
			d_members.set(i, null);
			newObjs.add(newMember);
		}
		
		ModelComposite newGroup = new ModelComposite(d_name);
		newGroup.addAll(newObjs);
		return newGroup;
	}

	public IInPin getInputPin()
	{
		// A group has no control pin of its own.
		return null;
	}
	
	public boolean takeDepSnapshot(DepSnapshot deps)
	{
		return false;
	}
}
