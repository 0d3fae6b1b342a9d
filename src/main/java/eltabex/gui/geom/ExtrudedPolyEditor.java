/*
 * Edits an extruded-polygon geometry by stacking an extrusion-path panel above a base-polygon
 * editor. load reads the polygon and the extrusion from the selected sources through two property
 * adapters and hands them to the two sub-panels. save writes them back through the same adapters.
 * When the polygon editor returns no polygon, each source's own polygon is used to rebuild its
 * extrusion. The extrusion is either the polygon normal scaled by a signed distance or a custom
 * vector.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Vector3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.PropertyUtil;

public class ExtrudedPolyEditor extends guiPanel implements IGeomEditor<ExtrudedPoly> {

    private static final long serialVersionUID = 8020246006014903489L;

    private final NormalPanel d_normalPnl;
    private final PolygonEditor d_polyEditor;

    public ExtrudedPolyEditor() {
        super(new GridBagLayout());

        d_normalPnl = new NormalPanel();
        d_polyEditor = new PolygonEditor();

        int row = 0;
        TitleSeparator title = new TitleSeparator(Intl.intl("Base Polygon"));
        // The extrusion panel sits in row 0, above the "Base Polygon" title in row 1 and the
        // polygon editor in row 2. Only the polygon editor gets vertical weight, so it alone grows
        // when the panel is resized.
        GridBagUtil.add(this, d_normalPnl, 0, row, 1, 1, 0, 0, 0, 0,
            GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        ++row;
        GridBagUtil.add(this, title, 0, row, 1, 1, 6, 0, 0, 0,
            GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_polyEditor, 0, ++row, 1, 1, 6, 12, 0, 0,
            GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);

    }

    @Override
    public String[] getFaceNames() {
        int numFaces = getNumFaces();

        // getNumFaces returns -1 when the polygon has no sides, so this guard yields an empty name
        // list.
        if (numFaces < 1) {
            return new String[0];
        }

        assert numFaces >= 2;
        // Faces 1 and 2 are the two polygon caps, and the rest are sides numbered from 1. For
        // example, a 4-sided base gives 6 names: Face 1, Face 2, Side 1 to Side 4.
        String[] names = new String[getNumFaces()];
        names[0] = String.format(Intl.intl("Face %d"), 1);
        names[1] = String.format(Intl.intl("Face %d"), 2);
        for (int m = 2; m < names.length; ++m) {
            names[m] = String.format(Intl.intl("Side %d"), m-1);
        }
        return names;
    }

    @Override
    public int getNumFaces() {
        int numSides = d_polyEditor.getNumSides();
        if (numSides == 0) {
            return -1;
        }
        // The count is two caps plus one face per polygon side.
        return numSides + 2;
    }

    @Override
    public int[] getFaceOrder(IGeomNode geom) {
        return null;
    }

    @Override
    public String getGeomName() {
        return Intl.intl("Slab");
    }

    @Override
    public guiPanel getPanel() {
        return this;
    }

    /**
     * Reads and writes the extrusion vector of each source's local ExtrudedPoly, and casts on the
     * assumption that the local geometry is one. set builds a new ExtrudedPoly that keeps the
     * current polygon and replaces the node's local geometry with it.
     */
    private final PropertyUtil.IProp<IPyroGeomSrc, Vector3d> extrusionProp =
        new PropertyUtil.AProp<IPyroGeomSrc, Vector3d>(IPyroGeomSrc.class) {
            @Override
            public Object get(IPyroGeomSrc obj) {
                ExtrudedPoly ep =
                    (ExtrudedPoly) obj.getGeom().getLocalGeom();
                return ep.extrusion;
            }

            @Override
            public void set(IPyroGeomSrc obj, Vector3d prop) {
                ExtrudedPoly ep =
                    (ExtrudedPoly) obj.getGeom().getLocalGeom();
                obj.setGeom(obj.getGeom().applyLocalGeom(
                    new ExtrudedPoly(ep.poly, prop)));
            }
        };

    /**
     * Reads and writes the base polygon, keeping the existing extrusion on set. Polygon values are
     * compared with PolyUtil.polysEqual rather than the default comparison.
     */
    private final PropertyUtil.IProp<IPyroGeomSrc, IPolygon> polyExtractorProp =
        new PropertyUtil.AProp<IPyroGeomSrc, IPolygon>(IPyroGeomSrc.class) {
            @Override
            public Object get(IPyroGeomSrc obj) {
                ExtrudedPoly ep =
                    (ExtrudedPoly) obj.getGeom().getLocalGeom();
                return ep.poly;
            }

            @Override
            public void set(IPyroGeomSrc obj, IPolygon prop) {
                ExtrudedPoly ep =
                    (ExtrudedPoly) obj.getGeom().getLocalGeom();
                obj.setGeom(obj.getGeom().applyLocalGeom(
                    new ExtrudedPoly(prop, ep.extrusion)));
            }

            @Override
            public boolean equal(IPolygon obj1, IPolygon obj2) {
                return PolyUtil.polysEqual(obj1, obj2);
            }
        };

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        Object poly = PropertyUtil.getProperty(polyExtractorProp, geoms);
        // Any result that is not an IPolygon becomes null. The normal panel then clears both radio
        // buttons, and the polygon editor is loaded with null.
        if (!(poly instanceof IPolygon)) {
            poly = null;
        }
        Object extrusion = PropertyUtil.getProperty(extrusionProp, geoms);
        if (!(extrusion instanceof Vector3d)) {
            extrusion = null;
        }

        d_normalPnl.load((IPolygon) poly, (Vector3d) extrusion);

        d_polyEditor.load((IPolygon) poly);
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        IPolygon poly = d_polyEditor.save();
        if (poly == null) {
            // No common polygon from the editor; use each geometry's own
            // polygon to compute its extrusion.
            for (IPyroGeomSrc geom : geoms) {
                poly = ((ExtrudedPoly) geom.getGeom().getLocalGeom()).poly;
                // A null return, meaning neither radio button is selected, leaves that source's
                // extrusion unchanged.
                Vector3d ext = d_normalPnl.save(poly);
                if (ext != null) {
                    // Each source is written on its own because its extrusion comes from its own
                    // polygon's normal.
                    PropertyUtil.setProperty(
                        extrusionProp, ext, Collections.singletonList(geom));
                }
            }
        } else {
            // The extrusion is computed from the edited polygon, so a normal-based extrusion
            // follows the polygon written just below.
            Vector3d ext = d_normalPnl.save(poly);

            if (poly != null) {
                PropertyUtil.setProperty(
                    polyExtractorProp, poly, geoms);
            }
            if (ext != null) {
                PropertyUtil.setProperty(
                    extrusionProp, ext, geoms);
            }
        }
    }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms,
            boolean showWarn, boolean allowModify) {
        // Only the polygon editor is validated; the extrusion panel adds no checks.
        if (!d_polyEditor.validateData(geoms, showWarn, allowModify)) {
            return false;
        }

        return true;
    }

    /**
     * Defines the extrusion either as the polygon normal times a signed distance or as a custom
     * vector. When neither radio button is selected, save returns null and the caller leaves the
     * extrusion untouched.
     */
    private static class NormalPanel extends guiPanel {

        private static final long serialVersionUID = -3707401587607321934L;

        private final guiRadioButton d_normalRB = new guiRadioButton(Intl.intl("Normal to Polygon"));

        private final ValueField<UnitDouble> d_distFld;

        private final guiRadioButton d_dirRB = new guiRadioButton(Intl.intl("Custom Direction")
                + ":");

        private final Point3DPanel d_dirPnl;

        public NormalPanel() {
            super(new MigLayout("insets 0"));

            // Grouping the two radio buttons makes them mutually exclusive.
            new guiButtonGroup(d_normalRB, d_dirRB);

            // Starts at 0.2 m and is shown in the length unit of the unit system.
            d_distFld = ValueFields.udFld(0.2, SI.METER, UnitSystem.getSource(UnitSystem.LENGTH));
            guiLabel distLbl = new guiLabel(Intl.intl("Distance"));

            d_dirPnl = new Point3DPanel(null, false, UnitSystem.LENGTH, true, true);

            // Ties the distance label and field to the normal option, and the direction panel to
            // the custom option.
            LinkStatus.link(d_normalRB, distLbl, d_distFld);
            LinkStatus.link(d_dirRB, d_dirPnl);

            TitleSeparator title = new TitleSeparator(Intl.intl("Extrusion Path"));

            add(title, "growx, spanx, wrap");

            add(d_normalRB, "gapleft 12, span 1");
            add(distLbl, "gapleft 5, span 1");
            add(d_distFld, "gapleft 2, span 1, wrap");

            add(d_dirRB, "gapleft 12, span 1");
            add(d_dirPnl, "gaptop 3, span, wrap");
        }

        public void load(IPolygon poly, Vector3d extrusion) {
            // With either value missing, both options are cleared, so a later save returns null.
            if (extrusion == null || poly == null) {
                d_normalRB.setSelected(false);
                d_dirRB.setSelected(false);
                return;
            }

            Vector3d normal = poly.getNormal(true);

            Vector3d normalizedExt = Util3D.normalize(extrusion);

            // The extrusion counts as normal-based when its unit vector matches the normal, or the
            // negated normal, within 1e-6 per component. For example, with normal (0,0,1), an
            // extrusion of (0,0,-0.5) normalizes to (0,0,-1), and its negation matches the normal.
            if (!normalizedExt.epsilonEquals(normal, 1e-6) &&
                !Util3D.negate(normalizedExt).epsilonEquals(normal, 1e-6)) {
                d_dirRB.setSelected(true);
                d_dirPnl.load(new UnitPoint3D(extrusion, Geometry.LU));
            } else {
                d_normalRB.setSelected(true);
                double dist = extrusion.length();
                if (!normalizedExt.epsilonEquals(normal, 1e-6)) {
                    // dist is negative because the normal and extrusion are
                    // opposite.
                    dist = -dist;
                }
                // The distance is converted from geometry units to the application's length unit
                // for display.
                d_distFld.setValue(UnitDouble.from(dist,
                    Geometry.LU, EltaBex.getApp().getUnitSystem().getLengthUnit()));
            }
        }

        public Vector3d save(IPolygon poly) {
            if (!d_normalRB.isSelected() && !d_dirRB.isSelected()) {
                return null;
            }

            if (d_dirRB.isSelected()) {
                // A custom direction does not depend on the polygon, so it is returned even when
                // poly is null.
                return d_dirPnl.save().getVector3dValue(Geometry.LU);
            }

            if (poly == null) {
                return null;
            }

            // Copies the normal before scaling so the polygon's returned vector is not modified.
            // For example, normal (0,0,1) with distance -0.5 gives (0,0,-0.5).
            Vector3d extrusion = new Vector3d(poly.getNormal(true));
            extrusion.scale(d_distFld.getValue().getValue(Geometry.LU));
            return extrusion;
        }
    }
}
