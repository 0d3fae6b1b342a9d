package eltabex.legacy_2006_2;

import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * A system of two general Units that represent a point in 2D space.
 */
public class UnitPoint2D implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;      
	
	/** position in x direction of this point */
	public UnitDouble x;
	
	/** position in y direction of this point */
	public UnitDouble y;
	
	/**
	 * Instantiate 2D Point from generic types
	 * @param x	position in x direction as a general Unit
	 * @param y	position in y direction as a general Unit
	 */
	public UnitPoint2D( final UnitDouble x, final UnitDouble y ) {
		this.x = x;
		this.y = y;
	}

   /**
    * Instantiate a unit point from a two dimensional <code>double[]</code>
    * array
    * @param data	data array that points are stored in
    * @param unit	Unit that each of the ( x, y ) pairs are assumed to be in
    */
   public UnitPoint2D( final double[] data, final Unit unit ) {
   	// The assert is checked only when assertions are enabled; otherwise a short array fails with
   	// ArrayIndexOutOfBoundsException at data[1]. Extra elements are ignored.
   	assert ( data.length >= 2 );		
   	this.x = new UnitDouble( data[0], unit );
   	this.y = new UnitDouble( data[1], unit );
   }

	/**
	 * Instantiate a unit point from double values
	 * @param x	position in x direction
	 * @param y	position in y direction
	 * @param unit	Unit that each of the ( x, y ) pairs are assumed to be in
	 */
	public UnitPoint2D( final double x, final double y, final Unit unit ) {
		// Both coordinates get the same unit; a point with mixed units needs the UnitDouble
		// constructor.
		this( new UnitDouble( x, unit ),
			  new UnitDouble( y, unit ) );
	}

	/**
	 * Create a UnitPoint2D from an existing Point2D object
	 * @param p	Point2D to create UnitPoint2D from
	 * @param unit	Unit corresponding to Point2D
	 */
	public UnitPoint2D( final Point2D p, final Unit unit ) {
		this( (double)p.getX(), (double)p.getY(), unit );
	}

	/**
	 * Create a UnitPoint2D from an existing Point2d object
	 * @param p	Point2d to create UnitPoint2D from
	 * @param unit	Unit corresponding to Point2d
	 */
	public UnitPoint2D( final Point2d p, final Unit unit ) {
		this( (double)p.x, (double)p.y, unit );
	}

	/**
	 * Conversion method to transform a UnitPoint2D into a double representation
	 * at the desired unit 
	 * @param desiredUnit	unit to put information in
	 * @return	x-y values at the coordinates corresponding to x and y at desired unit
	 */
	public Point2D.Double getValue( final Unit desiredUnit ) {
    	// Each coordinate is converted to desiredUnit on its own. For example, x = 1 m and y = 50
    	// cm, asked for in metres, give (1.0, 0.5).
    	return new Point2D.Double( this.x.getValue( desiredUnit ), this.y.getValue( desiredUnit ) );
	}

	/**
	 * Conversion method to transform a UnitPoint2D into a double representation
	 * at the desired unit 
	 * @param desiredUnit	unit to put information in
	 * @return	x-y values at the coordinates corresponding to x and y at desired unit
	 */
	public Point2d getP2dValue( final Unit desiredUnit ) {
    	return new Point2d( this.x.getValue( desiredUnit ), this.y.getValue( desiredUnit ) );
	}

	/**
	 * Provide a conversion method to fill an existing array of data in the desired unit
	 * @param data	existing array to hold ( x, y ) point pairs (length >= 2)
	 * @param desiredUnit	unit to put information in
	 * @throws AssertionError	if length of data array is less than 2
	 */
	public void getData( final double[] data, final Unit desiredUnit ) {
    	// The array is filled in place, and only its first two slots are written.
    	assert ( data.length >= 2 );

		data[0] = this.x.getValue( desiredUnit );
		data[1] = this.y.getValue( desiredUnit );
	}

	/** 
	 * Deep clone support
	 * @return deep clone of this object
	 */
	public Object clone() {
		// Cloning both coordinates means a change to the copy never changes this point.
		return new UnitPoint2D( (UnitDouble)this.x.clone(), (UnitDouble)this.y.clone() );
	}
 
	/**
	 * Wrapper for {@link UnitDouble#equals UnitDouble.equals} method. Two Point2Ds are the
	 * same if and only all of their members are equivalent.
	 * @see UnitDouble#equals
	 * @param obj	other object to compare against
	 * @return	<code>true</code> if these UnitPoints are equal, <code>false</code> otherwise
	 */
	public boolean equals( final Object obj ) {
		if( !(obj instanceof UnitPoint2D) ) {
			return false;
		}
	
		UnitPoint2D p = (UnitPoint2D) obj;
		if ( this.x.equals( p.x ) &&
			 this.y.equals( p.y ) ) {
			return true;
		}
		else {
			return false;
		}
	}

	public String toString() {
		// When the units match, the unit is printed once after the pair, for example "(1.0, 2.0)
		// m". When they differ, each coordinate prints its own unit.
		if ( this.x.getUnit().equals( this.y.getUnit() ) ) {
		    return "(" + this.x.getValueNoUnit() + ", " + this.y.getValueNoUnit() + ") " + this.x.getUnit().toString();
		}
		else {
		    return "(" + this.x + ", " + this.y + ")";
		}
	}
 }
