package eltabex.gui.controls;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps.ADblCompareOp;
import eltabex.domain.controls.LogicOps.AIntCompareOp;
import eltabex.domain.controls.LogicOps.ALogicOp;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.DblGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntEqualOp;
import eltabex.domain.controls.LogicOps.IntGreaterThanOp;
import eltabex.domain.controls.LogicOps.IntLessThanOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.controls.LogicOps.OrOp;
import eltabex.domain.controls.MathOps.CountOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.controls.Util;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IIntegerOutPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

import thunderheadeng.gui.Utils;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * A descriptor for a control i.e. activate sinks when source detectors
 * activate, or after the source detectors activate, etc.
 */
public class ControlDesc {
    //
    // Some categorical constants.
    //
    public static final int ACTION_ACTIVATE        = 0;    // activate sinks when condition
    public static final int ACTION_DEACTIVATE      = 1;    // deactivate sinks when condition

    public static final int INPUT_TIME             = 0;    // trigger at a set time
    public static final int INPUT_DEVICE           = 1;    // logic based on devices
    public static final int INPUT_DEADBAND         = 2;    // a deadband control
    public static final int INPUT_MANUAL           = 3;
    public static final int INPUT_CUSTOM           = 4;

    public static final int LOGIC_OR               = 0;    // or op / >= 1
    public static final int LOGIC_AND              = 1;    // and op
    public static final int LOGIC_GE               = 2;    // >= n
    public static final int LOGIC_LE               = 3;    // <= n
    public static final int LOGIC_EQ               = 4;    // == n
    
    /** The kind of sink being controlled. */
    public static enum SinkType {
        ACTIVATE(new ICtrlDescStringFormatter.ActivateStrings()),
        FREEZE(new ICtrlDescStringFormatter.FreezeStrings());
        /** A class that associates certain strings with a particular type of sink. */
        public final ICtrlDescStringFormatter.Strings strings;
        private SinkType(ICtrlDescStringFormatter.Strings strings) {
            this.strings = strings;
        }
    }

    public static final String TBEGIN = Intl.intl("TBEGIN"); // time start simulation in seconds

    public static final String HREF_SINKS          = "SINKS";
    public static final String HREF_LOGIC          = "LOGIC";
    public static final String HREF_DETSOURCES     = "DETSOURCES";
    public static final String HREF_ACTIVATE       = "ACTIVATE";
    public static final String HREF_N              = "N";
    public static final String HREF_T              = "T";
    public static final String HREF_DBLOWERV       = "DBLOWERV";
    public static final String HREF_DBUPPERV       = "DBUPPERV";
    public static final String HREF_DBLOWERL       = "DBLOWERL";
    public static final String HREF_DBUPPERL       = "DBUPPERL";
    public static final String HREF_MSRSOURCE      = "MSRSOURCES";
    public static final String HREF_DELAY          = "DELAY";
    public static final String HREF_CUSTOMINPUT    = "CUSTOMINPUT";

    //
    //// State Variables for Library Data ///////////////////////////////////////////////////////////////////////////// 
    //

    //
    // Some state variables, these are filled in on-demand.
    //
    public Collection<String> d_dstObjNames = null;
    public Collection<? extends ISignalSink> d_dstObjs = Collections.emptyList();
    public List<? extends ILogicOutPin> d_srcDetectors = Collections.emptyList();
    public int d_logicType = LOGIC_OR;
    public int d_n = 1;

    public boolean d_sourceActivates = true;

    public UnitDouble d_delay = new UnitDouble(0.0, SI.SECOND);

    public UnitDouble d_t = null;

    public IDoubleOutPin d_srcMeasurer = null;
    public boolean d_dbUpper = true;
    public UnitDouble[] d_dbRange = { 
            new UnitDouble(23.0, SI.CELSIUS), 
            new UnitDouble(27.0, SI.CELSIUS) 
    };
    
    // unit type of the deadband range, taken from the source measurer
    public int d_dbRangeType = 1;

    // name of the custom control used as input
    public String d_customCtrlName = null;


    public int d_action;
    public int d_input;
    public boolean d_latches;


    //
    //// Other Required State Variables /////////////////////////////////////////////////////////////////////////////// 
    //

    private final boolean d_editable;
    private final boolean d_displaySinks; // whether the sinks are shown in the message


    //
    //// Constructor ////////////////////////////////////////////////////////////////////////////////////////////////// 
    //

    public ControlDesc(boolean editable, boolean displaySinks) {
        d_editable = editable;
        d_displaySinks = displaySinks;
    }


    //
    //// Triggers and Getters/Setters ///////////////////////////////////////////////////////////////////////////////// 
    //

    private void changed() {
    }

    /**
     * Get the full name of an object. Objects with a getName method are used,
     * proper names are formed for OutPins; anything else is returned as the
     * toString.
     * 
     * @param obj
     *            a named object, doesn't have to be an INamed
     */
    public static String getName(Object obj) {
        // Checked before INamed so pins get the "entity->pin" form. ControlBridge sinks are named
        // after their end.
        if (obj instanceof IOutPin) {
            // proper names for OutPins...
            return getName((IOutPin) obj);
        } else if (obj instanceof Util.ControlBridgeAsSinkHelper) {
            // this is a ControlBridge as a signal sink... use the name of its end
            return ((Util.ControlBridgeAsSinkHelper) obj).end.getName();
        } else if (obj instanceof INamed) {
            return ((INamed) obj).getName();
        } else {
            return obj.toString();
        }
    }

