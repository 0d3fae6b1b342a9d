package eltabex.gui.geom;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.IHole;

/**
 * Editor for holes. A hole has no properties of its own besides its geometry, so it shows the
 * common sections only: control input and color.
 */
public class HoleEditor extends DefModelObjEditor<IHole> {

  public HoleEditor(PyroMod domain) {
    // Only the common sections are shown, as a hole has nothing else to edit.
    super(IHole.class, Intl.intl("Hole Properties"));
  }
}
