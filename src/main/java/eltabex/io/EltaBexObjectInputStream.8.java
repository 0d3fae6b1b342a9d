package eltabex.io;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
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
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.variant.Variant;
import eltabex.legacy.v126.domain.output.AMsrStat;
import eltabex.legacy.v126.domain.output.GasMsrStat;
import eltabex.legacy.v126.domain.output.SolidMsrStat;
import eltabex.legacy.v141.domain.controls.SumOp;
import eltabex.legacy.v142.domain.controls.MathOps.MultiplyOp;
import eltabex.legacy.v154.mv.ModelView;
import eltabex.legacy.v160.domain.boundcond.surf.HeatTransfer3DSurfDesc;
import eltabex.legacy.v76.domain.geom.FireSpread;
import eltabex.legacy.v86.geom.TexCoordGenerator;
import eltabex.legacy.v96.domain.NamesDB;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.TeciIO;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

/**
 * Reads serialized EltaBex models, mapping classes and units of older formats
 * to their current replacements and upgrading old model data.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
    private final int d_version;
    private final TeciIO d_teciio;

    /** Lookup table to replace old classes with new ones given a version number. */
    private final NavigableMap<Integer, Map<String, Class>> d_classLookup;
    /** Lookup table to replace old units with new ones given a version number. */
    private final NavigableMap<Integer, List<Pair<Unit, Unit>>> d_unitReplacements;

    /** Cached set of obscuration units (percent per length unit). */
    private Set<Unit> d_obscurationUnits;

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
        boolean hasLegacyReacFuel = sharedLegacyFuel != null;
        if (!hasLegacyReacFuel)
            return;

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
            ExSpec newSpec = new ExSpec(sharedLegacyFuel.getName(), 1);
            String comp = "C" + activeSimpleChem.getC() + "H" + activeSimpleChem.getH()
                          + "O" + activeSimpleChem.getO() + "N" + activeSimpleChem.getN();
            newSpec.setChemFormula(comp);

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

        double defaultSootFracValue = 0.10;
        for (Reaction reac : ser.reactions.flatten(r -> r.isSimpleChemReaction())) {
            if(!theUtil.eq(reac.getSootHFraction(), defaultSootFracValue, 1e-6))
                reacsToWarn.add(reac);
        }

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
            if (Quantity.HVAC_DUCT_ENERGY_FLOW.create().equals(devc.getQuantity())) {
                toRemove.add(devc);
                break;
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
                    2, // default CO predictor was Light Activity
                    dev.getLocation()
                );

                List<String> recType = new ArrayList<>(1);
                dev.getCustomFDSTypes(recType);
                CustomFDSProps props = dev.getCustomFDSProps(recType.get(0));
                fm.setCustomFDSProps(recType.get(0), props);

                fm.getMsrInfo().setAlarmInfo(dev.getMsrInfo().getAlarmInfo());
                changeList.put(dev, fm);
            }
        }

        if (!changeList.isEmpty()) {
            // Add new FEDMeasurers to model and update all references
            // to the old FED GasPointMeasurers:
            var tempMod = new PyroMod(ser, /*overrideDisabled*/false, /*initializing*/false);
            DepSnapshot deps = tempMod.getDependencies();
            ser.devices.addAll(changeList.values());

            for (var kvPair : changeList.entrySet()) {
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
        var gen = file
            .map(f -> new ResultsIdGen(Objects.hash(f.getName(), f.length())))
            // this is just an arbitrary default value
            .orElse(new ResultsIdGen(0L));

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
        var tempMod = new PyroMod(ser, /*overrideDisabled*/false, /*initializing*/false);
        var depSnap = tempMod.getDependencies(toReplace);
        replaceRefs(depSnap, toReplace, replacement);
    }

    private static void replaceRefs(DepSnapshot depSnap, IPyroObject toReplace, IPyroObject replacement)
    {
        var deps = depSnap.getDependents(toReplace);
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
        Set<IPyroObject> toRemove = new LinkedIdentityHashSet((Collection) objs);
        while (!toRemove.isEmpty()) {
            allToRemove.addAll(toRemove);
            Set<IPyroObject> incidentalDeletes = new LinkedIdentityHashSet();

            for (IPyroObject remObj : toRemove) {
                var deps = ss.getDependents(remObj);
                for (var dep : deps) {
                    assert (dep.link != DLink.REQUIRED);
                    // if it is referenced by a non-allToRemove object with a strong reference, and
                    //  is safe to delete, add it to the deletion list:
                    if ((dep.link == DLink.STRONG) &&
                         (dep.source instanceof IPyroObject) &&
                         !allToRemove.contains((IPyroObject)dep.source) &&
                         Util.canDelete(domain, dep.source)
                       )
                    {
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
        addUnitReplacement(141, SI.METER.pow(2).multiply(SI.SECOND).divide(SI.KILOGRAM), SIUS.unit(21));
        addUnitReplacement(141, NonSI.FOOT.pow(2).multiply(SI.SECOND).divide(NonSI.POUND), EnglishUS.unit(21));
    }

    @SuppressWarnings("rawtypes")
    private void initLegClasses()
    {
        addLegClass(50, "eltabex.domain.Variant", eltabex.legacy.v49.domain.Variant.class);
        addLegClass(50, "eltabex.domain.Variant$UnitDoubleVar", eltabex.legacy.v49.domain.Variant.UnitDoubleVar.class);
        addLegClass(50, "eltabex.domain.Variant$RampVar", eltabex.legacy.v49.domain.Variant.RampVar.class);

        addLegClass(77, "eltabex.domain.geom.Vent", eltabex.legacy.v76.domain.geom.Vent.class);
        addLegClass(77, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v76.domain.geom.Vent.VentGeom.class);
        addLegClass(77, "eltabex.domain.geom.FireSpread", FireSpread.class);

        addLegClass(79, "eltabex.domain.geom.Vent", eltabex.legacy.v78.domain.geom.Vent.class);
        addLegClass(79, "eltabex.domain.geom.Vent$VentGeom", eltabex.legacy.v78.domain.geom.Vent.VentGeom.class);
        addLegClass(79, "eltabex.domain.geom.FireSpread", eltabex.legacy.v78.domain.geom.FireSpread.class);

        addLegClass(87, "eltabex.geom.TexCoordGenerator", TexCoordGenerator.class);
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

        addLegClass(143, "eltabex.domain.controls.MathOps.MultiplyOp", MultiplyOp.class);

        addLegClass(155, "eltabex.mv.ModelView$ModelViewFilterProps", ModelView.ModelViewFilterProps.class);

        addLegClass(161, "eltabex.domain.boundcond.surf.HeatTransfer3DSurfDesc", HeatTransfer3DSurfDesc.class);
    }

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
        d_unitReplacements.computeIfAbsent(version, v -> new ArrayList<>()).add(new Pair<>(oldUnit, newUnit));
    }

    @Override
    protected Class resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
    {
        String name = osc.getName();

        // check replacements registered for versions newer than the stream's version
        var lookups = d_classLookup.tailMap(d_version, false).values();
        for (var lookup : lookups) {
            Class<?> clazz = lookup.get(name);
            if (clazz != null) {
                System.out.printf("Resolving %s -> %s%n", name, clazz.getName());
                return clazz;
            }
        }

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
            return new Sprinkler.LinkQuantOutPin((Sprinkler) ((DoubleOutPin) obj).getAttachedSource());
        }

        // Fix pre-90 time measurer
        if (d_version < 90 && obj instanceof IMeasurer && ((IMeasurer) obj).getQuantity(0).get() == Quantity.TIME) {
            return Clock.INSTANCE;
        }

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
