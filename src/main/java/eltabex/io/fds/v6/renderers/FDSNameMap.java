package eltabex.io.fds.v6.renderers;

/**
 * Map from the thing being rendered to the unique name used for it in the FDS 6 output (e.g.
 * DEVC and CTRL names); works as for FDS 7. Lifetime is a single render.
 */
public class FDSNameMap extends eltabex.io.fds.v7.renderers.FDSNameMap {
}
