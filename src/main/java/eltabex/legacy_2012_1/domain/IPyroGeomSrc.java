package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.geom.IGeomSource;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;

/**
 * IPyroObject with a single source geometry region.
 * In many cases, only the geometry of the source region will
 * uniquely define some range of properties for a simulation.
 * For example, a material is uniquely defined by a reference
 * (the PyroObject) and a geometry.  Other examples would include
 * thin surfaces, thick surfaces of noded geometry, etc.
 */
public interface IPyroGeomSrc extends IGeomSource, IPyroObject {

  /**
   * The single source geometry region backing this object.
   */
  IGeom getGeom();
  /**
   * adjustDimensions is passed to implementations; its effect is defined there.
   */
  void setGeom(IGeom geom, boolean adjustDimensions);

}
