/*
 * Stores the settings of a material mirrored to native code: diffuse and specular colors, each
 * with an optional texture, plus an optional normal texture. Each setter calls markNativeDirty
 * after it changes a field. writeNativeData writes the fields in one fixed order.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * A material record mirrored to native code
 */
public class Material extends ANativelyMirrored {
	private static final long serialVersionUID = -5509726297599843462L;

	private Color d_diffuseColor, d_specularColor;
	private NativeImage d_diffuseTex, d_specularTex, d_normalTex;

	public Material() {
		// Defaults are black colors and no textures, so equals and hashCode can dereference the
		// colors on a fresh instance.
		d_diffuseColor = d_specularColor = Color.BLACK;
		d_diffuseTex = d_specularTex = d_normalTex = null;

		// nativeConstructed is called last, after every field has its default value.
		nativeConstructed(Material.class);
	}

	public Class resolveNativeClass() {
		return Material.class;
	}

	public boolean equals(Object other) {
		if (other == this)
			return true;

		if (!(other instanceof Material))
			return false;

		final Material mat = (Material) other;
		// Colors compare by value, but textures compare by reference. hashCode matches this by
		// using identityHashCode for the textures.
		return d_diffuseColor.equals(mat.d_diffuseColor)
				&& d_specularColor.equals(mat.d_specularColor)
				&& d_diffuseTex == mat.d_diffuseTex
				&& d_specularTex == mat.d_specularTex
				&& d_normalTex == mat.d_normalTex;
	}

	public int hashCode() {
		return 54497274 + d_diffuseColor.hashCode() + d_specularColor.hashCode()
				+ System.identityHashCode(d_diffuseTex)
				+ System.identityHashCode(d_specularTex)
				+ System.identityHashCode(d_normalTex);
	}

	public void setDiffuse(Color c, NativeImage tex) {
		d_diffuseColor = c;
		d_diffuseTex = tex;

		// The dirty mark comes after both assignments, so the mirror sees the color and texture
		// change together.
		markNativeDirty();
	}

	/**
	 * A new Pair is built on every call.
	 */
	public Pair<Color, NativeImage> getDiffuse() {
		return new Pair<Color, NativeImage>(d_diffuseColor, d_diffuseTex);
	}

	public void setSpecular(Color c, NativeImage tex) {
		d_specularColor = c;
		d_specularTex = tex;

		markNativeDirty();
	}

	public Pair<Color, NativeImage> getSpecular() {
		return new Pair<Color, NativeImage>(d_specularColor, d_specularTex);
	}

	public void setNormal(NativeImage img) {
		d_normalTex = img;

		markNativeDirty();
	}

	public NativeImage getNormal() {
		return d_normalTex;
	}

	/**
	 * The order is diffuse color, diffuse texture, specular color, specular texture, normal
	 * texture. The native reader depends on this sequence.
	 */
	public void writeNativeData(INativeStream writer) {
		write(writer, d_diffuseColor);
		writer.write(d_diffuseTex);
		write(writer, d_specularColor);
		writer.write(d_specularTex);
		writer.write(d_normalTex);
	}

	private static void write(INativeStream stream, Color c) {
		// Each 0 to 255 channel is narrowed to a signed byte with the same bits, for example 200
		// becomes -56. The channels go out as four bytes in R, G, B, A order.
		stream.writeBytes((byte) c.getRed(), (byte) c.getGreen(),
				(byte) c.getBlue(), (byte) c.getAlpha());
	}
}
