// Stand-in for the maker's thunderheadeng library (not available): listener notified when an Events hub fires.
package thunderheadeng.util;

/**
 * A listener of Events
 */
public interface IEventObserver {
	/**
	 * Notifies this observer of what changed.
	 * @param events What changes.
	 */
	void update(Events events);
}
