/*
 * Measuring device covering an axis-aligned box held in unit-carrying form. For drawing and
 * editing, the box is converted to plain coordinates in Geometry.LU. Edits coming back as geometry
 * are converted the other way through setGeom, which only accepts box shapes. getOutputType and
 * getQuantityFilter let callers restrict the selectable quantities to those
 * QuantityUtil.canOutputAll accepts for this device's output type.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.function.Predicate;

import eltabex.domain.devices.IAABoxDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitAABox;

public class AABoxMeasurer extends AMeasuringDevc implements IAABoxDevice {
    static final long serialVersionUID = 1L;
    private UnitAABox d_box;

    public AABoxMeasurer(String name, IQuantity measurment, UnitAABox box) {
        super(name, measurment);
        d_box = box;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AABoxMeasurer))
            return false;
        // Two measurers are equal only if the base comparison and the boxes both match.
        return super.equals(obj) && d_box.equals(((AABoxMeasurer) obj).d_box);
    }

    @Override
    public UnitAABox getBox() {
        return d_box;
    }

    /**
     * Fires changedEvt so listeners see the new box; setGeom relies on this.
     */
    public void setBox(UnitAABox box) {
        d_box = box;
        changedEvt();
    }

    public static long getOutputType() { return 4L; }

    public static Predicate<Quantity> getQuantityFilter() {
        return new Predicate<Quantity>() {
            @Override
            public boolean test(Quantity o) { return QuantityUtil.canOutputAll(o, getOutputType()); }};
    }

    /**
     * The int literals widen to float, which selects the float Color constructor: full red and
     * green, no blue and half alpha. The result is a half-transparent yellow face style shared by
     * all instances.
     */
    private static final IPrimProps s_primProps = new IPrimProps.Face(
            new Color(1, 1, 0, 0.5f), null, 2);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom(getGeom(), s_primProps);
    }

    @Override
    public IGeomNode getGeom() { return GeomNodeUtil.newNode(getBoxGeom()); }

    public AABoxGeom getBoxGeom() {
        // BlockGeom is the concrete AABoxGeom built from the box corners in Geometry.LU.
        return new BlockGeom(d_box.getMin(Geometry.LU), d_box.getMax(Geometry.LU));
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Flattens the node to a single local shape before the type check below.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // Any shape that is not an AABoxGeom is ignored and leaves the box unchanged.
        if (geom instanceof AABoxGeom) {
            AABoxGeom bg = (AABoxGeom) geom;
            setBox(new UnitAABox(bg.min, bg.max, Geometry.LU));
        }
    }
}
