/*
 * Organizes FDS scene objects into a tree of named groups. A group either forwards an operation
 * (transforms, property setters, dependency updates) to its members or sums the members up
 * (bounds, shared colour, material and flags). Each group keeps its members in an ordered list and
 * also splits them into a set of sub-groups and a set of leaf objects. The private add and remove
 * keep both sets, the parent link and a lazily built index cache in step and fire domain events.
 * Public changes are returned as Task objects whose callbacks reach those private methods. Static
 * helpers run the same logic over any iterator.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;
import eltabex.legacy_2006_2.domain.rasterization.IFDSFragGenerator;
import eltabex.legacy_2006_2.events.FDSObjectDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.CompositeTask;
import eltabex.legacy_2006_2.thunderheadeng.util.KeyableObject;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

/**
 * Invariant kept by add, remove, clone and readObject: every member in d_members sits in exactly
 * one of d_compSet or d_obstSet, chosen by whether it is an FDSComposite.
 */
public class FDSComposite
    extends KeyableObject
    implements FDSObject, Serializable, Cloneable, IPyroManager<Integer,FDSObject>
{
    /**
     * Fixed so that streams written by this class keep matching; readObject handles the
     * differences between stream versions.
     */
    static final long serialVersionUID = 1L;

    private String d_name;
	/**
	 * The member order is the order that indexes, get(Integer), toArray, the task index arguments
	 * and sortMembers work with.
	 */
	private List<FDSObject> d_members;
	/**
	 * Non-group members only, so that contains can answer with a hash lookup instead of scanning
	 * the list.
	 */
	private Set<FDSObject> d_obstSet;
	/**
	 * Member groups; isDecendent, propagateEvent and getParentFromRoot recurse only through this
	 * set.
	 */
	private Set<FDSComposite> d_compSet;
    /**
     * Transient, so selection is not saved; clone also resets it to false.
     */
    private transient boolean d_selected;
    /**
     * Tracks the PyroMod domains this group belongs to. Because it is transient, readObject
     * recreates it after deserialization.
     */
    private transient ADomainObject<PyroMod> d_domainHelper = new ADomainObject<>();

    // This is a cache for a hash from objects to their index:
    private transient Map<FDSObject,Integer> d_objIndexMap;

    /**
     * Set by the group that adds this one and cleared on removal; getPath climbs these links from
     * a member up toward the root.
     */
    private FDSComposite d_parent = null;

	public FDSComposite() {
        // Groups created without a name are called "Group".
        this("Group");
	}
	
    public FDSComposite(String name) {
        d_members = new ArrayList<>();
        d_obstSet = new HashSet<>();
        d_compSet = new HashSet<>();
        d_name = name;
    }

    /**
     * Wraps this group in a PyroCollection view; imprint snapshots the members from this view
     * before removing them.
     */
    public Collection<? extends FDSObject> toCollection() {
        return new PyroCollection<FDSObject>(this);
    }

    public <T extends FDSObject> Collection<T>
            toCollection(Class<T> type, boolean deep)
    {
        // Starts the traversal from this group alone and keeps only members of the given type,
        // descending into sub-groups when deep is true.
        return new FDSObjectCollection
            <T>(Arrays.asList(new FDSComposite[]{this}), deep, type);
    }

    public static FDSObjectCollection<FDSObject>
            toCollection(Collection<? extends FDSObject> objs)
    {
        // The overload without a flag always traverses deeply.
        return toCollection(objs, true);
    }

    public static FDSObjectCollection<FDSObject>
            toCollection(Collection<? extends FDSObject> objs, boolean deep)
    {
        return new FDSObjectCollection<>(objs, deep, FDSObject.class);
    }
    
    public static FDSObjectCollection<FDSObject>
            toCollection(FDSObject... objs)
    {
        // Varargs form of the deep collection helper.
        return toCollection(Arrays.asList(objs));
    }

    public static FDSObjectCollection<FDSObject>
            toCollection(boolean deep, FDSObject... objs)
    {
        // Varargs form that lets the caller choose shallow or deep traversal.
        return toCollection(Arrays.asList(objs), deep);
    }

    /**
     * Makes a deep copy. super.clone shares the list and sets with the original, so each is
     * replaced and every member is cloned and reparented to the copy, keeping the group/leaf
     * split. The copy gets a fresh domain helper and so belongs to no domain; d_parent keeps the
     * value copied by super.clone.
     */
    public Object clone() {
        FDSComposite theClone;
		try {
			theClone = (FDSComposite) super.clone();
			theClone.d_domainHelper = new ADomainObject<PyroMod>();
			theClone.d_selected = false;

            // clone all the contained objects as well now:
            theClone.d_members = new Vector<>(d_members.size());
            theClone.d_obstSet = new HashSet<>(d_obstSet.size());
            theClone.d_compSet = new HashSet<>(d_compSet.size());

			FDSObject objClone;
            for (FDSObject member : d_members) {
                objClone = (FDSObject)member.clone();
                objClone.setParent(theClone);
                theClone.d_members.add(objClone);
                if (objClone instanceof FDSComposite) {
                    theClone.d_compSet.add((FDSComposite)objClone);
                } else {
                    theClone.d_obstSet.add(objClone);
                }
            }
            // Any index map copied by super.clone would key the original members, so it is dropped
            // and rebuilt against the clones on first use.
            theClone.clearIndexCache();
            return theClone;
		} catch (Throwable e) {
			// rethrow never returns normally; writing throw here only lets the compiler see that
			// this branch ends.
			throw rethrow(e);
		}
	}

    /**
     * Turns this group into a copy of comp: it takes comp's name, removes every current member
     * through a replace task with no replacements, then adds a clone of each of comp's members.
     * Updates on this group's domain helper are paused across the whole sequence.
     */
    private void imprint(FDSComposite comp) {
        try {
            d_domainHelper.pauseUpdates();

            // Imprint our name:
            this.setName(comp.d_name);
            // Imprint our membership:
            Vector<FDSObject> objsToRemove = new Vector<FDSObject>(this.size());
            // The members are copied into a separate vector so the remove task works on a fixed
            // list rather than on the live view of the members it is removing.
            objsToRemove.addAll(this.toCollection());

            this.taskRemoveAll(objsToRemove, null).run();
            FDSObject childClone;
            // Add a clone of each of the members of comp to this:
            for (Iterator<? extends FDSObject> it = comp.toCollection().iterator();
                it.hasNext(); )
            {
                childClone = (FDSObject)it.next().clone();
                // The add task reaches add(member), which sets the parent to this again, so the
                // clone ends up parented here either way.
                childClone.setParent(this);
                this.taskAdd(childClone).run();
            }
            
            // Only reached if nothing above threw; a failure goes to the catch and is rethrown.
            d_domainHelper.resumeUpdates();
        } catch (Throwable e) {
			throw rethrow(e);
		}
    }

    public Task taskImprint(Object baseObject) {
        if (!(baseObject instanceof FDSComposite)) {
            // Callers must handle null: only another FDSComposite can be imprinted onto a group.
            return null;
        }
        return new AImprintTask<FDSComposite>(this, (FDSComposite)baseObject, 
                FDSComposite.class)
        {
            protected void imprint(FDSComposite objToImprint,
                                    FDSComposite baseObject)
            {
                // The anonymous task calls back into the private imprint of the target group.
                objToImprint.imprint(baseObject);
            }
        };
    }

    /**
     * Two groups are equal when their member lists are equal in the same order; names are ignored.
     * So two empty groups are equal, while the same members in a different order are not.
     */
    public boolean equals(Object obj) {
		if (!(obj instanceof FDSComposite)) {
			return false;
		}

		FDSComposite c = (FDSComposite) obj;

		if (!c.d_members.equals(d_members)) {
			return false;
		}
		return true;
	}

    public FDSComposite getParent() { return d_parent; }
    public void setParent(FDSComposite parent) { d_parent = parent; }

    /**
     * Each transform returns a CompositeTask that queues one subtask per member in
     * queueBeginRuntimeTasks. Sub-groups do the same, so the change reaches every leaf.
     */
    public Task taskTranslateObject(final UnitPoint3D delta) {
        return new CompositeTask<PyroMod>(getDomains()) {
            protected void queueBeginRuntimeTasks() {
                for (FDSObject o : d_members) {
                    addTask(o.taskTranslateObject(delta));
                }
            }
        };
    }
    public Task taskMirrorObject(final int plane, final UnitDouble value) {
        return new CompositeTask<PyroMod>(getDomains()) {
            protected void queueBeginRuntimeTasks() {
				 for (FDSObject o : d_members) {
					addTask(o.taskMirrorObject(plane, value));
				}
            }
        };
    }
    public Task taskScaleObject(final UnitPoint3D base,
                                final Tuple3d scale)
    {
        return new CompositeTask<PyroMod>(getDomains()) {
            protected void queueBeginRuntimeTasks() {
                for (FDSObject o : d_members) {
					addTask(o.taskScaleObject(base, scale));
				}
            }
        };
    }
    public Task taskRotateObject(final UnitPoint3D base,
                            final Vector3d rotAxis,
                            final UnitDouble amount)
    {
        return new CompositeTask<PyroMod>(getDomains()) {
            protected void queueBeginRuntimeTasks() {
                for (FDSObject o : d_members) {
					addTask(o.taskRotateObject(base, rotAxis, amount));
				}
            }
        };
    }

    private boolean add(FDSObject member) {
        // Appending means the insert index is the current size, e.g. 3 for a group holding 3
        // members.
        return add(member, size());
    }

    private boolean add(FDSObject member, int index) {
        if (member instanceof FDSComposite) {
            FDSComposite comp = (FDSComposite)member;
            // Rejects this group itself and any group that already contains this one, since either
            // would form a cycle. Example: A contains B; then B.add(A) checks A.isDecendent(B),
            // which is true, so it returns false.
            if (comp == this || comp.isDecendent(this)) {
                return false;
            }
            d_compSet.add(comp);
        } else d_obstSet.add(member);
        // A leaf that is equal to one already present is deduplicated by the set but still
        // inserted into the list.
        d_members.add(index, member);
        member.setParent(this);

        // The member joins this group's domains so that their events and updates reach it.
        ADomainObject.addDomains(member, getDomains());
        clearIndexCache();
        // This group announces the new member; if the member is itself a group, it then announces
        // its own members down its whole subtree.
        ADomainObject.fireDomainEvent(this,
            new FDSObjectDomainEvent(this, member, PyroDomainEvent.OBJECT_ADDED));
        if (member instanceof FDSComposite) {
            ((FDSComposite)member).
                propagateEvent(PyroDomainEvent.OBJECT_ADDED);
        }

        return true;
    }

    private FDSObject remove(int index) {
        // An index outside 0..size-1 makes List.get throw; the null check only covers a null entry
        // stored in the list.
        FDSObject member = d_members.get(index);
        if (member == null) return null;
        d_members.remove(index);
        d_obstSet.remove(member);
        d_compSet.remove(member);
        clearIndexCache();
        // The parent link is cleared only if it points here. A member already claimed by another
        // group keeps that parent, and a message is printed.
        if (member.getParent() == this) {
            member.setParent(null);
        } else {
            System.err.println("Can't remove parent because parent was different "
                + this + " " + member.getParent());
        }
        ADomainObject.fireDomainEvent(this,
            new FDSObjectDomainEvent(this, member, PyroDomainEvent.OBJECT_REMOVED));
        if (member instanceof FDSComposite) {
            ((FDSComposite)member).
            propagateEvent(PyroDomainEvent.OBJECT_REMOVED);
        }

        // Domains are dropped only after the removal events fire, while the member still belongs
        // to them.
        ADomainObject.removeDomains(member, getDomains());
        return member;
    }
    private boolean remove(FDSObject member) {
        // Looks the member up by identity (==) rather than through the equals-based cache, so the
        // exact object is removed even when equal copies exist.
        int index = indexOfUncached(member);
        if (index < 0) return false;
        return remove(index) != null;
    }

    private void propagateEvent(int eventType) {
        // Fires one event carrying this group's whole member list, then recurses through the
        // sub-groups, so every group in the subtree reports.
        ADomainObject.fireDomainEvent(this,
            new FDSObjectDomainEvent(this, d_members, eventType));
        for (FDSComposite compObj : d_compSet) {
            compObj.propagateEvent(eventType);
        }
    }

    /**
     * Keeps removing after a miss; the result is false if any object was not a direct member.
     */
    private boolean removeAll(Collection<? extends FDSObject> objs) {
        boolean result = true;
        for (FDSObject obj : objs) {
            if (!remove(obj)) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Checks only direct members; use isDecendent for any depth.
     */
    public boolean contains(FDSObject obj) {
        if (obj instanceof FDSComposite) {
            return d_compSet.contains(obj);
        } else {
            return d_obstSet.contains(obj);
        }
    }

    public boolean contains(Integer key) {
        // A key is a position in the member list. Example: with 3 members, key 2 is true and key 3
        // is false.
        return key < d_members.size() && key >= 0;
    }
    public boolean containsAll(Collection<? extends Integer> keys) {
        // Delegates to the shared manager helper, which uses contains(Integer) on each key.
        return APyroDomainManager.containsAll(this, keys);
    }

	public boolean isEmpty() {
		return d_members.isEmpty();
	}

    public FDSObject[] toArray() {
        // The array is sized to the member count so that List.toArray fills it rather than
        // allocating a new one.
        return toArray(new FDSObject[size()]);
    }
 
    public FDSObject[] toArray(FDSObject[] array) {
        return d_members.toArray(array);
    }

	public Iterator<FDSObject> iterator() {
        // for now, just return a shallow iterator:
		return new FDSObjectIterator(this, false);
	}

	public int size() {
		return d_members.size();
	}

    public FDSObject get(Integer index) {
		// Throws IndexOutOfBoundsException outside 0..size-1, as List.get does.
		return d_members.get(index);
	}

    private void clearIndexCache() {
        // Called after every change to d_members, so that indexOf never answers from stale
        // positions.
        d_objIndexMap = null;
    }

    /**
     * Builds the member-to-position map only when it is missing. With equal members, the later
     * position overwrites the earlier one. Example: for [a, b, a2] where a equals a2, indexOf(a)
     * gives 2.
     */
    private void buildIndexCache() {
        if (d_objIndexMap == null) {
            d_objIndexMap = new HashMap<>(d_members.size());
            for (int m=0; m<d_members.size(); m++) {
                d_objIndexMap.put(d_members.get(m), m);
            }
        }
    }
    public int indexOf(FDSObject member) {
        buildIndexCache();
        // The map looks members up with equals/hashCode, so an equal but distinct object also
        // finds a position.
        Integer index = d_objIndexMap.get(member);
        if (index == null) return -1;
        else return index;
    }
    /**
     * A linear scan by identity that ignores the cache; the first exact match wins.
     */
    public int indexOfUncached(FDSObject member) {
        for (int m=0; m<d_members.size(); m++) {
    		if (d_members.get(m) == member) {
                return m;
            }
        }
        return -1;
    }

    /**
     * Pairs a member with a position.
     */
    private static class OrderedObject {
        public Integer d_index;
        public FDSObject d_obj;

        public OrderedObject(FDSObject obj, Integer index) {
            d_index = index;
            d_obj = obj;
        }
    }
    
    /**
     * Searches depth-first: first the direct members, then each sub-group in turn, at any depth.
     */
    public boolean isDecendent(FDSObject obj) {
        if (contains(obj)) return true;
        for (FDSComposite comp : d_compSet) {
            if (comp.isDecendent(obj)) return true;
        }
        return false;
    }

    @Deprecated
    public String getFDSType() { return ""; }

    public Collection<FDSInputRecord> getInputRecords() {
        Collection<FDSInputRecord> recs = new ArrayList<>(1);
        getInputRecords(recs);
        return recs;
    }

    /**
     * A group adds no record of its own; the records come from its members in list order, with
     * nested groups recursing.
     */
    public void getInputRecords(Collection<FDSInputRecord> recs) {
        for (FDSObject o : d_members) {
            o.getInputRecords(recs);
        }
    }
    
    /**
     * Only visible members are drawn. They are gathered into a fresh Geometry and handed to g as
     * one addition.
     */
    public void getGeometry(Geometry g) {
        Geometry memberGeometry = new Geometry();
        for (FDSObject o : d_members) {
            if (o.isVisible())
                o.getGeometry(memberGeometry);
        }
        g.addGeometry(memberGeometry);
    }

    public UnitPoint3D getMinPoint() {
        // Considers direct members only; sub-groups supply their own min point recursively.
        return getMinPoint(new FDSObjectIterator(this, false));
    }

    /**
     * Takes the component-wise minimum, in metres, over each object's min point, so the corner
     * need not belong to any single object. Example: mins (1,5,2) and (3,0,4) give (1,0,2). An
     * empty iterator yields (0,0,0).
     */
    public static UnitPoint3D getMinPoint(Iterator<? extends FDSObject> objIter) {
        double minX = 0.0, minY = 0.0, minZ = 0.0;
        Unit u = SI.METER;
        UnitPoint3D curr;
		  if (objIter.hasNext()) {
            minX = Double.MAX_VALUE;
            minY = Double.MAX_VALUE;
            minZ = Double.MAX_VALUE;
            while (objIter.hasNext()) {
                curr = objIter.next().getMinPoint();
                if (curr.x(u) < minX) minX = curr.x(u);
                if (curr.y(u) < minY) minY = curr.y(u);
                if (curr.z(u) < minZ) minZ = curr.z(u);
            }
        }
        return new UnitPoint3D(minX, minY, minZ, u);
    }

    public UnitPoint3D getMaxPoint() {
        return getMaxPoint(new FDSObjectIterator(this, false));
    }

    public static UnitPoint3D getMaxPoint(Iterator<? extends FDSObject> objIter) {
        double maxX = 0.0, maxY = 0.0, maxZ = 0.0;
        Unit u = SI.METER;
        UnitPoint3D curr;
		if (objIter.hasNext()) {
            // Starts at -Double.MAX_VALUE, the most negative finite double, because
            // Double.MIN_VALUE is positive. An empty iterator yields (0,0,0).
            maxX = -Double.MAX_VALUE;
            maxY = -Double.MAX_VALUE;
            maxZ = -Double.MAX_VALUE;
            while (objIter.hasNext()) {
                curr = objIter.next().getMaxPoint();
                if (curr.x(u) > maxX) maxX = curr.x(u);
                if (curr.y(u) > maxY) maxY = curr.y(u);
                if (curr.z(u) > maxZ) maxZ = curr.z(u);
            }
        }
        return new UnitPoint3D(maxX, maxY, maxZ, u);
    }

    public String getName() { return d_name; }
    /**
     * Private; outside code renames through taskSetName, which calls back into this method.
     */
    private void setName(String desc) {
        d_name = desc;
        ADomainObject.fireDomainEvent(this,
            new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_CHANGED));
    }
    public Task taskSetName(String name) {
        return new ASetNameTask(name) {
            protected void setName(String name) {
                FDSComposite.this.setName(name);
            }
            protected String getName() {
                return FDSComposite.this.getName();
            }
        };
    }

    public boolean isSelected() { return d_selected; }
    /**
     * Cascades the flag to every member, and through sub-groups to every leaf, with domain updates
     * paused until the group's selection event has fired.
     */
    public void setSelected(boolean selected) {
        d_selected = selected;
        ADomainObject.pauseUpdates(this);
        for (FDSObject member : d_members) {
            member.setSelected(selected);
        }
        ADomainObject.fireDomainEvent(this,
            new FDSObjectDomainEvent(this, PyroDomainEvent.SELECTION_CHANGED));
        ADomainObject.resumeUpdates(this);
    }
          
    public void setVisible(boolean visible) {
        // pause, in case of ANY kids:
        ADomainObject.pauseUpdates(this, false);
            
        // Pushes the flag down to each member; sub-groups pass it on to their own members.
        for (FDSObject member : d_members) {
            member.setVisible(visible);
        }

        // Resuming with the event posts a single visibility change for this group.
        ADomainObject.resumeUpdates(this, new FDSObjectDomainEvent
                                        (this, PyroDomainEvent.VISIBILITY_CHANGED));
    }
    public boolean isVisible() {
        // A group counts as visible if at least one member is visible; an empty group counts as
        // visible.
        if (size() < 1) return true; // default to true for no kids
        for (FDSObject member : d_members) {
            if (member.isVisible()) {
                return true;
            }
        }
        return false;
    }
    
    public int getNumFaces() {
        assert false : "Warning!! -- unimplemented";
        return 0;
    }
    public IFace getFace(int index) {
        assert false : "Warning!! -- unimplemented";
        return null;
    }

    /**
     * Pauses each domain so that bulk setters can change many objects before listeners react; the
     * matching resume must follow.
     */
    private static void pauseUpdates(Set<PyroMod> domains) {
        for (PyroMod domain : domains) {
            domain.pauseUpdates();
        }
    }
    private static void resumeUpdates(Set<PyroMod> domains) {
        for (PyroMod domain : domains) {
            domain.resumeUpdates();
        }
    }

    public void setMaterial(Material mat) {
        setMaterial(mat, new FDSObjectIterator(this, false), getDomains());
    }
    /**
     * Takes an iterator and a domain set so callers can apply one material to any chosen objects,
     * with those domains paused across the loop.
     */
    public static void setMaterial(Material mat, FDSObjectIterator objIter,
            Set<PyroMod> domains)
    {
        pauseUpdates(domains);
        while (objIter.hasNext()) {
            objIter.next().setMaterial(mat);
        }
        resumeUpdates(domains);
    }

    public void setMaterial(int faceIndex, Material mat) {
        setMaterial(faceIndex, mat, new FDSObjectIterator(this, false), getDomains());
    }
    /**
     * The same as the setter above, but for a single face index on each object.
     */
    public static void setMaterial(int faceIndex, Material mat, 
            FDSObjectIterator objIter, Set<PyroMod> domains)
    {
        pauseUpdates(domains);
        while (objIter.hasNext()) {
            objIter.next().setMaterial(faceIndex, mat);
        }
        resumeUpdates(domains);
    }

    public Material getMaterial() {
        return getMaterial(d_members);
    }
    public static Material getMaterial
            (Collection<? extends FDSObject> shallowObjs   )
    {
        // Returns the first non-null material only when all members agree. A null result means the
        // members differ, the collection is empty, or no member has a material.
        if (isUniformMaterial(shallowObjs.iterator())) {
            if (shallowObjs.size() < 1) {
                return null;
            }
            for (FDSObject child : shallowObjs) {
                Material mat = child.getMaterial();
                if (mat != null) return mat;
            }
            return null;
        } else {
            return null;
        }
	}

    public void setColor(Color c) {
        setColor(c, new FDSObjectIterator(this, false), getDomains());
    }
    public static void setColor(Color c, FDSObjectIterator objIter,
            Set<PyroMod> domains)
    {
        pauseUpdates(domains);
        while (objIter.hasNext()) {
            objIter.next().setColor(c);
        }
        resumeUpdates(domains);
    }

    public Color getColor() {
        return getColor(new DeepFDSObjectIterator(this));
    }
    // the color of the first object found
    public static Color getColor(Iterator<? extends FDSObject> deepIter) {
        // An empty tree has no colour, so the result is null; otherwise the first object from the
        // deep iterator decides.
        if (!deepIter.hasNext()) return null;
        return deepIter.next().getColor();
    }

    public boolean isUniformColor() {
        return isUniformColor(new DeepFDSObjectIterator(this));
    }
    /**
     * Compares every colour with the first one using equals, treating two nulls as equal. An empty
     * iterator counts as uniform.
     */
    public static boolean isUniformColor(Iterator<? extends FDSObject> deepIter) {
        if (!deepIter.hasNext()) return true;
        Color color = deepIter.next().getColor();
        while (deepIter.hasNext()) {
            Color c = deepIter.next().getColor();
            boolean equal = (color == null) ? (c == null) : color.equals(c);
            if (!equal) return false;
        }
        return true;
    }

    public void setIsSawtoothed(boolean sawtoothed) {
        setIsSawtoothed(sawtoothed, new DeepFDSObjectIterator(this), getDomains());
    }
    /**
     * Only Wall, AlignedBlock and Slab carry the sawtooth flag; other objects are passed over.
     */
    public static void setIsSawtoothed(boolean sawtoothed,
            Iterator<? extends FDSObject> deepIter, Set<PyroMod> domains)
    {
        pauseUpdates(domains);
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                ((Wall)curr).setIsSawtoothed(sawtoothed);
            } else if (curr instanceof AlignedBlock) {
                ((AlignedBlock)curr).setIsSawtoothed(sawtoothed);
            } else if (curr instanceof Slab) {
                ((Slab)curr).setIsSawtoothed(sawtoothed);
            }
        }
        resumeUpdates(domains);
    }

    public boolean isSawtoothed() {
        DeepFDSObjectIterator objIter = new DeepFDSObjectIterator(this);
        return isSawtoothed(objIter);
    }
    // the value of the first wall, block or slab found
    public static boolean isSawtoothed(Iterator<? extends FDSObject> deepIter) {
        // Objects of other types are skipped. If none of the three types appears, the result is
        // false.
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                return ((Wall)curr).isSawtoothed();
            } else if (curr instanceof AlignedBlock) {
                return ((AlignedBlock)curr).isSawtoothed();
            } else if (curr instanceof Slab) {
                return ((Slab)curr).isSawtoothed();
            }
        }
        return false;
    }

    public boolean isUniformSawtoothed() {
        DeepFDSObjectIterator objIter = new DeepFDSObjectIterator(this);
        return isUniformSawtoothed(objIter);
    }
    /**
     * The first Wall, AlignedBlock or Slab sets the reference value, and any later one that
     * differs gives false. Example: wall true, slab true, block false returns false at the block.
     * An iterator with none of these types returns true.
     */
    public static boolean isUniformSawtoothed(Iterator<? extends FDSObject> deepIter) {
        boolean baseSawtoothValue = false;
        boolean baseValueSet = false;
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                if (!baseValueSet) {
                    baseSawtoothValue = ((Wall)curr).isSawtoothed();
                    baseValueSet = true;
                } else if (((Wall)curr).isSawtoothed() != baseSawtoothValue) {
                    return false;
                }
            } else if (curr instanceof AlignedBlock) {
                if (!baseValueSet) {
                    baseSawtoothValue = ((AlignedBlock)curr).isSawtoothed();
                    baseValueSet = true;
                } else if (((AlignedBlock)curr).isSawtoothed() != baseSawtoothValue) {
                    return false;
                }
            } else if (curr instanceof Slab) {
                if (!baseValueSet) {
                    baseSawtoothValue = ((Slab)curr).isSawtoothed();
                    baseValueSet = true;
                } else if (((Slab)curr).isSawtoothed() != baseSawtoothValue) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setIsThickened(boolean thicken) {
        setIsThickened(thicken, new DeepFDSObjectIterator(this), getDomains());
    }
    /**
     * As with the sawtooth setter, only walls, blocks and slabs receive the thickened flag.
     */
    public static void setIsThickened(boolean thicken,
            Iterator<? extends FDSObject> deepIt, Set<PyroMod> domains)
    {
        pauseUpdates(domains);
        while (deepIt.hasNext()) {
            FDSObject curr = deepIt.next();
            if (curr instanceof Wall) {
                ((Wall)curr).setIsThickened(thicken);
            } else if (curr instanceof AlignedBlock) {
                ((AlignedBlock)curr).setIsThickened(thicken);
            } else if (curr instanceof Slab) {
                ((Slab)curr).setIsThickened(thicken);
            }
        }
        resumeUpdates(domains);
    }

    public boolean isThickened() {
        DeepFDSObjectIterator objIter = new DeepFDSObjectIterator(this);
        return isThickened(objIter);
    }
    // the value of the first wall, block or slab found
    public static boolean isThickened(Iterator<? extends FDSObject> deepIter) {
        // Returns the flag of the first wall, block or slab; false if there is none.
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                return ((Wall)curr).isThickened();
            } else if (curr instanceof AlignedBlock) {
                return ((AlignedBlock)curr).isThickened();
            } else if (curr instanceof Slab) {
                return ((Slab)curr).isThickened();
            }
        }
        return false;
    }

    public boolean isUniformThickened() {
        DeepFDSObjectIterator objIter = new DeepFDSObjectIterator(this);
        return isUniformThickened(objIter);
    }
    /**
     * Uses the same first-reference scheme as isUniformSawtoothed: no qualifying objects counts as
     * uniform.
     */
    public static boolean isUniformThickened(Iterator<? extends FDSObject> deepIter) {
        boolean baseValue = false;
        boolean baseValueSet = false;
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                if (!baseValueSet) {
                    baseValue = ((Wall)curr).isThickened();
                    baseValueSet = true;
                } else if (((Wall)curr).isThickened() != baseValue) {
                    return false;
                }
            } else if (curr instanceof AlignedBlock) {
                if (!baseValueSet) {
                    baseValue = ((AlignedBlock)curr).isThickened();
                    baseValueSet = true;
                } else if (((AlignedBlock)curr).isThickened() != baseValue) {
                    return false;
                }
            } else if (curr instanceof Slab) {
                if (!baseValueSet) {
                    baseValue = ((Slab)curr).isThickened();
                    baseValueSet = true;
                } else if (((Slab)curr).isThickened() != baseValue) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setPermitsHole(boolean value) {
        setPermitsHole(value, new DeepFDSObjectIterator(this), getDomains());
    }
    /**
     * Only walls, blocks and slabs take the hole permission; other objects are skipped.
     */
    public static void setPermitsHole(boolean value,
            Iterator<? extends FDSObject> deepIter, Set<PyroMod> domains)
    {
        pauseUpdates(domains);
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                ((Wall)curr).setPermitsHole(value);
            } else if (curr instanceof AlignedBlock) {
                ((AlignedBlock)curr).setPermitsHole(value);
            } else if (curr instanceof Slab) {
                ((Slab)curr).setPermitsHole(value);
            }
        }
        resumeUpdates(domains);
    }

    public boolean permitsHole() {
        DeepFDSObjectIterator objIter = new DeepFDSObjectIterator(this);
        return permitsHole(objIter);
    }
    // the value of the first wall, block or slab found
    public static boolean permitsHole(Iterator<? extends FDSObject> deepIter) {
        // Returns the flag of the first wall, block or slab; false if there is none.
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                return ((Wall)curr).permitsHole();
            } else if (curr instanceof AlignedBlock) {
                return ((AlignedBlock)curr).permitsHole();
            } else if (curr instanceof Slab) {
                return ((Slab)curr).permitsHole();
            }
        }
        return false;
    }

    public boolean isUniformPermitsHole() {
        DeepFDSObjectIterator objIter = new DeepFDSObjectIterator(this);
        return isUniformPermitsHole(objIter);
    }
    /**
     * The first wall, block or slab sets the reference value for the hole flag; any mismatch
     * returns false.
     */
    public static boolean isUniformPermitsHole(Iterator<? extends FDSObject> deepIter) {
        boolean baseValue = false;
        boolean baseValueSet = false;
        while (deepIter.hasNext()) {
            FDSObject curr = deepIter.next();
            if (curr instanceof Wall) {
                if (!baseValueSet) {
                    baseValue = ((Wall)curr).permitsHole();
                    baseValueSet = true;
                } else if (((Wall)curr).permitsHole() != baseValue) {
                    return false;
                }
            } else if (curr instanceof AlignedBlock) {
                if (!baseValueSet) {
                    baseValue = ((AlignedBlock)curr).permitsHole();
                    baseValueSet = true;
                } else if (((AlignedBlock)curr).permitsHole() != baseValue) {
                    return false;
                }
            } else if (curr instanceof Slab) {
                if (!baseValueSet) {
                    baseValue = ((Slab)curr).permitsHole();
                    baseValueSet = true;
                } else if (((Slab)curr).permitsHole() != baseValue) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public boolean isUniformMaterial() {
        // Checks direct members only; each member judges its own subtree.
        return isUniformMaterial(new FDSObjectIterator(this, false));
    }

    public Material getMaterial(int faceIndex) {
        return getMaterial(new DeepFDSObjectIterator(this), faceIndex);
    }
    
    /**
     * The first object sets the reference material, or null if it has no face at faceIndex. Later
     * objects without that face are skipped; any other material that is not the same instance
     * gives null. Example: faceIndex 5, first object has 6 faces with M, second has 4, so the
     * result is M.
     */
    public static Material getMaterial(
            Iterator<? extends FDSObject> deepIter, int faceIndex)
    {
        Material m;
        if (!deepIter.hasNext()) return null;
        FDSObject curr = deepIter.next();
        m = (faceIndex >= curr.getNumFaces()) ? null : curr.getMaterial(faceIndex);
        Material currM = m;
        while (deepIter.hasNext()) {
            curr = deepIter.next();

            if (faceIndex >= curr.getNumFaces()) continue;
            currM = curr.getMaterial(faceIndex);
            if (currM != m) return null;
        }
        return m;
    }

    /**
     * Each object must first be uniform itself. The first non-null material becomes the reference,
     * null materials are ignored, and comparison is by identity. Example: [null, A, null, A] is
     * true; [A, B] is false.
     */
    public static boolean isUniformMaterial
            (Iterator<? extends FDSObject> objIter)
    {
        Material m = null, currM = null;
        while (objIter.hasNext()) {
            FDSObject curr = objIter.next();
            if (!curr.isUniformMaterial()) return false;
            currM = curr.getMaterial();
            if (m == null) m = currM;
            else if (currM != m && currM != null) return false;
        }
        return true;
    }

    public static FDSComposite
            getCommonParentFromRoot(FDSObject[] nodes, FDSComposite root)
    {
        return getCommonParentFromRoot(Arrays.asList(nodes), root);
    }
    /**
     * Finds the deepest group on the first node's ancestor chain that contains every node at any
     * depth. It returns root when nodes is empty, when the first node does not lie under root, or
     * when a later node is root itself.
     */
    public static FDSComposite
            getCommonParentFromRoot
            (Collection<? extends FDSObject> nodes, FDSComposite root)
    {
        FDSComposite[] path;
        int best;
        FDSObject node;
        Iterator<? extends FDSObject> it = nodes.iterator();
        FDSComposite parent;

        if (nodes.isEmpty())
            return root;

        path = getPath(it.next(), root);

        if (path == null)
            return root;

        // path runs from root down to the first node's direct parent, so best starts at that
        // parent.
        best = path.length - 1;

        while (it.hasNext())
        {
            node = it.next();

            if (node == root)
                return root;

            // Moves up the chain until the ancestor contains this node. Example: R contains A, A
            // contains x and B, B contains y; for nodes [y, x] the path is [R, A, B], B lacks x,
            // so A is the result.
            while (!path[best].isDecendent(node))
                best--;
        }

        parent = path[best];

        return parent;
    }

    /**
     * Unlike getPath, this searches downward from root rather than following parent links. It
     * returns the group that directly holds child, or null.
     */
    public static FDSComposite
            getParentFromRoot(FDSObject child, FDSComposite root)
    {
        if (root.contains(child)) return root;
        else {
            for (FDSComposite compChild : root.d_compSet) {
                FDSComposite recursiveResult = getParentFromRoot(child, compChild);
                if (recursiveResult != null) return recursiveResult;
            }
            return null;
        }
    }

    /**
     * Climbs parent links, prepending each one, so the array is ordered from root down to the
     * child's direct parent and excludes the child. Example: x in A in R gives [R, A]. It returns
     * null when the child has no parent or the topmost ancestor is not root.
     */
    public static FDSComposite[] getPath(FDSObject child, FDSComposite root)
    {
        LinkedList<FDSComposite> pathList = new LinkedList<>();

        getPath(child, pathList);

        if (pathList.isEmpty() || pathList.getFirst() != root)
            return null;

        return pathList.toArray(new FDSComposite[pathList.size()]);
    }

    private static void getPath(FDSObject child, LinkedList<FDSComposite> path)
    {
        // Recursion stops at an object with no parent, which is the top of the chain.
        FDSComposite parent = child.getParent();

        if (parent != null)
        {
            path.addFirst(parent);
            getPath(parent, path);
        }
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Transient fields are not restored, and field initializers do not run during
        // deserialization, so the domain helper and cache are set up below.
        in.defaultReadObject();
        if (d_domainHelper == null) {
            d_domainHelper = new ADomainObject<PyroMod>();
        }
        clearIndexCache();
        
        if (in instanceof EltaBexObjectInputStream) {
            EltaBexObjectInputStream eltabexIn = (EltaBexObjectInputStream)in;
            // Streams older than version 15 get the group and leaf sets rebuilt from the member
            // list, and ensureKeyed is called for them.
            if (eltabexIn.getVersion() < 15) {
                ensureKeyed();
                // initialize d_compSet & d_obstSet:
                d_compSet = new HashSet<>();
                d_obstSet = new HashSet<>();
                for (FDSObject o : d_members) {
                    if (o instanceof FDSComposite) {
                        d_compSet.add((FDSComposite)o);
                    } else {
                        d_obstSet.add(o);
                    }
                }
            }
            // Streams older than version 19 carry no parent links, so every member is pointed back
            // at this group.
            if (eltabexIn.getVersion() < 19) {
                // establish parent-children relationships
                for (FDSObject child : d_members) {
                    child.setParent(this);
                }
            }
        }
    }

    /**
     * A group holds no activation events itself: adds and removes report success and change
     * nothing, and lookups return new empty containers.
     */
    public boolean addEvent(ActivationEvent evt) { return true; }
    public boolean removeEvent(ActivationEvent evt) { return true; }
    public void removeAllEvents() { /* do nothing */ }
    public void removeEvents(int type) { /* do nothing */ }
    public ActivationEventList getEventsOfType(int type) {
        // Returns a fresh list made by the shared factory for this group's domains.
        return AbstractActivationEventList.createNewList(type, getDomains());
    }
    public ActivationEvent[] getAllEvents() { return new ActivationEvent[] {}; }
    public Vector getEventsSeparatedByType() {
        return new Vector(0);
    }
    public void setCanBeTriggeredByAnyHeatDetector(boolean canBeTriggeredByAny, int action)
    { /* do nothing*/ }
    public boolean getCanBeTriggeredByAnyHeatDetector(int action) { return false; }
    public String getPropertyHashString() { return ""; }
    public Map getEventInputRecordMap(int eventType) { return new TreeMap(); }
    public Collection getEventInputRecords(FDSInputRecord baseRecord) {
        return new Vector(0);
    }
    
    /**
     * Reorders members in place: groups come first, then names sorted case-insensitively.
     * Arrays.sort on objects is stable, so equal names keep their relative order. Example: [wallB,
     * GroupZ, wallA] becomes [GroupZ, wallA, wallB].
     */
    public void sortMembers() {
        FDSObject[] objArr = new FDSObject[d_members.size()];
        d_members.toArray(objArr);
        Arrays.sort(objArr, new FDSObjectComparator());

        d_members.clear();
        for (int i = 0; i < objArr.length; i++) {
            d_members.add(objArr[i]);
        }
        // Every position may have moved, so the index cache must be rebuilt.
        clearIndexCache();
        ADomainObject.fireDomainEvent(this,
            new FDSObjectDomainEvent(this, PyroDomainEvent.OBJECT_ORDER_CHANGED));
    }

    private class FDSObjectComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            assert obj1 instanceof FDSObject;
            assert obj2 instanceof FDSObject;

            // Any group sorts before any non-group; within each kind, names decide.
            if ((obj1 instanceof FDSComposite) && !(obj2 instanceof FDSComposite)) {
                return -1;
            } else if (!(obj1 instanceof FDSComposite) && (obj2 instanceof FDSComposite)) {
                return 1;
            } else {
                return ((FDSObject)obj1).getName().compareToIgnoreCase(((FDSObject)obj2).getName());
            }
        }
    }
    
    public String getTypeDescription() { return "FDS Object Group"; }

    public void getObjectsDependedOn(Set<IDependedOn> dependencies,
                                        Class<IDependedOn> type)
    {
        // A group has no dependencies of its own; it gathers those of every member, recursing
        // through sub-groups.
        for (FDSObject o : d_members) {
            o.getObjectsDependedOn(dependencies, type);
        }
    }

    public boolean dependsOnObject(IDependedOn depOn) {
        // Stops at the first member that depends on depOn.
        for (FDSObject o : d_members) {
            if (o.dependsOnObject(depOn)) return true;
        }
        return false;
    }

    public Task taskUpdateAfterDependedOnReplaced(final IDependedOn old,
                                        final IDependedOn replacement)
    {
        // Queues one update subtask per member, in the same pattern as the transform tasks.
        return new CompositeTask<PyroMod>(getDomains()) {
            protected void queueBeginRuntimeTasks() {
                for (FDSObject o : d_members) {
                    addTask(o.taskUpdateAfterDependedOnReplaced(old, replacement));
                }
            }
        };
   }
    
    public Task taskUpdateBeforeDependedOnRenamed(final IDependedOn dep,
                                                    final String newID)
    {
        // Queues one rename subtask per member, each given the same new identifier.
        return new CompositeTask<PyroMod>(getDomains()) {
            protected void queueBeginRuntimeTasks() {
                for (FDSObject o : d_members) {
                    addTask(o.taskUpdateBeforeDependedOnRenamed(dep, newID));
                }
            }
        };
   }

    public Task taskUpdateAfterDependedOnChanged(final IDependedOn dep,
                                                    final Object info)
    {
        // Queues one change-notification subtask per member.
        return new CompositeTask<PyroMod>(getDomains()) {
            protected void queueBeginRuntimeTasks() {
                for (FDSObject o : d_members) {
                    addTask(o.taskUpdateAfterDependedOnChanged(dep, info));
                }
            }
        };
   }

    public Class<FDSObject> getVClass() { return FDSObject.class; }

    public Class<Integer> getKClass() { return Integer.class; }
    /**
     * A group never makes members unique or replaces them on add, and get(FDSObject) always
     * returns null.
     */
    public boolean canMakeUnique(FDSObject pyroObject) {
        return false;
    }
    public boolean willReplaceIfAdded(FDSObject pyroObject) {
        return false;
    }
    public String describeObject(FDSObject pyroObject) {
        return pyroObject.getName();
    }
    public FDSObject get(FDSObject pyroObject) {
        return null;
    }

    public Task taskMakeUnique(FDSObject pyroObject) {
        return null;
    }

    /**
     * The single-object form is wrapped in a one-element list and handed to the list version.
     */
    public Task taskAdd(FDSObject pyroObject, int index) {
        return taskAddAll(Arrays.asList(new FDSObject[]{pyroObject}), index);
    }
    /**
     * Supplies the private index-based add and removeAll as the operations the add-at-index task
     * calls.
     */
    public Task taskAddAll(Collection<? extends FDSObject> objs, int index) {
        return new APyroManAddAtIndexTask
            <Integer,FDSObject>(this, objs, index)
        {
            public void removeAll(Collection<? extends FDSObject> objs) {
                FDSComposite.this.removeAll(objs);
            }
            public boolean add(FDSObject obj, int index) {
                return FDSComposite.this.add(obj, index);
            }
        };
    }

    public Task taskAdd(FDSObject pyroObject) {
        return taskAddAll(Arrays.asList(new FDSObject[]{pyroObject}));
    }
    /**
     * Appends objects at the end through the private add, with remove as its paired operation.
     */
    public Task taskAddAll(Collection<? extends FDSObject> pyroObjects) {
        return new APyroManAddTask<Integer,FDSObject>(this, pyroObjects) {
            public boolean add(FDSObject obj) {
                return FDSComposite.this.add(obj);
            }
            public boolean remove(FDSObject obj) {
                return FDSComposite.this.remove(obj);
            }
        };
    }

    public Task taskRemove(FDSObject pyroObject, FDSObject replacement) {
        return taskRemoveAll(Arrays.asList(new FDSObject[]{pyroObject}),
                             Arrays.asList(new FDSObject[]{replacement}));
    }
    /**
     * The replacement list may be null, which imprint relies on to remove members without
     * replacing them.
     */
    public Task taskRemoveAll
            (List<FDSObject> pyroObjects, List<FDSObject> replacements)
    {
        return new APyroManReplaceTask<Integer,FDSObject>(this, pyroObjects,
                replacements)
        {
            public boolean add(FDSObject obj) {
                return FDSComposite.this.add(obj);
            }
            public boolean remove(FDSObject obj) {
                return FDSComposite.this.remove(obj);
            }
        };
    }   
  
    public Task taskRemove(int index) {
        return taskRemoveAll(Arrays.asList(new Integer[]{index}));
    }
    /**
     * Removes members by position through the private remove(int), with add at an index as its
     * paired operation.
     */
    public Task taskRemoveAll(Collection<Integer> indexes) {
        return new ARemoveAtIndexTask<Integer,FDSObject>(this, indexes) {
            public FDSObject remove(int index) {
                return FDSComposite.this.remove(index);
            }
            public void add(FDSObject obj, int index) {
                FDSComposite.this.add(obj, index);
            }
        };
    }
    
    /**
     * iterator() is shallow, so each sub-group passes the domain on to its own members.
     */
    public void addDomain(PyroMod owner) {
        d_domainHelper.addDomain(owner);
        for (FDSObject obj : this) {
            obj.addDomain(owner);
        }
    }
    /**
     * Same shallow walk as addDomain, with each sub-group passing the removal down.
     */
    public void removeDomain(PyroMod owner) {
        d_domainHelper.removeDomain(owner);
        for (FDSObject obj : this) {
            obj.removeDomain(owner);
        }
    }
    public Set<PyroMod> getDomains() {
        return d_domainHelper.getDomains();
    }

    /**
     * Adds every object and, for groups, all their descendants to a HashSet. Because group
     * equality compares member lists, two distinct groups with equal members count once.
     */
    public static Collection<FDSObject>
            collectAllObjects(Collection<? extends FDSObject> objs)
    {
        Collection<FDSObject> allObjs = new HashSet<FDSObject>(objs.size());
        collectAllObjects(objs, allObjs);
        return allObjs;
    }
    public static void collectAllObjects(Collection<? extends FDSObject> objs,
                                         Collection<FDSObject> allObjs)
    {
        for (FDSObject obj : objs) {
            allObjs.add(obj);
            if (obj instanceof FDSComposite) {
                collectAllObjects
                    (((FDSComposite)obj).toCollection(), allObjs);
            }
        }
    }

    /**
     * A group is not rasterized and is not solid; geometry comes from its members.
     */
    public boolean isRasterizable() { return false; }
    public boolean isSolid() { return false; }
    public IFDSFragGenerator getInteriorFragGenerator() {
        return null;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, passes through
        // unwrapped and needs no throws clause at the call site.
        throw (T) thrown;
    }
}
