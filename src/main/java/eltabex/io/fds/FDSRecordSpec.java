/*
 * Describes the fields of one FDS record type and how each field's value is written as
 * "NAME=value" text and read back one subscripted value at a time. Every Field supplies cloning,
 * rendering, its dimensions and index offsets, and a set method that parses one input value into
 * an existing value. Single fields parse and render one scalar. ListFld grows a list as subscripts
 * arrive, while ArrayFld fills a fixed-shape FDSArray and writes only the non-null stretch of each
 * innermost row. While writing text, every render method records syntax-highlight spans in a
 * SyntaxMap, each span paired in order with the characters it covers.
 */
package eltabex.io.fds;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.io.StringPrintWriter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ValueRange;
import thunderheadeng.util.theUtil;

public class FDSRecordSpec {

	public final String rectype;
	/**
	 * Keyed by Field.name; adding a second field with the same name replaces the first.
	 */
	public final Map<String,Field> fields;

	public FDSRecordSpec(String type) {
		this.rectype = type;
		fields = new HashMap<>();
	}

	public void addField(Field f) {
		fields.put(f.name, f);
	}

	/**
	 * The field name must be registered, otherwise field is null here; the value is compared with
	 * the field's initial value through theUtil.equal.
	 */
	public boolean isDefault(String fieldName, Object value) {
		@SuppressWarnings("rawtypes")
		FDSRecordSpec.Field field = fields.get(fieldName);
		return theUtil.equal(value, field.initialValue);
	}


	public Pair<String,String> renderField(FDSRenderProps renderProps, String fieldName, Object value)
	{
		@SuppressWarnings("unchecked")
		FDSRecordSpec.Field<Object> field = (FDSRecordSpec.Field<Object>)fields.get(fieldName);
		String str = field.render(renderProps, value);
		// The rendered text is split at the first '=' only, so a string value that itself
		// contains '=' stays whole; empty rendered text gives an empty value.
		String[] parts = str.split("=", 2);
		// A rendering without '=' is only accepted when it is blank, as empty lists and arrays
		// render "".
		assert(parts.length == 2 || str.trim().isEmpty());
		// Example: "TITLE='a=b'" gives the pair ("TITLE", "'a=b'").
		String strName = parts[0].trim();
		String strValue = (parts.length > 1) ? parts[1].trim() : "";
		return new Pair<>(strName, strValue);
	}


	/**
	 * Describes one named field: its default value, how to copy and render a value, and how to
	 * store one parsed input value at given subscripts.
	 */
	public static abstract class Field<T> {
		public final String name;
		public final T initialValue; // null if no default
		/**
		 * Declared as a supertype bound so raw classes such as List.class can describe generic
		 * values like List<T>.
		 */
		public final Class<? super T> clazz;

		public Field(String name, T initialValue, Class<? super T> clazz) {
			this.name = name;
			this.initialValue = initialValue;
			this.clazz = clazz;
		}

		/**
		 * Copies through cloneValue, so list and array defaults are copied element by element
		 * rather than handed out as the shared initial value.
		 */
		public T newInitialValue() { return (initialValue != null) ? cloneValue(initialValue) : null; }

		public abstract T cloneValue(T val);

		/**
		 * Starts from a fresh SyntaxMap whose spans are then discarded, for callers that only need
		 * the text.
		 */
		public String render(FDSRenderProps props, T val) { return render(props, val, new SyntaxMap()); }
		public abstract String render(FDSRenderProps props, T val, SyntaxMap sMap);

		// these functions are used when reading the field back in
		public abstract int[] getDimensions();
		/**
		 * The index number written for position zero in each dimension; set subtracts it from
		 * incoming subscripts and rendering adds it back.
		 */
		public abstract int[] getIndexOffsets();
		/**
		 * Takes the current value (possibly null) and the raw text of one value, and returns the
		 * value to store, which may be a new object.
		 */
		public abstract T set(T existing, int[] subscripts, String value) throws ParseException;
	}


	public static abstract class SingleField<T> extends Field<T> {

		public SingleField(String name, T initialValue, Class<T> clazz) {
			super(name, initialValue, clazz);
		}

		protected abstract T parse(String val) throws ParseException;

		protected abstract String renderVal(FDSRenderProps props, T val, SyntaxMap sMap);

