// Stand-in for the maker's thunderheadeng geometry library (not available): a drag handle that offsets a geometry along its plane normal.
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

/**
 * A handle that offsets geometry along its plane normal. The t_ fields hold the drag state from
 * begin() until end().
 */
public abstract class APlaneHandle<T> implements IHandle
{
	private T d_geom; // up-to-date geom

	protected abstract Vector3d getPlaneNormal( final T geom );
	protected abstract T modify( final T geom, final double d );

	public APlaneHandle( final T geom )
	{
		d_geom = geom;
	}

	@Override
	public boolean equals( final Object obj )
	{
		// Any two APlaneHandle instances compare equal, whatever their geometry.
		return ( obj == this ) || ( obj instanceof APlaneHandle );
	}

	@Override
	public int hashCode()
	{
		return APlaneHandle.class.hashCode();
	}

	public T getManipGeom()
	{
		return d_geom;
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getPickFilter()
	{
		return null;
	}

	// The handle moves along the line through the pick location in the direction of the plane normal
	@Override
	public ISnapConstraint getConstraint( final Point3d handleLoc )
	{
		return new LineConstraint( handleLoc, getPlaneNormal( d_geom ) );
	}

	private Vector3d t_planeNormal; // direction of interaction
	private Point3d  t_pickLoc;     // initial pick location, to which the displacement is measured
	private T        t_origGeom;    // geometry at the start of the drag

	@Override
	public void begin( final Point3d handleLoc, final ISnapConstraint constraint )
	{
		t_planeNormal = getPlaneNormal( d_geom );
		t_pickLoc = handleLoc;
		// modify() always starts from this geometry, so the displacement is absolute from the pick
		// point rather than added step by step.
		t_origGeom = d_geom;
	}

	@Override
	public Object modify( final Point3d newLoc ) throws ManipException
	{
		final double t = Util3D.tOnLine( t_pickLoc, t_planeNormal, newLoc );
		// A zero-length normal makes the projection divide by zero; the drag step fails instead of
		// passing NaN on to the geometry.
		if ( Double.isNaN( t ) )
			throw new ManipException();

		d_geom = modify( t_origGeom, t );
		return d_geom;
	}

	@Override
	public Object end()
	{
		t_pickLoc = null;
		t_planeNormal = null;
		t_origGeom = null;
		return d_geom;
	}
}
