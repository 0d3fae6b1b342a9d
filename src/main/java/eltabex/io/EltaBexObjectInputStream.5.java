package eltabex.io;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class EltaBexObjectInputStream extends ObjectInputStream {

	private final WarningReport<Warning> d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

	public static void fds_6_3_update(Serialized ser, WarningReport<Warning> warns) {
		 // Warn about variable SYNCHRONIZE, which is no longer defined
		boolean warnSynch = false;
		// One mesh with synchronization off is enough to raise a single warning for the whole
		// model.
		for (Grid grid : ser.grids.flatten()) {	
			if ( !grid.syncTimeStep() ) {
				warnSynch = true;
				break;
			}
		}
		if ( warnSynch ) {
			warns.addWarning(new Warning(Intl.intl("As of FDS 6.3, SYNCHRONIZATION is no longer defined."),
					Intl.intl("Removing variable Synchronize Meshes from affected Meshes.")));
		}

		// Shift RADIATIVE_FRACTION
		UnitDouble frac = null;
		double radiativeFrac = ser.simParams.getRadiTransport().getRadiativeLossFraction();
		// A fraction of exactly 0.35 leaves frac null. In that case every reaction below is given
		// a null radiative fraction.
		if ( radiativeFrac != 0.35 ) { // don't need to copy default value
			frac = SIUS.newud(radiativeFrac, 28);
			String actionMsg;
			if ( !ser.reactions.isEmpty() ) {
				actionMsg = Intl.intl("Radiative Loss Fraction applied to all Reactions.");
			} else {
				actionMsg = Intl.intl("Radiative Loss Fraction removed from Simulation Parameters.");
			}
			warns.addWarning(new Warning(Intl.intl("FDS variable RADIATIVE_FRACTION moved from &RADI to &REAC namelist."), actionMsg));
		}

		// Shift HRRPUA_SHEET and HRRPUV_AVERAGE
		boolean warnHRRPUA = false, warnHRRPUV = false;
		for (Reaction reac : ser.reactions.flatten()) {
			// This runs for every reaction, so any value a reaction already had is replaced.
			reac.setRadiativeFraction(frac);
			// Only values that differ from 200 kW/m² for HRRPUA_SHEET trigger the warning. The
			// value is not cleared here.
			if (!reac.getHrrpuaSheet().equals(new UnitDouble(200.0,SI.KILO(SI.WATT).divide(SI.METER.pow(2))))) warnHRRPUA = true;
			// Only values that differ from 2500 kW/m³ for HRRPUV_AVERAGE trigger the warning.
			if (!reac.getHrrpuvAvg().equals(new UnitDouble(2500.0,SI.KILO(SI.WATT).divide(SI.METER.pow(3))))) warnHRRPUV = true;
		}

		if ( warnHRRPUA ) {
			warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUA_SHEET dropped from &REAC namelist."), 
					Intl.intl("Maximum heat release rate per unit area removed from Reactions.")));
		}
		if ( warnHRRPUV ) {
			warns.addWarning(new Warning(Intl.intl("FDS variable HRRPUV_AVERAGE dropped from &REAC namelist."), 
					Intl.intl("Maximum heat release rate per unit volume removed from Reactions.")));
		}

		// Reset gauge emissivity and remove devices measuring TURBULENCE_RESOLUTION
		List<IDevice> devicesToRemove = new ArrayList<>(ser.devices.flatten().size());
		// Gauge heat flux devices always get an emissivity of 0.9. Other device types are left
		// alone apart from the quantity check.
		for (IDevice devc : ser.devices.flatten()) {
			if (devc instanceof GaugeHeatFluxMeasurer) {
				((GaugeHeatFluxMeasurer)devc).setGaugeEmissivity(0.9);
			} else if(devc instanceof GasPointMeasurer) {
				var gpm = (GasPointMeasurer)devc;
				if( gpm.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION) ) {
					warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), 
							String.format(Intl.intl("Solid-phase device %s removed from model."), devc.getName())));
					devicesToRemove.add(devc);
				}
			}
		}

		// Removal happens after the loop so that the flattened collection is not modified while it
		// is being iterated.
		ser.devices.removeAll(devicesToRemove);

		// Remove slices whose quantity is TURBULENCE_RESOLUTION
		List<Slice> slicesToRemove = new ArrayList<>(ser.devices.flatten().size());
		for(Slice slc : ser.slices.flatten()) {
			if(slc.getQuantity().get().equals(Quantity.TURBULENCE_RESOLUTION)) slicesToRemove.add(slc);			
		}

		if(!slicesToRemove.isEmpty()) {
			warns.addWarning(new Warning(Intl.intl("Quantity TURBULENCE RESOLUTION is no longer supported by FDS."), 
					Intl.intl("TURBULENCE RESOLUTION slices removed from model.")));
			// Slices are removed only after the scan, and the warning is added once, no matter how
			// many slices are affected.
			ser.slices.removeAll(slicesToRemove);	
		}
	}

	public static void manuallyConvertPre86AtmGradUnits(Serialized ser,WarningReport<Warning> warns) {
		var lapseRate = ser.simParams.getWind().get(SimParams.Wind.LAPSE_RATE);
		// The stored lapse rate is converted to the target unit and written back without
		// validation.
		var converted = lapseRate.convert(SIUS.unit(5));
		ser.simParams.getWind().setNoCheck(SimParams.Wind.LAPSE_RATE, converted);
	}

	public static boolean generatePre87Elements(Serialized ser,WarningReport<Warning> warns) {

		// Newly-generated model files use the Elements.CREASE dimension
		// instead of setting the surface group to the default group, but
		// legacy Objects lacked this dimension.

		Collection<IPyroGeomSrc> importedGeom = new ArrayList<>();
		// Obstructions, holes and generic geometry are gathered into one list, so all three share
		// the same crease pass.
		importedGeom.addAll(ser.obstructions.flatten(IObstruction.class));
		importedGeom.addAll(ser.obstructions.flatten(IHole.class));
		importedGeom.addAll(ser.obstructions.flatten(GenericGeomSrc.class));

		// With no imported geometry, nothing is timed or logged, and the model is reported as
		// unmodified.
		if( importedGeom.isEmpty() ) {
			return false;
		}

		System.out.println("Generating creases for legacy objects...");
		var timer = new theTimer();
		boolean modified = false;
		Map<IGeom,IElemSource<Boolean>> creases = new LinkedHashMap<>();
		for( var ig : importedGeom ) {

			IGeomNode node = ig.getGeom();

			// Determine crease flags
			IElemSource<Boolean> creaseSrc;
			// A leaf node with real local geometry is keyed by its geometry object in the creases
			// map. This means a primitive shared by several objects is only creased once. Empty or
			// non-leaf nodes skip the cache.
			if( node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf() ) {
				// Process leaf nodes independently. This is slightly
				// inaccurate for crease determination since hierarchy
				// structure can sometimes impact orientation assignment.
				// However, it saves total computation across many a model,
				// where surface primitives are often reused, and the crease
				// generator can potentially do much more than is necessary
				// to remove small curvatures.
				creaseSrc = creases.computeIfAbsent(node.getLocalGeom(),g->Elements.generateCreasesFromFacets(g,node.getLocalElements().get(Elements.ORIENT)));
			} else {
				// Non-leaf nodes might contain transformation. Flatten node
				// and process resultant geometry.
				var fnode = node.flatten(2);
				creaseSrc = Elements.generateCreasesFromFacets(fnode.getLocalGeom(),fnode.getLocalElements().get(Elements.ORIENT));
			}
			// ALL_CREASE is compared by identity. When the generator returns that shared instance,
			// no CREASE modifier is applied and the node is left as it is.
			if( creaseSrc != Elements.ALL_CREASE ) {
				// Apply primitive-level element array modifier
				IGeomNode newNode = node.applyElements(Elements.CREASE,(pix,oldCrease)->creaseSrc.getPrimSource(pix));
				// A change counts as a modification only when applyElements returns a different
				// node instance, so an unchanged node leaves the flag false.
				modified |= newNode != node;
				ig.setGeom(newNode);
			}
		}
		System.out.printf("Creases complete (%g s)%n",timer.curr());

		return modified;
	}

	@SuppressWarnings("unchecked")
	private boolean reorganizePre88UV(Serialized ser) {
		// surface obj nodes were reorganized to use the nodes of earlier versions
		// as reusable patch primitives
		boolean modified = true;
		// With no surface objects, the method returns false. Otherwise the flag starts at true, so
		// any surface object makes the result true.
		Collection<ISurfObj> sobjs = ser.obstructions.flatten(ISurfObj.class);

		if (sobjs.isEmpty()) {
			return false;
		}

		Map<IPropertySet, IPropertySet> elMap = new IdentityHashMap<>();
		for (ISurfObj ig : sobjs) {
			IGeomNode node = ig.getGeom();
			IGeomNode newNode = reorganizePre88NodeUV(node, elMap);
			modified |= (newNode != node);
			ig.setGeom(newNode);
		}

		return modified;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IGeomNode reorganizePre88NodeUV(IGeomNode node, Map<IPropertySet, IPropertySet> elMap) {
		// NOTE: Do not attempt to modify mesh topology here.

		IPropertySet elements = node.getLocalElements();

		//  Process and fix legacy local patch coordinate behavior
		IPropertySet newElements = elMap.computeIfAbsent(elements, e -> Elements.fixLegacy(e));
		// A node is returned unchanged only when fixLegacy gave back the same element set and
		// there are no children. Any node with children is rebuilt below, even if none of its
		// children changed.
		if( elements == newElements && node.getChildren().isEmpty() ) {
			return node;
		}

		elements = newElements;
		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ix = 0;
		for( var child : children ) {
			var newChild = reorganizePre88NodeUV(child, elMap);
			if( newChild != child ) {
				// The copy of the child list is made only when the first child actually changes.
				// Until then, the original collection is used as is.
				if( newChildren == null ) {
					// lazily create child list
					newChildren = new ArrayList<>(node.getChildren());
				}
				// The index ix counts every child, not just the changed ones, so each replacement
				// keeps its original position.
				newChildren.set(ix,newChild);
			}
			ix++;
		}

		if( newChildren != null ) {
			children = newChildren;
		}

		// The original transform and geometry are kept. Only the element set and children may
		// differ, so mesh topology is never touched.
		return GeomNodeUtil.newNode(node.getLocalTransform(),node.getLocalGeom(),elements,children);
	}

	private void fixPre89ImportedSurfs(Serialized ser) {
		for (Surface surf : ser.surfmgr.flatten()) {
			if (isBadSurfCombo(surf, SurfDescStatic.Adiabatic.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Hvac.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Mirror.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Open.class)
					|| isBadSurfCombo(surf, SurfDescStatic.Periodic.class))
			{
				String warning = String.format(Intl.intl("Surface was created with an invalid surface type"));
				String fix     = String.format(Intl.intl("Changed surface type on \"%1$s\" from \"%2$s\" to \"Basic\""),
						surf.getName(), ((SurfDescStatic)surf.getSurfDesc()).getPredefType().name());
				d_warnings.addWarning(new Warning(warning,fix));
				// Replacing the description with a new basic one drops the previous type-specific
				// settings.
				surf.setSurfDesc(Surface.newBasicDesc());
			}
		}
	}

	private static boolean isBadSurfCombo(Surface surf,Class<? extends SurfDescStatic> ptype) {
		ISurfDesc desc = surf.getSurfDesc();
		// A static description counts as bad only when its predefined type does not match the
		// surface's own predefined identity. The genuine predefined surfaces therefore keep their
		// special type.
		return ptype.isInstance(desc) && !surf.isPredefined(ptype.cast(desc).getPredefType());
	}

	/**
	 * Fixes special-case boundary condition assignments for imported surfs. The model becomes
	 * valid, but the action is not technically correct.
	 */
	private void fixPre89BadObstSurfs(Serialized ser) {
		// Every rejected face is replaced with this INERT surface, so it must already be present
		// in the surface manager.
		Surface inert = ser.surfmgr.get(PredefSurf.INERT);
		assert inert != null;
		for (var obst : ser.obstructions.flatten(IObstruction.class)) {
			Predicate<Surface> filter = obst.getSurfFilter();
			Surface [] surfs = obst.getSurfaces();
			Surface [] newSurfs = surfs;
			for (int m = 0;m < surfs.length;m++) {
				Surface surf = surfs[m];
				if (!filter.test(surf)) {
					// The face array is copied on the first rejected face only. The obstruction is
					// updated, and a warning is added, only if at least one face changed.
					if (newSurfs == surfs) {
						newSurfs = Arrays.copyOf(surfs,surfs.length);
					}
					newSurfs[m] = inert;
				}
			}
			if (newSurfs != surfs) {
				obst.setSurfaces(newSurfs);
				String warning = Intl.intl("Invalid surface assigned to obstruction.");
				String action = String.format(
						Intl.intl("Obstruction \"%s\": Faces assigned to MIRROR, OPEN, PERIODIC, or HVAC switched to INERT"), 
						obst.getName());
				d_warnings.addWarning(new Warning(warning,action));
			}
		}
	}

	/**
	 * Warns about each dry pipe that has only a single sprinkler attached, since the nozzle now
	 * activates after the dry pipe delay rather than immediately.
	 */
	public static void warnPre91SingleSprkDryPipe(Serialized ser, WarningReport<Warning> warnings) {
		// The map is keyed by identity, so dry pipes are grouped per instance, and warnings come
		// out in the order the pipes were first seen. Sprinklers with no dry pipe are ignored.
		Map<DryPipe,List<Sprinkler>> dryPipes = new LinkedIdentityHashMap<>();
		for(var sprk : ser.devices.flatten(Sprinkler.class)) {
			var dpipe = sprk.getDryPipe();
			if( dpipe == null ) {
				continue;
			}
			dryPipes.computeIfAbsent(dpipe,d->new ArrayList<>()).add(sprk);
		}
		// A warning is raised only for a pipe with exactly one sprinkler, and it names that
		// sprinkler.
		dryPipes.entrySet().stream().filter(e->e.getValue().size()==1).forEach(e->{
			String msg = Intl.intl("Behavior has changed for a single sprinkler attached to a dry pipe.");
			String action = String.format(Intl.intl("%s: Nozzle will now activate after the dry pipe delay rather than immediately."),e.getValue().get(0).getName());
			warnings.addWarning(new Warning(msg,action));
		});
	}

	/**
	 * Aircoils and fans used to be controlled directly, but now the ducts are controlled. If the aircoil or fan is
	 * controlled, attempt to rewire to the attached ducts.
	 */
	public static void warnPre92HvacCtrls(Serialized ser, WarningReport<Warning> warnings) {
		// The ducts are collected once and reused for every aircoil and fan.
		Collection<IModelObj> ducts = ser.obstructions.flatten(obj->obj instanceof HvacDuct);
		for(IHvacObject comp : ser.hvacSystem.flatten()) {
			if( comp instanceof HvacAircoil ) {
				HvacAircoil aircoil = (HvacAircoil)comp;
				IInPin inpin = aircoil.getInputPin();
				Set<ISignalSource> sources = inpin.getConnectedSources();
				if( sources.isEmpty() ) continue;

				boolean warningShown = false;
				for( var ductObj : ducts ) {
					HvacDuct duct = (HvacDuct)ductObj;
					// A duct is linked to this aircoil through its AIRCOIL_ID property. The
					// controls move only to a linked duct that has no sources of its own, so an
					// existing duct control is never overwritten.
					if( theUtil.equal(duct.getProp("AIRCOIL_ID"),aircoil) ) {
						if( duct.getInputPin().getConnectedSources().isEmpty() ) {
							// move controls on aircoil to duct
							for( IOutPin outpin : inpin.getConnections() ) {
								duct.getInputPin().connect(outpin);
							}
							String msg    = Intl.intl("Aircoils can no longer be automated by a Control.");
							String action = String.format(Intl.intl("Controls for Aircoil %s have been moved to HVAC Duct %s"),aircoil.getName(),duct.getName());
							warnings.addWarning(new Warning(msg,action));
							// Disconnecting after the first move leaves no connections on the pin.
							// Any further matching ducts receive nothing, but they still add a
							// warning if they are free.
							inpin.disconnectAll();
							warningShown = true;
						}
					}
				}
				// When no free duct was found, the aircoil's controls are dropped rather than
				// moved.
				if( !warningShown ) {
					String msg    = "Aircoils can no longer be automated by a Control.";
					String action = String.format("Aircoil %s is no longer managed by a control.",aircoil.getName());
					warnings.addWarning(new Warning(msg,action));
					inpin.disconnectAll();
				}
			} else if( comp instanceof HvacFan ) {
				IInPin inpin = ((HvacFan)comp).getInputPin();
				HvacFan fan = (HvacFan)comp;
				Set<ISignalSource> sources = inpin.getConnectedSources();
				if( sources.isEmpty() ) continue;

				boolean warningShown = false;
				for( var ductObj : ducts ) {
					HvacDuct duct = (HvacDuct)ductObj;
					if( theUtil.equal(duct.getProp("FAN_ID"),fan) ) {
						// For fans, the check for a free duct uses the duct pin's connections, not
						// its connected sources.
						if( duct.getInputPin().getConnections().isEmpty() ) {
							// move controls on fan to duct
							for( IOutPin outpin : inpin.getConnections() ) {
								duct.getInputPin().connect(outpin);
							}
							String msg    = Intl.intl("Fans can no longer be automated by a Control.");
							String action = String.format(Intl.intl("Controls for Fan %s have been moved to HVAC Duct %s"),fan.getName(),duct.getName());
							warnings.addWarning(new Warning(msg,action));
							inpin.disconnectAll();
							warningShown = true;
						}
					}
				}
				// When no free duct was found, the fan's controls are dropped rather than moved.
				if( !warningShown ) {
					String msg    = Intl.intl("Fans can  no longer be automated by a Control.");
					String action = String.format(Intl.intl("Fan %s is no longer managed by a control."),fan.getName());
					warnings.addWarning(new Warning(msg,action));
					inpin.disconnectAll();
				}
			}
		}
	}

}
