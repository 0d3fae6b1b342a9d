/*
 * Models a duct as a property map holding geometry, an airflow option, a loss pair and references
 * to an aircoil, a fan and two end nodes, plus one logic input pin and a time function. Those
 * references are what takeDepSnapshot reports. Replacing one of them is first filtered by
 * removeInvalidReplacements and then carried out by an undoable task from taskReplaceDep. Node
 * replacement rewrites only the matching slot of the two-element NODE_ID list and leaves the other
 * end as it was.
 */
package eltabex.legacy_2012_1.domain.hvac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

public class 	HvacDuct
	extends		HvacComponent
	implements	ISignalSink
{
	
// **********
// Public Members
// **********
	
	private static final long serialVersionUID = -4887397052092333390L;
	
	public static final String OPT_AREA_DIAMETER = "opt_area_diameter";
	public static final String OPT_AIRFLOW = "opt_none_damper_fan";
	public static final String AIRFLOW_NONE = "airflow_none";
	public static final String AIRFLOW_DAMPER = "airflow_damper";
	public static final String AIRFLOW_FAN = "airflow_fan";	
	public static final String USE_LENGTH = "use_length";
		
	
// **********
// Private Members;
// **********
	
	public		transient String		d_n1;
	public		transient String		d_n2;

	public 			TimeFunction 			d_func;
	
	private 		IInPin 					d_inPin;
	
// **********
// Constructor Methods
// **********
	
	public HvacDuct(String id) 
	{
		super(id);
		setDefaults(this);
		d_inPin = new OneLogicInPin(this);
		d_func = TimeFunction.newDefault();
	}

	
// **********
// Protected Methods
// **********	
	
	private static void setDefaults(HvacComponent obj) 
	{
		obj.setProp("TYPE_ID", "DUCT");
		obj.setProp("AIRCOIL_ID", null);
		obj.setProp("AREA", new UnitDouble(0.0, SI.METER.pow(2)));
		obj.setProp("DIAMETER", new UnitDouble(0.0, SI.METER));
		obj.setProp(OPT_AREA_DIAMETER, "AREA");
		obj.setProp(OPT_AIRFLOW, AIRFLOW_NONE);
		obj.setProp("DAMPER", false);
		obj.setProp("VOLUME_FLOW", new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)));
		obj.setProp("FAN_ID", null);
		obj.setProp("LENGTH", new UnitDouble(0.0, SI.METER));
		obj.setProp(USE_LENGTH, false);
		obj.setProp("LOSS", Arrays.asList(new UnitDouble(0.0, Unit.ONE), new UnitDouble(0.0, Unit.ONE)));
		// NODE_ID starts as a two-slot list, which setNode and isNodeAttached read by index 0 and
		// 1.
		obj.setProp("NODE_ID", Arrays.asList((HvacNode)null, (HvacNode)null));
		obj.setProp("REVERSE", false);
		obj.setProp("ROUGHNESS", null);
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) 
	{
		addDep(deps, "AIRCOIL_ID");
		addDep(deps, "FAN_ID");
		// NODE_ID holds a list, so addDep registers it as a collection rather than a single
		// object.
		addDep(deps, "NODE_ID");
	}
	
