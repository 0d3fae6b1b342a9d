package eltabex.gui.boundcond;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.variant.Variant;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Editor panel for a Surface; holds the layers panel, the layered-geometry panel and the reaction
 * panel, and reads the unit system once, when the panel is built.
 */
public class SurfacePanel extends guiPanel implements IEditor<Surface> {

   /**
    * Edits a fuel reaction: either governed by the material, or manual with heat release, ignition
    * and an optional heat of vaporization. The ignition and vaporization controls only take effect
    * while "Governed Manually" is selected.
    */
   private class ReactionPanel extends guiPanel {
      /**
       */
      private static final long serialVersionUID = -4713295931358534790L;

      public ReactionPanel() {
         super();

         setLayout(new GridBagLayout());

         d_matRB = new guiRadioButton(Intl.intl("Governed by Material"));
         d_manualRB = new guiRadioButton(Intl.intl("Governed Manually"));

         final TitleSeparator ignitionLab = new TitleSeparator(
               Intl.intl("Ignition"));

         d_burnImRB = new guiRadioButton(Intl.intl("Burn Immediately"));
         d_igniteAtRB = new guiRadioButton(Intl.intl("Ignite at") + ":");
         d_igniteAt = ValueFields.udFld(UnitSystem.getSource(1));

         d_hovCB = new guiCheckBox(Intl.intl("Heat of Vaporization") + ":");
         d_hov = ValueFields
               .udFld(UnitSystem.getSource(46));
         d_hrReactionPanel = new HRPanel(Intl.intl("Heat Release"));

         d_burnAwayCB = new guiCheckBox(
               Intl.intl("Allow obstruction to burn away"));

         final guiPanel extraPanel = new guiPanel();
         extraPanel.setLayout(new GridBagLayout());

         int row = 0;
         GridBagUtil.add(this, d_matRB, 0, row++, 1, 1,
               12, 12, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_manualRB, 0, row++, 1, 1,
               0, 12, 0, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_hrReactionPanel, 0, row++, 0, 1,
               0, 30, 0, 12, 1, 1.0, 0.0);

         int row2 = 0;
         GridBagUtil.add(extraPanel, ignitionLab, 0, row2++, 0, 1,
               6, 12, 6, 12, 2, 1.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_burnImRB, 0, row2++, 1, 1,
               0, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_igniteAtRB, 0, row2, 1, 1,
               0, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil
               .add(extraPanel, d_igniteAt, 1, row2++, 1, 1,
                     0, 0, 6, 12, 2, 0.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_hovCB, 0, row2, 1, 1,
               0, 12, 6, 52, 0, 0.0, 0.0, 17);
         GridBagUtil.add(extraPanel, d_hov, 1, row2++, 1, 1,
               0, 0, 6, 12, 2, 0.0, 0.0, 17);

         GridBagUtil.addGlue(extraPanel);
         GridBagUtil.add(this, extraPanel, 0, row++, 0, 1,
               -6, 30, 6, 12, 1, 1.0, 0.0);
         GridBagUtil.add(this, d_burnAwayCB, 0, row++, 4, 1,
               0, 12, 12, 12, 0, 0.0, 0.0);
         GridBagUtil.addGlue(this);

         ButtonGroup group = new ButtonGroup();
         group.add(d_matRB);
         group.add(d_manualRB);
         d_matRB.setSelected(true);

         group = new ButtonGroup();
         group.add(d_burnImRB);
         group.add(d_igniteAtRB);
         d_burnImRB.setSelected(true);

         LinkStatus.link(d_manualRB, new Component[] { d_hrReactionPanel });
         LinkStatus.link(d_manualRB, new Component[] { extraPanel });
         LinkStatus.link(d_igniteAtRB, new Component[] { d_igniteAt });
         LinkStatus.link(d_hovCB, new Component[] { d_hov });
      }

      /**
       * Resets every control to the defaults of a fresh ManualReac first, so nothing from the
       * previously loaded surface survives. A null reaction leaves the panel in that reset state,
       * with material-governed reaction and immediate burn selected.
       */
      public void loadData(Fuel.IReaction reac, boolean burnAway) {
         d_hrReactionPanel.loadData(null);
         d_matRB.setSelected(true);
         d_burnImRB.setSelected(true);
         // The temperature field is always filled, even when immediate ignition is chosen, so
         // switching to "Ignite at" later shows a sensible starting value.
         d_igniteAt.setValue(new Fuel.ManualReac.TemperatureIgnite().d_temperature);
         d_hov.setValue(new Fuel.ManualReac().d_heatOfVap);
         d_burnAwayCB.setSelected(burnAway);

         if (reac == null) {
            return;
         }

         if (reac instanceof Fuel.MaterialReac) {
            d_matRB.setSelected(true);
            // A material reaction carries no heat release of its own, so the hidden manual panel
            // is filled with a default ManualReac's heat release for the user to start from.
            d_hrReactionPanel.loadData(new Fuel.ManualReac().d_heatRelease);
            d_burnImRB.setSelected(true);
         } else {
            // Any reaction that is not a MaterialReac is taken to be a ManualReac; a third
            // IReaction type would throw ClassCastException here.
            final Fuel.ManualReac mr = (Fuel.ManualReac) reac;
            d_manualRB.setSelected(true);
            d_hrReactionPanel.loadData(mr.d_heatRelease);

            if (mr.d_ignition instanceof Fuel.ManualReac.ImmediateIgnite) {
               d_burnImRB.setSelected(true);
            } else {
               d_igniteAtRB.setSelected(true);
               d_igniteAt
                     .setValue(((Fuel.ManualReac.TemperatureIgnite) mr.d_ignition).d_temperature);
            }

            // A null heat of vaporization means "not set" and is shown as the unchecked box.
            if (mr.d_heatOfVap != null) {
               d_hovCB.setSelected(true);
               d_hov.setValue(mr.d_heatOfVap);
            } else {
               d_hovCB.setSelected(false);
            }
         }
      }

      /**
       * Inverse of loadData. Material mode discards every manual value. An unchecked
       * heat-of-vaporization box saves null, not the field's value.
       */
      public Fuel.IReaction saveData() {
         if (d_matRB.isSelected()) {
            return new Fuel.MaterialReac();
         } else {
            UnitDouble hov;

            if (d_hovCB.isSelected()) {
               hov = (UnitDouble) d_hov.getValue();
            } else {
               hov = null;
            }

            if (d_burnImRB.isSelected()) {
               return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hov,
                     new Fuel.ManualReac.ImmediateIgnite());
            } else {
               return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hov,
                     new Fuel.ManualReac.TemperatureIgnite(
                           (UnitDouble) d_igniteAt.getValue()));
            }
         }
      }

