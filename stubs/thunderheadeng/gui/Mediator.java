// Stand-in for the maker's thunderheadeng library (not available): base class of a mediator, which
// holds the Events framework shared between the objects it mediates and controls pausing and
// resuming of event updates.
package thunderheadeng.gui;

import thunderheadeng.util.Events;

public abstract class Mediator
{
	private transient Events d_events = new Events();


	protected void setEvents(Events events)
	{
		d_events = events;
	}


	/** The event framework of this mediator. */
	public Events getEvents()
	{
		return d_events;
	}


	public boolean willFireOnResume()
	{
		return d_events.willFireOnResume();
	}


	/** Same as pauseUpdates(true). */
	public void pauseUpdates()
	{
		pauseUpdates(true);
	}


	/**
	 * Holds back event notifications until {@link #resumeUpdates()}.
	 * @param listenToEvents whether events raised meanwhile are recorded and sent on resume
	 */
	public void pauseUpdates(boolean listenToEvents)
	{
		d_events.pause(listenToEvents);
	}


	public boolean isListening()
	{
		return d_events.isListening();
	}


	/** Ends one pause; returns the result of {@link Events#resume()}. */
	public boolean resumeUpdates()
	{
		return d_events.resume();
	}
}