		@Override
		public T set(T existing, int[] subscripts, String value) throws ParseException {
			// a single field ignores the subscripts
			if (value == null)
				return existing;  // no value given, keep the existing one
			else
				return parse(value);
		}
		@Override public int[] getDimensions() { return new int[] { 1 }; }
		@Override public int[] getIndexOffsets() { return new int[] { 1 }; }

		@Override
		public String render(FDSRenderProps props, T val, SyntaxMap sMap) {
			// Marks the name as a keyword and '=' as special, then renderVal adds its own span for
			// the value, matching the order of the returned text.
			sMap.putSmart(name.length(), "SYMBOL_KEYWORD");
			sMap.putSmart(1, "SYMBOL_SPECIAL");   // the '='
			return name + "=" + renderVal(props, val, sMap);
		}
	}

	public static class StringFld extends SingleField<String> {
		public StringFld(String name, String initialValue) {
			super(name, initialValue, String.class);
		}

		@Override
		protected String parse(String strVal) {
			// Strips one pair of matching outer quotes and turns each doubled quote of that kind
			// into one, e.g. 'it''s' gives it's and 'ab" is left as is; text shorter than two
			// characters is returned unchanged.
			String result = strVal;
			if (strVal.length() >= 2) {
				// do we have matching nested quotes we need to get rid of?
				String replChar = null;
				int lastIx = strVal.length() - 1;
				if ((strVal.charAt(0) == '"') && (strVal.charAt(lastIx) == '"'))
					replChar = "\"";
				else if ((strVal.charAt(0) == '\'') && (strVal.charAt(lastIx) == '\''))
					replChar = "'";

				if (replChar != null) {
					if (strVal.length() == 2) {
						// the string was just a single set of quotes
						result = "";
					} else {
						result = strVal.substring(1, lastIx);
						// Only the enclosing quote kind is undoubled, so "a''b" stays a''b.
						result = result.replace((replChar+replChar), replChar);
					}
				}
			}

			return result;
		}

		/**
		 * Strings are immutable, so the same reference serves as the copy.
		 */
		@Override public String cloneValue(String val) { return val; }

		@Override
		public String renderVal(FDSRenderProps props, String val, SyntaxMap sMap) {
			// first make sure we escaped the string
			String valString = "'" + val.replace("'", "''") + "'";  // need to escape any single quote marks in the text
			// The span covers the surrounding quotes too; e.g. it's is written as 'it''s', which
			// parse turns back into it's.
			sMap.putSmart(valString.length(), "SYMBOL_REFERENCE");
			return valString;
		}
	}

	public static class BooleanFld extends SingleField<Boolean> {
		public BooleanFld(String name, Boolean initialValue) {
			super(name, initialValue, Boolean.class);
		}

		@Override
		protected Boolean parse(String strVal) throws ParseException {
			// Only the start is checked after upper-casing, so ".true.", "T" and "false" are all
			// accepted; text such as "yes" raises a ParseException at offset 0.
			String str = strVal.toUpperCase();
			if (str.startsWith(".T") || str.startsWith("T"))
				return true;
			else if (str.startsWith(".F") || str.startsWith("F"))
				return false;
			else
				throw new ParseException(Intl.intl("Unrecognized logical value specified."), 0); //$NON-NLS-1$
		}

		@Override public Boolean cloneValue(Boolean val) { return val; }

		@Override
		public String renderVal(FDSRenderProps props, Boolean val, SyntaxMap sMap) {
			// render as a Fortran logical literal
			String valString = val ? ".TRUE." : ".FALSE."; //$NON-NLS-1$ //$NON-NLS-2$
			sMap.putSmart(valString.length(), "SYMBOL_REFERENCE");
			return valString;
		}
	}

	/**
	 * Adds a range check after parsing, using a ValueRange chosen at construction.
	 */
	public static abstract class NumericField<T> extends SingleField<T> {
		public final ValueRange<T> range;
		public NumericField(String name, T initialValue, ValueRange<T> range, Class<T> clazz) {
			super(name, initialValue, clazz);
			this.range = range;
		}

		protected abstract T parseUnchecked(String strValue) throws ParseException;

		@Override
		protected T parse(String strVal) throws ParseException {
			T value = parseUnchecked(strVal);
			// A value outside the range raises a ParseException naming the field and describing
			// the allowed range; exceptions from parseUnchecked pass through unchanged.
			if (!range.checkValue(value))
				throw new ParseException(String.format(Intl.intl("Invalid value for %1$s: %2$s"), name, range.describeRange()), 0);     //$NON-NLS-1$
			return value;
		}

