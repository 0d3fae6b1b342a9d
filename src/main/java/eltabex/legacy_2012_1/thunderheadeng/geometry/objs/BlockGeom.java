/*
 * Acts as an axis-aligned box that keeps its own type: optimize and transform defer to AABoxGeom
 * and rewrap the resulting min, max and swizzle in a new BlockGeom. Its degrees of freedom are
 * limited to axis-aligned transforms.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

public class BlockGeom extends AABoxGeom {

  private static final long serialVersionUID = 1L;

  public BlockGeom(Point3d min, Point3d max, short swizzle) {
    super(min, max, swizzle);
  }

  @Override
  public
  Object fromLegacy(LegacyDictionary_2012_1 dict) {
    return new thunderheadeng.geometry.objs.BlockGeom(min, max, swizzle, false);
  }

  @Override
  public 
  BlockGeom optimize(IPointOptimizer pool) {
    final AABoxGeom ngeom = super.optimize(pool);
    // The same instance is returned when the parent made no change.
    return (ngeom == this ? this : new BlockGeom(ngeom.min, ngeom.max, ngeom.swizzle));
  }

  public
  IDOF getDOF() { return IDOF.ALIGNED; }

  @Override
  public
  IGeom transform(Matrix4d xform, XformOp op) {
    final IGeom baseXform = super.transform(xform, op);
    assert(baseXform instanceof AABoxGeom);
    final AABoxGeom nbox = (AABoxGeom) baseXform;
    return new BlockGeom(nbox.min, nbox.max, nbox.swizzle);
  }
}
