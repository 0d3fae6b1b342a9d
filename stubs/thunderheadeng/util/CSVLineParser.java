// Stand-in for the maker's thunderheadeng library (not available): splits one line of a CSV file into items, honouring quotes.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used for parsing a line of a CSV file.
 */
public class CSVLineParser
{
	/**
	 * @param line single line from a CSV file to be parsed
	 * @param delims a string of characters that will be treated as items delimiters
	 * @param qChars a string of characters that will be treated as quoting characters: delimiters
	 *        within a group of quoting characters are not parsed as delimiters
	 * @return the list of items specified in the line of the CSV file. Items are trimmed; empty
	 *        unquoted items are skipped, so a,,b gives [a, b].
	 */
	public static List<String> parse(String line, String delims, String qChars)
	{
		List<String> vals = new ArrayList<String>();

		if (line == null)
			return vals;

		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		boolean quoteCompleted = false;
		char quoteChar = 0;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);

			if (delims.indexOf(c) != -1)
			{
				if (!inQuote)
				{
					String tok = sb.toString().trim();
					// An empty quoted token such as "" still produces an empty item.
					if (tok.length() > 0 || quoteCompleted)
					{
						vals.add(tok);
						quoteCompleted = false;
					}
					sb.setLength(0);
				}
				else
					sb.append(c);
			}
			else if (qChars.indexOf(c) != -1)
			{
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
					// Another quote character inside a quoted token is part of the token.
					sb.append(c);
				}
			}
			else
				sb.append(c);
		}

		// An unterminated quote simply runs to the end of the line.
		if (sb.length() > 0 || quoteCompleted)
			vals.add(sb.toString().trim());

		return vals;
	}
}
