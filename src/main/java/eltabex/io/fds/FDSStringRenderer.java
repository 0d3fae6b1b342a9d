package eltabex.io.fds;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders FDS records to a string.
 */
public class FDSStringRenderer extends FDSPrintRenderer {

	private final StringWriter d_buffer;


	/**
	 * @param props the user settings to process while rendering
	 */
	public FDSStringRenderer(FDSRenderProps props) {
		this(new StringWriter(), props);
	}


	/**
	 * Rendered text is appended after {@code initStr}.
	 *
	 * @param initStr the initial contents of the buffer (null for none)
	 * @param props the user settings to process while rendering
	 */
	public FDSStringRenderer(String initStr, FDSRenderProps props) {
		this(new StringWriter(), props);
		// Written straight to the buffer while the print writer is still empty, so the initial
		// text comes before anything rendered.
		if (initStr != null)
			d_buffer.write(initStr);
	}


	private FDSStringRenderer(StringWriter buffer, FDSRenderProps props) {
		super(new PrintWriter(buffer), props);
		d_buffer = buffer;
	}


	/** Returns all the text rendered so far. */
	@Override
	public String toString() {
		// Without a flush, text still held by the print writer would be missing from the result.
		d_writer.flush();
		return d_buffer.toString();
	}
}
