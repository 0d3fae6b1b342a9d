/*
 * Describes a gas point measurer that always reads the FED quantity and also keeps an activity
 * level (rest, light or heavy). The level takes part in equality and is set through a setter that
 * fires a change event. When an object is read back from a stream whose version is below 164, the
 * level is forced to light.
 */
package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;
import eltabex.io.EltaBexObjectInputStream;

/** POJO
 *
 *  Fractional Effective Dose
 */
public class FEDMeasurer extends GasPointMeasurer {
	static final long serialVersionUID = 1L;

	public static final int FEDACT_REST = 1;
	public static final int FEDACT_LIGHT = 2;
	public static final int FEDACT_HEAVY = 3;
	
	/**
	 * Defaults to light. The two-argument constructor also passes light explicitly, so either path
	 * starts at the same level.
	 */
	private int d_activityLevel = FEDACT_LIGHT;

	public FEDMeasurer(String _name, FreePointLoc _loc) {
		this(_name, FEDACT_LIGHT, _loc);
	}
	public FEDMeasurer(String _name, int _activityLevel, FreePointLoc _loc) {
		super(_name, Quantity.FED.create(), _loc);
		this.d_activityLevel = _activityLevel;
	}

	public boolean equals(Object _obj) {
		if(!(_obj instanceof FEDMeasurer)) return false;
		FEDMeasurer fedm = (FEDMeasurer) _obj;
		return super.equals(_obj) && this.d_activityLevel == fedm.d_activityLevel;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int version = EltaBexObjectInputStream.getVersion(in);
		// Streams below this version are treated as not carrying a meaningful activity level, so
		// the value from defaultReadObject is overwritten with light.
		if(version < 164) {
			this.d_activityLevel = FEDACT_LIGHT;
		}
	}

	public void setActivityLevel(int _activityLevel) {
		this.d_activityLevel = _activityLevel;
		changedEvt();
	}
	public int getActivityLevel() {
		return this.d_activityLevel;
	}


}
