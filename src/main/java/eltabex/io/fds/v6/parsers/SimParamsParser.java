package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import eltabex.Intl;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;

/**
 * A class for parsing fields related to the {@link eltabex.domain.SimParams}
 * object.
 * <p>
 * The following namelist records are read by this class:
 * <ul><li><kbd>HEAD</kbd>: base simulation setup     <li><kbd>MISC</kbd>: misc.
 * simulation parameters     <li><kbd>TIME</kbd>: simulation time params.
 * <li><kbd>DUMP</kbd>: file output and misc. simulation params.
 * <li><kbd>PRES</kbd>: controls for solution of the pressure equation
 * <li><kbd>SM3D</kbd>: three-dimensional smoke output configuration
 * <li><kbd>RADI</kbd>: controls for how radiation is done
 * <li><kbd>WIND</kbd>: controls for horizontal wind
 * <li><kbd>COMB</kbd>: controls for how combustion is done
 * <li><kbd>CLIP</kbd>: simulation clipping controls
 * <li><kbd>NODE QUANTITY LIST</kbd> and <kbd>DUCT QUANTITY LIST</kbd>:
 * settings for node and duct output
 * </ul>
 */
public class SimParamsParser extends AFDS6Parser {

    /**
     * The default obstruction flags. Bit 0x10 follows BNDF_DEFAULT and bit 1
     * follows THICKEN_OBSTRUCTIONS from the MISC record.
     */
    private int d_obstDefaults = 16;

    /**
     * Constructs an SimParamsParser with the specified parsing info object.
     */
    public SimParamsParser(FDS6ParsingInfo parsingInfo) {
        // d_obstDefaults starts at 16 (bit 0x10 set, bit 1 clear) for every new parser, and only
        // MISC records change it.
        super(parsingInfo);
    }

    /**
     * Gets the default obstruction setup options to use in parsing
     * obstructions.
     * @return The default obstruction setup options
     */
    public int getObstDefaults() {
        // The flags reflect whichever MISC records have been processed so far, so obstructions
        // parsed before MISC see the initial value of 16.
        return d_obstDefaults;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The following records are relevant to building a SimParams object:
     * <ul><li><kbd>HEAD</kbd>: base simulation setup     <li><kbd>MISC</kbd>:
     * misc. simulation parameters     <li><kbd>TIME</kbd>: simulation time
     * params.     <li><kbd>DUMP</kbd>: file output and misc. simulation params.
     * <li><kbd>RADI</kbd>: controls for how radiation is done <li><kbd>COMB</kbd>:
     * controls for how combustion is done     <li><kbd>WIND</kbd>: controls for
     * horizontal wind     <li><kbd>CLIP</kbd>: simulation clipping controls
     * <li><kbd>SM3D</kbd>: 3d smoke output configuration
     * <li><kbd>PRES</kbd>: controls for solution of the pressure equation
     * </ul>
     */
    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("HEAD");
        types.add("MISC");
        types.add("TIME");
        types.add("DUMP");
        types.add("RADI");
        types.add("PRES");
        types.add("WIND");
        types.add("COMB");
        types.add("CLIP");
        types.add("SM3D");
        types.add("NODE QUANTITY LIST");
        types.add("DUCT QUANTITY LIST");
    }

