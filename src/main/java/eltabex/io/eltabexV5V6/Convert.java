/*
 * Converts a deserialized legacy model into the current domain model. It walks each legacy group
 * hierarchy, builds matching new objects, and adds a warning for each setting it drops, moves or
 * changes. References that may point at objects not yet converted use two steps: each converted
 * object is published in the delay-load map under its legacy source, and a field needing such a
 * reference queues a loader that assigns it by reflection after every converter has run. Signal
 * sources and sinks, ramp signal inputs, evacuation objects, init regions, material residues and
 * static particle clouds are gathered in their own maps and resolved in passes after the loaders.
 * The call order in fromLegacy matters because several converters read grids, zones, surfaces,
 * materials and species from the map directly, so those must be published first.
 */
package eltabex.io.eltabexV5V6;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.ramp.SignalInput;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.geom.InitRegion;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;
import java.util.Iterator;
import org.jscience.physics.units.NonSI;
import eltabex.domain.SimParams;
import eltabex.domain.controls.MathOps.CountOp;
import eltabex.domain.variant.Variant;
import eltabex.legacy_2012_1.domain.controls.AndOp;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.DblGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.DblLessThanOp;
import eltabex.legacy_2012_1.domain.controls.DeadbandCtrl;
import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.domain.controls.IntEqualOp;
import eltabex.legacy_2012_1.domain.controls.IntGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.IntLessThanOp;
import eltabex.legacy_2012_1.domain.controls.IntNotEqualOp;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.ManualCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.SumOp;
import eltabex.legacy_2012_1.domain.controls.TimeDelayCtrl;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.evac.Corr;
import eltabex.legacy_2012_1.domain.evac.Door;
import eltabex.legacy_2012_1.domain.evac.Entr;
import eltabex.legacy_2012_1.domain.evac.Evac;
import eltabex.legacy_2012_1.domain.evac.Evho;
import eltabex.legacy_2012_1.domain.evac.Evss;
import eltabex.legacy_2012_1.domain.evac.Exit;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.util.Util;
import static eltabex.io.eltabexV5V6.ConvertUtil.c;
import java.awt.Color;
import javax.vecmath.Point3d;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GridList;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.zones.ZoneMgr;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.AFDSObject;
import eltabex.legacy_2012_1.domain.geom.GenericGeomSrc;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.Zone;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitPoint3D;
import eltabex.domain.FloorManager;
import eltabex.domain.ModelImage;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Reaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.particle.FuelPartDesc;
import eltabex.legacy_2012_1.domain.particle.FuelPyrolysis;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Pyrolysis;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.ThermalProps;
import eltabex.legacy_2012_1.domain.particle.TracerPartDesc;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.unitsystem.SIUS;
import org.jscience.physics.units.SI;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.legacy_2012_1.domain.boundcond.surf.FanSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LeakSurfDesc;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import thunderheadeng.scene3d.geom.MatChannel;
import org.jscience.physics.units.Unit;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.reaction.PredefReac;
import eltabex.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.reaction.Byproducts;
import eltabex.legacy_2012_1.domain.reaction.Soot;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.APointDetector;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.aspiration.AspiratorSampler;
import eltabex.legacy_2012_1.domain.devices.detectors.CableFailDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLink;
import eltabex.legacy_2012_1.domain.devices.hvac.HvacDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.AABoxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.FlowMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.InnerTempMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple;
import eltabex.legacy_2012_1.domain.devices.simctrl.KillDevice;
import eltabex.legacy_2012_1.domain.devices.simctrl.RestartFileDevc;
import eltabex.legacy_2012_1.domain.devices.sprayers.DryPipe;
import eltabex.legacy_2012_1.domain.devices.sprayers.Nozzle;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.StaticQuantity;
import java.util.stream.Collectors;
import javax.vecmath.Point2d;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.INamed;
import eltabex.domain.ResultsArchive;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.domain.output.GridBoundarySlice;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;
import eltabex.legacy_2012_1.io.fds.FDSRenderer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatAttrs;

/**
 * The maps and sets below are filled during one fromLegacy call and are never cleared, so a second
 * call on the same instance would start with the first call's mappings and its queued loaders
 * still in place.
 */
public class Convert {
    /**
     * Receives every conversion warning; each warning pairs the problem found with the action
     * taken, for example a parameter that was dropped or moved to advanced parameters.
     */
    private WarningReport<Warning> d_warnings;
    /**
     * Database root; only getAppearanceDBDir reads it, to build the textures subdirectory path.
     */
    private final File d_dbDir;
    
    /**
     * Keyed by legacy object, valued by a holder that receives the converted object. A holder can
     * exist before its value, when a field registered for a reference ahead of the target's
     * conversion. Lookups use the legacy objects' equals and hashCode, and the null key is present
     * from the constructor on.
     */
    private Map<Object, DelayedRef> d_delayLoadMap;
    /**
     * Pending field and array assignments. fromLegacy runs them in insertion order once all
     * converters have published their objects.
     */
    private Collection<DelayedLoader> d_delayLoaders;
    /**
     * Legacy signal source to its converted source; addToConnectionsMap keeps the first mapping it
     * sees for a source and ignores later ones.
     */
    private Map<ISignalSource, eltabex.domain.signals.ISignalSource> d_signalSources;
    /**
     * Legacy signal sink to its converted sink; connectPins walks these entries to recreate each
     * sink's input connections on the new objects.
     */
    private Map<ISignalSink, eltabex.domain.signals.ISignalSink> d_signalSinks;
    /**
     * New ramp signal inputs whose legacy source is not the clock, each paired with that legacy
     * source so connectPins can bind it once the source has been converted.
     */
    private Map<SignalInput, ISignalSource> d_rampSignalInputs;
    private Map<IOutPin,eltabex.domain.signals.IOutPin> d_outputPins;
    /**
     * Legacy evacuation objects (persons, exits, doors and the like) mapped to the new objects
     * created by the fromLegacy list overloads; setEvacProps and fromLegacyEvacProp read it.
     */
    private Map<eltabex.legacy_2012_1.domain.NamedPyroObject, eltabex.domain.NamedPyroObject> d_evacMap;
    /**
     * Pending residues. The key pairs a new byproducts object with the legacy material or species
     * it names, and the value holds the residue name and its yield. addResidues resolves them by
     * name once materials and species exist.
     */
    private Map<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> d_matResMap;
    /**
     * Legacy mixture fraction species slot mapped to the new species that stands in for it; filled
     * by addMixFracDelayLoad.
     */
    private Map<eltabex.legacy_2012_1.domain.ExSpec, eltabex.domain.ExSpec> d_mixFracMap;
    /**
     * Legacy init region mapped to its new counterpart, kept so loadInitRegionSpecies can convert
     * extra species after the species list is built.
     */
    private Map<InitRegion, eltabex.domain.geom.InitRegion> d_initRegions;
    /**
     * Translates legacy values that implement the legacy marker interface, such as geometry,
     * texture coordinate generators, images and point locations.
     */
    private final LegacyDictionary_2012_1 d_dictionary;
    /**
     * Starts empty. Each appearance material built by toMaterial is added here, and
     * fromLegacyMatlDB copies the added ones into the model's appearance database.
     */
    private final MaterialCache d_appearanceCache;

    /**
     * Stays null until fromLegacySpecList returns inside fromLegacy. addResidues,
     * addPredefSpecToDomain and fromLegacyIQuant read it, so they depend on running after that
     * step. It is the same list object as the model's exSpecs, because fromLegacySpecList returns
     * the list it was given.
     */
    private ExSpecList d_specList;
    /**
     * Identity set of new particle clouds whose legacy cloud was static, so clouds that compare
     * equal are still tracked separately; updateStaticPartClouds reads it.
     */
    private final Set<PartCloud> d_staticPartClouds;

    /**
     * The warnings report arrives as a raw type and is stored in the typed field unchecked. No
     * conversion work happens here beyond creating the empty maps, dictionary and appearance
     * cache.
     */
    public Convert(File dbDir, WarningReport warnings) {
        d_dbDir = dbDir;
        d_warnings = warnings;
        
        d_delayLoadMap = new LinkedHashMap<Object, DelayedRef>();
        d_delayLoaders = new ArrayDeque<DelayedLoader>();
        d_signalSources = new LinkedHashMap<ISignalSource, eltabex.domain.signals.ISignalSource>();
        d_signalSinks = new LinkedHashMap<ISignalSink, eltabex.domain.signals.ISignalSink>();
        d_rampSignalInputs = new LinkedHashMap<SignalInput, ISignalSource>();
        d_evacMap = new HashMap<>();
        d_matResMap = new LinkedHashMap<>();
        d_mixFracMap = new HashMap<>();
        d_initRegions = new LinkedHashMap<>();
        
        d_dictionary = new LegacyDictionary_2012_1();
        d_appearanceCache = new MaterialCache(Collections.emptyList());
        
        d_staticPartClouds = new LinkedIdentityHashSet<>();
        
        d_specList = null;
        
        // The null entry lets legacy references that are null resolve to null. This covers queued
        // loaders and direct lookups alike, such as an unset evacuation mesh in setFDSObjectProps.
        makeAvailableForDelayLoad(null, null); // null always maps to null
    }
    
    /**
     * Builds the path only; nothing here checks that the directory exists.
     */
    private File getAppearanceDBDir() {
        return new File(d_dbDir, "textures");
    }
    
    /**
     * Queues an assignment of field f on newObj to whatever legObj converts to. If legObj has no
     * holder yet, an empty one is stored so that a later makeAvailableForDelayLoad fills that same
     * holder; otherwise the existing holder is shared. The loader reads the holder only when
     * fromLegacy runs it at the end, so the target may be converted before or after this call.
     */
    private void registerForDelayLoad(Object newObj, Field f, Object legObj) {
        DelayedRef ref = null;
        if (!d_delayLoadMap.containsKey(legObj)) {
            ref = new DelayedRef();
            d_delayLoadMap.put(legObj, ref);
            d_delayLoaders.add(new DelayedObjectLoader(newObj, f, ref));
        } else {
            d_delayLoaders.add(new DelayedObjectLoader(newObj, f, d_delayLoadMap.get(legObj)));
        }
    }
    
    /**
     * Array form of registerForDelayLoad: one holder per legacy element, created or reused under
     * the same rule, and a single loader that fills newArray from those holders. Repeated legacy
     * elements share one holder, so their positions receive the same converted object.
     */
    private void registerArrayForDelayLoad(Object[] legArray, Object[] newArray, Object container, Method setMethod, int behavior) {
        DelayedRef[] refs = new DelayedRef[legArray.length];
        for (int i = 0; i < legArray.length; ++i) {
            DelayedRef ref = null;
            if (!d_delayLoadMap.containsKey(legArray[i])) {
                ref = new DelayedRef();
                d_delayLoadMap.put(legArray[i], ref);
            } else {
                ref = d_delayLoadMap.get(legArray[i]);
            }
            refs[i] = ref;
        }
        d_delayLoaders.add(new DelayedArrayLoader(newArray, refs));
    }
    
    /**
     * Publishes newObj as the conversion of legObj. An existing holder, possibly created earlier
     * by a registration, is filled in place, so loaders already queued see the value. Calling
     * again for the same legObj replaces the earlier value.
     */
    private void makeAvailableForDelayLoad(Object newObj, Object legObj) {
        if (!d_delayLoadMap.containsKey(legObj)) {
            d_delayLoadMap.put(legObj, new DelayedRef());
        }
        @SuppressWarnings("unchecked")
        DelayedRef<Object> ref = d_delayLoadMap.get(legObj);
        ref.set(newObj);
    }
    
    /**
     * Runs the whole conversion into ser and returns that same object. Grids come first because
     * evacuation meshes and grid boundary slices read converted grids straight from the delay map.
     */
    public Serialized fromLegacy(File psmFile, Serialized ser, eltabex.legacy_2012_1.domain.Serialized old, MaterialDB appearanceDB) {
        fromLegacyGridList(old.grids, ser.grids);
        // Zones come before leaks, since fromLegacyZone reuses a zone that is already published,
        // and leaks and zone-path surfaces look zones up.
        fromLegacyZoneMgr(old.zones, ser.zones);
        fromLegacyBridgeList(old.zoneLeaks, ser.bridges);
        fromLegacyFloorMgr(old.floors, ser.floors);
        // Each particle's backing species is added to ser.exSpecs here, ahead of the legacy
        // species list conversion.
        fromLegacyPartList(old.particles, ser.particles, ser.exSpecs);

        // Materials come before surfaces. fromLegacySurfLayer takes converted materials from the
        // delay map and only builds renamed copies for those it cannot find.
        fromLegacyMatMgr(old.matmgr, ser.matmgr);
        // Surfaces come before geometry, because fromLegacyModelObj reads obstruction surfaces
        // from the map at once rather than through a loader. This root call also maps the
        // predefined surfaces.
        fromLegacySurfMgr(old.surfmgr, ser.surfmgr, true, old.textures, ser.matmgr, appearanceDB);
        
        // The root call publishes mixture fraction and predefined species before converting the
        // listed ones; the returned list is ser.exSpecs itself.
        d_specList = fromLegacySpecList(old.exSpecs, ser.exSpecs, ser, true);
        
        // Needs both the material manager and the species list, so it sits after both conversions.
        addResidues(ser);
        
        // Reactions look up the default fuel and PROPANE among the species converted above.
        fromLegacyReacList(old.reactions, ser.reactions, ser.simParams, ser.exSpecs);
        
        fromLegacyHvacList(old.hvacSystem, ser.hvacSystem);
        // Geometry conversion reads surfaces and grids from the map and registers particles and
        // vent surfaces for later loading.
        fromLegacyModelComp(old.obstructions, ser.obstructions);
        // Reads the background species from the list built above and registers the default surface
        // for loading.
        fromLegacySimParams(old.simParams, ser.simParams, d_specList);
        // Only inspects the legacy model and may add a warning.
        warnOnMixFrac(old);

        ser.enableFdsEvac = old.enableFdsEvac;
        // The eight evacuation lists only create named objects and fill d_evacMap. setEvacProps
        // copies their properties once all of them exist, since a property can name an object of
        // another kind.
        fromLegacy(old.perss, ser.perss);
        fromLegacy(old.exits, ser.exits);
        fromLegacy(old.evacs, ser.evacs);
        fromLegacy(old.entrs, ser.entrs);
        fromLegacy(old.evhos, ser.evhos);
        fromLegacy(old.corrs, ser.corrs);
        fromLegacy(old.evsss, ser.evsss);
        fromLegacy(old.doors, ser.doors);
        setEvacProps(old, ser);
        // Controls come before devices. Converting a control bridge records its connections and
        // may convert the controls and timers that feed it.
        fromLegacy(old.controls, ser.controls);

        // Link and spray models are converted before devices; the sprinkler fallback in
        // fromLegacyDevc searches ser.sprkLinkModels for a model named Default.
        fromLegacyHeatLinkMgr(old.heatLinkModels, ser.heatLinkModels);
        fromLegacySmokeLinkMgr(old.smokeLinkModels, ser.smokeLinkModels);
        fromLegacySprinklerLinkMgr(old.sprkLinkModels, ser.sprkLinkModels);
        fromLegacySprayMgr(old.sprayModels, ser.sprayModels);

        // ser is passed so that a sprinkler whose link model cannot be converted can find or add a
        // fallback link model.
        fromLegacyDevcMgr(old.devices, ser.devices, ser);

        // The converter builds a fresh Boundaries object, so its result replaces the field instead
        // of filling it.
        ser.boundaryOutput = fromLegacyBound(old.boundaryOutput, ser.boundaryOutput);
        fromLegacyIsoMgr(old.isosurfaces, ser.isosurfaces);
        fromLegacyPl3d(old.plot3d, ser.plot3d);
        fromLegacySlcfList(old.slices, ser.slices);
        fromLegacyProfList(old.profs, ser.profs);
        fromLegacyStatMgr(old.msrStats, ser.msrStats);

        // Must follow surface conversion, since the appearance materials copied here are the ones
        // toMaterial cached while converting surfaces.
        fromLegacyMatlDB(old.textures, ser.appearances);
        ser.rastProps = fromLegacyRaster(old.rastProps, ser.rastProps);

        // The legacy records object is shared by reference, not copied.
        ser.unprocessedRecords = old.unprocessedRecords;
        ser.lastFDSRun = fromLegacyRunConfig(old.lastFDSRun, ser.lastFDSRun);
        fromLegacyClusterConfig(old.clusterOptions, ser.clusterOptions);
        fromLegacyResultArch(old.resultsArchive, ser.resultsArchive);

        // The protection flag and password hash are carried over unchanged.
        ser.d_protect = old.d_protect;
        ser.d_protectPassHash = old.d_protectPassHash;
        
        // resolve all references registered during conversion
        for (DelayedLoader d : d_delayLoaders) {
            // Every converter has published its objects by this point, so each queued field or
            // array is assigned from a filled holder or from the null entry.
            d.run();
        }
        

        // PERIODIC was removed from the surface manager during conversion and is added back here.
        EltaBexObjectInputStream.addPeriodicSurface(ser, d_warnings);
        ser.initDefaults();
        // Runs after the loaders have set each sampler line's sampler.
        linkAspiratorLines(ser.devices);
        // Relies on the species published by the root species list conversion.
        loadInitRegionSpecies();
        
        // Runs after every signal source has been recorded; sinks whose sources were never
        // converted keep unconnected inputs.
        connectPins();
        // Runs after all objects are published, so disabled legacy objects can be matched to their
        // converted forms.
        updateEnabled(old);
        
        // These upgrade passes run in a fixed order on the converted model and add their own
        // warnings to the same report.
        EltaBexObjectInputStream.removePre52deprecatedQuants(ser, d_warnings);
        EltaBexObjectInputStream.fixPre52ThermocoupleQuants(ser, d_warnings);
    
        EltaBexObjectInputStream.removePre54HRRPUA(ser, d_warnings);
        EltaBexObjectInputStream.fixPre54DefaultSurfs(ser, d_warnings);
        EltaBexObjectInputStream.updatePre63Surfs(ser, d_warnings);
        EltaBexObjectInputStream.updatePre69Adiabatic(ser, d_warnings);
        EltaBexObjectInputStream.updatePre65Surfs(ser, d_warnings);
        EltaBexObjectInputStream.fixPre68SprayModels(ser, d_warnings);
        EltaBexObjectInputStream.fixPre72ClonedPins(ser, d_warnings);
        EltaBexObjectInputStream.fixPre73SprayModels(ser, d_warnings);
        EltaBexObjectInputStream.fixPre75FireSpreadVents(ser, d_warnings);
        EltaBexObjectInputStream.fixPre76SliceDuplicates(ser, d_warnings);
        EltaBexObjectInputStream.fixPre82FanCurves(ser, d_warnings);
        EltaBexObjectInputStream.fixPre84Evac(ser, d_warnings);
        EltaBexObjectInputStream.fds_6_3_update(ser, d_warnings);
        EltaBexObjectInputStream.manuallyConvertPre86AtmGradUnits(ser, d_warnings);
        EltaBexObjectInputStream.generatePre87Elements(ser, d_warnings);
        EltaBexObjectInputStream.warnPre91SingleSprkDryPipe(ser, d_warnings);
        EltaBexObjectInputStream.warnPre94OutflowSurfs(ser, d_warnings);
        EltaBexObjectInputStream.fixPre95MultipleReacs(ser, d_warnings);
        EltaBexObjectInputStream.bakePre99Transforms(ser, d_warnings);
        EltaBexObjectInputStream.fixPre131AspiratorUnits(ser, d_warnings);
        
        // Runs after the loaders have set each particle cloud's particle, so getParticle returns
        // the converted particle rather than null.
        updateStaticPartClouds(ser);
        EltaBexObjectInputStream.fixMissingJets(ser, d_warnings);
        // This upgrade runs a second time here, after the static particle fix and the jet fix.
        EltaBexObjectInputStream.fds_6_3_update(ser, d_warnings);
        EltaBexObjectInputStream.fixBadDeviceRefs(ser);
        // The psm file may be null, so it is wrapped in an Optional for the results id pass.
        EltaBexObjectInputStream.regeneratePre147ResultsIds(Optional.ofNullable(psmFile), ser, d_warnings);
        EltaBexObjectInputStream.updatePre159SimpleChemistry(ser, d_warnings);
        // Returns the same Serialized object that was passed in, now filled.
        return ser;
    }
    
    /**
     * Ensures that every static particle cloud references a static particle.
     * A particle used only by static clouds is made static; a particle used by
     * both static and other objects gets a static clone that the static clouds
     * are switched to.
     */
    private void updateStaticPartClouds(Serialized ser) {
        
        // Identity set, so a particle shared by several static clouds is handled once.
        Set<Particle> affectedParts = new LinkedIdentityHashSet<>();
        for (PartCloud staticPC : d_staticPartClouds) {
            affectedParts.add(staticPC.getParticle());
        }
        
        // Skips building a temporary model when no static cloud exists.
        if (affectedParts.isEmpty()) return; // nothing to do; no static parts to fix
        // A temporary model over ser supplies the particle name generator and the dependency
        // snapshot; it is not kept after this method.
        PyroMod tempMod = new PyroMod(ser, false, false);
        NameGenerator partNames = tempMod.getNames(Particle.class);
        DepSnapshot deps = tempMod.getDependencies(affectedParts);
        
        for (Particle part : affectedParts) {
            // Every object in the model that depends on this particle; at least one of them is a
            // static cloud, since the particle came from one.
            Set<IPyroObject> dependents = deps.findAllDependents(IPyroObject.class, part);
            
            if (dependents.isEmpty()) {
                assert false;
                // shouldn't happen, at least one static part cloud refers to it
                continue;
            }
            
            // knows if all deps (yet processed) are static (true), non-static (false)
            // or a mix (null)
            Boolean depsStatic = null;
            for (IPyroObject dep : dependents) {
                // Only a particle cloud in the static set counts as static; any other dependent,
                // such as a spray model or a non-static cloud, counts as non-static. With
                // dependents {static cloud A, static cloud B} the loop ends with true; with
                // {static cloud A, a spray model} it ends with null.
                boolean depStatic = dep instanceof PartCloud && d_staticPartClouds.contains(dep);
                
                // The first dependent fixes the starting state; a later dependent that disagrees
                // turns it into null and ends the loop.
                if (depsStatic == null) depsStatic = depStatic;
                
                else if (depsStatic != depStatic) {
                    depsStatic = null; // a mix of static and non-static (or non-PC) deps are referencing the part
                    break;
                }
            }
            
            // A mixed result clones the particle for the static clouds. When every dependent is a
            // static cloud the original is made static in place. An all-non-static result cannot
            // occur, since a static cloud is always among the dependents.
            if (depsStatic == null) { // mixed, create a static copy for the static part clouds
                // The clone keeps the original's settings and differs only in being static and in
                // its name.
                Particle staticPart = (Particle) part.clone();
                staticPart.setStatic(true);
                // For a particle named Water the requested name is "Water [static]", which the
                // generator adjusts if it is already taken.
                String staticPartName = String.format(Intl.intl("%s [static]"), part.getName());
                staticPart.setName(partNames.generateValidName(staticPartName));
                // The clone is added to the top-level particle list, not beside the original
                // inside any sub-group.
                ser.particles.add(staticPart);
                partNames.registerName(staticPartName);
                
                // make the relevant particle clouds use the correct particle
                for (PartCloud pc : theUtil.filter(dependents, PartCloud.class, Filters.accept(d_staticPartClouds))) {
                    // Only dependents that are clouds in the static set are switched; other users
                    // keep the original, non-static particle.
                    pc.setParticle(staticPart);
                }
            } else if (depsStatic) part.setStatic(true);
        }
    }
    
    /**
     * Carries the disabled status of legacy objects over to their converted counterparts.
     */
    private void updateEnabled(final eltabex.legacy_2012_1.domain.Serialized serOld) {
        // Under the filter's naming, returning true for enabled objects drops them, leaving only
        // disabled ones in the flattened result.
        IObjectFilter<eltabex.legacy_2012_1.domain.IPyroObject> disabledObjsOnly = new IObjectFilter<eltabex.legacy_2012_1.domain.IPyroObject>() {
            @Override
            public boolean shouldFilter(eltabex.legacy_2012_1.domain.IPyroObject o) { return o.isEnabled(); }
        };
        
        // get only the objects that are disabled (since all else is already enabled anyways)
        Collection<? extends eltabex.legacy_2012_1.domain.IPyroObject> allDisabledObjs =
            Hierarchy.flatten(eltabex.legacy_2012_1.PyroMod.getMembers(serOld, true), eltabex.legacy_2012_1.domain.IPyroObject.class, disabledObjsOnly);
        // Each disabled object is looked up in the delay map, so only objects published during
        // conversion can carry their disabled state over.
        for (eltabex.legacy_2012_1.domain.IPyroObject obj : allDisabledObjs) {
            assert !obj.isEnabled();
            if (!obj.isEnabled()) {
                // An object that is in the map but was converted to null is treated as not converted.
                if (d_delayLoadMap.containsKey(obj) && d_delayLoadMap.get(obj).get() != null) {
                    // Converted objects are taken to extend APyroObject, which provides
                    // setEnabled.
                    APyroObject objNew = (APyroObject) d_delayLoadMap.get(obj).get();
                    objNew.setEnabled(false);
                } else {
                    // obj wasn't converted, throw a warning that enabled/disabled status has been lost
                    String helpfulName = (obj instanceof NamedPyroObject) ? ((NamedPyroObject) obj).getName() : ("" + obj.hashCode()); 
                    // The warning names the legacy class and object so the user can disable the
                    // new object by hand.
                    d_warnings.addWarning(new Warning(String.format(Intl.intl("Unable to maintain disabled status on %s: %s"), obj.getClass().getSimpleName(), helpfulName)
                                        , Intl.intl("Updated value must be disabled manually.")));
                }
            }
        }
    }
    
    /**
     * Resolves the residues recorded by fromLegacyMatlReac now that materials and species are
     * converted. Each residue is attached to its byproducts object by name, together with its
     * yield.
     */
    private void addResidues(Serialized ser) {
        // Entries come in insertion order, so residues are attached in the order their materials
        // were converted.
        for (Map.Entry<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> entr : d_matResMap.entrySet()) {
            ReacByproducts bp = entr.getKey().v1;
            
            String resName = entr.getValue().v1;
            double comp = entr.getValue().v2;
            // A material residue is found by name in the new material manager; a name with no
            // match is skipped without a warning.
            if (entr.getKey().v2 instanceof Material) {
                eltabex.domain.boundcond.mat.Material mat = ser.matmgr.get(resName);
                if (mat != null) {
                    bp.addResidue(mat, comp);
                }
            } else if (entr.getKey().v2 instanceof eltabex.legacy_2012_1.domain.ExSpec) {
                // This branch covers the water vapor entries keyed on the legacy predefined
                // species. For a predefined residue name, WATER VAPOR is added to the species list
                // when the model does not already track it.
                if (!eltabex.legacy_2012_1.domain.ExSpecList.isPredefinedSpecies(resName)) { 
                } else if (ser.exSpecs.get("WATER VAPOR") == null) {
                    // residue is a predefined species but isn't being tracked, so add it
                    eltabex.domain.ExSpec waterSpec = new eltabex.domain.ExSpec(eltabex.domain.ExSpecList.getPredefinedSpecies("WATER VAPOR"));
                    // d_specList is ser.exSpecs, so the lookup below sees the species just added.
                    d_specList.add(waterSpec);
                }
                // A species name with no match in the list is skipped without a warning.
                eltabex.domain.ExSpec spec = ser.exSpecs.get(resName);
                if (spec != null) {
                    bp.addResidue(spec, comp);
                }
            }
        }
    }
    
