/*
 * A Swing panel that edits the wall geometry of a collection of geometry sources: thickness,
 * height, alignment and a reference line of points. load reads values from the sources through the
 * property classes below and fills the fields, combo box and point editor. save writes values back
 * through the same classes, and each write builds a new WallGeom rather than changing the old one.
 * getFaceNames and getNumFaces build a temporary wall from the points now in the editor.
 * d_loadedClosed is set by load and read by toCurve, so whether a curve comes out closed depends
 * on the last load.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.ClosedLinearCurve;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.ILinearCurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.WallGeom.Alignment;
import thunderheadeng.geometry.objs.WallGeom.Face;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertyUtil;
import thunderheadeng.util.theUtil;

public class WallGeomEditor extends guiPanel implements IGeomEditor<WallGeom> {
	
	private static final long serialVersionUID = -4397271184479586500L;
	
	private final PointListEditor d_pointEditor;
	private final guiComboBox<Alignment> d_alignmentCB;
	private final ValueField<UnitDouble> d_heightFld;
	private final ValueField<UnitDouble> d_thicknessFld;
	
	/**
	 * Whether the curve read by the last load was closed. toCurve closes a new curve only when
	 * this is true and its first and last points coincide within 1e-9.
	 */
	private boolean d_loadedClosed = false;
	
	public WallGeomEditor() {
		super(new MigLayout("insets 0, gap 6", "[][100][fill, grow]"));
		
		d_alignmentCB = new guiComboBox<Alignment>(Alignment.values());
		// Shows each alignment as a localized name and sets the combo box tooltip to that item's
		// description. A null value shows empty text and clears the tooltip.
		d_alignmentCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = -7671962728127094643L;
			
			public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				String name = "";
				String tooltip = null;
				if (value != null)
					switch ((Alignment)value) {
						case LEFT:
							name = Intl.intl("Left");
							tooltip = Intl.intl("Align the wall to the left of the reference line");
							break;
						case RIGHT:
							name = Intl.intl("Right");
							tooltip = Intl.intl("Align the wall to the right of the reference line");
							break;
						default:
							name = Intl.intl("Center");
							tooltip = Intl.intl("Align the center of the wall with the reference line");
					}
				
				d_alignmentCB.setToolTipText(tooltip);
				setText(name);
				return this;
			};
		});
		
		// A floor with an empty name supplies the default wall height for the height field.
		final Floor defFloor = new Floor("");
		
		d_pointEditor = new PointListEditor(false);
		d_heightFld = newField(defFloor.getWallHeight());
		d_thicknessFld = newField(new UnitDouble(0.2, SI.METER));
		
		add(new guiLabel(Intl.intl("Thickness:"))); add(d_thicknessFld, "grow x, wrap");
		add(new guiLabel(Intl.intl("Height:"))); add(d_heightFld, "grow x, wrap");
		add(new guiLabel(Intl.intl("Alignment:"))); add(d_alignmentCB, "grow x, wrap");
		add(new TitleSeparator(Intl.intl("Reference Line")), "span 3, grow x, wrap");
		add(d_pointEditor, "gapleft 18, span 3, grow x, grow y, wrap");
	}
	
	/**
	 * Accepts values above zero in the application's length unit. Null is allowed, so a field can
	 * be left empty.
	 */
	private static ValueField newField(final UnitDouble initVal) {
		final ValueField<UnitDouble> fld = ValueFields.udFld(initVal, UnitDoubleVR.above(0.0, EltaBex.getApp().getUnitSystem().getLengthUnit(), true), UnitSystem.getSource(UnitSystem.LENGTH));
		fld.setColumns(8);
		fld.setNullAllowed(true);
		
		return fld;
	}
	
	public String getGeomName() { return Intl.intl("Wall"); }
	public guiPanel getPanel() { return this; }

	/**
	 * Builds names from the temporary wall. Face types whose count (range[1]) is zero are skipped.
	 * The rest are sorted by start index (range[0]) and each type gets one name per face. A type
	 * with more than one face is numbered: a SIDE1 range of {2, 3} gives "Side 1 [1]", "Side 1
	 * [2]" and "Side 1 [3]". With fewer than two points the array is empty.
	 */
	public String[] getFaceNames() {
		final WallGeom wg = getTempGeom();
		if (wg == null)
			return new String[0];
		
		final List<Pair<Face, int[]>> faceRanges = new ArrayList<Pair<Face, int[]>>();
		for (final Face face : Face.values()) {
			final int[] range = wg.getFaceRange(face);
			if (range[1] > 0)
				faceRanges.add(new Pair<Face, int[]>(face, range));
		}
		
		// Ordering by start index makes the names follow the order of the faces in the geometry.
		Collections.sort(faceRanges, new Comparator<Pair<Face, int[]>>() {
			public int compare(Pair<Face, int[]> o1, Pair<Face, int[]> o2) {
				return o1.v2[0] - o2.v2[0];
			}
		});
		
		final List<String> faceNames = new ArrayList<String>();
		for (final Pair<Face, int[]> faceRange : faceRanges) {
			final String baseName = getNameForFaceType(faceRange.v1);
			for (int i = 0; i < faceRange.v2[1]; i++) {
				final String name = faceRange.v2[1] > 1 ? String.format("%s [%d]", baseName, i + 1) : baseName;
				faceNames.add(name);
			}
		}
		
		return faceNames.toArray(new String[faceNames.size()]);
	}
	
	private static String getNameForFaceType(final Face faceType) {
		switch (faceType) {
			case BOTTOM: return Intl.intl("Bottom");
			case TOP: return Intl.intl("Top");
			case ENDCAP_START: return Intl.intl("Endcap 1");
			case ENDCAP_END: return Intl.intl("Endcap 2");
			case SIDE1: return Intl.intl("Side 1");
			case SIDE2: return Intl.intl("Side 2");
		}
		
		return "";
	}

	/**
	 * Returns -1 when the current points cannot form a wall.
	 */
	public int getNumFaces() {
		final WallGeom wg = getTempGeom();
		if (wg == null)
			return -1;
		
		return wg.getNumPrims(1);
	}

	public int[] getFaceOrder(final IGeomNode geom) {
		return null;
	}
	
	/**
	 * Two points give a line segment and more give a polyline. Fewer than two give null, which
	 * save treats as nothing to write.
	 */
	private ICurve toCurve(final List<Point3d> points) {
		if (points.size() < 2)
			return null;
		
		ILinearCurve o = points.size() == 2 ? new LineSeg(points.get(0), points.get(1)) : new PolyLine(theUtil.toArray(points, Point3d.class));
		if (d_loadedClosed && points.get(0).epsilonEquals(points.get(points.size() - 1), 1e-09))
			o = new ClosedLinearCurve(o);
		
		return o;
	}
	
	/**
	 * Uses fixed thickness 0.2, height 3.0 and options 0, not the field values, so the result
	 * depends only on the points and alignment. When no alignment is selected, LEFT is used.
	 */
	private WallGeom getTempGeom() {
		final List<Point3d> points = d_pointEditor.save();
		if (points == null || points.size() < 2)
			return null;
		
		Alignment alignment = d_alignmentCB.getSelectedItem();
		if (alignment == null)
			alignment = Alignment.LEFT;
		
		return new WallGeom(toCurve(points), alignment, 0.2, 3.0, 0);
	}

	/**
	 * Rejects only a list of exactly one point. A null or empty list passes, and save then leaves
	 * the curves untouched because toCurve returns null.
	 */
	public boolean validateData(final Collection<? extends IPyroGeomSrc> geoms, final boolean showWarn, final boolean allowModify) {
		final List<Point3d> points = d_pointEditor.save();
		if (points != null) {
			if (points.size() == 1) { error(showWarn, Intl.intl("At least 2 points must be specified.")); return false; }
		}
		
		return true;
	}
	
	private void error(final boolean show, final String msg) {
		if (show)
			JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid Wall"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Packs and unpacks thickness and height, in that order, as the data array used by
	 * GeomGuiUtil. Curve, alignment and options are copied from the existing wall.
	 */
	private static class DataProp extends GeomGuiUtil.AGeomProp<WallGeom> {
		public DataProp() { }

		@Override
		protected WallGeom constructGeom(final WallGeom geom, final double[] data) {
			return new WallGeom(geom.refCurve, geom.alignment, data[0], data[1], geom.options);
		}

		@Override
		protected double[] saveData(final WallGeom geom) {
			return new double[] { geom.thickness, geom.height };
		}
	}
	
	private static class CurveProp extends WallProp<ICurve> {
		@Override protected Object get(final WallGeom geom) {
			return geom.refCurve;
		}

		@Override protected WallGeom apply(final IPyroGeomSrc obj, final WallGeom geom, final ICurve prop) {
			return new WallGeom(prop, geom.alignment, geom.thickness, geom.height, geom.options);
		}
		
		/**
		 * Two linear curves are equal only if they match in closedness, vertex count and each
		 * vertex in order. If either curve is not linear, they count as equal.
		 */
		@Override public boolean equal(final ICurve obj1, final ICurve obj2) {
			if (obj1 instanceof ILinearCurve && obj2 instanceof ILinearCurve) {
				if (obj1.isClosed() != obj2.isClosed())
					return false;
				
				final ILinearCurve lc1 = (ILinearCurve)obj1;
				final ILinearCurve lc2 = (ILinearCurve)obj2;
				final int numPoints = lc1.getNumVerts();
				if (numPoints != lc2.getNumVerts())
					return false;
				
				for (int i = 0; i < numPoints; i++)
					if (!lc1.getVert(i).equals(lc2.getVert(i)))
						return false;
			}
			
			return true;
		}
	}
	
	private static class AlignmentProp extends WallProp<Alignment> {
		@Override protected WallGeom apply(final IPyroGeomSrc obj, final WallGeom geom, final Alignment newVal) {
			return new WallGeom(geom.refCurve, newVal, geom.thickness, geom.height, geom.options);
		}

		@Override protected Object get(final WallGeom geom) {
			return geom.alignment;
		}
	}
	
	/**
	 * Shared base for wall properties. Every source's local geometry is cast to WallGeom, so each
	 * source must hold a wall.
	 */
	private static abstract class WallProp<T> extends PropertyUtil.AProp<IPyroGeomSrc, T> {
		public WallProp() { super(IPyroGeomSrc.class); }
		
		protected abstract Object get(WallGeom geom);
		protected abstract WallGeom apply(final IPyroGeomSrc obj, final WallGeom geom, T prop);
		
		public Object get(final IPyroGeomSrc obj) {
			final WallGeom geom = (WallGeom)(obj.getGeom().getLocalGeom());
			return get(geom);
		}
		
		/**
		 * Builds a new wall from the old one plus the new value and installs it with
		 * applyLocalGeom, so the node is replaced rather than mutated.
		 */
		public void set(final IPyroGeomSrc obj, final T prop) {
			final IGeomNode node = obj.getGeom();
			final WallGeom geom = apply(obj, (WallGeom)node.getLocalGeom(), prop);
			obj.setGeom(node.applyLocalGeom(geom));
		}
	}

	public void load(final Collection<? extends IPyroGeomSrc> geoms) {
		// Reads two values, thickness then height, in the length unit Geometry.LU, matching the
		// order of DataProp.saveData.
		final UnitDouble[] vals = GeomGuiUtil.getDataVals(geoms, new DataProp(), 2, Geometry.LU);
		d_thicknessFld.setValue(vals[0]);
		d_heightFld.setValue(vals[1]);
		
		final Object curve = PropertyUtil.getProperty(new CurveProp(), geoms);
		// If the curve property is not a linear curve, the point editor is cleared instead of
		// loaded.
		if (curve instanceof ILinearCurve)
			d_pointEditor.load(getPoints((ILinearCurve)curve));
		else
			d_pointEditor.load(Collections.EMPTY_LIST);
		
		// Recorded after loading the points so that a later save can re-close the curve through
		// toCurve.
		d_loadedClosed = (curve instanceof ICurve) && ((ICurve)curve).isClosed();
		
		final Object alignment = PropertyUtil.getProperty(new AlignmentProp(), geoms);
		// A null selection leaves the combo box blank, and save then skips the alignment.
		if (alignment instanceof Alignment)
			d_alignmentCB.setSelectedItem(alignment);
		else
			d_alignmentCB.setSelectedItem(null);
	}
	
	private List<Point3d> getPoints(final ILinearCurve lc) {
		final List<Point3d> points = new ArrayList<Point3d>(lc.getNumVerts());
		for (int i = 0; i < lc.getNumVerts(); i++)
			points.add(lc.getVert(i));
		
		return points;
	}
	
	/**
	 * Thickness and height are always passed on. The curve is written only when the editor yields
	 * at least two points, and the alignment only when one is selected.
	 */
	public void save(final Collection<? extends IPyroGeomSrc> geoms) {
		GeomGuiUtil.setDataVals(geoms, new DataProp(), Geometry.LU, d_thicknessFld.getValue(), d_heightFld.getValue());
		
		final List<Point3d> points = d_pointEditor.save();
		if (points != null) {
			final ICurve curve = toCurve(points);
			if (curve != null)
				PropertyUtil.setProperty(new CurveProp(), curve, geoms);
		}
		
		final Alignment alignment = d_alignmentCB.getSelectedItem();
		if (alignment != null)
			PropertyUtil.setProperty(new AlignmentProp(), alignment, geoms);
	}
}
