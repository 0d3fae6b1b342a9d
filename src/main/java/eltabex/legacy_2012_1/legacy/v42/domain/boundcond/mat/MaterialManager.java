/*
 * Legacy v42 material container on ADepPyroUniqueMap, whose one override creates a new
 * current-domain MaterialManager as the Composite group for Material entries.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.boundcond.mat;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class MaterialManager extends ADepPyroUniqueMap<Material> {
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<Material> newGroup() {
		// The result is typed only as Composite of Material, so callers cannot rely on
		// MaterialManager-specific methods.
		return new eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager();
	}
}
