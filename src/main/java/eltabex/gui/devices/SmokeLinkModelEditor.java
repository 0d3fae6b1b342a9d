/*
 * Builds a Swing editor that loads a SmokeLinkModel into form fields, tracks whether the user
 * changed anything, and writes the fields back to a model. The constructor lays out a Properties
 * tab and an Advanced tab. On the Properties tab, a combo box switches a CardLayout between a
 * Heskestad panel with one length and a Cleary panel with four coefficients. init fills the fields
 * and clears the modified flag. commit runs save inside a one-time task on the application's task
 * manager, while preview calls save directly. The modified flag, enabled state and observers all
 * live on the shared outer panel.
 */
package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

/**
 * Editor for a <code>SmokeLinkModel</code> object.
 */

public class SmokeLinkModelEditor implements IEditor<SmokeLinkModel>
{
  /**
   * Outer panel returned by getEditorPanel; the editor delegates its modified flag, enabled state,
   * validation and observer list to it.
   */
  private final guiPanel d_edPanel;
  private final guiTextField d_fyi;
  private final ValueField<UnitDouble> d_ot;
  private final ExSpecComboBox d_smokeSpecies;
  private final guiComboBox<String> d_cb;
  private final ValueField<UnitDouble> d_hlen;
  private final ValueField<Double> d_cAlphaC, d_cBetaC, d_cAlphaE, d_cBetaE;
  private final CustomFDSPanel d_customPanel;
  /**
   * These strings are the combo items and the card names. save compares the selected item with ==
   * against them, so the combo must keep returning these same instances.
   */
  private static final String HESKESTAD = intl("Heskestad Model");
  private static final String CLEARY = intl("Cleary Model");

  private static UnitSystem getUnits()
  {
    return EltaBex.getApp().getUnitSystem();
  }

