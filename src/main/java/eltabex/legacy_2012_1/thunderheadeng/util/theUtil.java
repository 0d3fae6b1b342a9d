package eltabex.legacy_2012_1.thunderheadeng.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class theUtil
{
   /**
    * Same as o1.equals(o2);
    * except that it also returns true if both are null.
    * @return true if o1.equals(o2).
    **/
   public static boolean equal(Object o1, Object o2)
   {
      // The identity check skips equals() when both refer to the same object.
      return o1 == null ? o2 == null : (o1 == o2 || o1.equals(o2));
   }

   /**
    * A wrapper for Object.hashCode(), but null is allowed and produces a
    * hash value of zero.
    * @param o Something to hash, may be null.
    * @return The object's hash code, or zero for null.
    */
   public static int hashCode(Object o)
   {
      return o == null ? 0 : o.hashCode();
   }

   public static int hashCode(double d)
   {
      long v = Double.doubleToLongBits(d);
      // Folds the 64 bits into 32 the same way Double.hashCode does, so equal doubles hash alike.
      return (int)(v ^ (v >>> 32));
   }

   public static int hashCode(boolean b)
   {
      return b ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
   }

   public static <T> Collection<T> cast(
         Collection<?> orig, Collection<T> result, Class<T> resultType)
   {
      for(Object o : orig)
         result.add(resultType.cast(o));
      return result;
   }

   /**
    * Projects a point onto a plane through the origin, specified by the
    * plane normal.
    * @param planeNormal Normal of the plane.
    * @param point Point.
    * @return The point projected onto the plane.  This function does not
    * check if the normal vector is unit length.
    */
   public static Vector3d projectToPlane(Vector3d planeNormal, Vector3d point)
   {
      Vector3d projPoint = new Vector3d(point);

      // project to the plane
      double dist = planeNormal.dot(projPoint);
      Vector3d moveVec = new Vector3d(planeNormal);
      moveVec.scale(-dist);
      projPoint.add(moveVec);

      return projPoint;
   }

   /**
    * Gets the signed angle, between -PI and PI, between two vectors;
    * the sign is positive when the cross product of the vectors points
    * along the axis.
    * @param axis Normal of the plane.
    * @param ref Reference vector.
    * @param vec Second vector.
    */
   public static double angleBetweenNPIToPPI(Vector3d axis, Vector3d ref, Vector3d vec)
   {
      // The angle is unsigned, in the range 0 to PI; the cross product's side of the axis gives
      // its sign.
      double angle = ref.angle(vec);
      Vector3d cross = new Vector3d();
      cross.cross(ref, vec);
      double dot = cross.dot(axis);
      if(dot >= 0.)
         return angle;
      else
         return -angle;
   }

   /**
    * Gets the 0-to-2PI angle between two vectors.
    * @param axis Axis.
    * @param v1 Vector one.
    * @param v2 Vector two.
    * @return Angle between zero and 2*PI.
    */
   public static double angleBetween0To2PI(Vector3d axis, Vector3d v1, Vector3d v2)
   {
      double anglePIPI = angleBetweenNPIToPPI(axis, v1, v2);
      if(anglePIPI >= 0.)
         return anglePIPI;
      else
         return Math.PI*2 + anglePIPI;
   }
   
   /**
    * Rounds an angle to the nearest increment of another angle unit.
    * 
    * @param angle
    * @param nearestInc the incement.
    * @param u a Unit.
    * @return the rounded angle represented by the
    * given unit.
    */
   public static UnitDouble roundAngle(UnitDouble angle, 
                                       UnitDouble nearestInc,
                                       Unit u)
   {
      double angleRad = angle.getValue(SI.RADIAN);
      double nearestIncRad = nearestInc.getValue(SI.RADIAN);
      // This is the number of increments in a full turn, and the multiple wraps modulo it; for
      // example, a 15 degree step gives 24, so 370 degrees rounds to 10 degrees.
      long numRevs = Math.round((2 * Math.PI) / nearestIncRad);
      // Rounds the absolute value and restores the sign afterwards, so negative angles round
      // symmetrically about zero.
      long mult = Math.round(Math.abs(angleRad) / nearestIncRad) % numRevs;
      if(angleRad < 0)
         mult = -mult;
      // The multiple is applied to the increment in its own unit, then converted to the requested
      // unit.
      double nativeValue = ((double)mult) * nearestInc.getValueNoUnit();
      double convertedValue = UnitDouble.convert(nativeValue,
                                                 nearestInc.getUnit(),
                                                 u);
      return new UnitDouble(convertedValue, u);
   }

   /**
    * Projects a homogeneous coordinate to a 3D point.
    * The parameters of the input and output points are the same,
    * as long as it makes sense for a 3D point.
    * @param p Homogeneous point.
    * @return 3D projection of the point.
    */
   public static Point3d p4dTo3d(Point4d p)
   {
      // There is no check for w == 0; points at infinity give infinite or NaN coordinates.
      double invw = 1.f/p.w;
      return new Point3d(p.x*invw, p.y*invw, p.z*invw);
   }

   /**
    * Checks the argument for null, and if not null, acquires it.
    * @param obj Possibly null object.
    */
   public static void acquire(Disposable obj)
   {
      if(obj != null)
         obj.acquire();
   }

   /**
    * Runs through the array and acquires any which are not null.
    * @param objs Object array.
    */
   public static void acquire(Disposable[] objs)
   {
      if(objs != null)
      {
         for(int i=0; i<objs.length; i++)
         {
            if(objs[i] != null)
               objs[i].acquire();
         }
      }
   }

   /**
    * Runs through the collection and acquires any which are Disposable.
    * @param objs object Collection.
    */
   public static <T> void acquire(Collection<T> objs)
   {
      if(objs != null)
      {
         for(T obj : objs)
            acquire(obj);
      }
   }

   /**
    * Checks the argument for instanceof Disposable, and if so, acquires it.
    * @param obj Possibly null object.
    */
   public static void acquire(Object obj)
   {
      if(obj instanceof Disposable)
         ((Disposable) obj).acquire();
   }

   /**
    * Runs through the array and acquires any which are Disposable.
    * @param objs object array.
    */
   public static void acquire(Object[] objs)
   {
      if(objs != null)
      {
         for(int i=0; i<objs.length; i++)
         {
            if(objs[i] instanceof Disposable)
               ((Disposable)objs[i]).acquire();
         }
      }
   }

   /**
    * Checks the argument for null, and if not null, releases it.
    * @param obj Possibly null object.
    */
   public static void release(Disposable obj)
   {
      if(obj != null)
         obj.release();
   }

   /**
    * Runs through the array and releases any which are not null.
    * @param objs Object array.
    */
   public static void release(Disposable[] objs)
   {
      if(objs != null)
      {
         for(int i=0; i<objs.length; i++)
         {
            if(objs[i] != null)
               objs[i].release();
         }
      }
   }

   /**
    * Runs through the collection and releases any which are Disposable.
    * @param objs object Collection.
    */
   public static <T> void release(Collection<T> objs)
   {
      if(objs != null)
      {
         for(T obj : objs)
            release(obj);
      }
   }

   /**
    * Checks the argument for instanceof Disposable, and if so, releases it.
    * @param obj Possibly null object.
    */
   public static void release(Object obj)
   {
      if(obj instanceof Disposable)
         ((Disposable) obj).release();
   }

   /**
    * Runs through the array and releases any which are Disposable.
    * @param objs object array.
    */
   public static void release(Object[] objs)
   {
      if(objs != null)
      {
         for(int i=0; i<objs.length; i++)
         {
            if(objs[i] instanceof Disposable)
               ((Disposable)objs[i]).release();
         }
      }
   }

   /**
    * Gets the file's extension from the name.
    * @param f
    */
   public static String getFileExtension(File f)
   {
      String name = f.getName();
      int extix = name.lastIndexOf(".");
      // A trailing dot, or a name with no dot, gives an empty string. Only the file name is
      // searched, so dots in folder names are ignored.
      if(extix >= 0 && extix < name.length()-1)
         return name.substring(extix+1);
      else
         return "";
   }

   public static interface DoubleComparator
   {
      public int compare(double o1, double o2);
   }

   public static int binarySearch(double[] a, double key, DoubleComparator comp)
   {
      return binarySearch(a, key, 0, a.length-1, comp);
   }

   private static int binarySearch(double[] a, double key, int low, int high, DoubleComparator comp)
   {
      while (low <= high)
      {
         // The shift averages low and high; the array must be sorted in the comparator's order.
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
      // A miss returns -(insertion point + 1), which is always negative, matching
      // Arrays.binarySearch.
      return -(low + 1);  // key not found.
   }

   public static <T> int binarySearch(List<? extends T> list, T key,
                                      Comparator<? super T> comp)
   {
      // An empty list gives high = -1, so the search returns -1 at once.
      return binarySearch(list, key, 0, list.size()-1, comp);
   }

   public static <T> int binarySearch(List<? extends T> list, T key, int low, int high,
                                      Comparator<? super T> comp)
   {
      while (low <= high)
      {
         int mid = (low + high) >> 1;
         T midVal = list.get(mid);
         int cmp = comp.compare(midVal, key);
         if (cmp < 0)
            low = mid + 1;
         else if (cmp > 0)
            high = mid - 1;
         else
            return mid; // key found
      }
      return -(low + 1);  // key not found.
   }

   public static <T extends Number> int[] toIntArray(Collection<T> coll)
   {
      if(coll == null)
         return new int[0];

      int[] values = new int[coll.size()];
      int index = 0;
      for(T val : coll)
         values[index++] = val.intValue();

      return values;
   }

   public static Integer[] toIntArray(int ... vals)
   {
      Integer[] arr = new Integer[vals.length];
      for(int i=0; i<vals.length; i++)
         arr[i] = vals[i];
      return arr;
   }

   public static <T extends Number> double[] toDoubleArray(Collection<T> coll)
   {
      if(coll == null)
         return new double[0];

      double[] values = new double[coll.size()];
      int ix = 0;
      for(T val : coll)
         values[ix++] = val.doubleValue();

      return values;
   }


   public static <T extends Number> double[] toDoubleArray(Double[] vals)
   {
      return toDoubleArray(Arrays.asList(vals));
   }


   /**
    * Converts a collection into an array.  A collection can do this
    * itself, and will return an array of objects, but it cannot return
    * something like an array of integers, but this method does.
    * @param coll Collection of things.
    * @param type Type of the elements in the collection.
    * @return An array of elements of the same type specified in the collection.
    */
   public static <T> T[] toArray(Collection<T> coll, Class<T> type)
   {
      assert type != null;
      if(coll == null)
         return (T[])java.lang.reflect.Array.newInstance(type, 0);

      T[] array = (T[])java.lang.reflect.Array.newInstance(type, coll.size());
      // toArray fills the array it is given because that array is exactly the collection's size.
      return coll.toArray(array);
   }

   /**
    * Writes the object to a byte stream, then reads the object
    *  from the same byte stream and returns it; this should effectively make
    *  a copy of the argument.
    * @param <T> Type of the object.
    * @param obj Object to copy.
    * @return A copy of the object.
    * @throws NotSerializableException If the object is not
    *  serializable.  This object's class must implement Serializable.
    */
   public static <T> T serialCopy(T obj) throws IOException, NotSerializableException
   {
      try
      {
         // write the object
         ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
         ObjectOutputStream os = new ObjectOutputStream(bufferStream);
         os.writeObject(obj);
         // The stream is closed before the buffer is read, so all of the serialized bytes are
         // flushed.
         os.close();

         // read the stream back into a new object
         byte[] data = bufferStream.toByteArray();
         ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
         ObjectInputStream is = new ObjectInputStream(inputStream);
         Object objRet = is.readObject();
         return (T)objRet;
      }
      catch(ClassNotFoundException e)
      {
         // A class that was just written is expected to be loadable, so a failure here is treated
         // as an I/O error.
         assert false;
         throw new IOException(e.getLocalizedMessage());
      }
   }

   /**
    * Computes the resolution halo of a double, ie. 
    * the minimum difference between two doubles which
    * is necessary to say that the numbers do not refer
    * to the same value.
    * @param val
    * @return
    */
   public static double doubleResolution(double val)
   {
      long lval = Double.doubleToLongBits(val);
      // Incrementing the raw bits gives the next representable value away from zero; for 1.0 the
      // result is about 2.2e-16.
      lval += 1;
      return Double.longBitsToDouble(lval) - val;
   }

   /**
    * Computes the resolution halo of a float.
    * @param val
    * @return
    */
   public static float floatResolution(float val)
   {
      // Works like doubleResolution, but in float precision.
      int ival = Float.floatToIntBits(val);
      ival += 1;
      return Float.intBitsToFloat(ival) - val;
   }

   /**
    * Generates a randomly shuffled list of all integers between
    * the min and max values, inclusive.
    * @param min Minimum value.
    * @param max Maximum value.
    * @return Array of shuffled values.
    */
   public static int[] randomList(int min, int max)
   {
      return randomList(min, max, new Random());
   }

   /**
    * Generates a randomly shuffled list of all integers between
    * the min and max values, inclusive.
    * @param min Minimum value.
    * @param max Maximum value.
    * @param rand Random number generator to use.
    * @return Array of shuffled values.
    */
   public static int[] randomList(int min, int max, Random rand)
   {
      // Holds max-min+1 values; max < min gives an empty array.
      List<Integer> ints = new ArrayList<Integer>(max-min+1);
      for(int i=min; i<=max; i++)
         ints.add(i);
      Collections.shuffle(ints, rand);
      return toIntArray(ints);
   }

   public static <T> List<T> randomize(Collection<? extends T> coll)
   {
      return randomize(coll, new Random());
   }

   public static <T> List<T> randomize(Collection<? extends T> coll, Random rand)
   {
      List<T> list = new ArrayList<T>(coll);
      Collections.shuffle(list, rand);
      return list;
   }

   public static <T> Collection<T> sort(Comparator<T> comparator, T... objs)
   {
      return sort(comparator, Arrays.asList(objs));
   }

   @SuppressWarnings("unchecked")
   public static <T> Collection<T> sort(Comparator<T> comparator, Collection<? extends T> objs)
   {
      // The TreeSet drops elements that the comparator ranks equal, so the result can be shorter
      // than the input.
      SortedSet<T> set = new TreeSet<T>(comparator);
      set.addAll(objs);
      return set;
   }

   /**
    * Searches up the class tree for an entry in a map: checks the class
    * itself, then recursively its superclass, then its direct interfaces.
    * @param map Map of classes to objects.
    * @param type Type of the object to find.
    * @return First object found in map.
    */
   public static <T> T findObjectForClass(Map<Class, T> map, Class type)
   {
      // A null type ends the recursion, both past Object and for interfaces, which have no
      // superclass.
      if(type == null)
         return null;

      // check this class first
      T obj = map.get(type);

      if(obj != null) // found entry for this class?
         return obj;

      // recurse to parent classes
      obj = findObjectForClass(map, type.getSuperclass());

      if(obj != null) // found recursively?
         return obj;

      for(Class ifaceClass : type.getInterfaces())
      {
         obj = findObjectForClass(map, ifaceClass);
         if(obj != null)
            return obj;
      }

      return null; // not found if we arrive here
   }

   /**
    * Searches for all values in the map for which the map's key
    * is equal to or is a superclass of the given class.  The found objects,
    * if any, are appended to a output Collection
    * @param map Map of Class objects to T objects (found objects).
    * @param type Type of the object to find.
    * @param objs Output Collection of objects.
    * @return objs Collection of found objects.
    * @see #findObjectsForLowerClass
    */
   public static <T> Collection<T> findObjectsForClass(
      Map<Class, T> map, Class type, Collection<T> objs)
   {
      for(Map.Entry<Class, T> entry : map.entrySet())
      {
         if(entry.getKey().isAssignableFrom(type))
            objs.add(entry.getValue());
      }

      return objs;
   }

   /**
    * Searches for all values in the map for which the map's key
    * is equal to or is a subclass of the given class.  The found objects,
    * if any, are appended to a output Collection
    * @param map Map of Class objects to T objects (found objects).
    * @param type Type of the object to find.
    * @param objs Output Collection of objects.
    * @return objs Collection of found objects.
    * @see #findObjectsForClass
    */
   public static <T> Collection<T> findObjectsForLowerClass(
      Map<Class, T> map, Class type, Collection<T> objs)
   {
      for(Map.Entry<Class, T> entry : map.entrySet())
      {
         if(type.isAssignableFrom(entry.getKey()))
            objs.add(entry.getValue());
      }

      return objs;
   }

   public static <T> T[] append(Class<T> clazz, T[] arr1, T... arr2)
   {
      @SuppressWarnings("unchecked")
      T[] arr = (T[])Array.newInstance(clazz, arr1.length + arr2.length);

      int i = 0;
      for( ; i < arr1.length; i++)
         arr[i] = arr1[i];

      // The index continues from where the first loop stopped, so arr2 lands right after arr1.
      for( ; i < arr.length; i++)
         arr[i] = arr2[i - arr1.length];

      return arr;
   }

   public static int[] append(int[] arr1, int... arr2)
   {
      int[] arr = new int[arr1.length + arr2.length];

      int i = 0;
      for( ; i < arr1.length; i++)
         arr[i] = arr1[i];

      for( ; i < arr.length; i++)
         arr[i] = arr2[i - arr1.length];

      return arr;
   }

   public static Color newRandomColor()
   {
      return newRandomColor(DEF_RAND, R[0],R[1], G[0],G[1], B[0],B[1]);
   }

   public static Color newRandomColor(float minRed, float maxRed,
                                      float minGreen, float maxGreen,
                                      float minBlue, float maxBlue)
   {
      return newRandomColor(DEF_RAND, minRed, maxRed, minGreen, maxGreen, minBlue, maxBlue);
   }

   public static Color newRandomColor(Random rand, float minRed, float maxRed,
                                      float minGreen, float maxGreen,
                                      float minBlue, float maxBlue)
   {
      return new Color(randomFloat(rand, minRed, maxRed),
            randomFloat(rand, minGreen, maxGreen),
            randomFloat(rand, minBlue, maxBlue));
   }

   private static float randomFloat(Random rand, float min, float max)
   {
      float dx = max - min;
      return rand.nextFloat() * dx + min;
   }

   /**
    * Default ranges for the random colours, as {min, max} pairs on a 0 to 1 scale.
    */
   private static final float R[], G[], B[];
   private static final Random DEF_RAND;
   static
   {
      R = new float[] {0.4f, 0.6f};
      G = new float[] {0.4f, 0.6f};
      B = new float[] {0.5f, 0.8f};
      DEF_RAND = new Random();
   }

   /**
    * The tolerance helpers treat values within tol as equal: le and ge admit the band, while lt
    * and gt need a margin beyond it.
    */
   public static final boolean le(double v1, double v2, double tol) { return v1-v2 <= tol; }
   public static final boolean le0(double v, double tol) { return v <= tol; }

   public static final boolean ge(double v1, double v2, double tol) { return v1-v2 >= -tol; }
   public static final boolean ge0(double v, double tol) { return v >= -tol; }

   public static final boolean lt(double v1, double v2, double tol) { return v1-v2 < -tol; }
   public static final boolean lt0(double v, double tol) { return v < -tol; }

   public static final boolean gt(double v1, double v2, double tol) { return v1-v2 > tol; }
   public static final boolean gt0(double v, double tol) { return v > tol; }

   public static final boolean eq(double v1, double v2, double tol) { return Math.abs(v1-v2) <= tol; }
   public static final boolean eq0(double v, double tol) { return Math.abs(v) <= tol; }

   /**
    * Compares the doubles and determines if they are equal within epsilon.
    * @param d1
    * @param d2
    * @param epsilon Must be positive.
    * @return 1 if d1 is greater, -1 if d2 is greater, 0 otherwise.
    */
   public static int compare(double d1, double d2, double epsilon)
   {
      // Values within epsilon compare equal, so this ordering is not transitive and is not suited
      // to sorting.
      if(Math.abs(d1 - d2) <= epsilon)
        return 0;
      else if(d1 > d2)
        return 1;
      else
        return -1;
   }

   /** Determines if there is an object in list 'list' which is equal to 'obj',
    * using the .equals() method.
    */
   public static <T> boolean containsEquiv(T obj, T ... list)
   {
      for(T listObj : list)
         if(listObj.equals(obj))
            return true;
      return false;
   }

   /** Determines if there is an object in list 'list' which is equal to 'obj',
    * using the '==' operator.
    */
   public static <T> boolean contains(T obj, T ... list)
   {
      for(T listObj : list)
         if(listObj == obj)
            return true;
      return false;
   }

   /**
    * Converts a color component from a 0-1 float to a 0-255
    *  byte, as used in colormap arrays.
    * @param ccf Color component.
    * @return /
    * @see #toCCf(byte)
    */
   public static byte toCCb(float ccf)
   {
      // The cast truncates rather than rounds; 1.0 gives 255, which reads back as -1 as a signed
      // byte.
      return (byte)(ccf * 255);
   }

   /**
    * Converts a color component as a byte (like ints in colormap arrays) to a
    *  float typically used in color components in a drawing context.
    * @param ccb Color component, 0-255 as low bits of a byte.
    * @return /
    * @see #toCCb(float)
    */
   public static float toCCf(byte ccb)
   {
      // The mask undoes sign extension, so -1 maps back to 255.
      final int comp = ccb & 0x00ff;
      return comp / 255.f;
   }


   /**
    * Generates a long that is evenly distributed throughout the entire
    * range of longs.  Good for generating random seeds.
    */
   public static long randomSeed(Random rand)
   {
      // Spreads nextDouble over the full long range, from -2^63 to 2^63.
      double dseed = -9.223372036854776E18 + rand.nextDouble() * 1.8446744073709552E19;
      return (long)dseed;
   }

   public static <T> List<? extends T> toList(Iterable<? extends T> objs)
   {
      // A List or Set passed in is returned as it is, not copied.
      if(objs instanceof List<?>)
         return (List<? extends T>)objs;
      else
         return (List<? extends T>)toCollection(new ArrayList<T>(), objs);
   }

   public static <T> Set<? extends T> toSet(Iterable<? extends T> objs)
   {
      if(objs instanceof Set<?>)
         return (Set<? extends T>)objs;
      else
         return (Set<? extends T>)toCollection(new HashSet<T>(), objs);
   }

   public static <T> Collection<? extends T> toCollection(Iterable<? extends T> objs)
   {
      if(objs instanceof Collection)
         return (Collection<? extends T>)objs;
      else
         return (Collection<? extends T>)toCollection(new ArrayList<T>(), objs);
   }

   private static <T> Collection<? extends T> toCollection(
      Collection<T> coll, Iterable<? extends T> objs)
   {
      for(T obj : objs)
         coll.add(obj);
      return coll;
   }

   public static double lerp(double v1, double v2, double t)
   {
      return (v2-v1)*t + v1;
   }

   /**
    * Utility called when deserializing an object, where validation is performed
    *  for internal members that can only be set once, even by the class's constructors
    *  (i.e. immutable members).  Reflection is used to bypass this language restriction
    *  so that the class's internal data can be reestablished.
    * @param obj Object with the final member.
    * @param strField Name of the private member field.
    * @param val New value that the field will hold.
    */
   public static void assignFinalField(Object obj, String strField, Object val)
      throws SecurityException, NoSuchFieldException, IllegalArgumentException,
      IllegalAccessException
   {
      // Only fields declared on the object's exact class are found; inherited fields throw
      // NoSuchFieldException.
      Field f = obj.getClass().getDeclaredField(strField);

      // The original accessibility is restored afterwards, so the field does not stay open.
      boolean accessible = f.isAccessible();
      f.setAccessible(true);

      f.set(obj, val);

      if(!accessible)
         f.setAccessible(false);
   }
}
