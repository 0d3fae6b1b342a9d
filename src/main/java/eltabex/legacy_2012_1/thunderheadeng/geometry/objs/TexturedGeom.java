/*
 * Pairs a legacy geometry with an array of texture coordinates. Conversion takes the converted
 * base geometry from the dictionary, flattens a geometry node to its local geometry, and builds
 * the current TexturedGeom with the same uv array. collapse returns null, and the object cannot be
 * exploded.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

import thunderheadeng.geometry.objs.node.IGeomNode;

public class TexturedGeom extends AProxyGeom
{
  static final long serialVersionUID = 1;

  public final Point2d[] texuv;

  public TexturedGeom(final IGeom geom, final Point2d[] texuv)
  {
    super(geom);
    this.texuv = texuv;
  }

  @Override
  public Object fromLegacy(LegacyDictionary_2012_1 dict) {
    Object ngeom = dict.get(geom);
    if (ngeom instanceof IGeomNode)
      ngeom = ((IGeomNode) ngeom).flatten().getLocalGeom();
    return new thunderheadeng.geometry.objs.TexturedGeom((thunderheadeng.geometry.objs.IGeom)ngeom, texuv);
  }

  @Override
  public IProxyGeom collapse()
  {
    return null;
  }

  @Override
  protected AProxyGeom replace(final IGeom newBaseGeom)
  {
    return new TexturedGeom(newBaseGeom, texuv);
  }

  @Override
  public boolean canExplode()
  {
    // explode adds nothing and returns the caller's collection unchanged.
    return false;
  }

  @Override
  public Collection<IGeom> explode(final Collection<IGeom> prims)
  {
    return prims;
  }
}
