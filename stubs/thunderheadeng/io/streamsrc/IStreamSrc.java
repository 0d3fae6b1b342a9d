// Stand-in for the maker's thunderheadeng library (not available): IStreamSrc, a source that can
// open fresh input streams on the same data (a file, a buffer in memory, ...).
package thunderheadeng.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of input streams over the same data; each call gives a new stream from the start.
 */
public interface IStreamSrc
{
	/**
	 * @return a new stream positioned at the start of the data; the caller closes it
	 */
	InputStream openStream() throws IOException;
}