		/**
		 * Returns the same reference rather than a copy.
		 */
		@Override public T cloneValue(T val) { return val; }
	}

	public static class IntFld extends NumericField<Integer> {
		public IntFld(String name, Integer initialValue) { this(name, initialValue, IntVR.UNBOUNDED); }
		public IntFld(String name, Integer initialValue, ValueRange<Integer> range) {
			super(name, initialValue, range, Integer.class);
		}

		@Override
		public Integer parseUnchecked(String strVal) {
			// Parsing as a double accepts forms such as "3.0" or "1e2"; non-numeric text raises
			// NumberFormatException rather than ParseException.
			Double dval = Double.parseDouble(strVal);
			Integer ival = dval.intValue();
			// intValue truncates toward zero, so "2.7" becomes 2 and "-2.7" becomes -2, each time
			// with a modal warning dialog; values beyond the int range are clamped to the int
			// limit and NaN becomes 0, and both also warn.
			if (dval.compareTo(ival.doubleValue()) != 0) {
				// warn that the fractional part was dropped
				String warn = String.format(Intl.intl("Floating-point value (%s) converted to integer (%s).\n"), dval, ival); //$NON-NLS-1$
				JOptionPane.showMessageDialog(null, warn, Intl.intl("Import Warning"), JOptionPane.WARNING_MESSAGE);   //$NON-NLS-1$
			}

			return ival;
		}

		@Override
		public String renderVal(FDSRenderProps props, Integer val, SyntaxMap sMap) {
			String valString = val.toString();
			sMap.putSmart(valString.length(), "SYMBOL_VALUE");
			return valString;
		}
	}

	public static class RgbFld extends DoubleFld {
		/**
		 * Its name is null, so SingleField.render cannot be used on it; ListFld and ArrayFld call
		 * only renderVal, parse and cloneValue on their element checker. The range accepts 0 to
		 * 255 inclusive.
		 */
		public RgbFld() { super(null, 0.0, DoubleVR.between(0.0, 255.0, true, true)); }

		@Override
		public String renderVal(FDSRenderProps props, Double val, SyntaxMap sMap) {
			// Truncates for output, so 127.9 is written as "127".
			String valString = Integer.toString(val.intValue());
			sMap.putSmart(valString.length(), "SYMBOL_VALUE");
			return valString;
		}
	}

	public static class DoubleFld extends NumericField<Double> {
		public DoubleFld(String name, Double initialValue) { this(name, initialValue, DoubleVR.UNBOUNDED); }
		public DoubleFld(String name, Double initialValue, ValueRange<Double> vr) {
			super(name, initialValue, vr, Double.class);
		}

		@Override
		public Double parseUnchecked(String strVal) {
			return Double.parseDouble(strVal);
		}

		@Override
		public String renderVal(FDSRenderProps props, Double val, SyntaxMap sMap) {
			// The number format comes from the render properties.
			String valString = props.renderDouble(val);
			sMap.putSmart(valString.length(), "SYMBOL_VALUE");
			return valString;
		}
	}

	public static class UnitDoubleFld extends NumericField<UnitDouble> {
		public final Unit unit;

		public UnitDoubleFld(String name, Double initialValue, Unit u) { this(name, initialValue, DoubleVR.UNBOUNDED, u); }
		public UnitDoubleFld(String name, Double initialValue, DoubleVR vr, Unit u) {
			// Both the default and the range bounds are taken in unit u; a null default stays
			// null.
			super(name, (initialValue == null) ? null : new UnitDouble(initialValue, u), UnitDoubleVR.from(vr, u), UnitDouble.class);
			this.unit = u;
		}

		@Override
		public UnitDouble parseUnchecked(String strVal) throws ParseException {
			// Input numbers are read as being in the field's unit.
			return new UnitDouble(Double.parseDouble(strVal), unit);
		}

		@Override
		public String renderVal(FDSRenderProps props, UnitDouble val, SyntaxMap sMap) {
			// The value is written as its amount in the field's unit via getValue(unit).
			String valString = props.renderDouble(val.getValue(unit));
			sMap.putSmart(valString.length(), "SYMBOL_VALUE");
			return valString;
		}

	}

