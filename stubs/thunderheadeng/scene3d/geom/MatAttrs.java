// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): immutable material attributes (colors and textures per channel).
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.image.IImage;
import thunderheadeng.util.TeciProps;

/** Immutable material attributes; the apply and merge methods return changed copies. */
public class MatAttrs implements IMatAttrs
{
	private static final long serialVersionUID = 1L;

	/** The set attributes by key (MatProp.strKey); the others read as their defaults. */
	private final LinkedHashMap<String, Object> d_values;

	/**
	 * @param keyVals attributes and their values, alternating (MatProp, value, MatProp, value...);
	 *   null values are left unset
	 */
	public MatAttrs(Object... keyVals)
	{
		d_values = new LinkedHashMap<>();
		for (int m = 0; m + 1 < keyVals.length; m += 2) {
			if (keyVals[m + 1] != null)
				d_values.put(((MatProp<?>) keyVals[m]).strKey, keyVals[m + 1]);
		}
	}

	private MatAttrs(Map<String, Object> values)
	{
		d_values = new LinkedHashMap<>(values);
	}

	private MatAttrs with(MatProp<?> prop, Object value)
	{
		MatAttrs result = new MatAttrs(d_values);
		if (value == null)
			result.d_values.remove(prop.strKey);
		else
			result.d_values.put(prop.strKey, value);
		return result;
	}

	private static MatProp<?> prop(String key)
	{
		for (MatProp<?> prop : ALL) {
			if (prop.strKey.equals(key))
				return prop;
		}
		throw new IllegalArgumentException(key);
	}

	MatAttrs applyLoaded(MatProp<?> prop, TeciProps tp, Function<String, IImage> images)
	{
		Object value = prop.load(tp, images);
		return value == null ? this : with(prop, value);
	}

	private static MatProp<?> colorProp(MatChannel chnl)
	{
		switch (chnl) {
		case DIFFUSE:
			return DIFFUSE_COLOR;
		case SPECULAR:
			return SPECULAR_COLOR;
		case OPACITY:
			return OPACITY_COLOR;
		default:
			return null;
		}
	}

	private static MatProp<?> textureProp(MatChannel chnl)
	{
		switch (chnl) {
		case DIFFUSE:
			return DIFFUSE_TEXTURE;
		case SPECULAR:
			return SPECULAR_TEXTURE;
		case OPACITY:
			return OPACITY_TEXTURE;
		default:
			return NORMAL_TEXTURE;
		}
	}

	@Override
	public <T> T get(MatProp<T> prop)
	{
		Object value = d_values.get(prop.strKey);
		return value == null ? prop.defVal : prop.type.cast(value);
	}

	@Override
	public Color getColor(MatChannel chnl)
	{
		MatProp<?> prop = colorProp(chnl);
		return prop == null ? null : (Color) d_values.get(prop.strKey);
	}

	@Override
	public Texture getTexture(MatChannel chnl)
	{
		return (Texture) d_values.get(textureProp(chnl).strKey);
	}

	@Override
	public boolean hasTexture()
	{
		for (Object value : d_values.values()) {
			if (value instanceof Texture)
				return true;
		}
		return false;
	}

	@Override
	public String getUVSet()
	{
		Texture tex = getTexture(MatChannel.DIFFUSE);
		return tex == null ? null : tex.uvSet;
	}

	@Override
	public Set<String> getUVSets()
	{
		Set<String> result = new LinkedHashSet<>();
		for (Object value : d_values.values()) {
			if (value instanceof Texture && ((Texture) value).uvSet != null)
				result.add(((Texture) value).uvSet);
		}
		return result;
	}

	@Override
	public Color getDiffuseColorWithOpacity()
	{
		Color c = get(DIFFUSE_COLOR);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), getAlphaFromDiffuseAndOpacity());
	}

	@Override
	public int getAlphaFromDiffuseAndOpacity()
	{
		Color o = get(OPACITY_COLOR);
		double opacity = (o.getRed() + o.getGreen() + o.getBlue()) / (3.0 * 255.0);
		return (int) Math.round(get(DIFFUSE_COLOR).getAlpha() * opacity);
	}

	/** @return these attributes with the color's rgb as diffuse color and its alpha as opacity. */
	public MatAttrs applyColorToDiffuseAndOpacity(Color c)
	{
		int a = c.getAlpha();
		return with(DIFFUSE_COLOR, new Color(c.getRed(), c.getGreen(), c.getBlue()))
			.with(OPACITY_COLOR, new Color(a, a, a));
	}

	/** @return these attributes with the channel's texture replaced (null removes it). */
	public MatAttrs applyTexture(MatChannel chnl, Texture tex)
	{
		return with(textureProp(chnl), tex);
	}

	/** @return these attributes with the given attributes taken from other (unset there: unset here). */
	public MatAttrs mergeWith(IMatAttrs other, Collection<? extends MatProp<?>> props)
	{
		MatAttrs result = new MatAttrs(d_values);
		for (MatProp<?> prop : props) {
			Object value = (other instanceof MatAttrs) ? ((MatAttrs) other).d_values.get(prop.strKey) : other.get(prop);
			if (value == null)
				result.d_values.remove(prop.strKey);
			else
				result.d_values.put(prop.strKey, value);
		}
		return result;
	}

	/** @return these attributes with op applied to every texture image (this if none changes). */
	MatAttrs mapImages(Function<IImage, IImage> op)
	{
		MatAttrs result = this;
		for (Map.Entry<String, Object> entry : d_values.entrySet()) {
			if (entry.getValue() instanceof Texture) {
				Texture tex = (Texture) entry.getValue();
				IImage img = tex.image == null ? null : op.apply(tex.image);
				if (img != tex.image)
					result = result.with(prop(entry.getKey()), tex.apply(img));
			}
		}
		return result;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void save(TeciProps tp, Function<IImage, String> imgNames)
	{
		for (Map.Entry<String, Object> entry : d_values.entrySet())
			((MatProp) prop(entry.getKey())).save(tp, imgNames, entry.getValue());
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof MatAttrs && d_values.equals(((MatAttrs) obj).d_values));
	}

	@Override
	public int hashCode()
	{
		return d_values.hashCode();
	}

	@Override
	public String toString()
	{
		return "MatAttrs" + d_values;
	}
}
