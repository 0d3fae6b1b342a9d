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

//
//   java.awt.Component subclass that implements the backing store for a
//   native rendering context
//
//
public class RenderComponent extends Canvas implements IConcreteRenderSurface
{
    private static final long serialVersionUID = -869616839982922850L;

    private boolean d_nativeSurfaceCreated = false;

    /**
     * Set false while a paint is in progress, and while the component is not displayed.
     */
    private boolean d_canRender = false; // used to limit painting to one queue event
    private boolean d_resourcesValid = false;

    private final RenderWindow d_helperSurface;
    private final Painter d_painter;

    /**
     * Render requests pass through this counter, which can pause and batch them; a forced render
     * uses the full component size when no viewport is given.
     */
    private final ARenderCounter d_renderCounter = new ARenderCounter() {
        @Override
        protected void forceRender(Viewport vp)
        {
            RenderComponent.this.forceRender(vp);
        }

        @Override
        protected Viewport getFullVP()
        {
            return new Viewport(0, 0, RenderComponent.this.getWidth(), RenderComponent.this.getHeight());
        }
    };

    private native void lock(int key);
    private native void unlock(int key);
    private native boolean initResources(int key, int shareKey);
    private native void freeResources(int key);

    private void lock() {
       Native.invokeAndWait(new Runnable() {
          public void run() {
        	  lock(getKey());
          }
       });
    }

    private void unlock()
    {
       Native.invokeAndWait(new Runnable() {
          public void run()
          {
              unlock(getKey());
          }
       });
    }

    private void freeResources()
    {
       Native.invokeAndWait(new Runnable() {
          public void run()
          {
              freeResources(getKey());
          }
       });
    }

	private boolean initResources(final IRenderSurface sharingSurface)
	{
       return Native.invokeAndWait(new Callable<Boolean>() {
           public Boolean call()
           {
        	   // A key of 0 means there is no sharing surface.
        	   int shareKey = sharingSurface == null ? 0 : sharingSurface.getKey();
        	   return Boolean.valueOf(initResources(getKey(), shareKey));
           }
       });
    }


    public RenderComponent()
    {
        this(null);
    }

    public RenderComponent(IRenderSurface sharingSurface)
    {
        d_helperSurface = new RenderWindow(sharingSurface);
        d_painter = new Painter();

        setMinimumSize(new Dimension(0,0));
    }

    public boolean isInitialized() {
        return d_nativeSurfaceCreated;
    }

    /** Set what surface should be used to share resources with
        the context associated with this window.  This method only
        has an effect before the native surface is created. */
    public void setSharingSurface(IRenderSurface sharingSurface)
    {
        assert !d_nativeSurfaceCreated;

        d_helperSurface.setSharingSurface(sharingSurface);
    }


