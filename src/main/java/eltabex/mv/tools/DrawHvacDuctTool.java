/*
 * Builds an HVAC duct between two HVAC nodes that the user picks by clicking snapped nodes or by
 * choosing them in the value editor. Each pick becomes a point in the click history whose snap
 * list holds the node, and getNode reads it back from there. pointAdded rebuilds the preview at
 * slot 0 from the nodes in that history: nothing, a green marker with a dashed rubber-band line to
 * the cursor, or a full DuctGeom. The tool finishes once two nodes are found and the latest point
 * is committed.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.gui.NamedObjFormat;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.RayPointProx;
import thunderheadeng.scene3d.tools.MouseHistory;

public class DrawHvacDuctTool extends ADrawTool {
	private static final String VALTYPE_NODE1 = "NODE1";
	private static final String VALTYPE_NODE2 = "NODE2";
	
	private HvacDuct.DuctGeom d_geom;
	
	public DrawHvacDuctTool(IToolController mv, DrawProps toolProps) {
		super(mv, toolProps, DrawProps.GeomSpace.S1D);
		Predicate<HvacNode> nodeFilter = HvacDuct.getNodeFilter();
		// The picker accepts only HvacNode objects that pass HvacDuct's node filter and differ
		// from the node of the last committed point, so a duct cannot start and end on the same
		// node. With no committed point, getNode returns null and every node that passes the
		// filter is accepted.
		setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(new Class[]{HvacNode.class}) {
			@Override
			public boolean acceptPickObject(Object obj) {
				if (!(obj instanceof HvacNode)) { return false; }
				HvacNode node = (HvacNode)obj;
				MouseHistory.Point lastPoint = getClickHistory().getLastCommittedPoint();
				HvacNode lastNode = getNode(lastPoint);
				return (lastNode != node) && nodeFilter.test(node);
			}
		});
	}
	
	@Override
	protected void initValueEditor(ValueEditor editor) {
		NamedObjFormat<HvacNode> format = new NamedObjFormat<>(
				EltaBex.getApp().getMediator(), EltaBex.getApp().getMediator().getObstructions(), HvacNode.class);
		editor.addChoice(VALTYPE_NODE1, new ValueEditor.Choice(Intl.intl("Node A"), new guiFormattedFld(format, null)));
		editor.addChoice(VALTYPE_NODE2, new ValueEditor.Choice(Intl.intl("Node B"), new guiFormattedFld(format, null)));
	}
	
	@Override
	public void valueEditorChanged(ValueEditor editor, boolean commit) {
		// Turns the editor's node into a synthetic vertex snap at the node's location, so that
		// getNode finds it exactly as if the node had been clicked. Without a view, the screen
		// position falls back to the origin.
		HvacNode node = (HvacNode)editor.getValue();
		if (node != null) {
			Point3d p = node.getLocation();
			Point3d sc = getView() != null ? getView().worldToScreen(p) : new Point3d();
			Point2d p2d = new Point2d(sc.x, sc.y);
			Collection<IsectInfo> ii = Collections.singleton(new IsectInfo(
					GeomType.VERTEX, node, p, () -> new Point(p), null,
					IPrimElements.NONE, IPrimProps.DEF, new RayPointProx(sc.z, 0)));
			SnapInfo si = new SnapInfo(System.currentTimeMillis(), p2d, p, ii, new Collection[]{ii});
			getClickHistory().addPoint(si, commit);
			// After a commit, the point from getP1 is appended as uncommitted, so the history
			// again ends with a live point after the chosen node.
			if (commit) {
				SnapInfo currLoc = getP1();
				if (currLoc != null) {
					getClickHistory().addPoint(currLoc, false);
				}
			}
		}
		updateEditorState(false);
	}
	
	protected void updateEditorState(boolean fromMouseEvent) {
		ValueEditor editor = getValueEditor();
		// The editor asks for Node A until some committed point carries a node, then for Node B.
		String valType = getNodes(true).isEmpty() ? VALTYPE_NODE1 : VALTYPE_NODE2;
		editor.setValueType(valType);
		if (fromMouseEvent) {
			MouseHistory history = getClickHistory();
			HvacNode currNode = null;
			// For mouse events the editor mirrors the node under the latest history point,
			// committed or not, and is cleared when that point has none.
			if (!history.getHistory().isEmpty()) {
				MouseHistory.Point p = getClickHistory().getHistory().getLast();
				currNode = getNode(p);
			}
			editor.setValue(currNode);
		}
	}
	
	@Override
	public Class<? extends IGeom> getGeomType() {
		return HvacDuct.DuctGeom.class;
	}

	@Override
	public Point3d getAngledSnapBasis() {
		return null;
	}
	
	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}
	
	//==================================================
	// Accepting
	
	@Override
	public void finish() {
		// Finishing counts as success only if a full duct geometry was built.
		fireFinish(d_geom != null);
		super.finish();
	}
	@Override
	public void reset() {
		fireRemove(0);
		d_geom = null;
		super.reset();
	}
	
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
		// Uncommitted points count here, so hovering over a second node already previews the whole
		// duct before the click. If more than two nodes are present, only the first two are used.
		List<HvacNode> nodes = getNodes(false);
		if (nodes.size() >= 2) {
			d_geom = new HvacDuct.DuctGeom(nodes.get(0), nodes.get(1));
			fireUpdate(0, GeomNodeUtil.newNode(d_geom), null);
			if (p.committed) {
				finish();
			}
		} else if (nodes.size() == 1) {
			// Cleared so that a finish after dropping back to one node reports failure rather than
			// keeping a stale duct.
			d_geom = null;
			List<IGeom> geoms = new ArrayList<>(2);
			PropsBuilder props = new PropsBuilder();
			geoms.add(new thunderheadeng.geometry.objs.Point(nodes.get(0).getLocation()));
			props.add(new IPrimProps.Vertex(Color.GREEN, 10.0));
			geoms.add(new LineSeg(nodes.get(0).getLocation(), p.p));
			props.add(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
			fireUpdate(0, GeomNodeUtil.newNode(GeomUtil.group(geoms)), props.finalizeProps());
		} else if (nodes.isEmpty()) {
			fireUpdate(0, DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
		}
		repaintSurface();
	}
	
	/**
	 * Points whose snap holds no node are skipped, so the list keeps click order but may be
	 * shorter than the history.
	 */
	protected List<HvacNode> getNodes(boolean committedOnly) {
		List<HvacNode> nodes = new ArrayList<>();
		for (MouseHistory.Point prevp : getClickHistory().getHistory()) {
			if (committedOnly && !prevp.committed) { continue; }
			HvacNode node = getNode(prevp);
			if (node != null) { nodes.add(node); }
		}
		return nodes;
	}
	/**
	 * Returns the first HvacNode in the point's snap list. A null point, a missing snap or a list
	 * with no node gives null.
	 */
	private static HvacNode getNode(MouseHistory.Point p) {
		if ((p == null) || (p.snap == null)) { return null; }
		for (IsectInfo ii : p.snap.snaps) {
			if (ii.obj instanceof HvacNode) {
				return (HvacNode)ii.obj;
			}
		}
		return null;
	}
}
