package eltabex.io;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSStringRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.renderers.CorrRenderer;
import eltabex.io.fds.v7.renderers.DoorRenderer;
import eltabex.io.fds.v7.renderers.EntrRenderer;
import eltabex.io.fds.v7.renderers.EvacRenderer;
import eltabex.io.fds.v7.renderers.EvhoRenderer;
import eltabex.io.fds.v7.renderers.EvssRenderer;
import eltabex.io.fds.v7.renderers.ExitRenderer;
import eltabex.io.fds.v7.renderers.PersRenderer;
import eltabex.io.fds.v7.renderers.SingletonRecords;
import eltabex.util.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** An object input stream that repairs older serialized models and collects
warnings about the repairs in a warning report. */
public class EltaBexObjectInputStream extends ObjectInputStream {

	/**
	 * The report is created in an instance initializer, so every stream starts with its own empty
	 * report.
	 */
	private final WarningReport<Warning> d_warnings;
	{
		d_warnings = new WarningReport<Warning>(Warning.class,
				Warning.getWarningInfoTypes(),
				Warning.getWarningInfoDescriptions(), 0);
	}
	public WarningReport<Warning> getWarnings() {
		return d_warnings;
	}

	/**Gathers all the managers except those holding FDS objects or grids,
	 * 	and sorts objects in those holding named objects so that they are ordered by name.
	 * @param ser The model to sort.
	 */
	private void sortManagers(Serialized ser) {
		//collect all sortable groups
		List<Composite> allGroups = new ArrayList<Composite>(Hierarchy
				.flatten(PyroMod.getMembers(ser, true), Composite.class));

		//sort all groups with objects deriving from INamed
		for (Composite group : allGroups) {
			Class type = group.getType();
			// The test is type.isAssignableFrom(FDSObject/Grid). It excludes groups whose type is
			// FDSObject, Grid or a supertype of either, not their subclasses.
			if (!type.isAssignableFrom(FDSObject.class)
					&& !type.isAssignableFrom(Grid.class)
					&& INamed.class.isAssignableFrom(type)) {
				// Members are sorted by name and reordered in place; groups with non-named types
				// keep their stored order.
				List<IPyroObject> members = Util.sort(group.getMembers());
				group.reorder(members);
			}
		}
	}
	
	/**
	 * An out pin replacement.
	 */
	private static class PinReplacement extends Pair<IOutPin, IInPin> {
		
		private static final long serialVersionUID = -5478775037381610444L;

		/**
		 * Constructs a new pin replacement
		 * @param outPin
		 * @param inPin
		 */
		public PinReplacement(IOutPin outPin, IInPin inPin) {
			super(outPin, inPin);
		}
		
	}
	
	/**
	 * Disconnects the input pin of every sink in <code>objs</code>,
	 * recording in <code>map</code> the in pins that each out pin
	 * was connected to.
	 * @param objs The signal sinks to disconnect.
	 * @param map Receives the in pins for each out pin.
	 */
	private static void disconnectControls(
			Collection<? extends ISignalSink> objs,
			Map<IOutPin, List<IInPin>> map
			) {
		for (ISignalSink sink : objs) {
			// Each out pin may feed several sinks, so the map collects every in pin it reached
			// before all connections are dropped.
			for (IOutPin outPin : sink.getInputPin().getConnections()) {
				List<IInPin> inPins = map.get(outPin);
				if (inPins == null) {
					inPins = new ArrayList<IInPin>(1);
					map.put(outPin, inPins);
				}
				inPins.add(sink.getInputPin());
			}
			// disconnectAll runs after the connections have been copied into the map, because the
			// loop above reads them from the pin.
			sink.getInputPin().disconnectAll();
		}
	}

