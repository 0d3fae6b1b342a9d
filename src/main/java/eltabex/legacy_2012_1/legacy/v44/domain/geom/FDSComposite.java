/*
 * Legacy composite whose members are FDSObject instances; fromLegacy turns it into a
 * ModelComposite that keeps the same name and holds every member getMembers returns.
 */
package eltabex.legacy_2012_1.legacy.v44.domain.geom;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;

/**
 * Legacy FDSComposite.
 */
public class FDSComposite extends Composite<FDSObject> implements Cloneable {
	static final long serialVersionUID = 1L;
	
	public FDSComposite() {
		// Passes an empty name and FDSObject as the member type up to Composite.
		super("", FDSObject.class);
	}
	
	/**
	 * @return new composite holding the same members.
	 */
	public ModelComposite fromLegacy() {
		ModelComposite result = new ModelComposite(getName());
		result.addAll(getMembers());
		return result;
	}
}
