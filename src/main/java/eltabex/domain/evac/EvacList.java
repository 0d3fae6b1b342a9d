/*
 * Composite holding Evac items; the no-argument constructor takes its name from Intl.intl of
 * Evacs.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

public class EvacList extends Composite<Evac>
{
	public EvacList() {
		this(Intl.intl("Evacs"));
	}
	
	public EvacList(String name) {
		super(name,Evac.class);
	}
	
	static final long serialVersionUID = -7807143386192800391L;
}
