/*
 * Reads a saved model and brings it up to the current format. The constructor reads a seven-byte
 * format code whose last four characters are the version. From format 30 on, it also reads an int
 * and a revision string. It then installs the class filter and builds the legacy class table and
 * unit replacement table, both keyed by format version. readModel deserializes one Serialized
 * object, fills in fields that older formats lack, runs the version-gated migrations in updateData
 * and then repairs surface references. All migrations add to the shared d_warnings report, which
 * callers read through getWarnings. Many migrations build a temporary PyroMod over the model to
 * query dependencies and detach it afterwards with ser.setDomain(null).
 */
package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v7.renderers.FDSNameMap;
import eltabex.io.fds.v7.renderers.PinConnectionRenderer;
import eltabex.io.fds.v7.renderers.RampRenderer;
import eltabex.util.Util;
import thunderheadeng.util.Filters;
import java.util.Arrays;
import java.util.Comparator;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.SliceList;
import eltabex.domain.particle.Particle;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.renderers.SurfaceRenderer;
import thunderheadeng.util.NameGenerator;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.IInPin;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.v7.renderers.CorrRenderer;
import eltabex.io.fds.v7.renderers.DoorRenderer;
import eltabex.io.fds.v7.renderers.EntrRenderer;
import eltabex.io.fds.v7.renderers.EvacRenderer;
import eltabex.io.fds.v7.renderers.EvhoRenderer;
import eltabex.io.fds.v7.renderers.EvssRenderer;
import eltabex.io.fds.v7.renderers.ExitRenderer;
import eltabex.io.fds.v7.renderers.PersRenderer;
import eltabex.io.fds.v7.renderers.SingletonRecords;
import java.util.function.Predicate;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.reaction.Reaction;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.hvac.AHvacGeomComponent;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.geom.Geometry;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Predicates;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.zones.Leak;
import eltabex.legacy.v142.domain.controls.MathOps.MultiplyOp;
import java.io.ObjectStreamClass;
import java.util.Objects;
import eltabex.domain.APyroObject;
import eltabex.domain.controls.LogicOps.ADblCompareOp;
import eltabex.domain.controls.LogicOps.AIntCompareOp;
import eltabex.domain.controls.LogicOps.ALogicOp;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.DblGreaterThanOp;
import eltabex.domain.controls.LogicOps.DblLessThanOp;
import eltabex.domain.controls.LogicOps.IntEqualOp;
import eltabex.domain.controls.LogicOps.IntGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntLessThanOp;
import eltabex.domain.controls.LogicOps.IntNotEqualOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.legacy.v126.domain.output.AMsrStat;
import eltabex.legacy.v126.domain.output.GasMsrStat;
import eltabex.legacy.v126.domain.output.SolidMsrStat;
import eltabex.legacy.v141.domain.controls.SumOp;
import eltabex.legacy.v154.mv.ModelView;
import eltabex.legacy.v160.domain.boundcond.surf.HeatTransfer3DSurfDesc;
import eltabex.legacy.v76.domain.geom.FireSpread;
import eltabex.legacy.v86.geom.TexCoordGenerator;
import eltabex.legacy.v96.domain.NamesDB;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.UnitSystem;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ResultsIdGen;

public class EltaBexObjectInputStream extends ObjectInputStream {

	
	/**
	 * Version written into FORMAT_CODE and the bound used by isNewer. Migrations in updateData are
	 * gated as d_version < N, so a file saved at this version skips all of them except the repairs
	 * that run unconditionally.
	 */
	public static final int CURR_VERSION = 165;
	public static final int TECI_VERSION = 19;
	
	/**
	 * Seven bytes built in the static block below. The constructor reads exactly
	 * FORMAT_CODE.length bytes from the stream, so this length fixes the size of the header for
	 * every version this reader accepts.
	 */
	public static final byte[] FORMAT_CODE;
	
	static {
		// %04d pads the version to four digits, so 165 gives "PSM0165". The constructor relies on
		// the digits starting at index 3, after the three-letter prefix.
		String code = String.format("PSM%04d", CURR_VERSION);
		// A version above 9999 would make the code longer than seven characters, and the
		// fixed-length header read would then split it. The assertion catches that when assertions
		// are enabled.
		assert code.length() <= 7;
		FORMAT_CODE = code.getBytes();
	}
	
	/**
	 * The classes a model file may name (as resolved, so after the renames of the older formats):
	 * the program's own packages, the unit, vector and number classes their objects hold, the
	 * java.lang and java.util value and collection classes, colors and shapes, and arrays of these
	 * or of primitives. A file naming any other class is refused before an object of it is made.
	 */
	public static final ObjectInputFilter MODEL_CLASSES = ObjectInputFilter.Config.createFilter(
		"eltabex.**;thunderheadeng.**;org.jscience.**;javax.vecmath.*;java.math.*;java.lang.*;java.util.*;"
		+ "java.awt.Color;java.awt.geom.*;!*");
	
	/**
	 * Format version parsed from the header. Every gate in initSerFields, updateData and
	 * resolveObject compares against it. resolveClass and the constructor also use it to choose
	 * which legacy class names and unit replacements apply.
	 */
	private final int d_version;
	/**
	 * Handed to TeciIO. It is set to 1 for files older than format 30, which store no such number.
	 */
	private final int d_teciVersion;
	/**
	 * Revision text stored in the header, or an empty string for files older than format 30.
	 */
	private String d_revision;
	
	/**
	 * Built last in the constructor, after the unit replacement table exists. resolveClass and
	 * resolveObject fall back to it for anything the legacy rules here do not handle.
	 */
	private final TeciIO d_teciio;
	
