package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for parsing a line of a CSV file.
 * 
 */
public class CSVLineParser
{
	/**
	 * @param line single line from a CSV file to be parsed
	 * @param delims a string of characters that will be treated as items delimiters
	 * @param qChars a string of characters that will be treated as quoting characters. This
	 *        means that any delimiters that are occurred within a group of quoting characters
	 *        will not be parsed as delimiters. This allows for items which contain delimiters to
	 *        not be split
	 * @return the list of items specified in the line of the CSV file
	 */
	public static List<String> parse(String line, String delims, String qChars)
	{
		List<String> vals = new ArrayList<String>();

		if (line == null)
			return vals;

		// Parse the line
		char[] chars = line.toCharArray();
		int i;
		char c;
		StringBuffer sb = new StringBuffer();
		boolean inQuote = false;
		boolean quoteCompleted = false;
		char quoteChar = (char)0;
		// Surrounding quote characters are dropped from the token. A delimiter met while a quote
		// is open is kept as text, so a,"b,c" gives [a, b,c].
		for (i = 0; i < chars.length; i++)
		{
			c = chars[i];

			if (delims.indexOf(c) != -1)
			{
				if (!inQuote)
				{
					String tok = sb.toString().trim();
					// An empty quoted token such as "" still produces an empty item. Plain empty
					// fields between two delimiters are skipped, so a,,b gives [a, b].
					if (tok.length() > 0 || quoteCompleted)
					{
						vals.add(tok);
						quoteCompleted = false;
					}
					sb.delete(0, sb.length());
				}
				else
				{
					// A delimiter inside quotes is part of the token
					sb.append(c);
				}
			}
			else if (qChars.indexOf(c) != -1)
			{
				// Handle the quotes
				if (!inQuote)
				{
					quoteChar = c;
					quoteCompleted = false;
					inQuote = true;
				}
				else if (c == quoteChar)
				{
					inQuote = false;
					quoteCompleted = true;
				}
				else
				{
					// If we're here, we found an instance of one of our qChars inside a token,
					// so add it in with the rest of the token.
					sb.append(c);
				}
			}
			else
			{
				sb.append(c);
			}
		}

		// If we exited with string data, add it
		if (sb.length() > 0 || quoteCompleted)
		{
			// An unterminated quote simply runs to the end of the line and is added as the last
			// token.
			vals.add(sb.toString().trim());
			quoteCompleted = false;
		}

		return vals;
	}
}