      public boolean burnAway() {
         return d_burnAwayCB.isSelected();
      }

      /**
       * Only hides the checkbox; its selected state is still returned by burnAway().
       */
      public void allowBurnAway(boolean allow) {
         d_burnAwayCB.setVisible(allow);
      }

      @Override
      public boolean validateData(boolean showWarn, boolean allowModify) {
         if (!super.validateData(showWarn, allowModify)) {
            // there is a problem with the panel itself
            return false;
         }

         // Checked only when "Ignite at" is selected, with a zero tolerance, so exactly 5000 K is
         // rejected too. Without showWarn the check still fails, it just does so silently.
         if (d_igniteAtRB.isSelected()
               && ((UnitDouble) d_igniteAt.getValue())
                     .ge(new UnitDouble(5000.0, SI.KELVIN), 0.0)) {
            if (showWarn) {
               JOptionPane
                     .showMessageDialog(
                           EltaBex.getApp().getActiveFrame(),
                           Intl.intl("FDS treats an ignition temperature >= 5000 K (4726.85 \u2103) equivalent to the Burn Immediately option.\n"
                                 + "On the Reaction tab, decrease the ignition temperature under 5000 K, or select the Burn Immediately option."),
                           Intl.intl("The ignition temperature is too high"),
                           JOptionPane.OK_OPTION);
            }
            return false;
         }

         return true;
      }