  public SmokeLinkModelEditor()
  {
    guiPanel propPnl = new guiPanel(new GridBagLayout());
    guiLabel fyiLbl = new guiLabel(intl("Description:"));
    d_fyi = new guiTextField();
    d_customPanel = new CustomFDSPanel(6);
    d_ot = ValueFields.udFld(UnitSystem.getSource(UnitSystem.OBSCURATION));

    // Grid row counter. The description sits on row 1, and each ++r starts a new row; the card
    // panel later takes the row below the combo and spans three columns.
    int r = 1;
    GridBagUtil.add(propPnl, fyiLbl, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(propPnl, d_fyi, 1, r, 5, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1.0d, 0.0d, GridBagConstraints.WEST);

    ++r;
    Component otLab = new guiLabel(intl("Obscuration Threshold") + ":");
    GridBagUtil.add(propPnl, otLab, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(propPnl, d_ot, 1, r, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);

    ++r;
    guiLabel smokeSpecLbl = new guiLabel(intl("Smoke Species:"));
    d_smokeSpecies = new ExSpecComboBox(EltaBex.getApp().getMediator().getExSpecList(), null, intl("Default"));
    GridBagUtil.add(propPnl, smokeSpecLbl, 0, r, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(propPnl, d_smokeSpecies, 1, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 1.0d, 0.0d, GridBagConstraints.WEST);

    ++r;
    guiLabel optLab = new guiLabel(intl("Detector Specification") + ":");
    String[] options = new String[]{HESKESTAD, CLEARY};
    d_cb = new guiComboBox<String>(options);
    // Each detector panel is registered under its combo label, so cards.show can find it by the
    // selected item's string.
    final CardLayout cards = new CardLayout(0, 0);
    final guiPanel cardPanel = new guiPanel(cards);
    guiPanel hPanel = new guiPanel(new GridBagLayout());
    guiPanel cPanel = new guiPanel(new GridBagLayout());
    cardPanel.add(hPanel, HESKESTAD);
    cardPanel.add(cPanel, CLEARY);
    cards.addLayoutComponent(hPanel, HESKESTAD);
    cards.addLayoutComponent(cPanel, CLEARY);

    GridBagUtil.add(propPnl, optLab, 0, r, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(propPnl, d_cb, 1, r, 2, 1, 0, 0, 12, 6, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    ++r;
    // The left inset of 30 indents the parameter cards under the combo, and both weights let the
    // card area take spare space.
    GridBagUtil.add(propPnl, cardPanel, 0, r, 3, 1, 0, 30, 0, 0, GridBagConstraints.BOTH, 1.0d, 1.0d, GridBagConstraints.NORTHWEST);

    d_cb.addActionListener(new ActionListener()
    {
      // Starts at HESKESTAD to match the combo's first item. Reference comparison means repeated
      // events for the same item neither flip the card nor mark the editor modified.
      private Object last = HESKESTAD;

      @Override
      public void actionPerformed(ActionEvent evt)
      {
        Object cur = d_cb.getSelectedItem();
        if (cur != last)
        {
          cards.show(cardPanel, d_cb.getSelectedItem().toString());
          // Switching detector type counts as a change even if no parameter field was edited.
          d_edPanel.setModified(true);
          last = cur;
        }
      }
    });

    // Heskestad Detector parameters

    d_hlen = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    Component hlenLab = new guiLabel(intl("Characteristic Length") + ":");
    GridBagUtil.add(hPanel, hlenLab, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(hPanel, d_hlen, 1, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.EAST);
    GridBagUtil.addGlue(hPanel);

    // Cleary detector parameters

    d_cAlphaC = ValueFields.doubleFld();
    d_cBetaC = ValueFields.doubleFld();
    d_cAlphaE = ValueFields.doubleFld();
    d_cBetaE = ValueFields.doubleFld();
    Component alphaCLab = new guiLabel("Alpha C:");
    Component betaCLab = new guiLabel("Beta C:");
    Component alphaELab = new guiLabel("Alpha E:");
    Component betaELab = new guiLabel("Beta E:");
    GridBagUtil.add(cPanel, alphaCLab, 0, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(cPanel, d_cAlphaC, 1, 0, 1, 1, 0, 0, 6, 30, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(cPanel, betaCLab,  0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(cPanel, d_cBetaC, 1, 1, 1, 1, 0, 0, 0, 30, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(cPanel, alphaELab, 2, 0, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(cPanel, d_cAlphaE, 3, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(cPanel, betaELab, 2, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.add(cPanel, d_cBetaE, 3, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0.0d, 0.0d, GridBagConstraints.WEST);
    GridBagUtil.addGlue(cPanel);

    // Empty 12-pixel margin on all sides of the properties form.
    propPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(intl("Properties"), propPnl);
    tabs.addTab(intl("Advanced"), d_customPanel);

    d_edPanel = new guiPanel(new BorderLayout());
    d_edPanel.add(tabs, BorderLayout.CENTER);

    // With no model, this disables the panel and clears the modified flag, so a fresh editor
    // starts empty and unchanged.
    init(null);
  }

  @Override
  public void addObserver(Observer o)
  {
    d_edPanel.addObserver(o);
  }

  @Override
  public void removeObserver(Observer o)
  {
    d_edPanel.removeObserver(o);
  }

  @Override
  public void init(SmokeLinkModel model)
  {
    // Fields can be edited only while a model is loaded.
    d_edPanel.setEnabled(model != null);

    if (model != null)
    {
      d_fyi.setText(model.getFYI());
      // reset both parameter sets to defaults before loading the model's spec
      initSpec(new SmokeLinkModel.Cleary());
      initSpec(new SmokeLinkModel.Heskestad());
      d_ot.setValue(model.getActivationObscuration());
      // The model's spec is applied last, so its values overwrite the defaults and its type ends
      // up selected. For example, with a Cleary spec, the Heskestad length keeps its default and
      // the combo shows CLEARY. A spec of any other type leaves the combo on HESKESTAD from the
      // call above.
      initSpec(model.getSpec());
      d_smokeSpecies.setSelectedItem(model.getSmokeSpecies());
      d_customPanel.load(model);
    }
    // The combo changes made by initSpec fire the listener, which marks the panel modified, so the
    // flag is cleared only after all loading is done.
    d_edPanel.setModified(false);
  }

  /**
   * Selects the combo entry for the spec's type and copies that type's fields into it. For null or
   * any other ISpec type, both instanceof checks fail and nothing changes.
   */
  private void initSpec(SmokeLinkModel.ISpec spec)
  {
    if (spec instanceof SmokeLinkModel.Heskestad)
    {
      SmokeLinkModel.Heskestad hmodel = (SmokeLinkModel.Heskestad) spec;
      d_cb.setSelectedItem(HESKESTAD);
      d_hlen.setValue(hmodel.d_length);
    }
    else if (spec instanceof SmokeLinkModel.Cleary)
    {
      SmokeLinkModel.Cleary cmodel = (SmokeLinkModel.Cleary) spec;
      d_cb.setSelectedItem(CLEARY);
      d_cAlphaC.setValue(cmodel.d_cAlpha);
      d_cBetaC.setValue(cmodel.d_cBeta);
      d_cAlphaE.setValue(cmodel.d_eAlpha);
      d_cBetaE.setValue(cmodel.d_eBeta);
    }
  }

  @Override
  public boolean isModified()
  {
    return d_edPanel.isModified();
  }

  @Override
  public SmokeLinkModel commit(final SmokeLinkModel model)
  {
    // These preconditions are checked only when assertions are enabled.
    assert(model != null);
    assert(isModified());

    // The write to the model goes through the application's task manager as a labelled one-time
    // task rather than being applied directly.
    final Task t = new AOneTimeTask()
    {
      @Override
      public void run()
      {
        save(model);
      }
    };
    EltaBex.getApp().getMediator().getTaskManager().exec(t, intl("Edit Smoke Detector Model"));

    // The flag is cleared as soon as exec returns, so the editor reports unchanged after a commit.
    d_edPanel.setModified(false);
    return model;
  }

  /**
   * Delegates to the outer panel; the two flags are passed through unchanged.
   */
  public boolean validateData(boolean showWarn, boolean allowModify)
  {
    return d_edPanel.validateData(showWarn, allowModify);
  }

  @Override
  public guiPanel getEditorPanel()
  {
    return d_edPanel;
  }

  /**
   * Writes straight into the given object without the task manager and leaves the modified flag as
   * it was; it returns the same object.
   */
  @Override
  public SmokeLinkModel preview(SmokeLinkModel previewObj)
  {
    save(previewObj);
    return previewObj;
  }

  /**
   * Copies every form field into the model. A new spec is built only for the selected detector
   * type, so values left in the hidden card are not saved. If the selection matches neither
   * constant, the model's existing spec is kept.
   */
  private void save(SmokeLinkModel model)
  {
    model.setFYI(d_fyi.getText());
    UnitDouble obs = d_ot.getValue();
    model.setActivationObscuration(obs);
    ExSpec spec = d_smokeSpecies.getSelectedItem();
    model.setSmokeSpecies(spec);
    if (d_cb.getSelectedItem() == HESKESTAD)
    {
      model.setSpec(new SmokeLinkModel.Heskestad(d_hlen.getValue()));
    }
    else if (d_cb.getSelectedItem() == CLEARY)
    {
      model.setSpec(new SmokeLinkModel.Cleary(d_cAlphaC.getValue(),
                                              d_cBetaC.getValue(),
                                              d_cAlphaE.getValue(),
                                              d_cBetaE.getValue()));
    }
    // The Advanced tab's settings are written last, after the properties.
    d_customPanel.save(model);
  }
}
