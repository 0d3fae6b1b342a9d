/*
 * Pairs an integer index with a particle, species or material object and turns that pair into a
 * domain ObjectQuantity. fromLegacy first checks the object's runtime type and then uses d_id, so
 * the same index means a different quantity for each object type. Equality and hashing extend the
 * inherited measurement checks with the wrapped object.
 */
package eltabex.legacy_2012_1.legacy.v22.domain.measure;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;

public class ObjectMeasurement extends Measurement
{
    static final long serialVersionUID = 1L;
    
    private int d_id;
    private String d_objType;
    private Object d_obj;

    /**
     * Adds the wrapped object's hash to the inherited hash, so d_obj must be non-null or this
     * throws NullPointerException.
     */
    public int hashCode() { return super.hashCode() + d_obj.hashCode(); }
    
    public boolean equals (Object obj)
    {
        // The inherited check runs first, so two measurements holding equal objects still differ
        // if their inherited state differs.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof ObjectMeasurement))
            return false;
        ObjectMeasurement objm = (ObjectMeasurement) obj;
        return objm.d_obj.equals(d_obj);
    }
    
    public ObjectQuantity fromLegacy()
    {
        if (d_obj instanceof Particle)
        {
            Particle part = (Particle) d_obj;
            // A massless particle gives null before d_id is read, so callers must handle a missing
            // quantity here.
            if (part.isMassless())
            {
                return null;
            }
            // Indexes 0 to 6 map to particle quantities; for example, d_id 2 gives
            // PART_MASS_FLUX_X for this particle. Any other index drops out of the switch to the
            // assertion below.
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
            // Indexes 0 to 8 select species quantities; for example, 7 gives SPEC_VISIBILITY.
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
        // Reached for an unmatched object type or index. With assertions enabled this throws
        // AssertionError; otherwise the caller gets null.
        assert (false);
        return null;
    }

}
