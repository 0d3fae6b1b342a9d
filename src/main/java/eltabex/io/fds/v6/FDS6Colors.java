package eltabex.io.fds.v6;

import eltabex.io.fds.v7.FDS7Colors;

/**
 * The named colors of FDS (COLOR=...); FDS 6 knows the same names as FDS 7.
 */
public class FDS6Colors extends FDS7Colors {
}
