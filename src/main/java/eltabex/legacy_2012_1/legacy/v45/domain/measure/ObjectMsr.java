/*
 * Pairs an integer index with a particle, species or material and converts the pair into a domain
 * IQuantity. fromLegacy selects by the object's runtime type and then by d_id, so an index has
 * meaning only together with that type. Equality and hashing use both the index and the object,
 * and d_obj must be non-null for either.
 */
package eltabex.legacy_2012_1.legacy.v45.domain.measure;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

public class ObjectMsr extends AMeasurement
{
    static final long serialVersionUID = 1L;
    
    private int d_id;
    private Object d_obj;

    public int hashCode() 
    { 
        // A constant offset plus the object hash plus the index. Equal measurements share both the
        // index and the object, so they hash alike.
        return 154139192 + d_obj.hashCode() + d_id; 
    }
    
    public boolean equals (Object obj)
    {
        // The identity shortcut skips the object comparison when both sides are the same instance.
        if (obj == this) { return true; }
        if (!(obj instanceof ObjectMsr))
            return false;
        ObjectMsr msr = (ObjectMsr) obj;
        return
            d_id == msr.d_id &&
            d_obj.equals(msr.d_obj);
    }
    
    public IQuantity fromLegacy()
    {
        if (d_obj instanceof Particle)
        {
            Particle part = (Particle) d_obj;
            // A massless particle gives null whatever d_id holds.
            if (part.isMassless())
            {
                return null;
            }
            // Indexes 0 to 6 are particle quantities; for example, d_id 5 gives PART_MPUA. Any
            // other value drops through to the assertion.
            switch (d_id)
            {
                case 0:  return Quantity.PART_ACMPUA.create(part);
                case 1:  return Quantity.PART_CPUA.create(part);
                case 2:  return Quantity.PART_MASS_FLUX_X.create(part);
                case 3:  return Quantity.PART_MASS_FLUX_Y.create(part);
                case 4:  return Quantity.PART_MASS_FLUX_Z.create(part);
                case 5:  return Quantity.PART_MPUA.create(part);
                case 6:  return Quantity.PART_MPUV.create(part);
            }            
        }
        else if (d_obj instanceof ExSpec)
        {
            // Indexes 0 to 8 select species quantities; for example, 8 gives SPEC_OPTICAL_DENSITY,
            // while 9 or above drops through.
            switch (d_id)
            {
                case 0:  return Quantity.SPEC_MASS_FRACTION.create((ExSpec) d_obj);
                case 1:  return Quantity.SPEC_VOLUME_FRACTION.create((ExSpec) d_obj);
                case 2:  return Quantity.SPEC_MASS_FLUX_X.create((ExSpec) d_obj);
                case 3:  return Quantity.SPEC_MASS_FLUX_Y.create((ExSpec) d_obj);
                case 4:  return Quantity.SPEC_MASS_FLUX_Z.create((ExSpec) d_obj);
                case 5:  return Quantity.SPEC_MASS_FLUX.create((ExSpec) d_obj);
                case 6:  return Quantity.SPEC_DENSITY.create((ExSpec) d_obj);
                case 7:  return Quantity.SPEC_VISIBILITY.create((ExSpec) d_obj);
                case 8:  return Quantity.SPEC_OPTICAL_DENSITY.create((ExSpec) d_obj);
            }            
        }
        else if (d_obj instanceof Material)
        {
            // Materials define only indexes 0 and 1.
            switch (d_id)
            {
                case 0:  return Quantity.MATL_DENSITY.create((Material) d_obj);
                case 1:  return Quantity.MATL_SOLID_DENSITY.create((Material) d_obj);
            }
        }
        // The common fallback for an unmatched type or index: AssertionError when assertions are
        // on, null otherwise.
        assert (false);
        return null;
    }

}
