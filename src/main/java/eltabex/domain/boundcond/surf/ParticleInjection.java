package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/** Particle injection.
 */
public class ParticleInjection implements IDirectDependent, Serializable {
    static final long serialVersionUID = 1L;

    /** The injected particle.*/
	private Particle d_particle;
	/** Number of particles per cell.*/
	public final int d_numPartsPerCell;
	/** Particle mass flux, either {@link UnitDouble}, or a {@link TimeBasedValue}  of UnitDoubles.*/
	private Object d_massFlux;
	/** Particle insertion interval.*/
	public final UnitDouble d_dtInsert;

	/** Constructs a {@link ParticleInjection} object with no particle, one particle per cell, zero mass flux and an insertion interval of 0.01 s.*/
	public ParticleInjection() {
		this(null, 1, new TimeBasedValue<>( new UnitDouble(0.0, SIUS.unit(UnitSystem.MASS_FLUX)), TimeFunction.newDefault()), new UnitDouble(0.01, SI.SECOND));
	}
		
	/** Constructs a particle injection object with the given particle, number of particles per cell, particle mass flux and 
	 * particle insertion interval.
	 * @param particle the injected particle.
	 * @param numPartsPerCell number of particles per cell.
	 * @param massFlux particle mass flux
	 * @param dtInsert particle insertion interval
	 */
	public ParticleInjection(Particle particle, int numPartsPerCell, TimeBasedValue<UnitDouble> massFlux, UnitDouble dtInsert) {
		d_particle = particle;
		d_numPartsPerCell = numPartsPerCell;
		d_massFlux = massFlux;
		d_dtInsert = dtInsert;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ParticleInjection)) return false;
		ParticleInjection pi = (ParticleInjection) obj;
		// All fields, including the insertion interval, take part in the comparison.
		return this.d_numPartsPerCell == pi.d_numPartsPerCell
			&& theUtil.equal(this.d_particle, pi.d_particle) 
			&& theUtil.equal(this.d_massFlux, pi.d_massFlux)
			&& theUtil.equal(this.d_dtInsert, pi.d_dtInsert);
	}

	@Override
	public int hashCode() {
		return Objects.hash(d_numPartsPerCell, d_dtInsert);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Before version 38 the mass flux was a plain UnitDouble
		if (EltaBexObjectInputStream.getVersion(in) < 38 && d_massFlux != null) {
			assert d_massFlux instanceof UnitDouble;
			UnitDouble mf = (UnitDouble) d_massFlux;
			// The old plain value is wrapped with the default time function so that getMassFlux's
			// cast succeeds.
			d_massFlux = new TimeBasedValue<UnitDouble>(mf, TimeFunction.newDefault());
		}
	}
	
	private Object readResolve() throws ObjectStreamException {
		// A missing insertion interval falls back to 0.01, matching the no-argument constructor. A
		// new object is built so that d_dtInsert, which is final, receives the value.
		UnitDouble dtInsert = (d_dtInsert == null) ? SIUS.newud(0.01, UnitSystem.TIME) : d_dtInsert;
		return new ParticleInjection(d_particle, d_numPartsPerCell, this.getMassFlux(), dtInsert);
	}

    // Accessors, Dependencies

    /** Returns the particles that are injected.*/
	public Particle getParticle() { return d_particle; }
	/** Returns the mass flux. */
	@SuppressWarnings("unchecked")
	public TimeBasedValue<UnitDouble> getMassFlux() { return (TimeBasedValue<UnitDouble>) d_massFlux; }

	@Override public void takeDepSnapshot(DepList deps) {
		// The link is weak, so the injection only follows the particle and does not keep it alive.
		deps.add(DLink.WEAK, d_particle);
	}
	@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		Util.keepIfNullOr(objs, Particle.class);
	}
	@Override public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		// A null return means no task is needed, because this injection does not refer to the
		// particle being replaced.
		if (old != d_particle) return null;						// NOOP
		return new AReplaceRefTask<Particle>(old, replacement) {
			// d_particle is not final precisely so that this replacement task can reassign it.
			@Override protected void set(Particle obj) { ParticleInjection.this.d_particle = obj; }
		};
	}
    @Override public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return EmptyTask.INSTANCE;
    }
}
