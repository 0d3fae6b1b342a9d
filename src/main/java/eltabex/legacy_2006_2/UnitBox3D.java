/*
 * Holds a box given by lower and upper bounds on x, y and z, each bound a UnitDouble that may
 * carry its own unit. A box is built from existing UnitDouble objects or from six plain numbers in
 * one Unit. It is copied deeply by clone and compared bound by bound through UnitDouble.equals.
 */
package eltabex.legacy_2006_2;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * A box bounding a volume whose corner coordinates are made up of
 * <code>UnitDouble</code> objects.
 */
public class UnitBox3D implements Serializable, Cloneable
{
   static final long serialVersionUID = 1L;


   public UnitDouble minX;
   public UnitDouble maxX;

   public UnitDouble minY;
   public UnitDouble maxY;

   public UnitDouble minZ;
   public UnitDouble maxZ;


   /**
    * Keeps references to the given objects rather than copies; the arguments come as all three
    * minimums, then all three maximums.
    */
   public UnitBox3D( UnitDouble minX, UnitDouble minY, UnitDouble minZ,
		     UnitDouble maxX, UnitDouble maxY, UnitDouble maxZ )
   {
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      this.minZ = minZ;
      this.maxZ = maxZ;
   }

   /**
    * Wraps each number in a new UnitDouble of the same unit, e.g. (0, 0, 0, 2, 3, 4, u) gives a 2
    * by 3 by 4 box in u.
    */
   public UnitBox3D( double minX, double minY, double minZ,
		     double maxX, double maxY, double maxZ,
		     Unit u )
   {
      this.minX = new UnitDouble( minX, u );
      this.maxX = new UnitDouble( maxX, u );
      this.minY = new UnitDouble( minY, u );
      this.maxY = new UnitDouble( maxY, u );
      this.minZ = new UnitDouble( minZ, u );
      this.maxZ = new UnitDouble( maxZ, u );
   }


   public Object clone() throws CloneNotSupportedException
   {
      // super.clone copies only the references, so each bound is replaced by its own clone to keep
      // the copy apart from this box.
      UnitBox3D clone = (UnitBox3D)super.clone();

      clone.minX = (UnitDouble)minX.clone();
      clone.maxX = (UnitDouble)maxX.clone();
      clone.minY = (UnitDouble)minY.clone();
      clone.maxY = (UnitDouble)maxY.clone();
      clone.minZ = (UnitDouble)minZ.clone();
      clone.maxZ = (UnitDouble)maxZ.clone();

      return clone;
   }


   public boolean equals( Object obj )
   {
      // If the object is not a box, return false
      if ( !(obj instanceof UnitBox3D) )
	 return false;

      // Cast the object to a box object
      UnitBox3D p = (UnitBox3D)obj;

      // Test all six bounds
      if ( minX.equals( p.minX ) && maxX.equals( p.maxX ) &&
	   minY.equals( p.minY ) && maxY.equals( p.maxY ) &&
	   minZ.equals( p.minZ ) && maxZ.equals( p.maxZ ) )
      {
	 return true;
      }

      return false;
   }
   
}
