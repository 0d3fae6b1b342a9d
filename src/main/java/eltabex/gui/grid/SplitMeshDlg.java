package eltabex.gui.grid;

import java.awt.Window;
import java.awt.event.ItemEvent;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/**
 * Asks for the plane the selected meshes are split at: an axis and a location along it, strictly
 * inside the bounds of the meshes.
 */
public class SplitMeshDlg extends guiDialog {

    private static final long serialVersionUID = -2276360815734093514L;

    private final AABox d_bounds;
    private final guiComboBox<Geometry.Axis> d_axisCB = new guiComboBox<>(Geometry.Axis.values());
    private final ValueField<UnitDouble> d_value;

    /**
     * @param us the unit system the location is entered in
     * @param bounds the bounds of the meshes to split, in Geometry.LU
     */
    public SplitMeshDlg(Window owner, UnitSystem us, AABox bounds) {
        super(owner, Intl.intl("Split Mesh"), 9);
        d_bounds = bounds;

        final Unit lu = us.getLengthUnit();
        // The location starts at the center along X; the axis listener resets it only when another
        // axis is selected. The unit is fixed when the dialog is built.
        d_value = ValueFields.udFld(getCenter(Geometry.Axis.X), () -> lu);

        // A new axis starts at the middle of the meshes along it.
        d_axisCB.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
                d_value.setValue(getCenter(getAxis()));
        });

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new Object[] {Intl.intl("Split Axis:"), d_axisCB});
        gb.addRow(new Object[] {Intl.intl("Split Location:"), d_value});
        gb.finalizeRows();
    }

    private UnitDouble getCenter(Geometry.Axis axis) {
        // The bounds are in Geometry.LU, so the center is too.
        return axis.getVal(d_bounds.getCenter());
    }

    private double getMin(Geometry.Axis axis) {
        return axis.getVal(d_bounds.getMin()).getValue(Geometry.LU);
    }

    private double getMax(Geometry.Axis axis) {
        return axis.getVal(d_bounds.getMax()).getValue(Geometry.LU);
    }

    /** The location must lie strictly between the min and max of the meshes along the axis. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;

        Geometry.Axis axis = getAxis();
        double v = getValue().getValue(Geometry.LU);
        // Locations within 1e-06 of a bound are refused so both parts keep some thickness: bounds
        // of 0 to 2 accept only values between 0.000001 and 1.999999.
        if (v <= getMin(axis) + 1e-06 || v >= getMax(axis) - 1e-06) {
            return invalidateFld(showWarn, allowModify, d_value,
                String.format(Intl.intl("The split location must lie between the mesh bounds in %s."), axis));
        }
        return true;
    }

    /** @return the axis normal to the splitting plane */
    public Geometry.Axis getAxis() {
        return d_axisCB.getSelectedItem();
    }

    /** @return the location of the splitting plane along the axis */
    public UnitDouble getValue() {
        return d_value.getValue();
    }
}
