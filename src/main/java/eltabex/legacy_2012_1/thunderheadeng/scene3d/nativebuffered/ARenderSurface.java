/*
 * Wraps a render surface mirrored natively. Layout and size live in Java fields and mark the
 * mirror dirty on change, and the mirror writes them as the layout followed by width and height.
 * Render requests and pause/resume calls all go through an embedded ARenderCounter. Its callbacks
 * send each actual render back to the subclass's forceRender and use the current width and height
 * as the full viewport. A layout update is sent as a numbered native method call.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.FPSTimer;

/**
 * Base class for rendering surface wrappers
 * 
 */
public abstract class ARenderSurface extends ANativelyMirrored implements
		INativelyMirrored, IRenderSurface {

	private static final long serialVersionUID = -1383208275649557529L;

	private SceneLayout d_sceneLayout = null;

	private int d_width;

	private int d_height;

	private FPSTimer d_fpsTimer = new FPSTimer();

	private Thread d_animatingThread = null;

	/**
	 * Render counter object. This tracks depth of pause/resume calls
	 */
	private ARenderCounter d_renderCounter = new ARenderCounter() {

		@Override
		protected void forceRender(Viewport vp) {
			ARenderSurface.this.forceRender(vp);
		}

		@Override
		protected Viewport getFullVP() {
			// Built from the size at the moment of each render or resume call, so the full
			// viewport follows the latest setSize.
			return new Viewport(0, 0, getWidth(), getHeight());
		}
	};

	protected abstract void forceRender(Viewport vp);

	@Override
	public void writeNativeData(INativeStream writer) {
		writer.write(d_sceneLayout);
		writer.writeInts(d_width, d_height);
	}

	@Override
	public Class resolveNativeClass() {
		return ARenderSurface.class;
	}

	/**
	 * Index naming updateLayout among this class's native methods; execMethod receives it together
	 * with ARenderSurface.class.
	 */
	private static final int method_updateLayout = 0;

	@Override
	public void setLayout(SceneLayout layout) {
		d_sceneLayout = layout;
		markNativeDirty();
	}

	@Override
	public SceneLayout getLayout() {
		return d_sceneLayout;
	}

	/**
	 * Requests a native update of the layout.
	 */
	@Override
	public void updateLayout() {
		Native.manager.execMethod(ARenderSurface.class, this,
				method_updateLayout);
	}

	@Override
	public void setSize(int width, int height) {
		d_width = width;
		d_height = height;
		// Only marks the mirror dirty; no render is requested here.
		markNativeDirty();
	}

	@Override
	public int getWidth() {
		return d_width;
	}

	@Override
	public int getHeight() {
		return d_height;
	}

	public FPSTimer getFPSTimer() {
		return d_fpsTimer;
	}

	@Override
	public void pauseRender() {
		d_renderCounter.pauseRender();
	}

	@Override
	public void render() {
		d_renderCounter.render();
	}

	@Override
	public void render(Viewport clippingVP) {
		d_renderCounter.render(clippingVP);
	}

	@Override
	public void resumeRender() {
		d_renderCounter.resumeRender();
	}

	@Override
	public void resumeRender(boolean render) {
		d_renderCounter.resumeRender(render);
	}

}
