package eltabex.legacy_2012_1.thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class provides formatting of floating point numbers in various styles.
 */
public class Formatter {

   /**
    * Locale and symbols are fixed at construction, so every cached format shares the same
    * separators.
    */
   private final Locale d_locale;
   private final DecimalFormatSymbols d_symbols;

   /**
    * Cache of formats indexed by fraction-digit count; slots stay null until first requested.
    */
   private final ArrayList<DecimalFormat> d_decFormats;

   /** Constructor. */
   public Formatter() {
      this(Locale.getDefault());
   }

   /**
    * Constructor.
    * @param locale  The locale to use when formatting numbers.
    */
   public Formatter(Locale locale) {
      d_locale = locale;
      d_symbols = DecimalFormatSymbols.getInstance(d_locale);

      d_decFormats = new ArrayList<DecimalFormat>();
   }

   /**
    * Returns the locale used to format the numbers.
    * @return   The locale used to format the numbers.
    */
   protected Locale getLocale() {
      return d_locale;
   }

   /**
    * Returns the symbols used to format the numbers.
    * @return   The symbols used to format the numbers.
    */
   protected DecimalFormatSymbols getFormatSymbols() {
      return d_symbols;
   }

   /**
    * Returns floor(log10(|n|)), e.g. 0.05 gives -2 and 250 gives 2; zero gives 0.
    */
   private static int getSciExp(double n) {
      if (n == 0) return 0;
      double sciExp;
      if (n < 0) {
         sciExp = Math.log10(-n);
      } else {
         sciExp = Math.log10(n);
      }
      int iSciExp = (int)sciExp;
      // The int cast truncates toward zero, so negative logs need one step down to reach the
      // floor.
      if (sciExp < iSciExp) {
         iSciExp--;
      }
      return iSciExp;
   }

   /**
    * Finds the same exponent by repeated scaling when the magnitude is between 1E-6 and 1E6, and
    * falls back to log10 outside that range.
    */
   private static int getSciExp2(double n) {
      if (n == 0) return 0;
      if (n < 0) n = -n;

      if (n < 1E6 && n >= 1) {
         int count = 0;
         while (n >= 10) {
            count++;
            n /= 10;
         }
         return count;
      } else if (n < 1 && n >= 1E-6) {
         int count = 0;
         while (n < 1) {
            count++;
            n *= 10;
         }
         return -count;
      } else {
         return (int)Math.floor(Math.log10(n));
      }
   }

   /**
    * Returns a string containing the formatted number.
    * The string width will not exceed the specified fixed width. 
    * The string will be in either floating-point or scientific notation, whichever represents the number 
    * with more significant digits. The length will be padded with spaces to achieve the specified fixed width.
    * @param n The number to format.
    * @return  The formatted number, space-padded to achieve the specified fixed width.
    */
   public String formatFixedWidth(double n, int w) {
      return isFloatPreferred(n, w) ? formatFloat(n, w) : formatSci(n, w);
   }

   /**
    * Zero always prefers float. Between 0.0001 and 100000 a tie goes to float; outside that range,
    * sci wins ties.
    */
   private static boolean isFloatPreferred(double n, int w) {
      int digitsFloat = getSigDigitsFloat(n, w);
      int digitsSci = getSigDigitsSci(n, w);

      if (n == 0) {
         return true;
      } else if (0.0001 < n && n < 100000) {
         return digitsSci <= digitsFloat;
      }
      return digitsSci < digitsFloat;
   }

   /**
    * Counts the digits float notation can show in the width, one character being the decimal point
    * and one the sign if negative. Returns 0 when the leading digit's exponent cannot fit.
    */
   private static int getSigDigitsFloat(double n, int width) {
      int availableDigits = width - 1;// digits only
      if (n < 0) {
         availableDigits--;
      }

      int maxExp = availableDigits - 2;
      int minExp = -availableDigits + 1;

      int expMsd = getSciExp(n); // exponent of most-signicant (LHS) digit
      if (expMsd < minExp || maxExp < expMsd) return 0;

      int expLsd = Math.max(minExp, expMsd - (availableDigits - 1)); // exponent of least-significant (RHS) digit
      int precision = availableDigits - Math.max(0, expMsd + 1);
      // Rounding such as 9.99 to 10.0 adds a digit on the left, which can push the number past the
      // width.
      if (expandsWhenRounded(n, precision) && maxExp < ++expMsd) {
         return 0;
      }

      return expMsd - expLsd;
   }

