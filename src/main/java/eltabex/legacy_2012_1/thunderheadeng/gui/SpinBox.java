package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.AWTEventMulticaster;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;

import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;

/**
 * A spin-box class which combines a guiIntField with "up/down" buttons.
 */
public class SpinBox extends guiPanel {

  /*--------------------------------------------------------------------------*\
  | Static                                                                     |
  \*--------------------------------------------------------------------------*/

  private static final long serialVersionUID = -8622063534501228292L;

  /*--------------------------------------------------------------------------*\
  | Instance                                                                   |
  \*--------------------------------------------------------------------------*/

  private guiIntField d_intField;

  private JButton d_upButton;

  private JButton d_downButton;

  private UpAction d_upAction;

  private DownAction d_downAction;

  private ActionListener d_actionListener;

  /*--------------------------------------------------------------------------*\
  | Ctors                                                                      |
  \*--------------------------------------------------------------------------*/

  private void init(int val, IntVR vr) {

    // Create the actions.
    d_upAction = new UpAction();
    d_downAction = new DownAction();

    // Create the components.
    d_intField = new guiIntField(val, vr);
    // The buttons never take focus, so clicking them leaves the keyboard focus and any partial
    // edit in the int field.
    d_upButton = new JButton(d_upAction);
    d_upButton.setFocusable(false);
    d_downButton = new JButton(d_downAction);
    d_downButton.setFocusable(false);

    // Add "up/down" key handling to int field.
    InputMap imap;
    imap = d_intField.getInputMap();
    // Up and Down arrow keys run the same actions as the buttons, so validation, range check and
    // notification match.
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
    d_intField.getActionMap().put("up", d_upAction);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
    d_intField.getActionMap().put("down", d_downAction);

    // Layout the spinbox.
    setLayout(new GridBagLayout());
    // The field spans two rows in column 0 and takes all spare width; the up and down buttons
    // stack in column 1.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    add(d_intField, gbc);
    // Zero margins keep the buttons as small as their icons.
    d_upButton.setMargin(new Insets(0, 0, 0, 0));
    d_downButton.setMargin(new Insets(0, 0, 0, 0));
    gbc.gridx = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.weighty = 1;
    add(d_upButton, gbc);
    gbc.gridy = 1;
    add(d_downButton, gbc);
  }

  /**
   * Create a default SpinBox.
   */
  public SpinBox() {
    init(0, IntVR.unbounded());
  }

  /**
   * Create a SpinBox with the specified range.
   */
  public SpinBox(int val, int min, int max) {
    // Both ends are inclusive, so SpinBox(5, 0, 10) accepts 0 and 10.
    init(val, IntVR.between(min, max, true, true));
  }

  /**
   * Create a SpinBox with specified number of columns and range.
   */
  public SpinBox(int val, int columns, IntVR range) {
    init(val, range);
    d_intField.setColumns(columns);
  }

  /**
   * Create a SpinBox with specified number of columns and range.
   */
  public SpinBox(int val, int min, int max, int columns) {
    this(val, columns, IntVR.between(min, max, true, true));
  }

  /*--------------------------------------------------------------------------*\
  | Getters/Setters                                                            |
  \*--------------------------------------------------------------------------*/

  public void setValue(int value) {

    // Setting the value already held does nothing, so the field's own setValue is not called.
    int oldValue = getValue();
    int newValue = value;

    if (newValue != oldValue) {
      d_intField.setValue(newValue);
    }
  }

  public int getValue() {

    return d_intField.getValue().intValue();
  }

  public void setAutoValidate(boolean autoValidate) {
    d_intField.setAutoValidate(autoValidate);
  }

  public void setValueRange(IntVR vr) {

    d_intField.setValueRange(vr);
  }

