/*
 * Represents file, model and preference notifications as a set of bit flags held in one immutable
 * int. The constructor is private, so the four factory methods are the only way to build an event,
 * and each sets a fixed combination of flags. Queries test single bits with a bitwise AND. Merging
 * with another event of this class ORs both flag sets into one new replacement event, so a run of
 * such notifications collapses into a single event.
 */
package eltabex.legacy_2006_2.events;

import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;

public class PyroModDomainEvent extends ADomainEvent {

    /**
     * Each flag is a distinct power of two, so the flags can be combined with OR and tested
     * independently.
     */
    private static final int TYPE_FILENAME = 1;
    private static final int TYPE_MODEL = 2;
    private static final int TYPE_PREFS = 4;

    private final int d_type;

    private PyroModDomainEvent(final int type) {
        d_type = type;
    }

    public static PyroModDomainEvent newOpenInstance() {
        return new PyroModDomainEvent(TYPE_FILENAME | TYPE_MODEL);
    }

    public static PyroModDomainEvent saveInstance() {
        return new PyroModDomainEvent(TYPE_FILENAME);
    }

    public static PyroModDomainEvent modelChangedInstance() {
        return new PyroModDomainEvent(TYPE_MODEL);
    }

    public static PyroModDomainEvent prefsChangedInstance() {
        return new PyroModDomainEvent(TYPE_PREFS);
    }

    public boolean isFilenameChanged() {
        return (TYPE_FILENAME & d_type) != 0;
    }

    public boolean isModelChanged() {
        return (TYPE_MODEL & d_type) != 0;
    }

    public boolean isPrefsChanged() {
        return (TYPE_PREFS & d_type) != 0;
    }

    public boolean isNewModelCreated() {
        // Both bits must be set, not just one: an open event has flags 1|2=3, and 3&3==3 gives
        // true, while a model change alone has 2, and 2&3=2 is not 3.
        final int flag = TYPE_FILENAME | TYPE_MODEL;
        return (d_type & flag) == flag;
    }

    @Override
    public MergeResult merge(final IDomainEvent nextEvent) {
        if (nextEvent instanceof PyroModDomainEvent) {

            PyroModDomainEvent pde = (PyroModDomainEvent) nextEvent;

            // merge by combining them.
            int flags = d_type | pde.d_type;
            // The merge is a union, so no change is lost: a save (1) followed by a prefs change
            // (4) becomes one event with flags 5, which replaces both.
            return MergeResult.replaceBoth(new PyroModDomainEvent(flags));
        }

        return MergeResult.keepBoth();
    }

    @Override
    public String toString() {
        String message = "PyroModDomainEvent: ";

        if (isNewModelCreated()) {
            message += "New model created.  ";
        } else {
            if (isFilenameChanged()) {
                message += "Filename changed. ";
            }
            if (isModelChanged()) {
                message += "Model changed. ";
            }
            if (isPrefsChanged()) {
                message += "Preferences changed. ";
            }
        }

        return message;
    }
}
