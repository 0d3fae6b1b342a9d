package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

/**
 * Geometry that stands for a base geometry with an added property (such as being solid).
 */
public interface IProxyGeom extends IGeom
{
	/**
	 * The geometry this proxy stands for, without the added property.
	 */
	public IGeom getBase();

	/** @return the proxy with nested proxies of its kind folded into one. */
	public IProxyGeom collapse();
}
