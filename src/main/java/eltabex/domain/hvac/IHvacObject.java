package eltabex.domain.hvac;

import eltabex.domain.INamed;

/**
 * An HVAC component kept in the model's HVAC list (aircoil, fan, filter, leak). Its settings are
 * held as named properties keyed by their FDS field names.
 */
public interface IHvacObject extends INamed {

	public String getDesc();

	public void setDesc(String desc);

	/**
	 * @param key the property name.
	 * @return the property value, or null when it is not set.
	 */
	public <T> T getProp(String key);

	/**
	 * getProp casts to whatever type the caller asks for, so store values of the type readers
	 * expect.
	 */
	public void setProp(String key, Object value);
}
