package eltabex.legacy_2012_1.legacy.v45.domain.measure;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

/**
 * Legacy measurement of a particle, species or material quantity.
 */
public class ObjectMsr extends AMeasurement {
	static final long serialVersionUID = 1L;
	
	/** Particle, ExSpec or Material. */
	private Object d_obj;
	/** legacy quantity id, interpreted per object type */
	private int d_id;

	@Override
	public int hashCode() {
		// Both fields feed the hash, matching equals, which compares the id and then the object; a
		// null object throws here and in equals.
		return 154139192 + d_obj.hashCode() + d_id;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (! (obj instanceof ObjectMsr)) {
			return false;
		}
		ObjectMsr msr = (ObjectMsr) obj;
		if (d_id != msr.d_id) {
			return false;
		}
		return d_obj.equals(msr.d_obj);
	}
	
	@Override
	public IQuantity fromLegacy() {
		// The meaning of the id depends on the runtime type of the stored object; the same id maps
		// to different quantities for particles, species and materials.
		if (d_obj instanceof Particle) {
			Particle part = (Particle) d_obj;
			if (part.isMassless()) {
				// Massless particles return null for every id, even one that would map for a
				// particle with mass.
				return null; // no mass quantities for massless particles
			}
			switch (d_id) {
			case 0 :
				return Quantity.PART_ACMPUA.create(part);
			case 1 :
				return Quantity.PART_CPUA.create(part);
			case 2 :
				return Quantity.PART_MASS_FLUX_X.create(part);
			case 3 :
				return Quantity.PART_MASS_FLUX_Y.create(part);
			case 4 :
				return Quantity.PART_MASS_FLUX_Z.create(part);
			case 5 :
				return Quantity.PART_MPUA.create(part);
			case 6 :
				return Quantity.PART_MPUV.create(part);
			}
		} else if (d_obj instanceof ExSpec) {
			// Valid species ids run from 0 to 8; any other id falls through to the assertion.
			switch (d_id) {
			case 0 :
				return Quantity.SPEC_MASS_FRACTION.create((ExSpec)d_obj);
			case 1 :
				return Quantity.SPEC_VOLUME_FRACTION.create((ExSpec)d_obj);
			case 2 :
				return Quantity.SPEC_MASS_FLUX_X.create((ExSpec)d_obj);
			case 3 :
				return Quantity.SPEC_MASS_FLUX_Y.create((ExSpec)d_obj);
			case 4 :
				return Quantity.SPEC_MASS_FLUX_Z.create((ExSpec)d_obj);
			case 5 :
				return Quantity.SPEC_MASS_FLUX.create((ExSpec)d_obj);
			case 6 :
				return Quantity.SPEC_DENSITY.create((ExSpec)d_obj);
			case 7 :
				return Quantity.SPEC_VISIBILITY.create((ExSpec)d_obj);
			case 8 :
				return Quantity.SPEC_OPTICAL_DENSITY.create((ExSpec)d_obj);
			}
		} else if (d_obj instanceof Material) {
			// Only ids 0 and 1 are defined for materials.
			switch (d_id) {
			case 0 :
				return Quantity.MATL_DENSITY.create((Material)d_obj);
			case 1 :
				return Quantity.MATL_SOLID_DENSITY.create((Material)d_obj);
			}
		}
		// unknown object type or id
		assert false;
		return null;
	}
}
