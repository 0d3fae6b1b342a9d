/*
 * Describes a particle's melting and optional evaporation: a melting temperature, an evaporate
 * flag, a vaporization temperature and heat, and the species produced. Instances come from the
 * default constructor or from the evapOff and evapOn factories. Only the flag and the species are
 * mutable: the flag is set during deserialization and the species by the replacement task. The
 * species is tracked as a weak dependency, and only ExSpec objects are kept as replacement
 * candidates.
 */
package eltabex.legacy_2012_1.domain.particle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;
import eltabex.legacy_2012_1.util.Util;

public class Pyrolysis implements Serializable, IDirectDependent {
	static final long serialVersionUID = 1L;

	public final UnitDouble d_meltingTemp;

	private boolean d_evaporate;
	public final UnitDouble d_vapTemp;
	public final UnitDouble d_heatOfVap;
	private ExSpec d_vapSpec;

	public Pyrolysis() {
		// The defaults are melting at 0 °C, evaporation on at 100 °C, a heat of vaporization of
		// 2259 in the unit system's unit for that quantity, and no species.
		this(new UnitDouble(0, SI.CELSIUS), true, new UnitDouble(100, SI.CELSIUS), SIUS.newud(2259., UnitSystem.HEAT_OF_VAPORIZATION), null);
	}

	protected Pyrolysis(UnitDouble meltingTemp,
						boolean evaporate,
						UnitDouble vapTemp,
						UnitDouble heatOfVap,
						ExSpec vapSpecies) {
		d_meltingTemp = meltingTemp;
		d_evaporate = evaporate;
		d_vapTemp = vapTemp;
		d_heatOfVap = heatOfVap;
		d_vapSpec = vapSpecies;
		// This is checked only when assertions are enabled. evapOff passes nulls for all three
		// evaporation values, which the check allows because evaporate is false.
		assert !evaporate || vapTemp != null && heatOfVap != null : "If evaporation is turned on, the vaporazation temperature and heat of vaporazation must be specified";
	}

	public static Pyrolysis evapOff(UnitDouble meltingTemp) {
		return new Pyrolysis(meltingTemp, false, null, null, null);
	}

	public static Pyrolysis evapOn(UnitDouble meltingTemp,
								   UnitDouble vapTemp,
								   UnitDouble heatOfVap,
								   ExSpec vapSpecies) {
		return new Pyrolysis(meltingTemp, true, vapTemp, heatOfVap, vapSpecies);
	}

	// Equality
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pyrolysis))
			return false;
		final Pyrolysis py = (Pyrolysis) obj;
		return d_meltingTemp.equals(py.d_meltingTemp) &&
				d_evaporate == py.d_evaporate &&
				theUtil.equal(d_vapTemp, py.d_vapTemp) &&
				theUtil.equal(d_heatOfVap, py.d_heatOfVap) &&
				theUtil.equal(d_vapSpec, py.d_vapSpec);
	}

	@Override
	public int hashCode() {
		return 1648883510 + d_meltingTemp.hashCode() + theUtil.hashCode(d_evaporate) + theUtil.hashCode(d_vapTemp) + theUtil.hashCode(d_heatOfVap) + theUtil.hashCode(d_vapSpec);
	}

	// Serialization
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Streams without the evaporate field keep the default of true; the
		// stored value, if present, overwrites it.
		d_evaporate = true;
		in.defaultReadObject();
	}

	// Getters
	public boolean evaporates() {
		return d_evaporate;
	}

	public ExSpec getVaporizationSpecies() {
		return d_vapSpec;
	}

	// Replacements
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Narrows the candidate set to ExSpec instances, whichever object is being replaced.
		Util.removeAllNotOfType(objs, ExSpec.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Uses an identity comparison, so only the exact species object held here is replaced. Any
		// other object yields the shared empty task.
		if (old != d_vapSpec) {
			return EmptyTask.INSTANCE;
		}

		return new AReplaceRefTask<ExSpec>(old, replacement) {
			@Override
			protected void set(ExSpec obj) {
				// Assigns the field directly, so no change event is raised when the species is
				// swapped.
				Pyrolysis.this.d_vapSpec = obj;
			}
		};
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// A weak link, unlike the strong quantity links in ProfRec and Slice. d_vapSpec is null
		// for instances built by evapOff or the default constructor.
		deps.add(DLink.WEAK, d_vapSpec);
	}

}
