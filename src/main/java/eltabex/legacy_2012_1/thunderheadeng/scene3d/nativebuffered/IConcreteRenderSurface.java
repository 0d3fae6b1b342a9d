package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

/**
 * A render surface backed by a real z buffer, which allows depth readback.
 */
public interface IConcreteRenderSurface extends IRenderSurface {
	/**
	 * Get the z buffer value for the given (x, y) viewport coordinate.
	 * @param x in the range [0, width)
	 * @param y in the range [0, height)
	 */
	float getZValue(int x, int y);
}