	// list-valued field that grows as indices are set
	public static class ListFld<T> extends Field<List<T>> {

		/**
		 * Parses, renders and clones every element; only its parse, renderVal and cloneValue are
		 * used.
		 */
		public final SingleField<T> elementChecker;
		/**
		 * Added to the zero-based list position in output and subtracted from subscripts on input.
		 */
		private int d_ixOffset = 1;
		private boolean d_renderAsArray;

		public ListFld(String name, List<T> initialValue, SingleField<T> elementChecker) {
			super(name, initialValue, List.class);
			this.elementChecker = elementChecker;
			d_renderAsArray = false;
		}

		public void setIndexOffset(int offset) { d_ixOffset = offset; }

		@Override
		public List<T> cloneValue(List<T> val) {
			List<T> clone = new ArrayList<>(val.size());
			for (T elval : val)
				clone.add((elval != null) ? elementChecker.cloneValue(elval) : null);
			return clone;
		}

		/**
		 * Writes only the stretch from the first to the last non-null element; e.g. with offset 1,
		 * [null, a, b] gives NAME(2:3)=a,b and [a, null, c] gives NAME=a,,c, since subscripts are
		 * omitted when the stretch starts at position zero.
		 */
		public String renderStandard(FDSRenderProps props, List<T> values, SyntaxMap sMap) {
			int[] range = getArrayValRange(values);
			// An all-null list renders as empty text.
			if (range == null)
				return "";

			StringPrintWriter writer = new StringPrintWriter();

			sMap.putSmart(name.length(), "SYMBOL_KEYWORD");
			writer.write(name);
        	if (range[0] != 0) {
        		String ixStr = Integer.toString(offsetIx(range[0]));
        		sMap.putSmart(1, "SYMBOL_KEYWORD");
        		sMap.putSmart(ixStr.length(), "SYMBOL_VALUE");
        		writer.write("(" + ixStr);
        		if (range[1] != range[0]) {
        			ixStr = Integer.toString(offsetIx(range[1]));
        			sMap.putSmart(1, "SYMBOL_SPECIAL");
        			sMap.putSmart(ixStr.length(), "SYMBOL_VALUE");
        			writer.write(":" + offsetIx(range[1]));
        		}
        		sMap.putSmart(1, "SYMBOL_KEYWORD");
        		writer.write(")");
        	}

        	sMap.putSmart(1, "SYMBOL_SPECIAL");
        	writer.write("=");
        	printArrayVals(writer, props, values, range, elementChecker, sMap);

			return writer.toString();
		}

		/**
		 * Writes one NAME(i)= entry per element, each on a new indented line, with commas between
		 * entries and nothing after '=' for a null element; e.g. offset 1 and [a, b] give "\n
		 * X(1)=a,\n  X(2)=b".
		 */
		public String renderArray(FDSRenderProps props, List<T> values, SyntaxMap sMap) {
			try (StringPrintWriter writer = new StringPrintWriter()) {
				for (int i=0; i < values.size(); i++) {
					String ixStr = Integer.toString(offsetIx(i));
					// The keyword span covers the newline, two spaces, the name and '(' written
					// below, hence name.length() + 4.
					sMap.putSmart(name.length() + 4, "SYMBOL_KEYWORD");
					sMap.putSmart(ixStr.length(), "SYMBOL_VALUE");
					sMap.putSmart(1, "SYMBOL_KEYWORD");  // the ')'
					sMap.putSmart(1, "SYMBOL_SPECIAL");   // the '='
					writer.print("\n  " + name + "(" + ixStr + ")=");
					if (values.get(i) != null)
						writer.print(elementChecker.renderVal(props, values.get(i), sMap));
					if ((i+1) != values.size()) {
						sMap.putSmart(1, "SYMBOL_SPECIAL");   // the comma
						writer.print(',');
					}
				}

				return writer.toString();
			}
		}

		@Override
		public String render(FDSRenderProps props, List<T> values, SyntaxMap sMap) {
			if (values.isEmpty())
				return "";  // empty lists are not written

			if (!d_renderAsArray)
				return renderStandard(props, values, sMap);
			else
				return renderArray(props, values, sMap);
		}

		private int offsetIx(int ix) { return ix + d_ixOffset; }
		private int unoffsetIx(int ix) { return ix - d_ixOffset; }

