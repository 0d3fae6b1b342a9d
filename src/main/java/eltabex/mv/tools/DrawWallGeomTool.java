/*
 * Draws a run of walls along the clicked points. Every added point or alignment change rebuilds
 * one WallGeom over all click-history points, using a LineSeg for two points and a PolyLine
 * otherwise, and reports it under id 0. The tool finishes on a dragged first segment, on a
 * committed click that repeats the first point, on Enter, or from the Finish and Close menu
 * actions. finish finalizes the history, rebuilds once more, and reports whether a wall exists.
 * Alignment cycles through left, right and center from the toggle or the menu.
 */
package eltabex.mv.tools;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;

// manipulator for drawing walls along a polyline
public class DrawWallGeomTool extends ADrawTool implements MouseHistory.IListener
{
    /**
     * Current preview wall; update sets it whenever the click history holds at least two points
     * and clears it otherwise.
     */
    private WallGeom d_wall;
    private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;
    
    // *** create/destroy ***************************************************

    public DrawWallGeomTool(IToolController mv, DrawProps toolProps)
    {
        super(mv, toolProps, DrawProps.GeomSpace.S3D);
        
        addToggleListener(new IToggleListener() {
            public void toolToggled(IAdvancedTool tool) {
                // No repaint is needed here because setAlignment calls update, which repaints.
                incrementAlignment();
            }
        });
        
        setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool, builder) -> {
            // Finish appears once two points are committed, and Close once three are, because
            // closing needs at least a triangle.
            if (getClickHistory().committedSize() >= 2)
                builder.add(new FinishAction());
            if (getClickHistory().committedSize() >= 3)
                builder.add(new CloseAction());
            builder.addSeparator();
            builder.addMutuallyExclusive(new SelectableAction[]{
                new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
                new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
                new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER)
            });
        });
    }
    
    @Override
    public Class getGeomType() {
        return WallGeom.class;
    }

    // *** event handling ***************************************************
    
    public void pointAdded(MouseHistory history, MouseHistory.Point p)
    {
        update();
        
        // A committed drag that leaves exactly two history points produces a finished single wall
        // at once. Any other committed click checks whether the path has looped back to its start.
        if (p.committed && p.dragged && history.getHistory().size() == 2 && d_wall != null)
            finish();
        else if (p.committed)
        {
            // check if we wrapped around
            finishIfClosed();
        }
    }

    protected class CloseAction extends guiAction
    {
        private static final long serialVersionUID = -1783748032522181284L;
        
        public CloseAction()
            { super(Intl.intl("&Close")); }
        
        @Override
        public void actionPerformed(ActionEvent e)
            { getClickHistory().addPoint(getClickHistory().getHistory().getFirst().snap, true); }
    }

    protected class AlignmentAction extends BooleanAction
    {
        private static final long serialVersionUID = 1071723952695168321L;
        
        private final WallGeom.Alignment d_alignment;
        
        public AlignmentAction(String desc, WallGeom.Alignment alignment) {
            super(desc, alignment == DrawWallGeomTool.this.d_alignment);
            d_alignment = alignment;
        }
        
        protected void stateChanged() {
            if (isSelected())
                setAlignment(d_alignment);
        }
    }

    protected class FinishAction extends guiAction
    {
        private static final long serialVersionUID = -7182806987253734853L;

        public FinishAction()
            { super(Intl.intl("&Finish")); }
        
        @Override
        public void actionPerformed(ActionEvent e)
            { finish(); }
    }

    // finishes the tool if the drawn path is closed
    private void finishIfClosed()
    {
        Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
        // At least three entries are required, so a second click on the starting point is not
        // treated as a closed loop.
        if (refPoints.size() >= 3 && refPoints.peekFirst().equals(refPoints.peekLast()))
        {
            // completed cycle, end the tool with success
            finish();
        }
    }

    // *** finish ***********************************************************
    
    @Override
    public void finish()
    {
        // Points are finalized before the last rebuild, so the reported wall matches the final
        // history.
        getClickHistory().finalizePoints();
        update();
        fireFinish(d_wall != null);
        
        super.finish();
    }
    
    @Override
    public void reset()
    {
        // The preview under id 0 is withdrawn and the field cleared before the base class resets.
        fireRemove(0);
        d_wall = null;

        super.reset();
    }
    
    protected boolean getSnapToWorkingPlane() { return false; }
    
    @Override
    public void keyPressed(KeyEvent e)
    {
        // Repainting is paused while the base class and Enter handling run, and resumed once
        // afterward.
        pauseRepaint();
        super.keyPressed(e);
        
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_ENTER: finish(); break;
        }
        
        resumeRepaint(true);
    }
    
    protected void incrementAlignment() {
        WallGeom.Alignment newAlign;
        switch (d_alignment) {
            case LEFT: newAlign = WallGeom.Alignment.RIGHT; break;
            case RIGHT: newAlign = WallGeom.Alignment.CENTER; break;
            default: newAlign = WallGeom.Alignment.LEFT;
        }
        setAlignment(newAlign);
    }

    protected void setAlignment(WallGeom.Alignment alignment) {
        d_alignment = alignment;
        update();
    }

    /**
     * The old preview is always withdrawn before a new one is built; with fewer than two points
     * none is rebuilt, but the status message and repaint still happen.
     */
    private void update()
    {
        // reset previous
        if (d_wall != null) {
            fireRemove(0);
            d_wall = null;
        }
        
        if (getClickHistory().size() >= 2)
        {
            WallGeom geom = newWall(getClickHistory().getAllPoints());
            d_wall = geom;
            
            // add new
            fireUpdate(0, GeomNodeUtil.newNode(geom), null);
        }

        updateStatusMessage();
        repaintSurface();
    }

    private WallGeom newWall(Collection<Point3d> points)
    {
        DrawProps props = getProps();

        ICurve curve;
        Iterator<Point3d> pit = points.iterator();
        // Points are used as given, without removing duplicates; two points make a LineSeg and
        // more make a PolyLine.
        if (points.size() == 2) {
            curve = new LineSeg(pit.next(), pit.next()); 
        }
        else {
            curve = new PolyLine(points.toArray(new Point3d[points.size()]));
        }
        // Thickness is taken as an absolute value, and the height prop is passed unchanged.
        return new WallGeom(curve, d_alignment, 
            Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
            props.get(DrawProps.HEIGHT).getValue(Geometry.LU), 0);
    }
}
