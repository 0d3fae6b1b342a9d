package eltabex.legacy_2012_1.io.fds;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Stack;

import eltabex.legacy_2012_1.thunderheadeng.util.Formatter;

/**
 * Properties to use when rendering FDS data to a stream.
 */
public class FDSRenderProps {
    private final Stack<Object> d_propStack ;                   // Stack of rendering properties for push & pop.
    private final String d_newline ;                            // system's newline string

    private boolean d_mergeFDSCells ;                           // Whether the model output should allow for cells to be merged
    private boolean d_expandBoundaryHoles;                      // Whether boundary holes should be exported expanded.

    /**
     * Numbers are written in scientific notation unless another formatter is set.
     */
    private IDecimalFormatter d_formatter = new ScientificFormatter();

    private boolean d_forcefullyInvokeMixFrac = false;          // Whether the mixture fraction model should be forcefully invoked
    private boolean d_renderMultiLine = false;                  // Whether multi-line output mode is on
    private String d_fieldSep = ", ";                           // Separator to render before a field: ", " in single-line mode; "," + newline + indentation in multi-line mode.

    public FDSRenderProps() {
        d_propStack = new Stack<Object>();
        d_newline = System.getProperty("line.separator");

        d_expandBoundaryHoles = false;
        d_mergeFDSCells = true;
    }

    /**
     * Starts from the defaults, then takes over the rendering properties of the given props.
     */
    public FDSRenderProps(final eltabex.io.fds.FDSRenderProps props) {
        this();
        imprint(props);
    }

    // Copies the stacked rendering properties of the given props; d_newline is not overwritten
    public void imprint(final FDSRenderProps props) {
        // The source's current values are pushed and then popped straight into this object, so the
        // source's stack ends as it began.
        props.pushProps();
        popProps(props.d_propStack);
    }

    // Reads the properties from the stack of the given props
    public void imprint(final eltabex.io.fds.FDSRenderProps props) {
        props.pushProps();
        popProps(props.getProps());
    }

    public String getNewline() {
        return d_newline;
    }


    /**
     * This must mirror popProps: pop runs in exactly the reverse order. A property added to one
     * must be added to the other in the matching place, or the casts in popProps fail. Popping
     * more often than pushing throws EmptyStackException.
     */
    public void pushProps() {
        d_propStack.push(d_formatter);
        d_propStack.push(d_renderMultiLine);
        // The separator is saved on its own, so restoring it stays consistent with the multi-line
        // flag without being recomputed.
        d_propStack.push(d_fieldSep);
        d_propStack.push(d_mergeFDSCells);
        d_propStack.push(d_forcefullyInvokeMixFrac);
        d_propStack.push(d_expandBoundaryHoles);
    }

    public void popProps() {
        popProps(d_propStack);
    }

    private void popProps(final Stack<Object> propStack) {
        d_expandBoundaryHoles = (Boolean)propStack.pop();
        d_forcefullyInvokeMixFrac = (Boolean)propStack.pop();
        d_mergeFDSCells = (Boolean)propStack.pop();
        d_fieldSep = (String)propStack.pop();
        d_renderMultiLine = (Boolean)propStack.pop();
        d_formatter = (IDecimalFormatter)propStack.pop();
    }




    public boolean expandBoundaryHoles() {
        return d_expandBoundaryHoles;
    }
    public void setExpandBoundaryHoles(final boolean expand) {
        d_expandBoundaryHoles = expand;
    }

    public boolean mergeFDSCells() {
        return d_mergeFDSCells;
    }
    public void setMergeFDSCells(final boolean merge) {
        d_mergeFDSCells = merge;
    }




    public void setDecimalFormatter(final IDecimalFormatter formatter) {
        d_formatter = formatter;
    }
    public IDecimalFormatter getDecimalFormatter() {
        return d_formatter;
    }


    public boolean renderMultiLine() {
        return d_renderMultiLine;
    }
    public void setRenderMultiLine(final boolean multiLine) {
        d_renderMultiLine = multiLine;
        // In multi-line mode the separator is a comma, the platform newline and six spaces of
        // indentation, so line endings follow the system running the export.
        d_fieldSep = (d_renderMultiLine) ? ("," + d_newline + "      ") : ", ";
    }
    public String getFieldSep() {
        return d_fieldSep;
    }

