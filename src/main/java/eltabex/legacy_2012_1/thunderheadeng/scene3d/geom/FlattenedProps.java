/*
 * Holds one property entry per primitive, indexed directly by primitive number, and converts to
 * the newer flattened type by mapping each entry through the legacy dictionary.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.util.Arrays;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

public class FlattenedProps implements IPropsSrc {
	static final long serialVersionUID = 1L;
	
	private final IPrimProps[] d_props;
	
	/**Constructor.
	 * @param props		a flattened array of properties
	 */
	public FlattenedProps(IPrimProps... props) {
		// The array is kept as passed, not copied, so later writes to it show through.
		d_props = props;
	}
	
	@Override
	public thunderheadeng.scene3d.geom.FlattenedProps fromLegacy(LegacyDictionary_2012_1 legacyDict) {
		thunderheadeng.scene3d.geom.IPrimProps[] newProps = new thunderheadeng.scene3d.geom.IPrimProps[d_props.length];
		for(int m = 0; m < d_props.length; m++){			
			newProps[m] = (thunderheadeng.scene3d.geom.IPrimProps)legacyDict.get(d_props[m]);
		}
		
		return new thunderheadeng.scene3d.geom.FlattenedProps(newProps);
	}
	
	public IPrimProps get(int ix) {
		return d_props[ix];
	}

	public boolean isUniform(int ix, int count) {
		// A range counts as uniform only when it holds exactly one primitive; neighbouring entries
		// are never compared, and the start index is unused.
		return (1 == count);
	}

	public IPropsSrc subset(int startix, int count) {
		return new FlattenedProps(Arrays.copyOfRange(d_props, startix, startix+count));
	}
}
