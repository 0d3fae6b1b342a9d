package eltabex.gui.devices;

import java.awt.Component;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.quantity.IQuantity;

import thunderheadeng.util.theUtil;

/**
 * Shared checks for measuring-device editors whose quantity type can be changed.
 */
public class MsrDeviceEditorUtil {

    /**
     * Validates data.  Used to make sure that type of quantity can be changed
     * without breaking the units of the objects using the device.
     *
     * @param <T>         Class of devc being edited.
     * @param parent      Parent component for the confirmation dialog.
     * @param loadedObj   Device to modify, or null if new device.
     * @param newMsr      Selected type of measurement.
     * @param showWarn    True to display a warning, or false to be quiet.
     * @param allowModify True to modify the UI (ex: grab focus) when invalid
     *                    data is entered.
     * @return True if all data was validated OK, or false if there is an error.
     */
    public static <T extends IMeasurer> boolean validateData(Component parent,
            T loadedObj, IQuantity newMsr, boolean showWarn, boolean allowModify) {
        // Do we have a device from last time?
        if (loadedObj == null) {
            // A new device has no dependents yet, so any quantity is accepted.
            return true;
        }

        // Was quantity type changed?
        if (theUtil.equal(newMsr, loadedObj.getQuantity(0))) {
            // Only quantity 0 is compared; other quantities of the measurer are not checked here.
            return true;
        }

        // Check whether the unit type changed
        int oldUnitType = loadedObj.getQuantity(0).get().unitType;
        int newUnitType = newMsr.get().unitType;
        // A quantity change that keeps the same unit type needs no confirmation, because
        // dependents keep reading values in the same units.
        if (oldUnitType != newUnitType) {

            // Is anything using this device?
            DepSnapshot ds = EltaBex.getApp().getMediator().getDependencies(loadedObj);
            if (!ds.getDependents(loadedObj).isEmpty()) {
                // Shown even when showWarn is false; the user's answer decides the result.
                int option = JOptionPane.showConfirmDialog(parent, Intl.intl(
                        "Changing the quantity type will cause the objects using this device to\n" +
                        "reinterpret their units.  Would you like to continue?"),
                        Intl.intl("Change Quantity Type?"), JOptionPane.YES_NO_OPTION);

                // Closing the dialog counts as a refusal, just like choosing No.
                if (option != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
        }
        return true;
    }
}
