/*
 * Base class for measuring devices whose region is a line segment, a beam, stored with units. The
 * beam becomes a LineSeg in Geometry.LU and is drawn as a dark-yellow edge of width 1.0. A
 * finalized line segment coming back through setGeom replaces the beam and fires a change event.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.devices.IBeamDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;

public abstract class ABeamMeasurer extends AMeasuringDevc
    implements IBeamDevice
{
    static final long serialVersionUID = 1L;

    /**
     * The beam, kept in units and converted to Geometry.LU when geometry is built.
     */
    private UnitLineSeg3D d_beam;

    public ABeamMeasurer(String name, IQuantity measurment,
        UnitLineSeg3D beam)
    {
        super(name, measurment);
        d_beam = beam;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when the base device state and the beam both match.
        return obj instanceof ABeamMeasurer &&
            super.equals(obj) &&
            d_beam.equals(((ABeamMeasurer)obj).d_beam);
    }

    public void setBeam(UnitLineSeg3D beam)
    {
        d_beam = beam;
        changedEvt();
    }

    @Override
    public UnitLineSeg3D getBeam()
    {
        return d_beam;
    }

    private static final IPrimProps s_primProps =
        new IPrimProps.Edge(new Color(0.7f, 0.7f, 0), 1.0);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    @Override
    public IGeom getGeom()
    {
        // Builds a fresh segment from the beam's endpoints each time.
        return new LineSeg(d_beam.getP1(Geometry.LU),
            d_beam.getP2(Geometry.LU));
    }

    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom)
    {
        geom = Geometry.finalize(geom, optimizeGeom);
        // Any finalized geometry that is not a LineSeg is ignored, and the beam is left unchanged.
        if (geom instanceof LineSeg)
        {
            LineSeg ls = (LineSeg)geom;
            setBeam(new UnitLineSeg3D(ls.p1, ls.p2, Geometry.LU));
        }
    }
}
