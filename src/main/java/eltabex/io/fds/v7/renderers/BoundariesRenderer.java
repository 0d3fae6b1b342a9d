/*
 * Renders a Boundaries object as one BNDF record per requested quantity. When pressure coefficient
 * or gauge heat flux is requested and some of its settings reach the record, one shared PROP
 * record is built with a generated ID. Only the BNDF records whose own settings were written refer
 * to that ID. The PROP record is emitted after all BNDF records.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;

public class BoundariesRenderer extends AFDS7Renderer {

    private final FDS7QuantityMap d_quantityMap;
    private final FDSNameMap d_nameMap;

    public BoundariesRenderer(FDS7QuantityMap mmap, FDSNameMap nameMap) {
        d_quantityMap = mmap;
        d_nameMap = nameMap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Boundaries.class);
    }

    /**
     * Creates a quantity from the enum constant so it can be compared against the object's
     * quantities with contains and equals.
     */
    private static IQuantity sQuantity(Quantity q) {
        return q.create();
    }

    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject b) {
        Boundaries obj = (Boundaries) b;
        // These flags record whether each quantity's settings reached the PROP record, and they
        // decide which BNDF records get a PROP_ID.
        boolean d_pressCoeffWritten = false;
        boolean d_gaugeTempWritten = false;
        FDSRenderRecord propRec = null;
        String propName = null;
        if (obj.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT))
                || obj.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX))) {
            propRec = FDS7Const.newRenderRecord("PROP");
            if (obj.getQuantities().contains(sQuantity(Quantity.PRESSURE_COEFFICIENT))) {
                if (obj.getPressCoeffCharVel() != null) {
                    propRec.setValue("CHARACTERISTIC_VELOCITY", obj.getPressCoeffCharVel(), false);
                    // setValue with false may skip a default value, so the flag is read back from
                    // the record rather than assumed.
                    d_pressCoeffWritten = propRec.contains("CHARACTERISTIC_VELOCITY");
                }
            }
            if (obj.getQuantities().contains(sQuantity(Quantity.GAUGE_HEAT_FLUX))) {
                // An emissivity of exactly 0.9 is not written; any other value is.
                if (obj.getGaugeEmissivity() != 0.9)
                    propRec.setValue("GAUGE_EMISSIVITY", obj.getGaugeEmissivity(), false);
                if (obj.getGaugeTemperature() != null)
                    propRec.setValue("GAUGE_TEMPERATURE", obj.getGaugeTemperature(), false);
                d_gaugeTempWritten = propRec.contains("GAUGE_EMISSIVITY") || propRec.contains("GAUGE_TEMPERATURE");
            }
            // If nothing was written, there is no PROP record, and propName stays null.
            if (propRec.empty())
                propRec = null;
            else {
                propName = d_nameMap.generateName("PROP", "BNDF_PROP");
                propRec.setValue("ID", propName);
            }
        }
        for (IQuantity m : obj.getQuantities()) {
            FDSRenderRecord record = FDS7Const.newRenderRecord("BNDF");
            d_quantityMap.renderQuantity(record, "QUANTITY", "PART_ID", "SPEC_ID", null, null, null, m);
            if (propRec != null) {
                // For example, if only GAUGE_TEMPERATURE was set, the PRESSURE_COEFFICIENT BNDF
                // gets no PROP_ID even though a PROP exists.
                if ((m.equals(sQuantity(Quantity.PRESSURE_COEFFICIENT)) && d_pressCoeffWritten)
                        || (m.equals(sQuantity(Quantity.GAUGE_HEAT_FLUX)) && d_gaugeTempWritten))
                    record.setValue("PROP_ID", propName);
            }
            props.render(record, obj);
        }
        if (propRec != null)
            props.render(propRec, obj);
        // Returns true whenever there is at least one quantity, since each one yields a BNDF
        // record; an empty list renders nothing.
        return !obj.getQuantities().isEmpty();
    }
}
