package eltabex.io.fds;

import java.io.PrintWriter;

import eltabex.domain.IPyroObject;

/**
 * Renders FDS records as text to a writer.
 */
public class FDSPrintRenderer implements IFDSRecordRenderer {

	protected final PrintWriter d_writer;
	protected final FDSRenderProps d_props;
	/**
	 * Not final, so subclasses may swap in a field renderer that notes where fields are written.
	 */
	protected IFDSFieldRenderer d_fieldRenderer = DefaultFieldRenderer.INSTANCE;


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
		// The object is not used here; only the record's text is written.
		rec.renderRecord(d_writer, d_props, d_fieldRenderer);
	}


	@Override
	public void renderEmptyLine() {
		d_writer.println();
	}
}
