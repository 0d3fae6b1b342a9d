package eltabex.legacy_2006_2.thunderheadeng.scene3d;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A mutable 3d point of plain doubles; the coordinates are public fields.
 */
public class Point3D implements Serializable
{
  static final long serialVersionUID = 1L;

  public double x;
  public double y;
  public double z;

  public Point3D( double x, double y, double z )
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Point3D( Tuple3d t )
  {
    this( t.x, t.y, t.z );
  }

  /**
   * @return a new vecmath point with these coordinates
   */
  public Point3d getP3d()
  {
    return new Point3d( x, y, z );
  }

  /**
   * @return a new vecmath vector with these coordinates
   */
  public Vector3d getV3d()
  {
    return new Vector3d( x, y, z );
  }

  /**
   * Exact coordinate equality.
   */
  public boolean equals( Object obj )
  {
    if( obj == this ) return true;
    if( !( obj instanceof Point3D ) ) return false;
    Point3D p = (Point3D)obj;
    // Compared with ==, so a point holding NaN equals no other point and equals itself only
    // through the identity check.
    return x == p.x && y == p.y && z == p.z;
  }

  public int hashCode()
  {
    // Combines the three bit-pattern hashes with multiplier 31, so swapping coordinates usually
    // changes the hash.
    int h = Double.hashCode( x );
    h = 31 * h + Double.hashCode( y );
    return 31 * h + Double.hashCode( z );
  }
}
