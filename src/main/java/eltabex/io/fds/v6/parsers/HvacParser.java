/*
 * Turns HVAC input records into HVAC domain objects in three phases that share the per-type maps
 * below. process builds one component, node output list or duct output list from each record,
 * chosen by TYPE_ID, and keys each component by its record. done then swaps string IDs for
 * objects: duct nodes, fans and aircoils, and each node's ducts, losses and filter. postProcess
 * resolves the names that need other data: filter species from the container's species list, and
 * leak and node vents from the vent parser's map. Lookups scan the maps in record order, so done
 * and postProcess only see components whose records process has already accepted.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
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
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.HvacDuctOutput;
import eltabex.domain.output.HvacNodeOutput;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityUtil;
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
 * Parses HVAC records.
 */
public class HvacParser extends AFDS6Parser {
  /** Parsed HVAC objects are kept with their records so that references
  * between them can be resolved once all parsing is complete.
  */
  private Map<FDSParseRecord,HvacAircoil> d_aircoilMap;
  /**
   * Ducts keyed by record; finalizeDuct replaces their raw node, fan and aircoil IDs, and
   * finalizeNode looks up node DUCT_ID entries here.
   */
  private Map<FDSParseRecord,HvacDuct> d_ductMap;
  /**
   * Fans keyed by record, searched only when a duct's FAN_ID is resolved.
   */
  private Map<FDSParseRecord,HvacFan> d_fanMap;
  /**
   * Filters keyed by record; their SPEC_ID names and LOADING lists are completed in
   * postProcessFilters.
   */
  private Map<FDSParseRecord,HvacFilter> d_filterMap;
  /**
   * All accepted nodes, including those that also appear in d_nodesWithVents.
   */
  private Map<FDSParseRecord,HvacNode> d_nodeMap;
  /**
   * Nodes that gave VENT_ID without AMBIENT; parseNode sets no node type for them, and
   * postProcessVentNodes either attaches the vent or falls back to AMBIENT.
   */
  private Map<FDSParseRecord, HvacNode> d_nodesWithVents;
  /**
   * Leaks whose VENT_ID and VENT2_ID are resolved in postProcessLeaks.
   */
  private Map<FDSParseRecord,HvacLeak> d_leakMap;

  /** Used for CTRL/DEVC connections. */
  private PinConnParser d_pinConns;
  /** Used for looking up referenced vents. */
  private VentParser d_ventParser;

