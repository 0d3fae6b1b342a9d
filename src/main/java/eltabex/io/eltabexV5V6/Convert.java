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

public class Convert {
    private WarningReport<Warning> d_warnings;
    private final File d_dbDir;
    
    /**
     * Keyed by legacy object; each value is the one DelayedRef that every reference to that legacy
     * object shares. Insertion order is kept, and the constructor's null entry is the first.
     */
    private Map<Object, DelayedRef> d_delayLoadMap;
    /**
     * Loaders run in the order they were registered, once every object has been converted.
     */
    private Collection<DelayedLoader> d_delayLoaders;
    private Map<ISignalSource, eltabex.domain.signals.ISignalSource> d_signalSources;
    private Map<ISignalSink, eltabex.domain.signals.ISignalSink> d_signalSinks;
    private Map<SignalInput, ISignalSource> d_rampSignalInputs;
    private Map<IOutPin,eltabex.domain.signals.IOutPin> d_outputPins;
    private Map<eltabex.legacy_2012_1.domain.NamedPyroObject, eltabex.domain.NamedPyroObject> d_evacMap;
    private Map<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> d_matResMap;
    private Map<eltabex.legacy_2012_1.domain.ExSpec, eltabex.domain.ExSpec> d_mixFracMap;
    private Map<InitRegion, eltabex.domain.geom.InitRegion> d_initRegions;
    private final LegacyDictionary_2012_1 d_dictionary;
    private final MaterialCache d_appearanceCache;

    private ExSpecList d_specList;
    private final Set<PartCloud> d_staticPartClouds;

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
        
