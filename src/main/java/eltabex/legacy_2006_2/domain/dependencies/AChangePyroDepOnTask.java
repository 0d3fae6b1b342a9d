/*
 * Tells dependents that a depended-on object has changed: when the composite begins running, each
 * domain's dependency manager supplies the object's dependents, and the update task each one
 * returns is queued.
 */
package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class AChangePyroDepOnTask extends CompositeTask<PyroMod> {

	private final IPyroDependedOn d_dependedOn;
	private final Object d_info;

	
	public AChangePyroDepOnTask(IPyroDependedOn depOn, Set<PyroMod> domains) {
		this(depOn, domains, null);
	}
	
	/**
	 * The info object is null when the two-argument constructor is used, and it is handed
	 * unchanged to every dependent's update task.
	 */
	public AChangePyroDepOnTask(IPyroDependedOn depOn, Set<PyroMod> domains, Object info) {
		super(domains);
		d_dependedOn = depOn;
		d_info = info;
	}
	
	protected void queueBeginRuntimeTasks() { 
		for(PyroMod domain : getDomains()) {
			Collection<? extends IDependent> dependents = domain.getDependencyManager().getDependentsOf(d_dependedOn);
			for(IDependent dep : dependents) {
				Task t = dep.taskUpdateAfterDependedOnChanged(d_dependedOn, d_info);
				addTask(t);
			}
		}
	}
}
