/*
 * Connects 3D-view picking to MouseSelectionLogic. Both single and multiple selection build a
 * filter on each call, find hits with ISelectionLogic.find, and replace ModelGridSnapper hits with
 * their grids. The results then go to d_selLogic together with the pressed keys. Holding G while
 * selecting makes model grids selectable as well as IPyroObject geometry, and calculated geometry
 * is excluded in both cases.
 */
package eltabex.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.Function;

import javax.vecmath.Point2d;

import eltabex.domain.IPyroObject;
import eltabex.gui.MouseSelectionLogic;
import eltabex.mv.snappers.ModelGridSnapper;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.theUtil;

/**
 * Selection logic for the 3D view. Specifies how selection occurs and determines the objects/properties that are
 * selectable. The Eltabex version adds support for selecting model grids.
 */

public class Pyro3DSelector implements ISelectionLogic {

    /**
     * Receives every converted selection; supplied by the constructor.
     */
    private final MouseSelectionLogic d_selLogic;

    public Pyro3DSelector(MouseSelectionLogic selLogic) {
        d_selLogic = selLogic;
    }

    /**
     * Get the object/face selection filter to use for selection.
     *
     * @param tool Cursor tool performing the selection
     * @return The filter
     */

    public IIsectFilter getSelectionFilter(CursorTool tool) {
        // The G key is read at each selection, so grid picking applies only while the key is held.
        if (gridSelEnabled(tool)) {
            return new DefaultFilter(
                new Class[] { IPyroObject.class, ModelGridSnapper.class },
                (gt) -> !gt.isCalculated);
        } else {
            return new DefaultFilter(IPyroObject.class, (gt) -> !gt.isCalculated);
        }
    }

    private boolean gridSelEnabled(CursorTool tool) {
        return tool.isKeyPressed(KeyEvent.VK_G);
    }

    public void selectSingle(
        CursorTool tool,
        MouseEvent e,
        Point2d viewPoint,
        GeomPicker picker)
    {
        // Intersections are first reduced to their objects, because transformGrids works on
        // objects rather than IsectInfo.
        Collection<IsectInfo> isects = ISelectionLogic.find(
            tool,
            picker,
            viewPoint,
            getSelectionFilter(tool));
        // transform the isects before calling the selection logic
        d_selLogic.handleSelectionSingle(
            e,
            tool.getPressedKeys(),
            transformGrids(transformIsects(isects)));
    }

    public void selectMultiple(
        CursorTool tool,
        MouseEvent e,
        Point2d viewPoint1,
        Point2d viewPoint2,
        GeomPicker picker)
    {
        // The rectangle search already returns objects, so only the grid replacement is needed.
        Collection<Object> objects = ISelectionLogic.find(
            tool,
            picker,
            viewPoint1,
            viewPoint2,
            getSelectionFilter(tool));
        // it's a collection of objects already; only grids need transforming
        d_selLogic.handleSelectionMultiple(
            e,
            tool.getPressedKeys(),
            transformGrids(objects));
    }

    /**
     * The selection logic therefore receives grids, not snappers; every other object passes
     * through unchanged.
     */
    private static Collection<Object> transformGrids(Collection<Object> objs) {
        Function<Object, Object> transformer = new Function<Object, Object>() {

            @Override
            public Object apply(Object obj) {
                if (obj instanceof ModelGridSnapper) {
                    return ((ModelGridSnapper) obj).getGrid();
                } else {
                    return obj;
                }
            }

        };
        return theUtil.map(objs, transformer);
    }

    /**
     * Keeps only each intersection's obj field and drops the rest of the hit data.
     */
    private static Collection<Object> transformIsects(
        Collection<IsectInfo> isects)
    {
        return theUtil.map(isects, new Function<IsectInfo, Object>() {

            @Override
            public Object apply(IsectInfo obj) {
                return obj.obj;
            }

        });
    }

}
