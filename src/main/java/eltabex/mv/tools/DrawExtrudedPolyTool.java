/*
 * Interactive 3D tool that turns points clicked on the working plane into a polygon extruded along
 * the plane normal, or turns a dragged two-point click into an axis-aligned box. Each new point
 * calls update, which rebuilds the shape through construct and sends it to listeners at slot 0, or
 * removes slot 0 when nothing can be built, then refreshes the status message and repaints.
 * Drawing ends on Enter, the Close menu action, a committed click that closes the loop, or a
 * committed drag that made a box. The extrusion thickness is a signed DrawProps value, and the
 * toggle listener and menu actions change its sign and rebuild.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ValueEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.scene3d.tools.IToggleListener;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class DrawExtrudedPolyTool extends ADrawTool implements MouseHistory.IListener, ValueEditor.IListener {
	/**
	 * Last shape built by construct, null when there are too few points or no valid shape; finish
	 * reports whether it exists, and pointAdded uses its type to detect box mode.
	 */
	private IGeom d_geom;
	
	public DrawExtrudedPolyTool(IToolController mv,  DrawProps toolProps) {
		super(mv,  toolProps, DrawProps.GeomSpace.S3D);
		
		// toggling the tool flips the extrusion direction
		addToggleListener(new IToggleListener() {
			@Override
			public void toolToggled(IAdvancedTool tool) {
				// Only the sign changes, e.g. a thickness of 2 becomes -2, and the preview is
				// rebuilt.
				setExtrusion(getProps().get(DrawProps.THICKNESS).negate());
			}
		});
		
		// Close is offered only once at least three committed points exist.
		setMenuBuilder(PyroToolHooks.Menu.TOOL_ACTIONS.key, (tool, builder)->{
			if (canComplete()) {
				builder.add(new FinishAction());
				builder.addSeparator();
			}
			builder.addMutuallyExclusive(new ChangeExtrusion(true), new ChangeExtrusion(false));
		});
	}
	
	@Override
	public Class getGeomType() {
		return ExtrudedPoly.class;
	}

	protected class FinishAction extends guiAction {
		private static final long serialVersionUID = -2300000097007388501L;

		public FinishAction() {
			super(Intl.intl("Close"));
		}
		public void actionPerformed(ActionEvent e) {
			finish();
		}
	}
	
	protected class ChangeExtrusion extends BooleanAction {
		private static final long serialVersionUID = 8878100424558803667L;
		private boolean d_positive;
		
		public ChangeExtrusion(boolean positive) {
			// The positive action starts selected when the thickness sign is >= 0, so a zero
			// thickness counts as positive.
			super(positive ? Intl.intl("Use positive extrusion") : Intl.intl("Use negative extrusion"), positive == (Math.signum(getProps().get(DrawProps.THICKNESS).getValueNoUnit()) >= 0));
			d_positive = positive;
		}

		@Override
		protected void stateChanged() {
			if (isSelected()) {
				// The magnitude is taken first so the chosen action fixes the sign whatever it was
				// before, e.g. -3 with the positive action becomes 3.
				UnitDouble val = getProps().get(DrawProps.THICKNESS).abs();
				if (!d_positive)
					val = val.negate();
				setExtrusion(val);
			}
		}
	}
	
	
	protected boolean canComplete() {
		return getClickHistory().committedSize() >= 3;
	}
	
	private void finishIfClosed() {
		// handle polygon closing
		Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
		// With A, B, A the loop counts as closed, but construct drops the repeated A and is left
		// with two points, so no polygon results.
		if (refPoints.size() >= 3 && refPoints.peekFirst().equals(refPoints.peekLast())) {
			finish();
		}
	}
	
	
	public void finish() {
		getClickHistory().finalizePoints();
		// Passing true makes construct build the final ExtrudedPoly or box instead of the preview
		// group.
		update(true);
		
		fireFinish(d_geom != null);
		
		super.finish();
	}
	
	public void reset() {
		fireRemove(0);
		d_geom = null;
		
		super.reset();
	}
	
	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
		update(false);
		
		// A committed drag that produced a box ends the tool at once; other committed clicks may
		// close the polygon.
		if (p.dragged && p.committed && d_geom instanceof AABoxGeom) {
			finish();
		} else if (p.committed) {
			finishIfClosed();
		}
	}
	
	public void keyPressed(KeyEvent e) {
		// Repaint is paused so the base key handling and a possible finish redraw only once, at
		// resume.
		pauseRepaint();
		
		super.keyPressed(e);

		switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER : finish(); break;
		}
		
		resumeRepaint(true);
	}


	protected void setExtrusion(UnitDouble newVal) {
		getProps().set(DrawProps.THICKNESS, newVal);
		update(false);
	}
	
	private void update(boolean finalVersion) {
		Pair<IGeom, IPropsSrc> geom = construct(finalVersion);
		d_geom = geom.v1;
		if (d_geom != null)
			fireUpdate(0, GeomNodeUtil.newNode(d_geom), geom.v2);
		else
			fireRemove(0);
		
		updateStatusMessage();
		repaintSurface();
	}
	
	
	private Pair<IGeom, IPropsSrc> construct(boolean finalVersion) {
		DrawProps props = getProps();
		if (getClickHistory().size() <= 1)
			return new Pair<IGeom, IPropsSrc>(null, null);
		
		Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
		List<Point3d> points = new ArrayList<Point3d>(refPoints.size());

		for (MouseHistory.Point p : refPoints)
			points.add(p.p);
		
		// The normal scaled by the thickness in geometry length units; a negative thickness
		// extrudes against the normal.
		Vector3d dir = getWorkingPlane().getNormal();
		dir.scale(props.get(DrawProps.THICKNESS).getValue(Geometry.LU));
		
		// A dragged second point yields a box spanning both corners and the first corner offset by
		// dir, so its height is the thickness.
		if (points.size() == 2 && refPoints.peekLast().dragged) {
			AABox box = new AABox();
			box.add(points.get(0), points.get(1), Util3D.add(points.get(0), dir));
			return new Pair<>(new AABoxGeom(box), null);
		} else if (points.size() > 1 && !finalVersion) {
			
			
			ILinearCurve curve = null;
			if (points.size() == 2)
				curve = new LineSeg(points.get(0), points.get(1));
			else
				curve = new PolyLine(theUtil.toArray(points, Point3d.class));
			
			List<IGeom> geoms = new ArrayList<>();
			geoms.add(curve);
			
			// The preview has one side-wall quad per segment, e.g. four points give a
			// three-segment polyline and three quads.
			for (int m = 0; m < curve.getNumVerts()-1; m++) {
				Point3d p1 = curve.getVert(m);
				Point3d p2 = curve.getVert(m+1);
				Point3d p1a = Util3D.add(p1, dir);
				Point3d p2a = Util3D.add(p2, dir);
				
				geoms.add(new Quad(p1, p2, p2a, p1a));
			}
			
			PropsBuilder pbuilder = new PropsBuilder();
			pbuilder.add(new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0));
			// geoms.size()-1 equals the number of quads, since the curve is the first entry.
			pbuilder.add(new IPrimProps.Face(new Color(0, 255, 0, 100), null, 0), geoms.size()-1);
			
			IGeom geom = new GeomGroup(geoms);
			return new Pair<IGeom, IPropsSrc>(geom, pbuilder.finalizeProps());
		} else if (points.size() >= 3) {
			// A repeated closing point is dropped so the polygon does not get the first vertex
			// twice.
			if (points.get(points.size()-1).equals( points.get(0))) {
				points.remove(points.size()-1);
			}
			
			
			// Checked again because the removal may leave only two points.
			if (points.size() >= 3) {
				IPolygon poly = PolyUtil.newPoly(theUtil.toArray(points, Point3d.class));
				ExtrudedPoly geom = new ExtrudedPoly(poly, dir);
				return new Pair<IGeom, IPropsSrc>(geom, null);
			}
		}
		
		return new Pair<>(null, null);
	}
}
