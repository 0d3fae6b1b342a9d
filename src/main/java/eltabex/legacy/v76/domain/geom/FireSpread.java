package eltabex.legacy.v76.domain.geom;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Holds the fire spread fields of a vent saved before version 77; both fields are filled only by
 * deserialization and may come back null. The v76 Vent reads them when it resolves itself.
 */
public class FireSpread implements Serializable {
    /**
     * Must stay 1; changing it stops streams written with this class from deserializing.
     */
    static final long serialVersionUID = 1;

    public final UnitPoint3D d_source = null;
    public final UnitDouble d_spreadRate = null;

}
