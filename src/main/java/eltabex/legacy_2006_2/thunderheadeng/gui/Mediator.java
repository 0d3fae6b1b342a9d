package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * This is a basic mediator implementation to schedule event processing using the observer pattern.
 */
public abstract class Mediator
{
	/**
	 * Never read in this class.
	 */
	private static final boolean s_mergeEvents = true;

	/**
	 * Read once at construction; setDebugPrintingEnabled can change it later. Other debug output
	 * checks the property on every call.
	 */
	private boolean d_printDebugStatements = System.getProperty("debug") != null;

	/** keeps track of pause updates. This way, if this routine is called
	 * several times, various event dispatching routines don't have to
	 * worry about the internal details */
	private int d_pauseUpdatesCounter = 0;

	/** the event stack we use to remember events that come in between the pause/resume
	 * updates pairs. The bottom list holds the unpaused events; one more list is
	 * pushed for every listening pause level.
	 */
	private final Stack<List<IDomainEvent>> d_eventStack;

	/** all the listeners listening to us */
	private final HashSet<IDomainListener> d_listeners;

	/** if true, the mediator will listen to the events being fired, if false,
	 * events will be ignored */
	private boolean d_listening = true;

	/** the last pause position that was being listened to. If the d_listening
	 * variable is true, it corresponds to the last position on the stack
	 * that had events added to it */
	private int d_lastListeningPos = 0;

	/** a trace of event responses....used for debugging and performance monitoring right now */
	private static final Stack<ListenerResponse> s_eventResponses = new Stack<ListenerResponse>();

	/** formatter used to print timing statistics */
	private static final DecimalFormat s_timeFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/**
	 * A pattern of four decimal places in the US locale, so 0.00012 seconds prints as "0.0001"
	 * whatever the default locale.
	 */
	static
	{
		s_timeFormat.applyPattern("0.0000");
	}

	/**
	 * The bottom list always exists, so peek() never fails, even when updates are not paused.
	 */
	public Mediator( )
	{
		// initialize event stack
		d_eventStack = new Stack<List<IDomainEvent>>();
		
		// push on an empty list of events
		d_eventStack.push( new ArrayList<IDomainEvent>() );

		// listeners set initially empty
		d_listeners = new HashSet<IDomainListener>();
	}

	public boolean isListening()
	{
		return d_listening;
	}
	
	/**
	 * Sets the enabling of debug printing.
	 */
	public void setDebugPrintingEnabled(boolean enabled)
	{
		d_printDebugStatements = enabled;
	}

	/**
	 * Adds a listener that will be notified of the events fired by this Mediator.
	 */
	public void addListener( IDomainListener listener )
	{
		d_listeners.add( listener );
	}

	/** remove listener */
	public void removeListener( IDomainListener listener )
	{
		d_listeners.remove( listener );
	}

	/**
	 * Returns a new HashSet containing all of the listeners.
	 * Modifications to this set will not affect the listeners of this.
	 */
	public Set<IDomainListener> getAllListeners()
	{
	    return new HashSet<IDomainListener>(d_listeners);
	}

	/**
	 * Once a derived class has built up an appropriate event,
	 * this function can be called to ask the Mediator to 
	 * send the event to all registered listeners. Returns true if it was 
	 * sent right away, false if it was placed on the pause-updates list
	 * or ignored.
	 * 
	 * <p>
	 * If this Mediator is currently not listening, then the event
	 * is completely ignored and not even added to a queue.</p>
	 */
	public boolean fireDomainEvent( IDomainEvent evt )
	{
		// if we're not listening, don't do anything
		if( ! d_listening )
		{
			// The event is dropped, not queued; it will not be sent after a resume either.
			return false;
		}
		
		// add the event to the top of the stack as we should
		d_eventStack.peek().add( evt );

		// handle event stack, if pauseUpdates is on...
		if( d_pauseUpdatesCounter > 0 )
		{
			// leave the event on the event stack.....
			return false;
		}

		// if counter is 0 (the usual case), fire all events (clears the event stack as well)
		fireEvents( new Vector<IDomainEvent>( d_eventStack.peek() ) );
		// Queued events are copied first because fireEvents clears the top list before
		// dispatching.
		return true;
	}

	/** variant that defaults to listening */
	public void pauseUpdates()
	{
		pauseUpdates( true );
	}
	
