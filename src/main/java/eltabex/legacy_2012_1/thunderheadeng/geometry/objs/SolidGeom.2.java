package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

import thunderheadeng.geometry.objs.node.IGeomNode;

public class SolidGeom extends AProxyGeom
{
  static final long serialVersionUID = 1;

  public SolidGeom(final IGeom geom)
  {
    super(geom);
    // Masks 2|4: the wrapped geometry must have no curve (bit 2) primitives.
    assert geom.getNumPrims(6) == 0;
  }

  @Override
  public Object fromLegacy(LegacyDictionary_2012_1 dict) {
    // The converted geometry may come back as a node, which is flattened; any other type maps to
    // null.
    Object ngeom = dict.get(geom);
    if (ngeom instanceof thunderheadeng.geometry.objs.IGeom)
      return new thunderheadeng.geometry.objs.SolidGeom((thunderheadeng.geometry.objs.IGeom)ngeom);
    if (ngeom instanceof IGeomNode) {
      IGeomNode node =  (IGeomNode)ngeom;
      return new thunderheadeng.geometry.objs.SolidGeom(node.flatten().getLocalGeom());
    }
    return null;
  }

  /**
   * Unwraps chains such as Solid(Solid(g)) to Solid(g); it returns itself when there is no
   * nesting.
   */
  @Override
  public IProxyGeom collapse()
  {
    // Remove all nested SolidGeoms

    IGeom geom = this.geom;
    while (geom instanceof SolidGeom)
    {
      geom = ((SolidGeom) geom).geom;
    }

    return geom == this.geom ? this : new SolidGeom(geom);
  }

  @Override
  protected AProxyGeom replace(final IGeom newBaseGeom)
  {
    return new SolidGeom(newBaseGeom);
  }

  @Override
  public boolean isShell()
  {
    return false;
  }
}
