package eltabex.gui;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

/**
 * Text format of a named model object: an object is shown as its name, and a name is parsed into
 * the object of the given type with that name found anywhere below a composite of the model.
 */
public class NamedObjFormat<T extends IPyroObject> extends Format {

	private static final long serialVersionUID = 5962181045390213436L;

	private final PyroMod d_model;
	private final Composite<?> d_root;
	private final Class<T> d_type;

	/**
	 * @param model the model that holds root; it is read-locked during look-ups
	 * @param root the composite searched (deeply) for names
	 * @param type the type of the objects
	 */
	public NamedObjFormat(PyroMod model, Composite<?> root, Class<T> type) {
		d_model = model;
		d_root = root;
		d_type = type;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// Null and objects of other types are formatted as an empty name.
		String name = d_type.isInstance(obj) ? Util.getName((IPyroObject) obj) : "";
		toAppendTo.append(name);
		// The field covers the name from 0, not counted from any text already in toAppendTo.
		pos.setBeginIndex(0);
		pos.setEndIndex(name.length());
		return toAppendTo;
	}

	/** Finds the object named by the whole (trimmed) text; on failure the error index is set. */
	@Override
	public T parseObject(String source, ParsePosition pos) {
		// The rest of the text from the index on is the name; surrounding spaces are ignored.
		String name = source.substring(pos.getIndex()).trim();
		T obj = find(name);
		if (obj == null) {
			// On failure, the parse index is left where it was.
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
		// On success, the whole rest of the text counts as consumed.
		pos.setIndex(source.length());
		return obj;
	}

	@Override
	public T parseObject(String source) throws ParseException {
		T obj = find(source.trim());
		if (obj == null)
			throw new ParseException(String.format(Intl.intl("There is no object named \"%s\"."), source.trim()), 0);
		return obj;
	}

	private T find(String name) {
		// An empty name never matches, so empty text fails to parse.
		if (name.isEmpty())
			return null;
		// The read lock is released even when the search throws.
		try (PyroMod.Lock lock = d_model.beginRead()) {
			return d_root.find(name, d_type, true);
		}
	}
}
