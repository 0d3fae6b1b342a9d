/*
 * Turns the simulation parameter object into FDS singleton records (HEAD, TIME, MISC, DUMP, RADI,
 * WIND, COMB, SM3D) and counts active reactions to decide COMB SUPPRESSION. Each SimParams object
 * writes its fields straight into the shared SingletonRecords and keeps its Misc block in d_misc.
 * Each active Reaction only adds to d_activeReacs. The collection-level fill runs the superclass
 * first and only then sets SUPPRESSION, so the reaction count is known by then. Ramps referenced
 * along the way are only given names at first and are collected in d_rampsUsed. doneRendering
 * writes them out as RAMP records after all records are filled.
 */
package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6QuantityMap;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;

public class SimParamsRenderer extends AFDS6Renderer {
    /**
     * Used only to render the smoke quantity into the SM3D record.
     */
    private final FDS6QuantityMap d_msrMap;
    /**
     * Keyed by the generated ramp ID, so a second ramp that gets the same ID replaces the first
     * one.
     */
    private final Map<String, Ramp> d_rampsUsed;
    /**
     * Passed to RampRenderer.createID so that generated ramp IDs come from one shared naming
     * scheme.
     */
    private final FDSNameMap d_uniqueNameMap;
    /**
     * Only its size is read: in AUTO mode, more than one active reaction turns suppression off.
     */
    private final List<Reaction> d_activeReacs;
    private SimParams.Misc d_misc; // used to fill SUPPRESSION once all objects are seen
        
    public SimParamsRenderer(FDS6QuantityMap msrMap,
                             FDSNameMap uniqueNameMap)
    {
        d_msrMap = msrMap;
        d_rampsUsed = new HashMap<>();
        d_uniqueNameMap = uniqueNameMap;
        d_activeReacs = new ArrayList<>();
    }
    