    /**
     * Get the full name of an out pin: "entity name->out pin name", or just the
     * entity name if it has only one pin of that kind. This is generic on the
     * type of out pin.
     */
    public static String getName(IOutPin pin) {
        // Falls back to the pin's own name when there is no source or it is unnamed.
        if (pin.getAttachedSource() == null || !(pin.getAttachedSource() instanceof INamed)) {
            // no named source... take the pin name
            return pin.getName();
        } else {
            ISignalSource src = pin.getAttachedSource();
            String baseName = ((INamed) src).getName();
            int alike = countAlikePins(src, pin);
            // The pin name is added only when the entity has more than one pin of the same kind.
            // Two double pins give "DEV->pin"; a single logic pin gives "DEV".
            if (alike <= 1) {
                return baseName;
            } else {
                return baseName + "->" + pin.getName();
            }
        }
    }
    
    /**
     * Count the number of outgoing pins that are "like" a given out pin (i.e.
     * whether it's a logic, integer or double out pin).
     * 
     * @return the number of "like" out pins
     */
    private static int countAlikePins(ISignalSource src, IOutPin pin) {
        int alikePins = 0;

        // test the interface to see if we're matching like-sources
        // if we're a logic out pin, use that, if an integer, use integer, otherwise default to double
        final Class testClazz;
        // Any pin that is neither logic nor integer is grouped as a double pin.
        if (pin instanceof ILogicOutPin) {
            testClazz = ILogicOutPin.class;
        } else if (pin instanceof IIntegerOutPin) {
            testClazz = IIntegerOutPin.class;
        } else {
            testClazz = IDoubleOutPin.class;
        }
        
        // count up the number of like pins...
        for (IOutPin otherPin : src.getOutputPins()) {
            if (testClazz.isInstance(otherPin)) {
                alikePins++;
            }
        }

        return alikePins;
    }

    //
    // setters...
    //

    public void setData(int action, int input, boolean latches) {
        // Stores raw values without calling changed(), unlike the other setters.
        d_action      = action;
        d_input       = input;
        d_latches     = latches;
        // does not call changed()
    }

    public void setCustomCtrlName(String name) {
        d_customCtrlName = name;
        changed();
    }

    public void setDelay(UnitDouble val) {
        d_delay = val; changed();
    }

    public void setDBBound(UnitDouble val, boolean lower) {
        if (lower) 
            d_dbRange[0] = val;
        else
            d_dbRange[1] = val;
        changed();
    }

    public void setDBLogic(boolean activate, boolean lower) {
        // Activating on the lower bound means the upper side turns off, hence the inversion.
        if (lower)
            d_dbUpper = !activate;
        else 
            d_dbUpper = activate;
        changed();
    }

    public void setLogicType(int val) {
        d_logicType = val; changed();
    }

    public void setN(int val) {
        d_n = val; changed();
    }

    public void setT(UnitDouble val) {
        d_t = val; changed();
    }

    public void setSourceMeasurer(IDoubleOutPin measurerPin) {
        d_srcMeasurer = measurerPin;
        if (measurerPin != null) {
            d_dbRangeType = measurerPin.getUnitType();
            
            // reinterpret the range in the units of the measurer...
            Unit unit = EltaBex.getApp().getUnitSystem().getUnit(d_dbRangeType);
            // reinterpret changes only the unit on the value, per the method name and the comment
            // above; 23 °C would stay 23 in the new unit. Nothing is converted.
            d_dbRange[0] = d_dbRange[0].reinterpret(unit);
            d_dbRange[1] = d_dbRange[1].reinterpret(unit);
        }
        changed();
    }

    public void setSourceActivates(boolean activates) {
        d_sourceActivates = activates; changed();
    }

    public void setSources(List<? extends ILogicOutPin> sources) {
        d_srcDetectors = sources; changed();
    }

    public void setSinks(Collection<? extends ISignalSink> sinks) {
        //
        // Dump our name cache, we might be overwriting it.
        //
        d_dstObjNames = null;
        d_dstObjs = sinks;
        changed();
    }

    public void setSinkNames(Collection<String> names) {
        //
        // Set our name cache, we'll use it to regenerate these later...
        //
        d_dstObjNames = names;
        d_dstObjs = Collections.emptyList();
        changed();
    }

    //
    // getters...
    //
    public boolean isLatch() {
        return d_latches;
    }

    //
    //// Compilation of Message String //////////////////////////////////////////////////////////////////////////////// 
    //

    // return a <obj 1, obj 2, ...> string
    private <T> String getListStr(Collection<? extends T> objs) {
        if (objs.isEmpty()) {
            return Intl.intl("&lt;nothing&gt;");
        } else {
            String str = "&lt;";

            // run over the targets, we print at most <DET 1, DET 2>
            final int maxNumObjs = 2;
            // maxM caps the loop at two names, the same limit as maxNumObjs; change both together.
            int m = 0, maxM = Math.min(2, objs.size());
            for (T obj: objs) {
                if (m != 0) {
                    str += ", ";
                }
                str += getName(obj);
                if (++m >= maxM)
                    break;
            }

            // i.e. more than we've printed out.
            if (objs.size() > maxNumObjs)
                str += ", ...";
            str += "&gt;";

            return str;
        }
    }
    
    private String getCustomInputStr() {
        if (d_customCtrlName == null) {
            return Intl.intl("&lt;nothing&gt;");
        } else {
            return d_customCtrlName;
        }
    }

    // return a <sink 1, sink 2...> string
    private String getSinksStr() {
        if (!d_displaySinks)
            return null;
        else {
            // The name cache wins over the sink objects. setSinkNames empties d_dstObjs and
            // setSinks clears the cache, so only one of them is ever current.
            Collection objs = (d_dstObjNames != null) ? d_dstObjNames : d_dstObjs;
            return getListStr(objs);
        }
    }

    private String getInputDetectorsStr() {
        return getListStr(d_srcDetectors);
    }
    
