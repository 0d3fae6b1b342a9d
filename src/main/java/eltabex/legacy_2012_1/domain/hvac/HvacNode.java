package eltabex.legacy_2012_1.domain.hvac;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

/**
 * <code>HvacNode</code> ...
 * <hr><b>Properties</b><br><br>
 * 
 * <ul>
 * <li> <code>AMBIENT (Boolean)</code>: A boolean value indicating whether
 * the node represents an 'interior' node (false) or an 'ambient' node (true).</li>
 *
 * <li> <code>FILTER_ID (HvacFilter)</code>: The <code>HvacFilter</code>
 * associated with this node: <code>null</code> if no filter present.</li>
 * 
 * <li> <code>LOSS (List&lt;UnitDouble&gt;)</code>: A list of the 
 * additional pressure losses associated with flow through this node. The kth 
 * element of the array represents the pressure loss incurred by going from
 * from the (k/n)th duct to the (k%n)th duct, where n is the number
 * of ducts associated with this node. If the value is 0 then no pressure loss
 * is added; if it is <code>null</code> then no connection between
 * the pair of ducts.</li>
 *
 * <li> <code>VENT_ID (Vent)</code>: The <code>Vent</code> assigned to
 * this node or <code>null</code> if there is no assigned vent.</li>
 *
 * <li> <code>XYZ (Point3d)</code>: A <code>Point3d</code> value representing
 * the location of this node object in the 3-space of the HVAC system.</li>
 *
 * <li> <code>DUCT_ID</code>: A list of ducts associated with this node.</li>
 * </ul>
 */
public class HvacNode extends HvacComponent {

    private static final long serialVersionUID = 1414663300556603303L;
    
    public static final String OPT_VENT_XYZ = "opt_vent_xyz";

    /**
     * Losses keyed by ordered (from, to) duct pair; a missing key means no connection between that
     * pair, and getLossList turns the map into the flat LOSS layout.
     */
    private Map<Pair<HvacDuct, HvacDuct>, UnitDouble> d_losses;

    public HvacNode(String id) {
        super(id);
        setDefaults(this);
        d_losses = new HashMap<Pair<HvacDuct, HvacDuct>, UnitDouble>();
    }

    @Override
    public HvacNode clone() {
        HvacNode clone = (HvacNode) super.clone();
        // The map is copied so that editing losses on the clone leaves this node untouched; the
        // Pair keys and UnitDouble values are still shared.
        clone.d_losses = new HashMap<Pair<HvacDuct, HvacDuct>, UnitDouble>(d_losses);
        return clone;
    }

    private void readObject(ObjectInputStream in) throws IOException ,
            ClassNotFoundException {
        in.defaultReadObject();
        // Streams written without this field leave it null after default reading; an empty map
        // keeps getLossList and getLossMap usable.
        if (d_losses == null) {
            d_losses = new HashMap<Pair<HvacDuct, HvacDuct>, UnitDouble>();
        }
    }

    /**
     * Static so that other HvacComponent instances can be given node defaults; it only sets
     * properties and never touches d_losses.
     */
    public static void setDefaults(HvacComponent obj) {
        obj.setProp("TYPE_ID", "NODE");
        obj.setProp("AMBIENT", false);
        obj.setProp("FILTER_ID", null);
        // The shared immutable empty list is never mutated here: addDuct copies before adding, and
        // getLossList only reads.
        obj.setProp("LOSS", Collections.EMPTY_LIST);
        obj.setProp("VENT_ID", null);
        obj.setProp("XYZ", null);
        obj.setProp(OPT_VENT_XYZ, "XYZ");
        obj.setProp("DUCT_ID", Collections.EMPTY_LIST);
    }

    /******************************************************************************
     *									
     *								D E P E N D E N T  
     *										
     ****************************************************************************/

    /**
     * Add links to the Hvac components associated with this one: vent,
     * filter, ducts.
     */
    @Override
    public void takeDepSnapshot(DepList deps) {
        addDep(deps, "VENT_ID");
        addDep(deps, "FILTER_ID");
        addDep(deps, "DUCT_ID");

    }

    private void setVent(final Vent obj) {
        setProp("VENT_ID", obj);
        changedEvt();
    }

    private void setFilter(HvacFilter obj) {
        setProp("FILTER_ID", obj);
        changedEvt();
    }

