package eltabex.legacy_2006_2.domain.rasterization;

import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.IFDSProperties;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.IFragGenerator;

/**
 * Generates the FDS objects (block or hole segments) that fill the cells of a rasterized object,
 * carrying over the properties of the object.
 */
public interface IFDSFragGenerator extends IFragGenerator<FDSObject> {

	/**
	 * @return the properties copied onto every generated segment
	 */
	public IFDSProperties getProps();
}
