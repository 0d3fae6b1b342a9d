// Stand-in for the maker's thunderheadeng library (not available): UnitAABox, an immutable
// axis-aligned box whose bounds share one physical unit.
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;

/**
 * Units-aware axis-aligned box.
 */
public class UnitAABox implements Serializable, Cloneable
{
	static final long serialVersionUID = 1;

	public final double minx, miny, minz, maxx, maxy, maxz;
	public final Unit unit;

	/**
	 * An empty (inverted, invalid) box in metres; the first add() takes the other box's bounds.
	 */
	public UnitAABox()
	{
		this( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
			-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, SI.METER );
	}

	public UnitAABox( UnitAABox o )
	{
		this( o.minx, o.miny, o.minz, o.maxx, o.maxy, o.maxz, o.unit );
	}

	public UnitAABox( Point3d min, Point3d max, Unit unit )
	{
		this( min.x, min.y, min.z, max.x, max.y, max.z, unit );
	}

	public UnitAABox( double minx, double miny, double minz,
		double maxx, double maxy, double maxz, Unit unit )
	{
		this.minx = minx;
		this.miny = miny;
		this.minz = minz;
		this.maxx = maxx;
		this.maxy = maxy;
		this.maxz = maxz;
		this.unit = unit;
	}

	/**
	 * The box takes min's unit; max is converted into it.
	 */
	public UnitAABox( UnitPoint3D min, UnitPoint3D max )
	{
		this( min.getPoint3dValue( min.getUnit()), max.getPoint3dValue( min.getUnit()), min.getUnit());
	}

	/**
	 * @param bb bounds, read in unit
	 */
	public UnitAABox( AABox bb, Unit unit )
	{
		this( bb.getMin(), bb.getMax(), unit );
	}

	/**
	 * @return true if min <= max on every axis
	 */
	public boolean isValid()
	{
		return minx <= maxx && miny <= maxy && minz <= maxz;
	}

	/**
	 * @return the union of this box and o, in this box's unit
	 */
	public UnitAABox add( UnitAABox o )
	{
		Converter map = o.unit.getConverterTo( unit );
		return new UnitAABox(
			Math.min( minx, map.convert( o.minx )),
			Math.min( miny, map.convert( o.miny )),
			Math.min( minz, map.convert( o.minz )),
			Math.max( maxx, map.convert( o.maxx )),
			Math.max( maxy, map.convert( o.maxy )),
			Math.max( maxz, map.convert( o.maxz )),
			unit );
	}

	public UnitPoint3D getCenter()
	{
		return new UnitPoint3D( ( minx + maxx ) * 0.5, ( miny + maxy ) * 0.5, ( minz + maxz ) * 0.5, unit );
	}

	public Point3d getMin( Unit outUnit )
	{
		Converter map = unit.getConverterTo( outUnit );
		return new Point3d( map.convert( minx ), map.convert( miny ), map.convert( minz ));
	}

	public Point3d getMax( Unit outUnit )
	{
		Converter map = unit.getConverterTo( outUnit );
		return new Point3d( map.convert( maxx ), map.convert( maxy ), map.convert( maxz ));
	}

	public UnitPoint3D getMin()
	{
		return new UnitPoint3D( minx, miny, minz, unit );
	}

	public UnitPoint3D getMax()
	{
		return new UnitPoint3D( maxx, maxy, maxz, unit );
	}

	/**
	 * @return the bounds converted to outUnit
	 */
	public AABox getValue( Unit outUnit )
	{
		Converter map = unit.getConverterTo( outUnit );
		return new AABox( map.convert( minx ), map.convert( miny ), map.convert( minz ),
			map.convert( maxx ), map.convert( maxy ), map.convert( maxz ));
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
	 * Equal when both corners are equal (compatible units are converted).
	 */
	@Override
	public boolean equals( Object o )
	{
		if( !( o instanceof UnitAABox ))
			return false;
		UnitAABox b = (UnitAABox) o;
		return getMin().equals( b.getMin()) && getMax().equals( b.getMax());
	}

	@Override
	public int hashCode()
	{
		return 947183593 + getMin().hashCode() + getMax().hashCode();
	}

	@Override
	public String toString()
	{
		return "[" + getMin() + " - " + getMax() + "]";
	}
}
