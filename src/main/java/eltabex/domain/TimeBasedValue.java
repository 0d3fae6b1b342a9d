/*
 * Pairs an immutable value with the TimeFunction that governs it; equality and hashing use both
 * parts.
 */
package eltabex.domain;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/** Stores a value along with a TimeFunction. */
public class TimeBasedValue<ValType> implements Serializable,Cloneable {
	static final long serialVersionUID = 1L;

	public final ValType val;
	public final TimeFunction func;
	
	public TimeBasedValue(ValType val, TimeFunction timeFunc) {
		this.val = val;
		this.func = timeFunc;
	}
	
	@Override
	public TimeBasedValue<ValType> clone() {
		try {
			// This is a shallow copy: the clone shares the same val and func objects, which are
			// final.
			return (TimeBasedValue<ValType>)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(val);
		hash = 31 * hash + theUtil.hashCode(func);
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof TimeBasedValue)) return false;
		TimeBasedValue tbv = (TimeBasedValue)obj;
		// Two instances are equal only when both the value and the function match.
		return val.equals(tbv.val) && func.equals(tbv.func);
	}
	
}
