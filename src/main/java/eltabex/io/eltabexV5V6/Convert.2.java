package eltabex.io.eltabexV5V6;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.domain.ExSpecList;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.controls.MathOps.CountOp;
import eltabex.domain.devices.IDevice;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.variant.Variant;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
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
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.util.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class Convert {
    private WarningReport<Warning> d_warnings;
    private Map<Object, DelayedRef> d_delayLoadMap;
    private Map<ISignalSource, eltabex.domain.signals.ISignalSource> d_signalSources;
    private Map<ISignalSink, eltabex.domain.signals.ISignalSink> d_signalSinks;
    private Map<SignalInput, ISignalSource> d_rampSignalInputs;
    private Map<NamedPyroObject,eltabex.domain.NamedPyroObject> d_evacMap;
    
    /**
     * Each legacy evac object must already be in d_evacMap, mapped to a new object of the matching
     * type. A missing entry gives null and fails on setProp. Every property is copied key by key
     * through fromLegacyEvacProp.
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
    
    private void addToConnectionsMap(Object newObj, Object oldObj) {
        // Every legacy Clock maps to the single shared Clock instance, whatever new object the
        // caller passed, so all converted sinks that read a clock connect to the same source.
        if (oldObj instanceof Clock) newObj = eltabex.domain.devices.measurers.Clock.INSTANCE;
        // A source is registered only the first time it is seen, so a source reached both directly
        // and through several sinks keeps its first new counterpart.
        if (oldObj instanceof eltabex.legacy_2012_1.domain.signals.ISignalSource && !d_signalSources.containsKey(oldObj)) {
            d_signalSources.put((eltabex.legacy_2012_1.domain.signals.ISignalSource)oldObj, (eltabex.domain.signals.ISignalSource)newObj);
        }
        // For a sink, its legacy upstream sources are converted and registered first
        // (recursively), so that connectPins later finds a new counterpart for each connection.
        if (oldObj instanceof eltabex.legacy_2012_1.domain.signals.ISignalSink) {
            Set<eltabex.legacy_2012_1.domain.signals.ISignalSource> legSources
                = ((eltabex.legacy_2012_1.domain.signals.ISignalSink)oldObj).getInputPin().getConnectedSources();
            // A sink with no connected sources returns here and is never added to d_signalSinks,
            // so connectPins never visits it.
            if (legSources.isEmpty()) return;
            for (eltabex.legacy_2012_1.domain.signals.ISignalSource legSource : legSources) {
                Object newSource = null;
                // ControlBridge is excluded from conversion here, even though it is an IControl.
                // Sources already present in d_delayLoadMap are skipped and not converted at this
                // point.
                if (legSource instanceof IControl && !(legSource instanceof ControlBridge)) {
                    if (d_delayLoadMap.containsKey(legSource)) continue;
                    newSource = fromLegacyIControl((IControl)legSource);
                }
                else if (legSource instanceof Clock) {
                    // A Clock source is converted with a null second argument. Its result is
                    // replaced by the shared Clock instance on the recursive call.
                    newSource = fromLegacyDevc((eltabex.legacy_2012_1.domain.devices.IDevice)legSource,null);
                }
                else if (legSource instanceof Timer) {
                    if (d_delayLoadMap.containsKey(legSource)) continue;
                    newSource = fromLegacyDevc((Timer)legSource,null);
                }
                // Sources of any other type yield null and are not recursed into. They are only
                // connected if they were registered through some other path.
                if (newSource != null)
                    addToConnectionsMap(newSource, legSource);
            }
            if (!d_signalSinks.containsKey(oldObj))
                d_signalSinks.put((ISignalSink)oldObj, (eltabex.domain.signals.ISignalSink)newObj);
        }        
    }
    
    /**
     * Must run after every object has passed through addToConnectionsMap, because it only links
     * pairs that are present in both maps.
     */
    private void connectPins() {
        for (Map.Entry<ISignalSink, eltabex.domain.signals.ISignalSink> sinkEntry : d_signalSinks.entrySet()) {
            for (ISignalSource legSource : sinkEntry.getKey().getInputPin().getConnectedSources()) {
                eltabex.domain.signals.ISignalSource newSource =
                        d_signalSources.get(legSource);
                eltabex.domain.signals.ISignalSink newSink = sinkEntry.getValue();
                // A legacy source that has no converted counterpart is silently left unconnected.
                if (newSource == null) continue;
                for (eltabex.domain.signals.IOutPin outPin : newSource.getOutputPins()) {
                    // Only the first compatible output pin is connected. A sink fed by a
                    // multi-output source therefore gets one link per source, not one per pin.
                    if (newSink.getInputPin().isCompatible(outPin)) {
                        newSink.getInputPin().connect(outPin);
                        break;
                    }
                }
            }
        }
        // Each ramp signal input is bound to the first output pin of its source.
        for (Map.Entry<SignalInput, ISignalSource> entr : d_rampSignalInputs.entrySet()) {
            // The ramp's source must have been registered by this point. A missing entry makes
            // newSrc null, and getOutputPins then throws.
            eltabex.domain.signals.ISignalSource newSrc = d_signalSources.get(entr.getValue());
            for (eltabex.domain.signals.IOutPin out : newSrc.getOutputPins()) {
                try {
                    // The input field is final, so it is set by reflection rather than through a
                    // setter.
                    Util.assignFinalField(entr.getKey(), "input", out);
                }
                catch (Exception e) {
                    // Reflection failure is swallowed when assertions are off, and the ramp input
                    // is left unassigned.
                    assert false;
                }
                // The break makes the loop bind at most one pin. A source with no output pins
                // leaves the input untouched.
                break;
            }
        }
    }
    
    /**
     * Returns null for any legacy control type not listed here, including ControlBridge. Callers
     * in addToConnectionsMap then skip registering it.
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
            newControl = new eltabex.domain.controls.MathOps.CountOp();
        }
        else if (legacy instanceof CustomCtrl) {
            // Only CustomCtrl and ManualCtrl carry extra state across (the enabled flag, trip
            // values, FDS text and name). The operator types keep only their N threshold.
            newControl = new eltabex.domain.controls.CustomCtrl(legacy.isEnabled(),ConvertUtil.c(((CustomCtrl)legacy).getTripValues()));
        }
        else if (legacy instanceof DeadbandCtrl) {
            DeadbandCtrl legCtrl = (DeadbandCtrl)legacy;
            newControl = new eltabex.domain.controls.DeadbandCtrl(legCtrl.getTripDirection(),ConvertUtil.c(legCtrl.getLowerBound()),ConvertUtil.c(legCtrl.getUpperBound()));
        }
        else if (legacy instanceof LatchCtrl) {
            // LatchCtrl is converted to an AndOp.
            newControl = new eltabex.domain.controls.LogicOps.AndOp();
        }
        else if (legacy instanceof ManualCtrl) {
            ManualCtrl legCtrl = (ManualCtrl)legacy;
            newControl = new eltabex.domain.controls.ManualCtrl(legCtrl.getFDSText(),legCtrl.getName());
        }
        else if (legacy instanceof TimeDelayCtrl) {
            newControl = new eltabex.domain.controls.TimeDelayCtrl(ConvertUtil.c(((TimeDelayCtrl)legacy).getTimeDelay()));
        }
        return newControl;
    }
    
    /**
     * Fills and returns the passed-in newParams rather than a new object. Wind settings are read
     * from the legacy Environment section, and specs is used only by the MISC conversion.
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
        // Custom FDS properties are carried over only for the TIME, DUMP, RADI and MISC records.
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
        // The lock and restrict flags are set together in a single call.
        newTime.setTimeStepLocks(legacy.lockTimeSteps(), legacy.restrictTimeSteps());
        Map<String, Object> props = legacy.getEvacProps();
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            newTime.setEvacProp(entry.getKey(), fromLegacyEvacProp(entry.getValue()));
        }
    }

    private void fromLegacySPCalc(eltabex.legacy_2012_1.domain.SimParams.Calculations legacy, SimParams.Calculations newCalcs) {
        // H_EDDY has no counterpart, so it is reported as a warning and dropped.
        if (legacy.getUseMLTurbulentModel()) {
            d_warnings.addWarning(new Warning(Intl.intl("FDS no longer supports the H_EDDY parameter in the MISC namelist (Moinuddin and Li Turbulent Model)."),Intl.intl("Moinuddin and Li Turbulent Model dropped from MISC record.")));
        }
        // DNS always forces the baroclinic state to AUTO. In VLES mode the legacy
        // torque-correction flag chooses between AUTO and FALSE.
        if (legacy.calcDNS()) {
            newCalcs.setSimMode(SimParams.Calculations.SimulationMode.DNS);
            newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
        } else {
            newCalcs.setSimMode(SimParams.Calculations.SimulationMode.VLES);
            if (legacy.isCorrectBaroclinicTorque()) newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
            else newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.FALSE);
        }
        // The legacy ranges are two-element arrays: index 0 is passed as the first bound and index
        // 1 as the second.
        newCalcs.setCflRange(legacy.getCflRange()[0],legacy.getCflRange()[1]);
        newCalcs.setVnRange(legacy.getVnRange()[0],legacy.getVnRange()[1]);
        newCalcs.setCsmag(legacy.getCsmag());
        newCalcs.setPrandtlNum(legacy.getPrandtlNum());
        newCalcs.setSchmidtNum(legacy.getSchmidtNum());
        // A freshly built legacy Calculations supplies the default values. A convection
        // coefficient is warned about only when it differs from that default, and it is dropped in
        // either case.
        eltabex.legacy_2012_1.domain.SimParams.Calculations defCalcs
            = new eltabex.legacy_2012_1.domain.SimParams.Calculations();
        // The comparison uses exact double inequality, so any difference from the default produces
        // a warning. For example, a value of 1.52 gives the message "C_FORCED=1.520 dropped from
        // MISC record."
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
        // The legacy humidity is a plain number and is wrapped here in percent units.
        newEnv.setRelHumidity(new UnitDouble(legacy.getRelHumidity(),NonSI.PERCENT));
        newEnv.setAmbTemp(ConvertUtil.c(legacy.getAmbTemp()));
        newEnv.setAmbPressure(ConvertUtil.c(legacy.getAmbPressure()));
        // Each new gravity component is passed as the fallback, so a legacy Variant of an
        // unrecognised kind keeps the current value.
        newEnv.setGravityAccel(fromLegacyVariant(legacy.getGravityX(),newEnv.getGravityX()),
                               fromLegacyVariant(legacy.getGravityY(),newEnv.getGravityY()),
                               fromLegacyVariant(legacy.getGravityZ(),newEnv.getGravityZ()));
    }
    
    /**
     * Returns newVar unchanged unless legacy is a constant, default or ramp Variant.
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
        // CH4_BANDS is not carried over. It is only reported as a warning.
        if (legacy.isIncludeExtraFuelBands()) {
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports CH4_BANDS parameter in the MISC namelist."),Intl.intl("Use Additional Fuel Bands dropped from MISC record.")));
        }
        // This conversion overload also receives the warning report and a label, so problems with
        // this value are reported under "Radiation Absorption Coefficient".
        UnitDouble absorptionCoeff = ConvertUtil.c(d_warnings,Intl.intl("Radiation Absorption Coefficient"),13,legacy.getConstAbsorptionCoef());
        newRad.setConstAbsorptionCoef(absorptionCoeff);
        newRad.setNumPolarAngles(legacy.getNumPolarAngles());
        newRad.setNumSolidAngles(legacy.getNumSolidAngles());
        newRad.setRadCalcPathLen(ConvertUtil.c(legacy.getRadCalcPathLen()));
        newRad.setRadiativeLossFraction(legacy.getRadiativeLossFraction());
        newRad.setAssumedRadSourceTemp(ConvertUtil.c(legacy.getAssumedRadSourceTemp()));
        newRad.setTimeStepInc(legacy.getTimeStepInc());
        newRad.setNonGrayGasAssumption(legacy.isNonGrayGasAssumption());
    }
    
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
     * Only these three particle settings are copied.
     */
    private void fromLegacySPPart(eltabex.legacy_2012_1.domain.SimParams.Particles legacy, SimParams.Particles newPart) {
        newPart.setPourousFloor(legacy.isPourousFloor());
        newPart.setAllowUndersideDroplets(legacy.getAllowUndersideDroplets());
        newPart.setMaxParticlesPerMesh(legacy.getMaxParticlesPerMesh());
    }

}
