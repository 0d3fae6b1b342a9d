/*
 * Turns FDS HVAC records into aircoil, duct, fan, filter, node and leak objects, then links them
 * to one another and to vents and species. process() dispatches each record on TYPE_ID and parses
 * it into a new component. If parsing succeeds, it stores the component in a per-type map keyed by
 * its source record, then adds it to a shared HVAC group in the obstruction tree or to the HVAC
 * list. done() reads those maps to replace ID strings with the objects they name and to build
 * duct-loss bridges at nodes. postProcess() then resolves filter species, leak vents and node
 * vents through the vent parser's map. done() depends on every HVAC record having been processed
 * first.
 */
package eltabex.io.fds.v7.parsers;

import static eltabex.Intl.intl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuct.AirflowObj;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacNode.NodeType;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TriConsumer;

/**
 * Each map is insertion-ordered and keyed by the record the component came from, so later passes
 * can reread raw fields such as DUCT_ID, VENT_ID or LOADING from it.
 */
public class HvacParser extends AFDS7Parser {
	private Map<FDSParseRecord, HvacAircoil> d_aircoilMap;
	private Map<FDSParseRecord, HvacDuct> d_ductMap;
	private Map<FDSParseRecord, HvacFan> d_fanMap;
	private Map<FDSParseRecord, HvacFilter> d_filterMap;
	private Map<FDSParseRecord, HvacNode> d_nodeMap;
	/**
	 * Holds nodes that name a VENT_ID without AMBIENT; their type is settled only in
	 * postProcessVentNodes, which attaches the vent or falls back to AMBIENT.
	 */
	private Map<FDSParseRecord, HvacNode> d_nodesWithVents;
	private Map<FDSParseRecord, HvacLeak> d_leakMap;

	/**
	 * Used only by parseDuct, to mark DEVC_ID and CTRL_ID for later retrieval.
	 */
	private PinConnParser d_pinConns;
	/**
	 * Its vent map is read only in postProcess, not at construction.
	 */
	private VentParser d_ventParser;

	public HvacParser(FDS7ParsingInfo parsingInfo, PinConnParser pinConns, VentParser ventParser) {
		super(parsingInfo);
		d_aircoilMap = new LinkedHashMap<>();
		d_ductMap = new LinkedHashMap<>();
		d_fanMap = new LinkedHashMap<>();
		d_filterMap = new LinkedHashMap<>();
		d_nodeMap = new LinkedHashMap<>();
		d_nodesWithVents = new LinkedHashMap<>();
		d_leakMap = new LinkedHashMap<>();
		d_pinConns = pinConns;
		d_ventParser = ventParser;
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("HVAC");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		// MASS_FLOW is reported as unsupported whatever record type is passed.
		unsupportedFields.put("MASS_FLOW", "UNSUPPORTED");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		if (!rec.contains("TYPE_ID")) {
			addWarning(rec, intl("Unable to process HVAC record: Type ID missing"), intl("HVAC Record Ignored"));
			return false;
		}
		String type = rec.getString("TYPE_ID");

		// Each branch returns false before its map put when parsing fails, so the maps hold only
		// fully parsed components and nothing half-built reaches the model.
		IPyroObject comp;
		if (type.equals("AIRCOIL")) {
			String id = parseName(rec, "ID", HvacAircoil.class, AFDS7Parser.NAMEOPT_WARN_EMPTY);
			comp = new HvacAircoil(id);
			if (!parseAircoil(rec, (HvacAircoil) comp)) return false;
			d_aircoilMap.put(rec, (HvacAircoil) comp);
		} else if (type.equals("DUCT")) {
			// Ducts pass no name option flags, unlike the other component types.
			String id = parseName(rec, "ID", HvacDuct.class, 0);
			comp = new HvacDuct(id);
			if (!parseDuct(rec, (HvacDuct) comp)) return false;
			d_ductMap.put(rec, (HvacDuct) comp);
		} else if (type.equals("FAN")) {
			String id = parseName(rec, "ID", HvacFan.class, AFDS7Parser.NAMEOPT_WARN_EMPTY);
			comp = new HvacFan(id);
			if (!parseFan(rec, (HvacFan) comp)) return false;
			d_fanMap.put(rec, (HvacFan) comp);
		} else if (type.equals("FILTER")) {
			String id = parseName(rec, "ID", HvacFilter.class, AFDS7Parser.NAMEOPT_WARN_EMPTY);
			comp = new HvacFilter(id);
			if (!parseFilter(rec, (HvacFilter) comp)) return false;
			d_filterMap.put(rec, (HvacFilter) comp);
		} else if (type.equals("NODE")) {
			String id = parseName(rec, "ID", HvacNode.class, AFDS7Parser.NAMEOPT_WARN_EMPTY);
			comp = new HvacNode(id);
			if (!parseNode(rec, (HvacNode) comp)) return false;
			d_nodeMap.put(rec, (HvacNode) comp);
		} else if (type.equals("LEAK")) {
			// Like the other types, a leak is registered only after parsing succeeds. Its map
			// feeds postProcessLeaks().
			String id = parseName(rec, "ID", HvacLeak.class, AFDS7Parser.NAMEOPT_WARN_EMPTY);
			comp = new HvacLeak(id);
			if (!parseLeak(rec, (HvacLeak) comp)) return false;
			d_leakMap.put(rec, (HvacLeak) comp);
		} else {
			addWarning(rec, intl("Unable to process HVAC record: Invalid type"), intl("HVAC Record Ignored"));
			return false;
		}

		// Custom properties are read only after the type-specific parse has succeeded.
		if (comp instanceof ICustomFDSPropsContainer) parseCustomFDSProps((ICustomFDSPropsContainer) comp, rec);

		// Model objects share one HVAC group under the obstruction root; it is created and flagged
		// on first use, and found by name on later records.
		if (comp instanceof IModelObj) {
			ModelComposite root = getContainer().getObstructions();
			Composite hvacGroup = root.find(intl("HVAC"), Composite.class, false);
			if (hvacGroup == null) {
				hvacGroup = root.newGroup(intl("HVAC"));
				root.add(hvacGroup);
				flagObjectAdded(hvacGroup);
			}
			hvacGroup.add(comp);
		} else {
			assert comp instanceof IHvacObject;
			getContainer().getHvacList().add(comp);
		}
		flagObjectAdded(comp);
		return true;
	}

