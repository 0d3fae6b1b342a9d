package eltabex.legacy_2006_2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * Objects of this class hold a 3d point whose x, y and z
 * coordinates share a single <code>Unit</code>.
 */
public class UnitPoint3D implements Serializable, Cloneable
{
   static final long serialVersionUID = 1L;


   /**
    * Creates a new UnitPoint3D object with the specified <code>Unit</code>
    * and a the x, y, z components initialized to zero.
    *
    * @param unit   a <code>Unit</code> that says what units to use
    *               when getting this point
    */
   public UnitPoint3D( Unit unit )
   {
      d_unit = unit;
   }


   /**
    * Creates a new UnitPoint3D object with the specified linear
    * coordinates and a <code>Unit</code> that says what those linear
    * coordinates mean.
    */
   public UnitPoint3D( double x,double y,double z, Unit unit )
   {
      set( x, y, z, unit );
   }

   /**
    * Reads data[0..2] only; the array is not kept.
    */
   public UnitPoint3D( double[] data, Unit unit )
   {
      assert data.length >= 3;
      x = data[0];
      y = data[1];
      z = data[2];
      d_unit = unit;
   }


   /**
    * Creates a new UnitPoint3D object from the coordinates of a
    * <code>Point3D</code> given in the specified unit.
    */
   public UnitPoint3D( Point3D point, Unit u )
   {
      set( point.x, point.y, point.z, u );
   }

   /**
    * Creates a new UnitPoint3D object from vecmath Tuple.
    */
   public UnitPoint3D( Tuple3d vec, Unit unit ) {
      set( vec.x, vec.y, vec.z, unit );
   }


   public void set( double x,double y,double z, Unit unit )
   {
      this.x = x;
      this.y = y;
      this.z = z;
      this.d_unit = unit;
   }


   /**
    * The unit is taken from the first coordinate that has one, checking x, then y, then z, with
    * metres when none do. All three values are then converted to that unit, so the result has one
    * shared unit.
    */
   public static UnitPoint3D fromLegacy( eltabex.legacy_2006_2.legacy.v17.UnitPoint3D p )
   {
      // use this unit
      Unit u = p.x.getUnit();

      // if null, use y's unit
      if ( u == null ) {
	 u = p.y.getUnit();

	 // if still null, use z's unit
	 if ( u == null ) {
	    u = p.z.getUnit();

	    // If still null, then just use METER.
	    if ( u == null ) {
	       u = SI.METER;
	    }
	 }
      }

      // get the lengths in this unit
      double newx = p.x.getValue( u );
      double newy = p.y.getValue( u );
      double newz = p.z.getValue( u );

      return new UnitPoint3D( newx, newy, newz, u );
   }


   /**
    * Returns the raw values when the unit matches, which skips conversion and its rounding. A null
    * desiredUnit throws on the equals call.
    */
   public Point3D getValue( Unit desiredUnit )
   {
      assert( d_unit != null );

      if ( desiredUnit.equals( d_unit ) ) {
	 return new Point3D( x, y, z );
      }

      return new Point3D(
	 UnitDouble.convert( x, d_unit, desiredUnit ),
	 UnitDouble.convert( y, d_unit, desiredUnit ),
	 UnitDouble.convert( z, d_unit, desiredUnit )
      );
   }


   /**
    * Returns a point in javax.vecmath.Point3d format.
    */
   public Point3d getPoint3dValue( Unit desiredUnit )
   {
      assert( d_unit != null );

      if ( desiredUnit.equals( d_unit ) ) {
	 return new Point3d( x, y, z );
      }

      return new Point3d(
	 UnitDouble.convert( x, d_unit, desiredUnit ),
	 UnitDouble.convert( y, d_unit, desiredUnit ),
	 UnitDouble.convert( z, d_unit, desiredUnit )
      );
   }


