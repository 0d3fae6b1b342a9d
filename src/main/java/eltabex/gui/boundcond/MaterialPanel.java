/*
 * Edits one Material in a tabbed Swing panel. A type chooser switches between a solid and a
 * liquid-fuel tab set, each with a thermal-properties tab, a pyrolysis tab and a shared advanced
 * tab. init loads a material by resetting every sub-panel to defaults and then filling it from the
 * material, while preview and commit read the visible widgets back into new domain objects stored
 * on that material. Nested panels keep transient state, such as the ramp held by each RampAction
 * and the reaction list of the solid pyrolysis panel, until their saveData builds domain objects
 * from it. Listeners call setModified on edits; init and commit clear the flag afterwards.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.RampFuncDlg;
import eltabex.unitsystem.PyroUnitSrc;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Editor panel for a material.
 */
public class MaterialPanel extends guiPanel implements IEditor<Material> {
   private static final long serialVersionUID = 4894548341602977042L;

   // Dialog layout
   private final guiTextField d_matID;
   private final guiTextField d_fyi;
   /**
    * Holds the SOLID or LIQUID constant; its selection decides which pyrolysis panel appears in
    * the tabs and which one saveMaterial reads, so it must stay in step with the tabs.
    */
   private final guiComboBox<String> d_profileListBox;
   private final JTabbedPane d_tabs;
   private final guiDialog d_parent;
   /**
    * Alias for this panel so the anonymous listeners inside nested panels can mark it modified and
    * parent confirmation dialogs to it.
    */
   private final MaterialPanel d_matPanel;

   // Panels
   private final ThermPropsPanel d_thermPropsPanel;
   private final LiquidPyrolysisPanel d_liquidPyrolysisPanel;
   private final SolidPyrolysisPanel d_solidPyrolysisPanel;
   /**
    * Shared by both type layouts and always placed as the last tab; it reads and writes settings
    * on a one-element set holding the current material.
    */
   private final CustomFDSPanel d_advancedPnl;

   /**
    * Read once at construction; the reaction summary in the solid pyrolysis tab converts heat,
    * pre-exponential factor, activation energy and temperature into this unit system's units.
    */
   private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
   private final MaterialManager d_matMgr;
   private ExSpecList d_exSpecList;
   
   /**
    * Material most recently passed to loadMaterial; residue options in the byproduct tables leave
    * it out, so a material cannot be chosen as its own residue. It stays null until the first
    * load.
    */
   private Material d_currentMaterial;
   
   /**
    * These strings serve both as combo-box items and as tab titles; the item listener and
    * saveMaterial compare the selection against them to pick the panel set.
    */
   public static final String LIQUID = Intl.intl("Liquid Fuel");
   public static final String SOLID = Intl.intl("Solid");
   public static final String THERMAL_PROPERTIES = Intl.intl("Thermal Properties");
   public static final String PYROLYSIS = Intl.intl("Pyrolysis");

