/*
 * Describes a measuring device that covers an axis-aligned box stored with units. The box goes to
 * the scene as a block converted to Geometry.LU and drawn as a half-transparent yellow face.
 * Geometry edited in the scene comes back through setGeom, which rebuilds the unit box and fires a
 * change event.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.devices.IAABoxDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

public class AABoxMeasurer extends AMeasuringDevc
    implements IAABoxDevice
{
    static final long serialVersionUID = 1L;

    /**
     * The measured region, kept in units and converted to Geometry.LU whenever geometry is built.
     */
    private UnitAABox d_box;

    public AABoxMeasurer(String name, IQuantity measurment,
        UnitAABox box)
    {
        super(name, measurment);
        d_box = box;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when the base device state and the box both match.
        return obj instanceof AABoxMeasurer &&
            super.equals(obj) &&
            d_box.equals(((AABoxMeasurer)obj).d_box);
    }

    @Override
    public UnitAABox getBox()
    {
        return d_box;
    }

    public void setBox(UnitAABox box)
    {
        d_box = box;
        // Fires the change event on every call, even when the new box equals the old one.
        changedEvt();
    }

    public static int getOutputType()
    {
        return 4;
    }

    /**
     * The returned filter rejects, through shouldFilter returning true, each quantity that
     * QuantityUtil.canOutputAll does not accept for this device's output type.
     */
    public static IObjectFilter<Quantity> getQuantityFilter()
    {
        return new IObjectFilter<Quantity>()
        {
            @Override
            public boolean shouldFilter(Quantity o)
            {
                return !QuantityUtil.canOutputAll(o, getOutputType());
            }
        };
    }

    private static final IPrimProps s_primProps =
        new IPrimProps.Face(new Color(1, 1, 0, 0.5f), null, true);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    @Override
    public AABoxGeom getGeom()
    {
        // A new BlockGeom is built on every call from the box's corners in Geometry.LU, so
        // changing it does not change the device.
        return new BlockGeom(d_box.getMin(Geometry.LU),
            d_box.getMax(Geometry.LU), (short)0);
    }

    @Override
    public void setGeom(IGeom geom, boolean optimizeGeom)
    {
        geom = Geometry.finalize(geom, optimizeGeom);
        // Only a box geometry is taken after finalizing; any other shape is ignored without an
        // error, and the box stays as it was.
        if (geom instanceof AABoxGeom)
        {
            AABoxGeom bg = (AABoxGeom)geom;
            setBox(
                new UnitAABox(bg.min, bg.max, Geometry.LU));
        }
    }
}
