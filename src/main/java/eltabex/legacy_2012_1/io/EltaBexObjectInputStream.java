/*
 * Reads a serialized model stream and brings the objects in it up to the current model format. The
 * constructor consumes a fixed-length format code, and the digits after its first three characters
 * give the file version; from version 30 on it also reads a Teci version int and a revision
 * string. readModel then reads one Serialized object. While that object is read, resolveClass maps
 * old class names to replacement classes by version, and resolveObject converts, records or
 * interns each object. Afterwards initSerFields, updateData and fixSurfRefs run version-gated
 * repairs on the result, and each user-facing message goes into the report that getWarnings
 * returns.
 */
package eltabex.legacy_2012_1.io;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.FDSRun;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.ResultsArchive;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction;
import eltabex.legacy_2012_1.domain.boundcond.surf.AOutFlowSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ADblCompareOp;
import eltabex.legacy_2012_1.domain.controls.ALogicOp;
import eltabex.legacy_2012_1.domain.controls.AndOp;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.DblLessThanOp;
import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.TimeDelayCtrl;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.dependencies.Dependency;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.TripFlags;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.IMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.MeasureOutInfo;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.sprayers.Nozzle;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.legacy_2012_1.domain.evac.CorrList;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.domain.evac.EntrList;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.EvhoList;
import eltabex.legacy_2012_1.domain.evac.EvssList;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.Slice;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Output;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.reaction.Reaction;
import eltabex.legacy_2012_1.domain.signals.IDoubleInPin;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.Zone;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.legacy.v22.domain.measure.Measurement;
import eltabex.legacy_2012_1.legacy.v22.domain.measure.ObjectMeasurement;
import eltabex.legacy_2012_1.legacy.v26.domain.output.AMeasurementStat;
import eltabex.legacy_2012_1.legacy.v26.domain.output.GasMeasurementStat;
import eltabex.legacy_2012_1.legacy.v26.domain.output.SolidMeasurementStat;
import eltabex.legacy_2012_1.legacy.v30.domain.output.AMsrStat;
import eltabex.legacy_2012_1.legacy.v30.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.legacy.v30.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.legacy.v31.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AARectangle;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AAlignedFDSObject;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AUnalignedFDSObject;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AbstractFDSObject;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AbstractFace;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AlignedBlock;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.AlignedHole;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.FDSComposite;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.FDSConvexPoly;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.Hole;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.IFace;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.PartCloud;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.Slab;
import eltabex.legacy_2012_1.legacy.v31.domain.geom.Wall;
import eltabex.legacy_2012_1.legacy.v31.domain.texture.BufferModelImage;
import eltabex.legacy_2012_1.legacy.v31.domain.texture.FileModelImage;
import eltabex.legacy_2012_1.legacy.v31.domain.texture.ModelImage;
import eltabex.legacy_2012_1.legacy.v31.geom.Polygon;
import eltabex.legacy_2012_1.legacy.v31.geom.Quad;
import eltabex.legacy_2012_1.legacy.v36.domain.Ramp;
import eltabex.legacy_2012_1.legacy.v42.domain.FloorManager;
import eltabex.legacy_2012_1.legacy.v42.domain.GridList;
import eltabex.legacy_2012_1.legacy.v42.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.legacy.v42.domain.geom.FDSObjectManager;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroList;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroSet;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroList;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroManager;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroMap;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroSet;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.APyroUniqueMap;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.IPyroManager;
import eltabex.legacy_2012_1.legacy.v42.domain.output.ProfList;
import eltabex.legacy_2012_1.legacy.v42.domain.output.SliceList;
import eltabex.legacy_2012_1.legacy.v42.domain.particle.ParticleList;
import eltabex.legacy_2012_1.legacy.v42.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.legacy.v43.domain.Floor;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.AMeasurement;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.Measurements;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.ObjectMsr;
import eltabex.legacy_2012_1.legacy.v45.domain.measure.StaticMsr;
import eltabex.legacy_2012_1.thunderheadeng.TeciIO;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BlockGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ExtrudedPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.NGon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.PolyLine;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Triangle;
import eltabex.legacy_2012_1.thunderheadeng.legacy.v5.geometry.objs.WallGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Warning;
import eltabex.legacy_2012_1.thunderheadeng.util.WarningReport;
import eltabex.legacy_2012_1.unitsystem.EnglishUS;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

