/*
 * Holds a 2D point whose x and y are separate UnitDouble values, so each coordinate may carry its
 * own unit. Constructors take AWT or vecmath points, plain numbers or an array, and wrap the
 * numbers in UnitDouble objects of one unit. Getters convert both coordinates into one requested
 * unit and return a new AWT or vecmath point, or fill a caller's array.
 */
package eltabex.legacy_2006_2;

import java.awt.geom.Point2D;
import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

public class UnitPoint2D implements Serializable, Cloneable
{
   static final long serialVersionUID = 1L;
   
   
   /**
    * Keeps the given objects themselves, not copies.
    */
   public UnitPoint2D( UnitDouble x, UnitDouble y )
   {
      this.x = x;
      this.y = y;
   }

   public UnitPoint2D( java.awt.geom.Point2D p, Unit unit )
   {
      this( p.getX(), p.getY(), unit );
   }
   
   public UnitPoint2D( javax.vecmath.Point2d p, Unit unit )
   {
      this( p.x, p.y, unit );
   }
   
   
   public UnitPoint2D( double x, double y, Unit unit )
   {
      this( new UnitDouble( x, unit ), new UnitDouble( y, unit ) );
   }
   
   
   /**
    * Reads only the first two entries; the length check runs only with assertions enabled,
    * otherwise a shorter array throws ArrayIndexOutOfBoundsException.
    */
   public UnitPoint2D( double[] data, Unit unit )
   {
      assert data.length >= 2;
      x = new UnitDouble( data[0], unit );
      y = new UnitDouble( data[1], unit );
   }
   
   
   public java.awt.geom.Point2D.Double getValue( Unit desiredUnit )
   {
      return new Point2D.Double( x.getValue( desiredUnit ),
				 y.getValue( desiredUnit ) );
   }
   
   
   public javax.vecmath.Point2d getP2dValue( Unit desiredUnit ) {
      return new javax.vecmath.Point2d( x.getValue( desiredUnit ),
					y.getValue( desiredUnit ) );
   }

   
   /**
    * Writes only data[0] and data[1], each converted to desiredUnit, and leaves the rest of the
    * array untouched.
    */
   public void getData( double[] data, Unit desiredUnit )
   {
      assert data.length >= 2;
      data[0] = x.getValue( desiredUnit );
      data[1] = y.getValue( desiredUnit );
   }
   
   
   /**
    * Builds a new point from clones of both coordinates, so the copy shares no UnitDouble with
    * this one.
    */
   public Object clone()
   {
      return new UnitPoint2D( (UnitDouble)x.clone(), (UnitDouble)y.clone() );
   }
   
   
   public boolean equals( Object obj )
   {
      if ( !(obj instanceof UnitPoint2D) )
	 return false;
      
      UnitPoint2D p = (UnitPoint2D)obj;
      if ( x.equals( p.x ) && y.equals( p.y ) )
	 return true;
      return false;
   }
   
   
   public String toString()
   {
      // When both units match, the unit is printed once after the pair, as (1.0, 2.0) followed by
      // the unit text; otherwise each coordinate prints through its own toString.
      if ( x.getUnit().equals( y.getUnit() ) ) {
	 return "(" + x.getValueNoUnit() + ", " +
	    y.getValueNoUnit() + ") " +
	    x.getUnit().toString();
      }
      return "(" + x + ", " + y + ")";
   }
   
   
   public UnitDouble x, y;
   
}