	/**
	 * Causes the Mediator to hold events (and not pass them on to anyone
	 * who is listening) until <tt>resumeUpdates</tt> is called.
	 * <p>
	 * Additionally, this method also gives the option for listening to updates
	 * or not. Do not set listenToEvents=false unless you have a very good
	 * reason for doing so.
	 * <p>
	 * This routine can be called several times. If you call it n times, you
	 * must call <tt>resumeUpdates</tt> n times for the fired events sent while
	 * the updates were paused to actually be fired and processed.
	 * <p>
	 * Once a non-listening pause has been entered, nested pauses are non-listening
	 * as well, until the resume matching the non-listening pause is reached.
	 * 
	 * @param listenToEvents if true, the Mediator will record all the events fired between the
	 * <tt>pauseUpdates</tt> and <tt>resumeUpdates</tt> call. If false, the events will be thrown
	 * away.
	 * 
	 */
	public void pauseUpdates( boolean listenToEvents )
	{
		// increase number of PauseUpdates calls
		d_pauseUpdatesCounter++;

		// if we are currently not listening, we don't have to worry about changes to
		// the listening state! All new events will be thrown away anyway
		if( ! d_listening )
		{
			// A non-listening level stays non-listening; only the counter moves, and no list is
			// pushed.
			return;
		}
		
		// we have to (maybe) modify the d_listening flag and possibly add
		// some more things to the event list......
		d_listening = listenToEvents;

		// if we have to listen, then we have to create a new event list to be pushed
		// onto the stack
		if( d_listening )
		{
			// One list per listening level. d_lastListeningPos records the depth of the latest
			// listening pause, for example 2 after two listening pauses.
			d_eventStack.push( new ArrayList<IDomainEvent>() );
			d_lastListeningPos = d_pauseUpdatesCounter;
		}
	}

	/**
	 * Resumes updates, discarding the events queued since the matching
	 * <tt>pauseUpdates</tt> call, and then fires the given event in their place.
	 * 
	 * @param evt event to fire after the queued events have been discarded.
	 * 
	 * @return true if the event was sent right away, false if it was queued or ignored.
	 * 
	 */
	public boolean resumeUpdates( IDomainEvent evt )
	{
		// we must pop the current events on the stack and discard them,
		// and then fire off this event...
		resumeUpdates( false );

		// and then fire the event...
		return fireDomainEvent( evt );
	}

	/**
	 * Keeps the events queued during the matched pause.
	 */
	public int resumeUpdates( )
	{
		return resumeUpdates( true );
	}
	
	/**
	 * Undoes the most recent call to <tt>pauseUpdates</tt>. When the last pause is
	 * undone, the queued events are merged and fired. Return value is the number of
	 * events fired, or the number of events popped if updates are still paused.
	 * 
	 * @param rememberQueuedEvents if true, then the current paused events are stored, otherwise they are
	 * thrown away as stale.
	 */
	private int resumeUpdates( boolean rememberQueuedEvents )
	{
		// With assertions off, a resume with no matching pause drives the counter negative.
		assert d_pauseUpdatesCounter > 0;	// NOTE: counter can only be zero if this is a stray call

		// if we're not at a position where we are listening, then we don't
		// get to add things in.....
		if( d_pauseUpdatesCounter > d_lastListeningPos )
		{
			// don't do anything, just decrease counter...
			d_pauseUpdatesCounter--;

			// if we're now at the position where we listen again, we have to restore d_listening....
			if( d_pauseUpdatesCounter == d_lastListeningPos )
			{
				// The non-listening pause has been fully unwound, so events are accepted again.
				d_listening = true;
			}

			// Events were being discarded at this level, so nothing was queued and nothing fires.
			return 0;
		}

		// we are listening at our current position! Pop the event list!
		List<IDomainEvent> pausedEvents = d_eventStack.pop();
		
		// unless asked to forget them, add the events stored in the popped list to the PARENT
		// list (*not* the popped list, since we've already popped the stack)
		if( rememberQueuedEvents )
		{
			List<IDomainEvent> currentEvents = d_eventStack.peek();
			// Folding events into the parent level keeps them in firing order across nested
			// pauses.
			currentEvents.addAll( pausedEvents );
		}
		
		// decrease counters, since we're now going to another level
		d_pauseUpdatesCounter--;
		// Each listening level sits exactly one below the next, so the recorded level drops by one
		// as well.
		d_lastListeningPos--;
		
		if( d_pauseUpdatesCounter > 0 )
		{
			// if we still have updates paused, then we can't yet fire off the events.
			return pausedEvents.size();
		}

		// time to do listener notification with the current list of merged events! In debug mode, time
		// the event merging for performance
		return mergeAndFireEvents();
	}
	