	/**Checks for surface references that are not members of the surface 
	manager and assigns those that are members of it. In addition, adds any 
	surfaces that are actually referenced to the surface manager.
	@param ser The serialized model to update.
	*/
	private void fixSurfRefs(Serialized ser) {
		List<Surface> addedSurfs = new ArrayList<Surface>();
		int numBad = 0;
		for (FDSObject obj : ser.obstructions.flatten(FDSObject.class)) {
			if (obj instanceof IObstruction) {
				int bad = 0;
				IObstruction obst = (IObstruction)obj;
				Surface[] surfs = obst.getSurfaces();
				for (int m = 0; m < surfs.length; m++) {
					Surface surf = surfs[m];
					// Default surfaces are never looked up or added to the surface manager.
					if (surf instanceof DefaultSurface) continue;
					Surface inModel = ser.surfmgr.get(surf.getName());
					// The lookup by name on the previous line runs before this skip, so a surface
					// equal to the manager's default is also never replaced or added.
					if (surf.equals(ser.surfmgr.getDefaultSurfaceObj())) continue;
					// An unknown name means the obstruction references a surface the manager
					// lacks. That surface is added as is, and later references with the same name
					// will resolve to it.
					if (inModel == null) {
						ser.surfmgr.add(surf);
						addedSurfs.add(surf);
					}
					else if (surf != inModel) {
						//replace the reference
						surfs[m] = inModel;
						bad++;
					}
				}
				// The surfaces are written back only when something was replaced. Additions alone
				// do not require a write-back.
				if (bad > 0) obst.setSurfaces(surfs);
				numBad += bad;
			}
			else if (obj instanceof Vent) {
				Vent vent = (Vent)obj;
				Surface surf = vent.getSurface();

				// Unlike obstructions, vents are not checked against the manager's default surface
				// object.
				if (surf instanceof DefaultSurface) continue;

				Surface inModel = ser.surfmgr.get(surf.getName());
				if (inModel == null) {
					ser.surfmgr.add(surf);
					addedSurfs.add(surf);
				}
				else if (surf != inModel) {
					vent.setSurface(inModel);
					numBad++;
				}
				
				
			}
		}
		// The count of replaced references goes only to standard error. Surfaces added to the
		// model are reported through the warning report instead.
		if (numBad > 0)
			System.err.println("Fixed " + numBad + " invalid surface references.");

		if (!addedSurfs.isEmpty()) {
			String surfsStr = "";
			for (int m = 0; m < addedSurfs.size(); m++) {
				if (m > 0) surfsStr += ", ";
				surfsStr += addedSurfs.get(m).getName();
			}
			String msg = String.format(Intl.intl("Found %d surface(s) missing from the model: %s"),
					addedSurfs.size(), surfsStr);
			String action = Intl.intl("Added extra surfaces to the model.");
			d_warnings.addWarning(new Warning(msg, action));
		}

	}

	/** Checks each spray model to see whether its jet stream data is empty. If 
	it is, inserts a default jet stream and adds a warning.
	@param ser The model to process.
	@param warnings The report to which messages are added.
	*/
	public static void fixMissingJets(Serialized ser, WarningReport<Warning> warnings) {
		for (SprayModel spray : ser.sprayModels.flatten()) {
			// Only spray models with an empty jet list are changed. A single default jet is
			// inserted so that each spray model has at least one jet.
			if (!spray.getJets().isEmpty()) continue;
			String msg = String.format(Intl.intl("Invalid spray model \"%s\". Jet stream data missing."), spray.getName());
			String action = Intl.intl("Default jet stream data added.");
			warnings.addWarning(new Warning(msg, action));
			spray.setJets(Arrays.asList(new SprayModel.Jet[] {new SprayModel.Jet()}));
		}
	}

	/** Goes through all fans and checks to see whether any use the presDrop
	fan model. If so, their pressure/flow curves are reversed, or their
	volume flow rate is set to zero.
	@param ser The model to process.
	*/
	private void fixPre82FanCurves(Serialized ser) {
		fixPre82FanCurves(ser, d_warnings);
	}

