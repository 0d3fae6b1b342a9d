/*
 * Native renderer layer that draws a set of renderables through a camera. Each Java method
 * forwards to a numbered native method and keeps no local state.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativeObject;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

/**
 * Provides a simple method of rendering for a basic 3D scene, natively
 * 
 */
public class BasicRenderer extends ANativeObject implements ILayer {

	private static final long serialVersionUID = -7085015474409272411L;

	public BasicRenderer() {
		// The cast selects the camera constructor over the Scene one, so a native set-camera call
		// with null is still issued and no objects are added.
		this((Camera) null);
	}

	public BasicRenderer(Scene scene) {
		// Uses the scene's own camera and adds the scene itself as the only renderable.
		this(scene.getCamera(), scene);
	}

	/**
	 * The camera and objects are queued as native calls before nativeConstructed is reported for
	 * this class.
	 */
	public BasicRenderer(Camera cam, IRenderable... objs) {
		setCamera(cam);

		for (IRenderable obj : objs) {
			add(obj);
		}

		nativeConstructed(BasicRenderer.class);
	}

	@Override
	public Class resolveNativeClass() {
		return BasicRenderer.class;
	}

	private static final int method_add = 0;

	public void add(IRenderable obj) {
		Native.manager.execMethod(BasicRenderer.class, this, method_add, obj);
	}

	private static final int method_remove = 1;

	public void remove(IRenderable obj) {
		Native.manager
				.execMethod(BasicRenderer.class, this, method_remove, obj);
	}

	private static final int method_clear = 2;

	public void clear() {
		Native.manager.execMethod(BasicRenderer.class, this, method_clear);
	}

	private static final int method_setAutoZFit = 3;

	public void setAutoZFit(boolean enabled) {
		Native.manager.execMethod(BasicRenderer.class, this,
				method_setAutoZFit, enabled);
	}

	private static final int method_setCamera = 4;

	public void setCamera(Camera camera) {
		Native.manager
				.execMethod(BasicRenderer.class, this, method_setCamera, camera);
	}

}