    /**
     * Gives each aspirator in the device tree a new, independent list holding its sampler lines in
     * the same order.
     */
    private void linkAspiratorLines(eltabex.domain.devices.DeviceManager devMan) {
        for (eltabex.domain.devices.IDevice dev : devMan.flatten()) {
            if (!(dev instanceof Aspirator)) {
                continue;   // not the device we're looking for
            }
            // reassign the sampler lines as a fresh list
            Aspirator asp = (Aspirator) dev;
            List<Aspirator.SamplerLine> samplerLines = new ArrayList<>();
            // The lines themselves are the same objects; only the list that holds them is new.
            samplerLines.addAll(asp.getSamplerLines());
            asp.setSamplerLines(samplerLines);
        }
    }
    
    /**
     * Fills extra species on converted init regions. This cannot happen during geometry
     * conversion, because the species map entries it reads must already be in place.
     */
    private void loadInitRegionSpecies() {
        for (Map.Entry<InitRegion, eltabex.domain.geom.InitRegion> entr : d_initRegions.entrySet()) {
            // Regions without extra species keep whatever their constructor gave them.
            if (entr.getKey().getExtraSpecies().size() == 0) {
                continue;
            }

            Map<eltabex.domain.ExSpec, UnitDouble> newCompMap = new LinkedHashMap<eltabex.domain.ExSpec, UnitDouble>();
            for (Map.Entry<eltabex.legacy_2012_1.domain.ExSpec, eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble> legEntr : entr.getKey().getExtraSpecies().entrySet()) {
                // Each legacy species key needs a holder in the delay map. The root species
                // conversion provides one for listed, predefined and mixture fraction species;
                // without one, get fails here.
                eltabex.domain.ExSpec newSpec = (eltabex.domain.ExSpec) d_delayLoadMap.get(legEntr.getKey()).get();
                newCompMap.put(newSpec, ConvertUtil.c(legEntr.getValue()));
            }
            // The converted amounts are set as mass fractions, replacing the region's species map
            // as a whole.
            entr.getValue().setExtraSpecies(newCompMap, eltabex.domain.geom.InitRegion.SpecFractionType.MASS_FRACTION);
        }
    }
    
    
    /**
     * @return quant if quant is an object quantity that points at obj. Else, returns null.
     */
    private IQuantity quantRefsObject(IQuantity quant, Object obj) {
        if (quant instanceof ObjectQuantity) {
            ObjectQuantity objQuant = (ObjectQuantity) quant;
            // Compares by identity, not equals, so an equal but distinct object does not count as
            // a match.
            for (IPyroObject pyroObj : objQuant.objects) {
                if (pyroObj == obj) {
                    return objQuant;
                }
            }
        }
        return null;
    }
    
    /**
     * Facilitates conversion of Evacuation Properties to the new model.
     */
    private Object fromLegacyEvacProp(Object legVal) {
        // Null stays null rather than being looked up.
        if (legVal == null) {
            return null;
        }
        
        if (legVal instanceof eltabex.legacy_2012_1.domain.NamedPyroObject) {
            // Grids come from the delay map and other named objects from d_evacMap. The grid check
            // comes first because a grid is also a named object; a named object found in neither
            // map becomes null.
            if (legVal instanceof eltabex.legacy_2012_1.domain.Grid) {
                return d_delayLoadMap.get(legVal).get();
            }
            return d_evacMap.get(legVal);
        } else if (legVal instanceof ILegacy_2012_1) {
            // Other legacy-marked values, such as geometry or points, go through the dictionary.
            return d_dictionary.get((ILegacy_2012_1) legVal);
        } else if (legVal instanceof eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble[]) {
            // Arrays of legacy unit values are converted element by element by the utility.
            return ConvertUtil.c((eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble[]) legVal);
        } else if (legVal instanceof Map<?,?>) {
            // convert keys and values recursively
            Map<?,?> legMap = (Map) legVal;
            // The result compares keys by identity and keeps the legacy map's order. Keys and
            // values are each converted recursively, so a map from named objects to unit arrays
            // comes back as a map from new objects to new unit arrays.
            Map newMap = new LinkedIdentityHashMap(legMap.size());
            
            for (Map.Entry<?,?> entry : legMap.entrySet()) {
                newMap.put(fromLegacyEvacProp(entry.getKey()), fromLegacyEvacProp(entry.getValue()));
            }
            return newMap;
            
        } else {
            // Strings, numbers, booleans and any other type pass through unchanged.
            return legVal;
        }
    }

    
    /**
     * Copies every property of each legacy evacuation object onto its new counterpart, converting
     * values through fromLegacyEvacProp. The eight loops differ only in type. Each relies on the
     * matching fromLegacy overload having put the object in d_evacMap; otherwise the lookup gives
     * null and setProp fails.
     */
    private void setEvacProps(eltabex.legacy_2012_1.domain.Serialized old, Serialized ser) {
        for (Pers legPers : old.perss.flatten()) {
            eltabex.domain.evac.Pers newPers =
                    (eltabex.domain.evac.Pers)d_evacMap.get(legPers);
            for (Map.Entry<String, Object> legEntr : legPers.getProps().entrySet()) {
                newPers.setProp(legEntr.getKey(),fromLegacyEvacProp(legEntr.getValue()));
            }
        }
        for (Exit legExit : old.exits.flatten()) {
            eltabex.domain.evac.Exit newExit =
                    (eltabex.domain.evac.Exit)d_evacMap.get(legExit);
            for (Map.Entry<String,Object> legEntr : legExit.getProps().entrySet()) {
                newExit.setProp(legEntr.getKey(),fromLegacyEvacProp(legEntr.getValue()));
            }
        }
        for (Evac legEvac : old.evacs.flatten()) {
            eltabex.domain.evac.Evac newEvac =
                    (eltabex.domain.evac.Evac)d_evacMap.get(legEvac);
            for (Map.Entry<String,Object> legEntr : legEvac.getProps().entrySet()) {
                newEvac.setProp(legEntr.getKey(),fromLegacyEvacProp(legEntr.getValue()));
            }
        }
        for (Entr legEntr : old.entrs.flatten()) {
            eltabex.domain.evac.Entr newEntr =
                    (eltabex.domain.evac.Entr)d_evacMap.get(legEntr);
            for (Map.Entry<String,Object> legEntry : legEntr.getProps().entrySet()) {
                newEntr.setProp(legEntry.getKey(),fromLegacyEvacProp(legEntry.getValue()));
            }
        }
        for (Evho legEvho : old.evhos.flatten()) {
            eltabex.domain.evac.Evho newEvho =
                    (eltabex.domain.evac.Evho)d_evacMap.get(legEvho);
            for (Map.Entry<String,Object> legEntr : legEvho.getProps().entrySet()) {
                newEvho.setProp(legEntr.getKey(),fromLegacyEvacProp(legEntr.getValue()));
            }
        }
        for (Corr legCorrs : old.corrs.flatten()) {
            eltabex.domain.evac.Corr newCorrs =
                    (eltabex.domain.evac.Corr)d_evacMap.get(legCorrs);
            for (Map.Entry<String,Object> legEntr : legCorrs.getProps().entrySet()) {
                newCorrs.setProp(legEntr.getKey(),fromLegacyEvacProp(legEntr.getValue()));
            }
        }
        for (Evss legEvss : old.evsss.flatten()) {
            eltabex.domain.evac.Evss newEvss =
                    (eltabex.domain.evac.Evss)d_evacMap.get(legEvss);
            for (Map.Entry<String,Object> legEntr : legEvss.getProps().entrySet()) {
                newEvss.setProp(legEntr.getKey(),fromLegacyEvacProp(legEntr.getValue()));
            }
        }
        for (Door legDoor : old.doors.flatten()) {
            eltabex.domain.evac.Door newDoor =
                    (eltabex.domain.evac.Door)d_evacMap.get(legDoor);
            for (Map.Entry<String,Object> legEntr : legDoor.getProps().entrySet()) {
                newDoor.setProp(legEntr.getKey(),fromLegacyEvacProp(legEntr.getValue()));
            }
        }
    }
    
    /**
     * Records the signal connections of a converted object for connectPins. It also converts
     * upstream sources that no other converter handles.
     */
    private void addToConnectionsMap(Object newObj, Object oldObj) {
        // Every legacy clock maps to the single Clock instance, whatever newObj was.
        if (oldObj instanceof Clock) newObj = eltabex.domain.devices.measurers.Clock.INSTANCE;
        // A source seen a second time keeps its first mapping.
        if (oldObj instanceof eltabex.legacy_2012_1.domain.signals.ISignalSource && !d_signalSources.containsKey(oldObj)) {
            d_signalSources.put((eltabex.legacy_2012_1.domain.signals.ISignalSource)oldObj, (eltabex.domain.signals.ISignalSource)newObj);
        }
        // The sources feeding a sink are gathered from its legacy input pin before the sink itself
        // is recorded.
        if (oldObj instanceof eltabex.legacy_2012_1.domain.signals.ISignalSink) {
            Set<eltabex.legacy_2012_1.domain.signals.ISignalSource> legSources
                = ((eltabex.legacy_2012_1.domain.signals.ISignalSink)oldObj).getInputPin().getConnectedSources();
            // A sink with no connected sources returns here without being recorded, so connectPins
            // never visits it.
            if (legSources.isEmpty()) return;
            for (eltabex.legacy_2012_1.domain.signals.ISignalSource legSource : legSources) {
                Object newSource = null;
                // Controls other than bridges do not pass through the control manager converter,
                // so they are converted here from the sinks they feed. A control that is already
                // published is skipped.
                if (legSource instanceof IControl && !(legSource instanceof ControlBridge)) {
                    if (d_delayLoadMap.containsKey(legSource)) continue;
                    // The converted control is not published in the delay map here. If the same
                    // control feeds several sinks, the source check keeps only the first result.
                    newSource = fromLegacyIControl((IControl)legSource);
                }
                else if (legSource instanceof Clock) {
                    // A clock goes through the device converter, which returns and publishes the
                    // shared Clock instance.
                    newSource = fromLegacyDevc((eltabex.legacy_2012_1.domain.devices.IDevice)legSource,null);
                }
                else if (legSource instanceof Timer) {
                    // A timer already published is skipped. Otherwise the device converter builds
                    // and publishes it, so the later device pass reuses the same instance.
                    if (d_delayLoadMap.containsKey(legSource)) continue;
                    newSource = fromLegacyDevc((Timer)legSource,null);
                }
                // The recursive call records the new source. If the source is itself a sink, such
                // as a logic control, the call also converts whatever feeds it.
                if (newSource != null)
                    addToConnectionsMap(newSource, legSource);
            }
            // A sink that is already recorded keeps its first mapping.
            if (!d_signalSinks.containsKey(oldObj))
                d_signalSinks.put((ISignalSink)oldObj, (eltabex.domain.signals.ISignalSink)newObj);
        }        
    }
    
    /**
     * Recreates each recorded sink's input connections. For every legacy source on the sink's
     * input pin, the converted source's output pins are tried in order, and the first one the
     * sink's input accepts is connected.
     */
    private void connectPins() {
        for (Map.Entry<ISignalSink, eltabex.domain.signals.ISignalSink> sinkEntry : d_signalSinks.entrySet()) {
            for (ISignalSource legSource : sinkEntry.getKey().getInputPin().getConnectedSources()) {
                eltabex.domain.signals.ISignalSource newSource =
                        d_signalSources.get(legSource);
                eltabex.domain.signals.ISignalSink newSink = sinkEntry.getValue();
                // A source that was never converted is skipped, leaving that connection out.
                if (newSource == null) continue;
                for (eltabex.domain.signals.IOutPin outPin : newSource.getOutputPins()) {
                    if (newSink.getInputPin().isCompatible(outPin)) {
                        newSink.getInputPin().connect(outPin);
                        // One compatible pin per source is enough.
                        break;
                    }
                }
            }
        }
        // Each ramp signal input is bound to the first output pin of its source.
        for (Map.Entry<SignalInput, ISignalSource> entr : d_rampSignalInputs.entrySet()) {
            // The ramp's legacy source must have been recorded as a signal source by some
            // converter; otherwise newSrc is null here.
            eltabex.domain.signals.ISignalSource newSrc = d_signalSources.get(entr.getValue());
            for (eltabex.domain.signals.IOutPin out : newSrc.getOutputPins()) {
                try {
                    // The input field of a signal input is final, so the utility assigns it by
                    // reflection after construction.
                    Util.assignFinalField(entr.getKey(), "input", out);
                }
                catch (Exception e) {
                    // A failed assignment only trips an assertion. With assertions off the input
                    // stays null, as created in fromLegacySignalInput.
                    assert false;
                }
                // The loop only takes the first output pin; a source with no output pins leaves
                // the input unset.
                break;
            }
        }
    }
    
    /**
     * Picks the new control by the legacy control's class and carries over its thresholds or
     * parameters. A class not listed here yields null.
     */
    private eltabex.domain.controls.IControl fromLegacyIControl(IControl legacy) {
        eltabex.domain.controls.IControl newControl = null;
        if (legacy instanceof DblGreaterThanOp) {
            newControl = new eltabex.domain.controls.LogicOps.DblGreaterThanOp(ConvertUtil.c(((DblGreaterThanOp)legacy).getN()));
        }
        else if (legacy instanceof DblLessThanOp) {
            newControl = new eltabex.domain.controls.LogicOps.DblLessThanOp(ConvertUtil.c(((DblLessThanOp)legacy).getN()));
        }
        else if (legacy instanceof IntLessThanOp) {
            newControl = new eltabex.domain.controls.LogicOps.IntLessThanOp(((IntLessThanOp)legacy).getN());
        }
        else if (legacy instanceof IntGreaterThanOp) {
            newControl = new eltabex.domain.controls.LogicOps.IntGreaterThanOp(((IntGreaterThanOp)legacy).getN());
        }
        else if (legacy instanceof IntEqualOp) {
            newControl = new eltabex.domain.controls.LogicOps.IntEqualOp(((IntEqualOp)legacy).getN());
        }
        else if (legacy instanceof IntNotEqualOp) {
            newControl = new eltabex.domain.controls.LogicOps.IntNotEqualOp(((IntNotEqualOp)legacy).getN());
        }
        else if (legacy instanceof AndOp) {
            newControl = new eltabex.domain.controls.LogicOps.AndOp();
        }
        else if (legacy instanceof OrOp) {
            newControl = new eltabex.domain.controls.LogicOps.OrOp();
        }
        else if (legacy instanceof NotOp) {
            newControl = new eltabex.domain.controls.LogicOps.NotOp();
        }
        else if (legacy instanceof SumOp) {
            // A legacy sum becomes a count operation.
            newControl = new eltabex.domain.controls.MathOps.CountOp();
        }
        else if (legacy instanceof CustomCtrl) {
            // The custom control's enabled flag is passed to its constructor along with its
            // converted trip values.
            newControl = new eltabex.domain.controls.CustomCtrl(legacy.isEnabled(),ConvertUtil.c(((CustomCtrl)legacy).getTripValues()));
        }
        else if (legacy instanceof DeadbandCtrl) {
            DeadbandCtrl legCtrl = (DeadbandCtrl)legacy;
            // Trip direction and both bounds are carried over, with the bounds converted as unit
            // values.
            newControl = new eltabex.domain.controls.DeadbandCtrl(legCtrl.getTripDirection(),ConvertUtil.c(legCtrl.getLowerBound()),ConvertUtil.c(legCtrl.getUpperBound()));
        }
        else if (legacy instanceof LatchCtrl) {
            // A latch becomes an AND operation.
            newControl = new eltabex.domain.controls.LogicOps.AndOp();
        }
        else if (legacy instanceof ManualCtrl) {
            ManualCtrl legCtrl = (ManualCtrl)legacy;
            // The manual control keeps its raw text and its name.
            newControl = new eltabex.domain.controls.ManualCtrl(legCtrl.getFDSText(),legCtrl.getName());
        }
        else if (legacy instanceof TimeDelayCtrl) {
            // The delay is converted as a unit value.
            newControl = new eltabex.domain.controls.TimeDelayCtrl(ConvertUtil.c(((TimeDelayCtrl)legacy).getTimeDelay()));
        }
        return newControl;
    }
    
    /**
     * Fills the existing parameter object section by section and returns it. Wind settings are
     * taken from the legacy environment section, and the species list is passed on for the
     * background species.
     */
    private SimParams fromLegacySimParams(eltabex.legacy_2012_1.domain.SimParams legacy, SimParams newParams, ExSpecList specs) {
        newParams.setJobTitle(legacy.getJobTitle());
        fromLegacySPTime(legacy.getTime(),newParams.getTime());
        fromLegacySPCalc(legacy.getCalculations(),newParams.getCalculations());
        fromLegacySPEnv(legacy.getEnvironment(),newParams.getEnvironment());
        fromLegacySPWind(legacy.getEnvironment(),newParams.getWind());
        fromLegacySPRad(legacy.getRadiTransport(),newParams.getRadiTransport());
        fromLegacySPFile(legacy.getFileOutput(),newParams.getFileOutput());
        fromLegacySPPart(legacy.getParticles(),newParams.getParticles());
        fromLegacySPMisc(legacy.getMisc(),newParams.getMisc(),specs);
        // Custom properties are carried over only for these four record names.
        newParams.setCustomFDSProps("TIME",
                                    fromLegacyCustomFDS(legacy.getCustomFDSProps("TIME")));
        newParams.setCustomFDSProps("DUMP",
                                    fromLegacyCustomFDS(legacy.getCustomFDSProps("DUMP")));
        newParams.setCustomFDSProps("RADI",
                                    fromLegacyCustomFDS(legacy.getCustomFDSProps("RADI")));
        newParams.setCustomFDSProps("MISC",
                                    fromLegacyCustomFDS(legacy.getCustomFDSProps("MISC")));
        return newParams;
    }