   /**
    * Digits left for the mantissa fraction after the point, the 'E', the exponent and the sign;
    * e.g. width 10 and 1.5E3 gives 10 - 3 - 1 = 6.
    */
   private static int getSigDigitsSci(double n, int width) {
      // numbers without expansion
      int sciExpPart = getSciExp(n);
      
      int digitsReq = 2                     // end: point and 'E'
                    + chars(sciExpPart);    // exponent: digits and sign
      if (n < 0) {
         digitsReq++;
      }
      return width - digitsReq - 1;
   }
   
   /**
    * True when rounding to the given fraction digits raises the exponent, e.g. 9.96 at one digit
    * becomes 10.0.
    */
   private static boolean expandsWhenRounded(double n, int precision) {
      double shift = pow10(precision);
      long rounded = Math.round(n * shift);
      return getSciExp(n) < getSciExp(rounded / shift);
   }

   /**
    * Returns a string containing the formatted number with a fixed number 
    * of significant digits. The string width will not exceed the specified fixed width. 
    * The string will be in floating-point format, and will be padded with spaces 
    * to achieve the specified fixed width. The maximum number of significant 
    * digits will be shown for the specified width.
    * @param n The number to format.
    * @return  The formatted number, space-padded to achieve the specified fixed width.
    */
   public String formatFloat(double n, int w) {
      if (Double.isInfinite(n) || Double.isNaN(n)) {
         return pad(Double.toString(n), w);
      }

      // Turns negative zero into positive zero, so no minus sign is printed for it.
      if (n == -0) n = 0; // zero always shown without sign
      
      // numbers without expansion
      int nchars = chars(n);
      // Fraction digits are the width less the integer part and the decimal point.
      int precision = Math.max(0, w - nchars - 1);

      if (expandsWhenRounded(n, precision)) {
         nchars++;
         precision--;
      }

      // With no room for a fraction, a zero placeholder is padded and returned instead of the
      // value.
      if (precision < 1) return pad("0" + getFormatSymbols().getDecimalSeparator() + "0", w);

      DecimalFormat format = getFloatFormat(precision);
      String s = format.format(n);
      String result = pad(s, w); 
      return convertTrailingZerosToLeadingSpaces(result);
   }

   /**
    * Right-aligns the string with leading spaces and truncates it from the right when it is too
    * long.
    */
   private String pad(String str, int width) {
      try {
         if (width <= str.length()) {
            return str.substring(0, width);
         }
         int numZeros = width - str.length();
         char[] buffer = new char[width];
         for (int m = 0; m < numZeros; m++) {
            buffer[m] = ' ';
         }
         for (int m = numZeros; m < width; m++) {
            buffer[m] = str.charAt(m-numZeros);
         }
         return new String(buffer);
      } catch (Exception e) {
         e.printStackTrace();
         System.err.println("Error on: " + String.format("pad(%s, %d)", str, width));
         String fmt = "%" + width + "s";
         return String.format(getLocale(), fmt, str);
      }
   }

   /**
    * Builds a pattern with one leading zero and the given count of fraction zeros, e.g. 3 gives
    * "0.000", and caches it. Instances are not synchronized.
    */
   private DecimalFormat getFloatFormat(int precision) {
      if (precision >= d_decFormats.size()) {
         for (int m = d_decFormats.size(); m <= precision; m++) {
            d_decFormats.add(null);
         }
      }
      DecimalFormat format = d_decFormats.get(precision);
      if (format == null) {
         char[] buffer = new char[2 + precision];
         buffer[0] = '0';
         buffer[1] = '.';
         for (int m = 2; m < precision + 2; m++) {
            buffer[m] = '0';
         }
         format = new DecimalFormat(new String(buffer), getFormatSymbols());
         d_decFormats.set(precision, format);
      }
      return format;
   }

   /**
    * Powers 10^0 through 10^14 are tabulated; others are computed.
    */
   private static final double POW10[] = new double[15];
   static {
      for (int m = 0; m < POW10.length; m++) {
         POW10[m] = Math.pow(10, m);
      }
   }
   
   private static double pow10(int n) {
      if (n < 0 || n >= POW10.length) {
         return Math.pow(10, n);
      }
      return POW10[n];
   }
   
