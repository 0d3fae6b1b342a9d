package eltabex.domain.hvac;

import eltabex.domain.geom.IModelObj;

/**
 * An HVAC component with geometry of its own (duct, node). These live in the model's geometry
 * tree rather than in the HVAC list.
 */
public interface IHvacGeomComp extends IModelObj {
}
