package eltabex.legacy_2012_1.io.fds;

import java.io.PrintWriter;
import java.util.Map;

/**
 * An FDS record being rendered: the namelist group and its fields in the order they were set.
 * It is written as FDS input text, e.g. {@code &OBST XB=0.0,1.0,0.0,0.2,0.0,2.4, SURF_ID='INERT' /}.
 */
public class FDSRenderRecord extends FDSRecord {
	static final long serialVersionUID = 1L;

	/**
	 * @param spec the specification of the record type
	 * @param init if true, each field is set to its default value
	 */
	public FDSRenderRecord(FDSRecordSpec spec, boolean init) {
		super(spec, init);
	}

	/**
	 * Returns a render record with the fields, unknown fields and comment of a parsed record, so
	 * that it is written back as it was read.
	 */
	public static FDSRenderRecord fromParseRecord(FDSParseRecord rec) {
		FDSRenderRecord renRec = new FDSRenderRecord(rec.getSpec(), false);
		for (Map.Entry<String, Object> entry : rec.getProperties().entrySet())
			renRec.setValue(entry.getKey(), entry.getValue());
		for (UnknownProp prop : rec.getUnknownProps())
			renRec.addUnknownProp(prop.key, prop.values);
		renRec.setComment(rec.getComment());
		return renRec;
	}

	/**
	 * Writes the record as one FDS namelist group followed by a line break: {@code &TYPE}, the
	 * fields separated by the field separator of {@code props}, the closing {@code /} and the
	 * comment, if any. Each field is written through {@code fieldRenderer}.
	 */
	@SuppressWarnings("unchecked")
	public void renderRecord(PrintWriter out, FDSRenderProps props, IFDSFieldRenderer fieldRenderer) {
		// A space always follows the type, so the first field sits one space after "&TYPE".
		out.print("&" + getType() + " ");

		boolean first = true;
		// Fields are written in the order getProperties gives them.
		for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
			FDSRecordSpec.Field<Object> field = getSpec().fields.get(entry.getKey());
			String str = field.render(props, entry.getValue());
			// Empty lists and arrays are not written at all
			if (str.isEmpty())
				continue;
			// first stays true until a field is written, so the separator goes only between
			// fields, never before the first.
			first = renderField(out, props, fieldRenderer, first, entry.getKey(), str);
		}
		// Unknown props always come after the fields of the spec.
		for (UnknownProp prop : getUnknownProps())
			first = renderField(out, props, fieldRenderer, first, prop.key, prop.render());

		out.print("/");

		String comment = getComment();
		if (comment != null && !comment.trim().isEmpty()) {
			// The comment runs to the end of the line, so it must stay on one line
			out.print(" " + comment.trim().replaceAll("[\\r\\n]+", " "));
		}
		// props.getNewline is used instead of println so that the line ending follows the render
		// settings.
		out.print(props.getNewline());
	}

	private static boolean renderField(PrintWriter out, FDSRenderProps props, IFDSFieldRenderer fieldRenderer,
			boolean first, String key, String str) {
		if (!first)
			out.print(props.getFieldSep());
		fieldRenderer.render(out, key, str);
		return false;
	}
}
