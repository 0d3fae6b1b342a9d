package eltabex.io.eltabexV5V6;

//----------------------------------------------------------------------------

/***************************************************************
 * Describes all the actions that may be performed after a full
 * pass on a document has been performed.
 *
 * This is extended into DelayedArrayLoader and DelayedObjectLoader,
 * which populate an array element or an object field.
 * ***************************************************************/
public interface DelayedLoader extends Runnable {}

//----------------------------------------------------------------------------
