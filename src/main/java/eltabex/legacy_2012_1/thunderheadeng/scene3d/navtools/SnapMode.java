/*
 * Lists the snapping modes, and requiresFilter marks the two filtered modes.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

/**
 * Available snapping modes.
 */
public enum SnapMode {
    NONE(false),
    ANY(false),
    FILTERED_ONE_PASS(true),
    FILTERED_TWO_PASS(true);


    public final boolean requiresFilter;


    private SnapMode(boolean requiresFilter) {
        this.requiresFilter = requiresFilter;    
    }
}
