package eltabex.gui.controls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * This interface represents an object that can generate textual descriptions
 * of a particular action (to be presented to the user). There are
 * two implementations of this interface: ActivateStrings
 * and FreezeStrings.
 */
public interface ICtrlDescStringFormatter
{
    /**
     * Formatting activation signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenActivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting activation signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenDeactivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting deactivation signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenActivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting deactivation signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenDeactivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting ANY signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenAnyActivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting ANY signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenAnyDeactivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting ALL signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenAllActivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting ALL signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenAllDeactivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting NOTMORETHAN signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenNoMoreThanActivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting NOTMORETHAN signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenNoMoreThanDeactivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting ATLEAST signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenAtLeastActivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting ATLEAST signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenAtLeastDeactivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting EXACTLY signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenExactlyActivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting EXACTLY signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatActivateWhenExactlyDeactivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting ANY signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenAnyActivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting ANY signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenAnyDeactivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting ALL signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenAllActivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting ALL signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenAllDeactivate(
        boolean editable, String trueSinks, String sources);

    /**
     * Formatting NOTMORETHAN signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenNoMoreThanActivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting NOTMORETHAN signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenNoMoreThanDeactivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting ATLEAST signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenAtLeastActivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting ATLEAST signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenAtLeastDeactivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting EXACTLY signal in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenExactlyActivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting EXACTLY signal in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param n           The number of sources to use in formatting the
     *                    message.
     * @param sources     The string to be inserted for the sources.
     */
    String formatDeactivateWhenExactlyDeactivate(
        boolean editable, String trueSinks, int n, String sources);

    /**
     * Formatting delay deactivation signal message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param delay       The time to delay deactivation.
     */
    String formatDelayDeactivation(boolean editable, UnitDouble delay);

    /**
     * Formatting delay activation signal message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param delay       The time to delay the activation.
     */
    String formatDelayActivation(boolean editable, UnitDouble delay);

    /**
     * Formatting activate signal at time in activation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param time        The time of activation/deactivation.
     *                    May be null, signifying TBEGIN [which just
     *                    affects formatting].
     */
    String formatActivateAtTime(
        boolean editable, String trueSinks, UnitDouble time);

    /**
     * Formatting deactivate signal at time in deactivation message.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param time        The time of activation/deactivation.
     *                    May be null, signifying TBEGIN [which just
     *                    affects formatting].
     */
    String formatDeactivateAtTime(boolean editable, String trueSinks, UnitDouble time);

    /**
     * Formatting an event sequence signal action.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     */
    String formatControlOnSequence(boolean editable, String trueSinks);

    /**
     * Formatting a multiple timed events signal action.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     */
    String formatControlOnTimedEvents(boolean editable, String trueSinks);

    /**
     * Formatting process of turning things off when below a certain point
     *   and turning them on when above another, activation version.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     * @param lowerBound  The lower bound of the scale.
     * @param upperBound  The upper bound of the scale.
     */
    String formatTurnOffWhenBelowOnWhenAbove(
        boolean editable, String trueSinks, String sources,
        UnitDouble lowerBound, UnitDouble upperBound);


    /**
     * Formatting process of turning things on when below a certain point
     *   and turning them off when above another, activation version.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     * @param lowerBound  The lower bound of the scale.
     * @param upperBound  The upper bound of the scale.
     */
    String formatTurnOnWhenBelowOffWhenAbove(
        boolean editable, String trueSinks, String sources,
        UnitDouble lowerBound, UnitDouble upperBound);

    /**
     * Formatting process of existing whenever input state is true.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatExistsWhenTrue(boolean editable,
        String trueSinks, String sources);

    /**
     * Formatting process of existing whenever input state is true.
     *
     * @param editable    Is the text being edited? (Affects whether or not
     *                    links will be produced).
     * @param trueSinks   The string listing the controlled items.
     *                    May be null.
     * @param sources     The string to be inserted for the sources.
     */
    String formatExistWhenTrue(boolean editable,
        String trueSinks, String sources);