    private void fromLegacySPTime(eltabex.legacy_2012_1.domain.SimParams.Time legacy, SimParams.Time newTime) {
        newTime.setInitTimeStep(ConvertUtil.c(legacy.getInitTimeStep()));
        newTime.setWallIncrement(legacy.getWallIncrement());
        newTime.setStartTime(ConvertUtil.c(legacy.getStartTime()));
        newTime.setStopTime(ConvertUtil.c(legacy.getStopTime()));
        // The lock and restrict flags are set together.
        newTime.setTimeStepLocks(legacy.lockTimeSteps(), legacy.restrictTimeSteps());
        // Evacuation time properties are converted with the same rules as per-object evacuation
        // properties.
        Map<String, Object> props = legacy.getEvacProps();
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            newTime.setEvacProp(entry.getKey(), fromLegacyEvacProp(entry.getValue()));
        }
    }

    private void fromLegacySPCalc(eltabex.legacy_2012_1.domain.SimParams.Calculations legacy, SimParams.Calculations newCalcs) {
        // The turbulent model flag has no replacement and is only reported.
        if (legacy.getUseMLTurbulentModel()) {
            d_warnings.addWarning(new Warning(Intl.intl("FDS no longer supports the H_EDDY parameter in the MISC namelist (Moinuddin and Li Turbulent Model)."),Intl.intl("Moinuddin and Li Turbulent Model dropped from MISC record.")));
        }
        // DNS always gets the AUTO baroclinic state. Otherwise the torque correction flag chooses
        // AUTO when set and FALSE when not.
        if (legacy.calcDNS()) {
            newCalcs.setSimMode(SimParams.Calculations.SimulationMode.DNS);
            newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
        } else {
            newCalcs.setSimMode(SimParams.Calculations.SimulationMode.VLES);
            if (legacy.isCorrectBaroclinicTorque()) newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
            else newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.FALSE);
        }
        // The legacy ranges are two-element arrays, read as minimum then maximum.
        newCalcs.setCflRange(legacy.getCflRange()[0],legacy.getCflRange()[1]);
        newCalcs.setVnRange(legacy.getVnRange()[0],legacy.getVnRange()[1]);
        newCalcs.setCsmag(legacy.getCsmag());
        newCalcs.setPrandtlNum(legacy.getPrandtlNum());
        newCalcs.setSchmidtNum(legacy.getSchmidtNum());
        // A fresh legacy object supplies the default coefficients. Each convection coefficient
        // that differs from its default is reported with its value, and coefficients at their
        // default are dropped silently. The test is exact double inequality, so any change at all
        // is reported.
        eltabex.legacy_2012_1.domain.SimParams.Calculations defCalcs
            = new eltabex.legacy_2012_1.domain.SimParams.Calculations();
        if (legacy.getCForced() != defCalcs.getCForced()) {
            d_warnings.addWarning(new Warning(Intl.intl("Forced convection coefficient now set individually for surfaces."),String.format(Intl.intl("%s=%.3f dropped from MISC record."),"C_FORCED",legacy.getCForced())));
        }
        if (legacy.getCHorizontal() != defCalcs.getCHorizontal()) {
            d_warnings.addWarning(new Warning(Intl.intl("Horizontal convection coefficient now set individually for surfaces."),String.format(Intl.intl("%s=%.3f dropped from MISC record."),"C_HORIZONTAL",legacy.getCHorizontal())));
        }
        if (legacy.getCVertical() != defCalcs.getCVertical()) {
            d_warnings.addWarning(new Warning(Intl.intl("Vertical convection coefficient now set individually for surfaces."),String.format(Intl.intl("%s=%.3f dropped from MISC record."),"C_VERTICAL",legacy.getCVertical())));
        }
    }

    private void fromLegacySPEnv(eltabex.legacy_2012_1.domain.SimParams.Environment legacy, SimParams.Environment newEnv) {
        // The legacy humidity is a bare number read as a percentage, so 40 becomes 40 %.
        newEnv.setRelHumidity(new UnitDouble(legacy.getRelHumidity(),NonSI.PERCENT));
        newEnv.setAmbTemp(ConvertUtil.c(legacy.getAmbTemp()));
        newEnv.setAmbPressure(ConvertUtil.c(legacy.getAmbPressure()));
        // Each gravity component keeps the new model's current value when its legacy variant is of
        // an unrecognized kind.
        newEnv.setGravityAccel(fromLegacyVariant(legacy.getGravityX(),newEnv.getGravityX()),
                               fromLegacyVariant(legacy.getGravityY(),newEnv.getGravityY()),
                               fromLegacyVariant(legacy.getGravityZ(),newEnv.getGravityZ()));
    }
    
    /**
     * Maps a legacy variant to a constant, the default marker or a ramp. Any other kind returns
     * newVar unchanged; callers pass the current value there.
     */
    private Variant fromLegacyVariant(eltabex.legacy_2012_1.domain.Variant legacy, Variant newVar) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.UnitDoubleVar) {
            newVar = Variant.constant(ConvertUtil.c((eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble)legacy.val));
        }
        else if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.DefaultVar) {
            newVar = Variant.DEFAULT;
        }
        else if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.RampVar) {
            eltabex.legacy_2012_1.domain.Variant.RampVar rampVar = (eltabex.legacy_2012_1.domain.Variant.RampVar)legacy;
            newVar = Variant.ramp(fromLegacyRamp(rampVar.val));
        }
        return newVar;
    }
    
    private void fromLegacySPRad(eltabex.legacy_2012_1.domain.SimParams.RadiationTransport legacy, SimParams.RadiationTransport newRad) {
        newRad.setRadiationOn(legacy.isRadiationOn());
        newRad.setAngleIncrement(legacy.getAngleIncrement());
        // The extra fuel bands option has no replacement and is only reported.
        if (legacy.isIncludeExtraFuelBands()) {
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports CH4_BANDS parameter in the MISC namelist."),Intl.intl("Use Additional Fuel Bands dropped from MISC record.")));
        }
        // This overload also receives the warnings report, a field label and the unit category for
        // the conversion.
        UnitDouble absorptionCoeff = ConvertUtil.c(d_warnings,Intl.intl("Radiation Absorption Coefficient"),UnitSystem.ABSORPTION_COEFFICIENT,legacy.getConstAbsorptionCoef());
        newRad.setConstAbsorptionCoef(absorptionCoeff);
        newRad.setNumPolarAngles(legacy.getNumPolarAngles());
        newRad.setNumSolidAngles(legacy.getNumSolidAngles());
        newRad.setRadCalcPathLen(ConvertUtil.c(legacy.getRadCalcPathLen()));
        newRad.setRadiativeLossFraction(legacy.getRadiativeLossFraction());
        newRad.setAssumedRadSourceTemp(ConvertUtil.c(legacy.getAssumedRadSourceTemp()));
        newRad.setTimeStepInc(legacy.getTimeStepInc());
        newRad.setNonGrayGasAssumption(legacy.isNonGrayGasAssumption());
    }
    
    /**
     * Copies output intervals and flags one to one, converting each interval as a unit value.
     */
    private void fromLegacySPFile(eltabex.legacy_2012_1.domain.SimParams.FileOutput legacy, SimParams.FileOutput newOut) {
        newOut.setLimitCSVColumns(legacy.isLimitCSVColumns());
        newOut.setDtBoundaryFile(ConvertUtil.c(legacy.getDtBoundaryFile()));
        newOut.setDtDeviceFiles(ConvertUtil.c(legacy.getDtDeviceFiles()));
        newOut.setDtHeatReleaseRateFiles(ConvertUtil.c(legacy.getDtHeatReleaseRateFiles()));
        newOut.setDtIsofFiles(ConvertUtil.c(legacy.getDtIsofFiles()));
        newOut.setDtParticleFiles(ConvertUtil.c(legacy.getDtParticleFiles()));
        newOut.setDtRestartFile(ConvertUtil.c(legacy.getDtRestartFile()));
        newOut.setDtSliceFiles(ConvertUtil.c(legacy.getDtSliceFiles()));
        newOut.setDtMassFiles(ConvertUtil.c(legacy.getDtMassFiles()));
        newOut.setDtPlot3dFile(ConvertUtil.c(legacy.getDtPlot3dFile()));
        newOut.setDtProfileDumpInterval(ConvertUtil.c(legacy.getDtProfileDumpInterval()));
        newOut.setNumOutputFrames(legacy.getNumOutputFrames());
        newOut.setVisualize3dSmoke(legacy.isVisualize3dSmoke());
        newOut.setWriteSpeciesMassFile(legacy.isWriteSpeciesMassFile());
    }
    
    /**
     * Copies the three particle settings unchanged.
     */
    private void fromLegacySPPart(eltabex.legacy_2012_1.domain.SimParams.Particles legacy, SimParams.Particles newPart) {
        newPart.setPourousFloor(legacy.isPourousFloor());
        newPart.setAllowUndersideDroplets(legacy.getAllowUndersideDroplets());
        newPart.setMaxParticlesPerMesh(legacy.getMaxParticlesPerMesh());
    }


		

	
	    //---- Methods --------------------------------------------------------------------
	
		private void setBGSpec(ExSpecList exSpecList, String specName)
		{
			//	Get ExSpec in list with this name
			eltabex.domain.ExSpec bgSpec = exSpecList.get(specName);
			// A species already in the list skips creation and goes straight to the property
			// merge.
			if (bgSpec == null)
			{
				//	What to do depends upon what type of name was set at the background species.
				//	If no background spec set, or are setting the default (predefined as air)
				//	we can just return.
				if (!ExSpecList.isPredefinedSpecies(specName)) return;
				// AIR is compared by its predefined name.
				if (specName.equals(ExSpecList.Predefined.AIR.getName())) return;
				
				//	If its a predefined species, then we need to create the ExSpec,
				//	and add it to the list.
				exSpecList.add(new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies(specName)));
				//	map it back to 'bgSpec' for further processing
				bgSpec = exSpecList.get(specName);
				
			}
			//	Pull out existing props, and copy them
			CustomFDSProps	bgProps = bgSpec.getCustomFDSProps();
			// Collects the BACKGROUND entry to merge into the species' existing custom properties.
			Map<String,String>	newProp = new HashMap<String,String>();
			
			//	Want out of date FDS to simply work, so always render.  This will get translated
			//	into a &-namelist just like any other custom parameters. 
			FDSRecordSpec	specSpec = FDS6Const.getRecordSpecs().get("SPEC");
			// Uses the running application's render settings when one exists, so conversion also
			// works without an application instance.
			FDSRenderProps	renderProps = (EltaBex.getApp() != null) ? 
				EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			// The entry is added only if true differs from the SPEC record's default for
			// BACKGROUND.
			addPropIfNotDefault(newProp, renderProps, specSpec, "BACKGROUND", true);
			
			//	put the new Custom FDS props into the Species
			bgSpec.setCustomFDSProps(CustomFDSProps.union(bgProps, CustomFDSProps.get(newProp)));
			
			// The warning is added for each species that gets this far, whether it was already in
			// the list or just created.
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the BACKGROUND " +
				"parameter in the SPEC namelist."), String.format(Intl.intl("%s moved to %s Advanced Parameters."), 
				"BACKGROUND", specName)));
			
		}
		
		/**
		 * Maps legacy environment values onto the wind section: ground level always, initial
		 * velocity only when changed, and lapse rate only when set.
		 */
		private void fromLegacySPWind(eltabex.legacy_2012_1.domain.SimParams.Environment legacyEnv,
			SimParams.Wind newWind)
			{
			//	There is no defined ENVIRONMENT record.  Instead, there is a bunch of parameters which are
			//	placed hither and thither.  We are not going to do anything about that.  We are simply going
			//	to map those parameters to the Wind fields they look like they should go into.
			eltabex.legacy_2012_1.domain.SimParams.Environment	defEnv = 
				new eltabex.legacy_2012_1.domain.SimParams.Environment();
			newWind.set(SimParams.Wind.GROUND_LEVEL, c(legacyEnv.getGroundLevel()));
			
			//	might have set ambient velocity, which could be attached to the wind.
			//	Only do the import if the AMBIENT velocity is set!
			if (!defEnv.getAmbVel().equals(legacyEnv.getAmbVel()))
				{
				// A fresh legacy environment supplies the default velocity; only a differing value
				// reaches this block. It then sets the UV start option and the three components in
				// their own units. An unchanged velocity leaves the wind's own defaults.
				UnitPoint3D	legVel = c(legacyEnv.getAmbVel());
				newWind.set(SimParams.Wind.INITSPEEDOPT, SimParams.Wind.InitSpeedOptions.UV);
				newWind.set(SimParams.Wind.U0, legVel.xu());
				newWind.set(SimParams.Wind.V0, legVel.yu());
				newWind.set(SimParams.Wind.W0, legVel.zu());
				}
			//	if lapse rate is defined, set it.
			if (legacyEnv.getAtmLapseRate() != null)
				{
				// A null lapse rate leaves the wind's default.
				newWind.set(SimParams.Wind.LAPSE_RATE, c(legacyEnv.getAtmLapseRate()));
				}
			}
		
		/**
		 * Converts the miscellaneous section. The background species moves onto the species list
		 * through setBGSpec, and the default surface field is registered for a loader, where a
		 * missing field name surfaces as a runtime exception. The texture origin is copied, CO
		 * prediction is dropped with a warning, and evacuation defaults are copied with surface
		 * values resolved through the delay map.
		 */
		private void fromLegacySPMisc(eltabex.legacy_2012_1.domain.SimParams.Misc legacy,
			SimParams.Misc newMisc, ExSpecList exSpecList)
		{
			//	mutate the background species
			String		    bgSpecName = legacy.getBackgroundSpecies();
			setBGSpec(exSpecList, bgSpecName);
			
			//	set the default surface via delayed loading
			try	{ registerForDelayLoad(newMisc, SimParams.Misc.class.getDeclaredField("d_surfDefault"), 
				legacy.getSurfDefault()); }
			catch (Throwable t)	{ throw new RuntimeException(t); }

			//	other fields can be directly translated
			newMisc.setTextureOrigin(c(legacy.getTextureOrigin()));
			
			//	if CO production prediction is on, let user know the CO calculations are now
			//	being handled by reactions
			if (legacy.predictCOProd())
				{
				d_warnings.addWarning(new Warning(Intl.intl("CO Production now handled by finite " + 
					"element reactions."), Intl.intl("CO Production dropped from MISC record.")));
				}
			
			//	move over the evacuation defaults as well
			for (Map.Entry<String,Object> entry:legacy.getEvacProps().entrySet())
				{
				// Values other than surfaces are copied as they are, without the conversion
				// fromLegacyEvacProp applies to per-object properties.
				if (!(entry.getValue() instanceof Surface))
					{
					newMisc.setEvacProp(entry.getKey(), entry.getValue());
					continue;
					}

				//	setting an evac surface property, which must be done via a delayed reference
				String key = entry.getKey();
				Surface	oldSurf = (Surface) entry.getValue();
				// Surfaces are converted before this runs, so the holder is read directly rather
				// than through a loader.
				DelayedRef	ref = d_delayLoadMap.get(oldSurf);
				// A surface without a holder is reported, and no value is set for its key.
				if (ref == null)
					{
					//	bummer dude
					d_warnings.addWarning(new Warning(Intl.intl("SURF: Problem converting field EVAC_DEFAULT."),
						Intl.intl("Surface INERT set as default.")));
					continue;
					}
				
				//	all is fine, set the evacuation default
				eltabex.domain.boundcond.surf.Surface	newSurf = 
					(eltabex.domain.boundcond.surf.Surface) ref.get();
				newMisc.setEvacProp(key, newSurf);
				}
			}

		
		/**
		 * Rebuilds the geometry tree. Sub-composites become new named composites filled
		 * recursively; other members are converted by fromLegacyModelObj and added in their legacy
		 * order.
		 */
		@SuppressWarnings("unchecked")
		private ModelComposite fromLegacyModelComp(eltabex.legacy_2012_1.domain.geom.ModelComposite legacy, 
			ModelComposite newComp)
			{
			newComp.setName(legacy.getName());
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				//handle case where its actually a sub-composite
				if (legObj instanceof Composite<?>)
					{
					// Any composite met here is taken to be a model composite.
					eltabex.legacy_2012_1.domain.geom.ModelComposite	oldSubComp = 
						(eltabex.legacy_2012_1.domain.geom.ModelComposite) legObj;
					ModelComposite			newSubComp = new ModelComposite(oldSubComp.getName());
					newComp.add(fromLegacyModelComp(oldSubComp, newSubComp));
					continue;
					}

				//	convert the legacy geometry into one of the new geometry.  If you can,
				//	return it to the caller.
				IModelObj	legGeom     = (IModelObj) legObj;
				eltabex.domain.geom.IModelObj	convertedComp = fromLegacyModelObj(legGeom);
				// With assertions off, a null result is reported and the member is left out.
				assert convertedComp != null;
				
				//	all is well in the world
				if (convertedComp != null) newComp.add(convertedComp);
				else					   addUnableToLoadWarn(legGeom.getName(), Intl.intl("geometry object"));

				}
				
			return(newComp);
			}
		
		
		/**
		 * Builds the new geometry object for one legacy member according to its type; unknown
		 * types yield null. The shared tail records signal connections for connectable objects,
		 * copies visibility and enabled state, and publishes the result.
		 */
		@SuppressWarnings("unchecked")
		private eltabex.domain.geom.IModelObj fromLegacyModelObj(eltabex.legacy_2012_1.domain.geom.IModelObj legacy)
			{
			eltabex.domain.geom.IModelObj	newObj = null;
			
			//	move props over
			if (legacy instanceof GenericGeomSrc)
				{
				GenericGeomSrc	geom = (GenericGeomSrc) legacy;
				// The geometry node gets its texture coordinates applied, and the display
				// properties come from the dictionary.
				newObj = new eltabex.domain.geom.GenericGeomSrc(geom.getName(), 
					fromLegacyNode(geom.getGeom(), geom.getTexCoordGen()), 
					fromLegacyProp(geom.getDisplayProps()));
				}
			
			//	move hole props over
			else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.Hole)
				{
				eltabex.legacy_2012_1.domain.geom.Hole		hole = (eltabex.legacy_2012_1.domain.geom.Hole) legacy;
				newObj = new eltabex.domain.geom.Hole(hole.getName(), fromLegacyNode(hole.getGeom()));
				setFDSObjectProps(hole, (FDSObject) newObj);
				}
			
			
			//	move obstruction props over.
			else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.Obstruction)
				{
				List<eltabex.domain.boundcond.surf.Surface>		newSurfs = 
					new ArrayList<eltabex.domain.boundcond.surf.Surface>();
				eltabex.legacy_2012_1.domain.geom.Obstruction	obst = 
					(eltabex.legacy_2012_1.domain.geom.Obstruction) legacy;
				// Obstruction surfaces are read from the delay map at once, so each legacy surface
				// must already be published. The array keeps the legacy order of the surfaces.
				for (eltabex.legacy_2012_1.domain.boundcond.surf.Surface oldSurf:obst.getSurfaces()) 
					newSurfs.add((eltabex.domain.boundcond.surf.Surface) d_delayLoadMap.get(oldSurf).get());
				eltabex.domain.boundcond.surf.Surface[]	newSurfArray = 
					newSurfs.toArray(new eltabex.domain.boundcond.surf.Surface[newSurfs.size()]);
				eltabex.domain.geom.Obstruction	newObst = 
					new eltabex.domain.geom.Obstruction(obst.getName(), fromLegacyNode(obst.getGeom()),
					newSurfArray);
				// Bulk density is carried over as a unit value.
				newObst.setBulkDensity(c(obst.getBulkDensity()));
				
				//	clear all options except SMOOTH (bit 2), and add back in the set non SMOOTH ones
				newObst.setOptions(IObstruction.ALL_OPTIONS, false);
				if ((obst.getSetOptions() & 2) != 0)
					{
					d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Smooth " +
						"surfaces."), 
						String.format(Intl.intl("Smooth option removed from obstruction, %s."), 
						obst.getName())));
					}
				// The legacy bits are applied without bit 2. Legacy options 6, which hold the 2
				// and 4 bits, leave only 4, after the warning above.
				newObst.setOptions(obst.getSetOptions() & ~2, true);
				
				//	set new object
				newObj = newObst;
				setFDSObjectProps(obst, (FDSObject) newObj);
				}

			//	move over init props
			else if (legacy instanceof InitRegion)
				{
				InitRegion	init = (InitRegion) legacy;
				// The dictionary's geometry is flattened and its local geometry is taken as an
				// axis-aligned box, which init regions require.
				newObj = new eltabex.domain.geom.InitRegion(init.getName(), 
					(AABoxGeom) fromLegacyNode(init.getGeom()).flatten().getLocalGeom());
				((eltabex.domain.geom.InitRegion) newObj).setDensity(c(init.getDensity()));
				((eltabex.domain.geom.InitRegion) newObj).setTemperature(c(init.getTemperature()));
				// Remembered so extra species can be added once species are converted.
				d_initRegions.put(init, (eltabex.domain.geom.InitRegion) newObj);
				setFDSObjectProps(init, (FDSObject) newObj);
				}

			//	move over particle cloud data
			else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.PartCloud)
				{
				eltabex.legacy_2012_1.domain.geom.PartCloud	cloud = 
					(eltabex.legacy_2012_1.domain.geom.PartCloud) legacy;
				// The particle starts as null; a loader registered just below assigns it from the
				// legacy cloud's particle.
				PartCloud		newPC = new PartCloud(cloud.getName(), null, 
					(AABoxGeom) fromLegacyNode(cloud.getGeom()).flatten().getLocalGeom());
				newObj = newPC;
				newPC.setInitDrops(fromLegacyPCDropCount(cloud.getInitDrops()));
				newPC.setInsertion(fromLegacyPCInsert(cloud.getInsertion()));
				// Recorded for updateStaticPartClouds, which makes sure static clouds reference
				// static particles.
				if (cloud.isStatic()) d_staticPartClouds.add(newPC);
				
				//	REALLY hard part -- follow the hard reference
				try	{ registerForDelayLoad(newObj, PartCloud.class.getDeclaredField("d_particle"), 
					cloud.getParticle()); }
				catch (Throwable t)	{ throw new RuntimeException(t); }

				setFDSObjectProps(cloud, (FDSObject) newObj);
				}

			//	vent handling -- again kind of gross
			else if (legacy instanceof Vent)
				{
				//	geometry is easy, vent geometry now inherits directly.
				Vent.VentGeom	vg = ((Vent) legacy).getGeom();
				// The vent rectangle is rebuilt from the legacy plane, plane value and in-plane
				// bounds.
				AARectangle	geom = new AARectangle(vg.d_plane, vg.d_planeVal, vg.d_minx, vg.d_miny,
					vg.d_maxx, vg.d_maxy, false);
				
				//	fire spread data, if set
				UnitPoint3D	centerPoint = null;
				UnitDouble	spreadRate  = null;
				// Both fire spread values stay null when the legacy vent has no fire spread.
				// Otherwise the source point and the rate are converted through the dictionary.
				if (((Vent) legacy).getFireSpread() != null) 
					{
					centerPoint = ((Vent) legacy).getFireSpread().d_source.fromLegacy(d_dictionary);
					spreadRate = ((Vent) legacy).getFireSpread().d_spreadRate.fromLegacy(d_dictionary);
					}
				

				//	create new vent object
				newObj = new eltabex.domain.geom.Vent(legacy.getName(), null, 
					geom, spreadRate, centerPoint);
				
				//	if surface is named, set it by delaying the set
				try	{ registerForDelayLoad(newObj, eltabex.domain.geom.Vent.class.getDeclaredField("d_surf"), 
					((Vent) legacy).getSurface()); }
				catch (Throwable t)	{ throw new RuntimeException(t); }
				

				//	open vent properties, if set
				Vent.OpenProps	props = ((Vent) legacy).getOpenProps();
				// Without open properties the new vent keeps its defaults. With them, only
				// temperature and the time-based pressure are carried over.
				if (props != null)
					{
					//	If we have a 'species' record in legacy, its modifying a MASS_FRACTION.
					//	That is no longer supported, so drop it on the floor, and let the user know
					//	that we have dropped it on the floor.
					if (!props.species.isEmpty()) 
						{
						d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Open Vent Species Mixture Fractions."), 
							String.format(Intl.intl("%s dropped from Vent %s."), "MASS_FRACTION", legacy.getName())));
						}
					
					
					//	Supported elements: temperature and pressure.
					((eltabex.domain.geom.Vent) newObj).setOpenProps(
						new eltabex.domain.geom.Vent.OpenProps(c(props.temp), fromLegacyTBV(props.pressure)));
					}
				
				// As for other geometry, colors and evacuation settings are copied; the vent's
				// surface is set later by the loader registered above.
				setFDSObjectProps(((Vent) legacy), (FDSObject) newObj);
				}
			
			//	if a connectable object, add it to connections map
			if (legacy instanceof AFDSObject)	addToConnectionsMap(newObj, legacy);
	
			//	Copy visibility to the converted object
			if (newObj != null)
				{
				// Visibility and enabled state are copied here; updateEnabled later covers
				// disabled objects again through the delay map.
				newObj.setVisible(legacy.isVisible());
				newObj.setEnabled(legacy.isEnabled());
				// Publishing last means loaders and later lookups resolve the legacy object to
				// this fully built instance.
				makeAvailableForDelayLoad(newObj, legacy);
				}
			
			//	null for unknown object types
			return(newObj);
			}
		
		/**
		 * A constant count copies its number of drops; otherwise the count is taken as a drop
		 * density and its density is converted. Any other count type fails the assertion and then
		 * the cast.
		 */
		private PartCloud.IDropletCount fromLegacyPCDropCount(eltabex.legacy_2012_1.domain.geom.PartCloud.IDropletCount count)
			{
			if (count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount)
				{
				return 
					new PartCloud.ConstDropletCount(
					((eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount) count).d_dropCount);
				}
			assert count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount;
			return 
				new PartCloud.DropDensityCount(c(
				((eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount) count).d_density));
			}

		/**
		 * A one-time insertion keeps its mass per volume; otherwise the insertion is periodic,
		 * with its interval and mass per time.
		 */
		private PartCloud.IInsertion fromLegacyPCInsert(eltabex.legacy_2012_1.domain.geom.PartCloud.IInsertion insertion)
			{
			if (insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce)
				{
				return new PartCloud.InsertOnce(c(
					((eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce) insertion).massPerVolume));
				}
			assert insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically;
			return 
				new PartCloud.InsertPeriodically(c(
				((eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically) insertion).dt), c(
				((eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically) insertion).massPerTime));
			}

		private void setFDSObjectProps(eltabex.legacy_2012_1.domain.geom.FDSObject legacy, FDSObject newObj)
			{
			//	copy color, then copy evacuation meshes
			newObj.setColors(legacy.getColors());
			// The evacuation mesh is read from the delay map, so grids must be converted first. An
			// unset mesh resolves to null through the constructor's null entry.
			newObj.setEvac(EvacProps.get(legacy.getEvac().evacuation, 
				(eltabex.domain.Grid) d_delayLoadMap.get(legacy.getEvac().mesh).get()));
			}
		
		
		
		
		
//---- Grid Methods --------------------------------------------------------------------
		
		
		@SuppressWarnings("unchecked")
		private GridList fromLegacyGridList(eltabex.legacy_2012_1.domain.GridList legacy,
			GridList newGridList)
			{
			
			// Sub-composites become new named grid lists filled recursively; other members are
			// converted as grids and added in order.
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				
				//handle case where its actually a sub-composite
				if (legObj instanceof Composite<?>)
					{
					eltabex.legacy_2012_1.domain.GridList	oldSubComp = (eltabex.legacy_2012_1.domain.GridList) legObj;
					GridList	newSubComp = new GridList(oldSubComp.getName());
					newGridList.add(fromLegacyGridList(oldSubComp, newSubComp));
					continue;
					}
					
				//	convert the legacy mesh into a new mesh.  If you can,
				//	return it to the caller.
				Grid	legGrid     = (Grid) legObj;
				eltabex.domain.Grid	convertedGrid = fromLegacyGrid(legGrid);
				// With assertions off, a null grid is reported and left out; fromLegacyGrid
				// returns null only for a null input.
				assert convertedGrid != null;
				
				//	all is well in the world
				if (convertedGrid != null) newGridList.add(convertedGrid);
				else					   addUnableToLoadWarn(legGrid.getName(), Intl.intl("mesh"));
				
				}
			return(newGridList);
			}
		
		
		/**
		 * Builds a mesh with the same bounds and divisions and publishes it, so evacuation meshes,
		 * slices and statistics can refer to it.
		 */
		public eltabex.domain.Grid fromLegacyGrid(Grid legacy)
			{
			if (legacy == null) return(null);

			//	create the grid, this is actually straight up simple
			eltabex.domain.Grid	newGrid = 
				new eltabex.domain.Grid(legacy.getName(), c(legacy.getMinPoint()), 
				c(legacy.getMaxPoint()), c(legacy.getXDivisions()), c(legacy.getYDivisions()), 
				c(legacy.getZDivisions()));
			
			//	set appropriate parameters
			newGrid.setFYI(legacy.getFYI());
			if (legacy.getColor() != null)
				{
				// The color is rebuilt fully opaque: legacy (10, 20, 30, 128) becomes (10, 20, 30,
				// 255) and a warning is added.
				newGrid.setColor(new Color(legacy.getColor().getRed(), 
					legacy.getColor().getGreen(), legacy.getColor().getBlue(), 0xff));
				if (legacy.getColor().getAlpha() < 0xff)
					{
					d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports " + 
						"transparency for MESHES."), String.format(Intl.intl("Parameter Alpha dropped from MESH %s"), 
						legacy.getName())));
					}	
				}
			newGrid.setSyncTimeStep(legacy.syncTimeStep());
			
			//	grid from legacy document is visible.
			newGrid.setVisible(true);
			
			//	copy evacuation settings, then register for delayed loading
			newGrid.setEvacuation(legacy.getEvacuation());
			// Evacuation flag, humans setting and z offset are copied so evacuation meshes keep
			// their role.
			newGrid.setEvacHumans(legacy.getEvacHumans());
			newGrid.setEvacZOffset(c(legacy.getEvacZOffset()));
			// Published before returning, which later geometry and slice conversion depend on.
			makeAvailableForDelayLoad(newGrid, legacy);

			return(newGrid);
			}
		
		
		
		
//---- Zone Methods --------------------------------------------------------------------
		
		@SuppressWarnings("unchecked")
		private ZoneMgr fromLegacyZoneMgr(eltabex.legacy_2012_1.domain.zones.ZoneMgr legacy, 
			ZoneMgr newMgr)
			{
			
			//	outer zone should be available for hooking up to decks.
			makeAvailableForDelayLoad(newMgr.getOuter(), legacy.getOuter());
			
			// The outer zone is published just above and skipped in this loop; other members
			// become zones or nested managers.
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				
				//handle case where its actually a sub-composite
				if (legObj instanceof Composite<?>)
					{
					eltabex.legacy_2012_1.domain.zones.ZoneMgr	oldSubComp = 
						(eltabex.legacy_2012_1.domain.zones.ZoneMgr) legObj;
					ZoneMgr		newSubComp = new ZoneMgr(oldSubComp.getName());
					newMgr.add(fromLegacyZoneMgr(oldSubComp, newSubComp));
					continue;
					}
					
				//	convert the legacy zone into new zone from mgr, if possible.
				eltabex.legacy_2012_1.domain.zones.Zone	oldZone = 
					(eltabex.legacy_2012_1.domain.zones.Zone) legObj;

				//	we skip the OUTER zone, it should already have been created by the
				//	ZoneMgr constructor.  Still want to continue on other zones.
				if (oldZone.isOuter()) continue;
				
				// A zone reached earlier, for example through a zone path, comes back as the same
				// instance.
				eltabex.domain.zones.Zone convertedZone = fromLegacyZone(oldZone);
				assert convertedZone != null;
				
				//	all is well in the world
				if (convertedZone != null) newMgr.add(convertedZone);
				else                       addUnableToLoadWarn(oldZone.getName(), Intl.intl("zone"));

				}
			return(newMgr);
			}	
		
		
		/**
		 * Converts one zone into a point zone at the centre of its legacy box, reusing an instance
		 * that is already published.
		 */
		private eltabex.domain.zones.Zone fromLegacyZone(eltabex.legacy_2012_1.domain.zones.Zone legacy)
			{
			
			//	easy out, base case check
			if (legacy == null) return(null);
			
			//	already converted (e.g. the outer zone), reuse it
			if (d_delayLoadMap.containsKey(legacy)) 
				return((eltabex.domain.zones.Zone) d_delayLoadMap.get(legacy).get());
			
			//	Legacy has a bounding box, which we need to convert into a Point.
			//	We are going to place the point in the middle of the 
			//	bounding box, and call here Zone at this location.
			UnitAABox	zoneBounds = c(legacy.getBox());
			Point3d			min = zoneBounds.getMin(Geometry.LU);
			Point3d			max = zoneBounds.getMax(Geometry.LU);
			// Each coordinate is the midpoint of the box in Geometry.LU units, so a box from (0,
			// 0, 0) to (4, 2, 3) gives the point (2, 1, 1.5).
			Point			newGeom = new Point(new Point3d((min.x+max.x)/2, (min.y+max.y)/2, 
				(min.z+max.z)/2));
			eltabex.domain.zones.Zone	newZone = new eltabex.domain.zones.Zone(legacy.getName(), newGeom);

			//	what's left to save over?  Color, and visibility?
			newZone.setVisible(legacy.isVisible());
			// Color and visibility are the only other settings carried over.
			newZone.setColor(legacy.getColor());
			// Published so leaks and zone paths resolve to this instance.
			makeAvailableForDelayLoad(newZone, legacy);
			
			//	return new Zone for use in leakage
			return(newZone);
			}
		
