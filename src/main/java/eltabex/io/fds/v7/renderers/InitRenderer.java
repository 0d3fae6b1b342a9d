/*
 * Writes one INIT record for each InitRegion, holding its name, description comment, density and
 * temperature. It also writes any extra species fractions, the region's bounding box as XB and
 * custom properties, then passes the record to props.render. Species names and fractions are
 * written as two parallel lists under a key chosen by the fraction type.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;

public class InitRenderer extends AFDS7Renderer
{
    private final ExSpecRenderer        d_specRenderer;
    private final PinConnectionRenderer d_pinConns;

    public InitRenderer(ExSpecRenderer specRend, PinConnectionRenderer pinConns)
    {
        d_specRenderer     = specRend;
        d_pinConns         = pinConns;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(InitRegion.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
    {
        InitRegion init = (InitRegion)obj;

        FDSRenderRecord rec = FDS7Const.newRenderRecord("INIT");
        rec.setValue("ID", init.getName());
        rec.setComment(init.getDesc());
        rec.setValue("DENSITY", init.getDensity());
        rec.setValue("TEMPERATURE", init.getTemperature());

        // Adds nothing to the record when the region has no extra species.
        renderSpecFracs(rec, init);

        AABoxGeom g = init.getBoxGeom();
        renderXB(rec, "XB", g.min, g.max);

        renderCustomFDSProps(rec, init);

        props.render(rec, obj);

        return true;
    }

    private void renderSpecFracs(FDSRenderRecord rec, InitRegion init)
    {
        Map<ExSpec,UnitDouble> specMap = init.getExtraSpecies();

        if (specMap.isEmpty())  { return; }

        List<String> specNames = new ArrayList<>();
        List<UnitDouble> specFracs = new ArrayList<>();

        // Names and fractions are filled in one pass over the same entries, so the i-th fraction
        // belongs to the i-th species name.
        for (Map.Entry<ExSpec,UnitDouble> kvPair : specMap.entrySet())
        {
            specNames.add(kvPair.getKey().getName());
            specFracs.add(kvPair.getValue());
        }

        // MASS_FRACTION and VOLUME_FRACTION each pick their key; the assertion requires the type
        // to be one of these two.
        String specFracKey = "";
        if (init.getExtraSpeciesType().equals(InitRegion.SpecFractionType.MASS_FRACTION)) {
            specFracKey = "MASS_FRACTION";
        } else if (init.getExtraSpeciesType().equals(InitRegion.SpecFractionType.VOLUME_FRACTION)) {
            specFracKey = "VOLUME_FRACTION";
        }
        assert(!specFracKey.isEmpty());

        rec.setValue("SPEC_ID", specNames);
        rec.setValue(specFracKey, specFracs);
    }
}
