package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/**
 * Accepts the objects that are enabled.
 */
public class EnabledFilter implements Predicate<IPyroObject> {

	@Override
	public boolean test(IPyroObject obj) {
		// Only the object's own flag counts; its parents are not checked.
		return obj.isEnabled();
	}
}
