/*
 * Describes one record type as a set of named field descriptors, each of which turns a raw text
 * value into a typed value and back into "NAME=value" text. Single fields parse the whole string,
 * and numeric ones range-check it. List and array fields hand each element to a single-field
 * checker and store it at a subscript shifted by a per-dimension index offset, 1 unless set
 * otherwise. Rendering writes only the span from the first to the last non-null element, with
 * commas between values and empty slots left blank. Decimal formatting and the separator between
 * array rows come from the FDSRenderProps passed in.
 */
package eltabex.legacy_2012_1.io.fds;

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
import eltabex.legacy_2012_1.thunderheadeng.io.StringPrintWriter;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;
import eltabex.legacy_2012_1.thunderheadeng.util.ValueRange;

/**
 * Pairs a record type string with its fields keyed by field name.
 */
public class FDSRecordSpec {

    public final String rectype;
    public final Map<String, Field> fields;

    public FDSRecordSpec(final String type) {
        rectype = type;
        fields = new HashMap<String, Field>();
    }

    public void addField(final Field field) {
        // A later field with the same name replaces the earlier one in the map, and map iteration
        // order is unspecified.
        fields.put(field.name, field);
    }

    /**
     * The class is typed as Class<? super T> so that generic containers can pass a raw class such
     * as List.class.
     */
    public static abstract class Field<T> {

        public final String name;
        public final T initialValue;
        public final Class<? super T> clazz;

        public Field(final String name, final T initialValue, final Class<? super T> clazz) {
            this.name = name;
            this.initialValue = initialValue;
            this.clazz = clazz;
        }

        public T newInitialValue() {
            // Cloning keeps callers that mutate the result, such as list and array set(), from
            // altering the shared initialValue; a null initial value stays null.
            return (initialValue != null) ? cloneValue(initialValue) : null;
        }

        abstract public T cloneValue(final T val);
        abstract public String render(final FDSRenderProps props, final T val);

        public abstract int[] getDimensions();
        public abstract int[] getIndexOffsets();

        /**
         * Returns the value the caller should store; container fields may mutate and return
         * existing, or create it when it is null.
         */
        public abstract T set(T existing, int[] subscripts, String value) throws ParseException;
    }

    public static abstract class SingleField<T> extends Field<T> {

        public SingleField(final String name, final T initialValue, final Class<T> clazz) {
            super(name, initialValue, clazz);
        }

        protected abstract T parse(String strVal) throws ParseException;

        protected abstract String renderVal(FDSRenderProps props, T val);

        @Override
        public T set(T existing, int[] subscripts, String value) throws ParseException {
            // A null value keeps the existing value, and subscripts are ignored because a single
            // field has one slot.
            if (value == null) return existing;
            return parse(value);
        }

        @Override
        public int[] getDimensions() { return new int[] {1}; }

        @Override
        public int[] getIndexOffsets() { return new int[] {1}; }

        @Override
        public String render(final FDSRenderProps props, final T val) {
            return name + "=" + renderVal(props, val);
        }
    }

    public static class StringFld extends SingleField<String> {

        public StringFld(final String name, final String initialValue) {
            super(name, initialValue, String.class);
        }

        @Override
        protected String parse(final String strVal) {
            // Example: 'it''s' becomes it's, "" becomes the empty string, and 'abc" (mismatched
            // quotes) or a one-character input is returned unchanged.
            String result = strVal;

            // Strip matching outer quotes and unescape doubled quote characters of the same kind
            String replChar = null;

            int lastIx = strVal.length() - 1;
            if (strVal.length() >= 2) {
                if (strVal.charAt(0) == '"' && strVal.charAt(lastIx) == '"') {
                    replChar = "\"";
                } else if (strVal.charAt(0) == '\'' && strVal.charAt(lastIx) == '\'') {
                    replChar = "'";
                }
                if (replChar != null) {
                    if (strVal.length() == 2) {
                        result = "";
                    } else {
                        result = strVal.substring(1, lastIx);
                        result = result.replace(replChar + replChar, replChar);
                    }
                }
            }
            return result;
        }

        @Override
        public String cloneValue(String val) {
            // Strings are immutable, so they can be reused in clones
            return val;
        }

        @Override
        public String renderVal(final FDSRenderProps props, final String val) {
            // Always writes single quotes and doubles any inner single quote, so it's renders as
            // 'it''s', which parse() turns back into it's.
            return "'" + val.replace("'", "''") + "'";
        }
    }

