/*
 * Model objects are named geometry sources; visProp exposes their visibility to composites as a
 * Boolean property, forwarding set to setVisible and get to isVisible.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;

public interface IModelObj extends INamed, IPyroGeomSrc {
    static final long serialVersionUID = 2349952120761484713L;
    public static final Composite.IObjectProp visProp = new Composite.AObjectProp<IModelObj, Boolean>(IModelObj.class) {

        @Override
        public void set(IModelObj obj, Boolean prop) {
            // The Boolean is unboxed here, so a null value throws NullPointerException.
            obj.setVisible(prop);
        }

        @Override
        public Object get(IModelObj obj) {
            return obj.isVisible();
        }
    };
}
