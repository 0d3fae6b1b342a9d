package eltabex.io.extloader;

import pyroloader.IPyroPrimProps;

import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Hands the display properties of a primitive to the loader as an opaque handle; the data store
 * maps it back to the properties.
 */
public class PrimPropWrapper implements IPyroPrimProps {

	/**
	 * Both references are fixed at construction and neither is checked for null.
	 */
	private final DataStore d_store;
	private final IPrimProps d_props;

	public PrimPropWrapper(DataStore store, IPrimProps props) {
		d_store = store;
		d_props = props;
	}
}
