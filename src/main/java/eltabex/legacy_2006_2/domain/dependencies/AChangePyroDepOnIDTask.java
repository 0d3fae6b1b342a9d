package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Changes the uniqueID of an object that other objects depend on.<br><br>
 *
 * This is a working task.  It gets all objects in the given domains that depend on the IPyroDependedOn object and for each
 * queues the task returned by IDependent#taskUpdateBeforeDependedOnRenamed(IPyroDependedOn, String).
 */
public abstract class AChangePyroDepOnIDTask extends CompositeTask<PyroMod> {

	private final IPyroDependedOn d_objChanging;
	private final String d_newID;

	public abstract void setID(String newID);


	public AChangePyroDepOnIDTask(IPyroDependedOn depOn, String newID, Set<PyroMod> domains) {
		super(domains);
		d_objChanging = depOn;
		d_newID = newID;
		
		// The rename step is queued in the constructor, so it sits ahead of any dependent update
		// tasks that queueBeginRuntimeTasks adds later.
		addTask(new ChangeIDTask(depOn, newID));
	}

	private class ChangeIDTask implements Task {
		private final IPyroDependedOn d_depOn;
		private final String d_new;
		private String d_old;
		
		public ChangeIDTask(IPyroDependedOn depOn, String newID) {
			d_depOn = depOn;
			d_new = newID;
		}

		public boolean canUndo() {
			return true;
		}

		public int getEst() {
			return Task.SHORT;
		}

		public void undo() {
			setID(d_old);
		}

		/**
		 * The old ID is read only when the task runs, so undo restores whatever ID was in place at
		 * that moment, not the ID at construction time.
		 */
		public void run() {
			d_old = d_depOn.getUniqueID();
			setID(d_new);
		}
	}

	
	/**
	 * Each dependent is asked for its task with the new ID while the object still reports the old
	 * one, so lookups by the old ID can still match it.
	 */
	protected void queueBeginRuntimeTasks() {
		
		for(PyroMod domain : getDomains()) {
			// A dependent found in more than one domain gets one task per domain.
			Collection<? extends IDependent> dependents = domain.getDependencyManager().getDependentsOf(d_objChanging);
			for(IDependent dep : dependents) {
				Task t = dep.taskUpdateBeforeDependedOnRenamed(d_objChanging, d_newID);
				addTask(t);
			}
		}
	}
}
