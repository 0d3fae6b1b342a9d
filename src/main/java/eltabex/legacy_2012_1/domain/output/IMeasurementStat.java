package eltabex.legacy_2012_1.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;

/**
 * A statistic of one quantity over a region of the model, written as DEVC records carrying the
 * statistic ids.
 */
public interface IMeasurementStat extends IPyroGeomSrc, INamed {

    /** The measured quantity. */
    public IQuantity getQuantity();

    /** The selected statistic ids (output type flags). */
    public Set<Integer> getStats();

    /**
     * Duplicate ids in the collection can't show up twice, since getStats returns a Set.
     */
    public void setStats(Collection<Integer> stats);

}
