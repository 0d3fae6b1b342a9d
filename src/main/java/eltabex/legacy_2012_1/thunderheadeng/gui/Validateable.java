package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * An object which may be validated for the correctness of its data.
 */
public interface Validateable {

  /**
   * Returns 'true' if data is valid.
   */
  boolean validateData(boolean showWarn, boolean allowModify);
}
