package eltabex.legacy_2012_1.thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class Global {
   /**
    * Preferences provide customized formats for engineering (English) length values. This is the format for general printing.
    * TODO Preferences.java?
    */
   public static String s_engLenFormat = "ft;in;";

   /**
    * Controls the number of digits to display when formatting numbers.
    * Note that comparisons can't go by printed values; distinct numbers can appear identical when rounded to a fixed number of digits.
    */
   public static final int NUM_DISPLAY_SIG_DIGS = 6;

   /** Build and cache format objects to produce (fixed-with) formatted strings. */
   public static final Formatter FORMATTER = new Formatter();

   /**
    * Formats the given number into a fixed-width representation.
    * @param n  The number to format.
    * @param w  The desired width of the string for the number.
    *           The string will always have this length, padded with leading spaces. 
    * @return  The formatted string of the number.
    */
   public static String formatFixedWidth(double n, int w) {
      // Delegates to the shared FORMATTER; its format cache is unsynchronized, so these calls
      // share that state.
      return FORMATTER.formatFixedWidth(n, w);
   }

   public static String formatFloat(double n, int w) {
      return FORMATTER.formatFloat(n, w);
   }

   public static String formatSci(double n, int w) {
      return FORMATTER.formatSci(n, w);
   }

   public static String format(double n) {
      return format(n, NUM_DISPLAY_SIG_DIGS);
   }

   public static String format(double n, int maxPrecision) {
      return FORMATTER.format(n, maxPrecision);
   }

   /**
    * Formats the given number.
    * The details of the format depend on the number's magnitude.
    * @param number The number to format.
    * @return  The formatted string of the number.
    */
   public static String formatGraph(double number) {
      // Pattern chosen by magnitude: more fraction digits for smaller values, and scientific
      // notation below 0.099 or from 9999 upward.
      DecimalFormat df = new DecimalFormat();
      if (Math.abs(number) == 0) {
         df.applyPattern("##0.0");
      } else if (Math.abs(number) < 9999 && Math.abs(number) >= 100) {
         df.applyPattern("###0.0");
      } else if (Math.abs(number) < 100 && Math.abs(number) >= 1){
         df.applyPattern("#0.00");
      } else if (Math.abs(number) < 1 && Math.abs(number) > 0.099){
         df.applyPattern("#.000"); //use number of significant digits
      } else {
         //use scientific notation
         df.applyPattern("0.0##E00");
      }
      return df.format(number);
   }

   /**
    * Parse a string as a double.
    * Eseentially just a call to parseDouble on a locale-specific format instance,
    * but additionally check if the whole string was consumed.
    * @param origText Text to parse
    * @return  double represented by 'text'
    * @throws ParseException If the entire string cannot be parsed as a double.
    */
   public static double parseDouble(String origText) throws ParseException {
      // Uses the default locale, so decimal and grouping separators follow it.
      NumberFormat nf = NumberFormat.getInstance();
      ParsePosition pos = new ParsePosition(0);

      // Upper-casing lets a lowercase 'e' be read as the exponent marker.
      String text = origText.toUpperCase();

      // remove leading "+" signs
      if (text.startsWith("+") && text.length() > 1) {
         text = text.substring(1);
      }

      // remove E+
      int badExp = text.indexOf("E+");
      // "E+" is rewritten to "E", since the number format does not accept a plus sign after the
      // exponent marker.
      if (badExp > 0 && text.length() > badExp + 1) {
         text = text.substring(0, badExp) + "E" + text.substring(badExp + 2, text.length());
      }

      Number num = nf.parse(text.toUpperCase(), pos);

      // Trailing text that was not consumed is rejected, so "12abc" fails instead of giving 12.
      if (num == null || pos.getIndex() != text.length()) {
         String msg = String.format(Intl.intl("Unparseable number: %s"), origText);
         throw new ParseException(msg, pos.getIndex());
      }

      return num.doubleValue();
   }

   /**
    * Parse a string as a UnitDouble.
    * A UnitDouble has a number format of a double and UnitFormatservice.
    * @param value Text to parse
    * @return  A UnitDouble represented by value
    * @throws ParseException If the entire string cannot be parsed as a UnitDouble
    */
   public static UnitDouble parseUnitDouble(String value) throws ParseException {
      return parseUnitDouble(value, null);
   }

   public static UnitDouble parseUnitDouble(String value, Unit defUnit) throws ParseException {
      // Only the first two space-separated tokens are read; any further tokens are ignored.
      StringTokenizer tok = new StringTokenizer(value, " ");

      int numToks = tok.countTokens();
      // Empty or all-space input gives null, not an exception.
      if (numToks == 0) return null;

      // Special case: only a single token.
      // The value takes the default unit, or no unit if there is none.
      if (numToks == 1) {
         if (defUnit == null) {
            defUnit = Unit.ONE;
         }
         return new UnitDouble(parseDouble(tok.nextToken()), defUnit);
      }

      double val = parseDouble(tok.nextToken());
      String unitName = tok.nextToken();
      try {
         Unit u = Unit.valueOf(unitName);
         if (defUnit != null && !UnitDouble.areCompatible(u, defUnit)) {
            String msg = String.format(Intl.intl("Invalid unit: \"%1$s\" is incompatible with \"%2$s\"."), unitName, defUnit.toString());
            throw new ParseException(msg, 0);
         }
         return new UnitDouble(val, u);
      } catch (ParseException e) {
         throw e;
      } catch (Throwable e) {
         String txt = String.format(Intl.intl("Unrecognized unit: %s"), unitName);
         throw new ParseException(txt, 0);
      }
   }

   /**
    * Filled with display symbols for feet and inches, but format(double, Unit) here prints the
    * unit's toString instead.
    */
   private static Map<Unit, String> s_unitDisplays = new HashMap<Unit, String>();
   static {
      s_unitDisplays.put(NonSI.FOOT, "'");
      s_unitDisplays.put(NonSI.INCH, "\"");
   }

   public static String format(UnitDouble val) {
      return format(val.getValueNoUnit(), val.getUnit());
   }

   // TODO Needs String localisation
   public static String format(double val, Unit unit) {
      return format(val) + " " + unit;
   }

}
