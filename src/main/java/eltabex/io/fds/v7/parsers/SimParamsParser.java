/*
 * Reads the simulation-wide FDS records (HEAD, MISC, TIME, DUMP, RADI, PRES, WIND, COMB, CLIP,
 * SM3D) into the container's single SimParams object, with process choosing a handler by record
 * type. Most handlers first pass the record to parseCustomFDSProps, then copy known fields into
 * SimParams sub-objects and call flagObjectAdded. Wind, gravity and force vectors share one path
 * that joins a constant field with optional per-component RAMP records looked up through the
 * parsing info. MISC also updates a bitmask of default obstruction settings kept in this parser.
 * The Smoke3D quantity can come from DUMP or SM3D, and an SM3D definition wins whichever record is
 * read first.
 */
package eltabex.io.fds.v7.parsers;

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
 * Parses simulation parameter records (HEAD, MISC, TIME, DUMP, RADI, PRES, WIND, COMB, CLIP, SM3D)
 *
 */
public class SimParamsParser extends AFDS7Parser {
	public SimParamsParser(FDS7ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	/**
	 * Bitmask read through getObstDefaults; processMisc sets or clears bit value 16 from
	 * BNDF_DEFAULT and bit value 1 from THICKEN_OBSTRUCTIONS, leaving other bits alone. Before any
	 * MISC record is processed it holds 16 alone.
	 */
	private int d_obstDefaults = 16;

	/**
	 * Reflects the last MISC record processed, or the initial 16 when none has been.
	 */
	public int getObstDefaults() {
		return d_obstDefaults;
	}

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
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		if (type.equals("MISC")) {
			Map<String, String> misc = unsupportedFields;
			misc.put("ASSUMED_GAS_TEMPERATURE", "UNSUPPORTED");
			misc.put("NOISE", "UNSUPPORTED");
			misc.put("SOLID_PHASE_ONLY", "UNSUPPORTED");
			misc.put("ALLOW_SURFACE_PARTICLES", "UNSUPPORTED");
			misc.put("ASSUMED_GAS_TEMPERATURE_RAMP", "UNSUPPORTED");
			misc.put("CNF_CUTOFF", "UNSUPPORTED");
			misc.put("CONSTANT_SPECIFIC_HEAT_RATIO", "UNSUPPORTED");
			misc.put("CFL_VELOCITY_NORM", "UNSUPPORTED");
			misc.put("CHECK_HT", "UNSUPPORTED");
			misc.put("CHECK_VN", "UNSUPPORTED");
			misc.put("CLIP_MASS_FRACTION", "UNSUPPORTED");
			misc.put("C_DEARDORFF", "UNSUPPORTED");
			misc.put("C_VREMAN", "UNSUPPORTED");
			misc.put("DRIFT_FLUX", "UNSUPPORTED");
			misc.put("DT_MEAN_FORCING", "UNSUPPORTED");
			misc.put("FLUX_LIMITER", "UNSUPPORTED");
			misc.put("FORCE_VECTOR", "UNSUPPORTED");
			misc.put("GAMMA", "UNSUPPORTED");
			misc.put("GRAVITATIONAL_DEPOSITION", "UNSUPPORTED");
			misc.put("GRAVITATIONAL_SETTLING", "UNSUPPORTED");
			misc.put("LES_FILTER_WIDTH", "UNSUPPORTED");
			misc.put("MAX_LEAK_PATHS", "UNSUPPORTED");
			misc.put("MEAN_FORCING", "UNSUPPORTED");
			misc.put("MPI_TIMEOUT", "UNSUPPORTED");
			misc.put("NOISE_VELOCITY", "UNSUPPORTED");
			misc.put("OVERWRITE", "UNSUPPORTED");
			misc.put("PARTICLE_CFL", "UNSUPPORTED");
			misc.put("PARTICLE_CFL_MAX", "UNSUPPORTED");
			misc.put("PROJECTION", "UNSUPPORTED");
			misc.put("RICHARDSON_ERROR_TOLERANCE", "UNSUPPORTED");
			misc.put("RUN_AVG_FAC", "UNSUPPORTED");
			misc.put("SECOND_ORDER_INTERPOLATED_BOUNDARY", "UNSUPPORTED");
			misc.put("SHARED_FILE_SYSTEM", "UNSUPPORTED");
			misc.put("SMOKE_ALBEDO", "UNSUPPORTED");
			misc.put("STRATIFICATION", "UNSUPPORTED");
			misc.put("THERMOPHORETIC_DEPOSITION", "UNSUPPORTED");
			misc.put("NO_EVACUATION", "UNSUPPORTED");
			misc.put("MAX_CHEMISTRY_ITERATIONS", "UNSUPPORTED");
			misc.put("TURBULENCE_MODEL", "UNSUPPORTED");
			misc.put("TURBULENT_DEPOSITION", "UNSUPPORTED");
			misc.put("DT_HVAC", "FDS Version 6.7");
			misc.put("EVACUATION_DRILL", "UNSUPPORTED");
			misc.put("EVACUATION_MC_MODE", "UNSUPPORTED");
			misc.put("EVAC_PRESSURE_ITERATIONS", "UNSUPPORTED");
			misc.put("EVAC_SURF_DEFAULT", "UNSUPPORTED");
			misc.put("EVAC_TIME_ITERATIONS", "UNSUPPORTED");
		} else if (type.equals("DUMP")) {
			Map<String, String> dump = unsupportedFields;
			dump.put("FLUSH_FILE_BUFFERS", "UNSUPPORTED");
			dump.put("CLIP_RESTART_FILES", "UNSUPPORTED");
			dump.put("CTRL_COLUMN_LIMIT", "UNSUPPORTED");
			dump.put("DEBUG", "UNSUPPORTED");
			dump.put("DEVC_COLUMN_LIMIT", "UNSUPPORTED");
			dump.put("DT_CTRL", "UNSUPPORTED");
			dump.put("DT_DEVC_LINE", "UNSUPPORTED");
			dump.put("DT_FLUSH", "UNSUPPORTED");
			dump.put("EB_PART_FILE", "UNSUPPORTED");
			dump.put("SIG_FIGS", "UNSUPPORTED");
			dump.put("SIG_FIGS_EXP", "UNSUPPORTED");
			dump.put("STATUS_FILES", "UNSUPPORTED");
			dump.put("TIMING", "UNSUPPORTED");
			dump.put("UVW_TIMER", "UNSUPPORTED");
			dump.put("VELOCITY_ERROR_FILE", "UNSUPPORTED");
		} else if (type.equals("TIME")) {
			Map<String, String> time = unsupportedFields;
			time.put("SHRINK_FACTOR", "UNSUPPORTED");
			time.put("SYNCHRONIZE", "FDS Version 6.3");
		} else if (type.equals("RADI")) {
			Map<String, String> radi = unsupportedFields;
			radi.put("BAND_LIMITS", "UNSUPPORTED");
			radi.put("MIE_MAXIMUM_DIAMETER", "UNSUPPORTED");
			radi.put("MIE_MINIMUM_DIAMETER", "UNSUPPORTED");
			radi.put("MIE_NDG", "UNSUPPORTED");
			radi.put("RADIATIVE_FRACTION", "FDS Version 6.3");
		} else if (type.equals("PRES")) {
		} else if (type.equals("WIND")) {
			Map<String, String> wind = unsupportedFields;
			wind.put("INITIALIZATION_ONLY", "UNSUPPORTED");
			wind.put("STRATIFICATION", "UNSUPPORTED");
			wind.put("SPONGE_CELLS", "UNSUPPORTED");
			wind.put("DT_MEAN_FORCING", "UNSUPPORTED");
		} else if (type.equals("CLIP")) {
			Map<String, String> clip = unsupportedFields;
			clip.put("MAXIMUM_DENSITY", "UNSUPPORTED");
			clip.put("MINIMUM_DENSITY", "UNSUPPORTED");
			clip.put("MAXIMUM_TEMPERATURE", "UNSUPPORTED");
			clip.put("MINIMUM_TEMPERATURE", "UNSUPPORTED");
		} else if (type.equals("COMB")) {
			Map<String, String> dump = unsupportedFields;
			dump.put("AIT_EXCLUSION_ZONE", "UNSUPPORTED");
			dump.put("AUTO_IGNITION_TEMPERATURE", "UNSUPPORTED");
			dump.put("CHECK_REALIZABILITY", "UNSUPPORTED");
			dump.put("EXTINCTION_MODEL", "UNSUPPORTED");
			dump.put("FIXED_MIX_TIME", "UNSUPPORTED");
			dump.put("FREE_BURN_TEMPERATURE", "UNSUPPORTED");
			dump.put("FUEL_C_TO_CO_FRACTION", "UNSUPPORTED");
			dump.put("FUEL_H_TO_H2_FRACTION", "UNSUPPORTED");
			dump.put("MAX_CHEMISTRY_SUBSTEPS", "UNSUPPORTED");
			dump.put("N_FIXED_CHEMISTRY_SUBSTEPS", "UNSUPPORTED");
			dump.put("N_SIMPLE_CHEMISTRY_REACTIONS", "UNSUPPORTED");
			dump.put("ODE_SOLVER", "UNSUPPORTED");
			dump.put("RADIATIVE_FRACTION", "UNSUPPORTED");
			dump.put("RICHARDSON_ERROR_TOLERANCE", "UNSUPPORTED");
			dump.put("TAU_CHEM", "UNSUPPORTED");
			dump.put("TAU_FLAME", "UNSUPPORTED");
		}
	}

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
		return true;
	}

	private boolean processHead(FDSParseRecord rec) throws FDSRecordFormatException {
		// Only TITLE is read; when it is absent the existing job title is kept, yet the parameters
		// are still flagged as added.
		SimParams params = this.getContainer().getSimParams();
		String title = rec.getString("TITLE");
		if (title != null) {
			params.setJobTitle(title);
		}
		this.flagObjectAdded(params);
		return true;
	}

	private boolean processTime(FDSParseRecord rec) throws FDSRecordFormatException {
		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		SimParams.Time t = this.getContainer().getSimParams().getTime();
		// Both time-step lock flags are set in a single call, so each record supplies both values.
		t.setTimeStepLocks(rec.getBoolean("LOCK_TIME_STEP", true),
				rec.getBoolean("RESTRICT_TIME_STEP", true));
		t.setInitTimeStep(rec.getUnitDouble("DT", true));
		t.setStartTime(rec.getUnitDouble("T_BEGIN", true));
		t.setStopTime(rec.getUnitDouble("T_END", true));
		t.setWallIncrement(rec.getInteger("WALL_INCREMENT", true));
		this.flagObjectAdded(this.getContainer().getSimParams());
		return true;
	}

	/**
	 * CLIP fields are handled only by the custom-property pass, and unlike most handlers this one
	 * does not flag SimParams as added.
	 */
	private boolean processClip(FDSParseRecord rec) throws FDSRecordFormatException {
		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		return true;
	}

	private boolean processMisc(FDSParseRecord rec) throws FDSRecordFormatException {
		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		SimParams.Calculations calc = this.getContainer().getSimParams().getCalculations();
		SimParams.Calculations.SimulationMode mode = null;
		// Mode choice: with no SIMULATION_MODE but a DNS field, DNS=true selects DNS. Otherwise
		// the SIMULATION_MODE string is matched against each mode's simpleName, and an unmatched
		// value such as "FOO" adds a warning and falls back to VLES.
		if (!rec.contains("SIMULATION_MODE") && rec.contains("DNS")) { //Backwards compatibility support
			if (rec.getBoolean("DNS")) {
				mode = SimParams.Calculations.SimulationMode.DNS;
			}
		} else if (mode == null) {
			String simModeStr = rec.getString("SIMULATION_MODE", true);
			for (SimParams.Calculations.SimulationMode sm : SimParams.Calculations.SimulationMode.values()) {
				if (simModeStr.equals(sm.simpleName)) {
					mode = sm;
					break;
				}
			}
			if (mode == null) {
				this.addWarning(rec, String.format(Intl.intl("Unknown value %s entered for field %s."), simModeStr, "SIMULATION_MODE"),
						String.format(Intl.intl("Default value, %s, will be used instead."), "VLES"));
				mode = SimParams.Calculations.SimulationMode.VLES;
			}
		}
		calc.setSimMode(mode);
		// Read with false so an absent field can be told apart: absent gives AUTO, true gives
		// TRUE, false gives FALSE.
		Boolean baroclinic = rec.getBoolean("BAROCLINIC", false);
		SimParams.Calculations.BaroclinicState baroState = SimParams.Calculations.BaroclinicState.AUTO;
		if (baroclinic != null) {
			if (baroclinic) {
				baroState = SimParams.Calculations.BaroclinicState.TRUE;
			} else {
				baroState = SimParams.Calculations.BaroclinicState.FALSE;
			}
		}
		calc.setBaroclinicState(baroState);
		// CFL and VN limits are set as min/max pairs, so both ends are always updated together.
		calc.setCflRange(rec.getDouble("CFL_MIN", true), rec.getDouble("CFL_MAX", true));
		calc.setCsmag(rec.getDouble("C_SMAGORINSKY", true));
		calc.setPrandtlNum(rec.getDouble("PR", true));
		calc.setSchmidtNum(rec.getDouble("SC", true));
		calc.setVnRange(rec.getDouble("VN_MIN", true), rec.getDouble("VN_MAX", true));

		SimParams.Environment env = this.getContainer().getSimParams().getEnvironment();
		// Gravity uses the shared vector path with GVEC as the constant and RAMP_GX/GY/GZ as
		// ramps, so a ramped component is scaled by its GVEC value.
		this.readGravity(env, rec);
		env.setRelHumidity(rec.getUnitDouble("HUMIDITY", true));
		env.setAmbPressure(rec.getUnitDouble("P_INF", true));
		env.setAmbTemp(rec.getUnitDouble("TMPA", true));
		env.setAmbMFO2(rec.getUnitDouble("Y_O2_INFTY", true));
		env.setAmbMFCO2(rec.getUnitDouble("Y_CO2_INFTY", true));
		env.setMaxVisibility(rec.getUnitDouble("MAXIMUM_VISIBILITY", true));
		env.setVisibilityFactor(rec.getDouble("VISIBILITY_FACTOR", true));

		SimParams.Wind wind = this.getContainer().getSimParams().getWind();
		// Set only when present, because parseWindProfile writes the same wind property from a
		// WIND record, and an absent field here must not overwrite that value.
		UnitDouble groundLevel = rec.getUnitDouble("GROUND_LEVEL", false);
		if (groundLevel != null) {
			wind.set(SimParams.Wind.GROUND_LEVEL, groundLevel);
		}

		SimParams.Particles par = this.getContainer().getSimParams().getParticles();
		par.setPourousFloor(rec.getBoolean("POROUS_FLOOR", true));
		par.setAllowUndersideDroplets(rec.getBoolean("ALLOW_UNDERSIDE_PARTICLES", true));

		SimParams.Misc misc = this.getContainer().getSimParams().getMisc();
		// The named Surface has to be findable when MISC is processed; an unknown name throws and
		// aborts this record rather than warning.
		String evacSurfKey = rec.getString("EVAC_SURF_DEFAULT", true);
		if (evacSurfKey != null) {
			Surface evacSurf = this.findObject(Surface.class, evacSurfKey);
			if (evacSurf == null) {
				throw new FDSRecordFormatException(rec, "The specified default surface, \"" + evacSurfKey + ",\" does not exist.");
			}
			misc.setEvacProp("EVAC_SURF_DEFAULT", evacSurf);
		}
		// The array is flattened into exactly three values to build the point.
		FDSArray<UnitDouble> texList = rec.getArray("TEXTURE_ORIGIN", true);
		if (texList != null) {
			misc.setTextureOrigin(new UnitPoint3D(texList.toFlatArray(new UnitDouble[3])));
		}

		// Example: starting from 16 with BNDF_DEFAULT false and THICKEN_OBSTRUCTIONS true gives 16
		// & ~16 = 0, then 0 | 1 = 1.
		boolean bndfDef = rec.getBoolean("BNDF_DEFAULT", true);
		boolean thickenDef = rec.getBoolean("THICKEN_OBSTRUCTIONS", true);
		//DEFAULT_OBST_PROPS
		if (bndfDef) {
			d_obstDefaults |= 16;
		} else {
			d_obstDefaults &= ~16;
		}
		if (thickenDef) {
			d_obstDefaults |= 1;
		} else {
			d_obstDefaults &= ~1;
		}

		this.flagObjectAdded(this.getContainer().getSimParams());
		return true;
	}

	/**
	 * Unlike the other handlers, the custom-property pass runs after the known fields are set, and
	 * SimParams is not flagged as added. SUPPRESSION is tri-state: absent gives AUTO, otherwise
	 * TRUE or FALSE.
	 */
	private boolean processComb(FDSParseRecord rec) throws FDSRecordFormatException {
		SimParams.Calculations calc = this.getContainer().getSimParams().getCalculations();
		calc.setInitUnmixedFraction(rec.getDouble("INITIAL_UNMIXED_FRACTION", true));

		SimParams.Misc misc = this.getContainer().getSimParams().getMisc();
		Boolean suppression = rec.getBoolean("SUPPRESSION", false);
		if (suppression == null) {
			misc.setSuppression(SimParams.Misc.SUPPRESSION.AUTO);
		} else {
			misc.setSuppression(suppression ? SimParams.Misc.SUPPRESSION.TRUE : SimParams.Misc.SUPPRESSION.FALSE);
		}

		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		return true;
	}

	/**
	 * Neither fractional ramps nor the default variant are allowed, so each gravity component ends
	 * up as a scaled ramp or a constant.
	 */
	private void readGravity(SimParams.Environment env, FDSParseRecord rec) {
		Variant[] gravity = this.parseVectorVariant(rec, "GVEC", "RAMP_GX", "RAMP_GY", "RAMP_GZ", UnitSystem.ACCEL, false, false);
		env.setGravityAccel(gravity[0], gravity[1], gravity[2]);
	}

	/**
	 * Resolves the RAMP id named by the field, decides its input axis from the RAMP record's own
	 * fields, and asks the parsing info for the ramp. Any failure (unknown id, no recognised input
	 * axis, no ramp built) adds a "Ramp Ignored" warning and returns null, which callers answer
	 * with a constant or default.
	 */
	private Ramp readRamp(String rampKey, int unitType, FDSParseRecord rec) {
		String rampId = rec.getString(rampKey);
		FDS7ParsingInfo.RampInfo rampInfo = this.getParsingInfo().getRampInfo(rampId);
		Ramp r = null;
		if (rampInfo != null) {
			IRampInput rampInput = getRampInput(rampInfo);
			if (rampInput != null) {
				r = this.getParsingInfo().getRamp(rampId, rampInput, unitType, false);
			}
		}
		if (r == null) {
			String warn = String.format(Intl.intl("Unable to read RAMP record \"%s\"."), rampId);
			this.addWarning(rec, warn, Intl.intl("Ramp Ignored"));
		}
		return r;
	}

	/**
	 * Tests T, then X, then Z, so a ramp record that has both T and Z is treated as time-based; a
	 * record with none of them yields null.
	 */
	private static IRampInput getRampInput(FDS7ParsingInfo.RampInfo rampInfo) {
		if (rampInfo.rec.contains("T")) {
			return RampInputs.TIME;
		} else if (rampInfo.rec.contains("X")) {
			return RampInputs.XPOS;
		} else if (rampInfo.rec.contains("Z")) {
			return RampInputs.ZPOS;
		}
		return null;
	}

	private boolean processRadi(FDSParseRecord rec) throws FDSRecordFormatException {
		// Radiation settings are copied field by field after the custom-property pass; each is
		// read with the true flag and handed straight to its setter.
		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		SimParams.RadiationTransport radi = this.getContainer().getSimParams().getRadiTransport();
		radi.setRadiationOn(rec.getBoolean("RADIATION", true));
		radi.setAngleIncrement(rec.getInteger("ANGLE_INCREMENT", true));
		radi.setConstAbsorptionCoef(rec.getUnitDouble("KAPPA0", true));
		radi.setNumPolarAngles(rec.getInteger("NMIEANG", true));
		radi.setNumSolidAngles(rec.getInteger("NUMBER_RADIATION_ANGLES", true));
		radi.setRadCalcPathLen(rec.getUnitDouble("PATH_LENGTH", true));
		radi.setAssumedRadSourceTemp(rec.getUnitDouble("RADTMP", true));
		radi.setTimeStepInc(rec.getInteger("TIME_STEP_INCREMENT", true));
		radi.setNonGrayGasAssumption(rec.getBoolean("WIDE_BAND_MODEL", true));
		this.flagObjectAdded(this.getContainer().getSimParams());
		return true;
	}

	/**
	 * Profile, speed and force are parsed in this order into the same Wind object. parseWindSpeed
	 * reads U_STAR again from the record itself, so it does not depend on the profile step.
	 */
	private boolean processWind(FDSParseRecord rec) throws FDSRecordFormatException {
		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		SimParams.Wind wind = this.getContainer().getSimParams().getWind();

		this.parseWindProfile(rec, wind);
		this.parseWindSpeed(rec, wind);
		this.parseWindForce(rec, wind);

		this.flagObjectAdded(this.getContainer().getSimParams());
		return true;
	}

	private boolean processPres(FDSParseRecord rec) throws FDSRecordFormatException {
		// PRES fields are handled only by the custom-property pass, but SimParams is still flagged
		// as added.
		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		this.flagObjectAdded(this.getContainer().getSimParams());
		return true;
	}

	/**
	 * Force components allow both fractional ramps and the default variant, so a missing
	 * FORCE_VECTOR with no ramp yields a default variant rather than a constant.
	 */
	private void parseWindForce(FDSParseRecord rec, SimParams.Wind wind) {

		Variant[] force = this.parseVectorVariant(rec, "FORCE_VECTOR", "RAMP_FVX_T", "RAMP_FVY_T", "RAMP_FVZ_T", UnitSystem.PRESSURE_DROP, true, true);
		wind.set(SimParams.Wind.FORCEX, force[0]);
		wind.set(SimParams.Wind.FORCEY, force[1]);
		wind.set(SimParams.Wind.FORCEZ, force[2]);
	}

	/**
	 * Reads the constant vector twice: once with false, for values actually given, and once with
	 * true, for fallbacks. It then resolves the x, y and z components in index order 0, 1, 2
	 * against their ramp keys, so result[i] always matches rampKey i.
	 */
	private Variant[] parseVectorVariant(FDSParseRecord rec, String constKey, String rampKeyX, String rampKeyY, String rampKeyZ,
			int unitType, boolean fracRampSupported, boolean defVarSupported) {
		FDSArray<UnitDouble> constVal = rec.getArray(constKey, false);
		FDSArray<UnitDouble> defConstVal = rec.getArray(constKey, true);
		UnitDouble[] constArr = constVal.toFlatArray(new UnitDouble[3]);

		Variant[] result = new Variant[3];

		// The lambda captures both arrays and the result array, so each call fills one slot of
		// result for the given component index.
		BiConsumer<String, Integer> setForceRamp = (k, m) -> {
			Variant var = parseVecComponent(rec, constArr[m], defConstVal.get(m), k, unitType, fracRampSupported, defVarSupported);
			result[m] = var;
		};

		setForceRamp.accept(rampKeyX, 0);
		setForceRamp.accept(rampKeyY, 1);
		setForceRamp.accept(rampKeyZ, 2);
		return result;
	}

	/**
	 * Priority: a readable ramp wins, paired with the given constant or, failing that, the
	 * fallback constant. Without a ramp, the given constant is used; when none was given, the
	 * default variant is returned if allowed, or else the fallback constant.
	 */
	private Variant parseVecComponent(FDSParseRecord rec, UnitDouble constComp, UnitDouble defConstComp, String rampKey,
			int unitType, boolean fracRampSupported, boolean defVarSupported) {
		if (rec.contains(rampKey)) {
			// With fractional ramps the literal unit type 28 is passed instead of unitType; the
			// constant keeps its own unit.
			Ramp r = this.readRamp(rampKey, (fracRampSupported ? 28 : unitType), rec);
			if (r != null) {
				if (constComp == null) {
					constComp = defConstComp;
				}
				if (fracRampSupported) {
					return Variant.fracRamp(constComp, r);
				} else {
					// A non-fractional ramp is multiplied by the constant's SI value; for example,
					// GVEC z = -9.81 with RAMP_GZ values 0 to 1 gives a ramp from 0 to -9.81.
					r = r.scaleF(constComp.getValue(SIUS.unit(unitType)));
					return Variant.ramp(r);
				}

			}
		}
		if (constComp != null) {
			return Variant.constant(constComp);
		} else {
			if (defVarSupported) {
				return Variant.def();
			} else {
				return Variant.constant(defConstComp);
			}
		}
	}

	/**
	 * Profile constants are copied directly. The TMP0 height ramp falls back to the default
	 * variant when absent or unreadable.
	 */
	private void parseWindProfile(FDSParseRecord rec, SimParams.Wind wind) {
		wind.set(SimParams.Wind.ZREF, rec.getUnitDouble("Z_REF", true));
		wind.set(SimParams.Wind.USTAR, rec.getUnitDouble("U_STAR", true));
		wind.set(SimParams.Wind.THETASTAR, rec.getUnitDouble("THETA_STAR", true));
		wind.set(SimParams.Wind.Z0, rec.getUnitDouble("Z_0", true));
		wind.set(SimParams.Wind.L, rec.getUnitDouble("L", true));
		wind.set(SimParams.Wind.LAPSE_RATE, rec.getUnitDouble("LAPSE_RATE", true));
		wind.set(SimParams.Wind.TMP0Z_RAMP, this.readRampOrDefault(rec, "RAMP_TMP0_Z", UnitSystem.UNITLESS));

		UnitDouble groundLevel = rec.getUnitDouble("GROUND_LEVEL", false);
		if (groundLevel != null) {
			wind.set(SimParams.Wind.GROUND_LEVEL, groundLevel);
		}
	}

	private void parseWindSpeed(FDSParseRecord rec, SimParams.Wind wind) {

		SimParams.Wind.InitSpeedOptions initSpeedOpt;
		// SPEED mode is chosen when neither U0 nor V0 is given, when SPEED is above zero, or when
		// U_STAR is given and above zero. For example, U0=2 with SPEED=0 and no U_STAR gives UV,
		// while U0=2 with SPEED=5 gives SPEED.
		if ((!rec.contains("U0") && !rec.contains("V0")) ||
				rec.getUnitDouble("SPEED", true).gt(SIUS.newud(0.0, UnitSystem.VELOCITY), 0.0) ||
				(rec.contains("U_STAR") && rec.getUnitDouble("U_STAR").gt(SIUS.newud(0.0, UnitSystem.VELOCITY), 0.0))) {
			initSpeedOpt = SimParams.Wind.InitSpeedOptions.SPEED;
		} else {
			initSpeedOpt = SimParams.Wind.InitSpeedOptions.UV;
		}
		wind.set(SimParams.Wind.INITSPEEDOPT, initSpeedOpt);
		wind.set(SimParams.Wind.SPEED, rec.getUnitDouble("SPEED", true));

		// Picks between a renamed field and its old name. If both are present the new one wins
		// with a warning; if only the old one is present it is used; otherwise the new key is
		// returned even if absent, which leads to the default variant.
		BiFunction<String, String, String> chooseKey = (oldKey, newKey) -> {
			if (rec.contains(newKey) && rec.contains(oldKey)) {
				this.addWarning(rec, String.format(Intl.intl("%1$s has been renamed to %2$s."), oldKey, newKey),
						String.format(Intl.intl("Ignoring %s"), oldKey));
				return newKey;
			} else if (!rec.contains(newKey) && rec.contains(oldKey)) {
				return oldKey;
			} else {
				return newKey;
			}
		};

		//RAMP_SPEED has been renamed to RAMP_SPEED_T. Chooses correct key to read from
		String speedRampKey = chooseKey.apply("RAMP_SPEED", "RAMP_SPEED_T");
		wind.set(SimParams.Wind.SPEED_RAMP_T, this.readRampOrDefault(rec, speedRampKey, UnitSystem.VELOCITY));

		wind.set(SimParams.Wind.DIRECTION, rec.getUnitDouble("DIRECTION", true));

		//RAMP_DIRECTION has been renamed to RAMP_DIRECTION_T. Chooses correct key to read from
		String speedDirKey = chooseKey.apply("RAMP_DIRECTION", "RAMP_DIRECTION_T");
		wind.set(SimParams.Wind.DIRECTION_RAMP_T, this.readRampOrDefault(rec, speedDirKey, UnitSystem.ANGLE));

		// Each of U0, V0 and W0 gets a constant plus unitless time and height ramps, independently
		// of the SPEED/UV choice above.
		this.parseVectorWindComponent(wind, rec, SimParams.Wind.U0, "U0", SimParams.Wind.U0T, "RAMP_U0_T", SimParams.Wind.U0Z, "RAMP_U0_Z");
		this.parseVectorWindComponent(wind, rec, SimParams.Wind.V0, "V0", SimParams.Wind.V0T, "RAMP_V0_T", SimParams.Wind.V0Z, "RAMP_V0_Z");
		this.parseVectorWindComponent(wind, rec, SimParams.Wind.W0, "W0", SimParams.Wind.W0T, "RAMP_W0_T", SimParams.Wind.W0Z, "RAMP_W0_Z");
	}

	/**
	 * Writes one velocity component's constant and its two ramp properties; a missing or
	 * unreadable ramp becomes the default variant.
	 */
	private void parseVectorWindComponent(SimParams.Wind wind, FDSParseRecord rec,
			IPropertySet.Prop<UnitDouble> constProp, String constKey,
			IPropertySet.Prop<Variant> rampTProp, String rampTKey,
			IPropertySet.Prop<Variant> rampZProp, String rampZKey) {
		wind.set(constProp, rec.getUnitDouble(constKey, true));
		wind.set(rampTProp, this.readRampOrDefault(rec, rampTKey, UnitSystem.UNITLESS));
		wind.set(rampZProp, this.readRampOrDefault(rec, rampZKey, UnitSystem.UNITLESS));
	}

	/**
	 * Returns the default variant when the key is absent or the ramp cannot be read; in the
	 * unreadable case readRamp has already added a warning.
	 */
	private Variant readRampOrDefault(FDSParseRecord rec, String key, int unit) {
		if (rec.contains(key)) {
			Ramp r = this.readRamp(key, unit, rec);
			if (r != null) {
				return Variant.ramp(r);
			}
		}
		return Variant.def();
	}

	/**
	 * SM3D only feeds the Smoke3D quantity; it gets no custom-property pass and no added flag.
	 */
	private boolean processSM3D(FDSParseRecord rec) throws FDSRecordFormatException {
		this.tryParseCustomSmoke(rec, "QUANTITY", "SPEC_ID");
		return true;
	}

	/**
	 * Output intervals and flags are copied onto FileOutput. The Smoke3D fields go through the
	 * shared smoke logic so that an SM3D record can still take precedence.
	 */
	private boolean processDump(FDSParseRecord rec) throws FDSRecordFormatException {
		this.parseCustomFDSProps(this.getContainer().getSimParams(), rec);
		SimParams.FileOutput fout = this.getContainer().getSimParams().getFileOutput();
		fout.setSuppressDiagnostics(rec.getBoolean("SUPPRESS_DIAGNOSTICS", true));
		fout.setLimitCSVColumns(rec.getBoolean("COLUMN_DUMP_LIMIT", true));
		fout.setHrrGasOnly(rec.getBoolean("HRR_GAS_ONLY", true));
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
		fout.setDtSlice3dFiles(rec.getUnitDouble("DT_SL3D", true));

		//Smoke3D may also be defined in the DUMP record; a definition in SM3D is preferred
		this.tryParseCustomSmoke(rec, "SMOKE3D_QUANTITY", "SMOKE3D_SPEC_ID");

		// The particle limit lives on the Particles settings, not on FileOutput, even though it
		// comes from DUMP.
		SimParams.Particles par = this.getContainer().getSimParams().getParticles();
		par.setMaxParticlesPerMesh(rec.getInteger("MAXIMUM_PARTICLES", true));
		this.flagObjectAdded(this.getContainer().getSimParams());
		return true;
	}

	/**
	 * Record type whose Smoke3D definition replaces one taken from any other record type.
	 */
	private static String s_prefSmokeNamelist = "SM3D";

	/**
	 * Does nothing unless the record has the quantity or species key. If a smoke quantity is
	 * already set, a record of another type is ignored with a warning, while an SM3D record
	 * replaces it when valid. So DUMP then SM3D keeps the SM3D value, SM3D then DUMP keeps it too,
	 * and a later SM3D replaces an earlier one. With nothing set yet, the first valid quantity is
	 * stored.
	 */
	private void tryParseCustomSmoke(FDSParseRecord rec, String quantKey, String specKey) throws FDSRecordFormatException {
		if (!rec.contains(quantKey) && !rec.contains(specKey)) {
			return;
		}
		SimParams.FileOutput fout = this.getContainer().getSimParams().getFileOutput();
		boolean alreadyDefined = fout.getSmokeQuantity() != null;
		boolean isPrefNamelist = s_prefSmokeNamelist.equals(rec.getSpec().rectype);
		if (alreadyDefined && !isPrefNamelist) {
			//Existing one already assigned and no need to override.
			this.addWarning(rec, Intl.intl("Smoke3D definition found in multiple locations."),
					Intl.intl("Ignoring redundant Smoke3D definition."));
		} else if (alreadyDefined && isPrefNamelist) {
			//Overriding an existing one with one defined in preferred namelist
			IQuantity smokeQuant = this.parseQuantity(rec, quantKey, null, specKey, null, null, null, 0L, Intl.intl("Ignoring custom smoke."), false, false, false);
			// An invalid or unparsed replacement keeps the existing quantity and only adds a
			// warning.
			boolean validSmoke = smokeQuant != null && SimParams.FileOutput.isValidSmokeQuantity(smokeQuant.get());
			if (!validSmoke) {
				this.addWarning(rec, Intl.intl("Smoke3D definition found in multiple locations."),
						Intl.intl("Ignoring invalid Smoke3D."));
			} else {
				fout.setSmokeQuantity(smokeQuant);
				this.addWarning(rec, Intl.intl("Smoke3D definition found in multiple locations."),
					String.format(Intl.intl("Using Smoke3D definition found in preferred namelist, %s."), s_prefSmokeNamelist));
			}
		} else {
			// When parseQuantity returns null nothing is stored here; a parsed but unsupported
			// quantity is reported and left unset.
			IQuantity smokeQuant = this.parseQuantity(rec, quantKey, null, specKey, null, null, null, 0L, Intl.intl("Ignoring custom smoke."), true, false, true);
			if (smokeQuant != null) {
				boolean validSmoke = smokeQuant != null && SimParams.FileOutput.isValidSmokeQuantity(smokeQuant.get());
				if (validSmoke) {
					fout.setSmokeQuantity(smokeQuant);
				} else {
					this.addWarning(rec, Intl.intl("Unsupported Smoke3D Quantity found."),
							Intl.intl("Ignoring custom Smoke3D."));
				}
			}
		}
	}
}
