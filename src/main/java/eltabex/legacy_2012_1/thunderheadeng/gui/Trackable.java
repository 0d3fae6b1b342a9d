package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * Something whose progress can be tracked as a current count out of a total.
 */
public interface Trackable {
  /**
   * Both values come from the tracked task; a total of 0 leaves the progress bar empty.
   */
  int getTotal();

  int getCurrent();
}
