package eltabex.legacy_2012_1.thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Converter;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.LineSeg3D;

public class UnitLineSeg3D implements Serializable, Cloneable
{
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

  public UnitLineSeg3D( UnitPoint3D p1, UnitPoint3D p2 )
  {
    // Both end points are read in p1's unit, so the segment is stored in that unit.
    this( p1.getPoint3dValue( p1.getUnit()), p2.getPoint3dValue( p1.getUnit()), p1.getUnit() );
  }

  public UnitLineSeg3D( LineSeg3D seg, Unit u )
  {
    this( seg.getP1(), seg.getP2(), u );
  }

  public Point3d getP1( Unit outunit )
  {
    Converter map = unit.getConverterTo( outunit );
    return new Point3d( map.convert( p1x ), map.convert( p1y ), map.convert( p1z ) );
  }

  public Point3d getP2( Unit outunit )
  {
    Converter map = unit.getConverterTo( outunit );
    return new Point3d( map.convert( p2x ), map.convert( p2y ), map.convert( p2z ) );
  }

  public UnitPoint3D getP1()
  {
    return new UnitPoint3D( p1x, p1y, p1z, unit );
  }

  public UnitPoint3D getP2()
  {
    return new UnitPoint3D( p2x, p2y, p2z, unit );
  }

  public LineSeg3D getValue( Unit outunit )
  {
    Converter map = unit.getConverterTo( outunit );
    return new LineSeg3D(
        new Point3d( map.convert( p1x ), map.convert( p1y ), map.convert( p1z ) ),
        new Point3d( map.convert( p2x ), map.convert( p2y ), map.convert( p2z ) ) );
  }

  /**
   * Returns a geometric transformation of this UnitLineSeg3D
   * @param xform the transformation to apply
   * @return transformed version of the UnitLineSeg3D
   */
  public UnitLineSeg3D transform( Matrix4d xform )
  {
    // Endpoints are transformed as they are; unlike UnitAABox there is no reordering, so p1 and p2
    // keep their roles.
    UnitPoint3D p1 = GeomUtil.xform( xform, getP1() );
    UnitPoint3D p2 = GeomUtil.xform( xform, getP2() );
    return new UnitLineSeg3D( p1, p2 );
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
    if( !(o instanceof UnitLineSeg3D))
      return false;

    UnitLineSeg3D jo = (UnitLineSeg3D)o;
    // Endpoint order matters: a segment with p1 and p2 swapped is not equal.
    return getP1().equals( jo.getP1() ) && getP2().equals( jo.getP2() );
  }

  // standard
  public int hashCode()
  {
    return -2089245877 + getP1().hashCode() + getP2().hashCode();
  }

  /**
   * Returns the axis aligned bounding box that tightly fits around this UnitLineSeg3D
   * @return UnitAABox bounding box of this UnitLineSeg3D
   */
  public UnitAABox getBounds()
  {
    // The bounds are computed in metres whatever this segment's unit, and the returned box is in
    // metres.
    AABox box = new AABox();
    getBounds( box, SI.METER );
    return new UnitAABox( box, SI.METER );
  }

  /**
   *  Adds the bounds of this UnitLineSeg3D to an existing AABox in a given
   *  unit.  This is useful for calculating the total, tight bounds
   *  around a set of UnitLineSeg3Ds.
   *
   *  @param inputBox The AABox to append this to.
   *  @param outputUnit The Unit for the conversion.
   */
  public void getBounds( AABox inputBox, Unit outputUnit )
  {
    // Grows the given box in place, so calls over many segments build one box around them all; the
    // box must already be in outputUnit.
    inputBox.add( getP1( outputUnit ), getP2( outputUnit ) );
  }

  // Data
  final static long serialVersionUID = 1;
  public final double p1x, p1y, p1z, p2x, p2y, p2z;
  public final Unit unit;
}
