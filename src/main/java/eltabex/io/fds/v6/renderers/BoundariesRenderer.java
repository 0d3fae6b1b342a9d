/*
 * Turns a Boundaries output object into one BNDF record per quantity, plus at most one shared PROP
 * record. Only pressure coefficient and gauge heat flux carry extra settings. Any of those
 * settings that are written are gathered into the PROP record, which gets a generated ID. A BNDF
 * record points to that ID through PROP_ID only when its own quantity's settings were actually
 * written. The PROP record is rendered after all BNDF records.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;

public class BoundariesRenderer extends AFDS6Renderer{
    private final FDS6QuantityMap d_quantityMap;
    private final FDSNameMap d_nameMap;

    public BoundariesRenderer(FDS6QuantityMap mmap, FDSNameMap nameMap) {
        d_quantityMap = mmap;
        d_nameMap = nameMap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Boundaries.class);
    }

    private static IQuantity sQuantity(Quantity q)
    {
        return q.create();
    }

    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject b)
    {
        Boundaries obj = (Boundaries) b;
        // Per-call flags that record whether each quantity's settings landed in propRec; they
        // decide below which BNDF records get PROP_ID.
        boolean d_pressCoeffWritten = false;
        boolean d_gaugeTempWritten = false;

        FDSRenderRecord propRec =  null;
        String propName = null;

        // Membership is tested against a freshly created quantity, so the match relies on
        // IQuantity equality rather than identity.
        if(obj.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT)) ||
           obj.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX)))
        {
            propRec = FDS6Const.newRenderRecord("PROP");

            if(obj.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT)))
            {
                if (obj.getPressCoeffCharVel() != null) {
                    propRec.setValue("CHARACTERISTIC_VELOCITY",obj.getPressCoeffCharVel() , false);
                    // The value is checked after setValue instead of being assumed present, so the
                    // flag reflects what the record really holds.
                    d_pressCoeffWritten = propRec.contains("CHARACTERISTIC_VELOCITY");
                }
            }

            if(obj.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX)))
            {
                // An emissivity of exactly 0.9 is not written.
                if (obj.getGaugeEmissivity() != 0.9) {
                    propRec.setValue("GAUGE_EMISSIVITY", obj.getGaugeEmissivity(), false);
                }
                if(obj.getGaugeTemperature() != null){
                    propRec.setValue("GAUGE_TEMPERATURE", obj.getGaugeTemperature(), false);
                }
                // Either gauge setting is enough for the gauge heat flux BNDF to reference the
                // PROP record.
                d_gaugeTempWritten = propRec.contains("GAUGE_EMISSIVITY") || propRec.contains("GAUGE_TEMPERATURE");
            }
            // With no settings written, the PROP record is dropped, so no ID is generated and no
            // BNDF gets a PROP_ID.
            if (propRec.empty()) {
                propRec = null;
            } else {
                propName = d_nameMap.generateName("PROP", "BNDF_PROP");
                propRec.setValue("ID", propName);
            }
        }

        for(IQuantity m : obj.getQuantities()) {
            FDSRenderRecord record = FDS6Const.newRenderRecord("BNDF");
            // The quantity map fills QUANTITY and, where the quantity needs them, the PART_ID or
            // SPEC_ID keys.
            d_quantityMap.renderQuantity(record, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null, m);
            if(propRec != null) {
                if( (m.equals(sQuantity(Quantity.PRESSURE_COEFFICIENT)) && d_pressCoeffWritten) ||
                    (m.equals(sQuantity(Quantity.GAUGE_HEAT_FLUX)) && d_gaugeTempWritten)) {
                    record.setValue("PROP_ID",propName );
                }
            }

            props.render(record,obj);
        }

        if(propRec!=null)  props.render(propRec, obj);

        // An empty quantity set renders nothing and reports false, because propRec stays null in
        // that case as well.
        return !obj.getQuantities().isEmpty();
    }
}
