package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * Thrown when a function is attempted to be applied to a signal that must
 * be the same length (e.g. multiplication) but the lengths do not match.
 *
 */
public class DurationMismatchException extends RuntimeException {
    /**
     * Only the no-argument constructor exists, so this exception carries no message.
     */
    private static final long serialVersionUID = -7259621965478024056L;
}
