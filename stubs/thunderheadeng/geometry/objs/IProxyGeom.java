// Stand-in for the maker's thunderheadeng geometry library (not available): a geometry that wraps another one and adds meaning to it.
package thunderheadeng.geometry.objs;

/**
 * Geometry that stands for a base geometry with an added property (such as being solid).
 */
public interface IProxyGeom extends IGeom
{
	public IGeom getBase();
}
