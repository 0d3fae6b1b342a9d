package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * A block of grid cells from x1..x2, y1..y2, z1..z2 (inclusive) that share the value val.
 */
public class MergedCell<T>
{
	public T val;
	/**
	 * Bounds are inclusive at both ends, so x1 == x2 is one cell wide.
	 */
	public int x1, x2, y1, y2, z1, z2;

	public MergedCell( T val, int x1, int x2, int y1, int y2, int z1, int z2 )
	{
		this.val = val;
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
		this.z1 = z1;
		this.z2 = z2;
	}

	@Override
	public String toString()
	{
		return "MergedCell[" + val + ", x " + x1 + ".." + x2 + ", y " + y1 + ".." + y2 + ", z " + z1 + ".." + z2 + "]";
	}
}
