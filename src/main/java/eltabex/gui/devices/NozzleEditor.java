/*
 * Edits a nozzle device through a free-point geometry editor and a data panel whose only setting
 * is the spray model. The spray model is picked from a combo box built from the model's spray
 * models. create builds a nozzle around the current selection, load selects the nozzle's model,
 * and save writes the selection back. The panel's own validateData rejects an empty selection,
 * while the editor-level validateData accepts everything.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/** UI for configuring {@link Nozzle}s. */
public class NozzleEditor extends ADevcEditor<Nozzle> {

    /** Data panel. */
    private final NozzleDataPanel d_dataPanel;

    /** Constructs {@link NozzleEditor}. */
    public NozzleEditor(PyroMod pyMod) {
        d_dataPanel = new NozzleDataPanel(pyMod);
    }

    @Override
    public String getDesc() {
        return Intl.intl("Nozzle");
    }

    @Override
    public String getDefName() {
        return Intl.intl("NOZZLE");
    }

    @Override
    public IGeomEditor<? extends IGeom> createGeomEditor() {
        return new FreePointGeomEditor();
    }

    @Override
    public guiPanel getDataPanel() {
        return d_dataPanel;
    }

    @Override
    public boolean validateData(Component parent, Nozzle loadedObj, boolean showWarn, boolean allowModify) {
        // Nozzles are always valid
        return true;
    }

    @Override
    public Nozzle create() {
        // The combo box is read at call time, so the nozzle gets whichever spray model is selected
        // then, or null if none is selected.
        return new Nozzle("", d_dataPanel.getSprayModel());
    }

    @Override
    public void load(Nozzle nozzle) {
        // Selects the nozzle's spray model in the combo box. Nothing else about the nozzle is
        // shown here.
        d_dataPanel.setSprayModel(nozzle);
    }

    @Override
    public void save(Nozzle nozzle) {
        nozzle.setSprayModel(d_dataPanel.getSprayModel());
    }

    ////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ////////////////////////////////////////////////////////////////////////////

    public class NozzleDataPanel extends guiPanel {
        /** */
        private static final long serialVersionUID = -4506442033051845947L;

        private final SprayModelComboBox d_sprayCombo;

        /** Constructs nozzle data panel. */
        public NozzleDataPanel(PyroMod pyMod) {
            setLayout(new GridBagLayout());

            // Choose spray model
            d_sprayCombo = new SprayModelComboBox(pyMod.getSprayModels());
            // GridBagLayout falls back to minimum sizes when space is short. Pinning the minimum
            // to the preferred size keeps the combo box from shrinking below its preferred width.
            d_sprayCombo.setMinimumSize(d_sprayCombo.getPreferredSize());
            final JButton d_editSpray = new JButton(Intl.intl("Edit") + "...");
            d_editSpray.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // If the combo box has no selection after the edit action returns but still
                    // holds items, the first liquid-type model is selected again. This keeps
                    // create and save from picking up a null model.
                    Actions.editSprayModel(d_sprayCombo.getSelectedItem());
                    if (d_sprayCombo.getSelectedItem() == null && d_sprayCombo.getItemCount() > 0) {
                        d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);
                    }
                }
            });
            // New editors start on the first liquid-type spray model, matching the reselection
            // done after an edit.
            d_sprayCombo.selectFirstOfType(Particle.Type.LIQUID);

            // Build panel
            final GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Spray Type:"), d_sprayCombo, d_editSpray);
            gb.finalizeRows();
        }

        public SprayModel getSprayModel() {
            return d_sprayCombo.getSelectedItem();
        }

        public void setSprayModel(Nozzle nozzle) {
            d_sprayCombo.setSelectedItem(nozzle.getSprayModel());
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            // Catches the case where no spray model exists or none is selected, which would
            // otherwise reach create and save as a null model.
            if (d_sprayCombo.getSelectedItem() == null) {
                if (showWarn) guiDialog.showInvalidEntryMessage(this,
                        Intl.intl("Please choose a spray type."));
                if (allowModify) d_sprayCombo.requestFocus();
                return false;
            }

            return true;
        }
    }

}
