/*
 * Edits a solid pyrolysis reaction in a tabbed dialog: one tab holds a rate panel built here, the
 * other a byproducts panel supplied by the caller. Callers fill it with loadRate and
 * loadByproducts, show it, then read the results back with saveRate and saveByproducts, each of
 * which only forwards to the matching panel. The rate can be given in one of two ways, chosen by a
 * pair of radio buttons: A and E directly, or by matching a rate curve from a reference
 * temperature, heating rate and pyrolysis range. A mass fraction exponent and an optional
 * threshold temperature complete the rate; the threshold value field is enabled only while its
 * exponent parses as non-zero. A MathML equation at the top shows the rate expression, with the
 * user-editable terms drawn in blue.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;

/**
 * Dialog for editing a solid pyrolysis reaction.
 */
public class SolidPyrolysisReacDlg extends guiDialog {

   private static final long serialVersionUID = 3098408654232113512L;

   /**
    * The rate panel.
    */
   private final RatePanel d_ratePanel;
   /**
    * Owned by the caller and passed in; the dialog only shows it as the second tab and forwards
    * byproduct loads and saves to it, so any state it holds is shared with the caller.
    */
   private final MaterialPanel.ByproductsPanel d_byproductsPanel;


   /**
    * The current unit system
    */
   private UnitSystem d_currentUS
      = ((EltaBex)Application.getApp()).getUnitSystem();


   /**
    * Creates the dialog.
    * @param title Dialog title.
    * @param byproductsPanel Byproducts panel.
    */
   public SolidPyrolysisReacDlg(
             String title, MaterialPanel.ByproductsPanel byproductsPanel) {
      // The parent is whatever frame the application reports as active when the dialog is created.
      super(Application.getApp().getActiveFrame(), title, 9);

      d_byproductsPanel = byproductsPanel;

      guiPanel dlgPanel = getDialogPane();

      // The dialog pane holds only this tab pane; the rate tab comes first, then the byproducts
      // tab.
      JTabbedPane tabs = new JTabbedPane();
      dlgPanel.add(tabs);

      d_ratePanel = new RatePanel();
      tabs.addTab(Intl.intl("Rate"), d_ratePanel);

      tabs.addTab(Intl.intl("Byproducts"), d_byproductsPanel);
   }


   /**
    * Panel that allows user to specify the rate.
    */
   private class RatePanel extends guiPanel {

      private static final long serialVersionUID = -7797851926745888581L;

      /**
       * These two buttons decide which specification saveData builds; the fields of the other
       * option are kept but ignored on save.
       */
      private final guiRadioButton d_aNeRB;
      private final guiRadioButton d_rateNtempRB;
      private final ValueField<UnitDouble> d_a;
      private final ValueField<UnitDouble> d_e;
      private final ValueField<UnitDouble> d_temp;
      private final ValueField<UnitDouble> d_heatingRate;
      private final ValueField<UnitDouble> d_pyrolysisRange;
      private final ValueField<UnitDouble> d_thresholdValue;
      private final ValueField<Double> d_massFracExp;
      private final ValueField<Double> d_thresholdTempExp;

