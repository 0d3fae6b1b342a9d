/*
 * Composite holding Entr items; the no-argument constructor takes its name from Intl.intl of
 * Entries.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

public class EntrList extends Composite<Entr>
{
	public EntrList() {
		this(Intl.intl("Entries"));
	}
	
	public EntrList(String name) {
		super(name,Entr.class);
	}
	
	static final long serialVersionUID = -7205591569347058171L;
}
