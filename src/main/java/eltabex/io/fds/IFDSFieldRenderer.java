package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes one rendered field of an FDS record, e.g. {@code XB=0.0,1.0,0.0,1.0,0.0,1.0}, to the
 * writer. Implementations may note where a field was written.
 */
public interface IFDSFieldRenderer {
	/**
	 * @param out the writer of the record
	 * @param fieldName the name of the field (the key of the record property)
	 * @param renderString the whole rendered field, name and value
	 */
	void render(PrintWriter out, String fieldName, String renderString);
}
