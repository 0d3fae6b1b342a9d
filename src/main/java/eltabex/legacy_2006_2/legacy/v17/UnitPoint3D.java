/*
 * A 3D point whose x, y and z each carry their own unit, so the coordinates may differ in unit
 * until they are read back. The read methods convert all three into one requested unit, and clone
 * copies each coordinate.
 */
package eltabex.legacy_2006_2.legacy.v17;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * A 3D point consisting of a UnitDouble for each coordinate.
 */
public class UnitPoint3D implements Serializable, Cloneable {

	static final long serialVersionUID = 1L;

	public UnitDouble x;
	
	public UnitDouble y;
	
	public UnitDouble z;

	/**
	 * Leaves x, y and z null, so the read, clone, equals and toString methods need them set first.
	 */
	public UnitPoint3D() {	}
	
	public UnitPoint3D( UnitDouble x, UnitDouble y, UnitDouble z ){		
		this.x = x;
		this.y = y;
		this.z = z;		
	}
	
	public UnitPoint3D( double x, double y, double z, Unit unit ) {
		this( new UnitDouble(x, unit), new UnitDouble(y, unit), new UnitDouble(z, unit));		
	}
	
	public UnitPoint3D(Tuple3d vec, Unit unit) {
		this( new UnitDouble(vec.x, unit), new UnitDouble(vec.y, unit),	new UnitDouble(vec.z, unit));
	}

	public void set(double x, double y, double z, Unit unit) {
		this.x = new UnitDouble(x, unit);
		this.y = new UnitDouble(y, unit);
		this.z = new UnitDouble(z, unit);
	}
	
	public Point3d getPoint3dValue( Unit desiredUnit )
	{
		// Each coordinate is converted to desiredUnit on its own, so mixed units come out
		// consistent.
		return new Point3d( 
				x.getValue( desiredUnit), 
				y.getValue( desiredUnit),
				z.getValue( desiredUnit) );
	}
	
	public Vector3d getVector3dValue( Unit desiredUnit )
	{
		return new Vector3d( 
				x.getValue( desiredUnit), 
				y.getValue( desiredUnit),
				z.getValue( desiredUnit) );
	}	

	public Object clone()
	{
		// Each coordinate is cloned, so changing the copy leaves this point unchanged.
		return new UnitPoint3D(
				(UnitDouble)x.clone(), 
				(UnitDouble)y.clone(), 
				(UnitDouble)z.clone()
		);
	}
	
	public boolean equals( Object obj ) {
		if ( !(obj instanceof UnitPoint3D) ) return false;
		UnitPoint3D p = (UnitPoint3D)obj;
		// The check defers to UnitDouble.equals for each coordinate, and this point's coordinates
		// must not be null.
		if ( x.equals(p.x) && y.equals(p.y) && z.equals(p.z) )
			return true;
		return false;
	}
	
	public String toString()
	{
		return "("+x+","+y+","+z+")";
	}
	
}
