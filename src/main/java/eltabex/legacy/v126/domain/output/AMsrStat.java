package eltabex.legacy.v126.domain.output;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.quantity.IQuantity;

import thunderheadeng.geometry.objs.IGeom;

/**
 * Old measurement statistic kept only for reading stored files: before version 127 the statistic
 * ids were saved as Integers. readResolve turns each one into the current statistic with Long ids.
 */
public abstract class AMsrStat extends NamedPyroObject {
	static final long serialVersionUID = 1L;

	/**
	 * The fields stay null-initialized final, since only deserialization fills them.
	 */
	private final IQuantity d_msr = null;
	private final Set<Integer> d_stats = null;
	private final IGeom d_geom = null;
	private final CustomFDSProps d_customProps = null;
	/** Not final: a constant initializer would be compiled into the reads below. */
	private boolean d_visible;

	/**
	 * Builds the current statistic of the subclass's kind.
	 */
	protected abstract eltabex.domain.output.AMsrStat newStat(String name, IQuantity msr, IGeom geom, List<Long> stats);

	/**
	 * Replaces the legacy statistic with the current one on deserialization, carrying over the
	 * settings that the constructor does not take.
	 */
	protected Object readResolve() throws ObjectStreamException {
		final List<Long> stats = new ArrayList<Long>();
		if (d_stats != null)
			for (Integer id : d_stats)
				stats.add(Long.valueOf(id));
		final eltabex.domain.output.AMsrStat ret = newStat(getName(), d_msr, d_geom, stats);
		ret.setVisible(d_visible);
		// Objects saved without custom props keep the empty set the constructor gives.
		if (d_customProps != null)
			ret.setCustomFDSProps("DEVC", d_customProps);
		ret.setEnabled(isEnabled());
		ret.setForceWrite(isForceWrite());
		return ret;
	}
}