	/**
	 * Takes a set of events and merges them, if necessary. Returns a list of merged
	 * events.
	 */
	protected List<IDomainEvent> mergeEvents(List<IDomainEvent> events)
	{
		// events array
		IDomainEvent[] eventsArr = events.toArray(new IDomainEvent[events.size()]);

		// try and merge all the events.
		for (int m = eventsArr.length - 1; m >= 0; m--)
		{
			// we compare around next
			IDomainEvent nextEvent = eventsArr[m];

			// A null entry was removed by an earlier merge, so it is skipped.
			if (nextEvent != null)
			{
				// Scans from the nearest earlier event back to the oldest. For [A, B, A'], the
				// event A' is offered to B and then to A.
				for (int n = m - 1; n >= 0; n--)
				{
					// get event before m -> call it curr
					IDomainEvent currentEvent = eventsArr[n];

					// only merge with events that haven't been removed
					if (currentEvent != null)
					{

						// The earlier event decides the outcome; merge is called on the earlier
						// event with the later one as its argument.
						IDomainEvent.MergeResult result = currentEvent.merge(nextEvent);
						switch (result.Action)
						{
							case IDomainEvent.MergeResult.KEEP_CURR:
								// With KEEP_CURR the later event is removed, so the surviving
								// event keeps its earlier place in the order.
								eventsArr[m] = null;
								break;
							case IDomainEvent.MergeResult.KEEP_NEXT:
								eventsArr[n] = null;
								break;
							case IDomainEvent.MergeResult.KEEP_BOTH:
								// do nothing, both will remain
								break;
							case IDomainEvent.MergeResult.KEEP_NEITHER:
								// remove both
								eventsArr[n] = null;
								eventsArr[m] = null;
								break;
							case IDomainEvent.MergeResult.REPLACE:
								// The replacement takes the earlier slot and is not merged again
								// within this pass of the outer loop.
								eventsArr[n] = result.Replacement;
								eventsArr[m] = null;
								break;
						}

						// Since the next element has been removed, no point
						// in continuing comparisons around next..
						if (eventsArr[m] == null)
							break;
					}
				}
			}
		}

		// collect the non-null entries of the eventsArr in order..
		List<IDomainEvent> mergedEvents = new ArrayList<IDomainEvent>();
		// Keeps the original order of the events that survive.
		for (IDomainEvent evt : eventsArr)
		{
			if (evt != null)
				mergedEvents.add(evt);
		}

		return mergedEvents;
	}
	
	private int mergeAndFireEvents()
	{
		//sanity rules
		assert d_pauseUpdatesCounter == 0;
		// Every pause level has been folded into the bottom list by now.
		assert d_eventStack.size() == 1;
		
		// all the paused events are now in the bottom list of the stack
		List<IDomainEvent> events = d_eventStack.peek();
		if( events.size() == 0 )
		{
			// no actual events to fire, so we're done
			return 0;
		}
		
		// run the merge with the current queued up events...
		long timeMergeStarted = System.nanoTime();
		// These checks read the system property directly, not the per-instance debug flag.
		if( System.getProperty("debug") != null )
		{
			// more timing debug info!
			System.out.println("Merging events");
		}
		List<IDomainEvent> mergedEvents = mergeEvents( events );
		if (System.getProperty("debug") != null)
		{
			// more timing debug info!
			long timeMergeEnded = System.nanoTime();
			// Nanoseconds times 1e-9 gives seconds; for example 2,500,000 ns is 0.0025 s.
			double timeElapsed = (timeMergeEnded - timeMergeStarted) * 0.000000001;		// elapsed time in seconds
			System.out.println("Done merging events: " + s_timeFormat.format(timeElapsed) + " s");
		}

		// fire all the events (clears the event stack as well)
		fireEvents( mergedEvents );
		return mergedEvents.size();	
	}	
	
