// Stand-in for the maker's thunderheadeng library (not available): AFormat, the text format of a
// ValueField: converts values to and from text, with string aliases for special values (by default
// the empty text stands for null).
package thunderheadeng.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Format that checks a table of string aliases first and hands other text and values to the
 * subclass's parse and toString.
 */
public abstract class AFormat<T> extends Format
{
	private static final long serialVersionUID = 9157059332545035936L;

	private final Map<String, T> d_aliases = new LinkedHashMap<String, T>();

	public AFormat()
	{
		d_aliases.put("", null);
	}

	/** Makes each alias text stand for val; val is shown as its first alias. */
	public void alias(T val, String... aliases)
	{
		for(String s : aliases)
			d_aliases.put(s, val);
	}

	public void removeAlias(String str)
	{
		d_aliases.remove(str);
	}

	/** Parses text that is not an alias. */
	protected abstract T parse(String s) throws ParseException;

	/** Formats a value that has no alias (never null). */
	protected abstract String toString(T val);

	/** @return the value for a plain number (for a quantity: the number in the display unit) */
	public abstract T fromNumber(double number);

	/** @return the text of the value: its first alias, or the formatted value */
	public String formatValue(T val)
	{
		for(Map.Entry<String, T> entry : d_aliases.entrySet())
		{
			if(Objects.equals(val, entry.getValue()))
				return entry.getKey();
		}
		return val == null ? "" : toString(val);
	}

	/** @return the value of the (trimmed) text: an aliased value or the parsed text */
	public T parseValue(String text) throws ParseException
	{
		String s = text.trim();
		if(d_aliases.containsKey(s))
			return d_aliases.get(s);
		return parse(s);
	}

	@SuppressWarnings("unchecked")
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		String text = formatValue((T) obj);
		toAppendTo.append(text);
		pos.setBeginIndex(0);
		pos.setEndIndex(text.length());
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source) throws ParseException
	{
		return parseValue(source);
	}

	/** Takes the rest of the source; on failure the error index is set and null returned. */
	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		try
		{
			T val = parseValue(source.substring(pos.getIndex()));
			pos.setIndex(source.length());
			return val;
		}
		catch(ParseException e)
		{
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
	}
}
