// Stand-in for the maker's thunderheadeng library (not available): UnitDouble, an immutable
// double value with a physical unit, converting between compatible units.
package thunderheadeng.units;

import java.io.Serializable;
import java.text.NumberFormat;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Unit;

/**
 * UnitDouble represents a unit-aware double value. It is immutable.
 */
public class UnitDouble implements Serializable, Comparable<UnitDouble>
{
	static final long serialVersionUID = 1;

	private final double d_value;
	private final Unit d_unit;

	/**
	 * @param value value component
	 * @param unit unit component
	 */
	public UnitDouble( double value, Unit unit )
	{
		d_value = value;
		d_unit = unit;
	}

	/**
	 * @return this when newUnit is compatible with the current unit, otherwise the same number in
	 *   newUnit.
	 */
	public UnitDouble reinterpret( Unit newUnit )
	{
		return isCompatible( newUnit ) ? this : new UnitDouble( d_value, newUnit );
	}

	/**
	 * @return this value converted to the given unit
	 * @throws ConversionException if the units are incompatible
	 */
	public UnitDouble convert( Unit unit )
	{
		return from( d_value, d_unit, unit );
	}

	/**
	 * @return a UnitDouble in unit "to" holding val (given in unit "from") converted.
	 */
	public static UnitDouble from( double val, Unit from, Unit to )
	{
		return new UnitDouble( convert( val, from, to ), to );
	}

	public boolean isInfinite()
	{
		return Double.isInfinite( d_value );
	}

	public boolean isCompatible( Unit unit )
	{
		return areCompatible( d_unit, unit );
	}

	/**
	 * @return the value converted to the given unit
	 * @throws ConversionException if the units are incompatible
	 */
	public double getValue( Unit unit )
	{
		if( d_unit == unit )
			return d_value;
		if( ! areCompatible( d_unit, unit ))
			throw formatError( d_unit, unit );
		return d_unit.getConverterTo( unit ).convert( d_value );
	}

	/**
	 * Same as {@link #getValue(Unit)}.
	 */
	public double get( Unit unit )
	{
		return getValue( unit );
	}

	/**
	 * @return the value in the current unit of this UnitDouble
	 */
	public double getRawValue()
	{
		return d_value;
	}

	/**
	 * @return the value in the current unit of this UnitDouble
	 */
	public double getValueNoUnit()
	{
		return d_value;
	}

	public Unit getUnit()
	{
		return d_unit;
	}

	/**
	 * Converts a value in one unit to a value in another.
	 * @throws ConversionException if the units are incompatible
	 */
	public static double convert( double value, Unit from, Unit to )
	{
		if( from.equals( to ))
			return value;
		if( ! areCompatible( from, to ))
			throw formatError( from, to );
		return from.getConverterTo( to ).convert( value );
	}

	//----------------------------------------------------------------------------
	// Arithmetic: the result is in the unit of this value.
	//----------------------------------------------------------------------------

	/**
	 * @return the non-negative difference between this value and val, in this unit (or val's
	 *   unit when this has none)
	 */
	public UnitDouble diff( UnitDouble val )
	{
		if( d_unit == val.d_unit || val.d_unit == null )
			return new UnitDouble( Math.abs( d_value - val.d_value ), d_unit );
		if( d_unit == null )
			return new UnitDouble( Math.abs( d_value - val.d_value ), val.d_unit );
		double otherVal = val.d_unit.getConverterTo( d_unit ).convert( val.d_value );
		return new UnitDouble( Math.abs( d_value - otherVal ), d_unit );
	}

	public UnitDouble add( UnitDouble rhs )
	{
		return add( rhs.d_value, rhs.d_unit );
	}

	protected UnitDouble add( double val, Unit unit )
	{
		double newValue;
		if( d_unit == unit )
			newValue = d_value + val;
		else if( ! areCompatible( d_unit, unit ))
			throw formatError( d_unit, unit );
		else
			newValue = d_value + unit.getConverterTo( d_unit ).convert( val );
		return new UnitDouble( newValue, d_unit );
	}

	public UnitDouble sub( UnitDouble rhs )
	{
		return add( - rhs.d_value, rhs.d_unit );
	}

	/**
	 * @return the product, in the product of both units
	 */
	public UnitDouble multiply( UnitDouble rhs )
	{
		return new UnitDouble( d_value * rhs.d_value, d_unit.multiply( rhs.d_unit ));
	}

	/**
	 * @return the quotient, in the quotient of both units
	 */
	public UnitDouble divide( UnitDouble rhs )
	{
		return new UnitDouble( d_value / rhs.d_value, d_unit.divide( rhs.d_unit ));
	}

	/**
	 * @return the square root, in the square root of the unit
	 */
	public UnitDouble sqrt()
	{
		return new UnitDouble( Math.sqrt( d_value ), d_unit.root( 2 ));
	}

