package eltabex.legacy_2006_2.thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Static number formatting and locale-aware parsing helpers.
 */
public class Global {
  /**
   * Zooms in on the input value so that the number of integer spaces for
   * the number are the same.
   *
   * @param number value to format
   * @return formatted string
   */
  /* UITextIgnore(common.UIText.) */

  public static String format(double number) {
    DecimalFormat df = new DecimalFormat();
    // Zero, 10 to 9999, 0.0999 to 10, and everything else (tiny or huge) in scientific form, e.g.
    // 12.5 gives "12.5000".
    if (Math.abs(number) == 0)
      df.applyPattern("##0.0");
    else if (Math.abs(number) < 9999 && Math.abs(number) >= 10)
      df.applyPattern("###0.0000");
    else if (Math.abs(number) < 10 && Math.abs(number) > .0999)
      df.applyPattern("#.00000");
    else
      df.applyPattern("0.#####E00");
    return df.format(number);
  }

  /*UITextIgnore(common.UIText.)*/
  public static String formatGraph(double number) {
    DecimalFormat df = new DecimalFormat();
    // Graph labels use fewer digits than format; values outside 0.099 to 9999 switch to scientific
    // form.
    if (Math.abs(number) == 0)
      df.applyPattern("##0.0");
    else if (Math.abs(number) < 9999 && Math.abs(number) >= 100)
      df.applyPattern("###0.0");
    else if (Math.abs(number) < 100 && Math.abs(number) >= 1)
      df.applyPattern("#0.00");
    else if (Math.abs(number) < 1 && Math.abs(number) > .099)
      df.applyPattern("#.000");
    else
      df.applyPattern("0.0##E00");
    return df.format(number);
  }

  /**
   * Parses a double, much like {@link Double#parseDouble(String)},
   * except locale-sensitive. ie If your locale is "French", then use
   * "1,0" instead of "1.0".
   *
   * @param text number string to parse
   * @return value
   */
  public static double parseDouble(String text) throws ParseException {
    NumberFormat nf = NumberFormat.getInstance();
    ParsePosition pos = new ParsePosition(0);

    // NumberFormat.parse doesn't like '+'=1 or '+'=1e1 so handle it
    text = text.toUpperCase();
    // A lone "+" is left as it is and fails to parse.
    if (text.startsWith("+") && text.length() > 1) {
      text = text.substring(1);
    }
    // "1E+5" becomes "1E5"; a leading "E+" at index 0 is not rewritten.
    int badExp = text.indexOf("E+");
    if (badExp > 0 && text.length() > badExp + 1) {
      text = text.substring(0, badExp) + "E" + text.substring(badExp + 2, text.length());
    }

    Number num = nf.parse(text.toUpperCase(), pos);
    // The whole text must be consumed, so trailing characters such as "1.0abc" are rejected.
    if (num == null || pos.getIndex() != text.length())
      throw new ParseException("Unparseable number: \"" + text + "\"", pos.getIndex());

    return num.doubleValue();
  }
}
