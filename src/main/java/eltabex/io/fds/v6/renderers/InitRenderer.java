/*
 * Turns an initial-conditions region into one INIT record. It fills in the ID, description,
 * density, temperature, optional species fractions and the box extents plus custom properties,
 * then hands the record to the supplied renderer.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;

public class InitRenderer extends AFDS6Renderer {

    private final ExSpecRenderer d_specRenderer;
    private final PinConnectionRenderer d_pinConns;

    public InitRenderer(ExSpecRenderer specRend, PinConnectionRenderer pinConns) {
        d_specRenderer = specRend;
        d_pinConns = pinConns;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(InitRegion.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
        InitRegion init = (InitRegion) obj;

        FDSRenderRecord rec = FDS6Const.newRenderRecord("INIT");
        rec.setValue("ID", init.getName());
        rec.setComment(init.getDesc());

        rec.setValue("DENSITY", init.getDensity());
        rec.setValue("TEMPERATURE", init.getTemperature());

        // Species come before XB so that SPEC_ID and the fraction list appear in the record ahead
        // of the geometry.
        renderSpecFracs(rec, init);

        AABoxGeom geom = init.getBoxGeom();
        // The axis-aligned box's min and max corners become the XB bounds.
        renderXB(rec, "XB", geom.min, geom.max);

        renderCustomFDSProps(rec, init);

        props.render(rec, obj);

        return true;
    }

    /**
     * With no extra species, nothing is written, so the record carries neither SPEC_ID nor a
     * fraction key.
     */
    private void renderSpecFracs(FDSRenderRecord rec, InitRegion init) {
        Map<ExSpec, UnitDouble> specMap = init.getExtraSpecies();
        if (specMap.isEmpty()) {
            return;
        }

        // Both lists are filled in the same pass over the map, so index i of SPEC_ID always pairs
        // with index i of the fractions.
        List<String> specNames = new ArrayList<>();
        List<UnitDouble> specFracs = new ArrayList<>();

        // Build up the lists of species names and fractions
        for (Map.Entry<ExSpec, UnitDouble> kvPair : specMap.entrySet()) {
            specNames.add(kvPair.getKey().getName());
            specFracs.add(kvPair.getValue());
        }

        // Get the key name for the spec fraction type
        String specFracKey = "";
        // The region's fraction type decides whether the values go under MASS_FRACTION or
        // VOLUME_FRACTION; only these two types produce a key.
        if (init.getExtraSpeciesType().equals(
                InitRegion.SpecFractionType.MASS_FRACTION)) {
            specFracKey = "MASS_FRACTION";
        } else if (init.getExtraSpeciesType().equals(
                InitRegion.SpecFractionType.VOLUME_FRACTION)) {
            specFracKey = "VOLUME_FRACTION";
        }
        assert !specFracKey.isEmpty();

        // Set the fields in the render record
        rec.setValue("SPEC_ID", specNames);
        rec.setValue(specFracKey, specFracs);
    }
}
