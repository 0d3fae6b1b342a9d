package eltabex.legacy_2012_1.io.fds;

import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;

/** Wrapper class for all parsing results in one object. */
public class FDSParseResult {

	/** Objects that were created or modified by the parse, in the order they were added. */
	public final Set<IPyroObject> extractedObjs = new LinkedIdentityHashSet<IPyroObject>();

	/** Report containing warnings relevant to the current import. */
	public final FDSWarningReport warningReport = new FDSWarningReport();
}
