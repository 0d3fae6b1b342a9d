/*
 * Marker type for holes that adds no members beyond FDSObject.
 */
package eltabex.legacy_2012_1.domain.geom;

public interface IHole extends FDSObject {
}
