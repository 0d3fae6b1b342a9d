/*
 * Shows a modal-style dialog in which the user picks one of three ways to define a plane and types
 * its values by hand. A combo box of editors drives a card layout, so picking an editor shows that
 * editor's panel. load() pushes one plane into every editor and selects the editor whose type
 * filter accepts it, so switching type afterwards still shows the same geometry where an editor
 * can convert it. save() asks only the currently selected editor to build a plane, so load() (or a
 * user choice) must precede it.
 */
package eltabex.gui.geom;

import static eltabex.Intl.intl;
import static thunderheadeng.gui.ValueFields.doubleFld;
import static thunderheadeng.gui.ValueFields.udFld;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.domain.geom.plane.AAPlane;
import eltabex.domain.geom.plane.EuclideanPlane;
import eltabex.domain.geom.plane.IPlane;
import eltabex.domain.geom.plane.PointNormalPlane;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;

/**
 * PlaneDialog is a dialog that presents a list of different plane definitions
 * to the user so that the user can input plane-defining values by manual data entry. 
 */
public class PlaneDialog extends guiDialog {
    private static final long serialVersionUID = -1067265634156487241L;
    
    
    /**
     * Holds the three editors; its selected item decides both the visible card and which editor
     * builds the plane in save().
     */
    private final guiComboBox<IEditor<? extends IPlane>> d_editorCB;
    private final CardLayout d_cards;
    
    /**
     * Construct a new dialog with default behavior
     * @param parent parent window
     */
    public PlaneDialog(Window parent) {
        super(parent, intl("Edit Plane"), 9);
        
        // The order matters: load() visits editors in this order and selects the last one whose
        // filter accepts the plane, and each editor's toString() serves both as its combo label
        // and as its card name.
        List<IEditor<? extends IPlane>> editors = Arrays.asList(new AAEditor(), new PointNormalEditor(), new EuclideanEditor());
        d_editorCB = new guiComboBox<>(editors);
        d_cards = new CardLayout();
        guiPanel editorPanel = new guiPanel(d_cards);
        for(IEditor<? extends IPlane> editor : editors) {
            // The card key is the editor's toString(), so the three labels must stay distinct or
            // show() would reveal the wrong panel.
            editorPanel.add(editor.getComponent(), editor.toString());
        }
        
        d_editorCB.addItemListener(e -> {
            // A selection change also fires a DESELECTED event for the old item; only the SELECTED
            // event for the new item switches the card.
            if(e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            
            IEditor<? extends IPlane> newItem = (IEditor<? extends IPlane>) e.getItem();
            d_cards.show(editorPanel, newItem.toString());
        });

        // Rows are added top to bottom: type chooser, separator, then the indented card panel, and
        // finalizeRows() closes the layout.
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(intl("Plane type:"), d_editorCB);
        gb.addFilledRow(new JSeparator());
        gb.indent();
        gb.addFilledRow(editorPanel);
        gb.finalizeRows();
    }

    public void load(IPlane plane) {

        // Every editor gets the plane, not just the matching one, so the Equation and Point+Normal
        // editors show a converted form of any plane while the axis-aligned editor only fills
        // itself from an AAPlane.
        for(IEditor<? extends IPlane> editor : d_editorCB.getAllItems()) {
            editor.load(plane);
            // If no filter accepts the plane, the combo keeps its current selection; if several
            // did, the last in list order would win.
            if(editor.getFilter().test(plane)) {
                d_editorCB.setSelectedItem(editor);
            }
        }

    }

    
    public IPlane save() {
        // Only the visible editor is read, so values typed into hidden editors are ignored.
        return d_editorCB.getSelectedItem().save();
    }
            
    /**
     * Contract for one plane form: a filter picks which planes belong to it, load() fills its
     * fields from any plane, and save() builds a plane of its own type from those fields.
     */
    private static interface IEditor<T extends IPlane> {
        /** Return a predicate used to test whether a plane should
         * be loaded into this editor */
        public Predicate<IPlane> getFilter();
        
        public JComponent getComponent();
        
        /** 
         * Load this plane into the user interface.  Should not throw an exception. 
         */
        public void load(IPlane p);

        public T save();
        
    }
    
    /**
     * Shared base that makes each editor its own panel and derives the filter from the plane class
     * passed in.
     */
    private static abstract class AEditor<T extends IPlane> extends guiPanel implements IEditor<T> {
        private static final long serialVersionUID = 7079981840797444311L;
        
        private final Class<T> d_clazz;
        
        public AEditor(final Class<T> clazz) {   
            d_clazz = clazz;
        }
        
        @Override
        public Predicate<IPlane> getFilter() {
            // A new TypeFilter is built from the class given to the constructor on each call.
            return new TypeFilter(d_clazz);
        }

        @Override
        public JComponent getComponent() {
            // The editor is itself the Swing panel, so the same object is both the card and the
            // combo item.
            return this;
        }
    }
    
    
    /**
     * Edits a plane fixed by an axis, a length value along that axis and a normal sign.
     */
    private static class AAEditor extends AEditor<AAPlane> {
        private static final long serialVersionUID = -605447132620261232L;
        private final guiComboBox<AAPlane.Axis> d_axis = new guiComboBox<>(AAPlane.Axis.values());
        private final ValueField<UnitDouble> d_val = udFld(UnitSystem.getSource(UnitSystem.LENGTH));
        private final guiComboBox<Boolean> d_dirCB = new guiComboBox<>(Boolean.TRUE, Boolean.FALSE);
        
        public AAEditor() {
            super(AAPlane.class);
            
            // Draws each Boolean choice as '+' or '-' followed by the currently selected axis, so
            // true with the first axis shows '+' then that axis's text.
            d_dirCB.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = -726292616128815378L;
                @Override
                public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    Boolean dir = (Boolean)value;
                    char c = dir ? '+' : '-';
                    final String lbl = String.format("%c%s", c, d_axis.getSelectedItem());
                    this.setText(lbl);
                    return this;
                }
            });
            // The renderer reads the axis only when it paints, so changing the axis must repaint
            // the sign box or its labels would show the old axis.
            d_axis.addItemListener(e -> d_dirCB.repaint());

