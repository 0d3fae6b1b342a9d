/*
 * Builds a modal dialog of formatted input fields, each set up with its own mix of null-allowed,
 * yield-focus-on-error and value-filter options, so their editing behavior can be tried by hand.
 * Listeners on two integer fields print to standard output when a value actually changes. After
 * the dialog closes with OK, the value of every field is printed in the order of its row.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.test;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagHelper;
import eltabex.legacy_2012_1.thunderheadeng.gui.format.IntFormat;
import eltabex.legacy_2012_1.thunderheadeng.gui.format.UnitDoubleFormat;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiFieldFactory;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiFormattedFld;
import eltabex.legacy_2012_1.thunderheadeng.units.ConstantUnitType;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class FieldTest {
  public static void main(String[] args) {
    guiDialog dlg = new guiDialog(null, "guiFormattedFld test", 9);
    GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());

    final guiFormattedFld<Integer> iFld1 = newIntFld(false, true, null);
    // iFld1 has commit-on-valid-edit turned off and iFld2 has it turned on, so comparing their
    // printed changes shows when each one commits a value.
    iFld1.setCommitOnValidEdit(false);
    guiFormattedFld<Integer> iFld2 = newIntFld(false, false, null);
    iFld2.setCommitOnValidEdit(true);
    guiFormattedFld<Integer> iFld3 = newIntFld(true, true, null);
    // The flags after the bounds match the row label below: 3 is included and 9 is excluded.
    guiFormattedFld<Integer> iFld4 = newIntFld(false, false, IntVR.between(3, 9, true, false));
    guiFormattedFld<UnitDouble> udFld1 = guiFieldFactory.newUDFld(SI.METER, DoubleVR.above(0.0, false));

    UnitDoubleFormat udFormat = new UnitDoubleFormat(new ConstantUnitType(SI.METER), false);
    udFormat.alias(new UnitDouble(3.0, SI.METER), "blah", "blah2"); 
    guiFormattedFld<UnitDouble> udFld2 = new guiFormattedFld<UnitDouble>(udFormat);

    iFld1.addValueChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // The equality check skips events whose old and new values are equal, so only real changes
        // are printed.
        if (!theUtil.equal(evt.getOldValue(), evt.getNewValue())) {
          System.out.println("iFld1 changed: " + iFld1.getValue());
        }
      }
    });
    
    iFld2.addValueChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if (!theUtil.equal(evt.getOldValue(), evt.getNewValue())) {
          System.out.println("iFld2 changed: " + iFld2.getValue() + " " + evt.getOldValue() + " " + evt.getNewValue());
        }
      }
    });
    
    // This starting value of -1 foot fails the above-zero filter, which shows how the field
    // handles an out-of-range initial value.
    udFld1.setValue(new UnitDouble(-1.0, NonSI.FOOT));

    gb.addRow("[nullAllowed, yieldOnError, filter]", 0);
    gb.addRow("Int1 [f,t,null]:", iFld1);
    gb.addRow("Int2 [f,f,null]:", iFld2);
    gb.addRow("Int3 [t,t,null]:", iFld3);
    gb.addRow("Int4 [f,f,3 <= x < 9]:", iFld4);
    gb.addRow("UD1  [f,f,x > 0]:", udFld1);
    gb.addRow("UD2  [f,f,blah,blah2]:", udFld2);
    gb.finalizeRows();

    // The values are printed only when the dialog is confirmed with OK, not when it is cancelled.
    if (dlg.doModal() == guiDialog.OK) {
      System.out.println(iFld1.getValue());
      System.out.println(iFld2.getValue());
      System.out.println(iFld3.getValue());
      System.out.println(iFld4.getValue());
      System.out.println(udFld1.getValue());
      System.out.println(udFld2.getValue());
    }
  }
  
  private static guiFormattedFld<Integer> newIntFld(boolean nullAllowed, boolean yieldFocOnError, IObjectFilter<Integer> filter) {
    // Null permission and the filter go into the formatter, while yield-focus-on-error is set on
    // the field itself.
    guiFormattedFld<Integer> fld = new guiFormattedFld<Integer>(new guiFormattedFld.Formatter(new IntFormat(), filter, nullAllowed));
    fld.setYieldFocusOnError(yieldFocOnError);
    return fld;
  }
}
