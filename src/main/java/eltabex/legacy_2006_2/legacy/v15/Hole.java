package eltabex.legacy_2006_2.legacy.v15;

import java.io.Serializable;

import eltabex.legacy_2006_2.legacy.v16.AlignedBlock;

/**
 * A hole as saved before version 15: an axis-aligned block cut out of the obstructions. It is
 * only read, and turned into an AlignedHole as it is read.
 */
public class Hole extends AlignedBlock implements Serializable
{
	/**
	 * Must stay 1 to match the saved form, or old files fail to read.
	 */
	static final long serialVersionUID = 1L;

	public Hole()
	{
		super(null);
	}
}
