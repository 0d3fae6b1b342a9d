package eltabex.legacy_2012_1.thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;

/**
 * Implementation class of a units-aware axis-aligned
 * box.
 */
public class UnitAABox implements Serializable, Cloneable
{
  /**
   * Constructor
   */
  public UnitAABox()
  {
    // Starts inverted (min at the largest double, max at the most negative) so the box is invalid
    // and the first add() takes the other box's bounds unchanged.
    this( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
        -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE,
        SI.METER );
  }

  /**
   * Copy constructor.
   * @param o
   */
  public UnitAABox( UnitAABox o )
  {
    this( o.minx, o.miny, o.minz, o.maxx, o.maxy, o.maxz, o.unit );
  }

  /**
   * Constructor.
   * @param min
   * @param max
   * @param unit
   */
  public UnitAABox( Point3d min, Point3d max, Unit unit )
  {
    this( min.x, min.y, min.z, max.x, max.y, max.z, unit );
  }

  /**
   * Constructor.
   * @param minx min x value
   * @param miny min y value
   * @param minz min z value
   * @param maxx max x value
   * @param maxy max y value
   * @param maxz max z value
   * @param unit
   */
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
   * Constructor
   * @param min
   * @param max
   */
  public UnitAABox( UnitPoint3D min, UnitPoint3D max )
  {
    // Both corners are read in min's unit, so max is converted into it and the box is stored in
    // min's unit.
    this( min.getPoint3dValue( min.getUnit()), max.getPoint3dValue( min.getUnit()), min.getUnit());
  }

  /**
   * Constructor.
   * @param bb
   * @param unit
   */
  public UnitAABox( AABox bb, Unit unit )
  {
    this( bb.getMin(), bb.getMax(), unit );
  }

  /**
   * Returns validity of the box
   * @return true if the box is valid; false if it is not.
   */
  public boolean isValid()
  {
    // A box from the no-argument constructor fails this test until something is added to it.
    return minx <= maxx && miny <= maxy && minz <= maxz;
  }

  /**
   * Adds a box to this box.
   * @param o
   */
  public UnitAABox add( UnitAABox o )
  {
    // The other box is converted into this box's unit, so the result keeps this unit whatever o
    // uses.
    double bminx = UnitDouble.convert( o.minx, o.unit, unit );
    double bminy = UnitDouble.convert( o.miny, o.unit, unit );
    double bminz = UnitDouble.convert( o.minz, o.unit, unit );
    double bmaxx = UnitDouble.convert( o.maxx, o.unit, unit );
    double bmaxy = UnitDouble.convert( o.maxy, o.unit, unit );
    double bmaxz = UnitDouble.convert( o.maxz, o.unit, unit );

    // A new box is returned and this one stays as it is; adding an inverted empty box leaves the
    // bounds unchanged.
    return new UnitAABox(
        Math.min( minx, bminx ),
        Math.min( miny, bminy ),
        Math.min( minz, bminz ),
        Math.max( maxx, bmaxx ),
        Math.max( maxy, bmaxy ),
        Math.max( maxz, bmaxz ),
        unit );
  }

  /**
   * Returns the center point of the box.
   * @return the center point of the box.
   */
  public UnitPoint3D getCenter()
  {
    // On the inverted empty box this sums MAX_VALUE and -MAX_VALUE to a centre of zero, not a
    // meaningful point.
    return new UnitPoint3D(
        (minx+maxx)*0.5, (miny+maxy)*0.5, (minz+maxz)*0.5, unit );
  }

  /**
   * Returns minimum coordinates as a Point3D
   * @param outUnit the output unit
   * @return Point3D
   */
  public Point3d getMin( Unit outUnit )
  {
    // The converter is fetched once and reused for all three coordinates.
    Converter map = unit.getConverterTo( outUnit );
    return new Point3d(
      map.convert( minx ),
      map.convert( miny ),
      map.convert( minz ));
  }

  /**
   * Returns maximum coordinates as a Point3d
   * @param outUnit the output unit
   * @return Point3D
   */
  public Point3d getMax( Unit outUnit )
  {
    Converter map = unit.getConverterTo( outUnit );
    return new Point3d(
      map.convert( maxx ),
      map.convert( maxy ),
      map.convert( maxz ));
  }

  /**
   * Returns minimum coordinates as a UnitPoint3D
   * @return UnitPoint3D
   */
  public UnitPoint3D getMin()
  {
    return new UnitPoint3D( minx, miny, minz, unit );
  }

  /**
   * Returns maximum coordinates as a UnitPoint3D
   * @return UnitPoint3D
   */
  public UnitPoint3D getMax()
  {
    return new UnitPoint3D( maxx, maxy, maxz, unit );
  }

  /**
   * Converts this box to the specified unit and returns the numeric part of
   * the box.
   * @param outUnit
   * @return AABox converted to the specified unit.
   */
  public AABox getValue( Unit outUnit )
  {
    Converter map = unit.getConverterTo( outUnit );
    return new AABox(
        map.convert( minx ), map.convert( miny ), map.convert( minz ),
        map.convert( maxx ), map.convert( maxy ), map.convert( maxz ));
  }

  // standard
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch( CloneNotSupportedException e )
    {
      // Should never get here.
      assert( false );
      return null;
    }
  }

  // standard
  public boolean equals( Object o )
  {
    if( !(o instanceof UnitAABox))
      return false;

    UnitAABox jo = (UnitAABox)o;
    // Compares corners through UnitPoint3D equality, so the same box stored in different units may
    // compare equal; the unit field is not compared directly.
    return getMin().equals( jo.getMin() ) && getMax().equals( jo.getMax() );
  }

  // standard
  public int hashCode()
  {
    // Built from the same corners as equals so that equal boxes hash alike.
    return 947183593 + getMin().hashCode() + getMax().hashCode();
  }

  /**
   * Returns a geometric transformation of this box
   * @param xform the transformation to apply to the box
   * @return transformed version of the box
   */
  public UnitAABox transform( Matrix4d xform )
  {
    // All eight corners are transformed; rectify reorders the first two so min stays below max,
    // and the remaining corners are added to the result.
    UnitPoint3D p1 = GeomUtil.xform( xform, getMin() );
    UnitPoint3D p2 = GeomUtil.xform( xform, getMax() );

    // make sure the bounding box is still rectified
    UnitPoint3D[] newPoints = GeomUtil.rectify( p1, p2 );

    // return the transformed box
    UnitAABox result = new UnitAABox( newPoints[0], newPoints[1] );
    for( int i = 0; i < 8; i++ )
    {
      UnitPoint3D p = GeomUtil.xform( xform, new UnitPoint3D(
          (i & 1) == 0 ? minx : maxx, (i & 2) == 0 ? miny : maxy,
          (i & 4) == 0 ? minz : maxz, unit ));
      result = result.add( new UnitAABox( p, p ) );
    }
    return result;
  }

  /**
   * Member data is public for ease of implementation.
   */
  static final long serialVersionUID = 1;
  /**
   * Fields are final, so the shallow clone from super.clone() shares nothing that can change.
   */
  public final double minx, miny, minz, maxx, maxy, maxz;
  public final Unit unit;
}
