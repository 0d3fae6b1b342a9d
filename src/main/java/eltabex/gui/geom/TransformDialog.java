/*
 * Base dialog for transforming a set of objects, with Move or Copy mode, an optional copy count
 * and an optional live preview. Subclasses build their fields, call init, and override
 * taskTransform, getTransformTypeName and setBase. Preview runs the task through the mediator's
 * task manager and records it in two flags. A later preview or a cancel then undoes it first. On
 * OK, doModal keeps an up-to-date preview or runs the task again. validateData checks each copy's
 * transform against the degrees of freedom of the objects.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.TransformTask;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Task;

public class TransformDialog extends guiDialog {
	private static final long serialVersionUID = 1063878245649086790L;
	private final PyroMod d_mediator;
	private final Collection<? extends IPyroObject> d_objs;

	private final UnitPoint3D d_objCenter;
	private final JButton d_useCenterForBase;

	private final guiRadioButton d_copyButton;
	private final guiRadioButton d_moveButton;

	private final ValueField<Integer> d_numCopiesField;

	private final guiPanel d_modePanel;

	private final JButton d_previewButton;
	private final Observer d_changedObserver;

	private final boolean d_previewEnabled;

	public TransformDialog(final String title, final PyroMod mediator, final Collection<? extends IPyroObject> objs,
			final boolean includeNumCopiesField, final boolean supportPreview) {
		super(Application.getApp().getActiveFrame(), title, 9);

		this.d_mediator = mediator;
		this.d_previewEnabled = supportPreview;

		this.d_objs = objs;
		// With no count field the copy mode always makes exactly one copy and the count field is
		// not laid out.
		this.d_maxNumCopies = includeNumCopiesField ? Integer.MAX_VALUE : 1;

		// The centre is computed once from the flattened geometry sources and serves as the
		// default base and the "Use Center" value.
		this.d_objCenter = GeomUtil.getCenter(Hierarchy.flatten(this.d_objs, IPyroGeomSrc.class));
		this.d_useCenterForBase = new JButton(Intl.intl("Use Center"));
		this.d_useCenterForBase.setToolTipText("Use the center of the selected objects as the base.");
		this.d_useCenterForBase.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				TransformDialog.this.setBase(TransformDialog.this.d_objCenter);
			}
		});

		this.d_copyButton = new guiRadioButton(Intl.intl("Copy"));
		// Called from the constructor, so an override must not depend on subclass instance fields,
		// which are not yet set here.
		this.d_moveButton = new guiRadioButton(this.getTransformTypeName());
		final ButtonGroup modeGroup = new ButtonGroup();
		modeGroup.add(this.d_copyButton);
		modeGroup.add(this.d_moveButton);

		// number of copies -- linked to copy button
		this.d_numCopiesField = ValueFields.intFld(Integer.valueOf(1), IntVR.above(1, true));
		final guiLabel numCopiesLab = new guiLabel(Intl.intl("Number of Copies") + ":");
		LinkStatus.link(this.d_copyButton, new Component[]{this.d_numCopiesField, numCopiesLab});

		// panel -- mode
		final MigLayout layout = new MigLayout("insets 0, gap 6, fill");
		this.d_modePanel = new guiPanel(layout);

		final TitleSeparator modeSep = new TitleSeparator(Intl.intl("Mode"));
		this.d_modePanel.add(modeSep, "growx, span, wrap");

		final MigLayout copyLayout = new MigLayout("insets 0, gap 6");
		final guiPanel copyPanel = new guiPanel(copyLayout);
		copyPanel.add(this.d_moveButton, "gapleft 12, wrap");
		copyPanel.add(this.d_copyButton, "gapleft 12");

		if (this.d_maxNumCopies > 1) {
			copyPanel.add(numCopiesLab, "width 100::");
			copyPanel.add(this.d_numCopiesField);
		}

		this.d_modePanel.add(copyPanel);

		// default to move mode
		this.d_moveButton.setSelected(true);

		// preview support
		if (supportPreview) {
			this.d_previewButton = new JButton(new AbstractAction(Intl.intl("Preview")) {
				private static final long serialVersionUID = -8495383746911170601L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					if (TransformDialog.this.validateData(true, true)) {
						TransformDialog.this.transform();
					}
				}
			});
			this.addButton(this.d_previewButton);

			this.d_changedObserver = new Observer() {
				@Override
				public void update(final Observable o, final Object arg) {
					TransformDialog.this.transformChanged();
				}
			};
			// Any notification from the dialog pane marks the transform dirty and re-enables
			// Preview.
			this.getDialogPane().addObserver(this.d_changedObserver);
		} else {
			this.d_changedObserver = null;
			this.d_previewButton = null;
		}
	}

	/**
	 * Subclasses call this after creating their own fields, because setBase may write into them.
	 */
	protected void init() {
		this.setBase(this.d_objCenter);
		if (this.d_previewEnabled) {
			this.updatePreviewableStatus(true);
		}
	}

	protected IDOF getDOF() {
		return GeomUtil.getDOF(Hierarchy.flatten(this.d_objs, IPyroGeomSrc.class));
	}

	protected boolean isIdentityTransform() {
		return false;
	}

	protected TransformTask taskTransform(final Collection<? extends IPyroObject> objs) {
		return null;
	}

	protected String getTaskDesc() {
		return Intl.intl(this.getTransformTypeName() + " Objects");
	}

	protected String getTransformTypeName() {
		return Intl.intl("Transform");
	}

	public int getNumCopies() {
		// Move mode gives 0; Copy gives 1 when copies are capped at 1, else the field value. For
		// example, Copy with the field at 3 gives 3.
		return this.d_copyButton.isSelected() ? this.d_maxNumCopies == 1 ? 1 : this.d_numCopiesField.getValue() : 0;
	}

	protected guiPanel getModePanel() {
		return this.d_modePanel;
	}

	protected PyroMod getMediator() {
		return this.d_mediator;
	}

	protected void setBase(final UnitPoint3D base) {

	}

	protected JButton getCenterForBaseButton() {
		return this.d_useCenterForBase;
	}

	private void updatePreviewableStatus(final boolean canPreview) {
		if (!this.d_previewEnabled) {
			return;
		}

		final boolean enabled = canPreview;
		this.d_previewButton.setEnabled(enabled);
	}

	/**
	 * True while inputs differ from the last executed task; it starts true so the first preview or
	 * OK runs the task.
	 */
	private boolean d_transformDirty = true;

	private void transformChanged() {
		if (!this.d_previewEnabled) {
			return;
		}

		this.d_transformDirty = true;
		this.updatePreviewableStatus(true);
	}

	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify) {
		// first perform normal validation
		this.getDialogPane().removeObserver(this.d_changedObserver);
		final boolean result = super.validateData(showWarn, allowModify);
		this.getDialogPane().addObserver(this.d_changedObserver);

		if (!result) {
			return false;
		}

		// check for valid DOF for all iterations
		final TransformTask task = this.taskTransform(this.d_objs);
		// Move mode still checks one iteration, and iterations are numbered from 1; three copies
		// check iterations 1, 2 and 3.
		final int numIterations = Math.max(1, this.getNumCopies());
		for (int m = 0; m < numIterations; ++m) {
			final ITransform xform = task.getXFormForIteration(m + 1);
			final IDOF dof = this.getDOF();

			if (!xform.getInfo().isAccepted(dof)) {
				if (showWarn) {
					// The LinkedHashSet keeps the rules in the order described and drops
					// duplicates.
					final Set<String> rules = new LinkedHashSet<>();
					dof.describeRules(rules);

					String msg = Intl.intl("The transformation must obey the following rules:");
					for (final String rule : rules) {
						msg += "\n    " + rule;
					}

					showInvalidEntryMessage(this, msg);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * A preview whose inputs haven't changed is kept as is.
	 */
	private void transform() {
		if (!this.d_transformDirty) {
			// no changes made, do nothing
			return;
		}

		// undo last transformation
		this.cancelTransform();

		// perform transform task
		final Task tsk = this.taskTransform(this.d_objs);
		// With no task nothing runs and the dirty flag stays set.
		if (tsk == null) {
			return;
		}

		this.getMediator().getTaskManager().exec(tsk, this.getTaskDesc());
		this.d_transformDirty = false;
		this.d_transformed = true;

		// update state
		this.updatePreviewableStatus(false);
	}

	private boolean d_transformed = false;

	/**
	 * Undoes one step through the task manager, pairing with the single exec in transform, and
	 * marks the transform dirty so it runs again next time.
	 */
	private void cancelTransform() {
		if (!this.d_transformed) {
			return;
		}

		this.getMediator().getTaskManager().undo();
		this.d_transformed = false;
		this.d_transformDirty = true;
	}

	protected JButton getPreviewButton() {
		return this.d_previewButton;
	}

	private final int d_maxNumCopies;

	@Override
	public int doModal() {
		final int result = super.doModal();
		// On OK, transform reruns the task only if inputs changed since the preview, so a current
		// preview becomes the result. Any other result undoes the preview.
		if (result == guiDialog.OK) {
			// run the transformation if selected
			this.transform();
		} else {
			// undo the transformation if canceled
			this.cancelTransform();
		}
		return result;
	}
}
