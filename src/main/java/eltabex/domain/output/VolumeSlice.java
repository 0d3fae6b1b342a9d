/*
 * A slice over an axis-aligned 3D box. It stores the box, which can be given directly or from six
 * unit-bearing bounds, and shows it as a block geometry through getSliceGeom. Geometry edits are
 * accepted only when they are axis-aligned boxes. Equality adds geometry to the base slice's name,
 * flags and quantity. On reading, a slice with no name takes its name from a legacy field or from
 * the quantity's description.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.INamed;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;

public class VolumeSlice extends Slice implements INamed
{
    /** Serial id for Java serialization */
    private static final long serialVersionUID = 1;

    private IGeom d_geom;

    /**
     * Name field of older streams, read only to fill in the name after deserialization and through
     * getPre152Name.
     */
    @Deprecated
    private String d_name;
    
    public VolumeSlice(String name, IGeom geom, IQuantity measurement,
        boolean includeFlowVector, boolean cellCentered)
    {
        super(measurement, includeFlowVector, cellCentered, name);
        // Only checked when assertions are enabled, so any geometry is stored otherwise.
        assert geom instanceof AABoxGeom;
        d_geom = geom;
    }

    public VolumeSlice(
         String name,
         UnitDouble minx,
         UnitDouble maxx,
         UnitDouble miny,
         UnitDouble maxy,
         UnitDouble minz,
         UnitDouble maxz,
         IQuantity measurement,
         boolean includeFlowVector, boolean cellCentered)
    {
        super(measurement, includeFlowVector, cellCentered, name);
        // Each bound is converted to Geometry.LU. The box takes the three minimums and then the
        // three maximums, in x, y, z order.
        AABox box = new AABox(
            minx.getValue(Geometry.LU), miny.getValue(Geometry.LU),
            minz.getValue(Geometry.LU), maxx.getValue(Geometry.LU),
            maxy.getValue(Geometry.LU), maxz.getValue(Geometry.LU));
        d_geom = new AABoxGeom(box);
    }

    private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(),
        Color.pink.getBlue(), 150);

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
    {
        IGeom geom = getSliceGeom();
        // Same translucent pink as the base class, with 2 in place of the base class's 0 as the
        // last face argument.
        IPrimProps sprops = new IPrimProps.Face(s_color, null, 2);
        return new DisplayGeom(GeomNodeUtil.newNode(geom), sprops);
    }

    @Override
    public IGeom getSliceGeom()
    {
        // A plain axis-aligned box is converted to a block with the same corners. A stored block,
        // or any other geometry, is returned as it is.
        if (d_geom instanceof AABoxGeom &&
            !(d_geom instanceof BlockGeom))
        {
            AABoxGeom aabox = (AABoxGeom) d_geom;
            return new BlockGeom(aabox.min, aabox.max);
        }
        return d_geom;
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
        setGeom(geom.flatten().getLocalGeom());
    }
    
    @Override
    public void setGeom(IGeom geom)
    {
        // Any subclass of AABoxGeom is accepted. Other geometry is silently ignored and fires no
        // change event.
        if (AABoxGeom.class.isAssignableFrom(geom.getClass()))
        {
            d_geom = geom;
            changedEvt();
        }
    }

    public int hashCode()
    {
        int hashCode = 7;
        // Uses the quantity and the geometry only, and ignores the name and flags that equals also
        // checks.
        hashCode += 31*hashCode + getQuantity().hashCode();
        hashCode += 31*hashCode + d_geom.hashCode();
        return hashCode;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        // Requires exactly the same class, so a subclass instance never equals a VolumeSlice.
        // Geometry is compared through the node built by getGeom.
        if (obj != null && obj.getClass() == getClass())
        {
            VolumeSlice s = (VolumeSlice) obj;
            return super.equals(s) && getGeom().equals(s.getGeom());
        }
        else
        {
            return false;
        }
    }
    
    public String toString()
    {
        return getName();
    }
    
    /**
     * After the default read, a missing name is taken first from the legacy field. If that is also
     * missing, the quantity's description is used instead.
     */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException
    {
        ois.defaultReadObject();
        if (getName() == null && d_name == null)
            setName(getQuantity().getDescription());
        else if (getName() == null)
            setName(d_name);
    }
    
    public String getPre152Name()
    {
        return d_name;
    }
}
