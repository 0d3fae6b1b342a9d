/*
 * Zooms the view so that a rectangle dragged on screen fills the render surface. All the work
 * happens on mouse release, reading the drag's start and end from the tool's snapped screen
 * points. The other mouse handlers do nothing, and drag guides are shown while the rectangle is
 * being drawn.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.Rectifier;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.IRenderSurface;

/**
 * Navigation function to allow zoom control of the interface window based on
 * a rectangular selection.
 */
public class ZoomBoxFunc extends AToolFunction<CursorTool> {

    public static final Cursor CURSOR = guiUtil.createTeciCursor("Zoom Box",
                                                                 "ZoomboxCur.gif",
                                                                 15,
                                                                 15);
    

    public static final Icon ICON = guiUtil.loadTeciIcon("zoombox16.gif");
 


    @Override
    public Cursor getCursor(CursorTool tool) {    
        return CURSOR;
    }

	@Override
    public boolean showDragGuides(CursorTool tool) {
        return true;
    }

    
    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
    }


	@Override
    public void mouseMoved(CursorTool tool, MouseEvent e) {
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
    }
    
    @Override
    public void mouseEntered(CursorTool tool, MouseEvent e) {
    }
    
	@Override
    public void mouseExited(CursorTool tool, MouseEvent e) {
    }
    
    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
    	// A release without a drag is ignored.
    	if (tool.dragAboveTolerance(0)) {
            Point2d initialPos = tool.getP0().referenceSnapSc;
            Point2d currentPos = tool.getP1().referenceSnapSc;

            // A box with zero width or height would divide by zero below, so the surface is only
            // repainted.
            if (initialPos.x == currentPos.x || initialPos.y == currentPos.y) {
                tool.repaintSurface();
                return;
            }

            IRenderSurface surface = tool.getView().getSurface();

            // Normalize the corner points before computing the zoom.
            Rectifier.rectify(initialPos, currentPos);

            // The zoom is centred on the box's midpoint.
            Point2d zoomCenterSc = new Point2d();
            zoomCenterSc.add(currentPos, initialPos);
            zoomCenterSc.scale(0.5);
            
            double diffx = currentPos.x - initialPos.x;
            double diffy = currentPos.y - initialPos.y;

            // Per-axis ratios of surface size to box size; the smaller one is used so the whole
            // box stays visible. For example, an 800×600 surface and a 200×100 box give 4 and 6,
            // so the zoom is 4.
            double zoomH = (double)surface.getWidth() / diffx;
            double zoomV = (double)surface.getHeight() / diffy;
    		
            double zoom = (zoomH <= zoomV) ? zoomH : zoomV;
            
            tool.getView().zoom(zoom, zoomCenterSc);
            tool.repaintSurface();
        }  
    }
}
