package eltabex.legacy_2012_1.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.thunderheadeng.util.AOneTimeTask;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.treeview.TVEntryPoint;
import eltabex.legacy_2012_1.treeview.TVEntryPoints;

/**
 * Select any objects refering to the given object collection
 * that are visible in the tree
 */
public class SelectReferencingObjTask extends AOneTimeTask
{
	private final PyroMod d_mediator;
	private final Collection<? extends IPyroObject> d_selObjs;
	
	
	public SelectReferencingObjTask(PyroMod med, Collection<? extends IPyroObject> objs)
	{
		d_mediator = med;
		d_selObjs = new ArrayList<IPyroObject>(objs);
	}


	/**
	 * @see Task#getEst()
	 */
	public int getEst()
	{
		return 1;
	}


	/**
	 * @see Task#run()
	 */
	public void run()
	{
		d_mediator.pauseUpdates();
		
		// get entire set with filter function
		DepSnapshot ds = d_mediator.getDependencies(d_selObjs);
		// Returning true excludes an object, so only pyro objects shown in the tree are collected.
		IObjectFilter<Object> filter = new IObjectFilter<Object>()
		{
			public boolean shouldFilter(Object o)
			{
				// filter all nontree objects
				if (!(o instanceof IPyroObject))
					return true;
				// filter all nondisplayables
				TVEntryPoint ep = TVEntryPoints.ep(o);
				if (ep == null)
					return true;
				// filter objects not showing
				return !ep.showInTree(d_mediator, o);
			}
		};
		
		// find all dependents of given objects
		Set<IPyroObject> total = new IdentityHashSet<IPyroObject>(); 
		// All dependents of every given object are gathered into one identity set, so duplicates
		// are selected once.
		for (IPyroObject obj : d_selObjs)
			ds.findAllDependents(filter, obj, total);
		
		// set selection
		d_mediator.getSelectionModel().clearSelection();
		d_mediator.getSelectionModel().selectAll(total);
			
		d_mediator.resumeUpdates();
	}

}
