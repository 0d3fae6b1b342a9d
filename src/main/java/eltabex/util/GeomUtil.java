/*
 * Static helpers that summarize a collection of geometry sources: the degrees of freedom of their
 * geometries taken as a group, one combined axis-aligned bounding box, and the centre of that box.
 * The unit-bearing results are tagged with Geometry.LU. getUnitBounds and getCenter both build on
 * getBounds, so a change to how the box is accumulated affects all three.
 */
package eltabex.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitPoint3D;

public class GeomUtil {
	
	//---------------------------------------------------------------------------
	public static IDOF getDOF(Collection<? extends IMutableGeomSrc> geoms) {
		// A LinkedHashSet drops repeated DOF objects but keeps first-seen order before they are
		// grouped.
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (var src : geoms)
			dofs.add(src.getGeom().getDOF());
		return IDOF.group(dofs);
	}
	
	//---------------------------------------------------------------------------
	public static AABox getBounds(Collection<? extends IPyroGeomSrc> objects) {
		// Each geometry grows this one box in place through getBoundingBox, so an empty collection
		// returns the freshly constructed box untouched.
		AABox bb = new AABox();
		
		for (var geom : objects)
			geom.getGeom().getBoundingBox(bb);
		
		return bb;
	}
	public static UnitAABox getUnitBounds(Collection<? extends IPyroGeomSrc> objects) {
		var bb = getBounds(objects);
		return new UnitAABox(bb, Geometry.LU);
	}
	
	//---------------------------------------------------------------------------
	public static UnitPoint3D getCenter(Collection<? extends IPyroGeomSrc> objects) {
		Unit lu = Geometry.LU;
		var bb = getBounds(objects);
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();
		// The midpoint (min + max) / 2 is built in place on the point returned by getMin, e.g. min
		// (0,0,0) and max (4,2,6) give (2,1,3).
		min.add(max);
		min.scale(.5);
		return new UnitPoint3D(min, lu);
	}
	
	//---------------------------------------------------------------------------
	public static boolean isAligned(IDOF dof) {
		return IDOF.isAligned(dof);
	}
	
}
