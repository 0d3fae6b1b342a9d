package eltabex.legacy_2006_2.domain.dependencies;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A node in an object dependency (object to object depended upon) tree.  This object stores a reference to an object and 
 * a map of its children nodes. <br><br>
 *
 * In a cloned tree, the objToCloneMap map from buildClonedDependencyTree ensures that the 
 * same instance of a cloned object is used for an original object.<br>
 *
 * For example, if an original object instance is referenced by 2 other objects, a single cloned object will be used for both instead of creating 
 * duplicate objects.
 *
 * @see ADependencyManager
 * @see IDependencyManager
 * @see IDependent
 */
public class DependencyTreeNode implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Maps each child object to its node.
	 */
	private final Map<Object, DependencyTreeNode> d_children;

	private final Object d_object;
	
	public DependencyTreeNode(Object object) {
		this(object, new HashMap<Object, DependencyTreeNode>());
	}
	
	public DependencyTreeNode(Object object, Map<Object, DependencyTreeNode> children) {
		d_object = object;
		d_children = children;
	}
	
    public void addChild(DependencyTreeNode childNode) {
    	// Children are keyed by their object, so adding a second node for the same object replaces
    	// the first.
    	d_children.put(childNode.getObject(), childNode);
    }
    
    public Map<Object, DependencyTreeNode> getChildren() {
    	return d_children;
    }

    public Object getObject() {
    	return d_object;
    }
    
    /**
     * @return The total node count, including any children node counts this node also has.
     */
    public int getTotalNodeCount() {
    	
    	// Counts descendants only, not this node; a node reached through two parents is counted
    	// once for each path.
    	int count = d_children.size();
    	
    	for(DependencyTreeNode childNode: d_children.values()) {
    		count += childNode.getTotalNodeCount();
    	}
    	
    	return count;
    }
}