    public static class BooleanFld extends SingleField<Boolean> {

        public BooleanFld(final String name, final Boolean initialValue) {
            super(name, initialValue, Boolean.class);
        }

        @Override
        protected Boolean parse(String strVal) throws ParseException {
            // Only the prefix is checked after upper-casing, so true, .t. and T all give TRUE; an
            // empty or unmatched string throws with error offset 0.
            strVal = strVal.toUpperCase();

            if (strVal.startsWith(".T") || strVal.startsWith("T")) {
                return Boolean.TRUE;
            }
            if (strVal.startsWith(".F") || strVal.startsWith("F")) {
                return Boolean.FALSE;
            }

            throw new ParseException(Intl.intl("Unrecognized logical value specified."), 0);
        }

        @Override
        public Boolean cloneValue(Boolean val) {
            // Booleans are immutable, so they can be reused in clones
            return val;
        }

        @Override
        public String renderVal(final FDSRenderProps props, final Boolean val) {
            return val.booleanValue() ? ".TRUE." : ".FALSE.";
        }
    }

    public static abstract class NumericField<T> extends SingleField<T> {

        public final ValueRange<T> range;

        public NumericField(final String name, final T initialValue, final ValueRange<T> range, final Class<T> clazz) {
            super(name, initialValue, clazz);

            this.range = range;
        }

        protected abstract T parseUnchecked(final String strVal) throws ParseException;

        @Override
        protected T parse(final String strVal) throws ParseException {
            T value = parseUnchecked(strVal);
            // The range check runs after the text has been parsed, and a failure reports the field
            // name and the allowed range.
            if (! range.checkValue(value)) {
                throw new ParseException(String.format(Intl.intl("Invalid value for %1$s: %2$s"), name, range.describeRange()), 0);
            }
            return value;
        }

        @Override
        public T cloneValue(final T val) {
            // Numeric values are immutable, so they can be reused in clones
            return val;
        }
    }

    public static class IntFld extends NumericField<Integer> {

        public IntFld(final String name, final Integer initialValue) {
            this(name, initialValue, IntVR.UNBOUNDED);
        }

        public IntFld(final String name, final Integer initialValue, final ValueRange<Integer> range) {
            super(name, initialValue, range, Integer.class);
        }

        @Override
        public Integer parseUnchecked(final String strVal) {
            // Non-numeric text makes parseDouble throw NumberFormatException, which is unchecked,
            // not ParseException; intValue truncates toward zero, so 3.7 gives 3 and -2.5 gives
            // -2.
            Double dval = Double.parseDouble(strVal); // accepts floating-point input, which is truncated to an integer
            Integer ival = dval.intValue();

            // Any lost fraction triggers a modal dialog that blocks the calling thread, and this
            // includes values beyond int range, which intValue clamps to the int limits.
            if (dval.compareTo(ival.doubleValue()) != 0) {
                // Value had a fractional part; notify the user that it has been converted
                String warn = String.format(Intl.intl("Floating-point value (%s) converted to integer (%s).\n"), dval, ival);
                JOptionPane.showMessageDialog(null, warn, Intl.intl("Import Warning"), JOptionPane.WARNING_MESSAGE);
            }

            return ival;
        }

        @Override
        public String renderVal(final FDSRenderProps props, final Integer val) {
            return val.toString();
        }
    }

    /**
     * Accepts 0 through 255 inclusive with initial value 0; the name is null, so its renderVal is
     * the part that matters.
     */
    public static class RgbFld extends DoubleFld {

        public RgbFld() {
            super(null, Double.valueOf(0), DoubleVR.between(0.0, 255.0, true, true));
        }

        @Override
        public String renderVal(final FDSRenderProps props, final Double val) {
            // Color components are written out truncated to integers
            int ival = val.intValue();
            // Truncates rather than rounds: 127.9 is written as 127.
            return Integer.toString(ival);
        }
    }

    public static class DoubleFld extends NumericField<Double> {

        public DoubleFld(final String name, final Double initialValue) {
            this(name, initialValue, DoubleVR.UNBOUNDED);
        }

        public DoubleFld(final String name, final Double initialValue, final ValueRange<Double> vr) {
            super(name, initialValue, vr, Double.class);
        }