    // return the name of the source measurer
    private String getInputMeasurerStr() {
        if (d_srcMeasurer == null) {
            return Intl.intl("&lt;nothing&gt;");
        } else {
            return getName(d_srcMeasurer);
        }
    }

    /**
     * Given a HTML-like format
     * 
     * <pre>
     * [&lt;%0text&gt;], [&lt;%0&gt;]...
     * </pre>
     * 
     * treatment for the tokens &lt;&gt; varies depending on whether or not the
     * message is editable
     * 
     * <pre>
     * 
     *  &lt;%0text&gt; -&gt; &lt;a href=&quot;0&quot;&gt;text&lt;/a&gt; - linkified text for click editing           - if editable
     *              -&gt; text          - just the text                             - if not editable
     *               
     *  &lt;%0&gt;      -&gt; &lt;%1&gt;           - the argument is pushed down by one, linkified if editable
     * </pre>
     * 
     * when finished the argument arrays are format run through String.format
     * with their indices offset by 1.
     */
    private String format(String htmlMsg, Object ... args) {
        StringBuffer buf = new StringBuffer(htmlMsg.length());

        // The first pattern is used to substitute the index of the next arg, in
        // the correct format, the second is used to link-ify any words that
        // need to be formatted.

        // Substitute the %0 formats to their proper %1 forms.
        Pattern pattern = Pattern.compile("\\<\\%([0-9]+)\\>");
        Matcher matcher = pattern.matcher(htmlMsg);
        while (matcher.find()) {
            //
            // We must push down our arguments for formatting,
            // but it's different depending on whether the message is editable.
            //
            String ix = matcher.group(1);
            int i = Integer.parseInt(ix);
            if (d_editable) {
                // Editable placeholders become a link whose href is argument i and whose text is
                // argument i+1, so each editable slot uses two consecutive format arguments. The
                // "\\$" escapes the dollar so appendReplacement emits a literal "$" for
                // String.format instead of reading it as a group reference.
                matcher.appendReplacement(buf, "<a href=\"%" + i + "\\$s\">%" + (i + 1) + "\\$s" + "</a>");
            } else {
                // Without links the placeholder is shifted up by one, so the caller's argument
                // layout is the same in both modes.
                matcher.appendReplacement(buf, "%" + (i + 1) + "\\$s");
            }
        }
        matcher.appendTail(buf);
        htmlMsg = buf.toString();
        buf.setLength(0);

        // Substitute the <%0...> tokens with proper <a href></a> anchors
        pattern = Pattern.compile("\\<\\%([0-9]+)([^\\>.]+)\\>");
        matcher = pattern.matcher(htmlMsg);
        while (matcher.find()) {
            String ix = matcher.group(1);
            String str = matcher.group(2);

            int i = Integer.parseInt(ix);
            if (d_editable) {
                matcher.appendReplacement(buf, "<a href=\"%" + i + "\\$s\">" + str + "</a>");
            } else {
                matcher.appendReplacement(buf, str);
            }
        }
        matcher.appendTail(buf);
        htmlMsg = buf.toString();

        // An argument index with no matching argument makes String.format throw, so callers must
        // supply every index the message uses.
        return String.format(htmlMsg, args);
    }

