package eltabex.io.fds.v6.common;

/**
 * Maps quantity values between Eltabex and FDS, reading legacy FDS names too; the same for FDS 6
 * as for FDS 7.
 */
public class QuantityLookup<T> extends eltabex.io.fds.v7.common.QuantityLookup<T> {
}
