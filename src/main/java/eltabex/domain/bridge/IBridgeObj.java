package eltabex.domain.bridge;

import java.util.Collection;

import eltabex.domain.IPyroObject;

/**
 * An object that links other model objects, such as a leak between two zones or a loss through
 * an HVAC node. It only exists while the objects it links do.
 */
public interface IBridgeObj extends IPyroObject {

	/**
	 * Adds the objects linked by this bridge to the given collection.
	 */
	public void getBridgedObjects(Collection<IPyroObject> objs);
}
