package eltabex.legacy_2012_1.domain.geom;

import java.awt.Color;

import eltabex.legacy_2012_1.domain.rasterization.IFDSObjProps;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;

/**
 * A model object that is written to FDS as a record of its own (obstruction, hole, vent ...).
 */
public interface FDSObject extends IModelObj, ISignalSink {

	/**
	 * The colors of the object, one for all faces or one per face. Never empty.
	 */
	public Color[] getColors();

	/**
	 * Pass one color for all faces or one color per face, in the same form getColors returns.
	 */
	public void setColors(Color... c);

	public EvacProps getEvac();

	public void setEvac(EvacProps evac);

	/**
	 * The rasterization properties of the object, or null when it isn't rasterized.
	 */
	public IFDSObjProps getFragGenerator();

}