      /**
       * Creates the panel.
       */
      public RatePanel() {
         setLayout( new GridBagLayout() );

         int row = 0;

         d_aNeRB = new guiRadioButton(Intl.intl("Specify A and E"));
         d_aNeRB.setSelected(true);
         d_rateNtempRB
            = new guiRadioButton(Intl.intl("Match rate curve") + ":");
         guiLabel tempLbl = new guiLabel(
             Intl.intl("Reference Temperature") + ":");
         d_temp = ValueFields.udFld(UnitSystem.getSource(
                      UnitSystem.TEMP));
         guiLabel heatingRateLbl = new guiLabel(
            Intl.intl("Heating Rate") + ":");
         d_heatingRate = ValueFields.udFld(UnitSystem.getSource(
            UnitSystem.HEATING_RATE));
         guiLabel pyroRangeLbl = new guiLabel(
            Intl.intl("Pyrolysis Range") + ":");
         // The pyrolysis range uses the temperature unit source, the same as the reference and
         // threshold temperatures.
         d_pyrolysisRange = ValueFields.udFld(UnitSystem.getSource(
            UnitSystem.TEMP));
         d_a = ValueFields.udFld(
            UnitSystem.getSource(UnitSystem.REAC_PRE_EXP_FACTOR));
         guiLabel aLab = new guiLabel(
            Intl.intl("A (Pre-exponential Factor)") + ":");
         d_e = ValueFields.udFld(UnitSystem.getSource(
            UnitSystem.ACTIVATION_ENERGY));
         guiLabel eLab = new guiLabel(
            Intl.intl("E (Activation Energy)") + ":");
         guiLabel massFracLab = new guiLabel(Intl.intl(
            "<html>Mass Fraction Exponent (n<sub>s</sub>):</html>"));
         d_massFracExp = ValueFields.doubleFld();
         guiLabel ignExpLab = new guiLabel(
            Intl.intl("<html>Exponent (n<sub>t</sub>):</html>"));
         d_thresholdTempExp = ValueFields.doubleFld();
         guiLabel ignValueLab = new guiLabel(
            Intl.intl("<html>Value (T<sub>thr</sub>):</html>"));
         d_thresholdValue = ValueFields.udFld(UnitSystem.getSource(
                 UnitSystem.TEMP));
         // Null is allowed so the threshold field may be left empty while its exponent is zero;
         // validateData rejects an empty value only while the field is enabled.
         d_thresholdValue.setNullAllowed(true);
         // Reports 10 pixels more height than the component's own preferred size, so the layout
         // reserves that extra space below the formula.
         JMathComponent equation = new JMathComponent() {
             private static final long serialVersionUID =
                 -1752303893278533470L;

             @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    return new Dimension(d.width, d.height + 10);
                }
            };
         TitleSeparator ignTitle
             = new TitleSeparator(Intl.intl("Threshold Temperature"));

         // The equation spans five columns of the first row; each following row pairs a label in
         // column 0 with its field in column 1, with the option fields placed under their radio
         // buttons.
         GridBagUtil.add(this, equation, 0, row++, 5, 1, 12, 12, 6,
             12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_rateNtempRB, 0, row++, 1, 1, 0, 12, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, tempLbl, 0, row, 1, 1, 0, 30, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_temp, 1, row++, 1, 1, 0, 0, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, heatingRateLbl, 0, row, 1, 1, 0, 30, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_heatingRate, 1, row++, 1, 1, 0, 0, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, pyroRangeLbl, 0, row, 1, 1, 0, 30, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_pyrolysisRange, 1, row++, 1, 1, 0, 0, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_aNeRB, 0, row++, 1, 1, 0, 12, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, aLab, 0, row, 1, 1, 0, 30, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_a, 1, row++, 1, 1, 0, 0, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, eLab, 0, row, 1, 1, 0, 30, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_e, 1, row++, 1, 1, 0, 0, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, massFracLab, 0, row, 1, 1, 0, 12, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_massFracExp, 1, row++, 1, 1, 0, 0, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, ignTitle, 0, row++, 2, 1, 0, 12, 6,
            12, 2, 0.0, 0.0,
            17);
         GridBagUtil.add(this, ignExpLab, 0, row, 1, 1, 0, 30, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, d_thresholdTempExp, 1, row++, 1, 1, 0, 0, 6,
            12, 0, 0.0, 0.0, 17);
         GridBagUtil.add(this, ignValueLab, 0, row, 1, 1, 0, 30, 12, 12, 0,
            0.0, 0.0, 17);
         GridBagUtil.add(this, d_thresholdValue, 1, row++, 1, 1, 0, 0, 12,
            12, 0, 0.0, 0.0, 17);

         // The threshold value only applies to a non-zero exponent
         d_thresholdTempExp.addCaretListener(new CaretListener() {
             @Override
             public void caretUpdate(CaretEvent event) {
                 try {
                     if (d_thresholdTempExp.validateData(false, false)) {
                         double x = d_thresholdTempExp.getValue();
                         boolean valid = x != 0.0;
                         ignValueLab.setEnabled(valid);
                         d_thresholdValue.setEnabled(valid);
                     }
                 } catch (NumberFormatException e) {
                 }
             }
         });

