package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Leak;
import eltabex.legacy.v142.domain.controls.MathOps.MultiplyOp;
import eltabex.unitsystem.SIUS;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class EltaBexObjectInputStream extends ObjectInputStream
{
    //************************** Fix ups ****************************
    private static void updatePre121ProductsSpec(Serialized ser, WarningReport<Warning> warns)
    {
        for (ExSpec spec : ser.exSpecs.flatten())
        {
            // Both the name match and the predefined flag are required. A user spec with the same
            // name keeps its own formula and weight.
            if ((spec.getName().equals(ExSpecList.Predefined.PRODUCTS.getName())) && (spec.isPredefined()))
            {
                //Just assign known good chem formula/mw
                ExSpec predefProds = ExSpecList.Predefined.PRODUCTS.spec;
                
                // Formula and weight are copied from the predefined PRODUCTS spec onto the stored
                // spec.
                spec.setChemFormula(predefProds.getChemFormula());
                spec.setMolecularWeight(predefProds.getMolecularWeight());
            }
        }
    }
    
    public static void removePre122deprecatedQuants(Serialized ser, WarningReport<Warning> warns)
    {
        // The temporary PyroMod supplies the dependency graph, so removeObjs can also remove the
        // users of each flagged object.
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        Set<IQuantity> averageSpecificHeat = new LinkedHashSet<IQuantity>();
        averageSpecificHeat.add(Quantity.AVERAGE_SPECIFIC_HEAT.create());
        
        //Get all the devices that report AVERAGE_SPECIFIC_HEAT
        List<IPyroObject> toRemove = new ArrayList<IPyroObject>();
        
        for (IMeasurer devc : ser.devices.flatten(IMeasurer.class))
        {
            for (int m = 0; m < devc.getNumMeasurements(); m++)
            {
                // The break makes sure a device is added only once, even if several of its
                // measurements match.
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
        // removeAll returns true only when something was actually removed, so plot3d is left
        // untouched otherwise.
        if (pl3dQuants.removeAll(averageSpecificHeat))
            ser.plot3d.setQuantities(pl3dQuants);
        
        //Tell user if  average specific heat is going to be removed
        boolean quantityReferenced = !toRemove.isEmpty();
        
        if (quantityReferenced)
            warns.addWarning(new Warning(Intl.intl("Quantity AVERAGE_SPECIFIC_HEAT is no longer supported."), 
                    Intl.intl("All references to AVERAGE_SPECIFIC_HEAT have been removed.")));
        
        // This is called even when toRemove is empty. Only the warning depends on there being
        // matches.
        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        
        // Clears the domain reference once the temporary PyroMod has done its work, so it is not
        // left set on ser.
        ser.setDomain(null);
    }
    
    public static void warnPre125deprecatedField(Serialized ser, WarningReport<Warning> warns)
    {
        //User used to be able to set the HVAC time step parameter.  If set, then
        //warn that it has been removed and drop it.
        
        SimParams.Time timeData = ser.simParams.getTime();
        
        UnitDouble hvacTimeStep = timeData.getHvacTimeStep();
        // Only a non-null time step produces a warning. An unset field is left as it was.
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
            // Only layered descriptions carry a TempRegulation that must be rebuilt. Other
            // descriptions are left as they are.
            if (!(surf.getSurfDesc() instanceof LayeredSurfDesc)) 
                continue;
            
            LayeredSurfDesc oldLayerProps = (LayeredSurfDesc)surf.getSurfDesc();
            
            //If already calculated TR, then nothing to change.
            if (oldLayerProps.d_temperature.isCalcTempTR())
                continue;
            
            double emissivity = TempRegulation.getDefaultEmissivity();
            UnitDouble htCoef = TempRegulation.getDefaultHtCoef();
            boolean log = TempRegulation.getDefaultLog();
            
            //If emissivity set, grab that
            TempRegulation.ThermalBCs bcs = oldLayerProps.d_temperature.d_thermalBCs;
            // The stored emissivity always ends up being used. The default serves only as the
            // starting value.
            if (bcs.d_emissivity != emissivity)
                emissivity = bcs.d_emissivity;
            
            // The default heat transfer coefficient stays in place when the stored one is null.
            if (oldLayerProps.d_temperature.d_htCoef != null)
            {
                if (oldLayerProps.d_temperature.d_htCoef != htCoef)
                    htCoef = oldLayerProps.d_temperature.d_htCoef;
            }
            // The stored logarithmic flag always ends up being used.
            if (oldLayerProps.d_temperature.d_logarithmic != log)
                log = oldLayerProps.d_temperature.d_logarithmic;
            
            // The surface description is replaced with a new one, keeping every other layered
            // property and swapping only the temperature regulation.
            TempRegulation newReg = TempRegulation.newCalcTempTR(emissivity, htCoef, log);
            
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
                // A null zone means that one end of the leak points to nothing.
                if (l.containsZone(null))
                {
                    toPurge.add(l);
                    continue;
                }
            }
        }
        
        // Removal happens after the scan so the collection is not modified while it is being
        // iterated.
        ser.bridges.removeAll(toPurge);
    }
    
    //Changes Aspirator alarm setpoint units.
    public static void fixPre131AspiratorUnits(Serialized ser, WarningReport<Warning> warns)
    {
        for (Aspirator asp : ser.devices.flatten(Aspirator.class))
        {
            AlarmInfo alarm = asp.getMsrInfo().getAlarmInfo();
            // Aspirators without an alarm have no setpoint to convert.
            if (alarm == null)
                continue;
            
            UnitDouble oldSetpoint = alarm.setpoint;
            
            // Trip flags are carried over unchanged. Only the setpoint's unit changes.
            int tripFlags = alarm.tripFlags;
            
            //Keep the raw setpoint value, reinterpreted in the new unit
            UnitDouble newSetpoint = SIUS.newud(oldSetpoint.getRawValue(), 57);
            
            //Update
            asp.getMsrInfo().setAlarmInfo(new AlarmInfo(newSetpoint, tripFlags));
        }
    }
    
    //Rebuild the TempRegulation of each LayeredSurfDesc as a calculated-temperature one.
    public static void fixPre133ThermalBCs(Serialized ser, WarningReport<Warning> warns)
    {
        for (Surface surf : ser.surfmgr.flatten())
        {
            // Every layered surface is rebuilt, including ones that already use a calculated
            // temperature.
            if (surf.getSurfDesc() instanceof LayeredSurfDesc)
            {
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
                
                // The warning is issued only when the ramp differs from the default TimeFunction.
                // The ramp is dropped either way.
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
        // Records every member's current status in the active scenario, so the saved state is the
        // first one known.
        for (IPyroObject obj : PyroMod.getMembers(ser, false))
            ser.scenarios.getActive().recordStatus(obj);
    }
    
    //user may have existing YPlus devices that are now invalid.
    public static void fixPre138ViscousWallUnitsQuantity(Serialized ser, WarningReport<Warning> warns)
    {
        // A set is used so a device is flagged only once.
        Set<IDevice> toDelete = new HashSet<IDevice>();
        
        //Search on devices for YPLUS quantities
        for (IDevice dev : ser.devices.flatten())
        {
            if (dev instanceof GasPointMeasurer)
            {
                GasPointMeasurer yplusMsr = (GasPointMeasurer)dev;
                
                // Only gas point measurers are checked for YPLUS.
                if (yplusMsr.getQuantity().get() == Quantity.YPLUS)
                    toDelete.add(dev);
            }
        }
        
        // The temporary PyroMod and the removal are skipped entirely when nothing matched.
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
                
                // Only gas point measurers are checked for CPU_TIME_PER_STEP.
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
                
                // Only vents carrying WIND get their surface replaced with PERIODIC_FLOW_ONLY.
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
        
        // Devices are removed after the scan, not during it. No dependents are removed here.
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
            if (cb.isMathControl())
            {
                //Examine the math control
                AMathOp mathOp = (AMathOp)cb.getInputPin().getConnectedSources().iterator().next();
                
                // Only legacy MultiplyOps are collected. Other math ops are left as they are.
                if (mathOp instanceof MultiplyOp)
                    toReinterpret.add((MultiplyOp)mathOp);
            }
        }
        
        //Dependencies will come from mod... new MultiplyOp would be in another dep snapshot
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        //Get the links of the legacy multiplyops we are
        //going to reinterpret
        DepSnapshot dss = tempMod.getDependencies(toReinterpret);
        
        for (MultiplyOp legMult : toReinterpret)
        {
            //Create a new mult to replace legMult
            eltabex.domain.controls.MathOps.MultiplyOp manyInputMult = new eltabex.domain.controls.MathOps.MultiplyOp();
            
            MeasureOutInfo newInfo = manyInputMult.getMeasureInfo();
            MeasureOutInfo legInfo = legMult.getMeasureInfo();
            
            //Set info vals
            newInfo.setAlarmInfo(legInfo.getAlarmInfo());
            // Alarm settings and the enabled flag carry over, so the replacement reports like the
            // legacy op did.
            newInfo.setEnabled(legInfo.isEnabled());
            
            //Now move connections over to the new multiply
            Set<? extends IOutPin> sourcePins = legMult.getInputPin().getConnections();
            // Walk a copy of the connections, because disconnecting from legMult changes the very
            // set being iterated.
            for (IOutPin srcPin : new ArrayList<IOutPin>(sourcePins))
            {
                legMult.getInputPin().disconnect(srcPin);
                // Each source pin ends up connected to exactly one multiply: the new one.
                manyInputMult.getInputPin().connect(srcPin);
            }
            
            //Now for all dependencies that reported to the output of legMult, update them
            //with the new outputs of manyInputMult
            Set<Dependency> deps = dss.getDependents(legMult);
            
            //dep should be a control link
            for (Dependency dep : deps)
            {
                // The assert only fires when assertions are enabled. Without them, the instanceof
                // test below skips any dependency that is not a bridge input pin.
                assert(dep.source instanceof ControlBridge.ControlBridgeAdapterInPin);
                
                if (dep.source instanceof ControlBridge.ControlBridgeAdapterInPin)
                {
                    ControlBridge.ControlBridgeAdapterInPin bridgeInPin = 
                            (ControlBridge.ControlBridgeAdapterInPin)dep.source;
                    
                    //Disconnect both of the outputs of legacy mult; one is logical
                    //and one is numeric
                    bridgeInPin.disconnect(legMult.getLogicOut());
                    bridgeInPin.disconnect(legMult.getDoubleOut());
                    
                    //Connect the new outputs
                    for (IOutPin out : manyInputMult.getOutputPins())
                        bridgeInPin.connect(out);
                }   
            }
        }
    }
    
    public static void removePre144HRRPUAQuantFromDevice(Serialized ser, WarningReport<Warning> warns)
    {
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        Set<IQuantity> hrrpua = new LinkedHashSet<IQuantity>();
        // Same pattern as the AVERAGE_SPECIFIC_HEAT removal, but only devices and statistics are
        // scanned, not slices or isosurfaces.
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
        
        // Dependents of the removed objects go too, through the temporary PyroMod's dependency
        // graph.
        removeObjs(tempMod, tempMod.getDependencies(), toRemove, warns);
        
        // Clears the domain reference left by the temporary PyroMod.
        ser.setDomain(null);
    }
    
    //Just scan through devices and remove invalid
    public static void removeBadQuantityRefs(Serialized ser, WarningReport<Warning> warns)
    {
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        //Get all the devices that reference a missing quantity
        List<IPyroObject> toRemove = new ArrayList<IPyroObject>();
        
        for (AMeasuringDevc devc : ser.devices.flatten(AMeasuringDevc.class))
        {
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
        
        // Clears the domain reference left by the temporary PyroMod.
        ser.setDomain(null);
    }
    
    private static void fixPre149DefaultSurfs(Serialized ser, WarningReport<Warning> warns)
    {
        //Refresh the default surface through a temporary domain
        
        PyroMod tempMod = new PyroMod(ser, false, false);
        
        // The default surface can only be refreshed through a PyroMod, which is why a temporary
        // one is built around ser.
        tempMod.refreshDefaultSurface();
        
        ser.setDomain(null);
    }
    
    private static void fixPre150FlowMeasurers(Serialized ser, WarningReport<Warning> warns)
    {
        for (FlowMeasurer devc : ser.devices.flatten(FlowMeasurer.class))
        {
            byte plane = devc.getRect().d_plane;
            Quantity newQuant = null;
            
            if (devc.getQuantity().get().equals(Quantity.HEAT_FLOW))
            {
                // Planes 0, 1 and 2 select the X, Y and Z variants of the enthalpy flow quantity.
                switch (plane)
                {
                    case 0:
                        newQuant = Quantity.ENTHALPY_FLOW_X;
                        break;
                    case 1:
                        newQuant = Quantity.ENTHALPY_FLOW_Y;
                        break;
                    case 2:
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
                // Planes 0, 1 and 2 select the X, Y and Z no-species mass flow quantities.
                switch (plane)
                {
                    case 0:
                        newQuant = Quantity.NOSPEC_MASS_FLOW_X;
                        break;
                    case 1:
                        newQuant = Quantity.NOSPEC_MASS_FLOW_Y;
                        break;
                    case 2:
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
                // Planes 0, 1 and 2 select the X, Y and Z volume flow quantities.
                switch (plane)
                {
                    case 0:
                        newQuant = Quantity.VOLUME_FLOW_X;
                        break;
                    case 1:
                        newQuant = Quantity.VOLUME_FLOW_Y;
                        break;
                    case 2:
                        newQuant = Quantity.VOLUME_FLOW_Z;
                        break;
                }
            }
            else if (devc.getQuantity().get().equals(Quantity.VOLUME_FLOW_WALL))
            {
                newQuant = Quantity.VOLUME_FLOW_BOUNDARY;
            }
            
            IQuantity newMsr = newQuant.create();
            // The new quantity may have a different unit type, so the unit is looked up again from
            // the application's unit system rather than kept from the old quantity.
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
            
            for (int i = 0; i < surfs.length; i++)
            {
                Surface surf = surfs[i];
                
                // Only slots holding the predefined PERIODIC_FLOW_ONLY surface are replaced. Other
                // slots keep their surface.
                if (surf.isPredefined(PredefSurf.PERIODIC_FLOW_ONLY))
                {
                    surfs[i] = ser.surfmgr.getDefaultSurfaceObj();
                    
                    surfChanged = true;
                }
            }
            
            if (surfChanged)
            {
                // The edited array is set back, and the warning goes out, only when at least one
                // slot changed.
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
            // Every planar slice is renamed from the base "Slice", whatever its old name.
            // Registering each name makes the next generated name distinct.
            slice.setName(ng.generateValidName(Intl.intl("Slice")));
            ng.registerName(slice.getName());
        }
        
        for (VolumeSlice slice : ser.slices3d.flatten())
        {
            NameGenerator ng = ser.slice3dNames;
            // Volume slices keep their own name as the base. It is only changed if it clashes in
            // the 3D name generator.
            slice.setName(ng.generateValidName(slice.getName()));
            ng.registerName(slice.getName());
        }
    }
    
    private static void prunePre153LatchControls(Serialized ser, WarningReport warns)
    {
        //Loop over every cb and remove its links to latch controls
        for (ControlBridge cb : ser.controls.flatten())
            eltabex.domain.controls.Util.removeLinks(cb, LatchCtrl.class);
    }

}
