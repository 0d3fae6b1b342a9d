package eltabex.domain.geom;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * Named group whose members are model objects.
 */
public class ModelComposite extends Composite<IModelObj> implements Cloneable {
	static final long serialVersionUID = 1L;

	/**
	 * Creates a Composite with default name.
	 */
	public ModelComposite() {
		this(Intl.intl("Group"));
	}

	public ModelComposite(String name) {
		// The element class passed up is IModelObj, which matches the type parameter.
		super(name, IModelObj.class);
	}
}