		/**
		 * A list reports a near-maximum size because set grows it to reach any index.
		 */
		@Override
		public int[] getDimensions() { return new int[] { Integer.MAX_VALUE - 1 }; }

		@Override
		public int[] getIndexOffsets() { return new int[] { d_ixOffset }; }

		@Override
		public List<T> set(List<T> existing, int[] subscripts, String value) throws ParseException {
			assert(subscripts.length == 1);
			T val = (value != null) ? elementChecker.parse(value) : null;

			if (existing == null)
				existing = new ArrayList<>();

			// since for lists, we always expand them if needed...we don't really care if the value
        	// will fit or not
			int ix = unoffsetIx(subscripts[0]);
			if (ix < 0)
				return existing;  // it was negative, so we really don't care

			// Pads with nulls up to the target position so set(ix) stays in bounds.
			for (int m=existing.size(); m <= ix; m++)
				existing.add(null);
			existing.set(ix, val);
			return existing;
		}

		/**
		 * Returns this so it can be chained after the constructor.
		 */
		public ListFld<T> setRenderAsArray(boolean asArray) {
			d_renderAsArray = asArray;
			return this;
		}

		public boolean isRenderedAsArray() { return d_renderAsArray; }

	}

	public static class ArrayFld<T> extends Field<FDSArray<T>> {
		public final SingleField<T> elementChecker;
		/**
		 * Fixed shape; set ignores subscripts outside it rather than growing the array.
		 */
		public final int[] dimensions;

		/**
		 * Per-dimension index offsets, each 1 unless changed by setIndexOffsets.
		 */
		private int[] d_ixOffsets;
		private boolean d_allowFrontPackedRendering = false;
		/**
		 * When set, an innermost index range is written before the outer indices, e.g. (1:2,1)
		 * instead of (1,1:2).
		 */
		private boolean d_reverseMutliDimenionRendering = false;

		public ArrayFld(String name, FDSArray<T> initialValue, SingleField<T> elementChecker) {
			super(name, initialValue, FDSArray.class);
			this.elementChecker = elementChecker;
			// This constructor needs a non-null initial value, whose dimensions fix the field's
			// shape.
			assert(initialValue != null);
			dimensions = initialValue.getDimensions();

			d_ixOffsets = new int[dimensions.length];
			Arrays.fill(d_ixOffsets, 1);
		}

		public ArrayFld(String name, SingleField<T> elementChecker, int[] dimensions) {
			super(name, null, FDSArray.class);
			this.elementChecker = elementChecker;
			this.dimensions = dimensions;
			this.d_ixOffsets = new int[dimensions.length];
			Arrays.fill(d_ixOffsets, 1);
		}

		/**
		 * E.g. (name, checker, 3, 4) gives dimensions {3, 4}.
		 */
		public ArrayFld(String name, SingleField<T> elementChecker, int firstDim, int... otherDims) {
			super(name, null, FDSArray.class);
			this.elementChecker = elementChecker;
			dimensions = new int[1 + otherDims.length];
			dimensions[0] = firstDim;
			for (int i=0; i < otherDims.length; i++)
				dimensions[i + 1] = otherDims[i];
			this.d_ixOffsets = new int[dimensions.length];
			Arrays.fill(d_ixOffsets, 1);
		}

		public ArrayFld<T> setRenderPacked(boolean flag) { d_allowFrontPackedRendering = flag; return this; }

		public ArrayFld<T> setReverseMultiDimension(boolean flag) { d_reverseMutliDimenionRendering = flag; return this; }

		public void setIndexOffsets(int... offsets) {
			assert(offsets.length == d_ixOffsets.length);
			// The given array is stored as is, so later changes to it change this field's offsets.
			d_ixOffsets = offsets;
		}

		@Override
		public FDSArray<T> cloneValue(FDSArray<T> val) {
			// copy element by element so that each value is cloned by the element checker
			FDSArray<T> clone = new FDSArray<T>(val.getDimensions());
			// Walks the base array by position and copies each non-null element through the
			// element checker.
			Object baseArray = val.getBaseArray();
			Object cloneBaseArray = clone.getBaseArray();
			for (int m=0; m < Array.getLength(baseArray); m++) {
				@SuppressWarnings("unchecked")
				T elval = (T)Array.get(baseArray, m);
				if (elval != null)
					Array.set(cloneBaseArray, m, elementChecker.cloneValue(elval));
			}

			return clone;
		}

