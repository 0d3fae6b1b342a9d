// Stand-in for the maker's thunderheadeng library (not available): UnitLineSeg3D, an immutable
// 3D line segment whose end points share one physical unit.
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

/**
 * Units-aware 3D line segment.
 */
public class UnitLineSeg3D implements Serializable, Cloneable
{
	final static long serialVersionUID = 1;

	public final double p1x, p1y, p1z, p2x, p2y, p2z;
	public final Unit unit;

	public UnitLineSeg3D( double p1x, double p1y, double p1z,
		double p2x, double p2y, double p2z, Unit unit )
	{
		this.p1x = p1x;
		this.p1y = p1y;
		this.p1z = p1z;
		this.p2x = p2x;
		this.p2y = p2y;
		this.p2z = p2z;
		this.unit = unit;
	}

	public UnitLineSeg3D( Point3d p1, Point3d p2, Unit u )
	{
		this( p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, u );
	}

	/**
	 * The segment takes p1's unit; p2 is converted into it.
	 */
	public UnitLineSeg3D( UnitPoint3D p1, UnitPoint3D p2 )
	{
		this( p1.getPoint3dValue( p1.getUnit()), p2.getPoint3dValue( p1.getUnit()), p1.getUnit());
	}

	public Point3d getP1( Unit outunit )
	{
		Converter map = unit.getConverterTo( outunit );
		return new Point3d( map.convert( p1x ), map.convert( p1y ), map.convert( p1z ));
	}

	public Point3d getP2( Unit outunit )
	{
		Converter map = unit.getConverterTo( outunit );
		return new Point3d( map.convert( p2x ), map.convert( p2y ), map.convert( p2z ));
	}

	public UnitPoint3D getP1()
	{
		return new UnitPoint3D( p1x, p1y, p1z, unit );
	}

	public UnitPoint3D getP2()
	{
		return new UnitPoint3D( p2x, p2y, p2z, unit );
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch( CloneNotSupportedException e )
		{
			throw new AssertionError( e );
		}
	}

	/**
	 * Equal when both end points are equal, in order.
	 */
	@Override
	public boolean equals( Object o )
	{
		if( !( o instanceof UnitLineSeg3D ))
			return false;
		UnitLineSeg3D s = (UnitLineSeg3D) o;
		return getP1().equals( s.getP1()) && getP2().equals( s.getP2());
	}

	@Override
	public int hashCode()
	{
		return -2089245877 + getP1().hashCode() + getP2().hashCode();
	}

	@Override
	public String toString()
	{
		return "[" + getP1() + " - " + getP2() + "]";
	}
}