        @Override
        public Double parseUnchecked(final String strVal) {
            return Double.parseDouble(strVal);
        }

        @Override
        public String renderVal(final FDSRenderProps props, final Double val) {
            // The output format depends entirely on the formatter currently installed in props.
            return props.renderDouble(val);
        }
    }

    public static class UnitDoubleFld extends NumericField<UnitDouble> {

        public final Unit unit;

        public UnitDoubleFld(final String name, final Double initialValue, final Unit u) {
            this(name, initialValue, DoubleVR.UNBOUNDED, u);
        }

        public UnitDoubleFld(final String name, final Double initialValue, final DoubleVR vr, final Unit u) {
            // The plain initial number and the plain range are both taken as being in unit u and
            // wrapped accordingly.
            super(name, (initialValue == null) ? null : new UnitDouble(initialValue, u), UnitDoubleVR.from(vr, u), UnitDouble.class);
            unit = u;
        }

        @Override
        public UnitDouble parseUnchecked(final String strVal) throws ParseException {
            // Input text is read as a magnitude in this field's unit; renderVal converts back to
            // the same unit, so the round trip keeps the number.
            return new UnitDouble(Double.parseDouble(strVal), unit);
        }

        @Override
        public String renderVal(final FDSRenderProps props, final UnitDouble val) {
            return props.renderDouble(val.getValue(unit));
        }
    }

    public static class ListFld<T> extends Field<List<T>> {

        /**
         * Parses, clones and renders each element; only its renderVal is used when printing, so
         * its own name never appears.
         */
        public final SingleField<T> elementChecker;

        /**
         * With the default offset 1, subscript 1 maps to list index 0.
         */
        private int d_ixOffset = 1;

        public ListFld(final String name, final List<T> initialValue, final SingleField<T> elementChecker) {
            super(name, initialValue, List.class);

            this.elementChecker = elementChecker;
        }

        public void setIndexOffset(final int offset) {
            d_ixOffset = offset;
        }

        @Override
        public List<T> cloneValue(final List<T> val) {
            // Element clones go through the checker, and null slots stay null at the same
            // positions.
            List<T> clone = new ArrayList<T>(val.size());

            for (T elval : val) {
                T newVal = (elval != null) ? elementChecker.cloneValue(elval) : null;

                clone.add(newVal);
            }

            return clone;
        }

        public String render(final FDSRenderProps props, final List<T> values) {
            // An empty list renders as nothing, not as "NAME=".
            if (values.isEmpty()) {
                return "";
            }

            // Leading and trailing nulls are trimmed, and inner nulls print as empty slots:
            // [null,5,null,7] with offset 1 gives NAME(2:4)=5,,7. When the span starts at index 0
            // the subscript is omitted, so [3,4] gives NAME=3,4.
            int[] range = getArrayValRange(values);
            if (range == null) {
                return ""; // empty
            }

            StringPrintWriter writer = new StringPrintWriter();

            writer.write(name);
            if (range[0] != 0) {
                writer.write("(" + offsetIx(range[0]));
                if (range[1] != range[0]) {
                    writer.write(":" + offsetIx(range[1]));
                }
                writer.write(")");
            }
            writer.write("=");

            printArrayVals(writer, props, values, range, elementChecker);

            return writer.toString();
        }

        private int offsetIx(final int ix) {
            return ix + d_ixOffset;
        }

        private int unoffsetIx(final int ix) {
            return ix - d_ixOffset;
        }

        /**
         * Returns an effectively unlimited size because the list grows on demand in set().
         */
        @Override
        public int[] getDimensions() {
            // High number that can accommodate any index the UI will check against
            return new int[] {Integer.MAX_VALUE - 1};
        }

        @Override
        public int[] getIndexOffsets() {
            return new int[] {d_ixOffset};
        }

        @Override
        public List<T> set(List<T> existing, int[] subscripts, String value) throws ParseException {
            // The subscript-count check only runs when assertions are enabled.
            assert(subscripts.length == 1);

            // The value is parsed before the index is checked, so bad text throws even for an
            // ignored subscript; a null value clears the slot to null.
            T val = (value != null) ? elementChecker.parse(value) : null;
            if (existing == null) {
                existing = new ArrayList<T>();
            }

            // store
            int ix = unoffsetIx(subscripts[0]);
            // A subscript below the offset is dropped, but a null existing list has already been
            // replaced by a new empty one, and that list is returned.
            if (ix < 0) {
                return existing; // out-of-range index is ignored
            }

            // automatically expand the list size if needed
            for (int m = existing.size(); m <= ix; ++m) {
                existing.add(null);
            }

            existing.set(ix, val);
            return existing;
        }
    }