	public UnitDouble scale( double rhs )
	{
		return new UnitDouble( d_value * rhs, d_unit );
	}

	public UnitDouble abs()
	{
		return new UnitDouble( Math.abs( d_value ), d_unit );
	}

	public UnitDouble negate()
	{
		return new UnitDouble( - d_value, d_unit );
	}

	/**
	 * @return the smaller of both values (ud2 on a tie), each keeping its own unit
	 */
	public static UnitDouble min( UnitDouble ud1, UnitDouble ud2 )
	{
		return ud1.compareTo( ud2 ) < 0 ? ud1 : ud2;
	}

	/**
	 * @return the larger of both values (ud2 on a tie), each keeping its own unit
	 */
	public static UnitDouble max( UnitDouble ud1, UnitDouble ud2 )
	{
		return ud1.compareTo( ud2 ) > 0 ? ud1 : ud2;
	}

	/**
	 * Non-tolerant comparison as in Double.compare, after converting o into this unit.
	 * @throws ConversionException if the units are incompatible
	 */
	@Override
	public int compareTo( UnitDouble o )
	{
		Unit unit = o.d_unit;
		if( d_unit == unit )
			return Double.compare( d_value, o.d_value );
		if( ! areCompatible( d_unit, unit ))
			throw formatError( d_unit, unit );
		return Double.compare( d_value, unit.getConverterTo( d_unit ).convert( o.d_value ));
	}

	//----------------------------------------------------------------------------
	// Tolerant comparison: o is converted into this unit, tol is in this unit.
	//----------------------------------------------------------------------------

	public boolean lt( UnitDouble o, double tol )
	{
		return d_value - o.getValue( d_unit ) < -tol;
	}

	public boolean le( UnitDouble o, double tol )
	{
		return d_value - o.getValue( d_unit ) <= tol;
	}

	public boolean gt( UnitDouble o, double tol )
	{
		return d_value - o.getValue( d_unit ) > tol;
	}

	public boolean ge( UnitDouble o, double tol )
	{
		return d_value - o.getValue( d_unit ) >= -tol;
	}

	public boolean eq( UnitDouble o, double tol )
	{
		return Math.abs( d_value - o.getValue( d_unit )) <= tol;
	}

	private static ConversionException formatError( Unit invalidUnit, Unit expectedUnit )
	{
		return new ConversionException( String.format( "Cannot convert from %1$s to %2$s.",
				invalidUnit, expectedUnit ));
	}

	//----------------------------------------------------------------------------
	// Object
	//----------------------------------------------------------------------------

	/**
	 * Equal when the units are compatible and the values are equal after conversion.
	 */
	@Override
	public boolean equals( Object obj )
	{
		if( !( obj instanceof UnitDouble ))
			return false;
		UnitDouble o = (UnitDouble) obj;
		if( d_unit == o.d_unit )
			return Double.compare( d_value, o.d_value ) == 0;
		if( d_unit == null || o.d_unit == null || ! areCompatible( d_unit, o.d_unit ))
			return false;
		return compareTo( o ) == 0;
	}

	@Override
	public int hashCode()
	{
		return hashCode( d_value, d_unit );
	}

	/**
	 * @return a hash of val converted to the system unit of u, so that equal values in
	 *   different compatible units hash alike
	 */
	public static int hashCode( double val, Unit u )
	{
		if( u == null )
			return Double.hashCode( val );
		Unit systemUnit = u.getSystemUnit();
		return Double.hashCode( u.getConverterTo( systemUnit ).convert( val ));
	}

	/**
	 * @return true if o equals this value within a relative tolerance of one part in a million
	 */
	public boolean tolEquals( UnitDouble o )
	{
		if( o == null ) return false;
		double a = d_value;
		double b = convert( o.d_value, o.d_unit, d_unit );
		double diff = Math.abs( a - b );
		if( diff == 0.0 ) return true;
		return diff <= Math.abs( Math.min( a, b ) / 1.0E6 );
	}

	/**
	 * @return true if o, converted to this unit, is within epsilon (in this unit) of this value
	 */
	public boolean epsilonEquals( UnitDouble o, double epsilon )
	{
		if( o == null ) return false;
		return Math.abs( d_value - convert( o.d_value, o.d_unit, d_unit )) <= epsilon;
	}

	public String format( NumberFormat nf )
	{
		return nf.format( d_value ) + " " + d_unit;
	}

	@Override
	public String toString()
	{
		return d_value + " " + d_unit;
	}

	/**
	 * @return true if both units are compatible and a converter between them can be had
	 */
	public static boolean areCompatible( Unit u1, Unit u2 )
	{
		if( ! u1.isCompatible( u2 ))
			return false;
		try { u1.getConverterTo( u2 ); }
		catch( ConversionException e ) { return false; }
		return true;
	}
}
