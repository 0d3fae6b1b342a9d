package eltabex.legacy_2006_2.thunderheadeng.util;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * Contains various static utility methods.
 */
public class theUtil {

    /**
     * Casts each element of the original collection to the given type and adds
     * it to the result collection.
     *
     * @param <T> type of object that elements within the cast result will take
     *          on.
     * @param orig original collection.
     * @param result target collection.
     * @param resultType target type to cast to.
     * @return cast collection.
     */
    public static <T> Collection<T> cast(Collection<?> orig, Collection<T> result, Class<T> resultType) {
        // Each element is cast as it is added, so a wrong-typed element throws ClassCastException
        // partway through, and the elements already added stay in result.
        for (Iterator<?> i = orig.iterator(); i.hasNext(); ) {
            result.add(resultType.cast(i.next()));
        }
        // Returns the same result instance that was passed in, not a copy.
        return result;
    }

    /** 
     * Projects the given vector onto the plane defined by the given normal.
     * This assumes the plane is defined by the normal to that plane, and that
     * the projection occurs towards the origin.
     */
    public static Vector3d projectToPlane(Vector3d planeNormal, Vector3d point) {
        Vector3d projPoint = new Vector3d(point);
        // This is the signed distance from the plane only when planeNormal has unit length; with a
        // longer normal the point is moved too far and lands off the plane.
        double dist = planeNormal.dot(projPoint);
        Vector3d moveVec = new Vector3d(planeNormal);
        // Move it so it's within the plane
        moveVec.scale(-dist);
        // Subtracting normal times distance removes the normal component. Example: normal (0,0,1)
        // and point (2,3,5) give distance 5, and the result is (2,3,0).
        projPoint.add(moveVec);
        return projPoint;
    }

    /**
     * Computes an angle between two vectors that lies on the plane defined by a
     * normal to that plane. The angle should lie between (-PI, PI].
     * 
     * @param axis the vector that is normal to the plane containing the vectors
     *          in question.
     * @param ref the reference vector for the angle.
     * @param vec the vector for which we find the angle.
     * @return the angle.
     */
    public static double angleBetweenNPIToPPI(Vector3d axis, Vector3d ref, Vector3d vec) {
        // Vector3d.angle gives an unsigned angle in [0, PI]. The sign is taken from the cross
        // product below.
        double angle = ref.angle(vec);
        Vector3d cross = new Vector3d();
        cross.cross(ref, vec);
        double dot = cross.dot(axis);

        // The sign comes from whether ref x vec points along the axis. A zero dot, which happens
        // for parallel or anti-parallel vectors, counts as positive, so exactly opposite vectors
        // give +PI and never -PI.
        if (dot >= 0) {
            return angle;
        } else {
            return -angle;
        }
    }

    /**
     * This method calls angleBetweenNPIToPPI and shifts the result if it's
     * negative so it's in the range [0, 2PI]. This assumes all vectors are in
     * the same plane.
     * 
     * @param axis the vector that is normal to the plane containing the vectors
     *          in question.
     * @param v1 the vector from which we find the angle, and the reference
     *          vector for the angle.
     * @param v2 the vector for which we find the angle.
     * @return the angle.
     */
    public static double angleBetween0To2PI(Vector3d axis, Vector3d v1, Vector3d v2) {
        double anglePIPI = theUtil.angleBetweenNPIToPPI(axis, v1, v2);

        if (anglePIPI >= 0) {
            return anglePIPI;
        } else {
            // Example: -PI/2 maps to 3PI/2. The +PI case is returned unchanged, so the result
            // stays below 2PI.
            return Math.PI * 2 + anglePIPI;
        }
    }

