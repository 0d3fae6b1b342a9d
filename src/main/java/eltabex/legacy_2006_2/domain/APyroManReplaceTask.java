package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;

/**
 * This class implements an abstract maeta-task that adds
 * objects to an <code>IPyroManager</code> (or subclass) after
 * removing others.
 *
 */
abstract public class APyroManReplaceTask<K,V extends IPyroObject>
	extends CompositeTask<PyroMod> {

 	private final IPyroManager<K,V> d_manager;
	private final List<V> d_objs;
	private final List<V> d_replacements;

	/**
	 * Add a single object.
	 *
	 * @param baseObj
	 * @return true if object was added
	 */
	abstract protected boolean add(V baseObj);

	/**
	 * Removes a specific object.
	 *
	 * @param baseObj object to remove.
	 * @return true if object was removed.
	 *
	 */
	abstract protected boolean remove(V baseObj);

  /**
   * Calls APyroManReplaceTask(manager, objs, replacements, true).
   */
 	public APyroManReplaceTask(
  			IPyroManager<K,V> manager,
  			List<V> objs,
  			List<V> replacements) {
 		this(manager, objs, replacements, true);
 	}

  /**
   * Allocate a new task for an object manager.
   *
   */
  public APyroManReplaceTask(
    		IPyroManager<K,V> manager,
    		List<V> objs,	// originals to remove
    					// (removed in order specified)
    		List<V> replacements, // replacements, null for none
  			boolean queueTasks) { // whether or not to queue tasks now
    	// The composite takes the manager's owners as its domains.
    	super(manager.getDomains());
  		d_manager = manager;

  		// create new vector
  		d_objs = new ArrayList<V>(objs);
  		// A null replacements list means remove only.
  		d_replacements = replacements != null ? new ArrayList<V>(replacements) : null;

   		// Passing false lets a subclass finish setting itself up before calling queueTasks itself.
   		if (queueTasks) {
  			queueTasks();
   		}
   	}

  /**
   * Returns vector of pyro objects to remove.
   *
   * @return vector of pyro objects to remove.
	 */
  protected List<V> getObjects() {
      return d_objs;
  }

  /**
	 * Queues the delete task, then the add task.
	 *
	 */
  protected void queueTasks() {
		// Deletion is queued before addition so a replacement may reuse a name or key the removed
		// object held.
		queueDeleteTasks();
		queueAddTasks();
	}

  private void queueAddTasks() {
		if (d_replacements != null) {
			// A set drops null entries and duplicates; their order is not kept.
			final Set<V> actualReplacements = new HashSet<V>(d_replacements.size());

			for (V replacement: d_replacements) {
				if (replacement != null) actualReplacements.add(replacement);
			}
			// All-null or empty replacements queue no add step.
			if (actualReplacements.isEmpty()) {
				return;
			}

			// Both inner tasks delegate to this task's add and remove so one subclass defines the
			// manager calls.
			addTask(new APyroManAddTask<K,V>(d_manager, actualReplacements){
				protected boolean add(V baseObj) {
					return APyroManReplaceTask.this.add(baseObj);
				}
				protected boolean remove(V baseObj) {
					return APyroManReplaceTask.this.remove(baseObj);
				}
			});
		}
	}

  private void queueDeleteTasks() {
		// Nothing to remove queues no delete step.
		if (d_objs.isEmpty()) return;
		addTask(new APyroManDeleteTask<K,V>(d_manager, d_objs){

			protected boolean add(V baseObj) {
				return APyroManReplaceTask.this.add(baseObj);
			}

			protected boolean remove(V baseObj) {
				return APyroManReplaceTask.this.remove(baseObj);
			}

		});
	}
}
