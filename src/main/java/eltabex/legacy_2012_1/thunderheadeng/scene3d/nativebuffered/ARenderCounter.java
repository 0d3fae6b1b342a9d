package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

/**
 * Base class for implementing a counter that tracks pause/resume/render()
 * requests
 * 
 */
public abstract class ARenderCounter {

	/**
	 * Render pause counter starts at 0, is incremented in pauseRender() and
	 * decremented in resumeRender()
	 */
	private int d_renderPauseCounter = 0;

	/**
	 * Indicates whether or not a render should be performed when possible
	 */
	private boolean d_render = false;

	/**
	 * Viewport aggregated from render requests made while rendering could not
	 * occur. Null if no such request is pending
	 */
	private Viewport d_renderVP = null;

	/**
	 * Perform the render with the specified viewport
	 * 
	 * @param vp
	 */
	protected abstract void forceRender(Viewport vp);

	/**
	 * Get the full viewport represented by this surface
	 */
	protected abstract Viewport getFullVP();

	/**
	 * Causes the scene to pause rendering.
	 */
	public void pauseRender() {
		// Calls nest: each pause must be matched by one resume before rendering can happen again.
		d_renderPauseCounter++;
	}

	/**
	 * Causes the renderer to resume rendering. If any calls were made while
	 * rendering was paused using pauseRender(), this function won't actually do
	 * anything, but there will be at least one render() queued at that point,
	 * at which point the queued render will occur
	 */
	public void resumeRender() {
		resumeRender(false);
	}

	/**
	 * Causes the renderer to resume rendering. If any calls were made while
	 * rendering was paused using pauseRender(), this function won't actually do
	 * anything, but there will be at least one render() queued at that point,
	 * at which point the queued render will occur
	 * 
	 * @param render
	 *            If true, a render is requested before resuming
	 */
	public void resumeRender(boolean render) {
		// If we're supposed to render, request it
		if (render) {
			// Marks the render as requested before the counter drops, so the tryRender below can
			// service it once the count reaches zero.
			render();
		}

		// No lower bound is kept; a resume without a matching pause leaves the counter negative
		// and blocks rendering until another pause brings it back to zero.
		d_renderPauseCounter--;
		// The full viewport is used here rather than the viewports collected in d_renderVP while
		// paused.
		tryRender(getFullVP());
	}

	/**
	 * Request rendering
	 */
	public void render() {
		d_render = true;
		tryRender(getFullVP());
	}

	/**
	 * Request rendering of a subregion
	 * 
	 * @param vp
	 */
	public void render(Viewport vp) {
		// Subregion requests also set the flag, so a paused subregion request still causes a
		// render once resumed.
		d_render = true;
		tryRender(vp);
	}

	/**
	 * Helper function called to render with clipping vp at appropriate times.
	 * If rendering is not paused and a render was requested, then actually do
	 * the render. Otherwise, add the specified viewport to the current range of
	 * the viewports used for clipping.
	 * @param vp
	 */
	private void tryRender(Viewport vp) {
		// If render counter is zero, we can render
		if (d_renderPauseCounter == 0 && d_render) {
			// Force a render to occur
			forceRender(vp);

			// All render requests serviced
			d_render = false;
			// Clearing the aggregate means viewports collected while paused are discarded once any
			// render runs.
			d_renderVP = null;

		} else {
			// We can't render right now, so aggregate the requested viewport
			if (d_renderVP == null) {
				// A copy of the first viewport that could not be rendered is stored; later ones
				// are merged into that copy with add(), leaving the callers' viewports alone.
				d_renderVP = new Viewport(vp.x(), vp.y(), vp.w(), vp.h());
			} else {
				d_renderVP.add(vp);
			}
		}
	}

}
