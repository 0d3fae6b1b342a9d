package eltabex.legacy_2012_1.thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.IIsectFilter;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * A class which implements this interface provides a means to move the subclassed object.
 */
public interface IHandle
{
	/**
	 * @return the geometry
	 */
	public IGeom getGeom();

    /**
     * check whether the given intersection hit is valid
     * @return the pick filter
     */
    public IIsectFilter getPickFilter();

    /**
     * @param handleLoc the point that the user picks
     * @return the limiting component/constraint of the movement
     */
    public ISnapConstraint getConstraint( final Point3d handleLoc );

    /**
     * start the movement
     *
     * @param handleLoc the picked location
     * @param constraint the constraint of the movement
     */
    public void begin( final Point3d handleLoc, final ISnapConstraint constraint );
    
    /**
     * modify the component of the object
     * I.e. modify the source geomety  
     * @param newLoc the new location of the handle
     * @return the modified geometry
     */
    public Object modify( final Point3d newLoc ) throws Exception;

    /**
     * @return the modified geometry
     */
    public Object end();
}
