// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): filter accepting given pick object classes and geometry types.
package thunderheadeng.scene3d.picking;

import java.util.function.Predicate;

public class DefaultFilter implements IIsectFilter {

	/** An entry of Object.class accepts every pick object type. */
	@SuppressWarnings("rawtypes")
	public final Class[] d_acceptPickTypes;
	/** Accepted geometry types; null accepts all. */
	public final Predicate<GeomType> d_acceptGeomTypes;

	public DefaultFilter() { this(new Class[] { Object.class }, (Predicate<GeomType>) null); }
	@SuppressWarnings("rawtypes")
	public DefaultFilter(Class... pickTypes) { this(pickTypes, (Predicate<GeomType>) null); }
	public DefaultFilter(GeomType... geomTypes) { this(new Class[] { Object.class }, geomTypes); }
	@SuppressWarnings("rawtypes")
	public DefaultFilter(Class pickType, GeomType geomType) { this(new Class[] { pickType }, new GeomType[] { geomType }); }
	@SuppressWarnings("rawtypes")
	public DefaultFilter(Class pickType, Predicate<GeomType> geomTypes) { this(new Class[] { pickType }, geomTypes); }
	@SuppressWarnings("rawtypes")
	public DefaultFilter(Class[] pickTypes, GeomType[] geomTypes) { this(pickTypes, toPredicate(geomTypes)); }

	@SuppressWarnings("rawtypes")
	public DefaultFilter(Class[] pickTypes, Predicate<GeomType> geomTypes) {
		this.d_acceptPickTypes = pickTypes;
		this.d_acceptGeomTypes = geomTypes;
	}

	private static Predicate<GeomType> toPredicate(GeomType[] geomTypes) {
		// A null array accepts every geometry type, while an empty array accepts none.
		if (geomTypes == null)
			return null;
		return type -> {
			for (GeomType acceptType : geomTypes) {
				if (acceptType == type)
					return true;
			}
			return false;
		};
	}

	@Override
	public boolean acceptGeomType(Object source, GeomType type) {
		return d_acceptGeomTypes == null || d_acceptGeomTypes.test(type);
	}

	@Override
	public boolean acceptIntersection(IsectInfo info) {
		return true;
	}

	@Override
	public boolean acceptPickObject(Object obj) {
		return acceptPickObjType(obj.getClass());
	}

	@Override
	public boolean acceptPickObjType(@SuppressWarnings("rawtypes") Class type) {
		for (Class<?> clazz : d_acceptPickTypes) {
			// Subclasses of an accepted type are accepted as well.
			if (clazz.isAssignableFrom(type))
				return true;
		}
		return false;
	}
}
