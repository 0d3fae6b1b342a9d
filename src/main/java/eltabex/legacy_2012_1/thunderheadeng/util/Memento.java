package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Marker type for saved state passed to IMemorable.restore.
 */
public interface Memento
{
}
