/*
 * Turns device objects, device models and grids into FDS DEVC, CTRL and PROP records, and adds the
 * RAMP and TABLE data those records refer to. The bulk render first maps samplers to the
 * aspirators that draw from them, renders aspirators and samplers, and builds one OR plus
 * time-delay control chain per dry pipe; it then hands the collection to the superclass. The
 * per-object render dispatches on type to helpers that build a DEVC record from output pins, fill
 * in quantity, location and alarm values, and queue it through addDevice. PROP records are shared
 * through a map keyed by custom properties and model identity, so devices that use the same models
 * reuse one PROP. doneRendering writes the queued output in a fixed order: added controls, PROPs,
 * ramps, tables, then samplers, aspirators and the other devices.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.controls.AControl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.IDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.AdiabaticSurfTempGasMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ISimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.ISprayer;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Renders all devices, PROPs, and their associated TABLEs and RAMPs.
 */
public class DeviceRenderer extends AFDS6UniqueRenderer {

    /**
     * Pairs an aspirator with one of its sampler lines, so that a sampler can find every aspirator
     * that draws from it, together with that line's flowrate and delay.
     */
    private static class ReverseSamplerLine {
        public final Aspirator d_aspirator;
        public final Aspirator.SamplerLine d_line;

        public ReverseSamplerLine ( Aspirator asp, Aspirator.SamplerLine line ) {
            d_line = line;
            d_aspirator = asp;
        }
    }

    /**
     * Renders the controls built here (dry pipe chains and AND gates) at the start of
     * doneRendering.
     */
    private final ControlRenderer d_ctrlRenderer;
    /**
     * Creates pin-based DEVC and CTRL records and resolves pin connections into ID references.
     */
    private final PinConnectionRenderer d_pinConnections;
    private final FDS6QuantityMap d_quantityMap;
    /**
     * PROP records keyed by PropHasher; the linked map keeps PROPs in the order they were first
     * requested, which is the order they are written.
     */
    private final Map<PropHasher, FDSRenderRecord> d_propMap;
    /**
     * Reverse lookup from a PROP record to its key, so that renderPropRef can find and drop an
     * empty PROP from d_propMap.
     */
    private final Map<FDSRenderRecord, PropHasher> d_revPropMap;
    /**
     * Pairs of (owning object, DEVC record) written last in doneRendering; for nested devices the
     * owner is the outermost parent on d_devcStack.
     */
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_devices;
    /**
     * Sampler DEVC records, one per aspirator line that samples them, written before aspirators
     * and the other devices.
     */
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_aspSamplers;
    private final List<Pair<IPyroObject, FDSRenderRecord>> d_asps;
    /**
     * For each sampler, every aspirator line that samples it; built in the bulk render before any
     * sampler is rendered.
     */
    private final Map<AspiratorSampler, List<ReverseSamplerLine>> d_aspSampAspMap;
    /**
     * Ramps by generated name, filled when spray flow rates are rendered and written in
     * doneRendering.
     */
    private final Map<String, Ramp> d_ramps;
    /**
     * Tables by generated name, filled by spray models that have more than one jet.
     */
    private final Map<String, List<List<Double>>> d_tables;
    /**
     * One control chain per dry pipe, created in the bulk render before the superclass reaches any
     * sprinkler that looks it up.
     */
    private final Map<DryPipe, DryPipeCtrl> d_dryPipeCtrlMap;
    /**
     * Controls built by this renderer rather than the model; they are rendered through
     * d_ctrlRenderer before any PROP or DEVC.
     */
    private final List<IControl> d_addedControls;
    /**
     * Grids seen so far; the first one anchors the location of time-based devices.
     */
    private final List<Grid> d_grids;
    /**
     * Parent devices whose synthesized children are being rendered; addDevice credits each record
     * to the first entry.
     */
    private final Deque<IDevice> d_devcStack;

    /**
     * Every collection starts empty; all state builds up across render calls and is emitted in
     * doneRendering.
     */
    public DeviceRenderer( FDSNameMap nameMap, PinConnectionRenderer pinConns,
            FDS6QuantityMap quantityMap, ControlRenderer ctrlRenderer ) {
        super(nameMap);
        d_pinConnections = pinConns;
        d_ctrlRenderer = ctrlRenderer;
        d_propMap = new LinkedHashMap<>();
        d_revPropMap = new LinkedIdentityHashMap();
        d_quantityMap = quantityMap;
        d_devices = new ArrayList<>();
        d_aspSamplers = new ArrayList<>();
        d_asps = new ArrayList<>();
        d_aspSampAspMap = new IdentityHashMap<>();
        d_ramps = new LinkedHashMap<>();
        d_tables = new LinkedHashMap<>();
        d_dryPipeCtrlMap = new IdentityHashMap<>();
        d_addedControls = new ArrayList<>();
        d_grids = new ArrayList<>();
        d_devcStack = new ArrayDeque<>();
    }

    /**
     * Registers devices, device models and grids; grids are handled only to supply a location for
     * time devices.
     */
    @Override
    public void getPyroTypes ( Set<Class<? extends IPyroObject>> types ) {
        types.add(IDevice.class);
        types.add(IDeviceModel.class);
        types.add(Grid.class);
    }

    /**
     * Returns false only for device models reached without explicit rendering; their PROP records
     * are created on demand when a device that uses them is rendered.
     */
    @Override
    public boolean markDependency ( DepSnapshot deps, IPyroObject obj, boolean renderExplicit ) {
        if ( renderExplicit )
            return true;
        if ( obj instanceof IDeviceModel )
            return false; // DEVCs marking dependencies to PROPs
        return true;
    }

    /**
     * Aspirators are handled before samplers so that the sampler map is complete and the aspirator
     * records exist when samplers look up aspirator pin IDs. Dry pipe controls are created before
     * the superclass runs so that preaction sprinklers can find them.
     */
    @Override
    public boolean render ( IFDSRecordRenderer props, Collection<? extends IPyroObject> objs ) {
        // Map each sampler to its aspirators before the samplers are rendered
        for ( Aspirator asp : theUtil.filter(objs, Aspirator.class) ) {
            // One reverse entry per sampler line; an aspirator with two lines to the same sampler
            // adds two entries, and so two sampler records.
            for ( Aspirator.SamplerLine line : asp.getSamplerLines() ) {
                List<ReverseSamplerLine> asps = d_aspSampAspMap.get(line.d_sampler);
                if ( asps == null ) {
                    asps = new ArrayList<>();
                    d_aspSampAspMap.put(line.d_sampler, asps);
                }
                asps.add(new ReverseSamplerLine(asp, line));
            }
            // The aspirator is rendered after all of its lines are registered in the map.
            renderAspirator(asp);
        }
        for ( AspiratorSampler aspSamp : theUtil.filter(objs, AspiratorSampler.class) ) {
            renderAspiratorSampler(aspSamp);
        }
        // Add dry pipe controls
        for ( DryPipe pipe : theUtil.filter(objs, DryPipe.class) )
            d_dryPipeCtrlMap.put(pipe, new DryPipeCtrl(pipe));
        // Reports work done when the superclass rendered anything, or when aspirator or sampler
        // records were queued, because those bypass the per-object render.
        return super.render(props, objs)
                || !d_asps.isEmpty() || !d_aspSamplers.isEmpty();
    }