	private boolean parseLeak(FDSParseRecord rec, HvacLeak leak) {
		// Vent IDs are resolved later in postProcess()
		if (rec.contains("AREA")) leak.setLeakArea(rec.getUnitDouble("AREA"));
		if (rec.contains("LOSS")) {
			@SuppressWarnings("unchecked")
			FDSArray<UnitDouble> loss = (FDSArray<UnitDouble>) rec.get("LOSS");
			// Only the first LOSS entry is kept, stored as a one-element list.
			UnitDouble leakLoss = loss.get(0, 0);
			if (leakLoss != null) leak.setProp("LOSS", Arrays.asList(leakLoss));
		}
		leak.setEnthalpy(rec.getBoolean("LEAK_ENTHALPY", true));
		return true;
	}

	private boolean parseAircoil(FDSParseRecord rec, HvacAircoil comp) {
		// First check the coolant properties
		int count = 0;
		if (rec.contains("COOLANT_SPECIFIC_HEAT")) {
			comp.setProp("COOLANT_SPECIFIC_HEAT", rec.getUnitDouble("COOLANT_SPECIFIC_HEAT"));
			++count;
		}

		if (rec.contains("COOLANT_MASS_FLOW")) {
			comp.setProp("COOLANT_MASS_FLOW", rec.getUnitDouble("COOLANT_MASS_FLOW"));
			++count;
		}

		if (rec.contains("COOLANT_TEMPERATURE")) {
			comp.setProp("COOLANT_TEMPERATURE", rec.getUnitDouble("COOLANT_TEMPERATURE"));
			++count;
		}

		if (rec.contains("EFFICIENCY")) {
			List<UnitDouble> efficiency = rec.getList("EFFICIENCY", false);
			if (efficiency.size() > 0 && efficiency.get(0) != null) {
				comp.setProp("EFFICIENCY", efficiency.get(0));
				++count;
			}
		}

		if (count > 0 && count < 4) {
			addWarning(rec, intl("Unable to process HVAC record: COOLANT_CP, COOLANT_MDOT, COOLANT_TEMPERATURE, and EFFICIENTY must be defined."), intl("HVAC Record Ignored"));
			return false;
		}

		// A complete coolant set cannot be combined with FIXED_Q.
		if (count > 0 && rec.contains("FIXED_Q")) {
			addWarning(rec, intl("Unable to process HVAC record: Only one of FIXED_Q and COOLANT properies may be defined."), intl("HVAC Record Ignored"));
			return false;
		}

		// The coolant model returns here, so the CTRL_ID and DEVC_ID checks below run only for
		// fixed-Q or unset aircoils.
		if (count == 4) {
			comp.setProp("opt_aircoil_model", HvacAircoil.Model.COOLANT);
			return true;
		}

		// Here count is 0. When FIXED_Q is also absent, no aircoil model option is set at all.
		if (rec.contains("FIXED_Q")) {
			comp.setProp("opt_aircoil_model", HvacAircoil.Model.FIXEDQ);
			UnitDouble fixedQ = rec.getUnitDouble("FIXED_Q");
			TimeFunction func = parseTimeFunction(rec, "TAU_AC", "RAMP_ID");
			comp.setFixedQ(new TimeBasedValue<>(fixedQ, func));
		}

		// These warnings drop the field but do not reject the aircoil.
		if (rec.contains("CTRL_ID")) addWarning(rec, intl("CTRL_ID invalid for HVAC Aircoil components"),
				String.format(intl("CTRL_ID dropped from aircoil %s."), comp.getName()));
		if (rec.contains("DEVC_ID")) addWarning(rec, intl("DEVC_ID invalid for HVAC Aircoil components"),
				String.format(intl("DEVC_ID dropped from aircoil %s."), comp.getName()));

		return true;
	}