   /**
    * Returns a point in javax.vecmath.Vector3d format.
    */
   public Vector3d getVector3dValue( Unit desiredUnit )
   {
      assert( d_unit != null );

      if ( desiredUnit.equals( d_unit ) ) {
	 return new Vector3d( x, y, z );
      }

      return new Vector3d(
	 UnitDouble.convert( x, d_unit, desiredUnit ),
	 UnitDouble.convert( y, d_unit, desiredUnit ),
	 UnitDouble.convert( z, d_unit, desiredUnit )
      );
   }


   /**
    * The caller owns the array, which must hold at least three slots.
    */
   public void getData( double[] data, Unit desiredUnit )
   {
      assert data.length >= 3;
      data[0] = x( desiredUnit );
      data[1] = y( desiredUnit );
      data[2] = z( desiredUnit );
   }




   /**
    * The copy is shallow, which is enough because the fields are doubles and the shared Unit is
    * not changed by this class.
    */
   public Object clone()
   {
      try {
	 return super.clone();
      }
      catch (CloneNotSupportedException e) {
	 // Cannot happen because the class implements Cloneable.
	 assert false;
	 return null;
      }
   }


   /**
    * Wraps the stored value with this point's unit; each call gives a new object.
    */
   public UnitDouble xu()
   {
      return new UnitDouble( x, d_unit );
   }

   public UnitDouble yu()
   {
      return new UnitDouble( y, d_unit );
   }

   public UnitDouble zu()
   {
      return new UnitDouble( z, d_unit );
   }

   public double x( Unit desiredUnit )
   {
      return UnitDouble.convert( x, d_unit, desiredUnit );
   }

   public double y( Unit desiredUnit )
   {
      return UnitDouble.convert( y, d_unit, desiredUnit );
   }

   public double z( Unit desiredUnit )
   {
      return UnitDouble.convert( z, d_unit, desiredUnit );
   }

   /**
    * Sets the x coordinate (overwriting whatever it was).
    * The value is converted to the unit of this point.
    */
   public void setX( UnitDouble x )
   {
      // The stored value is converted into this point's unit, so d_unit must be set before any
      // setter is called.
      this.x = x.getValue( d_unit );
   }

   /**
    * Sets the y coordinate (overwriting whatever it was).
    * The value is converted to the unit of this point.
    */
   public void setY( UnitDouble y )
   {
      this.y = y.getValue( d_unit );
   }

   /**
    * Sets the z coordinate (overwriting whatever it was).
    * The value is converted to the unit of this point.
    */
   public void setZ( UnitDouble z )
   {
      this.z = z.getValue( d_unit );
   }


   public double x()
   {
      return x;
   }

   public double y()
   {
      return y;
   }

   public double z()
   {
      return z;
   }


   public Unit getUnit()
   {
      return d_unit;
   }


   /**
    * Set the default unit of the point.  This unit will be used in
    * convertions.  This unit can be null.
    */
   public void setUnit( Unit u )
   {
      d_unit = u;
   }


   /**
    * The other point is converted into this point's unit first. For example, adding (1, 0, 0) in
    * metres to (10, 0, 0) in centimetres gives (110, 0, 0) in centimetres.
    */
   public void add( UnitPoint3D p )
   {
      x += p.x( d_unit );
      y += p.y( d_unit );
      z += p.z( d_unit );
   }


   public boolean equals( Object obj )
   {
      // Quick test
      if ( obj == this ) return true;
 
      // If the object is not a 3d coordinate, return false
      if ( !(obj instanceof UnitPoint3D) )
	 return false;

      // Cast the object to a 3d coordinate
      UnitPoint3D p = (UnitPoint3D)obj;

      // Test the length and units
      if ( d_unit.equals( p.d_unit ) ) {
	 return ( x == p.x && y == p.y && z == p.z );
      }
      else {
	 return ( xu().equals( p.xu() ) &&
		  yu().equals( p.yu() ) &&
		  zu().equals( p.zu() ) );
      }
   }


   public String toString()
   {
      return "(" + x + "," + y + "," + z + ") " + d_unit;
   }



   /**
    * Coordinates are stored as bare doubles in d_unit and have meaning only together with it.
    */
   private double x;

   private double y;

   private double z;

   /**
    * Unit of the coordinates.
    */
   private Unit d_unit;
}
