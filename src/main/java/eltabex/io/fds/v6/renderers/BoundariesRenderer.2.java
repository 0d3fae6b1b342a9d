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

/**
 * Writes one BNDF record per quantity, plus at most one shared PROP record.
 */
public class BoundariesRenderer extends AFDS6Renderer {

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

    private static IQuantity sQuantity(Quantity q) {
        return q.create();
    }

    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject pyroObj) {
        Boundaries obj = (Boundaries) pyroObj;

        // Records whether each quantity wrote a non-default value, so only those quantities
        // reference the PROP.
        boolean d_pressCoeffWritten = false;
        boolean d_gaugeTempWritten = false;

        FDSRenderRecord propRec = null;
        String propName = null;
        if (obj.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT))
                || obj.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX))) {
            propRec = FDS6Const.newRenderRecord("PROP");

            if (obj.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT))
                    && obj.getPressCoeffCharVel() != null) {
                propRec.setValue("CHARACTERISTIC_VELOCITY", obj.getPressCoeffCharVel(), false);
                // Checks the record rather than assuming, in case setValue left out a default
                // value.
                d_pressCoeffWritten = propRec.contains("CHARACTERISTIC_VELOCITY");
            }

            if (obj.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX))) {
                // 0.9 is the value left unwritten; any other emissivity is written.
                if (obj.getGaugeEmissivity() != 0.9) {
                    propRec.setValue("GAUGE_EMISSIVITY", obj.getGaugeEmissivity(), false);
                }
                if (obj.getGaugeTemperature() != null) {
                    propRec.setValue("GAUGE_TEMPERATURE", obj.getGaugeTemperature(), false);
                }

                d_gaugeTempWritten = propRec.contains("GAUGE_EMISSIVITY")
                        || propRec.contains("GAUGE_TEMPERATURE");
            }

            // A PROP with no non-default values is dropped and gets no ID.
            if (propRec.empty()) {
                propRec = null;
            } else {
                // The ID is generated only when the PROP will be written, so no unused name is
                // reserved.
                propName = d_nameMap.generateName("PROP", "BNDF_PROP");
                propRec.setValue("ID", propName);
            }
        }

        for (IQuantity m : obj.getQuantities()) {
            FDSRenderRecord record = FDS6Const.newRenderRecord("BNDF");
            d_quantityMap.renderQuantity(record, "QUANTITY", "PART_ID", "SPEC_ID", null,
                    null, null, m);
            if (propRec != null) {
                if ((m.equals(sQuantity(Quantity.PRESSURE_COEFFICIENT)) && d_pressCoeffWritten) ||
                        (m.equals(sQuantity(Quantity.GAUGE_HEAT_FLUX)) && d_gaugeTempWritten)) {
                    // only assign the prop if it has some values that are not
                    // default
                    record.setValue("PROP_ID", propName);
                }
            }
            props.render(record, obj);
        }

        // if there's a prop rec, render it after the others
        if (propRec != null) {
            // The PROP is written after the BNDF records that reference it.
            props.render(propRec, obj);
        }

        // Reports a write whenever at least one quantity exists, even if no PROP was made.
        return !obj.getQuantities().isEmpty();
    }
}
