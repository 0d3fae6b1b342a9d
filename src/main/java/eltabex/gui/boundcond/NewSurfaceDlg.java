package eltabex.gui.boundcond;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.gui.comboboxes.SurfaceComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;

/**
 * This dialog is used whenever a user wants to define a new surface. The user is
 * asked to provide a name and either the generic type of surface or an existing
 * surface to base the new one on.
 */
public class NewSurfaceDlg extends guiDialog {

   private static final long serialVersionUID = -785877814498679308L;

   /**
    * The parent surface manager.
    */
   private SurfaceManager d_surfMgr = null;

   /**
    * The field to enter the name for the new surface.
    */
   private guiTextField d_name = null;

   /**
    * The combo box used to pick an existing surface to base the new one on.
    */
   private guiComboBox<Surface> d_baseMat = null;

   /**
    * The combo box used to pick the generic type of the new surface.
    */
   private guiComboBox<Surface> d_surfType = null;


   /**
    * Creates the dialog.
    * @param parent The parent window.
    * @param surfMgr The parent surface manager.
    * @param init The initial surface shown in the base surface combo box.
    */
   public NewSurfaceDlg(Window parent, SurfaceManager surfMgr, Surface init) {
      super(parent, Intl.intl("New Surface"), 9);

      //---------------------------------------------------------------------
      // Set up the combo box showing the list of surfaces. The initial
      // selection is the surface the caller passed in.
      //---------------------------------------------------------------------

      d_surfMgr = surfMgr;
      // The base combo starts with every surface from the manager, with init selected; predefined
      // entries are removed from it below.
      d_baseMat = getSurfCombo(d_surfMgr, init);

      // Predefined surfaces cannot be used as a base; only user surfaces remain
      boolean hasSurface = false;
      // hasSurface ends true only if at least one non-predefined surface exists; it decides
      // whether the "Based On" option is offered at all.
      for ( Surface s : d_surfMgr.flatten() ) {
         if ( s.isPredefined() ) {
            d_baseMat.removeItem(s);
         } else {
            hasSurface = true;
         }
      }

      //---------------------------------------------------------------------
      // Set up combo box showing the surface types.
      //---------------------------------------------------------------------

      // The inert surface supplies the color of the basic surface type.
      Surface inert = surfMgr.get(PredefSurf.INERT);

      // Construct the combo box and load it with the surface types.
      d_surfType = new guiComboBox<Surface> ();
      // With no user surface the base combo stays disabled, so getBaseMat falls through to the
      // surface type combo.
      d_baseMat.setEnabled(hasSurface);
      d_surfType.setRenderer(new typeCBRenderer());
      // Each entry is a template Surface whose name is the SurfacePanel type label and whose
      // descriptor fixes the kind of surface created; the colors are the defaults for that kind.
      d_surfType.addItem(new Surface(SurfacePanel.BASIC,
                                     inert.getColor(),
                                     null,
                                     Surface.newBasicDesc()));
      // The burner template defaults to pure red.
      d_surfType.addItem(new Surface(SurfacePanel.BURNER,
                                     new Color(1.0f, 0.0f, 0.0f),
                                     null,
                                     new BurnerSurfDesc()));
      // General and constant temperature templates share the same orange default color.
      d_surfType.addItem(new Surface(SurfacePanel.GENERAL,
                                     new Color(1.0f, 0.4f, 0.0f),
                                     null,
                                     new GeneralSurfDesc()));
      d_surfType.addItem(new Surface(SurfacePanel.CONSTANT_TEMP,
                                     new Color(1.0f, 0.4f, 0.0f),
                                     null,
                                     new ConstantTempSurfDesc()));
      d_surfType.addItem(new Surface(SurfacePanel.SUPPLY,
                                     new Color(0.1f, 0.8f, 0.1f),
                                     null,
                                     new BlowerSurfDesc()));
      d_surfType.addItem(new Surface(SurfacePanel.EXHAUST,
                                     new Color(0.1f, 0.5f, 0.1f),
                                     null,
                                     new InFlowSurfDesc()));
      d_surfType.addItem(new Surface(
                               SurfacePanel.LAYERED,
                               new Color(146, 202, 166),
                               null,
                               new LayeredSurfDesc()));
      // The leak template starts with a zone path of two null ends; the zones are chosen later.
      d_surfType.addItem(new Surface(
                            SurfacePanel.LEAK,
                            new Color(127, 221, 255),
                            null,
                            new LeakSurfDesc(new ZonePath(null, null))));


      //---------------------------------------------------------------------
      // Generate a valid name for the new surface and add the name field.
      //---------------------------------------------------------------------

      d_name = new guiTextField(generateUniqueName());

      //---------------------------------------------------------------------
      // Add the various fields into the client area.
      //---------------------------------------------------------------------

      guiPanel dlgPanel = getDialogPane();
      dlgPanel.setLayout( new GridBagLayout() );

      int row = 0;
      GridBagUtil.add(dlgPanel,
                      new guiLabel(Intl.intl("Surface Name") + ":"),
                      0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
      GridBagUtil.add(dlgPanel, d_name, 1, row++, 1, 1, 0, 0, 6,
                      0);

      // Both radio rows are shown only when a user surface exists to base on; otherwise a plain
      // label replaces the radio button.
      if ( hasSurface == true ) {
         guiRadioButton typeSurfRB =
              new guiRadioButton(Intl.intl("Surface Type") + ":");
         GridBagUtil.add(dlgPanel, typeSurfRB, 0, row, 1, 1, 0, 0, 6,
                         12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(dlgPanel, d_surfType, 1, row++, 1, 1, 0, 0, 6,
                         0);

         guiRadioButton tempSurfRB =
              new guiRadioButton(Intl.intl("Based On") + ":");
         GridBagUtil.add(dlgPanel, tempSurfRB, 0, row, 1, 1, 0, 0, 6,
                         12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(dlgPanel, d_baseMat, 1, row++, 1, 1, 0, 0, 6,
                         0);

         // LinkStatus ties each combo's enabled state to its radio button; getBaseMat reads
         // isEnabled to know which option was chosen.
         LinkStatus.link(tempSurfRB, new Component[] { d_baseMat });
         LinkStatus.link(typeSurfRB, new Component[] { d_surfType });

         // The group makes the two options mutually exclusive.
         ButtonGroup group = new ButtonGroup();
         group.add(typeSurfRB);
         group.add(tempSurfRB);

         // Selecting the type option first leaves the base combo disabled until the user switches.
         typeSurfRB.setSelected(true);
      } else {
         guiLabel typeSurfLab = new guiLabel(Intl.intl("Surface Type") + ":");
         GridBagUtil.add(dlgPanel, typeSurfLab,0, row, 1, 1, 0, 0, 6,
                         12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(dlgPanel, d_surfType, 1, row++, 1, 1, 0, 0, 6,
                         0);
      }
   }

   @Override
   public boolean validateData(boolean showWarn, boolean allowModify) {
      if ( super.validateData(showWarn, allowModify) == false ) {
         return false;
      }

      //---------------------------------------------------------------------
      // Make certain that we have a valid name for this new surface.
      //---------------------------------------------------------------------

      String reqName = d_name.getText();

      // A registered name is rejected before the empty check; an empty name reaches the second
      // check only if it is not itself registered.
      if ( nameInUse(reqName) == true ) {
         String msg = Intl.intl("Surface name already in use.") + "\n" +
                      Intl.intl("Each surface must have a unique name.");
         showMessageBox(msg);
         // Focus is returned so the user can correct the name at once.
         requestFocusHack();
         return false;
      }

      else if ( d_name.getText().length() < 1 ) {
         String msg = Intl.intl("You must name the surface.");
         showMessageBox(msg);
         requestFocusHack();
         return false;
      }

      return true;
   }


   /**
    * This method builds the SurfaceCombo to be used. Most of the details of
    * the SurfaceCombo are handled internally in SurfaceCombo. This routine just
    * gets an instance of it.
    * @param surfMgr Contains the list of surfaces currently available.
    * @param init The surface initially selected.
    * @return A combo box with a pop-down containing all of the surfaces.
    */
   private guiComboBox<Surface> getSurfCombo(SurfaceManager surfMgr, Surface init) {
      return new SurfaceComboBox(surfMgr, init);
   }


   /**
    * Initialize and show the new surface dialog in modal fashion.
    * @return The result of the dialog.
    **/
   @Override
   public int doModal() {
      return super.doModal();
   }


   /**
    * @return The surface name entered by the user.
    */
   @Override
   public String getName() {
      return d_name.getValue();
   }


   /**
    * @return The actual surface selected, if the base surface
    * radio button was selected; otherwise, the type of surface
    * selected by the user.
    */
   public Surface getBaseMat() {
      // Returns null only if neither combo is enabled.
      Surface baseMat = null;

      // The base combo is tested first; when both radio rows exist exactly one combo is enabled,
      // and without them the base combo was disabled in the constructor.
      if ( d_baseMat.isEnabled() == true ) {
         baseMat = d_baseMat.getSelectedItem();
      }

      else if ( d_surfType.isEnabled() == true ) {
         baseMat = d_surfType.getSelectedItem();
      }

      return baseMat;
   }


   /**
    * @return A name that is guaranteed to be unique.
    */
   private String generateUniqueName() {
      // Names come from the domain's registry for Surface, the same registry nameInUse checks.
      return d_surfMgr.getDomain().getNames(Surface.class).generateName();
   }


   /**
    * @param name Name to check for uniqueness.
    * @return True if another surface already has this name; false, otherwise.
    */
   private boolean nameInUse(String name) {
      return d_surfMgr.getDomain().getNames(Surface.class).isRegistered(name);
   }


   /**
    * This is the renderer used for the surface type combo.
    */
   protected class typeCBRenderer extends DefaultListCellRenderer {

      private static final long serialVersionUID = 6096926854130472386L;


      /**
       * The font to use when drawing the name of each surface type in
       * the combo box list.
       */
      private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);


      /**
       * Override updates the properties of the rendering object itself.
       * @param list The list being drawn.
       * @param value Value of the object, in this case, the actual Surface
       *        object.
       * @param index The index of this object. ignored.
       * @param isSelected Indicates if the cell being rendered is currently
       *        selected.
       * @param cellHasFocus Indicates if the cell being rendered has focus.
       * @return The rendering object itself.
       */
      @Override
      public Component getListCellRendererComponent(
         JList list, Object value, int index, boolean isSelected,
         boolean cellHasFocus) {

         // The base class has a lot of the stuff we need
         super.getListCellRendererComponent(list, value, index, isSelected,
                                            cellHasFocus);

         Surface surf = (Surface) value;
         // A null value, such as an empty selection, keeps the text set by the base class.
         if ( surf == null ) {
            return this;
         }

         String name = ((Surface) value).getName();
         // Only the template's name is shown, in bold at size 11, not the default rendering of the
         // object.
         setText(name);
         setFont(d_normalFont);

         return this;
      }
   }
}
