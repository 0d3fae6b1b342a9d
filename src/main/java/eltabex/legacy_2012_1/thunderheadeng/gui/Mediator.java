package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Stack;

import eltabex.legacy_2012_1.thunderheadeng.util.Events;
import eltabex.legacy_2012_1.thunderheadeng.util.IEventObserver;

/**
 * @file Mediator.java
 * Base class for a mediator that holds the Events framework shared between
 * the objects it mediates, and provides control over pausing and resuming
 * event updates.
 * 
 * It also provides static helpers that print timing information to standard
 * out while listeners respond to events, when the "debug" system property is set.
 */
public abstract class Mediator {
	
	private transient Events 			 d_events = new Events();
	/**
	 * Read once when the instance is created. The static debug helpers below check the "debug"
	 * property themselves on every call.
	 */
	private boolean d_printDebugStatements = System.getProperty("debug") != null;
	
	private static class ListenerResponse {
	    protected long d_timeStarted;
	    protected final IEventObserver d_listener;
	    
	    public ListenerResponse(IEventObserver listener) {
	    	super();
	    	this.d_listener = listener;
	    }
	    
	    public void startResponse() {
	    	this.d_timeStarted = System.nanoTime();
			debugPrintEvents(this.d_listener.getClass().getSimpleName());
	    }
	    
	    public void endResponse() {
	        long d_timeEnded = System.nanoTime();
	        // Nanoseconds to seconds, e.g. 2,500,000 ns gives 0.0025 s.
	        double timeElapsed = 1e-9*(d_timeEnded-this.d_timeStarted);
	        
			debugPrintElapsedTimeForEvents(this.d_listener.getClass().getSimpleName(), timeElapsed);	   
	    }
	}
	
	/**
	 * Shared by all mediators. Each debugResponseStarted must be matched by one debugResponseEnded
	 * in reverse order, so nested responses pair each elapsed time with the right listener.
	 */
	private static final Stack< ListenerResponse > s_eventResponses = new Stack< ListenerResponse > ();
	
	private static final DecimalFormat s_timeFormat;
	
	static {
		// Create the output format:
		s_timeFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
		// Locale.US keeps '.' as the decimal separator, and four places give e.g. 1.23456 as
		// "1.2346".
		s_timeFormat.applyPattern("0.0000");
	}
	
	
	protected void setEvents(Events events) {
		d_events = events;
	}
	
	/**
	 * Sets the flag for printing of debug statements.
	 * 
	 * @param b
	 */
	public void setDebugPrintingEnabled(boolean b) {
		d_printDebugStatements = b;
	}
	
	// Provide access to the event framework.
	public Events getEvents() {
		return d_events;
	}
	
	public boolean willFireOnResume() {
		return d_events.willFireOnResume();
	} 
		
	public void pauseUpdates() {
		// Same as pauseUpdates(true).
		pauseUpdates(true);
	}
	
	public void pauseUpdates( boolean listenToEvents ) {
		d_events.pause(listenToEvents);
	}
	
	public boolean isListening() {
		return d_events.isListening();
	}
	
	public boolean resumeUpdates() {
		return d_events.resume();
	}
	
	/**
	 * Enable printing of a "long running process" message to standard out while
	 * an Event is being responded to by a listener.
	 * 
	 * Only reads System property "debug", i.e. "java -jar -Ddebug myApp.jar"
	 */
	public static void debugResponseStarted(IEventObserver listener) {
		// With the property absent nothing is pushed, and the matching end call also returns
		// early. The property must stay the same between the two calls, or the pop below meets an
		// empty stack.
		if(System.getProperty("debug") == null) {
			return;
		}
		
		final ListenerResponse lr = new ListenerResponse(listener);
		s_eventResponses.push(lr);
		lr.startResponse();
	}

	/**
	 * Enable printing of a "long running process" message to standard out while
	 * an Event is being responded to by a listener.
	 * 
	 * Only reads System property "debug", i.e. "java -jar -Ddebug myApp.jar"
	 */
	public static void debugResponseEnded() {
		if(System.getProperty("debug") == null) {
			return;
		}

		// Checked only when assertions are enabled. Otherwise an unmatched end call throws
		// EmptyStackException from pop.
		assert !s_eventResponses.isEmpty();
		final ListenerResponse lr = s_eventResponses.pop();
		lr.endResponse();
	}

	
	/**
	 * Enable printing of a "long running process" message to standard out while
	 * an Event is being responded to by a listener.
	 * 
	 * Only reads System property "debug", i.e. "java -jar -Ddebug myApp.jar"
	 */
	public static void debugPrintEvents(String sourceDesc) {
		if(System.getProperty("debug") == null) {
			return;
		}
		
		System.out.println("----" + sourceDesc + " Responding to event...");
		System.out.flush();
	}

	/**
	 * Print out elapsed time for a "long running process" that was being responded to
	 * by a listener
	 * 
	 * Only reads System property "debug", i.e. "java -jar -Ddebug myApp.jar"	 
	 */
	public static void debugPrintElapsedTimeForEvents(String sourceDesc, double timeElapsed) {
		
		if(System.getProperty("debug") == null) {
			return;
		}

		String timeElapsedStr = s_timeFormat.format(timeElapsed);
		System.out.println("----" + sourceDesc + " Response to event took " + timeElapsedStr + " sec.");
		System.out.flush();
	}


}
