package eltabex.domain.output;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

/**
 * A statistic of one quantity over a region of the model, written as DEVC records carrying the
 * statistic ids.
 */
public interface IMeasurementStat extends IPyroGeomSrc, INamed, ICustomFDSPropsContainer {

    /** The measured quantity. */
    public IQuantity getQuantity();

    /** The selected statistic ids (output type flags). */
    public Set<Long> getStats();

    /**
     * The ids are the same output type flags that getStats returns.
     */
    public void setStats(Collection<Long> stats);

    /** The measured region, in the form the FDS records are written from. */
    public IGeom getMsrGeom();

    /** Statistics are written as DEVC records. */
    @Override
    public default void getCustomFDSTypes(Collection<String> types) {
        // Appends to the caller's collection rather than replacing it, so types can be gathered
        // from several sources.
        types.add("DEVC");
    }
}