    public String formatMessage(SinkType sinkType) {
        final ICtrlDescStringFormatter strings = sinkType.strings;
        String str = "";
        if (d_input == INPUT_MANUAL) {
            //
            // Just fill in the info... we're using a custom script.
            //
            if (d_editable) {
                String sinksStr = getSinksStr();
                String inputStr = getCustomInputStr();
                // The count comes from whichever sink collection getSinksStr displayed, so the
                // singular or plural wording matches the list shown.
                if ((d_dstObjNames != null ? d_dstObjNames.size() : d_dstObjs.size()) <= 1) {
                    str = strings.formatExistsWhenTrue(d_editable, sinksStr, inputStr);
                } else {
                    str = strings.formatExistWhenTrue(d_editable, sinksStr, inputStr);
                }
            } else {
                str = strings.formatCustomActivation();
            }
        } else if (d_input == INPUT_DEVICE) {
            //
            // So you're dealing with a detector or a set of detectors.
            //
            String sinksStr = getSinksStr();
            String inputStr = getInputDetectorsStr();

            // so there's action...
            if (d_srcDetectors.size() <= 1) {
                if (d_action == ACTION_ACTIVATE && d_sourceActivates) {
                    str = strings.formatActivateWhenActivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_ACTIVATE && !d_sourceActivates) {
                    str = strings.formatActivateWhenDeactivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_sourceActivates) {
                    str = strings.formatDeactivateWhenActivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && !d_sourceActivates) {
                    str = strings.formatDeactivateWhenDeactivate(d_editable, sinksStr, inputStr);
                }
            } else {
                if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_OR && d_sourceActivates) {
                    str = strings.formatActivateWhenAnyActivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_OR && !d_sourceActivates) {
                    str = strings.formatActivateWhenAnyDeactivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_AND && d_sourceActivates) {
                    str = strings.formatActivateWhenAllActivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_AND && !d_sourceActivates) {
                    str = strings.formatActivateWhenAllDeactivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_LE && d_sourceActivates) {
                    str = strings.formatActivateWhenNoMoreThanActivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_LE && !d_sourceActivates) {
                    str = strings.formatActivateWhenNoMoreThanDeactivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_GE && d_sourceActivates) {
                    str = strings.formatActivateWhenAtLeastActivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_GE && !d_sourceActivates) {
                    str = strings.formatActivateWhenAtLeastDeactivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_EQ && d_sourceActivates) {
                    str = strings.formatActivateWhenExactlyActivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_EQ && !d_sourceActivates) {
                    str = strings.formatActivateWhenExactlyDeactivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_OR && d_sourceActivates) {
                    str = strings.formatDeactivateWhenAnyActivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_OR && !d_sourceActivates) {
                    str = strings.formatDeactivateWhenAnyDeactivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_AND && d_sourceActivates) {
                    str = strings.formatDeactivateWhenAllActivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_AND && !d_sourceActivates) {
                    str = strings.formatDeactivateWhenAllDeactivate(d_editable, sinksStr, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_LE && d_sourceActivates) {
                    str = strings.formatDeactivateWhenNoMoreThanActivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_LE && !d_sourceActivates) {
                    str = strings.formatDeactivateWhenNoMoreThanDeactivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_GE && d_sourceActivates) {
                    str = strings.formatDeactivateWhenAtLeastActivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_GE && !d_sourceActivates) {
                    str = strings.formatDeactivateWhenAtLeastDeactivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_EQ && d_sourceActivates) {
                    str = strings.formatDeactivateWhenExactlyActivate(d_editable, sinksStr, d_n, inputStr);
                } else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_EQ && !d_sourceActivates) {
                    str = strings.formatDeactivateWhenExactlyDeactivate(d_editable, sinksStr, d_n, inputStr);
                }
            }

            // and delay...
            if (d_editable || d_delay.getValueNoUnit() > 0.0) {
                String str2 = "<br>";
                if (d_action == ACTION_DEACTIVATE) {
                    str2 += strings.formatDelayDeactivation(d_editable, d_delay);
                } else if (d_action == ACTION_ACTIVATE) {
                    str2 += strings.formatDelayActivation(d_editable, d_delay);
                }
                str = str + str2;
            }

        } else if (d_input == INPUT_TIME) {
            //
            // So you're dealing with a straight time setting.
            //
            String sinksStr = getSinksStr();
            if (d_action == ACTION_ACTIVATE) {
                str = strings.formatActivateAtTime(d_editable, sinksStr, d_t);
            } else if (d_action == ACTION_DEACTIVATE) {
                str = strings.formatDeactivateAtTime(d_editable, sinksStr, d_t);
            }
        } else if (d_input == INPUT_CUSTOM) {
            String sinksStr = getSinksStr();
            if (d_editable) {
                str = strings.formatControlOnSequence(d_editable, sinksStr);
            } else {
                str = strings.formatControlOnTimedEvents(d_editable, sinksStr);
            }
        } else if (d_input == INPUT_DEADBAND) {
            //
            // Deadband input.
            //
            String sinksStr = getSinksStr();
            String srcStr = getInputMeasurerStr();
            if (d_dbUpper) {
                // d_dbUpper picks the wording; the range is always passed lower first.
                str = strings.formatTurnOffWhenBelowOnWhenAbove(d_editable, sinksStr, srcStr, d_dbRange[0], d_dbRange[1]);
            } else {
                str = strings.formatTurnOnWhenBelowOffWhenAbove(d_editable, sinksStr, srcStr, d_dbRange[0], d_dbRange[1]);
            }
        }
        return str;
    }

    private String formatT() {
        // A null time is shown as the TBEGIN label.
        return (d_t == null) ? TBEGIN : Global.format(d_t);
    }


    //
    //// Source/Sink Only Operations ////////////////////////////////////////////////////////////////////////////////// 
    //

    /**
     * Validate our model data, return TRUE if its okay, FALSE if its not.
     *
     * @param parent a component whose window is the parent of the warning dialogs
     */
    public boolean validateData(Component parent, SinkType sinkType, boolean showWarn, boolean modify) {
        
        // show dialogs relative to the parent window
        parent = Utils.findParentWindow(parent);
        
        // see if the modified bits are valid
        if (d_input == INPUT_TIME) {
            // An activation at TBEGIN is saved as no signal at all (see isTBeginCase); a
            // deactivation has no such form, so a null time is only valid for activation.
            if (d_action == ACTION_DEACTIVATE && d_t == null) {
                // time-begin for a deactivate is invalid...
                if (showWarn)
                    JOptionPane.showMessageDialog(parent, String.format(
                            Intl.intl("%1$s may only be entered if the action type is %2$s."), TBEGIN, sinkType.strings.activate),
                            Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else if (d_input == INPUT_DEVICE) {
            if (d_srcDetectors.isEmpty()) {
                if (showWarn)
                    JOptionPane.showMessageDialog(parent, Intl.intl("You must select at least one source detector."),
                            Intl.intl("No Source Detectors Selected"), JOptionPane.ERROR_MESSAGE);
                return false;
            } else if (d_srcDetectors.size() >= 40) {
                // Just show a warning, the data is still accepted
                JOptionPane.showMessageDialog(parent, Intl.intl("FDS allows a maximum of 40 inputs into a &CTRL record."),
                        Intl.intl("Maximum Detector Count Surpassed"), JOptionPane.ERROR_MESSAGE);
            }
        } else if (d_input == INPUT_DEADBAND) {
            if (d_srcMeasurer == null) {
                if (showWarn)
                    JOptionPane.showMessageDialog(parent, Intl.intl("You must select a source device."),
                            Intl.intl("No Source Device Selected"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // compareTo returning 0 also fails, so an empty band such as 25 to 25 is rejected.
            if (d_dbRange[0].compareTo(d_dbRange[1]) >= 0) {
                if (showWarn)
                    JOptionPane.showMessageDialog(parent, Intl.intl("The lower bound of the deadband must be less than the upper bound."),
                            Intl.intl("Invalid Deadband Range"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }


    //
    //// Save Helpers ///////////////////////////////////////////////////////////////////////////////////////////////// 
    //

    private boolean isTBeginCase() {
        // load() reads an input pin with no connections back as this same case, so save and load
        // round-trip through an empty pin.
        return d_action == ACTION_ACTIVATE && d_input == INPUT_TIME && d_t == null;
    }

    private boolean isLogicOpCase() {
        // A single detector is neither case; save() then uses startSingleDetector whatever the
        // logic type is.
        return d_srcDetectors.size() > 1 && (d_logicType == LOGIC_AND || d_logicType == LOGIC_OR);
    }

    private boolean isNumSignalCompareCase() {
        return d_srcDetectors.size() > 1 && (d_logicType == LOGIC_EQ || d_logicType == LOGIC_GE || d_logicType == LOGIC_LE);
    }

    /**
     * Save to the model. If this is an activation time at time begin, we just
     * return null, saving nothing.
     */
    public IOutPin save() {
        // if this is a tbegin activation, just don't save anything...
        if (isTBeginCase()) {
            return null;
        }

        SignalBuilder signalBuilder = new SignalBuilder();

        if (d_input == INPUT_TIME) {
            //
            // Set a straight trip time that everything turns on or off at.
            //
            signalBuilder.startTimer(d_t, d_action);
        } else if (d_input == INPUT_DEVICE) {
            if (d_action == ACTION_ACTIVATE || d_action == ACTION_DEACTIVATE ) {
                // Not-activating sources are stored as a NotOp in front of each input;
                // tryLoadMultiDeviceIn counts those inversions to recover this flag.
                final boolean invert = (!d_sourceActivates); // since its implemented as a NOT op
                final boolean latch = d_latches;
                if (isLogicOpCase()) {
                    //
                    // We can just use a logic op with multiple inputs .. good.
                    //
                    signalBuilder.startLogicOp(d_logicType, invert, latch, d_srcDetectors);
                } else if (isNumSignalCompareCase()) {
                    //
                    // Here we have to use multiple inputs to a single count
                    // op.
                    //
                    signalBuilder.startCountCompareOp(d_logicType, d_n, invert, latch, d_srcDetectors);
                } else if (d_srcDetectors.size() == 1) {
                    //
                    // This is the simple case... one detector.
                    //
                    signalBuilder.startSingleDetector(d_srcDetectors.get(0), invert);
                }
                
                // only modify the signal if one was started
                if (signalBuilder.isStarted()) {
                    // add the delay, if there is one
                    if (d_delay.getValueNoUnit() > 0.0) {
                        signalBuilder.addDelay(d_delay);
                    }

                    // and invert the signal to deactivate the sinks
                    if (d_action == ACTION_DEACTIVATE ) {
                        signalBuilder.addDeactivate();
                    }
                }
            }
        } else if (d_input == INPUT_DEADBAND && d_srcMeasurer != null) {
            //
            // This is a straight deadband clamp control.
            //
            signalBuilder.startDeadband(d_dbUpper ? 1 : 0, d_dbRange, d_srcMeasurer);
        }

        return signalBuilder.getSrcPin();
    }

    //
    //// Load ///////////////////////////////////////////////////////////////////////////////////////////////////////// 
    //

    private void cleanupBeforeLoad() {
        // Goes through the setters, so changed() runs for each reset field.
        setSources(Collections.emptyList());
        setDelay(new UnitDouble(0.0, SI.SECOND));
        setT(null);
    }

    /** Load from the model, interpreting the signals connected to the given input pin. */
    public void load(IInPin inPin) {
        cleanupBeforeLoad();
        if (inPin.getConnections().isEmpty()) {
            // nothing connected, this is an activation at time begin
            d_action = ACTION_ACTIVATE;
            d_input = INPUT_TIME;
            setT(null);
            return;
        }

        // anything that can't be interpreted is a manual control
        boolean manual = true;
        Util.DupAccumulation accum = Util.accumulateDuplicates(inPin.getConnections());
        if (accum.isOldBoring()) {
            if (accum.d_nextInputs.size() == 1) {
                ISignalSource src = accum.d_nextInputs.iterator().next().getAttachedSource();
                if (src instanceof ADblCompareOp) {
                    d_input = INPUT_MANUAL;
                    loadDblCompareOp((ADblCompareOp) src);
                    manual = (d_input != INPUT_TIME);
                } else if (src instanceof Timer) {
                    loadTimer((Timer) src);
                    manual = false;
                } else if (src instanceof CustomCtrl) {
                    d_input = INPUT_CUSTOM;
                    manual = false;
                } else if (src instanceof DeadbandCtrl deadbandCtrl) {
                    // Only a deadband fed by exactly one measurer can be shown in this form;
                    // anything else stays manual.
                    if (deadbandCtrl.getInputPin().getConnections().size() == 1) {
                        loadDeadband(deadbandCtrl);
                        manual = false;
                    }
                } else if (src instanceof IDevice && src instanceof ISignalSource && !(src instanceof Timer)
                        || src instanceof ControlBridge) {
                    // a single device activates the sinks
                    ILogicOutPin opin = (ILogicOutPin) accum.d_nextInputs.iterator().next();
                    d_action = ACTION_ACTIVATE;
                    d_input = INPUT_DEVICE;
                    d_latches = opin.latches();
                    setSources(Collections.singletonList(opin));
                    manual = false;
                } else if (src instanceof ALogicOp || src instanceof AIntCompareOp) {
                    manual = !tryLoadMultiDeviceIn(new SignalModifierInterpreter(accum));
                    if (!manual) {
                        d_action = ACTION_ACTIVATE;
                        d_input = INPUT_DEVICE;
                    }
                }
            }
        } else {
            d_input = INPUT_DEVICE;
            SignalModifierInterpreter dupHandler = new SignalModifierInterpreter(accum);
            // The order matters: inversions are consumed before the delay, which mirrors save().
            // Each interp call moves the interpreter one level deeper when it matches.
            d_action = dupHandler.interpInverts();
            setDelay(dupHandler.interpDelay());
            // An even number of inversions cancels out and is read as the uninverted path below.
            if (dupHandler.isTrueInversion()) {
                if (dupHandler.isSingleNextInput() && dupHandler.isValidSingleDevice()) {
                    setSourceActivates(false);
                    setSources(Arrays.asList((ILogicOutPin) dupHandler.getNextInputs().iterator().next()));
                    manual = false;
                }
            } else if (dupHandler.isAtLeastOneNextInput()) {
                if (dupHandler.getNextSource() instanceof ControlBridge) {
                    setSourceActivates(true);
                    setSources(Arrays.asList((ILogicOutPin) dupHandler.getNextInputs().iterator().next()));
                    d_latches = ((ControlBridge) dupHandler.getNextSource()).latches(null);
                    manual = false;
                } else if (dupHandler.isValidSingleDevice()) {
                    ILogicOutPin detectorLogic = (ILogicOutPin) dupHandler.getNextInputs().iterator().next();
                    setSourceActivates(true);
                    setSources(Arrays.asList(detectorLogic));
                    d_latches = detectorLogic.latches();
                    manual = false;
                } else if (dupHandler.isMultiInputOp()) {
                    manual = !tryLoadMultiDeviceIn(dupHandler);
                }
            }
        }
        if (manual) {
            d_input = INPUT_MANUAL;
        }
    }

    /** Freeze if all of the given sinks can be frozen, otherwise activate. */
    public static SinkType getSinkType(Collection<?> objs) {
        // An empty collection is an ACTIVATE type, because allMatch would be true for no elements.
        return !objs.isEmpty() && objs.stream().allMatch(s -> s instanceof IFreezable) ? SinkType.FREEZE
                : SinkType.ACTIVATE;
    }
    
    /** A class that will build a source signal in an iterative manner. */
    public static class SignalBuilder {
        
        /** The source pin to build upon. */
        private IOutPin srcPin = null;
        
        /** Returns <code>true</code> if signal building has started. */
        public boolean isStarted() {
            return srcPin != null;
        }
        
        /** Gets the current signal source pin (ILogicOutPin or IDoubleOutPin depending on input). */
        public IOutPin getSrcPin() {
            return srcPin;
        }
        
        /** Starts a timer with the given parameters and returns the source pin. */
        public IOutPin startTimer(UnitDouble dt, int action) {
            // The second argument marks the timer as a deactivation; loadTimer reads it back
            // through the initially-on trip flag.
            Timer timer = new Timer(dt, action == ACTION_DEACTIVATE);
            srcPin = timer.getOutputPins().get(0);
            return srcPin;
        }
        
        /** Starts a logic operation, with the given properties, and returns the source pin. */
        public IOutPin startLogicOp(int logicType, boolean invert, boolean latch, Collection<? extends ILogicOutPin> detectors) {
            // Any logic type other than AND builds an OrOp; callers only pass AND or OR here (see
            // isLogicOpCase).
            ALogicOp logicOp = (logicType == LOGIC_AND) ? new AndOp() : new OrOp();
            logicOp.setLatch(latch);
            
            // and the list of input detectors...
            for (IOutPin detectorOutPin : detectors) {
                if (invert) {
                    NotOp not = new NotOp();
                    not.getInputPin().connect(detectorOutPin);
                    logicOp.getInputPin().connect(not.getOutputPins().get(0));
                } else {
                    logicOp.getInputPin().connect(detectorOutPin);
                }
            }
            
            srcPin = logicOp.getOutputPins().get(0);
            return srcPin;
        }
        
        /** Starts a signal count operation with the given parameters and returns the resulting detector pin. */
        public IOutPin startCountCompareOp(int logicType, int count, boolean invert, boolean latch,
                Collection<? extends ILogicOutPin> detectors) {
            AIntCompareOp intCompOp = null;
            if (logicType == LOGIC_GE) {
                // GE n is built as "count greater than n-1", so a count of at least n trips it;
                // with n=3 the op compares against 2. tryLoadMultiDeviceIn adds the 1 back when
                // loading, so both sides must change together.
                intCompOp = new IntGreaterThanOp((count - 1));
            } else if (logicType == LOGIC_LE) {
                // LE n is built as "count less than n+1"; with n=3 the op compares against 4.
                // Loading subtracts the 1 again.
                intCompOp = new IntLessThanOp((count + 1));
            } else if (logicType == LOGIC_EQ) {
                intCompOp = new IntEqualOp(count);
            }
            
            if (intCompOp == null) {
                // Only GE, LE and EQ are valid here. Any other type returns null and leaves the
                // builder unstarted.
                assert false;
                return null;
            }
            
            intCompOp.setLatch(latch);
            CountOp signalCountOp = new CountOp();
            
            for (IOutPin detectorOutPin : detectors) {
                if (invert) {
                    NotOp not = new NotOp();
                    not.getInputPin().connect(detectorOutPin);
                    signalCountOp.getInputPin().connect(not.getOutputPins().get(0));
                } else {
                    signalCountOp.getInputPin().connect(detectorOutPin);
                }
            }
            
            intCompOp.getInputPin().connect(signalCountOp.getOutputPins().get(0));
            srcPin = intCompOp.getOutputPins().get(0);
            
            return srcPin;
        }
        
        /** Use a single detector as the signal source and invert it if required. */
        public IOutPin startSingleDetector(ILogicOutPin detectorPin, boolean invert) {
            srcPin = detectorPin;
            if (invert) {
                NotOp not = new NotOp();
                not.getInputPin().connect(srcPin);
                srcPin = not.getOutputPins().get(0);
            }
            return srcPin;
        }
        
        /** Starts a deadband comparison with the given parameters and returns the resulting pin. */
        public IOutPin startDeadband(int tripDir, UnitDouble[] range, IDoubleOutPin measurer) {
            DeadbandCtrl ctrl = new DeadbandCtrl(tripDir, range[0], range[1]);
            ctrl.getInputPin().connect(measurer);
            srcPin = ctrl.getOutputPins().get(0);
            return srcPin;
        }
        
        /** Adds a delay to the current signal source. */
        public IOutPin addDelay(UnitDouble delayTime) {
            TimeDelayCtrl delayCtrl = new TimeDelayCtrl(delayTime);
            delayCtrl.getInputPin().connect(srcPin);
            srcPin = delayCtrl.getOutputPins().get(0);
            return srcPin;
        }
        
        /** Adds a logical deactivation to the signal source. */
        public IOutPin addDeactivate() {
            NotOp not = new NotOp();
            not.getInputPin().connect(srcPin);
            srcPin = not.getOutputPins().get(0);
            return srcPin;
        }
    }
    
    //
    //// Load Helpers ////////////////////////////////////////////////////////////////////////////////////////////////// 
    //
    /** Load a clock input: clock T > x, or a comparison of the clock the other way. */
    private void loadDblCompareOp(ADblCompareOp dblCompOp) {
        if (dblCompOp.getInputPin().getConnectedSources().size() == 1) {
            final ISignalSource cmpIn = dblCompOp.getInputPin().getConnectedSources().iterator().next();
            if (cmpIn instanceof Clock) {
                // greater than the time activates, otherwise deactivates
                int action = dblCompOp instanceof DblGreaterThanOp ? ACTION_ACTIVATE : ACTION_DEACTIVATE;
                d_action = action;
                d_input = INPUT_TIME;
                setT(dblCompOp.getN());
            }
        }
    }

    /**
     * Load a time input from a timer; an initially-on timer is a deactivation.
     */
    private void loadTimer(Timer timer) {
        // compute the relevant vars.
        int action = TripFlags.initiallyOn(timer.getAlarmInfo().tripFlags) ? ACTION_DEACTIVATE : ACTION_ACTIVATE;
        UnitDouble t = timer.getAlarmInfo().setpoint;

        // set em.
        d_action = action;
        d_input = INPUT_TIME;
        setT(t);
    }

    /**
     * Restore our deadband data from the given control, and add its input as
     * source measurer.
     */
    private void loadDeadband(DeadbandCtrl ctrl) {
        IOutPin dbsrc = ctrl.getInputPin().getConnections().iterator().next();

        d_input = INPUT_DEADBAND;
        setDBBound(ctrl.getLowerBound(), true);
        setDBBound(ctrl.getUpperBound(), false);
        if (ctrl.getTripDirection() == DeadbandCtrl.TRIP_LOWER) {
            // Trip direction 0 (lower) sets d_dbUpper false; direction 1 sets it true. Any other
            // value keeps the current d_dbUpper.
            setDBLogic(true, true);
        } else if (ctrl.getTripDirection() == DeadbandCtrl.TRIP_UPPER) {
            setDBLogic(true, false);
        }
        // Also reinterprets the range just set into the measurer's unit, so it must come after
        // setDBBound.
        setSourceMeasurer((IDoubleOutPin) dbsrc);
    }
    
    /** Try to load an input that comes from multiple detectors. */
    private boolean tryLoadMultiDeviceIn(SignalModifierInterpreter interpreter) {
        final Collection<? extends IOutPin> logicInputs = interpreter.getInputsForMulti();
        
        if (logicInputs.size() <= 0) {
            // nothing found!?
            return false;
        }
        
        final List<ILogicOutPin> inputs = new ArrayList<ILogicOutPin>();
        
        int invalidCount = 0;
        int invertCount = 0;
        for (IOutPin input : logicInputs) {
            SignalModifierInterpreter deepDupHandler = new SignalModifierInterpreter(Util.accumulateDuplicates(Collections.singletonList(input)));

            // extract the inversions...
            invertCount += deepDupHandler.countValidInversion();

            // An input is rejected if it carries a modifier other than an inversion, has no
            // source, or its source is not a detector or ControlBridge.
            if (deepDupHandler.countNonBoringNonInvert() != 0 || !deepDupHandler.isAtLeastOneNextInput() || !deepDupHandler.nextInputIsDetector()) {
                invalidCount++;
            } else {
                inputs.add((ILogicOutPin) deepDupHandler.getNextInputs().iterator().next());
            }
        }

        // fail if any input is invalid, or if the inputs are not all inverted the same way
        boolean validIncomingTypes = (invalidCount == 0);
        // Either no input is inverted or all are. A mixed set such as 2 of 3 inverted can't be
        // shown with a single sourceActivates flag, so it loads as manual.
        boolean allInvertsTheSame = (invertCount == 0 || invertCount == logicInputs.size());

        if (!validIncomingTypes || !allInvertsTheSame) {
            return false;
        }

        // if the inputs are inverted, the sources deactivate
        final boolean sourceActivates = invertCount == 0;

        setSourceActivates(sourceActivates);
        setSources(inputs);

        // -1 marks "not found". An AndOp or OrOp leaves n unset, so d_n keeps its previous value.
        int logicType = -1;
        int n = -1;

        ISignalSource src = interpreter.getNextSource();

        //
        // First set the latches...
        //
        if (src instanceof ILatchable) {
            d_latches = ((ILatchable) src).latches(null);
        }

        //
        // Second set the logic type.
        //
        if (src instanceof AndOp) {
            logicType = LOGIC_AND;
        } else if (src instanceof OrOp) {
            logicType = LOGIC_OR;
        }

        //
        // Third set the count compare type.
        //
        if (src instanceof IntGreaterThanOp) {
            // Undoes the offset from startCountCompareOp: a greater-than op holding 2 loads as "at
            // least 3".
            logicType = LOGIC_GE; n = ((AIntCompareOp) src).getN() + 1;
        } else if (src instanceof IntLessThanOp ) {
            // Undoes the offset from startCountCompareOp: a less-than op holding 4 loads as "no
            // more than 3".
            logicType = LOGIC_LE; n = ((AIntCompareOp) src).getN() - 1;
        } else if (src instanceof IntEqualOp) {
            logicType = LOGIC_EQ; n = ((AIntCompareOp) src).getN();
        }

        //
        // We found something, set the logic type
        if (logicType != -1) {
            setLogicType(logicType);

            // if we have n, set it as well.
            if (n != -1) {
                setN(n);
            }
        }

        return true;
    }

    //
    //// Class SignalModifierInterpreter ////////////////////////////////////////////////////////////////////////////////
    //

    /**
     * Interprets an accumulation of signal modifiers (inversions and delays)
     * and the signals that follow them.
     */
    private static class SignalModifierInterpreter {
        
        private Util.DupAccumulation accum;

        public SignalModifierInterpreter(Util.DupAccumulation accum) {
            this.accum = accum;
        }

        /** Interpret the inversions, returning the action they represent, and move past them. */
        public int interpInverts() {
            int action = ACTION_ACTIVATE;
            if (accum.isOldInversion()) {
                // An odd count of stacked inversions deactivates and an even count activates;
                // three NOTs act like one.
                action = (accum.d_invertCount % 2 == 0) ? ACTION_ACTIVATE : ACTION_DEACTIVATE;
                accum = Util.accumulateDuplicates(accum.d_nextInputs);
            }
            return action;
        }

        /** Interpret the delay, returning it, and move past it. */
        public UnitDouble interpDelay() {
            UnitDouble delay = new UnitDouble(0.0, SI.SECOND);
            if (accum.isOldTimeDelay()) {
                delay = accum.d_delay;
                accum = Util.accumulateDuplicates(accum.d_nextInputs);
            }
            return delay;
        }

        /** Move on to the accumulation of the next inputs. */
        public void goDeeper() {
            accum = Util.accumulateDuplicates(accum.d_nextInputs);
        }

        //
        // low level interpretations
        //

        /**
         * Returns true if the next source is a valid device, i.e. an IDevice
         * that isn't a Timer.
         */
        public boolean isValidSingleDevice() {
            return (getNextSource() instanceof IDevice) && !(getNextSource() instanceof Timer);
        }

        /** 
         * Returns true if the next input is a detector: a valid device or a
         * ControlBridge.
         */
        public boolean nextInputIsDetector() {
            return isValidSingleDevice() || getNextSource() instanceof ControlBridge;
        }

        /**
         * Returns true if the next source is a multi-input op (logic ops like
         * OR/AND, or count compare ops).
         */
        public boolean isMultiInputOp() {
            return getNextSource() instanceof ALogicOp || getNextSource() instanceof AIntCompareOp;
        }

        /**
         * True if the accum is an inversion and the inversion count is odd,
         * i.e. the inversion actually inverts the source signal.
         */
        public boolean isTrueInversion() {
            return accum.isOldInversion() && accum.d_invertCount % 2 != 0;
        }

        /** True if there is exactly one next input. */
        public boolean isSingleNextInput() {
            return accum.d_nextInputs.size() == 1;
        }

        /** True if there is at least one next input. */
        public boolean isAtLeastOneNextInput() {
            return accum.d_nextInputs.size() > 0;
        }

        /** Returns the source attached to the first next input. */
        public ISignalSource getNextSource() {
            // Throws if there are no next inputs; callers check isAtLeastOneNextInput or
            // isSingleNextInput first.
            return accum.d_nextInputs.iterator().next().getAttachedSource();
        }

        /** read the nextInputs property. */
        public Collection<? extends IOutPin> getNextInputs() {
            return accum.d_nextInputs;
        }

        /**
         * Returns the inputs of the next multi-input op; for a count compare op
         * these are the inputs of its count op, or none if there isn't one.
         */
        public Collection<? extends IOutPin> getInputsForMulti() {
            // For logic ops the inputs are read directly. Count compare ops are overwritten below
            // to look through their single CountOp; any other shape yields empty, which
            // tryLoadMultiDeviceIn rejects.
            Collection<? extends IOutPin> logicInputs = ((IControl) getNextSource()).getInputPin().getConnections();
            if (getNextSource() instanceof AIntCompareOp) {
                // a count compare op reads a single count op, whose inputs are the signals
                logicInputs = ((AIntCompareOp) getNextSource()).getInputPin().getConnections();
                if (logicInputs.size() == 1
                        && logicInputs.iterator().next().getAttachedSource() instanceof CountOp) {
                    logicInputs = ((CountOp) logicInputs.iterator().next().getAttachedSource()).getInputPin()
                            .getConnections();
                } else {
                    logicInputs = Collections.emptySet();
                }
            }
            return logicInputs;
        }

        /** Return 0 or 1 indicating whether this is a true inversion. */
        public int countValidInversion() {
            return (isTrueInversion() ? 1 : 0);
        }

        /** Return 0 or 1 indicating whether this is neither boring nor an inversion. */
        public int countNonBoringNonInvert() {
            return (!accum.isOldBoring() && !accum.isInversion()) ? 1 : 0;
        }
    }
}
