// Stand-in for the outside viewer's loader API (not available): a surface: name, colour, texture
// size and material attributes.
package pyroloader;

import java.awt.Color;

public interface IPyroSurface
{
	/** Material attribute, by key. */
	public static final class Prop<T>
	{
		public final String key;

		public Prop(String key)
		{
			this.key = key;
		}
	}

	String getName();

	Color getColor();

	/** Width and height of the texture in metres. */
	double[] getDimensions();

	PyroTexture getDiffuseTexture();

	<T> T getAttribute(Prop<T> prop);
}
