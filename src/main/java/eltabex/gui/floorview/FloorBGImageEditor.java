/*
 * Single-row panel that shows a floor's background image file name, with an edit button and a
 * remove button. Edit hands the floor to the supplied EditBGImageAction; remove clears the image
 * on the floor directly. Both then refresh the row through updateComponents and notify their own
 * listener list. setEditingFloor can switch the target floor at any time. With a null floor both
 * handlers return early and the name field is blank.
 */
package eltabex.gui.floorview;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Allows the viewing and editing of the background image used by a {@link Floor}.
 */
public class FloorBGImageEditor  extends guiPanel {
  private static final long serialVersionUID = 1L;
  /**
   * Null means no floor is being edited, and every handler checks for that first.
   */
  private Floor d_floor = null;
  private final EditBGImageAction d_editAction;

  private final guiTextField d_fileName = new guiTextField();
  private final JButton d_editButton = new JButton("..."); //$NON-NLS-1$
  private final JButton d_deleteButton = new JButton(Intl.intl("Remove"));
  private final LinkedList<ActionListener> d_floorEditedListeners = new LinkedList<>();
  private final LinkedList<ActionListener> d_floorDeletedListeners = new LinkedList<>();
//============================================================================
//  CONSTRUCTOR

  /**
   * Create a new BG Image editor for editing the background image of the given
   * {@link Floor}.
   * @param f floor to edit
   */
  public FloorBGImageEditor(Floor f, EditBGImageAction editAction) {
    setLayout(new GridBagLayout());
    d_editAction = editAction;

    Insets fnInsets = d_fileName.getBorder().getBorderInsets(d_fileName);
    // Keeps the field's original left and right padding but drops the top and bottom padding.
    d_fileName.setBorder(BorderFactory.createEmptyBorder(
      0, fnInsets.left, 0, fnInsets.right));
    // Read-only, because the shown name changes only through the edit and remove buttons.
    d_fileName.setEditable(false);

    d_editButton.addActionListener(
      (evt) -> editBGImage()
    );

    d_deleteButton.addActionListener((evt)->deleteBGImage());

    Insets buttonInset = d_editButton.getMargin();
    // Both buttons get a horizontal margin of 2 on each side.
    buttonInset.right = buttonInset.left = 2;
    d_editButton.setMargin(buttonInset);
    d_deleteButton.setMargin(buttonInset);

    // The name field fills its cell in both directions, while the buttons fill only vertically and
    // so keep their natural width at the east side.
    GridBagUtil.add(this, d_fileName,
      0,0, 1,1,  0,0,0,0,
      GridBagConstraints.BOTH, 1,0, GridBagConstraints.WEST);
    GridBagUtil.add(this, d_editButton,
      1,0, 1,1,  0,0,0,0,
      GridBagConstraints.VERTICAL, 0,1, GridBagConstraints.EAST);
    GridBagUtil.add(this, d_deleteButton,
      2,0, 1,1,  0,0,0,0,
      GridBagConstraints.VERTICAL, 0,1, GridBagConstraints.EAST);

    // Called last because updateComponents touches all three components, which must already exist.
    setEditingFloor(f);
  }

  //============================================================================
//  METHODS

  /** Change the target of this editor. */
  public void setEditingFloor(Floor f) {
    d_floor = f;
    updateComponents();
  }

  /** Return the floor that this panel is editing. */
  public Floor getEditingFloor() {
    return d_floor;
  }

  public void addFloorEditedListener(ActionListener listener) {
    d_floorEditedListeners.add(listener);
  }

  public void addFloorDeletedListener(ActionListener listener) {
    d_floorDeletedListeners.add(listener);
  }

  /** Delete background image. */
  protected void deleteBGImage() {
    if (d_floor == null) return;
    // Clears the image directly on the floor, not through a task. The panel is refreshed before
    // the listeners run, so they see the updated state.
    d_floor.setBgImage(null);
    updateComponents();

    for (ActionListener d_floorDeletedListener : d_floorDeletedListeners) {
      // Listeners receive a null event and must not read it.
      d_floorDeletedListener.actionPerformed(null);
    }
  }

  /** Edit the floor's background image. */
  protected void editBGImage() {
    if (d_floor == null) return;
    // Only a reported change refreshes the panel and notifies the edited listeners; a cancelled
    // dialog leaves everything as it was.
    boolean changed = d_editAction.editFloor(d_floor);
    if (changed) {
      updateComponents();
      for (ActionListener d_floorEditedListener : d_floorEditedListeners) {
        d_floorEditedListener.actionPerformed(null);
      }
    }
  }

  /** Retrieve the button component used to edit the background image. */
  public JButton getEditButton() {
    return d_editButton;
  }

  /** Retrieve the button component used to delete the background image. */
  public JButton getDeleteButton() {
    return d_deleteButton;
  }

  //============================================================================
//  Overrides of guiPanel

  /** Update components. */
  protected void updateComponents() {
    // Every control's state is derived from the floor's current image, so this method can run at
    // any time to bring the row up to date.
    ModelImage image = d_floor!=null ? d_floor.getBgImage() : null;

    d_deleteButton.setEnabled(image != null);

    String id = image!=null ? image.getImage().getFilename() : null;
    d_fileName.setText(id);
    d_fileName.setToolTipText(id);
    // Moving the caret to 0 keeps the start of a long file name visible in a narrow field.
    d_fileName.setCaretPosition(0);

    if(d_floor!=null) {
      d_editButton.setToolTipText("Edit the background image for the \"" +
        d_floor.getName() + "\" floor.");
      d_deleteButton.setToolTipText("Remove the background image from the \"" +
        d_floor.getName() + "\" floor.");
    }
    else {
      d_editButton.setToolTipText(null);
      d_deleteButton.setToolTipText(null);
    }
  }

  //============================================================================
//  Overrides of Component

  @Override
  public void setBackground(Color c) {
    super.setBackground(c);

    // Passes the color on to every child, so the whole row takes on the background it is given.
    for (Component comp : getComponents())
      comp.setBackground(c);
  }
}
