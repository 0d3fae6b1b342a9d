/*
 * Translates the single SimParams object, plus the active flag of each Reaction, into values on
 * the shared singleton records: HEAD, TIME, MISC, RADI, DUMP, SM3D and WIND, custom properties on
 * several others, and SUPPRESSION on COMB. The per-object fillSingletonRecords overload collects
 * active reactions and the Misc settings, then writes the SimParams fields. Variant values are
 * written either as constants or as ramp references. Every referenced Ramp is stored in
 * d_rampsUsed under a generated unique ID, and doneRendering later emits those ramps. SUPPRESSION
 * is decided in the collection overload, after reactions have been counted.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7QuantityMap;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;

public class SimParamsRenderer extends AFDS7Renderer {

    private final FDS7QuantityMap d_msrMap;
    /**
     * Ramps referenced by rendered keys, keyed by their generated ID. renderRamp fills it and
     * doneRendering emits it. It is never cleared, so it accumulates across calls.
     */
    private final Map<String, Ramp> d_rampsUsed;
    private final FDSNameMap d_uniqueNameMap;
    /**
     * Active reactions seen so far; only its size is read, to resolve AUTO suppression.
     */
    private final List<Reaction> d_activeReacs;
    /**
     * Misc settings of the last SimParams seen. It stays null if no SimParams was passed, and then
     * SUPPRESSION is not written.
     */
    private SimParams.Misc d_misc;

    public SimParamsRenderer(FDS7QuantityMap msrMap, FDSNameMap uniqueNameMap) {
        d_msrMap = msrMap;
        d_rampsUsed = new HashMap<>();
        d_uniqueNameMap = uniqueNameMap;
        d_activeReacs = new ArrayList<>();
    }

    /**
     * Reaction is registered too, so reactions reach this renderer and can be counted.
     */
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(SimParams.class);
        types.add(Reaction.class);
    }

    /**
     * Suppression is decided here, after the superclass call, rather than in the per-object
     * overload. AUTO depends on the count of active reactions, and that count may not be complete
     * yet when SimParams itself is seen.
     */
    @Override
    public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs) {
        super.fillSingletonRecords(sr, objs);
        if (d_misc != null)
            fillSuppression(sr.combRec, d_misc);
    }

    /**
     * Reactions only add to the active count and write nothing. Any other object is cast to
     * SimParams, so a different type throws ClassCastException.
     */
    @Override
    public void fillSingletonRecords(SingletonRecords sr, IPyroObject o) {
        if (o instanceof Reaction r) {
            if (r.isActive())
                d_activeReacs.add(r);
            return;
        }

        SimParams sp = (SimParams) o;

        d_misc = sp.getMisc();

        // --- HEAD record -------------------------------------
        sr.headRec.setValue("TITLE", sp.getJobTitle(), false);

        // --- TIME record ------------------------------------
        SimParams.Time time = sp.getTime();
        sr.timeRec.setValue("T_BEGIN", time.getStartTime(), false);
        sr.timeRec.setValue("T_END", time.getStopTime(), false);
        sr.timeRec.setValue("DT", time.getInitTimeStep(), false);
        sr.timeRec.setValue("LOCK_TIME_STEP", time.lockTimeSteps(), false);
        sr.timeRec.setValue("RESTRICT_TIME_STEP", time.restrictTimeSteps(), false);
        sr.timeRec.setValue("WALL_INCREMENT", time.getWallIncrement(), false);

        // --- MISC record -------------------------------
        SimParams.Environment env = sp.getEnvironment();

        // Each gravity component may be constant, ramped or default. A ramped component puts 1.0
        // m/s² into GVEC so that its RAMP_G* ramp scales it.
        renderVectorVariant(sr.miscRec,
                "GVEC", "RAMP_GX", "RAMP_GY", "RAMP_GZ", "GRAVITYX", "GRAVITYY", "GRAVITYZ",
                env.getGravityX(), env.getGravityY(), env.getGravityZ(),
                new UnitPoint3D(1.0, 1.0, 1.0, SI.METER.divide(SI.SECOND.pow(2))));
        sr.miscRec.setValue("HUMIDITY", env.getRelHumidity(), false);
        sr.miscRec.setValue("P_INF", env.getAmbPressure(), false);
        sr.miscRec.setValue("TMPA", env.getAmbTemp(), false);
        sr.miscRec.setValue("Y_CO2_INFTY", env.getAmbMFCO2(), false);
        sr.miscRec.setValue("Y_O2_INFTY", env.getAmbMFO2(), false);
        sr.miscRec.setValue("MAXIMUM_VISIBILITY", env.getMaxVisibility(), false);
        sr.miscRec.setValue("VISIBILITY_FACTOR", env.getVisibilityFactor(), false);

        SimParams.Particles par = sp.getParticles();
        sr.miscRec.setValue("POROUS_FLOOR", par.isPourousFloor(), false);
        sr.miscRec.setValue("ALLOW_UNDERSIDE_PARTICLES", par.getAllowUndersideDroplets(), false);
        // The particle limit is written to DUMP, not MISC.
        sr.dumpRec.setValue("MAXIMUM_PARTICLES", par.getMaxParticlesPerMesh(), false);
        SimParams.Calculations calc = sp.getCalculations();
        // Index 0 of each range array holds the minimum and index 1 the maximum.
        sr.miscRec.setValue("CFL_MIN", calc.getCflRange()[0], false);
        sr.miscRec.setValue("CFL_MAX", calc.getCflRange()[1], false);
        sr.miscRec.setValue("C_SMAGORINSKY", calc.getCsmag(), false);

        SimParams.Calculations.SimulationMode sm = calc.getSimMode();
        sr.miscRec.setValue("SIMULATION_MODE", sm.simpleName, false);
        // PR, SC and INITIAL_UNMIXED_FRACTION are written only for the LES, VLES and SVLES modes.
        if (sm.equals(SimParams.Calculations.SimulationMode.LES)
                || sm.equals(SimParams.Calculations.SimulationMode.VLES)
                || sm.equals(SimParams.Calculations.SimulationMode.SVLES)) {
            sr.miscRec.setValue("PR", calc.getPrandtlNum(), false);
            sr.miscRec.setValue("SC", calc.getSchmidtNum(), false);
            sr.combRec.setValue("INITIAL_UNMIXED_FRACTION", calc.getInitUnmixedFraction(), false);
        }

        // AUTO writes no BAROCLINIC key at all, leaving it unset on the record.
        if (!calc.getBaroclinicState().equals(SimParams.Calculations.BaroclinicState.AUTO)) {
            if (calc.getBaroclinicState().equals(SimParams.Calculations.BaroclinicState.TRUE)) {
                sr.miscRec.setValue("BAROCLINIC", true);
            } else if (calc.getBaroclinicState().equals(SimParams.Calculations.BaroclinicState.FALSE)) {
                sr.miscRec.setValue("BAROCLINIC", false);
            }
        }
        sr.miscRec.setValue("VN_MIN", calc.getVnRange()[0], false);
        sr.miscRec.setValue("VN_MAX", calc.getVnRange()[1], false);


        // --- RADI record ------------------------------------
        SimParams.RadiationTransport radi = sp.getRadiTransport();

        // Radiation details are only written when radiation is on; otherwise just RADIATION is written
        if (radi.isRadiationOn()) {
            sr.radiRec.setValue("ANGLE_INCREMENT", radi.getAngleIncrement(), false);
            sr.radiRec.setValue("KAPPA0", radi.getConstAbsorptionCoef(), false);
            sr.radiRec.setValue("NMIEANG", radi.getNumPolarAngles(), false);
            sr.radiRec.setValue("NUMBER_RADIATION_ANGLES", radi.getNumSolidAngles(), false);
            sr.radiRec.setValue("PATH_LENGTH", radi.getRadCalcPathLen(), false);
            sr.radiRec.setValue("RADTMP", radi.getAssumedRadSourceTemp(), false);
            sr.radiRec.setValue("TIME_STEP_INCREMENT", radi.getTimeStepInc(), false);
            sr.radiRec.setValue("WIDE_BAND_MODEL", radi.isNonGrayGasAssumption(), false);
        } else {
            sr.radiRec.setValue("RADIATION", radi.isRadiationOn(), false);
        }

        // --- DUMP record -------------------------------

        SimParams.FileOutput fo = sp.getFileOutput();

        sr.dumpRec.setValue("COLUMN_DUMP_LIMIT", fo.isLimitCSVColumns(), false);
        sr.dumpRec.setValue("HRR_GAS_ONLY", fo.isHrrGasOnly(), false);
        sr.dumpRec.setValue("DT_BNDF", fo.getDtBoundaryFile(), false);
        sr.dumpRec.setValue("DT_DEVC", fo.getDtDeviceFiles(), false);
        sr.dumpRec.setValue("DT_HRR", fo.getDtHeatReleaseRateFiles(), false);
        sr.dumpRec.setValue("DT_ISOF", fo.getDtIsofFiles(), false);
        sr.dumpRec.setValue("DT_MASS", fo.getDtMassFiles(), false);
        sr.dumpRec.setValue("DT_PART", fo.getDtParticleFiles(), false);
        sr.dumpRec.setValue("DT_PL3D", fo.getDtPlot3dFile(), false);
        sr.dumpRec.setValue("DT_PROF", fo.getDtProfileDumpInterval(), false);
        sr.dumpRec.setValue("DT_RESTART", fo.getDtRestartFile(), false);
        sr.dumpRec.setValue("DT_SLCF", fo.getDtSliceFiles(), false);
        sr.dumpRec.setValue("DT_SL3D", fo.getDtSlice3dFiles(), false);
        sr.dumpRec.setValue("NFRAMES", fo.getNumOutputFrames(), false);
        sr.dumpRec.setValue("MASS_FILE", fo.isWriteSpeciesMassFile(), false);

        // the XYZ file is written whenever a Plot3D output interval is set
        sr.dumpRec.setValue("WRITE_XYZ", fo.getDtPlot3dFile() != null, false);

        sr.dumpRec.setValue("SUPPRESS_DIAGNOSTICS", fo.isSuppressDiagnostics(), false);

        boolean smoke3dVis = fo.isVisualize3dSmoke();
        sr.dumpRec.setValue("SMOKE3D", smoke3dVis, false);
        // The SM3D QUANTITY is rendered only when 3D smoke is on and a quantity is chosen; the
        // quantity map may also fill SPEC_ID.
        if (smoke3dVis && fo.getSmokeQuantity() != null) {
            d_msrMap.renderQuantity(sr.sm3dRec, "QUANTITY", null, "SPEC_ID", null, null, null, fo.getSmokeQuantity());
        }

        // --- MISC record ----------------------------------
        SimParams.Misc misc = sp.getMisc();

        // write the XYZ coordinates of the texture origin
        setUP3DValue(sr.miscRec, "TEXTURE_ORIGIN", misc.getTextureOrigin());
        sr.miscRec.setValue("RESTART", misc.getAndClearResume(), false);

        // --- WIND record ------------------------------
        fillWindRecords(sr.windRec, sp.getWind());

        //--- Custom FDS properties stored on SimParams --------------------------------
        renderCustomFDSProps(sr.timeRec, sp);
        // Custom properties are applied to eight records; HEAD, INIT, PERS and SM3D receive none.
        renderCustomFDSProps(sr.dumpRec, sp);
        renderCustomFDSProps(sr.miscRec, sp);
        renderCustomFDSProps(sr.radiRec, sp);
        renderCustomFDSProps(sr.presRec, sp);
        renderCustomFDSProps(sr.windRec, sp);
        renderCustomFDSProps(sr.combRec, sp);
        renderCustomFDSProps(sr.clipRec, sp);
    }

    /**
     * Packs the three unit components into an FDSArray in x, y, z order, so the key is written as
     * a triple.
     */
    private static void setUP3DValue(FDSRenderRecord rec, String key, UnitPoint3D value) {
        FDSArray<UnitDouble> vals = new FDSArray<>(value.xu(), value.yu(), value.zu());
        rec.setValue(key, vals, false);
    }

    /**
     * Runs after objects are rendered, so each ramp stored in d_rampsUsed by any rendered key is
     * emitted under its ID.
     */
    @Override
    public void doneRendering(IFDSRecordRenderer props) {
        super.doneRendering(props);
        RampRenderer.render(props, d_rampsUsed, null);
    }

    /**
     * Writes the WIND scalars directly. Each Variant-valued profile or time series goes through
     * renderGeneralVariant with WIND as the ramp base name.
     */
    private void fillWindRecords(FDSRenderRecord windRec, SimParams.Wind wind) {
        windRec.setValue("LAPSE_RATE", wind.get(SimParams.Wind.LAPSE_RATE), false);

        // Temperature Profile perturbation based on linear height ramp
        renderGeneralVariant(windRec, null, "RAMP_TMP0_Z", "WIND", wind.get(SimParams.Wind.TMP0Z_RAMP));

        windRec.setValue("GROUND_LEVEL", wind.get(SimParams.Wind.GROUND_LEVEL), false);
        windRec.setValue("L", wind.get(SimParams.Wind.L), false);
        windRec.setValue("Z_0", wind.get(SimParams.Wind.Z0), false);
        windRec.setValue("THETA_STAR", wind.get(SimParams.Wind.THETASTAR), false);
        windRec.setValue("U_STAR", wind.get(SimParams.Wind.USTAR), false);
        windRec.setValue("Z_REF", wind.get(SimParams.Wind.ZREF), false);

        // SPEED mode writes SPEED and DIRECTION, and UV mode writes U0 and V0; any other option
        // writes neither pair. W0 is written in every case.
        switch (wind.get(SimParams.Wind.INITSPEEDOPT)) {
            case SPEED -> {
                windRec.setValue("SPEED", wind.get(SimParams.Wind.SPEED), false);
                windRec.setValue("DIRECTION", wind.get(SimParams.Wind.DIRECTION), false);
            }
            case UV -> {
                windRec.setValue("U0", wind.get(SimParams.Wind.U0), false);
                windRec.setValue("V0", wind.get(SimParams.Wind.V0), false);
            }
        }
        windRec.setValue("W0", wind.get(SimParams.Wind.W0), false);

        // Shared helper for the many WIND ramp keys that take no constant key.
        BiConsumer<String, IPropertySet.Prop<Variant>> renderSpeed = (rampKey, prop)
                -> renderGeneralVariant(windRec, null, rampKey, "WIND", wind.get(prop));

        // time ramps
        renderSpeed.accept("RAMP_SPEED_T", SimParams.Wind.SPEED_RAMP_T);
        renderSpeed.accept("RAMP_DIRECTION_T", SimParams.Wind.DIRECTION_RAMP_T);

        renderSpeed.accept("RAMP_U0_T", SimParams.Wind.U0T);
        renderSpeed.accept("RAMP_V0_T", SimParams.Wind.V0T);
        renderSpeed.accept("RAMP_W0_T", SimParams.Wind.W0T);

        //Initial profile at given sampling heights
        renderSpeed.accept("RAMP_U0_Z", SimParams.Wind.U0Z);
        renderSpeed.accept("RAMP_V0_Z", SimParams.Wind.V0Z);
        renderSpeed.accept("RAMP_W0_Z", SimParams.Wind.W0Z);

        // Force ramps use a default of 1 Pa/m per axis, so a ramped component scales a unit
        // vector; constant components go into FORCE_VECTOR.
        UnitPoint3D unitForce = new UnitPoint3D(1.0, 1.0, 1.0, SI.PASCAL.divide(SI.METER));
        renderVectorVariant(windRec, "FORCE_VECTOR", "RAMP_FVX_T", "RAMP_FVY_T", "RAMP_FVZ_T", "WIND", "WIND", "WIND", wind.get(SimParams.Wind.FORCEX), wind.get(SimParams.Wind.FORCEY), wind.get(SimParams.Wind.FORCEZ), unitForce);
    }

    /**
     * TRUE and FALSE are taken as given, while AUTO gives false when more than one reaction is
     * active and true otherwise. For example, AUTO with two active reactions writes false, and
     * with zero or one it writes true. Any other setting keeps the initial true.
     */
    private void fillSuppression(FDSRenderRecord rec, SimParams.Misc misc) {
        boolean suppressionVal = true;
        if (misc.getSuppression().equals(SimParams.Misc.SUPPRESSION.AUTO)) {
            if (d_activeReacs.size() > 1) {
                suppressionVal = false;
            } else {
                suppressionVal = true;
            }
        } else if (misc.getSuppression().equals(SimParams.Misc.SUPPRESSION.TRUE)) {
            suppressionVal = true;
        } else if (misc.getSuppression().equals(SimParams.Misc.SUPPRESSION.FALSE)) {
            suppressionVal = false;
        }
        rec.setValue("SUPPRESSION", suppressionVal, false);
    }

    /**
     * A constant Variant goes to constKey and a ramp Variant becomes a ramp reference on rampKey;
     * other Variant kinds write nothing.
     */
    private void renderGeneralVariant(FDSRenderRecord rec, String constKey, String rampKey, String rampBaseName, Variant v) {
        if (v.isConstant()) {
            rec.setValue(constKey, v.val, false);
        }
        if (v.isRamp()) {
            renderRamp(rec, (Ramp) v.val, rampKey, rampBaseName);
        }
    }

    /**
     * Renders three Variant components into one vector key plus a ramp key for each axis. Nothing
     * is written when all three components are default.
     */
    private void renderVectorVariant(FDSRenderRecord rec, String constKey, String rampKey1, String rampKey2, String rampKey3,
            String rampBaseName1, String rampBaseName2, String rampBaseName3, Variant v1, Variant v2, Variant v3, UnitPoint3D rampDefVal) {
        if (v1.isDefault() && v2.isDefault() && v3.isDefault()) {
            return;
        }

        // The default vector comes from the spec of constKey: its array initial value if one is
        // set, otherwise the element initial value repeated on all three axes. The spec field must
        // be an ArrayFld.
        FDSRecordSpec.ArrayFld defValFld = (FDSRecordSpec.ArrayFld) rec.getSpec().fields.get(constKey);
        UnitPoint3D defVal;
        if (defValFld.initialValue != null) {
            FDSArray<UnitDouble> defArr = (FDSArray) defValFld.initialValue;
            defVal = new UnitPoint3D(defArr.get(0), defArr.get(1), defArr.get(2));
        } else {
            UnitDouble cval = (UnitDouble) defValFld.elementChecker.initialValue;
            defVal = new UnitPoint3D(cval, cval, cval);
        }

        // Each call also renders that component's ramp as a side effect, in x, y, z order.
        UnitDouble comp1 = renderVectorVariantComp(rec, rampKey1, rampBaseName1, v1, rampDefVal.xu(), defVal.xu());
        UnitDouble comp2 = renderVectorVariantComp(rec, rampKey2, rampBaseName2, v2, rampDefVal.yu(), defVal.yu());
        UnitDouble comp3 = renderVectorVariantComp(rec, rampKey3, rampBaseName3, v3, rampDefVal.zu(), defVal.zu());

        // The vector is written only if some component differs from the default. For example, a
        // ramped Z on GVEC gives Z = 1.0 m/s². If the spec's default Z differs from that, GVEC is
        // written with the default X and Y and Z = 1.0.
        if (!comp1.equals(defVal.xu()) || !comp2.equals(defVal.yu()) || !comp3.equals(defVal.zu())) {
            setUP3DValue(rec, constKey, new UnitPoint3D(comp1, comp2, comp3));
        }
    }

    /**
     * Chooses the value placed in the vector. A constant gives its own value, and a plain ramp
     * gives rampDefVal so that the ramp scales it. A fractional ramp gives its constInput and
     * renders its ramp, and anything else gives the field default.
     */
    private UnitDouble renderVectorVariantComp(FDSRenderRecord rec, String rampKey, String rampBaseName, Variant v, UnitDouble rampDefVal, UnitDouble defVal) {
        if (v.isConstant()) {
            return (UnitDouble) v.val;
        }
        if (v.isRamp()) {
            renderRamp(rec, (Ramp) v.val, rampKey, rampBaseName);
            return rampDefVal;
        }
        if (v.isFractionalRamp()) {
            Variant.FractionalRamp fr = (Variant.FractionalRamp) v.val;
            renderRamp(rec, fr.fractionalRamp, rampKey, rampBaseName);
            return fr.constInput;
        }
        return defVal;
    }

    /**
     * Gets a ramp ID from RampRenderer.createID using the name map, base name and key, and stores
     * the ramp under that ID for doneRendering. It then writes the ID as the key's value; a
     * repeated ID replaces the earlier ramp in the map.
     */
    private void renderRamp(FDSRenderRecord rec, Ramp r, String rampKey, String rampNameBase) {
        String rName = RampRenderer.createID(d_uniqueNameMap, rampNameBase, rampKey);
        d_rampsUsed.put(rName, r);
        rec.setValue(rampKey, rName, false);
    }
}