      private guiRadioButton d_matRB;
      private guiRadioButton d_manualRB;
      private guiRadioButton d_burnImRB;
      private guiRadioButton d_igniteAtRB;
      private ValueField<UnitDouble> d_igniteAt;
      private ValueField<UnitDouble> d_hov;
      private guiCheckBox d_hovCB;
      private HRPanel d_hrReactionPanel;
      private guiCheckBox d_burnAwayCB;
   }

   private final LayersPanel d_layersPanel;

   private final GeomPanelLayered d_GeomPanelLayered;

   /**
    * Captured once when the panel is constructed. The thickness label is built in this unit
    * system's length unit even if the application's unit system changes later.
    */
   private UnitSystem d_currentUS = ((EltaBex) Application.getApp())
         .getUnitSystem();

   /**
    * Chooses the shell geometry through a combo box backed by a CardLayout. The card names are the
    * IGeometry names, so the combo item text alone picks the card.
    */
   private class GeomPanelLayered extends guiPanel {
      /** @serial */
      private static final long serialVersionUID = -6304593908868597087L;

      protected final guiComboBox d_geomCombo; // the combo box that lists all
                                               // the geometries
      protected final CardLayout d_cards;
      protected final guiPanel d_cardPanel;
      protected final guiPanel d_defaultCard, d_cartesianCard, d_sphereCard,
            d_cylinderCard;
      /**
       * Holds the card shown before the current combo change; updateCardData reads it to know
       * which card's values to copy.
       */
      private String d_selected; // name of the card that was last selected
      protected guiLabel d_thickLbl; // label that displays the thickness of the
                                     // part

      public GeomPanelLayered() {
         setLayout(new GridBagLayout());

         d_geomCombo = new guiComboBox(new Object[] {
               IGeometry.DEFAULT.getName(), IGeometry.CARTESIAN.getName(),
               IGeometry.SPHERICAL.getName(), IGeometry.CYLINDRICAL.getName() });

         d_thickLbl = new guiLabel();
         d_thickLbl.setFont(getFont().deriveFont(Font.ITALIC));

         d_defaultCard = new guiPanel();
         d_cartesianCard = new CartesianOptionPanel();
         d_sphereCard = new SphereOptionPanel();
         d_cylinderCard = new CylinderOptionPanel();

         d_cards = new CardLayout();
         d_cardPanel = new guiPanel(d_cards);

         // Fires on both deselect and select, so a single change runs this twice. The second run
         // finds d_selected already updated, which makes it harmless.
         d_geomCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
               d_cards.show(d_cardPanel, (String) d_geomCombo.getSelectedItem());
               updateCardData();
               updateThicknessLbl();
            }
         });

         // Selected before the cards are added, so the first listener call shows a card name that
         // is not registered yet. CardLayout ignores unknown names.
         d_selected = IGeometry.DEFAULT.getName();
         d_geomCombo.setSelectedItem(d_selected);

         d_cardPanel.add(d_defaultCard, IGeometry.DEFAULT.getName());
         d_cardPanel.add(d_cartesianCard, IGeometry.CARTESIAN.getName());
         d_cardPanel.add(d_sphereCard, IGeometry.SPHERICAL.getName());
         d_cardPanel.add(d_cylinderCard, IGeometry.CYLINDRICAL.getName());

         final GridBagHelper gbh = new GridBagHelper(this, true);
         gbh.addRow(new Object[] {
               new guiLabel(Intl.intl("Geometry:")), d_geomCombo });
         gbh.addFilledRow(new guiSeparator());

         // Rows 1 to 3 for the cards and row 4 for the label. These are hard-coded, so rows added
         // through gbh above must not reach past row 0 plus the separator row.
         GridBagUtil.add(this, d_cardPanel, 0, 1, 2, 3,
               12, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_thickLbl, 0, 4, 2, 1,
               0, 30, 6, 12, 0, 0.0, 0.0, 17);
         GridBagUtil.addGlue(this);
      }

      /**
       * Carries shared values from the card being left to the other cards, so switching geometry
       * keeps them. For example, a cylinder's inner radius goes to the sphere card, and its length
       * goes to the cartesian card only when it is a constant Variant. It must run before
       * d_selected is overwritten at the end.
       */
      public void updateCardData() {
         if (d_selected.equals(IGeometry.CARTESIAN.getName())) {
            // move the card's length measurement to the cylindrical card
            final IGeometry cart = ((CartesianOptionPanel) d_cartesianCard)
                  .getGeometry();
            final UnitDouble length = ((IGeometry.Cartesian) cart).length;
            ((CylinderOptionPanel) d_cylinderCard).setLength(length);
         } else if (d_selected.equals(IGeometry.SPHERICAL.getName())) {
            // move the sphere card's inner radius to the cylinder card
            final IGeometry sphere = ((SphereOptionPanel) d_sphereCard)
                  .getGeometry();
            final UnitDouble innerRad = ((IGeometry.Spherical) sphere).innerRadius;
            ((CylinderOptionPanel) d_cylinderCard).setInnerRadius(innerRad);
         } else if (d_selected.equals(IGeometry.CYLINDRICAL.getName())) {
            final IGeometry cylinder = ((CylinderOptionPanel) d_cylinderCard)
                  .getGeometry();
            final UnitDouble innerRad = ((IGeometry.Cylindrical) cylinder).innerRadius;
            final Variant lengthVar = ((IGeometry.Cylindrical) cylinder).lengthVar;
            // move the cylinder card's length measurement to the cartesian card
            if (lengthVar.isConstant()) {
               ((CartesianOptionPanel) d_cartesianCard)
                     .setLength((UnitDouble) lengthVar.val);
            }
            // move the cylinder's innerRadius to the sphere card
            ((SphereOptionPanel) d_sphereCard).setInnerRadius(innerRad);
         }
         d_selected = (String) d_geomCombo.getSelectedItem();
      }

      /**
       * Shows the derived size. For cartesian it is the sum of the layer thicknesses. For sphere
       * and cylinder the inner radius is added: layers of 0.1 and 0.2 with an inner radius of 0.5
       * show "Total Radius: 0.800". Nothing is shown for the default geometry.
       */
      public void updateThicknessLbl() {
         UnitDouble totalThickness = new UnitDouble(0.0,
               d_currentUS.getLengthUnit());
         final NumberFormat nf = new DecimalFormat("#,###,###,##0.000");

         if (d_geomCombo.getSelectedItem().equals(
               IGeometry.DEFAULT.getName())) {
            d_thickLbl.setText("");
         } else if (d_layersPanel.validateData(false, false)) {
            final Pair<List<SurfComposition.SurfLayer>, Double> layerInfo = d_layersPanel
                  .layerData();
            for (final SurfComposition.SurfLayer layer : layerInfo.v1) {
               totalThickness = totalThickness.add(layer.d_thickness);
            }

            if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CARTESIAN.getName())) {
               // Cartesian layers are labeled as half-thickness here, but as full thickness in the
               // invalid-layers branch below.
               d_thickLbl.setText(String.format(
                     Intl.intl("Total Half-Thickness: %s"),
                     totalThickness.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.SPHERICAL.getName())) {
               final IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard)
                     .getGeometry();
               // The inner radius may be null, so it is added only when present. The fallback
               // branch below does not guard against null.
               if (geom.innerRadius != null) {
                  totalThickness = totalThickness.add(geom.innerRadius);
               }
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     totalThickness.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CYLINDRICAL.getName())) {
               final IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard)
                     .getGeometry();
               if (geom.innerRadius != null) {
                  totalThickness = totalThickness.add(geom.innerRadius);
               }
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     totalThickness.format(nf)));
            }
         } else {
            if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CARTESIAN.getName())) {
               d_thickLbl.setText(String.format(
                     Intl.intl("Total Thickness: %s"),
                     totalThickness.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.SPHERICAL.getName())) {
               final IGeometry.Spherical geom = (IGeometry.Spherical) ((SphereOptionPanel) d_sphereCard)
                     .getGeometry();
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     geom.innerRadius.format(nf)));
            } else if (d_geomCombo.getSelectedItem().equals(
                  IGeometry.CYLINDRICAL.getName())) {
               final IGeometry.Cylindrical geom = (IGeometry.Cylindrical) ((CylinderOptionPanel) d_cylinderCard)
                     .getGeometry();
               d_thickLbl.setText(String.format(Intl.intl("Total Radius: %s"),
                     geom.innerRadius.format(nf)));
            }
         }
         repaint();
      }

      /**
       * Always resets to DEFAULT first, then loads the given geometry. A null geometry therefore
       * leaves the combo on DEFAULT.
       */
      public void loadData(final IGeometry geom) {
         final IGeometry defGeom = IGeometry.DEFAULT;
         forceLoad(defGeom);

         if (geom == null) {
            return;
         }

         forceLoad(geom);
      }

      /**
       * d_selected is set before the combo changes, so the item listener's updateCardData copies
       * values from the target card, not from the card shown before the load.
       */
      private void forceLoad(final IGeometry geom) {
         // Instance checks run in this order; a geometry type that is not one of these three falls
         // through to the DEFAULT selection.
         if (geom instanceof IGeometry.Cartesian) {
            d_selected = IGeometry.CARTESIAN.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CartesianOptionPanel) d_cartesianCard)
                  .loadGeometry((IGeometry.Cartesian) geom);
         } else if (geom instanceof IGeometry.Cylindrical) {
            d_selected = IGeometry.CYLINDRICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((CylinderOptionPanel) d_cylinderCard)
                  .loadGeometry((IGeometry.Cylindrical) geom);
         } else if (geom instanceof IGeometry.Spherical) {
            d_selected = IGeometry.SPHERICAL.getName();
            d_geomCombo.setSelectedItem(d_selected);
            ((SphereOptionPanel) d_sphereCard)
                  .loadGeometry((IGeometry.Spherical) geom);
         } else { // default
            d_selected = IGeometry.DEFAULT.getName();
            d_geomCombo.setSelectedItem(d_selected);
         }
      }

      @Override
      public boolean validateData(final boolean showWarn,
            final boolean allowModify) {
         return super.validateData(showWarn, allowModify);
      }

      /**
       * Returns the geometry of the card named by the current combo item; anything else falls back
       * to DEFAULT.
       */
      public IGeometry saveData() {
         if (d_geomCombo.getSelectedItem().equals(
               IGeometry.CARTESIAN.getName())) {
            return ((CartesianOptionPanel) d_cartesianCard).getGeometry();
         }
         if (d_geomCombo.getSelectedItem().equals(
               IGeometry.CYLINDRICAL.getName())) {
            return ((CylinderOptionPanel) d_cylinderCard).getGeometry();
         }
         if (d_geomCombo.getSelectedItem()
               .equals(IGeometry.SPHERICAL.getName())) {
            return ((SphereOptionPanel) d_sphereCard).getGeometry();
         }
         // fall back case
         return IGeometry.DEFAULT;
      }

      // displays the length and width of the shell
      private class CartesianOptionPanel extends guiPanel {
         /**
          */
         private static final long serialVersionUID = 579132339706118256L;

         public CartesianOptionPanel() {
            super(new GridBagLayout());

            final GridBagHelper gbh = new GridBagHelper(this, false);

            // labels and value fields for the length and width
            gbh.addRow(new Object[] { new guiLabel(Intl.intl("Length:")),
                  d_length });
            gbh.addRow(new Object[] { new guiLabel(Intl.intl("Width:")),
                  d_width });
            gbh.finalizeRows();
         }

         // retrieves length and width
         public IGeometry getGeometry() {
            return new IGeometry.Cartesian((UnitDouble) d_length.getValue(),
                  (UnitDouble) d_width.getValue());
         }

         // sets the length and width
         public void loadGeometry(final IGeometry.Cartesian geom) {
            d_length.setValue(geom.length);
            d_width.setValue(geom.width);
         }

         // sets the length of the shell
         public void setLength(final UnitDouble length) {
            d_length.setValue(length);
         }

         private ValueField<UnitDouble> d_length = ValueFields
               .udFld(UnitSystem.getSource(0));
         private ValueField<UnitDouble> d_width = ValueFields
               .udFld(UnitSystem.getSource(0));
      }

      // displays the inner radius of the shell
      private class SphereOptionPanel extends guiPanel {
         /**
          */
         private static final long serialVersionUID = -6509577654014076105L;

         public SphereOptionPanel() {
            super(new GridBagLayout());

            d_innerRadius.addFocusListener(new FocusListener() {
               @Override
               public void focusGained(final FocusEvent e) {
               }

               // if the focus is lost, then the thickness needs to be updated
               @SuppressWarnings("synthetic-access")
               @Override
               public void focusLost(final FocusEvent e) {
                  // The label includes the inner radius, so it is refreshed when editing ends.
                  d_GeomPanelLayered.updateThicknessLbl();
               }
            });

            final GridBagHelper gbh = new GridBagHelper(this, false);

            // create a value field for the shell's inner radius
            gbh.addRow(new Object[] {
                  new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius });
            gbh.finalizeRows();
         }

         // builds a spherical geometry from the inner radius
         public IGeometry getGeometry() {
            // The second Spherical argument is always null here; only the inner radius is edited
            // on this card.
            return new IGeometry.Spherical(
                  (UnitDouble) d_innerRadius.getValue(), null);
         }

         // sets the spherical shell's inner radius
         public void loadGeometry(final IGeometry.Spherical geom) {
            d_innerRadius.setValue(geom.innerRadius);
         }

         // changes only the inner radius because thickness is calculated and
         // can not be set directly
         public void setInnerRadius(final UnitDouble rad) {
            d_innerRadius.setValue(rad);
         }

         /**
          * Field initializers run before the constructor body, so d_innerRadius already exists
          * when the focus listener is attached.
          */
         private ValueField<UnitDouble> d_innerRadius = ValueFields
               .udFld(UnitSystem.getSource(0));
      }

      // displays the inner radius and length of the shell
      private class CylinderOptionPanel extends guiPanel {
         /**
          */
         private static final long serialVersionUID = 6780542549225340270L;

         public CylinderOptionPanel() {
            super(new GridBagLayout());

            // The listener is attached to the inner radius only; editing the length does not
            // change the label.
            d_innerRadius.addFocusListener(new FocusListener() {
               @Override
               public void focusGained(final FocusEvent e) {
               }

               // if the innerRadius field loses focus, the thickness
               // totalThickness needs to be updated
               @SuppressWarnings("synthetic-access")
               @Override
               public void focusLost(final FocusEvent e) {
                  d_GeomPanelLayered.updateThicknessLbl();
               }
            });

            // create a value field and label for the cylinder's length
            d_length = ValueFields
                  .udFld(UnitSystem.getSource(0));
            d_lengthCB = new guiCheckBox(Intl.intl("Length"));
            LinkStatus.link(d_lengthCB, new Component[] { d_length });

            final GridBagHelper gbh = new GridBagHelper(this, false);

            // create a value field and label for the inner radius
            gbh.addRow(new Object[] {
                  new guiLabel(Intl.intl("Inner Radius:")), d_innerRadius });
            gbh.addRow(new Object[] { d_lengthCB, d_length });
            gbh.finalizeRows();
         }

         // Retrieves values for inner radius and length
         public IGeometry getGeometry() {
            return new IGeometry.Cylindrical(
                  (UnitDouble) d_innerRadius.getValue(), null, getLength());
         }

         // finds the cylinder's length measurement
         private Variant getLength() {
            // An unchecked length saves Variant.DEFAULT, not the field value, and loadGeometry
            // maps isDefault back to an unchecked box.
            return d_lengthCB.isSelected() ? Variant
                  .constant((UnitDouble) d_length.getValue()) : Variant.DEFAULT;
         }

         // sets the cylinder's inner radius and length
         public void loadGeometry(final IGeometry.Cylindrical geom) {
            d_innerRadius.setValue(geom.innerRadius);

            if (geom.lengthVar.isDefault()) {
               d_lengthCB.setSelected(false);
            } else {
               // The raw ValueField cast accepts the Variant's untyped val. If that value is not a
               // UnitDouble, the mismatch only surfaces later, when getValue results are cast.
               d_lengthCB.setSelected(true);
               ((ValueField) d_length)
                     .setValue(geom.lengthVar.val);
            }
         }

         // changes only the inner radius because thickness is calculated and
         // can not be set directly
         public void setInnerRadius(final UnitDouble rad) {
            d_innerRadius.setValue(rad);
         }

         // allows the length of the cylinder to be changed
         public void setLength(final UnitDouble length) {
            d_length.setValue(length);
         }

         private ValueField<UnitDouble> d_innerRadius = ValueFields
               .udFld(UnitSystem.getSource(0));
         private ValueField<UnitDouble> d_length;
         private guiCheckBox d_lengthCB;
      }
   }

}
