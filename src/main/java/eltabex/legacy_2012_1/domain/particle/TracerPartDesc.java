/*
 * Describes a massless tracer particle by a display color and an Output setting, both fixed at
 * construction. Changing the output builds a new description with the same color instead of
 * altering this one. Equality and hashing use the raw color field, so a null color and an explicit
 * Color.BLACK count as different even though getColor returns black for both.
 */
package eltabex.legacy_2012_1.domain.particle;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/** Description of Massless Tracer/Lagrangian Particle */
public
class TracerPartDesc implements IParticleDesc {
	//------------------------------------------------------------ Construction
	/** Black tracer particle. 1 output. */
	public TracerPartDesc() {
		// Builds Output with an argument of 1.
		this(Color.BLACK, new Output(1));
	}
	
	public TracerPartDesc(final Color color, final Output output) {
		d_color  = color;
		d_output = output;
	}
	
	//------------------------------------------------------------ Inspection
	/** Desired color for particles. If color field is null, this returns
	  * Color.BLACK.
	  */ 
	public Color getColor() {
		return d_color != null ? d_color : Color.BLACK;
	}
	
	public Output getOutput() {
		return d_output;
	}
	
	/**
	 * Always false for this particle type.
	 */
	public boolean invokesMixFrac() {	return false;	}
	
	public boolean isMassless() {		return true;	}

	//------------------------------------------------------------- Mutation
	public IParticleDesc setOutput(final Output output) {
		// Keeps the raw color field, so a null color stays null in the copy.
		return new TracerPartDesc(d_color, output);
	}

	//---------------------------------------------------- Object Overrides
	public boolean equals(final Object other) {
		if (!(other instanceof TracerPartDesc)) return false;
		final TracerPartDesc part = (TracerPartDesc) other;
		
		// Compares d_color itself rather than getColor(), so null and Color.BLACK do not match.
		return theUtil.equal(d_color, part.d_color) &&
			   d_output.equals(part.d_output);
	}
	
	public int hashCode() {
		return -1725694289 + theUtil.hashCode(d_color) + d_output.hashCode();
	}
	
	//------------------------------------------------------------ Properties
	public final Color   d_color;
	/**
	 * Must be non-null, since equals and hashCode call methods on it directly.
	 */
	public final Output  d_output;
	
	//--------------------------------------------------- Static Serializables
	static final long serialVersionUID = 1;
}
