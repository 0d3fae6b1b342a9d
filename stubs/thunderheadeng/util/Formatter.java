// Stand-in for the maker's thunderheadeng library (not available): Formatter, writes a number with a
// given count of significant digits in plain or scientific notation, for a locale.
package thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Formatter
{
	private final Locale d_locale;
	private final DecimalFormatSymbols d_symbols;
	private final ArrayList<DecimalFormat> d_decFormats;

	public Formatter( Locale locale )
	{
		d_locale = locale;
		d_symbols = DecimalFormatSymbols.getInstance( d_locale );
		d_decFormats = new ArrayList<DecimalFormat>();
	}

	private Locale getLocale()
	{
		return d_locale;
	}

	private DecimalFormatSymbols getFormatSymbols()
	{
		return d_symbols;
	}

	// Returns the exponent given a number in scientific form.
	private static int getSciExp( double n )
	{
		// Zero has no logarithm, so it is treated as exponent 0.
		if ( n == 0 )
			return 0;
		double sciExp = n < 0 ? Math.log10(-n) : Math.log10( n );
		int iSciExp = (int)sciExp;
		// The cast truncates toward zero; for n below 1 the log is negative, e.g. 0.05 gives
		// -1.30, cast -1, corrected to -2.
		if ( sciExp < iSciExp )
			iSciExp--;
		return iSciExp;
	}

	// precompute powers of 10
	private static final double[] POW10 = new double[15];
	static
	{
		for ( int m = 0; m < POW10.length; m++ )
			POW10[m] = Math.pow(10,m);
	}
	private static double pow10( int n )
	{
		if ( n >= 0 && n < POW10.length )
			return POW10[n];
		else
			return Math.pow( 10, n );
	}

	private static int chars( double n )
	{
		// Digits of the integer part plus one for a minus sign, at least 1; e.g. -123.4 gives 4.
		int chars = Math.max( (int)Math.log10( Math.abs(n) ) + 1, 1 );
		if ( n < 0 )
			chars++;
		return chars;
	}

	private static int getSigDigitsFloat( double n, int width )
	{
		// One character is reserved for the decimal separator and one more for a minus sign.
		int availableDigits = width - 1;
		if ( n < 0 )
			availableDigits--;

		// max positive and min negative exponents.
		int maxExp = availableDigits - 2;
		int minExp = -availableDigits + 1;

		int expMsd = getSciExp( n );
		if ( expMsd < minExp || maxExp < expMsd ) // can't represent.
			return 0;

		int expLsd = Math.max( minExp, expMsd - (availableDigits-1) );
		int precision = availableDigits - Math.max( 0, expMsd+1 );
		// Rounding can add a digit, e.g. 9.99 to precision 1 becomes 10.0, moving the leading
		// digit up one place.
		if ( expandsWhenRounded(n,precision) )
		{
			expMsd++;
			// can't write it.
			if ( maxExp < expMsd )
				return 0;
		}
		return expMsd - expLsd;
	}

	private static int getSigDigitsSci( double n, int width )
	{
		int sciExpPart = getSciExp( n );
		int digitsReq = 2 + chars(sciExpPart);
		if ( n < 0 )
			digitsReq++;
		// Width less mantissa digit, separator, 'E', exponent characters and sign; e.g. 1.5e-7 in
		// width 10 gives 10 - 4 - 1 = 5.
		return width - digitsReq - 1;
	}

	private static boolean expandsWhenRounded( double n, int precision )
	{
		double shift = pow10(precision);
		long rounded = Math.round( n * shift );
		return getSciExp(n) < getSciExp( rounded / shift );
	}

	private String formatFloat( double n, int w )
	{
		if ( Double.isInfinite(n) || Double.isNaN(n) )
			return pad( Double.toString(n), w );
		// Correct negative zero...
		if ( n == -0 )
			n = 0;
		int nchars = chars(n);
		int precision = Math.max( 0, w - nchars - 1 );
		// If rounding carries into a new integer digit, one fraction digit is given up to keep the
		// width.
		if ( expandsWhenRounded(n, precision) )
		{
			nchars++;
			precision--;
		}
		if ( precision < 1 )
			return pad( "0" + getFormatSymbols().getDecimalSeparator() + "0", w );

		DecimalFormat format = getFloatFormat( precision );

		// format the number.
		String formatted = format.format( n );

		// pad the front of the string.
		String padded = pad( formatted, w );
		return convertTrailingZerosToLeadingSpaces( padded );
	}

	private String pad( String str, int width )
	{
		// fall back to String.format if the manual padding fails.
		try
		{
			// Strings longer than the width are cut from the right, not widened.
			if ( width <= str.length() )
				return str.substring( 0, width );
			int numZeros = width - str.length();
			char[] buffer = new char[width];
			for ( int m = 0; m < numZeros; m++ )
				buffer[m] = ' ';
			for ( int m = numZeros; m < width; m++ )
				buffer[m] = str.charAt(m-numZeros);
			return new String( buffer );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			System.err.println( "Error on: " + String.format( "pad(%s, %d)", str, width ) );
			String fmt = "%" + width + "s";
			return String.format( getLocale(), fmt, str );
		}
	}

	private DecimalFormat getFloatFormat( int precision )
	{
		// The cache is indexed by precision and grown with nulls, so each pattern is built only
		// once.
		if ( precision >= d_decFormats.size() )
			for ( int m = d_decFormats.size(); m <= precision; m++ )
				d_decFormats.add(null);
		DecimalFormat format = d_decFormats.get( precision );
		if ( format == null )
		{
			// Pattern "0." followed by precision zeros, e.g. precision 3 gives "0.000".
			char[] buffer = new char[2+precision];
			buffer[0] = '0';
			buffer[1] = '.';
			for ( int m = 2; m < precision + 2; m++ )
				buffer[m] = '0';
			format = new DecimalFormat( new String(buffer), getFormatSymbols() );
			d_decFormats.set( precision, format );
		}
		return format;
	}

	private String formatSci( double n, int w )
	{
		if ( Double.isInfinite(n) || Double.isNaN(n) )
			return pad( Double.toString(n), w );
		if ( n == -0 )
			n = 0;

		// Write the exponent part...
		int sciExpPart = getSciExp( n );

		int sciExpChars = chars( sciExpPart );
		int digitsReq = 2 + sciExpChars;
		if ( n < 0 )
			digitsReq++;

		double sciFloatPart = n / pow10(sciExpPart);
		int fractionDigits = w - digitsReq - 1;

		// If the mantissa rounds to 10 the exponent is raised and the layout recomputed, e.g.
		// 9.9996 shown as 1.000E1.
		if ( expandsWhenRounded(sciFloatPart, fractionDigits) )
		{
			sciExpPart++;
			sciExpChars = chars( sciExpPart );
			digitsReq = 2 + sciExpChars;
			if ( n < 0 )
				digitsReq++;
			sciFloatPart = n / pow10(sciExpPart);
			fractionDigits = w - digitsReq - 1;
		}

		// Handle the case of infinity or NaN.
		if ( Double.isInfinite(sciFloatPart) || Double.isNaN(sciFloatPart) )
			return pad( Double.toString(sciFloatPart), w );

		DecimalFormat format = getFloatFormat( fractionDigits );
		String strFraction = format.format( sciFloatPart );
		// Only the mantissa is adjusted; the exponent text is appended afterward, so the result
		// can exceed w.
		strFraction = convertTrailingZerosToLeadingSpaces( strFraction );

		return strFraction + "E" + sciExpPart;
	}

	private String convertTrailingZerosToLeadingSpaces( String str )
	{
		int decimalLocation = str.indexOf( this.getFormatSymbols().getDecimalSeparator() );
		if ( decimalLocation != -1 )
		{
			// this represents a fractional part, so move any zeros from the end
			// to the front as spaces
			int len = str.length();
			StringBuilder result = new StringBuilder( len );
			int i = len - 1;
			// Stops one digit after the separator, so at least one fraction digit remains;
			// "1.2500" becomes "  1.25".
			for ( ; decimalLocation + 1 < i && str.charAt(i) == '0'; i-- )
				result.append( " " );
			int tailLen = len - result.length();
			for ( int m = 0; m < tailLen; m++ )
				result.append( str.charAt(m) );
			str = result.toString();
		}
		return str;
	}

	public String format( double n, int maxPrecision )
	{
		if ( Double.isNaN(n) || Double.isInfinite(n) )
			return Double.toString( n );

		double abs = Math.abs( n );

		if ( n == 0 || (abs >= 1e-3 && abs < 1e4) )
		{
			// float format
			int start = maxPrecision+1;
			if ( n < 0 )
				start++;
			// Tries widths up to 13 and returns the narrowest one that gives maxPrecision
			// significant digits.
			for ( int m = start; m < 14; m++ )
			{
				int sigDigs = 1 + getSigDigitsFloat( n, m );
				if ( sigDigs >= maxPrecision )
					return formatFloat( n, m ).trim();
			}
		}
		else
		{
			// scientific format
			for ( int m = maxPrecision; m < 14; m++ )
			{
				int sigDigs = 1 + getSigDigitsSci( n, m );
				if ( sigDigs >= maxPrecision )
					return formatSci( n, m ).trim();
			}
		}

		// default format fallback
		return NumberFormat.getInstance( getLocale() ).format( n );
	}
}