    /**
     * Each value is either "UNSUPPORTED" or a version string tied to that field. PRES deliberately
     * adds nothing, and any other type leaves the map untouched.
     */
    @Override
    public void getUnsupportedFields(String type,
            Map<String, String> unsupportedFields) {
        // Unsupported MISC Record Fields
        if (type.equals("MISC")) {
            unsupportedFields.put("ASSUMED_GAS_TEMPERATURE", "UNSUPPORTED");
            unsupportedFields.put("NOISE", "UNSUPPORTED");
            unsupportedFields.put("SOLID_PHASE_ONLY", "UNSUPPORTED");
            unsupportedFields.put("ALLOW_SURFACE_PARTICLES", "UNSUPPORTED");
            unsupportedFields.put("ASSUMED_GAS_TEMPERATURE_RAMP", "UNSUPPORTED");
            unsupportedFields.put("CNF_CUTOFF", "UNSUPPORTED");
            unsupportedFields.put("CONSTANT_SPECIFIC_HEAT_RATIO", "UNSUPPORTED");
            unsupportedFields.put("CFL_VELOCITY_NORM", "UNSUPPORTED");
            unsupportedFields.put("CHECK_HT", "UNSUPPORTED");
            unsupportedFields.put("CHECK_VN", "UNSUPPORTED");
            unsupportedFields.put("CLIP_MASS_FRACTION", "UNSUPPORTED");
            unsupportedFields.put("C_DEARDORFF", "UNSUPPORTED");
            unsupportedFields.put("C_VREMAN", "UNSUPPORTED");
            unsupportedFields.put("DRIFT_FLUX", "UNSUPPORTED");
            unsupportedFields.put("DT_MEAN_FORCING", "UNSUPPORTED");
            unsupportedFields.put("FLUX_LIMITER", "UNSUPPORTED");
            unsupportedFields.put("FORCE_VECTOR", "UNSUPPORTED");
            unsupportedFields.put("GAMMA", "UNSUPPORTED");
            unsupportedFields.put("GRAVITATIONAL_DEPOSITION", "UNSUPPORTED");
            unsupportedFields.put("GRAVITATIONAL_SETTLING", "UNSUPPORTED");
            unsupportedFields.put("LES_FILTER_WIDTH", "UNSUPPORTED");
            unsupportedFields.put("MAX_LEAK_PATHS", "UNSUPPORTED");
            unsupportedFields.put("MEAN_FORCING", "UNSUPPORTED");
            unsupportedFields.put("MPI_TIMEOUT", "UNSUPPORTED");
            unsupportedFields.put("NOISE_VELOCITY", "UNSUPPORTED");
            unsupportedFields.put("OVERWRITE", "UNSUPPORTED");
            unsupportedFields.put("PARTICLE_CFL", "UNSUPPORTED");
            unsupportedFields.put("PARTICLE_CFL_MAX", "UNSUPPORTED");
            unsupportedFields.put("PROJECTION", "UNSUPPORTED");
            unsupportedFields.put("RICHARDSON_ERROR_TOLERANCE", "UNSUPPORTED");
            unsupportedFields.put("RUN_AVG_FAC", "UNSUPPORTED");
            unsupportedFields.put("SECOND_ORDER_INTERPOLATED_BOUNDARY", "UNSUPPORTED");
            unsupportedFields.put("SHARED_FILE_SYSTEM", "UNSUPPORTED");
            unsupportedFields.put("SMOKE_ALBEDO", "UNSUPPORTED");
            unsupportedFields.put("STRATIFICATION", "UNSUPPORTED");
            unsupportedFields.put("THERMOPHORETIC_DEPOSITION", "UNSUPPORTED");
            unsupportedFields.put("NO_EVACUATION", "UNSUPPORTED");
            unsupportedFields.put("MAX_CHEMISTRY_ITERATIONS", "UNSUPPORTED");
            unsupportedFields.put("TURBULENCE_MODEL", "UNSUPPORTED");
            unsupportedFields.put("TURBULENT_DEPOSITION", "UNSUPPORTED");
            unsupportedFields.put("DT_HVAC", "FDS Version 6.7");
            unsupportedFields.put("EVACUATION_DRILL", "UNSUPPORTED");
            unsupportedFields.put("EVACUATION_MC_MODE", "UNSUPPORTED");
            unsupportedFields.put("EVAC_PRESSURE_ITERATIONS", "UNSUPPORTED");
            unsupportedFields.put("EVAC_SURF_DEFAULT", "UNSUPPORTED");
            unsupportedFields.put("EVAC_TIME_ITERATIONS", "UNSUPPORTED");
        } // Unsupported DUMP Record Fields
        else if (type.equals("DUMP")) {
            unsupportedFields.put("FLUSH_FILE_BUFFERS", "UNSUPPORTED");
            unsupportedFields.put("CLIP_RESTART_FILES", "UNSUPPORTED");
            unsupportedFields.put("CTRL_COLUMN_LIMIT", "UNSUPPORTED");
            unsupportedFields.put("DEBUG", "UNSUPPORTED");
            unsupportedFields.put("DEVC_COLUMN_LIMIT", "UNSUPPORTED");
            unsupportedFields.put("DT_CTRL", "UNSUPPORTED");
            unsupportedFields.put("DT_DEVC_LINE", "UNSUPPORTED");
            unsupportedFields.put("DT_FLUSH", "UNSUPPORTED");
            unsupportedFields.put("EB_PART_FILE", "UNSUPPORTED");
            unsupportedFields.put("SIG_FIGS", "UNSUPPORTED");
            unsupportedFields.put("SIG_FIGS_EXP", "UNSUPPORTED");
            unsupportedFields.put("STATUS_FILES", "UNSUPPORTED");
            unsupportedFields.put("TIMING", "UNSUPPORTED");
            unsupportedFields.put("UVW_TIMER", "UNSUPPORTED");
            unsupportedFields.put("VELOCITY_ERROR_FILE", "UNSUPPORTED");
        } // Unsupported TIME Record Fields
        else if (type.equals("TIME")) {
            unsupportedFields.put("SHRINK_FACTOR", "UNSUPPORTED");
            unsupportedFields.put("SYNCHRONIZE", "FDS Version 6.3");
        } // Unsupported RADI Record Fields
        else if (type.equals("RADI")) {
            unsupportedFields.put("BAND_LIMITS", "UNSUPPORTED");
            unsupportedFields.put("MIE_MAXIMUM_DIAMETER", "UNSUPPORTED");
            unsupportedFields.put("MIE_MINIMUM_DIAMETER", "UNSUPPORTED");
            unsupportedFields.put("MIE_NDG", "UNSUPPORTED");
            unsupportedFields.put("RADIATIVE_FRACTION", "FDS Version 6.3");
        } // PRES has no unsupported fields
        else if (type.equals("PRES")) {
        } // Unsupported WIND Record Fields
        else if (type.equals("WIND")) {
            unsupportedFields.put("INITIALIZATION_ONLY", "UNSUPPORTED");
            unsupportedFields.put("STRATIFICATION", "UNSUPPORTED");
            unsupportedFields.put("SPONGE_CELLS", "UNSUPPORTED");
            unsupportedFields.put("DT_MEAN_FORCING", "UNSUPPORTED");
        } // Unsupported CLIP Record Fields
        else if (type.equals("CLIP")) {
            unsupportedFields.put("MAXIMUM_DENSITY", "UNSUPPORTED");
            unsupportedFields.put("MINIMUM_DENSITY", "UNSUPPORTED");
            unsupportedFields.put("MAXIMUM_TEMPERATURE", "UNSUPPORTED");
            unsupportedFields.put("MINIMUM_TEMPERATURE", "UNSUPPORTED");
        } // Unsupported COMB Record Fields
        else if (type.equals("COMB")) {
            unsupportedFields.put("AIT_EXCLUSION_ZONE", "UNSUPPORTED");
            unsupportedFields.put("AUTO_IGNITION_TEMPERATURE", "UNSUPPORTED");
            unsupportedFields.put("CHECK_REALIZABILITY", "UNSUPPORTED");
            unsupportedFields.put("EXTINCTION_MODEL", "UNSUPPORTED");
            unsupportedFields.put("FIXED_MIX_TIME", "UNSUPPORTED");
            unsupportedFields.put("FREE_BURN_TEMPERATURE", "UNSUPPORTED");
            unsupportedFields.put("FUEL_C_TO_CO_FRACTION", "UNSUPPORTED");
            unsupportedFields.put("FUEL_H_TO_H2_FRACTION", "UNSUPPORTED");
            unsupportedFields.put("MAX_CHEMISTRY_SUBSTEPS", "UNSUPPORTED");
            unsupportedFields.put("N_FIXED_CHEMISTRY_SUBSTEPS", "UNSUPPORTED");
            unsupportedFields.put("N_SIMPLE_CHEMISTRY_REACTIONS", "UNSUPPORTED");
            unsupportedFields.put("ODE_SOLVER", "UNSUPPORTED");
            unsupportedFields.put("RADIATIVE_FRACTION", "UNSUPPORTED");
            unsupportedFields.put("RICHARDSON_ERROR_TOLERANCE", "UNSUPPORTED");
            unsupportedFields.put("TAU_CHEM", "UNSUPPORTED");
            unsupportedFields.put("TAU_FLAME", "UNSUPPORTED");
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see #getRecordTypes
     *
     * @throws eltabex.io.fds.FDSRecordFormatException {@inheritDoc}
     */
    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (rec.getType().equals("HEAD")) {
            return processHead(rec);
        } else if (rec.getType().equals("MISC")) {
            return processMisc(rec);
        } else if (rec.getType().equals("TIME")) {
            return processTime(rec);
        } else if (rec.getType().equals("DUMP")) {
            return processDump(rec);
        } else if (rec.getType().equals("SM3D")) {
            return processSM3D(rec);
        } else if (rec.getType().equals("RADI")) {
            return processRadi(rec);
        } else if (rec.getType().equals("WIND")) {
            return processWind(rec);
        } else if (rec.getType().equals("COMB")) {
            return processComb(rec);
        } else if (rec.getType().equals("CLIP")) {
            return processClip(rec);
        } else if (rec.getType().equals("PRES")) {
            return processPres(rec);
        }
        // Record types registered but not dispatched here, such as the NODE and DUCT QUANTITY LIST
        // records, are reported as handled and produce no changes.
        return true;
    }

    //Processes a HEAD record
    private boolean processHead(FDSParseRecord rec)
            throws FDSRecordFormatException {
        // A HEAD record without a TITLE keeps the existing job title but still flags the params as
        // added.
        SimParams params = getContainer().getSimParams();
        String title = rec.getString("TITLE");
        if (title != null) {
            params.setJobTitle(title);
        }
        flagObjectAdded(params);
        return true;
    }

    //Processes a TIME record
    private boolean processTime(FDSParseRecord rec)
            throws FDSRecordFormatException {
        parseCustomFDSProps(getContainer().getSimParams(), rec);
        SimParams.Time time = getContainer().getSimParams().getTime();

        // Both locks are set in one call, each read with its default when absent.
        time.setTimeStepLocks(
                rec.getBoolean("LOCK_TIME_STEP", true),
                rec.getBoolean("RESTRICT_TIME_STEP", true));
        time.setInitTimeStep(rec.getUnitDouble("DT", true));
        time.setStartTime(rec.getUnitDouble("T_BEGIN", true));
        time.setStopTime(rec.getUnitDouble("T_END", true));
        time.setWallIncrement(rec.getInteger("WALL_INCREMENT", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    //Processes a CLIP record.
    private boolean processClip(FDSParseRecord rec)
            throws FDSRecordFormatException {
        parseCustomFDSProps(getContainer().getSimParams(), rec);
        return true;
    }

    //Processes a MISC record.
    private boolean processMisc(FDSParseRecord rec)
            throws FDSRecordFormatException {
        parseCustomFDSProps(getContainer().getSimParams(), rec);
        SimParams.Calculations calc
                = getContainer().getSimParams().getCalculations();

        //Sim mode and DNS
        SimParams.Calculations.SimulationMode mode = null;
        // The DNS flag counts only when SIMULATION_MODE is absent. If SIMULATION_MODE is absent
        // and DNS is false, mode stays null, and null is what reaches setSimMode. If
        // SIMULATION_MODE is present, DNS is ignored entirely.
        if (!rec.contains("SIMULATION_MODE")
                && rec.contains("DNS")) {
            if (rec.getBoolean("DNS")) {
                mode = SimParams.Calculations.SimulationMode.DNS;
            }
        } else {
            if (mode == null) {
                // This branch also runs when neither SIMULATION_MODE nor DNS is given. The
                // defaulted getString then supplies the value, so simModeStr is expected to be
                // non-null here.
                String simModeStr = rec.getString("SIMULATION_MODE", true);
                //Iterate over sim modes
                for (SimParams.Calculations.SimulationMode sm : SimParams.Calculations.SimulationMode.values()) {
                    // The match is exact and case-sensitive against simpleName. Any string that
                    // matches no mode falls through to the VLES fallback below, with a warning.
                    if (simModeStr.equals(sm.simpleName)) {
                        mode = sm;
                        break;
                    }
                }

                if (mode == null) {
                    addWarning(rec,
                            String.format(Intl.intl("Unknown value %s entered for field %s."),
                                    simModeStr, "SIMULATION_MODE"),
                            String.format(Intl.intl("Default value, %s, will be used instead."),
                                    "VLES"));
                    // The fallback is applied only after an unknown string is given, not when the
                    // field is absent, since the absent case is filled from defaults.
                    mode = SimParams.Calculations.SimulationMode.VLES;
                }
            }
        }
        calc.setSimMode(mode);

        //Baroclinic
        Boolean baroclinic = rec.getBoolean("BAROCLINIC", false);
        // This is tri-state. An absent BAROCLINIC field, read without a default so it comes back
        // null, maps to AUTO rather than to either boolean.
        SimParams.Calculations.BaroclinicState baroState
                = SimParams.Calculations.BaroclinicState.AUTO;
        if (baroclinic != null) {
            if (baroclinic) {
                baroState = SimParams.Calculations.BaroclinicState.TRUE;
            } else {
                baroState = SimParams.Calculations.BaroclinicState.FALSE;
            }
        }
        calc.setBaroclinicState(baroState);

        //CFL
        calc.setCflRange(rec.getDouble("CFL_MIN", true),
                    rec.getDouble("CFL_MAX", true));

        //Csmag
        calc.setCsmag(rec.getDouble("C_SMAGORINSKY", true));

        //Pr
        calc.setPrandtlNum(rec.getDouble("PR", true));

        //Sc
        calc.setSchmidtNum(rec.getDouble("SC", true));

        //Vn
        calc.setVnRange(rec.getDouble("VN_MIN", true),
                rec.getDouble("VN_MAX", true));


        SimParams.Environment env
                = getContainer().getSimParams().getEnvironment();
        //Gravity
        readGravity(env, rec);

        //Humidity
        env.setRelHumidity(rec.getUnitDouble("HUMIDITY", true));

        //Pressure
        env.setAmbPressure(rec.getUnitDouble("P_INF", true));

        //Ambient temp
        env.setAmbTemp(rec.getUnitDouble("TMPA", true));

        //Ambient O2
        env.setAmbMFO2(rec.getUnitDouble("Y_O2_INFTY", true));

        //Ambient CO2
        env.setAmbMFCO2(rec.getUnitDouble("Y_CO2_INFTY", true));

        //Max viz
        env.setMaxVisibility(rec.getUnitDouble("MAXIMUM_VISIBILITY", true));

        //Viz factor
        env.setVisibilityFactor(rec.getDouble("VISIBILITY_FACTOR", true));


        SimParams.Wind wind = getContainer().getSimParams().getWind();

        //ground level
        UnitDouble groundLevel = rec.getUnitDouble("GROUND_LEVEL", false);
        // GROUND_LEVEL is stored only when written explicitly, so a record that omits it keeps any
        // value set earlier by either MISC or WIND. When both set it, the later record wins.
        if (groundLevel != null) {
            wind.set(SimParams.Wind.GROUND_LEVEL, groundLevel);
        }


        SimParams.Particles par
                = getContainer().getSimParams().getParticles();
        // Porous floor
        par.setPourousFloor(rec.getBoolean("POROUS_FLOOR", true));

        // Allow underside particles
        par.setAllowUndersideDroplets(rec.getBoolean("ALLOW_UNDERSIDE_PARTICLES", true));



        SimParams.Zones zones = getContainer().getSimParams().getZones();
        //No Pressure zones
        zones.setNoPressureZones(rec.getBoolean("NO_PRESSURE_ZONES", true));

        //Min zone volume
        zones.setMinimumZoneVolume(rec.getUnitDouble("MINIMUM_ZONE_VOLUME", true));


        SimParams.Misc misc = getContainer().getSimParams().getMisc();

        // An unknown default surface aborts the whole MISC record with an exception instead of a
        // warning. The named Surface must therefore already be known when MISC is processed.
        String evacSurfKey = rec.getString("EVAC_SURF_DEFAULT", true);
        if (evacSurfKey != null) {
            Surface evacSurf = findObject(Surface.class, evacSurfKey);
            if (evacSurf == null) {
                throw new FDSRecordFormatException(rec,
                        "The specified default surface, \"" + evacSurfKey
                        + ",\" does not exist.");
            }
            misc.setEvacProp("EVAC_SURF_DEFAULT", evacSurf);
        }
        //Texture origin
        FDSArray<UnitDouble> texList = rec.getArray("TEXTURE_ORIGIN", true);
        // TEXTURE_ORIGIN is flattened into exactly three components to form the point.
        if (texList != null) {
            misc.setTextureOrigin(new UnitPoint3D(
                    texList.toFlatArray(new UnitDouble[3])));
        }
        //Neighbor separation distance
        UnitDouble nbrSepDist = rec.getUnitDouble(
                "NEIGHBOR_SEPARATION_DISTANCE", true);
        if (nbrSepDist != null) {
            misc.setNeighborSeparationDistance(nbrSepDist);
        }

        /**
         * Parse obstruction defaults from BNDF_DEFAULT and
         * THICKEN_OBSTRUCTIONS into the obstruction flag bits.
         */
        boolean bndfDef = rec.getBoolean("BNDF_DEFAULT", true);
        boolean thickenDef = rec.getBoolean("THICKEN_OBSTRUCTIONS", true);

        // Each MISC record rewrites both bits from its own values, defaults included, so a later
        // MISC record overrides an earlier one. Other bits of d_obstDefaults are left untouched.
        // Example: starting from 16 (0x10), BNDF_DEFAULT false and THICKEN_OBSTRUCTIONS true gives
        // 0x01.
        if (bndfDef) {
            d_obstDefaults |= 0x10;
        } else {
            d_obstDefaults &= ~0x10;
        }

        if (thickenDef) {
            d_obstDefaults |= 1;
        } else {
            d_obstDefaults &= ~1;
        }

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    //Processes a COMB record.
    private boolean processComb(FDSParseRecord rec)
            throws FDSRecordFormatException {
        SimParams.Calculations calc
                = getContainer().getSimParams().getCalculations();

        //Initial unmixed fraction
        calc.setInitUnmixedFraction(rec.getDouble("INITIAL_UNMIXED_FRACTION", true));

        SimParams.Misc misc = getContainer().getSimParams().getMisc();
        // SUPPRESSION is read without a default, so an absent field stays null and maps to AUTO
        // instead of FALSE.
        Boolean suppression = rec.getBoolean("SUPPRESSION", false);
        // Unlike the other handlers, COMB parses custom properties last and does not call
        // flagObjectAdded. CLIP and SM3D also do not flag the params.
        if (suppression == null) {
            misc.setSuppression(SimParams.Misc.SUPPRESSION.AUTO);
        } else {
            misc.setSuppression(suppression
                    ? SimParams.Misc.SUPPRESSION.TRUE : SimParams.Misc.SUPPRESSION.FALSE);
        }

        parseCustomFDSProps(getContainer().getSimParams(), rec);
        return true;
    }

    //Reads gravity fields from a record and passes over to the environment
    private void readGravity(SimParams.Environment env, FDSParseRecord rec) {
        Variant[] gravity = parseVectorVariant(rec, "GVEC",
                "RAMP_GX", "RAMP_GY", "RAMP_GZ",
                UnitSystem.ACCEL, false, false);
        env.setGravityAccel(gravity[0], gravity[1], gravity[2]);
    }

    //Reads a ramp by name and returns it. Returns null if fails
    private Ramp readRamp(String rampKey, int unitType, FDSParseRecord rec) {
        // A missing or unknown ramp id leaves rampInfo null. The result is a warning and a null
        // return, never an exception.
        String rampId = rec.getString(rampKey);
        FDS6ParsingInfo.RampInfo rampInfo = getParsingInfo().getRampInfo(rampId);
        Ramp r = null;
        if (rampInfo != null) {
            IRampInput rampInput = getRampInput(rampInfo);
            if (rampInput != null) {
                r = getParsingInfo().getRamp(rampId, rampInput, unitType,
                        false);
            }
        }

        //If failed to get a ramp, bork out.
        if (r == null) {
            // Callers treat null as "ignore this ramp". readRampOrDefault turns it into a default
            // variant, and parseVecComponent falls back to the constant.
            String warn = String.format(Intl.intl("Unable to read RAMP record \"%s\"."), rampId);
            addWarning(rec, warn, Intl.intl("Ramp Ignored"));
        }

        return r;
    }

    //Gets the independent variable of a ramp from its info object
    private static IRampInput getRampInput(FDS6ParsingInfo.RampInfo rampInfo) {
        // The checks run in the order T, X, Z, so a RAMP record that has both T and X entries is
        // treated as a time ramp. A ramp with none of the three gives null, and readRamp then
        // warns and ignores it.
        if (rampInfo.rec.contains("T")) {
            return RampInputs.TIME;
        } else if (rampInfo.rec.contains("X")) {
            return RampInputs.XPOS;
        } else if (rampInfo.rec.contains("Z")) {
            return RampInputs.ZPOS;
        }
        return null;
    }

    //Processes a RADI record.
    private boolean processRadi(FDSParseRecord rec)
            throws FDSRecordFormatException {
        parseCustomFDSProps(getContainer().getSimParams(), rec);
        SimParams.RadiationTransport radi
                = getContainer().getSimParams().getRadiTransport();

        radi.setRadiationOn(rec.getBoolean("RADIATION", true));
        radi.setAngleIncrement(rec.getInteger("ANGLE_INCREMENT", true));
        radi.setConstAbsorptionCoef(rec.getUnitDouble("KAPPA0", true));
        radi.setNumPolarAngles(rec.getInteger("NMIEANG", true));
        radi.setNumSolidAngles(rec.getInteger("NUMBER_RADIATION_ANGLES", true));
        radi.setRadCalcPathLen(rec.getUnitDouble("PATH_LENGTH", true));
        radi.setAssumedRadSourceTemp(rec.getUnitDouble("RADTMP", true));
        radi.setTimeStepInc(rec.getInteger("TIME_STEP_INCREMENT", true));
        radi.setNonGrayGasAssumption(rec.getBoolean("WIDE_BAND_MODEL", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    //Processes a WIND record.
    private boolean processWind(FDSParseRecord rec)
            throws FDSRecordFormatException {
        parseCustomFDSProps(getContainer().getSimParams(), rec);
        SimParams.Wind wind = getContainer().getSimParams().getWind();

        parseWindProfile(rec, wind);
        parseWindSpeed(rec, wind);
        parseWindForce(rec, wind);

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    //Processes a PRES record.
    private boolean processPres(FDSParseRecord rec)
            throws FDSRecordFormatException {
        parseCustomFDSProps(getContainer().getSimParams(), rec);

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    //Parses the force condition from a record into a wind object
    private void parseWindForce(FDSParseRecord rec, SimParams.Wind wind) {
        Variant[] force = parseVectorVariant(rec, "FORCE_VECTOR",
                "RAMP_FVX_T", "RAMP_FVY_T",
                "RAMP_FVZ_T", UnitSystem.PRESSURE_DROP, true, true);
        wind.set(SimParams.Wind.FORCEX, force[0]);
        wind.set(SimParams.Wind.FORCEY, force[1]);
        wind.set(SimParams.Wind.FORCEZ, force[2]);
    }

    /**
     * Reusable method for parsing and reconciling three-dimensional vectors
     * possibly containing variable information.
     *
     * @param rec record to parse from
     * @param constKey key determining the constant component values of the
     * vector
     * @param rampKeyX key determining the value used for a ramp for X component
     * @param rampKeyY key determining the value used for a ramp for Y component
     * @param rampKeyZ key determining the value used for a ramp for Z component
     * @param unitType the unit type details for creating new ramps
     * @param fracRampSupported whether fractional ramps are supported
     * @param defVarSupported whether default variants are supported
     * @return the parsed X, Y and Z components
     */
    private Variant[] parseVectorVariant(FDSParseRecord rec, String constKey,
            String rampKeyX, String rampKeyY, String rampKeyZ,
            int unitType, boolean fracRampSupported, boolean defVarSupported) {
        // constVal holds only explicitly written entries, while defConstVal is the same array with
        // defaults filled in. The two are kept separate so that explicit values can be told apart
        // from defaults per component.
        FDSArray<UnitDouble> constVal = rec.getArray(constKey, false);
        FDSArray<UnitDouble> defConstVal = rec.getArray(constKey, true);
        // Entries in constArr are null for components not written explicitly. defConstVal, read
        // with defaults, supplies each component that is left unspecified.
        UnitDouble[] constArr = constVal.toFlatArray(new UnitDouble[3]);
        Variant[] result = new Variant[3];

        //Parse each vector component with a lambda to reduce duplicated code
        BiConsumer<String, Integer> setForceRamp = (k, m) -> {
            Variant var = parseVecComponent(rec, constArr[m],
                    defConstVal.get(m), k, unitType, fracRampSupported,
                    defVarSupported);
            result[m] = var;
        };
        setForceRamp.accept(rampKeyX, 0);
        setForceRamp.accept(rampKeyY, 1);
        setForceRamp.accept(rampKeyZ, 2);

        return result;
    }

    /**
     * Helper method to reduce duplicated code in force conditions: parses a
     * single vector component and decodes it into either a constant, ramp, or
     * neither (a default variant).
     *
     * @param rec record to parse from
     * @param constComp value of the vector component
     * @param defConstComp default to use when no vector component given
     * @param rampKey key determining the ramp to use for ramp
     * @param unitType type of units for the parameter using these vectors
     * @param fracRampSupported whether fractional ramps are supported
     * @param defVarSupported whether default variants are supported
     * @return the resulting variant parsed from the spec
     */
    private Variant parseVecComponent(FDSParseRecord rec, UnitDouble constComp,
            UnitDouble defConstComp, String rampKey, int unitType,
            boolean fracRampSupported, boolean defVarSupported) {
        // A readable ramp takes precedence over a constant. If the ramp key is present but the
        // ramp cannot be read, readRamp has already warned, and parsing falls through to the
        // constant or default handling below.
        if (rec.contains(rampKey)) { //Pick the ramp, no ddt ramps here
            Ramp r = readRamp(rampKey,
                    fracRampSupported
                    ? 28 : unitType,
                    rec);
            if (r != null) {
                // A fractional ramp needs a magnitude to scale. When the component was not given
                // explicitly, the record's default component is used so that the magnitude is
                // never left null.
                if (constComp == null) {
                    constComp = defConstComp;
                }
                if (fracRampSupported) {
                    return Variant.fracRamp(constComp, r);
                } else {
                    // Without fractional support, the ramp itself is scaled by the constant's
                    // value in SI units of unitType. The returned variant therefore carries the
                    // combined values, not a fraction plus a magnitude.
                    r = r.scaleF(constComp.getValue(SIUS.unit(unitType)));
                    return Variant.ramp(r);
                }
            }
        }

        if (constComp != null) { //Have constant, use it
            return Variant.constant(constComp);
        }

        // Callers that cannot hold a default variant always get a concrete constant, taken from
        // the record defaults.
        if (!defVarSupported) { //Fall back to the default constant value
            return Variant.constant(defConstComp);
        }

        //No ramp or constant, bork out and get defaults
        return Variant.def();
    }

    //Parses the wind profile from a rec into a wind object
    private void parseWindProfile(FDSParseRecord rec, SimParams.Wind wind) {
        wind.set(SimParams.Wind.ZREF, rec.getUnitDouble("Z_REF", true));
        wind.set(SimParams.Wind.USTAR, rec.getUnitDouble("U_STAR", true));
        wind.set(SimParams.Wind.THETASTAR, rec.getUnitDouble("THETA_STAR", true));
        wind.set(SimParams.Wind.Z0, rec.getUnitDouble("Z_0", true));
        wind.set(SimParams.Wind.L, rec.getUnitDouble("L", true));
        wind.set(SimParams.Wind.LAPSE_RATE, rec.getUnitDouble("LAPSE_RATE", true));
        wind.set(SimParams.Wind.TMP0Z_RAMP, readRampOrDefault(rec, "RAMP_TMP0_Z",
                UnitSystem.UNITLESS));

        /**Ground level may also be given on the WIND record.*/
        UnitDouble groundLevel = rec.getUnitDouble("GROUND_LEVEL", false);
        if (groundLevel != null) {
            wind.set(SimParams.Wind.GROUND_LEVEL, groundLevel);
        }
    }

    //Parses the wind speed from a rec into a wind object
    private void parseWindSpeed(FDSParseRecord rec, SimParams.Wind wind) {
        /**
         * Use U0/V0 only when one of them is given and neither SPEED nor
         * U_STAR is positive.
         */
        SimParams.Wind.InitSpeedOptions initSpeedOpt;
        // SPEED mode is chosen when neither U0 nor V0 is present, when SPEED (defaulted) is above
        // zero, or when an explicit U_STAR is above zero. U_STAR is tested with contains first
        // because it is read without a default. Example: U0=2 with no SPEED and no U_STAR selects
        // UV. The same U0 with SPEED=3 selects SPEED.
        if ((!rec.contains("U0") && !rec.contains("V0"))
                || rec.getUnitDouble("SPEED", true).gt(SIUS.newud(0.0, UnitSystem.VELOCITY), 0.0)
                || (rec.contains("U_STAR")
                && rec.getUnitDouble("U_STAR").gt(SIUS.newud(0.0, UnitSystem.VELOCITY), 0.0))) {
            initSpeedOpt = SimParams.Wind.InitSpeedOptions.SPEED;
        } else {
            initSpeedOpt = SimParams.Wind.InitSpeedOptions.UV;
        }
        wind.set(SimParams.Wind.INITSPEEDOPT, initSpeedOpt);

        /**
         * Chooses between an old ramp key and its renamed _T version. The _T
         * version wins if both are provided; the old key is used only if it is
         * the only one present.
         */
        BiFunction<String, String, String> chooseKey = (oldKey, newKey) -> {
            // When both keys are present, the renamed _T key wins and a warning names the ignored
            // old key. The old key is used only when it is the only one present. When neither is
            // present, the new key is returned, and readRampOrDefault then yields a default
            // variant.
            if (rec.contains(newKey) && rec.contains(oldKey)) {
                addWarning(rec,
                        String.format(Intl.intl("%1$s has been renamed to %2$s."),
                                oldKey, newKey),
                        String.format(Intl.intl("Ignoring %s"), oldKey));
                return newKey;
                /**
                 * If this is an older file, it will have the oldKey instead.
                 * Return oldKey.
                 */
            } else if (!rec.contains(newKey) && rec.contains(oldKey)) {
                return oldKey;
            } else {
                return newKey;
            }
        };
        // SPEED is always written from its defaulted value, whichever ramp key is chosen.
        String speedRampKey = chooseKey.apply("RAMP_SPEED", "RAMP_SPEED_T");

        wind.set(SimParams.Wind.SPEED, rec.getUnitDouble("SPEED", true));
        wind.set(SimParams.Wind.SPEED_RAMP_T,
                readRampOrDefault(rec, speedRampKey, UnitSystem.VELOCITY));
        wind.set(SimParams.Wind.DIRECTION, rec.getUnitDouble("DIRECTION", true));

        String speedDirKey = chooseKey.apply("RAMP_DIRECTION", "RAMP_DIRECTION_T");
        wind.set(SimParams.Wind.DIRECTION_RAMP_T,
                readRampOrDefault(rec, speedDirKey, UnitSystem.ANGLE));

        parseVectorWindComponent(wind, rec,
                SimParams.Wind.U0, "U0", SimParams.Wind.U0T, "RAMP_U0_T", SimParams.Wind.U0Z, "RAMP_U0_Z");
        parseVectorWindComponent(wind, rec,
                SimParams.Wind.V0, "V0", SimParams.Wind.V0T, "RAMP_V0_T", SimParams.Wind.V0Z, "RAMP_V0_Z");
        parseVectorWindComponent(wind, rec,
                SimParams.Wind.W0, "W0", SimParams.Wind.W0T, "RAMP_W0_T", SimParams.Wind.W0Z, "RAMP_W0_Z");
    }

    //Parses a component of the wind speed vector from a rec to a wind object
    private void parseVectorWindComponent(SimParams.Wind wind, FDSParseRecord rec,
            IPropertySet.Prop<UnitDouble> constProp, String constKey,
            IPropertySet.Prop<Variant> rampTProp, String rampTKey,
            IPropertySet.Prop<Variant> rampZProp, String rampZKey) {
        // Each wind component gets its constant plus separate time and height ramps. Any ramp that
        // is absent or unreadable becomes a default variant.
        wind.set(constProp, rec.getUnitDouble(constKey, true));
        wind.set(rampTProp, readRampOrDefault(rec, rampTKey, UnitSystem.UNITLESS));
        wind.set(rampZProp, readRampOrDefault(rec, rampZKey, UnitSystem.UNITLESS));
    }

    /**
     * Reads a ramp or returns default variant if it couldn't be read
     * @param rec record to read from
     * @param key ID of ramp to read
     * @param unit unit type to treat ramp as having
     * @return {@link Variant} containing the ramp or a default variant, if the
     * ramp could not be read
     */
    private Variant readRampOrDefault(FDSParseRecord rec, String key, int unit) {
        // A ramp key that is absent is silent. A key that is present but unreadable warns via
        // readRamp. Both cases yield a default variant.
        if (rec.contains(key)) {
            Ramp r = readRamp(key, unit, rec);
            if (r != null) {
                return Variant.ramp(r);
            }
        }
        return Variant.def();
    }

    //Processes a SM3D record.
    private boolean processSM3D(FDSParseRecord rec)
            throws FDSRecordFormatException {
        // SM3D carries only the smoke definition, under keys different from the SMOKE3D_ keys on
        // DUMP.
        tryParseCustomSmoke(rec, "QUANTITY", "SPEC_ID");

        return true;
    }

    //Processes a DUMP record.
    private boolean processDump(FDSParseRecord rec)
            throws FDSRecordFormatException {
        parseCustomFDSProps(getContainer().getSimParams(), rec);
        SimParams.FileOutput fout = getContainer().getSimParams().getFileOutput();

        fout.setSuppressDiagnostics(rec.getBoolean("SUPPRESS_DIAGNOSTICS",
                true));
        fout.setLimitCSVColumns(rec.getBoolean("COLUMN_DUMP_LIMIT", true));
        fout.setHrrGasOnly(rec.getBoolean("HRR_GAS_ONLY", true));

        fout.setDtBoundaryFile(rec.getUnitDouble("DT_BNDF", true));
        fout.setDtDeviceFiles(rec.getUnitDouble("DT_DEVC", true));
        fout.setDtHeatReleaseRateFiles(rec.getUnitDouble("DT_HRR", true));
        fout.setDtIsofFiles(rec.getUnitDouble("DT_ISOF", true));
        fout.setDtMassFiles(rec.getUnitDouble("DT_MASS", true));
        fout.setDtParticleFiles(rec.getUnitDouble("DT_PART", true));
        fout.setDtPlot3dFile(rec.getUnitDouble("DT_PL3D", true));
        fout.setDtHvacOutFile(rec.getUnitDouble("DT_HVAC", true));
        fout.setDtProfileDumpInterval(rec.getUnitDouble("DT_PROF", true));
        fout.setDtRestartFile(rec.getUnitDouble("DT_RESTART", true));
        fout.setDtSliceFiles(rec.getUnitDouble("DT_SLCF", true));

        fout.setNumOutputFrames(rec.getInteger("NFRAMES", true));
        fout.setVisualize3dSmoke(rec.getBoolean("SMOKE3D", true));
        fout.setWriteSpeciesMassFile(rec.getBoolean("MASS_FILE", true));

        fout.setDtSlice3dFiles(rec.getUnitDouble("DT_SL3D", true));

        // This smoke definition may be superseded later by an SM3D record.
        tryParseCustomSmoke(rec, "SMOKE3D_QUANTITY", "SMOKE3D_SPEC_ID");

        SimParams.Particles par
                = getContainer().getSimParams().getParticles();

        par.setMaxParticlesPerMesh(
                rec.getInteger("MAXIMUM_PARTICLES", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    /**
     * The namelist from which to preferentially read a smoke definition if it
     * is specified in multiple locations.
     */
    private static String s_prefSmokeNamelist = "SM3D";

    /**
     * Reads a custom smoke object, generally in a Smoke3D-type record. This is
     * generic to the exact record type; it just uses the specified keys to
     * locate what are expected to be two entries: a quantity, and a species.
     * <p>
     * If a smoke quantity is already defined, it is replaced only when the
     * current record is the preferred namelist and the new definition is
     * valid; a warning is issued in either case.
     *
     * @param rec the record to parse from
     * @param quantKey key representing the quantity
     * @param specKey key representing the species
     * @throws FDSRecordFormatException if there's a format error in the record
     */
    private void tryParseCustomSmoke(FDSParseRecord rec,
            String quantKey, String specKey) throws FDSRecordFormatException {
        // When a record has neither the quantity key nor the species key, it leaves any existing
        // smoke setting unchanged and issues no warning.
        if (!(rec.contains(quantKey) || rec.contains(specKey))) {
            return;
        }

        SimParams.FileOutput fout = getContainer().getSimParams().getFileOutput();

        /**
         * When trying to read a smoke, we need to figure out where it is being
         * read from and deal with potential conflicts if it has already been
         * read, in which case we may be overwriting it.
         */
        boolean alreadyDefined = fout.getSmokeQuantity() != null;
        // An SM3D record is preferred over a DUMP record for the smoke definition. So the outcome
        // depends on record order. If DUMP comes first, a later valid SM3D replaces it with a
        // warning. If SM3D comes first, a later DUMP definition is ignored with a warning.
        boolean isPrefNamelist = s_prefSmokeNamelist.equals(
                rec.getSpec().rectype);

        //If we're trying to overwrite an existing, emit an warning
        if (alreadyDefined && !isPrefNamelist) {
            addWarning(rec,
                    Intl.intl("Smoke3D definition found in multiple locations."),
                    Intl.intl("Ignoring redundant Smoke3D definition."));
            /**
             * If it's already there and we are now on the preferred namelist,
             * forcibly overwrite except for cases where the definition is
             * invalid.
             */
        } else if (alreadyDefined && isPrefNamelist) {
            // In this overwrite path, an invalid or unparseable definition never replaces the
            // existing smoke quantity. Only a definition that passes isValidSmokeQuantity is
            // stored.
            IQuantity smokeQuant = parseQuantity(rec, quantKey, null, specKey,
                    null, null, null, 0L,
                    Intl.intl("Ignoring custom smoke."),
                    false, false, false);

            //Validate
            boolean validSmoke = smokeQuant != null
                    && SimParams.FileOutput.isValidSmokeQuantity(smokeQuant.get());
            if (!validSmoke) {
                addWarning(rec, Intl.intl("Smoke3D definition found in multiple locations."),
                        Intl.intl("Ignoring invalid Smoke3D."));
            } else {
                //Write the new smoke
                fout.setSmokeQuantity(smokeQuant);
                addWarning(rec, Intl.intl("Smoke3D definition found in multiple locations."),
                        String.format(Intl.intl("Using Smoke3D definition found in preferred namelist, %s."),
                                s_prefSmokeNamelist));
            }
            //If it can be set
        } else {
            IQuantity smokeQuant = parseQuantity(rec, quantKey, null, specKey,
                    null, null, null, 0L,
                    Intl.intl("Ignoring custom smoke."),
                    true,
                    false,
                    true
            );

            // A null result means the definition was unparseable, and parseQuantity has already
            // warned. A parsed but invalid quantity gets its own warning and is not stored.
            if (smokeQuant != null) { //If it's null, it was unparseable, warning already issued.
                boolean validSmoke = smokeQuant != null
                        && SimParams.FileOutput.isValidSmokeQuantity(smokeQuant.get());
                //Only keep a valid smoke quantity, warn otherwise
                if (validSmoke) {
                    fout.setSmokeQuantity(smokeQuant);
                } else {
                    addWarning(rec,
                            Intl.intl("Unsupported Smoke3D Quantity found."),
                            Intl.intl("Ignoring custom Smoke3D."));
                }
            }
        }
    }
}
