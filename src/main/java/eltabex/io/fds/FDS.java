package eltabex.io.fds;

import eltabex.PyroMod;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;
import eltabex.io.fds.v7.parsers.FDS7Parser;

/**
 * Entry point for reading and writing FDS input: makes the parser and the renderer for the FDS
 * version in use.
 */
public class FDS {

	/**
	 * Holds only static factories, so it is never instantiated.
	 */
	private FDS() {}


	/**
	 * Returns the renderer that writes the model's FDS input (FDS 6 namelists).
	 */
	public static FDSRenderer newRenderer(PyroMod model, FDSRenderProps props, FDSRenderer.RENDER_ORIGIN origin) {
		// Always the FDS 6 renderer, whatever version the input was parsed with.
		return new FDS6Renderer(model, props, origin);
	}


	/**
	 * Returns a parser of FDS input files of the given major version (6 or 7).
	 */
	public static FDSParser newParser(int version) {
		switch (version) {
			case 6:
				return new FDS6Parser();
			case 7:
				return new FDS7Parser();
			default:
				// Any other version is rejected rather than given a fallback parser.
				throw new IllegalArgumentException("Unsupported FDS version: " + version);
		}
	}
}
