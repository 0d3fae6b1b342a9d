package eltabex.io.fds.v6.common;

/**
 * Maps Eltabex geometry constants to FDS ones and back (e.g. IOR); the same for FDS 6 as for
 * FDS 7.
 */
public class GeomUtil extends eltabex.io.fds.v7.common.GeomUtil {
}
