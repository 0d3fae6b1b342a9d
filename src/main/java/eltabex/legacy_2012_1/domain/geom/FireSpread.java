/*
 * Holds an immutable fire spread: a source point and a spread rate, compared field by field in
 * equals. Any call to fromLegacy throws a RuntimeException, so no conversion through the legacy
 * dictionary is available for this type.
 */
package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;

public class FireSpread implements Serializable, ILegacy_2012_1 {
    static final long serialVersionUID = 1L;

    public final UnitPoint3D d_source;
    public final UnitDouble d_spreadRate;

    public FireSpread(UnitPoint3D source, UnitDouble spreadRate) {
        d_source = source;
        d_spreadRate = spreadRate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof FireSpread))
            return false;
        FireSpread fs = (FireSpread)obj;
        return d_source.equals(fs.d_source)
                && d_spreadRate.equals(fs.d_spreadRate);
    }

    @Override
    public Object fromLegacy(LegacyDictionary_2012_1 dict) {
        throw new RuntimeException("No such method.");
    }
}
