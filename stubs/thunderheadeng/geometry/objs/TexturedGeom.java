// Stand-in for the maker's thunderheadeng geometry library (not available): a geometry carrying texture coordinates for its vertices (older model files).
package thunderheadeng.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The base geometry with texture coordinates (one per vertex, in the base's vertex order).
 */
public class TexturedGeom extends SolidGeom
{
	private static final long serialVersionUID = 1L;

	public final Point2d[] texuv;

	public TexturedGeom(IGeom geom, Point2d[] texuv)
	{
		super(geom);
		this.texuv = texuv;
	}

	@Override
	public TexturedGeom optimize(IPointOptimizer pool)
	{
		IGeom ngeom = geom.optimize(pool);
		return ngeom == geom ? this : new TexturedGeom(ngeom, texuv);
	}

	@Override
	public TexturedGeom transform(TransformInfo ti, int options)
	{
		if (ti.isIdentity())
			return this;
		return new TexturedGeom(geom.transform(ti, options), texuv);
	}

	@Override
	public boolean isShell()
	{
		return geom.isShell();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof TexturedGeom && ((TexturedGeom) obj).geom.equals(geom)
			&& Arrays.equals(((TexturedGeom) obj).texuv, texuv));
	}

	@Override
	public int hashCode()
	{
		return geom.hashCode() * 31 + Arrays.hashCode(texuv);
	}
}
