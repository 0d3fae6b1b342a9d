/*
 * Writes one FDS HVAC record for each duct, node, fan, filter, aircoil or leak component,
 * dispatching on the component's runtime type. The batch render first stores every duct and duct
 * loss it is given, then renders each component, then calls doneRendering. Node records search the
 * stored ducts and losses, which are never cleared, so a node sees every duct and loss passed to
 * this renderer so far. Ramps met while rendering go into d_rampsUsed, and doneRendering writes
 * them and clears them. Duct, fan and aircoil records go to the pin connection renderer, while
 * node, filter and leak records go straight to props.render.
 */
package eltabex.io.fds.v7.renderers;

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
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class HvacRenderer extends AFDS7Renderer
{
    /**
     * Written as the vent id for a leak end that has no vent.
     */
    private static final String LEAK_AMBIENT = "AMBIENT";
    private final FDSNameMap             d_uniqueNameMap;
    private final PinConnectionRenderer  d_pinConnRenderer;
    /**
     * Unique names given to vents; every lookup here falls back to the vent's own name when a vent
     * is missing.
     */
    private final Map<Vent,String>       d_ventNames;
    /**
     * Ramps keyed by their generated RAMP_ID, filled during rendering and written and cleared in
     * doneRendering.
     */
    private final Map<String,Ramp>       d_rampsUsed;
    /**
     * Both lists only grow, so renderNode and getLossList search everything collected across all
     * earlier render calls.
     */
    private final List<HvacDuctLoss>     d_ductLosses;
    private final List<HvacDuct>         d_ducts;


    public HvacRenderer(FDSNameMap uniqueNameMap, PinConnectionRenderer pinConnRend, Map<Vent,String> ventNames)
    {
        d_uniqueNameMap  = uniqueNameMap;
        d_pinConnRenderer = pinConnRend;
        d_ventNames       = ventNames;
        d_rampsUsed       = new HashMap<>();

        d_ductLosses      = new ArrayList<>();
        d_ducts           = new ArrayList<>();
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
    {
        types.add(HvacComponent.class);
        types.add(HvacDuctLoss.class);  // duct losses are collected here so they can be rendered on the HVAC nodes
    }

    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        // Ducts and losses are collected before any component is rendered, so a node finds its
        // ducts and losses whatever their order in the batch.
        d_ductLosses.addAll(theUtil.filter(objs, HvacDuctLoss.class));
        d_ducts.addAll(theUtil.filter(objs, HvacDuct.class));

        boolean recWritten = false;
        for (HvacComponent o : theUtil.filter(objs, HvacComponent.class))
        {
            // The non-short-circuit |= renders every component and gives true if any one of them
            // reported a record.
            recWritten |= render(props, o);
        }

        // Called inside the batch render so the ramps collected by these components are written
        // with them.
        doneRendering(props);

        return recWritten;
    }

    /**
     * The type checks are separate ifs, so an object matching several types gets each section on
     * the same record; the first section returning false makes the method return false at once.
     */
    public boolean render(IFDSRecordRenderer props, HvacComponent o)
    {
        FDSRenderRecord rec = FDS7Const.newRenderRecord("HVAC");
        rec.setValue("ID", o.getName());
        rec.setValue("TYPE_ID", o.getProp("TYPE_ID"));

        if (o instanceof HvacAircoil
         && !renderAircoil(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacAircoil)o)) { return false; }
        if (o instanceof HvacDuct
         && !renderDuct(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacDuct)o)) { return false; }
        if (o instanceof HvacFan
         && !renderFan(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacFan)o)) { return false; }
        if (o instanceof HvacFilter
         && !renderFilter(props, rec, d_uniqueNameMap, d_rampsUsed, (HvacFilter)o)) { return false; }
        if (o instanceof HvacLeak
         && !renderLeak(props, rec, (HvacLeak)o)) { return false; }
        if (o instanceof HvacNode
         && !renderNode(props, rec, (HvacNode)o)) { return false; }
        return true;
    }

    private boolean renderDuct(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String,Ramp> ramps,
                               HvacDuct obj)
    {
        // CIRCULAR writes DIAMETER and NON_CIRCULAR writes AREA and PERIMETER; any other shape
        // writes neither, and a null option throws NullPointerException in the switch.
        HvacDuct.Shape shape = (HvacDuct.Shape)obj.getProp("opt_shape");
        switch (shape) {
            case CIRCULAR :
                rec.setValue("DIAMETER", obj.getProp("DIAMETER"), true);
                break;
            case NON_CIRCULAR :
                rec.setValue("AREA", obj.getProp("AREA"), true);
                rec.setValue("PERIMETER", obj.getProp("PERIMETER"), true);
                break;
            default:
                break;
        }

        // Only one airflow source is written: a DAMPER flag, a volume flow with RAMP_ID and
        // TAU_VF, or the referenced fan's or aircoil's name.
        HvacDuct.AirflowObj optAirFlow = (HvacDuct.AirflowObj)obj.getProp("opt_none_damper_fan");
        switch (optAirFlow) {
            case DAMPER:
                rec.setValue("DAMPER", true, false);
                break;
            case VOLFLOW : {
                renderTVal(rec, nameMap, ramps, obj.getName(), obj.getVolflow(), "VOLUME_FLOW", "RAMP_ID", "TAU_VF", true);
                break;
            }
            case FAN : {
                NamedPyroObject fan = (NamedPyroObject)obj.getProp("FAN_ID");
                rec.setValue("FAN_ID", fan.getName());
                break;
            }
            case AIRCOIL : {
                NamedPyroObject aircoil = (NamedPyroObject)obj.getProp("AIRCOIL_ID");
                rec.setValue("AIRCOIL_ID", aircoil.getName());
                break;
            }
            default: break;
        }

        @SuppressWarnings("unchecked")
        List<UnitDouble> lossList = (List<UnitDouble>)obj.getProp("LOSS");
        assert(lossList != null);
        assert(lossList.size() == 2); // two losses, one for each end
        // With nPerRow 2 both end losses fill one row; for example [0.0, 1.5] becomes (0,0)=null
        // and (1,0)=1.5, since zero counts as the default.
        rec.setValue("LOSS", convertLossListToArray(lossList, 2, 0.0), true);


        @SuppressWarnings("unchecked")
        List<HvacNode> nodes = (List<HvacNode>)obj.getProp("NODE_ID");
        // Null entries in the node list are skipped, so fewer names than slots may be written.
        List<String> nodeNames = new ArrayList<>(); for (HvacNode n : nodes) if (n!= null) nodeNames.add(n.getName());
        rec.setValue("NODE_ID", nodeNames);

        String networkId = (String)obj.getProp("NETWORK_ID");
        // NETWORK_ID is written only when it is non-null and non-blank.
        if (networkId != null && !networkId.isBlank())
        {
            rec.setValue("NETWORK_ID", networkId);
        }

        rec.setValue("REVERSE", obj.getProp("REVERSE"), false);

        HvacDuct.FrictionType roughType = (HvacDuct.FrictionType)obj.getProp("opt_friction_type");
        // EXPLICIT writes the stored roughness, COMPUTED_FRICTION writes zero metres, and any
        // other type writes no ROUGHNESS.
        if (roughType.equals(HvacDuct.FrictionType.EXPLICIT))
        {
            rec.setValue("ROUGHNESS", obj.getProp("ROUGHNESS"), true);
        }
        else if (roughType.equals(HvacDuct.FrictionType.COMPUTED_FRICTION))
        {
            rec.setValue("ROUGHNESS", new UnitDouble(0., SI.METER), true);
        }

        rec.setValue("LENGTH", obj.getFinalLength(), false);

        // Row i holds waypoint i, with columns 0, 1 and 2 holding x, y and z.
        FDSArray<Double> waypointsOutput = new FDSArray<>(FDS7Const.HVAC_WAYPOINTS_DIMENSIONS);

        @SuppressWarnings("unchecked")
        List<Point3d> waypointsInput = (List<Point3d>)obj.getProp("WAYPOINTS");
        for (int i = 0; i < waypointsInput.size(); i++)
        {
            Point3d waypoint = waypointsInput.get(i);
            waypointsOutput.set(waypoint.x, i, 0);
            waypointsOutput.set(waypoint.y, i, 1);
            waypointsOutput.set(waypoint.z, i, 2);
        }

        rec.setValue("WAYPOINTS", waypointsOutput);

        renderCustomFDSProps(rec, obj);

        // The input pin is marked so CTRL_ID or DEVC_ID is filled from its connection; this method
        // never calls props.render itself.
        d_pinConnRenderer.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
        d_pinConnRenderer.renderConnections(props, obj);

        return true;
    }

    private boolean renderFan(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String,Ramp> ramps,
                               HvacFan obj)
    {
        @SuppressWarnings("unchecked")
        List<UnitDouble> lossList = (List<UnitDouble>)obj.getProp("LOSS");
        rec.setValue("LOSS", convertLossListToArray(lossList, 1, 0.0), true);

        renderTimeFunc(rec, nameMap, ramps, obj.getName(), obj.getTauFunc(), null, "TAU_FAN");

        // The unboxed model number picks MAX_FLOW with MAX_PRESSURE, a pressure-flow ramp, or a
        // fixed VOLUME_FLOW; any other model writes none of these.
        int fanModel = (Integer)obj.getProp("opt_fan_model");

        if (fanModel == HvacFan.FAN_MODEL_QUADRATIC)
        {
            rec.setValue("MAX_FLOW", obj.getProp("MAX_FLOW"));
            rec.setValue("MAX_PRESSURE", obj.getProp("MAX_PRESSURE"));
        }
        else if (fanModel == HvacFan.FAN_MODEL_PRESDROP)
        {
            renderVariant(props, rec, nameMap, ramps, obj.getName(), obj.getPressureFlow(), null, "RAMP_ID");
        }
        else if (fanModel == HvacFan.FAN_MODEL_VOLFLOW)
        {
            rec.setValue("VOLUME_FLOW", obj.getProp("VOLUME_FLOW"));
        }

        renderCustomFDSProps(rec, obj);
        d_pinConnRenderer.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
        d_pinConnRenderer.renderConnections(props, obj);
        return true;
    }

    private boolean renderNode(IFDSRecordRenderer props, FDSRenderRecord rec, HvacNode obj)
    {
        // The connected ducts are found by filtering all collected ducts; their count decides the
        // node type and the size of the loss matrix.
        Collection<HvacDuct> connectedDucts = theUtil.filter(d_ducts, HvacUtil.getConnectedDuctsFilter(obj));

        List<String> ductNames = new ArrayList<>(); for (HvacDuct d : connectedDucts) if (d != null) ductNames.add(d.getName());
        rec.setValue("DUCT_ID", ductNames);

        String networkId = (String)obj.getProp("NETWORK_ID");
        if (networkId != null && !networkId.isBlank())
        {
            rec.setValue("NETWORK_ID", networkId);
        }

        HvacNode.NodeType type = obj.getFinalNodeType(connectedDucts.size());
        switch (type)
        {
            case AMBIENT : rec.setValue("AMBIENT", true, true); break;
            case VENT : {
                Vent vent = obj.getVent();
                assert(vent != null);
                String vname = d_ventNames.get(vent);
                // With no unique name, a warning goes to stderr and the vent's own name is
                // written.
                if (vname == null)
                {
                    System.err.printf("HVAC Vent not assigned a unique name: %s%n", vent.getName());
                    vname = vent.getName();
                }
                rec.setValue("VENT_ID", vname);
            }
            break;
            default:
            break;
        }

        // VENT nodes give a VENT_ID in place of a location, so XYZ is written only for other node
        // types.
        if (type != HvacNode.NodeType.VENT)
        {
            UnitPoint3D xyz = (UnitPoint3D)obj.getProp("XYZ");
            assert(xyz != null);
            renderLoc(rec, "XYZ", xyz);
        }

        HvacFilter filter = obj.getFilter();
        if (filter != null)
            rec.setValue("FILTER_ID", filter.getName());

        // Terminal nodes write their own losses in rows of two; other nodes write an n-by-n matrix
        // for n connected ducts, and only when getLossList found a non-zero entry.
        if (type.terminal)
        {
            List<UnitDouble> losses = obj.getTerminalLoss();
            rec.setValue("LOSS", convertLossListToArray(losses, 2, 0.0), false);
        }
        else
        {
            List<UnitDouble> losses = getLossList(obj, connectedDucts);
            if (losses != null && losses.size() > 0)
            rec.setValue("LOSS", convertLossListToArray(losses, connectedDucts.size(), 0.0), false);
        }

        renderCustomFDSProps(rec, obj);
        props.render(rec, obj);
        return true;
    }

    /**
     * The outer loop runs over the destination duct and the inner loop over the source duct, so
     * entry to*n+from holds that pair's loss. For ducts A and B with only A-to-B set to 0.5, the
     * list is [null, null, 0.5, null]. The first matching HvacDuctLoss supplies each value, and
     * values within 1e-9 of zero are stored as null. Returns null when every entry is null.
     */
    protected List<UnitDouble> getLossList(HvacNode node, Collection<HvacDuct> attachedDucts)
    {
        boolean containsNonZero = false;
        List<UnitDouble> losses = new ArrayList<>(attachedDucts.size() * attachedDucts.size());

        for (HvacDuct toDuct : attachedDucts)
        {
            for (HvacDuct fromDuct : attachedDucts)
            {
                Collection<HvacDuctLoss> flosses = theUtil.filter(d_ductLosses, HvacUtil.getDuctLossFilter(node, fromDuct, toDuct));
                UnitDouble value = flosses.isEmpty() ? null : flosses.iterator().next().getLoss(fromDuct);
                // The loss is read as a dimensionless value before the zero test.
                if (value != null && theUtil.eq0(value.getValue(Unit.ONE), 1e-9)) { value = null; }
                containsNonZero |= value != null;
                losses.add(value);
            }
        }

        return containsNonZero ? losses : null;
    }

    /**
     * Converts loss list to FDS list of arrays.
     */
    private static FDSArray<UnitDouble> convertLossListToArray(List<UnitDouble> losses, int nPerRow, Double defualtFDSValue)
    {
        // Entries are read in list order, nPerRow per row, and stored at (j, i) with j the place
        // in the row and i the row. For fan losses [0.0, 2.5] with nPerRow 1 this gives (0,0)=null
        // and (0,1)=2.5. Any values after the last full row are never read, and the assertion
        // below checks that none remain.
        FDSArray<UnitDouble> lossArr = new FDSArray<>(FDS7Const.HVAC_LOSS_DIMENSIONS);
        Iterator<UnitDouble> lossIt = losses.iterator();
        for (int i = 0; i < losses.size() / nPerRow; i++)
        {
            for (int j = 0; j < nPerRow; j++)
            {
                UnitDouble loss = lossIt.next();

                if (loss != null)
                {
                    // Entries within 1e-9 of the default are turned into null; a null entry stays
                    // null.
                    if (theUtil.eq(loss.getValueNoUnit(), defualtFDSValue, 1e-9))
                    {
                        loss = null;
                    }
                }

                lossArr.set(loss, j, i);
            }
        }

        assert(!lossIt.hasNext());

        return lossArr;
    }

    private boolean renderAircoil(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String,Ramp> ramps,
                               HvacAircoil obj)
    {
        // COOLANT writes the coolant properties with EFFICIENCY as a one-element list; FIXEDQ
        // writes FIXED_Q through renderTVal with RAMP_ID and TAU_AC; any other model writes
        // neither.
        HvacAircoil.Model optModel = (HvacAircoil.Model)obj.getProp("opt_aircoil_model");
        switch(optModel)
        {
            case COOLANT : {
                rec.setValue("COOLANT_SPECIFIC_HEAT", obj.getProp("COOLANT_SPECIFIC_HEAT"));
                rec.setValue("COOLANT_MASS_FLOW", obj.getProp("COOLANT_MASS_FLOW"));
                rec.setValue("COOLANT_TEMPERATURE", obj.getProp("COOLANT_TEMPERATURE"));
                List<Object> efficiency = new ArrayList<>();
                efficiency.add(obj.getProp("EFFICIENCY"));
                rec.setValue("EFFICIENCY", efficiency);
            } break;

            case FIXEDQ : {
                TimeBasedValue<UnitDouble> fixedQ = obj.getFixedQ();
                renderTVal(rec, nameMap, ramps, obj.getName(), fixedQ, "FIXED_Q", "RAMP_ID", "TAU_AC", false);
            } break;

            default: {}
        }

        renderCustomFDSProps(rec, obj);
        d_pinConnRenderer.markForInputRetrieval(obj.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
        d_pinConnRenderer.renderConnections(props, obj);
        return true;
    }

    private boolean renderFilter(IFDSRecordRenderer props, FDSRenderRecord rec, FDSNameMap nameMap, Map<String,Ramp> ramps,
                               HvacFilter obj)
    {
        // LINEAR writes LOSS in rows of one together with CLEAN_LOSS; CUSTOM writes only a RAMP_ID
        // for the filter's custom loss ramp.
        HvacFilter.LossModel optLossModel = (HvacFilter.LossModel)obj.getProp("opt_loss_ramp");
        switch(optLossModel)
        {
            case LINEAR:
                @SuppressWarnings("unchecked")
                List<UnitDouble> lossList = (List<UnitDouble>)obj.getProp("LOSS");
                rec.setValue("LOSS", convertLossListToArray(lossList, 1, 0.0), true);
                rec.setValue("CLEAN_LOSS", obj.getProp("CLEAN_LOSS"));
                break;
            case CUSTOM:
                assert(obj.getCustomLoss().isRamp());
                // The ramp is registered under its generated id so doneRendering writes it; a
                // second put with the same id replaces the earlier ramp.
                String rName = RampRenderer.createID(nameMap, obj.getName(), "RAMP_ID");
                ramps.put(rName, (Ramp)obj.getCustomLoss().val);
                rec.setValue("RAMP_ID", rName, false);
                break;
            default:
                break;
        }

        rec.setValue("LOADING", obj.getProp("LOADING"));
        rec.setValue("LOADING_MULTIPLIER", obj.getProp("LOADING_MULTIPLIER"));

        rec.setValue("EFFICIENCY", obj.getProp("EFFICIENCY"));

        @SuppressWarnings("unchecked")
        List<ExSpec> exSpecs = (List<ExSpec>)obj.getProp("SPEC_ID");
        List<String> specId = new ArrayList<>();
        // SPEC_ID is written only when the filter names at least one species.
        if (exSpecs.size() > 0) {
            for(ExSpec exSpec : exSpecs) {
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
        // A missing vent on either end is written as AMBIENT.
        renderLeakVent(rec, obj.getVent1(), "VENT_ID");
        renderLeakVent(rec, obj.getVent2(), "VENT2_ID");
        rec.setValue("AREA", obj.getLeakArea(), false);
        rec.setValue("LEAK_ENTHALPY", obj.isEnthalpyCalc(), false);
        // Leak losses use 1.0 as the default, so a loss of 1.0 rather than 0.0 becomes null.
        rec.setValue("LOSS", convertLossListToArray((List<UnitDouble>)obj.getProp("LOSS"), 1, 1.0), false);

        renderCustomFDSProps(rec, obj);

        props.render(rec, obj);
        return true;
    }

    private void renderLeakVent(FDSRenderRecord rec, Vent v, String key)
    {
        String ventId = v == null ? LEAK_AMBIENT : d_ventNames.getOrDefault(v, v.getName());
        rec.setValue(key, ventId);
    }

    @Override
    public void doneRendering(IFDSRecordRenderer props)
    {
        // Ramps are cleared after writing so a later doneRendering call does not write them a
        // second time.
        super.doneRendering(props);
        RampRenderer.render(props, d_rampsUsed, d_pinConnRenderer);
        d_rampsUsed.clear();
    }
}
