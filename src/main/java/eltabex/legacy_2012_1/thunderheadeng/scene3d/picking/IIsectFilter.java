package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

/**
 * Filter object that prunes intersection tests prior to their 
 * intersection checks having executed.
 * @see IPickable
 */
public interface IIsectFilter {
	
	/**
	 * Return true to accept the pick object type for testing, false otherwise.
	 */
	public boolean acceptPickObjType( @SuppressWarnings("rawtypes") Class type );
	
	
	/**
	 * Return true to accept the pick object for testing, false otherwise.
	 */
	public boolean acceptPickObject( Object obj );
	
	
	/**
	 * For a given type of geometry, indicate if intersection
	 * infomation should be evaluated.
	 */
	public boolean acceptGeomType( Object filterSource, GeomType type );
	
	
	
	/**
	 * Return true if the intersection is acceptable for returning,
	 * return false otherwise.
	 */
	public boolean acceptIntersection( IsectInfo info );
	
	
	
}
