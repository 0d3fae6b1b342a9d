package eltabex.legacy_2006_2.thunderheadeng.units;

import java.io.Serializable;
import java.text.NumberFormat;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

/**
 * UnitDouble represents a unit-aware double value. Only its unit can be changed (setUnit).
 */
public class UnitDouble implements Serializable, Comparable, Cloneable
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
    // A null unit is accepted here. diff treats it as a generic unit.
    d_unit = unit;
  }

  /**
   * Sets the unit without converting the value, which is then read in the new unit.
   * @param unit the new unit
   */
  public void setUnit( Unit unit )
  {
    // Example: a value of 100 in centimeters reads as 100 m after setUnit(meters), not as 1 m.
    d_unit = unit;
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
    // The raw stored number, read in getUnit(), with no conversion.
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
      // Example: 3 m and 5 m give 2 m in either order.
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
      // Unlike add, there is no areCompatible check first. The converter lookup itself throws for
      // incompatible units.
      org.jscience.physics.units.Converter cvt = otherUnit.getConverterTo( d_unit );
      double otherVal = cvt.convert( val.d_value );
      // Example: 2 m diff 50 cm converts 50 cm to 0.5 m and gives 1.5 m.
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
    // The sum comes back in this object's unit, not in rhs's.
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
      // The fast path tests the unit by identity. An equal but distinct unit object goes through
      // the converter.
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
    
    // Example: 1 m add 50 cm gives 1.5 m, while 50 cm add 1 m gives 150 cm.
    return new UnitDouble( newValue, d_unit );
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

    // One of the arguments is returned, not a copy, so setUnit on the result changes that argument
    // too.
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
   * @return a copy of this UnitDouble, so that setUnit on the copy leaves this one as is
   */
  public Object clone()
  {
    // Shallow copy. Both copies share the unit object, and setUnit only replaces the reference
    // without altering that object.
    try { return super.clone(); }
    catch ( CloneNotSupportedException e ) { throw new InternalError( e ); }
  }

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

    // compareTo converts obj into this unit, so 1 m can equal 100 cm.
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
    return Double.hashCode( systemVal );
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

    // The tolerance is taken from the smaller value. Example: for 1000000 and 1000001, tol is 1
    // and they count as equal. Between 0 and a positive value tol is 0, so only an exact match
    // passes.
    return (diff <= tol );
  }

  /**
   * Returns a string of the value followed by the unit.
   * @return string representation of the value
   * @see UnitDouble#format(NumberFormat) 
   */
  public String toString()
  {
    // The stored number in its own unit, unformatted. A null unit prints as "null".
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

  /**
   * Final, so arithmetic returns new objects instead of changing this one.
   */
  private final double d_value;
  /**
   * Not final, only so that setUnit can replace it.
   */
  private Unit d_unit;
}
