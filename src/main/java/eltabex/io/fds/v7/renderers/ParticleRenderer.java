/*
 * Builds an FDS "PART" record from a Particle. The record gets an ID from the name map, the FYI
 * text, type-specific parameters and custom FDS properties. renderCoreParams dispatches on the
 * particle type to the liquid, solid and tracer helpers, which share the size-distribution,
 * coloring, output and drag writers. A particle whose input pin has no connections is written at
 * once. Otherwise the record goes to the pin-connection renderer, which fills in its CTRL_ID or
 * DEVC_ID later.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.common.ParticleQuantityMap;

import thunderheadeng.units.UnitPoint3D;

public class ParticleRenderer extends AFDS7UniqueRenderer
{
    /**
     * Receives the record of any particle whose input pin is connected, in place of writing it
     * directly.
     */
    private final PinConnectionRenderer d_pinConns;

    public ParticleRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
    { super(nameMap); d_pinConns = pinConns; }

    @Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    { types.add(Particle.class); }

    /**
     * Always returns true; o must be a Particle, because the cast fails for any other type.
     */
    @Override public boolean render(IFDSRecordRenderer props, IPyroObject o)
    {
        Particle obj = (Particle)o;
        FDSRenderRecord rec = FDS7Const.newRenderRecord("PART");
        String id = getNameMap().mapToName("PART", obj);
        rec.setValue("ID", id);
        rec.setValue("FYI", obj.getFYI(), false);
        renderCoreParams(rec, obj);
        renderCustomFDSProps(rec, obj);

        // The push/pop pair confines the multi-line setting to this one record, so later records
        // keep the formatting in force before it.
        if (obj.getInputPin().getConnections().isEmpty())
        {
            props.props().pushProps();
            props.props().setRenderMultiLine(true);
            props.render(rec, o);
            props.props().popProps();
        }
        else d_pinConns.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
        return true;
    }

    /**
     * Writes STATIC, then the keys for the particle's type; a type outside the three cases adds
     * nothing after STATIC.
     */
    public static void renderCoreParams(FDSRenderRecord rec, Particle part)
    {
        rec.setValue("STATIC", part.isStatic(), false);
        switch (part.getType())
        {
            case LIQUID: renderLiquid(rec, part); break;
            case SOLID: renderSolid(rec, part); break;
            case TRACER: renderTracer(rec, part); break;
        }
    }

    /**
     * Tracers are massless and pass a default sampling factor of 1, not the 10 used by liquids and
     * solids. A tracer with factor 1 therefore omits SAMPLING_FACTOR, while a tracer with factor
     * 10 writes it.
     */
    private static void renderTracer(FDSRenderRecord rec, Particle part)
    {
        rec.setValue("MASSLESS", Boolean.TRUE, true);
        renderGeneric(rec, part, 1);
    }

    private static void renderLiquid(FDSRenderRecord rec, Particle part)
    {
        // SPEC_ID is written only when a species is set.
        if (part.getSpecies() != null) rec.setValue("SPEC_ID", part.getSpecies().getName());
        renderGeneric(rec, part);
        renderDrag(rec, part);
    }

    private static void renderSolid(FDSRenderRecord rec, Particle part)
    {
        // Only a surface whose exact class is DefaultSurface (a subclass does not match) writes
        // its default surface name; any other surface writes its own name.
        if (part.getSurface() == null ||
            Objects.equals(part.getSurface().getClass(), DefaultSurface.class))
            rec.setValue("SURF_ID", ((DefaultSurface)part.getSurface()).getDefaultSurfaceName());
        else rec.setValue("SURF_ID", part.getSurface().getName());
        renderGeneric(rec, part);
        renderDrag(rec, part);
        renderSizeDistribution(rec, part);
    }

    /**
     * Writes DRAG_COEFFICIENT as a three-element list in x, y, z order.
     */
    private static void renderDragCoef3D(FDSRenderRecord rec, UnitPoint3D coef3D)
    {
        rec.setValue("DRAG_COEFFICIENT", Arrays.asList(
            coef3D.x(), coef3D.y(), coef3D.z()
        ));
    }

    /**
     * Writes DRAG_COEFFICIENT as a one-element list, the same key the 3-D form uses.
     */
    private static void renderDragCoef1D(FDSRenderRecord rec, Double coef)
    { rec.setValue("DRAG_COEFFICIENT", Collections.singletonList(coef)); }

    /**
     * Each named drag law writes DRAG_LAW. Porous media also writes its volume fraction,
     * permeability and full 3-D coefficient, and screen also writes its free area fraction and
     * orientation. Any other drag type writes no DRAG_LAW, only the x component as a one-element
     * coefficient. DENSE_VOLUME_FRACTION is written for every drag type.
     */
    private static void renderDrag(FDSRenderRecord rec, Particle part)
    {
        if (part.getDragType() == Particle.Drag.SPHERE) rec.setValue("DRAG_LAW", "SPHERE", false);
        else if (part.getDragType() == Particle.Drag.CYLINDER) rec.setValue("DRAG_LAW", "CYLINDER", false);
        else if (part.getDragType() == Particle.Drag.DISK) rec.setValue("DRAG_LAW", "DISK", false);
        else if (part.getDragType() == Particle.Drag.POROUS_MEDIA) 
        {
            // The law name is spelled with a space, unlike the key names.
            rec.setValue("DRAG_LAW", "POROUS MEDIA", false);
            rec.setValue("POROUS_VOLUME_FRACTION", part.getPorousVolumeFraction(), false);
            renderLoc(rec, "PERMEABILITY", part.getPermeability());
            renderDragCoef3D(rec, part.getDragCoef3D());
        }
        else if (part.getDragType() == Particle.Drag.SCREEN) 
        {
            rec.setValue("DRAG_LAW", "SCREEN", false);
            rec.setValue("FREE_AREA_FRACTION", part.getFreeAreaFraction());
            renderLoc(rec, "ORIENTATION", part.getOrientation());
        }
        else renderDragCoef1D(rec, part.getDragCoef3D().x());
        rec.setValue("DENSE_VOLUME_FRACTION", part.getDenseVolumeFraction(), false);
    }

    /**
     * Liquid and solid particles use 10 as the sampling factor that is left out of the record.
     */
    private static void renderGeneric(FDSRenderRecord rec, Particle part)
    { renderGeneric(rec, part, 10); }

    private static void renderGeneric(FDSRenderRecord rec, Particle part, int defSampleFreq)
    {
        renderSizeDistribution(rec, part);

        renderColoring(rec, part.getColoring());
        renderOutput(rec, part.getOutput(), defSampleFreq);
    }

    private static void renderSizeDistribution (FDSRenderRecord rec, Particle part)
    {
        
        // Returns at once for solid particles, so for them this method writes no diameter or
        // distribution keys.
        if (part.getType() == Particle.Type.SOLID) return;
        // DIAMETER is written only when the diameter is a constant value.
        if (part.getDiameter().isConstant()) rec.setValue("DIAMETER", part.getDiameter().val, false);
        // A constant distribution writes MONODISPERSE and skips the diameter bounds. Every other
        // distribution writes minimum and maximum diameters, then its own shape parameter: SIGMA_D
        // for lognormal, GAMMA_D for the Rosin forms.
        if (part.getDistribution() == Particle.Distribution.CONST)
            rec.setValue("MONODISPERSE", Boolean.TRUE, false);
        else
        {
            rec.setValue("MINIMUM_DIAMETER", part.getMinDiameter(), false);
            rec.setValue("MAXIMUM_DIAMETER", part.getMaxDiameter(), false);

            switch (part.getDistribution())
            {
                case LOGNORMAL:
                    rec.setValue("DISTRIBUTION", "LOGNORMAL", false);
                    rec.setValue("SIGMA_D", part.getSigmaD(), false);
                    break;
                case ROSIN:
                    rec.setValue("DISTRIBUTION", "ROSIN-RAMMLER", false);
                    rec.setValue("GAMMA_D", part.getGammaD(), false);
                    break;
                case ROSINLOGNORMAL:
                    rec.setValue("GAMMA_D", part.getGammaD(), false);
                    break;
                default: break;
            }
        }
    }

    private static void renderColoring(FDSRenderRecord rec, IColoring coloring)
    {
        // A null coloring writes no color or quantity keys.
        if (coloring == null) return;

        if (coloring instanceof ConstColoring)
            renderColor(rec, true, ((ConstColoring)coloring).color, "RGB", "COLOR", null);
        else if (coloring instanceof DropletColoring)
        {
            // Each integer property maps through ParticleQuantityMap to an FDS quantity name,
            // listed in the set's iteration order.
            Set<Integer> props = ((DropletColoring)coloring).d_properties;
            List<String> quantities = new ArrayList<>(props.size());
            for (int prop : props) quantities.add(ParticleQuantityMap.getFDSVal(prop));
            rec.setValue("QUANTITIES", quantities, false);
        }
    }

    private static void renderOutput(FDSRenderRecord rec, Output output, int defSampleFreq)
    {
        // AGE is always written. SAMPLING_FACTOR is written only when it differs from the caller's
        // default: a liquid with factor 10 omits it, and one with factor 5 writes 5.
        rec.setValue("AGE", output.d_age, false);
        if (output.d_samplingFactor != defSampleFreq)
            rec.setValue("SAMPLING_FACTOR", output.d_samplingFactor, false);

    }

}
