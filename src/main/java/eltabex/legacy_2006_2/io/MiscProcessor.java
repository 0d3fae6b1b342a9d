/*
 * Applies a MISC record to the single MiscRecord held by the container's misc manager. Each known
 * field overrides the current setting, and that setting serves as the default when the field is
 * absent. REACTION and SURF_DEFAULT must name resources the parser can already find. Recognised
 * fields are removed from the record afterwards, and the return value tells whether anything else
 * remained. Class-cast, null and format problems are rethrown as FDSRecordFormatException, keeping
 * the specific message when one was raised.
 */
package eltabex.legacy_2006_2.io;

import java.util.HashSet;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

/**
 * Parses MISC records from FDS input files.
 * 
 * 
 */
public class MiscProcessor extends AFDSRecordProcessor {
	public MiscProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "MISC";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		if (!"MISC".equals(rec.getType()))
			return false;
		
		FDSRecordFormatException caughtExc = null;

		boolean err = false;
		try {
			// Settings build up on this one object, so several MISC records merge, with later
			// values replacing earlier ones.
			PyroMod.MiscRecord misc = getContainer().getMiscManager()
					.getMiscRecord();

			String reactionKey = (String) rec.getValue("REACTION");
			if (reactionKey != null) {
				// Fails unless getResource finds a Reaction under this key; only the key string is
				// stored on the misc record.
				Reaction reaction = getResource(reactionKey,
						Reaction.class);
				if (reaction == null)
					throw new FDSRecordFormatException(rec, "The specified reaction, \""
							+ reactionKey + ",\" does not exist.");
				misc.taskSetReaction(reactionKey).run();
			}

			String defaultMatKey = (String) rec.getValue("SURF_DEFAULT");
			if (defaultMatKey != null) {
				// The resolved Material becomes the parsing-wide default surface, not a misc
				// setting.
				Material defMat = getResource(defaultMatKey,
						Material.class);
				if (defMat == null)
					throw new FDSRecordFormatException(rec, "The specified default surface, \""
							+ defaultMatKey + ",\" does not exist.");
				getParsingInfo().setDefaultMaterial(defMat);
			}

			Unit time = FdsSISystem.getInstance().getTimeUnit();
			Unit atmTempLapseUnit = FdsSISystem.getInstance().getAtmGradUnit();
			Unit temperature = FdsSISystem.getInstance().getTempUnit();
			Unit ambPressUnit = FdsSISystem.getInstance()
					.getAmbientPressureUnit();
			Unit vel = FdsSISystem.getInstance().getVelocityUnit();
			Unit accel = FdsSISystem.getInstance().getAccelUnit();

			// Each extract call returns the current misc value when the field is absent; where a
			// range is passed, it is looked up from MiscRecord by the same field name.
			misc.setRestart(rec.extractBoolean("RESTART", misc.getRestart()));
			misc.setDtcore(rec.extractDouble("DTCORE", time, misc.getDtcore(),
					(UnitDoubleValueRange) PyroMod.MiscRecord
							.getValueRange("DTCORE")));
			misc.setAutoMFAdjust(rec.extractBoolean("AUTOMATIC_Z", misc
					.getAutoMFAdjust()));
			misc.setGPFSuppress(rec.extractBoolean("SUPPRESSION", misc
					.getGPFSuppress()));
			misc.setAtmTempLapse(rec.extractDouble("DT0DZ", atmTempLapseUnit,
					misc.getAtmTempLapse(), null));
			misc.setAmbientTemp(rec.extractDouble("TMPA", temperature, misc
					.getAmbientTemp(), null));
			misc.setAmbientPressure(rec.extractDouble("PINF", ambPressUnit,
					misc.getAmbientPressure(), (UnitDoubleValueRange) PyroMod.MiscRecord.getValueRange("PINF")));
			misc.setOutsideTemp(rec.extractDouble("TMPO", temperature, misc
					.getOutsideTemp(), null));

			// Velocity is touched only when at least one component is given; missing components
			// keep the current vector's value, or DEF_INIT_VEL's when none is set, e.g. U0=2 alone
			// with no prior vector gives (2, default y, default z).
			if (rec.getValue("U0") != null || rec.getValue("V0") != null
					|| rec.getValue("W0") != null) {
				UnitDouble initVelX = rec.extractDouble(
						"U0",
						vel,
						misc.getInitVel() != null ? misc.getInitVel().xu()
								: FDSInputRecord.DEF_INIT_VEL.xu(), null);
				UnitDouble initVelY = rec.extractDouble(
						"V0",
						vel,
						misc.getInitVel() != null ? misc.getInitVel().yu()
								: FDSInputRecord.DEF_INIT_VEL.yu(), null);
				UnitDouble initVelZ = rec.extractDouble(
						"W0",
						vel,
						misc.getInitVel() != null ? misc.getInitVel().zu()
								: FDSInputRecord.DEF_INIT_VEL.zu(), null);
				misc.setInitVel(new UnitPoint3D(initVelX.getValue(vel), initVelY
						.getValue(vel), initVelZ.getValue(vel), vel));
			}

			misc.setNumFrames(rec.extractInt("NFRAMES", misc.getNumFrames(),
					(IntValueRange) PyroMod.MiscRecord
							.getValueRange("NFRAMES")));
			misc.setCharVel(rec.extractDouble("CHARACTERISTIC_VELOCITY", vel,
					misc.getCharVel(), null));
			misc.setGaugeTemp(rec.extractDouble("GAUGE_TEMPERATURE",
					temperature, misc.getGaugeTemp(), null));
			misc.setPorousFloor(rec.extractBoolean("POROUS_FLOOR", misc
					.getPorousFloor()));

			// Spark monitoring data.
			misc.setSprkDtspar(rec.extractDouble("DTSPAR", time, misc
					.getSprkDtspar(), (UnitDoubleValueRange) PyroMod.MiscRecord
					.getValueRange("DTSPAR")));

			// Particle data.
			misc.setPartDtsam(rec.extractDouble("DTSAM_PART", time, misc
					.getPartDtsam(), (UnitDoubleValueRange) PyroMod.MiscRecord
					.getValueRange("DTSAM_PART")));
			misc.setPartDtpar(rec.extractDouble("DTPAR", time, misc
					.getPartDtpar(), (UnitDoubleValueRange) PyroMod.MiscRecord
					.getValueRange("DTPAR")));
			if (rec.getValue("NPPS") != null) {
				// The -1 fallback never applies, since this guard only runs when NPPS is present.
				int npps = rec.extractInt("NPPS", -1, (IntValueRange) PyroMod.MiscRecord
						.getValueRange("NPPS"));
				misc.setPartNpps(new UnitDouble(npps, time));
			}
			misc.setPartMaxDrop(rec.extractInt("MAXIMUM_DROPLETS", misc
					.getPartMaxDrop(),
					(IntValueRange) PyroMod.MiscRecord
							.getValueRange("MAXIMUM_DROPLETS")));

			// LES stuff
			misc.setSmag(rec.extractDouble("CSMAG", misc
					.getSmag(),
					(DoubleValueRange) PyroMod.MiscRecord
							.getValueRange("CSMAG")));
			misc.setSchmidt(rec.extractDouble("SC", misc
					.getSchmidt(),
					(DoubleValueRange) PyroMod.MiscRecord
							.getValueRange("SC")));
			misc.setPrandtl(rec.extractDouble("PR", misc
					.getPrandtl(),
					(DoubleValueRange) PyroMod.MiscRecord
							.getValueRange("PR")));
			
			
			misc.setIsothermal(rec.extractBoolean("ISOTHERMAL", misc.getIsothermal()));
			
			// Radiation solver
			boolean radSolverOff = misc.getRadSolverOff();
			// RADIATION is read only when the simulation is not isothermal; otherwise the previous
			// off flag is kept. The flag is stored inverted, so RADIATION=.FALSE. sets
			// radSolverOff to true.
			if ( ! misc.getIsothermal() )
			    radSolverOff = ! rec.extractBoolean("RADIATION", ! misc.getRadSolverOff());
            misc.setRadSolverOff(radSolverOff);
		    
			misc.setIncompressible(rec.extractBoolean("INCOMPRESSIBLE", misc.getIncompressible()));

			// SMOKE3D is inverted the same way: the default passed in is !smokeOff, and
			// SMOKE3D=.TRUE. stores smokeOff as false.
			misc.setSmokeOff(! rec.extractBoolean("SMOKE3D", !misc.getSmokeOff()));
			
			
			// Simulation Type (1 = DNS)
			int simType = misc.getSimulationType();
			// DNS can only set the type to 1; a false or absent DNS leaves the previous type.
			Boolean b = (Boolean)rec.getValue("DNS");
			if ( b != null && b.booleanValue() )
				simType = 1;
			misc.setSimulationType(simType);
			
			// Baroclinic (1 = on)
			int baroclinic = misc.getBaroclinic();
			// BAROCLINIC follows the same pattern: it can only switch the setting to 1, never
			// back.
			b = (Boolean)rec.getValue("BAROCLINIC");
			if ( b != null && b == Boolean.TRUE )
				baroclinic = 1;
			misc.setBaroclinic(baroclinic);
			
			// Gravity
			Vector v = (Vector)rec.getValue("GVEC");
			if ( v != null ) {
				// Only the first three GVEC entries are used, as x, y and z in the acceleration
				// unit.
				misc.setGvec(new UnitPoint3D(((Double)v.elementAt(0)).doubleValue(), ((Double)v.elementAt(1)).doubleValue(), ((Double)v.elementAt(2)).doubleValue(), accel));
			}

			flagPyroTypeAffected(PyroMod.MiscRecord.class);
			
			boolean unsupportedFields = false;
			// Recognised keys are removed whether or not process actually read them, so a false
			// result means at least one key outside d_supportedFields is still in the record.
			String[] keys = rec.getKeys();
			for ( int m = 0; m < keys.length; m++ ) {
			    if ( d_supportedFields.contains(keys[m]) ) {
			        rec.removeValue(keys[m]);
			    } else {
			        unsupportedFields = true;
			    } // end if (else)
			} // end for()

			// We think we got everything if there are no more fields in the record to parse.
			return ! unsupportedFields;
			
		} catch (ClassCastException e) {
			e.printStackTrace();
			err = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
			err = true;
		} catch (FDSRecordFormatException e) {
			e.printStackTrace();
			err = true;
			caughtExc = e;
		}

