package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Marker type for saved state passed to IMemorable.restore.
 */
public interface Memento<T>
{}