   /**
    * Character count of the integer part, at least 1, plus one for a minus sign.
    */
   private static int chars(double n) {
      int chars = Math.max((int)Math.log10(Math.abs(n)) + 1, 1);
      return n < 0 ? (chars + 1) : chars;
   }

   /**
    * Each trailing fraction zero is replaced by a leading space, so the width stays the same; the
    * digit right after the separator is kept.
    */
   private String convertTrailingZerosToLeadingSpaces(String str) {
      int decimalLocation = str.indexOf(getFormatSymbols().getDecimalSeparator());
      if (decimalLocation != -1) {
         int len = str.length();
         StringBuilder result = new StringBuilder(len);
         for (int i = len - 1; decimalLocation + 1 < i && str.charAt(i) == '0'; i--) {
            result.append(" ");
         }
         int tailLen = len - result.length();
         for (int m = 0; m < tailLen; m++) {
            result.append(str.charAt(m));
         }
         return result.toString();
      }
      return str;
   }

   /**
    * Returns a string containing the formatted number with a fixed number 
    * of significant digits. The string width will not exceed the specified fixed width. 
    * The string will be in scientific notation, and will be padded with spaces 
    * to achieve the specified fixed width. The maximum number of significant 
    * digits will be shown for the specified width.
    * @param n The number to format.
    * @return  The formatted number, space-padded to achieve the specified fixed width.
    */
   public String formatSci(double n, int w) {
      if (Double.isInfinite(n) || Double.isNaN(n)) {
         return pad(Double.toString(n), w);
      }

      if (n == -0) n = 0;

      int sciExpPart = getSciExp(n);

      // numbers without expansion
      int sciExpChars = chars(sciExpPart);
      int digitsReq = 2                // end: point and 'E'
                    + sciExpChars;     // exponent: digits and sign
      if (n < 0) {
         digitsReq++;
      }
      // Mantissa in [1,10) before rounding.
      double sciFloatPart = n / pow10(sciExpPart);
      int fractionDigits = w - digitsReq - 1;

      // When rounding carries the mantissa to 10, the exponent moves up one and the layout is
      // recomputed, since the exponent may now need more characters.
      if (expandsWhenRounded(sciFloatPart, fractionDigits)) {
         sciExpPart++;

         sciExpChars = chars(sciExpPart);
         digitsReq = 2                // end: point and 'E'
               + sciExpChars;     // exponent: digits and sign
         if (n < 0) {
            digitsReq++;
         }
         sciFloatPart = n / pow10(sciExpPart);
         fractionDigits = w - digitsReq - 1;
      }

      if (Double.isInfinite(sciFloatPart) || Double.isNaN(sciFloatPart)) {
         return pad(Double.toString(sciFloatPart), w);
      }

      DecimalFormat format = getFloatFormat(fractionDigits);
      String strFraction = format.format(sciFloatPart);
      strFraction = convertTrailingZerosToLeadingSpaces(strFraction);
      // Unlike formatFloat, the result is not padded to w.
      String s = strFraction + "E" + sciExpPart;
      return s;
   }

   /**
    * Returns a string containing the formatted number with at least the given number 
    * of significant digits, where possible.
    * The string will be in floating-point notation for moderate magnitudes
    * and in scientific notation otherwise.
    * @param n The number to format.
    * @return  The formatted number.
    */
   public String format(double n, int maxPrecision) {
      if (Double.isNaN(n) || Double.isInfinite(n)) {
         return Double.toString(n);
      }
      double abs = Math.abs(n);
      // Moderate magnitudes and zero use float; the width grows until enough significant digits
      // fit, below the 14-character cap.
      if (n == 0 || (abs >= 0.001 && abs < 10000)) {
         int start = maxPrecision + 1;
         if (n < 0) start++;
         for (int m = start; m < 14; m++) {
            int sigDigs = getSigDigitsFloat(n, m) + 1;
            if (sigDigs >= maxPrecision) {
               return formatFloat(n, m).trim();
            }
         }
      } else {
         for (int m = maxPrecision; m < 14; m++) {
            int sigDigs = getSigDigitsSci(n, m) + 1;
            if (sigDigs >= maxPrecision) {
               return formatSci(n, m).trim();
            }
         }
      }

      // backup if too long
      return NumberFormat.getInstance(getLocale()).format(n);
   }
}
