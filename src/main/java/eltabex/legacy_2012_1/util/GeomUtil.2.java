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
   * Collects each distinct DOF once before grouping; an empty collection passes an empty set.
   */
  public static IDOF getDOF(Collection<? extends IPyroGeomSrc> geoms) {
    Set<IDOF> dofs = new HashSet<>();
    for (IPyroGeomSrc src : geoms) {
      dofs.add(src.getGeom().getDOF());
    }
    return eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomUtil.groupDOFs(dofs);
  }

  /**
   * Each geometry grows the same box, so the result covers all objects; with none it stays as new
   * AABox() leaves it.
   */
  public static AABox getBounds(Collection<? extends IPyroGeomSrc> objects) {
    AABox bb = new AABox();
    for (IPyroGeomSrc geom : objects) {
      geom.getGeom().getBoundingBox(bb);
    }
    return bb;
  }

  /**
   * Wraps the raw box in Geometry.LU units.
   */
  public static UnitAABox getUnitBounds(Collection<? extends IPyroGeomSrc> objects) {
    AABox bb = getBounds(objects);
    return new UnitAABox(bb, Geometry.LU);
  }

  /**
   * Midpoint of the bounds: min (0,0,0) and max (2,4,6) give (1,2,3). Mutates the min point from
   * getBounds.
   */
  public static UnitPoint3D getCenter(Collection<? extends IPyroGeomSrc> objects) {
    final Unit lu = Geometry.LU;
    AABox bb = getBounds(objects);
    Point3d min = bb.getMin();
    Point3d max = bb.getMax();
    min.add(max);
    min.scale(0.5);
    return new UnitPoint3D(min, lu);
  }

  /**
   * A composite counts as aligned if any child, at any depth, is ALIGNED.
   */
  public static boolean isAligned(IDOF dof) {
    if (dof == IDOF.ALIGNED) {
      return true;
    }
    if (dof instanceof IDOF.CompositeDOF group) {
      for (IDOF dofChild : group.dofs) {
        if (isAligned(dofChild)) {
          return true;
        }
      }
    }
    return false;
  }

}