    /**
     * Order matters: synthesized controls first, then PROPs, ramps and tables, and finally DEVC
     * records, which are written samplers first, then aspirators, then everything else.
     */
    @Override
    protected void doneRendering ( IFDSRecordRenderer props ) {
        d_ctrlRenderer.render(props, d_addedControls);
        // pushProps and popProps bracket the per-record multi-line setting, so it does not carry
        // over to the records written afterwards.
        props.props().pushProps();
        for ( FDSRenderRecord rec : d_propMap.values() ) {
            // Render multi-lined if there are more than 3 properties.
            props.props().setRenderMultiLine(rec.getProperties().size() > 3);
            props.render(rec, null);
        }
        props.props().popProps();
        if ( !d_ramps.isEmpty() )
            RampRenderer.render(props, d_ramps, d_pinConnections);
        if ( !d_tables.isEmpty() )
            TableRenderer.render(props, d_tables);
        // A freezable owner is not written here; its record is registered with the pin connections
        // against its freeze pin, using the NO_UPDATE keys. For nested devices the owner is the
        // parent sprinkler, so the parent's type decides this.
        Consumer<Pair<IPyroObject, FDSRenderRecord>> render1 = ( pair ) -> {
            if ( pair.v1 instanceof IFreezable )
                d_pinConnections.markForInputRetrieval(((IFreezable)pair.v1).getFreezePin(),
                        pair.v2, "NO_UPDATE_CTRL_ID", "NO_UPDATE_DEVC_ID");
            else
                props.render(pair.v2, pair.v1);
        };
        // Samplers are written before aspirators, and aspirators before the other devices.
        d_aspSamplers.forEach(render1);
        d_asps.forEach(render1);
        d_devices.forEach(render1);
    }

    /**
     * Grids are stored and return false. Device models build their PROP without a device, so no
     * device custom properties are added, and return true even when the model type matches none of
     * the four branches. Every device path returns false, whether or not it produced a record.
     */
    @Override
    protected boolean render ( IFDSRecordRenderer props, IPyroObject o ) {
        if ( o instanceof Grid ) {
            d_grids.add((Grid) o);
            return false;
        }
        if ( o instanceof IDeviceModel ) {
            if ( o instanceof SmokeLinkModel )
                renderSmokeLinkModel(null, (SmokeLinkModel) o);
            else if ( o instanceof SprinklerLinkModel )
                renderSprinklerLinkModel(null, (SprinklerLinkModel) o);
            else if ( o instanceof HeatLinkModel )
                renderHeatLinkModel(null, (HeatLinkModel) o);
            else if ( o instanceof SprayModel )
                renderSprayModel(null, (SprayModel) o);
            return true;
        }
        // Anything that is neither a grid nor a model is cast to IDevice; getPyroTypes registers
        // only these three kinds.
        IDevice obj = (IDevice) o;
        if ( obj instanceof LayerMeasurer )
            renderLayerMsr((LayerMeasurer) obj);
        else if ( obj instanceof ISimCtrlDevice ) {
            // Simulation-control devices become a non-latching CTRL record whose ID comes from the
            // name map rather than from output pins.
            FDSRenderRecord rec = FDS6Const.newRenderRecord("CTRL");
            String id = getNameMap().mapToName("CTRL", obj);
            rec.setValue("ID", id);
            rec.setValue("LATCH", false, false);
            // The INPUT_ID value is left to the pin connections, which resolve it from whatever
            // drives the device's input pin.
            d_pinConnections.markForInputRetrieval(((ISimCtrlDevice)obj).getInputPin(), rec,
                    "INPUT_ID", "INPUT_ID");
            renderCustomFDSProps(rec, obj);
            if ( obj instanceof KillDevice )
                renderKillDevice(rec, (KillDevice) obj);
            else if ( obj instanceof RestartFileDevc )
                renderRestartFileDevice(rec, (RestartFileDevc) obj);
            else
                return false;
        }
        else if ( obj instanceof ISprayer ) {
            if ( obj instanceof Nozzle )
                renderNozzle(d_ramps, d_tables, (Nozzle) obj);
            else if ( obj instanceof Sprinkler )
                renderSprinkler(d_ramps, d_tables, (Sprinkler) obj);
            else return false;
        }
        else if ( obj instanceof IDetector ) {
            if ( obj instanceof SprinklerLink )
                renderSprinklerLink(d_ramps, d_tables, (SprinklerLink) obj);
            else if ( obj instanceof HeatDetector )
                renderHeatDetector(d_ramps, d_tables, (HeatDetector) obj);
            else if ( obj instanceof SmokeDetector )
                renderSmokeDetector(d_ramps, d_tables, (SmokeDetector) obj);
            else if ( obj instanceof Timer )
                renderTimer((Timer) obj);
            else return false;
        }
        else if ( obj instanceof GasPointMeasurer ) {
            if ( obj instanceof Clock )
                renderClock((Clock) obj);
            else if ( obj instanceof Thermocouple )
                renderThemocouple((Thermocouple) obj);
            else if ( obj instanceof GaugeHeatFluxGasMeasurer )
                renderGaugeHeatFluxGasMeasurer((GaugeHeatFluxGasMeasurer) obj);
            else if ( obj instanceof AdiabaticSurfTempGasMeasurer )
                renderAdiabaticSurfTempGasMeasurer((AdiabaticSurfTempGasMeasurer) obj);
            else if ( obj instanceof FEDMeasurer )
                renderFEDMeasurer((FEDMeasurer) obj);
            else
                renderGasPointMeasurer((GasPointMeasurer) obj);
        }
        else if ( obj instanceof SolidPointMeasurer ) {
            if ( obj instanceof PressureCoeffMeasurer )
                renderPressCoeffMsr((PressureCoeffMeasurer) obj);
            else if ( obj instanceof InnerTempMeasurer )
                renderInnerTempMsr((InnerTempMeasurer) obj);
            else if ( obj instanceof GaugeHeatFluxMeasurer )
                renderGaugeHeatFluxMsr((GaugeHeatFluxMeasurer) obj);
            else if ( obj instanceof SolidDensityMeasurer )
                renderSolidDensityMsr((SolidDensityMeasurer) obj);
            else {
                // Generic solid point measurers: pin-based record, quantity, attached location and
                // alarm, with no PROP.
                SolidPointMeasurer msr = (SolidPointMeasurer) obj;
                FDSRenderRecord rec = newDevcRecord(msr.getOutputPins());
                renderSolidPointMeasurer(rec, (SolidPointMeasurer) obj);
                addDevice(msr, rec);
            }
        }
        else if ( obj instanceof PathObscurationMeasurer )
            renderPathObscurationMsr((PathObscurationMeasurer) obj);
        else if ( obj instanceof FlowMeasurer )
            renderFlowMeasurer((FlowMeasurer) obj);
        else if ( obj instanceof AABoxMeasurer )
            renderAABoxMeasurer((AABoxMeasurer) obj);
        else if ( obj instanceof HvacDevice )
            renderHvacDevice((HvacDevice) obj);
        else
            return false;
        return false;
    }

    /**
     * Delegates with forcePinNames set to false.
     */
    private FDSRenderRecord newDevcRecord ( Collection<? extends IOutPin> pins ) {
        return newDevcRecord(pins, false);
    }

    /**
     * Builds the record from all the given pins and returns it whatever the pair's Boolean says,
     * unlike the single-pin overload.
     */
    private FDSRenderRecord newDevcRecord ( Collection<? extends IOutPin> pins, boolean forcePinNames ) {
        return d_pinConnections.generateRecord("DEVC", "ID",
                pins.toArray(new IOutPin[pins.size()])).v1;
    }

    /**
     * Only renderTimer uses this overload; it stops when the result is null.
     */
    private FDSRenderRecord newDevcRecord ( IOutPin pin ) {
        // null when the pin connections report that no record is to be rendered
        Pair<FDSRenderRecord, Boolean> result = d_pinConnections.generateRecord("DEVC", "ID", new IOutPin[] { pin });
        return result.v2 ? result.v1 : null;
    }

