package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Isosurface;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Renders an Isosurface as an FDS ISOF record, with one VALUE entry for each contour level.
 */
public class IsofRenderer extends AFDS6Renderer {

    private final FDS6QuantityMap d_quantityMap;

    public IsofRenderer(FDS6QuantityMap quantityMap) {
        d_quantityMap = quantityMap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Isosurface.class);
    }

    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject obj) {
        Isosurface iso = (Isosurface) obj;
        List<UnitDouble> contours = iso.getContours();
        // Contour levels are converted to the SI unit of the quantity's unit type, so the written
        // numbers do not depend on the units they were entered in.
        Unit siunit = SIUS.unit(iso.getQuantity().get().unitType);

        FDSRenderRecord rec = FDS6Const.newRenderRecord("ISOF");
        d_quantityMap.renderQuantity(rec, "QUANTITY", null, "SPEC_ID",
                null, null, null, iso.getQuantity());

        List<Double> values = new ArrayList<>(contours.size());
        for (UnitDouble contour : contours) {
            values.add(contour.getValue(siunit));
        }
        rec.setValue("VALUE", values);

        // VELO_INDEX only has meaning for the velocity quantity, so any other quantity leaves it
        // out.
        if (iso.getQuantity().get().equals(Quantity.VELOCITY)) {
            Integer veloIndex = renderVelocitySign(iso.getVelocitySign());
            rec.setValue("VELO_INDEX", veloIndex, false);
        }

        props.render(rec, obj);
        return true;
    }
}
