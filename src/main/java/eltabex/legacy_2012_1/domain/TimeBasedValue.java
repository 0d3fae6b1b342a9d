/*
 * Pairs a value with the TimeFunction that governs it over time; both fields are final, and
 * instances are compared and hashed by both parts.
 */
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
	 * Shallow copy via Object.clone, so the copy shares the same val and func objects.
	 */
	public TimeBasedValue<ValType> clone() {
		try {
			return (TimeBasedValue<ValType>) super.clone();	
			} catch (CloneNotSupportedException ex) {} return null;
		}

	/**
	 * Compares by value. hashCode is overridden to match, so equal instances hash alike.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TimeBasedValue))
			return false;
		TimeBasedValue tbv = (TimeBasedValue) obj;
		return val.equals(tbv.val)
			&& func.equals(tbv.func);
		}

	/**
	 * Combines both fields and treats null as 0; for example, field hashes 5 and 7 give 31*5+7 =
	 * 162.
	 */
	public int hashCode() {
		int h = (val == null) ? 0 : val.hashCode();
		return 31 * h + ((func == null) ? 0 : func.hashCode());
		}
	}
