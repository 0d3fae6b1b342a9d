package eltabex.mv.tools;

/**
 * Helpers of the tools that pick or paint surfaces and colors of faces.
 */
public final class SurfaceUtil
{
	private SurfaceUtil() {}

	/**
	 * Moves the props on to the next choice of what is picked or painted, in the order of the
	 * tools' menu: surface only, color only, surface and color, then surface only again.
	 */
	public static void chooseNextSurfaceSpecs(DrawProps props)
	{
		boolean surface = Boolean.TRUE.equals(props.get(DrawProps.SPECIFY_SURFACE));
		boolean color = Boolean.TRUE.equals(props.get(DrawProps.SPECIFY_COLOR));
		boolean nextSurface, nextColor;
		if (surface && !color) {
			nextSurface = false;
			nextColor = true;
		}
		else if (!surface && color) {
			nextSurface = true;
			nextColor = true;
		}
		else {
			nextSurface = true;
			nextColor = false;
		}
		props.set(DrawProps.SPECIFY_SURFACE, nextSurface);
		props.set(DrawProps.SPECIFY_COLOR, nextColor);
		// Fired once, after both values are set, so listeners never see half of the change.
		props.fireStateChanged();
	}
}
