package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Serialized;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.detectors.APointDetector;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.aspiration.AspiratorSampler;
import eltabex.legacy_2012_1.domain.devices.detectors.CableFailDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLink;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.hvac.HvacDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.AABoxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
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
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class Convert {
    private WarningReport<Warning> d_warnings;

    /**
     * Maps each legacy spray flow rate subtype to its counterpart in the new domain. Units and
     * time functions are converted along the way.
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
            // When the legacy ramp's default input is the legacy default constant, it maps to the
            // new class's default constant. Any other input goes through the general converter.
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

            // This stays true once any entry has been relabelled, so the user is told to check the
            // ramp values.
            boolean convertedUnit = false;
            List<Ramp.Entry> newEntries = new ArrayList<>();
            for(eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry : varyingRate.d_pressureRamp.getRecords()) {
                UnitDouble unitValue;

                // A pressure ramp entry stored in pascals keeps its raw number but is relabelled
                // as atmospheres, so 101325 Pa is written as 101325 atm. Any entry that is
                // relabelled here triggers the warning below.
                if (entry.f.getUnit().equals(SI.PASCAL)) {
                    unitValue = new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else if (entry.f.getUnit().equals(NonSI.BAR)) {
                    // A bar entry is first expressed as its pascal number, then labelled as
                    // atmospheres. For example, 2 bar gives 200000, which is stored as 200000 atm.
                    double fval = entry.f.getValue(SI.PASCAL);
                    unitValue = new UnitDouble(fval, NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else {
                    unitValue = ConvertUtil.c(entry.f);
                }

                newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), unitValue));
            }

            // One warning is issued per spray model, however many of its entries were relabelled.
            if (convertedUnit) {
                d_warnings.addWarning(new Warning(
                        String.format(Intl.intl("Spray Model, %s, contained incorrectly stored Pipe Pressure Ramp units."), legSprayModel.getName()),
                        String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), legSprayModel.getName())
                ));
            }

            return new eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate(
                    new Ramp(newEntries, defInput, input, 12),
                    ConvertUtil.c(varyingRate.d_opPressure),
                    ConvertUtil.c(varyingRate.d_kFactor),
                    ConvertUtil.c(varyingRate.d_rate),
                    this.fromLegacyTimeFunc(varyingRate.d_ramp)
            );
        }

        // An unrecognised flow rate subtype yields null, and the caller receives no flow rate.
        return null;
    }

    /**
     * Recursively copies a legacy device tree into newMgr and returns newMgr. Each nested group
     * becomes a child manager with the same name. A device that converts to null is left out and
     * reported as unable to load.
     */
    private DeviceManager fromLegacyDevcMgr(eltabex.legacy_2012_1.domain.devices.DeviceManager legacy,
                                            DeviceManager newMgr,
                                            Serialized ser) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.DeviceManager oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.DeviceManager) legObj;

                DeviceManager newSubComp = new DeviceManager(oldSubComp.getName());
                // The child manager is filled before it is added, so the parent receives the
                // complete subtree.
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
     * Converts one legacy device. It returns null when the type is unsupported or the quantity
     * cannot be converted, and the caller reports that. References to other objects are left null
     * at construction and filled later by delay-load through named private fields. Renaming any of
     * those fields breaks loading, because getDeclaredField then throws.
     */
    private IDevice fromLegacyDevc(eltabex.legacy_2012_1.domain.devices.IDevice legacy, Serialized ser) {
        IDevice newDevice = null;

        if (legacy instanceof eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) {
            eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator aspirator =
                    (eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) legacy;
            newDevice = new Aspirator(aspirator.getName(), ConvertUtil.c(aspirator.getBypassFlowrate()),
                    fromLegacyFreePoint(aspirator.getLocation()));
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
            // This returns before the housekeeping at the end, so the removed detector is never
            // recorded for connections or delay-load. Because null is returned, the caller also
            // adds an unable-to-load warning.
            return null;
        } else if (legacy instanceof HeatDetector) {
            HeatDetector heatDetector = (HeatDetector) legacy;
            // The link starts as null and is set later by delay-load from the legacy model.
            newDevice = new eltabex.domain.devices.detectors.HeatDetector(heatDetector.getName(), null,
                    fromLegacyFreePoint(heatDetector.getLocation()));

            try {
                // The field is looked up by name through reflection. A missing field is rethrown
                // unchecked and aborts the whole conversion.
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.detectors.HeatDetector.class.getDeclaredField("d_link"),
                        heatDetector.getModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        } else if (legacy instanceof SmokeDetector) {
            SmokeDetector smokeDetector = (SmokeDetector) legacy;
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
            Timer timer = (Timer) legacy;
            newDevice = new eltabex.domain.devices.detectors.Timer(
                    timer.getName(),
                    ConvertUtil.c(timer.getAlarmInfo().setpoint),
                    TripFlags.initiallyOn(timer.getAlarmInfo().tripFlags));
        } else if (legacy instanceof HvacDevice) {
            HvacDevice dev = (HvacDevice) legacy;

            // Only duct and node subtypes are handled. Any other HVAC device stays null and is
            // reported by the caller.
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

            // Alarm settings are copied by index, so the new layer measurer must expose the same
            // number of measurements as the legacy one. Measurements without an alarm keep their
            // defaults.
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
            // Every legacy clock maps to the single shared instance, so names on legacy clocks are
            // not kept.
            newDevice = eltabex.domain.devices.measurers.Clock.INSTANCE;
        } else if (legacy instanceof GasPointMeasurer) {
            GasPointMeasurer gasPoint = (GasPointMeasurer) legacy;
            IQuantity q = fromLegacyIQuant(gasPoint.getQuantity());

            if (q != null) {
                newDevice = new eltabex.domain.devices.measurers.GasPointMeasurer(gasPoint.getName(), q,
                        fromLegacyFreePoint(gasPoint.getLocation()));
            } else {
                // A null quantity here comes from a species that cannot be converted. The device
                // is dropped with this warning, and the caller adds an unable-to-load warning as
                // well.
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
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.sprayers.Nozzle.class.getSuperclass().getDeclaredField("d_sprayDescription"),
                        nozzle.getSprayModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        } else if (legacy instanceof Sprinkler) {
            Sprinkler legSprinkler = (Sprinkler) legacy;

            eltabex.domain.devices.sprayers.Sprinkler.LinkModel newLinkModel = fromLegacySprinklerLink(legSprinkler.getLinkModel());
            // A null link model comes from an unconvertible quantity. The sprinkler falls back to
            // a traditional model that uses the link model named "Default".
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

                // The fallback model is built with the two flags false and true.
                newLinkModel = new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(defLink, false, true);
            }

            newDevice = new eltabex.domain.devices.sprayers.Sprinkler(legSprinkler.getName(), null,
                    newLinkModel, fromLegacyFreePoint(legSprinkler.getLocation()));

            try {
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.sprayers.Sprinkler.class.getDeclaredField("d_dryPipe"),
                        legSprinkler.getDryPipe());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }

            try {
                // As with Nozzle, the spray description field is declared on the sprinkler's
                // superclass.
                registerForDelayLoad(newDevice,
                        eltabex.domain.devices.sprayers.Sprinkler.class.getSuperclass().getDeclaredField("d_sprayDescription"),
                        legSprinkler.getSprayModel());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        // Handle the base-set properties.

        if (newDevice instanceof AMeasuringDevc) {
            // The cast assumes that a legacy device which produced a measuring device was itself a
            // legacy measuring device.
            AlarmInfo oldAlarm = ((eltabex.legacy_2012_1.domain.devices.measurers.AMeasuringDevc) legacy).getMsrInfo().getAlarmInfo();

            if (oldAlarm != null) {
                ((AMeasuringDevc) newDevice).getMsrInfo().setAlarmInfo(fromLegacyAlarm(oldAlarm));
            }
        }

        // Trip flags are copied from the legacy point detector whenever the new device is a point
        // detector.
        if (newDevice instanceof APointDetector) {
            ((APointDetector) newDevice).setTripFlags(
                    ((eltabex.legacy_2012_1.domain.devices.detectors.APointDetector) legacy).getTripFlags());
        }

        // housekeeping

        this.addToConnectionsMap(newDevice, legacy);
        // Records the new device against its legacy source, so that pending delay-load references
        // can resolve to it. This also runs when newDevice is null.
        this.makeAvailableForDelayLoad(newDevice, legacy);

        return newDevice;
    }

    /**
     * The placeholder sampler is built with null name and location, and is replaced by delay-load
     * through the d_sampler field.
     */
    private Aspirator.SamplerLine fromLegacySampler(eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator.SamplerLine legacy) {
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
        return new eltabex.domain.devices.AlarmInfo(
                ConvertUtil.c(legacy.setpoint),
                legacy.tripFlags
        );
    }

    /**
     * Returns null for an unknown link type or an unconvertible quantity. The sprinkler branch
     * then falls back to the default link model.
     */
    private eltabex.domain.devices.sprayers.Sprinkler.LinkModel fromLegacySprinklerLink(Sprinkler.LinkModel legacy) {
        if (legacy instanceof Sprinkler.TraditionalModel) {
            Sprinkler.TraditionalModel legacyModel = (Sprinkler.TraditionalModel) legacy;

            eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel newModel =
                    new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(null,
                            legacyModel.d_initState, legacyModel.d_latch);

            try {
                // The link is null at construction and is resolved later from the legacy link.
                registerForDelayLoad(newModel,
                        eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel.class.getDeclaredField("d_link"),
                        legacyModel.d_link);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }

            return newModel;
        } else if (legacy instanceof Sprinkler.QuantityModel) {
            Sprinkler.QuantityModel legacyQuantity = (Sprinkler.QuantityModel) legacy;

            // The quantity is converted once here only to test whether it is convertible.
            IQuantity q = fromLegacyIQuant(legacyQuantity.d_quantity);
            if (q != null) {
                eltabex.domain.devices.sprayers.Sprinkler.QuantityModel newModel =
                        new eltabex.domain.devices.sprayers.Sprinkler.QuantityModel(
                                fromLegacyIQuant(legacyQuantity.d_quantity),
                                ConvertUtil.c(legacyQuantity.d_setPoint),
                                legacyQuantity.d_initState, legacyQuantity.d_latch);

                return newModel;
            }

            return null;
        } else {
            return null;
        }
    }

}
