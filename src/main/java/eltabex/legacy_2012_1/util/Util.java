/*
 * Static helpers for the model layer: they filter collections by type through FilteredCollection
 * and FilteredSet views, find and flatten category roots of a PyroMod, check names and deletion
 * through TVEntryPoints, sort copies of collections, and compare maps and sets entry by entry.
 * Util has no fields, so each method works only on its arguments and the objects they reach. The
 * filter overloads check at run time whether the input is a Set. A caller that passes a Set
 * through a Collection-typed reference still gets a set view back.
 */
package eltabex.legacy_2012_1.util;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredSet;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;
import eltabex.legacy_2012_1.thunderheadeng.util.TypeFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.treeview.TVEntryPoint;
import eltabex.legacy_2012_1.treeview.TVEntryPoints;

public class Util {

    /**
     * The null check comes before the type test, so null elements are kept. Removal goes through
     * the iterator, so the collection's iterator must support remove.
     */
    public static void removeAllNotOfType(Collection<?> objs, Class<?> type) {
        for (Iterator<?> it = objs.iterator(); it.hasNext();) {
            Object next = it.next();
            if ((next != null) && !type.isInstance(next))
                it.remove();
        }
    }

    /** Removes all non-null elements from the collection. */
    public static void removeNonNull(Collection<?> objs) {
        // Once the loop ends, only null entries remain. The collection's iterator must support
        // remove.
        for (Iterator<?> it = objs.iterator(); it.hasNext();) {
            if (it.next() != null)
                it.remove();
        }
    }

    /**
     * A zero image width or height falls back to the bounds size, truncated to int. The origin
     * maps the negated bounds minimum into image pixels. For example, minX -5, width 10 and iwidth
     * 200 give an origin x of 5/10*200 = 100. The z value and the bounds width are both converted
     * to metres.
     */
    public static BGImageXform createDxfImageTransform(Image img, Rectangle2D bounds, Unit boundsUnit, UnitDouble z) { 
        int iwidth = img.getWidth(), iheight = img.getHeight();
        if (iwidth == 0)
            iwidth = (int) bounds.getWidth();
        if (iheight == 0)
            iheight = (int) bounds.getHeight();
        Point2d originImg = new Point2d(-bounds.getMinX() / bounds.getWidth() * iwidth,
                                        -bounds.getMinY() / bounds.getHeight() * iheight);
        return new BGImageXform(originImg, new Point3d(0, 0, z.getValue(SI.METER)), 
                                           new Point2d(0, 0),           new Point2d(iwidth, 0), 
                                        UnitDouble.convert(bounds.getWidth(), boundsUnit, SI.METER), 0);
    }