    public static class ArrayFld<T> extends Field<FDSArray<T>> {

        public final SingleField<T> elementChecker;
        /**
         * Fixed at construction, either from the initial value's dimensions or from the explicit
         * arguments.
         */
        public final int[] dimensions;

        private int[] d_ixOffsets; // index offsets for each of the array dimensions

        /**
         * When enabled, a front-packed array can be written as one unsubscripted list.
         */
        private boolean d_allowFrontPackedRendering = false;

        public ArrayFld(final String name, final FDSArray<T> initialValue, final SingleField<T> elementChecker) {
            super(name, initialValue, FDSArray.class);

            this.elementChecker = elementChecker;

            // This constructor needs a non-null initial value, because its dimensions are read on
            // the next line.
            assert(initialValue != null);
            this.dimensions = initialValue.getDimensions();
            d_ixOffsets = new int[dimensions.length];
            Arrays.fill(d_ixOffsets, 1);
        }

        public ArrayFld(final String name, final SingleField<T> elementChecker, final int... dimensions) {
            super(name, null, FDSArray.class);

            this.elementChecker = elementChecker;
            this.dimensions = dimensions;
            d_ixOffsets = new int[dimensions.length];
            Arrays.fill(d_ixOffsets, 1);
        }

        /**
         * Returns this so the call can be chained after construction.
         */
        public ArrayFld<T> setRenderPacked(final boolean flag) {
            d_allowFrontPackedRendering = flag;
            return this;
        }

        public void setIndexOffsets(final int... offsets) {
            // Stored by reference; there must be one offset per dimension.
            assert(offsets.length == d_ixOffsets.length);
            d_ixOffsets = offsets;
        }

        @Override
        public FDSArray<T> cloneValue(final FDSArray<T> val) {
            // The clone gets the same dimensions; every slot of the base array is read
            // reflectively, and only non-null elements are cloned and copied.
            FDSArray<T> clone = new FDSArray<T>(val.getDimensions());

            // Copy each non-null element of the underlying array
            Object baseArray = val.getBaseArray();
            Object cloneBaseArray = clone.getBaseArray();
            for (int m = 0; m < Array.getLength(baseArray); ++m) {
                T elval = (T) Array.get(baseArray, m);
                if (elval != null) {
                    Array.set(cloneBaseArray, m, elementChecker.cloneValue(elval));
                }
            }

            return clone;
        }

        public String render(final FDSRenderProps props, final FDSArray<T> val) {
            if (val.isEmpty()) return "";

            // Both the flag and the array's own front-packed test must hold; otherwise each row is
            // written with explicit subscripts.
            if (d_allowFrontPackedRendering && val.isFrontPacked()) {
                List<T> valsList = val.getFrontPackedValsAsList(); // copies array into list
                return renderFrontPacked(props, valsList);
            }

            StringPrintWriter writer = new StringPrintWriter();
            // Starts the recursion at dimension 0 with a zeroed index buffer and no assignments
            // written yet.
            render(writer, props, val, 0, new int[dimensions.length], 0);
            return writer.toString();
        }

        public String renderFrontPacked(final FDSRenderProps props, final List<T> vals) {
            StringPrintWriter writer = new StringPrintWriter();

            writer.write(name);
            writer.write("=");
            // The whole list is printed with no subscripts; an empty list would give NAME= with no
            // values.
            int[] range = new int[] {0, vals.size() - 1};
            printArrayVals(writer, props, vals, range, elementChecker);

            return writer.toString();
        }