    public String renderDouble(final double val) {
        return d_formatter.format(val);
    }

    public void setInvokeMixFrac(final boolean force) {
        d_forcefullyInvokeMixFrac = force;
    }
    public boolean shouldInvokeMixFrac() {
        return d_forcefullyInvokeMixFrac;
    }




    public interface IDecimalFormatter {
        String format(double val);
    }

    public static class ScientificFormatter implements IDecimalFormatter {

        // Example output: -4.1125776E-015

        private static final DecimalFormat SCIENTIFIC_FORMAT;

        static {
            // Locale.US keeps the decimal point as '.' on every system.
            SCIENTIFIC_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US); // en_US so the same on all systems
            // One integer digit, seven decimals and at least three exponent digits: 1234.5 is
            // written as 1.2345000E003.
            SCIENTIFIC_FORMAT.applyPattern("0.0000000E000");
        }

        @Override
        public String format(final double val) {
            return SCIENTIFIC_FORMAT.format(val);
        }
    }

    @Deprecated
    public static class EasyReadFormatter implements IDecimalFormatter {

        private static final DecimalFormat DECIMAL_FORMAT_4;
        private static final DecimalFormat DECIMAL_FORMAT_2;

        static {
            DECIMAL_FORMAT_4 = (DecimalFormat)DecimalFormat.getInstance(Locale.US); // en_US so the same on all systems
            DECIMAL_FORMAT_4.applyPattern("0.0000");

            DECIMAL_FORMAT_2 = (DecimalFormat)DecimalFormat.getInstance(Locale.US); // en_US so the same on all systems
            DECIMAL_FORMAT_2.applyPattern("0.00");
        }

        @Override
        public String format(final double val) {
            // Small magnitudes get 4 decimals, medium magnitudes (and zero) get 2, everything else is scientific
            if      (Math.abs(val) >= 0.01  && Math.abs(val) <= 0.4999) return DECIMAL_FORMAT_4.format(val);
            else if (Math.abs(val) >= 0.5   && Math.abs(val) <= 999)    return DECIMAL_FORMAT_2.format(val);
            else if (val == 0)                                          return DECIMAL_FORMAT_2.format(val);
            else                                                        return ScientificFormatter.SCIENTIFIC_FORMAT.format(val);
        }
    }

    public static class GeneralFormatter implements IDecimalFormatter {

        private final Formatter d_formatter;

        public final int precision;

        public GeneralFormatter(final int precision) {
            this.precision = precision;

            d_formatter = new Formatter(Locale.US);
        }

        @Override
        public String format(final double val) {
            return d_formatter.format(val, precision);
        }
    }

    public static class AlignedFormatter implements IDecimalFormatter {

        public final int width;
        public final int numDecimals;

        private final DecimalFormat d_format;

        public AlignedFormatter(final int width, final int numDecimals) {
            this.width = width;
            this.numDecimals = numDecimals;

            d_format = (DecimalFormat)DecimalFormat.getInstance(Locale.US); // en_US so the same on all systems

            // build pattern string: "0." followed by one '0' per decimal
            char[] pattern = new char[numDecimals + 2];
            Arrays.fill(pattern, '0');
            pattern[1] = '.';
            d_format.applyPattern(new String(pattern));
        }

        @Override
        public String format(final double val) {
            String result = d_format.format(val);

            // A result as wide as width or wider is returned whole and never truncated.
            if (result.length() >= width) {
                return result;
            }

            char[] chars = new char[width]; // will be padded with spaces
            // The text is right-aligned. With width 8, "1.500" becomes three spaces followed by
            // 1.500.
            int end = width - result.length();

            for (int m = 0; m < end; ++m) {
                chars[m] = ' ';
            }
            for (int m = end; m < width; ++m) {
                chars[m] = result.charAt(m - end);
            }

            return new String(chars);
        }

    }


}
