/*
 * Particle output settings: an age value and a sampling factor. A deprecated insertion interval is
 * set only by the deprecated constructor.
 */
package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class Output implements Serializable {
	static final long serialVersionUID = 1L;

	public final UnitDouble	d_age;
	@Deprecated
	public final UnitDouble	d_dtInsert;
	public final int		d_samplingFactor;

	// Construction
	public Output() {
		// Chains to a sampling factor of -1 and an age of 60 seconds.
		this(-1);
	}

	public Output(int samplingFactor) {
		this(new UnitDouble(60, SI.SECOND), samplingFactor);
	}

	public Output(UnitDouble age, int samplingFactor) {
		d_samplingFactor = samplingFactor;
		d_age = age;
		// The non-deprecated constructors always leave d_dtInsert null.
		d_dtInsert = null;
	}

	@Deprecated
	public Output(UnitDouble age, UnitDouble dtInsert, int samplingFactor) {
		d_samplingFactor = samplingFactor;
		d_age = age;
		d_dtInsert = dtInsert;
	}

	// Equality
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Output)) {
			return false;
		}
		final Output o = (Output) obj;
		// d_dtInsert takes no part in equality or the hash.
		return d_age.equals(o.d_age) && d_samplingFactor == o.d_samplingFactor;
	}

	@Override
	public int hashCode() {
		return -1724929366 + d_age.hashCode() + d_samplingFactor;
	}
}