        // dimIx is the dimension currently being considered;
        // ixes has the value indexes
        public int render(final PrintWriter writer, final FDSRenderProps props, final FDSArray<T> val, final int dimIx, final int[] ixes, int numWritten) {
            // Each combination of leading indices yields one row along the last dimension, written
            // as its own assignment. Example: 2x3 with offsets 1, row 0 [a,null,b] and row 1
            // [null,c,null] gives NAME(1,1:3)=a,,b, NAME(2,2)=c in single-line mode.
            if (dimIx < dimensions.length - 1) {
                // at middle layers, recurse into the next dimension for each index
                for (int m = 0; m < dimensions[dimIx]; ++m) {
                    // The shared index buffer is updated in place, and each recursion level owns
                    // only its own slot.
                    ixes[dimIx] = m;
                    numWritten = render(writer, props, val, dimIx + 1, ixes, numWritten);
                }
            } else { // at last dimension level; can write values out in single-array-value presentation format
                List<T> vals = new ArrayList<T>(dimensions[dimIx]);
                for (int m = 0; m < dimensions[dimIx]; ++m) {
                    ixes[dimIx] = m;
                    vals.add(val.get(ixes));
                }

                int[] range = getArrayValRange(vals);
                if (range == null) {
                    return numWritten; // all vals are null at this row
                }

                // The separator goes only before the second and later assignments; numWritten is
                // carried through the recursion for this purpose.
                if (numWritten > 0) {
                    writer.print(props.getFieldSep());
                }
                writer.print(name);
                // index subscripts are omitted only for a one-dimensional array whose full range is written
                if (dimensions.length != 1 || range[0] != 0 || range[1] != dimensions[dimIx] - 1) {
                    writer.print('(');
                    for (int m = 0; m < dimIx; ++m) {
                        writer.print(offsetIx(m, ixes[m]) + ",");
                    }
                    writer.print(offsetIx(dimIx, range[0]));
                    if (range[0] != range[1]) {
                        writer.print(":" + offsetIx(dimIx, range[1]));
                    }
                    writer.print(')');
                }
                writer.print('=');

                printArrayVals(writer, props, vals, range, elementChecker);
                ++numWritten;
            }
            return numWritten;
        }

        private int offsetIx(final int dimix, final int ix) {
            return ix + d_ixOffsets[dimix];
        }

        private int unoffsetIx(final int dimix, final int ix) {
            return ix - d_ixOffsets[dimix];
        }

        @Override
        public int[] getDimensions() {
            return dimensions;
        }

        @Override
        public int[] getIndexOffsets() {
            return d_ixOffsets;
        }

        @Override
        public FDSArray<T> set(FDSArray<T> existing, int[] subscripts, String value) throws ParseException {
            // There must be one subscript per dimension, checked only when assertions are enabled.
            assert(subscripts.length == dimensions.length);

            // As in the list field, the parse and the creation of a new array both happen before
            // the bounds check.
            T val = (value != null) ? elementChecker.parse(value) : null;
            if (existing == null) {
                existing = new FDSArray<T>(dimensions);
            }

            // store
            int[] ixes = new int[subscripts.length];
            for (int m = 0; m < subscripts.length; ++m) {
                ixes[m] = unoffsetIx(m, subscripts[m]);
                // Both bounds are checked per dimension: with size 3 and offset 1, subscripts 4
                // and 0 become indices 3 and -1, and both are ignored.
                if (ixes[m] >= dimensions[m]) {
                    return existing; // out-of-range index is ignored
                }
                if (ixes[m] < 0) {
                    return existing; // out-of-range index is ignored
                }
            }
            existing.set(val, ixes);
            return existing;
        }
    }

    /**
     * Returns {first, last} index of non-null elements, or null when there are none;
     * [null,x,null,y,null] gives {1,3}.
     */
    private static <T> int[] getArrayValRange(final List<? extends T> vals) {
        // range is the first index that has a non-null val to the last index with a non-null val

        int begin = -1; // no non-null vals found
        // Starting with end below begin makes the begin > end test catch the case where no
        // non-null element was seen.
        int end = -2;
        for (int m = 0; m < vals.size(); ++m) {
            if (vals.get(m) != null) {
                if (begin == -1) {
                    begin = m;
                }
                end = m;
            }
        }
        if (begin > end) {
            return null; // no non-null data in this row
        }

        return new int[] {begin, end};
    }

    /**
     * Prints range[0] through range[1] inclusive, separated by commas, with null elements left as
     * empty text between the commas.
     */
    private static <T> void printArrayVals(final PrintWriter writer, final FDSRenderProps props, final List<? extends T> vals, final int[] range, final SingleField<T> elRenderer) {
        for (int m = range[0]; m <= range[1]; ++m) {
            if (m != range[0]) writer.print(",");

            T elval = vals.get(m);
            if (elval != null) {
                writer.print(elRenderer.renderVal(props, elval));
            }
        }
    }
}
