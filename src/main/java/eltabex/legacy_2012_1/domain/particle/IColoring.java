package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;

/**
 * How particles of a class are colored in the results viewer: one constant color or by particle
 * properties.
 */
public interface IColoring extends Serializable {
}
