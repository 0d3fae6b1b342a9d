/*
 * Drives a drag that extrudes geometry along a direction fixed when the drag starts. getConstraint
 * builds a line constraint through the pick point along the subclass's extrude direction. begin
 * records that point, the constraint's direction and the current geometry. Each modify projects
 * the new location onto that line and has the subclass extrude the saved geometry by the result,
 * so begin must come before modify.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.LineConstraint;

/*
 * The purpose of this class is to model mouse "drag" operations. These operations typically help position some geometry relative to
 * some other object.
 * 
 */
public abstract class AExtrudeHandle<T> implements IHandle
{
    private T           d_origGeom;   // pristine input geometry
    private T           d_geom;       // final "moved" state geometry
    private Vector3d    d_extrudeDir; // move direction
    private Point3d     d_snapLoc;    // initial pick site

    public AExtrudeHandle( final T geom )
    {
        d_geom = geom;
    }

    @Override
    public boolean equals( final Object obj )
    {
        // Besides identity, two handles are equal when the other object is an extrude handle and
        // this handle's geometry is an instance of the other handle's geometry class.
        return ( obj == this ) || ( obj instanceof AExtrudeHandle<?>)
               && ( ( (AExtrudeHandle<?>)obj ).d_geom.getClass().isInstance( d_geom ) );
    }

    protected T getManipGeom()
    {
        return d_geom;
    }

    @Override
    public IIsectFilter getPickFilter() {
        return null;
    }


    protected abstract Vector3d getExtrudeDir( final T geom );

    protected abstract T extrude( final T geom, final Vector3d dir, final double amt ) throws Exception;

    @Override
    public ISnapConstraint getConstraint( final Point3d handleLoc )
    {
        final Vector3d extrudeDir = getExtrudeDir( d_geom );
        return new LineConstraint( handleLoc, extrudeDir );
    }

    @Override
    public void begin( final Point3d handleLoc, final ISnapConstraint constraint )
    {
        // begin accepts only a LineConstraint; any other kind of constraint fails on this cast.
        final LineConstraint lc = (LineConstraint)constraint;

        // Keeping the pre-drag geometry lets every modify extrude from the same start, so each
        // mouse move replaces the previous result instead of adding to it.
        d_origGeom = d_geom;
        d_snapLoc = handleLoc;
        d_extrudeDir = lc.dir;
    }

    @Override
    public Object modify( final Point3d newLoc ) throws Exception
    {
        // t is the parameter of newLoc along the line through the pick point in the extrude
        // direction; it is passed straight to extrude as the amount.
        final double t = Util3D.tOnLine( d_snapLoc, d_extrudeDir, newLoc );

        d_geom = extrude( d_origGeom, d_extrudeDir, t );
        return d_geom;
    }

    @Override
    public Object end()
    {
        return d_geom;
    }



}
