// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the attributes of a material (colors and textures per channel), with saving to and loading from properties files.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/** The attributes of a material: a color and a texture per channel. */
public interface IMatAttrs extends Serializable
{
	/** An attribute: its key in properties files, its channel and its default value. */
	public static class MatProp<T> extends IPropertySet.Prop<T>
	{
		public final String strKey;
		public final MatChannel channel;
		public final Class<T> type;

		public MatProp(String strKey, MatChannel channel, Class<T> type, T defVal)
		{
			super(strKey, defVal);
			this.strKey = strKey;
			this.channel = channel;
			this.type = type;
		}

		/**
		 * Writes the value under strKey. A texture is written as its image name (given by
		 * imgNames) with its settings under strKey + ".uvset", ".mode", ".wrapS", ".wrapT" and
		 * ".border".
		 */
		public void save(TeciProps tp, Function<IImage, String> imgNames, T value)
		{
			if (value == null) {
				tp.remove(strKey);
			} else if (value instanceof Color) {
				tp.set(strKey, colorToText((Color) value));
			} else {
				Texture tex = (Texture) value;
				tp.set(strKey, imgNames.apply(tex.image));
				tp.set(strKey + ".uvset", tex.uvSet);
				tp.set(strKey + ".mode", tex.mode.name());
				tp.set(strKey + ".wrapS", tex.wrapS.name());
				tp.set(strKey + ".wrapT", tex.wrapT.name());
				tp.set(strKey + ".border", colorToText(tex.borderColor));
			}
		}

		/** @return the value written by save, or null if there is none (or its image is gone). */
		public T load(TeciProps tp, Function<String, IImage> images)
		{
			String text = tp.getString(strKey, null);
			if (text == null)
				return null;
			if (type == Color.class)
				return type.cast(textToColor(text));
			IImage img = images.apply(text);
			if (img == null)
				return null;
			Texture tex = new Texture(img,
				tp.getString(strKey + ".uvset", "uvset"),
				Texture.Mode.valueOf(tp.getString(strKey + ".mode", Texture.Mode.MODULATE.name())),
				Texture.Wrap.valueOf(tp.getString(strKey + ".wrapS", Texture.Wrap.REPEAT.name())),
				Texture.Wrap.valueOf(tp.getString(strKey + ".wrapT", Texture.Wrap.REPEAT.name())),
				textToColor(tp.getString(strKey + ".border", "0,0,0,255")));
			return type.cast(tex);
		}

		private static String colorToText(Color c)
		{
			return c == null ? null : c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
		}

		private static Color textToColor(String text)
		{
			String[] v = text.split(",");
			return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()),
				v.length > 3 ? Integer.parseInt(v[3].trim()) : 255);
		}
	}

	public static final MatProp<Color> DIFFUSE_COLOR = new MatProp<>("diffuse.color", MatChannel.DIFFUSE, Color.class, Color.WHITE);
	public static final MatProp<Texture> DIFFUSE_TEXTURE = new MatProp<>("diffuse.tex", MatChannel.DIFFUSE, Texture.class, null);
	public static final MatProp<Color> SPECULAR_COLOR = new MatProp<>("specular.color", MatChannel.SPECULAR, Color.class, Color.BLACK);
	public static final MatProp<Texture> SPECULAR_TEXTURE = new MatProp<>("specular.tex", MatChannel.SPECULAR, Texture.class, null);
	/** Opacity as a gray level: white is opaque, black fully transparent. */
	public static final MatProp<Color> OPACITY_COLOR = new MatProp<>("opacity.color", MatChannel.OPACITY, Color.class, Color.WHITE);
	public static final MatProp<Texture> OPACITY_TEXTURE = new MatProp<>("opacity.tex", MatChannel.OPACITY, Texture.class, null);
	public static final MatProp<Texture> NORMAL_TEXTURE = new MatProp<>("normal.tex", MatChannel.NORMAL, Texture.class, null);

	/** Every attribute. */
	public static final List<MatProp<?>> ALL = Collections.unmodifiableList(Arrays.asList(
		DIFFUSE_COLOR, DIFFUSE_TEXTURE, SPECULAR_COLOR, SPECULAR_TEXTURE, OPACITY_COLOR, OPACITY_TEXTURE,
		NORMAL_TEXTURE));

	/** @return the value of the attribute, or its default if it is not set. */
	public <T> T get(MatProp<T> prop);

	/** @return the color set for the channel, or null. */
	public Color getColor(MatChannel chnl);

	/** @return the texture set for the channel, or null. */
	public Texture getTexture(MatChannel chnl);

	/** @return true if any channel has a texture. */
	public boolean hasTexture();

	/** @return the texture coordinate set of the diffuse texture, or null if there is none. */
	public String getUVSet();

	/** @return the texture coordinate sets of all textures. */
	public Set<String> getUVSets();

	/** @return the diffuse color with the alpha of getAlphaFromDiffuseAndOpacity(). */
	public Color getDiffuseColorWithOpacity();

	/** @return the alpha (0..255) of the diffuse color scaled by the opacity. */
	public int getAlphaFromDiffuseAndOpacity();

	/** Writes every set attribute; images are written as the names imgNames gives. */
	public void save(TeciProps tp, Function<IImage, String> imgNames);

	/** @return the attributes written by save; image names are read back through images. */
	public static IMatAttrs load(TeciProps tp, Function<String, IImage> images)
	{
		MatAttrs result = new MatAttrs();
		for (MatProp<?> prop : ALL)
			result = result.applyLoaded(prop, tp, images);
		return result;
	}
}
