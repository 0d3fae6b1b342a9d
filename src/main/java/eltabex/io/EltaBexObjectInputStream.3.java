package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.renderers.FDSNameMap;
import eltabex.io.fds.v7.renderers.PinConnectionRenderer;
import eltabex.io.fds.v7.renderers.RampRenderer;
import eltabex.io.fds.v7.renderers.SurfaceRenderer;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream {

    /** Warnings reported during the input process. */
    private final WarningReport<Warning> d_warnings = new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
    
    /**
     * Updates layered surface descriptions from a pre-EltaBex 6.5 file as
     * follows.  For each surface:
     *  + Move FREE_SLIP, NO_SLIP and ROUGHNESS into the custom properties, issuing a warning
     *  + Remove LENGTH, INNER_RADIUS and WIDTH, placing them as appropriate
     *      in the CYLINDRICAL, SPHERICAL or FLAT geometry
     */
    public static void updatePre65Surfs(Serialized ser, WarningReport<Warning> warnings) {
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
                
                if (newCustomProps.size() > 0) {
                    surf.setCustomFDSProps(CustomFDSProps.union(surf.getCustomFDSProps(), CustomFDSProps.get(newCustomProps)));
                    warnings.addWarning(new Warning(Intl.intl("Tangential boundary conditions can no longer be specified on layered surface."),
                            String.format(Intl.intl("Tangential boundary conditions for %s moved to Advanced."), surf.getName())));
                }
                
                UnitDouble length = new UnitDouble(0, SI.METER);
                UnitDouble width = new UnitDouble(0, SI.METER);
                UnitDouble innerRad = new UnitDouble(0, SI.METER);
                
                // Works on a mutable, order-preserving copy so the custom property order is kept
                // when the map is written back below.
                Map<String,String> props = new LinkedHashMap<>(surf.getCustomFDSProps().getProps());
                
                // Missing LENGTH, WIDTH or INNER_RADIUS default to 0 m; a value that is not a
                // number throws NumberFormatException and aborts the update.
                if (props.containsKey("LENGTH"))
                    length = new UnitDouble(Double.parseDouble(props.get("LENGTH")), SI.METER);
                if (props.containsKey("WIDTH"))
                    width = new UnitDouble(Double.parseDouble(props.get("WIDTH")), SI.METER);
                if (props.containsKey("INNER_RADIUS"))
                    innerRad = new UnitDouble(Double.parseDouble(props.get("INNER_RADIUS")), SI.METER);
                
                // Any geometry other than cylindrical, spherical or flat gets the default geometry
                // and keeps all three properties in the custom map.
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
                
                // Temperature regulation is reset to the default in the rebuilt description.
                surf.setSurfDesc(new LayeredSurfDesc(
                        newGeom,
                        desc.d_iReac,
                        desc.d_surfComp,
                        desc.d_specInj,
                        desc.d_partInj,
                        desc.d_burnAway,
                        desc.d_leakPath,
                        TempRegulation.newDefault()));
                
                // Replaces the custom properties with the reduced map, which already includes the
                // slip properties merged in above.
                surf.setCustomFDSProps(CustomFDSProps.get(props));
            }
        }
    }
    
    // Warns once if any solid particle has a size distribution
    private void removeSolidPartSizeDist(Serialized ser) {
        for (Particle part : ser.particles.flatten()) {
            // Only the first matching particle triggers the warning; the loop stops after it, so
            // the warning is reported once per load.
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
        // If no surface already uses the reserved periodic name, the predefined surfaces are added
        // directly. Otherwise the user's surface is renamed first so the predefined one can take
        // the name.
        if (ser.surfmgr.get(PredefSurf.PERIODIC.toString()) == null) {
            ser.surfmgr.addPredefined();
        } else {
            NameGenerator ng = new NameGenerator("Surfaces");
            // Every existing name is registered so the generated name cannot collide with any
            // surface.
            for (Surface surf : ser.surfmgr.flatten())
                ng.registerName(surf.getName());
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
            // Only single-jet models are examined; the get(0) below assumes the list is not empty,
            // so a model with zero jets would throw here.
            if (spray.getJets().size() > 1)
                continue;
            SprayModel.Jet jet = spray.getJets().get(0);
            
            if (jet.d_long1 == null || jet.d_long2 == null)
                continue;
            
            double long1 = jet.d_long1.getValue(NonSI.DEGREE_ANGLE);
            double long2 = jet.d_long2.getValue(NonSI.DEGREE_ANGLE);
            
            // Treats the two longitudes as a full turn when they differ by 360 degrees within
            // 1e-5, e.g. 0 and 360 or -180 and 180; the jet is then rebuilt with a flow fraction
            // of 1 and no longitudes.
            if ((Math.abs(Math.abs(long1 - long2) - 360) < 1e-5)) {
                // Remove second longitude
                SprayModel.Jet newJet = new SprayModel.Jet(jet.d_velocity, jet.d_orificeDiam, 1, jet.d_lat1, jet.d_lat2);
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
            // Reattaches each output pin whose recorded source is not its owning control; pins
            // already pointing at their owner are left alone.
            for (IOutPin out : ctrl.getOutputPins())
                if (out.getAttachedSource() != ctrl)
                    out.setSource(ctrl);
        }
        
        // Repeat for devices
        for (IDevice devc : ser.devices.flatten()) {
            // Only devices that can act as signal sources own output pins to be reattached.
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
            // Only models with exactly one jet are rewritten, and all jets that lack both velocity
            // and orifice diameter are collected into the replacement list.
            if (model.getJets().size() != 1)
                continue;
            
            List<SprayModel.Jet> newJets = new ArrayList<>();
            // A jet with either velocity or orifice diameter set is not copied, but that only
            // matters if newJets ends up non-empty, which with a single jet means that jet was
            // replaced.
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
     * Builds a PyroMod over the data so slice parents and domain links resolve while duplicates
     * are removed; the domain is cleared again at the end, so this call must stay paired with the
     * setDomain(null) below.
     */
    public static void fixPre76SliceDuplicates(Serialized ser, WarningReport<Warning> warns) {
        new PyroMod(ser, false, false);
        
        Map<PlanarSlice.PlanarSliceHash,List<Slice>> items = new HashMap<>();
        
        for (Slice slc : ser.slices.flatten()) {
            // Every slice is cast to PlanarSlice; a slice of any other type would throw
            // ClassCastException here.
            PlanarSlice pslc = (PlanarSlice)slc;
            // Slices count as duplicates only when plane, location, quantity and name all match,
            // so two slices differing just in flow vector setting share a key.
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
                    if (o1.includeFlowVector() && !o2.includeFlowVector())
                        return 1;
                    else if (!o1.includeFlowVector() && o2.includeFlowVector())
                        return -1;
                    else
                        return Integer.compare(o1.hashCode(), o2.hashCode());
                }
            });
            // Removes the kept slice from the work list, so only the extras are detached below.
            // Every list holds at least one slice, so this never fails on an empty list.
            slcfList.remove(0);
            
            // The first slice is kept; the rest of the slices are extra
            // duplicates and should be removed
            for (Slice slc : slcfList)
                ((SliceList)slc.getParent()).remove(slc);
        }
        
        // Drops the domain attached by the PyroMod constructor above, leaving the Serialized
        // detached as it was on entry.
        ser.setDomain(null);
    }
    
    private void fix76BurnerVents(Serialized ser) {
        fix76BurnerVents(ser, d_warnings);
    }
    
    private static void fix76BurnerVents(Serialized ser, WarningReport<Warning> warns) {
        for (IModelObj obj : ser.obstructions.flatten()) {
            // Uses a pattern match, so only Vent instances among the obstructions are examined.
            if (obj instanceof Vent v) {
                boolean fireSurf = false;
                for (Surface surf : v.getSurfaces())
                    if (Vent.isValidFireSpreadSurf(surf)) {
                        fireSurf = true;
                        break;
                    }
                // A zero spread rate on a vent with a burning surface is cleared, not kept as a 0
                // value. Nonzero rates are kept.
                if (fireSurf && v.getFireSpreadRate() != null && v.getFireSpreadRate().getValueNoUnit() == 0) {
                    v.setFireSpreadRate(null);
                    warns.addWarning(new Warning(
                            Intl.intl("The previous EltaBex version incorrectly assigned spread rate properties to burning vents."),
                            String.format(Intl.intl("Spread rate set inactive for Vent %s."), v.getName())));
                }
                // A zero radius is cleared to null with no warning.
                if (v.getRadius() != null && v.getRadius().getValueNoUnit() == 0.0)
                    v.setRadius(null);
            }
        }
    }
    
    private void fixBadSpecInj(Serialized ser) {
        fixBadSpecInj(ser, d_warnings);
    }
    
    /**
     * Rebuilds surface descriptions that carry species injection data, giving
     * them fresh copies of their species injection lists.
     */
    private static void fixBadSpecInj(Serialized ser, WarningReport<Warning> warns) {
        // Each branch skips descriptions with no species injection data and leaves them unchanged;
        // only rebuilt descriptions are set back on the surface.
        for (Surface surf : ser.surfmgr.flatten(Surface.class)) {
            ISurfDesc newSurfDesc = null;
            if (surf.getSurfDesc() instanceof InFlowSurfDesc) {
                InFlowSurfDesc oldDesc = (InFlowSurfDesc) surf.getSurfDesc();
                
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
                
                // A general surface is rebuilt only when both the airflow injection list and its
                // own injection list are present, since both are copied below.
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
            
            if (newSurfDesc != null)
                surf.setSurfDesc(newSurfDesc);
        }
    }
    
    /**
     * Returns a new list object holding the same injection entries, so the surface no longer
     * shares the old list.
     */
    private static SpecInjList fixBadSpecInj(SpecInjList oldInj) {
        return new SpecInjList(
                oldInj.injType,
                new ArrayList(oldInj.getInjections()));
    }
    
    /**
     * Rebuilds the airflow with a new species injection list and keeps every other rate field.
     * Callers must check that specInj is not null first.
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
            // An unknown rate type fails with assertions enabled; otherwise the original airflow
            // is returned unchanged.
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
        // Maps each final source in a control chain, paired with the sink that reads it, to the
        // top-level control and first source it was reached from.
        for (ControlBridge ctrlBridge : ser.controls.flatten())
            getOriginalControl(ctrlBridge, controlMap);
        
        // Second pass, check for nonexistant devices connected to output pins.
        for (Map.Entry<Pair<ISignalSink,ISignalSource>,Pair<ControlBridge,ISignalSource>> entr : controlMap.entrySet()) {
            // Timers and clocks are excluded, so they are never removed here even when they are
            // not in the device tree.
            if (!ser.devices.containsDeep((IPyroObject)entr.getKey().v2) && entr.getKey().v2 instanceof IDevice && !(entr.getKey().v2 instanceof Timer) && !(entr.getKey().v2 instanceof Clock)) {
                ser.devices.remove((IPyroObject)entr.getKey().v2);
                // Disconnects the missing device's outputs from the sink that referenced it.
                for (IOutPin out : entr.getKey().v2.getOutputPins())
                    entr.getKey().v1.getInputPin().disconnect(out);
            }
        }
    }
    
    private static void getOriginalControl(ControlBridge ctrlBridge, Map baseMap) {
        for (ISignalSource src : ctrlBridge.getInputPin().getConnectedSources())
            getOriginalControl(new Pair(ctrlBridge, src), ctrlBridge, src, baseMap);
    }
    
    /**
     * Walks upstream through sources that are also sinks. A source with no inputs, or one that is
     * not a sink, ends the chain and is recorded. A cycle of connected sinks would recurse without
     * end.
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
     * Migrate temperature regulation data from Burner Surface mode to Advanced.
     * Returns the rendered ramp records, or an empty string if there are none.
     */
    public static String migrateBurnerTempRegToAdvanced(Collection<Surface> surfs, WarningReport<Warning> warnings) {
        FDSNameMap nameMap = new FDSNameMap();
        PinConnectionRenderer pinConnRenderer = new PinConnectionRenderer(nameMap);
        Map<String,Ramp> ramps = new HashMap<>();
        // Falls back to default render properties when no application instance exists, so this can
        // run without the application.
        FDSRenderProps renderProps = EltaBex.getApp() != null ?
                EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
        
        for (Surface surf : surfs) {
            if (!surf.isPredefined() && surf.getSurfDesc() instanceof BurnerSurfDesc) {
                BurnerSurfDesc burnerData = (BurnerSurfDesc) surf.getSurfDesc();
                TempRegulation defaultTempReg = TempRegulation.newDefault();
                TempRegulation tempReg = burnerData.getVestigialTempRegData();
                
                // Surfaces whose stored regulation equals the default produce no records or
                // warnings.
                if (!defaultTempReg.equals(tempReg)) {
                    FDSRenderRecord rec = FDS7Const.newRenderRecord("SURF");
                    SurfaceRenderer.renderTempRegulation(rec, nameMap, ramps, surf, tempReg, false);
                    
                    // Remove the temperature ramp-up to avoid ambiguous ramps on
                    // burner surfaces
                
                    if (rec.contains("CONVECTIVE_HEAT_FLUX") && (rec.contains("TAU_Q") || rec.contains("RAMP_Q"))) {
                        rec.setValue("TAU_Q", null);
                        if (rec.contains("RAMP_Q")) {
                            String rampName = (String) rec.get("RAMP_Q");
                            ramps.remove(rampName);
                            rec.setValue("RAMP_Q", null);
                        }
                        // The warnings parameter may be null; the output is the same, just without
                        // warnings.
                        if (warnings != null)
                            warnings.addWarning(new Warning(
                                    String.format(Intl.intl("[%s] Ambiguous ramp-up."), surf.getName()),
                                    Intl.intl("Using heat release ramp-up; temperature ramp-up removed.")));
                    }
                }
            }
        }
        
        // Only ramps left after the removals above are rendered, and each one gets its own
        // warning.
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
        
        return "";
    }

}
