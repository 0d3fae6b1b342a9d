package eltabex.domain.hvac;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import eltabex.domain.bridge.BridgeList;
import eltabex.domain.geom.ModelComposite;

/**
 * Lookups between HVAC nodes, the ducts attached to them and the duct-to-duct losses through them.
 * Objects are matched by identity.
 */
public class HvacUtil
{
    private HvacUtil() {}

    /**
     * @return accepts the ducts that have the given node at either end.
     */
    public static Predicate<HvacDuct> getConnectedDuctsFilter(final HvacNode node)
    {
        // Nodes are compared by identity, so an equal but distinct node object does not match;
        // every node of the duct is checked, not only the first.
        return duct -> {
            List<HvacNode> nodes = duct.getNodes();
            for (HvacNode n : nodes) {
                if (n == node) return true;
            }
            return false;
        };
    }

    /**
     * @return the ducts among the model objects that have the given node at either end.
     */
    public static Collection<HvacDuct> getConnectedDucts(ModelComposite objs, HvacNode node)
    {
        // Takes its filter from getConnectedDuctsFilter so both lookups always agree on what
        // counts as connected.
        return objs.flatten(HvacDuct.class, getConnectedDuctsFilter(node));
    }

    /**
     * @return accepts the losses through the given node between the two ducts, in either order.
     */
    public static Predicate<HvacDuctLoss> getDuctLossFilter(final HvacNode node, final HvacDuct duct1,
            final HvacDuct duct2)
    {
        // Both duct orders are tested because a loss through the node may hold the two ducts
        // either way round.
        return loss -> loss.node == node
                && ((loss.duct1 == duct1 && loss.duct2 == duct2) || (loss.duct1 == duct2 && loss.duct2 == duct1));
    }

    /**
     * @return the losses through the given node.
     */
    public static Collection<HvacDuctLoss> getDuctLosses(BridgeList bridges, final HvacNode node)
    {
        return bridges.flatten(HvacDuctLoss.class, loss -> loss.node == node);
    }

    /**
     * @return the losses through the given node that have the given duct at either side.
     */
    public static Collection<HvacDuctLoss> getDuctLosses(BridgeList bridges, final HvacNode node,
            final HvacDuct duct)
    {
        // A loss whose two sides are both the given duct still appears only once.
        return bridges.flatten(HvacDuctLoss.class,
                loss -> loss.node == node && (loss.duct1 == duct || loss.duct2 == duct));
    }
}
