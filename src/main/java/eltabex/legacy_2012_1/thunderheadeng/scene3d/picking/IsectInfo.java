/*
 * Holds one intersection result: the hit object, the geometry type searched for, the hit point, an
 * optional primitive and proximity data, in the form given to IIsectFilter.acceptIntersection.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPrimitive;

public class IsectInfo {
	
	public final IPrimitive prim; // optional
	public final GeomType   searchType;
	public final Object     obj;
	public final Point3d    isectPoint; // a copy is taken

	public final RayPointProx prox;
	
	public IsectInfo( 
			GeomType searchType,
            Object obj, 
            Point3d isectPoint, // clone is taken
            IPrimitive prim,
            RayPointProx prox ) 
	{
		this.prim = prim;
		this.searchType = searchType;
		this.obj = obj;
		// Copying the point keeps later changes to the caller's point from altering this record.
		this.isectPoint = new Point3d( isectPoint ); // a clone is taken
		this.prox = prox;
	}
	
	@Override
	public String toString() {
		return "Intersection: " + obj + " @ " + isectPoint;
	}
}
