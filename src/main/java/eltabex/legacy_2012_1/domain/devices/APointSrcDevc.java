package eltabex.legacy_2012_1.domain.devices;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Abstract base class for point-source devices.  Subclasses of
 * APointSrcDevc are user-movable but do not have orientation.
 */
public abstract class APointSrcDevc
    extends ASourceDevice
    implements IFreePointDevice {

/***** D A T A  M E M B E R S *****/

    static final long serialVersionUID = 1L;

    /**
     * Held by reference and never copied; callers that change the FreePointLoc they passed in also
     * move this device.
     */
    private FreePointLoc d_location;


/***** C O N S T R U C T O R *****/

    public APointSrcDevc(String name, FreePointLoc loc) {
        super(name);
        d_location = loc;
    }


/***** G E T / S E T *****/

    @Override
    public boolean equals(Object obj) {
        // A null location would throw here, so the constructor expects a non-null FreePointLoc.
        return obj instanceof APointSrcDevc
            && super.equals(obj)
            && d_location.equals(((APointSrcDevc)obj).d_location);
    }

    @Override
    public FreePointLoc getLocation() {
        return d_location;
    }
    
    @Override
    public void setLocation(FreePointLoc loc) {
        // Fires a change event even when the new location equals the old one.
        d_location = loc;
        changedEvt();
    }


/***** R E N D E R *****/

    /**
     * Returns the PrimProps for rendering this object.  It is up
     * to the subclass to define appropriate PrimProps objects.
     */
    protected abstract IPrimProps getPrimProps();
    
    /**
     * Shared by every point-source device; getGeom places it through FreePointGeom, so the point
     * itself stays at the origin.
     */
    private static final IGeom s_baseGeom = new Point(new Point3d(0, 0, 0));
    
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(), getPrimProps());
    }

    @Override
    public IGeom getGeom() {
        // A new wrapper is built on each call, so edits to the returned geometry only take effect
        // when passed back through setGeom.
        return new FreePointGeom(d_location, s_baseGeom);
    }
    
    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom) {
        // The geometry is finalized before the type checks, so the checks see the finalized type,
        // not the type passed in.
        geom = Geometry.finalize(geom, optimizeGeom);

        //-- More specific cases go first
        if (geom instanceof FreePointGeom) {
            FreePointGeom p = (FreePointGeom)geom;
            // A FreePointGeom carries a full FreePointLoc, which replaces the current one
            // outright.
            setLocation(p.loc);
        }
        else if (geom instanceof Point) {
            // A bare Point has only coordinates, so they are merged into the current location
            // through setLoc. Any other geometry type is ignored.
            setLocation(d_location.setLoc(((Point)geom).loc));
        }
    }

}
