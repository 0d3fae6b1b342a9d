// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): one pick or snap hit.
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Immutable record of a single hit. The point is copied. The primitive and normal are given
 * lazily and may be null when not known.
 */
public class IsectInfo {

	public final GeomType searchType;
	public final Object obj;
	public final Point3d isectPoint;
	public final Supplier<? extends IPrimitive> getPrim;
	public final Supplier<Vector3d> getNormal;
	public final IPrimElements elements;
	public final IPrimProps props;
	public final RayPointProx prox;

	/** A hit with no primitive, lying on the ray. */
	public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint) {
		this(searchType, obj, isectPoint, null, null, IPrimElements.NONE, null, new RayPointProx(0, 0));
	}

	public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint,
			Supplier<? extends IPrimitive> getPrim, Supplier<Vector3d> getNormal,
			IPrimElements elements, IPrimProps props, RayPointProx prox) {
		this.searchType = searchType;
		this.obj = obj;
		this.isectPoint = new Point3d(isectPoint);
		this.getPrim = getPrim;
		this.getNormal = getNormal;
		this.elements = elements;
		this.props = props;
		this.prox = prox;
	}

	@Override
	public String toString() {
		return "Intersection: " + obj + " @ " + isectPoint;
	}
}
