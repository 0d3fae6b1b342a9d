// Stand-in for the maker's thunderheadeng library (not available): UnitPoint3D, an immutable 3D
// point (or vector) whose coordinates share one physical unit.
package thunderheadeng.units;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;

/**
 * Immutable 3D point with units.
 */
public class UnitPoint3D implements Serializable
{
	static final long serialVersionUID = 1;

	private final double x;
	private final double y;
	private final double z;
	private final Unit d_unit;

	public UnitPoint3D( List<UnitDouble> coords )
	{
		this( coords.get( 0 ), coords.get( 1 ), coords.get( 2 ));
	}

	public UnitPoint3D( UnitDouble... coords )
	{
		this( coords[0], coords[1], coords[2] );
	}

	/**
	 * The point takes x's unit; y and z are converted into it.
	 */
	public UnitPoint3D( UnitDouble x, UnitDouble y, UnitDouble z )
	{
		this( x.getValueNoUnit(), y.getValue( x.getUnit()), z.getValue( x.getUnit()), x.getUnit());
	}

	/**
	 * Raw values in the given unit; they are not converted.
	 */
	public UnitPoint3D( double x, double y, double z, Unit unit )
	{
		this.x = x;
		this.y = y;
		this.z = z;
		d_unit = unit;
	}

	public UnitPoint3D( double[] data, Unit unit )
	{
		this( data[0], data[1], data[2], unit );
	}

	public UnitPoint3D( Tuple3d vec, Unit unit )
	{
		this( vec.x, vec.y, vec.z, unit );
	}

	/**
	 * @return this point converted to unit u
	 */
	public UnitPoint3D convert( Unit u )
	{
		Converter cvt = d_unit.getConverterTo( u );
		return new UnitPoint3D( cvt.convert( x ), cvt.convert( y ), cvt.convert( z ), u );
	}

	public static UnitPoint3D convert( Point3d p, Unit from, Unit to )
	{
		Converter cvt = from.getConverterTo( to );
		return new UnitPoint3D( cvt.convert( p.x ), cvt.convert( p.y ), cvt.convert( p.z ), to );
	}

	/**
	 * @return the coordinates converted to desiredUnit
	 */
	public Point3d getValue( Unit desiredUnit )
	{
		return new Point3d( x( desiredUnit ), y( desiredUnit ), z( desiredUnit ));
	}

	public Point3d getPoint3dValue( Unit desiredUnit )
	{
		return getValue( desiredUnit );
	}

	public Vector3d getVector3dValue( Unit desiredUnit )
	{
		return new Vector3d( x( desiredUnit ), y( desiredUnit ), z( desiredUnit ));
	}

	/**
	 * Writes the coordinates converted to desiredUnit into data[0..2].
	 */
	public void getData( double[] data, Unit desiredUnit )
	{
		data[0] = x( desiredUnit );
		data[1] = y( desiredUnit );
		data[2] = z( desiredUnit );
	}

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
	 * @return the raw x coordinate, in this point's unit
	 */
	public double x()
	{
		return x;
	}

	/**
	 * @return the raw y coordinate, in this point's unit
	 */
	public double y()
	{
		return y;
	}

	/**
	 * @return the raw z coordinate, in this point's unit
	 */
	public double z()
	{
		return z;
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/**
	 * @return this + p, in this point's unit
	 */
	public UnitPoint3D add( UnitPoint3D p )
	{
		if( p.x == 0 && p.y == 0 && p.z == 0 ) return this;
		return new UnitPoint3D( x + p.x( d_unit ), y + p.y( d_unit ), z + p.z( d_unit ), d_unit );
	}

	/**
	 * Adds this point, in unit, to the box (which grows to hold it).
	 */
	public void add( AABox box, Unit unit )
	{
		box.addPoint( x( unit ), y( unit ), z( unit ) );
	}

	/**
	 * @return this - p, in this point's unit
	 */
	public UnitPoint3D sub( UnitPoint3D p )
	{
		if( p.x == 0 && p.y == 0 && p.z == 0 ) return this;
		return new UnitPoint3D( x - p.x( d_unit ), y - p.y( d_unit ), z - p.z( d_unit ), d_unit );
	}

	//
	// Object
	//

	/**
	 * Equal when the units are compatible and the coordinates are equal after converting p into
	 * this point's unit.
	 */
	@Override
	public boolean equals( Object obj )
	{
		if( obj == this ) return true;
		if( !( obj instanceof UnitPoint3D )) return false;
		UnitPoint3D p = (UnitPoint3D) obj;
		if( d_unit.equals( p.d_unit ))
			return x == p.x && y == p.y && z == p.z;
		return UnitDouble.areCompatible( d_unit, p.d_unit )
			&& x == p.x( d_unit ) && y == p.y( d_unit ) && z == p.z( d_unit );
	}

	@Override
	public int hashCode()
	{
		return UnitDouble.hashCode( x + y + z, d_unit );
	}

	@Override
	public String toString()
	{
		return "(" + x + "," + y + "," + z + ") " + d_unit;
	}
}