    /**
     * Rounds the given angle to the nearest increment value.
     * 
     * @param angle the angle.
     * @param nearestInc the increment to round to.
     * @param unit the unit of measure to return the result in.
     * @return the rounded angle.
     */
    public static UnitDouble roundAngle(UnitDouble angle, UnitDouble nearestInc, Unit unit) {
        final double angleRad = angle.getValue(SI.RADIAN);
        final double nearestIncRad = nearestInc.getValue(SI.RADIAN);
        // This is the number of increments in one full turn. Example: a 15 degree increment gives
        // 24. An increment that does not divide 2PI evenly is rounded to the nearest count.
        final long numRevs = Math.round(Math.PI * 2.0 / nearestIncRad);
        // The modulo wraps full turns back to zero. Example: with a 90 degree increment, 359
        // degrees rounds to 4 steps, and 4 % 4 = 0. The rounding is done on the magnitude, so
        // negative angles round symmetrically.
        long mult = Math.round(Math.abs(angleRad) / nearestIncRad) % numRevs;
        if (angleRad < 0.0) {
            mult = -mult;
        }
        // The step count multiplies the increment's own raw value, and the result is then
        // converted out of the increment's unit. This avoids going through radians and back.
        final double nativeValue = mult * nearestInc.getValueNoUnit();
        final double convertedValue = UnitDouble.convert(nativeValue, nearestInc.getUnit(), unit);
        return new UnitDouble(convertedValue, unit);
    }

    /**
     * Converts a 4D point to a 3D point.
     *
     * @param p point to convert.
     * @return converted point.
     */
    public static Point3d p4dTo3d(Point4d p) {
        // This divides by the homogeneous w. When w is 0 (a point at infinity) the coordinates
        // become Infinity or NaN, and no exception is thrown.
        double invw = 1.0 / p.w;
        return new Point3d(p.x * invw, p.y * invw, p.z * invw);
    }

    /**
     * Acquires the given {@link Disposable}.
     *
     * @param obj the object to acquire, may be null.
     */
    public static void acquire(Disposable obj) {
        if (obj != null) {
            obj.acquire();
        }
    }

