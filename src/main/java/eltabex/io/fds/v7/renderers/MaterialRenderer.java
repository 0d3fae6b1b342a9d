/*
 * Converts a Material into one multi-line MATL record, followed by any ramp records its
 * temperature-dependent properties need. render fills the record in a fixed order: the ID and an
 * optional FYI, the thermal properties, the pyrolysis fields for the solid or liquid kind, and
 * then custom props. Thermal properties are written either as a constant or as a reference to a
 * ramp. Those ramps are gathered in a local map and rendered only after the MATL record.
 * Per-reaction values are gathered into parallel lists or 2D arrays, where position m belongs to
 * reaction m and null leaves that entry unset. Each material is added to d_renderedMats once its
 * render finishes, and wasRendered reads that set.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IHeatBasedValue;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Lists;

public
class MaterialRenderer extends AFDS7Renderer
{
    public 
    MaterialRenderer (FDSNameMap nameMap, PinConnectionRenderer pinConns)
    {
        d_nameMap = nameMap;
        d_renderedMats = new IdentityHashSet<Material>();
        d_pinConns = pinConns;
    }
    
    
    @Override
    public void
    getPyroTypes (Set<Class<? extends IPyroObject>> types)
    {
        types.add(Material.class);
    }
    
    
    /**
     * Returns true only for materials whose render call reached the end, since the add happens
     * after the record and its ramps are rendered.
     */
    public boolean
    wasRendered (Material mat)
    {
        return d_renderedMats.contains(mat);
    }
    
    
    @Override
    public boolean
    render (IFDSRecordRenderer props, IPyroObject o)
    {
        Material obj = (Material) o;
        
        FDSRenderRecord rec = FDS7Const.newRenderRecord("MATL");
        rec.setValue("ID", obj.getName());
        
        // Calling trim means getFYI must not return null. An FYI made only of whitespace trims to
        // empty and is left out of the record.
        String fyi = obj.getFYI().trim();
        if (fyi.length() > 0)
        {
            rec.setValue("FYI", fyi);
        }
        
        // Filled by writeTempDepVal with ramp ID to Ramp, then handed to RampRenderer after the
        // MATL record, so the ramp records come after the material that names them.
        Map<String, Ramp> ramps = new HashMap<String, Ramp>();
        
        writeThermalProps(props, obj, rec, ramps);
        writePyrolysis(rec, obj.getPyrolysis());
        renderCustomFDSProps(rec, obj);
        
        // The multi-line setting is made inside a pushProps/popProps pair around this one render
        // call, so it does not carry over to the records rendered afterwards.
        props.props().pushProps();
        props.props().setRenderMultiLine(true);
        
        props.render(rec, o);
        
        props.props().popProps();
        
        RampRenderer.render(props, ramps, d_pinConns);
        
        // Added last, so a material is not reported by wasRendered while its own render is still
        // running.
        d_renderedMats.add(obj);
        
        return true;
    }
    
    
    private void
    writeThermalProps (IFDSRecordRenderer props, Material obj,
        FDSRenderRecord rec, Map<String, Ramp> ramps)
    {
        ThermalProps tp = obj.getThermalProps();
        
        // Specific heat and conductivity can vary with temperature, so each goes out either as a
        // plain value or as a ramp ID under the paired _RAMP key.
        writeTempDepVal(obj, rec, ramps, "SPECIFIC_HEAT", "SPECIFIC_HEAT_RAMP", tp.d_specificHeat);
        writeTempDepVal(obj, rec, ramps, "CONDUCTIVITY", "CONDUCTIVITY_RAMP", tp.d_conductivity);
        
        rec.setValue("DENSITY", tp.d_density, false);
        rec.setValue("ABSORPTION_COEFFICIENT", tp.d_absorptionCoeff, false);
        rec.setValue("EMISSIVITY", tp.d_emissivity, false);
    }
    
    
    /**
     * Any other pyrolysis kind, including null (instanceof is false for null), writes no pyrolysis
     * fields at all.
     */
    private void
    writePyrolysis (FDSRenderRecord rec, IPyrolysis pyrolysis)
    {
        if (pyrolysis instanceof SolidPyrolysis)
        {
            writeSolidPyrolysis(rec, (SolidPyrolysis) pyrolysis);
        }
        else if (pyrolysis instanceof LiquidPyrolysis)
        {
            writeLiquidPyrolysis(rec, (LiquidPyrolysis) pyrolysis);
        }
    }
    
    
    private void
    writeSolidPyrolysis (FDSRenderRecord rec, SolidPyrolysis sp)
    {
        if (sp.d_heatOfCombustion != null)
        {
            rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombustion, false);
        }
        
        // N_REACTIONS is written even when the list is empty. The loop below keeps reaction order,
        // so index m of both lists refers to the same reaction.
        rec.setValue("N_REACTIONS", sp.getReactions().size(), false);
        
        List<SolidReaction.Rate> rates = new ArrayList<SolidReaction.Rate>(sp.getReactions().size());
        List<ReacByproducts> byproducts = new ArrayList<ReacByproducts>(sp.getReactions().size());
        
        for (SolidReaction reac : sp.getReactions())
        {
            byproducts.add(reac.d_byproducts);
            rates.add(reac.d_rate);
        }
        
        writeReacByproducts(rec, byproducts);
        writeSolidReacRates(rec, rates);
    }
    
    
    private void
    writeLiquidPyrolysis (FDSRenderRecord rec, LiquidPyrolysis sp)
    {
        LiquidReaction reac = sp.d_reaction;
        
        if (sp.d_heatOfCombust != null)
        {
            rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombust, false);
        }
        
        // A liquid has exactly one reaction. Wrapping its byproducts in a one-element list lets
        // the shared writer fill only reaction column 0.
        writeReacByproducts(rec, Arrays.asList(reac.d_byproducts));
        writeLiquidReacRate(rec, reac.d_rate);
    }
    
    
    /**
     * Builds the byproduct arrays indexed [residue slot, reaction]. Residues that are Materials
     * and residues that are species use separate counters, and both counters restart at 0 for each
     * reaction. Example: if reaction 1 has residues matA, specX and matB, then MATL_ID[0,1]=matA,
     * MATL_ID[1,1]=matB and SPEC_ID[0,1]=specX, and each NU_ value sits at the same position as
     * its ID. HEAT_OF_REACTION stays null for any reaction whose d_heat is null.
     */
    private void
    writeReacByproducts (FDSRenderRecord rec, List<ReacByproducts> byproducts)
    {
        List<UnitDouble> heats = Lists.<UnitDouble>filled(byproducts.size(), null);
        
        FDSArray<String> matIDs = new FDSArray<String>(new int[] {20, 10});
        FDSArray<String> specIDs = new FDSArray<String>(new int[] {20, 10});
        FDSArray<Double> nuMats = new FDSArray<Double>(new int[] {20, 10});
        FDSArray<Double> nuSpecs = new FDSArray<Double>(new int[] {20, 10});
        
        int[] ix = new int[2];
        
        for (int reacix = 0; reacix < byproducts.size(); ++reacix)
        {
            ReacByproducts bp = byproducts.get(reacix);
            
            if (bp.d_heat != null)
            {
                heats.set(reacix, bp.d_heat);
            }
            
            ix[1] = reacix;
            
            int matix = 0;
            int specix = 0;
            
            for (ReacByproducts.Residue r : bp.getResidues())
            {
                // Any residue type that is not a Material is written as a species.
                if (r.d_type instanceof Material)
                {
                    ix[0] = matix++;
                    matIDs.set(r.d_type.getName(), ix);
                    nuMats.set(r.d_fraction, ix);
                }
                else
                {
                    ix[0] = specix++;
                    specIDs.set(r.d_type.getName(), ix);
                    nuSpecs.set(r.d_fraction, ix);
                }
            }
        }
        
        rec.setValue("HEAT_OF_REACTION", heats, false);
        rec.setValue("MATL_ID", matIDs);
        rec.setValue("NU_MATL", nuMats, false);
        rec.setValue("SPEC_ID", specIDs);
        rec.setValue("NU_SPEC", nuSpecs, false);
    }
    
    
    /**
     * Each list has one slot per reaction and starts as all null, and a slot is filled only when
     * that reaction needs the value. The rate spec is either an A/E pair or a
     * reference-temperature form, and each reaction fills only the lists for its own form.
     */
    private void
    writeSolidReacRates (FDSRenderRecord rec, List<SolidReaction.Rate> rates)
    {
        List<Double> nts = Lists.<Double>filled(rates.size(), null);
        List<UnitDouble> igTemps = Lists.<UnitDouble>filled(rates.size(), null);
        List<Double> nss = Lists.<Double>filled(rates.size(), null);
        List<UnitDouble> as = Lists.<UnitDouble>filled(rates.size(), null);
        List<UnitDouble> es = Lists.<UnitDouble>filled(rates.size(), null);
        List<UnitDouble> refTemps = Lists.<UnitDouble>filled(rates.size(), null);
        List<UnitDouble> heatingRates = Lists.<UnitDouble>filled(rates.size(), null);
        List<UnitDouble> pyrolysisRanges = Lists.<UnitDouble>filled(rates.size(), null);
        
        // The MATL spec's HEATING_RATE and PYROLYSIS_RANGE fields are looked up here only to read
        // their default values. The spec must define them as list fields, or the cast or the later
        // field access fails.
        FDSRecordSpec.ListFld<UnitDouble> heatingRateFld =
            (FDSRecordSpec.ListFld<UnitDouble>) rec.getSpec().fields.get("HEATING_RATE");
        FDSRecordSpec.ListFld<UnitDouble> pyroRangeFld =
            (FDSRecordSpec.ListFld<UnitDouble>) rec.getSpec().fields.get("PYROLYSIS_RANGE");
        
        for (int m = 0; m < rates.size(); ++m)
        {
            SolidReaction.Rate rate = rates.get(m);
            
            // Example: a temperature exponent of 0.0 leaves both N_T and THRESHOLD_TEMPERATURE
            // null for that reaction. The threshold is therefore only written together with a
            // nonzero exponent.
            if (rate.d_tempExponent != 0.0)
            {
                nts.set(m, rate.d_tempExponent);
                igTemps.set(m, rate.d_thresholdTemp);
            }
            
            // 1.0 is treated as the value to leave out, so only other mass-fraction exponents
            // reach N_S.
            if (rate.d_massFracExponent != 1.0)
            {
                nss.set(m, rate.d_massFracExponent);
            }
            
            if (rate.d_spec instanceof SolidReaction.Rate.AESpec)
            {
                SolidReaction.Rate.AESpec spec = (SolidReaction.Rate.AESpec) rate.d_spec;
                as.set(m, spec.d_a);
                es.set(m, spec.d_e);
            }
            else
            {
                // Every non-AE spec is cast to RefSpec. The assert only runs when assertions are
                // enabled, so any other spec type fails at the cast instead.
                assert rate.d_spec instanceof SolidReaction.Rate.RefSpec;
                SolidReaction.Rate.RefSpec spec = (SolidReaction.Rate.RefSpec) rate.d_spec;
                
                refTemps.set(m, spec.d_refTemp);
                
                // A heating rate equal to the field's initial value stays null, so only values
                // that differ from that default are written. The same rule applies to the
                // pyrolysis range below.
                if (!spec.d_heatingRate.equals(heatingRateFld.elementChecker.initialValue))
                {
                    heatingRates.set(m, spec.d_heatingRate);
                }
                
                if (!spec.d_pyrolysisRange.equals(pyroRangeFld.elementChecker.initialValue))
                {
                    pyrolysisRanges.set(m, spec.d_pyrolysisRange);
                }
            }
        }
        
        rec.setValue("N_T", nts, false);
        rec.setValue("THRESHOLD_TEMPERATURE", igTemps, false);
        rec.setValue("N_S", nss, false);
        rec.setValue("A", as, false);
        rec.setValue("E", es, false);
        rec.setValue("REFERENCE_TEMPERATURE", refTemps, false);
        rec.setValue("HEATING_RATE", heatingRates, false);
        rec.setValue("PYROLYSIS_RANGE", pyrolysisRanges, false);
    }
    
    
    private void
    writeLiquidReacRate (FDSRenderRecord rec, LiquidReaction.Rate rate)
    {
        // BOILING_TEMPERATURE is the only value taken from the liquid reaction rate.
        rec.setValue("BOILING_TEMPERATURE", rate.d_boilingTemp, true);
    }
    
    
    /**
     * For a Custom value, the ramp ID comes from RampRenderer.createID using the name map, the
     * material name and the ramp key. That ID is stored in the ramps map for later rendering and
     * is written under rampKey in place of a number.
     */
    private void
    writeTempDepVal (Material mat, FDSRenderRecord rec, Map<String, Ramp> ramps,
        String valKey, String rampKey, IHeatBasedValue val)
    {
        if (val instanceof IHeatBasedValue.Constant)
        {
            rec.setValue(valKey, ((IHeatBasedValue.Constant) val).value, false);
        }
        else
        {
            // Every value that is not a Constant is cast to Custom. With assertions disabled, any
            // other type fails at the cast.
            assert val instanceof IHeatBasedValue.Custom;
            String name = RampRenderer.createID(d_nameMap, mat.getName(), rampKey);
            ramps.put(name, ((IHeatBasedValue.Custom) val).value);
            rec.setValue(rampKey, name, false);
        }
    }
    
    
    private final Set<Material> d_renderedMats;
    private final FDSNameMap d_nameMap;
    /**
     * Passed on to RampRenderer.render for the ramps of each material.
     */
    private final PinConnectionRenderer d_pinConns;
}
