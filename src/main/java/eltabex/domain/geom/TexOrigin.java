/*
 * Holds a texture origin as a point plus a flag saying whether the point is measured from an
 * object's bounding-box minimum corner or from the world origin. Local origins turn into world
 * coordinates by adding that corner, which is read from the geometry on each call. World origins
 * keep their point unchanged.
 */
package eltabex.domain.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class TexOrigin implements Serializable {
	static final long serialVersionUID = 1;
	
	public static final UnitPoint3D DEF_LOC = Geometry.UP3D_ZERO;
	/**
	 * Shared instances at the zero point, one for each mode.
	 */
	public static final TexOrigin DEF_WORLD = new TexOrigin(DEF_LOC, false);
	public static final TexOrigin DEF_LOCAL = new TexOrigin(DEF_LOC, true);

	private final UnitPoint3D d_loc;
	private final boolean d_relativeToObj;	//true = relative to obj (local), false = absolute to world
	
	public TexOrigin(UnitPoint3D loc, boolean relToObj) {
		d_loc = loc;
		d_relativeToObj = relToObj;
	}
	
	public static TexOrigin defaultWorld() {
		return DEF_WORLD;
	}
	public static TexOrigin defaultLocal() {
		return DEF_LOCAL;
	}

	public static TexOrigin getAbsolute(Point3d loc) {
		// A zero point reuses the shared world instance. Any other point is wrapped in Geometry.LU
		// units.
		if (loc.x == 0d && loc.y == 0 && loc.z == 0) {
			return DEF_WORLD;
		} else {
			return new TexOrigin(new UnitPoint3D(loc, Geometry.LU), false);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TexOrigin)) {
			return false;
		}
		TexOrigin to = (TexOrigin)obj;
		// A local origin and a world origin at the same point are never equal.
		return d_relativeToObj == to.d_relativeToObj && d_loc.equals(to.d_loc);
	}
	
	@Override
	public int hashCode() {
		return theUtil.hashCode(d_relativeToObj) + d_loc.hashCode();
	}
	
	public TexOrigin toWorld(IPyroGeomSrc obj) {
		// A local origin is resolved against obj's current bounds, so the result changes if the
		// object moves.
		if (!d_relativeToObj) return this;
		return new TexOrigin(getWorld(obj), false);
	}
	
	public UnitPoint3D getLocal() {
		return d_loc;
	}
	
	public UnitPoint3D getWorld(IPyroGeomSrc obj) {
		return getWorld(obj.getGeom());
	}
	
	public UnitPoint3D getWorld(IGeomNode obj) {
		if (d_relativeToObj) {
			// offset the local location by the object's bounding box minimum corner
			AABox bounds = new AABox();
			obj.getBoundingBox(bounds);
			// For example, local (1,0,0) on a box with minimum (2,3,4) gives (3,3,4).
			return d_loc.add(new UnitPoint3D(bounds.getMin(), Geometry.LU));
		} else {
			return d_loc;
		}
	}
	
	public boolean isRelativeToObj() {
		return d_relativeToObj;
	}
}
