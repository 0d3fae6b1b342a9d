/*
 * An AWT Canvas that draws through native code and hands sizing, layout, depth lookup and its key
 * to a RenderWindow helper. Render requests go through an ARenderCounter, which calls forceRender.
 * forceRender runs the shared Painter on the event dispatch thread. The Painter creates native
 * resources on first use, then locks, has the helper render the clipping viewport, and unlocks.
 * addNotify turns rendering on, and removeNotify flushes and frees the native resources so they
 * are created again on the next paint. Every native call is wrapped in Native.invokeAndWait.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.concurrent.Callable;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

public class RenderComponent extends Canvas implements IConcreteRenderSurface{
	private static final long serialVersionUID = -869616839982922850L;

	private native void lock(int k);
	private native void unlock(int k);
	private native boolean initResources(int k, int sharingK);
	private native void freeResources(int k);

	/**
	 * Each no-argument wrapper passes the helper's key to its native counterpart inside
	 * Native.invokeAndWait.
	 */
	private void lock(){ Native.invokeAndWait(new Runnable(){ @Override public void run(){ lock(getKey()); } }); }
	private void unlock(){ Native.invokeAndWait(new Runnable(){ @Override public void run(){ unlock(getKey()); } }); }
	private void freeResources(){ Native.invokeAndWait(new Runnable(){ @Override public void run(){ freeResources(getKey()); } }); }
	private boolean initResources(final IRenderSurface sharingSurface){
		return Native.invokeAndWait(new Callable<Boolean>(){
			@Override public Boolean call(){
				// A missing sharing surface reaches native code as key 0.
				int sharedKey = (sharingSurface == null) ? 0 : sharingSurface.getKey();

				return initResources(getKey(), sharedKey);
			}
		});
	}

	private final RenderWindow d_helperSurface;
	private boolean d_nativeSurfaceCreated = false;
	/**
	 * True only between addNotify and removeNotify, and cleared while the Painter runs, so a
	 * nested run returns at once.
	 */
	private boolean d_canRender = false;
	/**
	 * d_resourcesValid caches the last native init result, and d_nativeSurfaceCreated marks that
	 * init was tried; both stay set until removeNotify clears them.
	 */
	private boolean d_resourcesValid = false;
	private final Painter d_painter;
	private final ARenderCounter d_renderCounter = new ARenderCounter(){
		@Override protected void forceRender(Viewport vp){ RenderComponent.this.forceRender(vp); }
		// The full viewport is rebuilt from the current size on each call, so it follows resizes.
		@Override protected Viewport getFullVP(){ return new Viewport(0, 0, getWidth(), getHeight()); }
	};


	public RenderComponent(){ this(null); }
	public RenderComponent(IRenderSurface sharingSurface){
		d_helperSurface = new RenderWindow(sharingSurface);
		d_painter = new Painter();
		setMinimumSize(new Dimension(0, 0));
	}

	public boolean isInitialized(){ return d_nativeSurfaceCreated; }
	public void setSharingSurface(IRenderSurface sharingSurface){
		// Sharing can only change before the native surface exists.
		assert !d_nativeSurfaceCreated;
		d_helperSurface.setSharingSurface(sharingSurface);
	}

	@Override
	public Cursor getCursor(){
		Container parent = getParent();
		if (parent != null){
			Cursor pcursor = parent.getCursor();
			// Only a parent's wait cursor overrides; any other parent cursor falls back to this
			// component's own.
			if (pcursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))) return pcursor;
		}
		return super.getCursor();
	}

	public boolean initResources(){
		if (!d_nativeSurfaceCreated){
			IRenderSurface sharingSurf = d_helperSurface.getSharingSurface();
			// If the sharing partner is another RenderComponent not yet initialized, sharing is
			// reversed: the partner will share with this one, and this one is created with no
			// sharing.
			if (sharingSurf instanceof RenderComponent){
				RenderComponent shareComp = (RenderComponent)sharingSurf;
				if (!shareComp.isInitialized()){
					shareComp.setSharingSurface(this);
					sharingSurf = null;
				}
			}
			d_resourcesValid = initResources(sharingSurf);
			// Set even when init fails, so a failed init is not retried on every paint.
			d_nativeSurfaceCreated = true;
		}

		return d_resourcesValid;
	}

	@Override public float getZValue(int sx, int sy){ return d_helperSurface.getZValue(sx, sy); }

	@Override
	public void setSize(int width, int height){
		super.setSize(width, height);
		d_helperSurface.setSize(width, height);
	}

	@Override
	public void setBounds(int x, int y, int width, int height){
		super.setBounds(x, y, width, height);
		// Keeps the helper's size in step when a resize arrives through setBounds rather than
		// setSize.
		d_helperSurface.setSize(width, height);
	}

	@Override public void setLayout(SceneLayout newLayout){ d_helperSurface.setLayout(newLayout); }
	@Override public SceneLayout getLayout(){ return d_helperSurface.getLayout(); }
	@Override public void updateLayout(){ d_helperSurface.updateLayout(); }

	@Override
	public void addNotify(){
		super.addNotify();
		d_canRender = true;
		setVisible(false);
		setVisible(true);
	}

	@Override
	public void removeNotify(){
		// Cleared first, so a Painter already queued finds rendering off and returns without
		// creating resources again.
		d_canRender = false;

		//Free resources
		Native.manager.flush();
		freeResources();
		// Clearing both flags makes the first paint after a later addNotify build native resources
		// again.
		d_nativeSurfaceCreated = false;
		d_resourcesValid = false;

		super.removeNotify();
	}

	public void redraw(){ render(); }

    @Override public void update(final Graphics g){ paint(g); }
    @Override public void repaint(){ super.repaint(); }

    /**
     * The Graphics and its clip are ignored; paint always asks for the whole component.
     */
    @Override public void paint(Graphics g){ render(new Viewport(0, 0, getWidth(), getHeight())); }

	/**
	 * Synchronized, but every call writes the one Painter's viewport, so queued runs all use the
	 * most recent viewport.
	 */
	protected synchronized void forceRender(Viewport clippingVP){
		d_painter.d_clippingVP = clippingVP;
		// On the dispatch thread the paint happens at once; from any other thread it is queued and
		// this method returns before drawing.
		if (EventQueue.isDispatchThread()) d_painter.run();
		else try{ EventQueue.invokeLater(d_painter); }
			catch (Exception e){ System.err.println("Render thread interrupted."); }
	}

	private class Painter implements Runnable{
		private volatile Viewport d_clippingVP;

		@Override public void run(){
			if (!d_canRender) return;
			d_canRender = false;
			Native.manager.flush();

			initResources();
			// The FPS timer covers lock, render and unlock, not resource creation.
			d_helperSurface.getFPSTimer().start();
			lock();

			d_helperSurface.render(d_clippingVP);

			unlock();
			d_helperSurface.getFPSTimer().stop();
			d_canRender = true;
		}
	}

	@Override public Integer getKey(){ return d_helperSurface.getKey(); }
	
	/**
	 * Converts a top-down AWT rectangle to a bottom-up viewport, and null to the whole component.
	 * With height 100 and r.y 10, r.height 20: y = 100 - 30 - 1 = 69.
	 */
	private final Viewport rectToVp(Rectangle r){
		if (r == null) return new Viewport(0, 0, getWidth(), getHeight());
		int width = r.width;
		int height = r.height;
		int x = r.x;
		int y = getHeight() - (r.y + r.height) - 1;
		return new Viewport(x, y, width, height);
	}

	@Override public void pauseRender(){ d_renderCounter.pauseRender(); }
	@Override public void render(){ d_renderCounter.render(); }
	@Override public void render(Viewport clippingVP){ d_renderCounter.render(clippingVP); }
	@Override public void resumeRender(){ d_renderCounter.resumeRender(); }
	@Override public void resumeRender(boolean render){ d_renderCounter.resumeRender(render); }
}
