// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the settings a geometry source is displayed with (tessellation tolerances, wireframe).
package thunderheadeng.scene3d.geom;

/** Settings a geometry source is displayed with. */
public interface IDisplayProps
{
	/** @return the allowed error when curves are turned into segments. */
	public double getCurveError();

	/** @return the allowed error when faces are turned into triangles. */
	public double getFaceError();

	/** @return true if the object is drawn as a wireframe. */
	public boolean isWireframe(Object assoc);
}
