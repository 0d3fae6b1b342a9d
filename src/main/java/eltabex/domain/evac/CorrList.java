/*
 * Composite holding Corr items; the no-argument constructor names it via Intl.intl of Corridors.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

public class CorrList extends Composite<Corr>
{
	public CorrList() {
		this(Intl.intl("Corridors"));
	}
	
	public CorrList(String name) {
		super(name,Corr.class);
	}
	
	static final long serialVersionUID = 1L;
}