         // The button group keeps the two rate options exclusive, and each link ties a button to
         // the labels and fields of its own option.
         ButtonGroup group = new ButtonGroup();
         group.add(d_aNeRB);
         group.add(d_rateNtempRB);
         LinkStatus.link(d_aNeRB, new Component[] { aLab, d_a, eLab, d_e });
         LinkStatus.link(
            d_rateNtempRB,
            new Component[] { tempLbl, d_temp, heatingRateLbl,
                              d_heatingRate, pyroRangeLbl, d_pyrolysisRange });

         // Both options are filled from fresh default objects, so either choice starts with values
         // even though a rate holds only one specification.
         SolidReaction.Rate defRate = new SolidReaction.Rate();
         d_massFracExp.setValue(defRate.d_massFracExponent);
         d_thresholdTempExp.setValue(defRate.d_tempExponent);
         d_thresholdValue.setValue(defRate.d_thresholdTemp);
         d_a.setValue(new SolidReaction.Rate.AESpec().d_a);
         d_e.setValue(new SolidReaction.Rate.AESpec().d_e);
         d_temp.setValue(new SolidReaction.Rate.RefSpec().d_refTemp);
         d_heatingRate.setValue(
            new SolidReaction.Rate.RefSpec().d_heatingRate);
         d_pyrolysisRange.setValue(
            new SolidReaction.Rate.RefSpec().d_pyrolysisRange);

         // The default rate's specification type overrides the earlier setSelected(true), choosing
         // which option starts selected.
         if (defRate.d_spec instanceof SolidReaction.Rate.AESpec) {
            d_aNeRB.setSelected(true);
         }
         else {
            d_rateNtempRB.setSelected(true);
         }

          // Each fragment is a piece of MathML; the symbols the user can edit (A, E, n_s, n_t,
          // T_thr) are wrapped in blue styling.
          String A = "<mstyle mathcolor=\"blue\"><mo>A</mo></mstyle>";
          String E =
              "<mrow><mo>-</mo>"
                  + "<mstyle mathcolor=\"blue\"><mo>E</mo></mstyle>"
                  + "<mo> </mo>"
                  + "</mrow>";
          String massFracN =
              "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>s</mo></msub></mstyle>";
          String masFrac =
              "<mfenced>"
                  + "<mfrac>"
                  +     "<msub><mi>&#961;</mi><mrow><mo>s,i</mo></mrow></msub>"
                  +     "<msub><mi>&#961;</mi><mrow><mo>s0</mo></mrow></msub>"
                  + "</mfrac>"
                  + "</mfenced>";
          String massFracWexp =
              "<msup>" + masFrac + massFracN + "</msup>";
          String exponent =
              "<mrow>"
                  + "<mo>exp</mo>"
                  + "<mfenced>"
                  +   "<mrow>"
                  +     "<mfrac>" + E + "<msub><mo>RT</mo><mo>s</mo></msub></mfrac>"
                  +   "</mrow>"
                  + "</mfenced>"
                  + "</mrow>";
          String ignTemp =
              "<mstyle mathcolor=\"blue\"><msub><mo>T</mo><mo>thr</mo></msub></mstyle>";
          String ignTempN =
              "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>t</mo></msub></mstyle>";
          String max =
              "<mrow>"
                  + "<mo>max</mo>"
                  + "<msup>"
                  +   "<mfenced open=\"[\" close=\"]\">"
                  +     "<mo>0</mo>"
                  +     "<mrow>"
                  +       "<msub><mo>T</mo><mo>s</mo></msub>"
                  +         "<mo>-</mo>"
                  +             ignTemp
                  +     "</mrow>"
                  +   "</mfenced>"
                  +   ignTempN
                  + "</msup>"
                  + "</mrow>";
          // The terms are multiplied left to right: the density ratio raised to n_s, then A, then
          // exp(-E/RT_s), then max[0, T_s - T_thr] raised to n_t, all drawn at 8 mm.
          equation.setContent("<mstyle mathsize=\"8mm\"><mrow>"
                + massFracWexp + A + exponent + max + "</mrow></mstyle>");
      }


