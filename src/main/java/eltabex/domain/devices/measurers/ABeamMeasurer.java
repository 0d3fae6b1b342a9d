/*
 * Base for measuring devices that sample along a unit-carrying line segment, the beam. getGeom
 * converts the beam into a LineSeg in Geometry.LU for drawing and editing. setGeom takes an edited
 * geometry back and ignores anything that is not a LineSeg, and setBeam then fires changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;

import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;

public abstract class ABeamMeasurer extends AMeasuringDevc implements IBeamDevice {
    static final long serialVersionUID = 1L;
    private UnitLineSeg3D d_beam;

    public ABeamMeasurer(String name, IQuantity measurment, UnitLineSeg3D beam) {
        super(name, measurment);
        d_beam = beam;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ABeamMeasurer)) return false;
        // Equality requires both the base comparison and the beam to match.
        return super.equals(obj) && d_beam.equals(((ABeamMeasurer) obj).d_beam);
    }

    public void setBeam(UnitLineSeg3D beam) {
        d_beam = beam;
        changedEvt();
    }

    @Override
    public UnitLineSeg3D getBeam() { return d_beam; }

    /**
     * A stippled edge style in dark yellow, shared by every beam measurer.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Edge(
            new Color(0.7f, 0.7f, 0.0f), 1.0, IPrimProps.DEF_STIPPLE, 0);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    @Override
    public IGeomNode getGeom() { return GeomNodeUtil.newNode(getBeamGeom()); }

    public IGeom getBeamGeom() { return new LineSeg(d_beam.getP1(Geometry.LU), d_beam.getP2(Geometry.LU)); }

    @Override
    public void setGeom(IGeomNode geom) {
        // Reduces the node to one local shape so the LineSeg check can apply.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // Any other shape is ignored and leaves the beam unchanged.
        if(geom instanceof LineSeg) {
            LineSeg ls = (LineSeg) geom;
            // Rebuilds the unit-carrying beam from the edited endpoints, interpreting them in
            // Geometry.LU.
            setBeam(new UnitLineSeg3D(ls.p1, ls.p2, Geometry.LU));
        }
    }
}