		@Override
		public String render(FDSRenderProps props, FDSArray<T> val, SyntaxMap sMap) {
			if (val.isEmpty())
				return ""; //$NON-NLS-1$

			// if we have the ability to render as front-packed and that it's front-packed, then we do so
			if (d_allowFrontPackedRendering && val.isFrontPacked()) {
				List<T> valsList = val.getFrontPackedValsAsList();
				return renderFrontPacked(props, valsList, sMap);
			} else {
				StringPrintWriter writer = new StringPrintWriter();
				// Starts the recursion at the first dimension with a zeroed index vector and no
				// entries written yet.
				render(writer, props, val, 0, new int[dimensions.length], 0, sMap);
				return writer.toString();
			}
		}

		/**
		 * Writes NAME= followed by every value in the list, with empty text between commas for a
		 * null inside it.
		 */
		public String renderFrontPacked(FDSRenderProps props, List<T> vals, SyntaxMap sMap) {
			StringPrintWriter writer = new StringPrintWriter();

			sMap.putSmart(name.length(), "SYMBOL_KEYWORD");
			sMap.putSmart(1, "SYMBOL_SPECIAL");   // the '='
			writer.write(name);
			writer.write("=");

			int[] range = new int[] { 0, vals.size() - 1 };
			printArrayVals(writer, props, vals, range, elementChecker, sMap);

			return writer.toString();
		}

		/**
		 * The first dimension forms the outermost loop, so the last index varies fastest. Each
		 * innermost row is collected, skipped if all null, or written as NAME(subscripts)=values.
		 * numWritten is threaded through the recursion so the field separator goes only between
		 * entries. Example: dimensions {2, 3}, offsets 1, row 0 = [a, b, null] and row 1 all null
		 * give "NAME(1,1:2)=a,b".
		 */
		public int render(PrintWriter writer, FDSRenderProps props, FDSArray<T> val, int dimIx, int[] ixes, int numWritten, SyntaxMap sMap) {
			if (dimIx < dimensions.length - 1) {
				// recurse more
				for (int m=0; m < dimensions[dimIx]; m++) {
					ixes[dimIx] = m;
					numWritten = render(writer, props, val, dimIx + 1, ixes, numWritten, sMap);
				}
			} else {
				// render it

				// probe the leaf to figureout what parts we have written and what parts we didnt
				List<T> vals = new ArrayList<>(dimensions[dimIx]);
				for (int m=0; m < dimensions[dimIx]; m++) {
					ixes[dimIx] = m;
					vals.add(val.get(ixes));
				}

				// A row with no non-null value leaves the count unchanged and writes nothing.
				int[] range = getArrayValRange(vals);
				if (range == null)
					return numWritten;

				// now we actually do the output
				if (numWritten > 0){
					sMap.putSmart(props.getFieldSep().length(), "SYMBOL_SPECIAL");   // the field separator
					writer.print(props.getFieldSep());
				}
				sMap.putSmart(name.length(), "SYMBOL_KEYWORD");
				writer.print(name);
				renderArraySubscripts(writer, dimIx, ixes, range, sMap);
				sMap.putSmart(1, "SYMBOL_SPECIAL");   // the '='
				writer.print('=');
				printArrayVals(writer, props, vals, range, elementChecker, sMap);

				numWritten++;
			}

			return numWritten;
		}

