/*
 * Declares a range over T: its min and max bounds, whether each is checked and inclusive, and ways
 * to test, clamp and describe values.
 */
package eltabex.legacy_2006_2.thunderheadeng.util;

public interface ValueRange<T>
{
  public T getMinValue();

  public void setMinValue(T valueMin);

  public T getMaxValue();

  public void setMaxValue(T valueMax);

  public boolean checksMin();

  public boolean checksMax();

  public boolean isMinInclusive();

  public boolean isMaxInclusive();

  public boolean checkValue(T value);

  public T clampValue(T value);

  public String describeRange();
}
