/*
 * Holds an immutable texture origin that is either a fixed world point or an offset from an
 * object's bounding-box minimum corner. getWorld resolves it against a geometry source, and
 * toWorld turns a relative origin into an equivalent absolute one for that object. Two shared
 * zero-point defaults cover the world and object-relative cases.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class TexOrigin implements Serializable {
  static final long serialVersionUID = 1L;

  public static final UnitPoint3D DEF_LOC = Geometry.UP3D_ZERO;
  public static final TexOrigin DEF_WORLD = new TexOrigin(DEF_LOC, false),
      DEF_LOCAL = new TexOrigin(DEF_LOC, true);
  private final UnitPoint3D d_loc;
  private final boolean d_relativeToObj;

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

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TexOrigin to)) {
      return false;
    }
    return d_relativeToObj == to.d_relativeToObj && d_loc.equals(to.d_loc);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal origins get equal hashes.
    return theUtil.hashCode(d_relativeToObj) + d_loc.hashCode();
  }

  /**
   * Absolute origins come back unchanged; relative ones are pinned to the object's current
   * position, so later moves of the object no longer affect the result.
   */
  public TexOrigin toWorld(IPyroGeomSrc obj) {
    if (!d_relativeToObj) {
      return this;
    } else {
      return new TexOrigin(getWorld(obj), false);
    }
  }

  public UnitPoint3D getLocal() {
    return d_loc;
  }

  public UnitPoint3D getWorld(IPyroGeomSrc obj) {
    return getWorld(obj.getGeom());
  }

  public UnitPoint3D getWorld(IGeom obj) {
    if (d_relativeToObj) {
      AABox bounds = new AABox();
      obj.getBoundingBox(bounds);
      // Adds the offset to the box minimum converted with Geometry.LU, e.g. offset (1,0,0) on a
      // box whose minimum is (5,2,0) gives (6,2,0).
      return d_loc.add(new UnitPoint3D(bounds.getMin(), Geometry.LU));
    } else {
      return d_loc;
    }
  }

  public boolean isRelativeToObj() {
    return d_relativeToObj;
  }
}
