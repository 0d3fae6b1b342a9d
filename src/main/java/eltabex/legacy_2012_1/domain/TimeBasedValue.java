package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public class TimeBasedValue<ValType> implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	public final ValType val;
	public final TimeFunction func;
	
	public TimeBasedValue(ValType val, TimeFunction func) {
		this.val = val;
		this.func = func;
		}
	
	/**
	 * A shallow copy; val and func are shared with the original.
	 */
	public TimeBasedValue<ValType> clone() {
		try {
			return (TimeBasedValue<ValType>) super.clone();	
			} catch (CloneNotSupportedException ex) {} return null;
		}

	/**
	 * Compares by value. There is no matching hashCode override, so equal instances can still hash
	 * differently.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeBasedValue))
			return false;
		TimeBasedValue tbv = (TimeBasedValue) obj;
		return val.equals(tbv.val)
			&& func.equals(tbv.func);
		}
	}
