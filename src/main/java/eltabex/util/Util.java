/*
 * Assorted static helpers for the model: filtering collections in place, building a
 * background-image transform from DXF bounds, finding objects and category roots within a PyroMod,
 * validating names against the model's name registries, sorting, and comparing maps and sets.
 * Category names, display names and delete permission all come from the entry point that
 * TVEntryPoints.ep returns for the object. getUnitSystemSafe reads the unit system from the
 * running application only when that application is an EltaBex.
 */
package eltabex.util;

import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.Application;
import thunderheadeng.image.Image;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class Util {
	
	//---------------------------------------------------------------------------
	public static <T> boolean keepIf(Collection<T> objs, Predicate<? super T> filter) {
		
		// The shared always-true and always-false predicates are recognized by identity so the
		// scan is skipped: always-true keeps everything and reports no change, and always-false
		// clears the collection and reports whether it held anything.
		if (filter == Predicates.alwaysTrue())
			return false;
		else if (filter == Predicates.alwaysFalse()) {
			var empty = objs.isEmpty();
			objs.clear();
			return !empty;
		}
		
		boolean removed = false;
		// Removal goes through the iterator, so objs must support Iterator.remove, and the result
		// is true if at least one element was dropped.
		for (Iterator<T> it = objs.iterator(); it.hasNext(); ) {
			if (!filter.test(it.next())) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}
	public static <T> boolean keepIfNullOr(Collection<T> objs, Class<?> type) {
		return keepIfNullOr(objs, o -> type.isInstance(o));
	}
	public static <T> boolean keepIfNullOr(Collection<T> objs, Predicate<? super T> filter) {
		// Null elements are always kept, and the others must pass filter.
		return keepIf(objs, o -> o == null || filter.test(o));
	}
	public static boolean keepOnlyNull(Collection<?> objs) {
		return keepIf(objs, o -> o == null);
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static BGImageXform createDxfImageTransform
		(Image img, Rectangle2D bounds, Unit boundsUnit, UnitDouble z) {
		int iwidth = img.getWidth();
		int iheight = img.getHeight();
		// A zero image width or height falls back to the bounds size cut to an int, e.g. bounds
		// 12.7 wide give 12.
		if (iwidth == 0)
			iwidth = (int)bounds.getWidth();
		if (iheight == 0)
			iheight = (int)bounds.getHeight();

		// The origin is where the bounds' zero falls in image pixels, e.g. minX -5, width 20 and
		// an image 400 wide give x = 5 / 20 * 400 = 100.
		Point2d originImg = new Point2d(
			-bounds.getMinX() / bounds.getWidth()  * iwidth,
			-bounds.getMinY() / bounds.getHeight() * iheight);
		// z and the bounds width are both converted to metres before being handed to the
		// transform.
		return new BGImageXform(originImg, new Point3d(0, 0, z.getValue(SI.METER)),
			new Point2d(0, 0), new Point2d(iwidth, 0), UnitDouble.convert(bounds.getWidth(), boundsUnit, SI.METER), 0.);
	}
	
	//---------------------------------------------------------------------------
	public static void assignFinalField(Object obj, String strField, Object val)
			throws SecurityException, NoSuchFieldException,
				IllegalArgumentException, IllegalAccessException {
		// getField finds only public fields, inherited ones included, and access checks are lifted
		// just for the set and then switched back on.
		Field f = obj.getClass().getField(strField);
		f.setAccessible(true);
		f.set(obj, val);
		f.setAccessible(false);
	}
	
	//---------------------------------------------------------------------------
	/**
	 * Gets all objects of the specified type within the PyroMod that pass the filter.
	 * @param type
	 * @param includeImplicitObjs
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends IPyroObject> Collection<? extends T> getAllObjects
		(PyroMod domain, Class<T> type, Predicate<T> filter, boolean includeImplicitObjs) {
		// Objects come from flattening the first category root whose type accepts this type, and
		// without such a root an immutable empty list is returned.
		Composite root = getCategoryRoot(domain, type);
		
		if (root == null)
			return Collections.EMPTY_LIST;
		
		return root.flatten(type, filter);
	}
	
	//---------------------------------------------------------------------------
	public static Composite getCategoryRoot(PyroMod domain, Class<? extends IPyroObject> type) {
		// Top-level members are scanned in order, and the first Composite whose element type is
		// type or a supertype of it wins.
		for (IPyroObject obj : domain.getMembers())
			if (obj instanceof Composite && ((Composite)obj).getType().isAssignableFrom(type))
				return (Composite)obj;
		return null;
	}
	
	//---------------------------------------------------------------------------
	public static String getCatName(IPyroObject obj) {
		return TVEntryPoints.ep(obj).getCategoryName();
	}
	
	public static String getName(IPyroObject obj) {
		TVEntryPoint ep = TVEntryPoints.ep(obj);
		return ep.getName(obj);
	}
	
	//---------------------------------------------------------------------------
	public static boolean canDelete(PyroMod md, Object o) {
		
		// Only an object with a parent can be deleted, and the parent's entry point decides;
		// anything else gives false.
		if (o instanceof IPyroObject) {
			IPyroObject parent = ((IPyroObject)o).getParent();
			if (parent != null)
				return TVEntryPoints.ep(parent).canDelete(md, parent, o);
		}
		return false;
	}
	
	//---------------------------------------------------------------------------
	public static String validateName(PyroMod md, INamed obj, String name)
			throws Exception {
		
		// The name is trimmed first, so surrounding whitespace never counts, and the trimmed form
		// is what gets returned.
		name = name.trim();
		if (name.isEmpty())
			throw new Exception(Intl.intl("Empty names are not allowed."));
		
		// Keeping the object's current name is always accepted, because otherwise it would clash
		// with its own registered name.
		if (obj.getName().equals(name))
			return name;

		// Check if the object is keyed by name
		TVEntryPoint ep = TVEntryPoints.ep(obj);
		Object catRoot = ep.getCategoryRoot(md, obj);
		// Uniqueness is enforced only when the category root is a Composite and the name registry
		// for the object disallows duplicates.
		if (catRoot instanceof Composite && isKeyedByName(md, catRoot, obj)) {
			if (md.getNames(obj).isRegistered(name)) {
				String msg = String.format(Intl.intl("The name, \"%s,\" is already in use."), name);
				throw new Exception(msg);
			}
		}
		
		return name;
	}

	public static boolean isKeyedByName(PyroMod md, Object o) {
		return !md.getNames(o).getAllowsDuplicates();
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static boolean isKeyedByName(PyroMod md, Object catRoot, Object o) {
		return (!md.getNames(o).getAllowsDuplicates());
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static Set<String> getNames(Collection<?> objs) {
		Set<String> names = new HashSet<>();
		// Only INamed elements contribute, and repeated names collapse into one entry.
		for (INamed nobj : theUtil.filter(objs, INamed.class))
			names.add(nobj.getName());
		return names;
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static <T extends IPyroObject> List<T> sort(Composite<? extends T> group) {
		return sort(group.flatten());
	}
	public static <T extends IPyroObject> List<T> sort(Collection<? extends T> objs) {
		ArrayList<T> members = new ArrayList<>(objs);
		// Sorting works on a copy, so the passed collection keeps its order, and NamedSorter
		// decides the new one.
		Collections.sort(members, new NamedSorter());
		return members;
	}
	public static <T> List<T> sort(Collection<? extends T> objs, Comparator<T> sorter) {
		ArrayList<T> members = new ArrayList<>(objs);
		Collections.sort(members, sorter);
		return members;
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static <T> int indexOf(Collection<? extends T> objs, T obj) {
		// The position is found by reference in iteration order, and -1 means absent.
		int ix = 0;
		for (T o : objs) {
			if (o == obj)
				return ix;
			ix++;
		}
		return -1;
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static boolean identityMapsEqual(Map<?, ?> map1, Map<?, ?> map2) {
		
		// Keys are matched with equals and values with theUtil.equal, by scanning all of map2 for
		// each entry of map1.
		if (map1.size() != map2.size())
			return false;
		
		for (var entry1 : map1.entrySet()) {
			
			Object key2 = null;
			Object val2 = null;
			for (var entry2 : map2.entrySet()) {
				if (entry1.getKey().equals(entry2.getKey())) {
					key2 = entry2.getKey();
					val2 = entry2.getValue();
					break;
				}
			}
			
			// key2 stays null when no key of map2 equals this key, and that makes the maps
			// unequal.
			if (key2 == null)
				return false;
			
			if (!theUtil.equal(entry1.getValue(), val2))
				return false;
		}
		
		return true;
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static boolean identitySetsEqual(Set<?> map1, Set<?> map2) {
		
		// With equal sizes, each element of the first set needs some element of the second that
		// theUtil.equal accepts, which makes this a quadratic scan.
		if (map1.size() != map2.size())
			return false;
		
		for (var val1 : map1) {
			
			boolean found = false;
			for (var val2 : map2)
				if (theUtil.equal(val1, val2)) {
					found = true;
					break;
				}
			
			if (!found)
				return false;
		}
		
		return true;
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static boolean isExclusive(Collection<?> coll, Class<?>...types) {
		// One type uses a plain type filter, several use a TypeFilter over all of them, and the
		// filtered view then answers isExclusive.
		if (types.length == 1)
			return theUtil.filter(coll, types[0]).isExclusive();
		else return theUtil.filter(coll, new TypeFilter(types)).isExclusive();
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static boolean containsAny(Collection<?> coll, Object...objs) {
		for (var o : objs)
			if (coll.contains(o))
				return true;
		return false;
	}
	
	//	--------------------------------------------------------------------------------------------------
	public static <K,V> boolean isObjMapEqual(Map<? extends K,? extends V> map1, Map<? extends K,? extends V> map2) {
		
		// Two null maps count as equal, and exactly one null does not.
		if (map1 == null && map2 == null)
			return true;
		if (map1 == null || map2 == null)
			return false;
		
		if (map1.size() != map2.size())
			return false;
		
		// Marks the keys of map2 already matched
		BitSet foundBits = new BitSet(map2.size());
		
		// For each key of map1, the first not-yet-matched equal key in map2 must also carry an
		// equal value, and an equal key with a different value fails at once. Bit indexes follow
		// map2's key iteration order, so map2 must not change during the comparison.
		for (K k1 : map1.keySet()) {
			
			boolean found = false;
			int ix = 0;
			for (K k2 : map2.keySet()) {
				if (foundBits.get(ix)) {
					ix++;
					continue;
				}
				if (k1.equals(k2)) {
					if (theUtil.equal(map1.get(k1), map2.get(k2))) {
						found = true;
						foundBits.set(ix);
						break;
					} else return false;
				}
				ix++;
			}
			
			if (!found)
				return false;
			
		}
		
		return true;
	}
	
	//	--------------------------------------------------------------------------------------------------
	@Nullable
	public static UnitSystem getUnitSystemSafe() {
		Application app = Application.getApp();
		// Returns null outside EltaBex, e.g. when another Application is running.
		if (!(app instanceof EltaBex))
			return null;
		return ((EltaBex)app).getUnitSystem();
	}
	
}
