/*
 * Represents a plane perpendicular to one coordinate axis. It is stored as the axis, the offset
 * along that axis, and whether the normal points in the positive direction. get() turns these
 * three values into a Plane3d whose normal is the unit axis vector, signed by pnormal. toString
 * converts the offset from the geometry length unit into the requested unit for display.
 */
package eltabex.domain.geom.plane;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class AAPlane
  implements
    IPlane,
    Serializable
{

  private static final long serialVersionUID = 1L;

  public final Axis axis;

  public final double val;

  public final boolean pnormal;

  // Public constructor

  public AAPlane(Axis axis, double val, boolean pnormal) {
    this.axis = axis;
    this.val = val;
    this.pnormal = pnormal;
  }

  // Object methods

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof AAPlane)) {
      return false;
    }
    AAPlane p = (AAPlane) obj;
    // The offset is compared as an exact double, so two planes that differ only by rounding are
    // unequal.
    return p.axis == axis && p.pnormal == pnormal && p.val == val;
  }

  @Override
  public int hashCode() {
    return 0x23498FA ^ Objects.hash(axis, val, pnormal);
  }

  // IPlane methods

  @Override
  public Plane3d get() {
    // n is the sign of the normal, and the fourth coefficient is the negated signed offset. For
    // axis Y, val 2 and pnormal false, n is -1 and v is 2.
    double n = pnormal ? 1 : -1;
    double v = -n * val;
    switch (axis) {
    case X:
      return new Plane3d(n, 0, 0, v);
    case Y:
      return new Plane3d(0, n, 0, v);
    // Z is reached through default, so any axis other than X or Y yields a Z-normal plane.
    default:
      return new Plane3d(0, 0, n, v);
    }
  }

  @Override
  public String toString(Unit lu) {
    char c = pnormal ? '+' : '-';
    // The normal label joins a sign and the axis name, such as "-Y".
    String normal = String.format("%c%s", c, axis);
    return String.format(
      Intl.intl("%s=%s, normal=%s"),
      axis.toString(),
      Global.format(UnitDouble.convert(val, Geometry.LU, lu), lu),
      normal
    );
  }

  public enum Axis { X, Y, Z };

}
