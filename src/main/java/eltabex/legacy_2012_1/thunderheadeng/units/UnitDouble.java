package eltabex.legacy_2012_1.thunderheadeng.units;

import java.io.Serializable;
import java.text.NumberFormat;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Converter;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * UnitDouble represents a unit-aware double value. It is immutable.
 */
public class UnitDouble implements Serializable, Comparable, ILegacy_2012_1
{

  /**
   * Constructor
   * @param value value component
   * @param unit unit component
   * @throws ConversionException declared only; the unit is not checked here
   */
  public UnitDouble( double value, Unit unit )
    throws ConversionException
  {
    d_value = value;
    d_unit = unit;
  }

  // socket for ILegacy fromLegacy
  
  @Override
  public thunderheadeng.units.UnitDouble fromLegacy( LegacyDictionary_2012_1 dict )
  {
    return new thunderheadeng.units.UnitDouble( d_value, d_unit );
  }

  /**
   * Changes the unit assuming the existing value simply needs to be
   * reinterpreted in the new unit.
   * @param newUnit the new unit to reinterpret
   * @return this UnitDouble if the new unit is compatible with the current
   *   unit; otherwise a UnitDouble with the same value in the provided unit.
   */
  public UnitDouble reinterpret( Unit newUnit )
  {
    // Returns this unchanged when the unit is compatible; only an incompatible unit yields a new
    // value with the number kept as is.
    return ( isCompatible( newUnit )) ? this : new UnitDouble( d_value, newUnit );
  }

  /**
   * Creates a converted version of this UnitDouble
   * @param unit unit of the new UnitDouble
   * @return a new UnitDouble in the given unit by converting the value of this UnitDouble
   * @throws ConversionException if a conversion is attempted between incompatible units
   */
  public UnitDouble convert( Unit unit )
    throws ConversionException
  {
    return from( d_value, d_unit, unit );
  }

  /**
   * Converts the given value into a UnitDouble with the given output unit
   * @param val value to convert
   * @param from current unit of val
   * @param to unit to convert val to
   * @return a UnitDouble with the unit specified by "to" and numeric value being equal
   * to the value of the numeric component of "val" i.e. from(2.0, METERS, INCHES)
   * will return a UnitDouble that represents (2 meters) in inches.
   */
  public static UnitDouble from( double val, Unit from, Unit to )
  {
    // For example from(2.0, METER, CENTIMETER) holds 200.0 in centimetres.
    return new UnitDouble( convert( val, from, to ), to );
  }

  /**
   * @param unit unit for the returned UnitDouble
   * @return a UnitDouble with the maximum possible numeric value
   */
  public static UnitDouble maxValue( Unit unit )
  {
    return new UnitDouble( Double.MAX_VALUE, unit );
  }

  /**
   * @param unit unit for the returned UnitDouble
   * @return a UnitDouble with the most negative finite numeric value
   */
  public static UnitDouble maxNegValue( Unit unit )
  {
    return new UnitDouble( -Double.MAX_VALUE, unit );
  }

  /**
   * @return true when the double value is infinite
   */
  public boolean isInfinite()
  {
    return Double.isInfinite( d_value );
  }

  /**
   * @param unit unit to check against
   * @return true if the current unit of this UnitDouble is compatible with the given unit
   */
  public boolean isCompatible( Unit unit )
  {
    return areCompatible( d_unit, unit );
  }

  /**
   * Returns a numeric value converted to the given output unit
   * @param unit output unit
   * @return UnitDouble numeric value in the given output unit
   * @throws ConversionException when no converter can be found for the current
   * unit to the given unit.
   */
  public double getValue( Unit unit )
    throws ConversionException
  {
    double returnValue = 0;
    // Identity check skips conversion; an incompatible unit throws rather than returning the
    // initial 0.
    if( d_unit == unit )
      returnValue = d_value;
    else if( ! areCompatible( d_unit, unit ))
      throw formatError( d_unit, unit );
    else
      returnValue = d_unit.getConverterTo( unit ).convert( d_value );
    
    return returnValue;
  }

  /**
   * Returns a numeric value in the current unit of this UnitDouble
   * @return double numeric value in the current unit of this UnitDouble
   */
  public double getValueNoUnit()
  {
    return d_value;
  }

  /**
   * @return the current unit of this UnitDouble
   */
  public Unit getUnit()
  {
    return d_unit;
  }

  //----------------------------------------------------------------------------
  // Static utility methods for converting
  //----------------------------------------------------------------------------
  
