// Stand-in for the JScience 2 units API (org.jscience.physics.units), not served by any registry:
// thrown when a value cannot be converted from one unit to another.
package org.jscience.physics.units;

/**
 * Signals a conversion between units of different dimensions.
 */
public class ConversionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ConversionException(String message)
	{
		super(message);
	}
}
