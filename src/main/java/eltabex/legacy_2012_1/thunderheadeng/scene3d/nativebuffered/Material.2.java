package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

public class Material extends ANativelyMirrored
{
	private static final long serialVersionUID = -5509726297599843462L;
	
	private Color d_diffuseColor;
	private Color d_specularColor;
	
	private NativeImage d_diffuseTex;
	private NativeImage d_specularTex;
	private NativeImage d_normalTex;
	
	public Material()
	{
		// Both colors start as black and every texture starts null, so equals and hashCode never
		// see a null color unless a setter passes one.
		d_diffuseColor	= d_specularColor	= Color.BLACK;
		d_normalTex		= null;
		d_specularTex	= null;
		d_diffuseTex	= null;
		nativeConstructed(Material.class);
	}
	
	public Class resolveNativeClass(){ return Material.class; }
	
	@Override public boolean equals(Object obj)
	{
		if(obj == this) return true;
		if(!(obj instanceof Material)) return false;
		
		Material mat = (Material)obj;
		// Colors compare by value but textures by identity, so two materials match only when they
		// share the same NativeImage instances.
		return	(d_diffuseColor.equals(mat.d_diffuseColor) &&
				 d_specularColor.equals(mat.d_specularColor) &&
				 (d_diffuseTex == mat.d_diffuseTex) &&
				 (d_specularTex == mat.d_specularTex) &&
				 (d_normalTex == mat.d_normalTex));
	}
	@Override public int hashCode()
	{
		// Uses identityHashCode for textures to stay consistent with the reference comparison in
		// equals; a null texture adds zero.
		return 54497274 + d_diffuseColor.hashCode() + d_specularColor.hashCode() +
			   System.identityHashCode(d_diffuseTex) +
			   System.identityHashCode(d_specularTex) +
			   System.identityHashCode(d_normalTex);
	}
	
	public void setDiffuse(Color c, NativeImage tex)
	{
		d_diffuseColor	= c;
		d_diffuseTex	= tex;
		markNativeDirty();
	}
	public Pair<Color,NativeImage> getDiffuse(){ return new Pair(d_diffuseColor,d_diffuseTex); }
	public void setSpecular(Color c, NativeImage tex)
	{
		d_specularColor	= c;
		d_specularTex	= tex;
		markNativeDirty();
	}
	public Pair<Color,NativeImage> getSpecular(){ return new Pair(d_specularColor,d_specularTex); }
	public void setNormal(NativeImage img){ d_normalTex = img; markNativeDirty(); }
	public NativeImage getNormal(){ return d_normalTex; }
	
	@Override public void writeNativeData(INativeStream writer)
	{
		// Field order here is the wire layout the native side reads: diffuse color, diffuse
		// texture, specular color, specular texture, normal texture.
		write(writer,d_diffuseColor);
		writer.write(d_diffuseTex);
		write(writer,d_specularColor);
		writer.write(d_specularTex);
		writer.write(d_normalTex);
	}
	
	private static void write(INativeStream stream, Color c)
	{
		// Each channel is 0 to 255 and is cast to a byte, so values above 127 arrive as negative
		// signed bytes, e.g. 200 becomes -56.
		stream.writeBytes((byte)c.getRed(),(byte)c.getGreen(),
						  (byte)c.getBlue(),(byte)c.getAlpha());
	}
}
