/*
 * A dialog for creating a group under a parent group. A combo box built from the root composite
 * picks the parent, preselecting the initial composite when one is given, and a text field holds
 * the new group's name, starting as "New Group". validateData refuses an empty name before running
 * the base checks. Callers read the chosen parent and the name through the two getters afterwards.
 */
package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.comboboxes.CompositeComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewGroupDialog<T extends IPyroObject> extends guiDialog
{
   private static final long serialVersionUID = 3945130785694113129L;

   //-----------------------------------------------------
   //  Public Constructors
   //-----------------------------------------------------

   public NewGroupDialog(
      JFrame owner,
      Composite<T> root,
      Composite<T> initial
   ) {
      super(owner, Intl.intl("Create Group"), 9);
      // Moves focus into the name field when the window opens, so the user can type over the
      // default name at once. The field is already built here, because field initializers run
      // before the constructor body.
      addWindowListener(new WindowAdapter() {
         @Override
        public void windowOpened (WindowEvent e) {
            d_newGroupFld.requestFocusInWindow();
         }
      });

      // With a null initial, no selection is forced and the combo box keeps whatever selection it
      // starts with.
      d_group = new CompositeComboBox<T>(root);
      if (initial != null) {
         d_group.setSelectedComposite(initial);
      }

      guiPanel p = getDialogPane();
      p.setLayout(new GridBagLayout());

      // The post-increment in the second add places the parent group on row 0 and the name on row
      // 1.
      int row = 0;

      GridBagUtil.add(
         p,
         new guiLabel(Intl.intl("Parent Group") + ":"),
         0, row,
         1, 1,
         0, 0, 0, 0,
         0,
         0, 0,
         GridBagConstraints.WEST
      );
      GridBagUtil.add(
         p, d_group,
         1, row++,
         1, 1,
         0, 6, 0, 0,
         GridBagConstraints.BOTH,
         1.0, 1.0,
         GridBagConstraints.WEST
      );

      GridBagUtil.add(
         p,
         new guiLabel(Intl.intl("Group Name") + ":"),
         0, row,
         1, 1,
         6, 0, 0, 0,
         0,
         0, 0,
         GridBagConstraints.WEST
      );
      GridBagUtil.add(
         p, d_newGroupFld,
         1, row,
         1, 1,
         6, 6, 0, 0,
         GridBagConstraints.BOTH,
         1.0, 1.0,
         GridBagConstraints.WEST
      );
   }

   //-----------------------------------------------------
   //  Public Methods
   //-----------------------------------------------------

   public Composite<T> getParentComposite () {
      return  d_group.getSelectedItem();
   }

   public String getCompositeDescription () {
      return  d_newGroupFld.getText();
   }

   @Override
public boolean validateData (
      boolean showWarn,
      boolean allowModify
   ) {
      // Only an exactly empty string fails; a name of only spaces passes this check and goes on to
      // the base validation.
      if (getCompositeDescription().equals("")) {
         String msg = Intl.intl("Error: Please enter a name for the group.");
         showMessageBox(msg);
         requestFocusHack();
         return false;
      }
      return super.validateData(showWarn, allowModify);
   }

   //-----------------------------------------------------
   //  Private References
   //-----------------------------------------------------

   private PyroMod d_mediator = EltaBex.getApp().getMediator();

   //-----------------------------------------------------
   //  Private GUI Variables
   //-----------------------------------------------------

   private CompositeComboBox<T> d_group;
   /**
    * Created by the field initializer, so it exists before the constructor registers the focus
    * listener that uses it.
    */
   private guiTextField d_newGroupFld =
      new guiTextField(Intl.intl("New Group"));

}
