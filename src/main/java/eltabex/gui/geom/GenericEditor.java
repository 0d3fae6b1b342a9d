package eltabex.gui.geom;

import eltabex.Intl;
import eltabex.domain.geom.GenericGeomSrc;

/**
 * Editor for imported geometry that is not an FDS object: it only takes a color, as it does not
 * respond to controls.
 */
public class GenericEditor extends DefModelObjEditor<GenericGeomSrc> {

  /**
   * Per the class comment, only the color section is offered, and no control input.
   */
  public GenericEditor() {
    super(GenericGeomSrc.class, Intl.intl("Geometry Properties"), true, false);
  }
}