  /*--------------------------------------------------------------------------*\
  | Validation                                                                 |
  \*--------------------------------------------------------------------------*/


  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {

    // When the field itself is invalid, no clamping is tried and false is returned.
    boolean ret = d_intField.validateData(showWarn, allowModify);
    if (!ret) return false;

    // Perform clamping if necessary.
    if (allowModify) {
      int val = getValue();
      // With allowModify the value is pulled into range, e.g. 12 with range 0..10 becomes 10 and
      // the box is marked modified.
      int valC = d_intField.getValueRange().clampValue(val);
      if (valC != val) {
        setValue(valC);
        setModified(true);
      }
    }

    return true;
  }

  /*--------------------------------------------------------------------------*\
  | Action Handling                                                            |
  \*--------------------------------------------------------------------------*/

  /**
   * This will fire events.
   */
  public void addActionListener(ActionListener l) {

    // Each call re-registers the Enter binding; that repeat is harmless since the action map key
    // is replaced.
    d_actionListener = AWTEventMulticaster.add(d_actionListener, l);

    // Set up the commit action on the int field when at least
    // one action listener has been registered.
    d_intField.getInputMap().put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "commit");
    d_intField.getActionMap().put("commit", new AbstractAction() {

      private static final long serialVersionUID = 5143719178586766678L;

      public void actionPerformed(ActionEvent e) {

        // Enter validates first, so an out-of-range entry is clamped before listeners see it.
        validateData(true, true);

        // Only fire when the int field holds a modified value.
        if (d_intField.isModified() && d_actionListener != null) {
          d_actionListener.actionPerformed(new ActionEvent(SpinBox.this,
              ActionEvent.ACTION_PERFORMED, null));
          // The modified flag is cleared only after listeners run, so a second Enter with no edit
          // fires nothing.
          d_intField.setModified(false);
        }
      }
    });
  }

  /**
   * Paired with addActionListener.
   */
  public void removeActionListener(ActionListener l) {

    d_actionListener = AWTEventMulticaster.remove(d_actionListener, l);

    // When the last action listener is removed, clean up the commit action.
    if (AWTEventMulticaster.getListeners(d_actionListener, ActionListener.class).length == 0) {
      d_intField.getInputMap().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      d_intField.getActionMap().remove("commit");
    }
  }

  /*--------------------------------------------------------------------------*\
  | Nested Classes                                                             |
  \*--------------------------------------------------------------------------*/

  private class UpAction extends AbstractAction {

    private static final long serialVersionUID = 1635648783010930216L;

    public UpAction() {
      super("", guiUtil.loadTeciIcon("SpinUp.gif"));
    }

    public void actionPerformed(ActionEvent e) {

      // Validate the int field, it may contain partial changes.
      validateData(true, true);

      // Read the current value and adjust up.
      int oldValue = SpinBox.this.getValue();
      // A step that would leave the range is dropped without notifying listeners.
      int newValue = oldValue + 1;

      if (d_intField.getValueRange().checkValue(newValue)) {
        setValue(newValue);

        // Notify the listeners of the new value.
        if (d_actionListener != null) {
          d_actionListener.actionPerformed(new ActionEvent(SpinBox.this,
              ActionEvent.ACTION_PERFORMED, null));
        }
      }
    }
  }

  private class DownAction extends AbstractAction {

    private static final long serialVersionUID = -8198081862268394865L;

    public DownAction() {
      super("", guiUtil.loadTeciIcon("SpinDown.gif"));
    }

    public void actionPerformed(ActionEvent e) {

      // Validate the int field, it may contain partial changes.
      validateData(true, true);

      // Read the current value and adjust down.
      int oldValue = SpinBox.this.getValue();
      // A step below the range minimum is dropped without notifying listeners.
      int newValue = oldValue - 1;

      if (d_intField.getValueRange().checkValue(newValue)) {
        setValue(newValue);

        // Notify the listeners of the new value.
        if (d_actionListener != null) {
          d_actionListener.actionPerformed(new ActionEvent(SpinBox.this,
              ActionEvent.ACTION_PERFORMED, null));
        }
      }
    }
  }
}
