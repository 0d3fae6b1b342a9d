package eltabex.legacy_2012_1.io.fds;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

/**
 * Filters out the objects not to write to FDS: those that are disabled or have a disabled parent.
 */
public class FDSEnabledFilter implements IObjectFilter<IPyroObject> {

	@Override
	public boolean shouldFilter(IPyroObject obj) {
		// Walks from the object up through its parents until null; true means the object is left
		// out.
		for (IPyroObject o = obj; o != null; o = o.getParent())
			if (!o.isEnabled())
				return true;
		return false;
	}
}
