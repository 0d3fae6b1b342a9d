/*
 * Holds an evacuation mode and an optional mesh as a pooled value. get builds a candidate and
 * returns what POOL.getExisting gives for it, with equals and hashCode comparing the mesh by
 * identity.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.thunderheadeng.util.HashPool;

public class EvacProps implements Serializable {

    /**
     * Must be declared before DEFAULT: static fields initialize in text order, and DEFAULT calls
     * get, which uses POOL.
     */
    private static final HashPool<EvacProps> POOL = new HashPool<EvacProps>();

    static final long serialVersionUID = 1L;
    public static final int EVACUATION_FIREANDEVAC = 0;
    public static final int EVACUATION_FIREONLY = 1;
    public static final int EVACUATION_EVACONLY = 2;
    public static final EvacProps DEFAULT = get(EVACUATION_FIREANDEVAC, null);

    public final int evacuation;
    public final Grid mesh;

    private EvacProps(int evacuation, Grid mesh) {
	this.evacuation = evacuation;
	this.mesh = mesh;
    }

    public static EvacProps get(int evacuation, Grid mesh) {
	EvacProps props = new EvacProps(evacuation, mesh);
	return POOL.getExisting(props);
    }

    @Override
    public int hashCode() {
	// Uses the mesh's identity hash to match the == test in equals; a null mesh gives 0.
	return -1841299544 +
		evacuation +
		System.identityHashCode(mesh);
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == this)
	    return true;
	if (!(obj instanceof EvacProps))
	    return false;
	EvacProps props = (EvacProps)obj;
	return evacuation == props.evacuation &&
		mesh == props.mesh;
    }
}
