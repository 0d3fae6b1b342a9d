package eltabex.legacy_2012_1.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IDOF;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class GeomUtil {

	/**
	 * Groups the degrees of freedom of the geometry of the specified objects.
	 */
	public static IDOF getDOF(Collection<? extends IPyroGeomSrc> geoms) {
		// A set, so objects that share one DOF instance contribute it once before grouping.
		Set<IDOF> dofs = new HashSet<IDOF>();
		for (IPyroGeomSrc src : geoms)
			dofs.add(src.getGeom().getDOF());
		return eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.groupDOFs(dofs);
	}
	
	/** 
	 * The bounds of the specified objects.
	 */
	public static AABox getBounds(Collection<? extends IPyroGeomSrc> objects) {
		AABox bb = new AABox();
		// Each object's box is merged into the same accumulator; with no objects the box stays as
		// the no-argument constructor leaves it.
		for (IPyroGeomSrc geom : objects)
			geom.getGeom().getBoundingBox(bb);
		return bb;
	}

	/** 
	 * The bounds of the specified objects in the length units of the current geometry unit, 
	 * <code>Geometry.LU</code>.
	 */
	public static UnitAABox getUnitBounds(Collection<? extends IPyroGeomSrc> objects) {
		AABox bb = getBounds(objects);
		return new UnitAABox(bb, Geometry.LU);
	}

	/** 
	 * The center of the bounding box of the specified objects in the length units of the current geometry unit, 
	 * <code>Geometry.LU</code>.
	 */
	public static UnitPoint3D getCenter(Collection<? extends IPyroGeomSrc> objects) {
		// The unit is read before the bounds are computed, so the point is labelled with the unit
		// current at entry.
		Unit lu = Geometry.LU;
		AABox bb = getBounds(objects);
		Point3d min = bb.getMin();
		Point3d max = bb.getMax();
		// The midpoint is built in place on the min point: min (0,0,0) and max (4,2,6) give
		// (2,1,3).
		min.add(max);
		min.scale(0.5);
		return new UnitPoint3D(min, lu);
	}
	
	/** 
	 * Returns <code><b>true</b></code> if the specified degree of freedom is <code>IDOF.ALIGNED</code>, or
	 * any subcomponent of a composite degree of freedom is aligned.
	 */
	public static boolean isAligned(IDOF dof) {
		if (dof == IDOF.ALIGNED)
			return true;
		else if (dof instanceof IDOF.CompositeDOF) {
			IDOF.CompositeDOF group = (IDOF.CompositeDOF) dof;
			// Recurses through nested composites; the first aligned child ends the search.
			for (IDOF dofChild : group.dofs)
				if (GeomUtil.isAligned(dofChild))
					return true;
		}
		return false;
	}
  }
