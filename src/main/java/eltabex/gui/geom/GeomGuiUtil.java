/*
 * Picks the editor panel for a selection of geometry sources and provides helpers shared by the
 * geometry editors. The static constructor registers predicate and supplier pairs in order, and
 * newEditor takes the first pair whose predicate accepts every selected node. It wraps that editor
 * in a transform editor when TransformEditor.isNeeded requires one. AGeomProp exposes one slot of
 * a geometry's double data array as a property. The get and set helpers step its index through
 * PropertyUtil, converting units on the way. validateMinMax checks a min/max pair, filling an
 * empty side with the extreme value found across the selection.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertyUtil;

public class GeomGuiUtil {

    /**
     * A short name for the function type that builds an editor from the selected sources.
     */
    private interface IEditorSupplier extends
        Function<Collection<? extends IPyroGeomSrc>, IGeomEditor<? extends IGeom>> {
    }

    /**
     * Entries are scanned in insertion order and the first match wins, so the order of
     * registration below decides priority.
     */
    private static final List<Pair<Predicate<IGeomNode>, IEditorSupplier>> EDITOR_FACTORY =
        new ArrayList<>();

    static {
        addEditor(Point.class, objs -> new PointGeomEditor());
        addEditor(AABoxGeom.class, objs -> new AABoxGeomEditor(true, true, true));
        addEditor(WallGeom.class, objs -> new WallGeomEditor());
        addEditor(Vent.VentGeom.class, objs -> new VentGeomEditor());
        addEditor(AARectangle.class, objs -> new AARectangleEditor(true));
        // The polygon editor is offered only for single-loop polygons; polygons with any other
        // loop count match no entry here.
        addEditor(IPolygon.class, p -> p.getNumLoops() == 1, objs -> new PolygonEditor());

        addEditor(ExtrudedPoly.class, objs -> new ExtrudedPolyEditor());
    }

    private static <T extends IGeom> void addEditor(Class<T> clazz, IEditorSupplier supplier) {
        addEditor(clazz, Predicates.alwaysTrue(), supplier);
    }

    @SuppressWarnings("unchecked")
    private static <T extends IGeom> void addEditor(Class<T> clazz, Predicate<T> filter,
            IEditorSupplier supplier) {
        // A node matches only if its local geometry is an instance of clazz and it has no
        // children. The filter runs last, after isInstance has succeeded, so the unchecked cast to
        // T only happens on a matching object.
        addEditor((Predicate<IGeomNode>) node -> clazz.isInstance(node.getLocalGeom()) &&
                node.getChildren().isEmpty() && filter.test((T) node.getLocalGeom()), supplier);
    }

    private static <T extends IGeom> void addEditor(Predicate<IGeomNode> filter,
            IEditorSupplier supplier) {
        EDITOR_FACTORY.add(new Pair<>(filter, supplier));
    }

    public static IGeomEditor newEditor(Collection<? extends IPyroGeomSrc> objs) {
        // An empty selection yields no editor.
        if (objs.isEmpty()) {
            return null;
        }
        List<IGeomNode> allGeom = new ArrayList<>(objs.size());
        for (IPyroGeomSrc obj : objs) {
            allGeom.add(obj.getGeom());
        }

        IGeomEditor geomEditor = null;

        for (Pair<Predicate<IGeomNode>, IEditorSupplier> pair : EDITOR_FACTORY) {
            // All nodes must satisfy the same predicate. A selection that mixes geometry kinds
            // matches no entry and gets at most a transform editor.
            if (allGeom.stream().allMatch(pair.v1)) {
                geomEditor = pair.v2.apply(objs);
                break;
            }
        }

        boolean needsXformEditor = TransformEditor.isNeeded(objs);

        // There are four outcomes: the geometry editor wrapped with a transform editor, the
        // geometry editor alone, a transform editor alone, or null when neither applies.
        if (geomEditor != null && needsXformEditor) {
            return new XformedGeomNodeEditor(geomEditor);
        } else if (geomEditor != null) {
            return geomEditor;
        } else if (needsXformEditor) {
            return new TransformEditor();
        } else {
            return null;
        }
    }

    public static <T extends IGeom> double[] getValueRange(AGeomProp<T> propEditor, int propIx,
            Collection<? extends IPyroGeomSrc> geoms) {
        // Points the property at data slot propIx and leaves it there after returning. The adapter
        // below records the smallest and largest value PropertyUtil reads through it, returned as
        // {min, max}. If nothing is read, the result stays at {MAX_VALUE, -MAX_VALUE}.
        propEditor.setIndex(propIx);
        final double[] valRange = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };

        PropertyUtil.getProperty(new PropertyUtil.AProp<IPyroGeomSrc, Double>(IPyroGeomSrc.class) {
            @Override
            public Object get(IPyroGeomSrc obj) {
                double val = (Double) propEditor.get(obj);
                if (val < valRange[0]) {
                    valRange[0] = val;
                }
                if (val > valRange[1]) {
                    valRange[1] = val;
                }
                return val;
            }

            @Override
            public void set(IPyroGeomSrc obj, Double prop) {
            }
        }, geoms);

        return valRange;
    }

    public static <T extends IGeom> boolean validateMinMax(Component parent,
            ValueField<UnitDouble> min, ValueField<UnitDouble> max,
            String minLbl, String maxLbl, boolean equalAllowed,
            AGeomProp<T> propEditor, int minix, int maxix,
            Collection<? extends IPyroGeomSrc> geoms,
            boolean showWarn, boolean allowModify) {

        // With both fields empty there is nothing to compare, so the pair counts as valid.
        if (min.isEmpty() && max.isEmpty()) {
            return true;
        }

        UnitDouble minVal, maxVal;
        if (!min.isEmpty() &&
            !max.isEmpty()) {
            minVal = min.getValue();
            maxVal = max.getValue();
        } else if (!min.isEmpty()) {
            // With only min given, min is compared with the smallest max across the selection, so
            // it must fit every source. For example, min 5 against maxes 4 and 8 is checked as 5
            // versus 4 and fails. The max label becomes that number.
            double[] maxValRange = getValueRange(propEditor, maxix, geoms);
            minVal = min.getValue();
            maxVal = new UnitDouble(maxValRange[0], Geometry.LU);
            maxLbl = Global.format(maxVal);
        } else {
            // With only max given, max is compared with the largest min across the selection, and
            // the min label becomes that number.
            double[] minValRange = getValueRange(propEditor, minix, geoms);
            minVal = new UnitDouble(minValRange[1], Geometry.LU);
            maxVal = max.getValue();
            minLbl = Global.format(minVal);
        }

        boolean result = validateMinMax(parent,
            minVal, maxVal, minLbl, maxLbl, equalAllowed, showWarn, allowModify);

        // On failure, focus moves to the min field, but only when the caller allows modification.
        if (!result && allowModify) {
            min.requestFocus();
        }

        return result;
    }

    public static <T extends IGeom> boolean validateMinMax(Component parent,
            UnitDouble minVal, UnitDouble maxVal,
            String minLbl, String maxLbl, boolean equalAllowed,
            boolean showWarn, boolean allowModify) {

        // When equality is allowed, only min > max fails; otherwise min >= max also fails. For
        // example, min 2 and max 2 pass only when equalAllowed is true.
        int compare = minVal.compareTo(maxVal);

        if (equalAllowed && compare > 0) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(parent,
                    String.format(
                        Intl.intl("%1$s must be less than or equal to %2$s."), minLbl,
                        maxLbl));
            }
            return false;
        }

        if (!equalAllowed && compare >= 0) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(parent,
                    String.format(
                        Intl.intl("%1$s must be less than %2$s."), minLbl, maxLbl));
            }
            return false;
        }

        return true;
    }

    /**
     * A {@link Double} property over one entry of a geometry's data array,
     * meant for use with the {@link PropertyUtil} static functions.
     * 
     * @param <T>
     *        The type of geometry this property operates on.
     */
    public static abstract class AGeomProp<T extends IGeom> extends
        PropertyUtil.AProp<IPyroGeomSrc, Double> {

        /**
         * Index into the array from saveData. The helpers below overwrite it with setIndex, so it
         * keeps whichever index was used last.
         */
        private int d_dataIx;

        public AGeomProp() {
            this(0);
        }

        public AGeomProp(int dataIx) {
            super(IPyroGeomSrc.class);
            d_dataIx = dataIx;
        }

        public void setIndex(int ix) {
            d_dataIx = ix;
        }

        protected abstract double[] saveData(T geom);

        protected abstract T constructGeom(T geom, double[] data);

        @Override
        public Object get(IPyroGeomSrc obj) {
            IGeomNode geom = obj.getGeom();

            // The index must be within the array from saveData, or the lookup throws.
            double[] data = saveData((T) geom.getLocalGeom());

            return data[d_dataIx];
        }

        @Override
        public void set(IPyroGeomSrc obj, Double prop) {
            IGeomNode node = obj.getGeom();
            // Changes one slot of the data array, rebuilds the geometry with constructGeom from
            // the old geometry and the new array, and installs it with applyLocalGeom.
            double[] data = saveData((T) node.getLocalGeom());
            data[d_dataIx] = prop;

            T newGeom = constructGeom((T) node.getLocalGeom(), data);
            obj.setGeom(node.applyLocalGeom(newGeom));
        }
    };

    public static <T extends IGeom> UnitDouble[] getDataVals(
            Collection<? extends IPyroGeomSrc> objs,
            AGeomProp<T> prop, int numVals, Unit srcUnit) {
        UnitDouble[] props = new UnitDouble[numVals];

        // Slot m of the result holds the value read from data index m. Any non-Double result
        // becomes null. The number is tagged with srcUnit and not converted.
        for (int m = 0; m < numVals; ++m) {
            prop.setIndex(m);
            Object val = PropertyUtil.getProperty(prop, objs);
            props[m] =
                !(val instanceof Double) ? null : new UnitDouble(
                    (Double) val,
                    srcUnit);
        }

        return props;
    }

    public static <T extends IGeom> void setDataVals(
            Collection<? extends IPyroGeomSrc> objs,
            AGeomProp<T> prop, Unit dstUnit, UnitDouble... vals) {
        // The array position is the data index. Null entries are skipped, so those slots keep
        // their current values.
        for (int m = 0; m < vals.length; ++m) {
            UnitDouble ud = vals[m];
            if (ud != null) {
                prop.setIndex(m);
                PropertyUtil.setProperty(prop, ud.getValue(dstUnit), objs);
            }
        }
    }

    public static <T extends IGeom> Double[] getDoubleDataVals(
            Collection<? extends IPyroGeomSrc> objs,
            AGeomProp<T> prop, int numVals) {
        // Unit.ONE on both sides means the values pass through unconverted.
        return GeomGuiUtil.getDoubleDataVals(objs, prop, numVals, Unit.ONE, Unit.ONE);
    }

    public static <T extends IGeom> Double[] getDoubleDataVals(
            Collection<? extends IPyroGeomSrc> objs,
            AGeomProp<T> prop, int numVals, Unit srcUnit, Unit dstUnit) {
        Double[] props = new Double[numVals];

        for (int m = 0; m < numVals; ++m) {
            prop.setIndex(m);
            Object val = PropertyUtil.getProperty(prop, objs);
            // Any non-Double result becomes null; otherwise the value is converted from srcUnit to
            // dstUnit.
            props[m] = !(val instanceof Double) ? null : UnitDouble
                .convert(
                    (Double) val,
                    srcUnit, dstUnit);
        }

        return props;
    }

    public static <T extends IGeom> void setDoubleDataVals(
            Collection<? extends IPyroGeomSrc> objs,
            AGeomProp<T> prop, Double... vals) {
        GeomGuiUtil
            .setDoubleDataVals(objs, prop, Unit.ONE, Unit.ONE, vals);
    }

    public static <T extends IGeom> void setDoubleDataVals(
            Collection<? extends IPyroGeomSrc> objs,
            AGeomProp<T> prop, Unit srcUnit, Unit dstUnit,
            Double... vals) {
        for (int m = 0; m < vals.length; ++m) {
            Double ud = vals[m];
            if (ud != null) {
                prop.setIndex(m);
                // Converts each non-null value from srcUnit to dstUnit before writing it to data
                // slot m; null entries are skipped.
                PropertyUtil.setProperty(prop, UnitDouble.convert(ud,
                    srcUnit, dstUnit),
                    objs);
            }
        }
    }

    /**
     * Shows a transform editor above the chosen geometry editor. Load, save and validation run the
     * transform part first and then the base editor. Name and face queries go to the base editor.
     */
    private static class XformedGeomNodeEditor extends guiPanel implements IGeomEditor {

        private static final long serialVersionUID = -6235819727843229411L;

        public final TransformEditor d_xformEditor = new TransformEditor();

        public final IGeomEditor d_baseEditor;

        public XformedGeomNodeEditor(IGeomEditor baseEditor) {
            d_baseEditor = baseEditor;

            GridBagHelper gb = new GridBagHelper(this);

            gb.addFilledRow(new TitleSeparator(Intl
                .intl("Transformation")));
            gb.addIdentRow(d_xformEditor.getPanel(), 1.0, 0);
            gb.addFilledRow(new TitleSeparator(String.format(Intl
                .intl("%s Properties"),
                d_baseEditor.getGeomName())));
            gb.addIdentRow(d_baseEditor.getPanel(), 1.0, 0);
            gb.finalizeRows();
        }

        @Override
        public String getGeomName() {
            return d_baseEditor.getGeomName();
        }

        @Override
        public guiPanel getPanel() {
            return this;
        }

        @Override
        public void load(Collection geoms) {
            d_xformEditor.load(geoms);
            d_baseEditor.load(geoms);
        }

        @Override
        public void save(Collection geoms) {
            d_xformEditor.save(geoms);
            d_baseEditor.save(geoms);
        }

        @Override
        public boolean validateData(Collection geoms, boolean showWarn, boolean allowModify) {
            // The base editor is validated only when the transform editor passes, because &&
            // short-circuits.
            return d_xformEditor.validateData(showWarn, allowModify) &&
                    d_baseEditor.validateData(geoms, showWarn, allowModify);
        }

        @Override
        public int getNumFaces() {
            return d_baseEditor.getNumFaces();
        }

        @Override
        public String[] getFaceNames() {
            return d_baseEditor.getFaceNames();
        }

        @Override
        public int[] getFaceOrder(IGeomNode geom) {
            return d_baseEditor.getFaceOrder(geom);
        }
    }
}
