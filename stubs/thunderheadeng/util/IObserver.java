// Stand-in for the maker's thunderheadeng library (not available): observer of an IObservable.
package thunderheadeng.util;

/**
 * An object which observes an IObservable and takes some action when the IObservable changes.
 */
public interface IObserver {

	/**
	 * When the IObservable changes, this method is called with it in its current state.
	 *
	 * @param who the IObservable
	 * @param arg an optional Object defining the change
	 */
	void update(IObservable who, Object arg);
}