		// Reached only after a caught exception, since the try block returns on success.
		if (err) {
			if (caughtExc == null)
				throw new FDSRecordFormatException(rec);
			throw caughtExc;
		}

		return true;
	}

	public void done() throws FDSRecordFormatException {

	}

	/**
	 * List of recognized field names. All of these fields in this record get
	 * removed from the record after they are parsed.
	 */
	private static final HashSet d_supportedFields;
	
	static {
	    // Some names, such as DATABASE and RENDER_FILE, are not read by process but still count as
	    // supported and are stripped from the record.
	    String[] supportedFields = {
			"DATABASE", "DATABASE_DIRECTORY", "RESTART", "DTCORE", "REACTION", "AUTOMATIC_Z",
			"SUPPRESSION", "DT0DZ", "TMPA", "PINF", "TMPO", "U0", "V0",
			"W0", "NFRAMES", "CHARACTERISTIC_VELOCITY",
			"GAUGE_TEMPERATURE", "POROUS_FLOOR", "DTSPAR", "DTSAM_PART", "DTPAR", "NPPS", 
			"MAXIMUM_DROPLETS", "DNS", "ISOTHERMAL",
			"INCOMPRESSIBLE", "RADIATION", "CSMAG", "SC", "PR", "SMOKE3D",
			"BAROCLINIC", "GVEC", "SURF_DEFAULT", "RENDER_FILE"
		
	    };
	    
	    d_supportedFields = new HashSet(new VectorFromArray(supportedFields));
	}
}