		private void renderArraySubscripts(PrintWriter writer, int dimIx, int[] ixes, int[] range, SyntaxMap sMap) {
			// Subscripts are dropped only for a one-dimensional array whose non-null stretch fills
			// the whole dimension: size 3 with [a, b, c] gives NAME=a,b,c, but [null, b, c] gives
			// NAME(2:3)=b,c.
			if (!((dimensions.length == 1) && (range[0] == 0) && (range[1] == dimensions[dimIx]-1))) {
				sMap.putSmart(1, "SYMBOL_KEYWORD");  // the '('
				writer.print('(');
				// A single-element range falls through to the normal order below, e.g. (1,3).
				if (d_reverseMutliDimenionRendering && (range[0] != range[1])) {
					String offsetStr = Integer.toString(offsetIx(dimIx, range[0]));
					sMap.putSmart(offsetStr.length(), "SYMBOL_VALUE");
					writer.print(offsetStr);

					offsetStr = Integer.toString(offsetIx(dimIx, range[1]));
					sMap.putSmart(1, "SYMBOL_SPECIAL");   // the ':'
					sMap.putSmart(offsetStr.length(), "SYMBOL_VALUE");
					writer.print(":" + offsetStr + ",");

					sMap.putSmart(1, "SYMBOL_SPECIAL");   // the ','
					// These outer indices are separated by commas.
					for (int m=0; m < dimIx; m++) {
						if (m > 0) {
							sMap.putSmart(1, "SYMBOL_SPECIAL");   // the ','
							writer.print(',');
						}
						offsetStr = Integer.toString(offsetIx(m, ixes[m]));
						sMap.putSmart(offsetStr.length(), "SYMBOL_VALUE");
						writer.print(offsetStr);
					}
				} else {
					for (int m=0; m < dimIx; m++) {
						String offsetStr = Integer.toString(offsetIx(m, ixes[m]));
						sMap.putSmart(offsetStr.length(), "SYMBOL_VALUE");
						sMap.putSmart(1, "SYMBOL_SPECIAL");   // the ','
						writer.print(offsetStr + ",");
					}

					String offsetStr = Integer.toString(offsetIx(dimIx, range[0]));
					sMap.putSmart(offsetStr.length(), "SYMBOL_VALUE");
					writer.print(offsetStr);
					if (range[0] != range[1]){
						offsetStr = Integer.toString(offsetIx(dimIx, range[1]));
						sMap.putSmart(1, "SYMBOL_SPECIAL");   // the ':'
						sMap.putSmart(offsetStr.length(), "SYMBOL_VALUE");
						writer.print(":" + offsetStr);
					}
				}
				sMap.putSmart(1, "SYMBOL_KEYWORD");  // the ')'
				writer.print(')');
			}
		}

		private int offsetIx(int dimix, int ix) { return ix + d_ixOffsets[dimix]; }
		private int unoffsetIx(int dimix, int ix) { return ix - d_ixOffsets[dimix]; }

		@Override
		public int[] getDimensions() { return dimensions; }

		@Override
        public int[] getIndexOffsets() {
        	return d_ixOffsets;
        }

		@Override
		public FDSArray<T> set(FDSArray<T> existing, int[] subscripts, String value) throws ParseException {
			// Subscripts are converted by the per-dimension offsets; one outside its dimension
			// makes set return existing unchanged, e.g. size 3, offset 1 and subscript 4 give
			// index 3, which is ignored. A null existing still becomes a new empty array first.
			assert(subscripts.length == dimensions.length);
			T val = (value != null) ? elementChecker.parse(value) : null;

			if (existing == null)
				existing = new FDSArray<>(dimensions);

			int[] ixes = new int[subscripts.length];
			for (int m=0; m < subscripts.length; m++) {
				ixes[m] = unoffsetIx(m, subscripts[m]);
				// if the value will not fit in our current array, we don't really care as we can't expand them
				// any futher...thus we just ignore it
				if ((ixes[m] >= dimensions[m]) || (ixes[m] < 0))
					return existing;
			}
			existing.set(val, ixes);
			return existing;
		}

	}

	/**
	 * Returns the first and last non-null positions, or null when there are none; e.g. [null, a,
	 * null, b] gives {1, 3}. The starting values -1 and -2 make an empty or all-null list fail
	 * begin <= end.
	 */
	private static <T> int[] getArrayValRange(List<? extends T> vals) {
		int begin = -1;
		int end = -2;
		for (int m=0; m < vals.size(); m++)
			if (vals.get(m) != null) {
				if (begin == -1)
					begin = m;
				end = m;
			}

		if (begin > end)
			return null;
		else
			return new int[] { begin, end };
	}

	/**
	 * Prints positions range[0] through range[1] inclusive with a comma between neighbours; a null
	 * element prints nothing, leaving adjacent commas.
	 */
	private static <T> void printArrayVals(PrintWriter writer, FDSRenderProps props, List<? extends T> vals, int[] range, SingleField<T> elRenderer, SyntaxMap sMap) {
		for (int m=range[0]; m <= range[1]; m++) {
			if (m != range[0]) {
				sMap.putSmart(1, "SYMBOL_SPECIAL");
				writer.print(",");
			}
			T elval = vals.get(m);
			if (elval != null) {
				writer.print(elRenderer.renderVal(props, elval, sMap));
			}
		}
	}

}
