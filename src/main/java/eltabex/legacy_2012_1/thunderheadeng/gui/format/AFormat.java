/*
 * A base for text formats that pair a type-specific parse and toString with a table of alias
 * strings for fixed values. Both formatting and parsing check the aliases before the subclass
 * code. The constructor maps the empty string to null, so blank input parses to null and null
 * formats as empty text, unless that alias is removed.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public abstract class AFormat<T> extends Format {
	private static final long serialVersionUID = 9157059332545035936L;
	/**
	 * Insertion order decides which alias format uses when several map to the same value; "" comes
	 * first.
	 */
	private final Map<String, T> d_aliases = new LinkedHashMap<String, T>();
	
	public AFormat() {
		d_aliases.put("", null);
	}
	
	public void alias(T val, String... aliases) {
		for (String s : aliases) {
			// Reusing an alias string replaces the value it stood for.
			d_aliases.put(s, val);
		}
	}
	
	public void removeAlias(String str) {
		d_aliases.remove(str);
	}
	
	public T getAliasedValue(String str) {
		return d_aliases.get(str);
	}
	
	protected abstract T parse(String s) throws ParseException;
	protected abstract String toString(T val);
	
	/* (non-Javadoc)
	 * @see java.text.Format#format(java.lang.Object, java.lang.StringBuffer, java.text.FieldPosition)
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		String text = null;
		for (Map.Entry<String, T> entry : d_aliases.entrySet()) {
			// Takes the first alias in insertion order whose value matches, e.g. after alias(0.0,
			// "zero", "none"), 0.0 formats as "zero".
			if (theUtil.equal(obj, entry.getValue())) {
				text = entry.getKey();
				break;
			}
		}

		if (text == null)
			text = toString((T) obj);

		toAppendTo.append(text);
		pos.setBeginIndex(0);
		pos.setEndIndex(text.length());
		return toAppendTo;
	}

	/* (non-Javadoc)
	 * @see java.text.Format#parseObject(java.lang.String)
	 */
	@Override
	public Object parseObject(String source) throws ParseException {
		// Trimming lets " none " match the alias "none".
		source = source.trim();
		if (d_aliases.containsKey(source))
			return d_aliases.get(source);
		
		return parse(source);
	}

	/* (non-Javadoc)
	 * @see java.text.Format#parseObject(java.lang.String, java.text.ParsePosition)
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		try {
			String substring = source.substring(pos.getIndex()).trim();
			if (d_aliases.containsKey(substring))
				return d_aliases.get(substring);
			
			T val = parse(substring);

			pos.setIndex(source.length());
			return val;
		} catch (ParseException e) {
			// On failure the error index is 0 and null is returned.
			pos.setErrorIndex(0);
			return null;
		}
	}
}
