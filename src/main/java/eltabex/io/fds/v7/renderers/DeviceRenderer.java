/*
 * Turns device objects, device models and grids into DEVC, CTRL and PROP render records, and
 * queues most of them instead of writing them straight away. The collection-level render does a
 * pre-pass first: it indexes aspirator sampler lines, renders aspirators and samplers, and builds
 * one composite control for each dry pipe. It then calls the inherited render, and the per-object
 * override dispatches on type to methods that fill a record and queue it through addDevice. PROP
 * records are shared through d_propMap, keyed by PropHasher, and the ramps, tables and controls
 * created along the way collect in instance fields. doneRendering then writes the added controls,
 * PROP records, ramps and tables, and finally the sampler, aspirator and device records, in that
 * order.
 */
package eltabex.io.fds.v7.renderers;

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
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;
import eltabex.io.fds.v7.common.GeomUtil;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class DeviceRenderer extends AFDS7UniqueRenderer {
   /**
    * Receives the controls this class creates (dry-pipe OR and delay pairs, pre-action AND gates)
    * when doneRendering runs.
    */
   private final ControlRenderer d_ctrlRenderer;
   /**
    * Generates DEVC and CTRL records with IDs for output pins, looks up those IDs, and defers
    * filling input-ID keys on records until pin sources are resolved.
    */
   private final PinConnectionRenderer d_pinConnections;
   private final FDS7QuantityMap d_quantityMap;
   
   /**
    * Shared PROP records, keyed by the objects that produced them plus the device's custom PROP
    * settings. Insertion order is kept, so PROP records are written in the order they were first
    * created.
    */
   private final Map<PropHasher, FDSRenderRecord> d_propMap;
   /**
    * Maps a PROP record back to its key, so renderPropRef can remove a PROP that ended up holding
    * only its ID.
    */
   private final Map<FDSRenderRecord, PropHasher> d_revPropMap;
   /**
    * Queued device records, each paired with the object credited as its source. For nested renders
    * this is the outer sprinkler, not the generated link or nozzle.
    */
   private final List<Pair<IPyroObject, FDSRenderRecord>> d_devices;
   /**
    * Kept apart from d_devices so doneRendering writes samplers first, then aspirators, then all
    * other devices.
    */
   private final List<Pair<IPyroObject, FDSRenderRecord>> d_aspSamplers, d_asps;
   /**
    * For each sampler, every aspirator line that draws from it. render fills this before any
    * sampler is rendered.
    */
   private final Map<AspiratorSampler, List<ReverseSamplerLine>> d_aspSampAspMap;
   /**
    * Ramps collected by generated name while spray models are rendered. They are written once in
    * doneRendering.
    */
   private final Map<String, Ramp> d_ramps;
   /**
    * Spray pattern tables by generated name. Each row is one jet's angles, velocity and flow
    * fraction.
    */
   private final Map<String, List<List<Double>>> d_tables;
   /**
    * One composite control per dry pipe. render builds these before the inherited pass, so
    * sprinklers can look up their pipe's control.
    */
   private final Map<DryPipe, DryPipeCtrl> d_dryPipeCtrlMap;
   private final List<IControl> d_addedControls;
   /**
    * Grids collected during rendering. Only the first one is used, as the location for clocks and
    * timers.
    */
   private final List<Grid> d_grids;
   /**
    * Devices currently being rendered as an enclosing parent. addDevice credits records to the
    * bottom entry of the stack.
    */
   private final Deque<IDevice> d_devcStack;
   
   public DeviceRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns, 
         FDS7QuantityMap quantityMap, ControlRenderer ctrlRenderer) {
      super(nameMap);
      d_pinConnections=pinConns;
      d_ctrlRenderer=ctrlRenderer;
      d_propMap=new LinkedHashMap<>();
      d_revPropMap=new LinkedIdentityHashMap<>();
      d_quantityMap=quantityMap;
      d_devices=new ArrayList<>();
      d_aspSamplers=new ArrayList<>();
      d_asps=new ArrayList<>();
      d_aspSampAspMap=new IdentityHashMap<>();
      d_ramps=new LinkedHashMap<>();
      d_tables=new LinkedHashMap<>();
      d_dryPipeCtrlMap=new IdentityHashMap<>();
      d_addedControls=new ArrayList<>();
      d_grids=new ArrayList<>();
      d_devcStack=new ArrayDeque<>();
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
      types.add(IDevice.class);
      types.add(IDeviceModel.class);
      types.add(Grid.class);
   }
   
   /**
    * Pairs a sampler line with the aspirator that owns it, so a sampler can find every aspirator
    * it feeds along with that line's flow rate and delay.
    */
   private static class ReverseSamplerLine{
      public final Aspirator d_aspirator;
      public final Aspirator.SamplerLine d_line;
      
      public ReverseSamplerLine(Aspirator asp, Aspirator.SamplerLine line){
         d_line=line;
         d_aspirator=asp;
      }
   }
   
   @Override
   public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit) {
      // if this object has been explicitly set to render, we will render it no matter what
      if(renderExplicit) return true;
      
      // device models are not rendered on their own unless explicitly requested
      if(obj instanceof IDeviceModel) return false;
      
      // every other object renders
      return true;
   }
   
   @Override
   public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
      // preprocess all aspirators and aspirator samplers, so we can render sampler lines with their sampler devices
      for(Aspirator asp : theUtil.filter(objs, Aspirator.class)){
         // A sampler used on two aspirators ends up with two entries in its list, one per line.
         for(Aspirator.SamplerLine line : asp.getSamplerLines()){
            List<ReverseSamplerLine> asps=d_aspSampAspMap.get(line.d_sampler);
            if(asps==null){
               asps=new ArrayList<>();
               d_aspSampAspMap.put(line.d_sampler, asps);
            }
            asps.add(new ReverseSamplerLine(asp, line));
         }
         // The aspirator's DEVC record is generated here, before any sampler, so its pin ID
         // already exists when samplers set DEVC_ID from it.
         renderAspirator(asp);
      }
         
      for(AspiratorSampler aspSamp : theUtil.filter(objs, AspiratorSampler.class)){
         renderAspiratorSampler(aspSamp);
      }
      
      for(DryPipe pipe : theUtil.filter(objs, DryPipe.class)){
         // Builds each pipe's OR and delay controls now. Its constructor also queues them in
         // d_addedControls.
         d_dryPipeCtrlMap.put(pipe, new DryPipeCtrl(pipe));
      }
      
      // request all the records that need to be rendered
      return super.render(props, objs) || !d_asps.isEmpty() || !d_aspSamplers.isEmpty();
   }
   
   @Override
   protected void doneRendering(IFDSRecordRenderer props) {
      // render the controls added while rendering devices first
      d_ctrlRenderer.render(props, d_addedControls);
      
      // render the PROP records
      props.props().pushProps();
      for(FDSRenderRecord rec : d_propMap.values()){
         // Records with more than three properties are written across several lines. For example,
         // a thermocouple PROP with ID, DIAMETER, EMISSIVITY, DENSITY and SPECIFIC_HEAT has five
         // properties and goes multi-line.
         props.props().setRenderMultiLine(rec.getProperties().size()>3);
         props.render(rec, null);
      }
      props.props().popProps();
      
      // render ramps and tables we're using
      if(!d_ramps.isEmpty()) RampRenderer.render(props, d_ramps, d_pinConnections);
      if(!d_tables.isEmpty()) TableRenderer.render(props, d_tables);
      
      // freezable devices are marked for input retrieval instead of being rendered directly
      Consumer<Pair<IPyroObject,FDSRenderRecord>> renderRec= rec->{
         // The freeze pin's inputs fill NO_UPDATE_CTRL_ID or NO_UPDATE_DEVC_ID on the record, and
         // the record is handed to the pin-connection renderer instead of being rendered here.
         if(rec.v1 instanceof IFreezable){
            d_pinConnections.markForInputRetrieval(((IFreezable)rec.v1).getFreezePin(), rec.v2, "NO_UPDATE_CTRL_ID", "NO_UPDATE_DEVC_ID");
         }
         else props.render(rec.v2, rec.v1);
      };
      d_aspSamplers.forEach(renderRec);
      d_asps.forEach(renderRec);
      d_devices.forEach(renderRec);      
   }

   
   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject o) {
      if(o instanceof Grid){
         // A clock or timer handled before any grid gets the default location from getTimeLoc.
         d_grids.add((Grid)o);
         return false;
      }
      // render models without a device parent
      else if(o instanceof IDeviceModel){
         // The device argument is null here, so the PROP key holds only the model and no device's
         // custom PROP settings are mixed in.
         if(o instanceof SmokeLinkModel)renderSmokeLinkModel(null, (SmokeLinkModel)o);
         else if(o instanceof SprinklerLinkModel) renderSprinklerLinkModel(null, (SprinklerLinkModel)o);
         else if(o instanceof HeatLinkModel) renderHeatLinkModel(null, (HeatLinkModel)o);
         else if(o instanceof SprayModel) renderSprayModel(null, (SprayModel)o);
         return true;
      }
      
      // Anything that is neither a grid nor a model is assumed to be a device. A different type
      // would fail this cast.
      IDevice obj = (IDevice)o;
      if(obj instanceof LayerMeasurer){
         renderLayerMsr((LayerMeasurer)obj);
      }
      else if(obj instanceof ISimCtrlDevice){
         // Simulation-control devices become CTRL records instead of DEVC records. They are
         // unlatched and their input pin's sources fill INPUT_ID.
         FDSRenderRecord rec = FDS7Const.newRenderRecord("CTRL");
         String id=getNameMap().mapToName("CTRL", obj);
         rec.setValue("ID", id);
         rec.setValue("LATCH", false,false);
         d_pinConnections.markForInputRetrieval(((ISimCtrlDevice)obj).getInputPin(), rec, "INPUT_ID", "INPUT_ID");
         renderCustomFDSProps(rec, obj);
         if(obj instanceof KillDevice) renderKillDevice(rec, (KillDevice)obj);
         else if(obj instanceof RestartFileDevc) renderRestartFileDevice(rec, (RestartFileDevc)obj);
         else return false;
      }
      else if(obj instanceof ISprayer){
         if(obj instanceof Nozzle) renderNozzle(d_ramps, d_tables, (Nozzle)obj);
         else if(obj instanceof Sprinkler) renderSprinkler(d_ramps, d_tables, (Sprinkler)obj);
         else return false;
      }
      else if(obj instanceof IDetector){
         if(obj instanceof SprinklerLink) renderSprinklerLink(d_ramps, d_tables, (SprinklerLink)obj);
         else if(obj instanceof HeatDetector) renderHeatDetector(d_ramps, d_tables, (HeatDetector)obj);
         else if(obj instanceof SmokeDetector) renderSmokeDetector(d_ramps, d_tables, (SmokeDetector)obj);
         else if(obj instanceof Timer) renderTimer((Timer)obj);
         else return false;
      }
      else if(obj instanceof GasPointMeasurer){
         // The specific subtypes are tested before the generic fallback, because each of them is
         // also a GasPointMeasurer and would otherwise lose its PROP.
         if(obj instanceof Clock) renderClock((Clock)obj);
         else if(obj instanceof Thermocouple) renderThemocouple((Thermocouple)obj);
         else if(obj instanceof GaugeHeatFluxGasMeasurer) renderGaugeHeatFluxGasMeasurer((GaugeHeatFluxGasMeasurer)obj);
         else if(obj instanceof AdiabaticSurfTempGasMeasurer) renderAdiabaticSurfTempGasMeasurer((AdiabaticSurfTempGasMeasurer)obj);
         else renderGasPointMeasurer((GasPointMeasurer)obj);
      }
      else if(obj instanceof SolidPointMeasurer){
         if(obj instanceof PressureCoeffMeasurer) renderPressCoeffMsr((PressureCoeffMeasurer)obj);
         else if(obj instanceof InnerTempMeasurer) renderInnerTempMsr((InnerTempMeasurer)obj);
         else if(obj instanceof GaugeHeatFluxMeasurer) renderGaugeHeatFluxMsr((GaugeHeatFluxMeasurer)obj);
         else if(obj instanceof SolidDensityMeasurer) renderSolidDensityMsr((SolidDensityMeasurer)obj);
         else{
            // A plain solid-point measurer gets its DEVC record without a PROP.
            SolidPointMeasurer msr=(SolidPointMeasurer)obj;
            FDSRenderRecord rec=newDevcRecord(msr.getOutputPins());
            renderSolidPointMeasurer(rec, (SolidPointMeasurer)obj);
            addDevice(msr, rec);
         }
      }
      else if(obj instanceof PathObscurationMeasurer){
         renderPathObscurationMsr((PathObscurationMeasurer)obj);
      }
      else if(obj instanceof FlowMeasurer){
         renderFlowMeasurer((FlowMeasurer)obj);
      }
      else if(obj instanceof AABoxMeasurer){
         renderAABoxMeasurer((AABoxMeasurer)obj);
      }
      else if(obj instanceof HvacDevice){
         renderHvacDevice((HvacDevice)obj);
      }
      else return false;
		
		return false;
  }
   
   /* plumbing */
   
   private FDSRenderRecord newDevcRecord(Collection<? extends IOutPin> pins){ return newDevcRecord(pins,false);}
   
   /**
    * Passes every pin to the pin-connection renderer, which assigns the ID. The record is returned
    * whether it was newly generated or already existed.
    */
   private FDSRenderRecord newDevcRecord(Collection<? extends IOutPin> pins, boolean forcePinNames){
      return d_pinConnections.generateRecord("DEVC", "ID", pins.toArray(new IOutPin[pins.size()])).v1; 
   }
   
   /**
    * Returns null when the pin already had a record, that is, when the pair's flag says nothing
    * new was generated.
    */
   private FDSRenderRecord newDevcRecord(IOutPin pin){
      Pair<FDSRenderRecord,Boolean> result = d_pinConnections.generateRecord("DEVC", "ID", pin);      
      return result.v2 ? result.v1 : null;
   }
   
   /**
    * Builds a DEVC record that is not tied to any pin, with a fresh ID generated from the device
    * name. HVAC devices use this.
    */
   private FDSRenderRecord newDevcRecord(IDevice devc){
      FDSRenderRecord rec=FDS7Const.newRenderRecord("DEVC");
      String id=getNameMap().generateName("DEVC",devc.getName());
      rec.setValue("ID", id);
      return rec;
   }
   
   private void renderQuantity(FDSRenderRecord rec, IQuantity m){
      // The other key names tell the quantity map where to put a quantity's particle, species,
      // material, duct or node reference.
      d_quantityMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", m);
   }
   
   private void pushNestedDevc(IDevice devc){
      d_devcStack.addLast(devc);
   }
   
   private void popNestedDevc(IDevice devc){
      // Always removes the most recent entry. The argument is not checked against it, so pushes
      // and pops must pair up.
      d_devcStack.removeLast();
   }
   
   private void addDevice(IPyroObject devc, FDSRenderRecord rec){
      // Custom props are applied before the record is queued. The source is the bottom of the
      // stack, so the link and nozzle of a pre-action sprinkler are both credited to the
      // sprinkler.
      if(devc instanceof ICustomFDSPropsContainer){
         renderCustomFDSProps(rec, (ICustomFDSPropsContainer)devc);
      }
      IPyroObject src=!d_devcStack.isEmpty() ? d_devcStack.getFirst() : devc;
      d_devices.add(new Pair<>(src, rec));
   }
   
   /*  rendering */
   
   private void renderLayerMsr(LayerMeasurer measurer){
      if(measurer.measureHeight()) addLayerRec(measurer, Quantity.LAYER_HEIGHT, measurer.getHeightInfo());
         
      if(measurer.measureLowerTemp()) addLayerRec(measurer, Quantity.LOWER_TEMPERATURE, measurer.getLowerTempInfo());  
      if(measurer.measureUpperTemp()) addLayerRec(measurer, Quantity.UPPER_TEMPERATURE, measurer.getUpperTempInfo());  
   }
   
   private void addLayerRec(IBeamDevice measurer, Quantity msr, MeasureOutInfo pinInfo){
      FDSRenderRecord rec = newDevcRecord(pinInfo.getPins());
      renderQuantity(rec, msr.create());
      renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
      // The setpoint is converted using the unit type of this measurement's output pin.
      renderAlarm(rec, pinInfo.getPin().getUnitType(), pinInfo.getAlarmInfo());
      addDevice(measurer, rec);
   }
   
   private void renderPathObscurationMsr(PathObscurationMeasurer measurer){
      FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
      renderQuantity(rec, measurer.getQuantity());
      renderXB(rec, "XB", measurer.getBeam().getP1(), measurer.getBeam().getP2());
      renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
      addDevice(measurer, rec);
   }
   
   private void renderFlowMeasurer(FlowMeasurer measurer){
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());

      renderQuantity(rec, measurer.getQuantity());
      
      Integer ior=null;
      String quantName=rec.getString("QUANTITY");
      
      // gas quantities are integrated over the area, everything else over the surface
      if(measurer.getQuantity().get().quantityType==QuantityType.GAS){
         rec.setValue("SPATIAL_STATISTIC", "AREA INTEGRAL");
      }
      else rec.setValue("SPATIAL_STATISTIC", "SURFACE INTEGRAL");

      rec.setValue("QUANTITY", quantName);
      
      // The range starts from the constant bounds. For example, positive flow turns [lower, upper]
      // into [0, upper], and negative flow turns it into [lower, 0]. Any other direction keeps
      // both bounds.
      FDSArray<Double> quantityRange=new FDSArray<>(Double.valueOf(FDS7Const.DEVC_QUANTITY_RANGE_BOUNDS[0]), Double.valueOf(FDS7Const.DEVC_QUANTITY_RANGE_BOUNDS[1]));
      // limit the quantity range to one flow direction: 0 keeps only positive values,
      // 1 keeps only negative values
      switch(measurer.getFlowDir()){
         case FlowMeasurer.FLOWDIR_POS: 
            quantityRange.set(0, 0.0);
            break;
         case FlowMeasurer.FLOWDIR_NEG: 
            quantityRange.set(1, 0.0);
            break;
         default:
            break;
      }
      rec.setValue("QUANTITY_RANGE", quantityRange,false);
      
      // The measured rectangle goes into XB.
      renderAARectangle(rec, "XB", measurer.getRect());
      renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
      addDevice(measurer, rec); 
   }
   
   private void renderAABoxMeasurer(AABoxMeasurer measurer){
      FDSRenderRecord rec = newDevcRecord(measurer.getOutputPins());
      renderQuantity(rec, measurer.getQuantity());
      renderAABox(rec, "XB", measurer.getBox());
      renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
      addDevice(measurer, rec);
   }
   
   private void renderHvacDevice(HvacDevice devc){
      // HVAC devices get an ID from their name, plus a quantity, with no location or alarm.
      FDSRenderRecord rec=newDevcRecord(devc);
      renderQuantity(rec, devc.getQuantity());
      addDevice(devc, rec);
   }

   private void renderRestartFileDevice(FDSRenderRecord rec, RestartFileDevc devc){
      // Sets the function type on the CTRL record built in render.
      rec.setValue("FUNCTION_TYPE", "RESTART");
   }
   
   private void renderKillDevice(FDSRenderRecord rec, KillDevice device){
      rec.setValue("FUNCTION_TYPE", "KILL");
   }
   
   private void renderTripFlags(FDSRenderRecord rec, int tripFlags){
      // INITIAL_STATE and LATCH come straight from the flag bits. TRIP_DIRECTION is -1 for a
      // descending trip and 1 otherwise.
      rec.setValue("INITIAL_STATE", TripFlags.initiallyOn(tripFlags), false);
      rec.setValue("LATCH", TripFlags.latch(tripFlags), false);
      int tripDirection= TripFlags.tripDirDescending(tripFlags) ? -1 : 1;
      rec.setValue("TRIP_DIRECTION", tripDirection, false);
   }

   private void renderAlarm(FDSRenderRecord rec, IQuantity msr, AlarmInfo ai){
      renderAlarm(rec, msr.get().unitType, ai);
   }
   
   private void renderAlarm(FDSRenderRecord rec, int unitType, AlarmInfo ai){
      // The setpoint is converted to the SI unit for the quantity's unit type and written with its
      // trip flags. Without an alarm, only INITIAL_STATE false is written.
      if(ai != null){
         rec.setValue("SETPOINT",  ai.setpoint.getValue(SIUS.unit(unitType)), true);
         renderTripFlags(rec, ai.tripFlags);
      }
      else{
         renderDefDeviceProps(rec);
      }
   }
   
   private void renderAspirator(Aspirator aspirator){
      // The quantity is fixed to ASPIRATION. The record is queued in d_asps, and custom props are
      // added to the same record object after queuing.
      FDSRenderRecord rec=newDevcRecord(aspirator.getOutputPins());
      rec.setValue("QUANTITY", "ASPIRATION");
      renderFreePointLoc(rec, aspirator.getLocation());
      rec.setValue("BYPASS_FLOWRATE", aspirator.getBypassFlowrate(), true);
      renderAlarm(rec, aspirator.getQuantity(), aspirator.getMsrInfo().getAlarmInfo());
      d_asps.add(new Pair<>(aspirator,rec));
      renderCustomFDSProps(rec, aspirator);
   }
   
   private void renderAspiratorSampler(AspiratorSampler sampler){
      // samplers are rendered with a soot density quantity
      ObjectQuantity msr=Quantity.SPEC_DENSITY.create(ExSpecList.getPredefinedSpecies("SOOT"));
      
      FDSRenderRecord rec=newDevcRecord(sampler.getOutputPins());
      renderQuantity(rec, msr);
      renderFreePointLoc(rec, sampler.getLocation());
      renderAlarm(rec, msr, sampler.getMsrInfo().getAlarmInfo());
      d_aspSamplers.add(new Pair<>(sampler,rec));
      renderCustomFDSProps(rec, sampler);
      // samplers might be used on multiple aspirators; the first aspirator uses this record,
      // every further aspirator gets a copy of it
      List<ReverseSamplerLine> asps=d_aspSampAspMap.get(sampler);
      if(asps!=null){
         // The list only exists once a line has added to it, so it is never empty here.
         assert !asps.isEmpty();
         ReverseSamplerLine revLine=asps.get(0);
         // The aspirator's DEVC ID is read from its first output pin. render already generated
         // that record before any sampler.
         rec.setValue("DEVC_ID", d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
         rec.setValue("FLOWRATE", revLine.d_line.d_flowrate,true);
         rec.setValue("DELAY", revLine.d_line.d_delay,true);
         for(int m=1; m<asps.size(); ++m){
            // For example, a sampler on three aspirators yields the original record and two
            // copies. Each copy gets a fresh ID and its own aspirator, flow rate and delay.
            FDSRenderRecord recDup=(FDSRenderRecord)rec.clone();
            // modify the ID so it's unique
            String newID=getNameMap().generateName("DEVC", sampler.getName());
            recDup.setValue("ID", newID);
            revLine=asps.get(m);
            recDup.setValue("DEVC_ID", d_pinConnections.getID(revLine.d_aspirator.getOutputPins().get(0)));
            recDup.setValue("FLOWRATE", revLine.d_line.d_flowrate,true);
            recDup.setValue("DELAY", revLine.d_line.d_delay,true);
            d_aspSamplers.add(new Pair<>(sampler,recDup));
         }
      }
   }
   
   private void renderThemocouple(Thermocouple thermocouple){
      // The initializer only runs when no PROP exists yet for this thermocouple and its custom
      // PROP settings. A reused PROP keeps its original values.
      Consumer<FDSRenderRecord> init= propRec->{
         propRec.setValue("DIAMETER", thermocouple.getBeadDiameter(), false);
         propRec.setValue("EMISSIVITY", thermocouple.getEmissivity(), false);
         propRec.setValue("DENSITY", thermocouple.getBeadDensity(), false);
         propRec.setValue("SPECIFIC_HEAT", thermocouple.getBeadSpecHeat(), false);
      };
      FDSRenderRecord propRec=getPropRecord(init, thermocouple, String.format(Intl.intl("%s props"), thermocouple.getName()), thermocouple);
      FDSRenderRecord rec=newDevcRecord(thermocouple.getOutputPins());
      renderPropRef(rec, propRec);
      // This overload fills the record without queuing it, so addDevice follows.
      renderGasPointMeasurer(rec, thermocouple);
      addDevice(thermocouple, rec);
   }
   
   private void renderClock(Clock clock){
      FDSRenderRecord rec=newDevcRecord(clock.getOutputPins());
      renderQuantity(rec, clock.getQuantity());
      renderFreePointLoc(rec, getTimeLoc());
      renderAlarm(rec, clock.getQuantity(), clock.getMsrInfo().getAlarmInfo());
      addDevice(clock, rec);
   }
   
   private void renderGaugeHeatFluxGasMeasurer(GaugeHeatFluxGasMeasurer measurer){
      Consumer<FDSRenderRecord> init= propRec->{
         propRec.setValue("GAUGE_TEMPERATURE", measurer.getGaugeTemperature(), false);
         propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoefficient(),false);
      };
      FDSRenderRecord propRec=getPropRecord(init, measurer,String.format(Intl.intl("%s props"), measurer.getName()), measurer);
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());
      renderPropRef(rec, propRec);
      // This overload fills the record and also queues it.
      renderGasPointMeasurer(measurer,rec);
   }
   
   private void renderAdiabaticSurfTempGasMeasurer(AdiabaticSurfTempGasMeasurer measurer){
      Consumer<FDSRenderRecord> init=propRec->{
         propRec.setValue("EMISSIVITY", measurer.getEmissivity(), true);
         propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoeff(), false);
      };
      FDSRenderRecord propRec=getPropRecord(init, measurer, String.format(Intl.intl("%s props"),measurer.getName()), measurer);
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());
      renderPropRef(rec, propRec);
      renderGasPointMeasurer(measurer,rec);
   }
   
   /**
    * Of the three overloads, this one builds a new record from the output pins and queues it. The
    * (measurer, rec) overload fills and queues a given record, and the (rec, measurer) overload
    * only fills it.
    */
   private void renderGasPointMeasurer(GasPointMeasurer measurer){
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());
      renderGasPointMeasurer(measurer,rec);
   }
   
   private void renderGasPointMeasurer(GasPointMeasurer measurer, FDSRenderRecord rec){
      renderGasPointMeasurer(rec, measurer);
      addDevice(measurer, rec);
   }
   
   private void renderGasPointMeasurer(FDSRenderRecord rec, GasPointMeasurer measurer){
      renderQuantity(rec, measurer.getQuantity());
      renderFreePointLoc(rec, measurer.getLocation());
      renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
   }
   
   private void renderGaugeHeatFluxMsr(GaugeHeatFluxMeasurer measurer){
      // The DEVC record is generated before the PROP here. Only the DEVC record depends on pins,
      // so the order does not change the output.
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());
      Consumer<FDSRenderRecord> propInit=propRec->{
         propRec.setValue("GAUGE_TEMPERATURE", measurer.getGaugeTemperature(), false);
         propRec.setValue("GAUGE_EMISSIVITY", measurer.getGaugeEmissivity(), false);
         propRec.setValue("HEAT_TRANSFER_COEFFICIENT", measurer.getHeatTransferCoefficient(),false);
      };
      FDSRenderRecord propRec=getPropRecord(propInit, measurer, String.format(Intl.intl("%s props"), measurer.getName()), measurer);
      renderPropRef(rec, propRec);
      renderSolidPointMeasurer(rec, measurer);
      addDevice(measurer, rec);
   }
   
   private void renderInnerTempMsr(InnerTempMeasurer measurer){
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());
      // DEPTH is set before the shared solid-point fields.
      rec.setValue("DEPTH", measurer.getDepth(), false);
      renderSolidPointMeasurer(rec, measurer);
      addDevice(measurer, rec);
   }
   
   private void renderSolidDensityMsr(SolidDensityMeasurer measurer){
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());
      rec.setValue("DEPTH", measurer.getDepth(), false);
      renderSolidPointMeasurer(rec, measurer);
      addDevice(measurer, rec);
   }
   
   private void renderPressCoeffMsr(PressureCoeffMeasurer measurer){
      Consumer<FDSRenderRecord> propInit=propRec->{
         propRec.setValue("CHARACTERISTIC_VELOCITY", measurer.getCharacteristicVel(), false);
      };
      FDSRenderRecord propRec=getPropRecord(propInit, measurer, String.format(Intl.intl("%s props"), measurer.getName()), measurer);
      FDSRenderRecord rec=newDevcRecord(measurer.getOutputPins());
      renderPropRef(rec, propRec);
      renderSolidPointMeasurer(rec,measurer);
      addDevice(measurer, rec);
   }
   
   private void renderSolidPointMeasurer(FDSRenderRecord rec, SolidPointMeasurer measurer){
      // The attached location supplies XYZ, IOR and ROTATION.
      renderQuantity(rec, measurer.getQuantity());
      renderAttachedPointLoc(rec, measurer.getAttachedLocation());
      renderAlarm(rec, measurer.getQuantity(), measurer.getMsrInfo().getAlarmInfo());
   }
   
   private FreePointLoc getTimeLoc(){
      // write out the model's time loc as the first mesh's minimum point
      if(d_grids.isEmpty()) return new FreePointLoc();
      else{
         Grid g=d_grids.get(0);
         UnitPoint3D min = g.getMinPoint();
         return new FreePointLoc(new Point(min.getPoint3dValue(Geometry.LU)));
      }
   }
   
   private void renderTimer(Timer timer){
      // Only the timer's first output pin is used. If a record for that pin already exists,
      // nothing is queued again.
      FDSRenderRecord rec=newDevcRecord(timer.getOutputPins().get(0));
      if(rec==null) return;
      renderQuantity(rec, Quantity.TIME.create());
      FreePointLoc loc=getTimeLoc();
      renderFreePointLoc(rec, loc);
      renderAlarm(rec,Quantity.TIME.create() , timer.getAlarmInfo());
      addDevice(timer, rec);
   }
   
   private void renderSmokeDetector(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, SmokeDetector obj){
      // The PROP is keyed by the model and this detector's custom PROP settings. Detectors that
      // share both therefore share one PROP.
      FDSRenderRecord propRec=renderSmokeLinkModel(obj, obj.getModel());
      FDSRenderRecord rec=newDevcRecord(obj.getOutputPins());
      renderPropRef(rec, propRec);
      renderFreePointLoc(rec, obj.getLocation());
      // No SETPOINT is written; the activation threshold lives in the PROP record.
      renderTripFlags(rec, obj.getTripFlags());
      addDevice(obj, rec);
   }
   
   private FDSRenderRecord renderSmokeLinkModel(IDevice devc, SmokeLinkModel model){
      // The device may be null when the model is rendered on its own.
      Consumer<FDSRenderRecord> propInit=propRec->{
         propRec.setValue("QUANTITY", "CHAMBER OBSCURATION");
         renderSmokeLinkModel(propRec, d_ramps, d_tables, model);
      };
      return getPropRecord(propInit, devc, model);
   }
   
   private void renderSmokeLinkModel(FDSRenderRecord rec, Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, SmokeLinkModel obj){
      rec.setValue("ACTIVATION_OBSCURATION", obj.getActivationObscuration(), false);
      if(obj.getSmokeSpecies() != null)
         rec.setValue("SPEC_ID", obj.getSmokeSpecies().getName());
      SmokeLinkModel.ISpec spec=obj.getSpec();
      // Cleary specs write the four alpha and beta values and Heskestad specs write LENGTH. Any
      // other spec type writes neither.
      if(spec instanceof SmokeLinkModel.Cleary){
         SmokeLinkModel.Cleary cspec=(SmokeLinkModel.Cleary)spec;
         rec.setValue("ALPHA_E", cspec.d_eAlpha,true);
         rec.setValue("BETA_E", cspec.d_eBeta,true);
         rec.setValue("ALPHA_C", cspec.d_cAlpha,true);
         rec.setValue("BETA_C", cspec.d_cBeta,true);
      }
      else if(spec instanceof SmokeLinkModel.Heskestad){
         SmokeLinkModel.Heskestad hspec=(SmokeLinkModel.Heskestad)spec;
         rec.setValue("LENGTH", hspec.d_length, true);
      }
      renderCustomFDSProps(rec, obj);
   }
   
   private void renderHeatDetector(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, HeatDetector obj){
      FDSRenderRecord propRec=renderHeatLinkModel(obj, obj.getModel());
      FDSRenderRecord rec=newDevcRecord(obj.getOutputPins());
      renderPropRef(rec, propRec);
      renderFreePointLoc(rec, obj.getLocation());
      renderTripFlags(rec, obj.getTripFlags());
      addDevice(obj, rec);
   }
   
   private FDSRenderRecord renderHeatLinkModel(IDevice devc, HeatLinkModel model){
      Consumer<FDSRenderRecord> propInit=propRec->{
         propRec.setValue("QUANTITY", "LINK TEMPERATURE");
         renderHeatLinkModel(propRec, d_ramps, d_tables, model);
      };
      return getPropRecord(propInit, devc, model);
   }
   
   private void renderHeatLinkModel(FDSRenderRecord rec, Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, HeatLinkModel obj){
      // INITIAL_TEMPERATURE is optional. ACTIVATION_TEMPERATURE and RTI are always written.
      if(obj.getInitialTemp()!=null){
         rec.setValue("INITIAL_TEMPERATURE", obj.getInitialTemp(), false);
      }
      rec.setValue("ACTIVATION_TEMPERATURE", obj.getActivationTemp(),true);
      rec.setValue("RTI",obj.getRti(),false);
      renderCustomFDSProps(rec, obj);
   }
   
   private void renderSprinklerLink(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, SprinklerLink link){
      FDSRenderRecord rec=newDevcRecord(link.getOutputPins());
      renderSprinklerLink(ramps, tables, link, rec);
   }
   
   private void renderSprinklerLink(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, SprinklerLink link, FDSRenderRecord rec){
      // This overload is also called with the link record prepared by the pre-action path, which
      // carries the sprinkler's own pins.
      FDSRenderRecord propRec=renderSprinklerLinkModel(link, link.getModel());
      renderPropRef(rec, propRec);
      renderFreePointLoc(rec, link.getLocation());
      renderTripFlags(rec, link.getTripFlags());
      addDevice(link, rec);
   }
   
   private void renderSprinkler(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, Sprinkler sprk){
      // A sprinkler on a dry pipe is split into a generated link and nozzle. Otherwise it renders
      // as one DEVC record.
      if(sprk.getDryPipe()!=null) renderSprinklerPreAct(ramps, tables, sprk);
      else renderSprinklerSimple(ramps, tables, sprk); 
   }
   
   private void renderSprinklerSimple(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, Sprinkler sprk){
      FDSRenderRecord propRec;
      Sprinkler.LinkModel linkModel=sprk.getLinkModel();
      SprayModel sprayModel=sprk.getSprayModel();
      // A traditional link combines link and spray values in one PROP keyed by both objects. The
      // custom PROP settings of the two are merged once, which is why the nested calls are told
      // not to apply their own.
      if(linkModel instanceof Sprinkler.TraditionalModel){
         Sprinkler.TraditionalModel tradLink=(Sprinkler.TraditionalModel)linkModel;
         Consumer<FDSRenderRecord> propInit=rec->{
            rec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
            renderSprinklerLinkModel(rec, ramps, tables, tradLink.d_link,false);
            renderSprayModel(rec, ramps, tables, sprayModel,false);
            CustomFDSProps cprops=CustomFDSProps.union(tradLink.d_link.getCustomFDSProps("PROP"),sprayModel.getCustomFDSProps("PROP"));
            renderCustomFDSProps(rec, cprops);
         };
         // grab the name, if they're both the same name, we create a single prop and use common name
         // otherwise, pass null for the name and it will be generated from the objects
         String name=tradLink.d_link.getName().equals(sprayModel.getName()) ? sprayModel.getName() : null;
         propRec=getPropRecord(propInit, sprk, name, tradLink.d_link, sprayModel);
      }
      else propRec=renderSprayModel(sprk, sprayModel);
      
      FDSRenderRecord devcRec=newDevcRecord(sprk.getOutputPins());
      renderPropRef(devcRec, propRec);
      renderFreePointLoc(devcRec, sprk.getLocation());
      devcRec.setValue("INITIAL_STATE", linkModel.d_initState, false);
      devcRec.setValue("LATCH", linkModel.d_latch, false);
      if(linkModel instanceof Sprinkler.QuantityModel){
         Sprinkler.QuantityModel quanModel=(Sprinkler.QuantityModel)linkModel;
         renderQuantity(devcRec, quanModel.d_quantity);
         Unit u=SIUS.unit(quanModel.d_quantity.get().unitType);
         // The setpoint is converted to the SI unit for the quantity's unit type.
         double setPoint=quanModel.d_setPoint.getValue(u);
         devcRec.setValue("SETPOINT", setPoint, false);
      }
      addDevice(sprk, devcRec);
   }
   
   private void copyCustomRecords(ICustomFDSPropsContainer src, ICustomFDSPropsContainer dest){
      // Only the custom types the destination already supports are copied; other types on the
      // source are skipped.
      Set<String> dtypes=new HashSet<>(dest.getCustomFDSTypes());
      for(String type : src.getCustomFDSTypes()){
         if(!dtypes.contains(type)) continue;
         dest.setCustomFDSProps(type, src.getCustomFDSProps(type));
      }
   }
   
   private void renderSprinklerPreAct(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, Sprinkler sprk){
      // create a nozzle and a trip, then render with that
      Nozzle nozzle= new Nozzle(String.format(Intl.intl("%s_NOZZLE"), sprk.getName()), sprk.getSprayModel(), sprk.getLocation());
      Sprinkler.LinkModel linkModel=sprk.getLinkModel();
      String linkName=String.format("%s_%s", sprk.getName(), sprk.getLinkAlarmPin().getName());
      IOutPin linkOutPin=sprk.getLinkAlarmPin();
      IDevice link;
      if(linkModel instanceof Sprinkler.TraditionalModel){
         SprinklerLinkModel model=((Sprinkler.TraditionalModel)linkModel).d_link;
         SprinklerLink sprkLink= new SprinklerLink(linkName, model, sprk.getLocation());
         link=sprkLink;
      }
      else{
         // A non-traditional link is treated as a quantity model and becomes a gas-point measurer
         // that alarms at the model's setpoint.
         Sprinkler.QuantityModel model=(Sprinkler.QuantityModel)linkModel;
         GasPointMeasurer msr=new GasPointMeasurer(linkName, model.d_quantity, sprk.getLocation());
         msr.getMsrInfo().setAlarmInfo(new AlarmInfo(model.d_setPoint));
         link=msr;
      }
      
      if(link instanceof IFreezable){
         // Sources connected to the sprinkler's freeze pin are reconnected to the generated link's
         // input pin, so the link can be frozen the same way.
         IFreezable flink=(IFreezable)link;
         for(IOutPin out : sprk.getFreezePin().getConnections()){
            assert flink.getInputPin().canConnect(out);
            flink.getInputPin().connect(out);
         }
      }
      
      // copy the sprinkler's custom FDS props over to the link for the types the link supports
      copyCustomRecords(sprk, link);

      
      assert sprk.getDryPipe()!=null;
      // This relies on the dry pipe having been in the rendered collection, so render already
      // built its control.
      DryPipeCtrl ctrl=d_dryPipeCtrlMap.get(sprk.getDryPipe());
      // Every sprinkler on the pipe adds its link alarm to the same OR, so the first link to trip
      // starts the pipe's delay.
      ctrl.getInputPin().connect(linkOutPin);
      
      // set up the and condition the nozzle will be checking (mark for input later)
      AndOp op=new AndOp();
      op.setName(String.format(Intl.intl("%s_input"), nozzle.getName()));
      op.getInputPin().connect(ctrl.getOutputPins().get(0));
      op.getInputPin().connect(linkOutPin);
      nozzle.getInputPin().connect(op.getOutputPins().get(0));
      // Queued for doneRendering, where the control renderer writes it ahead of the devices.
      d_addedControls.add(op);
      
      // render the link and then the nozzle, with the sprinkler as their source device
      pushNestedDevc(sprk);
      // The link record is generated from the sprinkler's link alarm and quantity pins.
      // Connections to those sprinkler pins therefore resolve to this generated link's record.
      FDSRenderRecord linkRec=newDevcRecord(Arrays.asList(sprk.getLinkAlarmPin(), sprk.getLinkQuantityPin()), false);
      if(link instanceof SprinklerLink) renderSprinklerLink(ramps, tables, (SprinklerLink)link, linkRec);
      else renderGasPointMeasurer((GasPointMeasurer)link, linkRec);
      FDSRenderRecord nozzleRec=newDevcRecord(Collections.singletonList(sprk.getNozzleAlarmPin()), false);
      renderNozzle(ramps, tables, nozzle, nozzleRec);
      // Popped only after both records are queued, so both are credited to the sprinkler.
      popNestedDevc(sprk);
   }
   
   private void renderNozzle(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, Nozzle nozzle){
      FDSRenderRecord rec=newDevcRecord(nozzle.getOutputPins());
      renderNozzle(ramps, tables, nozzle, rec);
   }
   
   private void renderNozzle(Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, Nozzle nozzle, FDSRenderRecord rec){
      // Only the first finalized input decides how the nozzle is triggered. A timer becomes a TIME
      // setpoint, another device gets an inline AND control, and anything else is used directly as
      // a control input.
      FDSRenderRecord propRec=renderSprayModel(nozzle, nozzle.getSprayModel());
      renderPropRef(rec, propRec);
      renderFreePointLoc(rec, nozzle.getLocation());
      
      Set<IOutPin> inputs=PinConnectionRenderer.finalizeInputs(nozzle.getInputPin());
      if(!inputs.isEmpty()){
         renderDefDeviceProps(rec);
         // a timer input is rendered directly as a TIME setpoint on the nozzle
         IOutPin outPin=inputs.iterator().next();
         if(outPin.getAttachedSource() instanceof Timer){
            Timer timer=(Timer)outPin.getAttachedSource();
            // force quantity into the record
            rec.setValue("QUANTITY","TIME");
            // The timer's setpoint is written in seconds, together with the timer's trip flags.
            rec.setValue("SETPOINT",timer.getAlarmInfo().setpoint.getValue(SI.SECOND));
            renderTripFlags(rec, timer.getTripFlags());
            addDevice(nozzle, rec);
         }
         else{
            // all other nozzles become CONTROL devices
            rec.setValue("LATCH", false, false);
            rec.setValue("QUANTITY","CONTROL");
            // a device input is wrapped in an inline AND control the nozzle refers to
            if(outPin.getAttachedSource() instanceof IDevice){
               AControl intCtrl=new AndOp();
               intCtrl.getInputPin().connect(outPin);
               // Generating a CTRL record for the inline AND's output pin only sets up its fields
               // when the record is new.
               Pair<FDSRenderRecord,Boolean> intRes=d_pinConnections.generateRecord("CTRL", "ID", intCtrl.getOutputPins().get(0));
               if(intRes.v2){
                  // newly generated, set up the control record
                  intRes.v1.setValue("FUNCTION_TYPE", "ALL");
                  intRes.v1.setValue("LATCH", false, false);
                  intRes.v1.setValue("INITIAL_STATE", false, false);
                  rec.setValue("CTRL_ID", intRes.v1.getString("ID"));
               }
               d_pinConnections.markForInputRetrieval(intCtrl.getInputPin(), intRes.v1, "INPUT_ID", "INPUT_ID");
               addDevice(nozzle, rec);
            }
            else{
               // actual control, make sure we register the actual inputs
               d_pinConnections.markForInputRetrieval(nozzle.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
               renderCustomFDSProps(rec, nozzle);
            }
         }
      }
      else{
         // if no inputs, just fire the nozzle immediately
         rec.setValue("QUANTITY","TIME");
         rec.setValue("SETPOINT", 0.0);
         addDevice(nozzle, rec);
      }
   }
   
   private FDSRenderRecord renderSprinklerLinkModel(IDevice devc, SprinklerLinkModel model){
      Consumer<FDSRenderRecord> propInit=propRec->{
         propRec.setValue("QUANTITY", "SPRINKLER LINK TEMPERATURE");
         renderSprinklerLinkModel(propRec, d_ramps, d_tables, model, true);
      };
      return getPropRecord(propInit, devc, model);
   }
   
   private void renderSprinklerLinkModel(FDSRenderRecord rec, Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, SprinklerLinkModel obj, boolean renderCustom){
      if(obj.getInitialTemp()!=null){
         rec.setValue("INITIAL_TEMPERATURE", obj.getInitialTemp(), false);
      }
      rec.setValue("ACTIVATION_TEMPERATURE", obj.getActivationTemp(),true);
      rec.setValue("RTI",obj.getRti(),false);
      rec.setValue("C_FACTOR",obj.getCFactor(),false);
      // The combined sprinkler PROP passes false, so its merged custom props are written only
      // once.
      if(renderCustom) renderCustomFDSProps(rec, obj);
   }
   
   private FDSRenderRecord renderSprayModel(IDevice devc, SprayModel model){
      Consumer<FDSRenderRecord> propInit=propRec->renderSprayModel(propRec, d_ramps,d_tables,model,true);      
      return getPropRecord(propInit, devc, model);
   }
   
   private void renderSprayModel(FDSRenderRecord rec, Map<String,Ramp> ramps, Map<String, List<List<Double>>> tables, SprayModel obj, boolean renderCustom){
      // The PROP ID is read first because ramp and table names are derived from it. getPropRecord
      // sets ID before running the initializer.
      String id=(String)rec.get("ID");
      rec.setValue("PART_ID", getNameMap().getName(obj.getParticle()));
      rec.setValue("OFFSET", obj.getSprayOffset(), false);
      rec.setValue("PARTICLES_PER_SECOND", obj.getDropsPerSecond(),false);
      
      renderFlowRate(rec, id, ramps, obj.getFlowRate());
      
      renderJets(rec, id, tables, obj.getJets());
      if(renderCustom) renderCustomFDSProps(rec, obj);
   }
   
   private void renderFlowRate(FDSRenderRecord rec, String id, Map<String,Ramp> ramps, SprayModel.FlowRate rate){
      // Explicit rates write FLOW_RATE and pressurized rates write the K factor and operating
      // pressure. Varying rates add a named pressure ramp plus any optional values. Every kind
      // then gets its time function.
      if(rate instanceof SprayModel.ExplicitFlowRate){
         SprayModel.ExplicitFlowRate efr=(SprayModel.ExplicitFlowRate)rate;
         rec.setValue("FLOW_RATE", efr.d_rate);
      }
      else if(rate instanceof SprayModel.PressurizedFlowRate){
         SprayModel.PressurizedFlowRate pfr=(SprayModel.PressurizedFlowRate)rate;
         rec.setValue("K_FACTOR", pfr.d_kFactor,true);
         rec.setValue("OPERATING_PRESSURE", pfr.d_opPressure,true);
      }
      else if(rate instanceof SprayModel.VaryingFlowRate){
         SprayModel.VaryingFlowRate vfr=(SprayModel.VaryingFlowRate)rate;
         // For example, a PROP whose ID is "S" gets a ramp name derived from "S" and
         // PRESSURE_RAMP, and the ramp is stored under that name for doneRendering.
         String rName = RampRenderer.createID(getNameMap(), id, "PRESSURE_RAMP");
         ramps.put(rName, vfr.d_pressureRamp);
         rec.setValue("PRESSURE_RAMP", rName, false);
         if(vfr.d_kFactor != null) rec.setValue("K_FACTOR", vfr.d_kFactor,true);
         if(vfr.d_opPressure != null) rec.setValue("OPERATING_PRESSURE", vfr.d_opPressure,true);
         if(vfr.d_rate != null) rec.setValue("FLOW_RATE", vfr.d_rate,true);
      }
      renderTimeFunc(rec, getNameMap(), ramps, id, rate.d_ramp, "FLOW_RAMP", "FLOW_TAU");
   }
   
   private void renderJets(FDSRenderRecord rec, String id, Map<String, List<List<Double>>> tables, List<SprayModel.Jet> jets){
      // One jet writes its values inline. Several jets go to a table, and no jets write nothing.
      if(jets.size()==1){
         SprayModel.Jet jet=jets.get(0);
         if(jet.d_velocity!=null){
            assert jet.d_orificeDiam==null; // cannot have both
            rec.setValue("PARTICLE_VELOCITY", jet.d_velocity, true);
         }
         else {
            assert jet.d_orificeDiam!=null;
            rec.setValue("ORIFICE_DIAMETER",jet.d_orificeDiam,true);
         }
         
         FDSArray<UnitDouble> angles= new FDSArray<>(FDS7Const.PROP_SPRAY_ANGLE_DIMENSIONS);
         // conical sprays only give the latitude bounds
         if(jet.isConicalSpray()) angles.set(0, jet.d_lat1, jet.d_lat2);
         else angles.set(0, jet.d_lat1, jet.d_lat2, jet.d_long1, jet.d_long2);
         rec.setValue("SPRAY_ANGLE", angles);
      }
      else if(!jets.isEmpty()){
         String tableName=TableRenderer.createID(getNameMap(), id, "SPRAY_PATTERN_TABLE");
         // For example, two jets give two rows of six values: four angles in degrees, the velocity
         // in SI units, and the flow fraction.
         List<List<Double>> table=new ArrayList<>(jets.size());
         for(SprayModel.Jet jet : jets){
            List<Double> jetData=Arrays.asList(
               jet.d_lat1.getValue(NonSI.DEGREE_ANGLE), jet.d_lat2.getValue(NonSI.DEGREE_ANGLE),
               jet.d_long1.getValue(NonSI.DEGREE_ANGLE), jet.d_long2.getValue(NonSI.DEGREE_ANGLE),
               jet.d_velocity.getValue(SIUS.unit(UnitSystem.VELOCITY)), jet.d_flowFrac
            );
            table.add(jetData);
         }
         tables.put(tableName, table);
         rec.setValue("SPRAY_PATTERN_TABLE", tableName);
      }
   }
   
   private void renderDefDeviceProps(FDSRenderRecord rec){
      // This is the fallback when no alarm is given; it only makes the device start off.
      rec.setValue("INITIAL_STATE", false, false);
   }
   
   private void renderFreePointLoc(FDSRenderRecord rec, FreePointLoc loc){
      // The location must be a Point. Its coordinates are taken as model units.
      IGeom pointGeom = loc.d_geom;
      assert pointGeom instanceof Point;
      // always render these in model units, FreePointLoc implicitly assumes this
      renderLoc(rec, "XYZ", new UnitPoint3D(((Point)pointGeom).loc,Geometry.LU));
      
      Vector3d orient = loc.d_orientation;
      // The orientation vector's x, y and z components are written as a three-element array.
      FDSArray<Double> orientArr = new FDSArray<>(orient.x, orient.y, orient.z);
      rec.setValue("ORIENTATION", orientArr, false);
      rec.setValue("ROTATION", loc.d_rotation, false);
   }
   
   private void renderAttachedPointLoc(FDSRenderRecord rec, AttachedPointLoc loc){
      renderLoc(rec, "XYZ", loc.d_location);
      // The face normal is converted to the integer IOR code by GeomUtil.
      int ior=GeomUtil.toFDSVec(loc.d_faceNormal);
      rec.setValue("IOR", ior, false);
      rec.setValue("ROTATION", loc.d_rotation, false);
   }
   
   private <T extends INamed> FDSRenderRecord getPropRecord(Consumer<FDSRenderRecord> initFunc, IDevice devc, T... objs){
      return getPropRecord(initFunc,devc,null,objs);
   }
   
   private <T extends INamed> FDSRenderRecord getPropRecord(Consumer<FDSRenderRecord> initFunc, IDevice devc, String overrideName, T... objs){
      // PROP records are shared between devices that use the same objects and the same custom PROP settings
      Map<String,String> cprops=Collections.emptyMap();
      // With no device, or a device without the PROP custom type, the settings part of the key is
      // empty.
      if(devc!=null && devc.getCustomFDSTypes().contains("PROP")){
         cprops=devc.getCustomFDSProps("PROP").getProps();
      }
      PropHasher<T> hasher=new PropHasher<>(cprops, objs);
      return d_propMap.computeIfAbsent(hasher, h -> {
         FDSRenderRecord rec=FDS7Const.newRenderRecord("PROP");
         String baseID;
         if(overrideName!=null) baseID=overrideName;
         else{
            baseID="";
            for(T obj : objs){
               // Without an override, the object names are joined with underscores, for example
               // "L" and "S" become "L_S". The name map then generates the ID from that base.
               if(baseID.length()!=0) baseID+="_";
               baseID+=obj.getName();
            }
         }
         String id=getNameMap().generateName("PROP", baseID);
         rec.setValue("ID", id);
         // fill in the properties of the given objects
         initFunc.accept(rec);  
         // The device's custom props are added after the object values, so they appear last in the
         // record.
         if(devc!=null) renderCustomFDSProps(rec, devc);
         // Recorded so renderPropRef can find the key again from the record.
         d_revPropMap.put(rec, hasher);
         return rec;
      });
   }
   
   private boolean arePropsSet(FDSRenderRecord rec){
      // A record counts as empty when it has no unknown props and either no properties or only ID.
      // For example, {ID} is empty, while {ID, RTI} is not.
      Map<String,Object> props=rec.getProperties();
      List<FDSRecord.UnknownProp> custom=rec.getUnknownProps();
      boolean notSet=custom.isEmpty() && (props.size()==0 || (props.size()==1 && props.keySet().iterator().next().equals("ID")));
      return !notSet;
   }
   
   
   private void renderPropRef(FDSRenderRecord devcRec, FDSRenderRecord propRec){
      if(arePropsSet(propRec)) devcRec.setValue("PROP_ID", propRec.get("ID"));
      else{
         // the PROP record holds nothing but its ID, so drop it and write no PROP_ID
         PropHasher hasher=d_revPropMap.remove(propRec);
         d_propMap.remove(hasher);
      }
   }
   
   private static class PropHasher<T>{
      /**
       * Key for shared PROP records. The hash is the settings' hash plus each object's hash.
       * Equality needs equal settings and the same object instances in the same order, so (A,B)
       * and (B,A) hash alike but stay separate keys.
       */
      private final Map<String,String> d_customProps;
      private final T[] d_objs;
      
      public PropHasher(Map<String,String> customProps, T... objs){
         assert objs.length>0;
         d_customProps=customProps;
         d_objs=objs;
      }
      @Override
      public int hashCode() {
         // combines the custom props with the objects' hashes; equals compares the objects by identity
         int code=d_customProps.hashCode();
         for(T o : d_objs) code+=o.hashCode();
         return code;
      }
      @Override
      public boolean equals(Object obj) {
         if(!(obj instanceof PropHasher)) return false;
         PropHasher hasher=(PropHasher)obj;
         if(!d_customProps.equals(hasher.d_customProps)) return false;
         if(d_objs.length != hasher.d_objs.length) return false;
         // Objects are compared by reference. Two distinct but equal objects therefore give
         // separate PROP records.
         for(int m=0; m<d_objs.length; ++m) if(d_objs[m]!=hasher.d_objs[m]) return false;
         return true;
      }
   }
   
   // composite A|B|C|D-> TimeControl set to parameters given -> OUT pin
   private class DryPipeCtrl{
      private final OrOp or;
      private final TimeDelayCtrl timeDelay;
      private final IOutPin d_outPin;
      private final IInPin d_inPin;
      
      public DryPipeCtrl(DryPipe dryPipe){
         or=new OrOp();
         or.setName(String.format(Intl.intl("%s_inputs"), dryPipe.getName()));
         d_inPin=or.getInputPin();
         
         timeDelay= new TimeDelayCtrl(dryPipe.getDelay());
         timeDelay.setName(String.format(Intl.intl("%s_delay"), dryPipe.getName()));
         // The delay takes the OR's only output, so any link tripping starts the delay.
         timeDelay.getInputPin().connect(or.getOutputPins().get(0));
         d_outPin=timeDelay.getOutputPins().get(0);
         
         d_addedControls.add(or);
         d_addedControls.add(timeDelay);
      }
      
      /**
       * A single output, the delay's, which the pre-action AND gate connects to.
       */
      public List<? extends IOutPin> getOutputPins(){
         return Arrays.asList(d_outPin);
      }
      
      public IInPin getInputPin(){
         // The OR's input pin. Sprinkler link alarms connect here.
         return d_inPin;
      }
   }
}
