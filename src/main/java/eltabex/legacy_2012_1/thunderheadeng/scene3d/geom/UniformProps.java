/*
 * Supplies one primitive-properties object for every index, so any non-empty range is uniform and
 * taking a subset returns the same instance.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

/**
 * Represents uniform properties
 * 
 */
public class UniformProps implements IPropsSrc {

	static final long serialVersionUID = 1L;

	private final IPrimProps d_props;

	public UniformProps(IPrimProps props) {
		d_props = props;
	}

	@Override
	public thunderheadeng.scene3d.geom.IPropsSrc fromLegacy(LegacyDictionary_2012_1 dict) {
		return new thunderheadeng.scene3d.geom.UniformProps((thunderheadeng.scene3d.geom.IPrimProps)dict.get(d_props));
	}

	@Override
	public IPrimProps get(int ix) {
		return d_props;
	}
	
	@Override
	public boolean isUniform(int ix, int count) {
		// Every index maps to the same props, so any count of 1 or more is uniform; a count of 0
		// gives false.
		return count >= 1;
	}
	
	@Override
	public IPropsSrc subset(int startix, int count) {
		return this;
	}
}
