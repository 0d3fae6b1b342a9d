/*
 * Gives an object a get and set pair for its domain, typed by a Mediator subtype.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

public interface IDomainObject<T extends Mediator> { 
	public void setDomain(T domain);
	public T getDomain(); 
}
