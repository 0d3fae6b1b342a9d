/*
 * Defines a plane by a point on it and a normal vector, and builds a Plane3d from the pair
 * whenever get() is called. Equality and hashing rely on the value equality of the point and the
 * vector. toString converts only the point from the geometry length unit into the requested unit,
 * and prints the normal components unchanged.
 */
package eltabex.domain.geom.plane;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;

public class PointNormalPlane
  implements
    IPlane,
    Serializable
{

  private static final long serialVersionUID = 1L;

  public final Point3d point;

  public final Vector3d normal;

  public PointNormalPlane(Point3d p, Vector3d n) {
    // The constructor stores the point and vector references as passed. Later changes to those
    // mutable vecmath objects therefore show through this plane, including its hash.
    this.point = p;
    this.normal = n;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PointNormalPlane)) {
      return false;
    }
    PointNormalPlane p = (PointNormalPlane) obj;
    return p.point.equals(point) && p.normal.equals(normal);
  }

  @Override
  public int hashCode() {
    return 0x92348FA + Objects.hash(point, normal);
  }

  @Override
  public Plane3d get() {
    return new Plane3d(normal, point);
  }

  @Override
  public String toString(Unit lu) {
    UnitPoint3D p = new UnitPoint3D(point, Geometry.LU).convert(lu);
    return String.format(
      Intl.intl("point=(%s, %s, %s) %s, normal=(%s, %s, %s)"),
      Global.format(p.x()),
      Global.format(p.y()),
      Global.format(p.z()),
      lu.toString(),
      Global.format(normal.x),
      Global.format(normal.y),
      Global.format(normal.z)
    );
  }
}
