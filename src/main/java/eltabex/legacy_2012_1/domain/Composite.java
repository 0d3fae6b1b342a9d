/*
 * Keeps a named, ordered group of pyro objects whose members may be leaf objects or nested
 * Composites, forming a tree that is searched, flattened and edited through this class. Members
 * live in an identity-keyed set, and the code treats its iteration order as member order: indexOf,
 * insert and reorder all depend on it. Every add or remove goes through addChild/removeChild,
 * which set or clear the child's domain and parent and fire a children event; bulk edits bracket
 * these calls between pauseUpdates and resumeUpdates. getProperty and setProperty walk the same
 * tree to read a value shared by all members or to write one to all of them.
 */
package eltabex.legacy_2012_1.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

public class Composite<DataT extends IPyroObject> extends NamedPyroObject {

    static final long serialVersionUID = 1L;

    /**
     * Sentinel that getProperty returns when two supporting members hold values that prop.equal
     * says differ.
     */
    public static final Object NON_UNIFORM = new Object();
    /**
     * Sentinel that getProperty returns when no member, at any depth, is of the property's object
     * type.
     */
    public static final Object NOT_SUPPORTED = new Object();

    private Class<DataT> d_type;
    /**
     * Keyed by identity, so two distinct members that are equals() to each other can both be held.
     */
    private Set<IPyroObject> d_members;

    public Composite(String name, Class<DataT> type) {
        super(name);
        d_type = type;
        d_members = new LinkedIdentityHashSet<IPyroObject>();
    }

    public Class<DataT> getType() {
        return d_type;
    }

    /**
     * Adds obj only when no object of d_type with the same name exists anywhere in the tree,
     * because get searches deep. The return value tells whether it was added.
     */
    protected boolean addDefault(DataT obj) {
        if (get(Util.getName(obj)) == null) {
            add(obj);
            return true;
        }
        return false;
    }

