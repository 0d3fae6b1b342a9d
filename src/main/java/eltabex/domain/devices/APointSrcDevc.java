/*
 * A source device placed at one free point. It keeps a FreePointLoc, shows it as point geometry
 * for display, and turns edited geometry back into a new location, raising a change event each
 * time the location is set.
 */
package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;

public abstract class APointSrcDevc extends ASourceDevice implements IFreePointDevice {
	static final long serialVersionUID = 1L;
    private FreePointLoc d_location;

    public APointSrcDevc(String name, FreePointLoc loc) {
        super(name);
        d_location = loc;
    }

    public boolean equals(Object obj) {
        return obj instanceof APointSrcDevc && super.equals(obj) && 
                d_location.equals( ((APointSrcDevc) obj).d_location );
    }

    public FreePointLoc getLocation() {
        return d_location;
    }

    /**
     * Every assignment raises changedEvt, even when the new location equals the old one.
     */
    public void setLocation(FreePointLoc loc) {
       d_location = loc;
       this.changedEvt();
    }

    protected abstract IPrimProps getPrimProps();

   public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(), getPrimProps());
    }
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getPointGeom());
    }
    public IGeom getPointGeom() {
    	return new FreePointGeom(d_location);
    }
	/**
	 * Flattens the node to its single local geometry and hands that to the IGeom overload.
	 */
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}

	/**
	 * A FreePointGeom supplies its location directly. A Point, LineSeg or BlockGeom is converted
	 * by the current location's setGeom. Any other geometry type is ignored, with no location
	 * change and no event.
	 */
	public void setGeom(IGeom geom) {
		if (geom instanceof FreePointGeom) 
			setLocation( ((FreePointGeom) geom).loc );
		else if (geom instanceof Point || geom instanceof LineSeg || geom instanceof BlockGeom)
			setLocation( d_location.setGeom(geom) );
		
	}

    
}