    /**
     * getField finds only public fields, inherited ones included. Accessibility is switched off
     * again after the set, but only when set does not throw.
     */
    public static void assignFinalField(Object obj, String fieldName, Object val) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field field = obj.getClass().getField(fieldName);
        field.setAccessible(true);
        field.set(obj, val);
        field.setAccessible(false);
    }

    /**
     * A Set input is sent to the Set overload, so the returned collection is a set view.
     */
    public static <T> Collection<T> filter(Collection<?> coll, Class<T> type) {
        if (coll instanceof Set)
            return (Collection<T>) filter((Set<?>) coll, type);
        else
            return new FilteredCollection(coll, type);
    }

    public static <T> Set<T> filter(Set<?> set, Class<T> type) {
        return new FilteredSet(set, type);
    }

    public static <T> Collection<T> filter(Collection<?> coll, Class<T> type, IObjectFilter<T> filter) {
        if (coll instanceof Set)
            return (Collection<T>) filter((Set<?>) coll, type, filter);
        else
            return new FilteredCollection(coll, type, filter);
    }

    public static <T> Set<T> filter(Set<?> set, Class<T> type, IObjectFilter<T> filter) {
        return new FilteredSet(set, type, filter);
    }

    /**
     * With no matching category root, an empty list is returned. For ExSpec types, implicit
     * mixture-fraction specs that pass the same type and filter are appended to a new list, so the
     * flattened result itself is not added to.
     */
    public static <T extends IPyroObject> Collection<? extends T> getAllObjects(PyroMod domain, Class<T> type, IObjectFilter<T> filter, boolean includeImplicitObjs) {
        Composite root = getCategoryRoot(domain, type);
        if (root == null) return Collections.EMPTY_LIST;
        Collection<T> objs = root.flatten(type, filter);

        if (includeImplicitObjs && (ExSpec.class.isAssignableFrom(type))) {
            Collection<T> mixFracSpecs = Util.filter(Arrays.asList(ExSpecList.MIXFRAC_EXSPECS), type, filter);
            if (!mixFracSpecs.isEmpty()) {
                List<T> iobjs = new ArrayList();
                iobjs.addAll(objs);
                iobjs.addAll(mixFracSpecs);
                objs = iobjs;
            }
        }
        return objs;
    }

    /**
     * The first Composite member whose declared type is the requested type or a supertype wins.
     * With several matches, the order of getMembers decides.
     */
    public static Composite getCategoryRoot(PyroMod domain, Class<? extends IPyroObject> type) {
        for (IPyroObject obj : domain.getMembers()) {
            if ((obj instanceof Composite) && ((Composite) obj).getType().isAssignableFrom(type)) {
                return (Composite) obj;
            }
        }
        return null;
    }

    public static String getCatName(IPyroObject obj) {
        return TVEntryPoints.ep(obj).getCategoryName();
    }

    public static String getName(IPyroObject obj) {
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        return ep.getName(obj);
    }

    public static boolean canDelete(PyroMod md, Object o) {
        if (o instanceof IPyroObject) {
            IPyroObject parent = ((IPyroObject) o).getParent();
            if (parent != null) {
                return TVEntryPoints.ep(parent).canDelete(md, parent, o);
            }
        }
        return false;
    }

    /**
     * The name is trimmed first, so "  Fire " is checked as "Fire". An unchanged name returns
     * before the uniqueness lookup, so keeping an object's own name never collides with itself.
     * Uniqueness is checked only when the category root is a Composite that keys members by name.
     */
    public static String validateName(PyroMod md, INamed obj, String name) throws Exception {
        name = name.trim();
        if (name.isEmpty()) throw new Exception(Intl.intl("Empty names are not allowed."));
        if (obj.getName().equals(name)) 
            return name; //name remains the same

        //check name uniqueness
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        Object catRoot = ep.getCategoryRoot(md, obj);
        if ((catRoot instanceof Composite) && isKeyedByName(md, catRoot, obj)) { //need to check name uniqueness 
            Object existing = ((Composite) catRoot).get(name);
            if (existing != null) {
                String msg = String.format(Intl.intl("The name, \"%s,\" is already in use."), name);
                throw new Exception(msg);
            }
        }
        return name;
    }

    /**
     * Composite objects are never treated as keyed by name. This variant looks up the category
     * root itself.
     */
    public static boolean isKeyedByName(PyroMod md, Object o) {
        if (o instanceof Composite)
            return false;
        Object catRoot = TVEntryPoints.ep(o).getCategoryRoot(md, o);
        return (catRoot != null) && TVEntryPoints.ep(catRoot).keysMembersByName(md, catRoot);
    }

    /**
     * Same rule as the two-argument form, but it takes a category root the caller already has,
     * which avoids a second lookup.
     */
    public static boolean isKeyedByName(PyroMod md, Object catRoot, Object o) {
        if (o instanceof Composite)
            return false;
        return (catRoot != null) && TVEntryPoints.ep(catRoot).keysMembersByName(md, catRoot);
    }

    /** Sorts the members of group, from lowest to highest, using their names. The returned list is a copy;
     * modifying this list will not change the data model. */
    public static <T extends IPyroObject> List<T> sort(Composite<? extends T> group) {
        return sort(group.flatten());
    }

    /**
     * The input is copied before sorting with NamedSorter, so the caller's collection keeps its
     * order.
     */
    public static <T extends IPyroObject> List<T> sort(Collection<? extends T> objs) {
        ArrayList<T> members = new ArrayList(objs);
        Collections.sort(members, new NamedSorter());
        return members;
    }

    public static <T> List<T> sort(Collection<? extends T> objs, Comparator<T> sorter) {
        ArrayList<T> members = new ArrayList(objs);
        Collections.sort(members, sorter);
        return members;
    }

    /**
     * Matches by identity (==), not equals, and counts positions in iteration order. It returns -1
     * when the object is absent.
     */
    public static <T> int indexOf(Collection<? extends T> objs, T obj) {
        int ix = 0;
        for (T o : objs) {
            if (o == obj) return ix;
            ix++;
        }
        return -1;
    }

    /**
     * When the lengths already agree, the same array is returned. Otherwise a single value is
     * expected and spread across every primitive. For example, one value and six faces give six
     * slots that all hold the same reference.
     */
    public static <T> T[] matchPrimCount(IGeom geom, int primTypes, T[] vals, Class<T> type) {
        final int numFaces = geom.getNumPrims(primTypes);
        if (vals.length == numFaces)
            return vals;
        assert vals.length == 1;
        T[] newVals = (T[]) Array.newInstance(type, numFaces);

        for (int i = 0; i < numFaces; i++)
            newVals[i] = vals[0];
        return newVals;
    }

    /**
     * Sizes are compared first. Then each key of map1 is searched linearly in map2 with equals,
     * and the values are compared with theUtil.equal. If no equal key is found, the result is
     * false.
     */
    public static boolean identityMapsEqual(Map<?,?> map1, Map<?,?> map2) {
        if (map1.size() != map2.size()) return false;

        for (Map.Entry<?,?> entry1 : map1.entrySet()) {
            Object key2 = null, val2 = null;
            for (Map.Entry<?,?> entry2 : map2.entrySet()) {
                if (entry1.getKey().equals(entry2.getKey())) {
                    key2 = entry2.getKey();
                    val2 = entry2.getValue();
                    break;
                }
            }
            if (key2 == null) return false;

            if (!theUtil.equal(entry1.getValue(), val2))
                return false;
        }
        return true;
    }

    /**
     * After the size check, each element of set1 is searched linearly in set2 with theUtil.equal,
     * so the cost grows with the product of the sizes.
     */
    public static boolean identitySetsEqual(Set<?> set1, Set<?> set2) {
        if (set1.size() != set2.size()) return false;

        for (Object val1 : set1) {
            boolean found = false;
            for (Object val2 : set2) {
                if (theUtil.equal(val1, val2)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /** Returns true if all of the objs in <code>coll</code> match one of the specified 
     * <code>types</code>.
     */
    public static boolean isExclusive(Collection<?> coll, Class<?> ... types) {
        //all objs in coll must match one of types exclusively
        if (types.length == 1) {
            // A single type is passed to FilteredCollection directly. Several types are matched
            // through a TypeFilter over Object.class.
            return new FilteredCollection(coll, types[0]).isExclusive();
        } else
            return new FilteredCollection(coll, Object.class, new TypeFilter(types)).isExclusive();
    }

    /** Returns true if all of the objs in <code>coll</code> match the type <code>type</code>
     * except for those filtered by the filter <code>filter</code>. 
     */
    public static boolean isExclusive(Collection<?> coll, Class<?> type, IObjectFilter<?> filter) {
            return new FilteredCollection(coll, type, filter).isExclusive();
    }


    /**
     * Returns a filtered view of objs limited to type, in which members of toExclude are filtered
     * out. Membership uses the toExclude set's own contains.
     */
    public static <T> Collection<T> filterExcluded(Collection<T> objs, Class<T> type, Set<?> toExclude) {
        ExcludeFilter filter = new ExcludeFilter(toExclude);
        return Util.filter(objs, type, filter);
    }

    /**
     * shouldFilter is true for any object that toExclude contains. The Object-argument constructor
     * first converts its argument with Sets.fromArrayHS.
     */
    public static class ExcludeFilter<T> implements IObjectFilter<T> {
        public final Set<?> toExclude;

        public ExcludeFilter(Object toExclude) {
            this(Sets.fromArrayHS(toExclude));
        }

        public ExcludeFilter(Set<?> toExclude) {
            this.toExclude = toExclude;
        }

        public boolean shouldFilter(T o) {
            return toExclude.contains(o);
        }
    }
}
