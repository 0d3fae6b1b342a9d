package eltabex.mv;

/**
 * Parts of the extent grid display that can be shown or hidden separately. The classes are
 * type keys for the display filter of the model view.
 */
public final class GridVis
{
	/** The boundary surface of the grids. */
	public static final class Boundary {}

	/** The outline of the grids. */
	public static final class Outline {}

	/** The cell divisions of the grids. */
	public static final class Divisions {}

	/**
	 * No GridVis is made; only its nested classes serve, as types.
	 */
	private GridVis() {}
}
