/*
 * Common type for legacy geometry objects that are signal sinks and convert themselves into
 * current domain objects.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;

public interface FDSObject extends IPyroObject, ISignalSink
{
	static final long serialVersionUID = -1779787595010394633L;

	public IPyroObject convert();
}
