/*
 * Moves or copies the selected objects by an X, Y, Z offset typed by the user. It also shows the
 * selection's bounding box in read-only fields. The constructor lays out the inherited mode panel
 * above its own panel and fills the bounds once. It then calls init. The offset and the copy count
 * feed each TranslateTask, which the base dialog uses for validation, preview and OK.
 */
package eltabex.gui.geom;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.domain.tasks.TranslateTask;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.GeomUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Translates a selected object collection by a translation offset
 */
public class TranslateDialog extends TransformDialog {
    private static final long serialVersionUID = 8529781172286773747L;

    /**
     * Offset fields, followed by the bounding box display fields; all use the length unit source.
     */
    private ValueField<UnitDouble> d_x = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_y = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_z = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_minXField = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_minYField = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_minZField = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_maxXField = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_maxYField = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    private ValueField<UnitDouble> d_maxZField = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));

    protected static final String TRANSLATE = Intl.intl("Move");

    public TranslateDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
	// Passing true twice gives the dialog a copy count field and Preview support.
	super(Intl.intl(TranslateDialog.TRANSLATE), mediator, objs, true, true);

	// set up the read-only fields for the bounding box
	d_minXField.setEditable(false);
	d_minYField.setEditable(false);
	d_minZField.setEditable(false);
	d_maxXField.setEditable(false);
	d_maxYField.setEditable(false);
	d_maxZField.setEditable(false);
	d_minXField.setFocusable(false);
	d_minYField.setFocusable(false);
	d_minZField.setFocusable(false);
	d_maxXField.setFocusable(false);
	d_maxYField.setFocusable(false);
	d_maxZField.setFocusable(false);

	// The dialog pane gets a GridBagLayout: row 0 holds the mode panel, row 1 the translate panel.
	Container dlgPane = getDialogPane();
	dlgPane.setLayout(new GridBagLayout());

	int row = 0;
	GridBagUtil.add(dlgPane, getModePanel(), 0, row, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
	GridBagUtil.add(dlgPane, getPanel(), 0, ++row, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);

	// Bounds are taken once here and are not refreshed when a preview moves the objects.
	updateSelection(objs);

	// Runs last, after all fields exist; this class keeps the empty base setBase, so here it only
	// enables Preview.
	super.init();
    }

    @Override
    protected String getTransformTypeName() {
	return TranslateDialog.TRANSLATE;
    }

    private guiPanel getPanel() {
	// Four columns (row label, X, Y, Z) separated by 12, and six rows (title, header, offset,
	// separator, min, max) with a 12 gap before the border section.
	MigLayout layout = new MigLayout("insets 0, gap 6, fill", "[]12[]12[]12[]", "[][][]12[][][]");
	guiPanel panel = new guiPanel(layout);

	TitleSeparator ts = new TitleSeparator(Intl.intl("Translate"));
	panel.add(ts, "growx, span, wrap");
	// Skipping one cell leaves the label column empty so the axis headers sit over the field
	// columns.
	panel.add(new guiLabel("X"), "skip 1, center");
	panel.add(new guiLabel("Y"), "center");
	panel.add(new guiLabel("Z"), "center, wrap");
	panel.add(new guiLabel(Intl.intl("Offset") + ": "));
	panel.add(d_x);
	panel.add(d_y);
	panel.add(d_z, "gapright 12, wrap");

	panel.add(new TitleSeparator(Intl.intl("Selected Border")), "growx, span, wrap, gapright 12");
	panel.add(new guiLabel(Intl.intl("Min") + ": "));
	panel.add(d_minXField);
	panel.add(d_minYField);
	panel.add(d_minZField, "wrap");

	panel.add(new guiLabel(Intl.intl("Max") + ": "));
	panel.add(d_maxXField);
	panel.add(d_maxYField);
	panel.add(d_maxZField, "wrap");

	return panel;
    }

    /** @return The translation vector provided by the user by the GUI */
    private UnitPoint3D getOffset() {
	return new UnitPoint3D(d_x.getValue(), d_y.getValue(), d_z.getValue());
    }

    /** Shows the bounding box of the selected objects */
    private void updateSelection(Collection<? extends IPyroObject> selectedObjects) {
	UnitAABox bb = GeomUtil.getUnitBounds(Hierarchy.flatten(selectedObjects, IPyroGeomSrc.class));

	UnitPoint3D min = bb.getMin();
	UnitPoint3D max = bb.getMax();
	d_minXField.setValue(min.xu());
	d_minYField.setValue(min.yu());
	d_minZField.setValue(min.zu());

	d_maxXField.setValue(max.xu());
	d_maxYField.setValue(max.yu());
	d_maxZField.setValue(max.zu());
    }

    /** @return If the translation is a null translation */
    @Override
    protected boolean isIdentityTransform() {
	// Identity when the offset equals a zero point in the current length unit.
	return getOffset().equals(new UnitPoint3D(0.0, 0.0, 0.0, UnitSystem.getSource(UnitSystem.LENGTH).getUnit()));
    }

    /** @return The task required to translate the object */
    @Override
    protected TransformTask taskTransform(Collection<? extends IPyroObject> objs) {
	// A new task is built on each call, so validation, preview and OK each use the current fields;
	// move mode passes 0 copies.
	return new TranslateTask(getMediator(), objs, getNumCopies(), getOffset());
    }
}
