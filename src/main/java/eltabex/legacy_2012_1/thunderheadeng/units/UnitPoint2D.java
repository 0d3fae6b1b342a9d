package eltabex.legacy_2012_1.thunderheadeng.units;

import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

/**
 * Implementation class of a units-aware 2D Point
 */
public class UnitPoint2D implements Serializable, Cloneable
{
  /**
   * Constructor.
   * @param x
   * @param y
   */
  public UnitPoint2D( UnitDouble x, UnitDouble y )
  {
    this.x = x;
    this.y = y;
  }

  public UnitPoint2D( Point2D p, Unit unit )
  {
    this( p.getX(), p.getY(), unit );
  }

  public UnitPoint2D( Point2d p, Unit unit )
  {
    this( p.x, p.y, unit );
  }

  /**
   * Construct from values
   * @param x
   * @param y
   * @param unit
   */
  public UnitPoint2D( double x, double y, Unit unit )
  {
    // Both coordinates share the one unit here, though the two-UnitDouble constructor allows
    // different units.
    this( new UnitDouble(x,unit), new UnitDouble(y,unit) );
  }

  /**
   * Construct from an array
   * @param data {x,y}
   * @param unit
   */
  public UnitPoint2D( double[] data, Unit unit )
  {
    // Only checked with assertions on; a shorter array otherwise fails with an index exception on
    // the next line.
    assert( data.length >= 2 );

    this.x = new UnitDouble(data[0],unit);
    this.y = new UnitDouble(data[1],unit);
  }

  /**
   * Returns a 2D point (double)
   * @param desiredUnit
   * @return Point2D
   */
  public Point2D.Double getValue( Unit desiredUnit )
  {
    return new Point2D.Double( x.getValue(desiredUnit), y.getValue(desiredUnit) );
  }

  /**
   * Returns a 2D point (double)
   * @param desiredUnit
   * @return Point2d
   */
  public Point2d getP2dValue( Unit desiredUnit )
  {
    return new Point2d( x.getValue(desiredUnit), y.getValue(desiredUnit) );
  }

  /**
   * Fills a double array with the coordinates.
   * @param data
   * @param desiredUnit
   */
  public void getData( double[] data, Unit desiredUnit )
  {
    assert( data.length >= 2 );

    data[0] = x.getValue( desiredUnit );
    data[1] = y.getValue( desiredUnit );
  }

  // standard
  public Object clone()
  {
    // The coordinate objects are shared, not copied, since UnitDouble is immutable; reassigning
    // the public fields of one point does not affect the other.
    return new UnitPoint2D( x, y );
  }

  // standard
  public boolean equals( Object o )
  {
    if( !(o instanceof UnitPoint2D) )
    {
      return false;
    }

    UnitPoint2D p = (UnitPoint2D)o;
    // Coordinate equality is unit-aware, so points in metres and centimetres can be equal.
    return (x.equals(p.x) && y.equals(p.y));
  }

  // standard
  public int hashCode()
  {
    return x.hashCode()+y.hashCode();
  }

  // standard
  public String toString()
  {
    // A single trailing unit is printed only when both coordinates share it; otherwise each
    // coordinate prints its own unit.
    if ( x.getUnit().equals( y.getUnit()))
    {
      return "(" + x.getValueNoUnit() + ", " + y.getValueNoUnit() + ") "
             + x.getUnit().toString();
    }
    else
    {
      return "(" + x + ", " + y + ")";
    }
  }

  /**
   * Member data is public for ease of implementation.
   */
  static final long serialVersionUID = 1;
  public UnitDouble x, y;
}
