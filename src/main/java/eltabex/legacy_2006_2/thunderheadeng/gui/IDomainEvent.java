package eltabex.legacy_2006_2.thunderheadeng.gui;

/**
 * This class represents an event capable of being communicated between
 * "Mediators" to encapsulate a common design pattern found in many applications.
 * Classes that implement this interface to define domain-specific events must
 * conform to the contract as described below.
 * 
 * @see Mediator
 */
public interface IDomainEvent
{
    /**
     * Called by the base Mediator class to decide if, and how, a later event
     * should be merged with this earlier one when queued events are merged. The
     * implementation of this method will determine whether this event supersedes
     * the next one, if the next event should supersede this one, whether both
     * should be kept or dropped, or whether both should be replaced by a new event.
     * 
     * <p>
     * The current event (this one) was fired earlier than the next event.
     * 
     * @param nextEvent the later event, trying to merge itself with this one.
     * 
     * @return an instance of IDomainEvent.MergeResult to indicate how to proceed with
     * respect to the current and next events.
     * 
     * @see MergeResult#keepNext()
     * @see MergeResult#keepCurrent()
     * @see MergeResult#keepBoth()
     * @see MergeResult#keepNeither()
     * @see MergeResult#replaceBoth(IDomainEvent)
     * @see #eventDispatched()
     */
    public MergeResult merge(IDomainEvent nextEvent);

    /**
     * Called by the base Mediator class after the event was dispatched to all
     * listeners, so the event can perform any necessary cleanup. It is only called
     * for the events that remain after merging.
     * 
     * <p>
     * In general, an IDomainEvent which doesn't need cleanup can ignore this method;
     * inheriting from the base implementation of this interface, ADomainEvent, is a
     * good way to accomplish this because it has a default, empty, implementation of
     * this method.
     * 
     * @see #merge(IDomainEvent)
     */
    public void eventDispatched();

    //-----------------------------------------------------------------------------
    // MergeResult
    //-----------------------------------------------------------------------------

    /**
     * This class is used by the Mediator to determine how to merge the current
     * event and the next one received. See the documentation for
     * {@link IDomainEvent#merge(IDomainEvent)} for more details.
     */
    public class MergeResult
    {
	// The five possibilities:
	public static final int KEEP_CURR = 0;
	/**
	 * These values are matched in Mediator.mergeEvents; any new value needs a matching case there.
	 */
	public static final int KEEP_NEXT = 1;
	public static final int KEEP_BOTH = 2;
	public static final int KEEP_NEITHER = 3;
	public static final int REPLACE = 4;

	/**
	 * The results that carry no replacement are shared instances, so they must never be changed.
	 */
	private static final MergeResult s_keepCurrent = new MergeResult(KEEP_CURR);
	private static final MergeResult s_keepNext = new MergeResult(KEEP_NEXT);
	private static final MergeResult s_keepBoth = new MergeResult(KEEP_BOTH);
	private static final MergeResult s_keepNeither = new MergeResult(KEEP_NEITHER);

	/**
	 * Set only for REPLACE and null in every other result. The field is public and not final, so
	 * callers must not write to it.
	 */
	public IDomainEvent Replacement;
	public final int Action;

	/**
	 * Constructor for results that need no replacement event.
	 * 
	 * @param action the merge result action type. Either KEEP_CURR, KEEP_NEXT, KEEP_BOTH,
	 * or KEEP_NEITHER.
	 */
	private MergeResult(int action)
	{
	    Action = action;
	}

	/**
	 * Constructor for results that carry a replacement event. The replacement object
	 * will take the place of both the events (current and next).
	 * 
	 * @param replacement An event to replace both the current and the next event in
	 * the queue.
	 */
	private MergeResult(int action, IDomainEvent replacement)
	{
	    Action = action;
	    Replacement = replacement;
	}

	/**
	 * The current event is kept, while the next event is discarded.
	 * 
	 * @return KEEP_CURR
	 */
	public static MergeResult keepCurrent()
	{
	    return s_keepCurrent;
	}

	/**
	 * The next event is kept, while the current event is discarded.
	 * 
	 * @return KEEP_NEXT
	 */
	public static MergeResult keepNext()
	{
	    return s_keepNext;
	}

	/**
	 * Both current and next event are retained in the queue.
	 * 
	 * @return KEEP_BOTH
	 */
	public static MergeResult keepBoth()
	{
	    return s_keepBoth;
	}

	/**
	 * Neither current nor next events are retained in the queue.
	 * 
	 * @return KEEP_NEITHER
	 */
	public static MergeResult keepNeither()
	{
	    return s_keepNeither;
	}

	/**
	 * Both current and next event are removed from the queue, being replaced with 
	 * the provided replacement event.
	 * 
	 * @return a MergeResult to replace both current and next event objects
	 * @see MergeResult#MergeResult(int, IDomainEvent)
	 *  
	 */
	public static MergeResult replaceBoth(IDomainEvent replacement)
	{
	    // Allocates a new result each time because it carries its own replacement event.
	    return new MergeResult(REPLACE, replacement);
	}
    }
}
