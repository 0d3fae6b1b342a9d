package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * theUtil is a static global reference object for the <code>eltabex</code> framework
 */
public class theUtil
{
  public interface DoubleComparator
  {
    public int compare(double a, double b);
  }

  /**
   * cast casts all elements in one collection implicitly to another
   * collection type
   *
   * @param orig original collection
   * @param result new collection to receive all elements of orig
   * @param resultType new collection type
   * @return result
   * @throws ClassCastException iff any element of orig cannot be cast to T
   */
  public static <T> Collection<T> cast(Collection<?> orig, Collection<T> result, Class<T> resultType)
  {
    // Stops at the first element that is not a T with ClassCastException, leaving earlier elements
    // already added to result.
    for (Object o : orig)
      result.add(resultType.cast(o));

    return result;
  }

  /**
   * projectToPlane returns a vector projected onto a plane defined by its normal.
   *
   * @param planeNormal normal of plane to project onto
   * @param point point to project
   * @return <code>point</code> projected on to plane defined by <code>planeNormal</code>
   */
  public static Vector3d projectToPlane(Vector3d planeNormal, Vector3d point)
  {
    // The projected point is just the original point moved by
    // the component of the point along the plane normal.
    Vector3d projPoint = new Vector3d(point);
    // planeNormal should be unit length; otherwise the offset is scaled by its squared length and
    // the result leaves the plane.
    double dist = planeNormal.dot(projPoint);
    Vector3d moveVec = new Vector3d(planeNormal);
    moveVec.scale(-dist);
    projPoint.add(moveVec);

    return projPoint;
  }

  /**
   * angleBetweenNPIToPPI gets the angle between a reference and a vector
   *
   * @param axis vector about which rotations would be measured
   * @param ref direction of reference (angle is measured from this)
   * @param vec direction of vector to measure angle to
   * @return angle between -PI and PI
   */
  public static double angleBetweenNPIToPPI(Vector3d axis, Vector3d ref, Vector3d vec)
  {
    double angle = ref.angle(vec);

    // use right-hand rule to determine sign of rotation
    Vector3d cross = new Vector3d();
    // The sign of (ref x vec) . axis gives the turning direction, so a negative value means
    // clockwise about axis.
    cross.cross(ref, vec);
    double dot = cross.dot(axis);

    // A zero dot, for example with parallel vectors, counts as positive.
    if (dot >= 0)
      return angle;

    return -angle;
  }

  /**
   * angleBetween0To2PI gets the angle between a reference and a vector
   *
   * @param axis vector about which rotations would be measured
   * @param ref direction of reference (angle is measured from this)
   * @param vec direction of vector to measure angle to
   * @return angle between 0 and 2PI (measured counter clockwise)
   */
  public static double angleBetween0To2PI(Vector3d axis, Vector3d ref, Vector3d vec)
  {
    double anglePIPI = angleBetweenNPIToPPI(axis, ref, vec);

    if (anglePIPI >= 0)
      return anglePIPI;

    // Maps a negative angle into the upper half; for example -PI/2 becomes 3PI/2.
    return 2 * Math.PI + anglePIPI;
  }

  /**
   * roundAngle rounds an angle to the nearest value
   * @param angle the angle to be rounded
   * @param nearestInc nearest inc as a full angle
   * @param u unit to return rounded value in
   * @return angle rounded to nearest value
   */
  public static UnitDouble roundAngle(UnitDouble angle, UnitDouble nearestInc, Unit u)
  {
    double angleRad = angle.getValue(SI.RADIAN);
    double nearestIncRad = nearestInc.getValue(SI.RADIAN);

    // get rid of revolutions
    long numRevs = Math.round(2 * Math.PI / nearestIncRad);
    // Rounding the magnitude and then restoring the sign makes negative angles round symmetrically
    // to positive ones.
    long mult = Math.round(Math.abs(angleRad) / nearestIncRad) % numRevs;
    if (angleRad < 0)
      mult = -mult;

    // The result is built in nearestInc's own unit and only then converted to u.
    double nativeValue = nearestInc.getValueNoUnit() * mult;
    double convertedValue = UnitDouble.convert(nativeValue, nearestInc.getUnit(), u);
    return new UnitDouble(convertedValue, u);
  }

