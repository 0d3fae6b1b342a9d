package eltabex.legacy_2006_2.legacy.v17;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

@SuppressWarnings("unchecked")
public class UnitPoint3D extends Object implements Serializable, Cloneable
{
   static final long serialVersionUID = 1L; /* Setting serialVersionUID on all serializable classes guarantees binary
    * compatibility of serialized objects is maintained between releases. */


   public UnitDouble x;
   public UnitDouble y;
   public UnitDouble z;


   public UnitPoint3D()
   {
   }


   public UnitPoint3D(UnitDouble x,
                      UnitDouble y,
                      UnitDouble z)
   {
      super();
      this.x = x;
      this.y = y;
      this.z = z;
   }


   public UnitPoint3D(double x,
                      double y,
                      double z,
                      Unit unit)
   {
      // All three coordinates take the same unit; build the UnitDouble values directly when axes
      // need different units.
      this(new UnitDouble(x, unit), new UnitDouble(y, unit), new UnitDouble(z, unit));
   }


   public UnitPoint3D(Tuple3d vec, Unit unit)
   {
      this(new UnitDouble(vec.x, unit), new UnitDouble(vec.y, unit), new UnitDouble(vec.z, unit));
   }


   public void set(double x, double y, double z, Unit unit)
   {
      this.x = new UnitDouble(x, unit);
      this.y = new UnitDouble(y, unit);
      this.z = new UnitDouble(z, unit);
   }


   /**
    * Every coordinate is converted into desiredUnit, so the result is plain numbers with no unit
    * attached.
    */
   public Point3d getPoint3dValue(Unit desiredUnit)
   {
      return new Point3d(x.getValue(desiredUnit), y.getValue(desiredUnit), z.getValue(desiredUnit));
   }


   public Vector3d getVector3dValue(Unit desiredUnit)
   {
      return new Vector3d(x.getValue(desiredUnit), y.getValue(desiredUnit), z.getValue(desiredUnit));
   }


   public Object clone()
   {
      // Each coordinate is cloned separately so the copy shares no UnitDouble with this point; a
      // point made with the no-argument constructor has null coordinates and throws here.
      return new UnitPoint3D((UnitDouble) x.clone(), (UnitDouble) y.clone(), (UnitDouble) z.clone());
   }


   public boolean equals(Object obj)
   {
      if (!(obj instanceof UnitPoint3D))
         return false;
      UnitPoint3D p = (UnitPoint3D) obj;
      // Coordinates are compared one by one through UnitDouble.equals; a null coordinate on this
      // side throws a NullPointerException instead of returning false.
      if (x.equals(p.x) && y.equals(p.y) && z.equals(p.z))
         return true;
      return false;
   }


   public String toString()
   {
      return "(" + x + "," + y + "," + z + ")";
   }
}
