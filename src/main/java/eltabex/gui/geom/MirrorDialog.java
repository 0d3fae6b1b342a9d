package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.MirrorTask;
import eltabex.domain.tasks.TransformTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Mirrors the selected objects, or a copy of them, about axis-aligned planes: X = value, Y = value
 * and/or Z = value.
 */
public class MirrorDialog extends TransformDialog {
	private static final long serialVersionUID = -3082736521840952763L;

	private static final String MIRROR = Intl.intl("Mirror");

	private final guiCheckBox d_useX = new guiCheckBox(Intl.intl("Mirror about X plane"));
	private final guiCheckBox d_useY = new guiCheckBox(Intl.intl("Mirror about Y plane"));
	private final guiCheckBox d_useZ = new guiCheckBox(Intl.intl("Mirror about Z plane"));
	private final ValueField<UnitDouble> d_x = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
	private final ValueField<UnitDouble> d_y = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
	private final ValueField<UnitDouble> d_z = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));

	/**
	 * @param mediator Model mediator
	 * @param objs {@link IPyroObject}s to mirror
	 */
	public MirrorDialog(PyroMod mediator, Collection<? extends IPyroObject> objs) {
		// A second mirror copy would land on the first, so there is no number of copies.
		super(Intl.intl(MIRROR), mediator, objs, false, true);

		// X starts checked, so the dialog opens with a transform that is not the identity.
		d_useX.setSelected(true);
		LinkStatus.link(d_useX, new Component[] { d_x });
		LinkStatus.link(d_useY, new Component[] { d_y });
		LinkStatus.link(d_useZ, new Component[] { d_z });

		guiPanel planePanel = new guiPanel(new MigLayout("insets 3 0 3 0"));
		planePanel.add(d_useX, "gapleft 10");
		planePanel.add(d_x, "wrap");
		planePanel.add(d_useY, "gapleft 10");
		planePanel.add(d_y, "wrap");
		planePanel.add(d_useZ, "gapleft 10");
		planePanel.add(d_z, "wrap");
		// The skip leaves the first column empty, so the button sits under the value fields.
		planePanel.add(getCenterForBaseButton(), "skip");

		guiPanel dlgPane = super.getDialogPane();
		dlgPane.setLayout(new MigLayout("insets 5"));
		dlgPane.add(getModePanel(), "span");
		dlgPane.add(new TitleSeparator(Intl.intl("Mirror Planes")), "growx, span");
		dlgPane.add(planePanel, "growx, span");

		// Called last, once every field and panel it works with has been built.
		super.init();
	}

	@Override
	protected String getTransformTypeName() {
		return MIRROR;
	}

	/** The planes go through the base point. */
	@Override
	protected void setBase(UnitPoint3D base) {
		// All three fields are set, including unchecked ones, so a plane checked later starts at
		// the base point.
		d_x.setValue(base.xu());
		d_y.setValue(base.yu());
		d_z.setValue(base.zu());
	}

	@Override
	protected boolean isIdentityTransform() {
		// With no plane checked, mirroring changes nothing.
		return !d_useX.isSelected() && !d_useY.isSelected() && !d_useZ.isSelected();
	}

	@Override
	protected TransformTask taskTransform(Collection<? extends IPyroObject> objs) {
		// An unchecked plane is not mirrored about.
		return new MirrorTask(getMediator(), objs, getNumCopies(),
				d_useX.isSelected() ? d_x.getValue() : null,
				d_useY.isSelected() ? d_y.getValue() : null,
				d_useZ.isSelected() ? d_z.getValue() : null);
	}
}