/**
 * An instance serves one stream. Version fields are fixed in the constructor. The lookup sets that
 * resolveObject fills for files below versions 32 and 42 are created only inside readModel, so
 * readModel has to be the call that reads the model object.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
    /**
     * Embedded in FORMAT_CODE. A file whose number is larger than this makes isNewer return true.
     * The highest gate in updateData (below 48) matches this value.
     */
    public static final int CURR_VERSION = 48;

    /**
     * Public constant. The Teci version actually given to TeciIO comes from the stream, or is 1
     * for files below version 30, and not from this field.
     */
    public static final int TECI_VERSION = 7;

    /* ids of textures available on the file system */
    private final Set<String> d_fileSystemTextures;

    /**
     * Its length decides how many header bytes the constructor reads, so the string built below
     * has to keep a fixed width for every version it is used with.
     */
    public static final byte[] FORMAT_CODE;

    static {
        // %04d pads the number to four digits; for example 48 gives "PSM0048", which is seven
        // characters. A version above 9999 would widen the code and change the header length.
        String code = String.format("PSM%04d", CURR_VERSION);
        // True for every version from 0 to 9999; the check only runs when assertions are enabled.
        assert code.length() <= 7;
        FORMAT_CODE = code.getBytes();
    }

    /**
     * Both are assigned once in the constructor. d_version drives every version gate in readModel,
     * initSerFields, updateData, resolveClass and resolveObject.
     */
    private final int d_version, d_teciVersion; // domain model file version

    /**
     * Empty for files below version 30, or when the revision object cannot be resolved.
     */
    private String d_revision; // EltaBex revision string read from the file

    /**
     * Built in the constructor from the stream's Teci version. resolveClass consults it after the
     * version tables, and resolveObject passes every object through it as the last step.
     */
    private final TeciIO d_teciio;

    /**
     * Gathers message/action pairs from the update steps. SORT_NONE is passed as the sort option,
     * and callers read the report through getWarnings after readModel.
     */
    private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class,
            Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), WarningReport.SORT_NONE);

    // used for interning big objects:
    private final Map<UnitPoint3D, UnitPoint3D> d_pointMap = new HashMap<>();

    /**
     * These interning maps store each value as its own key, so getExisting hands back the first
     * equal instance it met. Equal points, colours and strings read from the stream then share one
     * object, with equality decided by each type's equals and hashCode.
     */
    private final Map<Point3d, Point3d> d_point3dMap = new HashMap<>();

    /**
     * Colours are interned the same way, keyed by Color equality.
     */
    private final Map<Color, Color> d_colorMap = new HashMap<>();

    /**
     * A per-stream string table, separate from String.intern, that lives as long as this stream
     * object.
     */
    private final Map<String, String> d_strMap = new HashMap<>();

    /* Reference specs read from old versions */
    private Set<SolidReaction.Rate.RefSpec> d_pre32RefSpecs = null;

    /**
     * Holds the rebuilt LiquidReaction instances made in resolveObject, so that warnPre32Mats can
     * match them by identity. Like d_pre32RefSpecs, it exists only once readModel creates it for
     * files below version 32.
     */
    private Set<LiquidReaction> d_pre32InvalidReacs = null;


    public EltaBexObjectInputStream(InputStream in, final Set<String> fileSystemTextures) throws IOException {
        super(in);
        // Installs the filter kept in the MODEL_CLASSES field of the eltabex.io reader class. It
        // applies to every object read from this stream, including the revision string below, and
        // ObjectInputStream does not let it be replaced once set.
        setObjectInputFilter(eltabex.io.EltaBexObjectInputStream.MODEL_CLASSES);
        d_fileSystemTextures = fileSystemTextures;

        // read file format code and extract the version number from it
        byte[] formatCode = new byte[FORMAT_CODE.length];
        // The header is raw bytes sized by FORMAT_CODE and read before any serialized object, so
        // the version is known before any class is resolved.
        read(formatCode);
        String versionString = new String(formatCode);
        // substring(3) drops the three-letter prefix; for example "PSM0031" parses to 31. A
        // remainder that is not a number makes parseInt throw NumberFormatException out of the
        // constructor.
        d_version = Integer.parseInt(versionString.substring(3)); // skip "PSM"

        // read the Teci format code, then the serialization format string.
        if (d_version < 30) {
        	// early versions of EltaBex are grandfathered
            d_teciVersion = 1;
            // Below version 30 the stream holds no Teci int and no revision string, so nothing
            // more is read here and the Teci version is fixed at 1.
            d_revision = "";
        }
        else {
            // From version 30 on, the header goes on with an int and then a serialized String, and
            // they must be read in that order.
            d_teciVersion = readInt();
            try {
                d_revision = (String) readObject();
            }
            catch (ClassNotFoundException e) {
            	// this should never, ever fail
                assert false;
                // A failed class lookup leaves the revision empty instead of failing the
                // constructor; the assert above only fires with assertions enabled.
                d_revision = "";
            }
        }
        // Has to exist before any model object is read, because resolveClass and resolveObject
        // both delegate to it.
        d_teciio = new TeciIO(d_teciVersion);

        // From here on every readObject result goes through resolveObject. The revision string
        // read above was not passed through it.
        enableResolveObject(true);
        // A sorted map, so that resolveClass can take just the tables for versions above the
        // file's with tailMap and walk them in ascending order.
        d_classLookup = new TreeMap<>();
        // Fills d_classLookup. Its contents do not depend on d_version; only the lookup in
        // resolveClass uses the version.
        initLegClasses();
    }

    /*
     * Static method: if 'is' is a EltaBexObjectInputStream, use the version.
     * Otherwise, return Integer.MAX_VALUE.
     */
    public static int getVersion(ObjectInputStream is) {
        // Lets readObject hooks in model classes ask for the file version through a plain
        // ObjectInputStream. For any other stream type MAX_VALUE is returned, so every check of
        // the form version < N is false and the stream is treated as current.
        return (is instanceof EltaBexObjectInputStream ? ((EltaBexObjectInputStream) is).getVersion()
                : Integer.MAX_VALUE);
    }

    /** This method will return false if the version of the .psm file being opened is not supported */
    public boolean canOpenVersion() {
        // Matches the lower bound in readModel, which throws an IOException for any version below
        // 21.
        return (d_version >= 21); // 21 was the earliest file format supported
    }

    /**
     * True only when the file's number is above CURR_VERSION; readModel does not refuse such
     * files.
     */
    public boolean isNewer() {
        return ( d_version > CURR_VERSION );
    }

    /**
     * Set by the constructor and never changed afterwards.
     */
    public String getRevision() {
        return d_revision;
    }

    /**
     * The number parsed from the header, after the "PSM" prefix.
     */
    public int getVersion() {
        return d_version;
    }

    /*
     * the following fields are lookup tables used for certain versions of data.
     */
    private Map<String, IQuantity> d_pre23MsrMap = null;

    /**
     * For files below version 42, resolveObject appends every signal source and sink it sees.
     * fixPre42SourceSinkRefs then links the pins back to their owners, once the whole graph
     * exists. Both lists are created in readModel.
     */
    private List<ISignalSource> d_pre42SignalSources = null;

    private List<ISignalSink> d_pre42SignalSinks = null;

    /**
     * Reference units that resolveObject compares, using Unit.equals, against every UnitDouble
     * read from files below version 29. A match swaps in the corresponding UnitSystem unit and
     * keeps the number.
     */
    private Unit d_pre29ObscurationUnitSIUS = Unit.ONE.divide(SI.METER)
            .alternate("%/m");

    /**
     * The English-system counterpart of the per-metre unit above, matched by equals the same way.
     */
    private Unit d_pre29ObscurationUnitEnglish = Unit.ONE.divide(NonSI.FOOT)
            .label("%/ft");

    /**
     * Dimensionless. resolveObject checks it first, before the two per-length obscuration units.
     */
    private Unit d_pre29AspirationUnit = Unit.ONE.alternate("%");

    /**
     * The order here matters. The lookup tables have to exist before readObject, because
     * resolveObject fills or reads them as objects arrive. initSerFields runs before updateData so
     * that the managers updateData walks (zones, leaks, stats, controls) are not null, and
     * fixSurfRefs runs last, over the obstructions as updated.
     */
    public Serialized readModel() throws IOException,
            ClassNotFoundException {
        // Printed to standard output on every call, before the version check.
        System.out.printf("loading model (EltaBex Version: %d; Teci Version: %d)%n",
        		d_version, d_teciVersion);
        // Same bound as canOpenVersion. By the time this throws, the constructor has already
        // consumed the header.
        if (d_version < 21) {
            throw new IOException("[" + getClass().getName()
                    + "] Unsupported model version.");
        }
        // initialize lookup tables:
        if (d_version < 23) {
            // Has to come before readObject, because resolveObject looks up each pre-23
            // Measurement description in this map.
            constructPre23MsrMap();
        }
        if (d_version < 32) {
            // Identity sets, so later membership tests compare references rather than equals.
            d_pre32RefSpecs = new IdentityHashSet<>();
            d_pre32InvalidReacs = new IdentityHashSet<>();
        }
        if (d_version < 42) {
            // Plain lists: an object may appear more than once if it is resolved more than once.
            d_pre42SignalSources = new ArrayList<>();
            d_pre42SignalSinks = new ArrayList<>();
        }
        // read the model:
        Serialized ser = (Serialized) readObject();
        // handle certain missing features from old model versions:
        initSerFields(ser);
        // update data:
        updateData(ser);
        // fix surface references on objects:
        fixSurfRefs(ser);
        // The same Serialized instance that was read, changed in place by the three steps above.
        return ser;
    }

    /** Removes objects that belong to more than one group from all but their first group. */
    private void removeObjsFromInvalidGroups(Serialized ser) {
        // gather the object parents:
        Map<IPyroObject, List<Composite>> objGroups = new HashMap<>();
        // After this call, every object reachable under the obstruction tree maps to the distinct
        // Composites that list it, in depth-first visit order.
        mapParents(ser.obstructions, objGroups);
        // Collects distinct groups, so the printed count is the number of groups touched, not the
        // number of objects removed.
        Set<Composite> affectedParents = new HashSet<>();
        // Keeps the first parent found by the walk and removes the object from each later one. For
        // example, parents [A, B, C] leave the object only in A, and B and C are counted as
        // affected.
        for (Map.Entry<IPyroObject, List<Composite>> entry : objGroups.entrySet()) {
            if (entry.getValue().size() > 1) {
                // remove each extra parent:
                for (int m = 1; m < entry.getValue().size(); ++m) {
                    Composite parent = entry.getValue().get(m);
                    parent.remove(entry.getKey());
                    affectedParents.add(parent);
                }
            }
        }
        System.out.printf("Removed duplicate objects from %d groups.%n",
                affectedParents.size());
    }

    /**
     * Depth-first. A member is recorded under its parent before that member's own children are
     * visited, so parent lists follow traversal order.
     */
    private static void mapParents(Composite parent,
            Map<IPyroObject, List<Composite>> parents) {
        for (IPyroObject obj : parent.getMembers(IPyroObject.class)) {
            // associate obj with parent
            List<Composite> objParents = parents.get(obj);
            if (objParents == null) {
                objParents = new ArrayList<>(2);
                parents.put(obj, objParents);
            }
            // Stops a parent from being listed twice when it holds the same object more than once
            // or is reached along two paths.
            if (!objParents.contains(parent)) {
                objParents.add(parent);
            }
            // process child objects
            if (obj instanceof Composite) {
                // Only Composite members are descended into; leaves end the recursion.
                mapParents((Composite) obj, parents);
            }
        }
    }

    /**
     * Fills fields that the file format could not contain, or that came back null, with fresh
     * defaults, and then adds any predefined surfaces the model lacks. The null checks run for
     * every version; the other blocks only for files below their version number.
     */
    private void initSerFields(final Serialized ser) {
        // A null check that applies to any version, ahead of the version-specific replacement
        // below.
        if (ser.controls == null) {
            ser.controls = new ControlMgr();
        }
        // Below version 29 the controls read from the file are thrown away for an empty manager.
        // updateData later replaces that again with the result of createPre29Controls.
        if (d_version < 29) {
            ser.controls = new ControlMgr();
        }
        // The zone and evacuation managers start empty, except that zones get addDefaults.
        // initEvacProps receives the model's surface manager.
        if (d_version < 31) {
            // create new managers, initialize their data
            ser.zones = new ZoneMgr();
            ser.zones.addDefaults();
            ser.zoneLeaks = new LeakMgr();
            ser.perss = new PersList();
            ser.exits = new ExitList();
            ser.evacs = new EvacList();
            ser.entrs = new EntrList();
            ser.evhos = new EvhoList();
            ser.corrs = new CorrList();
            ser.evsss = new EvssList();
            ser.doors = new DoorList();
            // Uses ser.surfmgr, which at this point is the manager read from the file;
            // initMissingSurfs extends it only afterwards.
            ser.simParams.getMisc().initEvacProps(ser.surfmgr);
        }
        // Like the controls, a null statistics manager is replaced whatever the version.
        if (ser.msrStats == null) {
            ser.msrStats = new StatisticMgr();
        }
        // For files below 36, the rasterization options start from their default constructor
        // values.
        if (d_version < 36) {
            ser.rastProps = new RasterizationOptions();
        }
        // Protection is switched off with an empty hash, so files below version 37 open without a
        // password check.
        if (d_version < 37) {
            ser.d_protect = false;
            ser.d_protectPassHash = new byte[0];
        }
        // For files below 41, an empty HVAC list; for files below 42, a new results archive.
        if (d_version < 41) {
            ser.hvacSystem = new HvacList();
        }
        if (d_version < 42) {
            ser.resultsArchive = new ResultsArchive();
        }
        // Applies to any version in which the last run came back null.
        if (ser.lastFDSRun == null) {
            ser.lastFDSRun = new FDSRun();
        }
        // Runs after the other defaults, so it extends the surface manager that initSerFields
        // leaves in place.
        initMissingSurfs(ser);
    }

    /**
     * Each step runs only for files below its version, and the order is fixed. Pin owners are
     * restored (below 42) before any control step walks pins. Quantity removal (below 28) comes
     * before the control rebuild (below 29). Sorting (below 43) comes after most objects have been
     * added, removed or renamed.
     */
    private void updateData(final Serialized ser) {
        if (d_version < 25) {
            // True when any isosurface that has contours used a species mass flux in X, Y or Z;
            // only in that case is a warning added.
            final boolean warn = updatePre25ISOF(ser.isosurfaces);
            if (warn) {
                d_warnings
                        .addWarning(new Warning(
                                Intl.intl("Mass flux isosurface for extra species detected.\nThis value was stored with an incorrect unit type."),
                                Intl.intl("Value has been converted to the correct unit type.  Please verify.")));
            }
        }
        if (d_version < 42) {
            // Puts the owning source or sink back on every pin. The later steps depend on that,
            // because they read getAttachedSource and getAttachedSink.
            fixPre42SourceSinkRefs();
        }
        if (d_version < 27) {
            // Renames duplicate statistic names; it runs before the stat removals of the version
            // 28 step.
            updatePre27Stats(ser);
        }
        if (d_version < 28) {
            // The deprecated quantity is removed before the file-output specs are turned into
            // quantities.
            removeV28DeprecatedQuantities(ser);
            ser.simParams.getFileOutput().convertPre28SpecToQuantity();
        }
        if (d_version < 29) {
            // Adjusts control input units first, while the old control chains still connect
            // devices to obstructions and nozzles; createPre29Controls then rewires those chains.
            fixPre29LowerTemp(ser);
            // Replaces the empty manager that initSerFields installed for these files.
            ser.controls = createPre29Controls(ser);
        }
        if (d_version < 32) {
            // Relies on d_pre32RefSpecs and d_pre32InvalidReacs, which resolveObject filled during
            // readObject.
            warnPre32Mats(ser);
        }
        if (d_version < 37) {
            // For files below 37, drops-per-second data moves before the zone leak cleanup runs.
            moveDropsPerSecData(ser);
            fixPre37ZoneLeaks(ser);
        }
        if (d_version < 39) {
            // Copies insertion intervals before the version 40 sampling defaults are applied to
            // the same particle outputs.
            fixPre39DtInsert(ser);
        }
        if (d_version < 40) {
            fixPre40Defaults(ser);
        }
        if (d_version < 43) {
            // For files below 43, every named manager is reordered after the other updates have
            // added or removed members.
            sortManagers(ser);
        }
        if (d_version < 47) {
            // Touches reactions only; no other step here depends on it.
            fixPre47DisabledReactions(ser);
        }
        if (d_version < 48) {
            // Checks texture ids against the model and the file-system set given to the
            // constructor.
            fixPre48TextureInfos(ser);
        }
    }

    /**
     * Filled by the update steps inside readModel; before that call it holds none of their
     * entries.
     */
    public WarningReport<Warning> getWarnings() {
        return d_warnings;
    }

    /**
     * Builds a separate SurfaceManager that holds only predefined surfaces and copies across each
     * one whose name the model lacks. When a model surface already has that name, the model's
     * surface stays and the default is not added.
     */
    private void initMissingSurfs(final Serialized ser) {
        // find predefined surfaces missing from the imported model.
        // add them so the user can view their predefined properties.
        SurfaceManager defMgr = new SurfaceManager();
        // The surfaces added to the model are the instances created in this temporary manager.
        defMgr.addPredefined();
        for (Surface surf : defMgr.flatten()) {
            if (surf.isPredefined()
                    && ser.surfmgr.get(surf.getName()) == null) {
                ser.surfmgr.add(surf);
            }
        }
    }

    /**
     * Re-enables all disabled reactions and warns about it.
     */
    private void fixPre47DisabledReactions(final Serialized ser) {
        // The flag records whether any reaction was disabled; one warning is added however many
        // reactions were re-enabled.
        boolean disabledReacs = false;
        for (Reaction reac : ser.reactions.flatten()) {
            if (!reac.isEnabled()) {
                disabledReacs = true;
                reac.setEnabled(true);
            }
        }
        if (disabledReacs) {
            String warning = Intl
                    .intl("Reactions can no longer be disabled - they can only be made \"active\" and \"inactive.\"");
            String action = Intl.intl("Re-enabled all reactions.");
            getWarnings().addWarning(new Warning(warning, action));
        }
    }

    /**
     * A texture id counts as found when the model's texture store has it or it is in the
     * file-system set passed to the constructor. Otherwise the surface loses its texture, and one
     * warning is added per surface. That set has to be non-null for files below version 48,
     * because contains is called on it.
     */
    private void fixPre48TextureInfos(final Serialized ser) {
        // make sure all texture ids have textures.  If a texture isn't found,
        // remove it from the surface and warn about it.
        for (Surface surf : ser.surfmgr.flatten()) {
            TextureInfo ti = surf.getTextureInfo();
            // Surfaces without texture info are skipped and produce no warning.
            if (ti == null) {
                continue;
            }
            if (ser.textures.getTexture(ti.getTexID()) == null
                    && !d_fileSystemTextures.contains(ti.getTexID())) {
                // Clears the texture reference on the surface itself; the texture store is left
                // alone.
                surf.setTexture(null); // broken
                String msg = String.format(
                        Intl.intl("Could not find texture for surface, %1$s: %2$s"),
                        surf.getName(), ti.getTexID());
                String action = Intl.intl("Removed texture from surface.");
                getWarnings().addWarning(new Warning(msg, action));
            }
        }
    }

    /**
     * Copies each generic particle description's drops-per-second value to every spray model that
     * uses that particle, then overwrites the description field with -1 by reflection, because the
     * field is final. The copy has to finish before the wipe, or spray models would receive -1.
     */
    private void moveDropsPerSecData(final Serialized ser) {
        // copy GenericPartDesc.d_dropsPerSec to the SprayModel objects
        // that use this particle:
        for (SprayModel spry : ser.sprayModels.flatten()) {
            Particle p = spry.getParticle();
            IParticleDesc desc = p.getDescription();
            // Spray models whose particle has any other description type keep their current value.
            if (desc instanceof GenericPartDesc) {
                GenericPartDesc gDesc = (GenericPartDesc) desc;
                spry.setDropsPerSecond(gDesc.d_dropsPerSec);
            }
        }
        // now wipe out the d_dropsPerSec values by assigning [-1] (invalid)
        for (Particle p : ser.particles.flatten()) {
            IParticleDesc desc = p.getDescription();
            if (desc instanceof GenericPartDesc) {
                GenericPartDesc gDesc = (GenericPartDesc) desc;
                try {
                    // The value -1 marks the field as no longer valid. A reflection failure is
                    // printed and skipped, and the old value stays.
                    Util.assignFinalField(gDesc, "d_dropsPerSec", -1);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A leak is kept only when the zones found by its two zone names are the very instances it
     * holds. An unknown name (null) and a same-named copy both make the leak invalid.
     */
    private void fixPre37ZoneLeaks(final Serialized ser) {
        // remove any zone leaks that refer to zones not in the model
        List<Leak> invalidLeaks = new ArrayList<>();
        for (Leak leak : ser.zoneLeaks.flatten()) {
            Zone zone1 = ser.zones.get(leak.zone1.getName());
            Zone zone2 = ser.zones.get(leak.zone2.getName());
            // Identity comparison: a zone equal in every field but stored as a separate object
            // still counts as outside the model.
            if (zone1 != leak.zone1 || zone2 != leak.zone2) {
                invalidLeaks.add(leak); // at least one zone is not part of the
                                        // model
            }
        }
        // Invalid leaks are collected first and removed in one call after the scan.
        ser.zoneLeaks.removeAll(invalidLeaks);
    }

    /**
     * Copies each particle output's insertion interval to both places that hold it now: particle
     * injections on outflow surfaces, which have a final field set by reflection, and spray
     * models, which use a setter.
     */
    private void fixPre39DtInsert(final Serialized ser) {
        // d_dtInsert moved from the particle to the ParticleInjection
        // and SprayModel objects.

        // evaluate all particle injectors associated with surfaces
        for (Surface surf : ser.surfmgr.flatten()) {
            ISurfDesc desc = surf.getSurfDesc();
            // Only outflow surface descriptions carry a particle injection; other surface types
            // are passed over.
            if (desc instanceof AOutFlowSurfDesc) {
                ParticleInjection inj = ((AOutFlowSurfDesc) desc).d_partInj;
                if (inj != null) {
                    Particle p = inj.getParticle();
                    try {
                        // Any exception, reflective or not, is printed, and that injection keeps
                        // its current value.
                        Util.assignFinalField(inj, "d_dtInsert", p
                                .getDescription().getOutput().d_dtInsert);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // evaluate all spray models
        for (SprayModel sprayMod : ser.sprayModels.flatten()) {
            Particle p = sprayMod.getParticle();
            // Spray models without a particle keep their current interval.
            if (p != null) { // it should be!
                sprayMod.setDtInsert(p.getDescription().getOutput().d_dtInsert);
            }
        }
    }

    /**
     * -1 marks an unset sampling factor. Massless particles get 1 and others get 10; for example,
     * a massless tracer at -1 becomes 1. The new Output keeps the old age. setOutput returns a
     * description that is then stored with setDescription, instead of the old description being
     * changed in place.
     */
    private void fixPre40Defaults(final Serialized ser) {
        // an unset sampling factor (-1) gets a default based on whether the
        // particle is massless
        for (Particle part : ser.particles.flatten()) {
            IParticleDesc desc = part.getDescription();
            Output output = desc.getOutput();
            // Any other factor, including 0, is left as it is.
            if (output.d_samplingFactor == -1) {
                int newSampleFreq = part.isMassless() ? 1 : 10;
                output = new Output(output.d_age, newSampleFreq);
                IParticleDesc newDesc = desc.setOutput(output);
                part.setDescription(newDesc);
            }
        }
    }

    /**
     * Collects every Composite in the model, nested ones included, and reorders the members of
     * each group whose member type is named. Groups whose type is FDSObject or a supertype of it
     * are skipped, and likewise for Grid. A group typed as a subclass of either is not excluded by
     * these checks.
     */
    private void sortManagers(final Serialized ser) {
        // sort all manager objects
        List<Composite> allGroups = new ArrayList<>(Hierarchy
                .flatten(
                        PyroMod.getMembers(ser, true),
                        Composite.class));
        for (Composite group : allGroups) {
            // The raw Class is the group's declared member type, as reported by getType.
            Class type = group.getType();
            if (!type.isAssignableFrom(FDSObject.class)
                    && !type.isAssignableFrom(Grid.class)
                    && INamed.class.isAssignableFrom(type)) {
                // Sorting follows Util.sort's own ordering; reorder then applies that order to the
                // group.
                List<IPyroObject> members = Util.sort(group.getMembers());
                group.reorder(members);
            }
        }
    }

    /* container for storing an output- and input-pin; we must swap them out */
    private static class PinReplacement extends Pair<IOutPin, IInPin> {
        private static final long serialVersionUID = 6895485069285052817L;

        /**
         * v1 is the outlet pin that currently feeds the inlet v2. unwrapPre29Device disconnects v2
         * from v1 and connects it to a new timer or alarm pin.
         */
        public PinReplacement(final IOutPin outPin, final IInPin inPin) {
            super(outPin, inPin);
        }
    }

    /*
     * Before v29, there could be multiple alarms attached to a single pin, where
     * alarm settings include: setpoint, latch, and initial state for simple
     * controls. When the alarm pin becomes available, the pins using
     * alarms need to be rearranged. This class stores a device and its pins
     * that are routed through alarm controls. This information is used by the
     * routines during this revision update to reorganize pins
     */
    private static class Pre29DevcWrapper {
        /**
         * The measuring device whose measurement pins fed simple trip controls.
         */
        private final IMeasurer devc;

        // lists of pins from ALARM controls assigned to each measurement. This
        // will be used to route all connections when moved to the device's
        // alarm
        // pin(s).
        private final Map<AlarmInfo, List<PinReplacement>>[] alarmMaps;

        /**
         * One map per measurement index, each keyed by AlarmInfo, so identical trip settings on
         * the same measurement share one list of pins. AlarmInfo's equals and hashCode decide
         * which settings count as identical. A generic array can only be created raw, which is why
         * the unchecked warning is suppressed.
         */
        @SuppressWarnings("unchecked")
        public Pre29DevcWrapper(final IMeasurer devc) {
            this.devc = devc;
            // create a list for each measurement
            alarmMaps = new Map[devc.getNumMeasurements()];
            for (int m = 0; m < devc.getNumMeasurements(); ++m) {
                // key by the alarm info (setpoint/latch/initial state)
                alarmMaps[m] = new HashMap<>();
            }
        }
    }

    /**
     * Starts from each obstruction's and each nozzle's inlet pin and walks controls upstream. It
     * changes comparison units wherever a chain leads to a layer measurer's lower-temperature pin.
     */
    private void fixPre29LowerTemp(final Serialized ser) {
        // update controls connected to the lower temperature output of
        // layer measurers
        for (FDSObject obj : ser.obstructions
                .flatten(FDSObject.class)) {
            // updating pins will propagate the change
            fixPre29LowerTemp(obj.getInputPin());
        }
        for (Nozzle nozzle : ser.devices.flatten(Nozzle.class)) {
            // Nozzles are handled with the same recursive walk as obstructions.
            fixPre29LowerTemp(nozzle.getInputPin());
        }
    }

    /**
     * For each outlet feeding this inlet, it checks whether the outlet's owner has exactly one
     * input and whether that input is the lower-temperature pin of a LayerMeasurer. If so, and the
     * owner is a double comparison or a custom control, the control's input units change to the
     * unit system whose length unit equals the compared value's unit. The walk then recurses into
     * the owner's own inlet.
     */
    private void fixPre29LowerTemp(final IInPin inPin) {
        // Length units are used to pick the unit system, because they are what this test compares
        // setpoints against.
        final Unit siLen = SIUS.getInstance().getLengthUnit();
        final Unit engLen = EnglishUS.getInstance().getLengthUnit();
        for (IOutPin outPin : inPin.getConnections()) {
            // Check to see if we originate from a LayerMsr
            boolean inputIsLowerTemp = false;
            if (outPin.getAttachedSource() instanceof ISignalSink) {
                ISignalSink op = (ISignalSink) outPin.getAttachedSource();
                // Only an input with a single connection is traced; a control fed by several pins
                // is left unchanged.
                if (op.getInputPin().getConnections().size() == 1) {
                    ISignalSource src = op.getInputPin()
                            .getConnectedSources().iterator().next();
                    // The pin is matched by identity against the measurer's lower-temperature pin,
                    // so other outputs of the same layer measurer do not qualify.
                    if ((src instanceof LayerMeasurer)
                            && (((LayerMeasurer) src).getLowerTempInfo().getPin() == op
                                    .getInputPin().getConnections().iterator().next())) {
                        inputIsLowerTemp = true;
                    }
                }
            }
            if (outPin.getAttachedSource() instanceof ADblCompareOp
                    && inputIsLowerTemp) {
                // operator attached to a lower temperature output: fix its
                // input units
                ADblCompareOp op = (ADblCompareOp) outPin
                        .getAttachedSource();
                // The setpoint's unit picks the system. A value in the SI length unit switches the
                // pin to SIUS, and one in the English length unit switches it to EnglishUS. Any
                // other unit leaves the pin as it is.
                IDoubleInPin dblInPin = (IDoubleInPin) op.getInputPin();
                // See if the unit is a length

                if (op.getN().getUnit().equals(siLen)) {
                    dblInPin.changeInputUnits(SIUS.getInstance());
                }
                else if (op.getN().getUnit().equals(engLen)) {
                    dblInPin.changeInputUnits(EnglishUS.getInstance());
                }
            }
            else if (outPin.getAttachedSource() instanceof CustomCtrl
                    && inputIsLowerTemp) {
                CustomCtrl custom = (CustomCtrl) outPin
                        .getAttachedSource();
                // Only the first trip value's unit is tested, and custom controls with no trip
                // values are skipped.
                if (custom.getTripValues().size() >= 1) {
                    IDoubleInPin dblInPin = (IDoubleInPin) custom
                            .getInputPin();
                    Unit testUnit = custom.getTripValues()
                            .first().getUnit();

                    if (testUnit.equals(siLen)) {
                        dblInPin.changeInputUnits(SIUS.getInstance());
                    }
                    else if (testUnit.equals(engLen)) {
                        dblInPin.changeInputUnits(EnglishUS.getInstance());
                    }
                }
            }
            // Recursion runs for every sink owner whether or not its units were changed, so deeper
            // controls are reached too.
            if (outPin.getAttachedSource() instanceof ISignalSink) {
                fixPre29LowerTemp(((ISignalSink) outPin
                        .getAttachedSource()).getInputPin());
            }

        }
    }

    /**
     * Rebuilds the control layer in three passes. First, simple trip controls that read a
     * measuring device are grouped by device, measurement and alarm setting, and if any were found
     * those connections move to device alarm pins or timers. Second, every obstruction and nozzle
     * input is disconnected and recorded under the outlet that fed it, and AND/OR chains are
     * condensed when converting. Third, each distinct outlet gets a new ControlBridge whose output
     * reconnects its former inlets.
     */
    private ControlMgr createPre29Controls(final Serialized ser) {
        // 1. search all inlet pins for CONTROL paths. Make a list of all
        // connections that end at a simple condition control.
        List<ISignalSink> sinks = new ArrayList<>();
        // obstructions and nozzles may have control inputs
        sinks.addAll(ser.obstructions.flatten(FDSObject.class));
        // Only obstructions and nozzles are treated as control inputs in this rebuild.
        sinks.addAll(ser.devices.flatten(Nozzle.class));

        // stores devices that are candidates for conversion from control-based
        // alarms to device-based alarms
        Map<IDevice, Pre29DevcWrapper> devcWrappers = new IdentityHashMap<>();
        // go through all devices. For each input pin, search the connections.
        // If the connection is a simple condition leading to a detector, mark
        // that a conversion is possible
        for (ISignalSink sink : sinks) {
            // null, because no latch has been passed yet at the start of a walk.
            wrapPre29Devices(devcWrappers, sink.getInputPin(), null);
        }

        // convert controls to alarms if any device was wrapped:
        boolean convert = false;
        if (!devcWrappers.isEmpty()) {
            // Conversion is all or nothing. One wrapped device turns on both the alarm rewiring
            // and the AND/OR rewrite for the whole model.
            System.out.println("Converted control logic to the new control system.");
            convert = true;
        }

        // assess the input of all outlet pins. For those that were not wrapped
        // -- or if a conversion was used -- disconnect all objects and create
        // control bridges.

        if (convert) {
            // 2. Create alarms and assign pins to connections
            for (Pre29DevcWrapper wrapper : devcWrappers.values()) {
                // Runs before disconnectControls, so inlets already moved to alarm or timer pins
                // are recorded under those new pins.
                unwrapPre29Device(ser, wrapper);
            }
        }

        // map inlet pins to connected outlet pins
        Map<IOutPin, List<IInPin>> controls = new LinkedHashMap<>();
        // Insertion order follows the order of the sinks and their connections, so the bridges
        // below are created in that order.
        disconnectControls(sinks, controls);

        // Convert controls: turn <AndOp> & <OrOp> controls of devices into
        // a single <Not> ( <Or|AndOp> ( <Device0> ... <DeviceN-1> ) ) control
        // chain.
        if (convert) {
            // Returns a new map in which outlets that collapse to the same rewritten chain share
            // one entry.
            controls = convertPre29Controls(controls);
        }

        // create a set of control units:
        ControlMgr mgr = new ControlMgr();
        // Each bridge starts with the localized name CTRL and is passed to autoRename together
        // with the manager it is about to join.
        for (Map.Entry<IOutPin, List<IInPin>> entry : controls.entrySet()) {
            // create a bridge to receive current control's signal:
            final ControlBridge bridge = new ControlBridge(Intl.intl("CTRL"));
            // name the control
            eltabex.legacy_2012_1.domain.managers.Util.autoRename(mgr, bridge);
            // The bridge's input takes the original signal, and its first output fans out to every
            // recorded inlet, so all the sinks on one outlet see the signal through a single
            // bridge.
            bridge.getInputPin().connect(entry.getKey());
            IOutPin bridgeOut = bridge.getOutputPins().get(0);
            for (IInPin inPin : entry.getValue()) {
                inPin.connect(bridgeOut);
            }
            mgr.add(bridge);
        }
        return mgr;
    }

    /**
     * Walks upstream from an inlet pin. A CustomCtrl with exactly one trip value, or any double
     * comparison, whose own input is a single pin of a measuring device, becomes an AlarmInfo
     * entry in that device's wrapper together with the pins to swap. Other sink owners are
     * searched recursively.
     */
    private static void wrapPre29Devices(Map<IDevice, Pre29DevcWrapper> map,
            final IInPin inPin, final IInPin prevLatchOutput) {
        boolean latch = false;
        for (IOutPin outPin : inPin.getConnections()) {
            // CustomCtrl and ADblCompareOp objects were used for alarms
            // before v29.
            IControl ctrl = null;
            AlarmInfo ai = null;
            // A CustomCtrl with zero or several trip values leaves ctrl null, so it is not wrapped
            // and, not being a sink here, is not searched further.
            if (outPin.getAttachedSource() instanceof CustomCtrl) {
                // control with a single trip value:
                CustomCtrl customCtrl = (CustomCtrl) outPin
                        .getAttachedSource();
                if (customCtrl.getTripValues().size() == 1) {
                    ctrl = customCtrl;
                    ai = new AlarmInfo(
                            customCtrl.getTripValues().iterator()
                                    .next(),
                            TripFlags.toFlags(latch, customCtrl.getInitialState()));
                }
            }
            else if (outPin.getAttachedSource() instanceof ADblCompareOp) {
                // single trip point:
                ADblCompareOp op = (ADblCompareOp) outPin
                        .getAttachedSource();
                // A less-than comparison counts as initially on; any other comparison counts as
                // initially off.
                boolean initOn = op instanceof DblLessThanOp;
                ctrl = op;
                ai = new AlarmInfo(op.getN(), TripFlags.toFlags(latch, initOn));
            }

            // search the control to see if it is a simple trip for a device:
            IMeasurer devc = null;
            IOutPin devcPin = null;
            // The control must have exactly one input connection, so comparisons fed by several
            // signals stay as controls.
            if (ctrl != null && ai != null
                    && ctrl.getInputPin().getConnections().size() == 1) {
                // test to see whether the control is attached to a measuring
                // device:
                devcPin = ctrl.getInputPin().getConnections().iterator().next();
                ISignalSource src = devcPin.getAttachedSource();
                // A non-measuring source leaves devc null, and the branch below treats the control
                // like any other sink.
                if (src instanceof IMeasurer) {
                    devc = (IMeasurer) src;
                }
            }

            // if the input device has an updated control pin to replace
            // the conditional control, wrap the device pin:
            if (devc != null && devcPin != null) {
                // find or create the wrapper for this device:
                Pre29DevcWrapper wrapper = map.get(devc);
                // One wrapper per device, keyed by identity because the map is an IdentityHashMap.
                if (wrapper == null) {
                    wrapper = new Pre29DevcWrapper(devc);
                    map.put(devc, wrapper);
                }
                // find the device's quantity index:
                int quantix = -1;
                // Finds, by pin identity, which measurement drives the control; the assert checks
                // that one was found.
                for (int m = 0; m < devc.getNumMeasurements(); ++m) {
                    if (devc.getMsrInfo(m).getPin() == devcPin) {
                        quantix = m;
                        break;
                    }
                }
                // should always be found:
                assert quantix != -1;
                // find or create the list of pins for this alarm trigger:
                List<PinReplacement> pins = wrapper.alarmMaps[quantix].get(ai);
                // The same AlarmInfo on the same measurement shares one list, so a single alarm
                // pin later serves every inlet collected here.
                if (pins == null) {
                    pins = new ArrayList<>();
                    wrapper.alarmMaps[quantix].put(ai, pins);
                }
                IInPin inPinToReplace = latch ? prevLatchOutput : inPin;
                IOutPin outPinToReplace = latch ? ((LatchCtrl) inPin
                        .getAttachedSink()).getOutputPins()
                        .get(0) : ctrl.getOutputPins().get(0);
                // store information about the inlet/outlet pins to connect:
                pins.add(new PinReplacement(outPinToReplace, inPinToReplace));
            }
            else if (outPin.getAttachedSource() instanceof ISignalSink) {
                // Any other sink owner is searched further upstream. The extra argument is the
                // current inlet when that owner is a LatchCtrl, and null otherwise.
                IInPin latchOutput = (outPin.getAttachedSource() instanceof LatchCtrl)
                        ? inPin
                        : null;
                wrapPre29Devices(map, ((ISignalSink) outPin
                                .getAttachedSource()).getInputPin(), latchOutput);
            }
        }
    }

    /**
     * A Clock gets one new Timer per distinct alarm setting, and each recorded inlet moves from
     * the old control's outlet to that timer's output. Other devices take the alarm on the
     * measurement's alarm pin, and since one device measurement holds one alarm, the k-th setting
     * on a measurement uses the k-th device of a list that starts with the original and grows with
     * clones. For example, three settings on measurement 0 use the original and two clones.
     */
    private static void unwrapPre29Device(final Serialized ser,
            final Pre29DevcWrapper wrapper) {
        try {
            // if the device is a clock, each alarm maps to a Timer
            if (wrapper.devc instanceof Clock) {
                // a clock has a single measurement: time. Make sure it is properly
                // mapped:
                assert wrapper.alarmMaps.length == 1;
                for (Map.Entry<AlarmInfo, List<PinReplacement>> entry : wrapper.alarmMaps[0]
                        .entrySet()) {
                    AlarmInfo ai = entry.getKey();
                    List<PinReplacement> repl = entry.getValue();
                    // The timer's setpoint and initial state come from the alarm; the timer is
                    // reached only through the pins connected to it.
                    Timer timer = new Timer(ai.setpoint,
                            TripFlags.initiallyOn(ai.tripFlags));
                    IOutPin timerout = timer.getOutputPins().get(0);
                    for (PinReplacement pr : repl) {
                        pr.v2.disconnect(pr.v1);
                        pr.v2.connect(timerout);
                    }
                }

            }
            else {
                // create a list of devices to associate with each alarm:
                List<IMeasurer> clones = new ArrayList<>();
                // the original device is always listed as index 0 (clones come
                // later):
                clones.add(wrapper.devc);

                // configure each device measurement with a list of special alarms
                // that trigger them:
                for (int n = 0; n < wrapper.alarmMaps.length; ++n) {
                    // index: stores current list index for cloning devices for
                    // alarms triggered on this measurement
                    int cloneix = 0;
                    // cloneix restarts at 0 for each measurement, so clones made for an earlier
                    // measurement are reused before any new clone is made.
                    for (Map.Entry<AlarmInfo, List<PinReplacement>> entry : wrapper.alarmMaps[n]
                            .entrySet()) {
                        // create clone device if necessary:
                        if (cloneix >= clones.size()) {
                            // A clone loses every alarm setting before it is named, added to the
                            // device manager and used.
                            IMeasurer devc = (IMeasurer) wrapper.devc.clone();
                            // remove previous alarm settings:
                            for (int m = 0; m < devc.getNumMeasurements(); ++m) {
                                devc.getMsrInfo(m)
                                        .setAlarmInfo(null);
                            }
                            // name and add to the model:
                            eltabex.legacy_2012_1.domain.managers.Util.autoRename(ser.devices, devc);
                            ser.devices.add(devc);
                            clones.add(devc);
                        }
                        IMeasurer devc = clones.get(cloneix++);
                        AlarmInfo ai = entry.getKey();
                        List<PinReplacement> repl = entry.getValue();
                        // make this measurement an alarm pin:
                        MeasureOutInfo minfo = devc.getMsrInfo(n);
                        // Sets this measurement's alarm on the chosen device; each setting lands
                        // on a different device, so settings never overwrite each other.
                        minfo.setAlarmInfo(ai);
                        IOutPin alarmPin = minfo.getAlarmPin();
                        for (PinReplacement pr : repl) {
                            pr.v2.disconnect(pr.v1);
                            pr.v2.connect(alarmPin);
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            // Rethrows any throwable unchanged, including checked ones such as from clone,
            // although the method declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Records each outlet feeding a sink's inlet, listing the inlets in visit order, and then cuts
     * all of that inlet's connections. An inlet fed by two outlets appears in both lists.
     */
    private static void disconnectControls(
            final Collection<? extends ISignalSink> objs,
            final Map<IOutPin, List<IInPin>> map) {
        for (ISignalSink sink : objs) {
            for (IOutPin outPin : sink.getInputPin().getConnections()) {
                List<IInPin> inPins = map.get(outPin);
                // Lists start at capacity 1 and grow when several sinks share an outlet.
                if (inPins == null) {
                    inPins = new ArrayList<>(1);
                    map.put(outPin, inPins);
                }
                inPins.add(sink.getInputPin());
            }
            // disconnect all pins:
            sink.getInputPin().disconnectAll();
        }
    }

    /**
     * Rewrites each outlet key through convertPre29Control. When two keys map to the same
     * resulting pin, their inlet lists are merged in first-seen order; pins left unchanged map to
     * themselves and keep separate entries.
     */
    private Map<IOutPin, List<IInPin>> convertPre29Controls(
            final Map<IOutPin, List<IInPin>> controls) {
        Map<IOutPin, List<IInPin>> result = new LinkedHashMap<>(controls.size());

        // iterate across all inlet pins and convert their controls:
        for (Map.Entry<IOutPin, List<IInPin>> entry : controls
                .entrySet()) {
            IOutPin newPin = convertPre29Control(entry.getKey());
            List<IInPin> list = result.get(newPin);
            if (list != null) {
                // exists already, just add to the list:
                list.addAll(entry.getValue());
            }
            else {
                result.put(newPin, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Only outlets owned by an AndOp or OrOp with at least two inputs are candidates. Each input
     * has to lead back, through an optional NotOp, an optional TimeDelayCtrl and a required
     * LatchCtrl, each with a single input, to a device that is not a Timer. If all inputs match,
     * and inversions and delays each apply to all inputs or to none, a new chain is built;
     * otherwise the original pin comes back unchanged.
     */
    private IOutPin convertPre29Control(final IOutPin pin) {
        if ( !(pin.getAttachedSource() instanceof AndOp)
                && !(pin.getAttachedSource() instanceof OrOp) ) {
            return pin; // no change
        }

        // get setting for updated AND/OR control logic:
        boolean and = (pin.getAttachedSource() instanceof AndOp);

        // search recursively for the devices
        Set<? extends IOutPin> srcs = ((IControl) pin.getAttachedSource())
                .getInputPin().getConnections();
        // With one input or none, there is nothing to combine; for example, an AndOp fed by one
        // chain is left as it is.
        if (srcs.size() <= 1) {
            return pin; // there can only be a single CTRL branch --> no
                        // conversion required
        }

        // Gathers the device outlets at the end of each chain, in the order the inputs are
        // iterated.
        List<IOutPin> deviceOutputs = new ArrayList<>(srcs.size());
        // the AndOp was a simple AND of NOT( DLY( <CTRL> ) ) connections. The
        // result should be DLY/NOT ( AND/OR ( e0, e1, ... , eN ) ), where the
        // DLY and NOT are optional

        // it is possible the alarm settings have changed. As long as all
        // connections are drawn from example DLY/NOT/CTRL structures, it can be
        // reorganized with new modeling properties
        int invertCount = 0, latchCount = 0, delayCount = 0;
        // The first delay found becomes the reference that every later delay must equal.
        UnitDouble delay = null;
        for (IOutPin src : srcs) {
            if ( src.getAttachedSource() instanceof NotOp
                    && ((NotOp) src.getAttachedSource())
                            .getInputPin().getConnections().size() == 1 ) {
                // found inverted control:
                ++invertCount;
                src = ((NotOp) src.getAttachedSource()).getInputPin()
                        .getConnections().iterator().next();
            }
            // A delay that differs from the first one fails this test, so delayCount falls short
            // and the whole conversion is abandoned.
            if ( src.getAttachedSource() instanceof TimeDelayCtrl
                    && (delay == null || delay
                            .equals(((TimeDelayCtrl) src
                                    .getAttachedSource()).getTimeDelay()))
                    && ((TimeDelayCtrl) src.getAttachedSource())
                            .getInputPin().getConnections().size() == 1 ) {
                // found delayed control:
                ++delayCount;
                TimeDelayCtrl delayCtrl = ((TimeDelayCtrl) src.getAttachedSource());
                delay = delayCtrl.getTimeDelay();
                src = delayCtrl.getInputPin().getConnections()
                        .iterator().next();
            }
            // A latch is required on every input; latchCount must equal the input count below.
            if ( src.getAttachedSource() instanceof LatchCtrl
                    && ((LatchCtrl) src.getAttachedSource())
                            .getInputPin().getConnections().size() == 1 ) {
                // found latched control:
                ++latchCount;
                src = ((LatchCtrl) src.getAttachedSource())
                        .getInputPin().getConnections().iterator().next();
            }
            // A chain ending anywhere else is not added, and the size check below catches that.
            if (src.getAttachedSource() instanceof IDevice
                    && !(src.getAttachedSource() instanceof Timer)) {
                deviceOutputs.add(src);
            }
        }
        // Example: three inputs, all latched and ending at devices, two of them inverted.
        // invertCount 2 is neither 0 nor 3, so the pin is returned unchanged.
        if (latchCount != srcs.size()
                || deviceOutputs.size() != srcs.size()
                || (invertCount != 0 && invertCount != srcs.size())
                || (delayCount != 0 && delayCount != srcs.size()) ) {
            // the structure doesn't match. Leave the connections alone.
            return pin; // no change
        }

        // generate the updated controls:
        if (invertCount > 0) {
            // By De Morgan's law, an AND of inverted signals equals the inverse of an OR, so the
            // operator flips when the inversion moves to the end. AND(NOT a, NOT b) becomes
            // NOT(OR(a, b)).
            and = !and;
        }
        ALogicOp compareOp = and ? new AndOp() : new OrOp();
        for (IOutPin outPin : deviceOutputs) {
            // The new operator reads the device outlets directly, in place of the old per-input
            // latches and delays.
            compareOp.getInputPin().connect(outPin);
        }
        IOutPin result = compareOp.getOutputPins().get(0);

        // add a latch:
        LatchCtrl latchOp = new LatchCtrl();
        // One latch is placed after the combined operator, in place of one latch per input.
        latchOp.getInputPin().connect(result);
        result = latchOp.getOutputPins().get(0);

        // add a delay:
        if (delayCount > 0 && delay.getValueNoUnit() != 0.0) {
            // A zero delay is dropped. delay is non-null here, because delayCount > 0 means one
            // was found.
            TimeDelayCtrl delayCtrl = new TimeDelayCtrl(delay);
            delayCtrl.getInputPin().connect(result);
            result = delayCtrl.getOutputPins().get(0);
        }

        // add an inversion:
        if (invertCount > 0) {
            // NOT is added last, so it inverts the latched and delayed result.
            NotOp invert = new NotOp();
            invert.getInputPin().connect(result);
            result = invert.getOutputPins().get(0);
        }
        // The new operators are not added to any manager; they are reached through the bridge that
        // createPre29Controls connects to this pin.
        return result;
    }

    /**
     * Reports two kinds of material without changing them further: solid pyrolysis whose reaction
     * rate spec was a reference spec, and liquid pyrolysis whose reaction resolveObject rebuilt
     * with a zero heat of vaporization. Each affected material gets one warning per kind.
     */
    private void warnPre32Mats(final Serialized ser) {
        /* analyze materials for reference rate specs */

        List<Material> affectedMats = new ArrayList<>();
        for (Material mat : ser.matmgr.flatten()) {
            // usesOldSpec checks the reference-spec instances collected while reading.
            if (usesOldSpec(mat)) {
                affectedMats.add(mat);
            }
        }
        if (!affectedMats.isEmpty()) {
            final String action =
                    Intl.intl("No action taken.  Please review the material.");
            for (Material mat : affectedMats) {
                String msg =
                        String
                                .format(Intl
                                        .intl("Material %s: reaction reference rates are no longer supported starting in FDS 5.4.0."),
                                        mat.getName());
                d_warnings.addWarning(new Warning(msg, action));
            }
        }

        /* analyze liquid reacs w/o heat of vaporization */
        affectedMats.clear();
        for (Material mat : ser.matmgr.flatten()) {
            if (mat.getPyrolysis() instanceof LiquidPyrolysis) {
                LiquidPyrolysis lp = (LiquidPyrolysis) mat.getPyrolysis();
                // An identity lookup: lp.d_reaction has to be the very instance that resolveObject
                // returned for it to match.
                if (d_pre32InvalidReacs.contains(lp.d_reaction)) {
                    affectedMats.add(mat);
                }
            }
        }
        if (!affectedMats.isEmpty()) {
            final String action =
                    String.format(Intl.intl("Assigned a heat of vaporization of %s."),
                            Global.format(SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION)));
            for (Material mat : affectedMats) {
                String msg =
                        String
                                .format(Intl
                                        .intl("Material %s: liquid materials must specify a heat of vaporization starting with FDS 5.4.0."),
                                        mat.getName());
                d_warnings.addWarning(new Warning(msg, action));
            }
        }

    }

    /**
     * Returns true as soon as any solid reaction's rate spec is one of the reference-spec
     * instances recorded during reading; any other pyrolysis type gives false.
     */
    private boolean usesOldSpec(final Material mat) {
        if (mat.getPyrolysis() instanceof SolidPyrolysis) {
            for (SolidReaction reac : ((SolidPyrolysis) mat.getPyrolysis())
                    .getReactions()) {
                if (d_pre32RefSpecs.contains(reac.d_rate.d_spec)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes every obstruction face and every vent point at the model's own surface instance with
     * the same name. A name the manager lacks adds that surface itself to the model, and a
     * different instance with an existing name is replaced by the model's. Surface arrays are
     * written back only when something was replaced.
     */
    private void fixSurfRefs(final Serialized ser) {
        // this step will fix surfaces that are used on objects, but aren't
        // associated with the model. Instead, these surfaces exist as copies
        // that have the same name.

        // surfaces missing from the model are added to it; copies of model
        // surfaces are replaced with the model's surface.
        List<Surface> addedSurfs = new ArrayList<>();
        // search all obst. faces
        int numBad = 0;
        // Only IObstruction and Vent objects are examined; other object types keep their surfaces
        // as they are.
        for (FDSObject obj : ser.obstructions.flatten(FDSObject.class)) {
            if (obj instanceof IObstruction) {
                int bad = 0;
                IObstruction obst = (IObstruction) obj;
                Surface[] surfs = obst.getSurfaces();
                for (int m = 0; m < surfs.length; ++m) {
                    Surface surf = surfs[m];
                    Surface inModel = ser.surfmgr.get(surf.getName());
                    if (inModel == null) {
                        // missing: add to the model
                        ser.surfmgr.add(surf);
                        // Once added, this instance is what later lookups of the name return, so a
                        // different same-named surface on a later object is then counted as a bad
                        // copy and replaced.
                        addedSurfs.add(surf);
                    }
                    else if (surf != inModel) {
                        // invalid copy: replace:
                        surfs[m] = inModel;
                        ++bad;
                    }
                }
                if (bad > 0) {
                    // The edited array is handed back, because setSurfaces is how the obstruction
                    // takes the change.
                    obst.setSurfaces(surfs);
                }
                numBad += bad;
            }
            else if (obj instanceof Vent) {
                Vent vent = (Vent) obj;
                // same story:
                Surface surf = vent.getSurface();
                Surface inModel = ser.surfmgr.get(surf.getName());
                if (inModel == null) {
                    // missing: add to the model
                    ser.surfmgr.add(surf);
                    addedSurfs.add(surf);
                }
                else if (surf != inModel) {
                    // invalid copy...replace with actual surface:
                    vent.setSurface(inModel);
                    // A vent adds to numBad directly, since it has only one surface.
                    ++numBad;
                }
            }
        }
        // Replacements are printed to standard error, not added as warnings; only added surfaces
        // produce a warning.
        if (numBad > 0) {
            System.err.println("Fixed " + numBad + " invalid surface references.");
        }

        // no other resources seem to use surfaces...
        if (!addedSurfs.isEmpty()) {
            // Builds a comma-separated list; for example, two surfaces named A and B give "A, B".
            String surfsStr = "";
            for (int m = 0; m < addedSurfs.size(); ++m) {
                if (m > 0) {
                    surfsStr += ", ";
                }
                surfsStr += addedSurfs.get(m).getName();
            }
            String msg =
                    String.format(
                            Intl.intl("Found %d surface(s) missing from the model: %s"),
                            addedSurfs.size(), surfsStr);
            String action = Intl.intl("Added extra surfaces to the model.");
            d_warnings.addWarning(new Warning(msg, action));
        }
    }

    /**
     * Maps each description string of the oldest measurement objects to a ready-made quantity.
     * Keys pass through Intl.intl, so the lookup in resolveObject only matches descriptions equal
     * to the strings Intl returns at load time.
     */
    private void constructPre23MsrMap() {
        // populate map of pre-v23 pre-defined measurements
        d_pre23MsrMap = new HashMap<>();
        addPre23Msr(Intl.intl("Absorption Coefficient"),
                Quantity.ABSORPTION_COEFFICIENT);
        // Several keys can map to equal quantities; for example, "Carbon Dioxide" and "Carbon
        // Dioxide Concentration" both give a volume-fraction quantity for the same species.
        addPre23Msr(Intl.intl("Carbon Dioxide Concentration"),
                ExSpecList.MixFrac.CARBON_DIOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Carbon Dioxide"),
                ExSpecList.MixFrac.CARBON_DIOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Carbon Monoxide Concentration"),
                ExSpecList.MixFrac.CARBON_MONOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Carbon Monoxide"),
                ExSpecList.MixFrac.CARBON_MONOXIDE.spec, Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Density"), Quantity.DENSITY);
        addPre23Msr(Intl.intl("Divergence"), Quantity.DIVERGENCE);
        addPre23Msr(Intl.intl("Extinction Coefficient"),
                Quantity.EXTINCTION_COEFFICIENT);
        addPre23Msr(Intl.intl("Fuel Concentration"), ExSpecList.MixFrac.FUEL.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Fuel"), ExSpecList.MixFrac.FUEL.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("H"), Quantity.H);
        addPre23Msr(Intl.intl("Heat Release Rate per Unit Volume"), Quantity.HRRPUV);
        addPre23Msr(Intl.intl("Hydrogen Concentration"), ExSpecList.MixFrac.HYDROGEN.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Hydrogen"), ExSpecList.MixFrac.HYDROGEN.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Mixture Fraction"), Quantity.MIXTURE_FRACTION);
        addPre23Msr(Intl.intl("Nitrogen Concentration"),
                ExSpecList.MixFrac.NITROGEN.spec, Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Nitrogen"), ExSpecList.MixFrac.NITROGEN.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Other Concentration"), ExSpecList.MixFrac.OTHER.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Oxygen Concentration"), ExSpecList.MixFrac.OXYGEN.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Oxygen"), ExSpecList.MixFrac.OXYGEN.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        // Same species as the oxygen entries above but a different quantity, so the description
        // alone decides between volume and mass fraction.
        addPre23Msr(Intl.intl("Oxygen Mass Fraction"), ExSpecList.MixFrac.OXYGEN.spec,
                Quantity.SPEC_MASS_FRACTION);
        addPre23Msr(Intl.intl("Pressure"), Quantity.PRESSURE);
        addPre23Msr(Intl.intl("Radiant Intensity"), Quantity.RADIANT_INTENSITY);
        addPre23Msr(Intl.intl("Soot Concentration"), ExSpecList.MixFrac.SOOT.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Soot"), ExSpecList.MixFrac.SOOT.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Soot Volume Fraction"), ExSpecList.MixFrac.SOOT.spec,
                Quantity.SPEC_VOLUME_FRACTION);
        addPre23Msr(Intl.intl("Soot Density"), ExSpecList.MixFrac.SOOT.spec,
                Quantity.SPEC_DENSITY);
        addPre23Msr(Intl.intl("Temperature"), Quantity.TEMPERATURE);
        addPre23Msr(Intl.intl("Thermocouple"), Quantity.THERMOCOUPLE);
        addPre23Msr(Intl.intl("U-Velocity"), Quantity.U_VELOCITY);
        addPre23Msr(Intl.intl("V-Velocity"), Quantity.V_VELOCITY);
        addPre23Msr(Intl.intl("W-Velocity"), Quantity.W_VELOCITY);
        addPre23Msr(Intl.intl("Velocity"), Quantity.VELOCITY);
        addPre23Msr(Intl.intl("Viscosity"), Quantity.VISCOSITY);
        addPre23Msr(Intl.intl("Visibility"), Quantity.VISIBILITY);
        addPre23Msr(Intl.intl("Water Vapor"), ExSpecList.MixFrac.WATER_VAPOR.spec,
                Quantity.SPEC_VOLUME_FRACTION);

        // these quantities carry the same name:
        addPre23Msr(Intl.intl("Adiabatic Surface Temperature"),
                Quantity.ADIABATIC_SURFACE_TEMPERATURE);
        // Surface quantities: the description and the quantity name match one to one.
        addPre23Msr(Intl.intl("Back Wall Temperature"), Quantity.BACK_WALL_TEMPERATURE);
        addPre23Msr(Intl.intl("Burning Rate"), Quantity.BURNING_RATE);
        addPre23Msr(Intl.intl("Convective Flux"), Quantity.CONVECTIVE_FLUX);
        addPre23Msr(Intl.intl("Gas Temperature"), Quantity.GAS_TEMPERATURE);
        addPre23Msr(Intl.intl("Gauge Heat Flux"), Quantity.GAUGE_HEAT_FLUX);
        addPre23Msr(Intl.intl("Heat Flux"), Quantity.HEAT_FLUX);
        addPre23Msr(Intl.intl("Heat Transfer Coefficient"),
                Quantity.HEAT_TRANSFER_COEFFICIENT);
        addPre23Msr(Intl.intl("Incident Heat Flux"), Quantity.INCIDENT_HEAT_FLUX);
        addPre23Msr(Intl.intl("Inside Wall Temperature"),
                Quantity.INSIDE_WALL_TEMPERATURE);
        addPre23Msr(Intl.intl("Mass Loss"), Quantity.MASS_LOSS);
        addPre23Msr(Intl.intl("Normal Velocity"), Quantity.NORMAL_VELOCITY);
        addPre23Msr(Intl.intl("Pressure Coefficient"), Quantity.PRESSURE_COEFFICIENT);
        addPre23Msr(Intl.intl("Radiative Flux"), Quantity.RADIATIVE_FLUX);
        addPre23Msr(Intl.intl("Radiometer"), Quantity.RADIOMETER);
        addPre23Msr(Intl.intl("Wall Temperature"), Quantity.WALL_TEMPERATURE);
        addPre23Msr(Intl.intl("Wall Thickness"), Quantity.WALL_THICKNESS);

        // flow measurements:
        addPre23Msr(Intl.intl("Heat Flow"), Quantity.HEAT_FLOW);
        // Flow quantities over areas, mapped in the same way.
        addPre23Msr(Intl.intl("Heat Release Rate"), Quantity.HRR);
        addPre23Msr(Intl.intl("Mass Flow"), Quantity.MASS_FLOW);
        addPre23Msr(Intl.intl("Volume Flow"), Quantity.VOLUME_FLOW);

        // These measurers receive the name of their associated Quantity
        addPre23Msr(Intl.intl("Layer Height"), Quantity.LAYER_HEIGHT);
        addPre23Msr(Intl.intl("Lower Temperature"), Quantity.LOWER_TEMPERATURE);
        addPre23Msr(Intl.intl("Path Obscuration"), Quantity.PATH_OBSCURATION);
        addPre23Msr(Intl.intl("Upper Temperature"), Quantity.UPPER_TEMPERATURE);

        // Finally, Clocks and Aspirations...
        addPre23Msr(Intl.intl("Time"), Quantity.TIME);
        // Every map entry is created once here, and each matching object read later is replaced by
        // that same instance.
        addPre23Msr(Intl.intl("Aspiration"), Quantity.ASPIRATION);
    }

    /**
     * Species-specific entries: the quantity is created bound to obj.
     */
    private void addPre23Msr(String oldMsr, IPyroObject obj, Quantity newQuantity) {
        d_pre23MsrMap.put(oldMsr, newQuantity.create(obj));
    }

    /**
     * Plain entries: the quantity is created without an argument.
     */
    private void addPre23Msr(String oldMsr, Quantity newMsr) {
        d_pre23MsrMap.put(oldMsr, newMsr.create());
    }

    /**
     * For isosurfaces whose quantity's first required argument type is an extra species, the
     * contour values are rebuilt in SI using that quantity's unit type, with the raw numbers kept.
     * For example, a contour stored as 0.5 becomes 0.5 in the SI unit for quantity.unitType.
     * Returns true only if such an isosurface with contours measured species mass flux in X, Y or
     * Z.
     */
    private boolean updatePre25ISOF(final IsosurfaceMgr isofs) {
        boolean warn = false;
        for (Isosurface isof : isofs.flatten()) {
            IQuantity msr = isof.getQuantity();
            Quantity quantity = msr.get();
            // Quantities without required arguments cannot refer to a species and are skipped.
            if (quantity.requiredTypes.length > 0) {
                // Check to see if the first arg is an extra species.
                if (ExSpec.class
                            .isAssignableFrom(quantity.requiredTypes[0])) {
                    // re-create the contours with the quantity's unit type
                    int unitType = quantity.unitType;

                    // Isosurfaces without contours are left alone and do not trigger the warning.
                    if (isof.getContours().size() > 0) {
                        warn |= quantity == Quantity.SPEC_MASS_FLUX_X
                                || quantity == Quantity.SPEC_MASS_FLUX_Y
                                || quantity == Quantity.SPEC_MASS_FLUX_Z;

                        // Shift the units over
                        List<UnitDouble> oldContours= isof.getContours();
                        List<UnitDouble> newContours = new ArrayList<>();
                        for (UnitDouble udOld : oldContours) {
                            // getValueNoUnit drops the stored unit, so the number is carried over
                            // without any unit conversion.
                            newContours.add(SIUS.newud(udOld.getValueNoUnit(), unitType));
                        }
                        isof.setContours(newContours);
                    }
                }
            }

        }
        return warn;
    }

    /**
     * Puts the owner back on every pin: each sink's inlet if it has one, each source's outlets,
     * and the measurement info of measurers. It runs after the whole graph is read, because only
     * then are the two lists complete.
     */
    private void fixPre42SourceSinkRefs() {
        assert d_pre42SignalSinks != null && d_pre42SignalSources != null;
        for (ISignalSink sink : d_pre42SignalSinks) {
            IInPin pin = sink.getInputPin();
            // Sinks without an input pin are skipped.
            if (pin != null) {
                pin.setSink(sink);
            }
        }
        for (ISignalSource source : d_pre42SignalSources) {
            for (IOutPin pin : source.getOutputPins()) {
                pin.setSource(source);
            }
            if (source instanceof IMeasurer) {
                IMeasurer measurer = (IMeasurer) source;
                for (int m = 0; m < measurer.getNumMeasurements(); ++m) {
                    // Measurers also get themselves set as the source of each measurement info,
                    // indexed from 0 to getNumMeasurements() - 1.
                    measurer.getMsrInfo(m).legacySetSource(measurer);
                }
            }
        }
    }

    /**
     * After pruning, any statistic whose name matches more than one statistic is passed to
     * autoRename. The scan runs from the end, so with two stats named X the later one is handled
     * first; if autoRename gives it a new name, the earlier one is then the only X and keeps its
     * name.
     */
    private void updatePre27Stats(final Serialized ser) {
        // Prune the manager list:
        ser.msrStats.prune();
        // A copy, so the renames below do not disturb the list being scanned.
        List<IMeasurementStat> stats = new ArrayList<>(ser.msrStats.flatten());

        // iterate over all msr stats, making sure each has a fully unique name.
        for (int m = stats.size() - 1; m >= 0; --m) {
            IMeasurementStat stat = stats.get(m);
            String name = stat.getName();
            List<IMeasurementStat> matches = ser.msrStats.findAll(
                    name, IMeasurementStat.class, true);
            if (matches.size() > 1) {
                // this stat exists and has multiple matches. Assign a unique
                // ID:
                eltabex.legacy_2012_1.domain.managers.Util.autoRename(ser.msrStats, stat);
            }
        }
    }

    /**
     * Builds the full removal set in waves. Each wave's objects notify their dependents; a strong
     * dependent that is a model object, not already queued and deletable joins the next wave, and
     * any other dependent has the removed object replaced with null. The waves stop when one adds
     * nothing; then each removed object with a Composite parent is detached and reported.
     */
    private void removeObjs(final PyroMod domain, final DepSnapshot ss,
            final Collection<? extends IPyroObject> objs) {
        // Linked identity sets keep insertion order and compare by reference, so the warnings
        // follow the order in which objects were queued.
        Set<IPyroObject> allToRemove = new LinkedIdentityHashSet<>();
        Set<IPyroObject> toRemove = new LinkedIdentityHashSet<>(objs);
        while (!toRemove.isEmpty()) {
            allToRemove.addAll(toRemove);
            Set<IPyroObject> incidentalDeletes = new LinkedIdentityHashSet<>();
            // search to see whether other objects will be removed as a result.
            for (IPyroObject remObj : toRemove) {
                // remove remObj from all dependencies
                Set<Dependency> deps = ss.getDependents(remObj);
                for (Dependency dep : deps) {
                    // Checked only when assertions are enabled; a REQUIRED link would otherwise
                    // fall to the null replacement below.
                    assert dep.link != DLink.REQUIRED; // no objects can
                                                       // currently support this

                    // determine if the dependent object can be deleted:
                    if (dep.link == DLink.STRONG
                            && dep.source instanceof IPyroObject
                            // don't bother testing objects that will be deleted
                            && !allToRemove.contains(dep.source)
                            && Util.canDelete(domain, dep.source)) {
                        // Objects already in allToRemove are skipped, so strong links that form a
                        // cycle cannot requeue an object and the loop ends.
                        incidentalDeletes.add((IPyroObject) dep.source);
                    }
                    else {
                        // any other case is treated with a replacement to
                        // 'null' (NA)
                        dep.source.taskReplaceDep(remObj, null).run();
                    }
                }
            }
            // The next wave holds only the dependents newly found in this one.
            toRemove = incidentalDeletes;
        }
        // remove objects from their groups:
        for (IPyroObject obj : allToRemove) {
            // An object whose parent is not a Composite stays in the set but is not removed or
            // reported here.
            IPyroObject parent = obj.getParent();
            if (parent instanceof Composite) {
                String catName = Util.getCatName(obj);
                String msg = String.format(
                        Intl.intl("The %s, %s, is no longer valid."), catName,
                        Util.getName(obj));
                String action = String.format(
                        Intl.intl("Removed %s from the model."), catName);
                d_warnings.addWarning(new Warning(msg, action));
                ((Composite) parent).remove(obj);
            }
        }
    }

    /**
     * Builds a temporary PyroMod only to get its dependency snapshot and deletion checks, and
     * clears ser's domain with setDomain(null) afterwards. Removes every device, sprinkler, slice,
     * isosurface and statistic that uses the radiant intensity quantity, drops that quantity from
     * PLOT3D, and removes isosurfaces of particle mass per volume for particles with mass.
     */
    private void removeV28DeprecatedQuantities(final Serialized ser) {
        final PyroMod tempMod = new PyroMod(ser, false, false);

        // stuff related to the RADIANT_INTENSITY msr must be removed
        Set<IQuantity> depMsrs = new LinkedHashSet<>();
        // Membership relies on IQuantity equality, because this freshly created quantity is
        // compared with those stored in the model.
        depMsrs.add(Quantity.RADIANT_INTENSITY.create());
        // remove related objects from the model:

        // remove devices with RADIANT_INTENSITY quantities
        List<IPyroObject> toRemove = new ArrayList<>();
        for (IMeasurer devc : ser.devices.flatten(IMeasurer.class)) {
            for (int m = 0; m < devc.getNumMeasurements(); ++m) {
                // One matching measurement is enough to remove the whole device.
                if (depMsrs.contains(devc.getQuantity(m))) {
                    toRemove.add(devc);
                    break;
                }
            }
        }
        for (Sprinkler sprk : ser.devices.flatten(Sprinkler.class)) {
            // Only sprinklers whose link model is quantity-based are checked; other link models
            // are kept.
            if (sprk.getLinkModel() instanceof Sprinkler.QuantityModel
                    && depMsrs
                            .contains(((Sprinkler.QuantityModel) sprk.getLinkModel()).d_quantity)) {
                toRemove.add(sprk);
            }
        }
        // remove slices
        for (Slice slice : ser.slices.flatten()) {
            if (depMsrs.contains(slice.getQuantity())) {
                toRemove.add(slice);
            }
        }
        // isosurfaces
        for (Isosurface isof : ser.isosurfaces.flatten()) {
            if (depMsrs.contains(isof.getQuantity())) {
                toRemove.add(isof);
            }
        }
        // statistics
        for (IMeasurementStat stat : ser.msrStats.flatten()) {
            if (depMsrs.contains(stat.getQuantity())) {
                toRemove.add(stat);
            }
        }
        // checked PLOT3D quantities (this may or may not have any radiant
        // intensity values)
        boolean quantityReferenced = !toRemove.isEmpty();
        Set<IQuantity> pl3dQuants = new HashSet<>(ser.plot3d.getQuantities());
        // removeAll returns true only when at least one entry was dropped, and only then is the
        // smaller copy stored back.
        if (pl3dQuants.removeAll(depMsrs)) {
            quantityReferenced = true;
            ser.plot3d.setQuantities(pl3dQuants);
        }
        // if the quantity existed anywhere, alert the user:
        if (quantityReferenced) {
            // One warning covers every kind of reference to the quantity.
            d_warnings.addWarning(new Warning(String.format(Intl
                    .intl("RADIANT_INTENSITY is no longer supported since FDS 5.2.")),
                    Intl.intl("All references to RADIANT_INTENSITY have been removed.")));
        }

        // remove the collected objects:
        removeObjs(tempMod, tempMod.getDependencies(), toRemove);
        // correct the domain model
        ser.setDomain(null);

        // isosurfaces can no longer output particle mass per unit volume
        // (PART_MPUV) of particles with mass.
        Set<IQuantity> invalidIsofMsrs = new IdentityHashSet<>();
        // Massless particles are skipped, so their mass-per-volume isosurfaces stay.
        for (Particle part : ser.particles.flatten()) {
            if (part.isMassless()) {
                continue;
            }
            invalidIsofMsrs.add(Quantity.PART_MPUV.create(part));
        }
        ArrayList<Isosurface> invalidIsof = new ArrayList<>();
        for (Isosurface iso : ser.isosurfaces.flatten()) {
            IQuantity msr = iso.getQuantity();
            if (invalidIsofMsrs.contains(msr)) {
                invalidIsof.add(iso);
            }
        }
        if (!invalidIsof.isEmpty()) {
            // remove all invalid isof-data:
            ser.isosurfaces.removeAll(invalidIsof);
            // One warning however many isosurfaces were removed.
            d_warnings.addWarning(new Warning(
                            Intl.intl("Starting with FDS version 5.2, Isosurfaces can no longer output particle quantities."),
                            Intl.intl("Relevant Isosurfaces have been removed.")));
        }
    }

    /**
     * Maps a version number to a table of old class name and replacement class. A table under key
     * N is used only for files whose version is below N.
     */
    private final NavigableMap<Integer, Map<String, Class>> d_classLookup;

    /**
     * The inner map is created the first time a version is used. A second entry with the same name
     * and version replaces the first.
     */
    private void addLegClass(int version, String legName, Class newClass) {
        // look up the map:
        Map<String, Class> versionMap = d_classLookup.get(version);
        if (versionMap == null) {
            versionMap = new HashMap<>();
            d_classLookup.put(version, versionMap);
        }
        // add data:
        versionMap.put(legName, newClass);
    }

    /**
     * The same name can appear under several versions with different targets, and resolveClass
     * takes the lowest version above the file's. For eltabex.domain.geom.FDSComposite: a file at
     * version 35 finds the entry under 43 first, a file at 43 or 44 uses the entry under 45, and a
     * file at 45 or above finds none and falls through to the later rules.
     */
    private void initLegClasses() {
        // v.23 types
        // streams that are v21 or newer (but < 23) will use this mapping.
        // multiple streams of the same type can exist
        addLegClass(23, "eltabex.domain.measure.Measurement",
                eltabex.legacy_2012_1.legacy.v22.domain.measure.Measurement.class);
        // Files from 21 to 22 resolve both measurement names to the classes in the v22 package.
        addLegClass(23, "eltabex.domain.measure.ObjectMeasurement",
                eltabex.legacy_2012_1.legacy.v22.domain.measure.ObjectMeasurement.class);

        // v.27 types
        // Gas/Solid Measurement stats
        addLegClass(27, "eltabex.domain.output.AMeasurementStat",
                AMeasurementStat.class);
        // Statistic classes for files below 27, which resolveObject later converts.
        addLegClass(27, "eltabex.domain.output.GasMeasurementStat",
                GasMeasurementStat.class);
        addLegClass(27, "eltabex.domain.output.SolidMeasurementStat",
                SolidMeasurementStat.class);

        // all isosurface types:
        addLegClass(28, "eltabex.domain.output.Isosurface",
                eltabex.legacy_2012_1.legacy.v28.domain.output.Isosurface.class);
        // Both isosurface names map to classes whose convert method resolveObject calls for files
        // below 28.
        addLegClass(28, "eltabex.domain.output.IsosurfaceMgr",
                eltabex.legacy_2012_1.legacy.v28.domain.output.IsosurfaceMgr.class);

        // all measurer types:
        addLegClass(29, "eltabex.domain.devices.measurers.LayerMeasurer",
                eltabex.legacy_2012_1.legacy.v29.domain.devices.measurers.LayerMeasurer.class);

        // legacy stats:
        addLegClass(31, "eltabex.domain.output.GasMsrStat$AreaGeom",
                GasMsrStat.AreaGeom.class);
        // Nested classes are listed by their binary names with $, which is how ObjectStreamClass
        // reports them.
        addLegClass(31, "eltabex.domain.output.GasMsrStat$VolumeGeom",
                GasMsrStat.VolumeGeom.class);
        addLegClass(31, "eltabex.domain.output.GasMsrStat$GridGeom",
                GasMsrStat.GridGeom.class);
        addLegClass(31, "eltabex.domain.output.AMsrStat",
                AMsrStat.class);
        addLegClass(31, "eltabex.domain.output.SolidMsrStat",
                SolidMsrStat.class);
        addLegClass(31, "eltabex.domain.output.GasMsrStat",
                GasMsrStat.class);
        /* legacy geometry: */
        // geom renamed:
        addLegClass(31, "eltabex.geom.Polygon", Polygon.class);
        // A name can be mapped again under a later version: eltabex.geom.Quad maps here for files
        // below 31 and to a different class under 33 for files at 31 and 32.
        addLegClass(31, "eltabex.geom.Quad", Quad.class);
        // domain:
        addLegClass(31, "eltabex.domain.geom.AAlignedFDSObject",
                AAlignedFDSObject.class);
        addLegClass(31, "eltabex.domain.geom.AAlignedFDSObject$AAlignedFDSObjectFace",
                AAlignedFDSObject.AAlignedFDSObjectFace.class);
        addLegClass(31, "eltabex.domain.geom.AARectangle",
                AARectangle.class);
        addLegClass(31, "eltabex.domain.geom.AbstractFace",
                AbstractFace.class);
        addLegClass(31, "eltabex.domain.geom.AbstractFDSObject",
                AbstractFDSObject.class);
        addLegClass(31, "eltabex.domain.geom.AlignedBlock",
                AlignedBlock.class);
        addLegClass(31, "eltabex.domain.geom.AlignedHole",
                AlignedHole.class);
        addLegClass(31, "eltabex.domain.geom.AUnalignedFDSObject",
                AUnalignedFDSObject.class);
        addLegClass(31, "eltabex.domain.geom.AUnalignedFDSObject$BlockFace",
                AUnalignedFDSObject.BlockFace.class);
        addLegClass(31, "eltabex.domain.geom.FDSConvexPoly",
                FDSConvexPoly.class);
        addLegClass(31, "eltabex.domain.geom.FDSConvexPoly$ConvexPolyFace",
                FDSConvexPoly.ConvexPolyFace.class);
        addLegClass(31, "eltabex.domain.geom.Hole",
                Hole.class);
        addLegClass(31, "eltabex.domain.geom.Hole$BlockFace",
                Hole.BlockFace.class);
        addLegClass(31, "eltabex.domain.geom.IFace",
                IFace.class);
        addLegClass(31, "eltabex.domain.geom.PartCloud",
                PartCloud.class);
        addLegClass(31, "eltabex.domain.geom.Slab",
                Slab.class);
        addLegClass(31, "eltabex.domain.geom.Slab$SlabFace",
                Slab.SlabFace.class);
        addLegClass(31, "eltabex.domain.geom.Vent",
                eltabex.legacy_2012_1.legacy.v31.domain.geom.Vent.class);
        addLegClass(31, "eltabex.domain.geom.Vent$VentFace",
                eltabex.legacy_2012_1.legacy.v31.domain.geom.Vent.VentFace.class);
        addLegClass(31, "eltabex.domain.geom.Wall",
                Wall.class);
        addLegClass(31, "eltabex.domain.geom.FDSComposite",
                FDSComposite.class);
        addLegClass(31, "eltabex.domain.texture.ModelImage",
                ModelImage.class);
        addLegClass(31, "eltabex.domain.texture.BufferModelImage",
                BufferModelImage.class);
        addLegClass(31, "eltabex.domain.texture.FileModelImage",
                FileModelImage.class);
        addLegClass(31, "eltabex.domain.boundcond.surf.LayeredSurfDesc",
                LayeredSurfDesc.class);

        /* geometry objects moved to the thunderheadeng package: */
        addLegClass(33, "eltabex.geom.AABoxGeom", AABoxGeom.class);
        // Files from 31 to 32 resolve these geometry names to the thunderheadeng package classes.
        addLegClass(33, "eltabex.geom.AARectangle",
                eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle.class);
        addLegClass(33, "eltabex.geom.BlockGeom", BlockGeom.class);
        addLegClass(33, "eltabex.geom.EmptyGeom", EmptyGeom.class);
        addLegClass(33, "eltabex.geom.ExtrudedPoly", ExtrudedPoly.class);
        addLegClass(33, "eltabex.geom.GeomGroup", GeomGroup.class);
        addLegClass(33, "eltabex.geom.IGeom", IGeom.class);
        addLegClass(33, "eltabex.geom.IPolygon",
                IPolygon.class);
        addLegClass(33, "eltabex.geom.LineSeg", LineSeg.class);
        addLegClass(33, "eltabex.geom.Mesh", Mesh.class);
        addLegClass(33, "eltabex.geom.NGon", NGon.class);
        addLegClass(33, "eltabex.geom.Point", Point.class);
        addLegClass(33, "eltabex.geom.PolyLine", PolyLine.class);
        addLegClass(33, "eltabex.geom.Quad",
                eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Quad.class);
        addLegClass(33, "eltabex.geom.TransformedGeom", TransformedGeom.class);
        addLegClass(33, "eltabex.geom.Triangle", Triangle.class);
        addLegClass(33, "eltabex.geom.WallGeom", WallGeom.class);

        // Ramps
        addLegClass(37, "eltabex.domain.Ramp", Ramp.class);
        // The nested Entry maps to the current Ramp's Entry, while the outer Ramp maps to the v36
        // class that resolveObject converts.
        addLegClass(37, "eltabex.domain.Ramp$Entry", eltabex.legacy_2012_1.domain.ramp.Ramp.Entry.class);

        // texture IDs
        addLegClass(40, "eltabex.domain.texture.ModelImage",
        		eltabex.legacy_2012_1.legacy.v39.domain.texture.ModelImage.class);

        // From here to 1776, all the manager classes for files below 43 map to classes that
        // resolveObject turns into current managers through IPyroManager.convert.
        addLegClass(43, "eltabex.domain.ExSpecList",
                eltabex.legacy_2012_1.legacy.v42.domain.ExSpecList.class);

        // This lookup table will change the manager types if requested in an
        // old version of the PSM format.
        addLegClass(43, "eltabex.domain.geom.FDSObjectManager",
                FDSObjectManager.class);
        // Managers of every model section share the same version boundary.
        addLegClass(43, "eltabex.domain.FloorManager",
                FloorManager.class);
        addLegClass(43, "eltabex.domain.GridList",
                GridList.class);
        addLegClass(43, "eltabex.domain.boundcond.mat.MaterialManager",
                MaterialManager.class);
        addLegClass(43, "eltabex.domain.boundcond.surf.SurfaceManager",
                eltabex.legacy_2012_1.legacy.v42.domain.boundcond.surf.SurfaceManager.class);
        addLegClass(43, "eltabex.domain.controls.ControlMgr",
                eltabex.legacy_2012_1.legacy.v42.domain.controls.ControlMgr.class);
        addLegClass(43, "eltabex.domain.devices.DeviceManager",
                DeviceManager.class);
        addLegClass(43, "eltabex.domain.devices.detectors.HeatLinkModelMgr",
                HeatLinkModelMgr.class);
        addLegClass(43, "eltabex.domain.devices.detectors.SmokeLinkModelMgr",
                SmokeLinkModelMgr.class);
        addLegClass(43, "eltabex.domain.devices.detectors.SprinklerLinkModelMgr",
                SprinklerLinkModelMgr.class);
        addLegClass(43, "eltabex.domain.devices.sprayers.SprayModelMgr",
                SprayModelMgr.class);
        addLegClass(43, "eltabex.domain.evac.CorrList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.CorrList.class);
        addLegClass(43, "eltabex.domain.evac.DoorList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.DoorList.class);
        addLegClass(43, "eltabex.domain.evac.EntrList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.EntrList.class);
        addLegClass(43, "eltabex.domain.evac.EvacList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.EvacList.class);
        addLegClass(43, "eltabex.domain.evac.EvhoList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.EvhoList.class);
        addLegClass(43, "eltabex.domain.evac.EvssList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.EvssList.class);
        addLegClass(43, "eltabex.domain.evac.ExitList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.ExitList.class);
        addLegClass(43, "eltabex.domain.evac.PersList",
                eltabex.legacy_2012_1.legacy.v42.domain.evac.PersList.class);
        addLegClass(43, "eltabex.domain.geom.FDSComposite",
                eltabex.legacy_2012_1.legacy.v42.domain.geom.FDSComposite.class);
        addLegClass(43, "eltabex.domain.hvac.HvacList",
                eltabex.legacy_2012_1.legacy.v42.domain.hvac.HvacList.class);
        addLegClass(43, "eltabex.domain.managers.ADepPyroList",
                ADepPyroList.class);
        addLegClass(43, "eltabex.domain.managers.ADepPyroSet",
                ADepPyroSet.class);
        addLegClass(43, "eltabex.domain.managers.ADepPyroUniqueMap",
                ADepPyroUniqueMap.class);
        addLegClass(43, "eltabex.domain.managers.APyroList",
                APyroList.class);
        addLegClass(43, "eltabex.domain.managers.APyroManager",
                APyroManager.class);
        addLegClass(43, "eltabex.domain.managers.APyroMap",
                APyroMap.class);
        addLegClass(43, "eltabex.domain.managers.APyroSet",
                APyroSet.class);
        addLegClass(43, "eltabex.domain.managers.APyroUniqueMap",
                APyroUniqueMap.class);
        addLegClass(43, "eltabex.domain.output.IsosurfaceMgr",
                eltabex.legacy_2012_1.legacy.v42.domain.output.IsosurfaceMgr.class);
        addLegClass(43, "eltabex.domain.output.ProfList",
                ProfList.class);
        addLegClass(43, "eltabex.domain.output.SliceList",
                SliceList.class);
        addLegClass(43, "eltabex.domain.output.StatisticMgr",
                eltabex.legacy_2012_1.legacy.v42.domain.output.StatisticMgr.class);
        addLegClass(43, "eltabex.domain.particle.ParticleList",
                ParticleList.class);
        addLegClass(43, "eltabex.domain.reaction.ReactionList",
                ReactionList.class);
        addLegClass(
                43,
                "eltabex.domain.zones.LeakMgr",
                eltabex.legacy_2012_1.legacy.v42.domain.zones.LeakMgr.class);
        addLegClass(
                43,
                "eltabex.domain.zones.ZoneMgr",
                eltabex.legacy_2012_1.legacy.v42.domain.zones.ZoneMgr.class);

        // floor was implemented by an older class
        addLegClass(44, "eltabex.domain.Floor",
                Floor.class);

        // FDSComposite for files at 43 and 44; resolveObject converts these with fromLegacy below
        // version 45.
        addLegClass(45, "eltabex.domain.geom.FDSComposite",
                eltabex.legacy_2012_1.legacy.v44.domain.geom.FDSComposite.class);

        /* measurements and velocity sign */
        addLegClass(46, "eltabex.domain.measure.AMeasurement",
                AMeasurement.class);
        // Measurement classes for files below 46, matched by resolveObject's version 46 block.
        addLegClass(46, "eltabex.domain.measure.ObjectMsr",
                ObjectMsr.class);
        addLegClass(46, "eltabex.domain.measure.StaticMsr",
                StaticMsr.class);
        addLegClass(46, "eltabex.domain.measure.Measurements$VelocitySign",
                Measurements.VelocitySign.class);
    }

    /*
     * Allows resolving class objects from old PSM versions.
     */
    @Override
    protected Class resolveClass(ObjectStreamClass osc) throws IOException,
            ClassNotFoundException {
        // Lookup order: the version tables above the file's version in ascending order, then
        // TeciIO, then any name in the eltabex namespace rewritten into eltabex.legacy_2012_1, and
        // otherwise the default resolution.
        String name = osc.getName();
        // iterate through all of the tables associated with later versions than
        // the one currently being loaded:
        Collection<Map<String, Class>> lookups = d_classLookup
                .tailMap(d_version, false).values();
        // Ascending iteration means the replacement from the nearest later version is used.
        for (Map<String, Class> lookup : lookups) {
            Class clazz = lookup.get(name);
            if (clazz != null) {
                return clazz;
            }
        }
        // if the class is resolved by TeciIO, use that:
        Class clazz = d_teciio.resolveClass(osc);
        // TeciIO returns null for classes it does not handle, and the search goes on.
        if (clazz != null) {
            return clazz;
        }
        // finally, look for older classes in versioned modules:
        if (name.startsWith("eltabex.") || name.startsWith("[Leltabex.")) {
            // append "legacy" where applicable:
            String legName = name;
            // The "[L" prefix admits object-array descriptors, and only the first match is
            // rewritten; for example, "[Leltabex.domain.Grid;" becomes
            // "[Leltabex.legacy_2012_1.domain.Grid;".
            legName = legName.replaceFirst("eltabex.", "eltabex.legacy_2012_1.");
            // Class.forName throws ClassNotFoundException when no such class exists, and that
            // reaches the caller of readObject.
            return Class.forName(legName);
        }
        return super.resolveClass(osc); // use the default implementation
    }

    /**
     * Called for every object after it is read. Each version block can replace obj, and later
     * blocks see the replacement, so the order of blocks matters. Interning and TeciIO's own
     * conversion run last, for every version.
     */
    @Override
    protected Object resolveObject(Object obj) {
        // correct the Clock to avoid duplication of data:
        if ( d_version < 22 && Clock.isClock(obj)) {
            // Below version 22, any object that Clock.isClock accepts becomes the single shared
            // Clock instance.
            return Clock.INSTANCE;
        }
        // version 22 could be written with SolidPointMeasurers that sampled
        // gas quantities:
        if ( d_version == 22 && obj instanceof SolidPointMeasurer &&
                ((SolidPointMeasurer) obj).getQuantity().get().quantityType == QuantityType.GAS ) {
            // convert the object to a GasPointMeasurer
            SolidPointMeasurer devc = (SolidPointMeasurer) obj;
            // note: the measurer name remains unchanged
            return new GasPointMeasurer(devc.getName(), devc.getQuantity(), devc.getLocation());
        }

        // Convert measurements of old versions:
        if ( d_version < 23) {
            // Object measurements convert themselves; plain measurements are looked up by
            // description in the pre-23 map.
            if (obj instanceof ObjectMeasurement) {
                obj = ((ObjectMeasurement) obj).fromLegacy();
            }
            else if (obj instanceof Measurement) {
                // An unknown description gives null as the replacement, which the assert reports
                // only when assertions are enabled.
                obj = d_pre23MsrMap.get(((Measurement) obj).getDescription());
                assert obj != null;
            }
        }

        // resolve statistic
        if ( d_version < 27 && obj instanceof AMeasurementStat) {
            // Each old statistic returns its replacement from convert.
            obj = ((AMeasurementStat) obj).convert();
        }
        // isosurfaces renamed
        if ( d_version < 28) {
            if (obj instanceof eltabex.legacy_2012_1.legacy.v28.domain.output.Isosurface) {
                // Both the isosurface and its manager convert themselves; managers are replaced
                // after their members, since members are resolved first.
                obj = ((eltabex.legacy_2012_1.legacy.v28.domain.output.Isosurface) obj).convert();
            }
            else if (obj instanceof eltabex.legacy_2012_1.legacy.v28.domain.output.IsosurfaceMgr) {
                obj = ((eltabex.legacy_2012_1.legacy.v28.domain.output.IsosurfaceMgr) obj).convert();
            }
        }
        // aspiration/obscuration units, layer measurers & lower temperature pins
        if ( d_version < 29) {
            if (obj instanceof UnitDouble) {
                // there are several possible unit instances:
                UnitDouble d = (UnitDouble) obj;
                // Aspiration is checked first, and the two obscuration units only if it does not
                // match. The number is kept and the unit replaced; for example, 3 in "%/ft"
                // becomes 3 in the English obscuration unit.
                if (d.getUnit().equals(d_pre29AspirationUnit)) {
                    // "%"
                    obj = new UnitDouble(d.getValueNoUnit(),
                            SIUS.unit(UnitSystem.ASPIRATION));
                } else {
                    if (d.getUnit().equals(d_pre29ObscurationUnitSIUS)) {
                        // SIUS / "%/m"
                        obj = new UnitDouble(d.getValueNoUnit(),
                                SIUS.unit(UnitSystem.OBSCURATION));
                    } else if (d.getUnit().equals(d_pre29ObscurationUnitEnglish)) {
                        // English / "%/ft"
                        obj = new UnitDouble(d.getValueNoUnit(),
                                EnglishUS.unit(UnitSystem.OBSCURATION));
                    }
                }
            }
            else if ( obj instanceof
                    eltabex.legacy_2012_1.legacy.v29.domain.devices.measurers.LayerMeasurer) {
                // Old layer measurers return a current LayerMeasurer from convert.
                obj = ((eltabex.legacy_2012_1.legacy.v29.domain.devices.measurers.LayerMeasurer) obj).convert();
            }
            else if (obj instanceof LayerMeasurer.LayerPin) {
                LayerMeasurer.LayerPin pin = ((LayerMeasurer.LayerPin) obj);
                // Only the pin named LTEMP (as localized) is rebuilt; it keeps its source and name
                // and now carries the lower-temperature quantity.
                if (pin.getName().equals(Intl.intl("LTEMP"))) {
                    obj = new LayerMeasurer.LayerPin(pin.getAttachedSource(),
                            pin.getName(), Quantity.LOWER_TEMPERATURE.create());
                }
            }
        }

        if ( d_version < 30) {
            // Both statistic kinds convert themselves for files below version 30.
            if (obj instanceof GasMsrStat) {
                obj = ((GasMsrStat) obj).convert();
            }
            else if (obj instanceof SolidMsrStat) {
                obj = ((SolidMsrStat) obj).convert();
            }
        }

        if ( d_version < 31) {
            // At most one of these three conversions applies, since the checks are exclusive.
            if (obj instanceof AARectangle) {
                obj = ((AARectangle) obj).convert();
            } else if (obj instanceof ModelImage) {
                obj = ((ModelImage) obj).convert();
            } else if (obj instanceof LayeredSurfDesc) {
                obj = ((LayeredSurfDesc) obj).convert();
            }
        }
        if ( d_version < 32) {
            if (obj instanceof SolidReaction.Rate.RefSpec) {
                // Reference specs are only recorded, not replaced; warnPre32Mats reports materials
                // that use them.
                d_pre32RefSpecs.add((SolidReaction.Rate.RefSpec) obj);
            }
            else if (obj instanceof LiquidReaction) {
                LiquidReaction lr = (LiquidReaction) obj;
                // A missing heat means the reaction is rebuilt with all the other byproduct values
                // and a zero SI heat of vaporization.
                if (lr.d_byproducts.d_heat == null) {
                    // legacy liquid reaction. Now heat must be explicitly
                    // defined
                    lr = new LiquidReaction(lr.d_rate,
                            new ReacByproducts(lr.d_byproducts.d_nuFuel,
                                    lr.d_byproducts.d_nuWater,
                                    lr.d_byproducts.d_nuResidue,
                                    lr.d_byproducts.getResidue(),
                                    SIUS.newud(0.0, UnitSystem.HEAT_OF_VAPORIZATION)));
                    // remember the replaced reaction for the material warnings:
                    d_pre32InvalidReacs.add(lr);

                    obj = lr;
                }
            }
        }

        if (d_version < 33) {
            // replace a median diameter of 100 micrometers with 500
            if (obj instanceof SizeDistribution) {
                SizeDistribution sd = (SizeDistribution) obj;
                // Only a median equal to 100 micrometres changes, to 500 micrometres, and the
                // distribution type is kept.
                if (sd.d_medianDiameter.equals(new UnitDouble(100.0,
                        SI.MICRO(SI.METER)))) {
                    obj = new SizeDistribution(new UnitDouble(500.0,
                            SI.MICRO(SI.METER)), sd.d_type);
                }
            }
        }

        if (d_version < 37) {
            if (obj instanceof Ramp) {
                // Old ramps are replaced by the result of fromLegacy.
                obj = ((Ramp) obj).fromLegacy();
            }
        }

        if (d_version < 40) {
            // switched to string textureIDs:
            if (obj instanceof eltabex.legacy_2012_1.legacy.v39.domain.texture.ModelImage) {
                // Model images from files below 40 turn into current ones through fromLegacy.
                obj = ((eltabex.legacy_2012_1.legacy.v39.domain.texture.ModelImage) obj)
                        .fromLegacy();
            }
        }

        if (d_version < 42) {
            // reconstruct the neighbor lists for ISignal sources/sinks:
            if (obj instanceof ISignalSource) {
                // An object that is both a source and a sink lands in both lists.
                d_pre42SignalSources.add((ISignalSource) obj);
            }
            if (obj instanceof ISignalSink) {
                d_pre42SignalSinks.add((ISignalSink) obj);
            }
        }

        if (d_version < 43 && obj instanceof IPyroManager) {
            // Managers from files below 43 are replaced by whatever their convert method returns.
            obj = ((IPyroManager) obj).convert();
        }
        if (d_version < 44 && obj instanceof Floor) {
            // Floors from files below 44 are replaced by their fromLegacy result.
            obj = ((Floor) obj).fromLegacy();
        }
        if (d_version < 45 && obj instanceof eltabex.legacy_2012_1.legacy.v44.domain.geom.FDSComposite) {
            obj = ((eltabex.legacy_2012_1.legacy.v44.domain.geom.FDSComposite) obj).fromLegacy();
        }

        /* measurements, velocity signs, and collections keyed by quantities */
        if (d_version < 46) {
            // Velocity signs and measurements come before the collection checks; an object matched
            // by an earlier branch skips the later ones.
            if (obj instanceof Measurements.VelocitySign) {
                obj = ((Measurements.VelocitySign) obj).fromLegacy();
            }
            else if (obj instanceof eltabex.legacy_2012_1.legacy.v45.domain.measure.Measurement) {
                obj = ((eltabex.legacy_2012_1.legacy.v45.domain.measure.Measurement) obj).fromLegacy();
            }
            else if (obj instanceof Set) {
                // Refilling in place stores each entry under the hash code its element has now.
                // Only the first element's type is checked; for example, a set whose first item is
                // an IQuantity is rebuilt as a whole.
                Set set = (Set) obj;
                // check if the set is filled with IQuantity entries:
                if (!set.isEmpty() && set.iterator().next() instanceof IQuantity) {
                    List<IQuantity> msrs = new ArrayList<>(set);
                    set.clear();
                    set.addAll(msrs);
                }
            }
            else if (obj instanceof Map) {
                Map map = (Map) obj;
                if (!map.isEmpty() && map.keySet().iterator().next()
                        instanceof IQuantity) {
                    // reinsert the data to update the hashCodes
                    List<Map.Entry<IQuantity, ?>> msrs =
                            new ArrayList<>(map.entrySet());
                    // The entries are copied out before clear, so the keys and values survive and
                    // are put back into the same map object.
                    map.clear();
                    for (Map.Entry<IQuantity, ?> entry : msrs) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        if (d_version < 47) {
            if (obj instanceof UnitDouble) {
                UnitDouble ud = (UnitDouble) obj;
                // isObscurationUnit builds its unit set on the first call.
                if (isObscurationUnit(ud.getUnit())) {
                    // Any percent-per-length unit known to Unit, not just the three pre-29 units,
                    // moves to the total-obscuration unit.
                    obj = ud.reinterpret(SIUS.unit(UnitSystem.TOTAL_OBSCURATION));
                }
            } else if (obj instanceof SmokeLinkModel) {
                // Smoke link models instead move their activation obscuration to the per-length
                // obscuration unit.
                SmokeLinkModel slm = (SmokeLinkModel) obj;
                UnitDouble newVal = slm.getActivationObscuration()
                        .reinterpret(SIUS.unit(UnitSystem.OBSCURATION));
                slm.setActivationObscuration(newVal);
            }

        }

        /* The following intern common objects */
        if (obj instanceof Color) {
            // Runs for every file version, on whatever object is left after the conversions above.
            obj = getExisting((Color) obj, d_colorMap);
        }
        else if (obj instanceof UnitPoint3D) {
            obj = getExisting((UnitPoint3D) obj, d_pointMap);
        }
        else if (obj instanceof String) {
            obj = getExisting((String) obj, d_strMap);
        }
        else if (obj instanceof Point3d) {
            obj = getExisting((Point3d) obj, d_point3dMap);
        }

        // make sure that the default converter is run.
        obj = d_teciio.resolveObject(obj);

        // Whatever is returned here replaces the object everywhere the stream refers to it.
        return obj;
    }

    /**
     * Built on first use by isObscurationUnit and kept for the life of the stream.
     */
    private Set<Unit> d_obscurationUnits;

    /**
     * Collects PERCENT divided by each unit from Unit.getInstances that is compatible with the
     * metre, such as percent per metre and percent per foot, and then tests membership using Unit
     * equality. Units created after the first call are not in the set.
     */
    @SuppressWarnings("unchecked")
    private boolean isObscurationUnit(Unit u) {
        // check if the unit is an obscuration unit:
        if (d_obscurationUnits == null) {
            d_obscurationUnits = new HashSet<>();
            for (Object ounit : Unit.getInstances()) {
                // obscuration units are % / [distance]
                Unit unit = (Unit) ounit;
                if (unit.isCompatible(SI.METER)) {
                    d_obscurationUnits.add(NonSI.PERCENT
                            .divide(unit));
                }
            }
        }
        return d_obscurationUnits.contains(u);
    }

    /**
     * Returns the first equal instance seen and stores obj when it is new; for example, two equal
     * Colors read separately both resolve to the first one. Interned objects are shared by every
     * holder, so changing one changes it for all of them.
     */
    private <T> T getExisting(T obj, Map<T, T> map) {
        if (!map.containsKey(obj)) {
            map.put(obj, obj);
            return obj;
        }
        else {
            return map.get(obj);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so any throwable, checked or not, is thrown without
        // the method declaring it. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
