package eltabex.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * TreeModel for EltaBex objects
 * The mediator (PyroMod) is the root of the tree.
 *
 */
public class PyroTreeModel implements IDnDTreeModel {

	private final PyroMod d_mediator;

	// TreeModelListeners
	private final List<TreeModelListener> d_listeners;
	// dragging
	private boolean d_dragging;

	// Cached children, keyed by parent
	private Map<Object,SortCache> d_caches;

	/**
	 * Child lists are cached per parent by identity, because domain objects do not override
	 * equals().
	 */
	public PyroTreeModel(PyroMod pMod) {
		super();
		d_mediator = pMod;
		d_listeners = new ArrayList<>();
		d_dragging = false;
		d_caches = new IdentityHashMap<>();
	}

	public void addTreeModelListener(TreeModelListener tml) {
		d_listeners.add(tml);
	}

	public void removeTreeModelListener(TreeModelListener tml) {
		d_listeners.remove(tml);
	}

	public <T> TVEntryPoint<T> ep(T obj) { return TVEntryPoints.ep(obj); }

	public Object getRoot() { return d_mediator; }

    private void invalidateCaches() {
    	d_caches.clear();
    }

    /**
     * Only these parents' child lists are rebuilt on the next access; other caches stay.
     */
    private void invalidateChildCaches(Collection<?> parents) {
    	d_caches.keySet().removeAll(parents);
    }

	// TreeModel methods
	@SuppressWarnings("rawtypes")
	private SortCache getSortCache(Object mgr) {
    	// Built lazily from the entry point's treeview children; returns null when the object has
    	// no entry point.
    	SortCache<?> cache = d_caches.get(mgr);
    	if ( cache == null ) {
        	TVEntryPoint ep = ep(mgr);
        	if ( ep != null ) {
        		cache = new SortCache<>(ep.getTreeviewChildren(d_mediator, mgr));
        		d_caches.put(mgr, cache);
        	}
    	}
    	return cache;
    }

	public boolean isLeaf(Object obj) {
		TVEntryPoint ep = ep(obj);
		if ( ep == null ) return true;
		return ep.isLeaf(d_mediator, obj);
	}

	public int getChildCount(Object parent) {
		SortCache ixCache = getSortCache(parent);
		if ( ixCache == null ) return 0;
		return ixCache.size();
	}

	public Object getChild(Object parent, int index) {
		SortCache ixCache = getSortCache(parent);
		// JTree only asks for children of nodes that reported a positive count, so a cache exists
		// here.
		assert ixCache != null;
		return ixCache.get(index);
	}

	public int getIndexOfChild(Object parent, Object child) {
		SortCache ixCache = getSortCache(parent);
		assert ixCache != null;
		return ixCache.indexOf(child);
	}

	public void valueForPathChanged(TreePath path, Object newVal) {

		Object obj = path.getLastPathComponent();

		// Leading and trailing spaces are trimmed; a blank name is ignored and the old name stays.
		String newName = ((String)newVal).trim();
		if ( newName.isEmpty() ) return;

		TVEntryPoint ep = ep(obj);
		if ( (ep != null) && ep.canRename(d_mediator, obj) )
			ep.setName(d_mediator, obj, newName);
	}

	@SuppressWarnings("unused")
	protected void fireTreeStructureChanged(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
			listener.treeStructureChanged(evt);
	}

	protected void fireTreeNodesChanged(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
			listener.treeNodesChanged(evt);
	}

	protected void fireTreeNodesInserted(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
	        listener.treeNodesInserted(evt);
    }

    protected void fireTreeNodesRemoved(TreeModelEvent evt) {
		for (TreeModelListener listener : d_listeners)
        	listener.treeNodesRemoved(evt);
    }

	/**
	 * Generates a TreePath for the given object by walking up its tree parents.
	 * @param obj the object to find a path for
	 * @return TreePath of the object, or null if obj is null, not shown in the tree,
	 * or not a descendant of the mediator
	 */
	@SuppressWarnings("unused")
	public TreePath pathForObject(Object obj) {
		// null cases
		if ( obj == null ) return null;
		// root?
		if ( obj == this.getRoot() ) return new TreePath(obj);
		// Don't include objects that are not shown in tree
		TVEntryPoint ep = TVEntryPoints.ep(obj);
		// Hidden objects get no path even when their parents are shown.
		if ( !ep.showInTree(d_mediator, obj) ) return null;
		// generate reverse path
		ArrayList<Object> revPath = new ArrayList<>();
		Object pathObj = obj;
		// Walks up to the object with no tree parent; the path is valid only if that object is the
		// root.
		while ( pathObj != null  ) {
			revPath.add(pathObj);
			Object parent = parentForObject(pathObj);
			pathObj = parent;
		}
		// Verify that obj is in model
		if ( revPath.isEmpty() || (revPath.get(revPath.size()-1) != getRoot()) ) {
			System.err.println("returning null tree path for: " + obj.getClass().getName());			
			return null;
		}
		// generate normal path by reversing the order of the reverse path
		Object path[] = new Object[revPath.size()];
		// Fills the path from root to obj, e.g. reverse [c, b, root] becomes [root, b, c].
		for ( int m = revPath.size()-1; m >= 0; m-- ) {
			path[revPath.size()-m-1] = revPath.get(m);
		}
		return new TreePath(path);
	}

