/*
 * A render surface that wraps an IConcreteRenderSurface. writeNativeData writes the backing
 * surface after the superclass state. Rendering and the maximum-size query are sent as numbered
 * calls through Native.manager and flushed at once, and repaint renders immediately through the
 * inherited render method.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

public class VirtualRenderSurface extends ARenderSurface
{
	private static final long serialVersionUID = -4801507619126709021L;

	private IConcreteRenderSurface d_backingSurface = null;

	private static final int method_render = 0;
	private static final int method_getMaximumSize = 1;

	public VirtualRenderSurface(IConcreteRenderSurface backingSurface)
	{
		d_backingSurface = backingSurface;
		markNativeDirty();
	}

	public IConcreteRenderSurface getBackingSurface()
	{
		return d_backingSurface;
	}

	public void setBackingSurface(IConcreteRenderSurface backingSurface)
	{
		d_backingSurface = backingSurface;
		markNativeDirty();
	}

	@Override
	public void writeNativeData(INativeStream writer)
	{
		super.writeNativeData(writer);
		writer.write(d_backingSurface);
	}

	@Override
	public Class resolveNativeClass()
	{
		return VirtualRenderSurface.class;
	}

	@Override
	protected void forceRender(Viewport clippingVP)
	{
		// Flushing right after the call sends the render request out before this method returns,
		// rather than leaving it in the buffer.
		Native.manager.execMethod(VirtualRenderSurface.class, this, method_render, clippingVP);
		Native.manager.flush();
	}

	/**
	 * Holds the write-buffer lock from sending the request until both ints have been read.
	 * Arguments are evaluated left to right, so the first int becomes the width and the second the
	 * height.
	 */
	public Dimension getMaximumSize()
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(VirtualRenderSurface.class, this, method_getMaximumSize);
		Native.manager.flush();
		Dimension result = new Dimension(Native.manager.readInt(), Native.manager.readInt());
		Native.manager.unlockWriteBuffer();
		return result;
	}

	@Override
	public void repaint()
	{
		render();
	}
}