	/**
	 * Fires the events after first clearing the current list of queued events.
	 */
	protected void fireEvents( List<IDomainEvent> events )
	{
		// clear the current list of queued events
		d_eventStack.peek().clear();

		// if the size of the event list is zero, we're done!
		if( events.size() == 0)
			return;

		// print usual common debugging statements
		debugPrintDispatchedEvents( events );

		// loop through and fire the events....
		for( IDomainListener listener : new ArrayList<IDomainListener>( d_listeners ) )
		{
			// Every listener receives the same list object, so a listener that changes it affects
			// those notified after it. Listener order follows the HashSet.
			listener.domainChanged( events, this );
		}
		
		// done firing, time to invoke eventDispatched
		for (IDomainEvent evt : events)
		{
			// Runs only after every listener has seen the batch, and only for events that survived
			// merging.
			evt.eventDispatched();
		}
	}
	
	/**
	 * Print out any debug statements that need to go around here.
	 */
	private void debugPrintDispatchedEvents( List<IDomainEvent> events )
	{
		// check for debugging here...
		if( ! d_printDebugStatements ) return;
		
		StringBuilder message = new StringBuilder();
		for (IDomainEvent evt : events)
		{
			// ignore empty event strings altogether
			String evtMessage = evt.toString();
			// Events whose toString is empty are left out of the trace.
			if (evtMessage.length() > 0)
				message.append("->Firing Event ").append(events.hashCode()).append(": ").append(evtMessage).append("\n");
		}

		// only do something if there's actually something!
		if (message.length() != 0)
		{
			System.out.print(message);
			System.out.flush();
		}
	}

	//-------------------------------------------------------------------------
	// ListenerResponse: class to hold the timing and statistics information
	//-------------------------------------------------------------------------

	/** class to specify a single event response by an IDomainListener */
	private static class ListenerResponse
	{
		/**
		 * Entries are pushed and popped in nested order on a shared static stack, so start and end
		 * calls must pair up.
		 */
		protected long d_timeStarted;
		protected final IDomainListener d_listener;
		protected final List<IDomainEvent> d_events;

		public ListenerResponse(IDomainListener listener, List<IDomainEvent> events)
		{
			d_listener = listener;
			d_events = events;
		}

		public void startResponse()
		{
			d_timeStarted = System.nanoTime();

			Mediator.debugPrintEvents(d_listener.getClass().getSimpleName(), d_events);
		}

		public void endResponse()
		{
			long timeEnded = System.nanoTime();
			double timeElapsed = (timeEnded - d_timeStarted) * 0.000000001; // elapsed
																			// time
																			// in
																			// seconds
			Mediator.debugPrintElapsedTimeForEvents(d_listener.getClass().getSimpleName(), d_events, timeElapsed);
		}
	}

	/**
	 * Pair each call with debugResponseEnded. Nested responses are timed innermost first.
	 */
	public static void debugResponseStarted(IDomainListener listener, List<IDomainEvent> events)
	{
		if (System.getProperty("debug") == null)
			return;
		// ok, let's get started. Let's push this event handler on the stack...
		ListenerResponse lr = new ListenerResponse(listener, events);
		s_eventResponses.push(lr);
		lr.startResponse();
	}

	public static void debugResponseEnded()
	{
		if (System.getProperty("debug") == null) return;
		// Checked after the property test, so a start and end split by a property change can fail
		// here.
		assert !s_eventResponses.isEmpty();
		ListenerResponse lr = s_eventResponses.pop();
		lr.endResponse();
	}

	public static void debugPrintEvents(String sourceDesc, List<IDomainEvent> events)
	{
		// only print in debug mode
		if( System.getProperty("debug") == null ) return;

		// output basic message
		System.out.println("----" + sourceDesc + " Responding to event " + events.hashCode() + "...");
		System.out.flush();
	}

	public static void debugPrintElapsedTimeForEvents(String sourceDesc, List<IDomainEvent> events, double timeElapsed)
	{
		if( System.getProperty("debug") == null ) return;
		String timeElapsedStr = s_timeFormat.format(timeElapsed);
		System.out.println("----" + sourceDesc + " Response to event " + events.hashCode() + " took " + timeElapsedStr + " sec.");
		System.out.flush();
	}	
}
