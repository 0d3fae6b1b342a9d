package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.util.Util;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.MappedIterator;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * A grouping of <code>IPyroObject</code>s that also implements <code>IPyroObject</code>.
 * Note that this allows circular hierarchies to be created if a Composite is added to itself, either
 * directly or indirectly. You must override <code>accept</code> (by default accepts only <code>DataT</code>s)
 * to disallow the creation of circular hierarchies.
 * NOTE: this stores a Set of members. If you would like to store duplicate items,
 *       then you must create <code>Composite</code> subclass that is a node for each item
 *       you would like to store, putting the item itself as the only member.
 */
public class Composite<DataT extends IPyroObject>
        extends NamedPyroObject {
    
    static final long serialVersionUID = 1L;

    /**
     * Value returned by the getProperty methods when the property does not have the same value
     * across all Pyro objects in this composite.
     */
    public static final Object NON_UNIFORM = new Object();

    /**
     * Value returned by the getProperty methods when no object supports the given property.
     */
    public static final Object NOT_SUPPORTED = new Object();

    /**
     * An interface for a property gotten/set to the objects in a Composite.
     */
    public static interface IObjectProp<ObjT, PropT> {
        Class<ObjT> getType();

        void set(ObjT obj, PropT val);

        /**
         * returns NON_UNIFORM when needed
         */
        Object get(ObjT obj);

        boolean equal(PropT obj1, PropT obj2);
    }

    public abstract static class AObjectProp<ObjT, PropT>
            implements IObjectProp<ObjT, PropT> {

        public AObjectProp(Class<ObjT> type) {
            d_type = type;
        }

        @Override
        public Class<ObjT> getType() {
            return d_type;
        }

        @Override
        public boolean equal(PropT obj1, PropT obj2) {
            return theUtil.equal(obj1, obj2);
        }

        private final Class<ObjT> d_type;

    }

    public Composite(String name, Class<DataT> type) {
        super(name);
        d_type = type;
        d_members = new LinkedIdentityHashSet();
    }

    public Class<DataT> getType() {
        return d_type;
    }

    /**
     * Changes the type of this Composite. Does not touch the contained objects.
     */
    protected void legacySetType(Class<DataT> type) {
        d_type = type;
    }

    /**
     * Controls whether the members are serialized. When false, this Composite is
     * written without its members.
     */
    protected boolean getSerializeMembersEnabled() {
        return true;
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {

        if (getSerializeMembersEnabled()) {
            out.defaultWriteObject();
        } else {
            // Members are swapped out only for the duration of defaultWriteObject, so the stream
            // gets an empty member set while the live object keeps its own; the restore on the
            // next lines runs even if writing throws.
            Set<IPyroObject> tempMembers = d_members;
            d_members = new LinkedIdentityHashSet();
            try {
                out.defaultWriteObject();
            } finally {
                d_members = tempMembers;
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Adds the given object unless an object with the same name already exists
     * (even if it's completely different otherwise).
     * @return True if the default was added, False otherwise.
     */
    protected boolean addDefault(DataT obj) {
        // Only the name is compared, and the search runs through nested Composites as well, so a
        // same-named object anywhere below blocks the add.
        if (get(Util.getName(obj)) == null) {
            add(obj);
            return true;
        }
        return false;
    }

    /**
     * Creates a new, empty group of this group type.
     */
    public Composite newGroup(String name) {
        // The shallow clone from the superclass would share the member set with this group, so a
        // fresh empty set is assigned before the result is used.
        Composite result = (Composite)super.clone();
        result.d_members = new LinkedIdentityHashSet();
        result.setName(name);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // groups are compared by identity only
        return obj == this;
    }

    @Override
    public Composite<DataT> clone() {
        return clone(true);
    }

    @SneakyThrows
    public Composite<DataT> clone(boolean deep) {
        Composite<DataT> clone = (Composite)super.clone();

        if (deep) {
            // Each member is cloned and given this new clone as parent; nested Composites are
            // cloned through their own clone method, so a circular hierarchy would recurse without
            // end.
            clone.d_members = new LinkedIdentityHashSet(d_members.size());
            for (IPyroObject member : d_members) {
                IPyroObject objClone = (IPyroObject)member.clone();
                // The domain is passed as null here, so cloned members belong to no domain until
                // they are added somewhere.
                objClone.setDomain(null, clone);

                clone.d_members.add(objClone);
            }
        } else {
            clone.d_members = new LinkedIdentityHashSet();
        }

        return clone;
    }

    public DataT get(String name) {
        return find(name, d_type, true);
    }

    public List<DataT> getAll(String name) {
        return findAll(name, d_type, true);
    }

    /**
     * Searches for an object with the given name, recursively into sub-<code>Composite</code>s if
     * <code>deep</code> is set.
     * 
     * @return Object found, or <code>null</code> if none
     */
    public <T extends IPyroObject> T find(String name, Class<T> type, boolean deep) {
        // Returns the first match in iteration order; with deep set, any object of the given type
        // anywhere below this group can match.
        Collection<T> objs = deep ? flatten(type) : getMembers(type);
        for (T obj : objs) {
            // Util.getName(obj) must not be null here, or equals throws NullPointerException.
            if (Util.getName(obj).equals(name)) {
                return obj;
            }
        }
        return null;
    }

    public <T extends IPyroObject> List<T> findAll(String name, Class<T> type, boolean deep) {
        List<T> result = new ArrayList();

        Collection<T> objs = deep ? flatten(type) : getMembers(type);
        for (T obj : objs) {
            if (Util.getName(obj).equals(name)) result.add(obj);
        }
        return result;
    }

    /**
     * Returns true if the given object is acceptable to this group, false otherwise.
     * Override this if you want to prevent the addition of bad objects (i.e. restrict
     * to a certain type, or prevent addition of the same object twice, etc.)
     * By default, accepts only instances of DataT.
     */
    public boolean accept(IPyroObject obj) {
        // A nested Composite is accepted when its element type is DataT or a subtype of it, not
        // when the Composite object itself is a DataT.
        return (obj instanceof Composite ? d_type.isAssignableFrom(((Composite)obj).getType())
                                         : d_type.isInstance(obj));
    }

    /**
     * Reorders all the children. Doesn't change the children, just the order.
     */
    public void reorder(Collection<? extends IPyroObject> newOrder) {
        // The new order must hold exactly the current members. The assert checks containment and
        // size, and is skipped when assertions are disabled.
        assert d_members.containsAll(newOrder) && d_members.size() == newOrder.size();
        // Members are only reordered, so no add or remove events fire and parents stay as they
        // are; a single children-changed event is sent instead.
        d_members.clear();
        d_members.addAll(newOrder);

        changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
    }

    /**
     * inefficient; for debugging, not code
     */
    public boolean containsAny(Collection<? extends IPyroObject> objs) {
        for (IPyroObject obj : objs) {
            if (d_members.contains(obj)) {
                return true;
            }
        }
        return false;
    }

    public void insert(Collection<? extends IPyroObject> objs, int insertPos) {
        if (objs.isEmpty()) {
            return;
        }
        assert !containsAny(objs);

        // no fancy functionality here, just construct the new list
        if (insertPos == d_members.size()) {
            addAll(objs);
            return;
        }
        // The set keeps insertion order, so the set is rebuilt from a list that already has the
        // new order. insertPos must lie between 0 and the current size, or the list throws
        // IndexOutOfBoundsException.
        List<IPyroObject> newList = new ArrayList(d_members);
        newList.addAll(insertPos, objs);

        // ensure we retain the parent information (in case it's switched hierarchies with this operation)
        d_members.clear();
        d_members.addAll(newList);

        addChildren(objs);
    }

    public void insert(IPyroObject[] objs, int[] insertPositions) {
        if (objs.length == 0) {
            return;
        }
        assert !containsAny(Arrays.asList(objs));
        assert objs.length <= insertPositions.length;

        // no fancy functionality here, just construct the new list
        List<IPyroObject> newList = new ArrayList(d_members);
        // Each position is an index into the list as it stands at that point, after the earlier
        // objects have been inserted. For example, with members A,B and positions 1,3 for X,Y, the
        // result is A,X,B,Y.
        for (int m = 0; m < objs.length; m++) {
            // adding as we go should shift up at the same rate
            newList.add(insertPositions[m], objs[m]);
        }

        // ensure we retain the parent information (in case it's switched hierarchies with this operation)
        d_members.clear();
        d_members.addAll(newList);

        addChildren(objs);
    }

    /**
     * Identity comparison matches the identity-based member set. The result is the position in
     * iteration order, or -1 when the object is not a direct member.
     */
    public int indexOf(IPyroObject obj) {
        // linear scan over the set
        int ix = 0;
        for (Object child : d_members) {
            if (child == obj) {
                return ix;
            }
            ix++;
        }
        return -1;
    }

    /**
     * Gets a property across the members of this <code>Composite</code>, recursing into nested
     * <code>Composite</code>s. The value is returned even if it's <code>null</code>.
     *
     * @return The property value, <code>NON_UNIFORM</code> if the property does not have a consistent value
     * across the objects in this <code>Composite</code>, or <code>NOT_SUPPORTED</code> if no object supports it
     */
    public <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop) {
        return getProperty(prop, d_members);
    }

    public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(
            IObjectProp<ObjT, PropT> prop, Collection<? extends IPyroObject> objs) {
        return getProp(prop, objs, Predicates.alwaysTrue());
    }

    public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(
            IObjectProp<ObjT, PropT> prop, Collection<? extends IPyroObject> objs, Predicate<ObjT> filter) {

        Object val = getProperty(prop, theUtil.filter(objs, prop.getType(), filter));
        if (val == NOT_SUPPORTED) {
            return Property.notSupported();
        }

        if (val == NON_UNIFORM) {
            return Property.nonUniform();
        }
        return Property.of((PropT)val);
    }

    /**
     * Gets a property from a collection of objects (i.e. a property existing on several different objects).
     * Nested <code>Composite</code>s are inspected recursively; objects of other types are ignored.
     *
     * @param objs The objects to inspect; there are no restrictions on type
     *
     * @return The uniform value, NON_UNIFORM if values differ, or NOT_SUPPORTED if none is available
     */
    public static <ObjT, PropT> Object getProperty(IObjectProp<ObjT, PropT> prop, Collection<? extends IPyroObject> objs) {
        // An empty collection has no value to report, the same result as a collection where no
        // object supports the property.
        if (objs.isEmpty()) {
            return NOT_SUPPORTED;
        }

        // Only members of the property's type and nested Composites reach the getter; a nested
        // Composite reports its own folded value, which may be NOT_SUPPORTED or NON_UNIFORM and is
        // merged by the loop above.
        return getProperty(theUtil.filter(objs, o -> (prop.getType().isInstance(o)
                    || (o instanceof Composite)))
           .iterator(), (pobj) -> {
               if (prop.getType().isInstance(pobj)) {
                   ObjT sobj = (ObjT)pobj;
                   return prop.get(sobj);
               } else {
                   return ((Composite)pobj).getProperty(prop);
               }
           }, prop::equal);
    }

    /**
     * Generic form of getProperty; you supply the function that converts the objects into the property
     * values to use.
     *
     * @param objs The objects to inspect
     */
    public static <ObjT, PropT> Object getProperty(Iterator<? extends ObjT> objs, Function<ObjT, Object> getter, BiPredicate<PropT, PropT> equals) {
        return getProperty(new MappedIterator(objs,getter), equals);
    }

    /**
     * Folds values into one result: NOT_SUPPORTED entries are skipped, the first supported value
     * becomes the candidate, and any NON_UNIFORM entry or any value unequal to the candidate ends
     * the scan with NON_UNIFORM. For example 3, NOT_SUPPORTED, 3 yields 3, while 3, 4 yields
     * NON_UNIFORM.
     */
    public static <PropT> Object getProperty(Iterator<? extends PropT> vals, BiPredicate<PropT, PropT> equals) {
        if (!vals.hasNext()) return NOT_SUPPORTED;

        // NOT_SUPPORTED doubles as "no candidate yet", so a null property value is a real
        // candidate and is passed to the equality test like any other value.
        Object val = NOT_SUPPORTED;

        while (vals.hasNext()) {
            Object val2 = (PropT)vals.next();

            if (val2 == NON_UNIFORM) {
                return NON_UNIFORM;
            } else if (val2 != NOT_SUPPORTED) {
                if (val == NOT_SUPPORTED) {
                    val = val2;
                } else if(!equals.test((PropT)val, (PropT)val2)){
                    return NON_UNIFORM; // different value found
                }
            }
        }
        return val;
    }

    public <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT value) {

        pauseUpdates();
        // Updates are paused so that setting many members, nested groups included, is handled as
        // one batch.
        setProperty(prop, value, d_members);
        resumeUpdates();
    }

    public static <ObjT, PropT> void setProp(IObjectProp<ObjT, PropT> prop, Property<PropT> value, Collection<? extends IPyroObject> objs) {
        assert value != null;
        // Non-uniform and not-supported values are ignored, so members are left unchanged.
        if (value.isUniform()) {
            setProperty(prop, value.get(), objs);
        }
    }

    public static <ObjT, PropT> void setProperty(IObjectProp<ObjT, PropT> prop, PropT value, Collection<? extends IPyroObject> objs) {
        for (IPyroObject member : objs) {
            // An object that matches the property type is set directly, even if it is also a
            // Composite; only non-matching Composites are recursed into.
            if (prop.getType().isInstance(member)) {
                prop.set((ObjT)member, value);
            } else if (member instanceof Composite) {
                ((Composite)member).setProperty(prop, value);
            }
        }
    }

    /**
     * Returns true if this contains the given object, false otherwise. Only checks the top-level.
     * @see containsDeep
     */
    public boolean contains(IPyroObject obj) {
        return d_members.contains(obj);
    }

    /**
     * Returns true if this deeply contains the given object, false otherwise (i.e. checks recursively)
     */
    public boolean containsDeep(IPyroObject obj) {
        if (d_members.contains(obj)) {
            return true;
        }

        for (Composite comp : getNodes()) {
            if (comp.containsDeep(obj)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Collection<IPyroObject> getMembers() {
        return d_members;
    }

    public Collection<Composite> getNodes() {
        return getMembers(Composite.class);
    }

    /**
     * Returns all the direct and indirect members of this <code>Composite</code> that are of
     * type <code>DataT</code>.
     */
    public Collection<DataT> flatten() {
        return flatten(d_type);
    }

    /**
     * Returns all the direct and indirect members of this <code>Composite</code> that are of
     * type <code>DataT</code> and match the filter pred.
     */
    public Collection<DataT> flatten(Predicate<? super DataT> filter) {
        return Hierarchy.flatten(d_members, d_type, filter);
    }

    /**
     * Returns all the direct and indirect members of this <code>Composite</code> that are of
     * type <code>Composite</code>.
     */
    public Collection<Composite> flattenNodes() {
        return flatten(Composite.class);
    }

    public Collection<? extends IPyroObject> getDeepMembers() {
        return flatten(IPyroObject.class);
    }

    public void clear() {
        pauseUpdates();
        // Members are copied before the set is cleared so their parent and domain can still be
        // reset afterwards.
        Collection<IPyroObject> members = new ArrayList<IPyroObject>(d_members);
        d_members.clear();
        removeChildren(members);

        resumeUpdates();
    }

    public boolean isEmpty() {
        return d_members.isEmpty();
    }

    public void prune() {
        prune(Predicates.alwaysTrue());
    }

    /**
     * Removes (recursively) all member <code>Composite</code>s matching the filter that are empty after processing.
     */
    public void prune(Predicate<Composite> filter) {
        pauseUpdates();
        // The shared empty list is swapped for a real list only when the first empty member is
        // found, since the shared list cannot be added to.
        Collection<Composite> toRemove = Collections.EMPTY_LIST;

        for (Composite member : getMembers(Composite.class, filter)) {
            // Children are pruned first, so a group that holds only empty groups becomes empty
            // itself and is removed in the same pass.
            member.prune(filter);

            if (member.isEmpty()) {
                if (toRemove.isEmpty()) {
                    toRemove = new ArrayList();
                }

                toRemove.add(member);
            }
        }

        // Removal happens after the loop so the member set is not changed while it is being
        // iterated.
        removeAll(toRemove);
        resumeUpdates();
    }

    public Collection<? extends IPyroObject> getChildren() {
        return d_members;
    }

    public boolean add(IPyroObject obj) {
        // A rejected object is still added; accept only leads to a message on the error stream.
        if (!accept(obj)) {
            System.err.println("Adding non-accepted object to group: "
                    + "[group=" + getName() + "], "
                    + "[object=" + Util.getName(obj) + "]");
        }

        // addChild runs even when the object was already a member, so its domain is set again and
        // another add event fires.
        boolean result = d_members.add(obj);
        addChild(obj);

        return result;
    }

    public boolean addAll(Collection<? extends IPyroObject> objs) {
        boolean result = true;

        // do one transaction for all
        pauseUpdates();
        for (IPyroObject obj : objs) {
            // The result is true only if every object was newly added; one duplicate makes it
            // false.
            result &= add(obj);
        }
        resumeUpdates();

        return result;
    }

    public boolean remove(IPyroObject obj) {
        boolean result = d_members.remove(obj);

        if (result) {
            removeChild(obj);
        }

        return result;
    }

    public boolean removeAll(Collection<? extends IPyroObject> objs) {
        // transactional: updates are paused while removing all objects
        boolean removed = false;

        pauseUpdates();
        for (IPyroObject obj : objs) {
            // The result is true if at least one object was removed.
            removed |= remove(obj);
        }
        resumeUpdates();

        return removed;
    }

    /*******************************************************************************
     * Protected Methods
     *******************************************************************************/

    protected <T extends IPyroObject> void addChild(T child) {
        // The child takes this group's domain and this group as parent; removal resets both to
        // null.
        child.setDomain(getDomain(), this);
        changedEvt(PyroMod.EVT_CHILDREN_ADDED);
    }

    protected <T extends IPyroObject> void addChildren(T... children) {
        addChildren(Arrays.asList(children));
    }

    protected <T extends IPyroObject> void addChildren(Collection<T> children) {
        pauseUpdates();
        for (T child : children) {
            child.setDomain(getDomain(), this);
        }
        changedEvt(PyroMod.EVT_CHILDREN_ADDED);
        resumeUpdates();
    }

    protected <T extends IPyroObject> void removeChild(T child) {
        child.setDomain(null, null);
        changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
    }

    protected <T extends IPyroObject> void removeChildren(T... children) {
        removeChildren(Arrays.asList(children));
    }

    protected <T extends IPyroObject> void removeChildren(Collection<T> children) {
        pauseUpdates();
        for (T child : children) {
            child.setDomain(null, null);
        }
        changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
        resumeUpdates();
    }

    /*******************************************************************************
     * Members
     *******************************************************************************/

    private Class<DataT> d_type;
    private Set<IPyroObject> d_members;
}