    /**
     * Copies this group's own fields through the superclass clone, but starts with an empty member
     * set, so the new group shares no members with this one.
     */
    public Composite newGroup(String name) {
        Composite result = (Composite) super.clone();
        result.d_members = new LinkedIdentityHashSet<IPyroObject>();
        result.setName(name);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    @Override
    public Composite<DataT> clone() {
        return clone(true);
    }

    /**
     * With deep set, each member is cloned and re-parented to the copy with a null domain. Without
     * it, the copy starts empty rather than sharing members.
     */
    public Composite<DataT> clone(boolean deep) {
        try
        {
            Composite clone = (Composite) super.clone();
            if (deep)
            {
                clone.d_members = new LinkedIdentityHashSet(d_members.size());
                for (IPyroObject member : d_members)
                {
                    IPyroObject objClone = (IPyroObject) member.clone();
                    objClone.setDomain(null, clone);
                    clone.d_members.add(objClone);
                }
            }
            else
                clone.d_members = new LinkedIdentityHashSet<IPyroObject>();
            return clone;
        }
        catch (Throwable t)
        {
            // rethrow casts to an unchecked type parameter, so any Throwable, checked or not,
            // propagates unchanged and undeclared.
            throw rethrow(t);
        }
    }

    public DataT get(String name) {
        return find(name, d_type, true);
    }

    public List<DataT> getAll(String name) {
        return findAll(name, d_type, true);
    }

    /**
     * Returns the first match in iteration order, or null when nothing matches. With deep set,
     * objects of the type in nested groups are searched too.
     */
    public <T extends IPyroObject> T find(String name, Class<T> type, boolean deep) {
        Collection<T> objs = deep ? flatten(type) : getMembers(type);
        for (T obj : objs)
            if (Util.getName(obj).equals(name))
                return obj;
        return null;
    }

    public <T extends IPyroObject> List<T> findAll(String name, Class<T> type, boolean deep) {
        List<T> result = new ArrayList<T>();
        Collection<T> objs = deep ? flatten(type) : getMembers(type);
        for (T obj : objs)
            if (Util.getName(obj).equals(name))
                result.add(obj);
        return result;
    }

    /**
     * Accepts a nested Composite when its element type is d_type or a subtype of it. For example,
     * a group of obstructions takes a sub-group whose type is a subclass of obstruction.
     */
    public boolean accept(IPyroObject obj) {
        return obj instanceof Composite ?
                d_type.isAssignableFrom(((Composite) obj).getType()) :
                d_type.isInstance(obj);
    }

    public void reorder(Collection<? extends IPyroObject> newOrder) {
        // The precondition is that newOrder is a permutation of the current members. The assert
        // checks it only when assertions are enabled.
        assert d_members.containsAll(newOrder) && (d_members.size() == newOrder.size());
        d_members.clear();
        d_members.addAll(newOrder);
        changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
    }

    public boolean containsAny(Collection<? extends IPyroObject> objs) {
        for (IPyroObject obj : objs)
            if (d_members.contains(obj))
                return true;
        return false;
    }

    public void insert(Collection<? extends IPyroObject> objs, int insertPos) {
        if (objs.isEmpty())
            return;
        assert !containsAny(objs);
        // Appending at the end goes through addAll, so each object passes the accept check and
        // gets its own add event.
        if (insertPos == d_members.size()) {
            addAll(objs);
            return;
        }
        List<IPyroObject> newList = new ArrayList<IPyroObject>(d_members);
        // ArrayList throws for a position past the end before d_members is cleared, so a bad
        // position leaves the group unchanged.
        newList.addAll(insertPos, objs);
        d_members.clear();
        d_members.addAll(newList);
        addChildren(objs);
    }

    public void insert(IPyroObject[] objs, int[] insertPositions) {
        if (objs.length == 0)
            return;
        assert !containsAny(Arrays.asList(objs));
        assert objs.length <= insertPositions.length;
        List<IPyroObject> newList = new ArrayList<IPyroObject>(d_members);
        // Positions are applied in order to the growing list, so each one counts earlier
        // insertions. For example, members [A,B] with objs [X,Y] and positions [0,2] give [X,A,B]
        // and then [X,A,Y,B].
        for (int m = 0; m < objs.length; ++m)
            newList.add(insertPositions[m], objs[m]);
        d_members.clear();
        d_members.addAll(newList);
        addChildren(objs);
    }

    public int indexOf(IPyroObject obj) {
        int ix = 0;
        for (Object child : d_members) {
            // Compares by identity, matching how the member set itself compares.
            if (child == obj)
                return ix;
            ++ix;
        }
        return -1;
    }

    public static interface IObjectProp<ObjT, PropT> {

        public Class<ObjT> getType();

        public void set(ObjT obj, PropT value);

        /**
         * Returns Object rather than PropT so that a nested composite's result can carry the
         * NON_UNIFORM or NOT_SUPPORTED sentinel.
         */
        public Object get(ObjT obj);

        public boolean equal(PropT obj1, PropT obj2);
    }

    public static abstract class AObjectProp<ObjT, PropT> implements IObjectProp<ObjT, PropT> {

        private final Class<ObjT> d_type;

        public AObjectProp(Class<ObjT> type) {
            d_type = type;
        }

        @Override
        public Class<ObjT> getType() {
            return d_type;
        }

        public boolean equal(PropT obj1, PropT obj2) {
            return theUtil.equal(obj1, obj2);
        }
    }

    public <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop) {
        return getProperty(prop, d_members);
    }

