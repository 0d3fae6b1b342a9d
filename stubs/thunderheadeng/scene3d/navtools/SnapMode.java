// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): how a cursor tool snaps to geometry.
package thunderheadeng.scene3d.navtools;

/**
 * Available snapping modes. ANY snaps to whatever is closest; FILTERED_ONE_PASS only to what the
 * filter accepts; FILTERED_TWO_PASS snaps to anything first, then looks for accepted objects at
 * that location.
 */
public enum SnapMode {
	NONE(false),
	ANY(false),
	FILTERED_ONE_PASS(true),
	FILTERED_TWO_PASS(true);

	/** True for the modes that need a filter to choose snap targets. */
	public final boolean requiresFilter;

	private SnapMode(boolean requiresFilter) {
		this.requiresFilter = requiresFilter;
	}
}