    /**
     * Adds the duct; in a replacement the caller detaches the duct being replaced.
     */
    private void setDuct(HvacDuct obj) {
        addDuct(obj);
        changedEvt();
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        if (old instanceof Vent)
            Util.removeAllNotOfType(objs, Vent.class);
        else if (old instanceof HvacFilter)
            Util.removeAllNotOfType(objs, HvacFilter.class);
        else if (old instanceof HvacDuct)
            Util.removeAllNotOfType(objs, HvacDuct.class);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Vent
        if (old instanceof Vent)
            return new AReplaceRefTask<Vent>(old, replacement) {

                @Override
                protected void set(Vent obj) {
                    setVent(obj);
                }

            };

        // filter
        if (old instanceof HvacFilter)
            return new AReplaceRefTask<HvacFilter>(old, replacement) {

                @Override
                protected void set(HvacFilter obj) {
                    setFilter(obj);
                }
            };

        // HVAC duct
        if (old instanceof HvacDuct) {
            final HvacDuct oldDuct = (HvacDuct) old;
            final IPyroObject newDuct = replacement;
            return new AReplaceRefTask<HvacDuct>(old, replacement) {
                private boolean d_replAttached;

                @Override
                protected void set(HvacDuct obj) {
                    // Undo keeps a replacement that was attached before run.
                    if (obj != oldDuct)
                        d_replAttached = isAttachedToDuct(obj);
                    removeDuct(obj != oldDuct ? oldDuct : d_replAttached ? null : (HvacDuct) newDuct);
                    setDuct(obj);
                }
            };
        }

        return super.taskReplaceDep(old, replacement);
    }

    /******************************************************************************
     *									
     *								D U C T S  
     *										
     ****************************************************************************/

    /**
     * Add a duct to the list of ducts connected to this node.
     */
    public void addDuct(HvacDuct duct) {
        if (duct == null)
            return;

        // A copy is taken because DUCT_ID may still hold the immutable empty list, and adding to
        // it directly would throw.
        ArrayList<HvacDuct> attachedDucts = new ArrayList<HvacDuct>((Collection) getProp("DUCT_ID"));

        // Duplicates are ignored, so each duct occurs at most once and the n*n loss layout stays
        // consistent.
        if (!attachedDucts.contains(duct)) {
            attachedDucts.add(duct);
            setProp("DUCT_ID", attachedDucts);
        }
    }

    /**
     * Remove the associated duct.
     */
    public void removeDuct(HvacDuct duct) {
        if (duct == null)
            return;

        // The stored list is edited in place, without a copy; a duct can only be present if
        // addDuct already stored a mutable copy.
        List<HvacDuct> attachedDucts = (List<HvacDuct> ) getProp("DUCT_ID");

        if (attachedDucts.contains(duct)) {
            attachedDucts.remove(duct);
            setProp("DUCT_ID", attachedDucts);
        }
    }

    /**
     * Determine whether the supplied duct is associated with this node.
     */
    public boolean isAttachedToDuct(HvacDuct duct) {
        List<HvacDuct> attachedDucts = (List<HvacDuct>) getProp("DUCT_ID");

        if (attachedDucts.contains(duct))
            return true;

        return false;
    }

    /**
     * Get number of ducts attached to this node.
     */
    public int getNumDucts() {
        return ((List<HvacDuct>) getProp("DUCT_ID")).size();
    }

    /**
     * Get the creator's choice of 'interior' versus 'ambient' for this node.
     */
    public boolean isInterior() {
        // AMBIENT true means ambient, so interior is its negation; the property must hold a
        // non-null Boolean.
        return !((Boolean) getProp("AMBIENT")).booleanValue();
    }

    public Map<Pair<HvacDuct, HvacDuct>, UnitDouble> getLossMap() {
        return d_losses;
    }

    public void setLossMap(Map<Pair<HvacDuct, HvacDuct>, UnitDouble> losses) {
        d_losses = losses;
    }

    /**
     * Flattens losses in row-major order over DUCT_ID: with ducts A and B the result is [A->A,
     * A->B, B->A, B->B], so index k pairs duct k/n with duct k%n.
     */
    public List<UnitDouble> getLossList(boolean repZerosWithNull) {
        List<UnitDouble> losses = new ArrayList<UnitDouble>();
        List<HvacDuct> attachedDucts = (List<HvacDuct>) getProp("DUCT_ID");
        for (HvacDuct first : attachedDucts)
            for (HvacDuct second : attachedDucts) {
                Pair<HvacDuct, HvacDuct> key = new Pair<HvacDuct, HvacDuct>(first, second);
                UnitDouble value = d_losses.get(key);
                // Losses within 1e-9 of zero become null when requested, so a zero loss and an
                // absent connection then read the same.
                if (repZerosWithNull && value != null && theUtil.eq0(value.getValue(Unit.ONE), 1e-9))
                    value = null;
                losses.add(value);
            }
        
        // One entry per ordered pair, including a duct paired with itself; three ducts give nine
        // entries.
        assert losses.size() == getNumDucts()*getNumDucts();
        
        return losses;
    }
}
