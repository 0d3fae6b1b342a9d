/*
 * Presents a Surface to the loader as an IPyroSurface: name, display color, texture dimensions and
 * material attributes. Attribute keys are resolved to material properties through the DataStore.
 * Enum values are handed out as strings, and textures are converted by the store once for each
 * Texture instance, then cached.
 */
package eltabex.io.extloader;

import java.awt.Color;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jscience.physics.units.SI;

import pyroloader.IPyroSurface;
import pyroloader.PyroTexture;

import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;

public class SurfWrapper implements IPyroSurface {
	
	private final DataStore d_store;
	
	private final Surface d_surf;
	
	/**
	 * Keys are compared by reference, so two equal but distinct Texture objects get separate
	 * entries.
	 */
	private final Map<Texture, PyroTexture> d_texMap;
	
	public SurfWrapper(DataStore store, Surface surf) {
		d_store = store;
		d_surf = surf;
		d_texMap = new IdentityHashMap<Texture, PyroTexture>();
	}
	
	@Override
	public String getName() {
		return d_surf.getName();
	}

	@Override
	public Color getColor() {
		Material mat = d_surf.getAppearance();
		if (mat == null) {
			return d_surf.getColor();
		}
		
		Color diffuseCoolor = mat.getAttributes().getColor(MatChannel.DIFFUSE);
		if (diffuseCoolor != null) {
			return mat.getAttributes().getDiffuseColorWithOpacity();
		}
		
		return d_surf.getColor();
	}

	@Override
	public double[] getDimensions() {
		Material mat = d_surf.getAppearance();
		if (mat == null || mat.getAttributes().hasTexture()==false)
			return new double[] { 1, 1 };
		else
			return new double[] { mat.getWidth().getValue(SI.METER), mat.getHeight().getValue(SI.METER) };
	}

	@Override
	public synchronized PyroTexture getDiffuseTexture() {
		return getAttribute(new IPyroSurface.Prop<PyroTexture>(IMatAttrs.DIFFUSE_TEXTURE.strKey));
	}
	
	@Override
	public <T> T getAttribute(Prop<T> prop) {
		IMatAttrs.MatProp<?> nprop = d_store.getMatProp(prop.key);
		Object nresult = d_surf.getAttributes().get(nprop);
		if (nresult instanceof Texture) {
			// textures are cached per instance; the cache is guarded by its own lock
			synchronized (d_texMap) {
				Texture tex = (Texture) nresult;
				@SuppressWarnings("unchecked")
				T cached = (T) d_texMap.computeIfAbsent(tex, this::getUncachedTexture);
				return cached;
			}
		} else if (nresult instanceof Enum<?>) {
			// convert enumerations to their string values
			@SuppressWarnings("unchecked")
			T result = (T) nresult.toString();
			return result;
		} else {
			@SuppressWarnings("unchecked")
			T result = (T) nresult;
			return result;
		}
	}
	
	private PyroTexture getUncachedTexture(Texture tex) {
		if (tex == null) {
			return null;
		} else {
			return d_store.getTexture(tex);
		}
	}
}
