/*
 * Composite holding Evss items; the no-argument constructor takes its name from Intl.intl of Evss.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

public class EvssList extends Composite<Evss>
{
	public EvssList() {
		this(Intl.intl("Evss"));
	}
	
	public EvssList(String name) {
		super(name,Evss.class);
	}
	
	static final long serialVersionUID = -3700972255606501817L;
}
