/*
 * Immutable pairing of an evacuation mode with an optional grid, interned through a hash pool. get
 * builds a candidate and asks the pool for an equal instance already held. Equality compares the
 * mode by value and the mesh by identity.
 */
package eltabex.domain.geom;

import java.io.Serializable;

import eltabex.domain.Grid;

import thunderheadeng.util.HashPool;

/** An immutable object comprising both evac representation and related properties on an object;
 *	EVACUATION_FIREANDEVAC, EVACUATION_FIREONLY, EVACUATION_EVACONLY. 
 */
public class EvacProps implements Serializable {
	private static final HashPool<EvacProps> POOL = new HashPool<EvacProps>();
	static final long serialVersionUID = 1L;
	
	// could be an enum
	public static final int	EVACUATION_FIREANDEVAC = 0;
	public static final int	EVACUATION_FIREONLY	= 1;
	public static final int	EVACUATION_EVACONLY = 2;   // evac-only rep
	
	/**
	 * POOL is declared above, so it exists when this static initializer calls get; the null mesh
	 * means no grid.
	 */
	public static final EvacProps DEFAULT = get(EVACUATION_FIREANDEVAC,null);
	
	// data:
	public final int	evacuation;  
	public final Grid 	mesh;
	
	private EvacProps(int evacuation, Grid mesh) {
		this.evacuation = evacuation;
		this.mesh = mesh;
	}
	
	public static EvacProps get(int evacuation, Grid mesh) {
		EvacProps props = new EvacProps(evacuation,mesh);
		return POOL.getExisting(props);
	}
	
	@Override	public int hashCode() {
		// identityHashCode matches the == mesh test in equals; a null mesh hashes to 0.
		return -1841299544 + evacuation + System.identityHashCode(mesh);
	}
	@Override 	public boolean equals( Object obj ) {
		if (obj == this)
			return true;
		if (obj instanceof EvacProps == false) {
			return false;
		}
		EvacProps fp = (EvacProps)obj;
		return evacuation == fp.evacuation && mesh == fp.mesh;
	}
	
}