	/** Goes through all fans and checks to see whether any use the presDrop
	fan model. If so, their pressure/flow curves are reversed, or their
	volume flow rate is set to zero.
	@param ser The model to process.
	@param warnings The report to which messages are added.
	*/
	public static void fixPre82FanCurves(Serialized ser,
			WarningReport<Warning> warnings) {
		for (IHvacObject hvac : ser.hvacSystem.flatten()) {
			if (!(hvac instanceof HvacFan)) continue;
			HvacFan fan = (HvacFan)hvac;
			// Only fans using the presDrop model are changed. All other fans keep their
			// pressure/flow data.
			if (!fan.getProp("opt_fan_model")
					.equals(HvacFan.FAN_MODEL_PRESDROP))
				continue;
			Variant fanCurve = fan.getPressureFlow();
			Ramp ramp = (Ramp)fanCurve.val;
			// Unit type 39 marks a curve whose entries can be swapped. Any other ramp type cannot
			// be converted and is replaced by a constant zero volume flow.
			if (ramp.getTUnitType() == 39) {
				/* Swap the input and output of each entry. */
				List<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ramp.getRecords().size());
				for(Ramp.Entry oldEntr : ramp.getRecords() )
				{
					// Each entry is rebuilt with its two values swapped. For example, (t=0.5,
					// f=100) becomes (t=100, f=0.5).
					entries.add(new Ramp.Entry(oldEntr.f,oldEntr.t));
				}
				
				fan.setPressureFlow(Variant.ramp(new Ramp(entries, RampInputs.FLOW,
								RampInputs.FLOW, 39)));
				warnings.addWarning(new Warning(Intl
						.intl("HVAC fans previously reversed values for fan curve tables."),
						Intl.intl(String.format(
								"Fan curve entries for fan %s have been reversed.",
								fan.getName()))));
			} else {

				Variant newPresFlow = Variant.constant( new UnitDouble(0.0,SI.METER.pow(3).divide(SI.SECOND)) );
				fan.setPressureFlow(newPresFlow);
				warnings.addWarning(new Warning(Intl
						.intl("HVAC fans cannot be controlled by signal inputs."),
						Intl
								.intl(String
										.format(
												"Volume Flow Rate set to 0.0 for fan %s",
												fan.getName()))));
			}

		}
	}

	/** Finds cable failure detectors and removes them from model. A warning 
	message is added to the given report for each one.
	@param ser The model to process.
	@param warnings The report to which messages are added.
	*/
	private void fixPre83CableFailDetector(Serialized ser,
			WarningReport<Warning> warnings) {
		for (IDevice devc : ser.devices.flatten()) {
			if (devc instanceof CableFailDetector) {
				warnings.addWarning(new Warning(Intl
						.intl("Cable failure detectors are no longer supported by FDS. "),
						Intl
								.intl(String
										.format(
												"Device %s is removed. Please check section 15.3.8 of FDS version 6 user's guide.",
												((CableFailDetector) devc)
														.getName()))));
			}
		}
		// The warnings come from a first pass and the removals from a second, so the device
		// collection is not changed while the first loop walks it.
		for (IDevice devc : ser.devices.flatten()) {
			if (devc instanceof CableFailDetector) {
				ser.devices.remove(devc);
			}
		}
	}

	/** Converts evacuation data in older models.
	 * 
	 *   <p>EltaBex no longer supports evacuation.  This method adds a warning
	 *   and moves all evacuation namelists for future reference to the 
	 *   additional records.
	 *   @param ser The model to update.
	 *   @param warns The warnings list.*/
	 public static void fixPre84Evac(Serialized ser, WarningReport<Warning> warns) {
		  // Evacuation data is preserved only when the model had evacuation enabled. Otherwise the
		  // method warns that any leftover evacuation objects will be dropped and returns without
		  // clearing them or touching grids, obstructions or TIME/MISC.
		  boolean evacEnabled = ser.enableFdsEvac;
		  if (!evacEnabled) {
			  // The warning is added when any of the eight evacuation collections still holds
			  // data.
			  if (!ser.perss.isEmpty() || !ser.exits.isEmpty() || !ser.evacs.isEmpty()
			  || !ser.entrs.isEmpty() || !ser.evhos.isEmpty() || !ser.corrs.isEmpty()
			  || !ser.evsss.isEmpty() || !ser.doors.isEmpty()) {
				  warns.addWarning(new Warning(Intl.intl("EltaBex no longer supports evacuation."),
						  Intl.intl("Unreferenced evacuation data will be removed from the model.")));
			  }
			  
			  return;
		  }
		  
		  //Unless evacuation was disabled, we will definitely have a warning
		  boolean evacNamelistMoved = false;
		  
		  //Move the PERS records to the additional records
		  if (!ser.perss.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  PersRenderer persRend = new PersRenderer(ser.perss);
			  persRend.render(stringRenderer,ser.perss.flatten());
			  
			  
			  // Rendered namelists are appended to the existing additional records, so records
			  // already there are kept and each evacuation type lands after them in the order of
			  // these blocks.
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.exits.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  ExitRenderer exitRend = new ExitRenderer();
			  
			  exitRend.render(stringRenderer,ser.exits.flatten());
			  ser.unprocessedRecords += stringRenderer.toString();
			  
			  evacNamelistMoved = true;
		  }
		  if (!ser.evacs.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EvacRenderer evacRenderer = new EvacRenderer();
			  evacRenderer.render(stringRenderer,ser.evacs.flatten());
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.entrs.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EntrRenderer entrRenderer = new EntrRenderer();
			  entrRenderer.render(stringRenderer,ser.entrs.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.evhos.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EvhoRenderer evhoRenderer = new EvhoRenderer();
			  evhoRenderer.render(stringRenderer,ser.evhos.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.corrs.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  CorrRenderer corrRenderer = new CorrRenderer();
			  corrRenderer.render(stringRenderer,ser.corrs.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.evsss.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  EvssRenderer evssRenderer = new EvssRenderer();
			  evssRenderer.render(stringRenderer,ser.evsss.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;
		  }
		  if (!ser.doors.isEmpty()) {
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  DoorRenderer doorRenderer = new DoorRenderer();
			  doorRenderer.render(stringRenderer,ser.doors.flatten());
			  
			  ser.unprocessedRecords += stringRenderer.toString();
			  evacNamelistMoved = true;	 
		  }
		  
		  //Clear all evac records!
		  
		  ser.perss.clear();
		  ser.exits.clear();
		  ser.evacs.clear();
		  ser.entrs.clear();
		  ser.evhos.clear();
		  ser.corrs.clear();
		  ser.evsss.clear();		  
		  ser.doors.clear();
		  
		  if (evacNamelistMoved) {
			  //Add the warning
			  warns.addWarning(
					  new Warning(
							  Intl.intl("EltaBex no longer supports evacuation."),
							  Intl.intl("Evacuation namelists moved to the additional records section.")
							  )
					  );
		  }
		  
		  //Process grids
		  for (Grid grid : ser.grids.flatten()) {
			  // showWarn is set only when the grid had evacuation or evacuation humans enabled.
			  // Only in that case are the Z offset and custom parameters moved.
			  boolean showWarn = false;
			  Map<String,String> newGridCustoms = new HashMap<String,String>();
			  if (grid.getEvacuation()) {
				  newGridCustoms.put("EVACUATION", ".TRUE.");
				  grid.setEvacuation(false);
				  showWarn = true;
			  }
			  if (grid.getEvacHumans()) {
				  newGridCustoms.put("EVAC_HUMANS", ".TRUE.");
				  grid.setEvacHumans(false);
				  showWarn = true;
			  }
			  
			  //showWarn is set exactly when the grid had evacuation or evac humans enabled
			  if (showWarn) {
				  //Add evac z offset
				  FDSRenderProps renderProps;
				  if (EltaBex.getApp() != null)
					  renderProps = EltaBex.getApp().getFDSRenderProps();
				  else renderProps = new FDSRenderProps();
				  
				  // The MESH record spec renders the offset in FDS syntax before the grid's own
				  // value is reset to 1.0 m. Reversing these two steps would save the reset value
				  // instead of the model's value.
				  FDSRecordSpec meshSpec = (FDSRecordSpec) FDS7Const.getRecordSpecs().get("MESH");
				  Pair<String,String> evacSpec = meshSpec.renderField(renderProps,"EVAC_Z_OFFSET",grid.getEvacZOffset());
				  newGridCustoms.put(evacSpec.v1, evacSpec.v2);
				  grid.setEvacZOffset(new UnitDouble(1.0,SI.METER));
				  
			  }
			  if (showWarn) {
			  
				  grid.setCustomFDSProps(CustomFDSProps.union(grid.getCustomFDSProps(), CustomFDSProps.get(newGridCustoms)));
				  warns.addWarning(
					  new Warning(
						  Intl.intl("EltaBex no longer supports evacuation."),
						  String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."),grid.getName())
						  )
				  	);
			  }
		  }
		  
		  //Process obstructions
		  for (IModelObj obst : ser.obstructions.flatten()) {
			  if (!(obst instanceof FDSObject)) {
				  continue;
			  }
			  FDSObject fdsObj = (FDSObject)obst;
			  EvacProps evac = fdsObj.getEvac();
			  boolean showWarn = false;
			  Map<String,String> newObstCustoms = new HashMap<String,String>();
			  // Only the value 2 is turned into EVACUATION=.TRUE.; any other value adds no custom
			  // parameter from this field.
			  if (evac.evacuation == 2) {
				  newObstCustoms.put("EVACUATION", ".TRUE.");
				  showWarn = true;
			  }
			  if (evac.mesh != null) {
				  showWarn = true;
				  FDSRenderProps renderProps;
				  if (EltaBex.getApp() != null)
					  renderProps = EltaBex.getApp().getFDSRenderProps();
				  else renderProps = new FDSRenderProps();
				  
				  FDSRecordSpec obstSpec = (FDSRecordSpec) FDS7Const.getRecordSpecs().get("OBST");
				  Pair<String,String> obstMesh = obstSpec.renderField(renderProps,"MESH_ID",evac.mesh.getName());
				  newObstCustoms.put(obstMesh.v1, obstMesh.v2);
			  }
			  if (showWarn) {
				  
				  fdsObj.setCustomFDSProps(CustomFDSProps.union(fdsObj.getCustomFDSProps(), CustomFDSProps.get(newObstCustoms)));
				  warns.addWarning(
					  new Warning(
						  Intl.intl("EltaBex no longer supports evacuation."),
						  String.format(Intl.intl("Evacuation parameters for mesh %s moved to Advanced Parameters."),obst.getName())
						  )
				  );
			  }
			  // The evacuation properties are reset on every FDS object, including those that
			  // produced no warning.
			  fdsObj.setEvac(EvacProps.DEFAULT);
		  }
		  
		  //Process TIME, MISC
		  Map<String,String> customMISC = new HashMap<String,String>();
		  Map<String,String> customTIME = new HashMap<String,String>();
		  
		  {
			  
			  FDSRecordSpec miscSpec = (FDSRecordSpec) FDS7Const.getRecordSpecs().get("MISC");
			  FDSRecordSpec timeSpec = (FDSRecordSpec) FDS7Const.getRecordSpecs().get("TIME");
	          FDSRenderProps renderProps;
	          if (EltaBex.getApp() != null)
	        	  renderProps = EltaBex.getApp().getFDSRenderProps();
	          else
	        	  renderProps = new FDSRenderProps();

			  
			  // The MISC keys are renamed here. The stored PRESSURE_ITERATIONS and TIME_ITERATIONS
			  // values are written under the FDS names EVAC_PRESSURE_ITERATIONS and
			  // EVAC_TIME_ITERATIONS.
			  Pair<String,String> mcMode = miscSpec.renderField(renderProps,"EVACUATION_MC_MODE",ser.simParams.getMisc().getEvacProp("EVACUATION_MC_MODE"));
			  customMISC.put(mcMode.v1,mcMode.v2);
			  
			  Pair<String,String> pressIt = miscSpec.renderField(renderProps,"EVAC_PRESSURE_ITERATIONS",ser.simParams.getMisc().getEvacProp("PRESSURE_ITERATIONS"));
			  customMISC.put(pressIt.v1,pressIt.v2);
			  
			  Pair<String,String> timeIt = miscSpec.renderField(renderProps,"EVAC_TIME_ITERATIONS",ser.simParams.getMisc().getEvacProp("TIME_ITERATIONS"));
			  customMISC.put(timeIt.v1,timeIt.v2);

			  
			  Pair<String,String> dtSS = timeSpec.renderField(renderProps,"EVAC_DT_STEADY_STATE",ser.simParams.getTime().getEvacProp("EVAC_DT_STEADY_STATE"));
			  customTIME.put(dtSS.v1,dtSS.v2);
			  
			  Pair<String,String> dtFlow = timeSpec.renderField(renderProps,"EVAC_DT_FLOWFIELD",ser.simParams.getTime().getEvacProp("EVAC_DT_FLOWFIELD"));
			  customTIME.put(dtFlow.v1,dtFlow.v2);
		  }
		  ser.simParams.setCustomFDSProps("MISC",
				  CustomFDSProps.union(ser.simParams.getCustomFDSProps("MISC"), CustomFDSProps.get(customMISC))
				  );
		  ser.simParams.setCustomFDSProps("TIME",
				  CustomFDSProps.union(ser.simParams.getCustomFDSProps("TIME"), CustomFDSProps.get(customTIME))
				  );
		  
		  //Move EVAC_SURF_DEFAULT to custom parms on the surface
		  Object surfOb = ser.simParams.getMisc().getEvacProp("EVAC_SURF_DEFAULT");
		  
		  // A null default evacuation surface adds nothing. Otherwise the surface is cast and
		  // marked with EVAC_SURF_DEFAULT=.TRUE. before the MISC evacuation properties are
		  // reinitialised below.
		  if (surfOb != null) {
			  Surface defEvacSurf = (Surface)surfOb;
			  Map<String,String> newProps = new HashMap<String,String>();
			  newProps.put("EVAC_SURF_DEFAULT",".TRUE.");
			  defEvacSurf.setCustomFDSProps(CustomFDSProps.union(defEvacSurf.getCustomFDSProps(), CustomFDSProps.get(newProps)));
		  }
		  
		  //Reset evacuation properties
		  ser.simParams.getMisc().initEvacProps(ser.surfmgr);
		  ser.simParams.getTime().setEvacProps(SimParams.Time.initEvacProps());	  
		  
		  //Save non-default global PERS properties as an additional record
		  Pers p = ser.simParams.getPersGlobals();
		  Pers defaults = new Pers(p.getName());
		  // evacEnabled is always true at this point because of the early return. A PERS record is
		  // written only if some global or special global property differs from a fresh Pers with
		  // the same name.
		  if (evacEnabled && (
				  !Pers.diff(PersRenderer.GLOBAL_PROPS,p,defaults).isEmpty()
				  || !Pers.diff(PersRenderer.GLOBAL_PROPS_SPECIAL,p,defaults).isEmpty()
		  )) {
			  
			  SingletonRecords sr = new SingletonRecords();
			  
			  sr.persRec.setValue("ID", p.getName());
			  
			  // Only GLOBAL_PROPS are copied into the record; GLOBAL_PROPS_SPECIAL only decides
			  // whether the record is written at all.
			  for (String prop : PersRenderer.GLOBAL_PROPS) {
				  sr.persRec.setValue(prop, p.getProp(prop),false);
			  }
			  FDSRenderRecord persRec = sr.persRec;
			  FDSRenderProps renderProps;
			  if (EltaBex.getApp() != null)
				  renderProps = EltaBex.getApp().getFDSRenderProps();
			  else renderProps = new FDSRenderProps();
			  
			  FDSStringRenderer stringRenderer = new FDSStringRenderer(renderProps);
			  stringRenderer.render(persRec,null);
			  ser.unprocessedRecords += stringRenderer.toString();
		  }
		  // The PERS globals are cleared whether or not a record was written.
		  ser.simParams.clearPers();

		  //Add a warning about evac parameters on TIME and MISC
		  warns.addWarning(
			  new Warning(
				  Intl.intl("EltaBex no longer supports evacuation."),
				  Intl.intl("Evacuation parameters for TIME and MISC namelists moved Simulation Parameters - Advanced.")
			  )
		  );
	 }
}