  /**
  * Creates a new HVAC parser.
  * @param parsingInfo the parsing info for the current parse session.
  */
  public HvacParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns, 
    VentParser ventParser) 
  {
    // Every map is a LinkedHashMap so that iteration, and so findById's first match, follows the
    // order in which records were accepted.
    super(parsingInfo);
    d_aircoilMap = new LinkedHashMap<FDSParseRecord,HvacAircoil>();
    d_ductMap = new LinkedHashMap<FDSParseRecord,HvacDuct>();
    d_fanMap = new LinkedHashMap<FDSParseRecord,HvacFan>();
    d_filterMap = new LinkedHashMap<FDSParseRecord,HvacFilter>();
    d_nodeMap = new LinkedHashMap<FDSParseRecord,HvacNode>();
    d_nodesWithVents = new LinkedHashMap<FDSParseRecord,HvacNode>();
    d_leakMap = new LinkedHashMap<>();
    // The pin connection parser receives duct DEVC_ID/CTRL_ID requests, and the vent parser's map
    // is read only in postProcess, so it must be filled by then.
    d_pinConns = pinConns;
    d_ventParser = ventParser;
  }

  @Override
  public void getRecordTypes(Set<String> types) {
    // Registers the HVAC record name, so process receives every HVAC record whatever its TYPE_ID.
    types.add("HVAC");
  }

  @Override
  public void getUnsupportedFields(String type, 
    Map<String,String> unsupportedFields) 
  {
    // MASS_FLOW is reported as unsupported for any record type passed in, not only a particular
    // TYPE_ID.
    unsupportedFields.put("MASS_FLOW", "UNSUPPORTED");
  }

  /**
   * Returns false whenever a record is ignored. The six component branches build and parse an
   * object, store it in its map and fall through to the shared tail. The two quantity-list
   * branches return early after updating the container's output object.
   */
  @Override
  protected boolean process(FDSParseRecord rec) 
    throws FDSRecordFormatException 
  {
    // Without TYPE_ID the component kind can't be chosen, so the record is dropped with a warning.
    if(! rec.contains("TYPE_ID")) {
      addWarning(rec, Intl.intl("Unable to process HVAC record: Type ID missing"), 
        Intl.intl("HVAC Record Ignored"));
      return false;
    }

    String type = rec.getString("TYPE_ID");
    IPyroObject comp;

    if(type.equals("AIRCOIL")) {
      String id = parseName(rec, "ID", HvacAircoil.class, AFDS6Parser.NAMEOPT_WARN_EMPTY);
      comp = new HvacAircoil(id);

      // The component is stored only when its parse succeeds; a rejected record never enters a
      // map, so later references to its ID fail to resolve and produce warnings.
      if(! parseAircoil(rec, (HvacAircoil)comp))
        return false;

      d_aircoilMap.put(rec, (HvacAircoil)comp);
    } else if(type.equals("DUCT")) {
      String id = parseName(rec, "ID", HvacDuct.class, 0);
      comp = new HvacDuct(id);

      if(! parseDuct(rec, (HvacDuct)comp))
        return false;

      d_ductMap.put(rec, (HvacDuct)comp);
    } else if(type.equals("FAN")) {
      String id = parseName(rec, "ID", HvacFan.class, AFDS6Parser.NAMEOPT_WARN_EMPTY);
      comp = new HvacFan(id);

      if(! parseFan(rec, (HvacFan)comp))
        return false;

      d_fanMap.put(rec, (HvacFan)comp);
    } else if(type.equals("FILTER")) {
      String id = parseName(rec, "ID", HvacFilter.class, AFDS6Parser.NAMEOPT_WARN_EMPTY);
      comp = new HvacFilter(id);

      if(! parseFilter(rec, (HvacFilter)comp))
        return false;

      d_filterMap.put(rec, (HvacFilter)comp);
    } else if(type.equals("NODE")) {
      String id = parseName(rec, "ID", HvacNode.class, AFDS6Parser.NAMEOPT_WARN_EMPTY);
      comp = new HvacNode(id);

      if(! parseNode(rec, (HvacNode)comp))
        return false;

      d_nodeMap.put(rec, (HvacNode)comp);
    } else if(type.equals("LEAK")){
      String id = parseName(rec, "ID", HvacLeak.class, AFDS6Parser.NAMEOPT_WARN_EMPTY);
      comp = new HvacLeak(id);

      if(!parseLeak(rec, (HvacLeak)comp))
        return false;

      d_leakMap.put(rec, (HvacLeak)comp);
    } else if(type.equals("NODE QUANTITY LIST")) {
      // At most 20 quantities are read; QUANTITY_SPEC_ID is matched by position, so the third
      // quantity takes the third species ID, or null when no species array is given.
      List<String> quantityNames = rec.getList("QUANTITY", true);
      FDSArray<String> quantities = new FDSArray<String>(quantityNames);
      if(quantities == null) {
        return true;
      }
      FDSArray<String> exSpecIds = rec.getArray("QUANTITY_SPEC_ID", true);

      List<IQuantity> measurements = new ArrayList<IQuantity>(20);
      for(int m = 0; m < Math.min(quantities.getTotalLength(),20); m++) {
        String quantity = quantities.get(m);
        if(quantity != null) {
          String exSpecId = exSpecIds != null ? exSpecIds.get(m) : null;
          IQuantity msr = getQuantityMap().parseQuantity( 
            getParsingInfo(),rec,quantity, null, exSpecId, null, null, null);

          if(msr != null) {
            // Quantities that can't all be output at HVAC nodes are warned about and left out of
            // the list.
            if (!QuantityUtil.canOutputAll(msr.get(),QuantityOutput.HVAC_NODE)) {
              addWarning(rec, 
                String.format(
                  Intl.intl("Quantity %s is invalid for HVAC Node output."), 
                  quantity), Intl.intl("Quantity ignored"));
            } else {
              measurements.add(msr);
            }
          }
        }
      }

      // The collected list goes to the container's single node output object rather than to a new
      // object, and that object is flagged as added.
      HvacNodeOutput hvacNodeOutput = getContainer().getHvacNodeOutput();
      hvacNodeOutput.setQuantities(measurements);

      flagObjectAdded(hvacNodeOutput);

      return true;


    } else if(type.equals("DUCT QUANTITY LIST")) {
      // Works like the node list above, but each quantity is checked against HVAC duct output and
      // the result goes to the duct output object.
      List<String> quantityNames = rec.getList("QUANTITY", true);
      FDSArray<String> quantities = new FDSArray<String>(quantityNames);
      if(quantities == null) {
        return true;
      }
      FDSArray<String> exSpecIds = rec.getArray("QUANTITY_SPEC_ID", true);

      List<IQuantity> measurements = new ArrayList<IQuantity>(20);
      for(int m = 0; m < Math.min(quantities.getTotalLength(),20); m++) {
        String quantity = quantities.get(m);
        if(quantity != null) {
          String exSpecId = exSpecIds != null ? exSpecIds.get(m) : null;
          IQuantity msr = getQuantityMap().parseQuantity(
            getParsingInfo(),rec,quantity,null,exSpecId,null,null,null);

          if(msr != null) {
            if (!QuantityUtil.canOutputAll(msr.get(),QuantityOutput.HVAC_DUCT)) {
              addWarning(rec, 
                String.format(
                  Intl.intl("Quantity %s is invalid for HVAC Duct output."), 
                  quantity), Intl.intl("Quantity ignored"));
            } else {
              measurements.add(msr);
            }
          }
        }
      }

      HvacDuctOutput hvacDuctOutput = getContainer().getHvacDuctOutput();
      hvacDuctOutput.setQuantities(measurements);

      flagObjectAdded(hvacDuctOutput);
      return true;

    } else {

      // Any other TYPE_ID, including misspelled or differently cased ones, drops the record.
      addWarning(rec, Intl.intl("Unable to process HVAC record: Invalid type"), 
        Intl.intl("HVAC Record Ignored"));
      return false;
    }

    // Shared tail for the six component types: custom properties are copied before the object is
    // placed in the model.
    if(comp instanceof ICustomFDSPropsContainer)
      parseCustomFDSProps((ICustomFDSPropsContainer)comp, rec);

    // Add model objects to the obstructions, in a composite group called "HVAC."
    if(comp instanceof IModelObj) {
      ModelComposite root = getContainer().getObstructions();
      // The group is found by its localized name; the first HVAC model object creates and flags
      // it, and later ones reuse it.
      Composite hvacGroup = root.<Composite>find(Intl.intl("HVAC"), 
        Composite.class, false);
      if(hvacGroup == null) {
        hvacGroup = root.newGroup(Intl.intl("HVAC"));
        root.add(hvacGroup);
        flagObjectAdded(hvacGroup);
      }
      hvacGroup.add(comp);
    } else {
      // Components that are not model objects go to the container's flat HVAC list instead.
      assert comp instanceof IHvacObject;
      getContainer().getHvacList().add(comp);
    }
    flagObjectAdded(comp);

    return true;
  }

  @SuppressWarnings("unchecked")
  private boolean parseLeak(FDSParseRecord rec, HvacLeak leak) {
    if(rec.contains("AREA"))
      leak.setLeakArea(rec.getUnitDouble("AREA"));

    if(rec.contains("LOSS")) {
      UnitDouble loss = ((FDSArray<UnitDouble>)rec.get("LOSS")).get(0,0);
      if(loss != null)
        leak.setProp("LOSS", Arrays.asList(loss));
    }

    leak.setEnthalpy(rec.getBoolean("LEAK_ENTHALPY", true));
    return true;
  }

  private boolean parseAircoil(FDSParseRecord rec, HvacAircoil comp) {
    // Counts how many of the four coolant fields are present; EFFICIENCY counts only when its
    // first entry is non-null. For example, COOLANT_SPECIFIC_HEAT and COOLANT_TEMPERATURE alone
    // give count 2, and the record is rejected.
    int count = 0;
    if(rec.contains("COOLANT_SPECIFIC_HEAT")) {
      comp.setProp("COOLANT_SPECIFIC_HEAT", 
        rec.getUnitDouble("COOLANT_SPECIFIC_HEAT"));
      ++count;
    }
    if(rec.contains("COOLANT_MASS_FLOW")) {
      comp.setProp("COOLANT_MASS_FLOW", 
        rec.getUnitDouble("COOLANT_MASS_FLOW"));
      ++count;
    }
    if(rec.contains("COOLANT_TEMPERATURE")) {
      comp.setProp("COOLANT_TEMPERATURE", 
        rec.getUnitDouble("COOLANT_TEMPERATURE"));
      ++count;
    }
    if(rec.contains("EFFICIENCY")) {
      List<UnitDouble> efficiency = rec.getList("EFFICIENCY", false);
      if(efficiency.size() > 0 && efficiency.get(0) != null) {
        comp.setProp("EFFICIENCY", efficiency.get(0));
        ++count;
      }
    }
    if(count > 0 && count < 4) {
      addWarning(rec, 
        Intl.intl("Unable to process HVAC record: COOLANT_CP, COOLANT_MDOT, "
        + "COOLANT_TEMPERATURE, and EFFICIENTY must be defined."), 
        Intl.intl("HVAC Record Ignored"));
      return false;
    }
    // Coolant fields and FIXED_Q exclude each other, even if all four coolant fields are present.
    if(count > 0 && rec.contains("FIXED_Q")) {
      addWarning(rec, 
        Intl.intl("Unable to process HVAC record: Only one of FIXED_Q and COOLANT "
        + "properies may be defined."), 
        Intl.intl("HVAC Record Ignored"));
      return false;
    }

    // A full coolant set returns here, before the CTRL_ID/DEVC_ID checks below.
    if(count == 4) {
      comp.setProp("opt_aircoil_model", 
        HvacAircoil.Model.COOLANT);
      return true;
    } else if(rec.contains("FIXED_Q")) {
      comp.setProp("opt_aircoil_model", 
        HvacAircoil.Model.FIXEDQ);
      UnitDouble fixedQ = rec.getUnitDouble("FIXED_Q");
      TimeFunction func = parseTimeFunction(rec, "TAU_AC", "RAMP_ID");
      comp.setFixedQ(new TimeBasedValue<UnitDouble>(fixedQ, func));
    }

    // CTRL_ID and DEVC_ID aren't kept for aircoils; each only raises a warning and the record is
    // still accepted.
    if(rec.contains("CTRL_ID")) {
      addWarning(rec, 
        Intl.intl("CTRL_ID invalid for HVAC Aircoil components"), 
        String.format(
          Intl.intl("CTRL_ID dropped from aircoil %s."), comp.getName()));
    }
    if(rec.contains("DEVC_ID")) {
      addWarning(rec, 
        Intl.intl("DEVC_ID invalid for HVAC Aircoil components"), 
        String.format(
          Intl.intl("DEVC_ID dropped from aircoil %s."), comp.getName()));
    }

    return true;
  }


  @SuppressWarnings("unchecked")
  private boolean parseDuct(FDSParseRecord rec, HvacDuct duct) {
    if(! parseDuctShape(rec, duct))
      return false;

    if(!parseDuctAirflowObj(rec, duct))
      return false;

    UnitDouble len = rec.getUnitDouble("LENGTH", true);

    duct.setProp("LENGTH", len);

    if(rec.contains("NETWORK_ID")) {
      String networkId = rec.getString("NETWORK_ID");
      duct.setProp("NETWORK_ID", networkId);
    }

    // LOSS is a forward/backward pair read from rows 0 and 1. Given LOSS=2.0 alone, the forward
    // value is 2.0 and the backward value is a new UnitDouble holding 2.0 in the same unit. A
    // missing forward value leaves the LOSS property unset.
    if(rec.contains("LOSS")) {
      FDSArray<UnitDouble> loss = 
        (FDSArray<UnitDouble>)rec.get("LOSS");
      UnitDouble lossForward = loss.get(0,0);
      UnitDouble lossBackward = loss.get(1,0);
      if(lossForward != null && lossBackward != null) {
        duct.setProp("LOSS", Arrays.asList(lossForward, lossBackward));
      } else if(lossForward != null && lossBackward == null) {
        addWarning(rec, 
          Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), 
          Intl.intl("Using first entry for both values."));
          // Copy the forward loss, with its unit, as the backward loss.
          double lf = lossForward.getValueNoUnit();
          Unit lfu = lossForward.getUnit();
          UnitDouble ld = new UnitDouble(lf, lfu);
        duct.setProp("LOSS", Arrays.asList(lossForward, ld));
      } else {
        addWarning(rec, 
          Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."), 
          Intl.intl("Using default values."));
      }
    }

    // NODE_ID strings are kept raw in d_n1/d_n2; finalizeDuct later looks them up and stores the
    // node objects as the NODE_ID property.
    if(rec.contains("NODE_ID")) {
      List<String> nodeId = rec.getList("NODE_ID", false);
      duct.d_n1 = nodeId.get(0);
      duct.d_n2 = nodeId.get(1);
    }

    if(rec.contains("REVERSE"))
      duct.setProp("REVERSE", rec.getBoolean("REVERSE"));

    // A missing ROUGHNESS means NO_FRICTION and a positive one means EXPLICIT with that value.
    // Zero or negative, for example ROUGHNESS=0.0, selects COMPUTED_FRICTION without storing the
    // value.
    UnitDouble roughness = rec.getUnitDouble("ROUGHNESS", false);
    if(roughness == null) {
      duct.setProp("opt_friction_type", 
        HvacDuct.FrictionType.NO_FRICTION);
    }
    else if(roughness.getValueNoUnit() > 0.0) {
      duct.setProp("opt_friction_type", 
        HvacDuct.FrictionType.EXPLICIT);
      duct.setProp("ROUGHNESS", roughness);
    } else
      duct.setProp("opt_friction_type", 
        HvacDuct.FrictionType.COMPUTED_FRICTION);

    // Each row i gives one point from columns 0, 1 and 2, up to the first dimension of
    // HVAC_WAYPOINTS_DIMENSIONS; rows missing any coordinate are skipped, so the point list may be
    // shorter.
    if(rec.contains("WAYPOINTS")) {
      FDSArray<Double> waypointsIn = rec.getArray("WAYPOINTS", true);
      List<Point3d> waypointsOut = new ArrayList<Point3d>();
      for(int i = 0; i < FDS6Const.HVAC_WAYPOINTS_DIMENSIONS[0]; ++i) {
        Double x = waypointsIn.get(i,0), y = waypointsIn.get(i,1), z = waypointsIn.get(i,2);
        if(x != null && y != null && z != null)
          waypointsOut.add(new Point3d(x.doubleValue(), y.doubleValue(), z.doubleValue()));
      }
      
      duct.setProp("WAYPOINTS", waypointsOut);
    }

    // CTRL and DEVC IDs.
    markSingleInputForRetrieval(rec, duct, d_pinConns, "DEVC_ID", "CTRL_ID");

    return true;
  }

  private boolean parseDuctShape(FDSParseRecord rec, HvacDuct comp) {
    // Accepted inputs are DIAMETER alone, DIAMETER with AREA (DIAMETER wins and AREA is ignored),
    // AREA with PERIMETER (non-circular), or AREA alone (circular). DIAMETER with PERIMETER,
    // PERIMETER alone, or nothing at all rejects the record.
    UnitDouble diameter = rec.getUnitDouble("DIAMETER");
    UnitDouble area = rec.getUnitDouble("AREA");
    UnitDouble perimeter = rec.getUnitDouble("PERIMETER");

    // Ensure that the user has specified something.
    if(diameter == null && area == null && perimeter == null) {
      String msg = String.format(
        Intl.intl("Unable to process HVAC duct: %1$s or %2$s must be "
        + "specified, and %3$s can optionally be specified."), 
        "DIAMETER", "AREA", "PERIMETER");
      addWarning(rec, msg, Intl.intl("HVAC Record Ignored"));
      return false;
    }

    if(diameter != null) {
      if(perimeter != null) {
        String msg = String.format(
          Intl.intl("Unable to process HVAC duct: %1$s and %2$s cannot both "
          + "be specified."), 
          "DIAMETER", "PERIMETER");
        addWarning(rec, msg, Intl.intl("HVAC Record Ignored"));
        return false;
      }
      comp.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);
      comp.setProp("DIAMETER", diameter);
      return true;
    }
    if(area != null) {
      if(perimeter != null) {
        comp.setProp("opt_shape", HvacDuct.Shape.NON_CIRCULAR);
        comp.setProp("AREA", area);
        comp.setProp("PERIMETER", perimeter);
      } else {
        // Duct is circular; determine diameter.
        comp.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);
        // AREA alone becomes an equivalent circular diameter d = 2*sqrt(A/π), so AREA=0.5 m² gives
        // 2*sqrt(0.159155) ≈ 0.798 m. Only DIAMETER is stored, not AREA.
        double darea = area.getValue(SI.METER.pow(2));
        double ddiameter = 2 * Math.sqrt(darea/Math.PI);
        comp.setProp("DIAMETER",
          new UnitDouble(ddiameter, SI.METER)); 
      }
      return true;
    }
    // If we're here, it's because area == null and perimeter != null.
    assert perimeter != null;
    String msg = String.format(
      Intl.intl("Unable to process HVAC duct: Cannot specify %1$s without "
      + "%2$s."), 
      "PERIMETER", "AREA");
    addWarning(rec, msg, Intl.intl("HVAC Record Ignored"));
    return false;
  }

  private boolean parseDuctAirflowObj(FDSParseRecord rec, HvacDuct comp) {
    HvacDuct.AirflowObj airflowOpt = HvacDuct.AirflowObj.NONE;
    int airflowCount = 0;
    // Counts which of the four airflow keys are present; two or more reject the record.
    for(String key : new String[]{"DAMPER", "FAN_ID", "AIRCOIL_ID", "VOLUME_FLOW"})
      if(rec.contains(key))
        ++airflowCount;
    if(airflowCount > 1) 
    {
      String warning = String.format(
        Intl.intl("Unable to process HVAC record: Only one of %1$s, %2$s, "
        + "%3$s, or %4$s, may be specified."), 
        "DAMPER", "FAN_ID", "AIRCOIL_ID", "VOLUME_FLOW");
      addWarning(rec, warning, Intl.intl("HVAC Record Ignored"));
      return false;
    }

    // The airflow fields are checked in this order: DAMPER, FAN_ID,
    // AIRCOIL_ID, then VOLUME_FLOW.
    if(rec.contains("DAMPER"))
      airflowOpt = HvacDuct.AirflowObj.DAMPER;
    else if(rec.contains("FAN_ID")) {
      // FAN_ID and AIRCOIL_ID are stored as strings here; finalizeDuct replaces them with the
      // matching objects or null.
      airflowOpt = HvacDuct.AirflowObj.FAN;
      comp.setProp("FAN_ID", rec.getString("FAN_ID"));
    }
    else if(rec.contains("AIRCOIL_ID")) {
      airflowOpt = HvacDuct.AirflowObj.AIRCOIL;
      comp.setProp("AIRCOIL_ID", rec.getString("AIRCOIL_ID"));
    }
    else if(rec.contains("VOLUME_FLOW")) {
      airflowOpt = HvacDuct.AirflowObj.VOLFLOW;
      UnitDouble volflow = rec.getUnitDouble("VOLUME_FLOW");
      // VOLUME_FLOW takes its time dependence from TAU_VF or RAMP_ID, like FIXED_Q on aircoils.
      TimeFunction volflowRamp = parseTimeFunction(rec, "TAU_VF", "RAMP_ID");
      comp.setVolflow(new TimeBasedValue<UnitDouble>(volflow, volflowRamp));
    }

    // Stored even when no airflow key is present, in which case the option stays NONE.
    comp.setProp("opt_none_damper_fan", airflowOpt);

    return true;
  }

  @SuppressWarnings("unchecked")
  private boolean parseFan(FDSParseRecord rec, HvacFan comp) {
    if(rec.contains("TAU_FAN")) {
      // TAU_FAN is stored both as a raw value and as the time curve built from the same field.
      comp.setProp("TAU_FAN", rec.getUnitDouble("TAU_FAN"));
      comp.setTauFunc(AFDS6Parser.parseTCurve(rec,"TAU_FAN"));
    }

    if(rec.contains("LOSS")) {
      FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>)rec.get("LOSS");
      UnitDouble loss = lossArr.get(0,0);
      if(loss != null)
        comp.setProp("LOSS", Arrays.asList(loss));
      else
        addWarning(rec, Intl.intl("Invalid HVAC entry: FAN LOSS"), 
          Intl.intl("Using default."));
    }

    // See if the user set more than one of the fan model options.
    int count = 0;
    // Each fan model sets opt_fan_model, so a later one overwrites an earlier one. MAX_FLOW counts
    // only together with MAX_PRESSURE; either one alone is ignored without a warning.
    if(rec.contains("VOLUME_FLOW")) {
      comp.setProp("VOLUME_FLOW", rec.getUnitDouble("VOLUME_FLOW"));
      comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
      ++count;
    }
    if(rec.contains("MAX_FLOW") && rec.contains("MAX_PRESSURE")) {
      comp.setProp("MAX_FLOW", rec.getUnitDouble("MAX_FLOW"));
      comp.setProp("MAX_PRESSURE", rec.getUnitDouble("MAX_PRESSURE"));
      comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
      ++count;
    }
    if(rec.contains("RAMP_ID")) {
      // The ramp is fetched as flow to pressure and kept both as a variant and as the RAMP_ID
      // string.
      Ramp r = getParsingInfo().getRamp(rec.getString("RAMP_ID"), 
        RampInputs.FLOW, UnitSystem.PRESSURE, true);
      comp.setPressureFlow(Variant.ramp(r));
      comp.setProp("RAMP_ID", rec.getString("RAMP_ID"));
      comp.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);
      ++count;
    }

    // Two or more models, for example VOLUME_FLOW together with RAMP_ID, reject the record after
    // its properties have already been set; the fan object is then discarded.
    if(count > 1) {
      addWarning(rec, Intl.intl(
        "Unable to process HVAC FAN record: Only one of VOLUME_FLOW, "
        + "MAX_FLOW + MAX_PRESSURE, and RAMP_ID can be defined"), 
        Intl.intl("HVAC Record ignored."));
      return false;
    }

    // CTRL_ID and DEVC_ID are not kept for fans either; they only produce warnings and the record
    // is still accepted.
    if(rec.contains("CTRL_ID")) {
      addWarning(rec, 
        Intl.intl("CTRL_ID invalid for HVAC Aircoil components"), 
        String.format(
          Intl.intl("CTRL_ID dropped from aircoil %s."), 
          comp.getName()));
    }
    if(rec.contains("DEVC_ID")) {
      addWarning(rec, 
        Intl.intl("DEVC_ID invalid for HVAC Aircoil components"), 
        String.format(
          Intl.intl("DEVC_ID dropped from aircoil %s."), 
          comp.getName()));
    }

    return true;
  }

  @SuppressWarnings("unchecked")
  private boolean parseFilter(FDSParseRecord rec, HvacFilter comp) {
    // CLEAN_LOSS and the EFFICIENCY, LOADING and LOADING_MULTIPLIER lists are stored as read;
    // postProcessFilters pads LOADING to the species count.
    if(rec.contains("CLEAN_LOSS"))
      comp.setProp("CLEAN_LOSS", rec.getUnitDouble("CLEAN_LOSS"));

    if(rec.contains("EFFICIENCY"))
      comp.setProp("EFFICIENCY", rec.getList("EFFICIENCY", false));

    if(rec.contains("LOADING"))
      comp.setProp("LOADING", rec.getList("LOADING", false));

    if(rec.contains("LOADING_MULTIPLIER"))
      comp.setProp("LOADING_MULTIPLIER", 
        rec.getList("LOADING_MULTIPLIER", false));

    // Get the Species IDs, but hold off on populating the list until the end.
    if(rec.contains("SPEC_ID")) {
      // SPEC_ID holds species names until postProcessFilters swaps them for species objects.
      comp.setProp("SPEC_ID", 
        rec.getList("SPEC_ID", false));
    }

    // LOSS and RAMP_ID are exclusive; any earlier properties are dropped with the rejected filter.
    if (rec.contains("LOSS") && rec.contains("RAMP_ID")) {
      addWarning(rec, Intl.intl(
        "Unable to process HVAC record: Only one of LOSS and RAMP_ID may "
        + "be specified"), 
        Intl.intl("HVAC Record Ignored"));

      return false;
    }

    if(rec.contains("LOSS")) {
      // The LINEAR model is chosen even when the first LOSS entry is null; only the stored value
      // then falls back to the default.
      comp.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
      FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>)rec.get("LOSS");
      UnitDouble loss = lossArr.get(0,0);
      if(loss != null)
        comp.setProp("LOSS", Arrays.asList(loss));
      else
        addWarning(rec, Intl.intl("Invalid HVAC entry: FILTER LOSS"),
          Intl.intl("Using default."));
    }
    else if (rec.contains("RAMP_ID")) {
      comp.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
      // A RAMP_ID loss curve is fetched as mass to unitless and selects the CUSTOM loss model.
      Ramp r = getParsingInfo().getRamp(rec.getString("RAMP_ID"), 
        RampInputs.MASS, UnitSystem.UNITLESS, true);
      comp.setCustomLoss(Variant.ramp(r));
    }

    return true;
  }

  private boolean parseNode(FDSParseRecord rec, HvacNode comp) 
    throws FDSRecordFormatException 
  {
    // AMBIENT and VENT_ID are exclusive. AMBIENT alone sets the AMBIENT type, and neither sets
    // INTERNAL. VENT_ID alone leaves the type unset and queues the node for postProcessVentNodes.
    if(rec.contains("NETWORK_ID")) {
      String networkId = rec.getString("NETWORK_ID");
      comp.setProp("NETWORK_ID", networkId);
    }

    boolean ambient = rec.getBoolean("AMBIENT", true);
    String ventID = rec.getString("VENT_ID");

    if(ambient && ventID != null) {
      String msg = String.format(
        Intl.intl("Invalid HVAC NODE: Only one of %1$s and %2$s may "
        + "be specified."), 
        "AMBIENT", "VENT_ID");
      addWarning(rec, msg, Intl.intl("HVAC Record Ignored."));
      return false;
    }
    if(ambient)
      comp.setNodeType(HvacNode.NodeType.AMBIENT);
    else {
      if(ventID == null) {
        comp.setNodeType(HvacNode.NodeType.INTERNAL);
      } else {
        // The vent is resolved in postProcess.
        d_nodesWithVents.put(rec, comp);
      }
    }

    // The last argument is true only when the node has no VENT_ID; any location that is found is
    // stored as XYZ.
    UnitPoint3D loc = parseLoc(rec, "HVAC", "XYZ", true, ventID == null);
    if(loc != null)
      comp.setProp("XYZ", loc);

    return true;
  }

  /**
   * Scans the records in insertion order and returns the object of the first whose ID equals the
   * given id. Duplicate IDs therefore resolve to the earliest accepted record, and a null id
   * matches nothing.
   */
  private static final <T> T findById(Map<FDSParseRecord,T> map, String id) {
    for(FDSParseRecord rec : map.keySet())
      if(rec.contains("ID") && rec.getString("ID").equals(id))
        return map.get(rec);

    return null;
  }

  /**
   * Ducts are finalized before nodes: finalizeDuct stores each duct's NODE_ID as node objects, and
   * finalizeNode then checks duct.getNodes() for the node being finalized.
   */
  @Override
  public void done() {
    // Go through and resolve any node and DUCT references.

    for(FDSParseRecord rec : d_ductMap.keySet()) {
      HvacDuct duct = d_ductMap.get(rec);
      finalizeDuct(rec, duct);
    }

    for(FDSParseRecord rec : d_nodeMap.keySet()) {
      HvacNode node = d_nodeMap.get(rec); 
      finalizeNode(rec, node);
    }
  }

  private void finalizeDuct(FDSParseRecord rec, HvacDuct duct) {
    // Nodes.
    String[] nodeId = new String[]{duct.d_n1, duct.d_n2};
    // Missing nodes only raise warnings; the NODE_ID list is still stored, with null in place of
    // each node that wasn't found.
    if(nodeId != null) {
      HvacNode node1 = findById(d_nodeMap, nodeId[0]);
      HvacNode node2 = findById(d_nodeMap, nodeId[1]);

      if(node1 == null) {
        addWarning(rec, 
          String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), 
          nodeId[0]), 
          Intl.intl("Creating invalid HVAC DUCT"));
      }
      if(node2 == null) {
        addWarning(rec, 
          String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), 
          nodeId[1]), 
          Intl.intl("Creating invalid HVAC DUCT."));
      }

      duct.setProp("NODE_ID", Arrays.asList(node1,node2));
    }

    // Fans.
    String fanId = (String)duct.getProp("FAN_ID");
    // An unresolved FAN_ID switches the duct's airflow to NONE, and the FAN_ID property becomes
    // null rather than keeping the string.
    if(fanId != null) {
      HvacFan fan = findById(d_fanMap, fanId);
      if(fan == null) {
        addWarning(rec, 
          String.format(Intl.intl("Unable to find FAN for DUCT (FAN_ID=%s)."), 
            fanId), 
          Intl.intl("Turned off airflow for duct."));

        duct.setProp("opt_none_damper_fan", 
          HvacDuct.AirflowObj.NONE);
      }
      duct.setProp("FAN_ID", fan);
    }

    // Aircoils.
    String acId = (String)duct.getProp("AIRCOIL_ID");
    // Same as fans: an unknown AIRCOIL_ID turns airflow off and stores null.
    if(acId != null) {
      HvacAircoil ac = findById(d_aircoilMap, acId);
      if(ac == null) {
        addWarning(rec, 
          String.format(
            Intl.intl("Unable to find AIRCOIL for DUCT (AIRCOIL_ID=%s)."), 
            acId), 
            Intl.intl("Turned off airflow for duct."));

        duct.setProp("opt_none_damper_fan", 
          HvacDuct.AirflowObj.NONE);
      }
      duct.setProp("AIRCOIL_ID", ac);
    }
  }

  @SuppressWarnings("unchecked")
  private void finalizeNode(FDSParseRecord rec, HvacNode node) {
    // List positions in ducts match the rows and columns of the LOSS matrix below, so unresolved
    // or inconsistent ducts are kept as null entries rather than removed.
    List<HvacDuct> ducts = Collections.<HvacDuct>emptyList();
    if(rec.contains("DUCT_ID")) {
      List<String> ductIds = (List<String>)rec.get("DUCT_ID");
      // A list of ten or more IDs is cut to its first nine entries, with a warning.
      if(ductIds.size() >= 10) {
        addWarning(rec, Intl.intl("List exceeds limit: DUCT_ID"), 
          Intl.intl("Ignoring tailing entries"));
        ductIds = ductIds.subList(0, 9);
      }
      ducts = new ArrayList<HvacDuct>(ductIds.size());
      for(String ductId : ductIds) {
        HvacDuct duct = findById(d_ductMap, ductId);
        if(duct == null) {
          addWarning(rec, 
            String.format(
              Intl.intl("Unable to find DUCT for NODE (DUCT_ID=%s)."),
              ductId), 
            Intl.intl("Missing DUCT record will be ignored."));
        } else if(!duct.getNodes().contains(node)) {
          addWarning(rec, 
            String.format(Intl.intl(
            "Inconsistent connection: DUCT, \"%1$s,\" does not specify "
            + "connection to NODE, \"%2$s.\""),
            ductId, node.getName()), Intl.intl("Ignoring connection."));
          duct = null;
        }
        ducts.add(duct);
      }
    }

    // Losses.
    if(rec.contains("LOSS")) {
      FDSArray<UnitDouble> lossArr = (FDSArray<UnitDouble>)rec.get("LOSS");
      if(lossArr == null)
        addWarning(rec, Intl.intl("Invalid HVAC entry: NODE LOSS"), 
          Intl.intl("Using default."));
      else {
        HvacNode.NodeType type;
        // Vent nodes have no node type until postProcess, so VENT_ID alone marks them as terminal
        // here.
        if(rec.getString("VENT_ID") != null)
          type = HvacNode.NodeType.VENT;
        else
          type = node.getNodeType();
        // Terminal nodes read an inlet loss from row 0 and an outlet loss from row 1; a missing
        // value becomes a dimensionless 0.
        if(type.terminal) {
          UnitDouble inLoss = lossArr.get(0,0);
          UnitDouble outLoss = lossArr.get(1,0);

          if(inLoss == null)
            inLoss = new UnitDouble(0,Unit.ONE);

          if(outLoss == null)
            outLoss = new UnitDouble(0,Unit.ONE);

          node.setTerminalLoss(inLoss, 
            outLoss);
        } else {
          // Non-terminal nodes visit each pair of ducts once, with col < row. For example, with
          // three ducts and only LOSS(2,1)=0.5, the pair (col 1, row 2) gives a loss from duct 2
          // to duct 1 of 0.5 and a reverse loss of 0.
          for(int col = 0; col < ducts.size(); ++col) {
            HvacDuct toDuct = ducts.get(col);
            if(toDuct == null)
              continue;
            for(int row = col+1; row < ducts.size(); ++row) {
              HvacDuct fromDuct = ducts.get(row);
              if(fromDuct == null)
                continue;

              // fwdLoss = loss from row duct towards col duct. (could be null)
              // revLoss = loss from col duct towards row duct. (could be null)
              UnitDouble fwdLoss = lossArr.get(row, col);
              UnitDouble revLoss = lossArr.get(col, row);

              // A bridge is created only when at least one direction is non-zero, and missing
              // values are then filled with 0.
              if(isLoss(fwdLoss) || isLoss(revLoss)) {
                // We have a loss.  Proceed.
                HvacDuctLoss hdl = 
                  new HvacDuctLoss(node, fromDuct, toDuct, 
                    finalizeLoss(fwdLoss), finalizeLoss(revLoss));
                getContainer().getBridges().add(hdl);
                flagObjectAdded(hdl);
              }
            }
          }
        }
      }
    } // Endif a loss specification existed.

    // Filters.
    String filterId = rec.<String>getString("FILTER_ID", true);
    if(filterId != null) {
      HvacFilter filter = findById(d_filterMap, filterId);
      node.setProp("FILTER_ID", filter);
      if(filter == null) {
        addWarning(rec, 
          String.format(
            Intl.intl("Unable to find FILTER for NODE (FILTER_ID=%s)."), 
            filterId), 
          Intl.intl("Ignoring filter."));
      } else if(ducts.size() > 2) {
        addWarning(rec, 
          String.format(
            Intl.intl("Filtered node connected to %d ducts. "
            + "Maximum allowed with filters=2."), ducts.size()), 
            Intl.intl("Node will be invalid until fixed."));
      }
    }
  }

  /**
   * Null and exact zero both count as no loss, so pairs with both values missing or zero get no
   * bridge.
   */
  private static boolean isLoss(UnitDouble val) {
    return val != null && val.getValueNoUnit() != 0;
  }

  private static UnitDouble finalizeLoss(UnitDouble val) {
    // Null becomes a dimensionless zero, so every HvacDuctLoss receives two non-null values.
    return val == null ? new UnitDouble(0,Unit.ONE) : val;
  }

  @Override
  public void postProcess() {
    // The static helpers report through these lambdas, which forward to this parser's addWarning.
    postProcessFilters(d_filterMap, getContainer().getExSpecList(), 
      (rec,err,msg)->{
        addWarning(rec, err, msg);
      }
    );

    // The vent map is read here and not in done, so the vent parser must have filled it by the
    // time postProcess runs.
    Map<FDSParseRecord, Vent> ventMap = d_ventParser.getVentMap();

    postProcessLeaks(d_leakMap, ventMap);
    postProcessVentNodes(d_nodesWithVents, ventMap,
      (rec,err,msg)->{
        addWarning(rec, err, msg);
      });

  }

  private static void postProcessLeaks(
    Map<FDSParseRecord, HvacLeak> leaks, 
    Map<FDSParseRecord, Vent> vents) 
  {
    // VENT_ID and VENT2_ID are looked up by ID; a missing or unknown ID sets that vent to null
    // without a warning.
    for(Map.Entry<FDSParseRecord, HvacLeak> entry : leaks.entrySet()) {
      FDSParseRecord rec = entry.getKey();
      HvacLeak leak = entry.getValue();
      String v1Id = rec.<String>getString("VENT_ID");
      String v2Id = rec.<String>getString("VENT2_ID");
      leak.setVent1(findById(vents, v1Id));
      leak.setVent2(findById(vents, v2Id));
    }
  }

  @SuppressWarnings("unchecked")
  private static void postProcessFilters(
    Map<FDSParseRecord, HvacFilter> filters, 
    ExSpecList species,
    TriConsumer<FDSParseRecord,String,String> addWarn) 
  {
    for(Map.Entry<FDSParseRecord, HvacFilter> entry 
      : filters.entrySet()) 
    {
      // Species IDs.
      FDSParseRecord rec = entry.getKey();
      // Filters without SPEC_ID keep their LOADING as parsed and are not padded.
      if(! rec.contains("SPEC_ID")) // No species, nothing to do.
        continue;

      List<String> specNames = 
        (List<String>)entry.getValue().getProp("SPEC_ID");
      List<ExSpec> newSpecs = new ArrayList<ExSpec>();
      // Unknown species names are dropped with a warning, so the stored list can be shorter than
      // the names given.
      for(String name : specNames) {
        if(species.get(name) != null)
          newSpecs.add(species.get(name));
        else
          addWarn.accept(rec, 
            String.format(Intl.intl("Unrecognized SPEC_ID value \"%s\"."), 
            name), 
            String.format(Intl.intl("Dropping SPEC_ID from Filter \"%s\"."), 
            entry.getValue().getName()));
      }

      entry.getValue().setProp("SPEC_ID", newSpecs);

      // Also populate the default loadings.
      if(! entry.getKey().contains("LOADING")) {
        List<UnitDouble> loadings = new ArrayList<UnitDouble>();
        for(int i = 0; i < specNames.size(); ++i)
          loadings.add(new UnitDouble(0,SI.KILOGRAM));
        entry.getValue().setProp("LOADING", loadings);
      } else if (entry.getKey().getList("LOADING", false).size() < specNames.size()) {
        List<UnitDouble> loadings = entry.getKey().getList("LOADING", false);
        for(int i = loadings.size(); i < specNames.size(); ++i) 
          loadings.add(new UnitDouble(0,SI.KILOGRAM));
        entry.getValue().setProp("LOADING", loadings);
      }
    }
  }

  private static void postProcessVentNodes(
    Map<FDSParseRecord, HvacNode> nodes, 
    Map<FDSParseRecord, Vent> vents,
    TriConsumer<FDSParseRecord,String,String> addWarn)
  {
    for(Map.Entry<FDSParseRecord, HvacNode> entry : nodes.entrySet()) {
      FDSParseRecord rec = entry.getKey();
      // Both a missing and a null VENT_ID skip the node, leaving its type unset.
      if(!rec.contains("VENT_ID"))
        continue;
      String ventId = rec.<String>getString("VENT_ID");
      if(ventId == null)
        continue;

      HvacNode node = entry.getValue();
      Vent vent = findById(vents, ventId);

      // A missing vent, or a vent whose surface isn't the predefined HVAC surface, throws inside
      // the try. The catch makes the node AMBIENT and passes the exception's message on as the
      // warning.
      try {
        if(vent == null)
          throw new Exception(
            String.format(
              Intl.intl("VENT id=%s not found."), ventId));

        if(! vent.getSurface().isPredefined(PredefSurf.HVAC)) {
          throw new Exception(
            String.format(
              Intl.intl("VENT referenced by HVAC NODE uses SURF, \"%s\", but"
              + " must use SURF, \"HVAC\", instead."), 
              vent.getSurface().getName()));
        }

        node.setVent(vent);

      } catch(Exception e) {
        node.setNodeType(
          HvacNode.NodeType.AMBIENT);

        addWarn.accept(rec, 
          e.getLocalizedMessage(), 
          Intl.intl("Set node type to AMBIENT."));
      }
    }
  }
}
