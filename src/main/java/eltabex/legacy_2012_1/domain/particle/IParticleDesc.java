package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;
import java.io.Serializable;

/**
 * The description of a particle class (tracer, water, fuel or generic droplets). Descriptions are
 * immutable values that compare by content.
 */
public interface IParticleDesc extends Serializable {

	/** The color particles of this kind are drawn in. */
	public Color getColor();

	public Output getOutput();

	/** A copy of this description with the given output; this one is left unchanged. */
	public IParticleDesc setOutput(Output output);

	/** Whether the particles carry no mass (tracers). */
	public boolean isMassless();

	/**
	 * Whether these particles call for the mixture fraction combustion model, as fuel droplets do.
	 */
	public boolean invokesMixFrac();

}
