package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.ramp.Ramp;
import eltabex.unitsystem.SIUS;

import thunderheadeng.TeciIO;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream {

	
	public static final int CURR_VERSION = 165;
	public static final int TECI_VERSION = 19;
	
	public static final byte[] FORMAT_CODE;
	
	static {
		String code = String.format("PSM%04d", CURR_VERSION);
		assert code.length() <= 7;
		FORMAT_CODE = code.getBytes();
	}
	
	private final int d_version;
	private final int d_teciVersion;
	private String d_revision;
	
	private final TeciIO d_teciio;
	
	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
	
	private final NavigableMap<Integer, Map<String, Class>> d_classLookup;
	private final NavigableMap<Integer, List<Pair<Unit, Unit>>> d_unitReplacements;
	private final boolean d_resetResultsIds;
	private final Optional<File> d_file;
	private Set<Unit> d_obscurationUnits;
	
	public EltaBexObjectInputStream(InputStream in, boolean resetResultsIds) throws IOException {
		this(in, resetResultsIds, Optional.empty());
	}
	
	public EltaBexObjectInputStream(InputStream in, boolean resetResultsIds, Optional<File> srcFile) throws IOException {
		super(in);
		
		d_resetResultsIds = resetResultsIds;
		d_file = srcFile;
		
		byte[] formatCode = new byte[FORMAT_CODE.length];
        this.read(formatCode);
        String versionString = new String(formatCode);
        
        d_version = Integer.parseInt(versionString.substring(3));
        
		if (d_version < 30) {
			// versions before 30 store no teci version or revision
			d_teciVersion = 1;
			d_revision = "";
		} else {
			d_teciVersion = this.readInt();
			try {
				d_revision = (String)this.readObject();
			} catch (ClassNotFoundException e) {
				assert false;
				d_revision = "";
			}
		}
		
		this.enableResolveObject(true);
		
		d_unitReplacements = new TreeMap<>();
		initUnitReplacements();
		
		d_classLookup = new TreeMap<>();
		initLegClasses();
		
		d_teciio = new TeciIO(d_teciVersion, d_unitReplacements.tailMap(d_version, false).values());
		
	}
	
	public static int getVersion(ObjectInputStream is) {
		return is instanceof EltaBexObjectInputStream ? ((EltaBexObjectInputStream) is).getVersion() : Integer.MAX_VALUE;
	}
	
	public boolean getResetResultsIds() {
		return d_resetResultsIds;
	}
	
	public static boolean getResetResultsId(ObjectInputStream is) {
		return getVersion(is) < 147 || !(is instanceof EltaBexObjectInputStream) || ((EltaBexObjectInputStream) is).getResetResultsIds(); 
	}
	
	public boolean canOpenVersion() {
		return d_version >= 49;
	}
	
	public boolean isNewer() {
		return d_version > CURR_VERSION;
	}
	
	/**
	 * Returns true if this version is a supported backwards compatible version.
	 * False otherwise.
	 */
	public boolean isSupported() {
		if (d_version <= 50) {
			return false;
		} else if (d_version == 51) {
			return true;
		} else {
			return true;
		}
	}
	
	public String getRevision() {
		return d_revision;
	}
	
	public int getVersion() {
		return d_version;
	}
	
	public Serialized readModel() throws IOException, ClassNotFoundException {
		System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n", d_version, d_teciVersion);
		
		Serialized ser = (Serialized)readObject();
		
		initSerFields(ser);
		
		updateData(ser);
		
		fixSurfRefs(ser);
		
		return ser;
	}
	
	/**
	 * Removes obstructions that belong to more than one group from every group but the first.
	 */
	private void removeObjsFromInvalidGroups(Serialized ser) {
		
		Map<IPyroObject, List<Composite>> objGroups = new LinkedHashMap<>();
		
		mapParents(ser.obstructions, objGroups);
		
        Set<Composite> affectedParents = new HashSet<>();
        for (Map.Entry<IPyroObject, List<Composite>> entry : objGroups.entrySet()) {
        	if (entry.getValue().size() > 1) {
        		for (int m = 1; m < entry.getValue().size(); m++) {
        			Composite parent = entry.getValue().get(m);
		        	parent.remove(entry.getKey());
		        	affectedParents.add(parent);
        		}
        	}
        }
		System.out.printf("Removed duplicate objects from %d groups.%n", affectedParents.size());
	}
	
	private static void mapParents(Composite parent, Map<IPyroObject, List<Composite>> parents) {
        for (IPyroObject obj : parent.getMembers(IPyroObject.class)) {
            List<Composite> objParents = parents.get(obj);
            if (objParents == null) {
                objParents = new ArrayList<Composite>(2);
                parents.put(obj, objParents);
            }
            if (!objParents.contains(parent)) {
            	objParents.add(parent);
            }
            if (obj instanceof Composite) {
                mapParents((Composite)obj, parents);
            }
        }
    }
	
	private void initSerFields(Serialized ser) {
		if (d_version < 78) {
			ser.initNewFields(true, "views", "viewNames");
		}
		if (d_version < 100) {
			ser.initNewFields(true, "slices3d");
		}
		if (d_version < 104) {
			ser.initNewFields(true, "slice3dNames");
		}
		if (d_version < 109) {
			ser.initNewFields(true, "hvacLeakNames");
		}
		if (d_version < 135) {
			ser.initNewFields(true, "scenarios", "scenarioNames");
		}
		if (d_version < 152) {
			ser.initNewFields(true, "sliceNames");
		}
		if (d_version < 163) {
			ser.initNewFields(true, "hvacNodeOut", "hvacDuctOut");
		}
		if (d_version < 165) {
			ser.initNewFields(true, "modelCheckNames");
			ser.initNewFields(true, "modelCheckManager");
		}
	}
	
	private void updateData(Serialized ser) {
		
		if (d_version < 143) {
			reinterpretPre143MultiplyOps(ser);
		}
		
		if (d_version < 67) {
			addPeriodicSurface(ser);
		}
		
		if (d_version < 52) {
			removePre52deprecatedQuants(ser);
			fixPre52ThermocoupleQuants(ser);
		}
		
		if (d_version < 54) {
			removePre54HRRPUA(ser);
			fixPre54OperatingPressure(ser);
			fixPre54DefaultSurfs(ser);
		}
		
		if (d_version < 56) {
			migratePre56TempRegToAdvanced(ser);
		}
		
		if (d_version < 57) {
			fixPre57Species(ser);
		}
		
		if (d_version < 58) {
		}
		
		if (d_version < 59) {
			fixPre59Species(ser);
		}
		
		if (d_version < 60) {
			removePre60InitVaporFlux(ser);
		}
		
		if (d_version < 62) {
			reorganizePre62HVAC(ser);
		}
		
		if (d_version < 63) {
			updatePre63Surfs(ser);
		}
		
		if (d_version < 65) {
			updatePre65Surfs(ser);
		}
		
		if (d_version < 66) {
			removeSolidPartSizeDist(ser);
		}
		
		if (d_version < 68) {
			fixPre68SprayModels(ser);
		}
		
		if (d_version < 69) {
			updatePre69Adiabatic(ser);
		}
		
		if (d_version < 72) {
			fixPre72ClonedPins(ser);
		}
		
		if (d_version < 73) {
			fixPre73SprayModels(ser);
		}
		
		if (d_version < 75) {
			fixPre75FireSpreadVents(ser);
		}
		
		if (d_version < 76) {
			fixPre76SliceDuplicates(ser);
		}
		
		if (d_version == 76) {
			fix76BurnerVents(ser);
		}
		
		if (d_version < 80) {
			fixMissingJets(ser, d_warnings);
		}
		
		if (d_version < 82) {
			fixPre82FanCurves(ser);
		}
		
		if (d_version < 83) {
			fixPre83CableFailDetector(ser, d_warnings);
		}
		
		if (d_version < 84) {
			fixPre84Evac(ser, d_warnings);
		}
		
		if (d_version < 85) {
			fds_6_3_update(ser, d_warnings);
		}
		
		if (d_version < 86) {
			manuallyConvertPre86AtmGradUnits(ser, d_warnings);
		}
		
		if (d_version < 87) {
			generatePre87Elements(ser, d_warnings);
		}
		
		if (d_version < 88) {
			reorganizePre88UV(ser);
		}
		
		if (d_version < 89) {
			fixPre89ImportedSurfs(ser);
			fixPre89BadObstSurfs(ser);
		}
		
		if (d_version < 91) {
			warnPre91SingleSprkDryPipe(ser, d_warnings);
		}
		
		if (d_version < 96) {
			warnPre92HvacCtrls(ser, d_warnings);
		}
		
		if (d_version < 94) {
			warnPre94OutflowSurfs(ser, d_warnings);
		}
		
		if (d_version < 95) {
			fixPre95MultipleReacs(ser, d_warnings);
		}
		
		if (d_version < 99) {
			bakePre99Transforms(ser, d_warnings);
		}
		
		if (d_version < 102) {
			udpateDefaultDTs3d(ser, d_warnings);
		}
		
		if (d_version < 103) {
			fixDanglingGridRefs(ser, d_warnings);
		}
		
		if (d_version < 105) {
			purgeMutantDevices(ser, d_warnings);
		}
		
		if (d_version < 106) {
			fixPre106CyclicControls(ser, d_warnings);
		}
		
		if (d_version < 107) {
			fixPre107SurfDepDevcs(ser, d_warnings);
		}
		
		if (d_version < 111) {
			fixPre111HvacRefs(ser, d_warnings);
		}
		
		if (d_version < 112) {
			fixPre112HvacDevices(ser, d_warnings);
		}
		
		if (d_version < 114) {
			fixPre114SprayAndSprinklerLinkModels(ser, d_warnings);
		}
		
		if (d_version >= 113 && d_version < 116) {
			warnPre116WindRecords(ser, d_warnings);
		}
		
		if (d_version < 117) {
			fixPre117PredefLumped(ser, d_warnings);
		}
		
		if (d_version < 119) {
			updatePre119BackgroundSpecies(ser, d_warnings);
		}
		
		if (d_version < 120) {
			updatePre120PredefSoot(ser, d_warnings);
		}
		
		if (d_version < 121) {
			updatePre121ProductsSpec(ser, d_warnings);
		}
		
		if (d_version < 122) {
			removePre122deprecatedQuants(ser, d_warnings);
		}
		
		if (d_version < 125) {
			warnPre125deprecatedField(ser, d_warnings);
		}
		
		if (d_version < 126) {
			updatePre126Surfs(ser, d_warnings);
		}
		
		if (d_version < 128) {
			fixPre128Leaks(ser, d_warnings);
		}
		
		if (d_version < 131) {
			fixPre131AspiratorUnits(ser, d_warnings);
		}
		
		if (d_version < 133) {
			fixPre133ThermalBCs(ser, d_warnings);
		}
		
		if (d_version < 134) {
			fixPre134SurfaceProps(ser, d_warnings);
		}
		
		if (d_version < 135) {
			fixPre135ScenarioData(ser, d_warnings);
		}
		
		if (d_version < 138) {
			fixPre138ViscousWallUnitsQuantity(ser, d_warnings);
		}
		
		if (d_version < 139) {
			fixPre139CpuPerTimeStepQuantity(ser, d_warnings);
		}
		
		if (d_version < 140) {
			warnPre140PeriodicWindVent(ser, d_warnings);
		}
		
		if (d_version < 142) {
			prunePre142ControlValueDevices(ser, d_warnings);
		}
		
		if (d_version < 144) {
			removePre144HRRPUAQuantFromDevice(ser, d_warnings);
		}
		
		if (d_version < 149) {
			fixPre149DefaultSurfs(ser, d_warnings);
		}
		
		if (d_version < 150) {
			fixPre150FlowMeasurers(ser, d_warnings);
		}
		
		if (d_version < 151) {
			fixPre151SurfaceReferences(ser, d_warnings);
		}
		
		if (d_version < 152) {
			fixPre152SliceNames(ser, d_warnings);
		}
		
		if (d_version < 153) {
			prunePre153LatchControls(ser, d_warnings);
		}
		
		if (d_version < 154) {
			updatePre154HvacLeakDefaultLossValue(ser, d_warnings);
		}
		
		if (d_version < 156 && d_version != 154 && d_version != 155) {
			updateVolumeSliceNamesPre156(ser, d_warnings);
		}
		
		if (d_version < 159) {
			updatePre159SimpleChemistry(ser, d_warnings);
		}
		
		if (d_version < 160) {
			warnPre160SootHFraction(ser, d_warnings);
		}
		
		if (d_version < 162) {
			fixPre162SolidParticles(ser, d_warnings);
		}
		
		if (d_version < 163) {
			removePre163HvacQuant(ser, d_warnings);
		}
		
		if (d_version < 164) {
			updatePre164FEDDevices(ser, d_warnings);
		}
		
		fixBadSpecInj(ser);
		fixBadDeviceRefs(ser);
		removeBadQuantityRefs(ser, d_warnings);
		
		if (d_version < 147) {
			regeneratePre147ResultsIds(d_file, ser, d_warnings);
		}
	}
	
	
	
	private void removePre52deprecatedQuants(Serialized ser) {
		removePre52deprecatedQuants(ser, d_warnings);
	}
	public static void removePre52deprecatedQuants(Serialized ser, WarningReport<Warning> warns) {
		PyroMod tempMod = new PyroMod(ser, false, false);
		Set<IQuantity> massLoss = new LinkedHashSet<>();
		massLoss.add(Quantity.MASS_LOSS.create());
		List<IPyroObject> toRemove = new ArrayList<>();
		for (IMeasurer devc : ser.devices.flatten(IMeasurer.class)) {
			for (int m = 0; m < devc.getNumMeasurements(); m++) {
				if (massLoss.contains(devc.getQuantity(m))) {
					toRemove.add(devc);
					break;
				}
			}
		}
		for (IMeasurementStat stat : ser.msrStats.flatten()) {
			if (massLoss.contains(stat.getQuantity())) {
				toRemove.add(stat);
			}
		}
		
		boolean quantityReferenced = !toRemove.isEmpty();
		Set<IQuantity> bndfQuants = new LinkedHashSet<>(ser.boundaryOutput.getQuantities());
		if (bndfQuants.removeAll(massLoss)) {
			quantityReferenced = true;
			ser.boundaryOutput.setQuantities(bndfQuants);
		}
		if (quantityReferenced) {
			warns.addWarning(new Warning(Intl.intl("Quantity MASS_LOSS is no longer supported."), Intl.intl("All references to MASS_LOSS have been removed.")));
		}
		
		removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
		ser.setDomain(null);
	}
	
	private void fixPre52ThermocoupleQuants(Serialized ser) {
		fixPre52ThermocoupleQuants(ser, d_warnings);
	}
	public static void fixPre52ThermocoupleQuants(Serialized ser, WarningReport<Warning> warns) {
		PyroMod tempMod = new PyroMod(ser, false, false);
		Set<IQuantity> thermocouple = new LinkedHashSet<>();
		thermocouple.add(Quantity.THERMOCOUPLE.create());
		List<IPyroObject> toRemove = new ArrayList<>();
		for (Slice slice : ser.slices.flatten()) {
			if (thermocouple.contains(slice.getQuantity())) {
				toRemove.add(slice);
			}
		}
		for (Isosurface isof : ser.isosurfaces.flatten()) {
			if (thermocouple.contains(isof.getQuantity())) {
				toRemove.add(isof);
			}
		}
		
		boolean quantityReferenced = !toRemove.isEmpty();
		Set<IQuantity> pl3dQuants = new LinkedHashSet<>(ser.plot3d.getQuantities());
		if (pl3dQuants.removeAll(thermocouple)) {
			quantityReferenced = true;
			ser.plot3d.setQuantities(pl3dQuants);
		}
		if (quantityReferenced) {
			warns.addWarning(new Warning(Intl.intl("Quantity THERMOCOUPLE is only supported as a device."), Intl.intl("All invalid references to THERMOCOUPLE have been removed.")));
		}
		
		removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
		ser.setDomain(null);
	}
	
	private void removePre54HRRPUA(Serialized ser) {
		removePre54HRRPUA(ser, d_warnings);
	}
	public static void removePre54HRRPUA(Serialized ser, WarningReport<Warning> warns) {
		PyroMod tempMod = new PyroMod(ser, false, false);
		Set<IQuantity> hrrpua = new LinkedHashSet<>();
		hrrpua.add(Quantity.HRRPUA.create());
		List<IPyroObject> toRemove = new ArrayList<>();
		for (Slice slice : ser.slices.flatten()) {
			if (hrrpua.contains(slice.getQuantity())) {
				toRemove.add(slice);
			}
		}
		for (Isosurface isof : ser.isosurfaces.flatten()) {
			if (hrrpua.contains(isof.getQuantity())) {
				toRemove.add(isof);
			}
		}
		
		boolean quantityReferenced = !toRemove.isEmpty();
		Set<IQuantity> bndfQuants = new LinkedHashSet<>(ser.boundaryOutput.getQuantities());
		if (bndfQuants.removeAll(hrrpua)) {
			quantityReferenced = true;
			ser.boundaryOutput.setQuantities(bndfQuants);
		}
		Set<IQuantity> pl3dQuants = new LinkedHashSet<>(ser.plot3d.getQuantities());
		if (pl3dQuants.removeAll(hrrpua)) {
			quantityReferenced = true;
			ser.plot3d.setQuantities(pl3dQuants);
		}
		if (quantityReferenced) {
			warns.addWarning(new Warning(Intl.intl("Quantity HRRPUA is only supported as a device."), Intl.intl("All invalid references to HRRPUA have been removed.")));
		}
		
		removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
		
		ser.setDomain(null);
	}
	
	private void fixPre54OperatingPressure(Serialized ser) {
		
		for (SprayModel spMdl : ser.sprayModels.flatten()) {
			SprayModel.FlowRate flowRate = spMdl.getFlowRate();
			
			if (flowRate instanceof SprayModel.PressurizedFlowRate) {
				SprayModel.PressurizedFlowRate pflowRateOld = (SprayModel.PressurizedFlowRate) flowRate;
				
				spMdl.setFlowRate(new SprayModel.PressurizedFlowRate(SIUS.newud(pflowRateOld.d_opPressure.getValueNoUnit(), 12), pflowRateOld.d_kFactor, pflowRateOld.d_ramp));
				
				d_warnings.addWarning(new Warning(String.format(Intl.intl("Spray Model %s used an Operating Pressure of the wrong unit."), spMdl.getName()), String.format(Intl.intl("Please verify values for %s are correct."), spMdl.getName())));
				
			} else if (flowRate instanceof SprayModel.VaryingFlowRate) {
				SprayModel.VaryingFlowRate vflowRateOld = (SprayModel.VaryingFlowRate) flowRate;
				
				Ramp oldRamp = vflowRateOld.d_pressureRamp;
				
				List<Ramp.Entry> oldRecs = oldRamp.getRecords();
				List<Ramp.Entry> newRecs = new ArrayList<>();
				boolean convertedUnit = false;
				
				for (Ramp.Entry entry : oldRecs) {
					
					UnitDouble f = entry.f;
					if (entry.f.getUnit().equals(SI.PASCAL)) {
						f = new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE);
						convertedUnit = true;
					} else if (entry.f.getUnit().equals(NonSI.BAR)) {
						double fval = entry.f.getValue(SI.PASCAL);
						f = new UnitDouble(fval, NonSI.ATMOSPHERE);
						convertedUnit = true;
					}
					newRecs.add(new Ramp.Entry(entry.t, f));
				}
				if (convertedUnit) {
					d_warnings.addWarning(new Warning(String.format(Intl.intl("Spray Model, %s, contained incorrectly stored units for Pipe Pressure Ramp."), spMdl.getName()), String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), spMdl.getName())));
				}
				Ramp newRamp = new Ramp(newRecs, oldRamp.getDefaultInput(), oldRamp.getInput(), 12);
				
				
				spMdl.setFlowRate(new SprayModel.VaryingFlowRate(newRamp, vflowRateOld.d_opPressure, vflowRateOld.d_kFactor, vflowRateOld.d_rate, vflowRateOld.d_ramp));
			}
		}
		
	}
	
	private void fixPre54DefaultSurfs(Serialized ser) {
		fixPre54DefaultSurfs(ser, d_warnings);
	}
	public static void fixPre54DefaultSurfs(Serialized ser, WarningReport<Warning> warns) {
		
		SimParams.Misc miscData = ser.simParams.getMisc();
		Surface defSurf = miscData.getSurfDefault();
		if (defSurf.isPredefined() && !defSurf.equals(ser.surfmgr.get("INERT"))) { // predefined surfaces other than INERT are not valid defaults
			miscData.setSurfDefault(ser.surfmgr.get("INERT"));
			warns.addWarning(new Warning(Intl.intl("The following surfaces cannot be set as default: OPEN, MIRROR, HVAC."), Intl.intl("Default Surface set as INERT")));
		}
		
	}
	
	private void migratePre56TempRegToAdvanced(Serialized ser) {
		String addRecs = migrateBurnerTempRegToAdvanced(ser.surfmgr.flatten(), d_warnings);
		ser.unprocessedRecords += addRecs;
	}

}
