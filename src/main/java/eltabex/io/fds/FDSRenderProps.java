/*
 * Holds the settings used when writing objects as FDS text: how doubles are formatted, whether
 * fields go on one line or several, how raster grids are picked from the objects being rendered,
 * and several grid processing flags. pushProps saves all nine mutable settings onto an internal
 * stack in a fixed order, and popProps restores them in reverse order. imprint uses that same
 * stack to copy another instance's current settings onto this one. A clone keeps every setting but
 * starts with its own empty stack. Several formatter implementations supply the number-to-text
 * step behind renderDouble.
 */
package eltabex.io.fds;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Stack;
import java.util.function.Function;

import eltabex.domain.Grid;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.theUtil;

public class FDSRenderProps implements Cloneable {

    private final String d_newline;
    private IDecimalFormatter d_formatter = new ScientificFormatter();
    private boolean d_renderMultiLine = false;
    private String d_fieldSep = ", ";

    public interface IRasterGridSupplier extends Function<Collection<? extends IPyroObject>, Collection<Grid>> {}
    /**
     * The default supplier uses theUtil.filter with an EnabledFilter to reduce the rendered
     * objects to a collection of Grid instances.
     */
    private IRasterGridSupplier d_getRasterGrids = FDSRenderProps::getDefaultRasterGrids;
    public static Collection<Grid> getDefaultRasterGrids(Collection<? extends IPyroObject> renderObjs) {
        return theUtil.filter(renderObjs, Grid.class, new EnabledFilter());
    }

    private boolean d_mergeFDSCells;
    private boolean d_expandBoundaryHoles;
    private boolean d_linkPyroGeom;
    private GridProcessUtil.PREF d_gridOptimizer;
    private GridProcessUtil.PROC_COUNT d_mpiProcesses;

    /**
     * Each pushProps call adds nine entries here, so nested push/pop pairs restore settings
     * last-in first-out.
     */
    private Stack<Object> d_propStack;

    public FDSRenderProps() {
        d_propStack = new Stack<Object>();

        d_newline = System.getProperty("line.separator");

        d_expandBoundaryHoles = false;
        d_linkPyroGeom = true;
        d_mergeFDSCells = true;
        d_gridOptimizer = GridProcessUtil.PREF.BASIC;
        d_mpiProcesses = GridProcessUtil.PROC_COUNT.PER_MESH;
    }

    @Override
    public FDSRenderProps clone() {
        try {
            FDSRenderProps clone = (FDSRenderProps) super.clone();
            // super.clone copies the stack reference, so this replacement is needed. Without it,
            // the clone and the original would share one stack, and a push on one could be popped
            // by the other.
            clone.d_propStack = new Stack<Object>();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Because this class implements Cloneable, super.clone does not throw here. With
            // assertions disabled, this branch would return null.
            assert (false);
            return null;
        }
    }

    /**
     * This pushes props' current settings onto props' own stack and then pops those nine entries
     * into this instance. props ends with its stack as it was, and this instance takes on its
     * values. Earlier entries on props' stack are left untouched.
     */
    public void imprint(FDSRenderProps props) {
        props.pushProps();
        this.popProps(props.d_propStack);
    }

    public String getNewline() {
        return d_newline;
    }

    public void pushProps() {
        d_propStack.push(d_formatter);
        d_propStack.push(d_renderMultiLine);
        d_propStack.push(d_fieldSep);
        d_propStack.push(d_mergeFDSCells);

        d_propStack.push(d_expandBoundaryHoles);
        d_propStack.push(d_getRasterGrids);
        d_propStack.push(d_linkPyroGeom);
        d_propStack.push(d_gridOptimizer);
        d_propStack.push(d_mpiProcesses);
    }

    public void popProps() {
        popProps(d_propStack);
    }

    /**
     * This returns the live stack rather than a copy, so callers that push or pop on it change
     * what popProps will restore.
     */
    public Stack<Object> getProps() {
        return d_propStack;
    }

    /**
     * The pop order must be the exact reverse of pushProps, or the casts fail or values land in
     * the wrong fields. Any new setting has to be added to both methods. If fewer than nine
     * entries remain, Stack.pop throws EmptyStackException after some fields have already been
     * overwritten.
     */
    private void popProps(Stack<Object> propStack) {
        d_mpiProcesses = (GridProcessUtil.PROC_COUNT) propStack.pop();
        d_gridOptimizer = (GridProcessUtil.PREF) propStack.pop();
        d_linkPyroGeom = (boolean) propStack.pop();
        d_getRasterGrids = (IRasterGridSupplier) propStack.pop();
        d_expandBoundaryHoles = (boolean) propStack.pop();
        d_mergeFDSCells = (boolean) propStack.pop();
        d_fieldSep = (String) propStack.pop();
        d_renderMultiLine = (boolean) propStack.pop();
        d_formatter = (IDecimalFormatter) propStack.pop();
    }

    public void setRasterGridSupplier(IRasterGridSupplier func) {
        d_getRasterGrids = func;
    }
    public IRasterGridSupplier getRasterGridSupplier() {
        return d_getRasterGrids;
    }

    public boolean expandBoundaryHoles() {
        return d_expandBoundaryHoles;
    }
    public void setExpandBoundaryHoles(boolean expand) {
        d_expandBoundaryHoles = expand;
    }

