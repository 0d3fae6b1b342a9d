// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a texture of a material channel: image, texture coordinate set, blend mode, wrapping and border color.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;

/** An immutable texture. */
public class Texture implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set to true on an output stream that is an IPropertySet to write the images' bytes into the
	 * stream with the texture.
	 */
	public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM =
		new IPropertySet.Prop<>("texture.cacheInStream", Boolean.FALSE);

	/** How the texture combines with the color below it. */
	public enum Mode
	{
		BLEND, DECAL, MODULATE, REPLACE;
	}

	/** How texture coordinates outside 0..1 are treated. */
	public enum Wrap
	{
		CLAMP, CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT;
	}

	public final IImage image;
	/** Name of the texture coordinate set of the geometry. */
	public final String uvSet;
	public final Mode mode;
	public final Wrap wrapS;
	public final Wrap wrapT;
	public final Color borderColor;

	public Texture(IImage image, String uvSet, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor)
	{
		this.image = image;
		this.uvSet = uvSet;
		this.mode = mode;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.borderColor = borderColor;
	}

	/** @return a texture repeated in both directions and modulating the color. */
	public static Texture repeated(IImage image, String uvSet)
	{
		return new Texture(image, uvSet, Mode.MODULATE, Wrap.REPEAT, Wrap.REPEAT, Color.BLACK);
	}

	/** @return this texture with another image. */
	public Texture apply(IImage newImage)
	{
		return new Texture(newImage, uvSet, mode, wrapS, wrapT, borderColor);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof Texture))
			return false;
		Texture t = (Texture) obj;
		return Objects.equals(image, t.image) && Objects.equals(uvSet, t.uvSet) && mode == t.mode
			&& wrapS == t.wrapS && wrapT == t.wrapT && Objects.equals(borderColor, t.borderColor);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(image, uvSet, mode, wrapS, wrapT, borderColor);
	}

	/** Writes the image with its bytes when the stream asks for it (PROP_CACHE_IN_STREAM). */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		IImage img = image;
		if (img != null && out instanceof IPropertySet && Boolean.TRUE.equals(((IPropertySet) out).get(PROP_CACHE_IN_STREAM)))
			img = img.cacheImage();
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put("image", img);
		fields.put("uvSet", uvSet);
		fields.put("mode", mode);
		fields.put("wrapS", wrapS);
		fields.put("wrapT", wrapT);
		fields.put("borderColor", borderColor);
		out.writeFields();
	}
}