            GridBagHelper gb = new GridBagHelper(this);
            guiPanel axisPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, gb.colSpace, 0));
            axisPnl.add(d_axis);
            axisPnl.add(new guiLabel("="));
            axisPnl.add(d_val);
            gb.addRow(axisPnl, 0);
            gb.addRow(intl("Normal:"), d_dirCB, 0);
            gb.finalizeRows();
        }

        @Override
        public void load(final IPlane plane) {
            // Planes of any other type leave the fields as they were, since an arbitrary plane
            // need not be axis-aligned.
            if(plane instanceof AAPlane) {
                AAPlane aplane = (AAPlane)plane;
                d_axis.setSelectedItem(aplane.axis);
                // The stored value is taken to be in Geometry.LU; the field shows it in the length
                // unit chosen by the unit system.
                d_val.setValue(new UnitDouble(aplane.val, Geometry.LU));
                d_dirCB.setSelectedItem(aplane.pnormal);
            } 
        }
        
        @Override
        public AAPlane save() {
            // Converts the field back to Geometry.LU so the plane is stored in the same unit
            // load() read it in.
            return new AAPlane(d_axis.getSelectedItem(), d_val.getValue().get(Geometry.LU), d_dirCB.getSelectedItem());
        }
        
        @Override
        public String toString() {
            return intl("Axis-aligned");
        }
        

    }
    
    /**
     * Edits a plane as the coefficients of ax + by + cz + d = 0; a, b and c are plain numbers
     * while d carries a length unit.
     */
    private static class EuclideanEditor extends AEditor<EuclideanPlane> {
        private static final long serialVersionUID = -3442108797140848653L;
        private final ValueField<Double> d_x, d_y, d_z;
        private final ValueField<UnitDouble> d_w;
        
        public EuclideanEditor() {
            super(EuclideanPlane.class);
            
            IUnitSrc lu = UnitSystem.getSource(UnitSystem.LENGTH);
            d_x = doubleFld();
            d_y = doubleFld();
            d_z = doubleFld();
            d_w = udFld(lu);
            GridBagHelper gb = new GridBagHelper(this);
            
            gb.addFilledRow(intl("Enter the plane equation (ax + by + cz + d = 0):"));
            gb.addRow("a:", d_x, "b:", d_y, "c:", d_z, "d:", d_w);
            gb.finalizeRows();
        }
        
        @Override
        public void load(IPlane plane) {
            // Any non-Euclidean plane is converted through its Plane3d form, so this editor can
            // show every plane type.
            if(plane instanceof EuclideanPlane) {
                EuclideanPlane p = (EuclideanPlane)plane;
                d_x.setValue(p.x);
                d_y.setValue(p.y);
                d_z.setValue(p.z);
                d_w.setValue(new UnitDouble(p.w, Geometry.LU));
            } else {
                Plane3d p1 = plane.get();
                d_x.setValue(p1.x);
                d_y.setValue(p1.y);
                d_z.setValue(p1.z);
                d_w.setValue(new UnitDouble(p1.w, Geometry.LU));                
            }
        }
        
        @Override
        public EuclideanPlane save() {
            // d is read back in Geometry.LU, matching the unit load() wrapped it in.
            return new EuclideanPlane(d_x.getValue(), d_y.getValue(), d_z.getValue(), d_w.getValue().get(Geometry.LU));
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if(!super.validateData(showWarn, allowModify)) {
                return false;
            }
                    
            
            // With a = b = c = 0 the equation fixes no plane (for example 0x + 0y + 0z + 5 = 0),
            // so the data is rejected and a message is shown only when showWarn is set.
            if(d_x.getValue() == 0 && d_y.getValue() == 0 && d_z.getValue() == 0) {
                if(showWarn) {
                    JOptionPane.showMessageDialog(this, intl("At least one of a, b, or c must not be zero."), 
                            intl("Invalid Plane Equation"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            return true;
        }
        
        @Override
        public String toString() {
            return intl("Equation");
        }
    }
    
    /**
     * Edits a plane as a point on it, in length units, plus a unitless normal vector.
     */
    private static class PointNormalEditor extends AEditor<PointNormalPlane> {
        private static final long serialVersionUID = 2172327532059096893L;
        
        private final ValueField<Double> d_nx = doubleFld();
        private final ValueField<Double> d_ny = doubleFld();
        private final ValueField<Double> d_nz = doubleFld();
        private final ValueField<UnitDouble> d_x, d_y, d_z;

        public PointNormalEditor() {
            super(PointNormalPlane.class);
            
            IUnitSrc lu = UnitSystem.getSource(UnitSystem.LENGTH);
            d_x = udFld(lu);
            d_y = udFld(lu);
            d_z = udFld(lu);
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(intl("Point on Plane:"), "X:", d_x, "Y:", d_y, "Z:", d_z);
            gb.addRow(intl("Normal to Plane:"), "X:", d_nx, "Y:", d_ny, "Z:", d_nz);
            gb.finalizeRows();
        }
        
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if(!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // A zero normal gives no direction, so the check runs before save() would try to
            // normalize it.
            if(d_nx.getValue() == 0 && d_ny.getValue() == 0 && d_nz.getValue() == 0) {
                if(showWarn) {
                    JOptionPane.showMessageDialog(this, intl("At least one of normal's x,y, or z components must not be zero."), 
                            intl("Invalid Plane Equation"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            return true;
        }

        @Override
        public void load(final IPlane plane) {
            final Vector3d n; final Point3d p;
            
            // A PointNormalPlane supplies its own point and normal; any other plane is converted
            // through Plane3d, so this editor also shows every plane type.
            if(plane instanceof PointNormalPlane) {
                PointNormalPlane pnp = (PointNormalPlane)plane;
                n = pnp.normal;
                p = pnp.point;
            } else {
                Plane3d plane3d = plane.get();
                n = plane3d.getNormal();
                p = plane3d.getPointOnPlane();
            }
            d_nx.setValue(n.x);
            d_ny.setValue(n.y);
            d_nz.setValue(n.z);
            Unit lu = Geometry.LU;
            // The point coordinates are taken as Geometry.LU values, while the normal components
            // are shown with no unit.
            d_x.setValue(new UnitDouble(p.x, lu));
            d_y.setValue(new UnitDouble(p.y, lu));
            d_z.setValue(new UnitDouble(p.z, lu));
        }
        
        @Override
        public PointNormalPlane save() {
            Unit lu = Geometry.LU;
            Point3d p = new Point3d(d_x.getValue().get(lu), d_y.getValue().get(lu), d_z.getValue().get(lu));
            Vector3d n = new Vector3d(d_nx.getValue(), d_ny.getValue(), d_nz.getValue());
            // The normal is scaled to length one, so typing (0, 0, 2) saves the normal (0, 0, 1)
            // while the point is kept as entered.
            n.normalize();
            return new PointNormalPlane(p, n);

        }
        
        @Override
        public String toString() {
            return intl("Point+Normal");
        }

    }
    
}