    /**
     * Reactions are registered as well as SimParams because the reaction count feeds the
     * SUPPRESSION decision.
     */
    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(SimParams.class);
        types.add(Reaction.class);
    }

    @Override
    public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs) { 
        super.fillSingletonRecords(sr, objs);
        // d_misc stays null unless a SimParams object was filled, and then no SUPPRESSION value is
        // written.
        if (d_misc != null) fillSuppression(sr.combRec, d_misc);
    }
    
    @Override
    public void fillSingletonRecords(SingletonRecords sr, IPyroObject o) {             
        // A reaction writes no fields. Inactive reactions are skipped so that they do not affect
        // the count.
        if (o instanceof Reaction r) {
            if (r.isActive()) d_activeReacs.add(r);
            return;
        }
        // Any object that is not a Reaction must be a SimParams, or this cast throws
        // ClassCastException.
        SimParams sp = (SimParams)o; 
        d_misc = sp.getMisc();
                       
        sr.headRec.setValue("TITLE", sp.getJobTitle(), false);
        
        /* time */
        SimParams.Time time = sp.getTime();
        sr.timeRec.setValue("T_BEGIN", time.getStartTime(), false);
        sr.timeRec.setValue("T_END", time.getStopTime(), false);
        sr.timeRec.setValue("DT", time.getInitTimeStep(), false);
        sr.timeRec.setValue("LOCK_TIME_STEP", time.lockTimeSteps(), false);
        sr.timeRec.setValue("RESTRICT_TIME_STEP", time.restrictTimeSteps(), false);
        sr.timeRec.setValue("WALL_INCREMENT", time.getWallIncrement(), false);
        
        /* misc - environment */
        SimParams.Environment env = sp.getEnvironment();
        // Constant gravity components go into GVEC and ramped ones into RAMP_GX/GY/GZ. A ramped
        // component gets a base value of 1 m/s², so the ramp values are the acceleration itself.
        // For example, with X ramped and Y, Z constant at 0 and -9.81, GVEC becomes (1, 0, -9.81)
        // if that differs from the record default.
        renderVectorVariant(sr.miscRec, "GVEC", "RAMP_GX", "RAMP_GY", "RAMP_GZ",
                "GRAVITYX", "GRAVITYY", "GRAVITYZ", env.getGravityX(),
                env.getGravityY(), env.getGravityZ(),
                new UnitPoint3D(1, 1, 1, SI.METER.divide(SI.SECOND.pow(2))));
        sr.miscRec.setValue("HUMIDITY", env.getRelHumidity(), false);
        sr.miscRec.setValue("P_INF", env.getAmbPressure(), false);
        sr.miscRec.setValue("TMPA", env.getAmbTemp(), false);
        sr.miscRec.setValue("Y_CO2_INFTY", env.getAmbMFCO2(), false);
        sr.miscRec.setValue("Y_O2_INFTY", env.getAmbMFO2(), false);
        sr.miscRec.setValue("MAXIMUM_VISIBILITY", env.getMaxVisibility(), false);
        sr.miscRec.setValue("VISIBILITY_FACTOR", env.getVisibilityFactor(), false);
        
        /* particles */
        SimParams.Particles par = sp.getParticles();
		sr.miscRec.setValue("POROUS_FLOOR", par.isPourousFloor(), false);
		sr.miscRec.setValue("ALLOW_UNDERSIDE_PARTICLES", par.getAllowUndersideDroplets(), false);
		sr.dumpRec.setValue("MAXIMUM_PARTICLES", par.getMaxParticlesPerMesh(), false);
        
        /* zones */
        SimParams.Zones zones = sp.getZones();
		sr.miscRec.setValue("NO_PRESSURE_ZONES", zones.getNoPressureZones(), false);
		sr.miscRec.setValue("MINIMUM_ZONE_VOLUME", zones.getMinimumZoneVolume(), false);
        
        /* calculations */
        SimParams.Calculations calc = sp.getCalculations();
        // The CFL range array holds the minimum at index 0 and the maximum at index 1. The VN
        // range below uses the same layout.
        sr.miscRec.setValue("CFL_MIN", calc.getCflRange()[0], false);
        sr.miscRec.setValue("CFL_MAX", calc.getCflRange()[1], false);
		sr.miscRec.setValue("C_SMAGORINSKY", calc.getCsmag(), false);
		
		SimParams.Calculations.SimulationMode sm = calc.getSimMode();
		sr.miscRec.setValue("SIMULATION_MODE", sm.simpleName, false);
		// PR, SC and INITIAL_UNMIXED_FRACTION are written only in the LES, VLES and SVLES modes.
		// Every other mode leaves them unset.
		if (sm.equals(SimParams.Calculations.SimulationMode.LES) ||
		        sm.equals(SimParams.Calculations.SimulationMode.VLES) ||
		        sm.equals(SimParams.Calculations.SimulationMode.SVLES))
		{
		    sr.miscRec.setValue("PR", calc.getPrandtlNum(), false);
            sr.miscRec.setValue("SC", calc.getSchmidtNum(), false);
            sr.combRec.setValue("INITIAL_UNMIXED_FRACTION",
                    calc.getInitUnmixedFraction(), false);
		}
        
		// AUTO writes no BAROCLINIC key, so the record's default applies. Only an explicit TRUE or
		// FALSE is written.
		if (!calc.getBaroclinicState().equals(SimParams.Calculations.BaroclinicState.AUTO)) {
		    if (calc.getBaroclinicState().equals(SimParams.Calculations.BaroclinicState.TRUE))
		        sr.miscRec.setValue("BAROCLINIC", true);
		    else if (calc.getBaroclinicState().equals(SimParams.Calculations.BaroclinicState.FALSE))
		        sr.miscRec.setValue("BAROCLINIC", false);
		}
		
		sr.miscRec.setValue("VN_MIN", calc.getVnRange()[0], false);
        sr.miscRec.setValue("VN_MAX", calc.getVnRange()[1], false);
        
        /* radiation transport */
        SimParams.RadiationTransport radi = sp.getRadiTransport();
        // When radiation is on, only the tuning values are written and the RADIATION key is left
        // to its default. When it is off, only RADIATION=false is written and the tuning values
        // are dropped.
        if (radi.isRadiationOn()) {
            sr.radiRec.setValue("ANGLE_INCREMENT", radi.getAngleIncrement(), false);
            sr.radiRec.setValue("KAPPA0", radi.getConstAbsorptionCoef(), false);
            sr.radiRec.setValue("NMIEANG", radi.getNumPolarAngles(), false);
            sr.radiRec.setValue("NUMBER_RADIATION_ANGLES", radi.getNumSolidAngles(), false);
            sr.radiRec.setValue("PATH_LENGTH", radi.getRadCalcPathLen(), false);
            sr.radiRec.setValue("RADTMP", radi.getAssumedRadSourceTemp(), false);
            sr.radiRec.setValue("TIME_STEP_INCREMENT", radi.getTimeStepInc(), false);
            sr.radiRec.setValue("WIDE_BAND_MODEL", radi.isNonGrayGasAssumption(), false);
        }
        else {
            sr.radiRec.setValue("RADIATION", radi.isRadiationOn(), false);
        }
        
        /* file output */
        SimParams.FileOutput output = sp.getFileOutput();
		sr.dumpRec.setValue("COLUMN_DUMP_LIMIT", output.isLimitCSVColumns(), false);
		sr.dumpRec.setValue("HRR_GAS_ONLY", output.isHrrGasOnly(), false);
		sr.dumpRec.setValue("DT_BNDF", output.getDtBoundaryFile(), false);
		sr.dumpRec.setValue("DT_DEVC", output.getDtDeviceFiles(), false);
		sr.dumpRec.setValue("DT_HRR", output.getDtHeatReleaseRateFiles(), false);
		sr.dumpRec.setValue("DT_ISOF", output.getDtIsofFiles(), false);
		sr.dumpRec.setValue("DT_MASS", output.getDtMassFiles(), false);
		sr.dumpRec.setValue("DT_PART", output.getDtParticleFiles(), false);
		sr.dumpRec.setValue("DT_PL3D", output.getDtPlot3dFile(), false);
		sr.dumpRec.setValue("DT_HVAC", output.getDtHvacOutFile(), false);
		sr.dumpRec.setValue("DT_PROF", output.getDtProfileDumpInterval(), false);
		sr.dumpRec.setValue("DT_RESTART", output.getDtRestartFile(), false);
		sr.dumpRec.setValue("DT_SLCF", output.getDtSliceFiles(), false);
		sr.dumpRec.setValue("DT_SL3D", output.getDtSlice3dFiles(), false);
		sr.dumpRec.setValue("NFRAMES", output.getNumOutputFrames(), false);
		sr.dumpRec.setValue("MASS_FILE", output.isWriteSpeciesMassFile(), false);
		// WRITE_XYZ is on exactly when a Plot3D output interval is set.
		sr.dumpRec.setValue("WRITE_XYZ", output.getDtPlot3dFile() != null, false);
		sr.dumpRec.setValue("SUPPRESS_DIAGNOSTICS",
		        output.isSuppressDiagnostics(), false);
		boolean smoke3dVis = output.isVisualize3dSmoke();
        sr.dumpRec.setValue("SMOKE3D", smoke3dVis, false);
        // The SM3D quantity is written only when 3D smoke is shown and a quantity is chosen. Only
        // the QUANTITY and SPEC_ID key slots are given to the quantity map.
        if (smoke3dVis && output.getSmokeQuantity() != null) {
            d_msrMap.renderQuantity(sr.sm3dRec, "QUANTITY", null, "SPEC_ID", null,
                    null, null, output.getSmokeQuantity());
        }
		
        /* misc - general */        
        SimParams.Misc misc = sp.getMisc();
        setUP3DValue(sr.miscRec, "TEXTURE_ORIGIN", misc.getTextureOrigin());
        sr.miscRec.setValue("NEIGHBOR_SEPARATION_DISTANCE",
                misc.getNeighborSeparationDistance(), false);
        sr.miscRec.setValue("RESTART", misc.getAndClearResume(), false);
        
        /* wind */
        fillWindRecords(sr.windRec, sp.getWind());
        
        /* append custom FDS props */
        renderCustomFDSProps(sr.timeRec, sp);
        renderCustomFDSProps(sr.dumpRec, sp);
        renderCustomFDSProps(sr.miscRec, sp);
        renderCustomFDSProps(sr.radiRec, sp);
        renderCustomFDSProps(sr.presRec, sp);
        renderCustomFDSProps(sr.windRec, sp);
        renderCustomFDSProps(sr.combRec, sp);
        renderCustomFDSProps(sr.clipRec, sp);
    }
    
    /**
     * The point must be non-null. It is written as a three-element array of its x, y and z
     * components.
     */
    private static void setUP3DValue(FDSRenderRecord rec, String key,
            UnitPoint3D value)
    {
        FDSArray<UnitDouble> vals = new FDSArray<>(value.xu(), value.yu(), value.zu());
        rec.setValue(key, vals, false);
    }
    
    @Override
    public void doneRendering(IFDSRecordRenderer props) {
        super.doneRendering(props);
        // Runs after every record has been filled, so each ramp named during filling is emitted
        // once under its generated ID.
        RampRenderer.render(props, d_rampsUsed, null);
    }
    
    private void fillWindRecords(FDSRenderRecord windRec, SimParams.Wind wind) {
                
        windRec.setValue("LAPSE_RATE", wind.get(SimParams.Wind.LAPSE_RATE), false);
        // No constant key is given, so only the ramp form is expected here. It is named from the
        // base name WIND.
        renderGeneralVariant(windRec, null, "RAMP_TMP0_Z", "WIND",
                wind.get(SimParams.Wind.TMP0Z_RAMP));
        
        windRec.setValue("GROUND_LEVEL", wind.get(SimParams.Wind.GROUND_LEVEL), false);
        windRec.setValue("L", wind.get(SimParams.Wind.L), false);
        windRec.setValue("Z_0", wind.get(SimParams.Wind.Z0), false);
        windRec.setValue("THETA_STAR", wind.get(SimParams.Wind.THETASTAR), false);
        windRec.setValue("U_STAR", wind.get(SimParams.Wind.USTAR), false);
        windRec.setValue("Z_REF", wind.get(SimParams.Wind.ZREF), false);
        
        // SPEED/DIRECTION and U0/V0 are mutually exclusive, and any other option writes neither
        // pair. W0 is written in every case.
        switch (wind.get(SimParams.Wind.INITSPEEDOPT)) {
        case SPEED:
            windRec.setValue("SPEED", wind.get(SimParams.Wind.SPEED), false);
            windRec.setValue("DIRECTION", wind.get(SimParams.Wind.DIRECTION), false);
            break;
        case UV:
            windRec.setValue("U0", wind.get(SimParams.Wind.U0), false);
            windRec.setValue("V0", wind.get(SimParams.Wind.V0), false);
            break;
        default:
            break;
        }
        windRec.setValue("W0", wind.get(SimParams.Wind.W0), false);
        
        // Each time-based or height-based wind ramp is passed as a variant with no constant key,
        // so only its ramp form is written, under the given key.
        BiConsumer<String, IPropertySet.Prop<Variant>> renderSpeed = (rampKey, prop) -> {
            renderGeneralVariant(windRec, null, rampKey, "WIND", wind.get(prop));
        };
        
        renderSpeed.accept("RAMP_SPEED_T", SimParams.Wind.SPEED_RAMP_T);
        renderSpeed.accept("RAMP_DIRECTION_T", SimParams.Wind.DIRECTION_RAMP_T);
        renderSpeed.accept("RAMP_U0_T", SimParams.Wind.U0T);
        renderSpeed.accept("RAMP_V0_T", SimParams.Wind.V0T);
        renderSpeed.accept("RAMP_W0_T", SimParams.Wind.W0T);
        renderSpeed.accept("RAMP_U0_Z", SimParams.Wind.U0Z);
        renderSpeed.accept("RAMP_V0_Z", SimParams.Wind.V0Z);
        renderSpeed.accept("RAMP_W0_Z", SimParams.Wind.W0Z);
        
        // A ramped force component gets a base value of 1 Pa/m, so the ramp values act as the
        // force itself.
        UnitPoint3D unitForce = new UnitPoint3D(1, 1, 1,
                SI.PASCAL.divide(SI.METER));
        renderVectorVariant(windRec, "FORCE_VECTOR", "RAMP_FVX_T",
                "RAMP_FVY_T", "RAMP_FVZ_T", "WIND", "WIND", "WIND",
                wind.get(SimParams.Wind.FORCEX),
                wind.get(SimParams.Wind.FORCEY),
                wind.get(SimParams.Wind.FORCEZ),
                unitForce);
    }
    
    /**
     * AUTO turns suppression off when there are two or more active reactions, and on for zero or
     * one. For example, three active reactions give SUPPRESSION=false. A value matching none of
     * the three cases keeps the initial true.
     */
    private void fillSuppression(FDSRenderRecord rec, SimParams.Misc misc) {
        boolean suppressionVal = true;
        if (misc.getSuppression().equals(SimParams.Misc.SUPPRESSION.AUTO)) {
            if (d_activeReacs.size() > 1) suppressionVal = false;
            else suppressionVal = true;
        }
        else if (misc.getSuppression().equals(SimParams.Misc.SUPPRESSION.TRUE)) {
            suppressionVal = true;
        }
        else if (misc.getSuppression().equals(SimParams.Misc.SUPPRESSION.FALSE)) {
            suppressionVal = false;
        }
        rec.setValue("SUPPRESSION", suppressionVal, false);
    }
    
    
    /**
     * A constant is written under constKey and a ramp under rampKey by its generated name. Any
     * other kind of variant writes nothing.
     */
    private void renderGeneralVariant(FDSRenderRecord rec, String constKey, String rampKey,
            String rampBaseName, Variant v) {
        
        if (v.isConstant()) rec.setValue(constKey, v.val, false);
        if (v.isRamp()) renderRamp(rec, ((Ramp)v.val), rampKey, rampBaseName);
    }
        
    
    /**
     * When all three components are default, nothing is written at all. Otherwise each component
     * is resolved on its own, and constKey is written only if at least one resolved value differs
     * from the record's default vector. This keeps a default vector out of the output.
     */
    private void renderVectorVariant(FDSRenderRecord rec, String constKey, String rampKey1,
            String rampKey2, String rampKey3, String rampBaseName1, String rampBaseName2,
            String rampBaseName3, Variant v1, Variant v2, Variant v3, UnitPoint3D rampDefVal) {
        
        if (v1.isDefault() && v2.isDefault() && v3.isDefault()) return;
        
        // Requires constKey to be a UnitDouble array field in this record's spec, or the cast
        // fails.
        @SuppressWarnings("unchecked")
        final FDSRecordSpec.ArrayFld<UnitDouble> defValFld =
            (FDSRecordSpec.ArrayFld<UnitDouble>)rec.getSpec().fields.get(constKey);
        final UnitPoint3D defVal;
        // An array-level default is used as it is. Failing that, the per-element default is
        // repeated for all three components.
        if (defValFld.initialValue != null) {
            @SuppressWarnings("unchecked")
            FDSArray<UnitDouble> defArr = defValFld.initialValue;
            defVal = new UnitPoint3D(defArr.get(0), defArr.get(1), defArr.get(2));
        }
        else {
            UnitDouble cval = defValFld.elementChecker.initialValue;
            defVal = new UnitPoint3D(cval, cval, cval);
        }
        UnitDouble comp1 = renderVectorVariantComp(rec, rampKey1, rampBaseName1,
                v1, rampDefVal.xu(), defVal.xu());
        UnitDouble comp2 = renderVectorVariantComp(rec, rampKey2, rampBaseName2,
                v2, rampDefVal.yu(), defVal.yu());
        UnitDouble comp3 = renderVectorVariantComp(rec, rampKey3, rampBaseName3,
                v3, rampDefVal.zu(), defVal.zu());
        
        if (!comp1.equals(defVal.xu()) ||
            !comp2.equals(defVal.yu()) || 
            !comp3.equals(defVal.zu())) 
        {
            setUP3DValue(rec, constKey, new UnitPoint3D(comp1, comp2, comp3));
        }
    }
    
    /**
     * Returns the value that stands for this component in the constant vector. A ramp renders
     * itself and returns rampDefVal, the base value its ramp scales. A fractional ramp returns its
     * own constant input instead. Any other kind returns the record default, so that component
     * alone cannot force the vector to be written.
     */
    private UnitDouble renderVectorVariantComp(FDSRenderRecord rec, String rampKey,
            String rampBaseName, Variant v, UnitDouble rampDefVal, UnitDouble defVal)
    {
        if (v.isConstant()) return (UnitDouble)v.val;
        else if (v.isRamp()) {
            renderRamp(rec, ((Ramp)v.val), rampKey, rampBaseName);
            return rampDefVal;
        }
        else if (v.isFractionalRamp()) {
            Variant.FractionalRamp fr = (Variant.FractionalRamp)v.val;
            renderRamp(rec, fr.fractionalRamp, rampKey, rampBaseName);
            return fr.constInput;
        }
        return defVal;
    }
    
    /**
     * The record stores only the generated ID. The ramp itself is kept in d_rampsUsed until
     * doneRendering emits it.
     */
    private void renderRamp(FDSRenderRecord rec, Ramp r, String rampKey,
            String rampNameBase)
    {
        String rName = RampRenderer.createID(d_uniqueNameMap, rampNameBase, rampKey);
        d_rampsUsed.put(rName, r);
        rec.setValue(rampKey, rName, false);
    }
                    
}
