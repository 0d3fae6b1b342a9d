// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): receives the hits of a ray pick on pickable objects.
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Collects ray intersections of pickable objects. Faces hand over their primitive and normal
 * lazily; props are the display properties of the face.
 */
public interface IIsectCollector {

	/** A hit on a face. */
	public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim,
			Supplier<Vector3d> getNormal, IPrimElements faceElements, IPrimProps props);

	/** A hit on a vertex or an edge (of a face, a curve or a point). */
	public void addNonFace(Object obj, Point3d p, GeomType type, int primIx,
			IPrimElements primElements);

	/** A hit on unbounded geometry, such as an infinite line or plane. */
	public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);

	/** Throws if picking was cancelled. */
	public void validate() throws CancellationException;
}
