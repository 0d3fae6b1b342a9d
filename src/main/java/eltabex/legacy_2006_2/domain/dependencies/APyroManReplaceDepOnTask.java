/*
 * Replaces manager entries that other objects depend on, and when the composite begins running it
 * queues an update task for each dependent found in every domain. Subclasses supply add and
 * remove.
 */
package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.APyroManReplaceTask;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public abstract class APyroManReplaceDepOnTask<K, V extends IPyroDependedOn> extends APyroManReplaceTask<K, V> {

	private final List<V> d_objsChanging;
    private final List<V> d_replacements;
    private final Set<PyroMod> d_domains;

	
    public APyroManReplaceDepOnTask(IPyroManager<K, V> manager, List<V> objs, List<V> replacements, Set<PyroMod> domains) {
        super(manager, objs, replacements, false);
        d_objsChanging = objs;
        d_replacements = replacements;
        d_domains = domains;
        queueTasks();
    }

    protected abstract boolean add(V obj);
    
    protected abstract boolean remove(V obj);
    
    protected void queueBeginRuntimeTasks() {
    	
    	// Replacements are matched to objects by position, so this list must be at least as long
    	// as the object list, or next() throws NoSuchElementException.
    	if (d_replacements != null) {
	    	Iterator<V> replIt = d_replacements.iterator();
			// For objects [A, B] and replacements [A2, B2], A's dependents in every domain get
			// tasks for (A, A2) before B's are queued.
			for(V old : d_objsChanging) {
				V replacement = replIt.next();
				for(PyroMod domain : d_domains) {
	    			Set<? extends IDependent> dependents = domain.getDependencyManager().getDependentsOf(old);
	    			for(IDependent dep : dependents) {
	    				Task t = dep.taskUpdateAfterDependedOnReplaced(old, replacement);
	    				addTask(t);
	    			}	    			
	        	}
	    	}
    	} else {
    		// Without a replacement list, each dependent is told its object's replacement is null.
    		for(V old : d_objsChanging) {
    			for(PyroMod domain : d_domains) {
	    			Set<? extends IDependent> dependents = domain.getDependencyManager().getDependentsOf(old);
	    			for(IDependent dep : dependents) {
	    				Task t = dep.taskUpdateAfterDependedOnReplaced(old, null);
	    				addTask(t);
	    			}
	    			
	    		}
	    	}
    	}
    }
}
