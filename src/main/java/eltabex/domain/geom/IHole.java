package eltabex.domain.geom;

/**
 * Marker type for hole objects.
 */
public interface IHole extends FDSObject {
}
