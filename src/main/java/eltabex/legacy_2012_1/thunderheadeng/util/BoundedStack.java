package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Same as a normal stack, but when the user specifies a max size, when adding items to the stack
 * it will remove the first element.
 * 
 */
public class BoundedStack<T>
{
	private final List<T> d_items;
	private int d_szMax;

	/**
	 * @param szMax the maximum size the number of elements in the stack
	 */
	public BoundedStack(int szMax)
	{
		d_items = new Vector<T>();
		d_szMax = szMax;
	}

	/**
	 * @return the number of elements currently in the stack
	 */
	public int size()
	{
		return d_items.size();
	}

	/**
	 * Gets the list representing the stack.
	 * @return the list representing the stack
	 */
	public List<T> toList()
	{
		// This is a read-only view, not a copy, so later pushes and pops show through it.
		return Collections.unmodifiableList(d_items);
	}

	/**
	 * Removes all elements from the stack.
	 */
	public void clear()
	{
		d_items.clear();
	}

	/**
	 * Removes the top element off the stack.
	 * @return top element on the stack
	 */
	public T pop()
	{
		// Throws IndexOutOfBoundsException when the stack is empty. peek behaves the same way.
		return d_items.remove(size() - 1);
	}

	/**
	 * Returns the top element without removing it.
	 * @return the top element on the stack
	 */
	public T peek()
	{
		return d_items.get(size() - 1);
	}

	/**
	 * Pushes the given item on to the stack.
	 * @param item the item to push on the stack
	 */
	public void push(T item)
	{
		// Bound the size
		if (size() + 1 > d_szMax)
			d_items.remove(0);

		// If szMax is zero or less, the remove above throws on an empty stack. Otherwise the
		// oldest (bottom) item is dropped, so a stack bounded at 3 holding a,b,c becomes b,c,d
		// after pushing d.
		d_items.add(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return d_items.toString();
	}
}
