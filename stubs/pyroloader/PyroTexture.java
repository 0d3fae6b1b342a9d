// Stand-in for the outside viewer's loader API (not available): a texture: image file and data,
// UV set, blend mode, wrapping and border colour.
package pyroloader;

import java.awt.Color;

public final class PyroTexture
{
	public enum Mode
	{
		BLEND, DECAL, MODULATE, REPLACE
	}

	public enum Wrap
	{
		CLAMP, CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT
	}

	public final String fileName;
	public final String uvSet;
	public final Mode mode;
	public final Wrap wrapS;
	public final Wrap wrapT;
	public final Color borderColor;
	/** Image file contents, or null if the image is not cached. */
	public final byte[] data;

	public PyroTexture(String fileName, String uvSet, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor,
			byte[] data)
	{
		this.fileName = fileName;
		this.uvSet = uvSet;
		this.mode = mode;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.borderColor = borderColor;
		this.data = data;
	}
}
