package eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * Axis-aligned box that grows to hold the points added to it. An empty box has its minimum at
 * +infinity and its maximum at -infinity.
 */
public class BoundingBox3D
{
  /**
   * Starting at +infinity lets the first added point set the minimum, since Math.min of infinity
   * and a finite value is that value.
   */
  private final Point3d d_min = new Point3d( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY );
  private final Point3d d_max = new Point3d( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY );

  public BoundingBox3D()
  {
  }

  /**
   * Grows the box to hold p.
   */
  public void add( Tuple3d p )
  {
    // Both corners are updated, so after the first add the box is the single point p.
    addForMin( p );
    addForMax( p );
  }

  /**
   * Lowers the minimum corner to p where p is below it; the maximum is left as is.
   */
  public void addForMin( Tuple3d p )
  {
    // A NaN coordinate in p makes Math.min return NaN, and that NaN then stays in the corner.
    d_min.x = Math.min( d_min.x, p.x );
    d_min.y = Math.min( d_min.y, p.y );
    d_min.z = Math.min( d_min.z, p.z );
  }

  /**
   * Raises the maximum corner to p where p is above it; the minimum is left as is.
   */
  public void addForMax( Tuple3d p )
  {
    d_max.x = Math.max( d_max.x, p.x );
    d_max.y = Math.max( d_max.y, p.y );
    d_max.z = Math.max( d_max.z, p.z );
  }

  /**
   * @return a copy of the minimum corner
   */
  public Point3d getMin()
  {
    // On an empty box this is (+inf, +inf, +inf).
    return new Point3d( d_min );
  }

  /**
   * @return a copy of the maximum corner
   */
  public Point3d getMax()
  {
    return new Point3d( d_max );
  }
}
