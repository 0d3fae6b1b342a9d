/*
 * Holds a plane as four raw coefficients x, y, z and w, and builds a normalized Plane3d from them
 * on each get() call. The first three coefficients print as plain numbers. Only w is treated as a
 * length, and the private format helper converts it from the geometry length unit into the
 * requested unit.
 */
package eltabex.domain.geom.plane;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class EuclideanPlane
  implements
    IPlane,
    Serializable
{

  private static final long serialVersionUID = 1L;

  public final double x, y, z, w;

  public EuclideanPlane(double x, double y, double z, double w) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.w = w;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof EuclideanPlane)) {
      return false;
    }
    EuclideanPlane p = (EuclideanPlane) obj;
    return p.x == x && p.y == y && p.z == z && p.w == w;
  }

  @Override
  public int hashCode() {
    // Operator precedence sums the four coefficient hashes first, because + binds tighter than ^.
    // The sum is then XORed with the constant.
    return 0x398FAD23 ^
      theUtil.hashCode(x) +
      theUtil.hashCode(y) +
      theUtil.hashCode(z) +
      theUtil.hashCode(w)
    ;
  }

  @Override
  public Plane3d get() {
    Plane3d result = new Plane3d(x, y, z, w);
    // Normalization is applied only to the returned Plane3d, so the stored coefficients keep the
    // values they were given.
    return result.normalize();
  }

  @Override
  public String toString(Unit lu) {
    return String.format(
      "%s, %s, %s, %s",
      Global.format(x),
      Global.format(y),
      Global.format(z),
      format(w, lu)
    );
  }

  private static String format(double val, Unit lu) {
    return Global.format(UnitDouble.convert(val, Geometry.LU, lu), lu);
  }

}
