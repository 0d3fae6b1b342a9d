package eltabex.legacy_2006_2;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * System of 6 General Units that represent a three dimensional 
 * rectangular prism in 3D space. This class does not care how
 * the points are defined or related to one another, just what
 * the <code>minimum</code> and <code>maximum</code> points are.
 * Note, no rectification takes place in this class.
 */
public class UnitBox3D implements Serializable, Cloneable {
   static final long serialVersionUID = 1L;      
   
   /** Minimum position in this Point's Prism representation in the x direction */
   public UnitDouble minX;
   
   /** Maximum position in this Point's Prism representation in the x direction */
   public UnitDouble maxX;
   
   /** Minimum position in this Point's Prism representation in the y direction */
   public UnitDouble minY;
   
   /** Maximum position in this Point's Prism representation in the y direction */
   public UnitDouble maxY;
   
   /** Minimum position in this Point's Prism representation in the z direction */
   public UnitDouble minZ;
   
   /** Maximum position in this Point's Prism representation in the z direction */
   public UnitDouble maxZ;
   
   /**
    * Instantiate a three dimensional point prism using the provided Units
    * @param minX	Minimum position in the x direction
    * @param minY	Minimum position in the y direction
    * @param minZ	Minimum position in the z direction
    * @param maxX	Maximum position in the x direction
    * @param maxY	Maximum position in the y direction
    * @param maxZ	Maximum position in the z direction
    */
   public UnitBox3D( final UnitDouble minX, final UnitDouble minY, final UnitDouble minZ,
   					 final UnitDouble maxX, final UnitDouble maxY, final UnitDouble maxZ ) {
   	this.minX = minX;
   	this.maxX = maxX;
   	this.minY = minY;
   	this.maxY = maxY;
   	this.minZ = minZ;
   	this.maxZ = maxZ;
   }

	/**
	 * Instantiate a box from double values in a single unit
	 * @param minX	Minimum position in the x direction
	 * @param minY	Minimum position in the y direction
	 * @param minZ	Minimum position in the z direction
	 * @param maxX	Maximum position in the x direction
	 * @param maxY	Maximum position in the y direction
	 * @param maxZ	Maximum position in the z direction
	 * @param u	Unit that each of the x, y, and z positions use
	 */
	public UnitBox3D( final double minX, final double minY, final double minZ,
					  final double maxX, final double maxY, final double maxZ,
					  final Unit u ) {
		this.minX = new UnitDouble( minX, u );
		this.maxX = new UnitDouble( maxX, u );
		this.minY = new UnitDouble( minY, u );
		this.maxY = new UnitDouble( maxY, u );
		this.minZ = new UnitDouble( minZ, u );
		this.maxZ = new UnitDouble( maxZ, u );
	}
		
   /**
    * Deep clone support 
    * @return	deep clone of this object
    */
   public Object clone() throws CloneNotSupportedException {
		// super.clone copies the references, so each coordinate is then cloned so the copy shares
		// no UnitDouble with the original.
		UnitBox3D clone = (UnitBox3D)super.clone(); 
		
		clone.minX = (UnitDouble)this.minX.clone();
		clone.maxX = (UnitDouble)this.maxX.clone();
		clone.minY = (UnitDouble)this.minY.clone();
		clone.maxY = (UnitDouble)this.maxY.clone();
		clone.minZ = (UnitDouble)this.minZ.clone();
		clone.maxZ = (UnitDouble)this.maxZ.clone();
		
		return clone;	
   }

	/**
	 * Wrapper for {@link UnitDouble#equals UnitDouble.equals} method. Two boxes are the
	 * same if and only all of their members are equivalent.
	 * @see UnitDouble#equals
	 * @param obj	other object to compare against
	 * @return	<code>true</code> if these boxes are equal, <code>false</code> otherwise
	 */
	public boolean equals( final Object obj ) {
			if( !(obj instanceof UnitBox3D) ) {
			return false;
			}
			
			UnitBox3D p = (UnitBox3D) obj;
			// Any null coordinate on this box throws a NullPointerException here, since equals is
			// called on it directly.
			if ( this.minX.equals( p.minX ) && this.maxX.equals( p.maxX ) &&
				 this.minY.equals( p.minY ) && this.maxY.equals( p.maxY ) &&
				 this.minZ.equals( p.minZ ) && this.maxZ.equals( p.maxZ ) ) {
				return true;
		}
		else {
				return false;
		}
	}
}
