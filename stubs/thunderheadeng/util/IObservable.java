// Stand-in for the maker's thunderheadeng library (not available): an object that notifies IObservers of its changes.
package thunderheadeng.util;

/**
 * An object which can be observed.
 */
public interface IObservable {

	/**
	 * Adds the IObserver specified to this IObservable to receive updates.
	 *
	 * @param obs to attach.
	 * @param strong strong (true) or weak (false) reference.
	 */
	void addObserver(IObserver obs, boolean strong);

	/**
	 * Removes the IObserver specified from this IObservable so that it no longer receives updates.
	 *
	 * @param obs to remove.
	 */
	void deleteObserver(IObserver obs);
}
