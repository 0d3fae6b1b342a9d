package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/**
 * Accepts the objects to write to FDS: those that are enabled and whose parents are all enabled.
 */
public class FDSEnabledFilter extends EnabledFilter {

	@Override
	public boolean test(IPyroObject obj) {
		// Walks up to the root; one disabled ancestor is enough to exclude the object.
		for (IPyroObject o = obj; o != null; o = o.getParent())
			if (!o.isEnabled())
				return false;
		return true;
	}
}
