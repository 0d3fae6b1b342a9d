package eltabex.legacy_2012_1.thunderheadeng.util;

import java.awt.Color;

/**
 * Handles pooling of color inputs so they can be used as map keys.
 * Uses the method defined by HashPool.getExisting(input).
 * 
 */
public class ColorPool extends HashPool<Color>
{
	private static final ColorPool INSTANCE = new ColorPool();

	/**
	 * Returns the pooled instance equal to c, so equal colours share one object.
	 */
	public static Color get(Color c)
	{
		return INSTANCE.getExisting(c);
	}
}
