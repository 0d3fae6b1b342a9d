/*
 * Measures distances between points picked in the 3D view. Each point added to the click history
 * reaches pointAdded, which refreshes a hover window with the location and distances, and redraws
 * green line segments through fireUpdate. If a drag commits the second point, the tool asks
 * whether to copy that distance and then finishes; otherwise the context menu offers to copy the
 * total distance. The hover window is created on first use, attached in activate and detached in
 * deactivate. Copied text is converted from the first to the second unit returned by
 * getLengthUnits.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;

/**
 * Tool for measuring/reporting distances between user specified locations.
 */

public class MeasureTool extends ADrawTool {

    /**
     * Created on first use by getPopupWindow and shared by pointAdded, activate and deactivate.
     */
    private MeasureWindow d_popupWindow;

    public MeasureTool(
        IToolController mv,
        DrawProps toolProps)
    {
        super(mv, toolProps, DrawProps.GeomSpace.S1D);
        setSnapInfo(SnapMode.ANY, null);
        // The history keeps repeated points, and a repeated point adds a zero-length segment to
        // the totals.
        getClickHistory().setDuplicatesAllowed(true);

        // Uses all points, including uncommitted ones, and always copies the total. The item is
        // shown only when the total is above zero, and it says "total" only when earlier segments
        // add length. For example, (0,0,0),(3,0,0),(3,4,0) gives a last segment of 4 and a total
        // of 7.
        setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool, builder) -> {
            List<Point3d> points = getClickHistory().getAllPoints();
            double lastSeg = getLastSegDist(points);
            double tot = getTotalDist(points);
            if (tot > 0) {
                String msg = (tot > lastSeg) ?
                    Intl.intl("Copy total distance to clipboard") :
                    Intl.intl("Copy distance to clipboard");
                CopyAction action = new CopyAction(msg, tot);
                builder.add(action);
            }
        });
    }

    protected boolean getSnapToWorkingPlane() { return false; }

    protected MeasureWindow getPopupWindow() {
        if (d_popupWindow == null) {
            d_popupWindow = new MeasureWindow();
        }
        return d_popupWindow;
    }

    @Override
    public Class<? extends IGeom> getGeomType() {
        return IGeom.class;
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
    }

    @Override
    public void activate() {
        super.activate();
        getPopupWindow().attach();
    }

    @Override
    public void deactivate() {
        getPopupWindow().detach();
        super.deactivate();
    }

    /**
     * Angular snapping is measured from the last committed point.
     */
    @Override
    public Point3d getAngledSnapBasis() {
        return getClickHistory().getLastCommitted();
    }

    /**
     * The window is refreshed for every point, committed or not, so the readout follows the
     * cursor.
     */
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        getPopupWindow().update(history);
        if (p.committed) {
            // Two committed points reached by a drag make one complete measurement. The dialog is
            // skipped when the distance is zero, but the tool still finishes.
            if (p.dragged && (history.committedSize() == 2)) {
                double dist = getLastSegDist(getClickHistory()
                    .getCommittedPoints());
                if (dist > 0) {
                    int option = JOptionPane.showConfirmDialog(
                        SwingUtilities.getWindowAncestor(getAttachedComponent()),
                        Intl.intl("Would you like to copy the distance to the clipboard?"),
                        Intl.intl("Copy to Clipboard?"),
                        JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        copyToClipboard(dist);
                    }
                }
                finish();
            } else {
                updateDisplay();
                repaintSurface();
            }
        } else {
            updateDisplay();
            repaintSurface();
        }
    }

    /**
     * All segments are rebuilt from scratch on each call, with one edge prop added per segment so
     * props and geometries stay paired by index. With fewer than two points the group is empty.
     */
    protected void updateDisplay() {
        List<IGeom> geoms = new ArrayList<IGeom>();
        PropsBuilder props = new PropsBuilder();

        IPrimProps eprops = new IPrimProps.Edge(
            Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0);

        List<Point3d> points = getClickHistory().getAllPoints();
        for (int m = 0; m < points.size() - 1; m++) {
            Point3d p1 = points.get(m);
            Point3d p2 = points.get(m + 1);
            geoms.add(new LineSeg(p1, p2));
            props.add(eprops);
        }

        fireUpdate(
            0,
            GeomNodeUtil.newNode(GeomUtil.group(geoms)),
            props.finalizeProps()
        );
    }

    /**
     * For example, a value of 2.5 in the second unit becomes the text "2.5" plus a space and that
     * unit's name. Any exception, including one from the clipboard, is printed and swallowed.
     */
    private void copyToClipboard(double dist) {
        try {
            Unit[] lengthUnits = getModelView().getLengthUnits();
            double valu = UnitDouble.convert(dist, lengthUnits[0], lengthUnits[1]);
            String sval = Double.toString(valu) + " " + lengthUnits[1].toString();
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(sval),
                null);
        } catch (Exception e) {
            System.err.println("[23498f] Could not copy to clipboard");
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for fewer than two points; otherwise returns the distance between the last two
     * points.
     */
    public double getLastSegDist(List<Point3d> history) {
        if (history.size() < 2) {
            return 0;
        }
        Point3d last = history.get(history.size() - 1);
        Point3d nextLast = history.get(history.size() - 2);
        return nextLast.distance(last);
    }

    /**
     * Sums consecutive pairs, so the three points above give 3 + 4 = 7. An empty list makes the
     * bound -1 and gives 0.
     */
    public double getTotalDist(List<Point3d> history) {
        double totDist = 0.0;
        for (int m = 0; m < history.size() - 1; m++) {
            Point3d p1 = history.get(m);
            Point3d p2 = history.get(m + 1);
            totDist += p1.distance(p2);
        }
        return totDist;
    }

    private class MeasureWindow extends HoverWindow {

        private static final long serialVersionUID = 5006700539880599966L;

        public MeasureWindow() {
            super(MeasureTool.this.getAttachedComponent());
        }

        /**
         * Hides itself when the history is empty; otherwise it rebuilds its content on every call.
         * The location row always appears. A distance row is added from two points and is
         * relabelled as the current segment from three points on, when a total row follows.
         */
        public void update(MouseHistory mhistory) {
            List<Point3d> history = mhistory.getAllPoints();
            if (history.isEmpty()) {
                setVisible(false);
                return;
            }

            getContentPane().removeAll();
            List<String> messages = new ArrayList<String>();

            Point3d lastLoc = history.get(history.size() - 1);
            messages.add(String.format(Intl.intl("<b>Location:</b> %s"), MeasureTool.this.toString(lastLoc)));

            if (history.size() > 1) {
                double dist = getLastSegDist(history);
                String msg = (history.size() > 2) ?
                    String.format(Intl.intl("<b>Current Segment Distance:</b> %s"), MeasureTool.this.toString(dist)) :
                    String.format(Intl.intl("<b>Distance:</b> %s"), MeasureTool.this.toString(dist));
                messages.add(msg);
            }

            if (history.size() > 2) {
                double totDist = getTotalDist(history);
                String msg = String.format(Intl.intl("<b>Total Distance:</b> %s"), MeasureTool.this.toString(totDist));
                messages.add(msg);
            }

            GridBagHelper gb = new GridBagHelper(getContentPane());
            gb.rowSpace = 1;

            for (String msg : messages) {
                // The html wrapper lets the <b> tags in the messages render as bold.
                msg = "<html>" + msg + "</html>";
                gb.addRow(msg, 0);
            }
            gb.finalizeRows();

            // Packing again resizes the window, since the number of rows varies from one to three.
            pack();
            setVisible(true);
            repaint();
        }
    }

    /**
     * Holds the distance captured when the menu was built, so the copy ignores later points;
     * copying also finishes the tool.
     */
    private class CopyAction extends guiAction {

        private static final long serialVersionUID = 6997068062523459877L;
        private final double d_dist;

        public CopyAction(String title, double dist) {
            super(title);
            d_dist = dist;
        }

        public void actionPerformed(ActionEvent e) {
            copyToClipboard(d_dist);
            finish();
        }
    }
}
