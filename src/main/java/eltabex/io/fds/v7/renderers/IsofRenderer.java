/*
 * Writes one ISOF record for each isosurface. The quantity and any species are written through the
 * quantity map, and the contour levels go in VALUE as plain numbers in the SI unit for the
 * quantity's unit type. A velocity quantity also gets a VELO_INDEX from its sign setting.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Isosurface;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class IsofRenderer extends AFDS7Renderer
{
    private final FDS7QuantityMap d_quantityMap;

    public IsofRenderer(FDS7QuantityMap mmap)
    {
        d_quantityMap = mmap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(Isosurface.class);
    }

    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o) {
        Isosurface obj = (Isosurface)o;
        List<UnitDouble> contours = obj.getContours();
        // The SI unit is looked up once here and used to convert every contour level below.
        Unit siunit = SIUS.unit(obj.getQuantity().get().unitType);

        FDSRenderRecord rec = FDS7Const.newRenderRecord("ISOF");
        d_quantityMap.renderQuantity(rec, "QUANTITY", null, "SPEC_ID", null, null, null, obj.getQuantity());

        List<Double> values = new ArrayList<>(contours.size());
        for (UnitDouble contour : contours) {
            values.add(contour.getValue(siunit));
        }
        rec.setValue("VALUE", values);

        // VELO_INDEX is written only for the velocity quantity, since no other quantity has a sign
        // setting here.
        if (obj.getQuantity().get().equals(Quantity.VELOCITY)) {
            Integer veloIndex = renderVelocitySign(obj.getVelocitySign());
            rec.setValue("VELO_INDEX", veloIndex, false);
        }

        props.render(rec, o);
        return true;
    }
}
