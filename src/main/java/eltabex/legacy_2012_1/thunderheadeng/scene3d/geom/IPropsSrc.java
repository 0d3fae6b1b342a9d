/*
 * Supplies display properties by primitive index, reports uniform ranges, cuts out sub-ranges, and
 * converts itself to the newer property source type.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.io.Serializable;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

public interface IPropsSrc extends Serializable, ILegacy_2012_1 {
	
	public IPrimProps get(int ix);
	
	public boolean isUniform(int startix, int count);
	
	public IPropsSrc subset(int startix, int count);
	
	@Override
	public thunderheadeng.scene3d.geom.IPropsSrc fromLegacy(LegacyDictionary_2012_1 legacyDict);
}
