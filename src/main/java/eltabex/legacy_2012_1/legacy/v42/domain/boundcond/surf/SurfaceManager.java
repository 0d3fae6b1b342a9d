/*
 * Legacy v42 surface container on ADepPyroUniqueMap, whose one override creates a new
 * current-domain SurfaceManager as the Composite group for Surface entries.
 */
package eltabex.legacy_2012_1.legacy.v42.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.legacy.v42.domain.managers.ADepPyroUniqueMap;

public class SurfaceManager extends ADepPyroUniqueMap<Surface> {
	static final long serialVersionUID = 1L;
	
	@Override
	protected Composite<Surface> newGroup() {
		// Each call builds a separate SurfaceManager; no instance is cached here.
		return new eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager();
	}
}
