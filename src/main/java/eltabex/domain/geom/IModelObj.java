package eltabex.domain.geom;

import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.cad.bim.BIMType;

/**
 * An object of the model's geometry tree: obstructions, holes, vents and other geometry.
 */
public interface IModelObj extends INamed, IPyroGeomSrc {
	/**
	 * Interface constant; implementing classes declare their own serialVersionUID.
	 */
	static final long serialVersionUID = 2349952120761484713L;

	/**
	 * get boxes the visibility into a Boolean. set unboxes it, so a null value throws.
	 */
	public static final Composite.IObjectProp visProp = new Composite.AObjectProp<IModelObj, Boolean>(IModelObj.class) {

		@Override
		public void set(IModelObj obj, Boolean prop) {
			obj.setVisible(prop);
		}

		@Override
		public Object get(IModelObj obj) {
			return obj.isVisible();
		}
	};

	/**
	 * Unlike visProp, this is typed with its value type String, so callers need no cast.
	 */
	public static final Composite.IObjectProp<IModelObj, String> descProp = new Composite.AObjectProp<IModelObj, String>(IModelObj.class) {

		@Override
		public void set(IModelObj obj, String prop) {
			obj.setDesc(prop);
		}

		@Override
		public Object get(IModelObj obj) {
			return obj.getDesc();
		}
	};

	public String getDesc();
	public void setDesc(String desc);

	public boolean isVisible();
	public void setVisible(boolean visible);

	/**
	 * The building information modeling type of the object.
	 */
	public default BIMType getBIMType() {
		// Implementations that have no BIM type keep this default.
		return BIMType.UNKNOWN;
	}
}
