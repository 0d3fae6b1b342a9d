package eltabex.gui.controls;

import java.awt.GridBagConstraints;

import eltabex.Intl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.gui.NewDlg;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * The {@link NewControlDlg} is used for creating new controls in the simulation.
 * It allows you to pick the type of control to create, and limit what options
 * can be created, if needed.
 */
public class NewControlDlg extends NewDlg<ControlBridge> {

    private static final long serialVersionUID = 5436360713541728370L;

    private final guiComboBox<String> d_type;

    /**
     * These labels are translated, so they match the result of getControlType only in the same
     * language setting.
     */
    public static final String TYPE_ACTIVATION = Intl.intl("Activation");
    public static final String TYPE_CUSTOM = Intl.intl("Custom");
    public static final String TYPE_MATH = Intl.intl("Mathematical");

    /**
     * Creates a {@link NewControlDlg} where the control type is 
     * {@link #TYPE_ACTIVATION} by default with the 
     * user able to change between the control types.
     * 
     * @param mgr control manager
     */
    public NewControlDlg(ControlMgr mgr) {
        // Shows all three types; the combo box starts on the first one, Activation.
        this(mgr, TYPE_ACTIVATION, TYPE_CUSTOM, TYPE_MATH);
    }

    /**
     * Creates a {@link NewControlDlg} where the control type options are
     * predefined by the caller.
     * 
     * @param mgr control manager
     * @param options control types to show
     */
    public NewControlDlg(ControlMgr mgr, String... options) {
        super(mgr, ControlBridge.class, Intl.intl("control"));
        // The options are shown in the order given. With no options, the combo box is empty and
        // getControlType gives null.
        d_type = new guiComboBox<String>(options);

        // don't allow these names by default
        for (ControlDesc.SinkType type : ControlDesc.SinkType.values()) {
            addReservedName(type.strings.defaultDesc);
        }

        // add our widget(s) to the panel
        guiPanel dlgPanel = getDialogPane();
        GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Control Type:")), 0, 1, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPanel, d_type, 1, 1, 1, 1, 0, 0, 6, 0);
    }

    /**
     * Gets the kind of control that was typed in or selected in the GUI.
     * 
     * @return type chosen
     */
    public String getControlType() {
        return d_type.getSelectedItem();
    }
}