// **********
// Public Methods
// **********	
	
	@Override
	public <T extends eltabex.legacy_2012_1.domain.IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) 
	{
		if (old instanceof HvacNode) 
		{
			// Only HvacNodes
			Util.removeAllNotOfType(objs, HvacNode.class);
			// Don't include nodes we're already connected to
			List<HvacNode> nodeIds = (List<HvacNode>)getProp ("NODE_ID");
			// Example: with NODE_ID [A, B] and old A, B is dropped from the candidates but A
			// stays, so the duct cannot end up with B at both ends; null slots are skipped.
			for (HvacNode n : nodeIds) 
			{
				if (n != null && n != old)
					objs.remove(n);
			}
		} 
		else if (old instanceof HvacAircoil) 
			Util.removeAllNotOfType(objs, HvacAircoil.class);
		else if (old instanceof HvacFan) 
			Util.removeAllNotOfType(objs, HvacFan.class);
	}

	@Override
	public Task taskReplaceDep(final eltabex.legacy_2012_1.domain.IPyroObject old, final eltabex.legacy_2012_1.domain.IPyroObject replacement) 
	{
		if (old instanceof HvacNode) 
		{
			// The old and new nodes are captured only when run is called, and undo swaps them so
			// the same setNode call puts the original node back in the slot the replacement
			// occupies.
			return new AUndoableTask () 
			{
				private HvacNode d_old;
				private HvacNode d_repl;

				@Override
				public void undo() 
				{
					final HvacNode hold = d_old;
					d_old = d_repl;
					d_repl = hold;
					setNode(d_repl, d_old);
				}

				@Override
				public void run() 
				{
					d_old = (HvacNode)old;
					d_repl = (HvacNode)replacement;
					setNode(d_repl, d_old);
				}
			};
		}
		else if (old instanceof HvacAircoil) 
		{
			// Aircoil and fan references are single values, so the shared replace-reference task
			// only needs a setter for the object to store.
			return new AReplaceRefTask<HvacAircoil> (old, replacement) 
			{
				protected void set(HvacAircoil obj) 
				{
					HvacDuct.this.setAircoil(obj);
				}
			};
		} 
		else if (old instanceof HvacFan) 
		{
			return new AReplaceRefTask<HvacFan> (old, replacement) 
			{
				protected void set(HvacFan obj) 
				{
					HvacDuct.this.setFan(obj);
				}
			};
		} 
		else 
			return super.taskReplaceDep(old, replacement);
	}
	
// **********
// Private Methods
// **********
	
	/** Set AIRCOIL_ID. */
	private void setAircoil(HvacAircoil obj) 
	{
		setProp("AIRCOIL_ID", obj);
		// changedEvt fires here even when setProp found the value unchanged and fired nothing.
		changedEvt();
	}	

	/** Set FAN_ID. */
	private void setFan(HvacFan obj) 
	{
		setProp("FAN_ID", obj);
		changedEvt();
	}
	
	/** Set node reference. */
	private void setNode (HvacNode replacement, HvacNode old) 
	{
		List<HvacNode> nodeIds = 	(List<HvacNode>)getProp("NODE_ID");
		ArrayList<HvacNode> newNodes =	new ArrayList<HvacNode>();
		HvacNode node1 = 					nodeIds.get(0);
		HvacNode node2 = 					nodeIds.get(1);
		
		// Matching is by reference and slot 0 is checked first: if both ends are old, only the
		// first end is replaced.
		if ((node1 != null) && (node1 == old)) 
		{
			newNodes.add(replacement);
			newNodes.add(node2);
		} 
		else if ((node2 != null) && (node2 == old)) 
		{
			newNodes.add(node1);
			newNodes.add(replacement);
		} 
		else 
		{
			// If old is attached at neither end, the list is copied unchanged.
			newNodes.add(node1);
			newNodes.add(node2);
		}
		
		// A new list is stored each time, so the list in the property map, which clones may share,
		// is never edited in place.
		setProp("NODE_ID", newNodes);
		changedEvt();
	}
	
// **********
// Accessors Methods
// **********
	
	@Override
	public IInPin getInputPin() 
	{
		return d_inPin;
	}
	
// **********
// Utility Methods
// **********
	

	/**
	 * Creates a clone of this object. Performs the copy function since members
	 * are not primitives, new objects must be created.
	 */
	@Override
	public Object clone()
	{
		HvacDuct clone = (HvacDuct)super.clone();
		clone.d_inPin = (IInPin)d_inPin.clone(clone);
		clone.d_func = (TimeFunction)d_func.clone();
		return clone;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Compares properties and input pin only; d_func and the transient d_n1 and d_n2 take no
		// part in equality.
		return 	(obj instanceof HvacDuct)	&&
				super.equals(obj)			&&
				d_inPin.equals(((HvacDuct)obj).d_inPin);
	}
	
	public boolean	isNodeAttached (HvacNode node)
	{
		List<HvacNode> nodes = (List<HvacNode>)getProp("NODE_ID");
		
		// Uses node.equals rather than reference comparison, and only the first two entries are
		// checked.
		if (!nodes.isEmpty()) 
			return	(node.equals(nodes.get(0)) || node.equals(nodes.get(1)));
		else return false;		
	}
}
