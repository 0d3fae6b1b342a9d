package eltabex.event;

import java.util.function.Predicate;

/**
 * Helpers for the change flags of model events.
 */
public class EventUtil {

    /**
     * A single shared predicate. Null changes pass, since null is not a NonModifyingEvent.
     */
    private static final Predicate<Object> ACCEPT_ONLY_MODIFYING = change -> !(change instanceof NonModifyingEvent);

    private EventUtil() {
    }

    /**
     * A filter that accepts only the change flags that modify the model, i.e. all but the
     * {@link NonModifyingEvent}s.
     */
    public static Predicate<Object> acceptOnlyModifying() {
        return ACCEPT_ONLY_MODIFYING;
    }
}