	private boolean parseDuct(FDSParseRecord rec, HvacDuct comp) {
		// Shape is checked before airflow; a failure in either rejects the duct before any other
		// field is read.
		if (!parseDuctShape(rec, comp)) return false;

		if (!parseDuctAirflowObj(rec, comp)) return false;

		UnitDouble len = rec.getUnitDouble("LENGTH", true);
		comp.setProp("LENGTH", len);

		if (rec.contains("NETWORK_ID")) {
			String networkId = rec.getString("NETWORK_ID");
			comp.setProp("NETWORK_ID", networkId);
		}

		if (rec.contains("LOSS")) {
			@SuppressWarnings("unchecked")
			FDSArray<UnitDouble> loss = (FDSArray<UnitDouble>) rec.get("LOSS");
			// LOSS is a forward/backward pair read from rows 0 and 1 of column 0. When only the
			// forward value is present, it is copied, with the same value and unit, into the
			// backward slot. When the forward value is missing, LOSS is left unset.
			UnitDouble lossForward = loss.get(0, 0);
			UnitDouble lossBackward = loss.get(1, 0);
			if (lossForward != null && lossBackward != null) {
				comp.setProp("LOSS", Arrays.asList(lossForward, lossBackward));
			} else if (lossForward != null && lossBackward == null) {
				addWarning(rec, intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), intl("Using first entry for both values."));
				comp.setProp("LOSS", Arrays.asList(lossForward, new UnitDouble(lossForward.getValueNoUnit(), lossForward.getUnit())));
			} else {
				addWarning(rec, intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), intl("Using default values."));
			}
		}

		// The first two entries are kept as raw ID strings on the duct; done() replaces them with
		// node objects.
		if (rec.contains("NODE_ID")) {
			List<String> nodeId = rec.getList("NODE_ID", false);
			comp.d_n1 = nodeId.get(0);
			comp.d_n2 = nodeId.get(1);
		}

		if (rec.contains("REVERSE")) comp.setProp("REVERSE", rec.getBoolean("REVERSE"));

		// Absent ROUGHNESS means no friction, a positive value means explicit roughness, and zero
		// or below means friction is computed. For example, ROUGHNESS=0.0 selects
		// COMPUTED_FRICTION and stores no roughness value.
		UnitDouble roughness = rec.getUnitDouble("ROUGHNESS", false);
		if (roughness == null) {
			comp.setProp("opt_friction_type", HvacDuct.FrictionType.NO_FRICTION);
		} else {
			if (roughness.getValueNoUnit() > 0.0) {
				comp.setProp("opt_friction_type", HvacDuct.FrictionType.EXPLICIT);
				comp.setProp("ROUGHNESS", roughness);
			} else {
				comp.setProp("opt_friction_type", HvacDuct.FrictionType.COMPUTED_FRICTION);
			}
		}

		// Reads a fixed number of rows set by the FDS6 waypoint dimensions. A row with any missing
		// coordinate is skipped, so the stored list can be shorter than that row count.
		if (rec.contains("WAYPOINTS")) {
			@SuppressWarnings("unchecked")
			FDSArray<Double> waypointsIn = rec.getArray("WAYPOINTS", true);
			List<Point3d> waypointsOut = new ArrayList<>();
			for (int i = 0; i < FDS6Const.HVAC_WAYPOINTS_DIMENSIONS[0]; i++) {
				Double x = waypointsIn.get(i, 0);
				Double y = waypointsIn.get(i, 1);
				Double z = waypointsIn.get(i, 2);
				if (x != null && y != null && z != null)
					waypointsOut.add(new Point3d(x, y, z));
			}
			comp.setProp("WAYPOINTS", waypointsOut);
		}

		// DEVC_ID or CTRL_ID is handed to the pin-connection parser to be resolved later.
		markSingleInputForRetrieval(rec, comp, d_pinConns, "DEVC_ID", "CTRL_ID");

		return true;
	}

	/**
	 * Valid inputs are DIAMETER alone, AREA alone, or AREA with PERIMETER. Every other combination
	 * is rejected with a warning.
	 */
	private boolean parseDuctShape(FDSParseRecord rec, HvacDuct comp) {
		UnitDouble diameter = rec.getUnitDouble("DIAMETER");
		UnitDouble area = rec.getUnitDouble("AREA");
		UnitDouble perimeter = rec.getUnitDouble("PERIMETER");

		// Must define diameter or area, and optionally perimeter
		if (diameter == null && area == null && perimeter == null) {
			String msg = String.format(intl("Unable to process HVAC duct: %1$s or %2$s must be specified, and %3$s can optionally be specified."), "DIAMETER", "AREA", "PERIMETER");
			addWarning(rec, msg, intl("HVAC Record Ignored"));
			return false;
		}

		if (diameter != null) {
			// Only support circular shape when using diameter
			if (perimeter != null) {
				String msg = String.format(intl("Unable to process HVAC duct: %1$s and %2$s cannot both be specified."), "DIAMETER", "PERIMETER");
				addWarning(rec, msg, intl("HVAC Record Ignored"));
				return false;
			}
			comp.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);
			comp.setProp("DIAMETER", diameter);
		} else if (area != null) {
			if (perimeter != null) {
				comp.setProp("opt_shape", HvacDuct.Shape.NON_CIRCULAR);
				comp.setProp("AREA", area);
				comp.setProp("PERIMETER", perimeter);
			} else {
				comp.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);
				double darea = area.getValue(SI.METER.pow(2));
				double ddiameter = 2 * Math.sqrt(darea / Math.PI);
				comp.setProp("DIAMETER", new UnitDouble(ddiameter, SI.METER));
			}
		} else {
			// Reached only when PERIMETER is the sole field given.
			assert perimeter != null;
			String msg = String.format(intl("Unable to process HVAC duct: Cannot specify %1$s without %2$s."), "PERIMETER", "AREA");
			addWarning(rec, msg, intl("HVAC Record Ignored"));
			return false;
		}

		return true;
	}

	/**
	 * The four airflow fields are mutually exclusive; two or more reject the duct.
	 */
	private boolean parseDuctAirflowObj(FDSParseRecord rec, HvacDuct comp) {
		AirflowObj airflowOpt = AirflowObj.NONE;
		int airflowCount = 0;
		for (String field : new String[] { "DAMPER", "FAN_ID", "AIRCOIL_ID", "VOLUME_FLOW" }) {
			if (rec.contains(field)) ++airflowCount;
		}
		if (airflowCount > 1) {
			String warning = String.format(intl("Unable to process HVAC record: Only one of %1$s, %2$s, %3$s, or %4$s, may be specified."),
					"DAMPER", "FAN_ID", "AIRCOIL_ID", "VOLUME_FLOW");
			addWarning(rec, warning, intl("HVAC Record Ignored"));
			return false;
		}

		// DAMPER needs only its presence; its value is not stored here.
		if (rec.contains("DAMPER")) {
			airflowOpt = AirflowObj.DAMPER;
		} else if (rec.contains("FAN_ID")) {
			airflowOpt = AirflowObj.FAN;
			comp.setProp("FAN_ID", rec.getString("FAN_ID"));
		} else if (rec.contains("AIRCOIL_ID")) {
			airflowOpt = AirflowObj.AIRCOIL;
			comp.setProp("AIRCOIL_ID", rec.getString("AIRCOIL_ID"));
		} else if (rec.contains("VOLUME_FLOW")) {
			airflowOpt = AirflowObj.VOLFLOW;
			UnitDouble volflow = rec.getUnitDouble("VOLUME_FLOW");
			// The volume flow is paired with a time function built from TAU_VF or RAMP_ID.
			TimeFunction volflowRamp = parseTimeFunction(rec, "TAU_VF", "RAMP_ID");
			comp.setVolflow(new TimeBasedValue<>(volflow, volflowRamp));
		}

		// NONE is stored when no airflow field is present.
		comp.setProp("opt_none_damper_fan", airflowOpt);

		return true;
	}

	private boolean parseFan(FDSParseRecord rec, HvacFan comp) {
		// TAU_FAN is kept both as a raw value and as a time curve.
		if (rec.contains("TAU_FAN")) {
			comp.setProp("TAU_FAN", rec.getUnitDouble("TAU_FAN"));
			comp.setTauFunc(parseTCurve(rec, "TAU_FAN"));
		}

		if (rec.contains("LOSS")) {
			@SuppressWarnings("unchecked")
			FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>) rec.get("LOSS");
			UnitDouble loss = lossArr.get(0, 0);
			if (loss != null) {
				comp.setProp("LOSS", Arrays.asList(loss));
			} else {
				addWarning(rec, intl("Invalid HVAC entry: FAN LOSS"), intl("Using default."));
			}
		}

		// count tallies the fan models given. Each branch overwrites opt_fan_model, and more than
		// one rejects the record. MAX_FLOW without MAX_PRESSURE, or the reverse, selects no model
		// and is not counted.
		int count = 0;
		if (rec.contains("VOLUME_FLOW")) {
			comp.setProp("VOLUME_FLOW", rec.getUnitDouble("VOLUME_FLOW"));
			comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
			++count;
		}
		if (rec.contains("MAX_FLOW") && rec.contains("MAX_PRESSURE")) {
			comp.setProp("MAX_FLOW", rec.getUnitDouble("MAX_FLOW"));
			comp.setProp("MAX_PRESSURE", rec.getUnitDouble("MAX_PRESSURE"));
			comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
			++count;
		}
		if (rec.contains("RAMP_ID")) {
			// The ramp is looked up as pressure against flow.
			Ramp r = getParsingInfo().getRamp(rec.getString("RAMP_ID"), RampInputs.FLOW, UnitSystem.PRESSURE, true);
			comp.setPressureFlow(Variant.ramp(r));
			comp.setProp("RAMP_ID", rec.getString("RAMP_ID"));
			comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);
			++count;
		}

		if (count > 1) {
			addWarning(rec, intl("Unable to process HVAC FAN record: Only one of VOLUME_FLOW, MAX_FLOW + MAX_PRESSURE, and RAMP_ID can be defined"), intl("HVAC Record ignored."));
			return false;
		}

		// These warnings drop the field but keep the fan.
		if (rec.contains("CTRL_ID")) addWarning(rec, intl("CTRL_ID invalid for HVAC Aircoil components"),
				String.format(intl("CTRL_ID dropped from aircoil %s."), comp.getName()));
		if (rec.contains("DEVC_ID")) addWarning(rec, intl("DEVC_ID invalid for HVAC Aircoil components"),
				String.format(intl("DEVC_ID dropped from aircoil %s."), comp.getName()));

		return true;
	}

	private boolean parseFilter(FDSParseRecord rec, HvacFilter comp) {
		// List fields are stored raw. postProcessFilters later resolves SPEC_ID names to species
		// and pads LOADING.
		if (rec.contains("CLEAN_LOSS")) comp.setProp("CLEAN_LOSS", rec.getUnitDouble("CLEAN_LOSS"));
		if (rec.contains("EFFICIENCY")) comp.setProp("EFFICIENCY", rec.getList("EFFICIENCY", false));
		if (rec.contains("LOADING")) comp.setProp("LOADING", rec.getList("LOADING", false));
		if (rec.contains("LOADING_MULTIPLIER")) comp.setProp("LOADING_MULTIPLIER", rec.getList("LOADING_MULTIPLIER", false));
		if (rec.contains("SPEC_ID")) comp.setProp("SPEC_ID", rec.getList("SPEC_ID", false));

		// LOSS selects a linear loss using its first entry; RAMP_ID selects a custom loss ramp
		// against mass. The two cannot be combined.
		if (rec.contains("LOSS") && rec.contains("RAMP_ID")) {
			addWarning(rec, intl("Unable to process HVAC record: Only one of LOSS and RAMP_ID may be specified"), intl("HVAC Record Ignored"));
			return false;
		}

		if (rec.contains("LOSS")) {
			comp.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
			@SuppressWarnings("unchecked")
			FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>) rec.get("LOSS");
			UnitDouble loss = lossArr.get(0, 0);
			if (loss != null) {
				comp.setProp("LOSS", Arrays.asList(loss));
			} else {
				addWarning(rec, intl("Invalid HVAC entry: FILTER LOSS"), intl("Using default."));
			}
		} else if (rec.contains("RAMP_ID")) {
			comp.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
			Ramp r = getParsingInfo().getRamp(rec.getString("RAMP_ID"), RampInputs.MASS, UnitSystem.UNITLESS, true);
			comp.setCustomLoss(Variant.ramp(r));
		}

		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean parseNode(FDSParseRecord rec, HvacNode comp) throws FDSRecordFormatException {
		// Deal with duct IDs in "done()"
		HvacNode node = comp;

		if (rec.contains("NETWORK_ID")) {
			String networkId = rec.getString("NETWORK_ID");
			comp.setProp("NETWORK_ID", networkId);
		}

		// AMBIENT defaults to false when absent, so a node with VENT_ID is rejected only when
		// AMBIENT is given as true.
		boolean ambient = rec.getBoolean("AMBIENT", true);
		// VENT_ID is null when the field is absent.
		String ventID = rec.getString("VENT_ID");

		// This yields three outcomes: ambient, internal, or vent-bound. Vent-bound nodes keep
		// their default type and are queued for postProcessVentNodes.
		if (ambient && ventID != null) {
			String msg = String.format(intl("Invalid HVAC NODE: Only one of %1$s and %2$s may be specified."), "AMBIENT", "VENT_ID");
			addWarning(rec, msg, intl("HVAC Record Ignored."));
			return false;
		} else if (ambient) node.setNodeType(NodeType.AMBIENT);
		else if (ventID == null) node.setNodeType(NodeType.INTERNAL);
		else d_nodesWithVents.put(rec, node);

		// The final argument is true only when the node has no VENT_ID.
		UnitPoint3D loc = parseLoc(rec, "HVAC", "XYZ", true, ventID == null);
		if (loc != null) comp.setProp("XYZ", loc);

		return true;
	}

	/**
	 * Scans the records in insertion order and returns the component of the first record whose ID
	 * matches. Records without an ID are skipped, and a null id never matches, so it returns null.
	 * Each call is linear in the map size.
	 */
	private static final <T> T findById(Map<FDSParseRecord, T> map, String id) {
		for (FDSParseRecord rec : map.keySet()) {
			if (rec.contains("ID") && rec.getString("ID").equals(id)) {
				return map.get(rec);
			}
		}
		return null;
	}

	@Override
	public void done() {
		// The first pass resolves each duct's references. Unresolved nodes stay as nulls in the
		// NODE_ID pair, and the duct is still kept.
		for (FDSParseRecord rec : d_ductMap.keySet()) {
			HvacDuct duct = d_ductMap.get(rec);
			String[] nodeId = new String[2];
			nodeId[0] = duct.d_n1;
			nodeId[1] = duct.d_n2;
			if (nodeId != null) {
				// A duct without NODE_ID has null IDs here, which match no node, so both warnings
				// are raised.
				HvacNode node1 = findById(d_nodeMap, nodeId[0]);
				HvacNode node2 = findById(d_nodeMap, nodeId[1]);
				if (node1 == null)
					addWarning(rec, String.format(intl("Unable to find NODE for DUCT (NODE_ID=%s)."), nodeId[0]), intl("Creating invalid HVAC DUCT"));
				if (node2 == null)
					addWarning(rec, String.format(intl("Unable to find NODE for DUCT (NODE_ID=%s)."), nodeId[1]), intl("Creating invalid HVAC DUCT."));
				duct.setProp("NODE_ID", Arrays.asList(node1, node2));
			}

			// FAN_ID is replaced by the fan object, or by null when none matches; the unmatched
			// case also switches the duct's airflow to NONE.
			String fanId = (String) duct.getProp("FAN_ID");
			if (fanId != null) {
				HvacFan fan = findById(d_fanMap, fanId);
				if (fan == null) {
					addWarning(rec, String.format(intl("Unable to find FAN for DUCT (FAN_ID=%s)."), fanId), intl("Turned off airflow for duct."));
					duct.setProp("opt_none_damper_fan", AirflowObj.NONE);
				}
				duct.setProp("FAN_ID", fan);
			}

			String acId = (String) duct.getProp("AIRCOIL_ID");
			if (acId != null) {
				HvacAircoil ac = findById(d_aircoilMap, acId);
				if (ac == null) {
					addWarning(rec, String.format(intl("Unable to find AIRCOIL for DUCT (AIRCOIL_ID=%s)."), acId), intl("Turned off airflow for duct."));
					duct.setProp("opt_none_damper_fan", AirflowObj.NONE);
				}
				duct.setProp("AIRCOIL_ID", ac);
			}
		}

		// The second pass needs the first to have finished, because duct.getNodes() must already
		// hold resolved node objects for the consistency check.
		for (FDSParseRecord rec : d_nodeMap.keySet()) {
			HvacNode node = d_nodeMap.get(rec);
			List<HvacDuct> ducts = Collections.emptyList();
			if (rec.contains("DUCT_ID")) {
				List<String> ductIds = (List<String>) rec.get("DUCT_ID");
				// Ten or more IDs are cut to the first nine. For example, 12 IDs keep 9, and
				// exactly 10 also keep 9.
				if (ductIds.size() >= 10) {
					addWarning(rec, intl("List exceeds limit: DUCT_ID"), intl("Ignoring tailing entries"));
					ductIds = ductIds.subList(0, 9);
				}
				ducts = new ArrayList<>(ductIds.size());
				for (String ductId : ductIds) {
					HvacDuct duct = findById(d_ductMap, ductId);
					if (duct == null) {
						addWarning(rec, String.format(intl("Unable to find DUCT for NODE (DUCT_ID=%s)."), ductId), intl("Missing DUCT record will be ignored."));
					} else if (!duct.getNodes().contains(node)) {
						addWarning(rec,
								String.format(intl("Inconsistent connection: DUCT, \"%1$s,\" does not specify connection to NODE, \"%2$s.\""),
										ductId, node.getName()),
								intl("Ignoring connection."));
						duct = null;
					}
					// Unresolved or inconsistent ducts are kept as null placeholders, so each list
					// position matches a row or column index of the LOSS matrix.
					ducts.add(duct);
				}
			}

			if (rec.contains("LOSS")) {
				FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>) rec.get("LOSS");
				if (lossArr == null) {
					addWarning(rec, intl("Invalid HVAC entry: NODE LOSS"), intl("Using default."));
				} else {
					// A VENT_ID forces the VENT type here, because vent-bound nodes get their vent
					// only in postProcess. Terminal nodes read an in-loss from row 0 and an
					// out-loss from row 1, defaulting each missing one to a dimensionless 0.
					NodeType type = rec.getString("VENT_ID") != null ? NodeType.VENT : node.getNodeType();
					if (type.terminal) {
						UnitDouble inLoss = lossArr.get(0, 0);
						UnitDouble outLoss = lossArr.get(1, 0);
						if (inLoss == null) inLoss = new UnitDouble(0.0, Unit.ONE);
						if (outLoss == null) outLoss = new UnitDouble(0.0, Unit.ONE);
						node.setTerminalLoss(inLoss, outLoss);
					} else {
						// Each pair with col < row is visited once. Cell (row, col) is the forward
						// loss from ducts[row] into ducts[col], and cell (col, row) is the
						// reverse. For example, with three ducts, pair col=0, row=2 reads fwd =
						// LOSS(2,0) and rev = LOSS(0,2). A bridge is created only when either
						// value is non-null and non-zero, and a missing side becomes 0.
						for (int col = 0; col < ducts.size(); ++col) {
							HvacDuct toDuct = ducts.get(col);
							if (toDuct == null) continue;
							for (int row = col + 1; row < ducts.size(); ++row) {
								HvacDuct fromDuct = ducts.get(row);
								if (fromDuct == null) continue;

								UnitDouble fwdLoss = lossArr.get(row, col);
								UnitDouble revLoss = lossArr.get(col, row);

								if (isLoss(fwdLoss) || isLoss(revLoss)) {
									HvacDuctLoss hdl = new HvacDuctLoss(node, fromDuct, toDuct, finalizeLoss(fwdLoss), finalizeLoss(revLoss));
									getContainer().getBridges().add(hdl);
									flagObjectAdded(hdl);
								}
							}
						}
					}
				}
			}

			// The resolved filter, or null, is stored either way. A filtered node with more than
			// two duct entries, placeholders included, is flagged but kept.
			String filterId = rec.getString("FILTER_ID", true);
			if (filterId != null) {
				HvacFilter filter = findById(d_filterMap, filterId);
				node.setProp("FILTER_ID", filter);
				if (filter == null) {
					addWarning(rec, String.format(intl("Unable to find FILTER for NODE (FILTER_ID=%s)."), filterId), intl("Ignoring filter."));
				} else if (ducts.size() > 2) {
					addWarning(rec, String.format(intl("Filtered node connected to %d ducts. Maximum allowed with filters=2."), ducts.size()), intl("Node will be invalid until fixed."));
				}
			}
		}
	}

	/**
	 * Null and zero both count as no loss.
	 */
	private static boolean isLoss(UnitDouble val) {
		return val != null && val.getValueNoUnit() != 0.0;
	}

	private static UnitDouble finalizeLoss(UnitDouble val) {
		return val == null ? new UnitDouble(0.0, Unit.ONE) : val;
	}

	@Override
	public void postProcess() {
		// Filters need the species list, while leaks and vent nodes need the vent parser's map,
		// which is read at this point.
		postProcessFilters(d_filterMap, getContainer().getExSpecList(), (rec, err, msg) -> addWarning(rec, err, msg));
		Map<FDSParseRecord, Vent> ventMap = d_ventParser.getVentMap();
		postProcessLeaks(d_leakMap, ventMap);
		postProcessVentNodes(d_nodesWithVents, ventMap, (rec, err, msg) -> addWarning(rec, err, msg));
	}

	/**
	 * Missing or unmatched VENT_ID and VENT2_ID leave the leak's vents null, with no warning.
	 */
	private static void postProcessLeaks(Map<FDSParseRecord, HvacLeak> leaks, Map<FDSParseRecord, Vent> vents) {
		for (Entry<FDSParseRecord, HvacLeak> entry : leaks.entrySet()) {
			FDSParseRecord rec = entry.getKey();
			HvacLeak leak = entry.getValue();
			String v1Id = rec.getString("VENT_ID");
			String v2Id = rec.getString("VENT2_ID");
			leak.setVent1(findById(vents, v1Id));
			leak.setVent2(findById(vents, v2Id));
		}
	}

	@SuppressWarnings("unchecked")
	private static void postProcessFilters(Map<FDSParseRecord, HvacFilter> filters, ExSpecList species, TriConsumer<FDSParseRecord, String, String> addWarn) {
		// Resolve species names to species objects and pad missing loadings
		for (Entry<FDSParseRecord, HvacFilter> entr : filters.entrySet()) {
			FDSParseRecord rec = entr.getKey();
			// Filters without SPEC_ID are skipped, so their LOADING is never padded.
			if (!rec.contains("SPEC_ID")) continue;
			List<String> specNames = (List<String>) entr.getValue().getProp("SPEC_ID");
			List<ExSpec> newSpecs = new ArrayList<>();
			// Unknown species are dropped with a warning, so newSpecs can be shorter than
			// specNames.
			for (String name : specNames) {
				if (species.get(name) != null) {
					newSpecs.add(species.get(name));
				} else {
					addWarn.accept(rec,
							String.format(intl("Unrecognized SPEC_ID value \"%s\"."), name),
							String.format(intl("Dropping SPEC_ID from Filter \"%s\"."), entr.getValue().getName()));
				}
			}

			entr.getValue().setProp("SPEC_ID", newSpecs);
			// LOADING is padded with 0 kg up to the count of named species, dropped names
			// included. For example, three names and one loading add two zero entries.
			if (!entr.getKey().contains("LOADING")) {
				List<UnitDouble> loadings = new ArrayList<>();
				for (int i = 0; i < specNames.size(); ++i) {
					loadings.add(new UnitDouble(0.0, SI.KILOGRAM));
				}
				entr.getValue().setProp("LOADING", loadings);
			} else if (entr.getKey().getList("LOADING", false).size() < specNames.size()) {
				List<UnitDouble> loadings = entr.getKey().getList("LOADING", false);
				for (int i = loadings.size(); i < specNames.size(); ++i) {
					loadings.add(new UnitDouble(0.0, SI.KILOGRAM));
				}
				entr.getValue().setProp("LOADING", loadings);
			}
		}
	}

	private static void postProcessVentNodes(Map<FDSParseRecord, HvacNode> nodes, Map<FDSParseRecord, Vent> vents,
			TriConsumer<FDSParseRecord, String, String> addWarn) {
		for (Entry<FDSParseRecord, HvacNode> entry : nodes.entrySet()) {
			FDSParseRecord rec = entry.getKey();
			// Only queued nodes are visited, and these checks skip any whose VENT_ID reads as
			// absent or null.
			if (!rec.contains("VENT_ID")) continue;
			String ventId = rec.getString("VENT_ID");
			if (ventId == null) continue;
			HvacNode node = entry.getValue();
			Vent vent = findById(vents, ventId);
			// A missing vent or a vent whose surface is not the predefined HVAC surface both
			// throw. The catch turns either failure into a warning and makes the node AMBIENT, so
			// the node is always kept.
			try {
				if (vent == null) {
					throw new Exception(String.format(intl("VENT id=%s not found."), ventId));
				} else if (!vent.getSurface().isPredefined(PredefSurf.HVAC)) {
					throw new Exception(String.format(intl("VENT referenced by HVAC NODE uses SURF, \"%s\", but must use SURF, \"HVAC\", instead."), vent.getSurface().getName()));
				} else {
					node.setVent(vent);
				}
			} catch (Exception e) {
				node.setNodeType(NodeType.AMBIENT);
				addWarn.accept(rec, e.getLocalizedMessage(), intl("Set node type to AMBIENT."));
			}
		}
	}
}
