// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): prunes pick tests and pick results.
package thunderheadeng.scene3d.picking;

/**
 * Filter object that prunes intersection tests prior to their intersection checks having
 * executed.
 * @see IPickable
 */
public interface IIsectFilter {

	/** Return true to accept the pick object type for testing, false otherwise. */
	public boolean acceptPickObjType(@SuppressWarnings("rawtypes") Class type);

	/** Return true to accept the pick object for testing, false otherwise. */
	public boolean acceptPickObject(Object obj);

	/** For a given type of geometry, indicate if intersection information should be evaluated. */
	public boolean acceptGeomType(Object filterSource, GeomType type);

	/** Return true if the intersection is acceptable for returning, false otherwise. */
	public boolean acceptIntersection(IsectInfo info);
}