    /**
     * Acquires the given array of {@link Disposable}.
     *
     * @param objs the object to acquire, may be null.
     */
    public static void acquire(Disposable[] objs) {
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] != null) {
                    objs[i].acquire();
                }
            }
        }
    }

    /**
     * Acquires the given Collection of {@link Disposable}.
     *
     * @param objs the objects to acquire, may be null.
     */
    public static <T> void acquire(Collection<T> objs) {
        if (objs != null) {
            for (T obj : objs) {
                // T is unbounded, so this resolves to acquire(Object), which skips elements that
                // are not Disposable as well as null elements.
                acquire(obj);
            }
        }
    }

    /**
     * Acquires the given {@link Object} if it is of type {@link Disposable}.
     *
     * @param obj the object to acquire, may be a Disposable.
     */
    public static void acquire(Object obj) {
        if (obj instanceof Disposable) {
            ((Disposable) obj).acquire();
        }
    }

    /**
     * Acquires the given array of {@link Object}.
     *
     * @param objs the object to acquire, may contain Disposables.
     */
    public static void acquire(Object[] objs) {
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof Disposable) {
                    ((Disposable) objs[i]).acquire();
                }
            }
        }
    }

    /**
     * Releases the given {@link Disposable}.
     *
     * @param obj the object to release, may be null.
     */
    public static void release(Disposable obj) {
        if (obj != null) {
            obj.release();
        }
    }

    /**
     * Releases the given array of {@link Disposable}.
     *
     * @param objs the object to release, may be null.
     */
    public static void release(Disposable[] objs) {
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] != null) {
                    objs[i].release();
                }
            }
        }
    }

    /**
     * Releases the given Collection of {@link Disposable}.
     *
     * @param objs the object to release, may be null.
     */
    public static <T> void release(Collection<T> objs) {
        if (objs != null) {
            for (T obj : objs) {
                // As with acquire, this dispatches to release(Object), so null elements and
                // elements that are not Disposable are ignored.
                release(obj);
            }
        }
    }

    /**
     * Releases the given {@link Object}.
     *
     * @param obj the object to release, may be a Disposable.
     */
    public static void release(Object obj) {
        if (obj instanceof Disposable) {
            ((Disposable) obj).release();
        }
    }

    /**
     * Releases the given array of {@link Object}.
     *
     * @param objs the object to release, may contain Disposables.
     */
    public static void release(Object[] objs) {
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof Disposable) {
                    ((Disposable) objs[i]).release();
                }
            }
        }
    }

    /**
     * Extracts the extension portion from the filename in the given File.
     * For example, if f's filename is "myfile.txt", "txt" will be returned.
     * @param f File to get extension of.
     * @return file extension string. If none, this will be an empty string.
     */
    public static String getFileExtension(File f) {
        // Only the file name is searched, so dots in directory names are ignored.
        String name = f.getName();
        int extix = name.lastIndexOf(".");
        // A name ending in a dot, or one with no dot at all, yields the empty string.
        if (extix < 0 || extix >= name.length() - 1) {
            return "";
        }
        return name.substring(extix + 1);
    }

    public static interface DoubleComparator {
        /**
         * Compares its two double operands for order.
         * Returns a negative value if v1 is less than v2, zero if v1 == v2, or
         * a positive value if v1 > v2, where v1 is the first double operand,
         * and v2 the second double operand.
         * 
         * @param v1 first double operand.
         * @param v2 second double operand.
         * @return value as described above.
         */
        int compare(double v1, double v2);
    } // DoubleComparator

    /**
     * Search the specified array of doubles for the specified value using the
     * binary search algorithm. The array must be sorted using the comp
     * specified. Applies comp to compare elements.
     * 
     * @param values The sorted array to search.
     * @param key The key to search for.
     * @param comp The comparison means for a double key against elements in
     *          values.
     * @return the index of the search key, if it is contained in the array;
     *         otherwise, (-(insertion point) - 1). The insertion point is
     *         defined as the point at which the key would be inserted into the
     *         array. Note that this guarantees that the return value will be >=
     *         0 if and only if the key is found
     */
    public static int binarySearch(double[] values, double key, DoubleComparator comp) {
        // An empty array gives high = -1, so the loop is skipped and the result is -1, which means
        // insert at 0.
        return binarySearch(values, key, 0, values.length - 1, comp);
    }

    /**
     * Search the specified array of doubles for the specified value using the
     * binary search algorithm. The array must be sorted into the specified
     * range using the comp specified. Apply comp to compare elements.
     * 
     * @param values The sorted array to search.
     * @param key The key to search for.
     * @param low Lower ndx range.
     * @param high Upper ndx range.
     * @param comp The comparison means for a double key against elements in
     *          values.
     * @return the index of the search key, if it is contained in the array;
     *         otherwise, (-(insertion point) - 1). The insertion point is
     *         defined as the point at which the key would be inserted into the
     *         array. Note that this guarantees that the return value will be >=
     *         low if and only if the key is found.
     */
    private static int binarySearch(double[] values, double key, int low, int high, DoubleComparator comp) {
        while (low <= high) {
            // A shift replaces the division. low + high can only overflow for arrays near
            // Integer.MAX_VALUE in length.
            final int mid = (low + high) >> 1;
            final double midVal = values[mid];
            // The argument order (element, key) matters: a negative result means the element sorts
            // before the key, so the search moves right.
            final int cmp = comp.compare(midVal, key);

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        // The result is always negative, even for an insertion point of 0, so a non-negative
        // return can only mean the key was found.
        return -(low + 1); // key not found
    }

    /**
     * Converts the given collection of elements into an array of integers.
     *
     * @param coll the collection.
     */
    public static <T extends Number> int[] toIntArray(Collection<T> coll) {
        // A null collection gives an empty array rather than null.
        if (coll == null) {
            return new int[0];
        }
        final int[] values = new int[coll.size()];
        int index = 0;
        for (T val : coll) {
            // intValue truncates fractional values and can wrap for longs that do not fit in an
            // int.
            values[index++] = val.intValue();
        }
        return values;
    }

    /**
     * Converts the given collection to an array of the given type.
     *
     * @param coll the collection.
     * @param type the class of the component type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> coll, Class<T> type) {
        assert (type != null);

        if (coll == null) {
            // Array.newInstance is needed so the runtime component type is type and not Object. A
            // plain cast from Object[] would fail at the call site.
            return (T[]) Array.newInstance(type, 0);
        }
        T[] arr = (T[]) Array.newInstance(type, coll.size());
        return coll.toArray(arr);
    }

} // theUtil
