package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 * Base event that collapses a run of same-class events into the earliest one and keeps events of
 * any other class.
 */
public class ADomainEvent implements IDomainEvent {

    public IDomainEvent.MergeResult merge(IDomainEvent nextEvent) {
        // The classes must match exactly, so a subclass event is never merged into its parent's
        // event.
        if ( nextEvent.getClass().equals(this.getClass()) )
            //if it's the same type of event, then only keep this one
            return MergeResult.keepCurrent();
        else
            //for all other types of events, keep both
            return MergeResult.keepBoth();
    }

    public void eventDispatched() {
    }
}