    /**
     * The ID is generated from the device's name instead of from output pins; used for HVAC
     * devices.
     */
    private FDSRenderRecord newDevcRecord ( IDevice devc ) {
        FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
        String id = getNameMap().generateName("DEVC", devc.getName());
        rec.setValue("ID", id);
        return rec;
    }

    /**
     * Writes QUANTITY plus whichever qualifier keys (particle, species, material, duct, node) the
     * quantity map fills in for this quantity.
     */
    private void renderQuantity ( FDSRenderRecord rec, IQuantity m ) {
        d_quantityMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", m);
    }

    /**
     * Nested devices are pushed and popped in pairs around the rendering of a preaction
     * sprinkler's synthesized link and nozzle.
     */
    private void pushNestedDevc ( IDevice devc ) {
        d_devcStack.addLast(devc);
    }

    /**
     * Removes the most recent entry; the argument only documents which device is being closed.
     */
    private void popNestedDevc ( IDevice devc ) {
        d_devcStack.removeLast();
    }

    /**
     * Custom FDS properties are applied for every queued device. When nesting is active the record
     * is paired with the outermost parent. Example: while sprinkler S is pushed, its link record
     * is stored as (S, linkRecord).
     */
    private void addDevice ( IPyroObject devc, FDSRenderRecord rec ) {
        if (devc instanceof ICustomFDSPropsContainer)
            renderCustomFDSProps(rec, (ICustomFDSPropsContainer) devc);

        IPyroObject src = !d_devcStack.isEmpty() ? d_devcStack.getFirst() : devc;
        d_devices.add(new Pair<>(src, rec));
    }

    /**
     * Produces up to three DEVC records, one for each enabled quantity, each with its own pins and
     * alarm; it produces none if all three are off.
     */
    private void renderLayerMsr ( LayerMeasurer measurer ) {
        if ( measurer.measureHeight() )
            addLayerRec(measurer, Quantity.LAYER_HEIGHT, measurer.getHeightInfo());
        if ( measurer.measureLowerTemp() )
            addLayerRec(measurer, Quantity.LOWER_TEMPERATURE, measurer.getLowerTempInfo());
        if ( measurer.measureUpperTemp() )
            addLayerRec(measurer, Quantity.UPPER_TEMPERATURE, measurer.getUpperTempInfo());
    }

    /**
     * The beam endpoints become XB, and alarm units come from the unit type of the info's primary
     * pin.
     */
    private void addLayerRec ( IBeamDevice measurer, Quantity msr, MeasureOutInfo pinInfo ) {
        FDSRenderRecord rec = newDevcRecord(pinInfo.getPins());
        renderQuantity(rec, msr.create());
        renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
        renderAlarm(rec, pinInfo.getPin().getUnitType(), pinInfo.getAlarmInfo());
        addDevice(measurer, rec);
    }

