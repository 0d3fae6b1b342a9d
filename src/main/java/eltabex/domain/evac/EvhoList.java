/*
 * Composite holding Evho items; the no-argument constructor takes its name from Intl.intl of
 * Evhos.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

public class EvhoList extends Composite<Evho>
{
	public EvhoList() {
		this(Intl.intl("Evhos"));
	}
	
	public EvhoList(String name) {
		super(name,Evho.class);
	}
	
	static final long serialVersionUID = -5227181148364752196L;
}