    /**
     * Return the cursor displayed by the rendering surface.
     */
    @Override
    public Cursor getCursor()
    {
        final Container parent = getParent();

        if (parent != null) {
           final Cursor pcursor = parent.getCursor();

           if (pcursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))) {
              return pcursor;
           }
        }

        return super.getCursor();
    }

    /** Initialize all resources necessary to draw on this surface.  This should
        be called whenever drawing will be necessary.  If resources are invalidated
        sometime later on they will automatically be reinitialized before
        a redraw. */
    public boolean initResources()
    {
        if (!d_nativeSurfaceCreated) {
            IRenderSurface sharingSurf = d_helperSurface.getSharingSurface();

            // If the peer component is not yet initialized, it is set to share with this component
            // instead. This component is then created without sharing, so whichever one
            // initializes first becomes the resource owner.
            if (sharingSurf instanceof RenderComponent) {
            	RenderComponent shareComp = (RenderComponent) sharingSurf;

                if (!shareComp.isInitialized()) {
                    shareComp.setSharingSurface(this);
                    sharingSurf = null;
                }
            }

            d_resourcesValid = initResources(sharingSurf);
            // This is marked created even when init fails, so a failure is not retried until
            // removeNotify clears it.
            d_nativeSurfaceCreated = true;
        }

        return d_resourcesValid;
    }

    public float getZValue(int sx, int sy) {
        return d_helperSurface.getZValue(sx, sy);
    }


    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The helper surface is kept at the same size as the AWT canvas.
        d_helperSurface.setSize(width, height);
    }
    
    public void setBounds(int x, int y, int width, int height)
    {
    		super.setBounds(x, y, width, height);
        // Same size sync as setSize, because layout managers call setBounds.
        d_helperSurface.setSize(width, height);
    }

    public void setLayout(SceneLayout layout) {
        d_helperSurface.setLayout(layout);
    }

    public SceneLayout getLayout() {
        return d_helperSurface.getLayout();
    }

    public void updateLayout() {
        d_helperSurface.updateLayout();
    }


    //-----------------------------------------------------------------------
    //
    //     Java methods
    //

    @Override
    public void addNotify()
    {
        super.addNotify();

        // Hiding and showing the component again forces a first paint now that a peer exists.
        d_canRender = true;
        setVisible(false);
        setVisible(true);
    }

    @Override
    public void removeNotify()
    {
        // Rendering is disabled before resources are freed, so a queued painter does nothing.
        d_canRender = false;

        // Force pending native calls to finish before releasing resources
        Native.manager.flush();
        freeResources();
        // Cleared so initResources creates the native surface again if the component is re-added.
        d_nativeSurfaceCreated = false;
        d_resourcesValid = false;

        super.removeNotify();
    }

    // Redraw all the scenes in this renderer
    public void redraw()
    {
        render();
    }

    @Override
    public void update(Graphics g)
    {
      // Calls paint without clearing the background first, which avoids flicker over native
      // drawing.
      paint(g);
    }

    @Override
    public void repaint()
    {
      super.repaint();
    }

    @Override
    public void paint(Graphics g)
    {
        render(new Viewport(0, 0, getWidth(), getHeight()));
    }

    /**
     * Synchronized so the clipping viewport is not changed by another request while it is being
     * set.
     */
    protected synchronized void forceRender(Viewport clippingVP)
    {
        d_painter.d_clippingVP = clippingVP;

        if (EventQueue.isDispatchThread()) {
            // On the EDT the render runs at once; from any other thread it is queued to the EDT,
            // and a later call can overwrite the viewport of a render still in the queue.
            d_painter.run(); // Do current render directly on EDT
        } else {
            // Queue up the render request
            try {
                EventQueue.invokeLater(d_painter);
            }
            catch (Exception e) {
                System.err.println("Render thread interrupted.");
            }
        }
    }


    private class Painter implements Runnable
    {
        private volatile Viewport d_clippingVP;

        public void run()
        {
            if (!d_canRender) {
                return;
            }

            // A nested paint that arrives during this render returns without drawing.
            d_canRender = false; // block re-entrant rendering until this one finishes

            // Force pending native calls to finish before rendering
            Native.manager.flush();
            // Resources are created, or recreated, lazily before each render.
            initResources();
            
            d_helperSurface.getFPSTimer().start();
            // The native context is locked only for the duration of the render call.
            lock();
            d_helperSurface.render(d_clippingVP); // pass to helper surface
            unlock();
            d_helperSurface.getFPSTimer().stop();
            
            d_canRender = true;
        }
    }

    @Override
    public Integer getKey()
    {
        return d_helperSurface.getKey();
    }
    

    private final Viewport rectToVp(Rectangle r)
    {
        if (r == null) {
            // Render the full scene
            return new Viewport(0, 0, getWidth(), getHeight());
        }
                                    //
        int width = r.width;        //
        int height = r.height;      //
        // Flips the y axis: with a height of 100, a rectangle with y 10 and height 20 gives
        // viewport y 69.
        int x = r.x;                //    Remember that screen origin is upper LEFT,
        int y = getHeight() -       //    but the viewport origin is lower LEFT.
            (r.y + r.height) - 1;   //
                                    //
        return new Viewport(x, y, width, height);
    }
    

    public void pauseRender() {
        d_renderCounter.pauseRender();
    }


    @Override
    public void render()
    {
        d_renderCounter.render();
    }


    @Override
    public void render(Viewport vp)
    {
        d_renderCounter.render(vp);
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
