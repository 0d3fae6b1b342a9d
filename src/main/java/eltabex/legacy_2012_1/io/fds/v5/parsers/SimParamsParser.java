/*
 * Reads the HEAD, MISC, TIME, DUMP and RADI records into the container's single SimParams object,
 * with process choosing a handler by record type. Most handlers first store the record's custom
 * values under its type name, then copy optional fields into one or more SimParams sections (Time,
 * Calculations, Environment, Particles, RadiationTransport, Misc, FileOutput), and finally flag
 * SimParams as added. MISC also looks up surfaces and ramps through the parsing info, and keeps
 * BNDF_DEFAULT and THICKEN_OBSTRUCTIONS as bits in a shared int that getObstDefaults returns. Bad
 * values either add a warning and are skipped, or throw FDSRecordFormatException and abort the
 * record.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.SimParams;
import eltabex.legacy_2012_1.domain.Variant;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

public class SimParamsParser extends AFDS5Parser {
    /**
     * Bit 4, value 16, holds the boundary-output default in d_obstDefaults.
     */
    private final static int DEFAULT_OBST_BNDF_MASK = 0x01 << 4; // all obstructions output surface quantities
    /**
     * Bit 0, value 1, holds the thickening default.
     */
    private final static int DEFAULT_OBST_THICKEN_MASK = 0x01 << 0; // all obstructions are thickened

    /**
     * Starts as 16, so until a MISC record is processed, boundary output is on and thickening is
     * off.
     */
    private int d_obstDefaults = DEFAULT_OBST_BNDF_MASK;

    public SimParamsParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    /**
     * Bitmask of the two DEFAULT_OBST flags, e.g. 17 when both are set and 16 when only boundary
     * output is set.
     */
    public int getObstDefaults() {
        return d_obstDefaults;
    }

    /**
     * Adds the five record types that process handles to the caller's set.
     */
    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("HEAD");
        types.add("MISC");
        types.add("TIME");
        types.add("DUMP");
        types.add("RADI");
    }

    /**
     * Only MISC and DUMP list unsupported fields; any other type leaves the set unchanged.
     */
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        if (type.equals("MISC")) {
            unsupportedFields.add("ASSUMED_GAS_TEMPERATURE");
            unsupportedFields.add("CONDUCTIVITY");
            unsupportedFields.add("H_FIXED");
            unsupportedFields.add("MW");
            unsupportedFields.add("NOISE");
            unsupportedFields.add("SOLID_PHASE_ONLY");
        } else if (type.equals("DUMP")) {
            unsupportedFields.add("FLUSH_FILE_BUFFERS");
        }
    }

    /**
     * Each known type goes to its own handler; a type not listed returns true without changing
     * anything.
     */
    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (rec.getType().equals("HEAD")) {
            return processHead(rec);
        }
        else if (rec.getType().equals("MISC")) {
            return processMisc(rec);
        }
        else if (rec.getType().equals("TIME")) {
            return processTime(rec);
        }
        else if (rec.getType().equals("DUMP")) {
            return processDump(rec);
        }else if (rec.getType().equals("RADI")) {
            return processRadi(rec);
        }
        return true;
    }

    /**
     * Sets the job title only when TITLE is present, but flags SimParams as added even when it is
     * not.
     */
    private boolean processHead(FDSParseRecord rec) throws FDSRecordFormatException {
        SimParams params = getContainer().getSimParams();

        String title = rec.getString("TITLE");
        if (title != null) {
            params.setJobTitle(title);
        }

        flagObjectAdded(params);
        return true;
    }

    private boolean processTime(FDSParseRecord rec) throws FDSRecordFormatException {
        // Custom values are stored first, before the known fields are read into the Time section.
        getContainer().getSimParams().setCustomFDSProps("TIME", getCustomVals(rec));
        SimParams.Time time = getContainer().getSimParams().getTime();

        time.setTimeStepLocks(
                rec.getBoolean("LOCK_TIME_STEP", true),
                rec.getBoolean("RESTRICT_TIME_STEP", true));
        time.setInitTimeStep(rec.getUnitDouble("DT", true));
        time.setStartTime(rec.getUnitDouble("T_BEGIN", true));

        // When both are present, TWFIN is used and T_END is ignored.
        UnitDouble stopTime = rec.contains("TWFIN")
                ? rec.getUnitDouble("TWFIN", true)
                : rec.getUnitDouble("T_END", true);
        time.setStopTime(stopTime);

        time.setWallIncrement(rec.getInteger("WALL_INCREMENT", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    /**
     * Fills the Calculations, Environment, Particles, RadiationTransport and Misc sections in that
     * order, then updates the obstruction bits; an exception part way through leaves the earlier
     * sections already set.
     */
    private boolean processMisc(FDSParseRecord rec) throws FDSRecordFormatException {
        getContainer().getSimParams().setCustomFDSProps("MISC", getCustomVals(rec));

        SimParams.Calculations calc = getContainer().getSimParams().getCalculations();

        calc.setCorrectBaroclinicTorque(rec.getBoolean("BAROCLINIC", true));
        calc.setUseMLTurbulentModel(rec.getBoolean("H_EDDY", true));
        calc.setCflRange(
                rec.getDouble("CFL_MIN", true),
                rec.getDouble("CFL_MAX", true));
        calc.setCsmag(rec.getDouble("CSMAG", true));
        calc.setCalcDNS(rec.getBoolean("DNS", true));
        calc.setCalcIsothermal(rec.getBoolean("ISOTHERMAL", true));
        calc.setPrandtlNum(rec.getDouble("PR", true));
        calc.setSchmidtNum(rec.getDouble("SC", true));
        calc.setCForced(rec.getDouble("C_FORCED", true));
        calc.setCHorizontal(rec.getDouble("C_HORIZONTAL", true));
        calc.setCVertical(rec.getDouble("C_VERTICAL", true));
        calc.setGPFlameExtinction(rec.getBoolean("SUPPRESSION", true));
        calc.setVnRange(
                rec.getDouble("VN_MIN", true),
                rec.getDouble("VN_MAX", true));

        SimParams.Environment env = getContainer().getSimParams().getEnvironment();
        readGravity(env, rec);
        env.setGroundLevel(rec.getUnitDouble("GROUND_LEVEL", true));
        env.setRelHumidity(rec.getDouble("HUMIDITY", true));
        env.setAtmLapseRate(rec.getUnitDouble("LAPSE_RATE", true));
        env.setAmbPressure(rec.getUnitDouble("P_INF", true));
        env.setAmbTemp(rec.getUnitDouble("TMPA", true));
        UnitDouble uo = rec.getUnitDouble("U0", true);
        UnitDouble vo = rec.getUnitDouble("V0", true);
        UnitDouble wo = rec.getUnitDouble("W0", true);
        // If any of U0, V0 or W0 comes back null, the whole record is rejected instead of storing
        // a partial velocity.
        if (uo != null && vo != null && wo != null) {
            env.setAmbVel(new UnitPoint3D(uo, vo, wo));
        } else {
            throw new FDSRecordFormatException(rec, Intl.intl("Prevailing velocity must have three values."));
        }

        SimParams.Particles par = getContainer().getSimParams().getParticles();

        par.setPourousFloor(rec.getBoolean("POROUS_FLOOR", true));
        par.setAllowUndersideDroplets(rec.getBoolean("ALLOW_UNDERSIDE_DROPLETS", true));

        SimParams.RadiationTransport radi = getContainer().getSimParams().getRadiTransport();

        radi.setRadiationOn(rec.getBoolean("RADIATION", true));

        SimParams.Misc misc = getContainer().getSimParams().getMisc();

        String defaultSurfKey = rec.getString("SURF_DEFAULT", true);
        // The name is looked up among the Surface objects already known to the parsing info; a
        // name that is not found throws instead of falling back to a default.
        if (defaultSurfKey != null) {
            Surface defSurf = getParsingInfo().findObject(Surface.class, defaultSurfKey);
            if (defSurf != null) {
                misc.setSurfDefault(defSurf);
            } else {
                throw new FDSRecordFormatException(rec, "The specified default surface, \"" + defaultSurfKey + ",\" does not exist.");
            }
        }

        // The evacuation surface is stored as an evac property keyed by the field name, and an
        // unknown name throws in the same way.
        String evacSurfKey = rec.getString("EVAC_SURF_DEFAULT", true);
        if (evacSurfKey != null) {
            Surface evacSurf = getParsingInfo().findObject(Surface.class, evacSurfKey);
            if (evacSurf != null) {
                misc.setEvacProp("EVAC_SURF_DEFAULT", evacSurf);
            } else {
                throw new FDSRecordFormatException(rec, "The specified default surface, \"" + evacSurfKey + ",\" does not exist.");
            }
        }

        FDSArray<UnitDouble> texList = rec.getArray("TEXTURE_ORIGIN", true);
        // The TEXTURE_ORIGIN array is flattened into exactly three coordinates to build the point.
        if (texList != null) {
            misc.setTextureOrigin(new UnitPoint3D(texList.toFlatArray(new UnitDouble[3])));
        }

        //Determine if CO is computed or predicted
        misc.taskSetPredictCOProd(rec.getBoolean("CO_PRODUCTION", true)).run();

        //Determine the background species
        String bgSpec = rec.getString("BACKGROUND_SPECIES", true);
        // A name that is not a key of ExSpecList.PREDEFINED only adds a warning and leaves the
        // background species as it was.
        if (!ExSpecList.PREDEFINED.containsKey(bgSpec)) {
            addWarning(
                    rec, String.format(
                        Intl.intl("Unknown background species, %s."), bgSpec),
                    Intl.intl("Using default background species."));
        } else {
            misc.taskSetBackgroundSpecies(bgSpec).run();
        }

        //Default obstruction flags: boundary output and thickening
        boolean bndfDef = rec.getBoolean("BNDF_DEFAULT", true);
        boolean thickenDef = rec.getBoolean("THICKEN_OBSTRUCTIONS", true);
        // Each flag sets or clears its own bit without touching the other; e.g. from 16 with
        // BNDF_DEFAULT false and THICKEN_OBSTRUCTIONS true, (16 & ~16) | 1 gives 1.
        if (bndfDef) {
            d_obstDefaults |= DEFAULT_OBST_BNDF_MASK;
        } else {
            d_obstDefaults &= ~DEFAULT_OBST_BNDF_MASK;
        }
        if (thickenDef) {
            d_obstDefaults |= DEFAULT_OBST_THICKEN_MASK;
        } else {
            d_obstDefaults &= ~(DEFAULT_OBST_THICKEN_MASK);
        }

        // SimParams is flagged once, after all sections and the bitmask are updated.
        flagObjectAdded(getContainer().getSimParams());

        return true;
    }

    /**
     * Builds each gravity component either from its RAMP_G* ramp, when that field exists, or from
     * the matching GVEC coordinate.
     */
    private void readGravity(SimParams.Environment env, FDSParseRecord rec) {
        FDSArray<UnitDouble> gvec = rec.getArray("GVEC", true);

        // The GVEC point is always built, even if all three components later come from ramps.
        UnitPoint3D g = new UnitPoint3D(gvec.toFlatArray(new UnitDouble[3]));

        //our best guess for gravity acceleration, based on the point.
        //If the ramp fields exist, we will set it to a ramp, based
        //on these values.
        Variant gxVar = rec.contains("RAMP_GX")
                ? readGravityRamp("RAMP_GX", rec) : new Variant.UnitDoubleVar(g.xu());

        Variant gyVar = rec.contains("RAMP_GY")
                ? readGravityRamp("RAMP_GY", rec) : new Variant.UnitDoubleVar(g.yu());

        Variant gzVar = rec.contains("RAMP_GZ")
                ? readGravityRamp("RAMP_GZ", rec) : new Variant.UnitDoubleVar(g.zu());

        // A null component comes only from a ramp that readGravityRamp could not resolve; the
        // warning is added, and the values, nulls included, are still passed on below.
        if (gxVar == null || gyVar == null || gzVar == null) {
            addWarning(
                    rec, Intl.intl("Unable to read gravity RAMP."),
                    Intl.intl("Gravity will be set to default."));
        }

        env.setGravityAccel(gxVar, gyVar, gzVar);
    }

    /**
     * Finds the RAMP record named by the MISC field and picks its input from the fields it has: T
     * is checked before X, so a ramp with both is read as time-based.
     */
    private Variant readGravityRamp(String miscRampKey, FDSParseRecord miscRec) {
        String rampId = miscRec.getString(miscRampKey);

        //Get the proper ramp. set the IV to either T or X.
        FDS5ParsingInfo.RampInfo rampInfo = getParsingInfo().getRampInfo(rampId);
        // Stays null when the ramp is unknown or has neither T nor X, and either case ends in the
        // warning branch.
        Ramp r = null;
        if (rampInfo != null) {
            if (rampInfo.rec.contains("T")) {
                r = getParsingInfo().getRamp(rampId, RampInputs.TIME, UnitSystem.ACCEL, false);
            } else if (rampInfo.rec.contains("X")) {
                r = getParsingInfo().getRamp(rampId, RampInputs.XPOS, UnitSystem.ACCEL, false);
            }
        }
        // On success the ramp is wrapped with both TIME and XPOS as inputs, whichever one it was
        // loaded with.
        if (rampInfo != null && r != null) {
            return new Variant.RampVar(r, RampInputs.TIME, RampInputs.XPOS);
        } else {
            String warn = String.format(Intl.intl("Unable to read RAMP record \"%s\"."), rampId);
            addWarning(miscRec, warn, Intl.intl("Ramp Ignored"));
        }

        return null;
    }

    /**
     * Copies the RADI fields into RadiationTransport; the on/off switch itself comes from MISC
     * RADIATION, so the two records share this section.
     */
    private boolean processRadi(FDSParseRecord rec) throws FDSRecordFormatException {
        getContainer().getSimParams().setCustomFDSProps("RADI", getCustomVals(rec));
        SimParams.RadiationTransport radi = getContainer().getSimParams().getRadiTransport();

        radi.setAngleIncrement(rec.getInteger("ANGLE_INCREMENT", true));
        radi.setIncludeExtraFuelBands(rec.getBoolean("CH4_BANDS",true));
        radi.setConstAbsorptionCoef(rec.getUnitDouble("KAPPA0", true));
        radi.setNumPolarAngles(rec.getInteger("NMIEANG", true));
        radi.setNumSolidAngles(rec.getInteger("NUMBER_RADIATION_ANGLES", true));
        radi.setRadCalcPathLen(rec.getUnitDouble("PATH_LENGTH", true));
        radi.setRadiativeLossFraction(rec.getDouble("RADIATIVE_FRACTION", true));
        radi.setAssumedRadSourceTemp(rec.getUnitDouble("RADTMP", true));
        radi.setTimeStepInc(rec.getInteger("TIME_STEP_INCREMENT", true));
        radi.setNonGrayGasAssumption(rec.getBoolean("WIDE_BAND_MODEL", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }
    /**
     * Fills FileOutput with output intervals and flags, then an optional smoke quantity, then the
     * droplet limit in Particles.
     */
    private boolean processDump(FDSParseRecord rec) throws FDSRecordFormatException {
        getContainer().getSimParams().setCustomFDSProps("DUMP", getCustomVals(rec));
        SimParams.FileOutput fout = getContainer().getSimParams().getFileOutput();

        fout.setLimitCSVColumns(rec.getBoolean("COLUMN_DUMP_LIMIT", true));
        fout.setDtBoundaryFile(rec.getUnitDouble("DT_BNDF", true));
        fout.setDtDeviceFiles(rec.getUnitDouble("DT_DEVC", true));
        fout.setDtHeatReleaseRateFiles(rec.getUnitDouble("DT_HRR", true));
        fout.setDtIsofFiles(rec.getUnitDouble("DT_ISOF", true));
        fout.setDtMassFiles(rec.getUnitDouble("DT_MASS", true));
        fout.setDtParticleFiles(rec.getUnitDouble("DT_PART", true));
        fout.setDtPlot3dFile(rec.getUnitDouble("DT_PL3D", true));
        fout.setDtProfileDumpInterval(rec.getUnitDouble("DT_PROF", true));
        fout.setDtRestartFile(rec.getUnitDouble("DT_RESTART", true));
        fout.setDtSliceFiles(rec.getUnitDouble("DT_SLCF", true));
        fout.setNumOutputFrames(rec.getInteger("NFRAMES", true));
        fout.setVisualize3dSmoke(rec.getBoolean("SMOKE3D", true));
        fout.setWriteSpeciesMassFile(rec.getBoolean("MASS_FILE", true));
        fout.setWritePlot3dXYZFile(rec.getBoolean("WRITE_XYZ", true));

        // Reads the smoke quantity, which SMOKE3D_SPEC_ID may qualify; a null result leaves the
        // FileOutput smoke quantity unchanged.
        IQuantity smokeQuant = parseQuantity(rec,
                "SMOKE3D_QUANTITY",
                null,
                "SMOKE3D_SPEC_ID",
                null,
                null,
                null,
                0,
                Intl.intl("Ignoring custom smoke."),
                false,
                false
                );
        if (smokeQuant != null) {
            // A parsed quantity still has to pass FileOutput.isValidSmokeQuantity; if it fails,
            // the warning quotes the raw SMOKE3D_QUANTITY text and nothing is stored.
            if (!SimParams.FileOutput.isValidSmokeQuantity(smokeQuant.get())) {
                addWarning(
                        rec, String.format(
                            Intl.intl("%s is not a valid Smoke3D quantity."), rec.getString("SMOKE3D_QUANTITY")),
                        Intl.intl("Ignoring custom smoke."));
            } else {
                fout.setSmokeQuantity(smokeQuant);
            }
        }

        SimParams.Particles par = getContainer().getSimParams().getParticles();
        // MAXIMUM_DROPLETS is read from the DUMP record but stored in the Particles section.
        par.setMaxParticlesPerMesh(rec.getInteger("MAXIMUM_DROPLETS", true));
        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

}
