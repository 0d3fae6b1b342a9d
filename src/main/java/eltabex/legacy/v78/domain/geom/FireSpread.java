/*
 * Serializable record of a 3D source point and a unit-bearing rate, both declared final and
 * initialized to null.
 */
package eltabex.legacy.v78.domain.geom;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class FireSpread implements Serializable {
    static final long serialVersionUID = 1;

    public final UnitPoint3D d_source = null;
    public final UnitDouble d_spreadRate = null;

}