  /**
   * Convert a value in one unit to a value in another.
   * @param value value to convert
   * @param from current unit of value
   * @param to unit to convert value to
   * @return the value converted to the "to" unit
   * @throws ConversionException when an unsupported 
   * conversion is attempted i.e. from METERS to feet is ok, but 
   * from METERS to POUNDS isn't supported
   */
  public static double convert( double value, Unit from, Unit to )
    throws ConversionException
  {
    double returnValue = 0;
    // Equal units pass the value through without a converter, so even non-convertible equal units
    // work here.
    if( from.equals( to ))
      returnValue = value;
    else if( areCompatible( from, to ) )
      returnValue = from.getConverterTo( to ).convert(value);
    else 
      throw formatError( from, to );
    
    return returnValue;
  }

  //----------------------------------------------------------------------------
  // Arithmetic functions
  // Note that all of the following code is arranged so that the object which
  // takes the input parameter determines the output unit. i.e. (reversable)
  // operations such as add (x + y) == (y + x) but the two perform some 
  // conversion in order to accomplish that.
  //----------------------------------------------------------------------------
  
  /**
   * @param val value to diff this object with
   * @return new UnitDouble with value being the difference between the incoming data
   */
  public UnitDouble diff( UnitDouble val )
  {
    // A null unit counts as generic and takes the other operand's unit; the result is always the
    // non-negative difference.
    if ( d_unit == val.d_unit )
    {
      double diff = Math.abs( d_value - val.d_value );
      return new UnitDouble( diff, d_unit );
    }
    else if ( d_unit == null && val.d_unit != null )
    {
      // if this is generic, use the other's unit
      double diff = Math.abs( d_value - val.d_value );
      return new UnitDouble( diff, val.d_unit );
    }
    else if ( d_unit != null && val.d_unit == null )
    {
      // if the other is generic, use our unit
      double diff = Math.abs( d_value - val.d_value );
      return new UnitDouble( diff, d_unit );
    }
    else if ( d_unit == null && val.d_unit == null )
    {
      // if both are generic, then use no unit
      double diff = Math.abs( d_value - val.d_value );
      return new UnitDouble( diff, null );
    }
    else
    {
      // Mixed units: the other value is converted into this unit before subtracting, so the result
      // is in this unit.
      Unit otherUnit = val.getUnit();
      org.jscience.physics.units.Converter cvt = otherUnit.getConverterTo( d_unit );
      double otherVal = cvt.convert( val.d_value );
      double diff = Math.abs( d_value - otherVal );
      return new UnitDouble( diff, d_unit );
    }
  }

  /**
   * Adds incoming value to this UnitDouble.
   * @param rhs UnitDouble to add 
   * @return a new UnitDouble with a value equal to summation of this value and the 
   * incoming value which is in the current unit of this value.
   * @throws ConversionException when an unsupported conversion is attempted 
   * i.e. from METERS to POUNDS isn't supported and thus cannot be added.
   */
  public UnitDouble add( UnitDouble rhs )
    throws ConversionException
  {
    return add( rhs.d_value, rhs.d_unit );
  }

  /**
   * Adds the incoming values after converting it to this values unit.
   * @param val value to add
   * @param unit current unit of the value
   * @return a new UnitDouble with a value equal to summation of this value and the 
   * incoming value which is in the current unit of this value.
   * @throws ConversionException
   */
  protected UnitDouble add( double val, Unit unit )
    throws ConversionException
  {
    double newValue;
    if( d_unit == unit )
    {
      newValue = d_value + val;
    }
    else if( ! areCompatible( d_unit, unit ))
    {
      throw formatError( d_unit, unit );
    } 
    else 
    {
      // The added value is converted into this unit, so a.add(b) is in a's unit and b.add(a) in
      // b's.
      newValue = d_value + unit.getConverterTo( d_unit ).convert( val );
    }
    
    return new UnitDouble( newValue, d_unit );
  }

  /**
   * Subtracts the incoming value from this value.
   * @param rhs value to subtract
   * @return a new UnitDouble with a value equal to this value minus the incoming
   * value which is in the current unit of this value.
   * @throws ConversionException
   */
  public UnitDouble sub( UnitDouble rhs )
    throws ConversionException
  {
    // Subtraction reuses add with the value negated, with the same unit handling and exceptions.
    return add( - rhs.d_value, rhs.d_unit );
  }

  /**
   * Multiplies the incoming value with this value
   * @param rhs value to multiply with
   * @return a new UnitDouble with a value equal to the incoming value 
   * multiplied with this value and the unit is the multiplication of the 
   * current unit with incoming values unit.
   */
  public UnitDouble multiply( UnitDouble rhs )
  {
    // The product unit is built from both units, so no compatibility check applies and d_unit must
    // not be null.
    return new UnitDouble( d_value * rhs.d_value, d_unit.multiply( rhs.d_unit ));
  }