      /**
       * Loads the given rate.
       * @param rate Rate to load.
       */
      public void loadData(SolidReaction.Rate rate) {
         // The threshold value is written only for a non-zero exponent; with a zero exponent the
         // field keeps the value it already held.
         d_massFracExp.setValue(rate.d_massFracExponent);
         d_thresholdTempExp.setValue(rate.d_tempExponent);
         if (rate.d_tempExponent != 0.0) {
            d_thresholdValue.setValue(rate.d_thresholdTemp);
         }

         // Any specification that is not an AESpec is cast to RefSpec, so the rate must carry one
         // of these two types. Only the selected option's fields are overwritten.
         if (rate.d_spec instanceof SolidReaction.Rate.AESpec) {
            d_aNeRB.setSelected(true);
            d_a.setValue(((SolidReaction.Rate.AESpec) rate.d_spec).d_a);
            d_e.setValue(((SolidReaction.Rate.AESpec) rate.d_spec).d_e);
         }
         else{
            SolidReaction.Rate.RefSpec spec =
               (SolidReaction.Rate.RefSpec) rate.d_spec;
            d_rateNtempRB.setSelected(true);
            d_heatingRate.setValue(spec.d_heatingRate);
            d_pyrolysisRange.setValue(spec.d_pyrolysisRange);
            d_temp.setValue(spec.d_refTemp);
         }
      }


      /**
       * Saves the rate from the dialog.
       * @return Saved rate.
       */
      public SolidReaction.Rate saveData() {
         // Only the fields of the selected option are read; for example, with "Specify A and E"
         // selected the reference temperature, range and heating rate are ignored.
         SolidReaction.Rate.ISpecification spec;
         if (d_aNeRB.isSelected()) {
            spec = new SolidReaction.Rate.AESpec(
               d_a.getValue(), d_e.getValue());
         }
         else {
            spec = new SolidReaction.Rate.RefSpec(
               d_temp.getValue(), d_pyrolysisRange.getValue(),
               d_heatingRate.getValue());
         }

         // The threshold stays null whenever its field is disabled, that is, whenever the exponent
         // last validated as zero.
         UnitDouble ignValue = null;
         if (d_thresholdValue.isEnabled()) {
            ignValue = d_thresholdValue.getValue();
         }

         // Arguments go in the order mass fraction exponent, threshold temperature exponent,
         // threshold value, specification.
         return new SolidReaction.Rate(
            d_massFracExp.getValue(), d_thresholdTempExp.getValue(),
               ignValue, spec);
      }


      /**
       * Fails if the base checks fail, or if the threshold field is enabled but empty; the message
       * appears only when showWarn is true, and either way the result is false.
       */
      @Override
      public boolean validateData(boolean showWarn, boolean allowModify) {
         if (!super.validateData(showWarn, allowModify)) {
            return false;
         }

         if (d_thresholdValue.isEnabled()
             && d_thresholdValue.getValue() == null)
         {
             if (showWarn) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl(
                    "Threshold temperature value must be specified."));
             }
             return false;
         }

         return true;
      }

   }


   /**
    * Loads the given byproducts.
    * @param rb Byproducts to load.
    * @param currentMat Current material.
    */
   public void loadByproducts(ReacByproducts rb, Material currentMat) {
      // Delegates to the caller's panel, passing the current material with the byproducts.
      d_byproductsPanel.loadData(rb, currentMat);
   }


   /**
    * Saves the byproducts from the dialog.
    * @return Saved byproducts.
    */
   public ReacByproducts saveByproducts() {
      // Returns whatever the shared byproducts panel builds from its current contents.
      return d_byproductsPanel.saveData();
   }


   /**
    * Loads the given reaction rate.
    * @param rate Reaction rate to load.
    */
   public void loadRate(SolidReaction.Rate rate) {
      // Sets the option, exponents and values from the given rate; see loadData for which fields
      // are left untouched.
      d_ratePanel.loadData(rate);
   }


   /**
    * Saves the reaction rate from the dialog.
    * @return Saved reaction rate.
    */
   public SolidReaction.Rate saveRate() {
      // Builds a new rate from the rate tab's current fields through saveData.
      return d_ratePanel.saveData();
   }
}
