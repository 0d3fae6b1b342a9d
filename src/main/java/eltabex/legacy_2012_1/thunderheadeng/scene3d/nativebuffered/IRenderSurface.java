package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.util.Keyable;

/**
 * A sized target that scenes are laid out and rendered into.
 */
public interface IRenderSurface extends Keyable {
	void setSize(int width, int height);

	int getWidth();
	int getHeight();

	/**
	 * Set the object that controls the display inside the Viewport, or null for no layout at all.
	 * 
	 * @param multi null or a layout
	 */
	void setLayout(SceneLayout multi);

	SceneLayout getLayout();

	/**
	 * Update camera state and possibly add "helper" ISceneObjects to the three-dimensional canvas.
	 * Should be called regularly (before every <code>repaint</code>).
	 */
	void updateLayout();

	/**
	 * Trigger rendering of the scene.
	 */
	void repaint();

	/**
	 * Suspend rendering by client threads until a matching <code>resumeRender</code> is invoked.
	 */
	void pauseRender();

	/**
	 * Actually draw the surface if required.
	 */
	void render();

	/**
	 * Renders the surface through the given viewport.
	 */
	void render(Viewport vp);

	/**
	 * Resume rendering by client threads.
	 */
	void resumeRender();
	
	/**
	 * Resume rendering on the client threads, optionally calling repaint().
	 * @param isRepaintRequired If false, then <code>repaint()</code> is not called.
	 */
	void resumeRender(boolean isRepaintRequired);
}