    public boolean getLinkPyroGeom() {
        return d_linkPyroGeom;
    }
    public void setLinkPyroGeom(boolean link) {
        d_linkPyroGeom = link;
    }

    public GridProcessUtil.PREF getGridProcessSetting() {
        return d_gridOptimizer;
    }
    public void setGridProcessSetting(GridProcessUtil.PREF pref) {
        d_gridOptimizer = pref;
    }

    public GridProcessUtil.PROC_COUNT getMPIProcessRule() {
        return d_mpiProcesses;
    }
    public void setMPIProcessRule(GridProcessUtil.PROC_COUNT rule) {
        d_mpiProcesses = rule;
    }

    public boolean mergeFDSCells() {
        return d_mergeFDSCells;
    }
    public void setMergeFDSCells(boolean merge) {
        d_mergeFDSCells = merge;
    }

    public void setDecimalFormatter(IDecimalFormatter formatter) {
        d_formatter = formatter;
    }

    public IDecimalFormatter getDecimalFormatter() {
        return d_formatter;
    }

    public boolean renderMultiLine() {
        return d_renderMultiLine;
    }

    public void setRenderMultiLine(boolean multiLine) {
        d_renderMultiLine = multiLine;
        // The separator is only derived here, which keeps it consistent with the flag. Multi-line
        // gives a comma, a newline and six spaces, so each later field starts indented on its own
        // line. Turning the flag off restores ", ".
        d_fieldSep = d_renderMultiLine ? ("," + d_newline + "      ") : ", ";
    }

    public String getFieldSep() {
        return d_fieldSep;
    }

    public String renderDouble(double val) {
        return d_formatter.format(val);
    }

    public static interface IDecimalFormatter {
        public String format(double val);
    }

    public static class ScientificFormatter implements IDecimalFormatter {
        private static final DecimalFormat SCIENTIFIC_FORMAT
                = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

        static {
            // The pattern gives one integer digit, seven fraction digits and an exponent of at
            // least three digits. For example, 12345.678 becomes "1.2345678E004" and 0.001 becomes
            // "1.0000000E-003".
            SCIENTIFIC_FORMAT.applyPattern("0.0000000E000");
        }

        @Override
        public String format(double val) {
            return SCIENTIFIC_FORMAT.format(val);
        }
    }

    @Deprecated
    public static class EasyReadFormatter implements IDecimalFormatter {
        private static final DecimalFormat DECIMAL_FORMAT_4
                = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        private static final DecimalFormat DECIMAL_FORMAT_2
                = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

        static {
            DECIMAL_FORMAT_4.applyPattern("0.0000");
            DECIMAL_FORMAT_2.applyPattern("0.00");
        }

        @Override
        public String format(double val) {
            // Magnitudes from 0.01 to 0.4999 get four decimals, so 0.25 becomes "0.2500".
            // Magnitudes from 0.5 to 999, and exact zero, get two decimals, so 12.5 becomes
            // "12.50". Everything else falls to scientific format. That includes the gap between
            // 0.4999 and 0.5, so 0.49995 gives "4.9995000E-001", and values such as 1500, which
            // give "1.5000000E003".
            if (Math.abs(val) >= 0.01 && Math.abs(val) <= 0.4999) {
                return DECIMAL_FORMAT_4.format(val);
            } else if ((Math.abs(val) >= 0.5 && Math.abs(val) <= 999.0) || (val == 0.0)) {
                return DECIMAL_FORMAT_2.format(val);
            } else {
                return ScientificFormatter.SCIENTIFIC_FORMAT.format(val);
            }
        }
    }

    public static class GeneralFormatter implements IDecimalFormatter {
        private final thunderheadeng.util.Formatter d_formatter;
        public final int precision;

        public GeneralFormatter(int precision) {
            this.precision = precision;
            d_formatter = new thunderheadeng.util.Formatter(Locale.US);
        }

        @Override
        public String format(double val) {
            // The precision fixed at construction is passed on every call.
            return d_formatter.format(val, precision);
        }
    }

    public static class AlignedFormatter implements IDecimalFormatter{

        private final DecimalFormat d_format;

        public final int width;
        public final int numDecimals;

        public AlignedFormatter(int width, int numDecimals) {
            this.width = width;
            this.numDecimals = numDecimals;

            d_format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
            // The pattern is "0." followed by numDecimals zeros. For numDecimals = 3, the array
            // has five characters and reads "0.000".
            char[] pattern = new char[numDecimals + 2];
            Arrays.fill(pattern, '0');
            pattern[1] = '.';
            d_format.applyPattern(new String(pattern));
        }

        @Override
        public String format(double val) {
            String result = d_format.format(val);
            // Width is a minimum, not a limit: a result that is already as long as width or longer
            // is returned whole, never cut.
            if (result.length() >= width) return result;

            // Right-align the result by padding with leading spaces
            char[] chars = new char[width];
            // Here end is the number of leading spaces. With width 8 and result "3.142" (5
            // characters), end is 3 and the output is "   3.142".
            int end = width - result.length();
            for (int m = 0; m < end; m++) {
                chars[m] = ' ';
            }
            for (int m = end; m < width; m++) {
                chars[m] = result.charAt(m - end);
            }
            return new String(chars);
        }
    }

}
