package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.OneLogicInPin;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A particle class (PART record): a name, a description of the particles and an input that turns
 * their insertion on and off.
 */
public class Particle extends NamedPyroObject implements ISignalSink {
	static final long serialVersionUID = 1L;

	private IParticleDesc d_description;
	private String d_fyi;
	private CustomFDSProps d_customFDSProps;
	private IInPin d_inPin;

	public Particle(String name, IParticleDesc description) {
		super(name);
		d_description = description;
		d_customFDSProps = new CustomFDSProps();
		// The pin is bound to this particle. clone() and readObject rebind or rebuild it for the
		// object they produce.
		d_inPin = new OneLogicInPin(this);
	}

	public IParticleDesc getDescription() {
		return d_description;
	}

	/**
	 * Descriptions are immutable values, so any change to this particle's description is made by
	 * setting a new one here.
	 */
	public void setDescription(IParticleDesc description) {
		d_description = description;
		changedEvt();
	}

	public Color getColor() {
		return d_description.getColor();
	}

	public boolean isMassless() {
		return d_description.isMassless();
	}

	/**
	 * True for WaterPartDesc and its subclasses only. A generic description with water values does
	 * not count.
	 */
	public boolean isWater() {
		return d_description instanceof WaterPartDesc;
	}

	@Override
	public boolean invokesMixFrac() {
		return d_description.invokesMixFrac();
	}

	public String getFYI() {
		return d_fyi;
	}

	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}

	/** Never null. */
	public CustomFDSProps getCustomFDSProps() {
		return d_customFDSProps;
	}

	public void setCustomFDSProps(CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	@Override
	public IInPin getInputPin() {
		return d_inPin;
	}

	@Override
	public Particle clone() {
		final Particle clone = (Particle) super.clone();
		// Gives the copy its own pin bound to the copy, instead of the original's pin bound to the
		// original particle.
		clone.d_inPin = (IInPin) d_inPin.clone(clone);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		// propEquals returns false for anything that is not a Particle, so the cast below only
		// ever sees a Particle.
		if (!super.equals(obj) || !propEquals(obj))
			return false;
		final Particle p = (Particle) obj;
		return theUtil.equal(d_fyi, p.d_fyi) && d_inPin.equals(p.d_inPin);
	}

	/**
	 * Whether obj is a particle with the same properties (description and custom FDS
	 * properties), whatever its name.
	 */
	public boolean propEquals(Object obj) {
		if (!(obj instanceof Particle))
			return false;
		final Particle p = (Particle) obj;
		return d_description.equals(p.d_description)
				&& d_customFDSProps.equals(p.d_customFDSProps);
	}

	/** A hash code consistent with {@link #propEquals(Object)}. */
	public int propHash() {
		// Uses the same two fields that propEquals compares, so particles that differ only in
		// name, FYI or pin hash alike.
		return 31 * d_description.hashCode() + d_customFDSProps.hashCode();
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Missing custom props are replaced by an empty prop set.
		if (d_customFDSProps == null)
			d_customFDSProps = new CustomFDSProps();
		// A stream without a pin gets a fresh one bound to this particle, as in the constructor.
		if (d_inPin == null)
			d_inPin = new OneLogicInPin(this);
	}
}