  /**
   * Divides this value by the incoming value
   * @param rhs value to divide this value by
   * @return a new UnitDouble with a value equal to this value divided by the incoming
   * value and the unit is the division of the current unit by the unit of the incoming
   * value
   */
  public UnitDouble divide( UnitDouble rhs )
  {
    // Division by a zero value follows double rules and gives infinity or NaN, not an exception.
    return new UnitDouble( d_value / rhs.d_value, d_unit.divide( rhs.d_unit ));
  }

  /**
   * Scales this value by a double value
   * @param rhs scalar value to multiple this value with
   * @return a new UnitDouble with an equivalent unit to this value but a value representing
   * a scaled version of this value.
   */
  public UnitDouble scale( double rhs )
  {
    return new UnitDouble( d_value * rhs, d_unit );
  }

  /**
   * Finds the absolute value of this UnitDouble
   * @return the absolute value of this UnitDouble
   */
  public UnitDouble abs()
  {
    return new UnitDouble( Math.abs(d_value), d_unit );
  }

  /**
   * Calculate the negation of this UnitDouble
   * @return the negative value of this UnitDouble
   */
  public UnitDouble negate()
  {
    return new UnitDouble( - d_value, d_unit );
  }

  /**
   * Does a min operation on the incoming UnitDouble values, returning the min one according to
   * supplied unit.
   * @param ud1 first incoming value
   * @param ud2 second incoming value
   * @return minimum of the two values
   * @throws ConversionException when values cannot be converted to the same units
   * i.e. meters to m^2
   */
  public static UnitDouble min( UnitDouble ud1, UnitDouble ud2 )
    throws ConversionException
  {
    Unit unit1 = ud1.getUnit();
    Unit unit2 = ud2.getUnit();
    UnitDouble ud;

    if ( unit1 == unit2 )
    {
      // On a tie ud2 is returned, since the test is strictly less-than.
      ud = ( ud1.getValue( unit1 ) < ud2.getValue( unit2 )) ? ud1 : ud2;
    }
    else if ( ! areCompatible( unit1, unit2 ))
    {
      throw formatError( unit1, unit2 );
    }
    else
    {
      // ud2 is converted into ud1's unit for the comparison, but the chosen object keeps its own
      // unit.
      ud = ( ud1.getValue( unit1 )
          < unit2.getConverterTo( unit1 ).convert( ud2.getValue( unit2 ))
          ) ? ud1 : ud2;
    }

    return ud;
  }

  /**
   * Does a max operation on the incoming UnitDouble values, returning the max one according to
   * supplied unit.
   * @param ud1 first incoming value
   * @param ud2 second incoming value
   * @return maximum of the two supplied values
   * @throws ConversionException when values cannot be converted to the same units
   * i.e. meters to m^2
   */
  public static UnitDouble max( UnitDouble ud1, UnitDouble ud2 )
    throws ConversionException
  {
    Unit unit1 = ud1.getUnit();
    Unit unit2 = ud2.getUnit();
    UnitDouble ud;

    if ( unit1 == unit2 )
    {
      // On a tie ud2 is returned, since the test is strictly greater-than.
      ud = ( ud1.getValue( unit1 ) > ud2.getValue( unit2 )) ? ud1 : ud2;
    }
    else if ( ! areCompatible( unit1, unit2 ))
    {
      throw formatError( unit1, unit2 );
    }
    else
    {
      ud = ( ud1.getValue( unit1 )
          > unit2.getConverterTo( unit1 ).convert( ud2.getValue( unit2 ))
          ) ? ud1 : ud2;
    }

    return ud;
  }

  //----------------------------------------------------------------------------
  // NON-TOLERANCED COMPARABLE 
  //----------------------------------------------------------------------------
  /**
   * Compares this object with the specified object for order; works as non-tolerance compare as specified in Double
   * @param o the object to be compared.
   * @return comparison result
   * <ul>
   * <li>  A negative integer if this object is less than the specified object.
   * <li>  Zero if this is identical to the specified object; this considers NaN values to be equal
   * <li>  A positive integer if this object is greater than the specified object.
   * </ul>
   * @exception ConversionException if objects are not comparable
   */
  public int compareTo( Object o )
    throws ConversionException
  {
    UnitDouble d  = (UnitDouble)o;
    Unit      unit = d.getUnit();

    int result;

    // Double.compare makes NaN equal to NaN and orders -0.0 below 0.0, unlike the == operator.
    if ( d_unit == unit )
    {
      result = Double.compare( d_value, d.d_value );
    }
    else if ( ! areCompatible( d_unit, unit ))
    {
      throw formatError( d_unit, unit );
    }
    else
    {
      // do comparison
      result = Double.compare( d_value, unit.getConverterTo( d_unit ).convert( d.d_value ));
    }

    return result;
  }

