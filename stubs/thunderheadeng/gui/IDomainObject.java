// Stand-in for the maker's thunderheadeng library (not available): an object that belongs to a
// domain (a Mediator) in which its events are raised.
package thunderheadeng.gui;

public interface IDomainObject<T extends Mediator>
{
	public void setDomain(T domain);

	public T getDomain();
}