    /**
     * Formatting a message where the nature of
     * activation was changed to custom.
     */
    String formatCustomActivation();

    /**
     * Shared base for the two formatter sets. It holds the five vocabulary words each set passes
     * in, and the marker-expanding formatter that all message methods use. The templates use
     * markers that formatHTMLString expands: "<%N>" shows argument N+1 and links to argument N;
     * "<%Nlabel>" shows the label and links to argument N.
     */
    public abstract class Strings implements ICtrlDescStringFormatter
    {
        /**
         * Text passed in for the default description. Each subclass supplies its own translated
         * value.
         */
        public final String defaultDesc;

        public final String on;

        public final String off;

        public final String activate;

        public final String deactivate;

        /**
         * Stores the five words as given. No null check is made, so a caller that passes null gets
         * null fields.
         */
        protected Strings(
            String defaultDesc,
            String on,
            String off,
            String activate,
            String deactivate)
        {
            this.defaultDesc = defaultDesc;
            this.on = on;
            this.off = off;
            this.activate = activate;
            this.deactivate = deactivate;
        }

        /**
         * Turns "<%N>" into argument N+1 and "<%Nlabel>" into the label;
         * when editable, each is wrapped in a link whose target is argument N.
         * The result is then formatted with the given arguments.
         */
        protected static String formatHTMLString(
            String htmlMsg, boolean editable, Object... args)
        {
            // Rewrites the template in two passes and then runs String.format over it, so every
            // "<%...>" marker must be gone before formatting. A '%' left in the translated text
            // that is not a valid format specifier would make String.format throw. The sink and
            // source texts are only inserted by String.format, after both passes, so any markers
            // they contain are left as they are.
            StringBuffer buf = new StringBuffer(htmlMsg.length());
            // First pass: bare markers with only a number, such as "<%3>". This pass must run
            // before the labelled one. The labelled pattern would also accept "<%12>" as index 1
            // with label "2", which would point at the wrong arguments.
            Pattern pattern = Pattern.compile("\\<\\%([0-9]+)\\>");
            Matcher matcher = pattern.matcher(htmlMsg);

            // In editable mode "<%N>" becomes a link whose target is format argument N and whose
            // text is argument N+1, so each bare marker uses two arguments: a key string, then its
            // value. With args ("SINKS", sinks, "DETSOURCES", sources), "<%3>" gives href %3$s =
            // "DETSOURCES" and text %4$s = sources.
            while(matcher.find()) {
                String indexText = matcher.group(1);
                // The group holds only digits, so parseInt fails only when the number is too large
                // for an int. In that case it throws NumberFormatException.
                int index = Integer.parseInt(indexText);

                if(editable) {
                    // appendReplacement treats '$' as a group reference, so "\\$" is needed to
                    // emit a literal '$' for the later String.format specifier. Without the escape
                    // the call would throw, or it would insert regex groups.
                    matcher.appendReplacement(
                        buf, "<a href=\"%" + index + "\\$s\">%" +
                        (index + 1) + "\\$s</a>");
                }
                else {
                    // Outside editable mode only the value argument N+1 is kept. The key string at
                    // argument N is left unused, and String.format ignores it.
                    matcher.appendReplacement(
                        buf, "%" + (index + 1) + "\\$s");
                }
            }

            // Copies the text after the last match. Without it the end of the sentence, such as
            // the final period, would be lost.
            matcher.appendTail(buf);

            // The first pass's output becomes the input to the second. The links it produced start
            // with "<a", not "<%", so the labelled pattern cannot match them again.
            htmlMsg = buf.toString();
            // Resets the buffer so the second pass starts empty instead of appending to the first
            // pass's result.
            buf.setLength(0);

            // Second pass: labelled markers such as "<%5activates>". The label may not contain '>'
            // or '.'. A label holding either character does not match, and the marker is left in
            // the text unchanged.
            pattern = Pattern.compile("\\<\\%([0-9]+)([^\\>.]+)\\>");
            matcher = pattern.matcher(htmlMsg);

            // A labelled marker uses only one argument, N, as its link target. The label itself is
            // the visible text, so no value argument follows it in the argument list.
            while(matcher.find()) {
                String indexText = matcher.group(1);
                String label = matcher.group(2);
                int index = Integer.parseInt(indexText);

                // The label is spliced into the replacement string, so a '$' or '\' inside a
                // translated label would be read as a group reference or an escape by
                // appendReplacement.
                if(editable) {
                    matcher.appendReplacement(
                        buf, "<a href=\"%" + index + "\\$s\">" +
                        label +
                        "</a>");
                }
                else {
                    // When not editable the marker shrinks to its plain label, and argument N is
                    // not used.
                    matcher.appendReplacement(buf, label);
                }
            }

            // Keeps the text after the last labelled marker, as in the first pass.
            matcher.appendTail(buf);

            htmlMsg = buf.toString();

            // Argument positions start at 1: %1$s is args[0]. Extra arguments, such as the keys
            // left unused when not editable or a null sink text whose marker is absent, are
            // ignored.
            return String.format(htmlMsg, args);
        }

