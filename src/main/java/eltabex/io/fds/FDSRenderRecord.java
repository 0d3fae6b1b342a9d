package eltabex.io.fds;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * An FDS record being rendered: the namelist group and its fields in the order they were set.
 * It is written as FDS input text, e.g. {@code &OBST ID='Wall', XB=0.0,1.0,0.0,0.2,0.0,2.4, SURF_ID='INERT' /}.
 */
public class FDSRenderRecord extends FDSRecord {

	static final long serialVersionUID = 1L;		// Needed for serialization

	private String d_customText;		// FDS text written in place of the fields, or null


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
	 * Sets FDS text (e.g. user-written records) to be written as is in place of this record's
	 * fields; null to render the fields.
	 */
	public void setCustomText(String text) {
		d_customText = text;
	}


	/**
	 * Writes the record as one FDS namelist group followed by a line break: {@code &TYPE}, the
	 * fields separated by the field separator of {@code props}, the closing {@code /} and the
	 * comment, if any. Each field is written through {@code fieldRenderer}. A record with custom
	 * text is written as that text.
	 *
	 * @return the syntax runs of the written text, relative to its start
	 */
	public SyntaxMap renderRecord(PrintWriter out, FDSRenderProps props, IFDSFieldRenderer fieldRenderer) {
		SyntaxMap sMap = new SyntaxMap();

		if (d_customText != null) {
			// Custom text lacking a final line break gets the configured newline, so the next
			// record starts on its own line.
			String text = d_customText.endsWith("\n") ? d_customText : d_customText + props.getNewline();
			// All of the custom text forms one unhighlighted run.
			sMap.putSmart(text.length(), "SYMBOL_EMPTY");
			out.print(text);
			return sMap;
		}

		// Runs for "&", the type and the space: for "&OBST " they end at offsets 1, 5 and 6.
		sMap.putSmart(1, "SYMBOL_SPECIAL");
		sMap.putSmart(getType().length(), "SYMBOL_KEYWORD");
		sMap.putSmart(1, "SYMBOL_EMPTY");
		out.print("&" + getType() + " ");

		boolean first = true;
		for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
			@SuppressWarnings("unchecked")
			FDSRecordSpec.Field<Object> field = (FDSRecordSpec.Field<Object>) getSpec().fields.get(entry.getKey());
			SyntaxMap fieldMap = new SyntaxMap();
			String str = field.render(props, entry.getValue(), fieldMap);
			// Empty lists and arrays are not written at all
			if (str.isEmpty())
				continue;
			// first stays true until a field is actually written, so skipped empty fields never
			// cause a leading separator.
			first = renderField(out, props, fieldRenderer, sMap, first, entry.getKey(), str, fieldMap);
		}

		List<UnknownProp> unknownProps = getUnknownProps();
		// Unknown fields follow the known ones and are never skipped, even when their text is
		// empty.
		for (UnknownProp prop : unknownProps) {
			SyntaxMap fieldMap = new SyntaxMap();
			String str = prop.render(fieldMap);
			first = renderField(out, props, fieldRenderer, sMap, first, prop.key, str, fieldMap);
		}

		sMap.putSmart(1, "SYMBOL_SPECIAL");
		out.print("/");

		String comment = getComment();
		if (comment != null && !comment.trim().isEmpty()) {
			// The comment runs to the end of the line, so it must stay on one line
			String commentStr = " " + comment.trim().replaceAll("[\\r\\n]+", " ");
			sMap.putSmart(commentStr.length(), "SYMBOL_COMMENT");
			out.print(commentStr);
		}

		// The newline is always written, so every record ends its own line.
		sMap.putSmart(props.getNewline().length(), "SYMBOL_EMPTY");
		out.print(props.getNewline());

		return sMap;
	}


	private static boolean renderField(PrintWriter out, FDSRenderProps props, IFDSFieldRenderer fieldRenderer,
			SyntaxMap sMap, boolean first, String key, String str, SyntaxMap fieldMap) {
		// A separator goes before every field but the first.
		if (!first) {
			sMap.putSmart(props.getFieldSep().length(), "SYMBOL_SPECIAL");
			out.print(props.getFieldSep());
		}
		// The field's runs are relative to the field's start, so they are placed at the current
		// offset.
		sMap.mergeSyntaxToRoot(fieldMap);
		fieldRenderer.render(out, key, str);
		// Once any field is written, no later field is the first.
		return false;
	}

}