  /**
   * Creates and throws a ConversionException for the given source and target units
   * @param invalidUnit "from" unit
   * @param expectedUnit "to" unit
   * @return never returns normally
   */
  private static ConversionException formatError( Unit invalidUnit, Unit expectedUnit )
  {
    // Declared to return an exception but always throws it itself, so callers' throw statements
    // are never reached.
    String msg = String.format(
    		Intl.intl("Cannot convert from %1$s to %2$s."), invalidUnit, expectedUnit );
    throw new ConversionException( msg );
  }

  //----------------------------------------------------------------------------
  // standard methods
  //----------------------------------------------------------------------------
  /**
   * Logical equality
   * @param obj the Object to be compared for equality with this UnitDouble
   * @return true if the specified Object is equal to this UnitDouble.
   */
  public boolean equals( Object obj )
  {
    if( !(obj instanceof UnitDouble) )
      return false;

    UnitDouble o = (UnitDouble)obj;
    // Incompatible units give false instead of letting compareTo throw.
    if ( ! areCompatible( d_unit, o.d_unit ))
      return false;

    return compareTo( obj ) == 0;
  }

  /**
   * A good hash code.
   * @return hash code of the value converted to the system unit
   */
  public int hashCode()
  {
    return hashCode( d_value, d_unit );
  }

  /**
   * A good hash code
   * @param val value to encode
   * @param u unit of the value
   * @return hash code of the value converted to the system unit
   */
  public static int hashCode( double val, Unit u )
  {
    // Hashes the value in the system unit, so 1 m and 100 cm hash alike, matching equals across
    // compatible units.
    Unit systemUnit = u.getSystemUnit();
    double systemVal = u.getConverterTo( systemUnit ).convert( val );
    return theUtil.hashCode( systemVal );
  }

  /**
   * Implementation of tolerance equality.
   * @param o the UnitDouble to compare to this one.
   * @return true if this value is equal to the specified UnitDouble value
   * within a relative tolerance of one part in a million.
   */
  public boolean tolEquals( UnitDouble o )
  {
    if( o == null ) return false;
    double a = d_value;
    // The other value is converted into this unit before comparing.
    double b = convert( o.getValue( o.getUnit() ), o.getUnit(), getUnit() );
    double diff = Math.abs(a-b);
    if( diff == 0.0 ) return true;

    // check mag
    double tol = Math.abs(Math.min(a,b) / 1.0E6);

    return (diff <= tol );
  }

  /**
   * Checks for an absolute epsilon value as the tolerance
   * @param o UnitDouble to compare to this one.
   * The supplied data is converted to the units used for this data.
   * @param epsilon tolerance to check against.
   * @return true if this value is equal to the specified UnitDouble value within epsilon
   */
  public boolean epsilonEquals( UnitDouble o, double epsilon )
  {
    if ( o == null ) return false;
    double a = d_value;
    double b = convert( o.getValue( o.getUnit() ), o.getUnit(), getUnit() );
    // epsilon is read in this value's unit, not the other's.
    return Math.abs( a - b ) <= epsilon;
  }

  /**
   * Returns a formatted string based on the supplied formatter, then the supplied unit.
   * @param nf formatting instance to use 
   * @return formatted string representation of the value
   */
  public String format( NumberFormat nf )
  {
    return nf.format( d_value ) + " " + d_unit;
  }

  /**
   * Returns a string of the value followed by the unit.
   * @return string representation of the value
   * @see UnitDouble#format(NumberFormat) 
   */
  public String toString()
  {
    return d_value + " " + d_unit;
  }

  /**
   * Checks to see whether two units are acceptably compatible for UnitDouble
   * processing: they must be compatible and a converter between them must
   * be obtainable.
   *
   * @param u1 Unit one
   * @param u2 Unit two
   * @return true if the units are acceptably compatible
   */
  public static boolean areCompatible( Unit u1, Unit u2 )
  {
    // Compatibility alone is not enough; obtaining a converter may still throw, which counts as
    // incompatible here.
    if ( ! u1.isCompatible( u2 ))
      return false;

    // scale unit test
    try { u1.getConverterTo( u2 ); }
    catch ( ConversionException e ) { return false; }

    return true;
  }

  //----------------------------------------------------------------------------
  // Data
  //----------------------------------------------------------------------------
  static final long serialVersionUID = 1;

  private final double d_value;
  private final Unit d_unit;
}
