package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.gui.comboboxes.MaterialComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/**
 * A dialog to create a new material allowing to specify it's name and the base
 * material that this one derives from. The material type (liquid, solid etc.)
 * is also specified.
 *
 * @see Material
 * @see MaterialManager
 */

public class NewMaterialDlg extends guiDialog {

    private static final long serialVersionUID = 2991484737392308368L;
    private MaterialManager d_matMgr = null;
    private guiTextField d_name = null;
    private guiComboBox<Material> d_baseMat = null;
    private guiComboBox<Material> d_matType = null;

    /**
     * Ctor for the dialog. The name field is initialized with a generated
     * unique name.
     *
     * @param parent  - parent Window
     * @param matMgr  - MaterialManager
     * @param initMat Material to be selected from the base material list by default
     */

    public NewMaterialDlg(Window parent, MaterialManager matMgr, Material initMat) {

        // The dialog builds two alternative sources for the new material's settings. One is a type
        // prototype (solid or liquid) and the other is an existing material used as a template.
        super(parent, Intl.intl("New Material"), 9);
        d_matMgr = matMgr;
        d_baseMat = new MaterialComboBox(matMgr);
        if (initMat != null) {
            d_baseMat.setSelectedItem(initMat);
        }
        d_matType = new guiComboBox<>();
        // With no existing materials there is nothing to copy, so the template box is disabled and
        // only the type choice is offered.
        d_baseMat.setEnabled(!d_matMgr.flatten().isEmpty());
        d_matType.setRenderer(new typeCBRenderer());
        d_matType.addItem(new Material(MaterialPanel.SOLID, new SolidPyrolysis(), new ThermalProps()));
        d_matType.addItem(new Material(MaterialPanel.LIQUID, new LiquidPyrolysis(), new ThermalProps()));
        d_name = new guiTextField(generateUniqueName());
        guiPanel dlgPanel = this.getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());
        int row = 0;
        GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Material Name") + ":"), 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
        GridBagUtil.add(dlgPanel, d_name, 1, row++, 1, 1, 0, 0, 6, 0);
        if (!d_matMgr.flatten().isEmpty()) {
            guiRadioButton typeMatRB = new guiRadioButton(Intl.intl("Material Type") + ":");
            GridBagUtil.add(dlgPanel, typeMatRB, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_matType, 1, row++, 1, 1, 0, 0, 6, 0);
            guiRadioButton tempMatRB = new guiRadioButton(Intl.intl("Template Material") + ":");
            GridBagUtil.add(dlgPanel, tempMatRB, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_baseMat, 1, row++, 1, 1, 0, 0, 6, 0);
            // Each radio button is linked to its combo box, and the group makes them exclusive.
            // Only one box is enabled at a time, and getBaseMat relies on that.
            LinkStatus.link(typeMatRB, d_matType);
            LinkStatus.link(tempMatRB, d_baseMat);
            ButtonGroup group = new ButtonGroup();
            group.add(typeMatRB);
            group.add(tempMatRB);
            // The type choice is the default.
            typeMatRB.setSelected(true);
        } else {
            guiLabel typeMatLab = new guiLabel(Intl.intl("Material Type") + ":");
            GridBagUtil.add(dlgPanel, typeMatLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(dlgPanel, d_matType, 1, row++, 1, 1, 0, 0, 6, 0);
            d_baseMat.setEnabled(false);
        }
    }

    /**
     * Validates the entered material name.
     *
     * @param showWarn    indicates whether to show warning on failure
     * @param allowModify and whether we can modify the panel
     * @return true if okay to proceed else false
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {

        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        String reqName = d_name.getText();
        // The name check runs before the empty check. An empty name therefore reaches the second
        // message only if it is not registered.
        if (nameInUse(reqName)) {
            String msg = Intl.intl("Material name already in use.") + "\n" + Intl.intl("Each material must have a unique name.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        if (d_name.getText().length() < 1) {
            String msg = Intl.intl("You must name the material.");
            showMessageBox(msg);
            requestFocusHack();
            return false;
        }
        return true;
    }

    @Override
    public int doModal() {

        return super.doModal();
    }

    /**
     * Get the string from the Material TextField. The string is not checked to
     * see if it conforms to a sane material name.
     *
     * @return name - name of the new Material as entered in the Material
     * TextField
     * @see Material
     */
    @Override
    public String getName() {

        return d_name.getValue();
    }

    /**
     * Get the base Material on which the new Material is to based
     *
     * @return Material - base Material
     * @see Material
     */
    public Material getBaseMat() {

        // The enabled combo box decides the source: the template when enabled, otherwise the type
        // prototype. The prototypes are fresh objects made in the constructor, never ones held by
        // the manager.
        if (d_baseMat.isEnabled()) {
            return d_baseMat.getSelectedItem();
        } else if (d_matType.isEnabled()) {
            return d_matType.getSelectedItem();
        } else {
            return null;
        }
    }

    /**
     * Generate a unique (and legal) name for the new material. A number is
     * appended if needed.
     */
    private String generateUniqueName() {

        // Asks the model's material name registry for a name it does not yet hold, so the default
        // name passes nameInUse.
        return d_matMgr.getDomain().getNames(Material.class).generateName();
    }

    /**
     * Determine if material name is already in use. This is done by searching
     * the names database in the application object
     *
     * @param name - Material's name
     * @return material name is in use
     */
    private boolean nameInUse(String name) {

        // The lookup uses the registry of material names in the domain model, not the manager's
        // list.
        return d_matMgr.getDomain().getNames(Material.class).isRegistered(name);
    }

    /**
     * inner class used to render combobox item for material type
     */
    protected class typeCBRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 8976321235312427298L;
        private Font d_normalFont;

        /**
         * ctor - initialize fonts
         */
        public typeCBRenderer() {

            d_normalFont = new Font("Sans Serif", Font.BOLD, 11);
        }

        /**
         * get list cell appearance depending on object selection status
         *
         * @param list         list rendering this item
         * @param value        item being rendered
         * @param index        position of item in list
         * @param isSelected   object is selected or not
         * @param cellHasFocus object has focus
         * @see DefaultListCellRenderer
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            // The superclass call sets colours and borders for the selection state. The text and
            // font are then replaced with the material's name in bold.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Material mat = (Material) value;
            if (mat == null) {
                return this;
            }
            String name = ((Material) value).getName();
            setText(name);
            setFont(d_normalFont);
            return this;    // the default component, since superclass returns the cell renderer
        }
    }
}
