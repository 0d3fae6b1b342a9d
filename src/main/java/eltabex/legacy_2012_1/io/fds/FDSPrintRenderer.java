package eltabex.legacy_2012_1.io.fds;

import java.io.PrintWriter;

import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Renders FDS records as text to a writer.
 */
public class FDSPrintRenderer implements IFDSRecordRenderer {

	/** Writes each field as it was rendered. */
	private static final IFDSFieldRenderer PLAIN_FIELDS = new IFDSFieldRenderer() {
		@Override
		public void render(PrintWriter out, String paramName, String paramValue) {
			// The name is not printed; the rendered value is written as it stands.
			out.print(paramValue);
		}
	};

	private final PrintWriter d_writer;
	private final FDSRenderProps d_props;

	/**
	 * @param writer the writer to render to
	 * @param props the user settings to process while rendering
	 */
	public FDSPrintRenderer(PrintWriter writer, FDSRenderProps props) {
		d_writer = writer;
		d_props = props;
	}

	public PrintWriter getWriter() {
		return d_writer;
	}

	@Override
	public FDSRenderProps props() {
		return d_props;
	}

	@Override
	public void render(FDSRenderRecord rec, IPyroObject obj) {
		// obj is not used by this renderer.
		rec.renderRecord(d_writer, d_props, PLAIN_FIELDS);
	}

	@Override
	public void renderEmptyLine() {
		// println ends with the platform line separator, whereas records end with
		// props.getNewline().
		d_writer.println();
	}
}
