/*
 * Writes each material as a multi-line MATL record. It covers thermal properties, solid or liquid
 * pyrolysis data and custom properties. Any temperature-dependent property that is not a constant
 * is gathered into a ramp map while the record is built, and those ramps are rendered right after
 * the MATL record. Each rendered material is remembered by identity so other code can ask through
 * wasRendered.
 */
package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Lists;

public class MaterialRenderer extends AFDS6Renderer {

    /**
     * Identity-based set, so two materials that compare equal but are distinct objects are tracked
     * separately.
     */
    private final Set<Material> d_renderedMats;
    private final FDSNameMap d_nameMap;
    private final PinConnectionRenderer d_pinConns;

    public MaterialRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns) {
        d_nameMap = nameMap;
        d_renderedMats = new IdentityHashSet<>();
        d_pinConns = pinConns;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Material.class);
    }

    /**
     * Returns whether the given material has already been rendered by this
     * renderer.
     */
    public boolean wasRendered(Material mat) {
        // True only after render has completed for this exact object.
        return d_renderedMats.contains(mat);
    }

    @Override
    public boolean render(IFDSRecordRenderer props, IPyroObject o) {
        Material obj = (Material) o;

        FDSRenderRecord rec = FDS6Const.newRenderRecord("MATL");
        rec.setValue("ID", obj.getName());

        // Blank or whitespace-only notes are dropped instead of being written as an empty FYI.
        String fyi = obj.getFYI().trim();
        if (fyi.length() > 0) {
            rec.setValue("FYI", fyi);
        }

        // prep data structure for ramp names and objects
        Map<String, Ramp> ramps = new HashMap<>();
        writeThermalProps(props, obj, rec, ramps);

        // write out the rest of the material props ...
        writePyrolysis(rec, obj.getPyrolysis());

        renderCustomFDSProps(rec, obj);

        // Multi-line output is switched on only for this record; popProps restores the previous
        // settings so the following ramp records are unaffected.
        props.props().pushProps();
        props.props().setRenderMultiLine(true);
        props.render(rec, o);
        props.props().popProps();

        // Ramps are emitted after the MATL record that references them by ID.
        RampRenderer.render(props, ramps, d_pinConns);

        // The material is marked as rendered only once all its records have been written.
        d_renderedMats.add(obj);
        return true;
    }

    private void writeThermalProps(IFDSRecordRenderer props, Material obj,
                                   FDSRenderRecord rec, Map<String, Ramp> ramps) {
        ThermalProps tp = obj.getThermalProps();
        writeTempDepVal(obj, rec, ramps, "SPECIFIC_HEAT",
                "SPECIFIC_HEAT_RAMP", tp.d_specificHeat);
        writeTempDepVal(obj, rec, ramps, "CONDUCTIVITY",
                "CONDUCTIVITY_RAMP", tp.d_conductivity);

        rec.setValue("DENSITY", tp.d_density, false);
        rec.setValue("ABSORPTION_COEFFICIENT", tp.d_absorptionCoeff, false);
        rec.setValue("EMISSIVITY", tp.d_emissivity, false);
    }

    private void writePyrolysis(FDSRenderRecord rec, IPyrolysis pyrolysis) {
        // A pyrolysis object of any other kind, including null, adds no pyrolysis fields.
        if (pyrolysis instanceof SolidPyrolysis) {
            writeSolidPyrolysis(rec, (SolidPyrolysis) pyrolysis);
        } else if (pyrolysis instanceof LiquidPyrolysis) {
            writeLiquidPyrolysis(rec, (LiquidPyrolysis) pyrolysis);
        }
    }

    private void writeSolidPyrolysis(FDSRenderRecord rec,
                                   SolidPyrolysis sp) {

        if (sp.d_heatOfCombustion != null) {
            rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombustion, false);
        }
        // The reaction count is written, and then both per-reaction lists are built in the same
        // reaction order, so list index m refers to the same reaction in every reaction-indexed
        // field.
        rec.setValue("N_REACTIONS", sp.getReactions().size(), false);

        List<SolidReaction.Rate> rates =
                new ArrayList<>(sp.getReactions().size());
        List<ReacByproducts> byproducts =
                new ArrayList<>(sp.getReactions().size());
        for (SolidReaction reac : sp.getReactions()) {
            byproducts.add(reac.d_byproducts);
            rates.add(reac.d_rate);
        }

        writeReacByproducts(rec, byproducts);
        writeSolidReacRates(rec, rates);
    }

    private void writeLiquidPyrolysis(FDSRenderRecord rec,
                                    LiquidPyrolysis sp) {
        LiquidReaction reac = sp.d_reaction;

        if (sp.d_heatOfCombust != null) {
            rec.setValue("HEAT_OF_COMBUSTION", sp.d_heatOfCombust, false);
        }

        // The single liquid reaction is wrapped in a one-element list so it can share the solid
        // byproduct writer and sit at reaction index 0.
        writeReacByproducts(rec, Arrays.asList(reac.d_byproducts));
        writeLiquidReacRate(rec, reac.d_rate);
    }

    private void writeReacByproducts(FDSRenderRecord rec,
                                  List<ReacByproducts> byproducts) {
        // we build up the data that will go into these fields ...
        List<UnitDouble> heats = Lists.filled(byproducts.size(), null);
        FDSArray<String> matIDs = new FDSArray<>(new int[]{ 20, 10 });
        FDSArray<String> specIDs = new FDSArray<>(new int[]{ 20, 10 });
        FDSArray<Double> nuMats = new FDSArray<>(new int[]{ 20, 10 });
        FDSArray<Double> nuSpecs = new FDSArray<>(new int[]{ 20, 10 });

        // Position 0 of ix is the residue slot and position 1 is the reaction index, and both are
        // reused as set positions in each FDSArray.
        int[] ix = new int[2];

        // go through each reaction ...
        for (int reacix = 0; reacix < byproducts.size(); reacix++) {

            ReacByproducts bp = byproducts.get(reacix);

            if (bp.d_heat != null) {
                heats.set(reacix, bp.d_heat);
            }

            ix[1] = reacix;

            // handle all the residues ...
            int matix = 0;
            int specix = 0;
            for (ReacByproducts.Residue r : bp.getResidues()) {

                if (r.d_type instanceof Material) {
                    ix[0] = matix++;
                    matIDs.set(r.d_type.getName(), ix);
                    nuMats.set(r.d_fraction, ix);
                } else {
                    ix[0] = specix++;
                    specIDs.set(r.d_type.getName(), ix);
                    nuSpecs.set(r.d_fraction, ix);
                }
            }
        }

        // A single reaction-indexed array covers each byproduct field, holding entries for every
        // reaction.
        rec.setValue("HEAT_OF_REACTION", heats, false);
        rec.setValue("MATL_ID", matIDs);
        rec.setValue("NU_MATL", nuMats, false);
        rec.setValue("SPEC_ID", specIDs);
        rec.setValue("NU_SPEC", nuSpecs, false);
    }

    @SuppressWarnings("unchecked")
    private void writeSolidReacRates(FDSRenderRecord rec,
                                   List<SolidReaction.Rate> rates) {
        // we build up data structures before putting them in the render record ...
        List<Double> nts = Lists.filled(rates.size(), null);
        List<UnitDouble> igTemps = Lists.filled(rates.size(), null);
        List<Double> nss = Lists.filled(rates.size(), null);
        List<UnitDouble> as = Lists.filled(rates.size(), null);
        List<UnitDouble> es = Lists.filled(rates.size(), null);
        List<UnitDouble> refTemps = Lists.filled(rates.size(), null);
        List<UnitDouble> heatingRates = Lists.filled(rates.size(), null);
        List<UnitDouble> pyrolysisRanges = Lists.filled(rates.size(), null);

        // field specs whose initial values are the defaults that are left out
        FDSRecordSpec.ListFld<UnitDouble> heatingRateFld =
                (FDSRecordSpec.ListFld<UnitDouble>)
                        rec.getSpec().fields.get("HEATING_RATE");
        FDSRecordSpec.ListFld<UnitDouble> pyroRangeFld =
                (FDSRecordSpec.ListFld<UnitDouble>)
                        rec.getSpec().fields.get("PYROLYSIS_RANGE");

        // iterate through and fill in the data lists ...
        for (int m = 0; m < rates.size(); m++) {
            SolidReaction.Rate rate = rates.get(m);

            // The temperature exponent and threshold temperature are written together and only
            // when the exponent is non-zero; an exponent of 1 for the mass-fraction term is
            // likewise left out.
            if (rate.d_tempExponent != 0) {
                nts.set(m, rate.d_tempExponent);
                igTemps.set(m, rate.d_thresholdTemp);
            }
            if (rate.d_massFracExponent != 1) {
                nss.set(m, rate.d_massFracExponent);
            }

            // A rate is specified either by A and E or by a reference temperature. For example,
            // with two reactions where the first uses A/E and the second uses a reference, A
            // becomes [a, null] and REFERENCE_TEMPERATURE becomes [null, T].
            if (rate.d_spec instanceof SolidReaction.Rate.AESpec) {
                SolidReaction.Rate.AESpec spec =
                        (SolidReaction.Rate.AESpec) rate.d_spec;
                as.set(m, spec.d_a);
                es.set(m, spec.d_e);
            } else {
                assert rate.d_spec instanceof SolidReaction.Rate.RefSpec;
                SolidReaction.Rate.RefSpec spec =
                        (SolidReaction.Rate.RefSpec) rate.d_spec;
                refTemps.set(m, spec.d_refTemp);

                if (!spec.d_heatingRate.equals(heatingRateFld.elementChecker
                                               .initialValue)) {
                    heatingRates.set(m, spec.d_heatingRate);
                }
                if (!spec.d_pyrolysisRange.equals(pyroRangeFld.elementChecker
                                                  .initialValue)) {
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

    private void writeLiquidReacRate(FDSRenderRecord rec,
                                    LiquidReaction.Rate rate) {
        rec.setValue("BOILING_TEMPERATURE", rate.d_boilingTemp, true);
    }

    private void writeTempDepVal(Material mat, FDSRenderRecord rec,
                                 Map<String, Ramp> ramps,
                                 String valKey, String rampKey,
                                 IHeatBasedValue val) {

        // A constant goes straight under the value key, while a custom curve is stored as a ramp
        // and the record refers to it by name.
        if (val instanceof IHeatBasedValue.Constant) {
            // constant value goes directly under the value key
            rec.setValue(valKey, ((IHeatBasedValue.Constant) val).value, false);

        } else {
            assert val instanceof IHeatBasedValue.Custom;

            // custom value is written as a ramp referenced by the ramp key
            String name = RampRenderer.createID(
                    d_nameMap, mat.getName(), rampKey);

            ramps.put(name, ((IHeatBasedValue.Custom) val).value);

            rec.setValue(rampKey, name, false);
        }
    }
}