    /**
     * A single DEVC along the measurer's beam; the alarm uses the measured quantity's units.
     */
    private void renderPathObscurationMsr ( PathObscurationMeasurer measurer ) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        addDevice(measurer, rec);
    }

    /**
     * Gas-phase quantities are integrated over an area; any other quantity type is integrated over
     * a surface.
     */
    private void renderFlowMeasurer ( FlowMeasurer measurer ) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        Integer ior = null;
        String quantName = rec.getString("QUANTITY");
        if ( measurer.getQuantity().get().quantityType == QuantityType.GAS )
            rec.setValue("SPATIAL_STATISTIC", "AREA INTEGRAL");
        else
            rec.setValue("SPATIAL_STATISTIC", "SURFACE INTEGRAL");
        rec.setValue("QUANTITY", quantName);
        // The range starts at the default bounds. A positive direction raises the lower bound to
        // 0, giving [0, upper]; a negative direction lowers the upper bound to 0, giving [lower,
        // 0]; any other direction keeps both bounds.
        FDSArray<Double> quantityRange = new FDSArray<>(
                Double.valueOf(FDS6Const.DEVC_QUANTITY_RANGE_BOUNDS[0]),
                Double.valueOf(FDS6Const.DEVC_QUANTITY_RANGE_BOUNDS[1]));
        switch ( measurer.getFlowDir() ) {
            case FlowMeasurer.FLOWDIR_POS: // only non-negative values
                quantityRange.set(0, 0.0);
                break;
            case FlowMeasurer.FLOWDIR_NEG: // only non-positive values
                quantityRange.set(1, 0.0);
                break;
        }
        rec.setValue("QUANTITY_RANGE", quantityRange, false);
        renderAARectangle(rec, "XB", measurer.getRect());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        addDevice(measurer, rec);
    }

    /**
     * Box-averaged measurement written with XB taken from the axis-aligned box.
     */
    private void renderAABoxMeasurer ( AABoxMeasurer measurer ) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderQuantity(rec, measurer.getQuantity());
        renderAABox(rec, "XB", measurer.getBox());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
        addDevice(measurer, rec);
    }

    /**
     * HVAC devices get a name-based ID and a quantity only, with no location and no alarm.
     */
    private void renderHvacDevice ( HvacDevice devc ) {
        FDSRenderRecord rec = newDevcRecord(devc);
        renderQuantity(rec, devc.getQuantity());
        addDevice(devc, rec);
    }

    /**
     * Adds the function type to the CTRL record built in the per-object render.
     */
    private void renderRestartFileDevice ( FDSRenderRecord rec, RestartFileDevc devc ) {
        rec.setValue("FUNCTION_TYPE", "RESTART");
    }

    private void renderKillDevice ( FDSRenderRecord rec, KillDevice device ) {
        rec.setValue("FUNCTION_TYPE", "KILL");
    }

    /**
     * Decodes the trip-flag bits into three keys. Example: with the descending flag set,
     * TRIP_DIRECTION is -1, and otherwise it is 1.
     */
    private void renderTripFlags ( FDSRenderRecord rec, int tripFlags ) {
        rec.setValue("INITIAL_STATE", TripFlags.initiallyOn(tripFlags), false);
        rec.setValue("LATCH", TripFlags.latch(tripFlags), false);
        // 1 if rising, -1 if descending
        int tripDirection = TripFlags.tripDirDescending(tripFlags) ? -1 : 1;
        rec.setValue("TRIP_DIRECTION", tripDirection, false);
    }

    /**
     * Takes the unit type from the measured quantity's definition.
     */
    private void renderAlarm ( FDSRenderRecord rec, IQuantity msr, AlarmInfo ai ) {
        renderAlarm(rec, msr.get().unitType, ai);
    }

    /**
     * With an alarm, the setpoint is converted to the SI unit for the unit type and the trip flags
     * are written; without one, only INITIAL_STATE false is written and there is no setpoint.
     */
    private void renderAlarm ( FDSRenderRecord rec, int unitType, AlarmInfo ai ) {
        if ( ai != null ) {
            rec.setValue("SETPOINT", ai.setpoint.getValue(SIUS.unit(unitType)), true);
            renderTripFlags(rec, ai.tripFlags);
        }
        else
            renderDefDeviceProps(rec);
    }

    /**
     * Aspirators are queued in d_asps directly, so they bypass addDevice and its nesting; QUANTITY
     * is fixed rather than taken from the model.
     */
    private void renderAspirator ( Aspirator aspirator ) {
        FDSRenderRecord rec = newDevcRecord(aspirator.getOutputPins());
        rec.setValue("QUANTITY", "ASPIRATION");
        renderFreePointLoc(rec, aspirator.getLocation());
        rec.setValue("BYPASS_FLOWRATE", aspirator.getBypassFlowrate(), true);
        renderAlarm(rec, aspirator.getQuantity(), aspirator.getMsrInfo().getAlarmInfo());
        d_asps.add(new Pair<>(aspirator, rec));
        renderCustomFDSProps(rec, aspirator); //custom properties
    }

    /**
     * A sampler always measures soot density. Its first aspirator line fills the main record, and
     * each further line adds a clone with a fresh ID; for example, three sampling aspirators give
     * three DEVC records. An unsampled sampler keeps a single record with no DEVC_ID.
     */
    private void renderAspiratorSampler ( AspiratorSampler sampler ) {
        ObjectQuantity msr = Quantity.SPEC_DENSITY.create(
                ExSpecList.getPredefinedSpecies("SOOT"));
        FDSRenderRecord rec = newDevcRecord(sampler.getOutputPins());
        renderQuantity(rec, msr);
        renderFreePointLoc(rec, sampler.getLocation());
        renderAlarm(rec, msr, sampler.getMsrInfo().getAlarmInfo());
        d_aspSamplers.add(new Pair<>(sampler, rec));
        renderCustomFDSProps(rec, sampler); //custom properties
        List<ReverseSamplerLine> asps = d_aspSampAspMap.get(sampler);
        if ( asps == null )
            return; // Not sampled by any aspirator
        // Lists are created only when an entry is added, so a mapped sampler has at least one
        // line.
        assert !asps.isEmpty();
        ReverseSamplerLine revLine = asps.get(0);
        // DEVC_ID refers to the ID of the aspirator's first output pin, which the aspirator
        // rendering produced earlier.
        rec.setValue("DEVC_ID", d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
        rec.setValue("FLOWRATE", revLine.d_line.d_flowrate, true);
        rec.setValue("DELAY", revLine.d_line.d_delay, true);
        for ( int i = 1; i < asps.size(); ++i ) {
            // The clone keeps the quantity, location and alarm; only ID, DEVC_ID, FLOWRATE and
            // DELAY are replaced.
            FDSRenderRecord recDup = (FDSRenderRecord) rec.clone();
            String newID = getNameMap().generateName("DEVC", sampler.getName());
            recDup.setValue("ID", newID);
            revLine = asps.get(i);
            recDup.setValue("DEVC_ID", d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
            recDup.setValue("FLOWRATE", revLine.d_line.d_flowrate, true);
            recDup.setValue("DELAY", revLine.d_line.d_delay, true);
            d_aspSamplers.add(new Pair<>(sampler, recDup));
        }
    }

    /**
     * The PROP is keyed by the thermocouple object itself, so each thermocouple gets its own PROP,
     * named after the device.
     */
    private void renderThemocouple ( Thermocouple thermocouple ) {
        Consumer<FDSRenderRecord> init = ( propRec ) -> {
            propRec.setValue("DIAMETER", thermocouple.getBeadDiameter(), false);
            propRec.setValue("EMISSIVITY", thermocouple.getEmissivity(), false);
            propRec.setValue("DENSITY", thermocouple.getBeadDensity(), false);
            propRec.setValue("SPECIFIC_HEAT", thermocouple.getBeadSpecHeat(), false);
        };
        // The init function runs only when no PROP exists yet for this key and custom-property
        // set.
        FDSRenderRecord propRec = getPropRecord(init, thermocouple,
                String.format(Intl.intl("%s props"), thermocouple.getName()),
                thermocouple);
        FDSRenderRecord rec = newDevcRecord(thermocouple.getOutputPins());
        renderPropRef(rec, propRec);
        renderGasPointMeasurer(rec, thermocouple);
        addDevice(thermocouple, rec);
    }

    /**
     * A clock has no location of its own, so it sits at the time location taken from the first
     * grid.
     */
    private void renderClock ( Clock clock ) {
        FDSRenderRecord rec = newDevcRecord(clock.getOutputPins());
        renderQuantity(rec, clock.getQuantity());
        renderFreePointLoc(rec, getTimeLoc());
        renderAlarm(rec, clock.getQuantity(), clock.getMsrInfo().getAlarmInfo());
        addDevice(clock, rec);
    }

    /**
     * The PROP holds the gauge temperature and heat transfer coefficient; the helper called last
     * also queues the record.
     */
    private void renderGaugeHeatFluxGasMeasurer ( GaugeHeatFluxGasMeasurer measurer ) {
        Consumer<FDSRenderRecord> init = ( propRec ) -> {
            propRec.setValue("GAUGE_TEMPERATURE", measurer.getGaugeTemperature(), false);
            propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoefficient(), false);
        };
        FDSRenderRecord propRec = getPropRecord(init, measurer,
                String.format(Intl.intl("%s props"), measurer.getName()),
                measurer);
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderPropRef(rec, propRec);
        // This overload fills the gas point values and then queues the record.
        renderGasPointMeasurer(measurer, rec);
    }

    private void renderAdiabaticSurfTempGasMeasurer ( AdiabaticSurfTempGasMeasurer measurer ) {
        Consumer<FDSRenderRecord> init = ( propRec ) -> {
            propRec.setValue("EMISSIVITY", measurer.getEmissivity(), true);
            propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoeff(), false);
        };
        FDSRenderRecord propRec = getPropRecord(init, measurer,
                String.format(Intl.intl("%s props"), measurer.getName()),
                measurer);
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderPropRef(rec, propRec);
        renderGasPointMeasurer(measurer, rec);
    }

    /**
     * The PROP holds the activity level; the point values and alarm come from the shared gas point
     * helper.
     */
    private void renderFEDMeasurer ( FEDMeasurer fedm ) {
        Consumer<FDSRenderRecord> init = ( propRec ) -> {
            propRec.setValue("FED_ACTIVITY", fedm.getActivityLevel(), false);
        };
        FDSRenderRecord propRec = getPropRecord(init, fedm,
                String.format(Intl.intl("Activity Level"), fedm.getName()),
                fedm);
        FDSRenderRecord rec = newDevcRecord(fedm.getOutputPins());
        renderPropRef(rec, propRec);
        renderGasPointMeasurer(rec, fedm);
        addDevice(fedm, rec);
    }

    /**
     * Entry point for plain gas point measurers; it creates the record from the output pins.
     */
    private void renderGasPointMeasurer ( GasPointMeasurer measurer ) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderGasPointMeasurer(measurer, rec);
    }

    /**
     * Fills the record and queues it; the argument order tells it apart from the fill-only
     * overload.
     */
    private void renderGasPointMeasurer ( GasPointMeasurer measurer, FDSRenderRecord rec ) {
        renderGasPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }

    /**
     * Fill only: quantity, free location and alarm. The caller decides when to queue the record.
     */
    private void renderGasPointMeasurer ( FDSRenderRecord rec, GasPointMeasurer measurer ) {
        renderQuantity(rec, measurer.getQuantity());
        renderFreePointLoc(rec, measurer.getLocation());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
    }

    /**
     * The PROP holds the gauge temperature, emissivity and heat transfer coefficient; the DEVC
     * carries the attached location.
     */
    private void renderGaugeHeatFluxMsr ( GaugeHeatFluxMeasurer measurer ) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        Consumer<FDSRenderRecord> propInit = ( propRec ) -> {
            propRec.setValue("GAUGE_TEMPERATURE", measurer.getGaugeTemperature(), false);
            propRec.setValue("GAUGE_EMISSIVITY", measurer.getGaugeEmissivity(), false);
            propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoefficient(), false);
        };
        FDSRenderRecord propRec = getPropRecord(propInit, measurer,
                String.format(Intl.intl("%s props"), measurer.getName()),
                measurer);
        renderPropRef(rec, propRec);
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }

    /**
     * DEPTH is written before the shared solid point values.
     */
    private void renderInnerTempMsr ( InnerTempMeasurer measurer ) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        rec.setValue("DEPTH", measurer.getDepth(), false);
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }

    private void renderSolidDensityMsr ( SolidDensityMeasurer measurer ) {
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        rec.setValue("DEPTH", measurer.getDepth(), false);
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }

    /**
     * The PROP carries only the characteristic velocity.
     */
    private void renderPressCoeffMsr ( PressureCoeffMeasurer measurer ) {
        Consumer<FDSRenderRecord> propInit = ( propRec ) -> {
            propRec.setValue("CHARACTERISTIC_VELOCITY", measurer.getCharacteristicVel(), false);
        };
        FDSRenderRecord propRec = getPropRecord(propInit, measurer,
                String.format(Intl.intl("%s props"), measurer.getName()),
                measurer);
        FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
        renderPropRef(rec, propRec);
        renderSolidPointMeasurer(rec, measurer);
        addDevice(measurer, rec);
    }

    /**
     * Solid measurers use a face-attached location, so IOR is written from the face normal instead
     * of ORIENTATION.
     */
    private void renderSolidPointMeasurer ( FDSRenderRecord rec, SolidPointMeasurer measurer ) {
        renderQuantity(rec, measurer.getQuantity());
        renderAttachedPointLoc(rec, measurer.getAttachedLocation());
        renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
    }

    /**
     * Uses the minimum corner of the first grid collected so far, converted to length units. Only
     * grids that reached the per-object render earlier count; with none, a default point is used.
     */
    private FreePointLoc getTimeLoc () {
        if ( d_grids.isEmpty() ) // Make up reasonable default
            return new FreePointLoc();
        Grid g = d_grids.get(0);
        UnitPoint3D min = g.getMinPoint();
        return new FreePointLoc(new Point(min.getPoint3dValue(Geometry.LU)));
    }

    /**
     * Only the timer's first output pin is used; when the pin connections decline to produce a
     * record, nothing is queued.
     */
    private void renderTimer ( Timer timer ) {
        FDSRenderRecord rec = newDevcRecord(timer.getOutputPins().get(0));
        if ( rec == null )
            return;
        renderQuantity(rec, Quantity.TIME.create());
        FreePointLoc loc = getTimeLoc();
        renderFreePointLoc(rec, loc);
        renderAlarm(rec, Quantity.TIME.create(), timer.getAlarmInfo());
        addDevice(timer, rec);
    }

    /**
     * The PROP comes from the detector's model. The detector's own custom PROP properties take
     * part in the key, so they can split one model into several PROPs.
     */
    private void renderSmokeDetector ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, SmokeDetector obj ) {
        FDSRenderRecord propRec = renderSmokeLinkModel(obj, obj.getModel());
        FDSRenderRecord rec = newDevcRecord(obj.getOutputPins());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, obj.getLocation());
        renderTripFlags(rec, obj.getTripFlags());
        addDevice(obj, rec);
    }

    /**
     * Called with a null device when a model is rendered on its own; the quantity is fixed for
     * smoke detector PROPs.
     */
    private FDSRenderRecord renderSmokeLinkModel ( IDevice devc, SmokeLinkModel model ) {
        Consumer<FDSRenderRecord> propInit = ( propRec ) -> {
            propRec.setValue("QUANTITY", "CHAMBER OBSCURATION");
            renderSmokeLinkModel(propRec, d_ramps, d_tables, model);
        };
        return getPropRecord(propInit, devc, model);
    }

    /**
     * The Cleary form writes four lag parameters and the Heskestad form writes one length; any
     * other spec writes neither. SPEC_ID is written only when a smoke species is set.
     */
    private void renderSmokeLinkModel ( FDSRenderRecord rec, Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, SmokeLinkModel obj ) {
        rec.setValue("ACTIVATION_OBSCURATION", obj.getActivationObscuration(), false);
        if ( obj.getSmokeSpecies() != null )
            rec.setValue("SPEC_ID", obj.getSmokeSpecies().getName());
        SmokeLinkModel.ISpec spec = obj.getSpec();
        if ( spec instanceof SmokeLinkModel.Cleary ) {
            SmokeLinkModel.Cleary cspec = (SmokeLinkModel.Cleary) spec;
            rec.setValue("ALPHA_E", cspec.d_eAlpha, true);
            rec.setValue("BETA_E", cspec.d_eBeta, true);
            rec.setValue("ALPHA_C", cspec.d_cAlpha, true);
            rec.setValue("BETA_C", cspec.d_cBeta, true);
        }
        else if ( spec instanceof SmokeLinkModel.Heskestad ) {
            SmokeLinkModel.Heskestad hspec = (SmokeLinkModel.Heskestad) spec;
            rec.setValue("LENGTH", hspec.d_length, true);
        }
        renderCustomFDSProps(rec, obj);
    }

    /**
     * Same pattern as the smoke detector, using the heat link model's PROP.
     */
    private void renderHeatDetector ( Map<String, Ramp> ramps, Map<String, List<List<Double>>> tables, HeatDetector obj ) {
        FDSRenderRecord propRec = renderHeatLinkModel(obj, obj.getModel());
        FDSRenderRecord rec = newDevcRecord(obj.getOutputPins());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, obj.getLocation());
        renderTripFlags(rec, obj.getTripFlags());
        addDevice(obj, rec);
    }

    private FDSRenderRecord renderHeatLinkModel ( IDevice devc, HeatLinkModel model ) {
        Consumer<FDSRenderRecord> propInit = ( propRec ) -> {
            propRec.setValue("QUANTITY", "LINK TEMPERATURE");
            renderHeatLinkModel(propRec, d_ramps, d_tables, model);
        };
        return getPropRecord(propInit, devc, model);
    }

    /**
     * INITIAL_TEMPERATURE is written only when set; the activation temperature and RTI are always
     * written.
     */
    private void renderHeatLinkModel ( FDSRenderRecord rec, Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, HeatLinkModel obj ) {
        if ( obj.getInitialTemp() != null )
            rec.setValue("INITIAL_TEMPERATURE", obj.getInitialTemp(), false);
        rec.setValue("ACTIVATION_TEMPERATURE", obj.getActivationTemp(), true);
        rec.setValue("RTI", obj.getRti(), false);
        renderCustomFDSProps(rec, obj);
    }

    /**
     * Stand-alone link: the record comes from the link's own output pins.
     */
    private void renderSprinklerLink ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, SprinklerLink link ) {
        FDSRenderRecord rec = newDevcRecord(link.getOutputPins());
        renderSprinklerLink(ramps, tables, link, rec);
    }

    /**
     * Shared by stand-alone links and by preaction sprinklers, which pass a record built from the
     * sprinkler's pins.
     */
    private void renderSprinklerLink ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, SprinklerLink link, FDSRenderRecord rec ) {
        FDSRenderRecord propRec = renderSprinklerLinkModel(link, link.getModel());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, link.getLocation());
        renderTripFlags(rec, link.getTripFlags());
        addDevice(link, rec);
    }

    /**
     * A sprinkler with a dry pipe is expanded into a link, a nozzle and controls; otherwise it
     * becomes a single DEVC.
     */
    private void renderSprinkler ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, Sprinkler sprk ) {
        if ( sprk.getDryPipe() != null )
            renderSprinklerPreAct(ramps, tables, sprk);
        else
            renderSprinklerSimple(ramps, tables, sprk);
    }

    /**
     * Traditional link: one PROP combines the link and spray values and is keyed by both objects.
     * Quantity link: the PROP comes from the spray model alone, and the DEVC carries the quantity
     * and setpoint.
     */
    private void renderSprinklerSimple ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, Sprinkler sprk ) {
        Sprinkler.LinkModel linkModel = sprk.getLinkModel();
        SprayModel sprayModel = sprk.getSprayModel();
        FDSRenderRecord propRec;
        if ( linkModel instanceof Sprinkler.TraditionalModel ) {
            Sprinkler.TraditionalModel tradLink = (Sprinkler.TraditionalModel) linkModel;
            Consumer<FDSRenderRecord> propInit = ( rec ) -> {
                rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
                // False here, so custom properties are not applied twice; their union is applied
                // once below.
                renderSprinklerLinkModel(rec, ramps, tables, tradLink.d_link, false);
                renderSprayModel(rec, ramps, tables, sprayModel, false);
                CustomFDSProps cprops = CustomFDSProps.union(
                        tradLink.d_link.getCustomFDSProps("PROP"),
                        sprayModel.getCustomFDSProps("PROP"));
                renderCustomFDSProps(rec, cprops);
            };
            // The shared name is used only when both names match; otherwise null lets
            // getPropRecord join them, so link L and spray S give base ID "L_S".
            String name = tradLink.d_link.getName().equals(sprayModel.getName()) ?
                    sprayModel.getName() : null;
            propRec = getPropRecord(propInit, sprk, name,
                    new NamedPyroObject[] { tradLink.d_link, sprayModel });
        }
        else // Quantity model
            propRec = renderSprayModel(sprk, sprayModel);
        FDSRenderRecord devcRec = newDevcRecord(sprk.getOutputPins());
        renderPropRef(devcRec, propRec);
        renderFreePointLoc(devcRec, sprk.getLocation());
        devcRec.setValue("INITIAL_STATE", linkModel.d_initState, false);
        devcRec.setValue("LATCH", linkModel.d_latch, false);
        if ( linkModel instanceof Sprinkler.QuantityModel ) {
            Sprinkler.QuantityModel quanModel = (Sprinkler.QuantityModel) linkModel;
            renderQuantity(devcRec, quanModel.d_quantity);
            // The setpoint is converted to the SI unit for the quantity's unit type.
            Unit u = SIUS.unit(quanModel.d_quantity.get().unitType);
            double setPoint = quanModel.d_setPoint.getValue(u);
            devcRec.setValue("SETPOINT", setPoint, false);
        }
        addDevice(sprk, devcRec);
    }

    /**
     * Copies only the custom record types that the destination already declares; other source
     * types are skipped.
     */
    private void copyCustomRecords ( ICustomFDSPropsContainer src, ICustomFDSPropsContainer dest ) {
        Set<String> dtypes = new HashSet<>(dest.getCustomFDSTypes());
        for ( String type : src.getCustomFDSTypes() ) {
            if ( !dtypes.contains(type) )
                continue;
            dest.setCustomFDSProps(type, src.getCustomFDSProps(type));
        }
    }

    /**
     * Builds a nozzle and a link device from the sprinkler and wires them: link alarm into the
     * pipe's OR, then its delay, then an AND with the link alarm, then the nozzle input. The dry
     * pipe must have been in the bulk render's collection, otherwise no control chain exists for
     * it.
     */
    private void renderSprinklerPreAct ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, Sprinkler sprk ) {
        Nozzle nozzle = new Nozzle(String.format(
                Intl.intl("%s_NOZZLE"), sprk.getName()),
                sprk.getSprayModel(),
                sprk.getLocation());
        Sprinkler.LinkModel linkModel = sprk.getLinkModel();
        // The link is named after the sprinkler and its link alarm pin.
        String linkName = String.format("%s_%s", sprk.getName(), sprk.getLinkAlarmPin().getName());
        IOutPin linkOutPin = sprk.getLinkAlarmPin();
        IDevice link;
        if ( linkModel instanceof Sprinkler.TraditionalModel ) {
            SprinklerLinkModel model = ((Sprinkler.TraditionalModel) linkModel).d_link;
            SprinklerLink sprkLink = new SprinklerLink(linkName, model, sprk.getLocation());
            link = sprkLink;
        }
        else {
            Sprinkler.QuantityModel model = (Sprinkler.QuantityModel) linkModel;
            GasPointMeasurer msr = new GasPointMeasurer(linkName, model.d_quantity, sprk.getLocation());
            // A quantity link becomes a gas point measurer whose alarm fires at the model's
            // setpoint.
            msr.getMsrInfo().setAlarmInfo(new AlarmInfo(model.d_setPoint));
            link = msr;
        }
        // Anything driving the sprinkler's freeze pin is connected to the link's input as well.
        if ( link instanceof IFreezable ) {
            IFreezable flink = (IFreezable) link;
            for ( IOutPin out : sprk.getFreezePin().getConnections() ) {
                assert flink.getInputPin().canConnect(out);
                flink.getInputPin().connect(out);
            }
        }
        copyCustomRecords(sprk, link);
        // Add dry pipe control
        assert sprk.getDryPipe() != null;
        DryPipeCtrl ctrl = d_dryPipeCtrlMap.get(sprk.getDryPipe());
        // Every sprinkler on the same pipe connects its link alarm to the same OR input.
        ctrl.getInputPin().connect(linkOutPin);

        AndOp thresholdOp = new AndOp();
        thresholdOp.setName(String.format(Intl.intl("%s_input"), nozzle.getName()));

        // The AND receives both the delayed pipe signal and the sprinkler's own link alarm.
        thresholdOp.getInputPin().connect(ctrl.getOutputPins().get(0));
        thresholdOp.getInputPin().connect(linkOutPin);
        // Nozzle is driven by the dry pipe delay AND the link alarm
        nozzle.getInputPin().connect(thresholdOp.getOutputPins().get(0));
        // Add the AND control
        d_addedControls.add(thresholdOp);
        // Add devices
        pushNestedDevc(sprk); // Render devices nested within parent sprinkler
        // The link record is built from the sprinkler's link alarm and quantity pins, so
        // references to those pins resolve to this record.
        FDSRenderRecord linkRec = newDevcRecord(Arrays.asList(sprk.getLinkAlarmPin(),
                sprk.getLinkQuantityPin()),
                false);
        if ( link instanceof SprinklerLink )
            renderSprinklerLink(ramps, tables, (SprinklerLink) link, linkRec);
        else
            renderGasPointMeasurer((GasPointMeasurer) link, linkRec);
        // The nozzle record is built from the sprinkler's nozzle alarm pin.
        FDSRenderRecord nozzleRec = newDevcRecord(Collections.singletonList(sprk.getNozzleAlarmPin()), false);
        renderNozzle(ramps, tables, nozzle, nozzleRec);
        popNestedDevc(sprk);
    }

    /**
     * Stand-alone nozzle: the record comes from the nozzle's own output pins.
     */
    private void renderNozzle ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, Nozzle nozzle ) {
        FDSRenderRecord rec = newDevcRecord(nozzle.getOutputPins());
        renderNozzle(ramps, tables, nozzle, rec);
    }

    /**
     * Only the first resolved input is examined. With no inputs the nozzle is on from time 0. A
     * timer input copies the timer's setpoint in seconds and its trip flags. Another device's
     * output goes through a new AND CTRL. Any other source is written to CTRL_ID or DEVC_ID by the
     * pin connections.
     */
    private void renderNozzle ( Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, Nozzle nozzle, FDSRenderRecord rec ) {
        FDSRenderRecord propRec = renderSprayModel(nozzle, nozzle.getSprayModel());
        renderPropRef(rec, propRec);
        renderFreePointLoc(rec, nozzle.getLocation());
        Set<IOutPin> inputs = PinConnectionRenderer.finalizeInputs(nozzle.getInputPin());
        if ( !inputs.isEmpty() ) { // Nozzle controlled by timer or has other inputs
            renderDefDeviceProps(rec);
            IOutPin outPin = inputs.iterator().next();
            if ( outPin.getAttachedSource() instanceof Timer ) {
                Timer timer = (Timer) outPin.getAttachedSource();
                rec.setValue("QUANTITY", "TIME");
                rec.setValue("SETPOINT", timer.getAlarmInfo().setpoint.getValue(SI.SECOND));
                renderTripFlags(rec, timer.getTripFlags());
                addDevice(nozzle, rec);
            }
            else {
                rec.setValue("LATCH", false, false);
                rec.setValue("QUANTITY", "CONTROL");
                if ( outPin.getAttachedSource() instanceof IDevice ) {
                    // A device output cannot drive the nozzle directly, so a one-input ALL control
                    // is inserted, and the nozzle points at it through CTRL_ID.
                    AControl intCtrl = new AndOp();
                    intCtrl.getInputPin().connect(outPin);
                    Pair<FDSRenderRecord, Boolean> intRes = d_pinConnections.generateRecord(
                            "CTRL", "ID",
                            new IOutPin[] { intCtrl.getOutputPins().get(0) });
                    // The CTRL fields and CTRL_ID are written only when the pin connections report
                    // the record is to be rendered.
                    if ( intRes.v2 ) {
                        intRes.v1.setValue("FUNCTION_TYPE", "ALL");
                        intRes.v1.setValue("LATCH", false, false);
                        intRes.v1.setValue("INITIAL_STATE", false, false);
                        rec.setValue("CTRL_ID", intRes.v1.getString("ID"));
                    }
                    d_pinConnections.markForInputRetrieval(intCtrl.getInputPin(), intRes.v1,
                            "INPUT_ID", "INPUT_ID");
                    addDevice(nozzle, rec);
                }
                else {
                    // Here the record is registered with the pin connections rather than queued
                    // through addDevice.
                    d_pinConnections.markForInputRetrieval(nozzle.getInputPin(), rec,
                            "CTRL_ID", "DEVC_ID");
                    renderCustomFDSProps(rec, nozzle);
                }
            }
        }
        else {
            // No inputs: a TIME setpoint of 0 makes the nozzle active from the start.
            rec.setValue("QUANTITY", "TIME");
            rec.setValue("SETPOINT", 0.0);
            addDevice(nozzle, rec);
        }
    }

    /**
     * Custom model properties are included because this PROP belongs to the link alone.
     */
    private FDSRenderRecord renderSprinklerLinkModel ( IDevice devc, SprinklerLinkModel model ) {
        Consumer<FDSRenderRecord> propInit = ( propRec ) -> {
            propRec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
            renderSprinklerLinkModel(propRec, d_ramps, d_tables, model, true);
        };
        return getPropRecord(propInit, devc, model);
    }

    private void renderSprinklerLinkModel ( FDSRenderRecord rec, Map<String, Ramp> ramps,
            Map<String, List<List<Double>>> tables, SprinklerLinkModel obj,
            boolean renderCustom ) {
        if ( obj.getInitialTemp() != null )
            rec.setValue("INITIAL_TEMPERATURE", obj.getInitialTemp(), false);
        rec.setValue("ACTIVATION_TEMPERATURE", obj.getActivationTemp(), true);
        rec.setValue("RTI", obj.getRti(), false);
        rec.setValue("C_FACTOR", obj.getCFactor(), false);
        if ( renderCustom )
            renderCustomFDSProps(rec, obj);
    }

    private FDSRenderRecord renderSprayModel ( IDevice devc, SprayModel model ) {
        Consumer<FDSRenderRecord> propInit = ( propRec ) -> {
            renderSprayModel(propRec, d_ramps, d_tables, model, true);
        };
        return getPropRecord(propInit, devc, model);
    }

    /**
     * getPropRecord sets ID before running its init function, so this read returns the PROP ID
     * that names this model's ramps and tables.
     */
    private void renderSprayModel ( FDSRenderRecord rec, Map<String, Ramp> ramps, Map<String, List<List<Double>>> tables, SprayModel obj, boolean renderCustom ) {
        String id = (String) rec.get("ID");
        rec.setValue("PART_ID", getNameMap().getName(obj.getParticle()));
        rec.setValue("OFFSET", obj.getSprayOffset(), false);
        rec.setValue("PARTICLES_PER_SECOND", obj.getDropsPerSecond(), false);
        renderFlowRate(rec, id, ramps, obj.getFlowRate());
        renderJets(rec, id, tables, obj.getJets());
        if ( renderCustom )
            renderCustomFDSProps(rec, obj);
    }

    /**
     * Explicit rates write FLOW_RATE, and pressurized rates write the K-factor and operating
     * pressure. Varying rates add a pressure ramp named after the PROP ID, plus whichever optional
     * values are present. The time function is written for every rate type.
     */
    private void renderFlowRate ( FDSRenderRecord rec,
            String id, Map<String, Ramp> ramps, SprayModel.FlowRate rate ) {
        if ( rate instanceof SprayModel.ExplicitFlowRate ) {
            SprayModel.ExplicitFlowRate efr = (SprayModel.ExplicitFlowRate) rate;
            rec.setValue("FLOW_RATE", efr.d_rate);
        }
        else if ( rate instanceof SprayModel.PressurizedFlowRate ) {
            SprayModel.PressurizedFlowRate pfr = (SprayModel.PressurizedFlowRate) rate;
            rec.setValue("K_FACTOR", pfr.d_kFactor, true);
            rec.setValue("OPERATING_PRESSURE", pfr.d_opPressure, true);
        }
        else if ( rate instanceof SprayModel.VaryingFlowRate ) {
            SprayModel.VaryingFlowRate vfr = (SprayModel.VaryingFlowRate) rate;
            String rName = RampRenderer.createID(getNameMap(), id, "PRESSURE_RAMP");
            ramps.put(rName, vfr.d_pressureRamp);
            rec.setValue("PRESSURE_RAMP", rName, false);
            if ( vfr.d_kFactor != null)
                rec.setValue("K_FACTOR", vfr.d_kFactor, true);
            if ( vfr.d_opPressure != null )
                rec.setValue("OPERATING_PRESSURE", vfr.d_opPressure, true);
            if ( vfr.d_rate != null )
                rec.setValue("FLOW_RATE", vfr.d_rate, true);
        }
        renderTimeFunc(rec, getNameMap(), ramps, id, rate.d_ramp,
                "FLOW_RAMP", "FLOW_TAU");
    }

    /**
     * One jet writes a velocity or an orifice diameter and SPRAY_ANGLE, with two angles for a
     * conical spray and four otherwise. No jets writes nothing. Several jets become a table with
     * one row per jet; for example, two jets give two rows.
     */
    private void renderJets ( FDSRenderRecord rec, String id,
            Map<String, List<List<Double>>> tables, List<SprayModel.Jet> jets ) {
        if ( jets.size() == 1 ) {
            SprayModel.Jet jet = jets.get(0);
            if ( jet.d_velocity != null ) {
                assert jet.d_orificeDiam == null;
                rec.setValue("PARTICLE_VELOCITY", jet.d_velocity, true);
            }
            else {
                assert jet.d_orificeDiam != null;
                rec.setValue("ORIFICE_DIAMETER", jet.d_orificeDiam, true);
            }
            FDSArray<UnitDouble> angles = new FDSArray<>(FDS6Const.PROP_SPRAY_ANGLE_DIMENSIONS);
            if ( jet.isConicalSpray() )
                angles.set(0, jet.d_lat1, jet.d_lat2);
            else
                angles.set(0, jet.d_lat1, jet.d_lat2, jet.d_long1, jet.d_long2);
            rec.setValue("SPRAY_ANGLE", angles);
        }
        else {
            if ( jets.isEmpty() )
                return;
            String tableName = TableRenderer.createID(getNameMap(), id, "SPRAY_PATTERN_TABLE");
            List<List<Double>> table = new ArrayList<List<Double>>(jets.size());
            for ( SprayModel.Jet jet : jets ) {
                // Row layout: four angles in degrees, velocity in SI velocity units, then the flow
                // fraction.
                List<Double> jetData = Arrays.asList(
                        jet.d_lat1.getValue(NonSI.DEGREE_ANGLE),
                        jet.d_lat2.getValue(NonSI.DEGREE_ANGLE),
                        jet.d_long1.getValue(NonSI.DEGREE_ANGLE),
                        jet.d_long2.getValue(NonSI.DEGREE_ANGLE),
                        jet.d_velocity.getValue(SIUS.unit(UnitSystem.VELOCITY)), // velocity units
                        jet.d_flowFrac);
                table.add(jetData);
            }
            tables.put(tableName, table);
            rec.setValue("SPRAY_PATTERN_TABLE", tableName);
        }
    }

    /**
     * Default state for devices without an alarm: initially off.
     */
    private void renderDefDeviceProps ( FDSRenderRecord rec ) {
        rec.setValue("INITIAL_STATE", false, false);
    }

    /**
     * The location must be a point geometry; it is written as XYZ in length units, together with
     * the orientation vector and rotation.
     */
    private void renderFreePointLoc ( FDSRenderRecord rec, FreePointLoc loc ) {
        IGeom pointGeom = loc.d_geom;
        assert pointGeom instanceof Point;
        renderLoc(rec, "XYZ", new UnitPoint3D(((Point) pointGeom).loc, Geometry.LU));
        Vector3d orient = loc.d_orientation;
        FDSArray<Double> orientArr = new FDSArray<>(
                orient.x, orient.y, orient.z);
        rec.setValue("ORIENTATION", orientArr, false);
        rec.setValue("ROTATION", loc.d_rotation, false);
    }

    /**
     * The face normal is converted to an FDS axis index for IOR.
     */
    private void renderAttachedPointLoc ( FDSRenderRecord rec, AttachedPointLoc loc ) {
        renderLoc(rec, "XYZ", loc.d_location);
        int ior = GeomUtil.toFDSVec(loc.d_faceNormal);
        rec.setValue("IOR", ior, false);
        rec.setValue("ROTATION", loc.d_rotation, false);
    }

    /**
     * Convenience overload with no name override, so the ID is built from the objects' names.
     */
    private <T extends INamed> FDSRenderRecord getPropRecord ( Consumer<FDSRenderRecord> initFunc,
            IDevice devc, T... objs ) {
        return getPropRecord(initFunc, devc, null, objs);
    }

    /**
     * The key combines the device's custom PROP properties with the identities of the objects, so
     * devices sharing models and custom properties get one PROP. A null device gives an empty
     * property map. The first request for a key creates, names and fills the record; later
     * requests return it unchanged.
     */
    private <T extends INamed> FDSRenderRecord getPropRecord ( Consumer<FDSRenderRecord> initFunc,
            IDevice devc, String overrideName, T... objs ) {
        Map<String, String> cprops = Collections.emptyMap();
        if ( devc != null && devc.getCustomFDSTypes().contains("PROP") )
            cprops = devc.getCustomFDSProps("PROP").getProps();
        PropHasher<T> hasher = new PropHasher<>(cprops, objs);
        return d_propMap.computeIfAbsent(hasher, (h) -> {
            FDSRenderRecord rec = FDS6Const.newRenderRecord("PROP");
            String baseID;
            if ( overrideName != null )
                baseID = overrideName;
            else {
                baseID = "";
                for ( T obj : objs ) {
                    // Names are joined with underscores; for example, objects named A and B give
                    // base "A_B", which the name map then makes unique.
                    if ( baseID.length() != 0 )
                        baseID += "_";
                    baseID += obj.getName();
                }
            }
            String id = getNameMap().generateName("PROP", baseID);
            rec.setValue("ID", id);
            // The init function runs after the ID is set, and the device's custom properties are
            // applied after the init values.
            initFunc.accept(rec);
            if ( devc != null )
                renderCustomFDSProps(rec, devc);
            d_revPropMap.put(rec, hasher);
            return rec;
        });
    }

    /**
     * A PROP counts as empty when it has no unknown custom properties and either no properties or
     * only ID. Example: {ID} alone is empty, and {ID, RTI} is not.
     */
    private boolean arePropsSet ( FDSRenderRecord rec ) {
        Map<String, Object> props = rec.getProperties();
        List<FDSRecord.UnknownProp> custom = rec.getUnknownProps();
        boolean notSet = custom.isEmpty() && (props.size() == 0 || props.size() == 1
                && props.keySet().iterator().next().equals("ID"));
        return !notSet;
    }

    /**
     * An empty PROP is removed from both maps, so it is never written and the device gets no
     * PROP_ID; a later request with the same key builds it again.
     */
    private void renderPropRef ( FDSRenderRecord devcRec, FDSRenderRecord propRec ) {
        if ( arePropsSet(propRec) ) // Only set PROP_ID for non-empty PROPs
            devcRec.setValue("PROP_ID", propRec.get("ID"));
        else {
            PropHasher hasher = d_revPropMap.remove(propRec);
            d_propMap.remove(hasher);
        }
    }

    /**
     * Equal when the custom property maps are equal and the object arrays hold the same instances
     * in the same order. The hash adds the map hash to each object's hash, so it does not depend
     * on order, and equal keys always hash alike.
     */
    private static class PropHasher<T> {
        private final Map<String, String> d_customProps;
        private final T[] d_objs;

        public PropHasher ( Map<String, String> customProps, T... objs ) {
            // At least one object is required; getPropRecord callers pass the model or the device
            // itself.
            assert objs.length > 0;
            d_customProps = customProps;
            d_objs = objs;
        }

        @Override
        public int hashCode () {
            int code = d_customProps.hashCode();
            for ( T o : d_objs )
                code += o.hashCode();
            return code;
        }

        @Override
        public boolean equals ( Object obj ) {
            if ( !(obj instanceof PropHasher) )
                return false;
            PropHasher hasher = (PropHasher) obj;
            if ( !d_customProps.equals(hasher.d_customProps) )
                return false;
            if ( d_objs.length != hasher.d_objs.length )
                return false;
            for ( int i = 0; i < d_objs.length; ++i )
                if ( d_objs[i] != hasher.d_objs[i] )
                    return false;
            return true;
        }
    }

    /**
     * Combines every link alarm on a dry pipe through an OR and delays the result by the pipe's
     * delay. Both controls are queued in d_addedControls when the chain is built.
     */
    private class DryPipeCtrl {
        private final OrOp or;
        private final TimeDelayCtrl timeDelay;
        private final IOutPin d_outPin;
        private final IInPin d_inPin;

        public DryPipeCtrl ( DryPipe dryPipe ) {
            or = new OrOp();
            or.setName(String.format(Intl.intl("%s_inputs"), dryPipe.getName()));
            d_inPin = or.getInputPin();
            timeDelay = new TimeDelayCtrl(dryPipe.getDelay());
            timeDelay.setName(String.format(Intl.intl("%s_delay"), dryPipe.getName()));
            // Connect OR and time delay; return time delay out pin
            timeDelay.getInputPin().connect(or.getOutputPins().get(0));
            d_outPin = timeDelay.getOutputPins().get(0);

            d_addedControls.add(or);
            d_addedControls.add(timeDelay);
        }
        /**
         * A single output: the delayed signal.
         */
        public List<? extends IOutPin> getOutputPins () {
            return Arrays.asList(d_outPin);
        }
        /**
         * Link alarms connect here, on the OR's input.
         */
        public IInPin getInputPin () {
            return d_inPin;
        }
    }
}
