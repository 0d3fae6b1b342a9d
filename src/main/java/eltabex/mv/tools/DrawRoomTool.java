/*
 * Draws a rectangular room of walls from two clicked corners. Each added point rebuilds a closed
 * rectangle at the first corner's height and wraps it in a WallGeom sized by the tool's thickness
 * and height props. The result goes to listeners under id 0, through fireUpdate when a room exists
 * and fireRemove when it does not. Alignment is cycled by the toggle listener or picked from three
 * mutually exclusive menu actions, and both routes go through setAlignment, which rebuilds the
 * preview. The second committed point finishes the tool, and finish reports whether a room was
 * built.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.gui.ValueEditorUtil;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;

// manipulator for drawing rectangular rooms of walls
public class DrawRoomTool extends ADrawTool
{
    /**
     * Current preview room, shared by updateRoom and finish; it is null until two points with
     * different x and different y exist.
     */
    private WallGeom d_wall = null;
    private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;
    
    public DrawRoomTool(IToolController mv, DrawProps toolProps)
    {
        super(mv, toolProps, DrawProps.GeomSpace.S3D);
        
        // The toggle cycles the alignment and repaints here, because setAlignment only rebuilds
        // the preview and does not repaint.
        addToggleListener(new IToggleListener() {
            public void toolToggled(IAdvancedTool tool) {
                incrementAlignment();
                repaintSurface();
            }
        });
        
        // The actions are created each time the menu is built, so each one's initial selected
        // state reflects the alignment in force at that moment.
        setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool, builder) -> builder.addMutuallyExclusive(
            new SelectableAction[]{
                new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
                new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
                new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER)
            }
        ));
    }
    
    @Override
    public Class getGeomType() {
        return WallGeom.class;
    }
    
    @Override
    protected void initValueEditor(ValueEditor editor) {
        ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
        ValueEditorUtil.configureOffset(editor, null, 
            Intl.intl("Dimensions (L,W,H)"), Intl.intl("Second Point (x,y,z)"));
    }
    
    protected class AlignmentAction extends BooleanAction
    {
        private static final long serialVersionUID = 2354631256275798741L;
        
        private final WallGeom.Alignment d_alignment;
        
        public AlignmentAction(String desc, WallGeom.Alignment alignment) {
            // The selected state compares against the outer tool's alignment, not the field below,
            // which is still unset during the super call.
            super(desc, alignment == DrawRoomTool.this.d_alignment);
            d_alignment = alignment;
        }
        
        protected void stateChanged() {
            if (isSelected())
                setAlignment(d_alignment);
        }
    }
    
    /**
     * The cycle runs LEFT to RIGHT to CENTER, and any other value wraps back to LEFT.
     */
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
        updateRoom();
    }
    
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        updateRoom();
        
        // committedSize counts only committed clicks, so the tool ends on the second committed
        // corner; the preview itself is built from getAllPoints.
        if (history.committedSize() >= 2)
        {
            finish();
        }
        
        repaintSurface();
    }
    
    private void updateRoom()
    {
        List<Point3d> points = getClickHistory().getAllPoints();
        
        // Only the first two points are used, as opposite corners; with fewer than two points
        // there is no room.
        d_wall = points.size() < 2 ? null : constructGeom(points.get(0), points.get(1));
        
        if (d_wall != null) {
            fireUpdate(0, GeomNodeUtil.newNode(d_wall), null);
        }
        else {
            // Without a room, any earlier preview under id 0 is withdrawn, so a degenerate second
            // corner clears the display.
            fireRemove(0);
        }
    }
    
    private WallGeom constructGeom(Point3d p1, Point3d p2)
    {
        // If the corners share an x or a y value, the rectangle would be flat, so null is
        // returned. For example, p1=(0,0,1) and p2=(4,3,7) give the loop
        // (0,0,1),(4,0,1),(4,3,1),(0,3,1),(0,0,1), and p2's z is ignored.
        if (p1.x != p2.x && p1.y != p2.y){
            DrawProps props = getProps();
            
            double z = p1.z;
            // The fifth vertex repeats the first so that the wall path closes around the room.
            Point3d[] points = new Point3d[]{
                new Point3d(p1.x, p1.y, z),
                new Point3d(p2.x, p1.y, z),
                new Point3d(p2.x, p2.y, z),
                new Point3d(p1.x, p2.y, z),
                new Point3d(p1.x, p1.y, z)
            };
            ICurve curve = newCurve(points);
            // Thickness is taken as an absolute value, so a negative thickness prop still yields a
            // positive wall thickness.
            return new WallGeom(curve, d_alignment, 
                Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
                props.get(DrawProps.HEIGHT).getValue(Geometry.LU), 0);
        }
        else {
            return null;
        }
    }
    
    private static ICurve newCurve(Point3d... verts)
    {
        // Duplicate vertices are removed first; if only two remain, a LineSeg is built instead of
        // a PolyLine.
        verts = Util3D.deleteDupPoints(0, false, verts);
        return verts.length == 2 ? new LineSeg(verts[0], verts[1]) :
            new PolyLine(verts);
    }
    
    @Override
    public void finish()
    {
        // Listeners learn whether a room exists before the base class finish runs.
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
}
