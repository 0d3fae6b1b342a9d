package eltabex.gui.floorview;

import eltabex.domain.Floor;

import thunderheadeng.util.Disposable;

/**
 * An action used to edit the background image used by a particular {@link Floor}.
 */
public interface EditBGImageAction extends Disposable {

  //////////////////////////////////////////////////////////////////////////////
  // METHODS

  /**
   * Display a dialog and edit the background image and configuration for the
   * given floor.
   * @param f floor
   * @return   True if the background image was modified, false if not.
   */
  boolean editFloor(Floor f);
}
