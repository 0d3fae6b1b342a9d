// Stand-in for the maker's thunderheadeng library (not available): StringPrintWriter, a
// PrintWriter that collects its output in memory; toString() returns the text written so far.
package thunderheadeng.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * PrintWriter writing into a string.
 */
public class StringPrintWriter extends PrintWriter
{
	public StringPrintWriter()
	{
		super( new StringWriter());
	}

	/**
	 * @return the text written so far
	 */
	@Override
	public String toString()
	{
		flush();
		return out.toString();
	}
}