	/**
	 * Returns the parent of obj as displayed in the tree, as reported by its entry point.
	 *
	 * @param obj the object to retrieve a parent for
	 * @return tree parent of obj, or null if it has none
	 */
	public Object parentForObject(Object obj) {
		TVEntryPoint ep = ep(obj);
		return ep.getTreeviewParent(d_mediator, obj);
	}

	public void update(Events events) {
		// When the model changes we must invalidate the caches
		// as we have no way of knowing which changes affect which nodes in the tree
		if ( events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED) ) {
				// A whole-model change drops every cache, since which parents changed is unknown.
				invalidateCaches();
		}
		else {
			// Otherwise only parents whose children were added, removed or changed lose their
			// cache.
			invalidateChildCaches(events.getEvents(IPyroObject.class).getChangedObjs(
				PyroMod.EVT_CHILDREN_ADDED, PyroMod.EVT_CHILDREN_REMOVED,
				PyroMod.EVT_CHILDREN_CHANGED));
		}
		// Basic plan: notify TSLs of changes only if objects actually in model
		// If a listed object is not in the model, no need to fire off an update
		// event for that one, but still will need to fire events for other changed objects
		// Use a linked identity hash set.  Make all collections identity based since
		// we don't equals() overloaded for any PyroObjects.
		// We want our collections to be linked container as well because
		// if we fire tree insertion/deletion/structure change events, the positions of the removed
		// nodes need to be correspond to their positions in the model as they existed prior to calling
		// any mutating methods
		Set<Object> structuresChanged = new LinkedIdentityHashSet();
		Set<Object> nodesChanged = new LinkedIdentityHashSet();
		Set<Object> addedObjs = new LinkedIdentityHashSet();
		boolean surfDefChanged = false;
		// collect structure changes
		IEventRecord<IPyroObject> pyroEvts = events.getEvents(IPyroObject.class);
		structuresChanged.addAll(pyroEvts.getChangedObjs(PyroMod.EVT_CHILDREN_CHANGED, PyroMod.EVT_CHILDREN_REMOVED));
		addedObjs.addAll(pyroEvts.getAddedObjs());
		// Objects that moved to a new parent are reported as inserted under it.
		addedObjs.addAll(pyroEvts.getChangedObjs(PyroMod.EVT_PARENT_CHANGED));
		// collect all nodes changed (not added or removed) (props changes, dot types, name changes, etc.)
		nodesChanged.addAll(pyroEvts.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_PARENT_CHANGED));
		// collect others
		surfDefChanged |= !events.getAffectedChannels(SimParams.Misc.class).isEmpty();
		// Fire off update notifications
		// Added/removed objs
		addedObjs = pruneToHighestParents(addedObjs);
		// Insertion indices are fired in ascending order, as TreeModelEvent expects for children.
		for ( TreeModelEvent evt : toEvents(addedObjs, SortMethod.ASCENDING) )
			fireTreeNodesInserted(evt);
		structuresChanged = pruneToHighestParents(structuresChanged);
		for ( Object obj : structuresChanged ) {
			TreePath path = pathForObject(obj);
			if ( path != null )
				fireTreeStructureChanged(new TreeModelEvent(this, path));
		}
		List<TreeModelEvent> changeEvents = toEvents(nodesChanged, SortMethod.NONE);
		for ( TreeModelEvent changeEvent : changeEvents ) {
			fireTreeNodesChanged(changeEvent);
		}
		// Notify listeners that surface region definitions changed, regardless
		// of what the children were.  The visible children in the model might not
		// have changed, but the ordering of surface region definitions might have
		if ( surfDefChanged ) {
			// Fired for the surface manager even when none of its children changed, because their
			// order may have.
			fireTreeNodesChanged(new TreeModelEvent(this, pathForObject(d_mediator.getSurfaceMgr())));
		}					
	}

	/**
	 * Keeps insertion order and removes each object with an ancestor in the set.
	 */
	private Set<Object> pruneToHighestParents(Set<?> objs) {
		Set<Object> result = new LinkedIdentityHashSet(objs.size());
		for ( Object obj : objs )
			if ( !containsParent(objs, obj) ) result.add(obj);
		return result;
	}

	/**
	 * Stops at the top of the hierarchy or at an object without an entry point.
	 */
	private boolean containsParent(Set<?> objs, Object obj) {
		while ( obj != null ) {
			TVEntryPoint ep = ep(obj);
			if ( ep == null ) break;
			Object parent = ep.getTreeviewParent(d_mediator, obj);
			if ( (parent != null) && objs.contains(parent) ) return true;
			obj = parent;
			}
		return false;
	}

	private enum SortMethod { NONE, ASCENDING, DESCENDING }
	/**
	 * Generates one or more TreeModelEvent objects for the given collection of
	 * objects.  This method intentionally doesn't compact events (e.g. child removed
	 * events might not be contiguous and therefore we can't fire just one event for
	 * them) and does not minimize the generated objects (by trying to group ev-
	 * erything under a single parent event).
	 * @param objs the objects to generate events for
	 * @param sorting how to order the children within each event
	 * @return one event per displayed parent
	 */
	@SuppressWarnings("unused")
	private <E> List<TreeModelEvent> toEvents(Collection<E> objs, SortMethod sorting) {
		// Hidden children are left out of events, so their indices never reach listeners.
		Predicate<Object> showInTreeFilter = new Predicate<Object>() {
			@Override
			public boolean test(Object o) {
				return TVEntryPoints.ep(o).showInTree(d_mediator, o);
			}
		};

		Map<Object,List<E>> parentChildMap = getParentChildMap(objs);
		List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());
		for ( Map.Entry<?,List<E>> entry : parentChildMap.entrySet() ) {
			Object parent = entry.getKey();
			List<E> childSet = entry.getValue();
			TreePath parentPath = pathForObject(parent);
			// Parents not reachable from the root produce no event.
			if ( parentPath == null ) continue;
			// Create an array of the children that are shown in the tree
			Object children[] = theUtil.filter(childSet, showInTreeFilter).toArray();
			if ( sorting != SortMethod.NONE ) {
				// Sorts by the child's current index in the cache, descending when DESCENDING is
				// requested.
				Comparator<Object> childIxComp = new Comparator<Object>() {
						public int compare(Object o1, Object o2) {
							return (sorting == SortMethod.ASCENDING ?
									getIndexOfChild(parent, o1) - getIndexOfChild(parent, o2) :
									getIndexOfChild(parent, o2) - getIndexOfChild(parent, o1));
						}};
				Arrays.sort(children, childIxComp);
			}
			int childIxes[] = new int[children.length];
			for ( int m = 0; m < children.length; m++ )
				childIxes[m] = getIndexOfChild(parent, children[m]);
			events.add(new TreeModelEvent(this, parentPath, childIxes, children));
		}
		return events;
	}

	private <E> Map<Object,List<E>> getParentChildMap(Collection<E> objs) {
		// Linked map keeps parents in first-seen order; objects without a parent are skipped.
		Map<Object,List<E>> map = new LinkedIdentityHashMap();
		for ( E obj : objs ) {
			Object parent = parentForObject(obj);
			if ( parent == null ) continue;
			List<E> children = map.get(parent);
			if ( children == null ) {
				children = new ArrayList<>();
				map.put(parent, children);
			}
			children.add(obj);
		}
		return map;
	}

	public IDragPacket preparePacket(List<? extends TreePath> dragPaths) {
		return new DragPacket(dragPaths);
	}

	public boolean canDrop(IDragPacket packet, Object target) {
		if ( target == null ) return false;
		DragPacket pyroPacket = (DragPacket)packet;
		TVEntryPoint ep = ep(target);
		// The common parent of the dragged domain objects lets the entry point check whether the
		// drop is valid.
		return ep.canDrop(d_mediator, target, pyroPacket.objs, pyroPacket.commonParent);		
	}

	/**
	 * Asks the target's entry point for a task that moves the dragged objects
	 * to the drop position, and executes it.
	 */
	public void drop(IDragPacket packet, Object target, int insertPos) {
		DragPacket pyroPacket = (DragPacket)packet;
		TVEntryPoint ep = ep(target);
		Task task = ep.drop(d_mediator, target, insertPos, pyroPacket.objs);
		// Runs through the task manager so the move is one named task.
		d_mediator.getTaskManager().exec(task, Intl.intl("Reorder Objects"));
	}

	public void drop(IDragPacket packet, Object target) { drop(packet, target, 0); }

	public void setDragging(boolean dragging) { d_dragging = dragging; }
	@Override
	public boolean isDragging() { return d_dragging; }

	public static class DragPacket extends DefaultDragPacket {
		public final Set<Object> objs;
		public final IPyroObject commonParent;
		public DragPacket(List<? extends TreePath> paths) {
			super((List)paths);
			// Duplicate paths to the same object collapse into one entry.
			objs = new LinkedIdentityHashSet(paths.size());
			for ( TreePath path : paths ) {
				objs.add(path.getLastPathComponent());
			}
			commonParent = Hierarchy.getCommonParent(theUtil.filter(objs, IPyroObject.class));
		}
	}

	public boolean isLeafDroppable(Object leaf) {
		return TVEntryPoints.ep(leaf).isDroppable(d_mediator, leaf);
	}
}
