/*
 * Holds the scene's rendering switches (lighting, smooth lighting, outlines, wireframe, textures,
 * depth test, selected-face outlines, automatic clipping) and a two-value polygon offset, all
 * mirrored to a native counterpart. Every setter stores its value and then calls markNativeDirty.
 * writeNativeData serializes the whole state in a fixed order. forceUpdate also notifies the Java
 * observers registered through addObserver, passing this object as the argument.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.util.Observable;
import java.util.Observer;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

public class SceneRenderOptions extends ANativelyMirrored implements Cloneable
{
	private static final long serialVersionUID = -3325464809836791008L;

	private boolean d_lightingEnabled = true;
	private boolean d_smoothLighting = true;
	private boolean d_drawOutlines = true;
	private boolean d_drawWireframe = false;
	private boolean d_drawTextures = true;
	private boolean d_depthTestEnabled = true;
	private boolean d_drawSelectedFaceOutlines = true;
	private boolean d_autoClip = true;

	/**
	 * Index 0 holds the factor and index 1 the units, as setPolygonOffset builds it; both start at
	 * 1.
	 */
	private float[] d_polygonOffset = new float[] { 1.0f, 1.0f };
	private ObservableHelper d_observableHelper = new ObservableHelper();

	/**
	 * java.util.Observable.setChanged is protected, so this subclass widens it to public, letting
	 * forceUpdate mark the helper changed before notifying.
	 */
	private static class ObservableHelper extends Observable
	{
		@Override
		public void setChanged()
		{
			super.setChanged();
		}
	}

	public SceneRenderOptions()
	{
		nativeConstructed(SceneRenderOptions.class);
	}

	public void addObserver(Observer observer)
	{
		d_observableHelper.addObserver(observer);
	}

	/**
	 * Only the cast happens here; the polygon offset array and observer helper are not duplicated
	 * by this method, so they are whatever the superclass clone yields.
	 */
	@Override
	public Object clone()
	{
		return (SceneRenderOptions)super.clone();
	}

	/**
	 * The call order fixes the stream layout. In the grouped call, wireframe comes before outlines
	 * and textures, which differs from the field order, so reordering these calls changes the byte
	 * sequence produced.
	 */
	@Override
	public void writeNativeData(INativeStream writer)
	{
		writer.writeBoolean(d_lightingEnabled);
		writer.writeBoolean(d_smoothLighting);
		writer.writeBooleans(d_drawWireframe, d_drawOutlines, d_drawTextures);
		writer.writeBoolean(d_depthTestEnabled);
		writer.writeBoolean(d_drawSelectedFaceOutlines);
		writer.writeBoolean(d_autoClip);
		writer.writeFloats(d_polygonOffset[0], d_polygonOffset[1]);
	}

	@Override
	public Class resolveNativeClass()
	{
		return SceneRenderOptions.class;
	}

	/**
	 * The superclass update runs first. setChanged must precede notifyObservers, because
	 * java.util.Observable skips notification unless the changed flag is set.
	 */
	@Override
	protected void forceUpdate()
	{
		super.forceUpdate();
		d_observableHelper.setChanged();
		d_observableHelper.notifyObservers(this);
	}

	public void setDepthTestEnabled(boolean enabled)
	{
		d_depthTestEnabled = enabled;
		markNativeDirty();
	}
	public boolean isDepthTestEnabled()
	{
		return d_depthTestEnabled;
	}

	/**
	 * A fresh array replaces the old one, so an array obtained earlier from getPolygonOffset keeps
	 * its old values.
	 */
	public void setPolygonOffset(float factor, float units)
	{
		d_polygonOffset = new float[] { factor, units };
		markNativeDirty();
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public float[] getPolygonOffset()
	{
		return d_polygonOffset;
	}


	public void setLightingEnabled(boolean enabled)
	{
		d_lightingEnabled = enabled;
		markNativeDirty();
	}

	public boolean isLightingEnabled()
	{
		return d_lightingEnabled;
	}

	public void setSmoothLightingEnabled(boolean use)
	{
		d_smoothLighting = use;
		markNativeDirty();
	}

	public boolean useSmoothLighting()
	{
		return d_smoothLighting;
	}

	public void setDrawOutlines(boolean drawOutlines)
	{
		d_drawOutlines = drawOutlines;
		markNativeDirty();
	}

	public boolean drawOutlines()
	{
		return d_drawOutlines;
	}

	public void setShowTextures(boolean drawTextures)
	{
		d_drawTextures = drawTextures;
		markNativeDirty();
	}

	public boolean showTextures()
	{
		return d_drawTextures;
	}

	public void setDrawWireframe(boolean drawWireframe)
	{
		d_drawWireframe = drawWireframe;
		markNativeDirty();
	}

	public boolean drawWireframe()
	{
		return d_drawWireframe;
	}

	public boolean drawSelectedFaceOutlines()
	{
		return d_drawSelectedFaceOutlines;
	}

	public void setDrawSelectedFaceOutlines(boolean enabled)
	{
		d_drawSelectedFaceOutlines = enabled;
		markNativeDirty();
	}

	public boolean getAutoClip()
	{
		return d_autoClip;
	}
	
	public void setAutoClip(boolean autoClip)
	{
		d_autoClip = autoClip;
		markNativeDirty();
	}
}