	/**
	 * Shared by every migration that takes no report argument, and passed to the static ones by
	 * updateData. SORT_NONE is requested, so warnings are not reordered by the report.
	 */
	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), WarningReport.SORT_NONE);
	
	/**
	 * Maps the first format version that no longer used an old class name to a table of old
	 * serialized names and their replacement classes. The TreeMap keeps keys sorted, so
	 * resolveClass can scan the versions above the file's own in ascending order.
	 */
	private final NavigableMap<Integer, Map<String, Class>> d_classLookup;
	/**
	 * Pairs of old and new units, keyed the same way as d_classLookup. Only the lists with keys
	 * strictly above the file version are passed to TeciIO.
	 */
	private final NavigableMap<Integer, List<Pair<Unit, Unit>>> d_unitReplacements;
	/**
	 * When true, getResetResultsId reports that results IDs should be reset even for files at
	 * format 147 or later.
	 */
	private final boolean d_resetResultsIds;
	/**
	 * Source file of the stream, if known. Its name and length seed results ID regeneration for
	 * pre-147 files. When it is empty, the seed is 0.
	 */
	private final Optional<File> d_file;
	private Set<Unit> d_obscurationUnits;
	
	/**
	 * For streams with no known file. A pre-147 model read through it regenerates results IDs from
	 * a fixed seed of 0 rather than one derived from the file.
	 */
	public EltaBexObjectInputStream(InputStream in, boolean resetResultsIds) throws IOException {
		this(in, resetResultsIds, Optional.empty());
	}
	
	public EltaBexObjectInputStream(InputStream in, boolean resetResultsIds, Optional<File> srcFile) throws IOException {
		// super(in) reads the standard Java serialization stream header. The format code, teci
		// version and revision therefore follow it as data written through an ObjectOutputStream,
		// not as raw leading bytes of the file.
		super(in);
		// Installed before anything is read, so the revision string and the model graph are both
		// checked against MODEL_CLASSES as they are deserialized.
		setObjectInputFilter(MODEL_CLASSES);
		
		d_resetResultsIds = resetResultsIds;
		d_file = srcFile;
		
		// Reads FORMAT_CODE.length bytes, which is seven for the current version. The three-letter
		// prefix is not compared against anything; only the characters after it are used.
		byte[] formatCode = new byte[FORMAT_CODE.length];
        this.read(formatCode);
        String versionString = new String(formatCode);
        
        // substring(3) drops the prefix, so "PSM0165" gives "0165", which parses to 165. Any
        // non-digit in those four places makes parseInt throw NumberFormatException out of the
        // constructor.
        d_version = Integer.parseInt(versionString.substring(3));
        
		if (d_version < 30) {
			// versions before 30 store no teci version or revision
			d_teciVersion = 1;
			d_revision = "";
		} else {
			// From format 30 on, the teci version is an int written right after the format code,
			// and the revision is the next serialized object.
			d_teciVersion = this.readInt();
			try {
				d_revision = (String)this.readObject();
			} catch (ClassNotFoundException e) {
				// A String needs no class resolution, so this branch is not expected. When
				// assertions are off, the revision falls back to an empty string and reading
				// continues.
				assert false;
				d_revision = "";
			}
		}
		
		// resolveObject is only invoked once this is enabled. Without this call, the pre-90
		// sprinkler pin and time measurer replacements would not happen, and objects would not
		// reach TeciIO.resolveObject.
		this.enableResolveObject(true);
		
		// The tables are filled after the header is read but before readModel calls readObject,
		// because resolveClass reads d_classLookup and the TeciIO built below needs the unit
		// replacements.
		d_unitReplacements = new TreeMap<>();
		initUnitReplacements();
		
		d_classLookup = new TreeMap<>();
		initLegClasses();
		
		// tailMap(d_version, false) keeps only keys strictly greater than the file version. A
		// version-140 file therefore gets the two extinguishing coefficient replacements
		// registered at 141, while a file at 141 or later gets none.
		d_teciio = new TeciIO(d_teciVersion, d_unitReplacements.tailMap(d_version, false).values());
		
	}
	
	/**
	 * Lets serialized classes ask for the format version while they read themselves. A plain
	 * ObjectInputStream reports Integer.MAX_VALUE, so any "older than N" test on it comes out
	 * false.
	 */
	public static int getVersion(ObjectInputStream is) {
		return is instanceof EltaBexObjectInputStream ? ((EltaBexObjectInputStream) is).getVersion() : Integer.MAX_VALUE;
	}
	
	public boolean getResetResultsIds() {
		return d_resetResultsIds;
	}
	
	/**
	 * True for pre-147 files, for streams of any other type, and when the reader was built with
	 * resetResultsIds set. For a plain stream, getVersion returns Integer.MAX_VALUE, so the first
	 * test fails and the instanceof test returns true.
	 */
	public static boolean getResetResultsId(ObjectInputStream is) {
		return getVersion(is) < 147 || !(is instanceof EltaBexObjectInputStream) || ((EltaBexObjectInputStream) is).getResetResultsIds(); 
	}
	
	/**
	 * Files below format 49 are reported as unopenable. A version-48 file returns false, and a
	 * version-49 file returns true.
	 */
	public boolean canOpenVersion() {
		return d_version >= 49;
	}
	
	/**
	 * Compares with CURR_VERSION: a file at 166 returns true, and a file at 165 or below returns
	 * false. The migrations here only know about formats up to CURR_VERSION.
	 */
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
	
	/**
	 * The order of the steps matters. initSerFields creates fields that older formats lack before
	 * the migrations read or write them. updateData then migrates the model. fixSurfRefs runs
	 * last, so it sees surfaces the migrations added or replaced.
	 */
	public Serialized readModel() throws IOException, ClassNotFoundException {
		System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n", d_version, d_teciVersion);
		
		// By the time this returns, resolveClass has already mapped legacy class names and
		// resolveObject has swapped pre-90 sprinkler pins and time measurers. The migrations below
		// therefore work on current classes.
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
	
	/**
	 * Each gate lists the fields that were first stored at that format. initNewFields(true, ...)
	 * is given their names so an older file gets them set up. A version-100 file passes the first
	 * two gates and gets slice3dNames and every field after it.
	 */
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
		// Format 164 and earlier have neither modelCheckNames nor modelCheckManager. They are
		// initialized by two separate calls, both under the same gate.
		if (d_version < 165) {
			ser.initNewFields(true, "modelCheckNames");
			ser.initNewFields(true, "modelCheckManager");
		}
	}
	
	/**
	 * Gates run in source order, not version order. The pre-143 multiply reinterpretation runs
	 * first, and the pre-67 periodic surface addition runs before the pre-52 quantity fixes. A
	 * version-60 file runs the <62, <63 and later gates, but not <52, <59 or <60. A few gates are
	 * ranges or exclusions rather than plain upper bounds.
	 */
	private void updateData(Serialized ser) {
		
		// Runs before any other migration, so later passes that build a temporary PyroMod see
		// controls with the replacement multiply operations already wired in.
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
		
		// An equality gate: only files saved at exactly format 76 run this, and older files skip
		// it.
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
		
		// A range gate that runs for formats 113, 114 and 115 and for no others.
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
		
		// Runs for formats below 156 except 154 and 155. Those two formats are excluded even
		// though the other bound holds.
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
		
		// These three repairs run for every file, whatever its version. They come after the gated
		// migrations so they check the model in its migrated form.
		fixBadSpecInj(ser);
		fixBadDeviceRefs(ser);
		removeBadQuantityRefs(ser, d_warnings);
		
		// Placed after every other step because the regeneration method requires all objects to be
		// in their final form first. Objects added or replaced above receive IDs here too.
		if (d_version < 147) {
			regeneratePre147ResultsIds(d_file, ser, d_warnings);
		}
	}
	
	
	
	/**
	 * Instance wrapper that supplies this stream's d_warnings. The static overload below does the
	 * work and can be run against any model and report.
	 */
	private void removePre52deprecatedQuants(Serialized ser) {
		removePre52deprecatedQuants(ser, d_warnings);
	}
	/**
	 * Removes measuring devices with any MASS_LOSS measurement and statistics that report
	 * MASS_LOSS. It also strips the quantity from boundary output. A single warning covers all of
	 * these, and removeObjs then removes the collected objects together with their qualifying
	 * dependents.
	 */
	public static void removePre52deprecatedQuants(Serialized ser, WarningReport<Warning> warns) {
		// The temporary PyroMod supplies the dependency snapshot that removeObjs needs.
		// setDomain(null) at the end detaches the model from it, so no migration-time domain stays
		// attached.
		PyroMod tempMod = new PyroMod(ser, false, false);
		Set<IQuantity> massLoss = new LinkedHashSet<>();
		// Membership is tested with contains against a newly created MASS_LOSS quantity. Matches
		// therefore depend on IQuantity equality, not on object identity.
		massLoss.add(Quantity.MASS_LOSS.create());
		List<IPyroObject> toRemove = new ArrayList<>();
		for (IMeasurer devc : ser.devices.flatten(IMeasurer.class)) {
			for (int m = 0; m < devc.getNumMeasurements(); m++) {
				if (massLoss.contains(devc.getQuantity(m))) {
					toRemove.add(devc);
					// One matching measurement is enough. The break keeps a device with several
					// MASS_LOSS measurements from being added to toRemove more than once.
					break;
				}
			}
		}
		for (IMeasurementStat stat : ser.msrStats.flatten()) {
			if (massLoss.contains(stat.getQuantity())) {
				toRemove.add(stat);
			}
		}
		
		// removeAll returns true only if the set changed. The boundary output is therefore
		// rewritten only when MASS_LOSS was actually present, and only then does that alone
		// trigger the warning.
		boolean quantityReferenced = !toRemove.isEmpty();
		Set<IQuantity> bndfQuants = new LinkedHashSet<>(ser.boundaryOutput.getQuantities());
		if (bndfQuants.removeAll(massLoss)) {
			quantityReferenced = true;
			ser.boundaryOutput.setQuantities(bndfQuants);
		}
		if (quantityReferenced) {
			warns.addWarning(new Warning(Intl.intl("Quantity MASS_LOSS is no longer supported."), Intl.intl("All references to MASS_LOSS have been removed.")));
		}
		
		// removeObjs runs after the summary warning. It adds its own per-object warning for each
		// object it takes out of a group, including dependents swept up by strong links.
		removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
		ser.setDomain(null);
	}
	
	private void fixPre52ThermocoupleQuants(Serialized ser) {
		fixPre52ThermocoupleQuants(ser, d_warnings);
	}
	/**
	 * Follows the same pattern as the MASS_LOSS removal, but for THERMOCOUPLE on slices,
	 * isosurfaces and Plot3D quantities. Devices are not searched, so thermocouple devices stay in
	 * the model.
	 */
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
	/**
	 * Removes HRRPUA from slices, isosurfaces, boundary output and Plot3D. Devices and statistics
	 * are left for the pre-144 pass, which runs later for any file old enough to run this one.
	 */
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
	
	/**
	 * Rebuilds the flow rate of each spray model rather than editing it. Pressurized rates are
	 * reinterpreted outright, while varying rates have their pressure ramp entries converted one
	 * by one.
	 */
	private void fixPre54OperatingPressure(Serialized ser) {
		
		for (SprayModel spMdl : ser.sprayModels.flatten()) {
			SprayModel.FlowRate flowRate = spMdl.getFlowRate();
			
			if (flowRate instanceof SprayModel.PressurizedFlowRate) {
				SprayModel.PressurizedFlowRate pflowRateOld = (SprayModel.PressurizedFlowRate) flowRate;
				
				// The stored number is kept and given the PIPE_PRESSURE unit without conversion. A
				// value saved as 2.0 in any unit becomes 2.0 in the pipe pressure unit, so the
				// warning asks the user to check it. The k-factor and ramp carry over.
				spMdl.setFlowRate(new SprayModel.PressurizedFlowRate(SIUS.newud(pflowRateOld.d_opPressure.getValueNoUnit(), UnitSystem.PIPE_PRESSURE), pflowRateOld.d_kFactor, pflowRateOld.d_ramp));
				
				d_warnings.addWarning(new Warning(String.format(Intl.intl("Spray Model %s used an Operating Pressure of the wrong unit."), spMdl.getName()), String.format(Intl.intl("Please verify values for %s are correct."), spMdl.getName())));
				
			} else if (flowRate instanceof SprayModel.VaryingFlowRate) {
				SprayModel.VaryingFlowRate vflowRateOld = (SprayModel.VaryingFlowRate) flowRate;
				
				Ramp oldRamp = vflowRateOld.d_pressureRamp;
				
				List<Ramp.Entry> oldRecs = oldRamp.getRecords();
				List<Ramp.Entry> newRecs = new ArrayList<>();
				boolean convertedUnit = false;
				
				for (Ramp.Entry entry : oldRecs) {
					
					UnitDouble f = entry.f;
					// A Pascal entry keeps its number but is relabeled atmospheres, so 3.0 Pa
					// becomes 3.0 atm. A bar entry is truly converted, so 1.0 bar becomes about
					// 0.987 atm. Entries in any other unit pass through unchanged.
					if (entry.f.getUnit().equals(SI.PASCAL)) {
						f = new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE);
						convertedUnit = true;
					} else if (entry.f.getUnit().equals(NonSI.BAR)) {
						double fval = entry.f.getValue(NonSI.ATMOSPHERE);
						f = new UnitDouble(fval, NonSI.ATMOSPHERE);
						convertedUnit = true;
					}
					newRecs.add(new Ramp.Entry(entry.t, f));
				}
				// A single warning per spray model, given only when at least one ramp entry was in
				// Pascal or bar.
				if (convertedUnit) {
					d_warnings.addWarning(new Warning(String.format(Intl.intl("Spray Model, %s, contained incorrectly stored units for Pipe Pressure Ramp."), spMdl.getName()), String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), spMdl.getName())));
				}
				// The rebuilt ramp keeps the old ramp's default input and input, and is tagged
				// with the PIPE_PRESSURE unit type. The other fields of the varying rate are
				// reused as they were.
				Ramp newRamp = new Ramp(newRecs, oldRamp.getDefaultInput(), oldRamp.getInput(), UnitSystem.PIPE_PRESSURE);
				
				
				spMdl.setFlowRate(new SprayModel.VaryingFlowRate(newRamp, vflowRateOld.d_opPressure, vflowRateOld.d_kFactor, vflowRateOld.d_rate, vflowRateOld.d_ramp));
			}
		}
		
	}
	
	private void fixPre54DefaultSurfs(Serialized ser) {
		fixPre54DefaultSurfs(ser, d_warnings);
	}
	/**
	 * INERT is looked up by name in the surface manager. A user-defined default surface is kept
	 * even if it is not INERT.
	 */
	public static void fixPre54DefaultSurfs(Serialized ser, WarningReport<Warning> warns) {
		
		SimParams.Misc miscData = ser.simParams.getMisc();
		Surface defSurf = miscData.getSurfDefault();
		if (defSurf.isPredefined() && !defSurf.equals(ser.surfmgr.get("INERT"))) { // predefined surfaces other than INERT are not valid defaults
			miscData.setSurfDefault(ser.surfmgr.get("INERT"));
			warns.addWarning(new Warning(Intl.intl("The following surfaces cannot be set as default: OPEN, MIRROR, HVAC."), Intl.intl("Default Surface set as INERT")));
		}
		
	}
	
	/**
	 * Burner temperature regulation moves into custom properties on each surface. Any ramps it
	 * used come back as rendered text, which is appended to the model's unprocessed records so the
	 * ramps are not lost.
	 */
	private void migratePre56TempRegToAdvanced(Serialized ser) {
		String addRecs = migrateBurnerTempRegToAdvanced(ser.surfmgr.flatten(), d_warnings);
		ser.unprocessedRecords += addRecs;
	}


	/**Compares every predefined species with ExSpecList's predefined definition. Fields that
	 * differ are moved into the species' custom FDS properties (Advanced Parameters) and reset
	 * to the predefined value. Ramps that were set on these fields are rendered into the
	 * unprocessed records.
	 *
	 * For example, if the Enthalpy of Formation of O2 was changed to 100, the species O2 gets
	 * the custom property ENTHALPY_OF_FORMATION = 100.0
	 */
	private void fixPre57Species(final Serialized ser)
	{
		// Ramps taken off predefined species, keyed by their generated ramp ID. They are rendered
		// together into unprocessed records after the loop, and the IDs written into custom
		// properties refer to them.
		Map<String, Ramp> ramps = new HashMap<>();
		// A single name map serves every createID call and the ramp renderer below. This keeps
		// ramp IDs unique across species and lets the rendered ramps match the names written into
		// RAMP_D, RAMP_MU and the other ramp properties.
		FDSNameMap nameMap = new FDSNameMap();
		for(ExSpec spec : ser.exSpecs.flatten())
		{
			// Only species whose names match a predefined species are considered. Those equal to
			// the library definition skip the inner block but still have their type reset below.
			if(ExSpecList.isPredefinedSpecies(spec.getName()))
			{
				if(!ExSpecList.equalsPredefinedSpecies(spec))
				{
					d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports modifying predefined species."), String.format(Intl.intl("Non-default fields for Species %s moved to Advanced Parameters."),spec.getName())));
					Map<String, String> newCustomProps = new HashMap<>();
					ExSpec oneTrue = ExSpecList.getPredefinedSpecies(spec.getName());

					// Values are written as text in fixed units. Molecular weight is stored in
					// g/mol, so a 30 g/mol override becomes MW = "30.0", and the species takes the
					// library value back.
					if(!spec.getMolecularWeight().equals(oneTrue.getMolecularWeight()))
					{
						newCustomProps.put("MW", Double.toString(spec.getMolecularWeight().getValue(SI.GRAM.divide(SI.MOLE))));
						spec.setMolecularWeight(oneTrue.getMolecularWeight());
					}
					if(!(spec.getChemFormula().equals(oneTrue.getChemFormula())))
					{
						// Text values such as the formula are wrapped in single quotes as they are
						// stored in the property map. Numeric values are stored without quotes.
						newCustomProps.put("FORMULA", "'" + spec.getChemFormula() + "'");
						spec.setChemFormula(oneTrue.getChemFormula());
					}

					ExSpec.PrimitiveParams specParams = spec.getPrimParams();
					ExSpec.PrimitiveParams trueParams = oneTrue.getPrimParams();

					// A ramp diffusivity is moved to the ramp map and referenced as RAMP_D by its
					// generated ID. A constant is written in square metres per second. Either way,
					// the field is then reset to its default Variant.
					if(!specParams.getDiffusivity().isDefault())
					{
						if(specParams.getDiffusivity().isRamp())
						{
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_D");
							ramps.put(rampName, (Ramp) specParams.getDiffusivity().val);
							newCustomProps.put("RAMP_D", "'" + rampName + "'");
						}
						else
							newCustomProps.put("DIFFUSIVITY", Double.toString(((UnitDouble)specParams.getDiffusivity().val).getValue(SI.METER.pow(2).divide(SI.SECOND))));
						specParams.setDiffusivity(Variant.<UnitDouble>def());
					}

					if(!specParams.getViscosity().isDefault())
					{
						if(specParams.getViscosity().isRamp())
						{
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_MU");
							ramps.put(rampName, (Ramp) specParams.getViscosity().val);
							newCustomProps.put("RAMP_MU", "'" + rampName + "'");
						}
						else
							newCustomProps.put("VISCOSITY", Double.toString(((UnitDouble)specParams.getViscosity().val).getValue(SI.KILOGRAM.divide(SI.METER.multiply(SI.SECOND)))));
						specParams.setViscosity(Variant.<UnitDouble>def());
					}

					// Sigma and epsilon are reset with their set flag false, so only their
					// presence, not a comparison with the library value, decides whether they are
					// moved.
					if(specParams.isSigmaLJSet())
					{
						newCustomProps.put("SIGMALJ", Double.toString(specParams.getSigmaLJ()));
						specParams.setSigmaLJ(0.0, false);
					}
					if(specParams.isEpsilonKLJSet())
					{
						newCustomProps.put("EPSILONKLJ", Double.toString(specParams.getEpsilonKLJ()));
						specParams.setEpsilonKLJ(0.0, false);
					}
					if(!(specParams.getRadCalSurrogate().equals(trueParams.getRadCalSurrogate())))
					{
						newCustomProps.put("RADCAL_ID", "'" + specParams.getRadCalSurrogate() + "'");
						specParams.setRadCalSurrogate(trueParams.getRadCalSurrogate());
					}
					// An aerosol species gets AEROSOL = .TRUE. and, for each of solid density,
					// solid conductivity and mean diameter that differs from the library value,
					// that value in SI units before it is reset.
					if(specParams.isAerosol())
					{
						newCustomProps.put("AEROSOL", ".TRUE.");
						//Move changed aerosol values to custom props and reset them to the predefined values
						if(!(specParams.getDensitySolid().equals(trueParams.getDensitySolid())))
						{
							newCustomProps.put("DENSITY_SOLID", Double.toString(specParams.getDensitySolid().getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
							specParams.setDensitySolid(trueParams.getDensitySolid());
						}
						if(!(specParams.getConductivitySolid().equals(trueParams.getConductivitySolid())))
						{
							newCustomProps.put("CONDUCTIVITY_SOLID",Double.toString(specParams.getConductivitySolid().getValue(SI.WATT.divide(SI.KELVIN.multiply(SI.METER)))));
							specParams.setConductivitySolid(trueParams.getConductivitySolid());
						}
						if(!(specParams.getMeanDiameter().equals(trueParams.getMeanDiameter())))
						{
							newCustomProps.put("MEAN_DIAMETER", Double.toString(specParams.getMeanDiameter().getValue(SI.METER)));
							specParams.setMeanDiameter(trueParams.getMeanDiameter());
						}
					}
					if(!specParams.getSpecHeat().isDefault())
					{
						if(specParams.getSpecHeat().isRamp())
						{
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_CP");
							ramps.put(rampName, (Ramp) specParams.getSpecHeat().val);
							newCustomProps.put("RAMP_CP", "'" + rampName + "'");
						}
						else
							newCustomProps.put("SPECIFIC_HEAT", Double.toString(((UnitDouble)specParams.getSpecHeat().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
						specParams.setSpecHeat(Variant.<UnitDouble>def());
					}
					// Reference temperature is written in degrees Celsius and then reset to the
					// library value with its set flag false.
					if(specParams.isRefTempSet())
					{
						newCustomProps.put("REFERENCE_TEMPERATURE", Double.toString(specParams.getRefTemp().getValue(SI.CELSIUS)));
						specParams.setRefTemp(trueParams.getRefTemp(),false);
					}
					// Only a constant reference enthalpy is moved and cleared. A ramp value is
					// left in place, because the cast to UnitDouble below applies only to
					// constants.
					if(specParams.isRefEnthalpySet() && specParams.getRefEnthalpy().isConstant())
					{
						newCustomProps.put("REFERENCE_ENTHALPY", Double.toString(((UnitDouble)specParams.getRefEnthalpy().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						specParams.setRefEnthalpy(null);
					}
					if(!specParams.getSpecHeatLiquid().isDefault())
					{
						if(specParams.getSpecHeatLiquid().isRamp())
						{
							String rampName = RampRenderer.createID(nameMap, spec.getName(), "RAMP_CP_L");
							ramps.put(rampName, (Ramp) specParams.getSpecHeatLiquid().val);
							newCustomProps.put("RAMP_CP_L", "'" + rampName + "'");
						}
						else
							newCustomProps.put("SPECIFIC_HEAT_LIQUID", Double.toString(((UnitDouble)specParams.getSpecHeatLiquid().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM.multiply(SI.KELVIN)))));
						specParams.setViscosity(Variant.<UnitDouble>def());
					}
					if(specParams.isDensityLiquidSet())
					{
						newCustomProps.put("DENSITY_LIQUID", Double.toString(((UnitDouble)specParams.getDensityLiquid().val).getValue(SI.KILOGRAM.divide(SI.METER.pow(3)))));
						specParams.setDensityLiquid(null);
					}
					if(specParams.isVapTempSet())
					{
						newCustomProps.put("VAPORIZATION_TEMPERATURE", Double.toString(((UnitDouble)specParams.getVapTemp().val).getValue(SI.CELSIUS)));
						specParams.setVapTemp((UnitDouble)null);
					}
					if(specParams.isMeltingTempSet())
					{
						newCustomProps.put("MELTING_TEMPERATURE", Double.toString(((UnitDouble)specParams.getMeltTemp().val).getValue(SI.CELSIUS)));
						specParams.setMeltingTemp((UnitDouble)null);
					}
					if(specParams.isHoVaporizationSet())
					{
						newCustomProps.put("HEAT_OF_VAPORIZATION", Double.toString(((UnitDouble)specParams.getHoVaporization().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						specParams.setHoVaporization(null);
					}
					if(specParams.isEoFormationSet())
					{
						newCustomProps.put("ENTHALPY_OF_FORMATION", Double.toString(((UnitDouble)specParams.getEoFormation().val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM))));
						specParams.setEoFormation(null);
					}
					if(specParams.isHVRefTempSet())
					{
						newCustomProps.put("H_V_REFERENCE_TEMPERATURE", Double.toString(((UnitDouble)specParams.getHVRefTemp().val).getValue(SI.CELSIUS)));
						specParams.setHVRefTemp(null);
					}
					// Composition entries become indexed properties starting at 1. A two-part
					// mass-lumped species gives SPEC_ID(1), MASS_FRACTION(1), SPEC_ID(2) and
					// MASS_FRACTION(2). Volume-lumped species use VOLUME_FRACTION instead, and
					// other types get SPEC_ID entries only. AIR is taken out first for lumped
					// species.
					if(spec.getComposition().size() > 0)
					{
						fixAirReferences(ser.exSpecs.get("AIR"), spec, d_warnings);
						int i = 1;
						for(Map.Entry<ExSpec, Double> entr : spec.getComposition().entrySet())
						{
							newCustomProps.put(String.format("%s(%d)","SPEC_ID",i), "'" + entr.getKey().getName() + "'");
							if(spec.getType() == ExSpec.TYPE_LUMPED_MASS)
								newCustomProps.put(String.format("%s(%d)","MASS_FRACTION",i), entr.getValue().toString());
							else if(spec.getType() == ExSpec.TYPE_LUMPED_VOLUME)
								newCustomProps.put(String.format("%s(%d)","VOLUME_FRACTION",i), entr.getValue().toString());
							i++;
						}
						spec.setComposition(ExSpec.TYPE_PREDEFINED, new LinkedHashMap<ExSpec, Double>());//Clear the composition, it now lives in the custom props
					}
					CustomFDSProps newProps = CustomFDSProps.get(newCustomProps);
					// The moved values are merged with any custom properties the species already
					// had. The species then carries both the old and the moved settings.
					spec.setCustomFDSProps(CustomFDSProps.union(newProps, spec.getCustomFDSProps()));
				}
				//Reset the type of every predefined species; custom FDS properties are kept
				spec.setType(ExSpec.TYPE_PREDEFINED);
			}
			// Runs for every species, not only predefined ones. Lumped species that list AIR lose
			// that entry even when their other fields needed no migration.
			fixAirReferences(ser.exSpecs.get("AIR"), spec, d_warnings);//Remove AIR from lumped species compositions
			// Also runs for every species. Only primitive species with a constant enthalpy of
			// formation are changed.
			fixEnthalpyOfFormation(spec);
		}
		// Uses the application's render settings when EltaBex.getApp() returns an instance, and
		// default settings otherwise. This lets the migration run without a running application.
		if(!ramps.isEmpty())
		{
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports modifying predefined species."),  Intl.intl("Unsupported ramps moved to Additional Records.")));

			FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
			FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			RampRenderer.render(stringRenderer, ramps, pinConnRenderer);
			ser.unprocessedRecords += stringRenderer.toString();
		}
		ser.exSpecs.addDefaults();//Add any predefined species that are missing
	}

	/**Fix possible AIR references in a lumped species. AIR may no longer be used in a lumped species;
	 * if it is, the mass/volume fraction entry for AIR is removed from the composition of the
	 * lumped species and a warning is added.*/
	private void fixAirReferences(ExSpec airSpec, ExSpec lumpedSpec, WarningReport<Warning> warns)
	{
		// Only mass- and volume-lumped species can list AIR. Other types, and models without an
		// AIR species, return at once.
		if(!(lumpedSpec.getType() == ExSpec.TYPE_LUMPED_MASS || lumpedSpec.getType() == ExSpec.TYPE_LUMPED_VOLUME))
			return;
		if(airSpec == null)//no AIR species to remove
			return;
		Map<ExSpec,Double> compositionMap = lumpedSpec.getComposition();
		if(compositionMap.containsKey(airSpec))
		{
			warns.addWarning(new Warning(Intl.intl("The lumped species AIR can not be used as a component of another lumped species."), String.format(Intl.intl("AIR removed from the composition of species %s."),lumpedSpec.getName())));
			compositionMap.remove(airSpec);
		}
	}

	/**Reinterprets a constant enthalpy of formation stored in kJ/kg as kJ/mol.*/
	private void fixEnthalpyOfFormation(ExSpec spec)
	{
		// The number is kept and only the unit changes, so 100 kJ/kg becomes 100 kJ/mol.
		// Non-primitive species and ramp values are not touched.
		if(spec.getType() == ExSpec.TYPE_PRIMITIVE)
		{
			Variant v = spec.getPrimParams().getEoFormation();
			if(v.isConstant())
			{
				double val = ((UnitDouble) v.val).getValue(SI.KILO(SI.JOULE).divide(SI.KILOGRAM));
				spec.getPrimParams().setEoFormation(new UnitDouble(val, SI.KILO(SI.JOULE).divide(SI.MOLE)));
			}
		}
	}

	private void fixPre59Species(final Serialized ser)
	{
		fixPre59Species(ser, d_warnings);
	}

	private static void fixPre59Species(final Serialized ser, final WarningReport<Warning> warns)
	{
		List<ExSpec> toBeRemoved = new ArrayList<>();
		for (ExSpec spec : ser.exSpecs.flatten())
			if (ExSpecList.equalsPredefinedSpecies(spec))
			{
				toBeRemoved.add(spec);
			}
	}

	/**
	 * Every material with liquid pyrolysis gets INITIAL_VAPOR_FLUX in its custom properties,
	 * written in the SI vapor flux unit. A warning names the material. The pyrolysis object itself
	 * is left as it was.
	 */
	private void removePre60InitVaporFlux(final Serialized ser)
	{
		for(Material mat : ser.matmgr.flatten())
		{
			if(mat.getPyrolysis() instanceof LiquidPyrolysis)
			{
				Map<String, String> newAdvanced = new HashMap<>();
				newAdvanced.put("INITIAL_VAPOR_FLUX", Double.toString(((LiquidPyrolysis)mat.getPyrolysis()).d_iniVaporFlux.getValue(SIUS.unit(UnitSystem.VAPOR_FLUX))));
				CustomFDSProps newProps = CustomFDSProps.get(newAdvanced);
				mat.setCustomFDSProps(CustomFDSProps.union(newProps, mat.getCustomFDSProps()));
				d_warnings.addWarning(new Warning("The variable Initial Vapor Flux is no longer supported.", String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."),mat.getName())));
			}
		}
	}

	/**
	 * Moves HVAC geometry components out of the HVAC system tree into a new group under
	 * obstructions. It recreates each intermediate group so a component nested two levels deep
	 * keeps that nesting.
	 */
	private void reorganizePre62HVAC(Serialized ser)
	{
		Collection<IHvacGeomComp> hvacGeom = ser.hvacSystem.flatten(IHvacGeomComp.class);
		if (hvacGeom.isEmpty())
			return;
		// The collection is copied into a list before any component is moved, so the loop works
		// from a fixed set while parents change.
		hvacGeom = new ArrayList<>(hvacGeom);

		//create a copy of parents for each hvac comp that is not the hvacSystem.  This is kind of complicated
		// because there can be arbitrarily several levels of nested composites

		//create a copy parent hierarchy for the hvac stuff
		Composite root = ser.obstructions.newGroup(Intl.intl("HVAC"));
		ser.obstructions.add(root);
		// Identity map from old groups to their copies. The HVAC system maps to the new root,
		// which is where the recursion in getCopyParent stops.
		Map<Composite, Composite> parentMap = new IdentityHashMap<>();
		parentMap.put(ser.hvacSystem, root);
		// A PyroMod is built over the model before the components are moved. It is detached again
		// by the setDomain(null) call after pruning.
		new PyroMod(ser, false, false);

		for (IHvacGeomComp comp : hvacGeom)
		{
			IPyroObject oldParent = comp.getParent();
			// Components whose parent is not a group are left where they are.
			if (!(oldParent instanceof Composite))
				continue;
			Composite newParent = getCopyParent(ser, parentMap, comp);
			((Composite)oldParent).remove(comp);
			newParent.add(comp);
		}

		ser.hvacSystem.prune(Filters.accept(parentMap.keySet()));

		ser.setDomain(null);

		d_warnings.addWarning(new Warning(
			String.format(Intl.intl("HVAC ducts and nodes are now stored in the \"%s\" group."), ser.obstructions.getName()),
			String.format(Intl.intl("Ducts and nodes have been moved to \"%s\"."),
			ser.obstructions.getName() + "->" + root.getName())));
	}

	/**
	 * Finds or creates the copy of obj's parent. For a duct in System > A > B, B's copy is made
	 * under A's copy, A's copy is made under the root, and each new copy is recorded so siblings
	 * reuse it.
	 */
	private static Composite getCopyParent(Serialized ser, Map<Composite, Composite> oldToNewMap, IPyroObject obj)
	{
		IPyroObject oldParentObj = obj.getParent();
		if (!(oldParentObj instanceof Composite))
		{
			// An object with no group parent is placed directly in the obstruction tree.
			return ser.obstructions;
		}
		Composite oldParent = (Composite)oldParentObj;
		Composite newParent = oldToNewMap.get(oldParent);
		if (newParent != null)
			return newParent;

		// Recursion climbs until it reaches a group already in the map. Util.getName gives the
		// copy the old group's name.
		Composite parentParent = getCopyParent(ser, oldToNewMap, oldParent);
		newParent = parentParent.newGroup(Util.getName(oldParent));
		parentParent.add(newParent);
		oldToNewMap.put(oldParent, newParent);
		return newParent;
	}

	private void updatePre63Surfs(final Serialized ser)
	{
		updatePre63Surfs(ser, d_warnings);
	}

	/**Updates surfaces that use the Adiabatic surface description. The slip condition is moved
	 * into the custom FDS properties. The predefined ADIABATIC surface is reset and loses its slip
	 * conditions and custom properties. Other adiabatic surfaces that end up with custom properties
	 * are converted to the Heater/Cooler type, with a warning for the user.*/
	public static void updatePre63Surfs(final Serialized ser, final WarningReport<Warning> warns)
	{
		for (Surface surf : ser.surfmgr.flatten())
		{
			//Skip processing if not ADIABATIC
			if (!(surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic))
				continue;

			// Starts from the surface's current custom properties. The size check below therefore
			// counts those as well as any slip entries added here.
			Map<String, String> newCustomProps = new LinkedHashMap<>(surf.getCustomFDSProps().getProps());

			SurfDescStatic.Adiabatic desc = (SurfDescStatic.Adiabatic) surf.getSurfDesc();

			// Free slip and no slip become boolean properties. Rough slip becomes ROUGHNESS in
			// metres when its value is above zero, so a 0.001 m roughness gives "0.001".
			if (desc.slip instanceof ISlip.FreeSlip)
				newCustomProps.put("FREE_SLIP", ".TRUE.");
			else if (desc.slip instanceof ISlip.NoSlip)
				newCustomProps.put("NO_SLIP", ".TRUE.");
			else if (((ISlip.RoughSlip) desc.slip).roughness.getValueNoUnit() > 0)//no property for a roughness of 0
				newCustomProps.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip)desc.slip).roughness.getValue(SI.METER)));

			//A predefined surface is reset to a plain Adiabatic description without custom props
			if(surf.isPredefined())
			{
				// This reset happens before the size check, so a predefined ADIABATIC surface
				// loses its description and properties even when nothing was there to warn about.
				surf.setSurfDesc(new SurfDescStatic.Adiabatic());
				surf.setCustomFDSProps(CustomFDSProps.EMPTY);
			}

			// newCustomProps includes properties the surface already had. A user adiabatic surface
			// with any custom property, even without slip data, is therefore converted to the
			// Heater/Cooler type.
			if(newCustomProps.size() > 0)
			{
				if(surf.isPredefined())
				{
					warns.addWarning(new Warning(Intl.intl("The default surface ADIABATIC can no longer be modified."),Intl.intl("Slip conditions and custom properties removed from surface, ADIABATIC.")));
					continue;
				}
				//Keep the properties on the surface and convert it to a Heater/Cooler surface
				surf.setCustomFDSProps(CustomFDSProps.get(newCustomProps));
				surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), new ParticleInjection(), IGeometry.DEFAULT));
				warns.addWarning(new Warning(Intl.intl("Adiabatic surfaces are now specified using the Heater/Cooler type."), String.format(Intl.intl("Surface %s is being converted to a Heater/Cooler surface type."),surf.getName())));
			}
		}
	}

	private void updatePre69Adiabatic(final Serialized ser)
	{
		updatePre69Adiabatic(ser, d_warnings);
	}

	/**Converts every surface that is not predefined and uses the Adiabatic surface description
	 * into an adiabatic ConstantTempSurfDesc.
	 * @param ser
	 * @param warnings */
	public static void updatePre69Adiabatic(final Serialized ser, final WarningReport<Warning> warnings)
	{
		for (Surface surf : ser.surfmgr.flatten())
		{
			//Skip surfaces that are not Adiabatic and predefined surfaces
			if (!(surf.getSurfDesc() instanceof SurfDescStatic.Adiabatic) || surf.isPredefined())
				continue;

			surf.setSurfDesc(new ConstantTempSurfDesc(TempRegulation.newAdiabaticTR(null, false), new ParticleInjection(), IGeometry.DEFAULT));
		}
	}

	private void updatePre65Surfs(final Serialized ser)
	{
		updatePre65Surfs(ser, d_warnings);
	}

    
    /**
     * Updates layered surface descriptions from a pre-EltaBex 6.5 file as
     * follows.  For each surface:
     *  + Move FREE_SLIP, NO_SLIP and ROUGHNESS into the custom properties, issuing a warning
     *  + Remove LENGTH, INNER_RADIUS and WIDTH, placing them as appropriate
     *      in the CYLINDRICAL, SPHERICAL or FLAT geometry
     */
    public static void updatePre65Surfs(Serialized ser, WarningReport<Warning> warnings) {
        // Only surfaces with a layered description are rebuilt. Each one gets a new description
        // even when it has no slip or geometry properties.
        for (Surface surf : ser.surfmgr.flatten()) {
            if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
                LayeredSurfDesc desc = (LayeredSurfDesc)surf.getSurfDesc();
                
                Map<String,String> newCustomProps = new HashMap<>();
                if (desc.d_slip instanceof ISlip.FreeSlip)
                    newCustomProps.put("FREE_SLIP", ".TRUE.");
                else if (desc.d_slip instanceof ISlip.NoSlip)
                    newCustomProps.put("NO_SLIP", ".TRUE.");
                else if (((ISlip.RoughSlip)desc.d_slip).roughness.getValueNoUnit() > 0)
                    newCustomProps.put("ROUGHNESS", Double.toString(((ISlip.RoughSlip)desc.d_slip).roughness.getValue(SI.METER)));
                
                // Slip properties are merged into the existing custom properties, and one warning
                // per surface is given, only when there is at least one slip property.
                if (newCustomProps.size() > 0) {
                    surf.setCustomFDSProps(CustomFDSProps.union(surf.getCustomFDSProps(), CustomFDSProps.get(newCustomProps)));
                    warnings.addWarning(new Warning(Intl.intl("Tangential boundary conditions can no longer be specified on layered surface."),
                            String.format(Intl.intl("Tangential boundary conditions for %s moved to Advanced."), surf.getName())));
                }
                
                // LENGTH, WIDTH and INNER_RADIUS default to 0 m when absent. They are read with
                // Double.parseDouble, so a non-numeric value throws NumberFormatException out of
                // the migration.
                UnitDouble length = new UnitDouble(0, SI.METER);
                UnitDouble width = new UnitDouble(0, SI.METER);
                UnitDouble innerRad = new UnitDouble(0, SI.METER);
                
                // Read after the slip merge, so props already holds the slip entries, and they
                // survive into the final property set.
                Map<String,String> props = new LinkedHashMap<>(surf.getCustomFDSProps().getProps());
                
                if (props.containsKey("LENGTH"))
                    length = new UnitDouble(Double.parseDouble(props.get("LENGTH")), SI.METER);
                if (props.containsKey("WIDTH"))
                    width = new UnitDouble(Double.parseDouble(props.get("WIDTH")), SI.METER);
                if (props.containsKey("INNER_RADIUS"))
                    innerRad = new UnitDouble(Double.parseDouble(props.get("INNER_RADIUS")), SI.METER);
                
                // Each geometry takes only the properties it uses. Cylindrical uses INNER_RADIUS
                // and LENGTH, spherical uses INNER_RADIUS, and flat uses LENGTH and WIDTH; the
                // rest stay as custom properties. A cylinder with LENGTH "0.5" gets a constant 0.5
                // m length. Any other geometry value keeps IGeometry.DEFAULT.
                IGeometry newGeom = IGeometry.DEFAULT;
                if (desc.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
                    newGeom = new IGeometry.Cylindrical(innerRad, null, Variant.constant(length));
                    if (props.containsKey("INNER_RADIUS"))
                        props.remove("INNER_RADIUS");
                    if (props.containsKey("LENGTH"))
                        props.remove("LENGTH");
                    
                } else if (desc.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
                    newGeom = new IGeometry.Spherical(innerRad, null);
                    if (props.containsKey("INNER_RADIUS"))
                        props.remove("INNER_RADIUS");
                    
                } else if (desc.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
                    newGeom = new IGeometry.Cartesian(length, width);
                    if (props.containsKey("LENGTH"))
                        props.remove("LENGTH");
                    if (props.containsKey("WIDTH"))
                        props.remove("WIDTH");
                }
                
                // This constructor form takes no slip argument, so the rebuilt description no
                // longer carries slip. It also uses the default temperature regulation.
                surf.setSurfDesc(new LayeredSurfDesc(
                        newGeom,
                        desc.d_iReac,
                        desc.d_surfComp,
                        desc.d_specInj,
                        desc.d_partInj,
                        desc.d_burnAway,
                        desc.d_leakPath,
                        TempRegulation.newDefault()));
                
                // Replaces the custom properties with what remains in props, which still includes
                // the slip entries merged above.
                surf.setCustomFDSProps(CustomFDSProps.get(props));
            }
        }
    }
    
    // Warns once if any solid particle has a size distribution
    private void removeSolidPartSizeDist(Serialized ser) {
        for (Particle part : ser.particles.flatten()) {
            if (part.getType() == Particle.Type.SOLID && !part.getDistribution().equals(Particle.Distribution.CONST)) {
                d_warnings.addWarning(new Warning(
                        Intl.intl("Solid particles do not support size distribution."),
                        Intl.intl("Size distribution data removed from solid particles.")));
                break;
            }
        }
    }
    
    private void addPeriodicSurface(Serialized ser) {
        addPeriodicSurface(ser, d_warnings);
    }
    
    public static void addPeriodicSurface(Serialized ser, WarningReport<Warning> warnings) {
        // Without a conflicting surface, addPredefined is called directly.
        if (ser.surfmgr.get(PredefSurf.PERIODIC.toString()) == null) {
            ser.surfmgr.addPredefined();
        } else {
            NameGenerator ng = new NameGenerator("Surfaces");
            for (Surface surf : ser.surfmgr.flatten())
                ng.registerName(surf.getName());
            // The name generator is seeded with every current surface name, so the new name avoids
            // all of them. The user's PERIODIC surface is renamed before addPredefined runs,
            // leaving the reserved name free.
            String validName = ng.generateValidName(PredefSurf.PERIODIC.toString());
            
            Surface conflictSurf = ser.surfmgr.get(PredefSurf.PERIODIC.toString());
            conflictSurf.setName(validName);
            ser.surfmgr.addPredefined();
            warnings.addWarning(new Warning(
                    String.format(Intl.intl("The surface name %s conflicts with a reserved FDS surface name."), PredefSurf.PERIODIC.toString()),
                    String.format(Intl.intl("User defined surface %s renamed as %s."), PredefSurf.PERIODIC.toString(), validName)));
        }
    }
    
    private void fixPre68SprayModels(Serialized ser) {
        fixPre68SprayModels(ser, d_warnings);
    }
    
    public static void fixPre68SprayModels(Serialized ser, WarningReport<Warning> warnings) {
        for (SprayModel spray : ser.sprayModels.flatten()) {
            // Only single-jet models are examined, so a model with no jets is skipped here.
            if (spray.getJets().size() != 1)
                continue;
            SprayModel.Jet jet = spray.getJets().get(0);
            
            if (jet.d_long1 == null || jet.d_long2 == null)
                continue;
            
            double long1 = jet.d_long1.getValue(NonSI.DEGREE_ANGLE);
            double long2 = jet.d_long2.getValue(NonSI.DEGREE_ANGLE);
            
            // Two longitudes 360 degrees apart describe a full circle: long1 = 0 and long2 = 360
            // give |0 - 360| - 360 = 0, below the 1e-5 tolerance. The outer absolute value also
            // accepts a difference of -360.
            if ((Math.abs(Math.abs(long1 - long2) - 360) < 1e-5)) {
                // Remove second longitude
                SprayModel.Jet newJet = new SprayModel.Jet(jet.d_velocity, jet.d_orificeDiam, 1, jet.d_lat1, jet.d_lat2);
                // The replacement jet keeps velocity, orifice diameter and both latitudes, and
                // passes 1 as its third argument. Neither longitude is passed on.
                spray.setJets(Arrays.asList(newJet));
            }
        }
    }
    
    private void fixPre72ClonedPins(Serialized ser) {
        fixPre72ClonedPins(ser, d_warnings);
    }
    
    public static void fixPre72ClonedPins(Serialized ser, WarningReport<Warning> warnings) {
        // Connect all control output pins to their respective control
        for (ControlBridge ctrl : ser.controls.flatten()) {
            // Output pins are compared to their owner by identity. A pin already attached to its
            // own control is left alone, and others are pointed back at it.
            for (IOutPin out : ctrl.getOutputPins())
                if (out.getAttachedSource() != ctrl)
                    out.setSource(ctrl);
        }
        
        // Repeat for devices
        for (IDevice devc : ser.devices.flatten()) {
            if (devc instanceof ISignalSource)
                for (IOutPin out : ((ISignalSource)devc).getOutputPins())
                    if (out.getAttachedSource() != devc)
                        out.setSource((ISignalSource)devc);
        }
    }
    
    private void fixPre73SprayModels(Serialized ser) {
        fixPre73SprayModels(ser, d_warnings);
    }
    
    public static void fixPre73SprayModels(Serialized ser, WarningReport<Warning> warns) {
        for (SprayModel model : ser.sprayModels.flatten()) {
            // Models with zero or several jets are left unchanged.
            if (model.getJets().size() != 1)
                continue;
            
            List<SprayModel.Jet> newJets = new ArrayList<>();
            // A jet with neither velocity nor orifice diameter gets a 5 m/s velocity and keeps its
            // flow fraction and angles. Because the model has exactly one jet, newJets is either
            // empty or holds that one replacement.
            for (SprayModel.Jet jet : model.getJets())
                if (jet.d_orificeDiam == null && jet.d_velocity == null)
                    newJets.add(new SprayModel.Jet(
                            new UnitDouble(5, SI.METER.divide(SI.SECOND)),
                            null,
                            jet.d_flowFrac,
                            jet.d_long1,
                            jet.d_long2,
                            jet.d_lat1,
                            jet.d_lat2));
            
            // Replace a jet lacking both velocity and orifice diameter with
            // one that has a default velocity
            
            if (!newJets.isEmpty())
                model.setJets(newJets);
        }
    }
    
    private void fixPre75FireSpreadVents(Serialized ser) {
        fixPre75FireSpreadVents(ser, d_warnings);
    }
    
    public static void fixPre75FireSpreadVents(Serialized ser, WarningReport<Warning> warns) {
        
    }
    
    private void fixPre76SliceDuplicates(Serialized ser) {
        fixPre76SliceDuplicates(ser, d_warnings);
    }
    
    /**
     * Groups slices by plane, location, quantity and name. In each group it keeps one slice and
     * removes the rest from their parent SliceList. The temporary PyroMod is detached at the end.
     */
    public static void fixPre76SliceDuplicates(Serialized ser, WarningReport<Warning> warns) {
        new PyroMod(ser, false, false);
        
        Map<PlanarSlice.PlanarSliceHash,List<Slice>> items = new HashMap<>();
        
        for (Slice slc : ser.slices.flatten()) {
            PlanarSlice pslc = (PlanarSlice)slc;
            PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash(pslc.getPlane(), pslc.getLocation(), pslc.getQuantity(), pslc.getName());
            if (items.get(hash) == null)
                items.put(hash, new ArrayList<>());
            items.get(hash).add(slc);
        }
        
        for (List<Slice> slcfList : items.values()) {
            // Sort so that slices without flow vector data come first in the list
            slcfList.sort(new Comparator<Slice>() {
                @Override
                public int compare(Slice o1, Slice o2) {
                    // Slices with flow vectors sort after those without, so index 0 is a slice
                    // without flow vectors whenever the group has one. Ties are broken by
                    // hashCode, not by file order.
                    if (o1.includeFlowVector() && !o2.includeFlowVector())
                        return 1;
                    else if (!o1.includeFlowVector() && o2.includeFlowVector())
                        return -1;
                    else
                        return Integer.compare(o1.hashCode(), o2.hashCode());
                }
            });
            // A group of one leaves an empty list, so nothing is removed for it.
            slcfList.remove(0);
            
            // The first slice is kept; the rest of the slices are extra
            // duplicates and should be removed
            for (Slice slc : slcfList)
                ((SliceList)slc.getParent()).remove(slc);
        }
        
        ser.setDomain(null);
    }
    
    private void fix76BurnerVents(Serialized ser) {
        fix76BurnerVents(ser, d_warnings);
    }
    
    /**
     * Vents with a valid fire-spread surface and a spread rate of exactly 0 have the rate cleared
     * to null and a warning added. A radius of exactly 0 is cleared on any vent without a warning.
     */
    private static void fix76BurnerVents(Serialized ser, WarningReport<Warning> warns) {
        for (IModelObj obj : ser.obstructions.flatten()) {
            if (obj instanceof Vent v) {
                boolean fireSurf = false;
                for (Surface surf : v.getSurfaces())
                    if (Vent.isValidFireSpreadSurf(surf)) {
                        fireSurf = true;
                        break;
                    }
                if (fireSurf && v.getFireSpreadRate() != null && v.getFireSpreadRate().getValueNoUnit() == 0) {
                    v.setFireSpreadRate(null);
                    warns.addWarning(new Warning(
                            Intl.intl("The previous EltaBex version incorrectly assigned spread rate properties to burning vents."),
                            String.format(Intl.intl("Spread rate set inactive for Vent %s."), v.getName())));
                }
                if (v.getRadius() != null && v.getRadius().getValueNoUnit() == 0.0)
                    v.setRadius(null);
            }
        }
    }
    
    private void fixBadSpecInj(Serialized ser) {
        // Runs for every file version from updateData, so every surface description with species
        // injection gets a rebuilt copy on each load.
        fixBadSpecInj(ser, d_warnings);
    }
    
    /**
     * Rebuilds surface descriptions that carry species injection data, giving
     * them fresh copies of their species injection lists.
     */
    private static void fixBadSpecInj(Serialized ser, WarningReport<Warning> warns) {
        for (Surface surf : ser.surfmgr.flatten(Surface.class)) {
            ISurfDesc newSurfDesc = null;
            if (surf.getSurfDesc() instanceof InFlowSurfDesc) {
                InFlowSurfDesc oldDesc = (InFlowSurfDesc) surf.getSurfDesc();
                
                // A null species injection on the airflow rate means there is nothing to copy, and
                // the surface is skipped.
                if (oldDesc.d_airFlow.d_rate.specInj == null)
                    continue;
                
                newSurfDesc = new InFlowSurfDesc(
                        fixBadSpecInj(oldDesc.d_airFlow),
                        oldDesc.d_temperature);
            } else if (surf.getSurfDesc() instanceof BlowerSurfDesc) {
                BlowerSurfDesc oldDesc = (BlowerSurfDesc) surf.getSurfDesc();
                
                if (oldDesc.d_airFlow.d_rate.specInj == null)
                    continue;
                
                newSurfDesc = new BlowerSurfDesc(
                        oldDesc.d_tempReg,
                        fixBadSpecInj(oldDesc.d_airFlow),
                        oldDesc.d_partInj,
                        oldDesc.d_geometry);
            } else if (surf.getSurfDesc() instanceof GeneralSurfDesc) {
                GeneralSurfDesc oldDesc = (GeneralSurfDesc) surf.getSurfDesc();
                
                // The general description is rebuilt only when both its airflow injection and its
                // own injection list are non-null.
                if (oldDesc.d_airflow.d_rate.specInj == null || oldDesc.d_specInj == null)
                    continue;
                
                newSurfDesc = new GeneralSurfDesc(
                        oldDesc.d_tempReg,
                        oldDesc.d_partInj,
                        fixBadSpecInj(oldDesc.d_specInj),
                        oldDesc.d_heatRelease,
                        fixBadSpecInj(oldDesc.d_airflow),
                        oldDesc.d_geometry);
            } else if (surf.getSurfDesc() instanceof LayeredSurfDesc) {
                LayeredSurfDesc oldDesc = (LayeredSurfDesc) surf.getSurfDesc();
                
                if (oldDesc.d_specInj == null)
                    continue;
                
                // The layered case passes geometry, temperature and 3D heat transfer data through
                // unchanged. Only the injection list is new.
                newSurfDesc = new LayeredSurfDesc(
                        oldDesc.d_geometry,
                        oldDesc.d_iReac,
                        oldDesc.d_surfComp,
                        fixBadSpecInj(oldDesc.d_specInj),
                        oldDesc.d_partInj,
                        oldDesc.d_burnAway,
                        oldDesc.d_leakPath,
                        oldDesc.d_temperature,
                        oldDesc.d_ht3d);
            }
            
            // Surfaces of other description types, and those skipped above, keep their
            // description.
            if (newSurfDesc != null)
                surf.setSurfDesc(newSurfDesc);
        }
    }
    
    /**
     * new ArrayList copies the injection entries into a list owned by the rebuilt description, so
     * the old and new descriptions do not share one list object.
     */
    private static SpecInjList fixBadSpecInj(SpecInjList oldInj) {
        return new SpecInjList(
                oldInj.injType,
                new ArrayList(oldInj.getInjections()));
    }
    
    /**
     * Rebuilds the airflow with the same rate kind and a fresh injection list, and reuses the
     * profile. ExSpecMassFlux has no val field, so its constructor takes one fewer argument.
     */
    private static AirFlow fixBadSpecInj(AirFlow oldFlow) {
        AirFlow newFlow = null;
        if (oldFlow.d_rate instanceof AirFlow.NormalVel) {
            AirFlow.NormalVel oldRate = (AirFlow.NormalVel) oldFlow.d_rate;
            newFlow = new AirFlow(new AirFlow.NormalVel(
                    oldRate.val,
                    oldRate.tanVelU,
                    oldRate.tanVelV,
                    oldRate.func,
                    new SpecInjList(
                            oldRate.specInj.injType,
                            new ArrayList(oldRate.specInj.getInjections()))),
                    oldFlow.d_profile);
        } else if (oldFlow.d_rate instanceof AirFlow.VolumeFlux) {
            AirFlow.VolumeFlux oldRate = (AirFlow.VolumeFlux) oldFlow.d_rate;
            newFlow = new AirFlow(
                    new AirFlow.VolumeFlux(
                            oldRate.val,
                            oldRate.tanVelU,
                            oldRate.tanVelV,
                            oldRate.func,
                            new SpecInjList(
                                    oldRate.specInj.injType,
                                    new ArrayList(oldRate.specInj.getInjections()))),
                    oldFlow.d_profile);
        } else if (oldFlow.d_rate instanceof AirFlow.TotalMassFlux) {
            AirFlow.TotalMassFlux oldRate = (AirFlow.TotalMassFlux) oldFlow.d_rate;
            newFlow = new AirFlow(
                    new AirFlow.TotalMassFlux(
                            oldRate.val,
                            oldRate.tanVelU,
                            oldRate.tanVelV,
                            oldRate.func,
                            new SpecInjList(
                                    oldRate.specInj.injType,
                                    new ArrayList(oldRate.specInj.getInjections()))),
                    oldFlow.d_profile);
        } else if (oldFlow.d_rate instanceof AirFlow.ExSpecMassFlux) {
            AirFlow.ExSpecMassFlux oldRate = (AirFlow.ExSpecMassFlux) oldFlow.d_rate;
            newFlow = new AirFlow(
                    new AirFlow.ExSpecMassFlux(
                            oldRate.tanVelU,
                            oldRate.tanVelV,
                            oldRate.func,
                            new SpecInjList(
                                    oldRate.specInj.injType,
                                    new ArrayList(oldRate.specInj.getInjections()))),
                    oldFlow.d_profile);
        } else {
            // Any other rate kind is returned unchanged. The assertion reports it only when
            // assertions are enabled.
            assert false;
            newFlow = oldFlow;
        }
        
        return newFlow;
    }
    
    /**
     * Fixes EltaBex models where controls could be associated with
     * nonexisting devices.
     */
    public static void fixBadDeviceRefs(Serialized ser) {
        // First pass, find the original source of all control relationships
        Map<Pair<ISignalSink,ISignalSource>,Pair<ControlBridge,ISignalSource>> controlMap = new LinkedHashMap<>();
        // The first pass walks upstream from each control bridge. It maps each pair found at the
        // end of a chain to the pair the walk started from.
        for (ControlBridge ctrlBridge : ser.controls.flatten())
            getOriginalControl(ctrlBridge, controlMap);
        
        // Second pass, check for nonexistant devices connected to output pins.
        for (Map.Entry<Pair<ISignalSink,ISignalSource>,Pair<ControlBridge,ISignalSource>> entr : controlMap.entrySet()) {
            // When the key's v2 is a device missing from the device tree, and is neither a Timer
            // nor a Clock, it is removed. Each of its output pins is then disconnected from the
            // input pin of the key's v1.
            if (!ser.devices.containsDeep((IPyroObject)entr.getKey().v2) && entr.getKey().v2 instanceof IDevice && !(entr.getKey().v2 instanceof Timer) && !(entr.getKey().v2 instanceof Clock)) {
                ser.devices.remove((IPyroObject)entr.getKey().v2);
                for (IOutPin out : entr.getKey().v2.getOutputPins())
                    entr.getKey().v1.getInputPin().disconnect(out);
            }
        }
    }
    
    /**
     * Starts one walk per source connected to the bridge. The pair of bridge and source is the
     * value recorded for everything found from that starting point.
     */
    private static void getOriginalControl(ControlBridge ctrlBridge, Map baseMap) {
        for (ISignalSource src : ctrlBridge.getInputPin().getConnectedSources())
            getOriginalControl(new Pair(ctrlBridge, src), ctrlBridge, src, baseMap);
    }
    
    /**
     * Follows sources that are also sinks. The walk ends at a sink with no inputs, or at a source
     * that is not a sink, which is recorded under its downstream sink. For bridge B fed by
     * operation X fed by device D, this records (X, D) with value (B, X).
     */
    private static void getOriginalControl(Pair root, ISignalSink parent, ISignalSource src, Map baseMap) {
        if (src instanceof ISignalSink) {
            if (((ISignalSink)src).getInputPin().getConnectedSources().isEmpty())
                baseMap.put(new Pair(parent, src), root);
            else
                for (ISignalSource nextSrc : ((ISignalSink)src).getInputPin().getConnectedSources())
                    getOriginalControl(root, (ISignalSink)src, nextSrc, baseMap);
        } else
            baseMap.put(new Pair(parent, src), root);
    }
    
    /**
     * Migrate temperature regulation data from Burner Surface mode to Advanced: the settings
     * become custom FDS properties of the surface and its regulation is reset to the default.
     * Returns the rendered ramp records, or an empty string if there are none.
     */
    public static String migrateBurnerTempRegToAdvanced(Collection<Surface> surfs, WarningReport<Warning> warnings) {
        FDSNameMap nameMap = new FDSNameMap();
        PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
        Map<String,Ramp> ramps = new HashMap<>();
        // Uses the application's render settings when one is running and defaults otherwise. The
        // settings decide how record fields are written as text below.
        FDSRenderProps renderProps = EltaBex.getApp() != null ?
                EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
        
        for (Surface surf : surfs) {
            // Predefined surfaces and non-burner surfaces are skipped. A regulation equal to a
            // fresh default one produces nothing.
            if (!surf.isPredefined() && surf.getSurfDesc() instanceof BurnerSurfDesc) {
                BurnerSurfDesc burnerData = (BurnerSurfDesc) surf.getSurfDesc();
                TempRegulation defaultTempReg = TempRegulation.newDefault();
                TempRegulation tempReg = burnerData.getVestigialTempRegData();
                
                if (!defaultTempReg.equals(tempReg)) {
                    FDSRenderRecord rec = FDS7Const.newRenderRecord("SURF");
                    // Fills a SURF record from the vestigial regulation and may add ramps to the
                    // shared map, under names taken from nameMap.
                    SurfaceRenderer.renderTempRegulation(rec, nameMap, ramps, surf, tempReg, false);
                    
                    // Remove the temperature ramp-up to avoid ambiguous ramps on
                    // burner surfaces
                
                    if (rec.contains("CONVECTIVE_HEAT_FLUX") && (rec.contains("TAU_Q") || rec.contains("RAMP_Q"))) {
                        // When CONVECTIVE_HEAT_FLUX is present, TAU_Q and RAMP_Q are cleared. A
                        // named RAMP_Q is also dropped from the ramp map, so it is not written to
                        // the unprocessed records.
                        rec.setValue("TAU_Q", null);
                        if (rec.contains("RAMP_Q")) {
                            String rampName = (String) rec.get("RAMP_Q");
                            ramps.remove(rampName);
                            rec.setValue("RAMP_Q", null);
                        }
                        // warnings may be null. A caller passing null gets the migration without
                        // messages.
                        if (warnings != null)
                            warnings.addWarning(new Warning(
                                    String.format(Intl.intl("[%s] Ambiguous ramp-up."), surf.getName()),
                                    Intl.intl("Using heat release ramp-up; temperature ramp-up removed.")));
                    }
                    
                    // The record's fields move to the surface's custom properties as FDS text,
                    // and the regulation is reset so it is not also written from the burner.
                    Map<String,String> newCustomProps = new LinkedHashMap<>();
                    for (Map.Entry<String,Object> entr : rec.getProperties().entrySet()) {
                        // Each record field is rendered with the record spec's rules into a name
                        // and value text pair, which then becomes one custom property.
                        Pair<String,String> fdsStrings = rec.getSpec().renderField(renderProps, entr.getKey(), entr.getValue());
                        newCustomProps.put(fdsStrings.v1, fdsStrings.v2);
                    }
                    surf.setCustomFDSProps(rec.getType(), CustomFDSProps.union(CustomFDSProps.get(newCustomProps), surf.getCustomFDSProps(rec.getType())));
                    burnerData.setVestigialTempRegData(defaultTempReg);
                }
            }
        }
        
        // Ramps collected across all surfaces are rendered in one pass into a single string. One
        // warning is added per ramp name.
        if (!ramps.isEmpty()) {
            FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
            RampRenderer.render(stringRenderer, ramps, pinConnRenderer);

            if (warnings != null)
                for (String rampName : ramps.keySet())
                    warnings.addWarning(new Warning(
                            Intl.intl("Surface boundary conditions are no longer supported on burner surfaces."),
                            String.format(Intl.intl("Ramp %s moved to the Additional Records."), rampName)));

            return stringRenderer.toString();
        }
        
        // An empty string tells the caller there is nothing to append to the unprocessed records.
        return "";
    }

	/**
	 * Returns the live report that readModel fills. Reading it after readModel returns gives every
	 * migration and repair warning for this file.
	 */
	public WarningReport<Warning> getWarnings() {
		return d_warnings;
	}

	/**Gathers all the managers except those holding FDS objects or grids,
	 * 	and sorts objects in those holding named objects so that they are ordered by name.
	 * @param ser The model to sort.
	 */
	private void sortManagers(Serialized ser) {
		//collect all sortable groups
		List<Composite> allGroups = new ArrayList<Composite>(Hierarchy
				.flatten(PyroMod.getMembers(ser, true), Composite.class));

		//sort all groups with objects deriving from INamed
		for (Composite group : allGroups) {
			Class type = group.getType();
			if (!type.isAssignableFrom(FDSObject.class)
					&& !type.isAssignableFrom(Grid.class)
					&& INamed.class.isAssignableFrom(type)) {
				List<IPyroObject> members = Util.sort(group.getMembers());
				group.reorder(members);
			}
		}
	}
	
	/**
	 * An out pin replacement.
	 */
	private static class PinReplacement extends Pair<IOutPin, IInPin> {
		
		private static final long serialVersionUID = -5478775037381610444L;

		/**
		 * Constructs a new pin replacement
		 * @param outPin
		 * @param inPin
		 */
		public PinReplacement(IOutPin outPin, IInPin inPin) {
			super(outPin, inPin);
		}
		
	}
	
	/**
	 * Disconnects the input pin of every sink in <code>objs</code>,
	 * recording in <code>map</code> the in pins that each out pin
	 * was connected to.
	 * @param objs The signal sinks to disconnect.
	 * @param map Receives the in pins for each out pin.
	 */
	private static void disconnectControls(
			Collection<? extends ISignalSink> objs,
			Map<IOutPin, List<IInPin>> map
			) {
		for (ISignalSink sink : objs) {
			for (IOutPin outPin : sink.getInputPin().getConnections()) {
				List<IInPin> inPins = map.get(outPin);
				if (inPins == null) {
					inPins = new ArrayList<IInPin>(1);
					map.put(outPin, inPins);
				}
				inPins.add(sink.getInputPin());
			}
			sink.getInputPin().disconnectAll();
		}
	}

	/**Checks for surface references that are not members of the surface 
	manager and assigns those that are members of it. In addition, adds any 
	surfaces that are actually referenced to the surface manager.
	@param ser The serialized model to update.
	*/
	private void fixSurfRefs(Serialized ser) {
		List<Surface> addedSurfs = new ArrayList<Surface>();
		int numBad = 0;
		// Surfaces are matched to the manager by name. An unknown name causes the object's own
		// surface to be added to the manager. A name bound to a different instance causes the
		// reference to be swapped for the manager's instance.
		for (FDSObject obj : ser.obstructions.flatten(FDSObject.class)) {
			if (obj instanceof IObstruction) {
				int bad = 0;
				IObstruction obst = (IObstruction)obj;
				Surface[] surfs = obst.getSurfaces();
				for (int m = 0; m < surfs.length; m++) {
					Surface surf = surfs[m];
					// DefaultSurface placeholders are skipped without a lookup.
					if (surf instanceof DefaultSurface) continue;
					Surface inModel = ser.surfmgr.get(surf.getName());
					// Obstruction faces equal to the manager's default surface object are also
					// skipped. The vent branch below has no such check.
					if (surf.equals(ser.surfmgr.getDefaultSurfaceObj())) continue;
					if (inModel == null) {
						ser.surfmgr.add(surf);
						addedSurfs.add(surf);
					}
					else if (surf != inModel) {
						//replace the reference
						surfs[m] = inModel;
						bad++;
					}
				}
				// setSurfaces is called only when a face was swapped. Added surfaces need no
				// change, because the face already points at the instance now in the manager.
				if (bad > 0) obst.setSurfaces(surfs);
				numBad += bad;
			}
			else if (obj instanceof Vent) {
				Vent vent = (Vent)obj;
				Surface surf = vent.getSurface();

				if (surf instanceof DefaultSurface) continue;

				Surface inModel = ser.surfmgr.get(surf.getName());
				if (inModel == null) {
					ser.surfmgr.add(surf);
					addedSurfs.add(surf);
				}
				else if (surf != inModel) {
					vent.setSurface(inModel);
					numBad++;
				}
				
				
			}
		}
		// Swapped references are only counted and logged to standard error. Added surfaces produce
		// a warning that lists their names, such as "Found 2 surface(s) missing from the model:
		// FOAM, BRICK".
		if (numBad > 0)
			System.err.println("Fixed " + numBad + " invalid surface references.");

		if (!addedSurfs.isEmpty()) {
			String surfsStr = "";
			for (int m = 0; m < addedSurfs.size(); m++) {
				if (m > 0) surfsStr += ", ";
				surfsStr += addedSurfs.get(m).getName();
			}
			String msg = String.format(Intl.intl("Found %d surface(s) missing from the model: %s"),
					addedSurfs.size(), surfsStr);
			String action = Intl.intl("Added extra surfaces to the model.");
			d_warnings.addWarning(new Warning(msg, action));
		}

	}

	/** Checks each spray model to see whether its jet stream data is empty. If 
	it is, inserts a default jet stream and adds a warning.
	@param ser The model to process.
	@param warnings The report to which messages are added.
	*/
	public static void fixMissingJets(Serialized ser, WarningReport<Warning> warnings) {
		for (SprayModel spray : ser.sprayModels.flatten()) {
			if (!spray.getJets().isEmpty()) continue;
			String msg = String.format(Intl.intl("Invalid spray model \"%s\". Jet stream data missing."), spray.getName());
			String action = Intl.intl("Default jet stream data added.");
			warnings.addWarning(new Warning(msg, action));
			// A single default jet is added. Models that already have jets are not touched.
			spray.setJets(Arrays.asList(new SprayModel.Jet[] {new SprayModel.Jet()}));
		}
	}

	/** Goes through all fans and checks to see whether any use the presDrop
	fan model. If so, their pressure/flow curves are reversed, or their
	volume flow rate is set to zero.
	@param ser The model to process.
	*/
	private void fixPre82FanCurves(Serialized ser) {
		fixPre82FanCurves(ser, d_warnings);
	}

	/** Goes through all fans and checks to see whether any use the presDrop
	fan model. If so, their pressure/flow curves are reversed, or their
	volume flow rate is set to zero.
	@param ser The model to process.
	@param warnings The report to which messages are added.
	*/
	public static void fixPre82FanCurves(Serialized ser,
			WarningReport<Warning> warnings) {
		for (IHvacObject hvac : ser.hvacSystem.flatten()) {
			if (!(hvac instanceof HvacFan)) continue;
			HvacFan fan = (HvacFan)hvac;
			// Only fans whose opt_fan_model property equals FAN_MODEL_PRESDROP are changed.
			if (!fan.getProp("opt_fan_model")
					.equals(HvacFan.FAN_MODEL_PRESDROP))
				continue;
			Variant fanCurve = fan.getPressureFlow();
			// Precondition: the pressure-flow Variant holds a Ramp, since its value is cast
			// directly.
			Ramp ramp = (Ramp)fanCurve.val;
			// When the ramp's input axis is pressure, each entry (t, f) becomes (f, t), so (100
			// Pa, 0.5 m³/s) turns into (0.5 m³/s, 100 Pa). The new ramp has flow input and
			// pressure output.
			if (ramp.getTUnitType() == UnitSystem.PRESSURE) {
				/* Swap the input and output of each entry. */
				List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ramp.getRecords().size());
				for(Ramp.Entry oldEntr : ramp.getRecords() )
				{
					entries.add(new Ramp.Entry(oldEntr.f,oldEntr.t));
				}
				
				fan.setPressureFlow(Variant.ramp(new Ramp(entries, RampInputs.FLOW,
								RampInputs.FLOW, UnitSystem.PRESSURE)));
				warnings.addWarning(new Warning(Intl
						.intl("HVAC fans previously reversed values for fan curve tables."),
						Intl.intl(String.format(
								"Fan curve entries for fan %s have been reversed.",
								fan.getName()))));
			} else {

				// Otherwise the fan's pressure-flow is replaced with a constant 0 m³/s, and a
				// warning names the fan.
				Variant newPresFlow = Variant.constant( new UnitDouble(0.0,SI.METER.pow(3).divide(SI.SECOND)) );
				fan.setPressureFlow(newPresFlow);
				warnings.addWarning(new Warning(Intl
						.intl("HVAC fans cannot be controlled by signal inputs."),
						Intl
								.intl(String
										.format(
												"Volume Flow Rate set to 0.0 for fan %s",
												fan.getName()))));
			}

		}
	}

	/** Finds cable failure detectors and removes them from model. A warning 
	message is added to the given report for each one.
	@param ser The model to process.
	@param warnings The report to which messages are added.
	*/
	private void fixPre83CableFailDetector(Serialized ser,
			WarningReport<Warning> warnings) {
		// Warnings are issued in a first pass and the detectors are removed in a second. Removal
		// therefore does not alter the collection the warning loop is reading.
		for (IDevice devc : ser.devices.flatten()) {
			if (devc instanceof CableFailDetector) {
				warnings.addWarning(new Warning(Intl
						.intl("Cable failure detectors are no longer supported by FDS. "),
						Intl
								.intl(String
										.format(
												"Device %s is removed. Please check section 15.3.8 of FDS version 6 user's guide.",
												((CableFailDetector) devc)
														.getName()))));
			}
		}
		for (IDevice devc : ser.devices.flatten()) {
			if (devc instanceof CableFailDetector) {
				ser.devices.remove(devc);
			}
		}
	}

	/** Converts evacuation data in older models.
	 * 
	 *   <p>EltaBex no longer supports evacuation.  This method adds a warning
	 *   and moves all evacuation namelists for future reference to the 
	 *   additional records.
	 *   @param ser The model to update.
	 *   @param warns The warnings list.*/
	 public static void fixPre84Evac(Serialized ser, WarningReport<Warning> warns) {
		  // Read once, because the flag decides both the early return here and whether a global
		  // PERS record is written near the end.
		  boolean evacEnabled = ser.enableFdsEvac;
		  // With evacuation off, the method only warns when evacuation lists are non-empty. It
		  // then returns without clearing lists, grids, obstructions or parameters.
		  if (!evacEnabled) {
			  if (!ser.perss.isEmpty() || !ser.exits.isEmpty() || !ser.evacs.isEmpty()
			  || !ser.entrs.isEmpty() || !ser.evhos.isEmpty() || !ser.corrs.isEmpty()
			  || !ser.evsss.isEmpty() || !ser.doors.isEmpty()) {
				  warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."),
						  Intl.intl("Unreferenced evacuation data will be removed from the model.")));
			  }
			  
			  return;
		  }
		  
		  //Unless evacuation was disabled, we will definitely have a warning
		  boolean evacNamelistMoved = false;
		  
		  //Move the PERS records to the additional records
		  if (!ser.perss.isEmpty()) {
			  // Each non-empty evacuation list is rendered with its own renderer and appended to
			  // the unprocessed records, in the order PERS, EXIT, EVAC, ENTR, EVHO, CORR, EVSS,
			  // DOOR.
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  PersRenderer persRend = new PersRenderer(ser.perss);
			  persRend.render(stringRenderer,ser.perss.flatten());
			  
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.exits.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  ExitRenderer exitRend = new ExitRenderer();
			  
			  exitRend.render(stringRenderer,ser.exits.flatten());
			  ser.unprocessedRecords += stringRenderer.toString();
			  
			  evacNamelistMoved = true;
		  }
		  if (!ser.evacs.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EvacRenderer evacRenderer = new EvacRenderer();
			  evacRenderer.render(stringRenderer,ser.evacs.flatten());
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.entrs.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EntrRenderer entrRenderer = new EntrRenderer();
			  entrRenderer.render(stringRenderer,ser.entrs.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.evhos.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EvhoRenderer evhoRenderer = new EvhoRenderer();
			  evhoRenderer.render(stringRenderer,ser.evhos.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.corrs.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  CorrRenderer corrRenderer = new CorrRenderer();
			  corrRenderer.render(stringRenderer,ser.corrs.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.evsss.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EvssRenderer evssRenderer = new EvssRenderer();
			  evssRenderer.render(stringRenderer,ser.evsss.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.doors.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  DoorRenderer doorRenderer = new DoorRenderer();
			  doorRenderer.render(stringRenderer,ser.doors.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;	 
		  }
		  
		  //Clear all evac records!
		  
		  ser.perss.clear();
		  // All eight lists are cleared whether or not they had content, so nothing
		  // evacuation-related stays in them after this point.
		  ser.exits.clear();
		  ser.evacs.clear();
		  ser.entrs.clear();
		  ser.evhos.clear();
		  ser.corrs.clear();
		  ser.evsss.clear();		  
		  ser.doors.clear();
		  
		  // One warning covers all moved lists, given only if at least one list was rendered.
		  if (evacNamelistMoved) {
			  //Add the warning
			  warns.addWarning(
					  new Warning(
							  Intl.intl("EltaBex no longer supports evacuation."),
							  Intl.intl("Evacuation namelists moved to the additional records section.")
							  )
					  );
		  }
		  
		  //Process grids
		  for (Grid grid : ser.grids.flatten()) {
			  boolean showWarn = false;
			  Map<String,String> newGridCustoms = new HashMap<String,String>();
			  // Grid evacuation flags become EVACUATION and EVAC_HUMANS custom properties and are
			  // switched off.
			  if (grid.getEvacuation()) {
				  newGridCustoms.put("EVACUATION", ".TRUE.");
				  grid.setEvacuation(false);
				  showWarn = true;
			  }
			  if (grid.getEvacHumans()) {
				  newGridCustoms.put("EVAC_HUMANS", ".TRUE.");
				  grid.setEvacHumans(false);
				  showWarn = true;
			  }
			  
			  //showWarn is set exactly when the grid had evacuation or evac humans enabled
			  if (showWarn) {
				  //Add evac z offset
				  FDSRenderProps renderProps;
				  if (EltaBex.getApp() != null)
					  renderProps = EltaBex.getApp().getFDSRenderProps();
				  else renderProps = new FDSRenderProps();
				  
				  // The grid's evacuation z offset is rendered with the MESH record rules into a
				  // property name and value. The grid's own offset is then reset to 1.0 m.
				  FDSRecordSpec meshSpec = FDS7Const.getRecordSpecs().get("MESH");
				  Pair<String,String> evacSpec = meshSpec.renderField(renderProps,"EVAC_Z_OFFSET",grid.getEvacZOffset());
				  newGridCustoms.put(evacSpec.v1, evacSpec.v2);
				  grid.setEvacZOffset(new UnitDouble(1.0,SI.METER));
				  
			  }
			  if (showWarn) {
			  
				  grid.setCustomFDSProps(CustomFDSProps.union(grid.getCustomFDSProps(), CustomFDSProps.get(newGridCustoms)));
				  warns.addWarning(
					  new Warning(
						  Intl.intl("EltaBex no longer supports evacuation."),
						  String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."),grid.getName())
						  )
				  	);
			  }
		  }
		  
		  //Process obstructions
		  for (IModelObj obst : ser.obstructions.flatten()) {
			  if (!(obst instanceof FDSObject)) {
				  continue;
			  }
			  FDSObject fdsObj = (FDSObject)obst;
			  EvacProps evac = fdsObj.getEvac();
			  boolean showWarn = false;
			  Map<String,String> newObstCustoms = new HashMap<String,String>();
			  // Obstructions marked evacuation-only get EVACUATION. A non-null evacuation mesh
			  // becomes MESH_ID holding the mesh name.
			  if (evac.evacuation == EvacProps.EVACUATION_EVACONLY) {
				  newObstCustoms.put("EVACUATION", ".TRUE.");
				  showWarn = true;
			  }
			  if (evac.mesh != null) {
				  showWarn = true;
				  FDSRenderProps renderProps;
				  if (EltaBex.getApp() != null)
					  renderProps = EltaBex.getApp().getFDSRenderProps();
				  else renderProps = new FDSRenderProps();
				  
				  FDSRecordSpec obstSpec = FDS7Const.getRecordSpecs().get("OBST");
				  Pair<String,String> obstMesh = obstSpec.renderField(renderProps,"MESH_ID",evac.mesh.getName());
				  newObstCustoms.put(obstMesh.v1, obstMesh.v2);
			  }
			  if (showWarn) {
				  
				  fdsObj.setCustomFDSProps(CustomFDSProps.union(fdsObj.getCustomFDSProps(), CustomFDSProps.get(newObstCustoms)));
				  warns.addWarning(
					  new Warning(
						  Intl.intl("EltaBex no longer supports evacuation."),
						  String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."),obst.getName())
						  )
				  );
			  }
			  // Runs for every FDSObject, changed or not, so no obstruction keeps evacuation
			  // settings.
			  fdsObj.setEvac(EvacProps.DEFAULT);
		  }
		  
		  //Process TIME, MISC
		  Map<String,String> customMISC = new HashMap<String,String>();
		  Map<String,String> customTIME = new HashMap<String,String>();
		  
		  {
			  
			  FDSRecordSpec miscSpec = FDS7Const.getRecordSpecs().get("MISC");
			  FDSRecordSpec timeSpec = FDS7Const.getRecordSpecs().get("TIME");
	          FDSRenderProps renderProps;
	          if (EltaBex.getApp() != null)
	        	  renderProps = EltaBex.getApp().getFDSRenderProps();
	          else
	        	  renderProps = new FDSRenderProps();

			  
			  // These five values are rendered and merged whatever they hold. The stored keys
			  // differ from some rendered names: PRESSURE_ITERATIONS is written as
			  // EVAC_PRESSURE_ITERATIONS, and TIME_ITERATIONS as EVAC_TIME_ITERATIONS.
			  Pair<String,String> mcMode = miscSpec.renderField(renderProps,"EVACUATION_MC_MODE",ser.simParams.getMisc().getEvacProp("EVACUATION_MC_MODE"));
			  customMISC.put(mcMode.v1,mcMode.v2);
			  
			  Pair<String,String> pressIt = miscSpec.renderField(renderProps,"EVAC_PRESSURE_ITERATIONS",ser.simParams.getMisc().getEvacProp("PRESSURE_ITERATIONS"));
			  customMISC.put(pressIt.v1,pressIt.v2);
			  
			  Pair<String,String> timeIt = miscSpec.renderField(renderProps,"EVAC_TIME_ITERATIONS",ser.simParams.getMisc().getEvacProp("TIME_ITERATIONS"));
			  customMISC.put(timeIt.v1,timeIt.v2);

			  
			  Pair<String,String> dtSS = timeSpec.renderField(renderProps,"EVAC_DT_STEADY_STATE",ser.simParams.getTime().getEvacProp("EVAC_DT_STEADY_STATE"));
			  customTIME.put(dtSS.v1,dtSS.v2);
			  
			  Pair<String,String> dtFlow = timeSpec.renderField(renderProps,"EVAC_DT_FLOWFIELD",ser.simParams.getTime().getEvacProp("EVAC_DT_FLOWFIELD"));
			  customTIME.put(dtFlow.v1,dtFlow.v2);
		  }
		  // The new properties are merged with the MISC and TIME custom properties already
		  // present.
		  ser.simParams.setCustomFDSProps("MISC",
				  CustomFDSProps.union(ser.simParams.getCustomFDSProps("MISC"), CustomFDSProps.get(customMISC))
				  );
		  ser.simParams.setCustomFDSProps("TIME",
				  CustomFDSProps.union(ser.simParams.getCustomFDSProps("TIME"), CustomFDSProps.get(customTIME))
				  );
		  
		  //Move EVAC_SURF_DEFAULT to custom parms on the surface
		  Object surfOb = ser.simParams.getMisc().getEvacProp("EVAC_SURF_DEFAULT");
		  
		  // The surface stored as the evacuation default, if any, gets EVAC_SURF_DEFAULT in its
		  // own custom properties before the evacuation settings are reset below.
		  if (surfOb != null) {
			  Surface defEvacSurf = (Surface)surfOb;
			  Map<String,String> newProps = new HashMap<String,String>();
			  newProps.put("EVAC_SURF_DEFAULT",".TRUE.");
			  defEvacSurf.setCustomFDSProps(CustomFDSProps.union(defEvacSurf.getCustomFDSProps(), CustomFDSProps.get(newProps)));
		  }
		  
		  //Reset evacuation properties
		  ser.simParams.getMisc().initEvacProps(ser.surfmgr);
		  // The MISC evacuation settings are reset against the surface manager, and TIME receives
		  // fresh evacuation defaults.
		  ser.simParams.getTime().setEvacProps(SimParams.Time.initEvacProps());	  
		  
		  //Save non-default global PERS properties as an additional record
		  Pers p = ser.simParams.getPersGlobals();
		  Pers defaults = new Pers(p.getName());
		  // evacEnabled is always true here, because the method returned earlier otherwise. The
		  // record is written only when a global or special property differs from a fresh Pers
		  // with the same name.
		  if (evacEnabled && (
				  !Pers.diff(PersRenderer.GLOBAL_PROPS,p,defaults).isEmpty()
				  || !Pers.diff(PersRenderer.GLOBAL_PROPS_SPECIAL,p,defaults).isEmpty()
		  )) {
			  
			  SingletonRecords sr = new SingletonRecords();
			  
			  sr.persRec.setValue("ID", p.getName());
			  
			  for (String prop : PersRenderer.GLOBAL_PROPS) {
				  // Only GLOBAL_PROPS are copied into the record. GLOBAL_PROPS_SPECIAL influence
				  // whether it is written but are not set on it.
				  sr.persRec.setValue(prop, p.getProp(prop),false);
			  }
			  FDSRenderRecord persRec = sr.persRec;
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  stringRenderer.render(persRec,null);
			  ser.unprocessedRecords += stringRenderer.toString();
		  }
		  // The global PERS settings are cleared after their record, if any, has been saved as
		  // text.
		  ser.simParams.clearPers();

		  //Add a warning about evac parameters on TIME and MISC
		  warns.addWarning(
			  new Warning(
				  Intl.intl("EltaBex no longer supports evacuation."),
				  Intl.intl("Evacuation parameters for TIME and MISC namelists moved Simulation Parameters - Advanced.")
			  )
		  );
	 }


	/**
	 * Runs several independent updates. It warns when any grid does not synchronize time steps,
	 * moves radiative fraction onto reactions, warns on changed heat release limits, sets gauge
	 * emissivity to 0.9, and removes TURBULENCE_RESOLUTION devices and slices.
	 */
	public static void fds_6_3_update(Serialized ser, WarningReport<Warning> warns) {
		 // Warn about variable SYNCHRONIZE, which is no longer defined
		boolean warnSynch = false;
		// The first grid with synchronization off is enough for the single warning. The grids
		// themselves are not changed here.
		for (Grid grid : ser.grids.flatten()) {	
			if ( !grid.syncTimeStep() ) {
				warnSynch = true;
				break;
			}
		}
		if ( warnSynch ) {
			warns.addWarning(new Warning(Intl.intl("As of FDS 6.3, SYNCHRONIZATION is no longer defined."),
					Intl.intl("Removing variable Synchronize Meshes from affected Meshes.")));
		}

		// Shift RADIATIVE_FRACTION
		UnitDouble frac = null;
		double radiativeFrac = ser.simParams.getRadiTransport().getRadiativeLossFraction();
		if ( radiativeFrac != 0.35 ) { // don't need to copy default value
			// frac stays null when the fraction is exactly 0.35. The reaction loop below passes
			// frac to every reaction either way.
			frac = SIUS.newud(radiativeFrac, UnitSystem.UNITLESS);
			String actionMsg;
			// The message depends on whether any reaction exists to receive the value.
			if ( !ser.reactions.isEmpty() ) {
				actionMsg = Intl.intl("Radiative Loss Fraction applied to all Reactions.");
			} else {
				actionMsg = Intl.intl("Radiative Loss Fraction removed from Simulation Parameters.");
			}
			warns.addWarning(new Warning(Intl.intl("FDS variable RADIATIVE_FRACTION moved from &RADI to &REAC namelist."), actionMsg));
		}

		// Shift HRRPUA_SHEET and HRRPUV_AVERAGE
		boolean warnHRRPUA = false, warnHRRPUV = false;
		for (Reaction reac : ser.reactions.flatten()) {
			reac.setRadiativeFraction(frac);
			// The defaults compared are 200 kW/m² and 2500 kW/m³. Any difference sets a flag, and
			// one warning is given per kind, not per reaction.
			if (!reac.getHrrpuaSheet().equals(new UnitDouble(200.0,SI.KILO(SI.WATT).divide(SI.METER.pow(2))))) warnHRRPUA = true;
			if (!reac.getHrrpuvAvg().equals(new UnitDouble(2500.0,SI.KILO(SI.WATT).divide(SI.METER.pow(3))))) warnHRRPUV = true;
		}

		if ( warnHRRPUA ) {
			warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUA_SHEET dropped from &REAC namelist."), 
					Intl.intl("Maximum heat release rate per unit area removed from Reactions.")));
		}
		if ( warnHRRPUV ) {
			warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUV_AVERAGE dropped from &REAC namelist."), 
					Intl.intl("Maximum heat release rate per unit volume removed from Reactions.")));
		}

		// Reset gauge emissivity and remove devices measuring TURBULENCE_RESOLUTION
		List<IDevice> devicesToRemove = new ArrayList<>(ser.devices.flatten().size());
		for (IDevice devc : ser.devices.flatten()) {
			if (devc instanceof GaugeHeatFluxMeasurer) {
				((GaugeHeatFluxMeasurer)devc).setGaugeEmissivity(0.9);
			} else if(devc instanceof GasPointMeasurer) {
				var gpm = (GasPointMeasurer)devc;
				// Each gas point device measuring TURBULENCE_RESOLUTION gets its own warning and
				// is queued for removal. Gauge heat flux devices only have their emissivity reset.
				if( gpm.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION) ) {
					warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), 
							String.format(Intl.intl("Solid-phase device %s removed from model."), devc.getName())));
					devicesToRemove.add(devc);
				}
			}
		}

		// Devices are removed after the loop, so the tree is not changed while it is being read.
		ser.devices.removeAll(devicesToRemove);

		// Remove slices whose quantity is TURBULENCE_RESOLUTION
		List<Slice> slicesToRemove = new ArrayList<>(ser.devices.flatten().size());
		// Matching slices are collected first and removed together, with a single warning.
		for(Slice slc : ser.slices.flatten()) {
			if(slc.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) slicesToRemove.add(slc);			
		}

		if(!slicesToRemove.isEmpty()) {
			warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), 
					Intl.intl("TURBULENCE RESOLUTION slices removed from model.")));
			ser.slices.removeAll(slicesToRemove);	
		}
	}

	public static void manuallyConvertPre86AtmGradUnits(Serialized ser,WarningReport<Warning> warns) {
		// The lapse rate value is converted into the current SI lapse-rate unit. setNoCheck stores
		// it without the setter's checks.
		var lapseRate = ser.simParams.getWind().get(SimParams.Wind.LAPSE_RATE);
		var converted = lapseRate.convert(SIUS.unit(UnitSystem.LAPSE_RATE));
		ser.simParams.getWind().setNoCheck(SimParams.Wind.LAPSE_RATE, converted);
	}

	public static boolean generatePre87Elements(Serialized ser,WarningReport<Warning> warns) {

		// Newly-generated model files use the Elements.CREASE dimension
		// instead of setting the surface group to the default group, but
		// legacy Objects lacked this dimension.

		Collection<IPyroGeomSrc> importedGeom = new ArrayList<>();
		// Obstructions, holes and generic geometry sources are processed. When there are none, the
		// method returns false without starting the timer.
		importedGeom.addAll(ser.obstructions.flatten(IObstruction.class));
		importedGeom.addAll(ser.obstructions.flatten(IHole.class));
		importedGeom.addAll(ser.obstructions.flatten(GenericGeomSrc.class));

		if( importedGeom.isEmpty() ) {
			return false;
		}

		System.out.println("Generating creases for legacy objects...");
		var timer = new theTimer();
		boolean modified = false;
		// Cache keyed by local geometry. Leaf nodes that share a primitive compute creases once
		// and reuse the result.
		Map<IGeom,IElemSource<Boolean>> creases = new LinkedHashMap<>();
		for( var ig : importedGeom ) {

			IGeomNode node = ig.getGeom();

			// Determine crease flags
			IElemSource<Boolean> creaseSrc;
			if( node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf() ) {
				// Process leaf nodes independently. This is slightly
				// inaccurate for crease determination since hierarchy
				// structure can sometimes impact orientation assignment.
				// However, it saves total computation across many a model,
				// where surface primitives are often reused, and the crease
				// generator can potentially do much more than is necessary
				// to remove small curvatures.
				creaseSrc = creases.computeIfAbsent(node.getLocalGeom(),g->Elements.generateCreasesFromFacets(g,node.getLocalElements().get(Elements.ORIENT)));
			} else {
				// Non-leaf nodes might contain transformation. Flatten node
				// and process resultant geometry.
				var fnode = node.flatten(2);
				creaseSrc = Elements.generateCreasesFromFacets(fnode.getLocalGeom(),fnode.getLocalElements().get(Elements.ORIENT));
			}
			// ALL_CREASE is compared by identity, and that result leaves the node as it is.
			// Otherwise the CREASE array is rebuilt per primitive from creaseSrc, and modified
			// becomes true when a new node object comes back.
			if( creaseSrc != Elements.ALL_CREASE ) {
				// Apply primitive-level element array modifier
				IGeomNode newNode = node.applyElements(Elements.CREASE,(pix,oldCrease)->creaseSrc.getPrimSource(pix));
				modified |= newNode != node;
				ig.setGeom(newNode);
			}
		}
		System.out.printf("Creases complete (%g s)%n",timer.curr());

		// updateData does not use the returned flag.
		return modified;
	}

	@SuppressWarnings("unchecked")
	private boolean reorganizePre88UV(Serialized ser) {
		// surface obj nodes were reorganized to use the nodes of earlier versions
		// as reusable patch primitives
		boolean modified = true;
		Collection<ISurfObj> sobjs = ser.obstructions.flatten(ISurfObj.class);

		if (sobjs.isEmpty()) {
			return false;
		}

		// Identity map shared across all surface objects. A property set used by several nodes is
		// fixed once, and every node gets the same fixed instance.
		Map<IPropertySet, IPropertySet> elMap = new IdentityHashMap<>();
		for (ISurfObj ig : sobjs) {
			IGeomNode node = ig.getGeom();
			IGeomNode newNode = reorganizePre88NodeUV(node, elMap);
			modified |= (newNode != node);
			ig.setGeom(newNode);
		}

		return modified;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IGeomNode reorganizePre88NodeUV(IGeomNode node, Map<IPropertySet, IPropertySet> elMap) {
		// NOTE: Do not attempt to modify mesh topology here.

		IPropertySet elements = node.getLocalElements();

		//  Process and fix legacy local patch coordinate behavior
		IPropertySet newElements = elMap.computeIfAbsent(elements, e -> Elements.fixLegacy(e));
		// A leaf whose elements need no fix is returned unchanged. A node with children is always
		// rebuilt, even when nothing below it changed.
		if( elements == newElements && node.getChildren().isEmpty() ) {
			return node;
		}

		elements = newElements;
		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ix = 0;
		for( var child : children ) {
			var newChild = reorganizePre88NodeUV(child, elMap);
			if( newChild != child ) {
				// The child list is copied only at the first changed child. ix follows the
				// original order, so set replaces the entry at the matching position.
				if( newChildren == null ) {
					// lazily create child list
					newChildren = new ArrayList<>(node.getChildren());
				}
				newChildren.set(ix,newChild);
			}
			ix++;
		}

		if( newChildren != null ) {
			children = newChildren;
		}

		// The local transform and geometry are kept, with the fixed elements and the possibly
		// replaced child list.
		return GeomNodeUtil.newNode(node.getLocalTransform(),node.getLocalGeom(),elements,children);
	}

	private void fixPre89ImportedSurfs(Serialized ser) {
		for (Surface surf : ser.surfmgr.flatten()) {
			// A surface whose description is one of the static predefined kinds, but which is not
			// the predefined surface of that kind, switches to a basic description. For example, a
			// user copy with an OPEN description becomes Basic, and the warning names its old
			// type.
			if (isBadSurfCombo(surf, SurfDescStatic.Adiabatic.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Hvac.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Mirror.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Open.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Periodic.class))
			{
				String warning = String.format(Intl.intl("Surface was created with an invalid surface type"));
				String fix     = String.format(Intl.intl("Changed surface type on \"%1$s\" from \"%2$s\" to \"Basic\""),
						surf.getName(), ((SurfDescStatic)surf.getSurfDesc()).getPredefType().name());
				d_warnings.addWarning(new Warning(warning,fix));
				surf.setSurfDesc(Surface.newBasicDesc());
			}
		}
	}

	private static boolean isBadSurfCombo(Surface surf,Class<? extends SurfDescStatic> ptype) {
		ISurfDesc desc = surf.getSurfDesc();
		// True when desc is an instance of ptype and the surface is not predefined as that
		// description's type.
		return ptype.isInstance(desc) && !surf.isPredefined(ptype.cast(desc).getPredefType());
	}

	/**
	 * Fixes special-case boundary condition assignments for imported surfs. The model becomes
	 * valid, but the action is not technically correct.
	 */
	private void fixPre89BadObstSurfs(Serialized ser) {
		Surface inert = ser.surfmgr.get(PredefSurf.INERT);
		assert inert != null;
		for (var obst : ser.obstructions.flatten(IObstruction.class)) {
			// The obstruction's own filter decides which surfaces its faces may use. Rejected
			// faces become INERT.
			Predicate<Surface> filter = obst.getSurfFilter();
			Surface [] surfs = obst.getSurfaces();
			Surface [] newSurfs = surfs;
			for (int m = 0;m < surfs.length;m++) {
				Surface surf = surfs[m];
				if (!filter.test(surf)) {
					// Copy-on-write: the array is copied only at the first rejected face. newSurfs
					// differs from surfs exactly when something was replaced, which triggers the
					// single warning per obstruction.
					if (newSurfs == surfs) {
						newSurfs = Arrays.copyOf(surfs,surfs.length);
					}
					newSurfs[m] = inert;
				}
			}
			if (newSurfs != surfs) {
				obst.setSurfaces(newSurfs);
				String warning = Intl.intl("Invalid surface assigned to obstruction.");
				String action = String.format(
						Intl.intl("Obstruction \"%s\": Faces assigned to MIRROR, OPEN, PERIODIC, or HVAC switched to INERT"), 
						obst.getName());
				d_warnings.addWarning(new Warning(warning,action));
			}
		}
	}

	/**
	 * Warns about each dry pipe that has only a single sprinkler attached, since the nozzle now
	 * activates after the dry pipe delay rather than immediately.
	 */
	public static void warnPre91SingleSprkDryPipe(Serialized ser, WarningReport<Warning> warnings) {
		// Keyed by dry pipe identity, in insertion order, so warnings follow the order in which
		// sprinklers are found. Sprinklers with no dry pipe are skipped.
		Map<DryPipe,List<Sprinkler>> dryPipes = new LinkedIdentityHashMap<>();
		for(var sprk : ser.devices.flatten(Sprinkler.class)) {
			var dpipe = sprk.getDryPipe();
			if( dpipe == null ) {
				continue;
			}
			dryPipes.computeIfAbsent(dpipe,d->new ArrayList<>()).add(sprk);
		}
		// Only pipes with exactly one sprinkler produce a warning, and it is named after that
		// sprinkler.
		dryPipes.entrySet().stream().filter(e->e.getValue().size()==1).forEach(e->{
			String msg = Intl.intl("Behavior has changed for a single sprinkler attached to a dry pipe.");
			String action = String.format(Intl.intl("%s: Nozzle will now activate after the dry pipe delay rather than immediately."),e.getValue().get(0).getName());
			warnings.addWarning(new Warning(msg,action));
		});
	}

	/**
	 * Aircoils and fans used to be controlled directly, but now the ducts are controlled. If the aircoil or fan is
	 * controlled, attempt to rewire to the attached ducts.
	 */
	public static void warnPre92HvacCtrls(Serialized ser, WarningReport<Warning> warnings) {
		// Ducts are collected once from the obstruction tree. They are matched to aircoils and
		// fans through their AIRCOIL_ID and FAN_ID properties.
		Collection<IModelObj> ducts = ser.obstructions.flatten(obj->obj instanceof HvacDuct);
		for(IHvacObject comp : ser.hvacSystem.flatten()) {
			if( comp instanceof HvacAircoil ) {
				HvacAircoil aircoil = (HvacAircoil)comp;
				IInPin inpin = aircoil.getInputPin();
				Set<ISignalSource> sources = inpin.getConnectedSources();
				if( sources.isEmpty() ) continue;

				boolean warningShown = false;
				for( var ductObj : ducts ) {
					HvacDuct duct = (HvacDuct)ductObj;
					if( theUtil.equal(duct.getProp("AIRCOIL_ID"),aircoil) ) {
						// A matching duct takes over the aircoil's connections only when it has no
						// connected sources of its own. After a move, the aircoil's pin is
						// disconnected, so a later matching duct finds no connections left to
						// copy.
						if( duct.getInputPin().getConnectedSources().isEmpty() ) {
							// move controls on aircoil to duct
							for( IOutPin outpin : inpin.getConnections() ) {
								duct.getInputPin().connect(outpin);
							}
							String msg    = Intl.intl("Aircoils can no longer be automated by a Control.");
							String action = String.format(Intl.intl("Controls for Aircoil %s have been moved to HVAC Duct %s"),aircoil.getName(),duct.getName());
							warnings.addWarning(new Warning(msg,action));
							inpin.disconnectAll();
							warningShown = true;
						}
					}
				}
				// No matching duct took the controls, so the aircoil's inputs are dropped with a
				// warning.
				if( !warningShown ) {
					String msg    = "Aircoils can no longer be automated by a Control.";
					String action = String.format("Aircoil %s is no longer managed by a control.",aircoil.getName());
					warnings.addWarning(new Warning(msg,action));
					inpin.disconnectAll();
				}
			} else if( comp instanceof HvacFan ) {
				IInPin inpin = ((HvacFan)comp).getInputPin();
				HvacFan fan = (HvacFan)comp;
				Set<ISignalSource> sources = inpin.getConnectedSources();
				if( sources.isEmpty() ) continue;

				boolean warningShown = false;
				for( var ductObj : ducts ) {
					HvacDuct duct = (HvacDuct)ductObj;
					if( theUtil.equal(duct.getProp("FAN_ID"),fan) ) {
						// The fan branch mirrors the aircoil branch. It tests the duct's
						// connection set before moving the fan's output pins onto it.
						if( duct.getInputPin().getConnections().isEmpty() ) {
							// move controls on fan to duct
							for( IOutPin outpin : inpin.getConnections() ) {
								duct.getInputPin().connect(outpin);
							}
							String msg    = Intl.intl("Fans can no longer be automated by a Control.");
							String action = String.format(Intl.intl("Controls for Fan %s have been moved to HVAC Duct %s"),fan.getName(),duct.getName());
							warnings.addWarning(new Warning(msg,action));
							inpin.disconnectAll();
							warningShown = true;
						}
					}
				}
				if( !warningShown ) {
					String msg    = Intl.intl("Fans can  no longer be automated by a Control.");
					String action = String.format(Intl.intl("Fan %s is no longer managed by a control."),fan.getName());
					warnings.addWarning(new Warning(msg,action));
					inpin.disconnectAll();
				}
			}
		}
	}


  /**
   * Checks inflow, blower and general surfaces. A negative total mass flux becomes 0, a blower's
   * total mass flux becomes a zero volume flux, and a per-species mass flux loses a non-default
   * ramp-up function.
   */
  public static void warnPre94OutflowSurfs(Serialized ser, WarningReport<Warning> warns) {

    for (Surface surf : ser.surfmgr.flatten()) {
  
      if (surf.getSurfDesc() instanceof InFlowSurfDesc) { 
  
        InFlowSurfDesc supply = (InFlowSurfDesc) surf.getSurfDesc();
  
        if (supply.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
  
          AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux) supply.d_airFlow.d_rate;
            
          // A value such as -0.2 is replaced by 0 in the MASS_FLUX unit. Tangential velocities,
          // function and injection are kept.
          if (oldtmf.val.getValueNoUnit() < 0) {
  
            warns.addWarning(
              new Warning(
                Intl.intl("Exhaust surfaces cannot specify a negative Total Mass Flux."),
                String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));

            AirFlow.TotalMassFlux newtmf = fixPre94NegativeMassFlux(oldtmf);

            AirFlow fixedAF = new AirFlow(newtmf, supply.d_airFlow.d_profile);

            surf.setSurfDesc(new InFlowSurfDesc(fixedAF, supply.d_temperature));
          }
        }
  
        // Both checks read the description captured before any change. The two rate types are
        // exclusive, so at most one rebuild happens for a surface.
        if ((supply.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux) &&
            (!supply.d_airFlow.d_rate.func.equals(TimeFunction.newDefault()))) {
  
          warns.addWarning(
            new Warning(
              Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
              String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

          AirFlow.Rate fixedRate =
            new AirFlow.ExSpecMassFlux(
                supply.d_airFlow.d_rate.tanVelU, supply.d_airFlow.d_rate.tanVelV,
                TimeFunction.newDefault(), supply.d_airFlow.d_rate.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, supply.d_airFlow.d_profile);

          surf.setSurfDesc(new InFlowSurfDesc(fixedAF, supply.d_temperature));
        }
        
      } else if (surf.getSurfDesc() instanceof BlowerSurfDesc) {
  
        BlowerSurfDesc oldBlower = (BlowerSurfDesc) surf.getSurfDesc();
  
        if (oldBlower.d_airFlow.d_rate instanceof AirFlow.TotalMassFlux) {
  
          warns.addWarning(
            new Warning(
              Intl.intl("Supply surfaces cannot specify Total Mass Flux."),
              String.format(Intl.intl("Converted airflow profile for Surface %s to Volume Flux."), surf.getName())));

          AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux) oldBlower.d_airFlow.d_rate;

          // The flux value is dropped rather than converted, so the new volume flux is 0.
          // Tangential velocities, function and injection carry over.
          AirFlow.Rate fixedRate = new AirFlow.VolumeFlux(
            SIUS.newud(0.0, UnitSystem.VOLUME_FLUX), oldtmf.tanVelU, oldtmf.tanVelV, oldtmf.func, oldtmf.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, oldBlower.d_airFlow.d_profile);

          surf.setSurfDesc(
            new BlowerSurfDesc(
                    oldBlower.d_tempReg, fixedAF, oldBlower.d_partInj,
                    oldBlower.d_geometry));
        }
  
        if ((oldBlower.d_airFlow.d_rate instanceof AirFlow.ExSpecMassFlux) &&
            (!oldBlower.d_airFlow.d_rate.func.equals(TimeFunction.newDefault()))) {

          warns.addWarning(
            new Warning(
              Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
              String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

          AirFlow.Rate fixedRate =
            new AirFlow.ExSpecMassFlux(
                oldBlower.d_airFlow.d_rate.tanVelU, oldBlower.d_airFlow.d_rate.tanVelV,
                TimeFunction.newDefault(), oldBlower.d_airFlow.d_rate.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, oldBlower.d_airFlow.d_profile);

          surf.setSurfDesc(
            new BlowerSurfDesc(
                    oldBlower.d_tempReg, fixedAF, oldBlower.d_partInj,
                    oldBlower.d_geometry));

        }
        
      } else if (surf.getSurfDesc() instanceof GeneralSurfDesc) {
  
        GeneralSurfDesc oldGeneral = (GeneralSurfDesc) surf.getSurfDesc();
  
        if (oldGeneral.d_airflow.d_rate instanceof AirFlow.TotalMassFlux) {
  
          AirFlow.TotalMassFlux oldtmf = (AirFlow.TotalMassFlux) oldGeneral.d_airflow.d_rate;
            
          if (oldtmf.val.getValueNoUnit() < 0) {
  
            warns.addWarning(
              new Warning(
                Intl.intl("General surfaces cannot specify a negative Total Mass Flux."),
                String.format(Intl.intl("Set Total Mass Flux for Surface %s to 0."), surf.getName())));

            AirFlow.TotalMassFlux newtmf = fixPre94NegativeMassFlux(oldtmf);

            AirFlow fixedAF = new AirFlow(newtmf, oldGeneral.d_airflow.d_profile);

            GeneralSurfDesc fixedGeneral = 
              new GeneralSurfDesc(oldGeneral.d_tempReg, oldGeneral.d_partInj,
                                  oldGeneral.d_specInj, oldGeneral.d_heatRelease,
                                  fixedAF, oldGeneral.d_geometry);

            surf.setSurfDesc(fixedGeneral);
          }

        }

        if ((oldGeneral.d_airflow.d_rate instanceof AirFlow.ExSpecMassFlux) &&
            (!oldGeneral.d_airflow.d_rate.func.equals(TimeFunction.newDefault()))) {
  
          warns.addWarning(
            new Warning(
              Intl.intl("Ramp Up Time is invalid when specifying mass flux on a per species basis."),
              String.format(Intl.intl("Ramp Up Time dropped from surface %s."), surf.getName())));

          AirFlow.Rate fixedRate =
            new AirFlow.ExSpecMassFlux(
                oldGeneral.d_airflow.d_rate.tanVelU, oldGeneral.d_airflow.d_rate.tanVelV,
                TimeFunction.newDefault(), oldGeneral.d_airflow.d_rate.specInj);

          AirFlow fixedAF = new AirFlow(fixedRate, oldGeneral.d_airflow.d_profile);

          surf.setSurfDesc(
            new GeneralSurfDesc(oldGeneral.d_tempReg, oldGeneral.d_partInj,
                                oldGeneral.d_specInj, oldGeneral.d_heatRelease,
                                fixedAF, oldGeneral.d_geometry));
        }
      }
    }
  }

  /**
   * Shared by the inflow and general branches. Only the flux value changes.
   */
  private static AirFlow.TotalMassFlux fixPre94NegativeMassFlux(AirFlow.TotalMassFlux oldtmf) {
    return 
      new AirFlow.TotalMassFlux(
        SIUS.newud(0.0, UnitSystem.MASS_FLUX),
        oldtmf.tanVelU, oldtmf.tanVelV, oldtmf.func, oldtmf.specInj);
  }

  public static void fixPre95MultipleReacs(Serialized ser, WarningReport<Warning> warns) {

    List<Reaction> activeReacs = new ArrayList<Reaction>();

    for (Reaction r : ser.reactions.flatten()) {
      if (r.isActive()) {
        activeReacs.add(r);
      }
    }

    if (activeReacs.size() > 1) {

      // The first active reaction in flatten order is kept.
      Reaction theWinner = activeReacs.iterator().next();

      warns.addWarning(
        new Warning(
          Intl.intl("Multiple active reactions detected."),
          String.format(Intl.intl("Reaction %s set as the only active reaction."), theWinner.getName())));

      // All active reactions are switched off first, and then the kept one is switched back on.
      for (Reaction r : activeReacs) {
        r.setActive(false);
      }
      theWinner.setActive(true);
    }
  }

  public static void bakePre99Transforms(Serialized ser, WarningReport<Warning> warns) {
    // bakeIfRecommended decides for each source whether its transforms are folded into the
    // geometry. The result is stored back either way.
    for (IPyroGeomSrc src : ser.obstructions.flatten()) {
      IGeomNode geom = src.getGeom().bakeIfRecommended();
      src.setGeom(geom);
    }
  }

  public static void udpateDefaultDTs3d(Serialized ser, WarningReport<Warning> warns) {

    SimParams.FileOutput fo = ser.simParams.getFileOutput();

    // If the interval is already set, leave it as it is.
    if (fo.getDtSlice3dFiles() == null) {

      CustomFDSProps advProps = ser.simParams.getCustomFDSProps("DUMP");
      Map<String, String> propMap = advProps.getProps();

      Double userDefTime = null;

      // A parsable DT_SL3D such as "0.5" becomes 0.5 s. An unparsable one leaves userDefTime null
      // and falls back to 0.25 s. In both cases DT_SL3D is removed from the DUMP custom
      // properties.
      if (propMap.containsKey("DT_SL3D")) {

        try {

          userDefTime = Double.valueOf(propMap.get("DT_SL3D"));
          warns.addWarning(
            new Warning(
              Intl.intl("3D Slice output interval detected in Additional Fields."),
              Intl.intl("3D Slice output interval set moved to Simulation Parameters-Output.")));
  
        } catch (NumberFormatException e) {
          e.printStackTrace();
          warns.addWarning(
            new Warning(
              Intl.intl("Unparseable value for 3D Slice output interval detected in Additional Fields."),
              Intl.intl("Default 3D Slice output interval of .25s set in Simulation Parameters-Output")));
        }

        Map<String, String> newProps = new HashMap<String, String>(propMap);
        newProps.remove("DT_SL3D");
        ser.simParams.setCustomFDSProps("DUMP", CustomFDSProps.get(newProps));
      }

      // Also covers a DUMP record without DT_SL3D. The interval is set whenever it was null.
      if (userDefTime == null) {
        userDefTime = 0.25;
      }

      fo.setDtSlice3dFiles(new UnitDouble(userDefTime, SI.SECOND));
    }
  }

  public static void fixDanglingGridRefs(Serialized ser, WarningReport<Warning> warns) {

    for (IMeasurementStat stat : ser.msrStats.flatten()) {

      if (stat.getMsrGeom() instanceof StatGeom.GridGeom) {

        Grid g = ((StatGeom.GridGeom) stat.getMsrGeom()).grid;

        // A statistic tied to a grid that is no longer in the grid tree becomes a box covering
        // that grid's bounds.
        if (!ser.grids.containsDeep(g)) {

          warns.addWarning(
            new Warning(
              Intl.intl(String.format("Invalid grid %s referenced by Statistics %s.",
                                  g.getName(), stat.getName())),
              Intl.intl(String.format("Statistics %s converted to record a volume.",
                                  stat.getName()))));

          stat.setGeom(GeomNodeUtil.newNode(new AABoxGeom(g.getBounds())));
        }
      }
    }
  }

  public static void purgeMutantDevices(Serialized ser, WarningReport<Warning> warns) {

    Set<IDevice> toDelete = new HashSet<IDevice>();

    for (IDevice devc : ser.devices.flatten()) {

      // A point-based device whose free point location holds a line segment
      // instead of a point is invalid and gets removed.
      IGeom geom = devc.getGeom().getLocalGeom();
      // Devices whose local geometry is not a FreePointGeom are not examined. Matches are removed
      // without a warning.
      if (geom instanceof FreePointGeom) {
        FreePointLoc fpl = ((FreePointGeom) geom).loc;
        if (fpl.d_geom instanceof LineSeg) {
          toDelete.add(devc);
        }
      }
    }

    // OK got em, purge.
    ser.devices.removeAll(toDelete);
  }

  public static void fixPre106CyclicControls(Serialized ser, WarningReport<Warning> warns) {

    for (IDevice devc : ser.devices.flatten()) {
      if (devc instanceof ISignalSink) {
        // isCycle decides for each device. A cyclic device loses all of its inputs, and a warning
        // names it.
        if (eltabex.domain.signals.Util.isCycle((ISignalSink) devc)) {
          warns.addWarning(
            new Warning(
              String.format(Intl.intl("Device %s has a cyclic definition."), devc.getName()),
              String.format(Intl.intl("Device %s has been disconnected from input controls."), devc.getName())));

          ((ISignalSink) devc).getInputPin().disconnectAll();
        }
      }
    }
  }

  public static void fixPre107SurfDepDevcs(Serialized ser, WarningReport<Warning> warns) {
  
    Map<IDevice, IDevice> changeList = new HashMap<IDevice, IDevice>();
  
    for (IDevice devc : ser.devices.flatten()) {
  
      if (devc instanceof AMeasuringDevc) {
  
        AMeasuringDevc measurer = (AMeasuringDevc) devc;
        // Only gas point measurers of SPEC_SURFACE_DEPOSITION are replaced. Other measuring
        // devices with that quantity are left as they are.
        if (measurer.getQuantity().get().equals(Quantity.SPEC_SURFACE_DEPOSITION)) {
  
          if (measurer instanceof GasPointMeasurer) {
            GasPointMeasurer gMsr = (GasPointMeasurer) measurer;
            FreePointLoc fpl = gMsr.getLocation();
  
            // Point at origin is default.
            UnitPoint3D newLoc = new UnitPoint3D(0.0, 0.0, 0.0, Geometry.LU);
            // A point location keeps its coordinates. Any other location geometry falls back to
            // the origin, while orientation and rotation carry over.
            if (fpl.d_geom instanceof Point) {
              Point pt = (Point) fpl.d_geom;
              newLoc = new UnitPoint3D(pt.loc, Geometry.LU);
            }
  
            SolidPointMeasurer sMsr =
              new SolidPointMeasurer(
                gMsr.getName(), gMsr.getQuantity(),
                new AttachedPointLoc(newLoc, fpl.d_orientation, fpl.d_rotation));
  
            changeList.put(gMsr, sMsr);
          }
        }
      }
    }
  
    if (!changeList.isEmpty()) {

      // The snapshot is taken before the replacements are added, so it lists the old devices'
      // dependents. Those references are redirected, and then the old devices are removed.
      PyroMod tempMod = new PyroMod(ser, false, false);
      DepSnapshot deps = tempMod.getDependencies();

      ser.devices.addAll(changeList.values());
  
      for (Map.Entry<IDevice, IDevice> kvPair : changeList.entrySet()) {
        replaceRefs(deps, kvPair.getKey(), kvPair.getValue());
      }
  
      ser.devices.removeAll(changeList.keySet());
    }
  }

  /**
   * Checks one HVAC component reference held in a duct or node property and returns the updated
   * swap count. An unknown name is added to the system. An equal component under the same name
   * replaces the reference. A different component whose name is taken is renamed and added.
   */
  private static int checkHvac(AHvacGeomComponent geomComp, String key, Serialized ser,
                               List<IHvacObject> addedHvacs, List<IHvacObject> renamedHvacs,
                               Set<String> generatedNames, int numBads) {

    Object object = geomComp.getProp(key);

    if ((object != null) && object instanceof IHvacObject) {

      IHvacObject hvac = (IHvacObject) object;

      IHvacObject inModel = ser.hvacSystem.get(hvac.getName());

      // A null property, or a value that is not an HVAC object, returns numBads unchanged.
      if (inModel == null) {

        ser.hvacSystem.add(hvac);
        addedHvacs.add(hvac);
      } else if (hvac != inModel && inModel.equals(hvac)) {

        geomComp.setProp(key, inModel);
        numBads++;
      } else if (hvac != inModel) {

        // A different component already uses this name: give this one a new name.
        NameGenerator ng = null;


        // Only the three known keys have a name generator. Any other key leaves ng null, which the
        // assertion below reports.
        switch (key) {
          case "FILTER_ID":
            ng = ser.hvacFilterNames;
            break;

          case "AIRCOIL_ID":
            ng = ser.hvacAircoilNames;
            break;

          case "FAN_ID":
            ng = ser.hvacFanNames;
            break;

          default:
            break;
        }

        assert ng != null;

        // generatedNames are rejected as well, so two conflicting components in one pass cannot
        // receive the same new name.
        List<String> names = ng.generateValidNames(1, hvac.getName(), Predicates.alwaysFalse(),
                                                   Filters.reject(generatedNames));
        String name = names.get(0);

        hvac.setName(name);
        generatedNames.add(name);

        ser.hvacSystem.add(hvac);
        renamedHvacs.add(hvac);
      }
    }
    return numBads;
  }

  /**
   * The PyroMod built first is detached by setDomain(null) once every reference has been checked.
   */
  private static void fixPre111HvacRefs (Serialized ser, WarningReport<Warning> warns) {

    new PyroMod(ser, false, false);

    Set<String> generatedNames = new HashSet<>();

    List<IHvacObject> addedHvacs = new ArrayList<IHvacObject>();
    List<IHvacObject> renamedHvacs = new ArrayList<IHvacObject>();

    // numBads is passed into checkHvac and reassigned from its return value, so the count carries
    // across calls.
    Integer numBads = 0;

    // Nodes are checked for their filter reference, and ducts for their aircoil and fan
    // references.
    for (HvacNode node : ser.obstructions.flatten(HvacNode.class)) {
      numBads = checkHvac(node, "FILTER_ID", ser, addedHvacs, renamedHvacs, generatedNames, numBads);
    }

    for (HvacDuct duct : ser.obstructions.flatten(HvacDuct.class)) {
      numBads = checkHvac(duct, "AIRCOIL_ID", ser, addedHvacs, renamedHvacs, generatedNames, numBads);
      numBads = checkHvac(duct, "FAN_ID", ser, addedHvacs, renamedHvacs, generatedNames, numBads);
    }

    if (numBads > 0) {
      System.err.println("Fixed " + numBads + " invalid HVAC component(s) references.");
    }

    if (!addedHvacs.isEmpty()) {
      
      String hvacs = "";
      for (int m = 0; m < addedHvacs.size(); m++) {
        if (m > 0) {
          hvacs += ", ";
        }
        hvacs += addedHvacs.get(m).getName();
      }

      String msg = String.format(Intl.intl("Found %d HVAC component(s) missing from the model: %s"),
                                            addedHvacs.size(), hvacs);
      String action = Intl.intl("Added extra HVAC component(s) to the model.");
      warns.addWarning(new Warning(msg, action));
    }

    if (!renamedHvacs.isEmpty()) {

      String str = "";
      for (int i = 0; i < renamedHvacs.size(); i++) {
        if (i > 0) {
          str += ", ";
        }
        str += renamedHvacs.get(i).getName();
      }

      String msg = String.format(Intl.intl("Renamed %d HVAC component(s) that contains duplicated names in the model: %s"),
                                  renamedHvacs.size(), str);
      String action = Intl.intl("Renamed HVAC component(s) in the model");
      warns.addWarning(new Warning(msg, action));
    }

    ser.setDomain(null);
  }

  private static void fixPre112HvacDevices(Serialized ser, WarningReport<Warning> warns) {

    List<HvacDevice> toDelete = new ArrayList<HvacDevice>();

    for (HvacDevice devc : ser.devices.flatten(HvacDevice.class)) {

      ObjectQuantity quant = (ObjectQuantity) devc.getQuantity();

      List<IHvacGeomComp> validRefs = new ArrayList<>();
      List<IHvacGeomComp> invalidRefs = new ArrayList<>();

      // References are split by whether the object is still in the obstruction tree. Entries that
      // are not HVAC geometry components are ignored.
      for (IPyroObject obj : quant.objects) {

        if (obj instanceof IHvacGeomComp) {

          if (ser.obstructions.containsDeep(obj)) {
            validRefs.add((IHvacGeomComp) obj);
          } else {
            invalidRefs.add((IHvacGeomComp) obj);
          }
        }
      }

      // If all references are gone, the device is deleted. If some are gone, the quantity is
      // recreated with only the valid references. If none are gone, the device is unchanged.
      if (validRefs.isEmpty() && !invalidRefs.isEmpty()) {

        warns.addWarning(
          new Warning(
            String.format(Intl.intl("The device %s contains references to HVAC components no longer defined in the model."),
                          devc.getName()),
            Intl.intl("Deleting device.")));

        toDelete.add(devc);

      } else if (!validRefs.isEmpty() && !invalidRefs.isEmpty()) {

        warns.addWarning(
          new Warning(
            String.format(
              Intl.intl("The device %s contains references to HVAC components no longer defined in the model."),
              devc.getName()),
            Intl.intl("Removing references to missing components.")));

        ObjectQuantity referenceQuant = (ObjectQuantity) devc.getQuantity();
        ObjectQuantity newQuant = referenceQuant.quantity
          .create(validRefs.stream().toArray(IPyroObject[]::new));
        devc.setQuantity(newQuant);
      }
    }

    // Devices are deleted after the loop so the device tree is not changed while it is being read.
    for (HvacDevice devc : toDelete) {
      ser.devices.remove(devc);
    }
  }

  private static void fixPre114SprayAndSprinklerLinkModels(Serialized ser, WarningReport<Warning> warns) {
    // Default spray models are built against the model's particles. Default sprinkler link models
    // are also added.
    ser.sprayModels.addDefaults(ser.particles);
    ser.sprkLinkModels.addDefaults();
  }

  private static void warnPre116WindRecords(Serialized ser, WarningReport<Warning> warns) {
    // Only warns. The record itself is not changed here.
    warns.addWarning(
      new Warning("Intermediate WIND record invalid.", "WIND record replaced with new default."));
  }

  private static void fixPre117PredefLumped(Serialized ser, WarningReport<Warning> warns) {
    for (ExSpec spec : ser.exSpecs.flatten()) {
      if (spec.getType() == ExSpec.TYPE_PREDEFINED) {
        // Predefined AIR and PRODUCTS become predefined lumped species, and other predefined
        // species keep their type.
        if (spec.getName().equals("AIR") || spec.getName().equals("PRODUCTS")) {
          spec.setType(ExSpec.TYPE_PREDEFINED_LUMPED);
        }
      }
    }
  }

  private static void updatePre119BackgroundSpecies(Serialized ser, WarningReport<Warning> warns) {
    for (ExSpec spec: ser.exSpecs.flatten()) {
      // The background flag is cleared on every species.
      spec.setIsBackgroundSpec(false);
    }
  }

  private static void updatePre120PredefSoot(Serialized ser, WarningReport<Warning> warns) {
    for (ExSpec spec : ser.exSpecs.flatten() ) {
      // Only the predefined SOOT species gets the library formula and molecular weight.
      if (spec.getName().equals(ExSpecList.Predefined.SOOT.getName()) && spec.isPredefined()) {
        ExSpec predefSoot = ExSpecList.Predefined.SOOT.spec;
        spec.setChemFormula(predefSoot.getChemFormula());
        spec.setMolecularWeight(predefSoot.getMolecularWeight());
      }
    }
  }

    //************************** Fix ups ****************************
    private static void updatePre121ProductsSpec(Serialized ser, WarningReport<Warning> warns)
    {
        for (ExSpec spec : ser.exSpecs.flatten())
        {
            if ((spec.getName().equals(ExSpecList.Predefined.PRODUCTS.getName())) && (spec.isPredefined()))
            {
                //Just assign known good chem formula/mw
                ExSpec predefProds = ExSpecList.Predefined.PRODUCTS.spec;
                
                spec.setChemFormula(predefProds.getChemFormula());
                spec.setMolecularWeight(predefProds.getMolecularWeight());
            }
        }
    }
    
    public static void removePre122deprecatedQuants(Serialized ser, WarningReport<Warning> warns)
    {
        // Follows the MASS_LOSS removal pattern, but for AVERAGE_SPECIFIC_HEAT across devices,
        // statistics, slices, isosurfaces and Plot3D quantities.
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        Set<IQuantity> averageSpecificHeat = new LinkedHashSet<IQuantity>();
        averageSpecificHeat.add(Quantity.AVERAGE_SPECIFIC_HEAT.create());
        
        //Get all the devices that report AVERAGE_SPECIFIC_HEAT
        List<IPyroObject> toRemove = new ArrayList<IPyroObject>();
        
        for (IMeasurer devc : ser.devices.flatten(IMeasurer.class))
        {
            for (int m = 0; m < devc.getNumMeasurements(); m++)
            {
                if (averageSpecificHeat.contains(devc.getQuantity(m)))
                {
                    toRemove.add(devc);
                    break;
                }
            }
        }
        
        //Get all statistic objects that report AVERAGE_SPECIFIC_HEAT
        for (IMeasurementStat stat : ser.msrStats.flatten())
        {
            if (averageSpecificHeat.contains(stat.getQuantity()))
                toRemove.add(stat);
        }
        
        //Get all slices that report AVERAGE_SPECIFIC_HEAT
        for (Slice slice : ser.slices.flatten())
        {
            if (averageSpecificHeat.contains(slice.getQuantity()))
                toRemove.add(slice);
        }
        
        //Get all iso that report AVERAGE_SPECIFIC_HEAT
        for (Isosurface isof : ser.isosurfaces.flatten())
        {
            if (averageSpecificHeat.contains(isof.getQuantity()))
                toRemove.add(isof);
        }
        
        //Remove pl3d
        Set<IQuantity> pl3dQuants = new LinkedHashSet<IQuantity>(ser.plot3d.getQuantities());
        // The warning below is based on the collected objects only, so a reference in Plot3D alone
        // is removed without it.
        if (pl3dQuants.removeAll(averageSpecificHeat))
            ser.plot3d.setQuantities(pl3dQuants);
        
        //Tell user if  average specific heat is going to be removed
        boolean quantityReferenced = !toRemove.isEmpty();
        
        if (quantityReferenced)
            warns.addWarning(new Warning(Intl.intl("Quantity AVERAGE_SPECIFIC_HEAT is no longer supported."), 
                    Intl.intl("All references to AVERAGE_SPECIFIC_HEAT have been removed.")));
        
        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        
        ser.setDomain(null);
    }
    
    public static void warnPre125deprecatedField(Serialized ser, WarningReport<Warning> warns)
    {
        //User used to be able to set the HVAC time step parameter.  If set, then
        //warn that it has been removed and drop it.
        
        SimParams.Time timeData = ser.simParams.getTime();
        
        UnitDouble hvacTimeStep = timeData.getHvacTimeStep();
        if (hvacTimeStep != null)
        {
            //Field was set, warn user
            timeData.setHvacTimeStep(null);
            warns.addWarning(new Warning(Intl.intl("FDS field HVAC_DT has been deprecated by FDS."), 
                    Intl.intl("Field for HVAC Initial Time Step has been dropped.")));
        }
    }
    
    public static void updatePre126Surfs(Serialized ser, WarningReport<Warning> warns)
    {
        //All layered surfaces must set temperature to be calculated temp or a warning alert is thrown.
        
        for (Surface surf : ser.surfmgr.flatten())
        {
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) 
                continue;
            
            LayeredSurfDesc oldLayerProps = (LayeredSurfDesc)surf.getSurfDesc();
            
            //If already calculated TR, then nothing to change.
            if (oldLayerProps.d_temperature.isCalcTempTR())
                continue;
            
            // Starts from the TempRegulation defaults. It takes the surface's emissivity, heat
            // transfer coefficient and logarithmic flag wherever they differ, and a null
            // coefficient keeps the default.
            double emissivity = TempRegulation.getDefaultEmissivity();
            UnitDouble htCoef = TempRegulation.getDefaultHtCoef();
            boolean log = TempRegulation.getDefaultLog();
            
            //If emissivity set, grab that
            TempRegulation.ThermalBCs bcs = oldLayerProps.d_temperature.d_thermalBCs;
            if (bcs.d_emissivity != emissivity)
                emissivity = bcs.d_emissivity;
            
            if (oldLayerProps.d_temperature.d_htCoef != null)
            {
                if (oldLayerProps.d_temperature.d_htCoef != htCoef)
                    htCoef = oldLayerProps.d_temperature.d_htCoef;
            }
            if (oldLayerProps.d_temperature.d_logarithmic != log)
                log = oldLayerProps.d_temperature.d_logarithmic;
            
            TempRegulation newReg = TempRegulation.newCalcTempTR(emissivity, htCoef, log);
            
            // This constructor form takes slip as its second argument. The rebuilt description
            // keeps all other fields and only swaps in newReg.
            ISurfDesc newDesc = new LayeredSurfDesc(oldLayerProps.d_geometry, 
                    oldLayerProps.d_slip, oldLayerProps.d_iReac, oldLayerProps.d_surfComp,
                    oldLayerProps.d_specInj, oldLayerProps.d_partInj, oldLayerProps.d_burnAway,
                    oldLayerProps.d_leakPath, newReg);
            
            surf.setSurfDesc(newDesc);
            
            //Warn user
            warns.addWarning(new Warning(Intl.intl("Layered surfaces must use the Temperature Calculated boundary condition."),
                    String.format(Intl.intl("Surface %s now uses a Temperature Calculated boundary condition."), surf.getName())));
        }
    }
    
    //Removes any leak paths that have at least one end pointing to nothing.
    public static void fixPre128Leaks(Serialized ser, WarningReport<Warning> warns)
    {
        List<Leak> toPurge = new ArrayList<Leak>();
        
        for (IBridgeObj b : ser.bridges.flatten())
        {
            if (!(b instanceof Leak))
                continue;
            else
            {
                Leak l = (Leak)b;
                // containsZone(null) is true when an end has no zone. Such leaks are removed
                // without a warning.
                if (l.containsZone(null))
                {
                    toPurge.add(l);
                    continue;
                }
            }
        }
        
        ser.bridges.removeAll(toPurge);
    }
    
    //Changes Aspirator alarm setpoint units.
    public static void fixPre131AspiratorUnits(Serialized ser, WarningReport<Warning> warns)
    {
        for (Aspirator asp : ser.devices.flatten(Aspirator.class))
        {
            // Aspirators without alarm info are skipped.
            AlarmInfo alarm = asp.getMsrInfo().getAlarmInfo();
            if (alarm == null)
                continue;
            
            UnitDouble oldSetpoint = alarm.setpoint;
            
            // The trip flags carry over unchanged, and only the setpoint's unit is replaced.
            int tripFlags = alarm.tripFlags;
            
            //Keep the raw setpoint value, reinterpreted in the new unit
            UnitDouble newSetpoint = SIUS.newud(oldSetpoint.getRawValue(), UnitSystem.ASPIRATION);
            
            //Update
            asp.getMsrInfo().setAlarmInfo(new AlarmInfo(newSetpoint, tripFlags));
        }
    }
    
    //Rebuild the TempRegulation of each LayeredSurfDesc as a calculated-temperature one.
    public static void fixPre133ThermalBCs(Serialized ser, WarningReport<Warning> warns)
    {
        for (Surface surf : ser.surfmgr.flatten())
        {
            if (surf.getSurfDesc() instanceof LayeredSurfDesc)
            {
                // Every layered surface's regulation is rebuilt as a calculated-temperature one
                // from its emissivity, heat transfer coefficient and logarithmic flag, whatever
                // kind it was before.
                LayeredSurfDesc lsd = (LayeredSurfDesc)surf.getSurfDesc();
                TempRegulation legacyTR = lsd.d_temperature;
                
                //Port
                TempRegulation newTR = TempRegulation.newCalcTempTR(
                        legacyTR.d_thermalBCs.d_emissivity, legacyTR.d_htCoef, legacyTR.d_logarithmic);
                
                surf.setSurfDesc(new LayeredSurfDesc(lsd.d_geometry, lsd.d_slip, lsd.d_iReac, 
                        lsd.d_surfComp, lsd.d_specInj, lsd.d_partInj, lsd.d_burnAway, lsd.d_leakPath, newTR));
            }
        }
    }
    
    //Drop ramp and change SurfComposition's initial temperature to Variant
    public static void fixPre134SurfaceProps(Serialized ser, WarningReport<Warning> warns)
    {
        for (Surface surf : ser.surfmgr.flatten())
        {
            if (surf.getSurfDesc() instanceof LayeredSurfDesc)
            {
                LayeredSurfDesc lsdOld = (LayeredSurfDesc)surf.getSurfDesc();
                SurfComposition temp = lsdOld.d_surfComp;
                
                TimeFunction defFunc = TimeFunction.newDefault();
                
                // Warns when a non-default temperature ramp was set. The ramp is dropped either
                // way, because the composition is rebuilt without it.
                if (!defFunc.equals(temp.d_tempRamp))
                    warns.addWarning(new Warning(Intl.intl(String.format("Invalid Temperature Ramp applied in Surface Props to Surface %s.",
                            surf.getName())),
                            Intl.intl("Invalid Temperature Ramp will be removed.")));
                
                //Make newInnerTemp a new constant variant
                //If something is incorrectly set as the innerTemp value default to
                //20 Celsius.
                Variant newInnerTemp = (temp.d_initInnerTemp != null) ? Variant.constant(temp.d_initInnerTemp) :
                    Variant.constant(new UnitDouble(20.0, SI.CELSIUS));
                
                //Strip ramp and set newInnerTemp
                SurfComposition newComp = new SurfComposition(newInnerTemp, temp.d_backing, temp.d_layerDivide, temp.d_layers);
                
                //Make new surf desc with new comp
                surf.setSurfDesc(new LayeredSurfDesc(lsdOld.d_geometry, lsdOld.d_iReac, 
                        newComp, lsdOld.d_specInj, lsdOld.d_partInj, lsdOld.d_burnAway, lsdOld.d_leakPath, lsdOld.d_temperature));
            }
        }
    }
    
    //Force state at time of user's save to be known at first.
    
    public static void fixPre135ScenarioData(Serialized ser, WarningReport<Warning> warns)
    {
        // The active scenario records the status of each member object, using the members that
        // PyroMod.getMembers(ser, false) returns.
        for (IPyroObject obj : PyroMod.getMembers(ser, false))
            ser.scenarios.getActive().recordStatus(obj);
    }
    
    //user may have existing YPlus devices that are now invalid.
    public static void fixPre138ViscousWallUnitsQuantity(Serialized ser, WarningReport<Warning> warns)
    {
        Set<IDevice> toDelete = new HashSet<IDevice>();
        
        //Search on devices for YPLUS quantities
        for (IDevice dev : ser.devices.flatten())
        {
            if (dev instanceof GasPointMeasurer)
            {
                GasPointMeasurer yplusMsr = (GasPointMeasurer)dev;
                
                // YPLUS is matched by identity on the underlying quantity. removeObjs removes the
                // devices and qualifying dependents and warns for each.
                if (yplusMsr.getQuantity().get() == Quantity.YPLUS)
                    toDelete.add(dev);
            }
        }
        
        if (!toDelete.isEmpty())
        {
            //Remove all users of the offending objs
            PyroMod tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(), toDelete, warns);
        }
    }
    
    public static void fixPre139CpuPerTimeStepQuantity(Serialized ser, WarningReport<Warning> warns)
    {
        Set<IDevice> toDelete = new HashSet<IDevice>();
        
        //Search on devices for CPU_TIME_PER_STEP quantities
        for (IDevice dev : ser.devices.flatten())
        {
            if (dev instanceof GasPointMeasurer)
            {
                GasPointMeasurer yplusMsr = (GasPointMeasurer)dev;
                
                // Same as the YPLUS pass, matching CPU_TIME_PER_STEP. The local name yplusMsr is
                // reused here.
                if (yplusMsr.getQuantity().get() == Quantity.CPU_TIME_PER_STEP)
                    toDelete.add(dev);
            }
        }
        
        if (!toDelete.isEmpty())
        {
            //Remove all users of the offending objs
            PyroMod tempMod = new PyroMod(ser, false, false);
            removeObjs(tempMod, tempMod.getDependencies(), toDelete, warns);
        }
    }
    
    //Search for periodic wind vents and replace surface (force FLOW_ONLY surf) and warn
    public static void warnPre140PeriodicWindVent(Serialized ser, WarningReport<Warning> warns)
    {
        for (IModelObj obj : ser.obstructions.flatten())
        {
            if (obj instanceof Vent)
            {
                Vent v = (Vent)obj;
                
                //If has WIND custom property, remove and set surface
                Map<String, String> propMap = new LinkedHashMap<String, String>(v.getCustomFDSProps().getProps());
                
                // A vent with a WIND custom property loses it and is switched to the predefined
                // PERIODIC_FLOW_ONLY surface, with a warning naming the vent.
                if (propMap.containsKey("WIND"))
                {
                    propMap.remove("WIND");
                    v.setSurface(ser.surfmgr.get(PredefSurf.PERIODIC_FLOW_ONLY));
                    v.setCustomFDSProps(CustomFDSProps.get(propMap));
                    
                    warns.addWarning(new Warning(
                            String.format(Intl.intl("%s is using a deprecated property WIND."), v.getName()), 
                            String.format(Intl.intl("The WIND property was removed and the SURF_ID was changed to PERIODIC_FLOW_ONLY."), v.getName())));
                }
            }
        }
    }
    
    //Remove all control value devices
    public static void prunePre142ControlValueDevices(Serialized ser, WarningReport<Warning> warns)
    {
        List<IDevice> toRemove = new ArrayList<IDevice>();
        
        for (IDevice devc : ser.devices.flatten())
        {
            if (devc instanceof ControlValueDevice)
                toRemove.add(devc);
        }
        
        // Removed directly from the device tree, without dependency clean-up and without a
        // warning.
        ser.devices.removeAll(toRemove);
    }
    
    //Reinterpret all legacy MultiplyOps (scalar and logic) into new MathControls
    public static void reinterpretPre143MultiplyOps(Serialized ser)
    {
        //Find every legMult being used by a control bridge. Add them to the list
        //of multiplies to reinterpret.
        List<MultiplyOp> toReinterpret = new ArrayList<MultiplyOp>();
        
        for (ControlBridge cb : ser.controls.flatten())
        {
            // The first connected source of a math control is taken as its operation. Only legacy
            // MultiplyOp instances are collected.
            if (cb.isMathControl())
            {
                //Examine the math control
                AMathOp mathOp = (AMathOp)cb.getInputPin().getConnectedSources().iterator().next();
                
                // The collected operations drive both the dependency snapshot and the replacement
                // loop.
                if (mathOp instanceof MultiplyOp)
                    toReinterpret.add((MultiplyOp)mathOp);
            }
        }
        
        //Dependencies will come from mod... new MultiplyOp would be in another dep snapshot
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        //Get the links of the legacy multiplyops we are
        //going to reinterpret
        DepSnapshot dss = tempMod.getDependencies(toReinterpret);
        
        // For each legacy multiply, a new MultiplyOp is created, alarm and enabled settings are
        // copied, its inputs are moved over, and the bridges that read its outputs are rewired.
        for (MultiplyOp legMult : toReinterpret)
        {
            //Create a new mult to replace legMult
            eltabex.domain.controls.MathOps.MultiplyOp manyInputMult = new eltabex.domain.controls.MathOps.MultiplyOp();
            
            MeasureOutInfo newInfo = manyInputMult.getMeasureInfo();
            MeasureOutInfo legInfo = legMult.getMeasureInfo();
            
            //Set info vals
            newInfo.setAlarmInfo(legInfo.getAlarmInfo());
            // Alarm info and the enabled flag carry over from the legacy operation.
            newInfo.setEnabled(legInfo.isEnabled());
            
            //Now move connections over to the new multiply
            Set<? extends IOutPin> sourcePins = legMult.getInputPin().getConnections();
            // Iterates over a copy, because disconnect changes the pin's connection set during the
            // loop.
            for (IOutPin srcPin : new ArrayList<IOutPin>(sourcePins))
            {
                legMult.getInputPin().disconnect(srcPin);
                manyInputMult.getInputPin().connect(srcPin);
            }
            
            //Now for all dependencies that reported to the output of legMult, update them
            //with the new outputs of manyInputMult
            Set<Dependency> deps = dss.getDependents(legMult);
            
            //dep should be a control link
            for (Dependency dep : deps)
            {
                // Each dependent is expected to be a bridge adapter input pin. The instanceof test
                // below skips any other kind when assertions are off.
                assert(dep.source instanceof ControlBridge.ControlBridgeAdapterInPin);
                
                if (dep.source instanceof ControlBridge.ControlBridgeAdapterInPin)
                {
                    ControlBridge.ControlBridgeAdapterInPin bridgeInPin = 
                            (ControlBridge.ControlBridgeAdapterInPin)dep.source;
                    
                    //Disconnect both of the outputs of legacy mult; one is logical
                    //and one is numeric
                    bridgeInPin.disconnect(legMult.getLogicOut());
                    // Both legacy outputs are disconnected, and then every output of the new
                    // multiply is connected to the same bridge pin.
                    bridgeInPin.disconnect(legMult.getDoubleOut());
                    
                    //Connect the new outputs
                    for (IOutPin out : manyInputMult.getOutputPins())
                        bridgeInPin.connect(out);
                }   
            }
        }
    }
    
    /**
     * Covers devices and statistics only. Slices, isosurfaces and output quantities with HRRPUA
     * were handled by the pre-54 pass.
     */
    public static void removePre144HRRPUAQuantFromDevice(Serialized ser, WarningReport<Warning> warns)
    {
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        Set<IQuantity> hrrpua = new LinkedHashSet<IQuantity>();
        hrrpua.add(Quantity.HRRPUA.create());
        
        //Get all the devices that report HRRPUA
        List<IPyroObject> toRemove = new ArrayList<IPyroObject>();
        
        for (IMeasurer devc : ser.devices.flatten(IMeasurer.class))
        {
            for (int m = 0; m < devc.getNumMeasurements(); m++)
            {
                if (hrrpua.contains(devc.getQuantity(m)))
                {
                    toRemove.add(devc);
                    break;
                }
            }
        }
        
        //Get all statistic objects that report HRRPUA
        for (IMeasurementStat stat : ser.msrStats.flatten())
        {
            if (hrrpua.contains(stat.getQuantity()))
                toRemove.add(stat);
        }
        
        //Tell user if  hrrpua is going to be removed
        boolean quantityReferenced = !toRemove.isEmpty();
        
        if (quantityReferenced)
            warns.addWarning(new Warning(Intl.intl("Quantity HRRPUA is only supported as a solid-phase device."), 
                    Intl.intl("All invalid references to HRRPUA have been removed.")));
        
        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        
        ser.setDomain(null);
    }
    
    //Just scan through devices and remove invalid
    public static void removeBadQuantityRefs(Serialized ser, WarningReport<Warning> warns)
    {
        // Runs for every file version from updateData, catching devices whose quantity is missing.
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        //Get all the devices that reference a missing quantity
        List<IPyroObject> toRemove = new ArrayList<IPyroObject>();
        
        for (AMeasuringDevc devc : ser.devices.flatten(AMeasuringDevc.class))
        {
            // A null quantity at any measurement index flags the device. The break keeps it from
            // being added twice.
            for (int m = 0; m < devc.getNumMeasurements(); m++)
            {
                //Got a reference to nothing.  flag devc for removal
                if (devc.getQuantity(m) == null)
                {
                    toRemove.add(devc);
                    break;
                }
            }
        }
        
        //Tell user if any device is going to be removed because of a null quantity
        boolean quantityReferenced = !toRemove.isEmpty();
        
        if (quantityReferenced)
            warns.addWarning(new Warning(Intl.intl("Some devices are referencing non-existent quantities."), 
                    Intl.intl("Invalid devices will be removed.")));
        
        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        
        ser.setDomain(null);
    }
    
    private static void fixPre149DefaultSurfs(Serialized ser, WarningReport<Warning> warns)
    {
        //Refresh the default surface through a temporary domain
        
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        // refreshDefaultSurface is run through the temporary domain, and setDomain(null) then
        // detaches it.
        tempMod.refreshDefaultSurface();
        
        ser.setDomain(null);
    }
    
    private static void fixPre150FlowMeasurers(Serialized ser, WarningReport<Warning> warns)
    {
        for (FlowMeasurer devc : ser.devices.flatten(FlowMeasurer.class))
        {
            // The plane of the device's rectangle selects the axis-specific quantity, so HEAT_FLOW
            // on an X plane becomes ENTHALPY_FLOW_X. Wall quantities map to one quantity
            // regardless of plane.
            byte plane = devc.getRect().d_plane;
            Quantity newQuant = null;
            
            if (devc.getQuantity().get().equals(Quantity.HEAT_FLOW))
            {
                switch (plane)
                {
                    case AARectangle.X:
                        newQuant = Quantity.ENTHALPY_FLOW_X;
                        break;
                    case AARectangle.Y:
                        newQuant = Quantity.ENTHALPY_FLOW_Y;
                        break;
                    case AARectangle.Z:
                        newQuant = Quantity.ENTHALPY_FLOW_Z;
                        break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.HEAT_FLOW_WALL))
            {
                newQuant = Quantity.ENTHALPY_FLOW_WALL;
            }
            else if (devc.getQuantity().get().equals(Quantity.MASS_FLOW))
            {
                switch (plane)
                {
                    case AARectangle.X:
                        newQuant = Quantity.NOSPEC_MASS_FLOW_X;
                        break;
                    case AARectangle.Y:
                        newQuant = Quantity.NOSPEC_MASS_FLOW_Y;
                        break;
                    case AARectangle.Z:
                        newQuant = Quantity.NOSPEC_MASS_FLOW_Z;
                        break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.MASS_FLOW_WALL))
            {
                newQuant = Quantity.NOSPEC_MASS_FLOW;
            }
            else if (devc.getQuantity().get().equals(Quantity.VOLUME_FLOW))
            {
                switch (plane)
                {
                    case AARectangle.X:
                        newQuant = Quantity.VOLUME_FLOW_X;
                        break;
                    case AARectangle.Y:
                        newQuant = Quantity.VOLUME_FLOW_Y;
                        break;
                    case AARectangle.Z:
                        newQuant = Quantity.VOLUME_FLOW_Z;
                        break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.VOLUME_FLOW_WALL))
            {
                newQuant = Quantity.VOLUME_FLOW_BOUNDARY;
            }
            
            IQuantity newMsr = newQuant.create();
            // The unit comes from the running application's unit system for the new quantity's
            // unit type, so EltaBex.getApp() must be non-null here.
            Unit newUnit = EltaBex.getApp().getUnitSystem().getUnit(newMsr.get().unitType);
            devc.setQuantity(newMsr, newUnit);
        }
    }
    
    private static void fixPre151SurfaceReferences(Serialized ser, WarningReport<Warning> warns)
    {
        //Replace all PERIODIC_FLOW_ONLY surfaces on obsts with the default surface
        
        SimParams.Misc miscData = ser.simParams.getMisc();
        miscData.getSurfDefault();
        
        for (Obstruction obst : ser.obstructions.flatten(Obstruction.class))
        {
            String obstName = obst.getName();
            Surface[] surfs = obst.getSurfaces();
            
            boolean surfChanged = false;
            
            // Faces using the predefined PERIODIC_FLOW_ONLY surface are replaced in the array with
            // the default surface object.
            for (int i = 0; i < surfs.length; i++)
            {
                Surface surf = surfs[i];
                
                if (surf.isPredefined(PredefSurf.PERIODIC_FLOW_ONLY))
                {
                    surfs[i] = ser.surfmgr.getDefaultSurfaceObj();
                    
                    surfChanged = true;
                }
            }
            
            if (surfChanged)
            {
                // Written back once per obstruction, with one warning naming it.
                obst.setSurfaces(surfs);
                
                String msg = Intl.intl("PERIODIC_FLOW_ONLY Surface is invalid for Obstructions.");
                String action = String.format(Intl.intl("Replaced PERIODIC_FLOW_ONLY Surface(s) with Default Surface on Obstruction \"%s\""), obstName);
                
                warns.addWarning(new Warning(msg, action));
            }
        }
    }
    
    //2D slices exist in their own name gen.  3D slices also.
    private static void fixPre152SliceNames(Serialized ser, WarningReport<Warning> warns)
    {
        for (PlanarSlice slice : ser.slices.flatten())
        {
            NameGenerator ng = ser.sliceNames;
            // Every planar slice is renamed from the base "Slice", and each new name is
            // registered, so the next slice gets a different name. This runs whatever names the
            // slices had before.
            slice.setName(ng.generateValidName(Intl.intl("Slice")));
            ng.registerName(slice.getName());
        }
        
        for (VolumeSlice slice : ser.slices3d.flatten())
        {
            NameGenerator ng = ser.slice3dNames;
            // Volume slices keep their own name as the base and use the separate 3D generator.
            slice.setName(ng.generateValidName(slice.getName()));
            ng.registerName(slice.getName());
        }
    }
    
    /**
     * Each control bridge loses its links to latch controls through removeLinks.
     */
    private static void prunePre153LatchControls(Serialized ser, WarningReport warns)
    {
        //Loop over every cb and remove its links to latch controls
        for (ControlBridge cb : ser.controls.flatten())
            eltabex.domain.controls.Util.removeLinks(cb, LatchCtrl.class);
    }


    /**
     * If any incorrect defaults exist for the LOSS value on HvacLeak objects,
     * update to the correct default value and generate a warning to notify
     * the user of the change.
     */
    @SuppressWarnings("deprecation")
    private static void updatePre154HvacLeakDefaultLossValue(Serialized ser, WarningReport warns) {
        for (IHvacObject hvac : ser.hvacSystem.flatten()) {
            if (!(hvac instanceof HvacLeak leak))
                continue;

            // pre-154 default value was erroneously stored as 0.0,
            // but the correct/valid default value is 1.0
            UnitDouble loss = leak.getLoss();
            // Only a loss of exactly 0.0 is treated as the old default and becomes a dimensionless
            // 1.0.
            if (loss.getValueNoUnit() == 0.0) {
                leak.setLoss(new UnitDouble(1.0, Unit.ONE));

                var msg = String.format(Intl.intl("Incorrect default LOSS value on HVAC Leak %s"), leak.getName());
                var act = String.format(Intl.intl("HVAC Leak %s updated to corrected default of 1.0"), leak.getName());

                warns.addWarning(new Warning(msg, act));
            }
        }
    }

    /**
     * Upgrades Slice name scheme, regenerating each VolumeSlice name from its
     * pre-152 name.
     */
    private static void updateVolumeSliceNamesPre156(Serialized ser, WarningReport<Warning> warns) {
        for (VolumeSlice slice : ser.slices3d.flatten()) {
            var ng = ser.slice3dNames;
            // The new name is generated from the name stored before format 152 and registered, so
            // later slices avoid it.
            slice.setName(ng.generateValidName(slice.getPre152Name()));
            ng.registerName(slice.getName());
        }
    }

    /**
     * In the case where multiple reactions were defined for a simple-chemistry
     * model (legacy), remove or update the fuel Species. Does nothing if no
     * existing simple-chemistry reactions exist.
     */
    private static void updatePre158SimpleChemistry(Serialized ser,
                                                    WarningReport warnings)
    {
        @SuppressWarnings("deprecation")
        ExSpec sharedLegacyFuel = ser.exSpecs
            .flatten(spec -> spec.isReacFuel()).stream().findFirst().orElse(null);
        boolean hasLegacyReacFuel = sharedLegacyFuel != null;
        if (!hasLegacyReacFuel)  // no simple chemistry Reactions -> nothing to do
            return;

        int numReacs = 0;
        boolean hasActiveReac = false;

        for (var r : ser.reactions.flatten(r -> r.getFuel().isReacFuel())) {
            ++numReacs;

            if (r.isActive()) {
                r.getFuel().setReactionForFuel(r);
                hasActiveReac = true;
            }
            else
                ser.exSpecs.generateFuelForReaction(r, true);
        }

        boolean isMultiReac = numReacs > 1;
        if (hasLegacyReacFuel && !hasActiveReac) {
            // if reacFuel defined, and there were no *active* reactions using the legacy fuel --
            // remove the fuel Species:
            var tempMod = new PyroMod(ser, /*overrideDisabled*/false, /*initializing*/false);
            removeObjs(tempMod, tempMod.getDependencies(),
                       Arrays.asList(sharedLegacyFuel), warnings);
            ser.setDomain(null);
        }
        else if (isMultiReac && hasLegacyReacFuel)
            warnings.addWarning(new Warning(
                Intl.intl("Simple chemistry Reactions no longer use a shared fuel Species."),
                Intl.intl("Inactive simple chemistry Reactions now reference a uniquely named fuel Species.")
            ));
    }

    /**
     * In the case where a legacy simple-chem model had only disabled Reactions,
     * 'fuel' Species is removed. Otherwise, fuel Species is modified to be a
     * regular Species.
     */
    public static void updatePre159SimpleChemistry(Serialized ser, WarningReport warns) {
        @SuppressWarnings("deprecation")
        ExSpec sharedLegacyFuel = ser.exSpecs
            .flatten(spec -> spec.isReacFuel()).stream().findFirst().orElse(null);
        // The first species flagged as a reaction fuel is treated as the shared legacy fuel.
        // Without one, the method returns at once.
        boolean hasLegacyReacFuel = sharedLegacyFuel != null;
        if (!hasLegacyReacFuel)
            return;

        // Only an active simple-chemistry reaction counts. If there is none, the legacy fuel and
        // its qualifying dependents are removed.
        var activeSimpleChem = ser.reactions.flatten(r -> r.getFuel().isReacFuel() && r.isActive())
            .stream().findFirst().orElse(null);

        if (activeSimpleChem == null) {
            // remove the fuel from the model, because it is not used by any active
            // simple chemistry reactions
            var tempMod = new PyroMod(ser, /*overrideDisabled*/false, /*initializing*/false);
            removeObjs(tempMod, tempMod.getDependencies(), Arrays.asList(sharedLegacyFuel), warns);
            ser.setDomain(null);
        }
        else {
            // Pre-159 simple chem reactions have values for N, C, H, O. We must create a Species
            // with a fixed composition with these legacy values.
            ExSpec newSpec = new ExSpec(sharedLegacyFuel.getName(), ExSpec.TYPE_PRIMITIVE);
            // The formula concatenates the C, H, O and N values in that order, each after its
            // letter, using the active reaction's counts.
            String comp = "C" + activeSimpleChem.getC() + "H" + activeSimpleChem.getH()
                          + "O" + activeSimpleChem.getO() + "N" + activeSimpleChem.getN();
            newSpec.setChemFormula(comp);

            // The new species is added, references are redirected, and only then is the legacy
            // fuel removed. This order means the new species exists before references move to it,
            // and the old one goes only once nothing points at it.
            ser.exSpecs.add(newSpec);
            replaceRefs(ser, sharedLegacyFuel, newSpec);
            ser.exSpecs.remove(sharedLegacyFuel);
            warns.addWarning(new Warning(
                Intl.intl("Reactions may no longer reference a Fuel that is not explicitly defined as a Species."),
                String.format(Intl.intl("Fuel Species %s converted to a traditional Species."), newSpec.getName())
            ));
        }
    }

    /** Warn user if any simple-chemistry Reactions have been changed from the default SOOT_H_FRACTION. */
    public static void warnPre160SootHFraction(Serialized ser, WarningReport warns) {
        // Only simple-chem reactions have this property now, so warn if any were non-default:
        Collection<Reaction> reacsToWarn = new ArrayList<>();

        // The default is 0.10, compared with a tolerance of 1e-6. Only simple-chemistry reactions
        // are checked.
        double defaultSootFracValue = 0.10;
        for (Reaction reac : ser.reactions.flatten(r -> r.isSimpleChemReaction())) {
            if(!theUtil.eq(reac.getSootHFraction(), defaultSootFracValue, 1e-6))
                reacsToWarn.add(reac);
        }

        // One warning for all changed reactions. The reactions themselves are not modified here.
        if (!reacsToWarn.isEmpty()) {
            warns.addWarning(new Warning(
                String.format(Intl.intl("The parameter %s is no longer supported as of FDS 6.8.0."), "SOOT_H_FRACTION"),
                String.format(Intl.intl("%s removed from all simple chemistry reactions."), "SOOT_H_FRACTION")
            ));
        }
    }
    
    /** If a particle is solid, make sure it has a defined surface. */
    public static void fixPre162SolidParticles(Serialized ser, WarningReport warns) {
        Surface defSurf = ser.surfmgr.getDefaultSurfaceObj();

        for (Particle part : ser.particles.flatten(p -> p.isSolidPart())) {
            // Solid particles with no surface get the default surface object, and those with a
            // surface keep it.
            if (part.getSurface() == null)
                part.setSurface(defSurf);
        }
    }

    /**
     * Removes any use of HVAC_DUCT_ENERGY_FLOW from the model,
     * prompting users with a warning.
     */
    public static void removePre163HvacQuant(Serialized ser, WarningReport warns) {
        var tempMod = new PyroMod(ser, /*overrideDisabled*/false, /*initializing*/false);
        List<IPyroObject> toRemove = new ArrayList<>();
        for (HvacDevice devc : ser.devices.flatten(HvacDevice.class)) {
            // Compared against a newly created HVAC_DUCT_ENERGY_FLOW quantity, so equality rather
            // than identity decides the match.
            if (Quantity.HVAC_DUCT_ENERGY_FLOW.create().equals(devc.getQuantity())) {
                toRemove.add(devc);
            }
        }

        boolean quantityReferenced = !toRemove.isEmpty();
        if (quantityReferenced) {
            warns.addWarning(new Warning(
                Intl.intl("Quantity HVAC_DUCT_ENERGY_FLOW is no longer supported."),
                Intl.intl("All references to HVAC_DUCT_ENERGY_FLOW have been removed.")
            ));
        }

        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        ser.setDomain(null);
    }

    /**
     * Replace pre-164 FED devices which use FED quantity in GasPointMeasurer
     * with FEDMeasurers using the default CO predictor.
     */
    public static void updatePre164FEDDevices(Serialized ser, WarningReport warns) {
        Map<IDevice, IDevice> changeList = new HashMap<>();

        // Create FEDMeasurer equivalents of any FED GasPointMeasurers, and
        // record their replacements in a map. The replacements are not done yet
        // so that the model is not disturbed or invalidated while iterating.
        for (var dev : ser.devices.flatten(GasPointMeasurer.class)) {
            if (dev.getQuantity().get() == Quantity.FED) {
                GasPointMeasurer fm = new FEDMeasurer(
                    dev.getName(),
                    FEDMeasurer.FEDACT_LIGHT, // default CO predictor was Light Activity
                    dev.getLocation()
                );

                // getCustomFDSTypes fills recType. Only the first type's custom properties are
                // copied, so the device must report at least one type.
                List<String> recType = new ArrayList<>(1);
                dev.getCustomFDSTypes(recType);
                CustomFDSProps props = dev.getCustomFDSProps(recType.get(0));
                fm.setCustomFDSProps(recType.get(0), props);

                // The alarm info carries over to the new FEDMeasurer.
                fm.getMsrInfo().setAlarmInfo(dev.getMsrInfo().getAlarmInfo());
                changeList.put(dev, fm);
            }
        }

        if (!changeList.isEmpty()) {
            // Add new FEDMeasurers to model and update all references
            // to the old FED GasPointMeasurers:
            var tempMod = new PyroMod(ser, /*overrideDisabled*/false, /*initializing*/false);
            DepSnapshot deps = tempMod.getDependencies();
            // The snapshot is taken before the new devices are added, so it lists only the old
            // devices' dependents.
            ser.devices.addAll(changeList.values());

            for (var kvPair : changeList.entrySet()) {
                // Each dependent of an old device is redirected to its replacement, and one
                // warning is added per device.
                replaceRefs(deps, kvPair.getKey(), kvPair.getValue());
                warns.addWarning(new Warning(
                    String.format(Intl.intl("'%s' uses old FED Device."), kvPair.getKey().getName()),
                    Intl.intl("Unspecified 'Activity Level' set to 'Light Activity' (default).")
                ));
            }

            // delete old FED devices from model
            ser.devices.removeAll(changeList.keySet());
        }
    }

    /**
     * Regenerate results IDs for all objects in the model.
     * This must be done <b>after</b> all old objects have been updated to their
     * correct, post-change versions.
     *
     * @param file The file the model is read from; its name and length seed the
     *             ID generator. If empty, a seed of 0 is used.
     */
    public static void regeneratePre147ResultsIds(
        Optional<File> file, Serialized ser, WarningReport<Warning> warns
    ) {
        // The seed is Objects.hash of the file name and length, so the same name and length give
        // the same seed on every load.
        var gen = file
            .map(f -> new ResultsIdGen(Objects.hash(f.getName(), f.length())))
            // this is just an arbitrary default value
            .orElse(new ResultsIdGen(0L));

        // Every APyroObject reached from the model's members is given IDs from the one generator,
        // and the results archive after them.
        for (APyroObject obj : Hierarchy.flatten(PyroMod.getMembers(ser, true), APyroObject.class))
            obj.generateResultsIds(gen);

        ser.resultsArchive.generateResultsIds(gen);
    }

    /**
     * For all objects referencing <code>toReplace</code> by any means, this causes them
     * to reference <code>replacement</code> instead.
     *
     * @param toReplace Object to find references for.
     * @param replacement Object to replace instances of <code>toReplace</code> with.
     *                    Must not be null.
     */
    private static void replaceRefs(Serialized ser, IPyroObject toReplace, IPyroObject replacement)
    {
        // Builds a snapshot for toReplace alone. The DepSnapshot overload lets one snapshot serve
        // several replacements.
        var tempMod = new PyroMod(ser, /*overrideDisabled*/false, /*initializing*/false);
        var depSnap = tempMod.getDependencies(toReplace);
        replaceRefs(depSnap, toReplace, replacement);
    }

    private static void replaceRefs(DepSnapshot depSnap, IPyroObject toReplace, IPyroObject replacement)
    {
        var deps = depSnap.getDependents(toReplace);
        // taskReplaceDep returns a task, which is run at once for each dependent.
        for (Dependency dep : deps)
            dep.source.taskReplaceDep(toReplace, replacement).run();
    }

    /**
     * Replaces all dependencies on <code>objs</code> with null. Removes objects in <code>objs</code> from model.
     *
     * @param objs Objects to remove from model. All references to objects in <code>objs</code> will be dropped.
     */
    private static void removeObjs(PyroMod              domain,
                                   DepSnapshot          ss,
                                   Collection<? extends IPyroObject>   objs,
                                   WarningReport<Warning> warns)
    {
        // Find all objects that can be scheduled for deletion, owing to references to objects in toRemove
        Set<IPyroObject> allToRemove = new LinkedIdentityHashSet();
        // Works as a cascade. Each round marks the current set. Every dependent of a marked object
        // is then either queued for deletion (strong link, not yet marked, and allowed by
        // Util.canDelete) or has its reference set to null. Queued objects form the next round,
        // and the loop ends when a round queues nothing.
        Set<IPyroObject> toRemove = new LinkedIdentityHashSet((Collection) objs);
        while (!toRemove.isEmpty()) {
            allToRemove.addAll(toRemove);
            Set<IPyroObject> incidentalDeletes = new LinkedIdentityHashSet();

            for (IPyroObject remObj : toRemove) {
                var deps = ss.getDependents(remObj);
                for (var dep : deps) {
                    // Required links are not expected among the dependents. This is only checked
                    // when assertions are enabled.
                    assert (dep.link != DLink.REQUIRED);
                    // if it is referenced by a non-allToRemove object with a strong reference, and
                    //  is safe to delete, add it to the deletion list:
                    if ((dep.link == DLink.STRONG) &&
                         (dep.source instanceof IPyroObject) &&
                         !allToRemove.contains((IPyroObject)dep.source) &&
                         Util.canDelete(domain, dep.source)
                       )
                    {
                        // For example, removing device D that control C strongly references queues
                        // C, if C can be deleted. C's own dependents are handled in the next
                        // round.
                        incidentalDeletes.add((IPyroObject)dep.source);
                    }
                    else
                        dep.source.taskReplaceDep(remObj, null).run();
                }
            }

            // objects scheduled for incidental deletion are processed next:
            toRemove = incidentalDeletes;
        }
        // Remove objects from containers (as required):
        for (IPyroObject obj : allToRemove) {
            // Objects whose parent is not a group are marked but not taken out of any container,
            // and they produce no warning.
            IPyroObject parent = obj.getParent();
            if (parent instanceof Composite) {
                String catName = Util.getCatName(obj);

                String msg    = String.format(Intl.intl("The %s, %s, is no longer valid."), catName, Util.getName(obj));
                String action = String.format(Intl.intl("Removed %s from the model."), catName);
                warns.addWarning(new Warning(msg, action));

                ((Composite)parent).remove(obj);
            }
        }
    }

    private void initUnitReplacements()
    {
        // Both the SI form and the English form of the old extinguishing coefficient unit map to
        // the current unit. Files older than 141 get this mapping.
        addUnitReplacement(141, SI.METER.pow(2).multiply(SI.SECOND).divide(SI.KILOGRAM), SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
        addUnitReplacement(141, NonSI.FOOT.pow(2).multiply(SI.SECOND).divide(NonSI.POUND), EnglishUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
    }

    @SuppressWarnings("rawtypes")
    private void initLegClasses()
    {
        // Keys are the first format that no longer uses the old name. A version-49 file maps the
        // old Variant names, and a version-50 file does not.
        addLegClass(50, "eltabex.domain.Variant", eltabex.legacy.v49.domain.Variant.class);
        addLegClass(50, "eltabex.domain.Variant$UnitDoubleVar", eltabex.legacy.v49.domain.Variant.UnitDoubleVar.class);
        addLegClass(50, "eltabex.domain.Variant$RampVar", eltabex.legacy.v49.domain.Variant.RampVar.class);

        // Vent, VentGeom and FireSpread appear under both 77 and 79. resolveClass takes the lowest
        // key above the file version, so a version-76 file gets the v76 classes and a version-77
        // or 78 file gets the v78 ones.
        addLegClass(77, "eltabex.domain.geom.Vent", eltabex.legacy.v76.domain.geom.Vent.class);
        addLegClass(77, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v76.domain.geom.Vent.VentGeom.class);
        addLegClass(77, "eltabex.domain.geom.FireSpread", FireSpread.class);

        addLegClass(79, "eltabex.domain.geom.Vent", eltabex.legacy.v78.domain.geom.Vent.class);
        addLegClass(79, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v78.domain.geom.Vent.VentGeom.class);
        addLegClass(79, "eltabex.domain.geom.FireSpread", eltabex.legacy.v78.domain.geom.FireSpread.class);

        addLegClass(87, "eltabex.geom.TexCoordGenerator", TexCoordGenerator.class);
        // Old nested class names ending in $1 and $2 map to the classes of the legacy DEFAULT_PRIM
        // and DEFAULT_OBJ instances.
        addLegClass(87, "eltabex.geom.TexCoordGenerator$1", TexCoordGenerator.DEFAULT_PRIM.getClass());
        addLegClass(87, "eltabex.geom.TexCoordGenerator$2", TexCoordGenerator.DEFAULT_OBJ.getClass());

        addLegClass(97, "eltabex.domain.NameGenerator", eltabex.legacy.v96.domain.NameGenerator.class);
        addLegClass(97, "eltabex.domain.NamesDB", NamesDB.class);

        addLegClass(100, "eltabex.domain.geom.FreePointLoc", eltabex.legacy.v100.domain.geom.FreePointLoc.class);

        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice", eltabex.legacy.v109.domain.devices.hvac.HvacDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$DuctDevice", eltabex.legacy.v109.domain.devices.hvac.HvacDevice.DuctDevice.class);
        addLegClass(110, "eltabex.domain.devices.hvac.HvacDevice$NodeDevice", eltabex.legacy.v109.domain.devices.hvac.HvacDevice.NodeDevice.class);

        addLegClass(127, "eltabex.domain.output.AMsrStat", AMsrStat.class);
        addLegClass(127, "eltabex.domain.output.GasMsrStat", GasMsrStat.class);
        addLegClass(127, "eltabex.domain.output.SolidMsrStat", SolidMsrStat.class);

        addLegClass(132, "eltabex.domain.boundcond.surf.TempRegulation", eltabex.legacy.v131.domain.boundcond.surf.TempRegulation.class);
        addLegClass(132, "eltabex.domain.boundcond.surf.TempRegulation$ThermalBCs", eltabex.legacy.v131.domain.boundcond.surf.TempRegulation.ThermalBCs.class);

        addLegClass(142, "eltabex.domain.controls.ADblCompareOp", ADblCompareOp.class);
        addLegClass(142, "eltabex.domain.controls.AIntCompareOp", AIntCompareOp.class);
        addLegClass(142, "eltabex.domain.controls.ALogicOp", ALogicOp.class);
        addLegClass(142, "eltabex.domain.controls.AndOp", AndOp.class);
        addLegClass(142, "eltabex.domain.controls.DblGreaterThanOp", DblGreaterThanOp.class);
        addLegClass(142, "eltabex.domain.controls.DblLessThanOp", DblLessThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntEqualOp", IntEqualOp.class);
        addLegClass(142, "eltabex.domain.controls.IntGreaterThanOp", IntGreaterThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntLessThanOp", IntLessThanOp.class);
        addLegClass(142, "eltabex.domain.controls.IntNotEqualOp", IntNotEqualOp.class);
        addLegClass(142, "eltabex.domain.controls.NotOp", NotOp.class);
        addLegClass(142, "eltabex.domain.controls.OrOp", OrOp.class);
        addLegClass(142, "eltabex.domain.controls.SumOp", SumOp.class);

        // Pre-143 files read MultiplyOp as the legacy class, which reinterpretPre143MultiplyOps
        // later replaces.
        addLegClass(143, "eltabex.domain.controls.MathOps.MultiplyOp", MultiplyOp.class);

        addLegClass(155, "eltabex.mv.ModelView$ModelViewFilterProps", ModelView.ModelViewFilterProps.class);

        addLegClass(161, "eltabex.domain.boundcond.surf.HeatTransfer3DSurfDesc", HeatTransfer3DSurfDesc.class);
    }

    /**
     * Groups entries by version. A repeated name within one version replaces the earlier class.
     */
    private void addLegClass(int version, String legName, Class newClass)
    {
        var versionMap = d_classLookup.get(version);
        if (versionMap == null) {
            versionMap = new HashMap<>();
            d_classLookup.put(version, versionMap);
        }
        versionMap.put(legName, newClass);
    }

    private void addUnitReplacement(int version, Unit oldUnit, Unit newUnit) {
        // Lists are created on first use, so several pairs can share a version.
        d_unitReplacements.computeIfAbsent(version, v -> new ArrayList<>()).add(new Pair<>(oldUnit, newUnit));
    }

    @Override
    protected Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
    {
        String name = osc.getName();

        // check replacements registered for versions newer than the stream's version
        var lookups = d_classLookup.tailMap(d_version, false).values();
        // Searches keys above the file version in ascending order. For a version-76 file,
        // "eltabex.domain.geom.Vent" is found at key 77 and resolves to the v76 legacy Vent. A
        // version-80 file finds no entry and falls through.
        for (var lookup : lookups) {
            Class<?> clazz = lookup.get(name);
            if (clazz != null) {
                System.out.printf("Resolving %s -> %s%n", name, clazz.getName());
                return clazz;
            }
        }

        // Names not in the legacy table go to TeciIO. The default lookup is used only when TeciIO
        // returns null.
        Class clazz = d_teciio.resolveClass(osc);
        if (clazz == null) {
            clazz = super.resolveClass(osc);
        }
        return clazz;
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        // Fix pre-90 sprinkler output pins
        if (d_version < 90 && obj instanceof DoubleOutPin
                && ((DoubleOutPin) obj).getAttachedSource() instanceof Sprinkler) {
            // For pre-90 files, a double output pin owned by a sprinkler is replaced by a
            // LinkQuantOutPin of the same sprinkler.
            return new Sprinkler.LinkQuantOutPin((Sprinkler) ((DoubleOutPin) obj).getAttachedSource());
        }

        // Fix pre-90 time measurer
        if (d_version < 90 && obj instanceof IMeasurer && ((IMeasurer) obj).getQuantity(0).get() == Quantity.TIME) {
            // Precondition: the measurer has at least one measurement, since index 0 is read. A
            // pre-90 TIME measurer is replaced by the shared Clock instance.
            return Clock.INSTANCE;
        }

        // All other objects, and all objects in files at format 90 or later, are passed to TeciIO,
        // which was built with the unit replacements.
        return d_teciio.resolveObject(obj);
    }

    private boolean isObscurationUnit(Unit u)
    {
        if (d_obscurationUnits == null) {
            d_obscurationUnits = new HashSet<>();
            for (var ounit : Unit.getInstances()) {
                Unit unit = (Unit)ounit;
                if (unit.isCompatible(SI.METER))
                    d_obscurationUnits.add(NonSI.PERCENT.divide(unit));
            }
        }
        return d_obscurationUnits.contains(u);
    }
}