  /**
   * p4dTo3d converts a Point4d to a Point3d
   *
   * @param p the Point4d to be converted
   * @return p converted to a Point3d
   */
  public static Point3d p4dTo3d(Point4d p)
  {
    // Divides by the homogeneous w; w of zero gives infinite or NaN coordinates.
    double invw = 1 / p.w;
    Point3d p3 = new Point3d(p.x * invw, p.y * invw, p.z * invw);

    return p3;
  }

  public static void acquire(Disposable obj)
  {
    if (obj != null)
      obj.acquire();
  }

  public static void acquire(Disposable[] objs)
  {
    if (objs != null)
    {
      for (int m = 0; m < objs.length; m++)
      {
        if (objs[m] != null)
          objs[m].acquire();
      }
    }
  }

  public static <T> void acquire(Collection<T> objs)
  {
    if (objs != null)
    {
      for (T obj : objs)
        acquire(obj);
    }
  }

  public static void acquire(Object obj)
  {
    if (obj instanceof Disposable)
      ((Disposable)obj).acquire();
  }

  public static void acquire(Object[] objs)
  {
    if (objs != null)
    {
      for (int m = 0; m < objs.length; m++)
      {
        if (objs[m] instanceof Disposable)
          ((Disposable)objs[m]).acquire();
      }
    }
  }

  public static void release(Disposable obj)
  {
    if (obj != null)
      obj.release();
  }

  public static void release(Disposable[] objs)
  {
    if (objs != null)
    {
      for (int m = 0; m < objs.length; m++)
      {
        if (objs[m] != null)
          objs[m].release();
      }
    }
  }

  public static <T> void release(Collection<T> objs)
  {
    if (objs != null)
    {
      for (T obj : objs)
        release(obj);
    }
  }

  public static void release(Object obj)
  {
    if (obj instanceof Disposable)
      ((Disposable)obj).release();
  }

  public static void release(Object[] objs)
  {
    if (objs != null)
    {
      for (int m = 0; m < objs.length; m++)
      {
        if (objs[m] instanceof Disposable)
          ((Disposable)objs[m]).release();
      }
    }
  }

  /**
   * getFileExtension gets the <code>String</code> extension for a <code>File</code>.
   * The <code>String</code> returned will not contain a period.
   * @param f File  whose extension is to be determined
   * @return extension of <code>f</code>, or an empty <code>String</code> if there is
   *         no extension
   */
  public static String getFileExtension(File f)
  {
    // The absolute path is searched, so a dot in a directory name yields the rest of the path when
    // the file name has no dot.
    String name = f.getAbsolutePath();
    int extix = name.lastIndexOf(".");

    // A trailing dot, as in "name.", gives an empty extension.
    if (extix < 0 || extix >= name.length() - 1)
      return "";
    else
      return name.substring(extix + 1);
  }

  // binarySearch implements a binary search using a custom comparator
  public static int binarySearch(double[] a, double key, DoubleComparator comp)
  {
    // a must be sorted in the order comp defines; an empty array returns -1.
    return binarySearch(a, key, 0, a.length - 1, comp);
  }

  private static int binarySearch(double[] a, double key, int low, int high, DoubleComparator comp)
  {
    while (low <= high)
    {
      // Shifting the int sum would overflow only for arrays near Integer.MAX_VALUE in length.
      int mid = (low + high) >> 1;
      double midVal = a[mid];

      int cmp = comp.compare(midVal, key);

      if (cmp < 0)
        low = mid + 1;
      else if (cmp > 0)
        high = mid - 1;
      else
        return mid; // key found
    }

    // Encodes the insertion point as -(point + 1), so a miss is always negative, even for
    // insertion at 0.
    return -(low + 1); // key not found
  }

  public static <T extends Number> int[] toIntArray(Collection<T> coll)
  {
    // A null collection yields an empty array instead of throwing.
    if (coll == null)
      return new int[]{};
    
    int[] values = new int[coll.size()];
    int i = 0;
    for (T val : coll)
      values[i++] = val.intValue();

    return values;
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] toArray(Collection<T> coll, Class<T> type)
  {
    assert(type != null);

    if (coll == null)
      return (T[])Array.newInstance(type, 0);
    
    T[] array = (T[])Array.newInstance(type, coll.size());
    // The array matches the size exactly, so toArray fills and returns this array rather than
    // making a new one.
    return coll.toArray(array);
  }
}
