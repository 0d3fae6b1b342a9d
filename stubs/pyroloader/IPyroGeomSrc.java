// Stand-in for the outside viewer's loader API (not available): a model object (group, vent,
// obstruction, hole or mesh) with its colours, surfaces, props and geometry.
package pyroloader;

import java.awt.Color;
import java.util.Collection;

public interface IPyroGeomSrc
{
	/** Shared texture coordinates and, per primitive, the indexes into them (null without). */
	public static final class TexCoords
	{
		public final PyroPoint2d[] coords;
		public final int[][] indices;

		public TexCoords(PyroPoint2d[] coords, int[][] indices)
		{
			this.coords = coords;
			this.indices = indices;
		}
	}

	/** 1 group, 2 vent, 3 obstruction, 4 hole, 5 mesh, 0 other. */
	int getType();

	String getName();

	/** Members of a group, else null. */
	Collection<IPyroGeomSrc> getChildren();

	/** One colour per primitive, or a single one for all. */
	Color[] getColors();

	IPyroSurface[] getSurfaces();

	/** One props per primitive, or a single one for all. */
	IPyroPrimProps[] getPrimProps();

	IPyroGeomNode getGeomRoot();

	TexCoords getTexCoords();

	IPyroGeom getGeom();
}