   /**
    * All three content panels are created up front and only added to or removed from the tabs
    * later, so their widgets and state persist across type switches.
    */
   public MaterialPanel(guiDialog parent) {
      EltaBex pySim = EltaBex.getApp();
      PyroMod pyMod = pySim.getMediator();
      d_matMgr = pyMod.getMaterialMgr();
      d_exSpecList = pyMod.getExSpecList();
      d_matPanel = this;
      setLayout(new GridBagLayout());
      d_parent = parent;
      guiLabel labID = new guiLabel(Intl.intl("Material ID:"));
      d_matID = new guiTextField();
      // Shown read-only; init fills it from the material name and no method here writes it back.
      d_matID.setEditable(false);

      guiLabel labFYI = new guiLabel(Intl.intl("Description:"));
      d_fyi = new guiTextField();
      d_fyi.setToolTipText("FYI");

      d_thermPropsPanel = new ThermPropsPanel();
      d_liquidPyrolysisPanel = new LiquidPyrolysisPanel();
      d_solidPyrolysisPanel = new SolidPyrolysisPanel();
      d_advancedPnl = new CustomFDSPanel(7);

      // r counts header rows; each post-increment moves the next label and field pair down to the
      // following grid row.
      int r = 0;
      GridBagUtil.add(this, labID, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
            GridBagConstraints.WEST);
      GridBagUtil
            .add(this, d_matID, 1, r++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0, GridBagConstraints.WEST);
      GridBagUtil.add(this, labFYI, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0,
            GridBagConstraints.WEST);
      GridBagUtil
            .add(this, d_fyi, 1, r++, 3, 1, 0, 0, 6, 1, 2, 1.0, 0, GridBagConstraints.WEST);

      d_profileListBox = new guiComboBox(new Object[] {SOLID, LIQUID});
      // Rebuilds the tab set whenever the type changes. d_tabs is assigned further down the
      // constructor, which works because this code only runs on a selection event after
      // construction has finished.
      d_profileListBox.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            String choice = e.getItem().toString();
            // Remembers the current tab index so the user stays in the same position, for example
            // the Pyrolysis tab at index 1 when switching from Solid to Liquid.
            int tabSel = d_tabs.getSelectedIndex();
            d_tabs.removeAll();
            // A type switch counts as an edit even when loadMaterial causes it programmatically;
            // init clears the flag again after loading.
            setModified(true);

            if (choice.equals(LIQUID)) {
               d_tabs.addTab(THERMAL_PROPERTIES, d_thermPropsPanel);
               d_tabs.addTab(PYROLYSIS, d_liquidPyrolysisPanel);
            }
            else if (choice.equals(SOLID)) {
               d_tabs.addTab(THERMAL_PROPERTIES, d_thermPropsPanel);
               d_tabs.addTab(PYROLYSIS, d_solidPyrolysisPanel);
            }
            else {
               d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
            }
            // Advanced is appended after the type-specific tabs, so it is always the last tab.
            d_tabs.addTab(Intl.intl("Advanced"), d_advancedPnl);
            // Restores the remembered index only when more than one tab now exists.
            if (d_tabs.getTabCount() > 1) {
               d_tabs.setSelectedIndex(tabSel);
            }
         }
      });

      guiLabel matTypeLab = new guiLabel(Intl.intl("Material Type") + ":");
      GridBagUtil.add(this, matTypeLab, 0, r, 1, 1, 0, 0, 6, 12, 0, 0.0, 0,
            GridBagConstraints.WEST);
      GridBagUtil.add(this, d_profileListBox, 1, r++, 3, 1, 0, 0, 6, 12, 0, 0,
            0, GridBagConstraints.WEST);

      // Starts with a blank placeholder tab; the real tabs appear once a material is loaded or a
      // type is picked.
      d_tabs = new JTabbedPane();
      d_tabs.addTab(Intl.intl("Properties"), getEmptyPanel());
      d_tabs.setPreferredSize(PyroGuiUtil.determineMinimumTabbedPaneSize(
            d_thermPropsPanel, d_liquidPyrolysisPanel,
            d_solidPyrolysisPanel, d_advancedPnl)); //size to fit the tab panels
      GridBagUtil.add(this, d_tabs, 0, r++, 100, 1, 0, 0, 0, 0, 1, 1.0, 1.0);
      
      // Disabled until init receives a non-null material.
      setEnabled(false);
      setModified(false);
   }

   /**
    * Loads mat into every widget, or just disables the panel when mat is null, leaving whatever
    * was shown before. The modified flag is cleared last because loading can fire combo-box
    * listeners that set it.
    */
   @Override
   public void init(Material mat) {
      setEnabled(mat != null);
      if (mat != null) {
         loadMaterial(mat);
         d_matID.setText(mat.getName());
         d_fyi.setText(mat.getFYI());
      }
      setModified(false);
   }
   
   public void setEnabled(boolean enabled){
      super.setEnabled(enabled);
   }
   
   /**
    * Validates with both the warning and allowModify flags off; on failure it returns null without
    * touching mat, otherwise it writes the widget values into mat and returns that same instance.
    */
   @Override
   public Material preview(Material mat) {
      if (!validateData(false, false)) return null;
      saveMaterial(mat);
      return mat;
   }

   /**
    * Writes the widgets into mat inside a one-time task run through the application's task manager
    * under the label Edit Material, then clears the modified flag. Unlike preview, it does not
    * call validateData itself.
    */
   @Override
   public Material commit(final Material mat) {
      Task t = new AOneTimeTask() {
         @Override
         public void run() {
            saveMaterial(mat);
            mat.setFYI(d_fyi.getText());
         }
      };
      EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Material"));
      setModified(false);
      return mat;
   }
   
   /**
    * Copies the description, then replaces the material's thermal properties and pyrolysis object
    * with ones built from the panels of the selected type; the advanced panel writes its settings
    * last. Only the panel matching the current type is read, so values left in the other pyrolysis
    * panel are not saved.
    */
   private void saveMaterial(Material mat){
      String choice = d_profileListBox.getSelectedItem();
      mat.setFYI(d_fyi.getText());
      if(choice == SOLID){
         mat.setThermalProps(d_thermPropsPanel.saveData());
         mat.setPyrolysis(d_solidPyrolysisPanel.saveData());
      }
      else if(choice == LIQUID){
         mat.setThermalProps(d_thermPropsPanel.saveData());
         mat.setPyrolysis(d_liquidPyrolysisPanel.saveData());
      }
      d_advancedPnl.save(Collections.singleton(mat));  
   }
   
   /**
    * Rebuilds the tabs for mat's type and fills them. Every panel is cleared first so values from
    * a previously loaded material never remain in fields the new one leaves unset.
    */
   private void loadMaterial(Material mat){
      int tabSel = d_tabs.getSelectedIndex();
      d_tabs.removeAll();
      // Set before any panel loads, because the byproduct tables read it to exclude this material
      // from their residue options.
      d_currentMaterial = mat;
  
      clearPanels();
      
      // Any material that is not solid is treated as liquid, and its pyrolysis object is cast to
      // LiquidPyrolysis; another pyrolysis type would throw ClassCastException here.
      if( mat.isSolid()){
         d_tabs.add(THERMAL_PROPERTIES, d_thermPropsPanel);
         d_thermPropsPanel.loadData( mat.getThermalProps() );
         d_tabs.add(PYROLYSIS, d_solidPyrolysisPanel);
         d_solidPyrolysisPanel.loadData( (SolidPyrolysis)mat.getPyrolysis() );
         // When this changes the selection, the item listener rebuilds the tabs again in the same
         // order and sets the modified flag.
         d_profileListBox.setSelectedItem(SOLID);
      }
      else{//should be a LiquidPyrolysis
         d_tabs.add(THERMAL_PROPERTIES, d_thermPropsPanel);
         d_thermPropsPanel.loadData( mat.getThermalProps() );
         d_tabs.addTab(PYROLYSIS, d_liquidPyrolysisPanel);
         d_liquidPyrolysisPanel.loadData( (LiquidPyrolysis)mat.getPyrolysis() );
         d_profileListBox.setSelectedItem(LIQUID);
      }
      // The advanced panel is emptied and then loaded with the material plus its force-write
      // setting as an extra property.
      d_tabs.add(Intl.intl("Advanced"), d_advancedPnl);
      d_advancedPnl.clear();
      d_advancedPnl.load(Collections.singleton(mat),
            new CustomFDSPanel.AdvPropWrapper(mat.isForceWrite(), 
                                              CustomFDSPanel.FORCE_WRITE));
      // Keeps the tab index chosen before loading; for example, the Advanced tab at index 2 stays
      // selected when moving from one material to another.
      if (d_tabs.getTabCount() > 1){
         d_tabs.setSelectedIndex(tabSel);
      }
   }
   
   /**
    * Passing null makes each panel apply only its defaults, which is the early-return branch of
    * their loadData methods.
    */
   private void clearPanels(){
      d_thermPropsPanel.loadData(null);
      d_liquidPyrolysisPanel.loadData(null);
      d_solidPyrolysisPanel.loadData(null);
      d_advancedPnl.clear();
   }
   
   @Override
   public guiPanel getEditorPanel() {
      return this;
   }
   
   
   /**
    * Edits ThermalProps. Density, emissivity and absorption coefficient are plain fields, while
    * specific heat and conductivity are each either a constant or a custom ramp table chosen by a
    * combo box. The sub-panel beside each combo shows the value field or the Edit table button to
    * match, and the custom ramp itself lives in the matching RampAction.
    */
   private class ThermPropsPanel extends guiPanel {
      private static final long serialVersionUID = 8205694290246682343L;
      
      private final ValueField<UnitDouble> d_density;
      private final ValueField<UnitDouble> d_specHeat;
      private final ValueField<UnitDouble> d_conductivity;
      private final ValueField<UnitDouble> d_absCoef;
      private final ValueField<Double> d_emissivity;
      
      private final JButton d_specHeatButton;
      private final JButton d_conductivityButton;
      private final RampAction d_specHeatAction;
      private final RampAction d_condAction;
      
      /**
       * Combo items; their order fixes the index convention used by loadData, saveData and
       * validateRampData: 0 means constant, 1 means custom.
       */
      private final String d_constantID = Intl.intl("Constant");
      private final String d_fromTableID = Intl.intl("Custom"); 
      
      private final guiComboBox d_specHeatComboBox;
      private final guiComboBox d_condComboBox;
      
      private final guiPanel d_specHeatPanel;
      private final guiPanel d_condPanel;
      
      public ThermPropsPanel(){
         setLayout( new GridBagLayout() );
         
         int row = 0;
         
         d_density = ValueFields.udFld(UnitSystem.getSource(UnitSystem.DENSITY));
         
         guiLabel densLab = new guiLabel( Intl.intl("Density") + ":" );
         GridBagUtil.add( this, densLab, 0, row, 2, 1, 12, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_density, 2, row++, 1, 1, 12, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );
                  
         d_specHeat = ValueFields.udFld( UnitSystem.getSource(UnitSystem.SPEC_HEAT) );

         d_specHeatButton = new JButton( Intl.intl("Edit table") + "..." );
         // Keeps the custom specific-heat ramp; the button opens the ramp editor through this
         // action.
         d_specHeatAction = new RampAction( RampInputs.HEAT, UnitSystem.SPEC_HEAT, Intl.intl("Specific heat") );
         d_specHeatButton.addActionListener( d_specHeatAction );

         d_specHeatPanel = new guiPanel();
         guiLabel specHeatLab = new guiLabel( Intl.intl("Specific Heat") );
         d_specHeatPanel.setLayout( new GridBagLayout() );
         d_specHeatPanel.add(d_specHeat);

         d_specHeatComboBox = new guiComboBox( new Object[] { d_constantID, d_fromTableID} );
         // Swaps the value field and the table button in the sub-panel; validate() lays the panel
         // out again so the new child appears.
         d_specHeatComboBox.addItemListener( new ItemListener() {
           @Override
           public void itemStateChanged(ItemEvent e) {
              String choice = e.getItem().toString();
              d_specHeatPanel.removeAll();
              
              if( choice.equals(d_constantID) ) d_specHeatPanel.add(d_specHeat);
              else d_specHeatPanel.add(d_specHeatButton);
              validate();
           }
        });

         GridBagUtil.add( this, specHeatLab, 0, row, 1, 1, 0, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_specHeatComboBox, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST  );
         GridBagUtil.add( this, d_specHeatPanel, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );
         
         d_conductivity = ValueFields.udFld(UnitSystem.getSource(UnitSystem.CONDUCTIVITY));

         d_conductivityButton = new JButton( Intl.intl("Edit table") + "..." );
         // Keeps the custom conductivity ramp, with the same role as the specific-heat action.
         d_condAction = new RampAction( RampInputs.HEAT, UnitSystem.CONDUCTIVITY, Intl.intl("Conductivity") );
         d_conductivityButton.addActionListener( d_condAction );
         
         d_condPanel = new guiPanel();
         d_condPanel.setLayout( new GridBagLayout() );
         d_condPanel.add(d_conductivity);
         
         guiLabel conductivityLab = new guiLabel( Intl.intl("Conductivity") );

         d_condComboBox = new guiComboBox( new Object[] { d_constantID, d_fromTableID} );
         d_condComboBox.addItemListener( new ItemListener() {
           @Override
           public void itemStateChanged(ItemEvent e) {
              String choice = e.getItem().toString();
              d_condPanel.removeAll();
              
              if( choice.equals(d_constantID) ) d_condPanel.add(d_conductivity);
              else d_condPanel.add(d_conductivityButton);
              validate();
           }
        });
         
         GridBagUtil.add( this, conductivityLab, 0, row, 1, 1, 0, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_condComboBox, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST  );
         GridBagUtil.add( this, d_condPanel, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );         
         
         d_emissivity = ValueFields.doubleFld();

         guiLabel emissivityLab = new guiLabel( Intl.intl("Emissivity") + ":" );
         GridBagUtil.add( this, emissivityLab, 0, row, 2, 1, 0, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_emissivity, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST );
         
         d_absCoef = ValueFields.udFld(UnitSystem.getSource(UnitSystem.ABSORPTION_COEFFICIENT));
         
         guiLabel absCoefLab = new guiLabel( Intl.intl("Absorption Coefficient") + ":" );
         GridBagUtil.add( this, absCoefLab, 0, row, 2, 1, 0, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_absCoef, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST  );
         
         GridBagUtil.addGlue(this);
      }
      
      /**
       * Resets every widget to the defaults of a fresh ThermalProps, then overlays tp when it is
       * non-null. The defaults are cast to IHeatBasedValue.Constant, so a new ThermalProps must
       * start with constant specific heat and conductivity.
       */
      public void loadData(ThermalProps tp){
         //harvest default values
         ThermalProps deftp = new ThermalProps();

         d_density.setValue( deftp.d_density );
         
         //zero things out
         d_specHeatAction.d_holdRamp = null;
         d_specHeatComboBox.setSelectedIndex(0);
         // setSelectedIndex fires no item event when index 0 is already selected, so the sub-panel
         // is reset to the value field explicitly.
         d_specHeatPanel.removeAll();
         d_specHeatPanel.add(d_specHeat);
         d_specHeat.setValue( ((IHeatBasedValue.Constant)deftp.d_specificHeat).value );

         d_condAction.d_holdRamp = null;
         d_condComboBox.setSelectedIndex(0);
         d_condPanel.removeAll();
         d_condPanel.add(d_conductivity);
         d_conductivity.setValue( ((IHeatBasedValue.Constant)deftp.d_conductivity).value );
         
         d_emissivity.setValue(deftp.d_emissivity);
         d_absCoef.setValue(deftp.d_absorptionCoeff);
         
         //finally check if there is real data
         if(tp == null) return;
         
         //if we have data, setting values below should be trivial
         d_density.setValue( tp.d_density );
         
         // A value that is not constant is taken as a Custom ramp. The ramp goes into the action,
         // and the combo and sub-panel switch to the table button, while the constant field keeps
         // its default.
         if(tp.d_specificHeat instanceof IHeatBasedValue.Constant){
            d_specHeat.setValue( ((IHeatBasedValue.Constant)tp.d_specificHeat).value );
         }
         else{
            d_specHeatAction.d_holdRamp = ((IHeatBasedValue.Custom)tp.d_specificHeat).value;
            d_specHeatComboBox.setSelectedIndex(1);
            d_specHeatPanel.removeAll();
            d_specHeatPanel.add(d_specHeatButton);
         }
         
         if(tp.d_conductivity instanceof IHeatBasedValue.Constant){
            d_conductivity.setValue( ((IHeatBasedValue.Constant)tp.d_conductivity).value );
         }
         else{
            d_condAction.d_holdRamp = ((IHeatBasedValue.Custom)tp.d_conductivity).value;
            d_condComboBox.setSelectedIndex(1);
            d_condPanel.removeAll();
            d_condPanel.add(d_conductivityButton);
         }
         
         d_emissivity.setValue(tp.d_emissivity);
         d_absCoef.setValue(tp.d_absorptionCoeff);
      }
      
      /**
       * Builds a new ThermalProps from the widgets. A custom entry wraps whatever ramp the action
       * holds, which is null if the user never edited the table; validateData reports that case.
       */
      public ThermalProps saveData(){
         IHeatBasedValue conductivity = null;
         IHeatBasedValue specificheat = null;

         if(d_specHeatComboBox.getSelectedIndex() == 0){
            specificheat = new IHeatBasedValue.Constant( d_specHeat.getValue() );
         }
         else{
            specificheat = new IHeatBasedValue.Custom(d_specHeatAction.d_holdRamp);
         }

         if(d_condComboBox.getSelectedIndex() == 0){
            conductivity = new IHeatBasedValue.Constant( d_conductivity.getValue());
         }
         else{
            conductivity = new IHeatBasedValue.Custom(d_condAction.d_holdRamp);
         }

         return new ThermalProps( conductivity,
                                d_density.getValue(), 
                                specificheat, 
                                d_emissivity.getValue(),
                                d_absCoef.getValue());
      }
      
      /**
       * Runs the inherited checks first, then requires a ramp for each quantity set to Custom. The
       * first failure stops the checks, so at most one warning appears.
       */
      @Override
      public boolean validateData( boolean showWarn, boolean allowModify ) {
         if( !super.validateData(showWarn, allowModify) )
            return false;

         if( !validateRampData(Intl.intl("Specific Heat"), d_specHeatComboBox, d_specHeatButton, d_specHeatAction, showWarn, allowModify) ) 
            return false;
         else if ( !validateRampData(Intl.intl("Conductivity"), d_condComboBox, d_conductivityButton, d_condAction, showWarn, allowModify) )
            return false;
            
         return true;
      }
      
      /**
       * Fails only when Custom is chosen, no ramp is held, and the button is both enabled and
       * visible; a disabled or hidden button skips the check. With allowModify the button takes
       * focus, so the user lands on the missing table.
       */
      private boolean validateRampData( String desc, guiComboBox cb, JButton button, RampAction action, boolean showWarn, boolean allowModify ) {
         if( cb.getSelectedIndex()==1 && action.d_holdRamp == null && button.isEnabled() && button.isVisible()) {
            if( showWarn ) {
               String msg = String.format( Intl.intl("Custom %s table must not be empty."), desc );
               guiDialog.showInvalidEntryMessage(this, msg);
            }
            if(allowModify)
               button.requestFocus();
            return false;
         }
         return true;
      }   
      
   }
   
   /**
    * Edits LiquidPyrolysis: an optional heat of combustion, the boiling temperature that forms the
    * liquid reaction rate, and a byproducts table in its liquid layout.
    */
   private class LiquidPyrolysisPanel extends guiPanel {
      private static final long serialVersionUID = -5577229301363921584L;
      
      private final ValueField<UnitDouble> d_boilTemp;
      private final guiCheckBox d_heatOfCombustCB;
      private final ValueField<UnitDouble> d_heatOfCombust;
      private final ByproductsPanel d_byproductsPanel;
      
      
      public LiquidPyrolysisPanel(){
         setLayout( new GridBagLayout() );
         int row = 0;
         
         d_boilTemp = ValueFields.udFld(UnitSystem.getSource(UnitSystem.TEMP));
         guiLabel boilTempLab = new guiLabel( Intl.intl("Boiling Temperature") + ":" );

         d_heatOfCombustCB = new guiCheckBox( Intl.intl("Heat of Combustion:") );
         d_heatOfCombust = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_OF_COMBUSTION));
         d_heatOfCombust.setNullAllowed(false);
         // Ticking the box with an empty field seeds it with zero, because the field rejects null,
         // and then moves focus to it.
         d_heatOfCombustCB.addActionListener( e -> {
            if( d_heatOfCombust.isEmpty() )
               d_heatOfCombust.setValue( SIUS.newud(0, UnitSystem.HEAT_OF_COMBUSTION ) );
            d_heatOfCombust.requestFocusInWindow();
         } );
         LinkStatus.link( d_heatOfCombustCB, d_heatOfCombust );
         GridBagUtil.add( this, d_heatOfCombustCB, 0, row, 2, 1, 12, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_heatOfCombust, 2, row++, 1, 1, 12, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         
         GridBagUtil.add( this, boilTempLab, 0, row, 2, 1, 0, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_boilTemp, 2, row++, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST );

         TitleSeparator byproducts = new TitleSeparator(Intl.intl("Byproducts"));
         GridBagUtil.add(this, byproducts, 0, row++, 4, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
         
         // false selects the liquid layout: a heat-of-vaporization label with no checkbox, so the
         // heat is always saved.
         d_byproductsPanel = new ByproductsPanel(false);
         GridBagUtil.add( this, d_byproductsPanel, 0, row++, 4, 1, -12, 18, 6, 12, 0, 0, 0, GridBagConstraints.WEST ); 
         
         GridBagUtil.addGlue(this);
   
      }
      
      /**
       * Applies the defaults of a new LiquidPyrolysis first, then overwrites them from liqPyro
       * when it is non-null. The checkbox is ticked exactly when a heat of combustion is present.
       */
      public void loadData(LiquidPyrolysis liqPyro){
         //harvest default values
         LiquidPyrolysis defPyro = new LiquidPyrolysis();
         
         d_heatOfCombustCB.setSelected(defPyro.d_heatOfCombust != null);
         d_heatOfCombust.setValue(defPyro.d_heatOfCombust);
         d_boilTemp.setValue(defPyro.d_reaction.d_rate.d_boilingTemp);
         d_byproductsPanel.loadData(defPyro.d_reaction.d_byproducts, d_currentMaterial);

         //if null, we are done
         if(liqPyro == null) return;
         
         d_heatOfCombustCB.setSelected(liqPyro.d_heatOfCombust != null);
         d_heatOfCombust.setValue(liqPyro.d_heatOfCombust);
         d_boilTemp.setValue(liqPyro.d_reaction.d_rate.d_boilingTemp);
         d_byproductsPanel.loadData(liqPyro.d_reaction.d_byproducts, d_currentMaterial);
         
      }

      /**
       * An unticked box stores no heat of combustion (null); the boiling temperature and the
       * byproducts are always stored.
       */
      public LiquidPyrolysis saveData(){
         UnitDouble hoc = d_heatOfCombustCB.isSelected()? d_heatOfCombust.getValue(): null;

         return new LiquidPyrolysis(hoc,
               new LiquidReaction(
                  new LiquidReaction.Rate(d_boilTemp.getValue()),
                  d_byproductsPanel.saveData()));
      }

   }
   
   /**
    * Byproducts Panel for use in a Tabbed Panel
    */
   public class ByproductsPanel extends guiPanel{
      private static final long serialVersionUID = 4255621731721815087L;
      /**
       * Null in the liquid layout; in the solid layout it decides whether any heat of reaction is
       * saved. The panel as a whole edits ReacByproducts: a heat magnitude with an endothermic or
       * exothermic sign, plus a table of residue fractions.
       */
      private final guiCheckBox d_heatCB;
      private final guiRadioButton d_endo;
      private final guiRadioButton d_exo;
      /**
       * Shows a magnitude only; the radio buttons carry the sign, with exothermic standing for a
       * negative stored heat.
       */
      private ValueField<UnitDouble> d_heatFld;
      
      /**
       * Chooses between the solid layout (checkbox, heat of reaction) and the liquid layout
       * (label, heat of vaporization), and also controls whether warnings switch tabs.
       */
      private boolean d_isSolid;

      private final guiTable d_table;
      
      public ByproductsPanel(boolean isSolid){
         setLayout( new GridBagLayout() );
         int row = 0;

         d_isSolid = isSolid;
         
         guiLabel heatLbl = null;
         if(d_isSolid){
            d_heatCB = new guiCheckBox(Intl.intl("Heat of Reaction") + ":");
            d_heatFld = ValueFields.udFld(DoubleVR.above(0.0, true),SIUS.unit(UnitSystem.HEAT_OF_REACTION), 
                                        UnitSystem.getSource(UnitSystem.HEAT_OF_REACTION));
            d_heatFld.setNullAllowed(false);
            // Seeds an empty field with zero when the box is toggled, since the field does not
            // accept null, and focuses it.
            d_heatCB.addActionListener( e -> {
               if( d_heatFld.isEmpty() )
                  d_heatFld.setValue( SIUS.newud(0, UnitSystem.HEAT_OF_COMBUSTION ) );
               d_heatFld.requestFocusInWindow();
            });
         }
         else{
            d_heatCB = null;
            heatLbl = new guiLabel(Intl.intl("Heat of Vaporization") + ":");
            d_heatFld = ValueFields.udFld(DoubleVR.above(0.0, true),SIUS.unit(UnitSystem.HEAT_OF_VAPORIZATION), 
                                        UnitSystem.getSource(UnitSystem.HEAT_OF_VAPORIZATION));
         }
         
         d_endo = new guiRadioButton(Intl.intl("Endothermic"));
         d_exo = new guiRadioButton(Intl.intl("Exothermic"));
         // Grouping makes the two radio buttons mutually exclusive.
         ButtonGroup group = new ButtonGroup();
         group.add(d_endo);
         group.add(d_exo);

         // The solid layout puts the checkbox in the first cell; the liquid layout puts the plain
         // label there.
         Component heatCmp = d_heatCB != null ? d_heatCB : heatLbl;
         GridBagUtil.add(this, heatCmp, 0, row, 2, 1, 12, 12, 6, 6, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_heatFld, 2, row, 1, 1, 12, 0, 6, 6, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_endo, 4, row, 1, 1, 12, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_exo, 5, row++, 1, 1, 12, 0, 6, 6, 0, 0, 0, GridBagConstraints.WEST);
         
         String[] headers = {Intl.intl("Composition"), Intl.intl("Residue")};
         // Column 0 holds a Double fraction and column 1 an AliasedVal naming a material or
         // species; validateData and saveData cast the cells to exactly these types.
         Class[] classes = {Double.class, AliasedVal.class};
         d_table = guiTableUtil.fixedColumnTable(headers, classes);
         setTableOpts();
         d_table.getColumnModel().getColumn(0).setPreferredWidth(50);
         d_table.getColumnModel().getColumn(1).setPreferredWidth(120);
         int width = d_table.autoSizeColumns(10);
         d_table.setPreferredScrollableViewportSize(new Dimension(width, 10));
         guiTableEditor editor = new guiTableEditor(d_table, 30);
         GridBagUtil.add(this, editor, 0, row++, 6, 1, 
                       0, 12, 6, 12,
                       GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
      
         GridBagUtil.addGlue(this);
         
         if(d_heatCB != null)
            LinkStatus.link( d_heatCB, d_heatFld, d_endo, d_exo );

      }

      /**
       * Offers every material except the one being edited, followed by every species, with both
       * lists sorted through Util.sort and each entry wrapped in AliasedVal for display. It runs
       * again on every load so the options follow the current material and lists; while
       * d_currentMaterial is null, no material is excluded.
       */
      private void setTableOpts(){
         EltaBex pySim = EltaBex.getApp();
         PyroMod pyMod = pySim.getMediator();
         List<Material> mats = Util.sort( pyMod.getMaterialMgr() );
         List<ExSpec> specs = Util.sort( pyMod.getExSpecList() );

         List<AliasedVal<NamedPyroObject>> opts = new ArrayList<AliasedVal<NamedPyroObject>>();
 
         for( Material m : mats ) {
            if( m.equals(d_currentMaterial) )
               continue;
            opts.add(new AliasedVal<NamedPyroObject>(m));
         }
         for( ExSpec e : specs )
            opts.add(new AliasedVal<NamedPyroObject>(e));

         d_table.setColumnOptions( 1, opts );
      }

      /**
       * Checks each row that has at least one filled cell and skips fully blank rows. A missing or
       * negative fraction, or a fraction with no residue, fails at once. A repeated residue only
       * warns: its fraction is left out of the sum and checking continues. The counted fractions
       * must total at most 1.0. Example: (0.6, A), (0.5, A), (0.3, B) warns about row 2 and passes
       * with a sum of 0.9, while (0.6, A), (0.5, B) fails with 1.1.
       */
      public boolean validateData(boolean showWarn, boolean allowModify){
         if( !super.validateData(showWarn, allowModify) )
            return false;

         double compSum = 0.0;
         List<NamedPyroObject> uniqueObjs = new ArrayList<NamedPyroObject>();

         for( int row = 0; row < d_table.getRowCount(); ++row ) {
            Double comp = (Double) d_table.getValueAt( row, 0 );
            AliasedVal alias = (AliasedVal) d_table.getValueAt( row, 1 );
            if( comp == null && alias == null )
               continue;

            if(comp == null || comp < 0){
               procWarning(showWarn, allowModify, Intl.intl("All yield fractions must be greater than zero."));
               return false;
            }

            if(alias == null ) { 
               procWarning(showWarn, allowModify, Intl.intl("All yield values must correspond to a valid residue."));
               return false;
            } 
            else { 
               NamedPyroObject res = (NamedPyroObject)alias.value;
               if( uniqueObjs.contains(res)){
                  procWarning(showWarn, allowModify, String.format(Intl.intl("All residues must be unique. The duplicate residue %s at row %d has been ignored for redundancy."), res.getName(), row+1));
               }
               else {
                  compSum += comp;
                  uniqueObjs.add(res);
               }
            }
            
         } 
         if( compSum > 1.0 ) {
            procWarning(showWarn, allowModify, Intl.intl("All yield values must sum to one or less."));
            return false;
         }
         return true;
      }
      
      /**
       * In the liquid layout with allowModify, brings the liquid pyrolysis tab forward so the user
       * sees the table at fault; the solid layout, shown inside a reaction dialog, skips that
       * step. The message box appears only with showWarn.
       */
      private void procWarning(boolean showWarn, boolean allowModify, String msg){
         if(!d_isSolid && allowModify) {
            d_tabs.setSelectedComponent(d_liquidPyrolysisPanel);
         }
         if( showWarn ) {
            guiDialog.showInvalidEntryMessage(this, msg);
         }
      }
      
      /**
       * Clears the checkbox, selects Endothermic, empties the table and refreshes the residue
       * options, then fills the panel from rb when it is non-null. Rows are inserted in residue
       * order, each fraction beside its residue wrapped in AliasedVal.
       */
      public void loadData(ReacByproducts rb, Material currentMat){
         //zero things out
         if(d_heatCB != null)
            d_heatCB.setSelected(false);
         if( d_heatCB != null )
            d_heatCB.setSelected(false);
         d_endo.setSelected(true);
         d_table.selectAll();
         d_table.removeSelectedRows();
         d_table.clearSelection();
         setTableOpts();

         //if null, we are done
         if(rb == null) return;
         
         ResizableTableModel mod = (ResizableTableModel)d_table.getModel();
         int rowix = 0;
         for( ReacByproducts.Residue r : rb.getResidues() ) {
            Object[] row = new Object[2];
            row[0] = r.d_fraction;
            row[1] = new AliasedVal(r.d_type);
            mod.insertRow(rowix++, row);
         }

         UnitDouble heat;
         // Unit of the heat field's format; the sign test and the zero default both use it, so
         // they match what the field displays.
         Unit u = ((UnitDoubleFormat)d_heatFld.getFormat()).getUnitType().getUnit();
         if( rb.d_heat != null ) {
            if( d_heatCB != null )
               d_heatCB.setSelected( true );
            // A negative stored heat means exothermic, and the field shows its magnitude. Example:
            // a stored -500 appears as 500 with Exothermic selected, while 300 appears as 300 with
            // Endothermic.
            if(rb.d_heat.getValue( u ) < 0 ) {
               heat = rb.d_heat.negate();
               d_exo.setSelected(true);
            } else {
               heat = rb.d_heat;
               d_endo.setSelected(true);
            }
            d_heatFld.setValue( heat );
         }
         else {
            // With no stored heat the field shows zero, and in the solid layout the checkbox stays
            // cleared, so saveData writes no heat.
            d_heatFld.setValue( new UnitDouble(0, u) );
         }
      }
      
      /**
       * Reverses loadData's sign convention and sorts residues into parallel lists, materials with
       * their fractions and species with theirs, for the ReacByproducts constructor.
       */
      public ReacByproducts saveData(){
         UnitDouble heat = null;
         
         // The liquid layout always saves the heat, the solid layout only when the checkbox is
         // ticked. Example: 500 with Exothermic selected is saved as -500.
         if( d_heatCB == null || d_heatCB.isSelected()) {
            heat = d_heatFld.getValue();
            if( heat != null && d_exo.isSelected() ) {
               heat = heat.negate();
            }
         }

         List<Material> mats = new ArrayList<Material>();
         List<ExSpec> specs = new ArrayList<ExSpec>();
         List<Double> nuMats = new ArrayList<Double>();
         List<Double> nuSpecs = new ArrayList<Double>();
         List<NamedPyroObject> uniqueObjs = new ArrayList<NamedPyroObject>();

         for( int row = 0; row < d_table.getRowCount(); ++row ) {
            if( d_table.getValueAt( row, 0 ) != null && d_table.getValueAt(row, 1) != null ) {
               double comp = (Double) d_table.getValueAt( row, 0 );
               NamedPyroObject obj = (NamedPyroObject) ((AliasedVal) d_table.getValueAt( row, 1 )).value;
               // A row is kept only when both cells are set, the fraction is positive and the
               // residue has not appeared in an earlier row. Example: (0.4, M), (0.0, S), (0.2, M)
               // saves only 0.4 for M; the zero row and the repeat are dropped.
               if(comp > 0 && obj != null && !uniqueObjs.contains(obj)){
                  if ( obj instanceof ExSpec){
                     specs.add( (ExSpec) obj );
                     nuSpecs.add( comp );
                  } if ( obj instanceof Material){
                     mats.add( (Material) obj );
                     nuMats.add( comp );
                  }
                  uniqueObjs.add(obj);
               }
            }
         }
         return new ReacByproducts(nuMats, mats, nuSpecs, specs, heat);

      }
   }

   /**
    * Wraps a material or species for the residue column. toString gives a kind prefix followed by
    * the object's name, and equality compares only the wrapped value, so two wrappers of the same
    * object are equal. The constructor casts value to NamedPyroObject, so any other value type
    * throws ClassCastException.
    */
   private static class AliasedVal<ValType> implements Serializable {
      private static final long serialVersionUID = 7935159083378466645L;
      public final ValType value;
      public final String alias;
      public AliasedVal( ValType value ) {
         this.value = value;
         String tempStr = "";
         if(value instanceof ExSpec) tempStr = "[" +  Intl.intl("Species:") + " " + "SPEC] ";
         else if(value instanceof Material) tempStr = "[" +  Intl.intl("Material:") + " " + "MAT] ";
         alias = tempStr + ((NamedPyroObject)value).getName();
      }
      @Override
      public String toString() {
         return alias;
      }
      @Override
      public boolean equals(Object obj) {
         return obj == this || 
               obj instanceof AliasedVal && theUtil.equal(((AliasedVal)obj).value,value);
      }
   }
   
   /**
    * Edits SolidPyrolysis: an optional heat of combustion plus an ordered list of SolidReaction
    * entries. Add and Edit open a reaction dialog that reuses this panel's single solid-layout
    * ByproductsPanel. Selecting a list entry shows its rate equation and byproducts in
    * d_reacDispl, and updateAction keeps the buttons in step with the list and selection.
    */
   private class SolidPyrolysisPanel extends guiPanel implements ListSelectionListener{
      private static final long serialVersionUID = 8606409129533740805L;
      
      private final ValueField<UnitDouble> d_heatOfComb;
      private final guiCheckBox d_heatOfCombCB;
      
      private final JList d_list;
      private final JScrollPane d_jsp;
      
      private guiLabel d_reacLab;
      private guiLabel d_dispByprodLab;
      /**
       * Four display slots shared by the heat value and the residues; updateReacDisplay fills them
       * in order and stops when they run out.
       */
      private guiLabel d_dispByprodLabList[];
      /**
       * Solid-layout byproducts editor handed to every reaction dialog this panel opens.
       */
      private ByproductsPanel d_byproductsPanel;
      private guiPanel d_reacDispl;
      
      private final JButton d_addButton;
      private final JButton d_deleteButton;
      private final JButton d_editButton;
      
      private final JMathComponent d_equation;

      
      public SolidPyrolysisPanel(){
         setLayout( new GridBagLayout() );
         int row = 0;
         
         d_heatOfCombCB = new guiCheckBox( Intl.intl("Heat of Combustion") + ":" );
         d_heatOfComb = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HEAT_OF_COMBUSTION));
         d_heatOfComb.setNullAllowed(false);
         GridBagUtil.add( this, d_heatOfCombCB, 0, row, 2, 1, 12, 12, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         GridBagUtil.add( this, d_heatOfComb, 2, row++, 1, 1, 12, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST );
         // Same zero seeding as in the liquid panel, since this field also rejects null.
         d_heatOfCombCB.addActionListener( e -> {
            if( d_heatOfComb.isEmpty() )
               d_heatOfComb.setValue( SIUS.newud(0, UnitSystem.HEAT_OF_COMBUSTION ) );
            d_heatOfComb.requestFocusInWindow();
         } );
         TitleSeparator reacTitle = new TitleSeparator(Intl.intl("Reactions"));
         GridBagUtil.add(this, reacTitle, 0, row++, 4, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

         d_list = new JList();
         d_list.addListSelectionListener(this);
         d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         
         // Reactions are kept directly as SolidReaction objects in a DefaultListModel; the
         // listeners and saveData cast to these types.
         d_list.setModel(new DefaultListModel());
         d_list.setCellRenderer(new ListRenderer());

         d_jsp = new JScrollPane(d_list);
         d_jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
         d_jsp.setPreferredSize(new Dimension(80, 120));
         
         guiPanel listPanel = new guiPanel(new GridBagLayout());
           
         d_reacDispl = new guiPanel();

         GridBagUtil.add(this, listPanel, 0, row, 1, 1, 0, 12, 6, 0, GridBagConstraints.VERTICAL, 0, 1, GridBagConstraints.WEST);
         GridBagUtil.add(this, d_reacDispl, 1, row, 3, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.NORTHWEST);
         
         guiPanel buttonPanel = new guiPanel(new GridBagLayout());
         
         GridBagUtil.add(listPanel, d_jsp, 0, 0, 1, 1, 0, 0, 12, 12, GridBagConstraints.BOTH, 1, 1);
         GridBagUtil.add(listPanel, buttonPanel, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.BOTH, 1, 0);

         d_addButton = new JButton( Intl.intl("Add") + "..." );
         d_deleteButton = new JButton( Intl.intl("Delete") + "...");
         d_editButton = new JButton( Intl.intl("Edit") + "..." );
        
         GridBagUtil.add(buttonPanel, Box.createGlue(),             0, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1, 1);
         GridBagUtil.add(buttonPanel, d_addButton,                  0, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
         GridBagUtil.add(buttonPanel, d_deleteButton,               0, 1, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
         GridBagUtil.add(buttonPanel, d_editButton,                 0, 2, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0);
         
         d_reacDispl.setLayout(new GridBagLayout());
         int dispRow = 0;
         d_reacLab = new guiLabel( "Reac Name" );
         guiLabel dispRateLab = new guiLabel( Intl.intl("Rate") + ":" );
         // Formula display; the override adds 10 pixels to the preferred height the component
         // reports.
         d_equation = new JMathComponent() {
            private static final long serialVersionUID = 6987145753942876915L;

            @Override
         public Dimension getPreferredSize(){
               Dimension d = super.getPreferredSize();
               return new Dimension(d.width, d.height + 10);
            }
         };
 
         d_dispByprodLab = new guiLabel( Intl.intl("Byproducts") + ":" );
         d_dispByprodLabList = new guiLabel[4];
         for(int i = 0; i< 4; ++i)
            d_dispByprodLabList[i] = new guiLabel("");
         
         GridBagUtil.add(d_reacDispl, d_reacLab, 0, dispRow++, 1, 1, 12, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(d_reacDispl, dispRateLab, 0, dispRow++, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(d_reacDispl, d_equation, 0, dispRow++, 2, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(d_reacDispl, d_dispByprodLab, 0, dispRow, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(d_reacDispl, d_dispByprodLabList[0], 1, dispRow++, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(d_reacDispl, d_dispByprodLabList[1], 1, dispRow++, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(d_reacDispl, d_dispByprodLabList[2], 1, dispRow++, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         GridBagUtil.add(d_reacDispl, d_dispByprodLabList[3], 1, dispRow++, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
         
         GridBagUtil.addGlue(d_reacDispl);
         GridBagUtil.addGlue(this);
         
         LinkStatus.link( d_heatOfCombCB, d_heatOfComb);
         
         d_byproductsPanel = new ByproductsPanel(true);
         
         // Opens an empty reaction dialog; on OK the new reaction is appended, selected, and the
         // panel is marked modified.
         d_addButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               String num = Intl.intl("Edit Pyrolysis Reaction ");
               if(!d_list.isSelectionEmpty()){
                  num += Intl.intl("- Reaction ") + (d_list.getModel().getSize()+1);
               }
               SolidPyrolysisReacDlg dlg = new SolidPyrolysisReacDlg(num, d_byproductsPanel);
               dlg.loadByproducts(null, d_currentMaterial);
               if( dlg.doModal() == guiDialog.OK ) {
                  SolidReaction newReac = new SolidReaction(dlg.saveRate(), dlg.saveByproducts());
                  ((DefaultListModel)d_list.getModel()).addElement(newReac);
                  d_list.setSelectedValue(newReac, false);
                  d_matPanel.setModified(true);
                  updateAction();
               }
            }
         });
         // Edits the selected reaction in a dialog preloaded with its rate and byproducts. On OK a
         // new SolidReaction replaces the old one at the same index rather than changing it in
         // place. The button is enabled only with a selection, so location is a valid index.
         d_editButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               int location = d_list.getSelectedIndex();
               String num = Intl.intl("Edit Pyrolysis Reaction ");
               if(d_list.getModel().getSize()>1){
                  num += Intl.intl("- Reaction ") + (location+1);
               }
               SolidReaction reac = (SolidReaction)d_list.getSelectedValue();
               SolidPyrolysisReacDlg dlg = new SolidPyrolysisReacDlg(num, d_byproductsPanel);
               dlg.loadByproducts(reac.d_byproducts, d_currentMaterial);
               dlg.loadRate(reac.d_rate);
               if( dlg.doModal() == guiDialog.OK ) {
                  SolidReaction newReac = new SolidReaction(dlg.saveRate(), dlg.saveByproducts());
                  ((DefaultListModel)d_list.getModel()).removeElementAt(location);
                  ((DefaultListModel)d_list.getModel()).add(location,newReac);
                  d_list.setSelectedValue(newReac, false);
                  d_matPanel.setModified(true);
                  updateAction();
               }
            }
         }); 
         // Asks for confirmation, then removes the selected reaction, marks the panel modified and
         // refreshes the buttons.
         d_deleteButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               int location = d_list.getSelectedIndex();
               int size = d_list.getModel().getSize();
               String num = Intl.intl("Reaction ");
               if(size>1){
                  num = Intl.intl("Reaction ") + (location+1);
               }
               String msg = Intl.intl("Delete reaction") + ": " + num;
               int option = JOptionPane.showConfirmDialog(d_matPanel, msg, Intl.intl("Confirm Delete"), JOptionPane.OK_CANCEL_OPTION );
               if( option != JOptionPane.OK_OPTION )
                  return;
               ((DefaultListModel)d_list.getModel()).removeElementAt(location);
               if(size>1) d_list.setSelectedIndex(location-1);
               d_matPanel.setModified(true);
               updateAction();
            }
         });
         updateAction();
      }
      
      /**
       * Labels entries by position rather than content. With more than one reaction the entries
       * read Reaction 1, Reaction 2 and so on, and a lone entry shows the bare label. The number
       * is index+1 at render time, so it shifts after a deletion.
       */
      public class ListRenderer extends DefaultListCellRenderer {
         private static final long serialVersionUID = 6888896668195028998L;
   
         @Override
         public Component getListCellRendererComponent(JList list, Object value, int index, 
                                    boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index,
                                                             isSelected, cellHasFocus);
   
            String num = "";
            if(d_list.getModel().getSize()>1){
               num = "" + (index+1);
            }
            ((JLabel)c).setText( Intl.intl("Reaction ") + num);
            return c;
         }
      }      
      
      
      /**
       * Resets to the defaults of a new SolidPyrolysis, empties the list and hides the detail
       * view, then loads sp when it is non-null. The checkbox is ticked only when the heat of
       * combustion is positive in the field's unit, so a zero or negative value loads unticked but
       * still appears in the field.
       */
      public void loadData(SolidPyrolysis sp){
         //zero things out
         SolidPyrolysis defsp = new SolidPyrolysis();
         d_heatOfCombCB.setSelected(false);
         d_heatOfComb.setValue(defsp.d_heatOfCombustion);
         Unit u = ((PyroUnitSrc)((UnitDoubleFormat)d_heatOfComb.getFormat()).getUnitType()).getUnit();
         if(defsp.d_heatOfCombustion != null && defsp.d_heatOfCombustion.getValue( u ) > 0.0)
            d_heatOfCombCB.setSelected(true);

         ((DefaultListModel)d_list.getModel()).removeAllElements();
         // Stays hidden until a reaction is selected.
         d_reacDispl.setVisible(false);
         
         //if null, we are done
         if(sp == null) return;
         
         //if we have data, setting values below should be trivial
         if(sp.d_heatOfCombustion != null && sp.d_heatOfCombustion.getValue( u ) > 0.0){
            d_heatOfCombCB.setSelected(true);
         }
         d_heatOfComb.setValue(sp.d_heatOfCombustion);

         for(SolidReaction sr : sp.getReactions()){
            ((DefaultListModel)d_list.getModel()).addElement(sr);
         }
         int size = d_list.getModel().getSize();
         // Selecting the first reaction fires valueChanged, which shows its details and updates
         // the buttons.
         if(size > 0 )
            d_list.setSelectedIndex(0);
         
         updateAction();
      }

      /**
       * An unticked box stores no heat of combustion; the reactions are copied in list order into
       * a new list.
       */
      public SolidPyrolysis saveData(){
         UnitDouble heatofComb = null;
         if(d_heatOfCombCB.isSelected())
            heatofComb = d_heatOfComb.getValue();
 
         Enumeration reacs = ((DefaultListModel)d_list.getModel()).elements();
         ArrayList<SolidReaction> reacsList = new ArrayList<SolidReaction>(d_list.getModel().getSize());
         while(reacs.hasMoreElements()){
            reacsList.add((SolidReaction)reacs.nextElement());
         }

         
         return new SolidPyrolysis(heatofComb, reacsList);
      }
      
      /**
       * Add is disabled once the list holds 10 reactions, and Edit and Delete need a selection.
       */
      public void updateAction(){
         d_addButton.setEnabled(d_list.getModel().getSize() < 10);
         d_deleteButton.setEnabled(d_list.getSelectedIndex() > -1);
         d_editButton.setEnabled(d_list.getSelectedIndex() > -1);
      }
      
      /**
       * Fills the detail view for the selected reaction, or leaves it hidden when nothing is
       * selected. The byproduct slots are hidden first and then opened one by one: the reaction's
       * heat, if any, takes the first slot and residues follow until all four are used. Example: a
       * heat and five residues show the heat and the first three residues.
       */
      public void updateReacDisplay(){
         int location = d_list.getSelectedIndex();
         d_reacDispl.setVisible(false);
         if(location > -1){
            d_reacDispl.setVisible(true);
            int size = d_list.getModel().getSize();
            String name = Intl.intl("Reaction ");
            if(size>1){
               name = Intl.intl("Reaction ") + (location + 1);
            }
            d_reacLab.setText(name);
            SolidReaction sr = (SolidReaction)((DefaultListModel)d_list.getModel()).getElementAt(location);
            
            d_dispByprodLab.setVisible(false);
            int labelNum=0;
            d_dispByprodLabList[0].setVisible(false);
            d_dispByprodLabList[1].setVisible(false);
            d_dispByprodLabList[2].setVisible(false);
            d_dispByprodLabList[3].setVisible(false);
            int maxEntries = d_dispByprodLabList.length;
            
            UnitDouble heat = sr.d_byproducts.d_heat;
            UnitSystem us = d_currentUS;
            
            Unit heatUnit = us.getHeatOfCombustion();
            
            if(heat != null){
               // The heat is converted to the unit system's heat-of-combustion unit and followed
               // by that unit's name.
               String heatText = ""+heat.getValue( heatUnit );
               heatText += " " + heatUnit.toString();
               d_dispByprodLabList[labelNum].setVisible(true);
               d_dispByprodLabList[labelNum++].setText(heatText);
               d_dispByprodLab.setVisible(true);
            }
            
            for( ReacByproducts.Residue r : sr.d_byproducts.getResidues() ) {
               if(labelNum>=maxEntries) break;
               String str = r.d_fraction+ " " + r.d_type.getName();
               d_dispByprodLabList[labelNum].setVisible(true);
               d_dispByprodLabList[labelNum++].setText(str);
               d_dispByprodLab.setVisible(true);
            }            

            // Rate
            String Ahold = "A";
            String Ehold = "E";
            // MathML fragments opened here and closed once the value is appended, so the numbers
            // render in blue.
            String A = "<mstyle mathcolor=\"blue\"><mo>";
            String E = "<mrow><mo>-</mo><mstyle mathcolor=\"blue\"><mo>";
            
            if(sr.d_rate.d_spec instanceof SolidReaction.Rate.AESpec){
               Ahold =""+((SolidReaction.Rate.AESpec)sr.d_rate.d_spec).d_a.getValue(us.getUnit(UnitSystem.REAC_PRE_EXP_FACTOR));
               Ehold =""+((SolidReaction.Rate.AESpec)sr.d_rate.d_spec).d_e.getValue(us.getActivationEnergy());
            } 
            
            A += Ahold + "</mo></mstyle>";
            E += Ehold + "</mo></mstyle><mo> </mo></mrow>";
   
            // The exponent of the mass-fraction term, taken from the rate and shown in blue.
            String massFracN = "<mstyle mathcolor=\"blue\"><mo>" + sr.d_rate.d_massFracExponent + "</mo></mstyle>";
            String masFrac = "<mfenced><mfrac><msub><mi>&#961;</mi><mrow><mo>s,i</mo></mrow></msub><msub><mi>&#961;</mi><mrow><mo>s</mo><mi>0</mi></mrow></msub></mfrac></mfenced>";
            // The ratio term raised to the rate's mass-fraction exponent.
            String massFracWexp = "<msup>" + masFrac + massFracN + "</msup>";
            // Exponential term holding minus E over R times the subscripted surface temperature.
            String exponent = "<mrow><mo>exp</mo><mfenced><mrow><mfrac>" + E + 
            "<msub><mo>RT</mo><mo>s</mo></msub></mfrac></mrow></mfenced></mrow>";
   
            String max = "";
            // The threshold factor, max[0, T_s minus the threshold temperature] raised to the
            // temperature exponent, is added only when that exponent is non-zero; with an exponent
            // of 0 the term is left out.
            if(sr.d_rate.d_tempExponent != 0.0){
               String ignTemp = "<mstyle mathcolor=\"blue\"><mo>" + sr.d_rate.d_thresholdTemp.getValue(us.getTempUnit()) + "</mo></mstyle>";
               String ignTempN = "<mstyle mathcolor=\"blue\"><mo>" + sr.d_rate.d_tempExponent + "</mo></mstyle>";
               max = "<mrow><mo>max</mo><msup><mfenced open=\"[\" close=\"]\"><mo>0</mo><mrow><msub><mo>T</mo><mo>s</mo></msub><mo>-</mo>" + ignTemp + "</mrow></mfenced>" + ignTempN + "</msup></mrow>";
   
            }
            // The terms are multiplied by juxtaposition in one MathML row and drawn at a size of 4
            // mm.
            d_equation.setContent("<mstyle mathsize=\"" + 4 + "mm" + "\"><mrow>" + massFracWexp + A + exponent + max + "</mrow></mstyle>");
         }
         
      }
      @Override
      public void valueChanged(ListSelectionEvent e) {
         // Skips intermediate events while the selection is still changing, so the display is
         // rebuilt once per change.
         if(e.getValueIsAdjusting()) return;
         updateReacDisplay();
         updateAction();
      }

      
   }   
   
   /**
    * Returns a new blank panel on each call, used as the placeholder tab before a type's panels
    * are shown.
    */
   private guiPanel getEmptyPanel(){
      return new guiPanel();
   }
   
   
   
   /**
    * Button action for one custom table: it opens the ramp editor on the held ramp and keeps the
    * edited result. d_holdRamp is the only copy of the custom ramp, and ThermPropsPanel reads and
    * writes it directly.
    */
   private class RampAction implements ActionListener{
      
      private IRampInput d_defInput;
      /**
       * Unit-system code for the ramp values, passed both to a new empty Ramp and to the editor
       * dialog.
       */
      private int d_valUnit;
      private String d_valDesc;

      public Ramp d_holdRamp;
      
      public RampAction( IRampInput input, int valUnit, String valDesc ){
         d_defInput = input;
         d_valUnit = valUnit;
         d_holdRamp = null;
         d_valDesc = valDesc;
      }
      
      @Override
      public void actionPerformed(ActionEvent e) {
         Ramp preRamp;
         // Without a held ramp, the editor starts from an empty ramp built with the default input
         // and value unit given at construction.
         if(d_holdRamp != null)
            preRamp = d_holdRamp;
         else
            preRamp = new Ramp( Collections.EMPTY_LIST, d_defInput, d_valUnit );

         assert preRamp != null;
         
         RampFuncDlg rampDlg = new RampFuncDlg(preRamp.getDefaultInput(), d_valUnit, d_valDesc, null);
         rampDlg.loadData(preRamp);
         if( rampDlg.doModal() == guiDialog.OK ) {
            Ramp postRamp = rampDlg.getRamp();
            // Only a changed result is stored and marks the panel modified; an equal ramp or a
            // cancelled dialog leaves both the held ramp and the flag unchanged.
            if((preRamp == null && postRamp != null) || 
                  (preRamp != null && postRamp == null) || 
                  (preRamp != null && postRamp != null && !preRamp.equals(postRamp))) {
               d_holdRamp = postRamp;
               setModified(true);
            }
         }
         
      }
      
   }


}
