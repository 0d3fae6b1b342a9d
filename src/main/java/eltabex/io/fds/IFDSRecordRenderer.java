package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/**
 * Receives the FDS records that the renderers make of the model's objects.
 */
public interface IFDSRecordRenderer {
	/**
	 * Returns the user settings used to render FDS data.
	 */
	FDSRenderProps props();


	/**
	 * Renders a record.
	 *
	 * @param rec the record to render
	 * @param obj the object the record was made from, or null
	 */
	void render(FDSRenderRecord rec, IPyroObject obj);


	/**
	 * Renders an empty line.
	 */
	void renderEmptyLine();
}