//---- Leaky Leak Leaks Methods --------------------------------------------------------------------
		
		@SuppressWarnings("unchecked")
		private BridgeList fromLegacyBridgeList(LeakMgr legacy, BridgeList newMgr)
			{
			
			// Sub-managers become new bridge lists filled recursively; every other member is taken
			// as a leak and added.
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				
				//handle case where its actually a sub-composite
				if (legObj instanceof LeakMgr)
					{
					LeakMgr	oldSubComp = (LeakMgr) legObj;
					BridgeList	newSubComp = new BridgeList(oldSubComp.getName());
					newMgr.add(fromLegacyBridgeList(oldSubComp, newSubComp));
					continue;
					}
					
				//	convert the legacy leak into a new leak.
				Leak	legLeak     = (Leak) legObj;
				// Leaks are added without a null check, since fromLegacyLeak builds a new leak on
				// every call.
				eltabex.domain.zones.Leak convertedLeak = fromLegacyLeak(legLeak);
				assert convertedLeak != null;
				
				//	all is well in the world
				newMgr.add(convertedLeak);
					
				}
			
			//	sentinel, but better safe than sorry
			assert legacy.flatten().size() == newMgr.flatten().size();
			
			//	we're done here.
			return(newMgr);
			}
		
		/**
		 * Creates a leak holding only its area; loaders fill in both zones, since a legacy leak
		 * can refer to any zone. The leak is then recorded for signal connections.
		 */
		private eltabex.domain.zones.Leak fromLegacyLeak(Leak legacy)
			{
			
			//	Create a *new* leak, with a *new* area, and that's it
			eltabex.domain.zones.Leak	newLeak = new eltabex.domain.zones.Leak(null, null, c(legacy.area));

			//	compile the delayed loading refs
			try	{ registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone1"), 
				legacy.zone1); }
			catch (Throwable t)	{ throw new RuntimeException(t); }

			try	{ registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone2"), 
				legacy.zone2); }
			catch (Throwable t)	{ throw new RuntimeException(t); }
			
			
			//	add it to the connections map
			addToConnectionsMap(newLeak, legacy);
			
			return(newLeak);
			}


	private FloorManager fromLegacyFloorMgr(eltabex.legacy_2012_1.domain.FloorManager legacy,
											 FloorManager newMgr){
		// The target manager is cleared first, so any floors it held are dropped before the tree
		// is rebuilt in legacy order.
		newMgr.clear();
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
		{
			if (legObj instanceof Composite)
			{
				eltabex.legacy_2012_1.domain.FloorManager oldSubComp =
						(eltabex.legacy_2012_1.domain.FloorManager) legObj;
				FloorManager newSubComp = new FloorManager(oldSubComp.getName());
				newMgr.add(fromLegacyFloorMgr(oldSubComp, newSubComp));
			}
			else
			{
				Floor legFloor = (Floor) legObj;
				eltabex.domain.Floor convertedFloor = fromLegacyFloor(legFloor);
				assert (convertedFloor != null);
				if (convertedFloor != null)
				{
					newMgr.add(convertedFloor);
				}
				else
				{
					addUnableToLoadWarn(legFloor.getName(), Intl.intl("floor"));
				}
			}
		}
		return newMgr;
	}

	/**
	 * The new floor keeps elevation, slab thickness, wall height and background image, but takes
	 * the default floor color.
	 */
	private eltabex.domain.Floor fromLegacyFloor(Floor legacy){
		return new eltabex.domain.Floor(legacy.getName(),
				ConvertUtil.c(legacy.getElevation()),
				ConvertUtil.c(legacy.getSlabThickness()),
				ConvertUtil.c(legacy.getWallHeight()),
				fromLegacyImg(legacy.getBgImage()),
				eltabex.domain.Floor.DEFAULT_COLOR);
	}

	/**
	 * A missing background image stays null; otherwise the image, its transform and its opacity
	 * are converted.
	 */
	private ModelImage fromLegacyImg(eltabex.legacy_2012_1.domain.texture.ModelImage legacy){
		return (legacy != null)
				? new ModelImage(fromLegacyImage(legacy.getImage()),
				ConvertUtil.c(legacy.getLWTransform()),
				legacy.getOpacity())
				: null;
	}

	/**
	 * Rebuilds the particle tree. Each particle's backing species goes into specList as it is
	 * converted.
	 */
	private ParticleList fromLegacyPartList(eltabex.legacy_2012_1.domain.particle.ParticleList legacy,
											ParticleList newList, ExSpecList specList){

		eltabex.legacy_2012_1.domain.particle.ParticleList legDefList = new eltabex.legacy_2012_1.domain.particle.ParticleList();
		legDefList.addDefaults();

		for(eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()){
			if (legObj instanceof Composite)
			{
				eltabex.legacy_2012_1.domain.particle.ParticleList oldSubComp =
						(eltabex.legacy_2012_1.domain.particle.ParticleList) legObj;
				ParticleList newSubComp = new ParticleList(oldSubComp.getName());
				newList.add(fromLegacyPartList(oldSubComp, newSubComp, specList));
			}
			else{
				eltabex.legacy_2012_1.domain.particle.Particle legPart = (eltabex.legacy_2012_1.domain.particle.Particle) legObj;
				Particle newPart = fromLegacyParticle(legPart, newList, specList);
				assert(newPart != null);
				if (newPart != null){
					newList.add(newPart);
				}
				else{
					addUnableToLoadWarn(legPart.getName(), Intl.intl("particle"));
				}
			}
		}
		return newList;
	}

	/**
	 * Builds a particle in steps: output and coloring first, then type and size distribution from
	 * the description, then a backing species, then custom properties merged from the description
	 * data and the particle's own properties.
	 */
	private Particle fromLegacyParticle(eltabex.legacy_2012_1.domain.particle.Particle legacy,
										ParticleList partList, ExSpecList specList){

		Output output = new Output(ConvertUtil.c(legacy.getDescription().getOutput().d_age),
				legacy.getDescription().getOutput().d_samplingFactor);
		IColoring coloring = createColoringFromLegacyPartDesc(legacy.getDescription());
		// LIQUID is a starting value, which setTypeFromLegacyPartDesc replaces for tracers.
		Particle newPart = new Particle(legacy.getName(), Particle.Type.LIQUID, output, coloring);

		setTypeFromLegacyPartDesc(legacy.getDescription(), newPart);
		//Create the species required by the FDS6 namelist
		eltabex.domain.ExSpec partSpec = createSpeciesFromLegacyPartDesc(legacy, legacy.getDescription());
		// Spec may be null if Tracer
		if (partSpec != null){
			// The species is added to the model's list and linked to the particle; tracers get
			// none.
			specList.add(partSpec);
			newPart.setSpecies(partSpec);
		}
		//Convert the params stored in the Particle Description
		CustomFDSProps newCustomProps = CustomFDSProps.get(
				convertDataFromLegacyPartDesc(legacy.getDescription(), newPart));
		// Also convert any custom FDS props stored in the Particle
		newPart.setCustomFDSProps(CustomFDSProps.union(
				fromLegacyCustomFDS(legacy.getCustomFDSProps()),
				newCustomProps));
		newPart.setFYI(legacy.getFYI());

		// Solve name-stealing scenarios
		String partName = newPart.getName();
		// If the list being filled already holds a particle with this name, that earlier particle
		// is renamed: an existing Water becomes Water_1 and the new particle keeps Water.
		Particle nameStealer = partList.get(partName);
		if (nameStealer != null){
			nameStealer.setName(partName + "_1");
		}

		// Published so clouds, injections and spray models resolve to this particle.
		makeAvailableForDelayLoad(newPart, legacy);
		return newPart;
	}

	/**
	 * The median diameter is always set. A Rosin-Rammler distribution also carries gamma, the
	 * diameter bounds and sigma when present; anything else is treated as constant.
	 */
	private void setSizeDistFromLegacyPartSize(SizeDistribution sizeDist, Particle newPart){

		//Set the median diameter as a baseline
		newPart.setDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));

		if (sizeDist.d_type instanceof SizeDistribution.RosinRammler){
			// The Rosin Rammler distribution is subsumed wholly into the Rosin distribution
			SizeDistribution.RosinRammler rosin = (SizeDistribution.RosinRammler) sizeDist.d_type;
			newPart.setGammaD(rosin.d_gammaD);
			newPart.setMinDiameter(ConvertUtil.c(rosin.d_minDiameter));
			newPart.setMaxDiameter(ConvertUtil.c(rosin.d_maxDiameter));
			if (rosin.d_sigma != null) newPart.setSigmaD(rosin.d_sigma);
			newPart.setDistribution(Particle.Distribution.ROSIN);
		}
		else{
			newPart.setDistribution(Particle.Distribution.CONST);
		}
	}

	/**
	 * Fuel and water descriptions are checked before the generic one, which they extend, as the
	 * cast in convertDataFromLegacyPartDesc relies on. Tracers get no size distribution.
	 */
	private void setTypeFromLegacyPartDesc(IParticleDesc desc, Particle newPart){
		if (desc instanceof FuelPartDesc){
			newPart.setType(Particle.Type.LIQUID);
			setSizeDistFromLegacyPartSize(((FuelPartDesc) desc).d_sizeDist, newPart);
		}
		else if (desc instanceof TracerPartDesc){
			newPart.setType(Particle.Type.TRACER);
		}
		else if (desc instanceof WaterPartDesc){
			newPart.setType(Particle.Type.LIQUID);
			setSizeDistFromLegacyPartSize(((WaterPartDesc) desc).d_sizeDist, newPart);
		}
		else if (desc instanceof GenericPartDesc){
			newPart.setType(Particle.Type.LIQUID);
			setSizeDistFromLegacyPartSize(((GenericPartDesc) desc).d_sizeDist, newPart);
		}
		else {
			throw new RuntimeException("Unknown particle description class: " +
					desc.getClass().getName());
		}
	}

	// Transfers the params held in a legacy Particle Desc (init. temp, HoC) into
	// advanced Particle params.
	private Map<String, String> convertDataFromLegacyPartDesc(IParticleDesc desc, Particle newPart){

		// Set up a Map for packing parameters into, plus required Namelist and FDSRenderProps
		// objects to translate into FDS strings.
		Map<String, String> advancedParams = new HashMap<>();
		// The PART record spec decides which values are defaults and how each is written.
		FDSRecordSpec partSpec = FDS6Const.getRecordSpecs().get("PART");
		FDSRenderProps renderProps = (EltaBex.getApp() != null)
				? EltaBex.getApp().getFDSRenderProps()
				: new FDSRenderProps();

		// Tracers carry no thermal data, so the map stays empty.
		if (desc instanceof TracerPartDesc){
			return advancedParams;
		}
		// Every other description is a generic one or a subtype of it.
		GenericPartDesc genericDesc = (GenericPartDesc) desc;

		// Set initial temperature if not null
		if (genericDesc.d_thermalProps.d_initTemp != null){
			// A set initial temperature is kept only if it differs from the PART default.
			addPropIfNotDefault(advancedParams, renderProps, partSpec,
					"INITIAL_TEMPERATURE", ConvertUtil.c(genericDesc.d_thermalProps.d_initTemp));
		}

		// Set any new parameters from Legacy Fuel Particles
		if (genericDesc instanceof FuelPartDesc){
			// Fuel descriptions also move their heat of combustion into the advanced parameters,
			// read from a pyrolysis that must be a fuel pyrolysis.
			FuelPartDesc fuelDesc = (FuelPartDesc) desc;
			UnitDouble hoc = ConvertUtil.c(((FuelPyrolysis) fuelDesc.d_pyrolysis).d_heatOfCombustion);
			addPropIfNotDefault(advancedParams, renderProps, partSpec,
					"HEAT_OF_COMBUSTION", hoc);
		}

		//Return the advanced parameters
		return advancedParams;
	}

	/**
	 * Sets diameter and distribution from the description's size distribution; tracers and unknown
	 * descriptions leave the particle untouched.
	 */
	private void convertDataFromLegacySizeDist(eltabex.legacy_2012_1.domain.particle.Particle legPart,
											   Particle newPart){

		IParticleDesc desc = legPart.getDescription();
		SizeDistribution sizeDistro = null;

		if (desc instanceof FuelPartDesc fuelDesc){
			sizeDistro = fuelDesc.d_sizeDist;
		} else if (desc instanceof WaterPartDesc waterDesc){
			sizeDistro = waterDesc.d_sizeDist;
		} else if (desc instanceof GenericPartDesc genericDesc){
			sizeDistro = genericDesc.d_sizeDist;
		}

		if (sizeDistro == null){
			return;
		}

		// Transfer params from Legacy SizeDistribution to Particle
		newPart.setDiameter(ConvertUtil.c(sizeDistro.d_medianDiameter));
		if (sizeDistro.d_type instanceof SizeDistribution.Constant){
			newPart.setDistribution(Particle.Distribution.CONST);
			return;
		}
		// Any non-constant distribution is taken as Rosin-Rammler, and sigma is copied even when
		// null.
		SizeDistribution.RosinRammler rosRam = (SizeDistribution.RosinRammler) sizeDistro.d_type;
		newPart.setMaxDiameter(ConvertUtil.c(rosRam.d_maxDiameter));
		newPart.setMinDiameter(ConvertUtil.c(rosRam.d_minDiameter));
		newPart.setGammaD(rosRam.d_gammaD);
		newPart.setSigmaD(rosRam.d_sigma);
		newPart.setDistribution(Particle.Distribution.ROSIN);
	}

	// Creates the species backing a converted particle; tracers get none.
	private eltabex.domain.ExSpec createSpeciesFromLegacyPartDesc(
			eltabex.legacy_2012_1.domain.particle.Particle legacyPart,
			IParticleDesc desc){
		//Copy over the parameters from a particle to a species
		if (desc instanceof FuelPartDesc fuel){
			// A fuel particle named Fuel gets a primitive species named Fuel_SPEC; water and
			// generic particles follow the same naming.
			eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName() + "_SPEC", eltabex.domain.ExSpec.TYPE_PRIMITIVE);
			setSpeciesParamsFromLegacyParticle(legacyPart, specData,
					fuel.d_thermalProps, fuel.d_pyrolysis, fuel.d_sizeDist);
			return specData;
		} else if (desc instanceof TracerPartDesc){
			return null;
		} else if (desc instanceof WaterPartDesc water){
			eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName() + "_SPEC", eltabex.domain.ExSpec.TYPE_PRIMITIVE);
			setSpeciesParamsFromLegacyParticle(legacyPart, specData,
					water.d_thermalProps, water.d_pyrolysis, water.d_sizeDist);
			return specData;
		} else if (desc instanceof GenericPartDesc generic){
			eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName() + "_SPEC", eltabex.domain.ExSpec.TYPE_PRIMITIVE);
			setSpeciesParamsFromLegacyParticle(legacyPart, specData,
					generic.d_thermalProps, generic.d_pyrolysis, generic.d_sizeDist);
			return specData;
		} else {
			throw new RuntimeException("Unknown particle description class: " +
					desc.getClass().getName());
		}
	}

	private void setSpeciesParamsFromLegacyParticle(eltabex.legacy_2012_1.domain.particle.Particle parent,
													eltabex.domain.ExSpec destSpecies,
													ThermalProps thermalProps,
													Pyrolysis pyrolysis,
													SizeDistribution sizeDist){

		// Fills the species' primitive parameters from the particle's thermal and pyrolysis data;
		// the melting temperature is set whether or not the particle evaporates.
		eltabex.domain.ExSpec.PrimitiveParams params = destSpecies.getPrimParams();

		//Set the melting temperature
		params.setMeltingTemp(ConvertUtil.c(pyrolysis.d_meltingTemp));
		// Vaporization temperature and heat are set only for evaporating particles; a vaporization
		// species has no counterpart and is reported.
		if (pyrolysis.evaporates()){
			params.setVapTemp(ConvertUtil.c(pyrolysis.d_vapTemp));
			params.setHoVaporization(ConvertUtil.c(pyrolysis.d_heatOfVap));
			if (pyrolysis.getVaporizationSpecies() != null){
				d_warnings.addWarning(new Warning(
						Intl.intl("No FDS6 equivalent exists for Particle Vaporization Species."),
						String.format(
								Intl.intl("Vaporization Species dropped from Particle %s."),
								parent.getName())));
			}
		}

		//Set the density and specific heat (specific heat is stored differently)
		params.setDensityLiquid(ConvertUtil.c(thermalProps.d_density));
		// Specific heat becomes a constant variant, because the new parameter is variant-valued.
		params.setSpecHeatLiquid(Variant.constant(ConvertUtil.c(thermalProps.d_specificHeat)));
		//Set the diameter
		params.setMeanDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));
	}


	/**
	 * Uses the description's coloring when it is set. Otherwise fuel and generic particles default
	 * to yellow and water to blue; tracers keep their own color.
	 */
	private IColoring createColoringFromLegacyPartDesc(IParticleDesc desc){
		if (desc instanceof FuelPartDesc fuel){
			//Pick the coloring
			if (fuel.d_coloring == null){
				return new ConstColoring(Color.YELLOW);
			}
			return fromLegacyIColor(fuel.d_coloring);
		} else if (desc instanceof TracerPartDesc tracer){
			return new ConstColoring(tracer.d_color);
		} else if (desc instanceof WaterPartDesc water){
			if (water.d_coloring == null){
				return new ConstColoring(Color.BLUE);
			}
			return fromLegacyIColor(water.d_coloring);
		} else if (desc instanceof GenericPartDesc generic){
			if (generic.d_coloring == null){
				return new ConstColoring(Color.YELLOW);
			}
			return fromLegacyIColor(generic.d_coloring);
		}
		throw new RuntimeException("Unknown particle description class: " +
				desc.getClass().getName());
	}


	/**
	 * Renders the value through the record spec into a key and value string and stores it, but
	 * only when it differs from the parameter's default. A later call with the same key overwrites
	 * the entry.
	 */
	private void addPropIfNotDefault(Map<String, String> props, FDSRenderProps renderProps, FDSRecordSpec spec,
									 String paramName, Object value){
		if (!spec.isDefault(paramName, value)) {
			Pair<String, String> fdsStrings = spec.renderField(renderProps, paramName, value);
			props.put(fdsStrings.v1, fdsStrings.v2);
		}
	}

	/**
	 * Wraps the legacy property map in the new type.
	 */
	private CustomFDSProps fromLegacyCustomFDS(eltabex.legacy_2012_1.domain.CustomFDSProps legacy) {
		return CustomFDSProps.get(legacy.getProps());
	}

	/**
	 * Null becomes yellow, and a constant coloring keeps its color. Any other coloring is taken as
	 * droplet coloring and keeps its properties.
	 */
	private IColoring fromLegacyIColor(eltabex.legacy_2012_1.domain.particle.IColoring legacy){
		if (legacy == null){
			return new ConstColoring(Color.YELLOW);
		}
		if (legacy instanceof eltabex.legacy_2012_1.domain.particle.ConstColoring){
			return new ConstColoring(((eltabex.legacy_2012_1.domain.particle.ConstColoring) legacy).d_color);
		}
		return new DropletColoring(((eltabex.legacy_2012_1.domain.particle.DropletColoring) legacy).d_properties);
	}

	/**
	 * Rebuilds the material tree in legacy order.
	 */
	private MaterialManager fromLegacyMatMgr(eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager legacy,
											 MaterialManager newMgr){
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
		{
			if (legObj instanceof Composite)
			{
				eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager oldSubComp =
						(eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager) legObj;
				MaterialManager newSubComp = new MaterialManager(oldSubComp.getName());
				newMgr.add(fromLegacyMatMgr(oldSubComp, newSubComp));
			}
			else
			{
				Material legMat = (Material) legObj;
				eltabex.domain.boundcond.mat.Material convertedMaterial = fromLegacyMatl(legMat);
				assert (convertedMaterial != null);
				if (convertedMaterial != null)
				{
					newMgr.add(convertedMaterial);
				}
				else
				{
					addUnableToLoadWarn(legMat.getName(), Intl.intl("material"));
				}
			}
		}
		return newMgr;
	}

	/**
	 * Builds the material from converted pyrolysis and thermal data, publishes it, then sets its
	 * custom properties.
	 */
	private eltabex.domain.boundcond.mat.Material fromLegacyMatl(Material legacy){
		eltabex.domain.boundcond.mat.Material newMat = new eltabex.domain.boundcond.mat.Material(
				legacy.getName(),
				fromLegacyPyrolysis(legacy.getPyrolysis()),
				fromLegacyMatlThermal(legacy.getThermalProps()));
		newMat.setFYI(legacy.getFYI());
		// Publishing before the custom properties are set is enough, because the holder keeps a
		// reference to this same object.
		makeAvailableForDelayLoad(newMat, legacy);

		CustomFDSProps props = fromLegacyCustomFDS(legacy.getCustomFDSProps());

		// Pack INITIAL_VAPOR_FLUX into advanced namelist if it exists
		if (legacy.getPyrolysis() instanceof LiquidPyrolysis){
			UnitDouble vapFlux = ConvertUtil.c(((LiquidPyrolysis) legacy.getPyrolysis()).d_iniVaporFlux);
			Map<String, String> newPropsMap = new HashMap<>();
			// The flux is written in the SI vapor flux unit as a plain decimal string, such as
			// 0.5.
			newPropsMap.put("INITIAL_VAPOR_FLUX", Double.toString(vapFlux.getValue(SIUS.unit(UnitSystem.VAPOR_FLUX))));
			props = CustomFDSProps.union(props, CustomFDSProps.get(newPropsMap));

			// Add warning about unsupported variable
			d_warnings.addWarning(new Warning(
					"The variable Initial Vapor Flux is no longer supported.",
					String.format(
							Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."),
							legacy.getName())));
		}
		newMat.setCustomFDSProps(props);



		//Return the new Material
		return newMat;
	}

	/**
	 * Liquid pyrolysis keeps its heat of combustion and boiling temperature. Any other pyrolysis
	 * is taken as solid, and each reaction's rate is converted according to its rate form.
	 */
	private IPyrolysis fromLegacyPyrolysis(eltabex.legacy_2012_1.domain.boundcond.mat.IPyrolysis legacy){
		if (legacy instanceof LiquidPyrolysis pyro){
			LiquidReaction reac = pyro.d_reaction;
			return new eltabex.domain.boundcond.mat.LiquidPyrolysis(
					ConvertUtil.c(pyro.d_heatOfCombust),
					new eltabex.domain.boundcond.mat.LiquidReaction(
							new eltabex.domain.boundcond.mat.LiquidReaction.Rate(
									ConvertUtil.c(reac.d_rate.d_boilingTemp)
							),
							fromLegacyMatlReac(reac.d_byproducts)));
		}
		SolidPyrolysis pyro = (SolidPyrolysis) legacy;
		List<SolidReaction> newReacs = new ArrayList<SolidReaction>();
		for (Reaction solidReac : pyro.getReactions()){
			eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction reac = (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction)solidReac;
			// An AESpec rate keeps its two values, d_a and d_e; the other form keeps reference
			// temperature, pyrolysis range and heating rate. Both share the exponents and the
			// threshold temperature.
			if (reac.d_rate.d_spec instanceof eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec){
				eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec spec = (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec)reac.d_rate.d_spec;
				newReacs.add(new SolidReaction(new SolidReaction.Rate(
						reac.d_rate.d_massFracExponent,
						reac.d_rate.d_tempExponent,
						ConvertUtil.c(reac.d_rate.d_thresholdTemp),
						new SolidReaction.Rate.AESpec(
								ConvertUtil.c(spec.d_a),
								ConvertUtil.c(spec.d_e)
						)
				),
						fromLegacyMatlReac(reac.d_byproducts)));
			}
			else{
				eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec spec = (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec) reac.d_rate.d_spec;
				newReacs.add(new SolidReaction(new SolidReaction.Rate(
						reac.d_rate.d_massFracExponent,
						reac.d_rate.d_tempExponent,
						ConvertUtil.c(reac.d_rate.d_thresholdTemp),
						new SolidReaction.Rate.RefSpec(
								ConvertUtil.c(spec.d_refTemp),
								ConvertUtil.c(spec.d_pyrolysisRange),
								ConvertUtil.c(spec.d_heatingRate)
						)),
						fromLegacyMatlReac(reac.d_byproducts)));
			}
		}
		return new eltabex.domain.boundcond.mat.SolidPyrolysis(ConvertUtil.c(pyro.d_heatOfCombustion), newReacs);
	}


    /**
     * Creates byproducts and records water vapor and residue yields for addResidues, rather than
     * linking species and materials now, since those may not be converted yet.
     */
    private ReacByproducts fromLegacyMatlReac(eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts legacy) {
        if (legacy == null)
            return null;
        ReacByproducts bp = new ReacByproducts();

        // Mark H2O reference using placeholder, for later resolution
        if (legacy.d_nuWater > 0.0)
        {
            // Keyed on the legacy predefined water vapor species, so addResidues takes its species
            // branch for this entry.
            d_matResMap.put(new Pair(bp, eltabex.legacy_2012_1.domain.ExSpecList.getPredefinedSpecies("WATER VAPOR")),
                    new Pair("WATER VAPOR", legacy.d_nuWater));
        }
        // Mark residue reference using placeholder, for later resolution
        if (legacy.d_nuResidue > 0.0)
        {
            // A residue yield of 0.3 on a residue named CHAR records (byproducts, residue) mapped
            // to ("CHAR", 0.3).
            d_matResMap.put(new Pair(bp, legacy.getResidue()), new Pair(legacy.getResidue().getName(), legacy.d_nuResidue));
        }
        if (legacy.d_nuFuel > 0.0)
        {
            // Fuel yields are dropped and reported.
            d_warnings.addWarning(new Warning(Intl.intl("MATL: NU_FUEL now requires a paired SPEC_ID. "), Intl.intl("Value removed")));
        }

        // Heat keeps its default when the legacy value is null.
        if (legacy.d_heat != null)
            bp.d_heat = ConvertUtil.c(legacy.d_heat);

        return bp;
    }

    /**
     * Conductivity and specific heat may be constants or ramps; density and absorption coefficient
     * are unit values; emissivity is a plain number.
     */
    private eltabex.domain.boundcond.mat.ThermalProps fromLegacyMatlThermal(eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps legacy) {
        return new eltabex.domain.boundcond.mat.ThermalProps(fromLegacyHBV(legacy.d_conductivity), ConvertUtil.c(
                legacy.d_density), fromLegacyHBV(legacy.d_specificHeat), legacy.d_emissivity,
                ConvertUtil.c(legacy.d_absorptionCoeff));
    }

    /**
     * Any other kind, null included, returns null.
     */
    private IHeatBasedValue fromLegacyHBV(eltabex.legacy_2012_1.domain.IHeatBasedValue legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant)
            return new IHeatBasedValue.Constant(ConvertUtil.c(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant) legacy).value));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom)
            return new IHeatBasedValue.Custom(fromLegacyRamp(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom) legacy).value));
        else
            return null;
    }

    /**
     * Rebuilds the ramp's inputs and points. Each point keeps its converted time and value, and
     * the value unit type is kept.
     */
    private Ramp fromLegacyRamp(eltabex.legacy_2012_1.domain.ramp.Ramp legacy) {
        IRampInput defInput = fromLegacyRampInput(legacy.getDefaultInput());
        IRampInput input = fromLegacyRampInput(legacy.getInput());
        List<Ramp.Entry> newEntries = new ArrayList<>();
        for (eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry : legacy.getRecords())
            newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), ConvertUtil.c(entry.f)));
        return new Ramp(newEntries, defInput, input, legacy.getFUnitType());
    }

    /**
     * Predefined inputs map to shared constants, and a signal input is converted separately.
     * Anything else returns null.
     */
    private IRampInput fromLegacyRampInput(eltabex.legacy_2012_1.domain.ramp.IRampInput legacy) {
        if (legacy instanceof RampInputs.HeatInput)
            return eltabex.domain.ramp.RampInputs.HEAT;
        else if (legacy instanceof RampInputs.PressureInput)
            return eltabex.domain.ramp.RampInputs.PRESSURE;
        else if (legacy instanceof RampInputs.TimeInput)
            return eltabex.domain.ramp.RampInputs.TIME;
        else if (legacy instanceof RampInputs.XPositionInput)
            return eltabex.domain.ramp.RampInputs.XPOS;
        else if (legacy instanceof eltabex.legacy_2012_1.domain.ramp.SignalInput)
            return fromLegacySignalInput((eltabex.legacy_2012_1.domain.ramp.SignalInput) legacy);
        else
            return null;
    }

    /**
     * A clock source is bound at once to the clock's first output pin. Any other source is
     * recorded for connectPins, which assigns the pin after conversion.
     */
    private SignalInput fromLegacySignalInput(eltabex.legacy_2012_1.domain.ramp.SignalInput legacy) {
        SignalInput newInp = new SignalInput(null);
        ISignalSource src = legacy.input.getAttachedSource();
        if (src instanceof Clock) {
            // Use the first output pin of the clock
            for (eltabex.domain.signals.IOutPin pin : eltabex.domain.devices.measurers.Clock.INSTANCE.getOutputPins()) {
                newInp = new SignalInput((IDoubleOutPin) pin);
                break;
            }
        } else {
            d_rampSignalInputs.put(newInp, src);
        }
        return newInp;
    }

    /**
     * Converts one surface manager level. The root call removes PERIODIC and links predefined
     * surfaces to their legacy namesakes, then converts members, passing false for isRoot to
     * sub-managers.
     */
    private SurfaceManager fromLegacySurfMgr(eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager legacy, SurfaceManager newMgr,
                                             boolean isRoot, TextureDB legTexDB, MaterialManager matMan, MaterialDB appearanceDB)
    {
        // PERIODIC is not carried over
        eltabex.domain.boundcond.surf.Surface periodicSurf = newMgr.get(PredefSurf.PERIODIC.toString());
        // PERIODIC is removed here; addPeriodicSurface puts it back after conversion.
        if (periodicSurf != null)
            newMgr.remove(periodicSurf);

        if (isRoot) {
            // Link the predefined surfaces to their legacy counterparts
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.INERT), legacy.get(PredefSurf.INERT.name()));
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.OPEN), legacy.get(PredefSurf.OPEN.name()));
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.MIRROR), legacy.get(PredefSurf.MIRROR.name()));
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.HVAC), legacy.get(PredefSurf.HVAC.name()));
            // ADIABATIC is linked only when both models have it.
            if (newMgr.get("ADIABATIC") != null &&
                    legacy.get("ADIABATIC") != null) {
                makeAvailableForDelayLoad(newMgr.get("ADIABATIC"),
                        legacy.get("ADIABATIC"));
            }
        }

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                // sub surface manager
                eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager oldSubComp = (eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager) legObj;
                SurfaceManager newSubComp = new SurfaceManager(oldSubComp.getName());
                newMgr.add(fromLegacySurfMgr(oldSubComp, newSubComp, false, legTexDB, matMan, appearanceDB));
            } else // Surface
            {
                Surface legSurf = (Surface) legObj;
                // Special case check for ADIABATIC - apply it to all
                if (legSurf.getName().equals("ADIABATIC")) {
                    // Legacy ADIABATIC settings are written onto the existing new surface, looked
                    // up by its localized name first and then by the plain name; one of the two
                    // must exist.
                    eltabex.domain.boundcond.surf.Surface adiabatic = newMgr.get(Intl.intl("ADIABATIC"));
                    if (adiabatic == null)// We may have already embedded it into a different name
                        adiabatic = newMgr.get("ADIABATIC");

                    adiabatic.setAppearance(toMaterial(appearanceDB, legTexDB, legSurf));
                    adiabatic.setSurfDesc(fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
                    adiabatic.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
                } else {
                    // Predefined surfaces are not converted here, since the new model already has
                    // its own.
                    if (!legSurf.isPredefined()) {
                        eltabex.domain.boundcond.surf.Surface convertedSurface = fromLegacySurface(appearanceDB, legTexDB, legSurf, matMan);
                        assert convertedSurface != null;
                        // With assertions off, a null surface is reported and left out.
                        if (convertedSurface != null)
                            newMgr.add(convertedSurface);
                        else
                            addUnableToLoadWarn(legSurf.getName(), Intl.intl("surface"));
                    }
                }
            }
        }
        return newMgr;
    }

    /**
     * Builds a surface with name, color, appearance material and description, then publishes it
     * under the legacy surface.
     */
    private eltabex.domain.boundcond.surf.Surface fromLegacySurface(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf, MaterialManager matMan){
        eltabex.domain.boundcond.surf.Surface surf = new eltabex.domain.boundcond.surf.Surface(legSurf.getName(), legSurf.getColor(), toMaterial(appearanceDB, legTexDB, legSurf), fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
        surf.setFYI(legSurf.getFYI());
        surf.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
        makeAvailableForDelayLoad(surf, legSurf);
        return surf;
    }

    private eltabex.domain.appearance.Material toMaterial(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf) {
        // White keeps the legacy color's alpha, so a legacy alpha of 128 gives (255, 255, 255,
        // 128) and a fully opaque color gives plain white.
        Color diffColor = legSurf.getColor().getAlpha() == 255 ? Color.WHITE : new Color(255, 255, 255, legSurf.getColor().getAlpha());
        TextureInfo legTexInfo = legSurf.getTextureInfo();
        // A surface without texture info gets no appearance material.
        if (legTexInfo == null)
            return null;
        Texture legTex = legTexDB.getTexture(legTexInfo.getTexID());
        // When the legacy database lacks the texture, a material of the same name in the
        // appearance database is tried through its diffuse texture image. If none matches, the
        // texture is dropped with a warning.
        if (legTex == null) {
            for (eltabex.domain.appearance.Material mat : appearanceDB.flatten()) {
                if (mat.getName().equals(legTexInfo.getTexID())) // try to match with a new texture
                {
                    thunderheadeng.scene3d.geom.Texture tex = mat.getAttributes().getTexture(MatChannel.DIFFUSE);
                    if (tex != null)
                        return toMaterial(diffColor, tex.image, legTexInfo);
                }
            }
            String msg = String.format(Intl.intl("Could not find texture for SURF, %1$s: %2$s"), legSurf.getName(),
                    legTexInfo.getTexID());
            String action = Intl.intl("Removed texture from SURF.");
            d_warnings.addWarning(new Warning(msg, action));
            return null;
        } else
            return toMaterial(diffColor, legTex, legTexInfo);
    }

    /**
     * Maps each legacy surface description to its new type; unknown types return null.
     */
    private ISurfDesc fromLegacySurfDesc(eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc legacy, Surface owner, MaterialManager matMan) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc blower = (eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc) legacy;
            return new eltabex.domain.boundcond.surf.BlowerSurfDesc(fromLegacyTempReg(blower.d_tempReg), fromLegacySurfAirflow(blower.d_airFlow, owner),
                    fromLegacySurfPartInj(blower.d_partInj), IGeometry.DEFAULT);
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc burner = (eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc) legacy;
            // Heat release, particle injection and temperature are carried over, and the third
            // argument stays null.
            return new eltabex.domain.boundcond.surf.BurnerSurfDesc(fromLegacySurfHeatRelease(burner.d_heatRelease),
                    fromLegacySurfPartInj(burner.d_partInj), null, fromLegacyTempReg(burner.d_temperature), IGeometry.DEFAULT);
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc constantTemp = (eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc) legacy;
            return new eltabex.domain.boundcond.surf.ConstantTempSurfDesc(fromLegacyTempReg(constantTemp.d_tempReg),
                    fromLegacySurfPartInj(constantTemp.d_partInj), IGeometry.DEFAULT);
        } // Note: Special case, port FAN surfs to InFlowSurfDesc
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.FanSurfDesc) {
            FanSurfDesc fan = (FanSurfDesc) legacy;
            // Give a user warning
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports surfaces of type Fan."),
                    String.format(Intl.intl("Surface %s converted to type Exhaust."), owner.getName())));
            // Fan surfaces keep their air flow and get a default temperature regulation.
            return new InFlowSurfDesc(fromLegacySurfAirflow(fan.d_airFlow, owner), TempRegulation.newDefault());
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc inFlow = (eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc) legacy;
            return new eltabex.domain.boundcond.surf.InFlowSurfDesc(fromLegacySurfAirflow(inFlow.d_airFlow, owner),
                    TempRegulation.newDefault());
        } else if (legacy instanceof LayeredSurfDesc) {
            LayeredSurfDesc layered = (LayeredSurfDesc) legacy;

            // Port over geometry
            // Surface density is not carried over
            if (layered.d_surfDensity != null) {
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Density for Layered Surfaces."),
                        String.format(Intl.intl("Surface Density dropped from Surface %s."), owner.getName())));
            }
            // Geometry follows the legacy shape with zero dimensions; an unknown shape leaves it
            // null.
            IGeometry geom = null;
            if (layered.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
                geom = new IGeometry.Cartesian(new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER), null);
            } else if (layered.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
                geom = new IGeometry.Spherical(new UnitDouble(0.0, SI.METER), null);
            } else if (layered.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
                geom = new IGeometry.Cylindrical(new UnitDouble(0.0, SI.METER),
                        null, Variant.constant(new UnitDouble(0.0, SI.METER)));
            }

            // This warning is added for every layered surface, because legacy dimensions are not
            // read.
            d_warnings.addWarning(new Warning(
                    String.format(Intl.intl("Unknown geometry data for legacy surface, %s."), owner.getName()),
                    String.format(Intl.intl("Generic geometry dimensions added to surface, %s."), owner.getName())));

            return new eltabex.domain.boundcond.surf.LayeredSurfDesc(geom, fromLegacySurfSlip(layered.d_slip), fromLegacySurfReac(layered.d_iReac),
                    fromLegacySurfComp(layered.d_surfComp, matMan), fromLegacySurfSpecInjList(layered.d_specInj),
                    fromLegacySurfPartInj(layered.d_partInj), layered.d_burnAway,
                    fromLegacySurfZonePath(layered.d_leakPath), TempRegulation.newDefault());

        } else if (legacy instanceof LeakSurfDesc) {
            LeakSurfDesc leak = (LeakSurfDesc) legacy;
            if (leak.d_porous) {
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the Surface parameter, Porous"),
                        String.format(Intl.intl("Porous dropped from Surface %s."), owner.getName())));
            }
            // The leak path keeps its two zones.
            return new eltabex.domain.boundcond.surf.LeakSurfDesc(fromLegacySurfZonePath(leak.d_leak));
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Adiabatic)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Adiabatic(fromLegacySurfSlip(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Adiabatic)legacy).slip));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Hvac)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Hvac();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Inert)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Inert();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Mirror)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Mirror();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Open)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Open();
        else
            return null;
    }

    /**
     * Material reactions carry no data; manual reactions keep heat release, heat of vaporization
     * and ignition. Other kinds return null.
     */
    private Fuel.IReaction fromLegacySurfReac(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.IReaction legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.MaterialReac)
            return new Fuel.MaterialReac();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac) {
            eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac reac = (eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac) legacy;
            return new Fuel.ManualReac(
                    fromLegacySurfHeatRelease(reac.d_heatRelease),
                    ConvertUtil.c(reac.d_heatOfVap),
                    fromLegacySurfIgnition(reac.d_ignition));
        } else
            return null;
    }

    private Fuel.ManualReac.IIgnition fromLegacySurfIgnition(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.IIgnition legacy) {
        // Immediate ignition carries no data; temperature ignition keeps its temperature. Other
        // kinds return null.
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.ImmediateIgnite)
            return new Fuel.ManualReac.ImmediateIgnite();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite)
            return new Fuel.ManualReac.TemperatureIgnite(
                    ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite) legacy).d_temperature));
        else
            return null;
    }

    private TempRegulation fromLegacyTempReg(eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation legacy) {
        // A net heat flux regulation keeps its flux, with emissivity 0.9 and a default time
        // function. Otherwise the fixed regulation keeps temperature, ramp-up, heat flux and
        // emissivity.
        if (legacy.isNetHeatFluxTR())
            return TempRegulation.newNetHeatFluxTR(ConvertUtil.c(legacy.d_netHeatFlux), TimeFunction.newDefault(),
                    0.9, null, false);
        else
            return TempRegulation.newFixedHeatFluxTR(ConvertUtil.c(legacy.d_temperature),
                    fromLegacyTimeFunc(legacy.d_rampup), ConvertUtil.c(legacy.d_heatFlux),
                    TimeFunction.newDefault(), legacy.d_emissivity, null, false);
    }

    private TimeFunction fromLegacyTimeFunc(eltabex.legacy_2012_1.domain.TimeFunction legacy) {
        // Only the three legacy time function kinds are mapped; null or any other kind returns
        // null.
        if (legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TanH)
            return new TimeFunction.TanH(ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TanH) legacy).val));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TSquared)
            return new TimeFunction.TSquared(ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TSquared) legacy).val));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.Custom)
            return new TimeFunction.Custom(fromLegacyRamp(((eltabex.legacy_2012_1.domain.TimeFunction.Custom) legacy).val));
        else
            return null;
    }

    private AirFlow fromLegacySurfAirflow(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow legacy, Surface owner) {
        // Duct settings are reported and dropped, while rate and profile are converted.
        if (legacy.d_duct != null) {
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Air Ducts."),
                    String.format(Intl.intl("Air Duct dropped from Surface %s."), owner.getName())));
        }
        return new AirFlow(fromLegacySurfAirflowRate(legacy.d_rate), fromLegacySurfAirflowProf(legacy.d_profile));
    }

    private ZonePath fromLegacySurfZonePath(eltabex.legacy_2012_1.domain.boundcond.surf.ZonePath legacy) {
        // Zones are converted before surfaces, so fromLegacyZone returns the instances already
        // published.
        return legacy == null ? null : new ZonePath(fromLegacyZone(legacy.getZones()[0]), fromLegacyZone(legacy
                .getZones()[1]));
    }
     // Legacy mixture fraction species mapped to their new counterparts

	private AirFlow.Rate fromLegacySurfAirflowRate(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.Rate legacy)
		{
		// The checks are not chained, so the last matching type wins, and an unknown rate returns
		// null. Each form keeps its value, tangential velocities, time function and species
		// injection list.
		AirFlow.Rate newRate = null;
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel oldRate)
			newRate = new AirFlow.NormalVel( ConvertUtil.c(oldRate.val), ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV), fromLegacyTimeFunc(oldRate.func),
			                                 fromLegacySurfSpecInjList(oldRate.specInj)
			                               );

		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux oldRate)
			newRate = new AirFlow.VolumeFlux( ConvertUtil.c(oldRate.val), ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV), fromLegacyTimeFunc(oldRate.func),
			                                  fromLegacySurfSpecInjList(oldRate.specInj)
			                                );

		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux oldRate)
			newRate = new AirFlow.TotalMassFlux( ConvertUtil.c(oldRate.val), ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV), fromLegacyTimeFunc(oldRate.func),
			                                     fromLegacySurfSpecInjList(oldRate.specInj)
			                                   );

		// This form has no value of its own, so only the shared fields are converted.
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ExSpecMassFlux)
			newRate = new AirFlow.ExSpecMassFlux( ConvertUtil.c(legacy.tanVelU), ConvertUtil.c(legacy.tanVelV), fromLegacyTimeFunc(legacy.func),
			                                      fromLegacySurfSpecInjList(legacy.specInj)
			                                    );

		return(newRate);
		}

	private SpecInjList fromLegacySurfSpecInjList(eltabex.legacy_2012_1.domain.boundcond.surf.SpecInjList legacy)
		{
		// Null stays null.
		if (legacy == null) return(null);
		List<SpeciesInjection> newList = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection spInj : legacy.getInjections())
			newList.add(fromLegacySurfSpecInj(spInj));
		// The injection type is carried over with the converted injections in the same order.
		return(new SpecInjList(legacy.injType, newList));
		}

	private SpeciesInjection fromLegacySurfSpecInj(eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection legacy)
		{
		Object newVal;
		// A unit value is converted; otherwise the value is a plain Double and is kept as is.
		if (legacy.val instanceof eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble)
			newVal = ConvertUtil.c( (eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble)legacy.val );
		else
			{
			assert(legacy.val instanceof Double);
			newVal = ( ((Double)legacy.val) );
			}

		SpeciesInjection newInject = new SpeciesInjection(null, newVal, fromLegacyTimeFunc(legacy.func));
		try
			{
			// The species is set by a loader, so references to species converted after surfaces
			// still resolve.
			registerForDelayLoad(newInject, SpeciesInjection.class.getDeclaredField("species"), legacy.species);
			}
		catch (Throwable t)
			{ throw new RuntimeException(t); }

		return(newInject);
		}

	private AirFlow.IProfile fromLegacySurfAirflowProf(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.IProfile legacy)
		{
		// Atmospheric profiles keep exponent and origin; parabolic and top-hat profiles carry no
		// data. Other kinds return null.
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) 
			return(new AirFlow.AtmosphericProf(
			             ((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf)legacy).d_exponent,
			             ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf)legacy).d_origin)
			             ));
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ParabolicProf) return(new AirFlow.ParabolicProf());
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TopHatProf) return(new AirFlow.TopHatProf());
		return(null);
		}

	private ParticleInjection fromLegacySurfPartInj(eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection legacy)
		{
		if (legacy == null) return(null);
		// The particle is set later by a loader; the per-cell count, mass flux and insertion
		// interval are converted now.
		ParticleInjection newInject = new ParticleInjection(null, legacy.d_numPartsPerCell, fromLegacyTBV(legacy.getMassFlux()), ConvertUtil.c(legacy.d_dtInsert));
		try
			{
			registerForDelayLoad(newInject, ParticleInjection.class.getDeclaredField("d_particle"), legacy.getParticle());
			}
		catch (Throwable t)
			{ throw new RuntimeException(t); }

		return(newInject);
		}

	private HeatRelease fromLegacySurfHeatRelease(eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease legacy)
		{
		// Converts the extinction coefficient and the heat release type, which is either HRR or
		// mass loss rate; other types return null.
		eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.Type legType = legacy.d_type;
		UnitDouble legExtingCoeff = ConvertUtil.c(legacy.d_extingCoeff);

		// Re-express the extinction coefficient in the matching unit system's unit
		Unit legExtingCoeffUnit = legExtingCoeff.getUnit();
		// Units are compared by reference. The SI forms 1/s and m²·s/kg are relabeled with the SI
		// unit system's extinguishing coefficient unit, and the ft²·s/lb form with the English
		// one, keeping the raw number: a raw 2.0 in 1/s becomes 2.0 in the SI unit. Any other unit
		// is left as is.
		if (legExtingCoeffUnit == SI.SECOND.pow(-1) || legExtingCoeffUnit == SI.METER.pow(2).multiply(SI.SECOND).divide(SI.KILOGRAM))
			legExtingCoeff = new UnitDouble(legExtingCoeff.getRawValue(), SIUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
		else if (legExtingCoeffUnit == NonSI.FOOT.pow(2).multiply(SI.SECOND).divide(NonSI.POUND))
			legExtingCoeff = new UnitDouble(legExtingCoeff.getRawValue(), EnglishUS.unit(UnitSystem.EXTINGUISHING_COEFFICIENT));
		if (legType instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.HRRType) 
			{
			HeatRelease.HRRType newType = new HeatRelease.HRRType(ConvertUtil.c(legType.val), fromLegacyTimeFunc(legType.func));
			return(new HeatRelease(newType, legExtingCoeff));
			}
		if (legType instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.MLRType) 
			{
			HeatRelease.MLRType newType = new HeatRelease.MLRType(ConvertUtil.c(legType.val), fromLegacyTimeFunc(legType.func));
			return(new HeatRelease(newType, legExtingCoeff));
			}

		return(null);
		}

	private ISlip fromLegacySurfSlip(eltabex.legacy_2012_1.domain.boundcond.surf.ISlip legacy)
		{
		// Free and no slip map to shared constants, and rough slip keeps its roughness; anything
		// else gets rough slip with zero roughness.
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.FreeSlip) return(ISlip.FREE_SLIP);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.NoSlip) return(ISlip.NO_SLIP);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip)
			{
			return(new ISlip.RoughSlip(ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip)legacy).roughness)));
			}
		return(new ISlip.RoughSlip(new UnitDouble(0d, SI.METER)));      // Should never happen
		}

	private SurfComposition fromLegacySurfComp(eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition legacy, MaterialManager matMan)
		{
		// Layers are converted in order. The internal temperature ramp takes its default, and the
		// layer divide is kept.
		List<SurfComposition.SurfLayer> newLayers = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer layer : legacy.d_layers) 
			newLayers.add(fromLegacySurfLayer(layer, matMan));
		return(new SurfComposition(SurfComposition.TEMP_RAMP_INTERNAL.getDefault(), fromLegacySurfBacking(legacy.d_backing), legacy.d_layerDivide, newLayers));
		}

	private Backing fromLegacySurfBacking(eltabex.legacy_2012_1.domain.boundcond.surf.Backing legacy)
		{
		// Exposed and insulated map to constants, and an air gap keeps its air temperature with a
		// default time function. Other kinds return null.
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Exposed) return(Backing.EXPOSED);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Insulated) return(Backing.INSULATED);
		if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap)
			{
			eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap airgap = (eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap)legacy;
			return(new Backing.AirGap(ConvertUtil.c(airgap.d_airTemp), TimeFunction.newDefault()));
			}
		return(null);
		}

	private SurfComposition.SurfLayer fromLegacySurfLayer(eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer legacy, MaterialManager matMan)
		{
		// Converts a layer's components; each keeps its mass fraction and points to the converted
		// material.
		List<SurfComposition.SurfLayer.SurfComponent> newList = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent comp : legacy.getComponents())
			{
			DelayedRef dref = d_delayLoadMap.get(comp.d_material);
			// A material not published by the material manager conversion is converted here under
			// a name unique among the manager's materials, added to the manager and reported.
			if (dref == null)
				{
				// The name generator is rebuilt for each missing component, so a copy added for an
				// earlier component is already registered.
				NameGenerator ng = new NameGenerator( Intl.intl("Materials") );
				for (eltabex.domain.boundcond.mat.Material m : matMan.flatten()) 
					ng.registerName(m.getName());
				
				String newMatName = ng.generateValidName(comp.d_material.getName());
				eltabex.domain.boundcond.mat.Material newMat = fromLegacyMatl(comp.d_material);
				newMat.setName(newMatName);
				matMan.add(newMat);
				newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, newMat));

				d_warnings.addWarning(new Warning(String.format(Intl.intl("The material %s could not be found."), comp.d_material.getName()),
				                                  String.format(Intl.intl("Generated a new material called %s."), newMatName)
				                                 ));
				}
			else
				newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, (eltabex.domain.boundcond.mat.Material)d_delayLoadMap.get(comp.d_material).get()));
			}

		// Thickness is carried over as a unit value.
		return(new SurfComposition.SurfLayer(ConvertUtil.c(legacy.d_thickness), newList));
		}

	private TimeBasedValue<UnitDouble> fromLegacyTBV(eltabex.legacy_2012_1.domain.TimeBasedValue<eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble> legacy)
		{
		// Null stays null; otherwise value and time function are converted.
		return(legacy == null ? null : new TimeBasedValue<>(ConvertUtil.c(legacy.val), fromLegacyTimeFunc(legacy.func)));
		}

	private ReactionList fromLegacyReacList(eltabex.legacy_2012_1.domain.reaction.ReactionList legacy, ReactionList newList, SimParams misc, ExSpecList specList)
		{
		// Rebuilds the reaction tree. If the list being filled is still empty at the end, a
		// default propane reaction is added.
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
			{
			if (legObj instanceof Composite) 
				{
				eltabex.legacy_2012_1.domain.reaction.ReactionList oldSubComp = (eltabex.legacy_2012_1.domain.reaction.ReactionList)legObj;
				ReactionList newSubComp = new ReactionList(oldSubComp.getName());
				newList.add(fromLegacyReacList(oldSubComp, newSubComp, misc, specList));
				}
			else
				{
				eltabex.legacy_2012_1.domain.reaction.Reaction legReac = (eltabex.legacy_2012_1.domain.reaction.Reaction)legObj;
				eltabex.domain.reaction.Reaction convertedReac = fromLegacyReaction(legReac, misc, specList);
				assert(convertedReac != null);
				if (convertedReac != null)
					{
					// The active flag is read before adding and set again after, so whatever add
					// does to it, the converted value stays.
					boolean isActive = convertedReac.isActive();
					newList.add(convertedReac);
					convertedReac.setActive(isActive);
					}
				else
					addUnableToLoadWarn(legReac.getName(), Intl.intl("reaction"));
				}
			}

		// Without any reaction, fall back to an active propane reaction
		if (newList.isEmpty()) 
			{
			// The fallback is a simple, active reaction named PROPANE_REAC.
			eltabex.domain.reaction.Reaction propane = new eltabex.domain.reaction.Reaction(PredefReac.PROPANE.name() + "_REAC", true, eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
			propane.setFYI(Intl.intl("SFPE Handbook"));
			eltabex.domain.ExSpec propaneSpec = specList.get("PROPANE");
			// PROPANE is created as a primitive species and added when the species list lacks it.
			if (propaneSpec == null)
				{
				propaneSpec = new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies("PROPANE"));
				propaneSpec.setType( eltabex.domain.ExSpec.TYPE_PRIMITIVE );
				specList.add(propaneSpec);
				}
			propane.setFuel(propaneSpec);
			// Soot yield 0.024 and CO yield 0.005 are fixed values for this fallback.
			propane.setSootYield(0.024);
			propane.setCOYield(0.005);
			newList.add(propane);
			propane.setActive(true);
			}

		return(newList);
		}

	private eltabex.domain.reaction.Reaction fromLegacyReaction(eltabex.legacy_2012_1.domain.reaction.Reaction legacy, SimParams misc, ExSpecList specList)
		{
		// Builds a simple reaction whose fuel is the model's default fuel, then copies
		// composition, suppression, limits, energy release and yields. Active reactions also write
		// oxygen and visibility settings into the environment.
		eltabex.domain.reaction.Reaction newReac = new eltabex.domain.reaction.Reaction(legacy.getName(), eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
		newReac.setFYI( legacy.getFYI() );
		newReac.setActive(legacy.isActive());

		// All existing species names are registered, so a newly made default fuel gets a unique
		// name.
		NameGenerator ng = new NameGenerator(Intl.intl("Species"));
		for (eltabex.domain.ExSpec spec : specList.flatten()) ng.registerName(spec.getName());
		newReac.setFuel(ExSpecList.getDefaultFuel(specList, ng, true));

		Soot legacySoot = legacy.getByproducts().d_soot;
		// Inactive reactions leave the environment unchanged.
		if (newReac.isActive())
			{
			misc.getEnvironment().setAmbMFO2( SIUS.newud(legacy.getFuel().d_ambMassFracO2, UnitSystem.MASS_FRACTION) );

			if (legacySoot == null)
				{
				// Without soot data the maximum visibility is 30 m and the factor is 3.
				misc.getEnvironment().setMaxVisibility( new UnitDouble(30d, SI.METER) );
				misc.getEnvironment().setVisibilityFactor(3d);
				}
			else
				{
				misc.getEnvironment().setMaxVisibility( ConvertUtil.c(legacySoot.d_maxVisibility) );
				misc.getEnvironment().setVisibilityFactor(legacySoot.d_visFactor);
				}
			}

		// Fuel composition is given as hydrogen, carbon, oxygen and nitrogen counts.
		newReac.setFuelComp (legacy.getFuel().d_hydrogen, legacy.getFuel().d_carbon, legacy.getFuel().d_oxygen, legacy.getFuel().d_nitrogen);

		if (legacy.getSuppression() != null)
			{
			newReac.setCritFlameTemp( ConvertUtil.c(legacy.getSuppression().d_criticalFlameTemp) );
			// Suppression is turned on only for a positive limiting oxygen index.
			newReac.setSuppression( legacy.getSuppression().d_limitingOxygenIndex > 0d );
			}

		newReac.setHrrpuaSheet( ConvertUtil.c(legacy.getHRR().hrrpuaUpperLimit) );
		newReac.setHrrpuvAvg  ( ConvertUtil.c(legacy.getHRR().hrrpuvUpperLimit) );

		Byproducts.Energy legEnergy = legacy.getByproducts().d_energy;

		newReac.setIdeal( legacy.getByproducts().d_energy.d_ideal );
		// Fuel energy gives a heat of combustion. Any other energy is taken as oxygen-based and
		// gives the energy per unit mass of oxygen.
		if (legEnergy instanceof Byproducts.FuelEnergy)
			{
			newReac.setHeatOfCombustion( ConvertUtil.c( ((Byproducts.FuelEnergy)legEnergy).d_heatOfCombustion ));
			newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
			}
		else
			{
			newReac.setEpumo2( ConvertUtil.c( ((Byproducts.OxygenEnergy)legEnergy).d_epumo2 ));
			newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.EPUMO2);
			}

		newReac.setCOYield (legacy.getByproducts().d_coYield);
		newReac.setSootYield (legacy.getByproducts().d_sootYield);
		// HCN yield is set to zero.
		newReac.setHCNYield(0d);
		if (legacySoot == null)
			newReac.setSootHFraction(0.1d);                                     // No legacy soot data -> use a valid default.
		else
			newReac.setSootHFraction (legacySoot.d_hydrogenFrac);

		newReac.setCustomFDSProps(fromLegacyCustomFDS(legacy.getCustomFDSProps()));

		return(newReac);
		}

	// ----------------------------------------------------
	//   Helper methods for dealing with ExSpecList
	// ----------------------------------------------------

	private void addMixFracDelayLoad(int mixFracIx, eltabex.domain.ExSpec newReference)
		{
		// Publishes the new species for mixture fraction slot mixFracIx, so legacy references to
		// that slot resolve to it, and records the pair in d_mixFracMap.
		ExSpec mixFracSpec = eltabex.legacy_2012_1.domain.ExSpecList.MIXFRAC_EXSPECS[mixFracIx];
		d_mixFracMap.put(mixFracSpec, newReference);
		makeAvailableForDelayLoad(newReference, mixFracSpec);
		}

	private void addMixFracDelayLoad(int mixFracIx, String predefName)
		{
		// Each call makes a fresh copy of the predefined species.
		eltabex.domain.ExSpec predefCopy = new eltabex.domain.ExSpec( ExSpecList.getPredefinedSpecies(predefName) );
		addMixFracDelayLoad(mixFracIx, predefCopy);
		}

	private ExSpecList fromLegacySpecList(eltabex.legacy_2012_1.domain.ExSpecList legacy, ExSpecList newList, Serialized ser, boolean isRoot)
		{
		// The root call first publishes replacements for the legacy mixture fraction slots and
		// predefined species, so references to them resolve even though they are not added to the
		// list here.
		if (isRoot)
			{
			// Populate d_delayLoadMap with the mixture fraction and predefined species
			// before any species are converted.

			// A temporary model is used to query the names of all new species.
			PyroMod tempMod = new PyroMod(ser, false, false);

			NameGenerator specNames = tempMod.getNames(eltabex.domain.ExSpec.class);
			// Slot 0 maps to the model's default fuel, found or created under a unique name; slots
			// 1 to 7 map to fresh predefined copies.
			addMixFracDelayLoad(0, ExSpecList.getDefaultFuel(newList, specNames, true));
			addMixFracDelayLoad(1, "OXYGEN");
			addMixFracDelayLoad(2, "NITROGEN");
			addMixFracDelayLoad(3, "WATER VAPOR");
			addMixFracDelayLoad(4, "CARBON DIOXIDE");
			addMixFracDelayLoad(5, "CARBON MONOXIDE");
			addMixFracDelayLoad(6, "HYDROGEN");
			addMixFracDelayLoad(7, "SOOT");

			// Each legacy predefined species gets a fresh new predefined copy, with the legacy
			// spelling corrected where it differs. A listed species of the same name, published
			// later by fromLegacySpecies, replaces this mapping.
			for (ExSpec oldSpec : eltabex.legacy_2012_1.domain.ExSpecList.PREDEFINED.values())
				{
				String name = oldSpec.getName();
				// The legacy predefined name is misspelled.
				eltabex.domain.ExSpec newPredefSpec = ExSpecList.getPredefinedSpecies(name.equals("HYDROGEN FLOURIDE") ? "HYDROGEN FLUORIDE" : name);
				newPredefSpec.setType(eltabex.domain.ExSpec.TYPE_PREDEFINED);
				makeAvailableForDelayLoad(newPredefSpec, oldSpec);
				}
			}

		// Sub-lists recurse without the root step; other members are converted and added in order.
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers())
			{
			if (legObj instanceof Composite) 
				{
				eltabex.legacy_2012_1.domain.ExSpecList oldSubComp = (eltabex.legacy_2012_1.domain.ExSpecList)legObj;
				ExSpecList newSubComp = new ExSpecList(oldSubComp.getName());
				newList.add(fromLegacySpecList(oldSubComp, newSubComp, ser, false));
				}
			else
				{
				ExSpec oldSpec = (ExSpec)legObj;
				eltabex.domain.ExSpec convertedReac = fromLegacySpecies(oldSpec);
				assert(convertedReac != null);
				if (convertedReac != null)
					newList.add(convertedReac);
				else
					addUnableToLoadWarn(oldSpec.getName(), "species");
				}
			}

		return(newList);
		}


    /*
     * Converts a legacy Species into a v6 species
     * 
     * @param legacy The species to convert
     * 
     * @return the new species
     */
    private eltabex.domain.ExSpec fromLegacySpecies(ExSpec legacy)
    {
        // Null stays null.
        if (legacy == null)
            return null;

        eltabex.domain.ExSpec newSpec = null;

        Map<String, String> customFDSProps = new HashMap<String, String>();

        // Start with the base species
        if (eltabex.legacy_2012_1.domain.ExSpecList.isPredefinedSpecies(legacy
                .getName()))
        {
            // Predefined names get a copy of the new predefined species. Others become primitive
            // species with molecular weight and, by DNS type, sigma and epsilon values (1) or
            // diffusivity and viscosity (2); other DNS types set neither.
            newSpec = new eltabex.domain.ExSpec(ExSpecList
                    .getPredefinedSpecies(legacy.getName()));
            newSpec.setType(eltabex.domain.ExSpec.TYPE_PREDEFINED);
        } else
        {
            newSpec = new eltabex.domain.ExSpec(legacy.getName(), eltabex.domain.ExSpec.TYPE_PRIMITIVE);
            newSpec.setMolecularWeight(ConvertUtil.c(legacy.getMolWt()));
            if (legacy.getDNSType() == 1) // sigma & epsilon
            {
                newSpec.getPrimParams().setSigmaLJ(
                        legacy.getSigma().getValueNoUnit(), true);
                newSpec.getPrimParams().setEpsilonKLJ(
                        legacy.getEpsilonK().getValueNoUnit(), true);
            } else if (legacy.getDNSType() == 2) // diffusivity+viscosity
            {
                newSpec.getPrimParams()
                        .setDiffusivity(
                                Variant.constant(ConvertUtil.c(legacy
                                        .getDiffusivity())));
                newSpec.getPrimParams().setViscosity(
                        Variant.constant(ConvertUtil.c(legacy.getViscosity())));
                // Add a warning
                d_warnings
                        .addWarning(new Warning(
                                Intl.intl("Meaning of FDS5 parameter CONDUCTIVITY has changed."),
                                String.format(
                                        Intl.intl("Conductivity dropped from species %s"),
                                        newSpec.getName())));
            }
        }
        newSpec.setFYI(legacy.getFYI());
        newSpec.setMassFrac0(legacy.getMassFrac0());

        // Absorbing non-predefined species get a default RADCAL surrogate
        if (legacy.getAbsorb() && !ExSpecList.isPredefinedSpecies(legacy.getName()))
        {
            // Non-predefined absorbing species get METHANE as radiation surrogate, with a warning.
            d_warnings.addWarning(new Warning(Intl.intl("FDS5 parameter ABSORBING removed."),String.format(Intl.intl("Default RADCAL_ID, METHANE, added to species %s"),newSpec.getName())));
            newSpec.getPrimParams().setRadCalSurrogate("METHANE");
        }

        // Handle any custom FDS properties
        FDSRecordSpec specSpec = FDS6Const.getRecordSpecs().get("SPEC");
        // A set, non-default mass extinction coefficient moves into custom properties as a bare
        // number, with a warning.
        if (legacy.getMassExtinctionCoeff() != null && !specSpec.isDefault("MASS_EXTINCTION_COEFFICIENT", legacy.getMassExtinctionCoeff()))
        {
            customFDSProps.put("MASS_EXTINCTION_COEFFICIENT", Double.toString(legacy.getMassExtinctionCoeff().getValueNoUnit()));
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Mass Extinction Coefficient."), String.format(Intl.intl("%s moved to %s Advanced Parameters."), "MASS_EXTINCTION_COEFFICIENT", newSpec.getName())));
        }
        
        newSpec.setCustomFDSProps(CustomFDSProps.get(customFDSProps));

        // Put in deferred loader
        makeAvailableForDelayLoad(newSpec, legacy);

        return newSpec;
    }

    /**
     * Handles a legacy HVAC list; its contents are not converted.
     * 
     * @param legacy
     *            The HVAC list to convert
     * 
     * @param newList
     *            The new HVAC list
     * 
     * @return the new list, unchanged.
     */
    private HvacList fromLegacyHvacList(eltabex.legacy_2012_1.domain.hvac.HvacList legacy,
            HvacList newList)
    {
        // HVAC is ignored, with a warning if there was any
        if (!legacy.flatten().isEmpty())
        {
            // Nothing is converted; the warning is added only when the legacy HVAC tree has at
            // least one object.
            String warning = Intl.intl("HVAC objects from EltaBex 2012 are not supported.");
            String action = Intl.intl("Skipping all EltaBex 2012 HVAC objects.");
            this.d_warnings.addWarning(new Warning(warning, action));
        }

        return newList;
    }

    /**
     * Converts a legacy pers list into a v6 pers list.
     * 
     * @param legacy
     *            The pers list to convert
     * 
     * @param newList
     *            The new pers list to which we should give new pers
     * 
     * @return the new version completely populated.
     */
    private PersList fromLegacy(eltabex.legacy_2012_1.domain.evac.PersList legacy,
            PersList newList)
    {
        // Add each pers instance or pers list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Only names are carried over here; setEvacProps copies properties later, looking each
        // legacy object up in d_evacMap.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.PersList oldSubComp = (eltabex.legacy_2012_1.domain.evac.PersList) legObj;
                PersList newSubComp = new PersList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new pers
                Pers legPers = (Pers) legObj;
                eltabex.domain.evac.Pers newPers = new eltabex.domain.evac.Pers(legPers
                        .getName());
                assert newPers != null;

                // Put it in the list
                newList.add(newPers);
                
                // Keep track of old
                d_evacMap.put(legPers, newPers);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy exit list into a v6 exit list.
     * 
     * @param legacy
     *            The exit list to convert
     * 
     * @param newList
     *            The new exit list to which we should give new exits
     * 
     * @return the new version completely populated.
     */
    private ExitList fromLegacy(eltabex.legacy_2012_1.domain.evac.ExitList legacy,
            ExitList newList)
    {
        // Add each Exit instance or exit list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Same pattern as the person list: sub-lists recurse, and each leaf exit gets a named new
        // exit recorded in d_evacMap.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.ExitList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.ExitList) legObj;
                ExitList newSubComp = new ExitList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new exit
                Exit legExit = (Exit) legObj;
                eltabex.domain.evac.Exit newExit = new eltabex.domain.evac.Exit(
                        legExit.getName());
                assert newExit != null;

                // Put it in the list
                newList.add(newExit);
                
                // Keep track of old
                d_evacMap.put(legExit, newExit);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy evac list into a v6 evac list.
     * 
     * @param legacy
     *            The evac list to convert
     * 
     * @param newList
     *            The new evac list to which we should give new evacs
     * 
     * @return the new version completely populated.
     */
    private EvacList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvacList legacy,
            EvacList newList)
    {
        // Add each Evac instance or evac list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Same pattern; the new evac is created with a null second argument.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EvacList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EvacList) legObj;
                EvacList newSubComp = new EvacList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new evac
                Evac legEvac = (Evac) legObj;
                eltabex.domain.evac.Evac newEvac = new eltabex.domain.evac.Evac(
                        legEvac.getName(), null);
                assert newEvac != null;

                // Put it in the list
                newList.add(newEvac);
                
                // Keep track of old
                d_evacMap.put(legEvac, newEvac);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy entr list into a v6 entr list.
     * 
     * @param legacy
     *            The entr list to convert
     * 
     * @param newList
     *            The new entr list to which we should give new entrs
     * 
     * @return the new version completely populated.
     */
    private EntrList fromLegacy(eltabex.legacy_2012_1.domain.evac.EntrList legacy,
            EntrList newList)
    {
        // Add each Entr instance or entr list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Same pattern for entries: each new object carries only the legacy name until
        // setEvacProps runs.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EntrList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EntrList) legObj;
                EntrList newSubComp = new EntrList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new entr
                Entr legEntr = (Entr) legObj;
                eltabex.domain.evac.Entr newEntr = new eltabex.domain.evac.Entr(
                        legEntr.getName());
                assert newEntr != null;

                // Put it in the list
                newList.add(newEntr);
                
                // Keep track of old
                d_evacMap.put(legEntr, newEntr);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy evho list into a v6 evho list.
     * 
     * @param legacy
     *            The evho list to convert
     * 
     * @param newList
     *            The new evho list to which we should give new evhos
     * 
     * @return the new version completely populated.
     */
    private EvhoList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvhoList legacy,
            EvhoList newList)
    {
        // Add each Evho instance or evho list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Same pattern for evho objects.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EvhoList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EvhoList) legObj;
                EvhoList newSubComp = new EvhoList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new evho
                Evho legEvho = (Evho) legObj;
                eltabex.domain.evac.Evho newEvho = new eltabex.domain.evac.Evho(
                        legEvho.getName());
                assert newEvho != null;

                // Put it in the list
                newList.add(newEvho);
                
                // Keep track of old
                d_evacMap.put(legEvho, newEvho);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy corr list into a v6 corr list.
     * 
     * @param legacy
     *            The corr list to convert
     * 
     * @param newList
     *            The new corr list to which we should give new corrs
     * 
     * @return the new version completely populated.
     */
    private CorrList fromLegacy(eltabex.legacy_2012_1.domain.evac.CorrList legacy,
            CorrList newList)
    {
        // Add each Corr instance or corr list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Same pattern for corridors, each recorded in d_evacMap.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.CorrList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.CorrList) legObj;
                CorrList newSubComp = new CorrList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new corr
                Corr legCorr = (Corr) legObj;
                eltabex.domain.evac.Corr newCorr = new eltabex.domain.evac.Corr(
                        legCorr.getName());
                assert newCorr != null;

                // Put it in the list
                newList.add(newCorr);
                
                // Keep track of old
                d_evacMap.put(legCorr, newCorr);
            }
        }

        return newList;
    }

    /**
     * Converts a legacy evss list into a v6 evss list.
     * 
     * @param legacy
     *            The evss list to convert
     * 
     * @param newList
     *            The new evss list to which we should give new evss
     * 
     * @return the new version completely populated.
     */
    private EvssList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvssList legacy,
            EvssList newList)
    {
        // Add each Evss instance or evss list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Same pattern for evss objects.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.EvssList oldSubComp 
                    = (eltabex.legacy_2012_1.domain.evac.EvssList) legObj;
                EvssList newSubComp = new EvssList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new evss
                Evss legEvss = (Evss) legObj;
                eltabex.domain.evac.Evss newEvss = new eltabex.domain.evac.Evss(
                        legEvss.getName());
                assert newEvss != null;

                // Put it in the list
                newList.add(newEvss);
                
                // Keep track of old
                d_evacMap.put(legEvss, newEvss);
            }
        }

        return newList;
    }


    /**
     * Converts a legacy door list into a v6 door list.
     * 
     * @param legacy
     *            The door list to convert
     * 
     * @param newList
     *            The new door list to which we should give new doors
     * 
     * @return the new version completely populated.
     */
    private DoorList fromLegacy(eltabex.legacy_2012_1.domain.evac.DoorList legacy,
            DoorList newList)
    {
        // Add each Door instance or door list
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Same pattern for doors.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.evac.DoorList oldSubComp 
                            = (eltabex.legacy_2012_1.domain.evac.DoorList) legObj;
                
                DoorList newSubComp = new DoorList(oldSubComp.getName());

                // Populate it
                newList.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new door
                Door legDoor = (Door) legObj;
                eltabex.domain.evac.Door newDoor = new eltabex.domain.evac.Door(
                        legDoor.getName());
                assert newDoor != null;

                // Put it in the list
                newList.add(newDoor);
                
                // Keep track of old
                d_evacMap.put(legDoor, newDoor);
            }
        }

        return newList;
    }


    /**
     * Converts a legacy control mgr into a v6 control mgr.
     * 
     * @param legacy
     *            The control mgr to convert
     * 
     * @param newMgr
     *            The new control mgr to which we should give new controls
     * 
     * @return the new version completely populated.
     */
    private ControlMgr fromLegacy(eltabex.legacy_2012_1.domain.controls.ControlMgr legacy,                                                  
            ControlMgr newMgr)
    {
        // Add each control instance or control mgr
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Each leaf is taken as a control bridge. Other controls reach the new model through
        // addToConnectionsMap when a sink depends on them.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.controls.ControlMgr oldSubComp = (eltabex.legacy_2012_1.domain.controls.ControlMgr) legObj;
                ControlMgr newSubComp = new ControlMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacy(oldSubComp, newSubComp));
            } else
            {
                // Create new control
                ControlBridge legCtrl = (ControlBridge) legObj;
                eltabex.domain.controls.ControlBridge convertedControl = this.fromLegacyControl(legCtrl); 
                assert convertedControl != null;
                if (convertedControl != null)
                    newMgr.add( convertedControl );
                else
                    this.addUnableToLoadWarn(legCtrl.getName(), Intl.intl("control"));
            }
        }

        return newMgr;
    }

    /**
     * Converts a ControlBridge
     * @return the new object
     */
    private eltabex.domain.controls.ControlBridge fromLegacyControl(ControlBridge legacy)
    {
        // Only the name is carried over. The bridge's inputs are recorded for connectPins, and the
        // controls feeding it are converted there.
        eltabex.domain.controls.ControlBridge bridge = new eltabex.domain.controls.ControlBridge(legacy.getName());
        
        // Keep track of the connections
        this.addToConnectionsMap(bridge, legacy );
        
        return bridge;
    }

    
    

    /**
     * Converts a legacy Heat Link Model Mgr to the current version.
     * 
     * @param legacy
     * @param newMgr
     * @return The new mgr with all the old Heat Link Model Mgr contents
     *         converted and added.
     */
    private HeatLinkModelMgr fromLegacyHeatLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr legacy,
            HeatLinkModelMgr newMgr)
    {
        // Add each HeatLinkModel instance or HeatLinkModelMgr
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Each heat link model keeps RTI, initial and activation temperatures and is published for
        // the heat detectors' loaders.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr oldSubComp 
                    = (eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr) legObj;
                HeatLinkModelMgr newSubComp = new HeatLinkModelMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacyHeatLinkMgr(oldSubComp, newSubComp));
            } else
            {
                // OK, create it
                HeatLinkModel model = (HeatLinkModel) legObj;
                eltabex.domain.devices.detectors.HeatLinkModel newModel = new eltabex.domain.devices.detectors.HeatLinkModel(model
                        .getName(), ConvertUtil.c(model.getRti()), ConvertUtil.c(model.getInitialTemp()), ConvertUtil.c(model.getActivationTemp()));

                assert newModel != null;

                // Make it available to the deferred loader
                this.makeAvailableForDelayLoad(newModel, model);

                // Add to the appropriate map
                newMgr.add(newModel);
            }
        }
        return newMgr;
    }

    /**
     * Converts a Smoke Link Mgr
     * 
     * @param legacy
     * @param newMgr
     * @return the new mgr with the converted smoke link models added
     */
    private SmokeLinkModelMgr fromLegacySmokeLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr legacy,                                                                  
            SmokeLinkModelMgr newMgr)
    {
        // Add each SmokeLinkModel instance or SmokeLinkModelMgr
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Each smoke link model is converted and published; a null result is reported.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr oldSubComp 
                    = (eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr) legObj;
                SmokeLinkModelMgr newSubComp = new SmokeLinkModelMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacySmokeLinkMgr(oldSubComp, newSubComp));
            } else
            {
                // OK, create it
                SmokeLinkModel legModel = (SmokeLinkModel) legObj;
                eltabex.domain.devices.detectors.SmokeLinkModel convertedModel = this
                        .fromLegacySmokeLink(legModel);
                assert convertedModel != null;
                if (convertedModel != null)
                    newMgr.add(convertedModel);
                else
                    this.addUnableToLoadWarn(legModel.getName(), Intl.intl("smoke link model"));
            }
        }
        return newMgr;
    }

    /**
     * Converts a SmokeLink
     * 
     * @param legacy The legacy link model to convert
     * @return the new version with everything loaded
     */
    private eltabex.domain.devices.detectors.SmokeLinkModel fromLegacySmokeLink(SmokeLinkModel legacy)
    {
        // Create it
        eltabex.domain.devices.detectors.SmokeLinkModel model = new eltabex.domain.devices.detectors.SmokeLinkModel(legacy.getName(), 
                ConvertUtil.c(legacy.getActivationObscuration()),
                null, // Smoke species- this is set by the loader
                this.fromLegacySmokeLinkSpec( legacy.getSpec() ));
        
        // Set this value to be fixed up by loader
        try
        {
            // The smoke species is assigned later by a loader.
            this.registerForDelayLoad(model, 
                    eltabex.domain.devices.detectors.SmokeLinkModel.class.getDeclaredField("d_smokeSpecies"), 
                    legacy.getSmokeSpecies() );
        }
        catch( Throwable t )
        {
            throw(new RuntimeException(t));
        }
        
        // Set FYI
        model.setFYI( legacy.getFYI() );
        
        // Make it available to the deferred loader
        this.makeAvailableForDelayLoad(model, legacy);
        
        return model;
    }
    
    /**
     * Converts a Smoke Link Spec
     */
    private eltabex.domain.devices.detectors.SmokeLinkModel.ISpec fromLegacySmokeLinkSpec(SmokeLinkModel.ISpec legacy)
    {
        // Cleary models keep their four coefficients and Heskestad models their length; others
        // give null.
        eltabex.domain.devices.detectors.SmokeLinkModel.ISpec spec = null;
        
        // Find out what it is
        if ( legacy instanceof SmokeLinkModel.Cleary )
        {
            // Duplicate the cleary
            SmokeLinkModel.Cleary cleary = (SmokeLinkModel.Cleary)legacy;
            spec = new eltabex.domain.devices.detectors.SmokeLinkModel.Cleary(
                    cleary.d_cAlpha,
                    cleary.d_cBeta,
                    cleary.d_eAlpha,
                    cleary.d_eBeta );
        }
        else if ( legacy instanceof SmokeLinkModel.Heskestad )
        {
            spec = new eltabex.domain.devices.detectors.SmokeLinkModel.Heskestad(
                    ConvertUtil.c(((SmokeLinkModel.Heskestad)legacy).d_length));
        }
        else
            // Couldn't find a match...
            spec = null;
        
        // Return it
        return spec;
    }
    
    
    /**
     * Converts a Sprinkler Link Model Mgr
     * 
     * @param legacy
     * @param newMgr
     * @return the new mgr with the converted sprinkler link models added
     */
    private SprinklerLinkModelMgr fromLegacySprinklerLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr legacy,                                                                           
            SprinklerLinkModelMgr newMgr)
    {
        // Add each SprinklerLinkModel instance or SprinklerLinkModelMgr
        Iterator<eltabex.legacy_2012_1.domain.IPyroObject> it = legacy.getMembers().iterator();
        // Sprinkler link models keep RTI, temperatures and C-factor and are published for the
        // sprinklers' loaders.
        while (it.hasNext())
        {
            eltabex.legacy_2012_1.domain.IPyroObject legObj = it.next();
            if (legObj instanceof Composite)
            {
                // Gotta recurse
                eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr oldSubComp 
                    = (eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr) legObj;
                SprinklerLinkModelMgr newSubComp = new SprinklerLinkModelMgr(oldSubComp.getName());

                // Populate it
                newMgr.add(this.fromLegacySprinklerLinkMgr(oldSubComp, newSubComp));
            } else
            {
                // OK, create it
                SprinklerLinkModel model = (SprinklerLinkModel) legObj;
                
                // A legacy "Water Spray" model replaces the default one
                // already in the new mgr
                if ("Water Spray".equals(model.getName()))
                {
                    // Be sure we're overwriting
                    Iterator<?> defaults = newMgr.flatten().iterator();
                    // A legacy Water Spray model replaces the new manager's model of that name;
                    // the first match found in the flattened tree is removed before the legacy one
                    // is added.
                    while (defaults.hasNext())
                    {
                        eltabex.domain.devices.detectors.SprinklerLinkModel defModel = (eltabex.domain.devices.detectors.SprinklerLinkModel) defaults.next();
                        if (defModel.getName().equals("Water Spray"))
                        {
                            newMgr.remove(defModel);
                            break;
                        }
                    }
                }
                
                eltabex.domain.devices.detectors.SprinklerLinkModel newModel = new eltabex.domain.devices.detectors.SprinklerLinkModel(model
                        .getName(), ConvertUtil.c(model.getRti()), ConvertUtil
                        .c(model.getInitialTemp()), ConvertUtil
                        .c(model.getActivationTemp()), ConvertUtil
                        .c(model.getCFactor()));
                newModel.setFYI( model.getFYI() );
                assert newModel != null;
                this.makeAvailableForDelayLoad(newModel, model );
                newMgr.add(newModel);
            }
        }
        return newMgr;
    }


    
    
    
    
    
    /**
     * Converts a Spray Model Mgr
     * 
     * @param legacy
     * @param newMgr
     * @return the new mgr with the converted spray models added
     */
    private SprayModelMgr fromLegacySprayMgr(eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr legacy,
            SprayModelMgr newMgr)
    {
        // Add each SprayModel instance 
        Iterator<SprayModel> it = legacy.flatten().iterator();
        // The tree is flattened, so every spray model is added directly to the target manager,
        // whatever group it was in.
        while (it.hasNext() )
        {
            SprayModel model = it.next();
            List<eltabex.domain.devices.sprayers.SprayModel.Jet> newJets = new ArrayList<eltabex.domain.devices.sprayers.SprayModel.Jet>();
            Iterator<SprayModel.Jet> jet = model.getJets().iterator();
            
            // Copy the old jet to the new list
            while (jet.hasNext() )
            {
                SprayModel.Jet oldJet = jet.next();
                // Each jet keeps velocity, orifice diameter, flow fraction and its two longitude
                // and two latitude angles.
                eltabex.domain.devices.sprayers.SprayModel.Jet newJet = new eltabex.domain.devices.sprayers.SprayModel.Jet(
                        ConvertUtil.c(oldJet.d_velocity),
                        ConvertUtil.c(oldJet.d_orificeDiam),
                        oldJet.d_flowFrac,
                        ConvertUtil.c(oldJet.d_long1),
                        ConvertUtil.c(oldJet.d_long2),
                        ConvertUtil.c(oldJet.d_lat1),
                        ConvertUtil.c(oldJet.d_lat2));
                newJets.add(newJet);
            }

            // Note insert interval
            SprayModel defModel = new SprayModel(null, null);
            if (defModel.getDtInsert() == model.getDtInsert() )
                d_warnings.addWarning(new Warning(
                        Intl.intl("EltaBex no longer supports Insertion Interval for Spray Models."),
                        String.format(Intl.intl("Insertion Interval removed from Spray Model, %s."), model.getName())));

            // Create new model
            eltabex.domain.devices.sprayers.SprayModel newModel = new eltabex.domain.devices.sprayers.SprayModel(model.getName(),
                    null, // particle to be handled by loader
                    ConvertUtil.c(model.getSprayOffset()), 
                    this.fromLegacySprayFlow( model, model.getFlowRate()),
                    model.getDropsPerSecond(),
                    newJets );
            
            // Set this value to be fixed up by loader
            try
            {
                // The particle is assigned later by a loader.
                this.registerForDelayLoad(newModel, 
                        eltabex.domain.devices.sprayers.SprayModel.class.getDeclaredField("d_particle"), 
                        model.getParticle() );
            }
            catch( Throwable t )
            {
                throw(new RuntimeException(t));
            }

            // Set fyi
            newModel.setFYI( model.getFYI() );
            
            // Make it available to the deferred loader
            this.makeAvailableForDelayLoad(newModel, model );
            
            // To the mgr
            newMgr.add(newModel);
        }
        return newMgr;
    }


    /**
     * Explicit rates keep rate and ramp, and pressurized ones keep operating pressure and
     * K-factor. Varying ones also rebuild the pipe pressure ramp; unknown kinds return null.
     */
    private eltabex.domain.devices.sprayers.SprayModel.FlowRate fromLegacySprayFlow(SprayModel legSprayModel, SprayModel.FlowRate legacy) {
        if (legacy instanceof SprayModel.ExplicitFlowRate) {
            SprayModel.ExplicitFlowRate explicitRate = (SprayModel.ExplicitFlowRate) legacy;
            return new eltabex.domain.devices.sprayers.SprayModel.ExplicitFlowRate(
                    ConvertUtil.c(explicitRate.d_rate),
                    this.fromLegacyTimeFunc(explicitRate.d_ramp));

        } else if (legacy instanceof SprayModel.PressurizedFlowRate) {
            SprayModel.PressurizedFlowRate pressurizedRate = (SprayModel.PressurizedFlowRate) legacy;
            return new eltabex.domain.devices.sprayers.SprayModel.PressurizedFlowRate(
                    ConvertUtil.c(pressurizedRate.d_opPressure),
                    ConvertUtil.c(pressurizedRate.d_kFactor),
                    this.fromLegacyTimeFunc(pressurizedRate.d_ramp));

        } else if (legacy instanceof SprayModel.VaryingFlowRate) {
            SprayModel.VaryingFlowRate varyingRate = (SprayModel.VaryingFlowRate) legacy;

            IRampInput defInput;
            // Inputs equal to the legacy default map to the new default constant instead of being
            // converted.
            if (varyingRate.d_pressureRamp.getDefaultInput().equals(SprayModel.VaryingFlowRate.DEF_RAMP_INPUT)) {
                defInput = eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
            } else {
                defInput = fromLegacyRampInput(varyingRate.d_pressureRamp.getDefaultInput());
            }

            IRampInput input;
            if (varyingRate.d_pressureRamp.getInput().equals(SprayModel.VaryingFlowRate.DEF_RAMP_INPUT)) {
                input = eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
            } else {
                input = fromLegacyRampInput(varyingRate.d_pressureRamp.getInput());
            }

            boolean convertedUnit = false;
            List<Ramp.Entry> newEntries = new ArrayList<>();
            for(eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry : varyingRate.d_pressureRamp.getRecords()) {
                UnitDouble unitValue;

                // Values labeled in pascals are relabeled as atmospheres with the same number, so
                // 2.0 stays 2.0; no scaling is applied.
                if (entry.f.getUnit().equals(SI.PASCAL)) {
                    unitValue = new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else if (entry.f.getUnit().equals(NonSI.BAR)) {
                    // A bar entry is converted to atmospheres. For example, 2 bar is stored as
                    // about 1.974 atm.
                    double fval = entry.f.getValue(NonSI.ATMOSPHERE);
                    unitValue = new UnitDouble(fval, NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else {
                    // Other units are converted normally.
                    unitValue = ConvertUtil.c(entry.f);
                }

                newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), unitValue));
            }

            // One warning per spray model, however many points were changed.
            if (convertedUnit) {
                d_warnings.addWarning(new Warning(
                        String.format(Intl.intl("Spray Model, %s, contained incorrectly stored Pipe Pressure Ramp units."), legSprayModel.getName()),
                        String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), legSprayModel.getName())
                ));
            }

            // The rebuilt ramp uses the pipe pressure unit type.
            return new eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate(
                    new Ramp(newEntries, defInput, input, UnitSystem.PIPE_PRESSURE),
                    ConvertUtil.c(varyingRate.d_opPressure),
                    ConvertUtil.c(varyingRate.d_kFactor),
                    ConvertUtil.c(varyingRate.d_rate),
                    this.fromLegacyTimeFunc(varyingRate.d_ramp)
            );
        }

        return null;
    }

    /**
     * Rebuilds the device tree. A device that converts to null is reported with the unable-to-load
     * warning, in addition to any warning its converter added.
     */
    private DeviceManager fromLegacyDevcMgr(eltabex.legacy_2012_1.domain.devices.DeviceManager legacy,
                                            DeviceManager newMgr,
                                            Serialized ser) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.DeviceManager oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.DeviceManager) legObj;

                DeviceManager newSubComp = new DeviceManager(oldSubComp.getName());
                newMgr.add(fromLegacyDevcMgr(oldSubComp, newSubComp, ser));
            } else {
                eltabex.legacy_2012_1.domain.devices.IDevice legDevc =
                        (eltabex.legacy_2012_1.domain.devices.IDevice) legObj;

                IDevice newDev = fromLegacyDevc(legDevc, ser);
                if (newDev != null) {
                    newMgr.add(newDev);
                } else {
                    addUnableToLoadWarn(legDevc.getName(), Intl.intl("device"));
                }
            }
        }

        return newMgr;
    }

    /**
     * Builds the new device according to its legacy type, then copies alarm and trip settings,
     * records signal connections and publishes the result. A device with no matching branch, or
     * one whose quantity does not convert, gives null, which is still published.
     */
    private IDevice fromLegacyDevc(eltabex.legacy_2012_1.domain.devices.IDevice legacy, Serialized ser) {
        IDevice newDevice = null;

        if (legacy instanceof eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) {
            eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator aspirator =
                    (eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) legacy;
            newDevice = new Aspirator(aspirator.getName(), ConvertUtil.c(aspirator.getBypassFlowrate()),
                    fromLegacyFreePoint(aspirator.getLocation()));
            // Each sampler line's sampler is filled by a loader.
            for (eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator.SamplerLine legLine : aspirator.getSamplerLines()) {
                ((Aspirator) newDevice).setSamplerLine(fromLegacySampler(legLine));
            }
        } else if (legacy instanceof AspiratorSampler) {
            newDevice = new eltabex.domain.devices.aspiration.AspiratorSampler(legacy.getName(),
                    fromLegacyFreePoint(((AspiratorSampler) legacy).getLocation()));
        } else if (legacy instanceof CableFailDetector) {
            d_warnings.addWarning(new Warning(
                    Intl.intl("EltaBex no longer supports Cable Failure Detectors."),
                    String.format(Intl.intl("Device %s removed. See FDS6 User's Guide section 15.3.8."), legacy.getName())
            ));
            // Returns before the shared steps below, so the detector is neither recorded nor
            // published.
            return null;
        } else if (legacy instanceof HeatDetector) {
            HeatDetector heatDetector = (HeatDetector) legacy;
            // The link model is assigned later by a loader.
            newDevice = new eltabex.domain.devices.detectors.HeatDetector(heatDetector.getName(), null,
                    fromLegacyFreePoint(heatDetector.getLocation()));

            try {
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.detectors.HeatDetector.class.getDeclaredField("d_link"),
                        heatDetector.getModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        } else if (legacy instanceof SmokeDetector) {
            SmokeDetector smokeDetector = (SmokeDetector) legacy;
            // The smoke model is assigned later by a loader.
            newDevice = new eltabex.domain.devices.detectors.SmokeDetector(
                    smokeDetector.getName(), null, fromLegacyFreePoint(smokeDetector.getLocation()));

            try {
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.detectors.SmokeDetector.class.getDeclaredField("d_model"),
                        smokeDetector.getModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        } else if (legacy instanceof SprinklerLink) {
            SprinklerLink sprinklerLink = (SprinklerLink) legacy;
            // The link description is assigned later by a loader.
            newDevice = new eltabex.domain.devices.detectors.SprinklerLink(
                    sprinklerLink.getName(), null, fromLegacyFreePoint(sprinklerLink.getLocation()));

            try {
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.detectors.SprinklerLink.class.getDeclaredField("d_linkDesc"),
                        sprinklerLink.getModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        } else if (legacy instanceof Timer) {
            // A timer already built while linking controls is reused, so connections and the
            // device list share one instance.
            if (d_delayLoadMap.containsKey(legacy) && d_delayLoadMap.get(legacy).get() != null)
                return (IDevice) d_delayLoadMap.get(legacy).get();
            Timer timer = (Timer) legacy;
            // The alarm setpoint and the initial trip state are carried over.
            newDevice = new eltabex.domain.devices.detectors.Timer(
                    timer.getName(),
                    ConvertUtil.c(timer.getAlarmInfo().setpoint),
                    TripFlags.initiallyOn(timer.getAlarmInfo().tripFlags));
        } else if (legacy instanceof HvacDevice) {
            HvacDevice dev = (HvacDevice) legacy;

            // Duct and node devices need a convertible quantity; other HVAC device kinds give
            // null.
            if (legacy instanceof HvacDevice.DuctDevice) {
                IQuantity q = fromLegacyIQuant(dev.getQuantity());
                if (q != null) {
                    newDevice = new DuctDevice(dev.getName(), q);
                }

            } else if (legacy instanceof HvacDevice.NodeDevice) {
                IQuantity q = fromLegacyIQuant(dev.getQuantity());
                if (q != null) {
                    newDevice = new NodeDevice(dev.getName(), q);
                }

            }
        } else if (legacy instanceof AABoxMeasurer) {
            AABoxMeasurer aaBox = (AABoxMeasurer) legacy;
            IQuantity q = fromLegacyIQuant(aaBox.getQuantity());

            if (q != null) {
                newDevice = new eltabex.domain.devices.measurers.AABoxMeasurer(aaBox.getName(), q, ConvertUtil.c(aaBox.getBox()));
            }
        } else if (legacy instanceof FlowMeasurer) {
            FlowMeasurer flowMeas = (FlowMeasurer) legacy;
            IQuantity q = fromLegacyIQuant(flowMeas.getQuantity());

            if (q != null) {
                // The measured rectangle comes from flattening the converted geometry node.
                newDevice = new eltabex.domain.devices.measurers.FlowMeasurer(
                        flowMeas.getName(), q,
                        (AARectangle) fromLegacyNode(flowMeas.getRect()).flatten().getLocalGeom(),
                        flowMeas.getFlowDir());
            }
        } else if (legacy instanceof GaugeHeatFluxMeasurer) {
            GaugeHeatFluxMeasurer gaugeFlux = (GaugeHeatFluxMeasurer) legacy;
            newDevice = new eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer(gaugeFlux.getName(),
                    ConvertUtil.c(gaugeFlux.getGaugeTemperature()),
                    fromLegacyAttachPoint(gaugeFlux.getAttachedLocation()));
        } else if (legacy instanceof InnerTempMeasurer) {
            InnerTempMeasurer innerTemp = (InnerTempMeasurer) legacy;
            newDevice = new eltabex.domain.devices.measurers.InnerTempMeasurer(innerTemp.getName(),
                    ConvertUtil.c(innerTemp.getDepth()), fromLegacyAttachPoint(innerTemp.getAttachedLocation()));
        } else if (legacy instanceof LayerMeasurer) {
            LayerMeasurer measurer = (LayerMeasurer) legacy;
            newDevice = new eltabex.domain.devices.measurers.LayerMeasurer(measurer.getName(),
                    measurer.getHeightInfo().isEnabled(),
                    measurer.getUpperTempInfo().isEnabled(),
                    measurer.getLowerTempInfo().isEnabled(),
                    ConvertUtil.c(measurer.getBeam()));

            // Alarm settings are copied per measurement index, so the new measurer is expected to
            // list measurements in the same order.
            for (int i = 0; i < measurer.getNumMeasurements(); ++i) {
                AlarmInfo legInfo = measurer.getMsrInfo(i).getAlarmInfo();
                if (legInfo != null) {
                    ((eltabex.domain.devices.measurers.LayerMeasurer) newDevice)
                            .getMsrInfo(i)
                            .setAlarmInfo(fromLegacyAlarm(legInfo));
                }
            }
        } else if (legacy instanceof PathObscurationMeasurer) {
            PathObscurationMeasurer pathObsc = (PathObscurationMeasurer) legacy;
            newDevice = new eltabex.domain.devices.measurers.PathObscurationMeasurer(pathObsc.getName(),
                    ConvertUtil.c(pathObsc.getBeam()));
        } else if (legacy instanceof PressureCoeffMeasurer) {
            PressureCoeffMeasurer pressureCoeff = (PressureCoeffMeasurer) legacy;
            newDevice = new eltabex.domain.devices.measurers.PressureCoeffMeasurer(pressureCoeff.getName(),
                    ConvertUtil.c(pressureCoeff.getCharacteristicVel()),
                    fromLegacyAttachPoint(pressureCoeff.getAttachedLocation()));
        } else if (legacy instanceof SolidDensityMeasurer) {
            SolidDensityMeasurer solidDensity = (SolidDensityMeasurer) legacy;
            IQuantity q = fromLegacyIQuant(solidDensity.getQuantity());
            if (q != null) {
                // The converted quantity is cast to an object quantity for the solid density
                // measurer.
                newDevice = new eltabex.domain.devices.measurers.SolidDensityMeasurer(solidDensity.getName(),
                        (ObjectQuantity) q, fromLegacyAttachPoint(solidDensity.getAttachedLocation()));
            }
        } else if (legacy instanceof SolidPointMeasurer) {
            SolidPointMeasurer solidPoint = (SolidPointMeasurer) legacy;
            IQuantity q = fromLegacyIQuant(solidPoint.getQuantity());
            if (q != null) {
                newDevice = new eltabex.domain.devices.measurers.SolidPointMeasurer(solidPoint.getName(),
                        q, fromLegacyAttachPoint(solidPoint.getAttachedLocation()));
            }
        } else if (legacy instanceof Thermocouple) {
            Thermocouple thermocouple = (Thermocouple) legacy;
            newDevice = new eltabex.domain.devices.measurers.Thermocouple(thermocouple.getName(),
                    ConvertUtil.c(thermocouple.getBeadDiameter()),
                    thermocouple.getEmissivity(),
                    ConvertUtil.c(thermocouple.getBeadDensity()),
                    ConvertUtil.c(thermocouple.getBeadSpecHeat()),
                    fromLegacyFreePoint(thermocouple.getLocation()));
        } else if (legacy instanceof Clock) {
            // The clock maps to the single shared instance.
            newDevice = eltabex.domain.devices.measurers.Clock.INSTANCE;
        } else if (legacy instanceof GasPointMeasurer) {
            GasPointMeasurer gasPoint = (GasPointMeasurer) legacy;
            IQuantity q = fromLegacyIQuant(gasPoint.getQuantity());

            if (q != null) {
                newDevice = new eltabex.domain.devices.measurers.GasPointMeasurer(gasPoint.getName(), q,
                        fromLegacyFreePoint(gasPoint.getLocation()));
            } else {
                // The device is dropped with a warning, and the device manager adds its own
                // unable-to-load warning.
                d_warnings.addWarning(new Warning(Intl.intl("FDS5 Extra Species, Other, cannot be converted."),
                        String.format(Intl.intl("Gas-phase Device %s removed from model."), gasPoint.getName())));
            }

        } else if (legacy instanceof KillDevice) {
            newDevice = new eltabex.domain.devices.simctrl.KillDevice(legacy.getName());
        } else if (legacy instanceof RestartFileDevc) {
            newDevice = new eltabex.domain.devices.simctrl.RestartFileDevc(legacy.getName());
        } else if (legacy instanceof DryPipe) {
            DryPipe pipe = (DryPipe) legacy;
            newDevice = new eltabex.domain.devices.sprayers.DryPipe(pipe.getName(), ConvertUtil.c(pipe.getDelay()));
        } else if (legacy instanceof Nozzle) {
            Nozzle nozzle = (Nozzle) legacy;
            newDevice = new eltabex.domain.devices.sprayers.Nozzle(nozzle.getName(), null, fromLegacyFreePoint(nozzle.getLocation()));

            try {
                // The spray description field is declared on Nozzle's superclass, so the lookup
                // goes one class up.
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.sprayers.Nozzle.class.getSuperclass().getDeclaredField("d_sprayDescription"),
                        nozzle.getSprayModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        } else if (legacy instanceof Sprinkler) {
            Sprinkler legSprinkler = (Sprinkler) legacy;

            eltabex.domain.devices.sprayers.Sprinkler.LinkModel newLinkModel = fromLegacySprinklerLink(legSprinkler.getLinkModel());
            // A link model that cannot be converted falls back to a traditional model on the link
            // model named Default, or on a new one named Legacy Default that is added to the
            // model.
            if (newLinkModel == null) {
                d_warnings.addWarning(new Warning(
                        Intl.intl("FDS5 Extra Species, Other, cannot be converted."),
                        String.format(Intl.intl("Sprinkler %s activation set to the default Sprinkler Link Model."), legSprinkler.getName())
                ));

                eltabex.domain.devices.detectors.SprinklerLinkModel defLink =
                        ser.sprkLinkModels.find("Default", eltabex.domain.devices.detectors.SprinklerLinkModel.class, true);

                if (defLink == null) {
                    defLink = new eltabex.domain.devices.detectors.SprinklerLinkModel(Intl.intl("Legacy Default"));
                    ser.sprkLinkModels.add(defLink);
                }

                newLinkModel = new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(defLink, false, true);
            }

            newDevice = new eltabex.domain.devices.sprayers.Sprinkler(legSprinkler.getName(), null,
                    newLinkModel, fromLegacyFreePoint(legSprinkler.getLocation()));

            try {
                // Dry pipe and spray description are both filled by loaders.
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.sprayers.Sprinkler.class.getDeclaredField("d_dryPipe"),
                        legSprinkler.getDryPipe());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }

            try {
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.sprayers.Sprinkler.class.getSuperclass().getDeclaredField("d_sprayDescription"),
                        legSprinkler.getSprayModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        // Handle the base-set properties.

        if (newDevice instanceof AMeasuringDevc) {
            // A new measuring device implies the legacy device is a measuring device too; its
            // alarm is copied when set.
            AlarmInfo oldAlarm = ((eltabex.legacy_2012_1.domain.devices.measurers.AMeasuringDevc) legacy).getMsrInfo().getAlarmInfo();

            if (oldAlarm != null) {
                ((AMeasuringDevc) newDevice).getMsrInfo().setAlarmInfo(fromLegacyAlarm(oldAlarm));
            }
        }

        // Trip flags are passed through unchanged.
        if (newDevice instanceof APointDetector) {
            ((APointDetector) newDevice).setTripFlags(
                    ((eltabex.legacy_2012_1.domain.devices.detectors.APointDetector) legacy).getTripFlags());
        }

        // housekeeping

        this.addToConnectionsMap(newDevice, legacy);
        // When newDevice is null, the legacy device is published as null, so references to it
        // resolve to null and updateEnabled treats it as not converted.
        this.makeAvailableForDelayLoad(newDevice, legacy);

        return newDevice;
    }

    private Aspirator.SamplerLine fromLegacySampler(eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator.SamplerLine legacy) {
        // The placeholder sampler is replaced by a loader with the converted sampler device.
        Aspirator.SamplerLine newLine = new Aspirator.SamplerLine(new eltabex.domain.devices.aspiration.AspiratorSampler(null, null),
                ConvertUtil.c(legacy.d_flowrate), ConvertUtil.c(legacy.d_delay));

        try {
            registerForDelayLoad(newLine,
                    Aspirator.SamplerLine.class.getDeclaredField("d_sampler"),
                    legacy.d_sampler);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        return newLine;
    }

    private eltabex.domain.devices.AlarmInfo fromLegacyAlarm(AlarmInfo legacy) {
        // Setpoint is converted; trip flags are passed through.
        return new eltabex.domain.devices.AlarmInfo(
                ConvertUtil.c(legacy.setpoint),
                legacy.tripFlags
        );
    }

    private eltabex.domain.devices.sprayers.Sprinkler.LinkModel fromLegacySprinklerLink(Sprinkler.LinkModel legacy) {
        // Traditional models get their link through a loader, and quantity models need a
        // convertible quantity. Other kinds, or a failed quantity, give null and trigger the
        // sprinkler fallback.
        if (legacy instanceof Sprinkler.TraditionalModel) {
            Sprinkler.TraditionalModel legacyModel = (Sprinkler.TraditionalModel) legacy;

            eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel newModel =
                    new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(null,
                            legacyModel.d_initState, legacyModel.d_latch);

            try {
                registerForDelayLoad(newModel,
                        eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel.class.getDeclaredField("d_link"),
                        legacyModel.d_link);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }

            return newModel;
        } else if (legacy instanceof Sprinkler.QuantityModel) {
            Sprinkler.QuantityModel legacyQuantity = (Sprinkler.QuantityModel) legacy;

            IQuantity q = fromLegacyIQuant(legacyQuantity.d_quantity);
            if (q != null) {
                return new eltabex.domain.devices.sprayers.Sprinkler.QuantityModel(
                                fromLegacyIQuant(legacyQuantity.d_quantity),
                                ConvertUtil.c(legacyQuantity.d_setPoint),
                                legacyQuantity.d_initState, legacyQuantity.d_latch);
            }

            return null;
        } else {
            return null;
        }
    }

    
    private AttachedPointLoc fromLegacyAttachPoint(eltabex.legacy_2012_1.domain.geom.AttachedPointLoc legacy) {
        // The legacy location converts itself using the shared dictionary.
        return legacy.fromLegacy( d_dictionary );
    }
    
    private FreePointLoc fromLegacyFreePoint(eltabex.legacy_2012_1.domain.geom.FreePointLoc legacy ) {
        // Same as the attached form, for a free point location.
        return legacy.fromLegacy( d_dictionary );
    }
    
    private Boundaries fromLegacyBound(eltabex.legacy_2012_1.domain.output.Boundaries legacy, 
            Boundaries newBounds) {
        // Builds a new Boundaries from the quantities that convert, ignoring the passed-in object;
        // the caller stores the result.
        List<IQuantity> newQuantities = new ArrayList<IQuantity>();
        
        for ( eltabex.legacy_2012_1.domain.quantity.IQuantity oldQuantity : legacy.getQuantities() )
        {
            IQuantity q = fromLegacyIQuant( oldQuantity );
            if( q != null )
                newQuantities.add( fromLegacyIQuant(oldQuantity) );
        }
       
         
        IQuantity[] newQuantArray = 
            newQuantities.toArray( new IQuantity[newQuantities.size()] );
        
        newBounds = new Boundaries( newQuantArray ); 
        
        newBounds.setGaugeTemperature( ConvertUtil.c(legacy.getGaugeTemperature()) );
        newBounds.setPressCoeffCharVel( ConvertUtil.c(legacy.getPressCoeffCharVel()) );
        newBounds.setVelocitySign( fromLegacyVeloSign( legacy.getVelocitySign()) );
        
        makeAvailableForDelayLoad( newBounds, legacy );


        return newBounds;
    }
    
    private IsosurfaceMgr fromLegacyIsoMgr(
            eltabex.legacy_2012_1.domain.output.IsosurfaceMgr legacy,
            IsosurfaceMgr newMgr ) {
       
        // Isosurfaces whose quantity does not convert are left out without a warning.
        for( eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers() )
        {
            if ( legObj instanceof Composite )
            {
                eltabex.legacy_2012_1.domain.output.IsosurfaceMgr oldSubComp =
                    (eltabex.legacy_2012_1.domain.output.IsosurfaceMgr)legObj;
                IsosurfaceMgr newSubComp = new IsosurfaceMgr( oldSubComp.getName() );
                newMgr.add( fromLegacyIsoMgr( oldSubComp, newSubComp ) );
            }
            else
            {
                Isosurface iso = fromLegacyIsosurf( (eltabex.legacy_2012_1.domain.output.Isosurface)legObj );
                assert( iso != null );
                if(iso != null)
                    newMgr.add( fromLegacyIsosurf((eltabex.legacy_2012_1.domain.output.Isosurface)legObj ) );
            }
        }
        
        
        return newMgr;
    }
    
    private Isosurface fromLegacyIsosurf(
            eltabex.legacy_2012_1.domain.output.Isosurface legacy )
    {
        // A null quantity means the isosurface is dropped; otherwise contours and velocity sign
        // are carried over.
        IQuantity q = fromLegacyIQuant( legacy.getQuantity() );
        if( q == null )
        {
            return null;
        }
        
        else
        {
            Isosurface surf = new Isosurface( fromLegacyIQuant( legacy.getQuantity() ),
                    ConvertUtil.c(legacy.getContours()) );
            surf.setVelocitySign( fromLegacyVeloSign(legacy.getVelocitySign()) );
       
            return surf;
        }
          
    }
    
    private void addPredefSpecToDomain( eltabex.domain.ExSpec spec )
    {
        // Used when a quantity refers to a predefined species that was published but not yet added
        // to the list.
        if( d_specList.contains( spec ) == false )
            d_specList.add( spec );

    }
    
    private IQuantity fromLegacyIQuant(eltabex.legacy_2012_1.domain.quantity.IQuantity legacy) {
        // Only static quantities convert. For object quantities, each referenced legacy object is
        // mapped to its converted form, and a quantity with at least one mapped object is created
        // over them. A quantity needing no objects is created bare; anything else gives null.
        if ( legacy instanceof StaticQuantity )
        {
            Quantity type = legacy.get();
            eltabex.domain.quantity.Quantity newType = 
                fromLegacyQuant( type );
            
            List<IPyroObject> newObjs = new ArrayList<IPyroObject>(); 
            
            if( legacy instanceof eltabex.legacy_2012_1.domain.quantity.ObjectQuantity )
            {
                for ( eltabex.legacy_2012_1.domain.IPyroObject old : 
                    ((eltabex.legacy_2012_1.domain.quantity.ObjectQuantity)legacy).objects )
                {
                    // A mixture-fraction-only species is added to the species list so the
                    // quantity's species exists in the model; the OTHER slot has no counterpart
                    // and is skipped.
                    if( old instanceof ExSpec && old.isMixFracOnly() )
                    {
                        if( old.equals(eltabex.legacy_2012_1.
                                domain.ExSpecList.MixFrac.OTHER.spec) )
                            continue;
                        
                        addPredefSpecToDomain(
                                (eltabex.domain.ExSpec)
                                d_delayLoadMap.get(old).get());
                        
                    }
                        
                    DelayedRef dRef = d_delayLoadMap.get(old);
                    
                    // A holder is enough here; predefined species without one are found by name in
                    // the species list instead.
                    if( dRef != null )
                    {
                        newObjs.add(  (IPyroObject)
                            d_delayLoadMap.get(old).get() );
                    } else if ( old instanceof ExSpec &&
                            (((ExSpec)old).isPredefined() &&
                            d_specList.get(((ExSpec)old).getName()) != null )) {
                        newObjs.add( d_specList.get(((ExSpec)old).getName()) );
                    }
                }
                
                if( newObjs.isEmpty() == false )
                {
                    return newType.create( newObjs );
                }
            }
                
            // For example, TEMPERATURE has no required types and is created bare, while a species
            // quantity whose species all failed to map gives null.
            if( newType != null && newType.requiredTypes.length == 0 )
                return newType.create();
        }
        
        return null;
    }
    
    private eltabex.domain.quantity.Quantity fromLegacyQuant( Quantity legacy )
    {
        // One-to-one mapping by name. MASS_LOSS is reported and dropped, and any unlisted quantity
        // gives null without a warning.
        if(legacy.equals(Quantity.ABSORPTION_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.ABSORPTION_COEFFICIENT;
        if(legacy.equals(Quantity.ASPIRATION))
            return eltabex.domain.quantity.Quantity.ASPIRATION;
        if(legacy.equals(Quantity.AVERAGE_SPECIFIC_HEAT))
            return eltabex.domain.quantity.Quantity.AVERAGE_SPECIFIC_HEAT;
        if(legacy.equals(Quantity.CABLE_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.CABLE_TEMPERATURE;
        if(legacy.equals(Quantity.CONDUCTIVITY))
            return eltabex.domain.quantity.Quantity.CONDUCTIVITY;
        if(legacy.equals(Quantity.DENSITY))
            return eltabex.domain.quantity.Quantity.DENSITY;
        if(legacy.equals(Quantity.DIVERGENCE))
            return eltabex.domain.quantity.Quantity.DIVERGENCE;
        if(legacy.equals(Quantity.ENTHALPY))
            return eltabex.domain.quantity.Quantity.ENTHALPY;
        if(legacy.equals(Quantity.EXTINCTION_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.EXTINCTION_COEFFICIENT;
        if(legacy.equals(Quantity.FED))
            return eltabex.domain.quantity.Quantity.FED;
        if(legacy.equals(Quantity.H))
            return eltabex.domain.quantity.Quantity.H;
        if(legacy.equals(Quantity.HRRPUV))
            return eltabex.domain.quantity.Quantity.HRRPUV;
        if(legacy.equals(Quantity.MIXTURE_FRACTION))
            return eltabex.domain.quantity.Quantity.MIXTURE_FRACTION;
        if(legacy.equals(Quantity.OPTICAL_DENSITY))
            return eltabex.domain.quantity.Quantity.OPTICAL_DENSITY;
        if(legacy.equals(Quantity.PRESSURE))
            return eltabex.domain.quantity.Quantity.PRESSURE;
        if(legacy.equals(Quantity.RADIATIVE_HEAT_FLUX_GAS))
            return eltabex.domain.quantity.Quantity.RADIATIVE_HEAT_FLUX_GAS;
        if(legacy.equals(Quantity.RELATIVE_HUMIDITY))
            return eltabex.domain.quantity.Quantity.RELATIVE_HUMIDITY;
        if(legacy.equals(Quantity.SPECIFIC_ENTHALPY))
            return eltabex.domain.quantity.Quantity.SPECIFIC_ENTHALPY;
        if(legacy.equals(Quantity.SPECIFIC_HEAT))
            return eltabex.domain.quantity.Quantity.SPECIFIC_HEAT;
        if(legacy.equals(Quantity.TEMPERATURE))
            return eltabex.domain.quantity.Quantity.TEMPERATURE;
        if(legacy.equals(Quantity.THERMOCOUPLE))
            return eltabex.domain.quantity.Quantity.THERMOCOUPLE;
        if(legacy.equals(Quantity.U_VELOCITY))
            return eltabex.domain.quantity.Quantity.U_VELOCITY;
        if(legacy.equals(Quantity.V_VELOCITY))
            return eltabex.domain.quantity.Quantity.V_VELOCITY;
        if(legacy.equals(Quantity.W_VELOCITY))
            return eltabex.domain.quantity.Quantity.W_VELOCITY;
        if(legacy.equals(Quantity.VELOCITY))
            return eltabex.domain.quantity.Quantity.VELOCITY;
        if(legacy.equals(Quantity.VISCOSITY))
            return eltabex.domain.quantity.Quantity.VISCOSITY;
        if(legacy.equals(Quantity.VISIBILITY))
            return eltabex.domain.quantity.Quantity.VISIBILITY;
        if(legacy.equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.ADIABATIC_SURFACE_TEMPERATURE;
        if(legacy.equals(Quantity.BACK_WALL_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.BACK_WALL_TEMPERATURE;
        if(legacy.equals(Quantity.BURNING_RATE))
            return eltabex.domain.quantity.Quantity.BURNING_RATE;
        if(legacy.equals(Quantity.CONVECTIVE_FLUX))
            return eltabex.domain.quantity.Quantity.CONVECTIVE_FLUX;
        if(legacy.equals(Quantity.GAS_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.GAS_TEMPERATURE;
        if(legacy.equals(Quantity.GAUGE_HEAT_FLUX))
            return eltabex.domain.quantity.Quantity.GAUGE_HEAT_FLUX;
        if(legacy.equals(Quantity.HEAT_FLUX))
            return eltabex.domain.quantity.Quantity.HEAT_FLUX;
        if(legacy.equals(Quantity.HEAT_TRANSFER_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.HEAT_TRANSFER_COEFFICIENT;
        if(legacy.equals(Quantity.INCIDENT_HEAT_FLUX))
            return eltabex.domain.quantity.Quantity.INCIDENT_HEAT_FLUX;
        if(legacy.equals(Quantity.INSIDE_WALL_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.INSIDE_WALL_TEMPERATURE;
        if(legacy.equals(Quantity.MASS_LOSS))
        {
            d_warnings.addWarning( new Warning( Intl.intl("The quantity MASS_LOSS no longer exists."),
                    Intl.intl("Quantity removed from record.")));
            return null;
        }
        if(legacy.equals(Quantity.NORMAL_VELOCITY))
            return eltabex.domain.quantity.Quantity.NORMAL_VELOCITY;
        if(legacy.equals(Quantity.PRESSURE_COEFFICIENT))
            return eltabex.domain.quantity.Quantity.PRESSURE_COEFFICIENT;
        if(legacy.equals(Quantity.RADIATIVE_FLUX))
            return eltabex.domain.quantity.Quantity.RADIATIVE_FLUX;
        if(legacy.equals(Quantity.RADIOMETER))
            return eltabex.domain.quantity.Quantity.RADIOMETER;
        if(legacy.equals(Quantity.SURFACE_DENSITY))
            return eltabex.domain.quantity.Quantity.SURFACE_DENSITY;
        if(legacy.equals(Quantity.WALL_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.WALL_TEMPERATURE;
        if(legacy.equals(Quantity.WALL_THICKNESS))
            return eltabex.domain.quantity.Quantity.WALL_THICKNESS;
        if(legacy.equals(Quantity.HEAT_FLOW))
            return eltabex.domain.quantity.Quantity.HEAT_FLOW;
        if(legacy.equals(Quantity.HRR))
            return eltabex.domain.quantity.Quantity.HRR;
        if(legacy.equals(Quantity.MASS_FLOW))
            return eltabex.domain.quantity.Quantity.MASS_FLOW;
        if(legacy.equals(Quantity.VOLUME_FLOW))
            return eltabex.domain.quantity.Quantity.VOLUME_FLOW;
        if(legacy.equals(Quantity.LAYER_HEIGHT))
            return eltabex.domain.quantity.Quantity.LAYER_HEIGHT;
        if(legacy.equals(Quantity.LOWER_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.LOWER_TEMPERATURE;
        if(legacy.equals(Quantity.PATH_OBSCURATION))
            return eltabex.domain.quantity.Quantity.PATH_OBSCURATION;
        if(legacy.equals(Quantity.UPPER_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.UPPER_TEMPERATURE;
        if(legacy.equals(Quantity.ACTUATED_SPRINKLERS))
            return eltabex.domain.quantity.Quantity.ACTUATED_SPRINKLERS;
        if(legacy.equals(Quantity.CPU_TIME))
            return eltabex.domain.quantity.Quantity.CPU_TIME;
        if(legacy.equals(Quantity.ITERATION))
            return eltabex.domain.quantity.Quantity.ITERATION;
        if(legacy.equals(Quantity.OPEN_NOZZLES))
            return eltabex.domain.quantity.Quantity.OPEN_NOZZLES;
        if(legacy.equals(Quantity.PRESSURE_ZONE))
            return eltabex.domain.quantity.Quantity.PRESSURE_ZONE;
        if(legacy.equals(Quantity.TIME))
            return eltabex.domain.quantity.Quantity.TIME;
        if(legacy.equals(Quantity.TIME_STEP))
            return eltabex.domain.quantity.Quantity.TIME_STEP;
        if(legacy.equals(Quantity.TURBULENCE_RESOLUTION))
            return eltabex.domain.quantity.Quantity.TURBULENCE_RESOLUTION;
        if(legacy.equals(Quantity.WALL_CLOCK_TIME))
            return eltabex.domain.quantity.Quantity.WALL_CLOCK_TIME;
        if(legacy.equals(Quantity.SPEC_MASS_FRACTION))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FRACTION;
        if(legacy.equals(Quantity.SPEC_VOLUME_FRACTION))
            return eltabex.domain.quantity.Quantity.SPEC_VOLUME_FRACTION;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX_X))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_X;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX_Y))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Y;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX_Z))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Z;
        if(legacy.equals(Quantity.SPEC_MASS_FLUX))
            return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX;
        if(legacy.equals(Quantity.SPEC_DENSITY))
            return eltabex.domain.quantity.Quantity.SPEC_DENSITY;
        if(legacy.equals(Quantity.SPEC_VISIBILITY))
            return eltabex.domain.quantity.Quantity.SPEC_VISIBILITY;
        if(legacy.equals(Quantity.SPEC_OPTICAL_DENSITY))
            return eltabex.domain.quantity.Quantity.SPEC_OPTICAL_DENSITY;
        if(legacy.equals(Quantity.MATL_DENSITY))
            return eltabex.domain.quantity.Quantity.MATL_DENSITY;
        if(legacy.equals(Quantity.MATL_SOLID_DENSITY))
            return eltabex.domain.quantity.Quantity.MATL_SOLID_DENSITY;
        if(legacy.equals(Quantity.PART_ACMPUA))
            return eltabex.domain.quantity.Quantity.PART_ACMPUA;
        if(legacy.equals(Quantity.PART_CPUA))
            return eltabex.domain.quantity.Quantity.PART_CPUA;
        if(legacy.equals(Quantity.PART_MASS_FLUX_X))
            return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_X;
        if(legacy.equals(Quantity.PART_MASS_FLUX_Y))
            return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Y;
        if(legacy.equals(Quantity.PART_MASS_FLUX_Z))
            return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Z;
        if(legacy.equals(Quantity.PART_MPUA))
            return eltabex.domain.quantity.Quantity.PART_MPUA;
        if(legacy.equals(Quantity.PART_MPUV))
            return eltabex.domain.quantity.Quantity.PART_MPUV;
        if(legacy.equals(Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE))
            return eltabex.domain.quantity.Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE;
        if(legacy.equals(Quantity.HVAC_DUCT_DENSITY))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_DENSITY;
        if(legacy.equals(Quantity.HVAC_DUCT_MASS_FLOW))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FLOW;
        if(legacy.equals(Quantity.HVAC_DUCT_MASS_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FRACTION;
        if(legacy.equals(Quantity.HVAC_DUCT_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_TEMPERATURE;
        if(legacy.equals(Quantity.HVAC_DUCT_VELOCITY))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_VELOCITY;
        if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FLOW))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FLOW;
        if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FRACTION;
        if(legacy.equals(Quantity.HVAC_FILTER_LOADING))
            return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOADING;
        if(legacy.equals(Quantity.HVAC_FILTER_LOSS))
            return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOSS;
        if(legacy.equals(Quantity.HVAC_NODE_DENSITY))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_DENSITY;
        if(legacy.equals(Quantity.HVAC_NODE_MASS_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_MASS_FRACTION;
        if(legacy.equals(Quantity.HVAC_NODE_PRESSURE))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE;
        if(legacy.equals(Quantity.HVAC_NODE_TEMPERATURE))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_TEMPERATURE;
        if(legacy.equals(Quantity.HVAC_NODE_VOLUME_FRACTION))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_VOLUME_FRACTION;
        if(legacy.equals(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE))
            return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE_DIFFERENCE;

        return null;
    }


	private VelocitySign fromLegacyVeloSign(eltabex.legacy_2012_1.domain.quantity.VelocitySign legacy) {
		// The four known signs map by name; null or anything else gives null.
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.ALWAYS_POSITIVE) {
			return eltabex.domain.quantity.VelocitySign.ALWAYS_POSITIVE;
		}
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_U) {
			return eltabex.domain.quantity.VelocitySign.MATCH_U;
		}
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_V) {
			return eltabex.domain.quantity.VelocitySign.MATCH_V;
		}
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_W) {
			return eltabex.domain.quantity.VelocitySign.MATCH_W;
		}
		return null;
	}

	private Plot3d fromLegacyPl3d(eltabex.legacy_2012_1.domain.output.Plot3d legacy, Plot3d newPlot3d) {
		// Quantities that do not convert are left out without a warning.
		List<IQuantity> newQuantities = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.quantity.IQuantity quant : legacy.getQuantities()) {
			IQuantity q = fromLegacyIQuant(quant);
			if (q != null) {
				newQuantities.add(q);
			}
		}
		newPlot3d.setQuantities(newQuantities);
		newPlot3d.setVelocitySign(fromLegacyVeloSign(legacy.getVelocitySign()));
		return newPlot3d;
	}

	private SliceList fromLegacySlcfList(
			eltabex.legacy_2012_1.domain.output.SliceList legacy,
			SliceList newList) {

		// Rebuilds slices by kind. A planar slice whose quantity fails is reported with its plane;
		// other failing slices are left out silently.
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof Composite) {
				eltabex.legacy_2012_1.domain.output.SliceList oldSubComp =
					(eltabex.legacy_2012_1.domain.output.SliceList)legObj;
				SliceList newSubComp = new SliceList(oldSubComp.getName());
				newList.add(fromLegacySlcfList(oldSubComp, newSubComp));
				continue;
			}

			Slice newSlice = null;

			if (legObj instanceof PlanarSlice) {
				PlanarSlice oldSlice = (PlanarSlice)legObj;
				IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
				if (q == null) {
					int axis = oldSlice.getPlane();
					String planeName = null;
					// The label names the axis and the legacy location, such as X = followed by
					// the location's text; an unknown axis leaves it null.
					switch (axis) {
                        case PlanarSlice.X:
                            planeName = String.format(Intl.intl("X = %s"), oldSlice.getLocation().toString());
                            break;
                        case PlanarSlice.Y:
                            planeName = String.format(Intl.intl("Y = %s"), oldSlice.getLocation().toString());
                            break;
                        case PlanarSlice.Z:
                            planeName = String.format(Intl.intl("Z = %s"), oldSlice.getLocation().toString());
                            break;
                        default:
                            break;
                    }
					d_warnings.addWarning(new Warning(
						String.format(
								Intl.intl("Unable to convert quantity %s"),
								oldSlice.getQuantity().getDescription()
						),
						String.format(
								Intl.intl("Slice %s at %s dropped."),
								oldSlice.getQuantity().getDescription(), planeName
						)));
					continue;
				}
				else {
					newSlice = new eltabex.domain.output.PlanarSlice(
							oldSlice.getPlane(),
							ConvertUtil.c(oldSlice.getLocation()),
							q,
							oldSlice.includeFlowVector(),
							false,
							q.getDescription()
					);
				}
			}
			else if (legObj instanceof eltabex.legacy_2012_1.domain.output.GridBoundarySlice) {
				GridBoundarySlice oldSlice = (GridBoundarySlice)legObj;
				IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
				if (q != null) {
					// The grid is read straight from the delay map, since grids are converted
					// first.
					newSlice = new eltabex.domain.output.GridBoundarySlice(
							(eltabex.domain.Grid) d_delayLoadMap.get(oldSlice.getGrid()).get(),
							oldSlice.getGridFace(),
							q,
							oldSlice.includeFlowVector(),
							false
					);
				}
			}
			else {
				eltabex.legacy_2012_1.domain.output.Slice oldSlice =
					(eltabex.legacy_2012_1.domain.output.Slice)legObj;
				IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
				if (q != null) {
					// Other slices get the fixed label Slice.
					newSlice = new Slice(
							q,
							oldSlice.includeFlowVector(),
							false,
							"Slice"
					);
				}
			}

			if (newSlice != null) {
				newList.add(newSlice);
			}
		}
		return newList;
	}

	private ProfList fromLegacyProfList(
			eltabex.legacy_2012_1.domain.output.ProfList legacy,
			ProfList newList) {
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof Composite) {
				eltabex.legacy_2012_1.domain.output.ProfList oldSubComp =
					(eltabex.legacy_2012_1.domain.output.ProfList)legObj;
				ProfList newSubComp = new ProfList(oldSubComp.getName());
				newList.add(fromLegacyProfList(oldSubComp, newSubComp));
				continue;
			}

			ProfRec convertedprof = fromLegacyProf(
				(eltabex.legacy_2012_1.domain.output.ProfRec)legObj);
			// Only checked with assertions on; otherwise a null profile from an unknown quantity
			// is reported and left out.
			assert(convertedprof != null);
			if (convertedprof != null) {
				newList.add(convertedprof);
			}
			else {
				addUnableToLoadWarn(((eltabex.legacy_2012_1.domain.output.ProfRec)legObj).getName(), Intl.intl("profile"));
			}
		}
		return newList;
	}

	private ProfRec fromLegacyProf(eltabex.legacy_2012_1.domain.output.ProfRec legacy) {
		// A profile keeps name, orientation and point when its quantity converts; otherwise it is
		// null, which the list converter reports.
		IQuantity q = fromLegacyIQuant(legacy.getQuantity());
		if (q != null) {
			return new ProfRec(
					legacy.getName(),
					legacy.getIOR(),
					fromLegacyIQuant(legacy.getQuantity()),
					ConvertUtil.c(legacy.getPoint())
			);
		}
		return null;
	}

	private StatisticMgr fromLegacyStatMgr(
			eltabex.legacy_2012_1.domain.output.StatisticMgr legacy,
			StatisticMgr newMgr) {

		// Sub-managers recurse, and statistics that give null are reported.
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof Composite) {
				eltabex.legacy_2012_1.domain.output.StatisticMgr oldSubComp =
					(eltabex.legacy_2012_1.domain.output.StatisticMgr)legObj;
				StatisticMgr newSubComp = new StatisticMgr(oldSubComp.getName());
				newMgr.add(fromLegacyStatMgr(oldSubComp, newSubComp));
				continue;
			}

			IMeasurementStat legStat = (IMeasurementStat)legObj;
			eltabex.domain.output.IMeasurementStat convertedStat = fromLegacyStat(legStat);
			assert(convertedStat != null);
			if (convertedStat != null) {
				newMgr.add(convertedStat);
			}
			else {
				addUnableToLoadWarn(legStat.getName(), Intl.intl("statistic"));
			}
		}
		return newMgr;
	}

	private eltabex.domain.output.IMeasurementStat fromLegacyStat(IMeasurementStat legacy) {
		// Gas and solid statistics keep name, quantity, geometry and selected statistics; other
		// kinds, or a failed quantity, give null.
		eltabex.domain.output.IMeasurementStat newStat = null;

		if (legacy instanceof eltabex.legacy_2012_1.domain.output.GasMsrStat) {
			eltabex.legacy_2012_1.domain.output.GasMsrStat stat =
				(eltabex.legacy_2012_1.domain.output.GasMsrStat)legacy;
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			// The selected statistics are boxed into a list of Long values.
			List<Long> stats = stat.getStats().stream().
						map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.GasMsrStat(
						stat.getName(),
						q,
						fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
						stats
				);
			}
		}
		else if (legacy instanceof eltabex.legacy_2012_1.domain.output.SolidMsrStat) {
			eltabex.legacy_2012_1.domain.output.SolidMsrStat stat =
				(eltabex.legacy_2012_1.domain.output.SolidMsrStat)legacy;
			List<eltabex.domain.boundcond.surf.Surface> newSurfs = new ArrayList<>();
			// Surfaces are read from the delay map at once, since they are converted before
			// statistics.
			for (Surface surf : stat.getSurfaces()) {
				newSurfs.add(
				(eltabex.domain.boundcond.surf.Surface)d_delayLoadMap.get(surf).get()
				);
			}
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			List<Long> stats = stat.getStats().stream().
					map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.SolidMsrStat(
						stat.getName(),
						q,
						fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
						newSurfs,
						stats
				);
			}
		}
		return newStat;
	}

	private IGeomNode fromLegacyNode(
			eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom lgeom,
			eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator luv) {
		// Converts the geometry and its texture coordinate generator, then attaches UV elements
		// under the set name uvset, the same name used by the textures made in toMaterial, and
		// prunes the result.
		IGeomNode geom = fromLegacyNode(lgeom);
		IElemSource<Point2d> uv = fromLegacyElem(luv);

		return geom.applyUVElements("uvset", (i, oe) -> uv.getPrimSource(i)).prune();

	}

	private IGeomNode fromLegacyNode(eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom legacy) {
		// Grid statistic geometry gets its grid through a loader. Other geometry comes from the
		// dictionary and is wrapped in a node if it is plain geometry; anything else gives null.
		if (legacy instanceof StatGeom.GridGeom) {
			StatGeom.GridGeom legStatGeom = (StatGeom.GridGeom)legacy;
			eltabex.domain.output.StatGeom.GridGeom newGeom =
				new eltabex.domain.output.StatGeom.GridGeom(null);
			try {
				registerForDelayLoad(newGeom, eltabex.domain.output.StatGeom.GridGeom.class.getDeclaredField("grid"), legStatGeom.grid);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			return GeomNodeUtil.newNode(newGeom);
		}
		Object result = d_dictionary.get(legacy);
		if (result instanceof thunderheadeng.geometry.objs.IGeom) {
			return GeomNodeUtil.newNode((thunderheadeng.geometry.objs.IGeom)result);
		} else if (result instanceof IGeomNode) {
			return (IGeomNode)result;
		}
		return null;
	}

	private IPropsSrc fromLegacyProp(eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc leg) {
		// The dictionary's result is cast to the expected new type.
		return (IPropsSrc)d_dictionary.get(leg);
	}

	private IElemSource<Point2d> fromLegacyElem(
			eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator leg) {
		return (IElemSource<Point2d>)d_dictionary.get(leg);
	}

	private Image fromLegacyImage(eltabex.legacy_2012_1.thunderheadeng.image.Image leg) {
		return (Image)d_dictionary.get(leg);
	}

	private RasterizationOptions fromLegacyRaster(
			eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions legacy,
			RasterizationOptions newOpts) {
		// Replaces the options: the first flag is set to true and the rest are copied from the
		// legacy options.
		newOpts = new RasterizationOptions(
				true,
				legacy.largeBlocks,
				legacy.mergeIdentical,
				legacy.separateDisconnected,
				legacy.ignoreMergeNames,
				legacy.forceThicken,
				legacy.geomGroups,
				legacy.rasterizeAligned
		);
		return newOpts;
	}

	private MaterialDB fromLegacyMatlDB(TextureDB legacy, MaterialDB newDB) {
		// The legacy texture database is not read; the result holds the appearance materials
		// cached while converting surfaces.
		for (eltabex.domain.appearance.Material mat : d_appearanceCache.getAddedMaterials()) {
			newDB.add(mat);
		}
		return newDB;
	}

	/**
	 * Create a EltaBex Material that replicates a legacy texture info, placed
	 * or recolored with a specified diffusion color.
	 *
	 * @param diffColor		Color which will become the material diffuse color
	 * @param tex			The legacy texture whose image is used.
	 * @param legInfo		The legacy texture info to be replicated.
	 * @return the cached material
	 */
	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor,
			Texture tex,
			TextureInfo legInfo) {

		// The legacy image is converted through the dictionary.
		Image img = fromLegacyImage(tex.getImage());
		return toMaterial(diffColor, img, legInfo);
	}

	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor,
			IImage img,
			TextureInfo legInfo ) {
		// Builds a repeating diffuse texture on the uvset coordinates, applies the diffuse color
		// and its opacity, and names the material after the texture id with the legacy tile width
		// and height. It returns whatever the cache's add returns.
		thunderheadeng.scene3d.geom.Texture diffTex =
			thunderheadeng.scene3d.geom.Texture.repeated(img, "uvset");

		MatAttrs attrs = new MatAttrs(
			IMatAttrs.DIFFUSE_TEXTURE, diffTex
		);
		attrs = attrs.applyColorToDiffuseAndOpacity(diffColor);

		eltabex.domain.appearance.Material result = new eltabex.domain.appearance.Material(
				legInfo.getTexID(), attrs,
				ConvertUtil.c(legInfo.getWidth()),
				ConvertUtil.c(legInfo.getHeight())
		);
		return d_appearanceCache.add(result);
	}

	private FDSRun fromLegacyRunConfig(eltabex.legacy_2012_1.domain.FDSRun legacy,
			FDSRun newRun) {
		// Maps the run mode and keeps the file path; an unknown mode returns the passed-in object.
		if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.SINGLE) {
			newRun = new FDSRun(FDSRun.Mode.SINGLE, legacy.fdsFilepath);
		}
		else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.PARALLEL) {
			newRun = new FDSRun(FDSRun.Mode.PARALLEL, legacy.fdsFilepath);
		}
		else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.CLUSTER) {
			newRun = new FDSRun(FDSRun.Mode.CLUSTER, legacy.fdsFilepath);
		}
		return newRun;
	}

	private FDSClusterOptions fromLegacyClusterConfig(eltabex.legacy_2012_1.domain.FDSClusterOptions legacy,
			FDSClusterOptions newOptions) {
		// Null stays null; otherwise a new options object with the last location and hosts is
		// returned.
		if (legacy == null) {
			return null;
		}
		newOptions = new FDSClusterOptions(legacy.lastFDSLocation, legacy.hosts);
		return newOptions;
	}

	private ResultsArchive fromLegacyResultArch(eltabex.legacy_2012_1.domain.ResultsArchive legacy,
			ResultsArchive newArchive) {
		// Each record keeps its name and creation date; its storage method maps by type, and an
		// unknown type gives null.
		for (eltabex.legacy_2012_1.domain.ResultsArchive.Record rec :
				legacy.getAllRecords()) {
			ResultsArchive.IMethod method = null;
			if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Directory) {
				method = ResultsArchive.DIRECTORY;
			}
			else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Uncompressed) {
				method = ResultsArchive.UNCOMPRESSED;
			}
			else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Compressed) {
				method = ResultsArchive.COMPRESSED;
			}
			newArchive.addArchive(new ResultsArchive.Record(
					rec.name, method, rec.dateCreated));
		}
		return newArchive;
	}

	private void addUnableToLoadWarn(String objName, String objType) {
		// For type mesh and name Mesh01 the texts read "Unable to load mesh Mesh01." and "Mesh01
		// removed from the model."
		d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unable to load %s %s."),
						objType, objName),
						String.format(Intl.intl("%s removed from the model."),
								objName)));
	}

	private void warnOnMixFrac(eltabex.legacy_2012_1.domain.Serialized ser) {
		//skip if Force Mix Fraction flag is not on
		if (!ser.simParams.getMisc().getForceMixFracFlag()) {
			// With the force mixture fraction flag off there is nothing to report. Otherwise a
			// warning is added when some object in use is mixture-fraction-only while none invokes
			// mixture fraction.
			return;
		}

		//Collect the top-level objects of all the groups whose members may
		//contain a dependency on mixture fraction, either in the object
		//itself or in one of its dependencies:
		Collection<eltabex.legacy_2012_1.domain.IPyroObject> objs = new ArrayList<>();
		// Zones and species are added in sorted order, and only the active reaction is included.
		objs.add(ser.simParams);
		objs.addAll(ser.obstructions.flatten());
		objs.addAll(ser.grids.flatten());
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.zones));
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.exSpecs));
		eltabex.legacy_2012_1.domain.reaction.Reaction activeReac =
			ser.reactions.getActiveReaction();
		if (activeReac != null) {
			objs.add(activeReac);
		}
		objs.addAll(ser.devices.flatten());
		objs.add(ser.boundaryOutput);
		objs.add(ser.plot3d);
		objs.addAll(ser.isosurfaces.flatten());
		objs.addAll(ser.profs.flatten());
		objs.addAll(ser.slices.flatten());
		objs.addAll(ser.msrStats.flatten());
		objs.addAll(ser.hvacSystem.flatten());

		//Get all dependencies, expand collection to include them:
		eltabex.legacy_2012_1.domain.dependencies.DepSnapshot deps =
				eltabex.legacy_2012_1.io.fds.FDSRenderer.collectDependedOns(objs);
		// Objects reached as dependencies are added, so their use of mixture fraction is also
		// seen.
		objs.addAll(deps.getAllDependedOn());

		//Scan through objs looking for mixture fraction use:
		boolean mixFracNeeded = false;
		boolean mixFracInvoked = false;
		for (eltabex.legacy_2012_1.domain.IPyroObject obj : objs) {
			if (obj.invokesMixFrac()) {
				mixFracInvoked = true;
			}
			if (obj.isMixFracOnly()) {
				mixFracNeeded = true;
			}
			// Once both flags are set the result cannot change, so the scan stops.
			if (mixFracInvoked && mixFracNeeded) {
				break;	//Short circuit
			}
		}

		//If we found that mixture fraction is used, but no more specific
		//mode in which the model has requested the reaction:
		if (mixFracNeeded && !mixFracInvoked) {
			//Generate a warning, saying that the mixture fraction
			//option was removed:
			d_warnings.addWarning(new Warning(Intl.intl("Writing a generic burner surface to force a reaction is no longer required in EltaBex."),
					Intl.intl("The Force Mixture Fraction Model flag has been removed.")));
		}
	} //void warnOnMixFrac(eltabex.legacy_2012_1.domain.Serialized)

	private void sortManagers (Serialized ser) {
		// Sorts the members of each named group whose member type is neither a supertype of
		// FDSObject nor of Grid, then reorders the group to match; the order comes from Util.sort.
		List<eltabex.domain.Composite> allGroups = new ArrayList<>(
			eltabex.domain.Hierarchy.<eltabex.domain.Composite>flatten(
				PyroMod.getMembers(ser, true), eltabex.domain.Composite.class
			)
		);
		for (eltabex.domain.Composite group : allGroups) {
			Class type = group.getType();
			if (!type.isAssignableFrom(FDSObject.class) &&
					!type.isAssignableFrom(eltabex.domain.Grid.class) &&
					INamed.class.isAssignableFrom(type)) {
				List<IPyroObject> members = Util.sort(group.getMembers());
				group.reorder(members);
			}
		}
	}
}