        // Registering null first means any legacy field that held null resolves to null through
        // the same delayed lookup, so no loader has to special-case it.
        makeAvailableForDelayLoad(null, null); // null always maps to null
    }
    
    private File getAppearanceDBDir() {
        return new File(d_dbDir, "textures");
    }
    
    /**
     * Either the field's target was already converted or it will be converted later; in both cases
     * the loader holds the shared ref and writes the field only when it runs. Repeated
     * registrations for one legacy object reuse one ref, so every field points at the same new
     * instance.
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
     * Elements are resolved by position: refs[i] fills newArray[i]. The container, setMethod and
     * behavior arguments are not used here, so the caller must already have installed newArray
     * where it belongs.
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
     * This may run before or after references to legObj are registered. If the ref already exists,
     * it is filled in place, so earlier registrations see the value too. A second call for the
     * same legObj overwrites the value.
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
     * Order matters. Materials must exist before surfaces, and the species list before residues
     * and reactions. The species list is stored in d_specList because addResidues and the
     * simulation parameters use it. Evacuation objects are converted before setEvacProps, and all
     * of this happens before delayed references are resolved.
     */
    public Serialized fromLegacy(File psmFile, Serialized ser, eltabex.legacy_2012_1.domain.Serialized old, MaterialDB appearanceDB) {
        fromLegacyGridList(old.grids, ser.grids);
        fromLegacyZoneMgr(old.zones, ser.zones);
        fromLegacyBridgeList(old.zoneLeaks, ser.bridges);
        fromLegacyFloorMgr(old.floors, ser.floors);
        fromLegacyPartList(old.particles, ser.particles, ser.exSpecs);

        fromLegacyMatMgr(old.matmgr, ser.matmgr);
        fromLegacySurfMgr(old.surfmgr, ser.surfmgr, true, old.textures, ser.matmgr, appearanceDB);
        
        d_specList = fromLegacySpecList(old.exSpecs, ser.exSpecs, ser, true);
        
        addResidues(ser);
        
        fromLegacyReacList(old.reactions, ser.reactions, ser.simParams, ser.exSpecs);
        
        fromLegacyHvacList(old.hvacSystem, ser.hvacSystem);
        fromLegacyModelComp(old.obstructions, ser.obstructions);
        fromLegacySimParams(old.simParams, ser.simParams, d_specList);
        warnOnMixFrac(old);

        ser.enableFdsEvac = old.enableFdsEvac;
        fromLegacy(old.perss, ser.perss);
        fromLegacy(old.exits, ser.exits);
        fromLegacy(old.evacs, ser.evacs);
        fromLegacy(old.entrs, ser.entrs);
        fromLegacy(old.evhos, ser.evhos);
        fromLegacy(old.corrs, ser.corrs);
        fromLegacy(old.evsss, ser.evsss);
        fromLegacy(old.doors, ser.doors);
        setEvacProps(old, ser);
        fromLegacy(old.controls, ser.controls);

        fromLegacyHeatLinkMgr(old.heatLinkModels, ser.heatLinkModels);
        fromLegacySmokeLinkMgr(old.smokeLinkModels, ser.smokeLinkModels);
        fromLegacySprinklerLinkMgr(old.sprkLinkModels, ser.sprkLinkModels);
        fromLegacySprayMgr(old.sprayModels, ser.sprayModels);

        fromLegacyDevcMgr(old.devices, ser.devices, ser);

        ser.boundaryOutput = fromLegacyBound(old.boundaryOutput, ser.boundaryOutput);
        fromLegacyIsoMgr(old.isosurfaces, ser.isosurfaces);
        fromLegacyPl3d(old.plot3d, ser.plot3d);
        fromLegacySlcfList(old.slices, ser.slices);
        fromLegacyProfList(old.profs, ser.profs);
        fromLegacyStatMgr(old.msrStats, ser.msrStats);

        fromLegacyMatlDB(old.textures, ser.appearances);
        fromLegacyRaster(old.rastProps, ser.rastProps);

        ser.unprocessedRecords = old.unprocessedRecords;
        ser.lastFDSRun = fromLegacyRunConfig(old.lastFDSRun, ser.lastFDSRun);
        fromLegacyClusterConfig(old.clusterOptions, ser.clusterOptions);
        fromLegacyResultArch(old.resultsArchive, ser.resultsArchive);

        ser.d_protect = old.d_protect;
        ser.d_protectPassHash = old.d_protectPassHash;
        
        // resolve all references registered during conversion
        for (DelayedLoader d : d_delayLoaders) {
            d.run();
        }
        

        EltaBexObjectInputStream.addPeriodicSurface(ser, d_warnings);
        ser.initDefaults();
        // Runs after delayed loading, so the lists it copies hold resolved objects.
        linkAspiratorLines(ser.devices);
        // Uses d_delayLoadMap lookups, so every legacy species must have been made available by
        // this point.
        loadInitRegionSpecies();
        
        connectPins();
        updateEnabled(old);
        
        // These fixups act on the fully linked model and run in version order, with the oldest
        // format first, since later ones can depend on earlier ones. fds_6_3_update runs here and
        // again below.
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
        
        // Must follow the fixups: it clones particles and re-points clouds, so it has to see the
        // final particle list.
        updateStaticPartClouds(ser);
        EltaBexObjectInputStream.fixMissingJets(ser, d_warnings);
        EltaBexObjectInputStream.fds_6_3_update(ser, d_warnings);
        EltaBexObjectInputStream.fixBadDeviceRefs(ser);
        EltaBexObjectInputStream.regeneratePre147ResultsIds(Optional.ofNullable(psmFile), ser, d_warnings);
        EltaBexObjectInputStream.updatePre159SimpleChemistry(ser, d_warnings);
        return ser;
    }
    
    /**
     * Ensures that every static particle cloud references a static particle.
     * A particle used only by static clouds is made static; a particle used by
     * both static and other objects gets a static clone that the static clouds
     * are switched to.
     */
    private void updateStaticPartClouds(Serialized ser) {
        
        // Identity-based, so particles that are distinct but equal are still handled separately. A
        // particle shared by several static clouds is processed once.
        Set<Particle> affectedParts = new LinkedIdentityHashSet<>();
        for (PartCloud staticPC : d_staticPartClouds) {
            affectedParts.add(staticPC.getParticle());
        }
        
        // Skips building a temporary PyroMod when no static clouds were seen.
        if (affectedParts.isEmpty()) return; // nothing to do; no static parts to fix
        PyroMod tempMod = new PyroMod(ser, false, false);
        NameGenerator partNames = tempMod.getNames(Particle.class);
        DepSnapshot deps = tempMod.getDependencies(affectedParts);
        
        for (Particle part : affectedParts) {
            Set<IPyroObject> dependents = deps.findAllDependents(IPyroObject.class, part);
            
            if (dependents.isEmpty()) {
                assert false;
                // shouldn't happen, at least one static part cloud refers to it
                continue;
            }
            
            // knows if all deps (yet processed) are static (true), non-static (false)
            // or a mix (null)
            Boolean depsStatic = null;
            // Any dependent that is not a cloud in d_staticPartClouds counts as non-static. One
            // disagreement is enough to decide "mixed", so the loop stops early.
            for (IPyroObject dep : dependents) {
                boolean depStatic = dep instanceof PartCloud && d_staticPartClouds.contains(dep);
                
                if (depsStatic == null) depsStatic = depStatic;
                
                else if (depsStatic != depStatic) {
                    depsStatic = null; // a mix of static and non-static (or non-PC) deps are referencing the part
                    break;
                }
            }
            
            if (depsStatic == null) { // mixed, create a static copy for the static part clouds
                Particle staticPart = (Particle) part.clone();
                staticPart.setStatic(true);
                // Example: a particle named "Ash" becomes "Ash [static]", or a name from the
                // generator if that one is taken.
                String staticPartName = String.format(Intl.intl("%s [static]"), part.getName());
                staticPart.setName(partNames.generateValidName(staticPartName));
                ser.particles.add(staticPart);
                // This registers the requested base name, which can differ from the name the
                // generator actually assigned.
                partNames.registerName(staticPartName);
                
                // make the relevant particle clouds use the correct particle
                for (PartCloud pc : theUtil.filter(dependents, PartCloud.class, Filters.accept(d_staticPartClouds))) {
                    pc.setParticle(staticPart);
                }
            } else if (depsStatic) part.setStatic(true);
        }
    }
    
    /**
     * Carries the disabled status of legacy objects over to their converted counterparts.
     */
    private void updateEnabled(final eltabex.legacy_2012_1.domain.Serialized serOld) {
        // shouldFilter returns true for enabled objects, which removes them, so only disabled
        // objects are flattened.
        IObjectFilter<eltabex.legacy_2012_1.domain.IPyroObject> disabledObjsOnly = new IObjectFilter<eltabex.legacy_2012_1.domain.IPyroObject>() {
            @Override
            public boolean shouldFilter(eltabex.legacy_2012_1.domain.IPyroObject o) { return o.isEnabled(); }
        };
        
        // get only the objects that are disabled (since all else is already enabled anyways)
        Collection<? extends eltabex.legacy_2012_1.domain.IPyroObject> allDisabledObjs =
            Hierarchy.flatten(eltabex.legacy_2012_1.PyroMod.getMembers(serOld, true), eltabex.legacy_2012_1.domain.IPyroObject.class, disabledObjsOnly);
        for (eltabex.legacy_2012_1.domain.IPyroObject obj : allDisabledObjs) {
            assert !obj.isEnabled();
            if (!obj.isEnabled()) {
                // An object that is in the map but was converted to null would fail at setEnabled.
                if (d_delayLoadMap.containsKey(obj)) {
                    APyroObject objNew = (APyroObject) d_delayLoadMap.get(obj).get();
                    objNew.setEnabled(false);
                } else {
                    // obj wasn't converted, throw a warning that enabled/disabled status has been lost
                    String helpfulName = (obj instanceof NamedPyroObject) ? ((NamedPyroObject) obj).getName() : ("" + obj.hashCode()); 
                    d_warnings.addWarning(new Warning(String.format(Intl.intl("Unable to maintain disabled status on %s: %s"), obj.getClass().getSimpleName(), helpfulName)
                                        , Intl.intl("Updated value must be disabled manually.")));
                }
            }
        }
    }
    
    /**
     * Residues are linked only after materials and species exist. A residue whose name does not
     * resolve in the new model is silently dropped.
     */
    private void addResidues(Serialized ser) {
        for (Map.Entry<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> entr : d_matResMap.entrySet()) {
            ReacByproducts bp = entr.getKey().v1;
            
            String resName = entr.getValue().v1;
            double comp = entr.getValue().v2;
            if (entr.getKey().v2 instanceof Material) {
                eltabex.domain.boundcond.mat.Material mat = ser.matmgr.get(resName);
                if (mat != null) {
                    bp.addResidue(mat, comp);
                }
            } else if (entr.getKey().v2 instanceof eltabex.legacy_2012_1.domain.ExSpec) {
                // Only predefined-species residues can trigger the addition. Whatever the residue
                // name, the species that gets added is always water vapor, and it goes through
                // d_specList.
                if (!eltabex.legacy_2012_1.domain.ExSpecList.isPredefinedSpecies(resName)) { 
                } else if (ser.exSpecs.get("WATER VAPOR") == null) {
                    // residue is a predefined species but isn't being tracked, so add it
                    eltabex.domain.ExSpec waterSpec = new eltabex.domain.ExSpec(eltabex.domain.ExSpecList.getPredefinedSpecies("WATER VAPOR"));
                    d_specList.add(waterSpec);
                }
                // Looked up by the residue name. This runs whether or not a species was just
                // added.
                eltabex.domain.ExSpec spec = ser.exSpecs.get(resName);
                if (spec != null) {
                    bp.addResidue(spec, comp);
                }
            }
        }
    }
    
    private void linkAspiratorLines(eltabex.domain.devices.DeviceManager devMan) {
        for (eltabex.domain.devices.IDevice dev : devMan.flatten()) {
            if (!(dev instanceof Aspirator)) {
                continue;   // not the device we're looking for
            }
            // reassign the sampler lines as a fresh list
            Aspirator asp = (Aspirator) dev;
            // A copy of the current lines is set back on the aspirator, so it ends up owning a
            // list separate from the one it held before.
            List<Aspirator.SamplerLine> samplerLines = new ArrayList<>();
            samplerLines.addAll(asp.getSamplerLines());
            asp.setSamplerLines(samplerLines);
        }
    }
    
    private void loadInitRegionSpecies() {
        for (Map.Entry<InitRegion, eltabex.domain.geom.InitRegion> entr : d_initRegions.entrySet()) {
            // Regions with no extra species keep their defaults.
            if (entr.getKey().getExtraSpecies().size() == 0) {
                continue;
            }

            Map<eltabex.domain.ExSpec, UnitDouble> newCompMap = new LinkedHashMap<eltabex.domain.ExSpec, UnitDouble>();
            for (Map.Entry<eltabex.legacy_2012_1.domain.ExSpec, eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble> legEntr : entr.getKey().getExtraSpecies().entrySet()) {
                // Assumes every legacy species was registered. A missing key would throw a
                // NullPointerException here.
                eltabex.domain.ExSpec newSpec = (eltabex.domain.ExSpec) d_delayLoadMap.get(legEntr.getKey()).get();
                newCompMap.put(newSpec, ConvertUtil.c(legEntr.getValue()));
            }
            // Legacy compositions are interpreted as mass fractions.
            entr.getValue().setExtraSpecies(newCompMap, eltabex.domain.geom.InitRegion.SpecFractionType.MASS_FRACTION);
        }
    }
    
    
    /**
     * @return quant if quant is an object quantity that points at obj. Else, returns null.
     */
    private IQuantity quantRefsObject(IQuantity quant, Object obj) {
        if (quant instanceof ObjectQuantity) {
            ObjectQuantity objQuant = (ObjectQuantity) quant;
            // Matches by identity, not equals.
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
        if (legVal == null) {
            return null;
        }
        
        if (legVal instanceof eltabex.legacy_2012_1.domain.NamedPyroObject) {
            if (legVal instanceof eltabex.legacy_2012_1.domain.Grid) {
                // Grids come from the delayed-load map, which must already be resolved at call
                // time. Other named objects come from d_evacMap and return null if they were never
                // converted.
                return d_delayLoadMap.get(legVal).get();
            }
            return d_evacMap.get(legVal);
        } else if (legVal instanceof ILegacy_2012_1) {
            return d_dictionary.get((ILegacy_2012_1) legVal);
        } else if (legVal instanceof eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble[]) {
            return ConvertUtil.c((eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble[]) legVal);
        } else if (legVal instanceof Map<?,?>) {
            // convert keys and values recursively
            Map<?,?> legMap = (Map) legVal;
            // The result is identity-keyed because converted keys are new domain objects, and
            // their equals semantics are not relied on. Insertion order follows the legacy map.
            Map newMap = new LinkedIdentityHashMap(legMap.size());
            
            for (Map.Entry<?,?> entry : legMap.entrySet()) {
                newMap.put(fromLegacyEvacProp(entry.getKey()), fromLegacyEvacProp(entry.getValue()));
            }
            return newMap;
            
        } else {
            return legVal;
        }
    }
    
}
