/*
 * Converts HVAC domain objects (ducts, fans, nodes, filters, aircoils and leaks) into FDS "HVAC"
 * records, and fills the node and duct quantity-list singleton records. render(collection) first
 * buffers the batch's duct losses and ducts, because node rendering looks up connected ducts and
 * per-pair losses in those buffers. It then renders each component and calls doneRendering, which
 * writes the ramps gathered in d_rampsUsed and empties that map. Ducts, fans and aircoils pass
 * their record to the pin-connection renderer with CTRL_ID/DEVC_ID keys instead of calling
 * props.render themselves.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class HvacRenderer extends AFDS6Renderer
{
	/**
	 * Written as the vent ID for a leak side that has no vent.
	 */
	private static final String LEAK_AMBIENT = "AMBIENT";
	private final FDSNameMap d_uniqueNameMap;
	private final PinConnectionRenderer d_pinConnRenderer;
	/**
	 * Unique names already assigned to vents; a lookup that misses falls back to the vent's own
	 * name.
	 */
	private final Map<Vent, String> d_ventNames;
	/**
	 * Ramps keyed by their generated ID, filled by duct, aircoil, fan and filter rendering and
	 * written out by doneRendering.
	 */
	private final Map<String, Ramp> d_rampsUsed;
	/**
	 * Buffers searched by renderNode and getLossList; they must be filled before any node in the
	 * batch is rendered.
	 */
	private final List<HvacDuctLoss> d_ductLosses;
	private final List<HvacDuct> d_ducts;
	private final FDS6QuantityMap d_measurementsMap;

	public HvacRenderer(FDSNameMap uniqueNameMap, PinConnectionRenderer pinConnRend, Map<Vent, String> ventNames, FDS6QuantityMap mmap)
	{
		d_uniqueNameMap = uniqueNameMap;
		d_pinConnRenderer = pinConnRend;
		d_ventNames = ventNames;

		d_rampsUsed = new HashMap<>();
		d_ductLosses = new ArrayList<>();
		d_ducts = new ArrayList<>();
		d_measurementsMap = mmap;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(HvacComponent.class);
		types.add(HvacDuctLoss.class);
		types.add(SimParams.class);
		types.add(HvacNodeOutput.class);
		types.add(HvacDuctOutput.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs)
	{
		// Shake the losses and ducts into our buffers
		d_ductLosses.addAll(theUtil.filter(objs, HvacDuctLoss.class));
		// Buffering happens before the component loop, so a node finds its ducts even if they come
		// later in objs.
		d_ducts.addAll(theUtil.filter(objs, HvacDuct.class));

		boolean recWritten = false;
		for (HvacComponent o : theUtil.filter(objs, HvacComponent.class)) {
			// The non-short-circuit | still renders every component once recWritten is already
			// true.
			recWritten = recWritten | render(props, o);
		}

		// Emits the ramps collected during this batch.
		doneRendering(props);

		return recWritten;
	}

	/**
	 * Writes ID and TYPE_ID, then uses independent instanceof checks to add subtype fields; a
	 * render* helper returning false aborts with false.
	 */
	public boolean render(IFDSRecordRenderer props, HvacComponent o)
	{
		FDSRenderRecord rec = FDS6Const.newRenderRecord("HVAC");
		rec.setValue("ID", o.getName());
		rec.setValue("TYPE_ID", o.getProp("TYPE_ID"));

		if (o instanceof HvacAircoil && !renderAircoil(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacAircoil)o))
			return false;
		if (o instanceof HvacDuct && !renderDuct(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacDuct)o))
			return false;
		if (o instanceof HvacFan && !renderFan(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacFan)o))
			return false;
		if (o instanceof HvacFilter && !renderFilter(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacFilter)o))
			return false;
		if (o instanceof HvacLeak && !renderLeak(props, rec, (HvacLeak)o))
			return false;
		if (o instanceof HvacNode && !renderNode(props, rec, (HvacNode)o))
			return false;

		return true;
	}

	private boolean renderDuct(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, HvacDuct obj)
	{
		HvacDuct.Shape shape = (HvacDuct.Shape)obj.getProp("opt_shape");
		// Only CIRCULAR and NON_CIRCULAR add size fields; any other shape writes none.
		switch (shape) {
			case CIRCULAR:
				rec.setValue("DIAMETER", obj.getProp("DIAMETER"), true);
				break;
			case NON_CIRCULAR:
				rec.setValue("AREA", obj.getProp("AREA"), true);
				rec.setValue("PERIMETER", obj.getProp("PERIMETER"), true);
				break;
		}

		HvacDuct.AirflowObj optAirFlow = (HvacDuct.AirflowObj)obj.getProp("opt_none_damper_fan");
		switch (optAirFlow) {
			case DAMPER:
				rec.setValue("DAMPER", Boolean.valueOf(true), false);
				break;
			case VOLFLOW:
				// The time-based volume flow is written as VOLUME_FLOW, with RAMP_ID and TAU_VF as
				// the keys for its time dependence.
				renderTVal(rec, nameMap, ramps, obj.getName(), obj.getVolflow(), "VOLUME_FLOW", "RAMP_ID", "TAU_VF", true);
				break;
			case FAN:
				NamedPyroObject fan = (NamedPyroObject)obj.getProp("FAN_ID");
				rec.setValue("FAN_ID", fan.getName());
				break;
			case AIRCOIL:
				NamedPyroObject aircoil = (NamedPyroObject)obj.getProp("AIRCOIL_ID");
				rec.setValue("AIRCOIL_ID", aircoil.getName());
				break;
		}

		@SuppressWarnings("unchecked")
		List<UnitDouble> lossList = (List<UnitDouble>)obj.getProp("LOSS");
		assert (lossList != null);
		assert (lossList.size() == 2);
		// Two values per row, so the expected two-element list becomes one row; entries equal to
		// 0.0 within 1e-9 are stored as null.
		rec.setValue("LOSS", convertLossListToArray(lossList, 2, 0.0), true);

		@SuppressWarnings("unchecked")
		List<HvacNode> nodes = (List<HvacNode>)obj.getProp("NODE_ID");

		List<String> nodeNames = new ArrayList<>();
		// Null entries are skipped, so a duct with an unset end lists fewer node IDs.
		for (HvacNode n : nodes) {
			if (n != null)
				nodeNames.add(n.getName());
		}
		rec.setValue("NODE_ID", nodeNames);

		String networkId = (String)obj.getProp("NETWORK_ID");
		// A null or blank network ID leaves NETWORK_ID unset.
		if (networkId != null && !networkId.isBlank())
			rec.setValue("NETWORK_ID", networkId);

		rec.setValue("REVERSE", obj.getProp("REVERSE"), false);

		HvacDuct.FrictionType roughType = (HvacDuct.FrictionType)obj.getProp("opt_friction_type");
		// EXPLICIT writes the stored roughness, COMPUTED_FRICTION writes 0 m, and any other
		// friction type writes no ROUGHNESS.
		if (roughType.equals(HvacDuct.FrictionType.EXPLICIT)) {
			rec.setValue("ROUGHNESS", obj.getProp("ROUGHNESS"), true);
		} else if (roughType.equals(HvacDuct.FrictionType.COMPUTED_FRICTION)) {
			rec.setValue("ROUGHNESS", new UnitDouble(0.0, SI.METER), true);
		}

		rec.setValue("LENGTH", obj.getFinalLength(), false);

		// Add WAYPOINTS
		FDSArray<Double> waypointsOutput = new FDSArray<>(FDS6Const.HVAC_WAYPOINTS_DIMENSIONS);
		@SuppressWarnings("unchecked")
		List<Point3d> waypointsInput = (List<Point3d>)obj.getProp("WAYPOINTS");
		// Waypoint i fills row i, with x, y and z at columns 0, 1 and 2.
		for (int i = 0; i < waypointsInput.size(); i++) {
			Point3d waypoint = waypointsInput.get(i);
			waypointsOutput.set(waypoint.x, i, 0);
			waypointsOutput.set(waypoint.y, i, 1);
			waypointsOutput.set(waypoint.z, i, 2);
		}
		rec.setValue("WAYPOINTS", waypointsOutput);

		renderCustomFDSProps(rec, obj);
		// The input pin is resolved later into CTRL_ID or DEVC_ID on this record.
		d_pinConnRenderer.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		d_pinConnRenderer.renderConnections(props, obj);

		return true;
	}

	private boolean renderFan(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, HvacFan obj)
	{
		@SuppressWarnings("unchecked")
		List<UnitDouble> lossList = (List<UnitDouble>)obj.getProp("LOSS");
		// One value per row, so each loss entry forms its own row.
		rec.setValue("LOSS", convertLossListToArray(lossList, 1, 0.0), true);

		renderTimeFunc(rec, nameMap, ramps, obj.getName(), obj.getTauFunc(), null, "TAU_FAN");

		int fanModel = (int)obj.getProp("opt_fan_model");
		// The fan model decides which flow fields appear: quadratic gives MAX_FLOW and
		// MAX_PRESSURE, pressure-drop gives only a RAMP_ID, and volume flow gives VOLUME_FLOW.
		if (fanModel == HvacFan.FAN_MODEL_QUADRATIC) {
			rec.setValue("MAX_FLOW", obj.getProp("MAX_FLOW"));
			rec.setValue("MAX_PRESSURE", obj.getProp("MAX_PRESSURE"));
		} else if (fanModel == HvacFan.FAN_MODEL_PRESDROP) {
			renderVariant(props, rec, nameMap, ramps, obj.getName(), obj.getPressureFlow(), /* don't render directly */ null, "RAMP_ID");
		} else if (fanModel == HvacFan.FAN_MODEL_VOLFLOW) {
			rec.setValue("VOLUME_FLOW", obj.getProp("VOLUME_FLOW"));
		}

		renderCustomFDSProps(rec, obj);
		d_pinConnRenderer.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		d_pinConnRenderer.renderConnections(props, obj);

		return true;
	}

	private boolean renderNode(IFDSRecordRenderer props, FDSRenderRecord rec, HvacNode obj)
	{
		// The number of ducts found here drives both the node type and the loss-matrix size below.
		Collection<HvacDuct> connectedDucts = theUtil.filter(d_ducts, HvacUtil.getConnectedDuctsFilter(obj));

		List<String> ductNames = new ArrayList<>();
		for (HvacDuct d : connectedDucts) {
			if (d != null)
				ductNames.add(d.getName());
		}
		rec.setValue("DUCT_ID", ductNames);

		String networkId = (String)obj.getProp("NETWORK_ID");
		if (networkId != null && !networkId.isBlank())
			rec.setValue("NETWORK_ID", networkId);

		HvacNode.NodeType type = obj.getFinalNodeType(connectedDucts.size());
		switch (type) {
			case AMBIENT:
				rec.setValue("AMBIENT", Boolean.valueOf(true), true);
				break;
			case VENT:
				Vent vent = obj.getVent();
				assert (vent != null);
				String vname = d_ventNames.get(vent);
				// A vent with no unique name is reported on stderr and written under its own name.
				if (vname == null) {
					System.err.printf("HVAC Vent not assigned a unique name: %s%n", vent.getName());
					vname = vent.getName();
				}
				rec.setValue("VENT_ID", vname);
				break;
		}

		// Vent nodes take their position from the vent, so XYZ is written only for the other
		// types.
		if (type != HvacNode.NodeType.VENT) {
			UnitPoint3D xyz = (UnitPoint3D)obj.getProp("XYZ");
			assert (xyz != null);
			renderLoc(rec, "XYZ", xyz);
		}

		HvacFilter filter = obj.getFilter();
		if (filter != null) {
			rec.setValue("FILTER_ID", filter.getName());
		}

		// Terminal nodes write their own two-per-row loss; other nodes write the duct-to-duct
		// matrix, one row per duct, and nothing when getLossList returns null because every entry
		// was zero or missing.
		if (type.terminal) {
			List<UnitDouble> losses = obj.getTerminalLoss();
			rec.setValue("LOSS", convertLossListToArray(losses, 2, 0.0), false);
		} else {
			List<UnitDouble> losses = getLossList(obj, connectedDucts);
			if (losses != null && losses.size() > 0)
				rec.setValue("LOSS", convertLossListToArray(losses, connectedDucts.size(), 0.0), false);
		}

		renderCustomFDSProps(rec, obj);
		props.render(rec, obj);

		return true;
	}

	/**
	 * @return null, if all zero
	 */
	@SuppressWarnings("null")
	protected List<UnitDouble> getLossList(HvacNode node, Collection<HvacDuct> attachedDucts)
	{
		boolean containsNonZero = false;

		// Builds an n-by-n list for n ducts; each outer pass fixes toDuct, so entries are grouped
		// by destination. With 3 ducts it holds 9 entries that convertLossListToArray splits into
		// 3 rows of 3.
		List<UnitDouble> losses = new ArrayList<>(attachedDucts.size() * attachedDucts.size());
		for (HvacDuct toDuct : attachedDucts) {
			for (HvacDuct fromDuct : attachedDucts) {
				Collection<HvacDuctLoss> flosses = theUtil.filter(d_ductLosses, HvacUtil.getDuctLossFilter(node, fromDuct, toDuct));

				// Only the first matching duct-loss object is used, read for the fromDuct
				// direction.
				UnitDouble value = flosses.isEmpty() ? null : flosses.iterator().next().getLoss(fromDuct);
				// Values within 1e-9 of zero count as absent.
				if (value != null && theUtil.eq0(value.getValue(Unit.ONE), 1.0E-9))
					value = null;

				containsNonZero |= value != null;
				losses.add(value);
			}
		}

		return (containsNonZero) ? losses : null;
	}

	private static FDSArray<UnitDouble> convertLossListToArray(List<UnitDouble> losses, int nPerRow, Double defaultFDSValue)
	{
		FDSArray<UnitDouble> lossArr = new FDSArray<>(FDS6Const.HVAC_LOSS_DIMENSIONS);
		Iterator<UnitDouble> lossIt = losses.iterator();

		// Row count is losses.size() / nPerRow by integer division; with 4 entries and nPerRow 2
		// this gives 2 rows, and the assertion below checks that no entries were left over.
		for (int i = 0; i < losses.size() / nPerRow; i++) {
			for (int j = 0; j < nPerRow; j++) {
				UnitDouble loss = lossIt.next();
				// Entries equal to defaultFDSValue within 1e-9 become null; leaks pass 1.0 as the
				// default and other components pass 0.0.
				if (loss != null && theUtil.eq(loss.getValueNoUnit(), defaultFDSValue, 1.0E-9))
					loss = null;

				// Element j of row i is stored at index (j, i).
				lossArr.set(loss, j, i);
			}
		}

		assert (!lossIt.hasNext());
		return lossArr;
	}

	private boolean renderAircoil(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, HvacAircoil obj)
	{
		HvacAircoil.Model optModel = (HvacAircoil.Model)obj.getProp("opt_aircoil_model");

		switch (optModel) {
			case COOLANT:
				rec.setValue("COOLANT_SPECIFIC_HEAT", obj.getProp("COOLANT_SPECIFIC_HEAT"));
				rec.setValue("COOLANT_MASS_FLOW", obj.getProp("COOLANT_MASS_FLOW"));
				rec.setValue("COOLANT_TEMPERATURE", obj.getProp("COOLANT_TEMPERATURE"));
				// EFFICIENCY is written as a single-element list.
				List<Object> efficiency = new ArrayList<>();
				efficiency.add(obj.getProp("EFFICIENCY"));
				rec.setValue("EFFICIENCY", efficiency);
				break;
			case FIXEDQ:
				TimeBasedValue<UnitDouble> fixedQ = obj.getFixedQ();
				// The fixed heat value is written as FIXED_Q, with RAMP_ID and TAU_AC as the keys
				// for its time dependence.
				renderTVal(rec, nameMap, ramps, obj.getName(), fixedQ, "FIXED_Q", "RAMP_ID", "TAU_AC", false);
				break;
		}

		renderCustomFDSProps(rec, obj);
		d_pinConnRenderer.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
		d_pinConnRenderer.renderConnections(props, obj);

		return true;
	}

	private boolean renderFilter(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, HvacFilter obj)
	{
		HvacFilter.LossModel optLossModel = (HvacFilter.LossModel)obj.getProp("opt_loss_ramp");

		switch (optLossModel) {
			case LINEAR:
				@SuppressWarnings("unchecked")
				List<UnitDouble> lossList = (List<UnitDouble>)obj.getProp("LOSS");
				rec.setValue("LOSS", convertLossListToArray(lossList, 1, 0.0), true);
				rec.setValue("CLEAN_LOSS", obj.getProp("CLEAN_LOSS"));
				break;
			case CUSTOM:
				assert (obj.getCustomLoss().isRamp());
				// The custom loss ramp gets a unique ID and is queued in the ramp map so
				// doneRendering writes it.
				String rName = RampRenderer.createID(nameMap, obj.getName(), "RAMP_ID");
				ramps.put(rName, (Ramp)obj.getCustomLoss().val);
				rec.setValue("RAMP_ID", rName, false);
				break;
		}

		rec.setValue("LOADING", obj.getProp("LOADING"));
		rec.setValue("LOADING_MULTIPLIER", obj.getProp("LOADING_MULTIPLIER"));
		rec.setValue("EFFICIENCY", obj.getProp("EFFICIENCY"));

		@SuppressWarnings("unchecked")
		List<ExSpec> exSpecs = (List<ExSpec>)obj.getProp("SPEC_ID");

		List<String> specId = new ArrayList<>();
		// SPEC_ID is written only when at least one species is selected.
		if (exSpecs.size() > 0) {
			for (ExSpec exSpec : exSpecs) {
				specId.add(exSpec.getName());
			}

			rec.setValue("SPEC_ID", specId);
		}

		renderCustomFDSProps(rec, obj);
		props.render(rec, obj);

		return true;
	}

	private boolean renderLeak(IFDSRecordRenderer props, FDSRenderRecord rec, HvacLeak obj)
	{
		renderLeakVent(rec, obj.getVent1(), "VENT_ID");
		renderLeakVent(rec, obj.getVent2(), "VENT2_ID");

		rec.setValue("AREA", obj.getLeakArea(), false);
		rec.setValue("LEAK_ENTHALPY", Boolean.valueOf(obj.isEnthalpyCalc()), false);

		@SuppressWarnings("unchecked")
		List<UnitDouble> leakList = (List<UnitDouble>)obj.getProp("LOSS");
		// Leak losses use 1.0 as the default, so a loss of 1 is stored as null.
		rec.setValue("LOSS", convertLossListToArray(leakList, 1, 1.0), false);

		renderCustomFDSProps(rec, obj);
		props.render(rec, obj);

		return true;
	}

	private void renderLeakVent(FDSRenderRecord rec, Vent v, String key)
	{
		// A missing vent maps to AMBIENT; a vent with no unique name falls back to its own name.
		String ventId = ((v == null) ? LEAK_AMBIENT : d_ventNames.get(v));
		if (ventId == null)
			ventId = v.getName();
		rec.setValue(key, ventId);
	}

	@Override
	public void doneRendering(IFDSRecordRenderer props)
	{
		super.doneRendering(props);
		RampRenderer.render(props, d_rampsUsed, d_pinConnRenderer);
		// Clearing keeps ramps from one batch from being written again by a later one.
		d_rampsUsed.clear();
	}

	@Override
	public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs)
	{
		boolean render = false;
		IPyroObject hvacNodeOut = null;
		IPyroObject hvacDuctOut = null;

		for (IPyroObject obj : objs) {
			if (obj instanceof SimParams) {
				SimParams sp = (SimParams) obj;
				// HVAC output records are filled only when SimParams has an HVAC output interval;
				// if several SimParams or output objects are present, the last one seen wins.
				render = (sp.getFileOutput().getDtHvacOutFile() != null);
			}
			if (obj instanceof HvacNodeOutput) {
				hvacNodeOut = obj;
			}
			if (obj instanceof HvacDuctOutput) {
				hvacDuctOut = obj;
			}
		}

		if (render && hvacNodeOut != null) {
			fillSingletonRecords(sr, hvacNodeOut);
		}
		if (render && hvacDuctOut != null) {
			fillSingletonRecords(sr, hvacDuctOut);
		}
	}

	@Override
	public void fillSingletonRecords(SingletonRecords sr, IPyroObject o)
	{
		if (o instanceof AMeasurementSet) {
			AMeasurementSet mset = (AMeasurementSet)o;
			FDSRecord record = null;
			Set<IQuantity> measurements = null;

			// Output type 1024 fills the node record and 512 fills the duct record; any other type
			// leaves measurements null and returns below.
			if (mset.getOutputType() == 1024L) {
				HvacNodeOutput obj = (HvacNodeOutput)mset;
				measurements = obj.getQuantities();
				record = sr.hvacNodeSingletonRec;
				record.setValue("TYPE_ID", "NODE QUANTITY LIST");
			}
			else if (mset.getOutputType() == 512L) {
				HvacDuctOutput obj = (HvacDuctOutput)mset;
				measurements = obj.getQuantities();
				record = sr.hvacDuctSingletonRec;
				record.setValue("TYPE_ID", "DUCT QUANTITY LIST");
			}

			if (measurements == null || measurements.isEmpty()) return;

			ArrayList<String> fdsQuantitiesList = new ArrayList<String>(20);
			ArrayList<String> exSpecs = new ArrayList<String>(20);

			// Builds two parallel lists: the FDS quantity name and, when the quantity's first
			// object is an ExSpec, its species name, otherwise null.
			for (IQuantity m : measurements) {
				fdsQuantitiesList.add(d_measurementsMap.getFDSName(m.get()));

				// Make (or not) a reference to an exspec
				String exSpec = null;
				if (m instanceof ObjectQuantity) {
					@SuppressWarnings("rawtypes")
					ObjectQuantity om = (ObjectQuantity)m;
					if (om.objects[0] instanceof ExSpec)
						exSpec = ((ExSpec)om.objects[0]).getName();
				}
				exSpecs.add(exSpec);
			}

			// Twenty null slots for each list, filled by position so quantity m and species m stay
			// aligned.
			FDSArray<String> fdsQuantities = new FDSArray<>(null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null);
			FDSArray<String> fdsSpecIds = new FDSArray<>(null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null);
			for (int m=0; m<fdsQuantitiesList.size(); m++) {
				fdsQuantities.set(m, fdsQuantitiesList.get(m));
				fdsSpecIds.set(m, exSpecs.get(m));
			}

			if(mset.getOutputType() == 1024L) {
				// Quantities are written front-packed, while QUANTITY_SPEC_ID is given the whole
				// positional array.
				record.setValue("QUANTITY", fdsQuantities.getFrontPackedValsAsList());
				record.setValue("QUANTITY_SPEC_ID", fdsSpecIds);
			}

			if(mset.getOutputType() == 512L) {
				record.setValue("QUANTITY", fdsQuantities.getFrontPackedValsAsList());
				record.setValue("QUANTITY_SPEC_ID", fdsSpecIds);
			}
		}
	}
}
