/*
 * Composite holding Door items; the no-argument constructor names it via Intl.intl of Doors.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

public class DoorList extends Composite<Door>
{
	public DoorList() {
		this(Intl.intl("Doors"));
	}
	
	public DoorList(String name) {
		super(name,Door.class);
	}
	
	static final long serialVersionUID = 1L;
}