        /**
         * A null time is shown as ControlDesc.TBEGIN, not as a number. This matches the interface
         * rule that a null time in formatActivateAtTime and formatDeactivateAtTime only changes
         * the formatting.
         */
        protected static String formatTime(UnitDouble t)
        {
            return (t == null) ? ControlDesc.TBEGIN : Global.format(t);
        }

    }

    /**
     * Message set worded as activate/deactivate. Every template is passed through Intl.intl, so a
     * translation must keep each "<%N...>" marker and its number unchanged, or the link targets
     * and inserted values will shift.
     */
    public class ActivateStrings
        extends Strings
        implements ICtrlDescStringFormatter
    {
        public ActivateStrings()
        {
            // The order of these words must match the Strings constructor: default description,
            // on, off, activate, deactivate.
            super(
                Intl.intl("<Always On>"),
                Intl.intl("on"),
                Intl.intl("off"),
                Intl.intl("Activate"),
                Intl.intl("Deactivate")
            );
        }

        // Formatting activation signal in activation message.
        @Override
        public String formatActivateWhenActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // When trueSinks is null the template has no "<%1>" marker, so the null value passed
            // as argument 2 is never shown.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3> <%5activates>.")
                : Intl.intl("Activate <%1> when <%3> <%5activates>.");

            // Argument layout: 1 "SINKS", 2 sinks, 3 "DETSOURCES", 4 sources, 5 "ACTIVATE". "<%3>"
            // shows the sources with a link to "DETSOURCES", and "<%5activates>" links its verb to
            // "ACTIVATE". Inserting an argument here shifts every later marker number in both
            // templates.
            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting activation signal in deactivation message.
        @Override
        public String formatActivateWhenDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3> <%5deactivates>.")
                : Intl.intl("Activate <%1> when <%3> <%5deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting deactivation signal in activation message.
        @Override
        public String formatDeactivateWhenActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3> <%5activates>.")
                : Intl.intl("Deactivate <%1> when <%3> <%5activates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting deactivation signal in deactivation message.
        @Override
        public String formatDeactivateWhenDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3> <%5deactivates>.")
                : Intl.intl("Deactivate <%1> when <%3> <%5deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in activation message.
        @Override
        public String formatActivateWhenAnyActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // The "LOGIC" key has no value after it, because "<%3any of>" is a labelled marker
            // that uses only one argument. The sources key therefore moves to position 4 and the
            // verb to 6.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3any of> <%4> <%6activates>.")
                : Intl.intl("Activate <%1> when <%3any of> <%4> <%6activates>.");

            // Layout: 1 "SINKS", 2 sinks, 3 "LOGIC", 4 "DETSOURCES", 5 sources, 6 "ACTIVATE".
            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in deactivation message.
        @Override
        public String formatActivateWhenAnyDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3any of> <%4> <%6deactivates>.")
                : Intl.intl("Activate <%1> when <%3any of> <%4> <%6deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in activation message.
        @Override
        public String formatActivateWhenAllActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3all of> <%4> <%6activate>.")
                : Intl.intl("Activate <%1> when <%3all of> <%4> <%6activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in deactivation message.
        @Override
        public String formatActivateWhenAllDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3all of> <%4> <%6deactivate>.")
                : Intl.intl("Activate <%1> when <%3all of> <%4> <%6deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in activation message.
        @Override
        public String formatActivateWhenNoMoreThanActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            // Count templates add "N" plus its text. "<%4>" shows n and links to "N", "<%6>" shows
            // the sources, and "<%8...>" is the verb link.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3no more than> <%4> of <%6> <%8activate>.")
                : Intl.intl("Activate <%1> when <%3no more than> <%4> of <%6> <%8activate>.");

            // Layout: 1 "SINKS", 2 sinks, 3 "LOGIC", 4 "N", 5 n as text, 6 "DETSOURCES", 7
            // sources, 8 "ACTIVATE". With n = 2 the shown sentence reads "... when at least 2 of
            // <sources> activate." n is printed as given, so zero or a negative value appears
            // unchanged.
            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in deactivation message.
        @Override
        public String formatActivateWhenNoMoreThanDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3no more than> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Activate <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in activation message.
        @Override
        public String formatActivateWhenAtLeastActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3at least> <%4> of <%6> <%8activate>.")
                : Intl.intl("Activate <%1> when <%3at least> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in deactivation message.
        @Override
        public String formatActivateWhenAtLeastDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3at least> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Activate <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting EXACTLY signal in activation message.
        @Override
        public String formatActivateWhenExactlyActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3exactly> <%4> of <%6> <%8activate>.")
                : Intl.intl("Activate <%1> when <%3exactly> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting EXACTLY signal in deactivation message.
        @Override
        public String formatActivateWhenExactlyDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate when <%3exactly> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Activate <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in activation message.
        @Override
        public String formatDeactivateWhenAnyActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3any of> <%4> <%6activates>.")
                : Intl.intl("Deactivate <%1> when <%3any of> <%4> <%6activates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in deactivation message.
        @Override
        public String formatDeactivateWhenAnyDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3any of> <%4> <%6deactivates>.")
                : Intl.intl("Deactivate <%1> when <%3any of> <%4> <%6deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in activation message.
        @Override
        public String formatDeactivateWhenAllActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3all of> <%4> <%6activate>.")
                : Intl.intl("Deactivate <%1> when <%3all of> <%4> <%6activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in deactivation message.
        @Override
        public String formatDeactivateWhenAllDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3all of> <%4> <%6deactivate>.")
                : Intl.intl("Deactivate <%1> when <%3all of> <%4> <%6deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in activation message.
        @Override
        public String formatDeactivateWhenNoMoreThanActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3no more than> <%4> of <%6> <%8activate>.")
                : Intl.intl("Deactivate <%1> when <%3no more than> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in deactivation message.
        @Override
        public String formatDeactivateWhenNoMoreThanDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3no more than> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Deactivate <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in activation message.
        @Override
        public String formatDeactivateWhenAtLeastActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3at least> <%4> of <%6> <%8activate>.")
                : Intl.intl("Deactivate <%1> when <%3at least> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in deactivation message.
        @Override
        public String formatDeactivateWhenAtLeastDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3at least> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Deactivate <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting EXACTLY signal in activation message.
        @Override
        public String formatDeactivateWhenExactlyActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3exactly> <%4> of <%6> <%8activate>.")
                : Intl.intl("Deactivate <%1> when <%3exactly> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting EXACTLY signal in deactivation message.
        @Override
        public String formatDeactivateWhenExactlyDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate when <%3exactly> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Deactivate <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting delay deactivation signal message.
        @Override
        public String formatDelayDeactivation(
            boolean editable,
            UnitDouble delay)
        {
            // Layout: 1 "DELAY", 2 the formatted delay. "<%1>" shows the delay and links to
            // "DELAY".
            String unformattedStr = Intl.intl("Delay deactivation by <%1>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "DELAY", Global.format(delay)
            );
        }

        // Formatting delay activation signal message.
        @Override
        public String formatDelayActivation(
            boolean editable,
            UnitDouble delay)
        {
            String unformattedStr = Intl.intl("Delay activation by <%1>.");
            return formatHTMLString(
                unformattedStr,
                editable,
                "DELAY", Global.format(delay)
            );
        }

        // Formatting activate signal at time in activation message.
        @Override
        public String formatActivateAtTime(
            boolean editable,
            String trueSinks,
            UnitDouble time)
        {
            // Layout: 1 "SINKS", 2 sinks, 3 "T", 4 the time text. A null time reaches formatTime
            // and is shown as ControlDesc.TBEGIN.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate at t = <%3>.")
                : Intl.intl("Activate <%1> at t = <%3>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "T", formatTime(time)
            );
        }

        // Formatting deactivate signal at time in deactivation message.
        @Override
        public String formatDeactivateAtTime(
            boolean editable,
            String trueSinks,
            UnitDouble time)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Deactivate at t = <%3>.")
                : Intl.intl("Deactivate <%1> at t = <%3>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "T", formatTime(time)
            );
        }

        // Formatting an event sequence signal action.
        @Override
        public String formatControlOnSequence(
            boolean editable,
            String trueSinks)
        {
            // Only the sink marker is present. With a null trueSinks the template has no markers,
            // and the sentence is returned as translated.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate and deactivate based on the following sequence of events:")
                : Intl.intl("Activate and deactivate <%1> based on the following sequence of events:");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks
            );
        }

        // Formatting a multiple timed events signal action.
        @Override
        public String formatControlOnTimedEvents(boolean editable,
            String trueSinks)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Activate and deactivate based on multiple timed events.")
                : Intl.intl("Activate and deactivate <%1> based on multiple timed events.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks
            );
        }

        // Formatting process of turning things off when below a certain point
        //   and turning them on when above another, activation version.
        @Override
        public String formatTurnOffWhenBelowOnWhenAbove(
            boolean editable,
            String trueSinks,
            String sources,
            UnitDouble lowerBound,
            UnitDouble upperBound)
        {
            // "%5$s" is a raw format specifier, not a marker. It repeats the sources text
            // (argument 5) as plain text with no link, so it must stay aligned with the argument
            // list below. The sink marker here is "<%2>", not "<%1>", because argument 1 is the
            // lower-bound label key.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Turn <%1off> when <%4> falls below <%6> and turn <%8on> when %5$s rises above <%9>.")
                : Intl.intl("Turn <%1off> <%2> when <%4> falls below <%6> and turn <%8on> when %5$s rises above <%9>.");

            // Layout: 1 "DBLOWERL", 2 "SINKS", 3 sinks, 4 "MSRSOURCES", 5 sources, 6 "DBLOWERV", 7
            // lower bound, 8 "DBUPPERL", 9 "DBUPPERV", 10 upper bound. The bounds go to
            // String.format as UnitDouble objects and are shown through %s, not through
            // Global.format as the delays and times are. "<%9>" uses argument 10, so specifiers
            // above 9 must work here.
            return formatHTMLString(
                unformattedStr,
                editable,
                "DBLOWERL",
                "SINKS", trueSinks,
                "MSRSOURCES", sources,
                "DBLOWERV",
                lowerBound,
                "DBUPPERL", "DBUPPERV", upperBound
            );
        }

        // Formatting process of turning things on when below a certain point
        //   and turning them off when above another, activation version.
        @Override
        public String formatTurnOnWhenBelowOffWhenAbove(
            boolean editable,
            String trueSinks,
            String sources,
            UnitDouble lowerBound,
            UnitDouble upperBound
        )
        {
            // Same argument layout as formatTurnOffWhenBelowOnWhenAbove; only the on/off words
            // trade places. "%5$s" again repeats the sources without a link.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Turn <%1on> when <%4> falls below <%6> and turn <%8off> when %5$s rises above <%9>.")
                : Intl.intl("Turn <%1on> <%2> when <%4> falls below <%6> and turn <%8off> when %5$s rises above <%9>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "DBLOWERL",
                "SINKS", trueSinks,
                "MSRSOURCES", sources,
                "DBLOWERV",
                lowerBound,
                "DBUPPERL", "DBUPPERV", upperBound
            );
        }

        // Formatting process of existing whenever input state is true.
        @Override
        public String formatExistsWhenTrue(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // Layout: 1 "SINKS", 2 sinks, 3 "CUSTOMINPUT", 4 sources. "<%3>" shows the sources and
            // links to "CUSTOMINPUT".
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Exists when <%3> is true.")
                : Intl.intl("<%1> exists when <%3> is true.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "CUSTOMINPUT", sources
            );
        }

        // Formatting process of existing whenever input state is true.
        @Override
        public String formatExistWhenTrue(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // Differs from formatExistsWhenTrue only in verb number ("exist" rather than
            // "exists"). Callers choose the form that agrees with the sink text.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Exist when <%3> is true.")
                : Intl.intl("<%1> exist when <%3> is true.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "CUSTOMINPUT", sources
            );
        }

        // Formatting a message where the nature of
        // activation was changed to custom.
        @Override
        public String formatCustomActivation()
        {
            // Takes no arguments and contains no markers, so it skips formatHTMLString and returns
            // the translated text directly.
            return Intl.intl("Activation is based on custom logic.");
        }
    }

    /**
     * Message set worded as freeze/unfreeze. Method names keep the activate/deactivate wording of
     * the interface: "Activate" methods produce "Freeze" text and "Deactivate" methods produce
     * "Unfreeze" text. Argument layouts match ActivateStrings exactly, so a marker change in one
     * set must be repeated in the other.
     */
    public class FreezeStrings
        extends Strings implements ICtrlDescStringFormatter
    {
        public FreezeStrings()
        {
            // Same constructor order as ActivateStrings. Here "on" is "freeze" and "off" is
            // "unfreeze".
            super(
                Intl.intl("<Never>"),
                Intl.intl("freeze"),
                Intl.intl("unfreeze"),
                Intl.intl("Freeze"),
                Intl.intl("Unfreeze")
            );
        }

        // Formatting activation signal in activation message.
        @Override
        public String formatActivateWhenActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // Same layout as the ActivateStrings version: 1 "SINKS", 2 sinks, 3 "DETSOURCES", 4
            // sources, 5 "ACTIVATE". The verb link still targets "ACTIVATE", even though the
            // leading word is "Freeze".
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3> <%5activates>.")
                : Intl.intl("Freeze <%1> when <%3> <%5activates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting activation signal in deactivation message.
        @Override
        public String formatActivateWhenDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3> <%5deactivates>.")
                : Intl.intl("Freeze <%1> when <%3> <%5deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting deactivation signal in activation message.
        @Override
        public String formatDeactivateWhenActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3> <%5activates>.")
                : Intl.intl("Unfreeze <%1> when <%3> <%5activates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting deactivation signal in deactivation message.
        @Override
        public String formatDeactivateWhenDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3> <%5deactivates>.")
                : Intl.intl("Unfreeze <%1> when <%3> <%5deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in activation message.
        @Override
        public String formatActivateWhenAnyActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // "LOGIC" has no value argument, so the sources are at marker 4 and the verb at 6, as
            // in ActivateStrings.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3any of> <%4> <%6activates>.")
                : Intl.intl("Freeze <%1> when <%3any of> <%4> <%6activates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in deactivation message.
        @Override
        public String formatActivateWhenAnyDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3any of> <%4> <%6deactivates>.")
                : Intl.intl("Freeze <%1> when <%3any of> <%4> <%6deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in activation message.
        @Override
        public String formatActivateWhenAllActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3all of> <%4> <%6activate>.")
                : Intl.intl("Freeze <%1> when <%3all of> <%4> <%6activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in deactivation message.
        @Override
        public String formatActivateWhenAllDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3all of> <%4> <%6deactivate>.")
                : Intl.intl("Freeze <%1> when <%3all of> <%4> <%6deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in activation message.
        @Override
        public String formatActivateWhenNoMoreThanActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            // Layout: 1 "SINKS", 2 sinks, 3 "LOGIC", 4 "N", 5 n as text, 6 "DETSOURCES", 7
            // sources, 8 "ACTIVATE".
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3no more than> <%4> of <%6> <%8activate>.")
                : Intl.intl("Freeze <%1> when <%3no more than> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in deactivation message.
        @Override
        public String formatActivateWhenNoMoreThanDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3no more than> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Freeze <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in activation message.
        @Override
        public String formatActivateWhenAtLeastActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3at least> <%4> of <%6> <%8activate>.")
                : Intl.intl("Freeze <%1> when <%3at least> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in deactivation message.
        @Override
        public String formatActivateWhenAtLeastDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3at least> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Freeze <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting EXACTLY signal in activation message.
        @Override
        public String formatActivateWhenExactlyActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3exactly> <%4> of <%6> <%8activate>.")
                : Intl.intl("Freeze <%1> when <%3exactly> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }


        // Formatting EXACTLY signal in deactivation message.
        @Override
        public String formatActivateWhenExactlyDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3exactly> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Freeze <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in activation message.
        @Override
        public String formatDeactivateWhenAnyActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // Unfreeze variant of the any-of template. The argument layout matches
            // formatActivateWhenAnyActivate.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3any of> <%4> <%6activates>.")
                : Intl.intl("Unfreeze <%1> when <%3any of> <%4> <%6activates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ANY signal in deactivation message.
        @Override
        public String formatDeactivateWhenAnyDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3any of> <%4> <%6deactivates>.")
                : Intl.intl("Unfreeze <%1> when <%3any of> <%4> <%6deactivates>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in activation message.
        @Override
        public String formatDeactivateWhenAllActivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3all of> <%4> <%6activate>.")
                : Intl.intl("Unfreeze <%1> when <%3all of> <%4> <%6activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ALL signal in deactivation message.
        @Override
        public String formatDeactivateWhenAllDeactivate(
            boolean editable,
            String trueSinks,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3all of> <%4> <%6deactivate>.")
                : Intl.intl("Unfreeze <%1> when <%3all of> <%4> <%6deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in activation message.
        @Override
        public String formatDeactivateWhenNoMoreThanActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            // Unfreeze variant with a count. Markers 4, 6 and 8 map to n, the sources and the
            // verb, as in the freeze variant.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3no more than> <%4> of <%6> <%8activate>.")
                : Intl.intl("Unfreeze <%1> when <%3no more than> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting NOTMORETHAN signal in deactivation message.
        @Override
        public String formatDeactivateWhenNoMoreThanDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3no more than> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Unfreeze <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in activation message.
        @Override
        public String formatDeactivateWhenAtLeastActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3at least> <%4> of <%6> <%8activate>.")
                : Intl.intl("Unfreeze <%1> when <%3at least> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting ATLEAST signal in deactivation message.
        @Override
        public String formatDeactivateWhenAtLeastDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3at least> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Unfreeze <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }
        // Formatting EXACTLY signal in activation message.
        @Override
        public String formatDeactivateWhenExactlyActivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3exactly> <%4> of <%6> <%8activate>.")
                : Intl.intl("Unfreeze <%1> when <%3exactly> <%4> of <%6> <%8activate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting EXACTLY signal in deactivation message.
        @Override
        public String formatDeactivateWhenExactlyDeactivate(
            boolean editable,
            String trueSinks,
            int n,
            String sources)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze when <%3exactly> <%4> of <%6> <%8deactivate>.")
                : Intl.intl("Unfreeze <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "LOGIC", "N", Integer.toString(n), "DETSOURCES", sources,
                "ACTIVATE");
        }

        // Formatting delay deactivation signal message.
        @Override
        public String formatDelayDeactivation(
            boolean editable,
            UnitDouble delay)
        {
            // "Delay deactivation" is worded here as a delay in unfreezing. Layout: 1 "DELAY", 2
            // the formatted delay.
            String unformattedStr = Intl.intl("Delay unfreezing by <%1>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "DELAY", Global.format(delay)
            );
        }

        // Formatting delay activation signal message.
        @Override
        public String formatDelayActivation(
            boolean editable,
            UnitDouble delay)
        {
            // "Delay activation" is worded here as a delay in freezing.
            String unformattedStr = Intl.intl("Delay freezing by <%1>.");
            return formatHTMLString(
                unformattedStr,
                editable,
                "DELAY", Global.format(delay)
            );
        }

        // Formatting activate signal at time in activation message.
        @Override
        public String formatActivateAtTime(
            boolean editable,
            String trueSinks,
            UnitDouble time)
        {
            // A null time is shown as ControlDesc.TBEGIN through formatTime.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze at t = <%3>.")
                : Intl.intl("Freeze <%1> at t = <%3>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "T", formatTime(time)
            );
        }

        // Formatting deactivate signal at time in deactivation message.
        @Override
        public String formatDeactivateAtTime(
            boolean editable,
            String trueSinks,
            UnitDouble time)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Unfreeze at t = <%3>.")
                : Intl.intl("Unfreeze <%1> at t = <%3>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "T", formatTime(time)
            );
        }

        // Formatting an event sequence signal action.
        @Override
        public String formatControlOnSequence(
            boolean editable,
            String trueSinks)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze and unfreeze based on the following sequence of events:")
                : Intl.intl("Freeze and unfreeze <%1> based on the following sequence of events:");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks
            );
        }

        // Formatting a multiple timed events signal action.
        @Override
        public String formatControlOnTimedEvents(
            boolean editable,
            String trueSinks)
        {
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze and unfreeze based on multiple timed events.")
                : Intl.intl("Freeze and unfreeze <%1> based on multiple timed events.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks
            );
        }

        // Formatting process of unfreezing things when below a certain point
        //   and freezing them when above another.
        @Override
        public String formatTurnOffWhenBelowOnWhenAbove(
            boolean editable,
            String trueSinks,
            String sources,
            UnitDouble lowerBound,
            UnitDouble upperBound)
        {
            // The off-below method reads "Unfreeze ... below" and "freeze ... above" in this set.
            // The layout is the same ten arguments as in ActivateStrings, and "%5$s" repeats the
            // sources without a link.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("<%1Unfreeze> when <%4> falls below <%6> and <%8freeze> when %5$s rises above <%9>.")
                : Intl.intl("<%1Unfreeze> <%2> when <%4> falls below <%6> and <%8freeze> when %5$s rises above <%9>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "DBLOWERL",
                "SINKS", trueSinks,
                "MSRSOURCES", sources,
                "DBLOWERV",
                lowerBound,
                "DBUPPERL", "DBUPPERV", upperBound
            );
        }

        // Formatting process of freezing things when below a certain point
        //   and unfreezing them when above another.
        @Override
        public String formatTurnOnWhenBelowOffWhenAbove(
            boolean editable,
            String trueSinks,
            String sources,
            UnitDouble lowerBound,
            UnitDouble upperBound)
        {
            // The mirror of formatTurnOffWhenBelowOnWhenAbove: freeze below and unfreeze above,
            // with the same ten-argument layout.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("<%1Freeze> when <%4> falls below <%6> and <%8unfreeze> when %5$s rises above <%9>.")
                : Intl.intl("<%1Freeze> <%2> when <%4> falls below <%6> and <%8unfreeze> when %5$s rises above <%9>.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "DBLOWERL",
                "SINKS", trueSinks,
                "MSRSOURCES", sources,
                "DBLOWERV",
                lowerBound,
                "DBUPPERL", "DBUPPERV", upperBound
            );
        }

        // Formatting process of freezing whenever input state is true.
        @Override
        public String formatExistsWhenTrue(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // The "exists" method is worded as "freezes" in this set, with the same "CUSTOMINPUT"
            // link on the sources.
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freezes when <%3> is true.")
                : Intl.intl("<%1> freezes when <%3> is true.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "CUSTOMINPUT", sources
            );
        }

        // Formatting process of freezing whenever input state is true.
        @Override
        public String formatExistWhenTrue(
            boolean editable,
            String trueSinks,
            String sources)
        {
            // The plural form of formatExistsWhenTrue, using "freeze".
            String unformattedStr =
                (trueSinks == null)
                ? Intl.intl("Freeze when <%3> is true.")
                : Intl.intl("<%1> freeze when <%3> is true.");

            return formatHTMLString(
                unformattedStr,
                editable,
                "SINKS", trueSinks,
                "CUSTOMINPUT", sources
            );
        }

        // Formatting a message where the nature of
        // activation was changed to custom.
        @Override
        public String formatCustomActivation()
        {
            // Returns the translated text directly, with no markers.
            return Intl.intl("Freezing is based on custom logic.");
        }
    }


}
