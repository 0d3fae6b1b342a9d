/*
 * Zooms continuously while the mouse is dragged vertically. The press records the starting y, and
 * each drag turns the y change since the previous event into an exponential zoom factor. Moving up
 * zooms by a factor below 1, and moving down by a factor above 1.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;

public class ZoomFunc extends AToolFunction<CursorTool> {
    public static final Cursor CURSOR =
        guiUtil.createTeciCursor("Zoom", "Zoom32.gif", 12, 12);

    public static final Icon ICON = guiUtil.loadTeciIcon("Zoom16.gif");


    /**
     * The y of the previous event, updated after every drag that moved.
     */
    private double d_mouseYLast;
    private Point2d d_zoomLoc;


    @Override
    public Cursor getCursor(CursorTool tool) {
        return CURSOR;
    }


    @Override
    public boolean isDrawable(CursorTool tool) {
        return false;
    }

	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
        d_zoomLoc = tool.getView().windowScreenToViewScreen(e.getPoint());
        d_mouseYLast = d_zoomLoc.y;
    }


    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
    }
    
    @Override
    public void mouseMoved(CursorTool tool, MouseEvent e) {
    }

    @Override
    public void mouseEntered(CursorTool tool, MouseEvent e) {
    }
        
	@Override
    public void mouseExited(CursorTool tool, MouseEvent e) {
    }


    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        double mouseYCurr = tool.getP1().referenceSnapSc.y;

        // Skips events with no vertical movement, since they would give a factor of exactly 1.
        if (d_mouseYLast == mouseYCurr) {
            return;
        }

        double dy = d_mouseYLast - mouseYCurr;
        // Scaled by the surface width; for example, on a 600-pixel-wide surface, moving up 100
        // pixels gives 3·100/600 = 0.5, and 1/2^0.5 ≈ 0.707.
        double factor = 3 * dy / tool.getView().getSurface().getWidth();

        factor = 1.0 / Math.pow(2, factor);

        tool.getView().zoom(factor);

        d_mouseYLast = mouseYCurr;
        tool.repaintSurface();
    }
}
