/*
 * Legacy serialized wall made of a 2D segment from a to b, bottom and top elevations, and a signed
 * thickness. fromLegacy lifts the segment to a 3D reference line at the bottom elevation and turns
 * the sign of the thickness into an alignment side.
 */
package eltabex.legacy_2012_1.thunderheadeng.legacy.v5.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ICurve;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.WallGeom.Alignment;

public class WallGeom implements Serializable {
  private static final long serialVersionUID = 1;

  // field names are part of the serialized form
  public Point2d a;
  public Point2d b;
  public double bottom;
  public double top;
  public double thickness;
  
  public eltabex.legacy_2012_1.thunderheadeng.geometry.objs.WallGeom fromLegacy() { 
    ICurve refCurve = new LineSeg(
     new Point3d(a.x, a.y, bottom),
     new Point3d(b.x, b.y, bottom));
    // Zero or positive thickness gives LEFT and negative gives RIGHT, and only the magnitude is
    // kept. For example, thickness -0.3 yields RIGHT with width 0.3, and bottom 1 with top 4 gives
    // height 3.
    Alignment align = (thickness >= 0.0)? Alignment.LEFT : Alignment.RIGHT; 
    return new eltabex.legacy_2012_1.thunderheadeng.geometry.objs.WallGeom(refCurve, 
      align, 
      Math.abs(thickness), 
      top-bottom);      
  }
}
