/*
 * A named composite whose members are View objects.
 */
package eltabex.domain.view;

import java.io.Serializable;

import eltabex.domain.Composite;

public class ViewList extends Composite<View> implements Serializable, Cloneable
{
	static final long serialVersionUID = 1L;
	
	public ViewList(String name)
	{
		super(name, View.class);
	}
}
