/*
 * A named group composite whose children are IModelObj instances; the no-argument form takes its
 * name from the localized "Group" string.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class ModelComposite extends Composite<IModelObj> implements Cloneable {
    static final long serialVersionUID = 1L;

    /**
     * Creates a Composite with default name.
     */
    public ModelComposite() {
        this(Intl.intl("Group"));
    }

    public ModelComposite(String name) {
        // Passes IModelObj.class to the Composite base as the child element type.
        super(name, IModelObj.class);
    }
}