    /**
     * Combines the values of all supporting members into one. Members that are neither of the
     * property's type nor Composites are skipped. For example, A(red) plus a sub-group {B(red),
     * C(blue)} returns NON_UNIFORM as soon as the sub-group reports it.
     */
    public static <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop,
            Collection<? extends IPyroObject> objs) {
        if (objs.isEmpty())
            return NOT_SUPPORTED;
        Object val = NOT_SUPPORTED;
        for (IPyroObject obj : objs) {
            Object val2;
            // The type test comes first, so a Composite that is itself an instance of ObjT is read
            // as a leaf and not descended into.
            if (prop.getType().isInstance(obj)) {
                ObjT sobj = (ObjT) obj;
                val2 = prop.get(sobj);
            }
            else if (obj instanceof Composite) {
                val2 = ((Composite) obj).getProperty(prop);
            }
            else {
                continue;
            }
            if (val2 == NON_UNIFORM) {
                return NON_UNIFORM;
            }
            if (val2 == NOT_SUPPORTED) {
                continue;
            }
            // The first supported value becomes the reference that every later value must equal.
            if (val == NOT_SUPPORTED) {
                val = val2;
            }
            else if (!prop.equal((PropT) val, (PropT) val2)) {
                return NON_UNIFORM;
            }
        }
        return val;
    }

    public <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT value) {
        pauseUpdates();
        setProperty(prop, value, d_members);
        resumeUpdates();
    }

    /**
     * The static form does not pause updates itself; nested composites are reached through the
     * instance method, which does.
     */
    public static <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT value, Collection<? extends IPyroObject> objs) {
        for (IPyroObject member : objs)
            if (prop.getType().isInstance(member))
                prop.set((ObjT) member, value);
            else if (member instanceof Composite)
                ((Composite) member).setProperty(prop, value);
    }

    public boolean contains(IPyroObject obj) {
        return d_members.contains(obj);
    }

    public boolean containsDeep(IPyroObject obj) {
        if (d_members.contains(obj))
            return true;
        for (Composite comp : getNodes())
            if (comp.containsDeep(obj))
                return true;
        return false;
    }

    @Override
    public Collection<IPyroObject> getMembers() {
        // Returns the live member set, not a copy, so changes made through it skip the domain
        // setup and events that add and remove perform.
        return d_members;
    }

    public Collection<Composite> getNodes() {
        return getMembers(Composite.class);
    }

    public Collection<DataT> flatten() {
        return flatten(d_type);
    }

    public Collection<DataT> flatten(IObjectFilter<DataT> filter) {
        return Hierarchy.flatten(d_members, d_type, filter);
    }

    public Collection<Composite> flattenNodes() {
        return flatten(Composite.class);
    }

    public void clear() {
        pauseUpdates();
        // The copy is needed because removeChildren must still see the members after d_members has
        // been cleared.
        Collection<IPyroObject> members = new ArrayList<IPyroObject>(d_members);
        d_members.clear();
        removeChildren(members);
        resumeUpdates();
    }

    public boolean isEmpty() {
        return d_members.isEmpty();
    }

    public void prune() {
        pauseUpdates();
        // Iterates over a copy because remove changes d_members. Pruning is depth-first, so a
        // group that held only empty groups becomes empty and is then removed by its own parent.
        for (Composite member : new ArrayList<Composite>(getNodes())) {
            member.prune();
            if (member.isEmpty())
                remove(member);
        }
        resumeUpdates();
    }

    // parenting tree api
    public Collection<? extends IPyroObject> getChildren() {
        return d_members;
    }

    public boolean add(IPyroObject obj) {
        // A rejected object is only logged to stderr and is still added.
        if (!accept(obj))
            System.err.println("Adding non-accepted object to group: [group=" + getName() +
                    "], [object=" + Util.getName(obj) + "]");

        boolean result = d_members.add(obj);
        // Runs even when the object was already a member, so its domain is set again and the event
        // fires again.
        addChild(obj);
        return result;
    }

    public boolean addAll(Collection<? extends IPyroObject> objs) {
        boolean result = true;
        pauseUpdates();
        for (IPyroObject obj : objs)
            result &= add(obj);
        resumeUpdates();
        return result;
    }

    public boolean remove(IPyroObject obj) {
        boolean result = d_members.remove(obj);
        if (result)
            removeChild(obj);
        return result;
    }

    public boolean removeAll(Collection<? extends IPyroObject> objs) {
        boolean removed = false;
        pauseUpdates();
        for (IPyroObject obj : objs)
            removed |= remove(obj);
        resumeUpdates();
        return removed;
    }

    protected <T extends IPyroObject> void addChild(T child) {
        // Gives the child this group's current domain and this group as its parent.
        child.setDomain(getDomain(), this);
        changedEvt(PyroMod.EVT_CHILDREN_ADDED);
    }

    protected <T extends IPyroObject> void addChildren(T... children) {
        addChildren(Arrays.asList(children));
    }

    protected <T extends IPyroObject> void addChildren(Collection<T> children) {
        pauseUpdates();
        for (T child : children)
            child.setDomain(getDomain(), this);
        changedEvt(PyroMod.EVT_CHILDREN_ADDED);
        resumeUpdates();
    }

    protected <T extends IPyroObject> void removeChild(T child) {
        // Clears both the child's domain and its parent.
        child.setDomain(null, null);
        changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
    }

    protected <T extends IPyroObject> void removeChildren(T... children) {
        removeChildren(Arrays.asList(children));
    }

    protected <T extends IPyroObject> void removeChildren(Collection<T> children) {
        pauseUpdates();
        for (T child : children)
            child.setDomain(null, null);
        changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
        resumeUpdates();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T {
        throw (T) thrown;
    }
    
}
