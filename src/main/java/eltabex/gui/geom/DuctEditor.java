/*
 * Edits one or more HVAC ducts in a properties dialog: load copies the values the selected ducts
 * share into widgets, and save writes them back, leaving a value alone where the ducts differ and
 * the user changed nothing. The main panel holds network ID, FYI, the two end nodes with warning
 * icons, length and cross-section shape. Two extra tabs hold the waypoint list and the flow model.
 * The flow model picks one of five device editors shown as cards. Small property adapter classes
 * let Composite read a value across all ducts and write it to all of them, and save resets
 * properties owned only by devices that were not chosen.
 */
package eltabex.gui.geom;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Composite.AObjectProp;
import eltabex.domain.Composite.IObjectProp;
import eltabex.domain.Property;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuct.AirflowObj;
import eltabex.domain.hvac.HvacDuct.FrictionType;
import eltabex.domain.hvac.HvacDuct.Shape;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;

/**
 * Implements the dialog editor contract for HvacDuct: the dialog calls add to place the main
 * controls and getExtraTabs for the other tabs, then calls load and save around the user's edits;
 * the fields below are the widgets those calls read and write.
 */
public class DuctEditor implements ModelObjectDialog.IEditor<HvacDuct> {
  
  /**
   * Model that supplies the node, fan, aircoil and control lists, the bridges from which duct
   * losses are removed, and the task manager that runs waypoint edits.
   */
  private final PyroMod d_domain;
  /**
   * Name field owned by the dialog; load passes it to each flow-device editor as the name source
   * for its control panel.
   */
  private final guiTextField d_nameFld;
  private final guiTextField d_fyi;
  private final guiTextField d_networkId;
  
  private final ValueField<UnitDouble> d_areaFld;
  private final ValueField<UnitDouble> d_perimeterFld;
  private final ValueField<UnitDouble> d_diaFld;
  private final guiRadioButton d_autoLenRB;
  private final guiRadioButton d_fixedLenRB;
  private final ValueField<UnitDouble> d_lengthFld;
  private final guiRadioButton d_circularBtn;
  private final guiRadioButton d_nonCircularBtn;
  
  /**
   * Node 1 and Node 2 choices, listed from the model's obstructions restricted to HvacNode; they
   * map to slots 0 and 1 of the duct's NODE_ID list.
   */
  private final guiComboBox<HvacNode> d_fromNodeCB;
  private final guiComboBox<HvacNode> d_toNodeCB;
  
  /**
   * Warning icons beside the node combos; updateValidationFlares decides when they show.
   */
  private final guiLabel d_flare1;
  private final guiLabel d_flare2;
  
  private final PointListEditor d_waypointEditor;
  private final guiPanel d_waypointPnl;
  
  private final guiPanel d_flowPnl;
  private final ValueField<UnitDouble> d_forwardLossFld;
  private final ValueField<UnitDouble> d_reverseLossFld;
  private final guiComboBox<FrictionType> d_roughnessTypeCB;
  private final ValueField<UnitDouble> d_roughFld;
  /**
   * Holds the five flow-device editors; its model refuses disabled entries and its listener
   * switches the card panel.
   */
  private final guiComboBox<IFlowDevcEditor> d_flowDevcEditorCB;
  /**
   * Main properties panel; validateData runs the base field checks first, then this editor's own
   * check with an empty duct list, and stops at the first failure. The node listener calls it
   * silently to decide whether the Automatic label may be refreshed.
   */
  private guiPanel d_dlgPanel = new guiPanel() {
    private static final long serialVersionUID = 9115036219863490523L;
    @Override public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify))
        return false;
      if (!DuctEditor.this.validateData(d_dlgPanel, Collections.<HvacDuct>emptyList(), showWarn, allowModify))
        return false;
      return true;
    }
  };
  
  @SuppressWarnings("unchecked")
  public DuctEditor(PyroMod mod, guiTextField nameFld) {
    d_domain = mod;
    d_nameFld = nameFld;
    
    d_networkId = new guiTextField();
    d_networkId.setToolTipText(Intl.intl("HVAC duct Network ID"));
    
    d_fyi = new guiTextField();
    d_fyi.setToolTipText(Intl.intl("FYI"));
    
    d_roughnessTypeCB = new guiComboBox<FrictionType>(FrictionType.values());
    // Shows each friction type's displayName in the list instead of the enum's own text.
    d_roughnessTypeCB.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;
      @Override public Component getListCellRendererComponent(
          JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof FrictionType) {
          FrictionType friction = (FrictionType) value;
          setText(friction.displayName);
        }
        return this;
      }
    });
    
    d_roughFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    d_roughFld.setNullAllowed(true);
    
    // Only EXPLICIT friction uses a numeric roughness, so the field is enabled and visible only
    // for it; a null selection, as when ducts differ, hides it too. The parent is revalidated so
    // the layout closes or reopens the space.
    d_roughnessTypeCB.addItemListener(e -> {
      FrictionType type = d_roughnessTypeCB.getSelectedItem();
      boolean showField = type != null && type.equals(FrictionType.EXPLICIT);
      d_roughFld.setEnabled(showField);
      d_roughFld.setVisible(showField);
      if (d_roughFld.getParent() != null)
        d_roughFld.getParent().validate();
    });
    
    // Set after the listener is registered, so a change here runs the visibility rule above.
    d_roughnessTypeCB.setSelectedItem(FrictionType.EXPLICIT);
    
    d_circularBtn = new guiRadioButton(Intl.intl("Circular"));
    d_nonCircularBtn = new guiRadioButton(Intl.intl("Non-circular"));
    // The group makes the two shape buttons exclusive; load can still clear both when the ducts'
    // shapes differ.
    new guiButtonGroup(new AbstractButton[] { d_circularBtn, d_nonCircularBtn });
    
    guiLabel areaLbl = new guiLabel(Intl.intl("Area:"));
    d_areaFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.AREA));
    guiLabel diaLbl = new guiLabel(Intl.intl("Diameter:"));
    d_diaFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    guiLabel perLbl = new guiLabel(Intl.intl("Perimeter:"));
    d_perimeterFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));

    LinkStatus.link(d_nonCircularBtn, areaLbl, d_areaFld, perLbl, d_perimeterFld);
    LinkStatus.link(d_circularBtn, diaLbl, d_diaFld);
    
    // Nulls are allowed so each dimension field can stay empty when the selected ducts hold
    // different values.
    Stream.of(d_areaFld, d_diaFld, d_perimeterFld).forEach(fld -> fld.setNullAllowed(true));
    
    d_autoLenRB = new guiRadioButton(Intl.intl("Automatic"));
    d_autoLenRB.setToolTipText(Intl.intl("Length is calculated as the distance between the connected nodes."));
    
    d_fixedLenRB = new guiRadioButton(Intl.intl("Fixed:"));
    d_lengthFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.LENGTH));
    d_lengthFld.setNullAllowed(true);
    
    LinkStatus.link(d_fixedLenRB, d_lengthFld);
    new guiButtonGroup(new AbstractButton[] { d_autoLenRB, d_fixedLenRB });
    
    d_fromNodeCB = new PyroComboBox<HvacNode>(mod.getObstructions(), HvacNode.class);
    d_flare1 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
    d_flare1.setToolTipText(Intl.intl("Node must be unique."));
    
    d_toNodeCB = new PyroComboBox<HvacNode>(mod.getObstructions(), HvacNode.class);
    d_flare2 = new guiLabel(PyroGuiUtil.loadEltaBexIcon("bad.png"));
    d_flare2.setToolTipText(Intl.intl("Node must be unique."));
    
    // Any change to either node re-evaluates the warning icons.
    ItemListener flareListener = e -> updateValidationFlares();
    d_fromNodeCB.addItemListener(flareListener);
    d_toNodeCB.addItemListener(flareListener);
    
    // Acts only on a selection, not a deselection, and only when the panel passes a silent
    // validation (no message, no focus change); then the Automatic label gets the new distance.
    ItemListener autoLenLnr = e -> {
      if (e.getStateChange() != ItemEvent.SELECTED)
        return;
      if (!d_dlgPanel.validateData(false, false))
        return;
      updateAutoLbl();
    };
    d_fromNodeCB.addItemListener(autoLenLnr);
    d_toNodeCB.addItemListener(autoLenLnr);
    
    d_forwardLossFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));
    d_reverseLossFld = ValueFields.udFld(UnitSystem.getSource(UnitSystem.UNITLESS));
    Stream.of(d_forwardLossFld, d_reverseLossFld).forEach(fld -> fld.setNullAllowed(true));
    
    // Each editor's panel becomes a card named by its toString, and the combo listener shows the
    // card by that same name, so the five names must differ.
    final CardLayout flowDevcLayout = new CardLayout();
    final List<? extends IFlowDevcEditor> flowDevcEditors = Arrays.asList(
        new NoDevcPnl(),
        new DamperPnl(mod),
        new BasicFanPnl(mod),
        new AircoilPnl(mod),
        new FanPnl(mod));
    
    final guiPanel flowDevcPnl = new guiPanel(flowDevcLayout);
    for (IFlowDevcEditor editor : flowDevcEditors)
      flowDevcPnl.add(editor.getPanel(), editor.toString());
    
    d_flowDevcEditorCB = new guiComboBox<>();
    d_flowDevcEditorCB.setModel(new DefaultComboBoxModel<IFlowDevcEditor>(new Vector<>(flowDevcEditors)) {
      private static final long serialVersionUID = -3777719222507922189L;
      @Override public void setSelectedItem(Object anObject) {
        // Disabled flow devices cannot be selected
        if (anObject instanceof IFlowDevcEditor) {
          IFlowDevcEditor editor = (IFlowDevcEditor) anObject;
          if (!editor.getPanel().isEnabled())
            return;
        }
        
        // A null item is not an editor, so it passes and clears the selection; load relies on this
        // when it selects index -1.
        super.setSelectedItem(anObject);
      }
    });
    
    d_flowDevcEditorCB.addItemListener(new ItemListener() {
      @Override public void itemStateChanged(ItemEvent e) {
        // Only the newly selected item switches the card; the matching deselection event is
        // ignored.
        if (e.getStateChange() != ItemEvent.SELECTED)
          return;
        IFlowDevcEditor editor = (IFlowDevcEditor) e.getItem();
        flowDevcLayout.show(flowDevcPnl, editor.toString());
      }
    });
    
    // Disabled editors are drawn greyed, which shows the user why choosing them has no effect.
    d_flowDevcEditorCB.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 3922086684266902999L;
      @Override public Component getListCellRendererComponent(
          JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        IFlowDevcEditor editor = (IFlowDevcEditor) value;
        if (editor != null)
          setEnabled(editor.getPanel().isEnabled());
        return this;
      }
    });
    
    GridBagHelper gbProps = new GridBagHelper(d_dlgPanel, false);
    gbProps.addFilledRow(new TitleSeparator(Intl.intl("Length")));
    gbProps.addIdentRow(d_autoLenRB, 0);
    gbProps.addIdentRow(d_fixedLenRB, d_lengthFld, 0);
    gbProps.addFilledRow(new TitleSeparator(Intl.intl("Shape")));
    gbProps.indent();
    gbProps.addRow(d_circularBtn, 0);
    gbProps.addIdentRow(diaLbl, d_diaFld, 0);
    gbProps.addRow(d_nonCircularBtn, 0);
    gbProps.addIdentRow(areaLbl, d_areaFld, 0);
    gbProps.addIdentRow(perLbl, d_perimeterFld, 0);
    gbProps.finalizeRows();
    
    d_waypointEditor = new PointListEditor(false, 30);
    d_waypointPnl = new guiPanel();
    GridBagHelper gbWp = new GridBagHelper(d_waypointPnl, true);
    gbWp.addRow(d_waypointEditor,
                new double[] { 1, 1 },
                new int[] { 0, 0 });
    gbWp.finalizeRows();
    
    // Forward and reverse loss are slots 0 and 1 of the duct's LOSS list.
    guiLabel fwdLossLbl = PyroGuiUtil.label(Intl.intl("Foward Loss:"),
                         Intl.intl("The flow loss from Node 1 to Node 2."));
    guiLabel revLossLbl = PyroGuiUtil.label(Intl.intl("Reverse Loss:"),
                         Intl.intl("The flow loss from Node 2 to Node 1."));
    
    d_flowPnl = new guiPanel();
    GridBagHelper gbFlow = new GridBagHelper(d_flowPnl, true);
    gbFlow.addRow(fwdLossLbl, d_forwardLossFld, 0);
    gbFlow.addRow(revLossLbl, d_reverseLossFld, 0);
    gbFlow.addRow(Intl.intl("Roughness:"), d_roughnessTypeCB, d_roughFld, 0);
    gbFlow.addRow(Intl.intl("Flow Device:"), d_flowDevcEditorCB, 0);
    gbFlow.addIdentRow(flowDevcPnl, new int[] { 0, 0 }, new double[] { 1, 1 });
    gbFlow.finalizeRows();
  }
  
  /**
   * Returns true for any input, so the dialog panel's result depends on its field checks and on
   * the flow-device panels' own validateData.
   */
  @Override
  public boolean validateData(Component parent, Collection<? extends HvacDuct> objs,
      boolean showWarn, boolean allowModify) {
    
    return true;
  }
  
  /**
   * With both nodes chosen, the distance from HvacDuct.getDistance, formatted as a length, goes in
   * parentheses after "Automatic"; if either node is missing the plain word is used.
   */
  private void updateAutoLbl() {
    HvacNode fromNode = d_fromNodeCB.getSelectedItem();
    HvacNode toNode = d_toNodeCB.getSelectedItem();
    final String txt;
    if (fromNode != null && toNode != null) {
      UnitDouble dist = HvacDuct.getDistance(fromNode, toNode);
      txt = String.format(Intl.intl("Automatic (%s)"),
                          PyroGuiUtil.format(dist, UnitSystem.LENGTH));
    } else {
      txt = Intl.intl("Automatic");
    }
    
    d_autoLenRB.setText(txt);
  }
  
  /**
   * Each label is followed by its control, and "wrap" ends the row; each node combo shares a small
   * panel with its icon, and the properties panel spans the full width.
   */
  @Override public void add(ModelObjectDialog dlg, guiPanel basePanel) {
    basePanel.add(new guiLabel(Intl.intl("Network ID:")));
    basePanel.add(d_networkId, "wrap");
    basePanel.add(new guiLabel(Intl.intl("FYI:")));
    basePanel.add(d_fyi, "wrap");
    basePanel.add(new guiLabel(Intl.intl("Node 1:")));
    basePanel.add(getPanelForComponents(d_fromNodeCB, d_flare1), "split 2, grow 0, wrap");
    basePanel.add(new guiLabel(Intl.intl("Node 2:")));
    basePanel.add(getPanelForComponents(d_toNodeCB, d_flare2), "split 2, grow 0, wrap");
    basePanel.add(d_dlgPanel, "span, grow");
  }
  
  /**
   * Puts the given components side by side in one MigLayout panel with no insets, so each combo
   * and its icon occupy one cell of the base panel.
   */
  private guiPanel getPanelForComponents(Component... comp) {
    guiPanel panel = new guiPanel(new MigLayout("insets 0, gap 6"));
    for (Component c : comp)
      panel.add(c);
    return panel;
  }

  @Override public String getDialogTitle() {
    return Intl.intl("HVAC Duct Properties");
  }

  @Override public Class<HvacDuct> getType() {
    return HvacDuct.class;
  }

  @Override public List<Pair<String, guiPanel>> getExtraTabs() {
    // The list order is the tab order: Waypoints, then Flow Model.
    return Arrays.asList(
           new Pair<String, guiPanel>(Intl.intl("Waypoints"), d_waypointPnl),
           new Pair<String, guiPanel>(Intl.intl("Flow Model"), d_flowPnl));
  }
  
  @Override public boolean isControllable(HvacDuct obj) {
    return true;
  }
  
  /**
   * same holds only when a node is chosen and both combos hold the same instance (a reference
   * compare). With one duct, an empty combo also raises a flare. For other selection sizes an
   * empty combo is accepted, because save keeps each duct's own node when a combo is empty, so
   * only a shared node is flagged.
   */
  private void updateValidationFlares() {
    boolean same = d_fromNodeCB.getSelectedItem() != null &&
        d_fromNodeCB.getSelectedItem() == d_toNodeCB.getSelectedItem();
    
    if (d_ducts.size() == 1) {
      d_flare1.setVisible(d_fromNodeCB.getSelectedItem() == null
          || (same));
      d_flare2.setVisible(d_toNodeCB.getSelectedItem() == null
          || (same));
    } else {
      d_flare1.setVisible(same);
      d_flare2.setVisible(same);
    }
  }
  
  /**
   * Builds a two-item direction combo in which false reads Node 1 to Node 2 and true reads Node 2
   * to Node 1. This matches the reversed flag written through revProp and revVolFlowProp.
   */
  private static guiComboBox<Boolean> newDirCB() {
    guiComboBox<Boolean> dirCB = new guiComboBox<>(new Boolean[] { false, true });
    DefaultListCellRenderer dirRenderer = new DefaultListCellRenderer() {
      private static final long serialVersionUID = -8808010086343633670L;

      @Override public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value != null) {
          Boolean bval = (Boolean) value;
          String text = bval ?
              Intl.intl("Node 2 to Node 1") :
              Intl.intl("Node 1 to Node 2");
          setText(text);
        }
        return this;
      }
    };
    dirCB.setRenderer(dirRenderer);
    
    return dirCB;
  }
  
  /**
   * A reversed flow direction is stored as a negative volume flow.
   */
  private static class ReverseVolFlowProp extends Composite.AObjectProp<HvacDuct, Boolean> {
    /**
     * Zero in the volume-flux unit, the threshold for deciding the flow's sign.
     */
    private static final UnitDouble ZERO = SIUS.newud(0, UnitSystem.VOLUME_FLUX);
    
    public ReverseVolFlowProp() {
      super(HvacDuct.class);
    }
    
    /**
     * True makes the stored flow negative and false makes it non-negative. The sign is changed
     * only when it does not already match. volflowProp is written before this property in
     * BasicFanPnl.save(), since it replaces the value with its magnitude.
     */
    @Override public void set(HvacDuct obj, Boolean prop) {
      TimeBasedValue<UnitDouble> vf = obj.getVolflow();
      // Example: a stored flow of -2 with prop false gives true != false, so the value is negated
      // to 2 and the ramp function is kept; -2 with prop true already matches and is left
      // unchanged.
      if (vf.val.lt(ZERO, 0) != prop) {
        vf = new TimeBasedValue<>(vf.val.negate(), vf.func);
        obj.setVolflow(vf);
      }
    }

    /**
     * A flow of exactly zero reads as not reversed.
     */
    @Override public Object get(HvacDuct obj) {
      return obj.getVolflow().val.lt(ZERO, 0);
    }
  }
  
  /**
   * Adapter that reads and writes a duct property by its string key, so Composite can compare the
   * property across the selection and assign it to every duct.
   */
  private static class GenericProp<T> extends Composite.AObjectProp<HvacDuct, T> {
    private final String d_propKey;
    
    public GenericProp(String propKey) {
      super(HvacDuct.class);
      d_propKey = propKey;
    }

    @Override public Object get(HvacDuct obj) {
      return obj.getProp(d_propKey);
    }

    @Override public void set(HvacDuct obj, T prop) {
      obj.setProp(d_propKey, prop);
    }
  }
  
  /**
   * Adapter over a getter and setter pair, for values that have their own accessors rather than a
   * keyed property.
   */
  private static class StandardProp<T> extends Composite.AObjectProp<HvacDuct, T> {
    private final Function<HvacDuct, T> d_getter;
    private final BiConsumer<HvacDuct, T> d_setter;
    
    public StandardProp(Function<HvacDuct, T> getter, BiConsumer<HvacDuct, T> setter) {
      super(HvacDuct.class);
      d_setter = setter;
      d_getter = getter;
    }

    @Override public Object get(HvacDuct obj) {
      return d_getter.apply(obj);
    }

    @Override public void set(HvacDuct obj, T prop) {
      d_setter.accept(obj, prop);
    }
  }
  
  /**
   * Adapter for one slot of a list-valued property; get assumes the list is long enough for the
   * index. set copies the list, replaces one slot and writes the copy back, so the duct receives a
   * new list. Example: LOSS [a, b] with index 1 set to c stores the new list [a, c].
   */
  private static class ListProp<T> extends Composite.AObjectProp<HvacDuct, T> {
    private final String d_key;
    private final int d_index;
    
    public ListProp(String key, int index) {
      super(HvacDuct.class);
      d_key = key;
      d_index = index;
    }
    
    @Override public Object get(HvacDuct obj) {
      List<T> vals = (List<T>) obj.getProp(d_key);
      return vals.get(d_index);
    }

    @Override public void set(HvacDuct obj, T prop) {
      List<T> loss = new ArrayList<>((List<T>) obj.getProp(d_key));
      loss.set(d_index, prop);
      obj.setProp(d_key, loss);
    }
  }
  
  /**
   * Slot 0 is the forward loss (Node 1 to Node 2) and slot 1 is the reverse loss, matching the
   * field labels.
   */
  private static class LossProp extends ListProp<UnitDouble> {
    public LossProp(int index) {
      super("LOSS", index);
    }
  }
  
  /**
   * Slot 0 is Node 1 and slot 1 is Node 2.
   */
  private static class NodeProp extends ListProp<HvacNode> {
    public NodeProp(int index) {
      super("NODE_ID", index);
    }
  }
  
  /**
   * Contract for a flow-device card. getDevcType is the AirflowObj stored under
   * opt_none_damper_fan. getProps adds the properties the device owns to a shared set, so save can
   * work out which to reset, and resetProps restores only those still in the given set.
   * updateEnabled runs before each load to decide whether the device can be chosen, and toString
   * is both the display text and the card name.
   */
  private static interface IFlowDevcEditor {
    AirflowObj getDevcType();
    void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc);
    void save(Collection<? extends HvacDuct> ducts);
    String toString();
    guiPanel getPanel();
    void updateEnabled(PyroMod mod);
    void getProps(Set<IObjectProp> props);
    void resetProps(Set<IObjectProp> props, Collection<? extends HvacDuct> ducts);
  }
  
  /**
   * get returns the magnitude, so the field, whose range starts at zero, does not show a negative
   * value. set replaces the value and keeps the ramp function but drops any sign, which
   * revVolFlowProp must then restore.
   */
  private static final IObjectProp<HvacDuct, UnitDouble> volflowProp = new AObjectProp<HvacDuct, UnitDouble>(HvacDuct.class) {
    @Override public Object get(HvacDuct obj) {
      return obj.getVolflow().val.abs();
    }

    @Override public void set(HvacDuct obj, UnitDouble prop) {
      obj.setVolflow(new TimeBasedValue<>(prop, obj.getVolflow().func));
    }
  };
  
  /**
   * Replaces only the ramp function, keeping the stored value and its sign.
   */
  private static final IObjectProp<HvacDuct, TimeFunction> volflowRampProp = new AObjectProp<HvacDuct, TimeFunction>(HvacDuct.class) {
    @Override public Object get(HvacDuct obj) {
      return obj.getVolflow().func;
    }

    @Override public void set(HvacDuct obj, TimeFunction prop) {
      obj.setVolflow(new TimeBasedValue<UnitDouble>(obj.getVolflow().val, prop));
    }
  };
  
  private static final StandardProp<String> fyiProp = new StandardProp<>(
        HvacComponent::getDesc, HvacComponent::setDesc);
  
  /**
   * Network ID text, stored under the NETWORK_ID key.
   */
  private static final GenericProp<String> networkIdProp = new GenericProp<>(
      "NETWORK_ID");
  
  private static final GenericProp<UnitDouble> lossProp = new GenericProp<>("LOSS");
  
  private static final GenericProp<UnitDouble> lengthProp = new GenericProp<>("LENGTH");
  private static final GenericProp<Shape> shapeProp = new GenericProp<>("opt_shape");
  private static final GenericProp<UnitDouble> areaProp = new GenericProp<>("AREA");
  private static final GenericProp<UnitDouble> diamProp = new GenericProp<>("DIAMETER");
  private static final GenericProp<UnitDouble> perimProp = new GenericProp<>("PERIMETER");
  private static final GenericProp<UnitDouble> roughnessProp =
      new GenericProp<UnitDouble>("ROUGHNESS");
  private static final GenericProp<FrictionType> roughTypeProp =
      new GenericProp<FrictionType>("opt_friction_type");
  
  /**
   * Which flow device a duct uses; load compares it with each editor's getDevcType.
   */
  private static final GenericProp<AirflowObj> airflowProp = new GenericProp<AirflowObj>("opt_none_damper_fan");
  private static final ReverseVolFlowProp revVolFlowProp = new ReverseVolFlowProp();
  private static final GenericProp<Boolean> revProp = new GenericProp<>("REVERSE");
  private static GenericProp<HvacAircoil> aircoilProp = new GenericProp<HvacAircoil>(
      "AIRCOIL_ID");
  private static final GenericProp<HvacFan> fanProp = new GenericProp<HvacFan>("FAN_ID");
  
  /**
   * Control activation owned by the Damper, Fan and Aircoil editors; save's reset step keeps it
   * when the chosen device also owns it.
   */
  private static final IObjectProp<HvacDuct, ControlBridge> ctrlProp = ControlSelPnl.getControlProp(HvacDuct.class);
  
  /**
   * Duct collection read by updateValidationFlares; it starts as an empty list.
   */
  private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();
  
  @Override
  public void load(PyroMod domain, Collection<? extends HvacDuct> objs) {
    // Enable states are refreshed first, because the combo model refuses disabled editors and the
    // selection steps below depend on that.
    for (int i = 0; i < d_flowDevcEditorCB.getItemCount(); i++) {
      IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(i);
      editor.updateEnabled(d_domain);
    }
    
    // If the current selection became disabled, for example because no fans are left, it falls
    // back to the first editor.
    IFlowDevcEditor currEditor = d_flowDevcEditorCB.getSelectedItem();
    if (currEditor != null) {
      if (!currEditor.getPanel().isEnabled())
        d_flowDevcEditorCB.setSelectedIndex(0);
    }
    
    // When the FYI texts differ the field shows "<multiple>"; save writes the field only if the
    // user edits it.
    Property<String> fyi = Composite.getProp(fyiProp, objs);
    d_fyi.setText(fyi.orElse(Intl.intl("<multiple>")));
    
    Property<String> networkId = Composite.getProp(networkIdProp, objs);
    d_networkId.setText(networkId.orElse(null));

    // Each combo shows the node the ducts share in that slot, or no selection when they differ.
    guiComboBox<HvacNode>[] nodeCombos = new guiComboBox[] { d_fromNodeCB, d_toNodeCB };
    for (int i = 0; i < nodeCombos.length; i++) {
      Property<HvacNode> node = Composite.getProp(new NodeProp(i), objs);
      nodeCombos[i].setSelectedItem(node.orElse(null));
    }
    
    // There are three states. Mixed lengths clear both radios, so save leaves length alone. A null
    // length means automatic, and the fixed field is preset to 1 m in case the user switches. Any
    // other value means fixed, with that value in the field.
    Property<UnitDouble> len = Composite.getProp(lengthProp, objs);
    if (!len.isUniform()) {
      d_fixedLenRB.setSelected(false);
      d_autoLenRB.setSelected(false);
    } else if (len.get() == null) {
      d_autoLenRB.setSelected(true);
      d_lengthFld.setValue(new UnitDouble(1, SI.METER));
    } else {
      d_fixedLenRB.setSelected(true);
      d_lengthFld.setValue(len.get());
    }
    
    Property<Shape> shape = Composite.getProp(shapeProp, objs);
    // A uniform shape other than the two listed leaves the buttons as they are; mixed shapes clear
    // both, so save skips shape.
    if (shape.isUniform()) {
      switch (shape.get()) {
      case CIRCULAR: d_circularBtn.setSelected(true); break;
      case NON_CIRCULAR: d_nonCircularBtn.setSelected(true); break;
      default:
        break;
      }
    } else {
      d_circularBtn.setSelected(false);
      d_nonCircularBtn.setSelected(false);
    }
    
    // The two arrays are index-aligned: field i shows property i (area, diameter, perimeter).
    ValueField<UnitDouble>[] shapeFlds = new ValueField[] { d_areaFld, d_diaFld, d_perimeterFld };
    GenericProp<UnitDouble>[] shapeProps = new GenericProp[] { areaProp, diamProp, perimProp };
    for (int i = 0; i < shapeFlds.length; i++) {
      Property<UnitDouble> prop = Composite.getProp(shapeProps[i], objs);
      shapeFlds[i].setValue(prop.orElse(null));
    }
    
    @SuppressWarnings("unchecked")
    ValueField<UnitDouble>[] flowFlds = new ValueField[] { d_forwardLossFld, d_reverseLossFld, d_roughFld };
    IObjectProp<HvacDuct, UnitDouble>[] flowProps = new IObjectProp[] { new LossProp(0), new LossProp(1), roughnessProp };
    for (int i = 0; i < flowFlds.length; i++) {
      Property<UnitDouble> prop = Composite.getProp(flowProps[i], objs);
      flowFlds[i].setValue(prop.orElse(null));
    }
    
    Property<FrictionType> friction = Composite.getProp(roughTypeProp, objs);
    d_roughnessTypeCB.setSelectedItem(friction.orElse(null));
    
    Property<AirflowObj> airflow = Composite.getProp(airflowProp, objs);
    // Selects the editor whose type equals the shared device type. Mixed types or no match leave
    // -1, which clears the selection so save makes no device changes.
    int airflowIx = -1;
    if (airflow.isUniform()) {
      for (int i = 0; i < d_flowDevcEditorCB.getItemCount(); i++) {
        IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(i);
        AirflowObj edAirflow = editor.getDevcType();
        if (edAirflow == airflow.get()) {
          airflowIx = i;
          break;
        }
      }
    }
    d_flowDevcEditorCB.setSelectedIndex(airflowIx);
    
    // Every editor loads, not only the selected one, so switching cards shows that device's
    // current values and each editor's validateData sees the loaded ducts.
    for (int i = 0; i < d_flowDevcEditorCB.getItemCount(); i++) {
      IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(i);
      editor.load(objs, d_nameFld);
    }
    
    // Waypoints can be edited only when exactly one duct is loaded; otherwise the editor is
    // emptied and disabled.
    if (objs.size() == 1 && objs.iterator().hasNext()) {
      HvacDuct duct = objs.iterator().next();
      d_waypointEditor.load((Collection) duct.getProp("WAYPOINTS"));
      d_waypointEditor.setEnabled(true);
    } else {
      d_waypointEditor.load(Collections.emptyList());
      d_waypointEditor.setEnabled(false);
    }
    
    // The label is refreshed for the newly loaded nodes, then the modified flag is cleared so that
    // loading does not count as an edit.
    updateAutoLbl();
    d_dlgPanel.setModified(false);
  }
  
  @Override
  public void save(PyroMod domain, Collection<? extends HvacDuct> objs) {
    // The isModified guards keep an untouched "<multiple>" text or a blank mixed value from
    // overwriting every duct.
    if (d_fyi.isModified())
      Composite.setProperty(fyiProp, d_fyi.getText(), objs);
    
    if (d_networkId.isModified())
      Composite.setProperty(networkIdProp, d_networkId.getText(), objs);
    
    // Automatic stores a null length. With neither radio selected (mixed lengths) the length is
    // skipped.
    if (d_autoLenRB.isSelected())
      Composite.setProperty(lengthProp, (UnitDouble) null, objs);
    else if (d_fixedLenRB.isSelected())
      Composite.setProp(lengthProp, Property.ofNullable(d_lengthFld.getValue()), objs);
    
    // Only the dimensions of the chosen shape are written; the other shape's values stay on the
    // duct.
    if (d_circularBtn.isSelected()) {
      Composite.setProperty(shapeProp, Shape.CIRCULAR, objs);
      Composite.setProp(diamProp, Property.ofNullable(d_diaFld.getValue()), objs);
    } else if (d_nonCircularBtn.isSelected()) {
      Composite.setProperty(shapeProp, Shape.NON_CIRCULAR, objs);
      Composite.setProp(areaProp, Property.ofNullable(d_areaFld.getValue()), objs);
      Composite.setProp(perimProp, Property.ofNullable(d_perimeterFld.getValue()), objs);
    }
    
    Composite.setProp(new LossProp(0), Property.ofNullable(d_forwardLossFld.getValue()), objs);
    Composite.setProp(new LossProp(1), Property.ofNullable(d_reverseLossFld.getValue()), objs);
    Composite.setProp(roughnessProp, Property.ofNullable(d_roughFld.getValue()), objs);
    Composite.setProp(roughTypeProp,
        Property.ofNullable(d_roughnessTypeCB.getSelectedItem()), objs);
    
    IFlowDevcEditor flowDevcEditor = d_flowDevcEditorCB.getSelectedItem();
    if (flowDevcEditor != null) {
      // Reset the properties used only by the flow devices that are not selected
      Set<IObjectProp> remProps = new HashSet<>();
      for (int i = 0; i < d_flowDevcEditorCB.getItemCount(); i++) {
        IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(i);
        editor.getProps(remProps);
      }
      
      // Example of switching to Damper: remProps holds flow, ramp, reverse flow, fan, reverse,
      // control and aircoil. Removing the Damper set {control} leaves activation in place, while
      // the fan choice, REVERSE flag, basic-fan flow and aircoil are reset.
      Set<IObjectProp> keepProps = new HashSet<>();
      flowDevcEditor.getProps(keepProps);
      
      remProps.removeAll(keepProps);
      
      // The selected editor is skipped, and each other editor resets only the props still in
      // remProps; a property owned by several unselected editors is reset by each of them.
      for (int i = 0; i < d_flowDevcEditorCB.getItemCount(); i++) {
        if (d_flowDevcEditorCB.getItemAt(i) == flowDevcEditor)
          continue;
        IFlowDevcEditor editor = d_flowDevcEditorCB.getItemAt(i);
        editor.resetProps(remProps, objs);
      }
      
      // The device type is written before the chosen editor saves its own properties.
      Composite.setProperty(airflowProp, flowDevcEditor.getDevcType(), objs);
      flowDevcEditor.save(objs);
    }
    
    // An empty node choice keeps each duct's existing node in that slot, which is how mixed
    // selections keep their own ends.
    HvacNode newNode1 = d_fromNodeCB.getSelectedItem();
    HvacNode newNode2 = d_toNodeCB.getSelectedItem();
    List<HvacDuctLoss> removeLosses = new ArrayList<>();
    
    for (HvacDuct duct : objs) {
      List<HvacNode> oldNodes = (List<HvacNode>) duct.getProp("NODE_ID");
      HvacNode oldNode1 = oldNodes.get(0);
      HvacNode oldNode2 = oldNodes.get(1);
      
      List<HvacNode> newNodes = Arrays.asList(new HvacNode[] {
              newNode1 != null ? newNode1 : oldNode1,
              newNode2 != null ? newNode2 : oldNode2
      });
      
      assert newNode1 == null || d_domain.getObstructions().containsDeep(newNode1);
      assert newNode2 == null || d_domain.getObstructions().containsDeep(newNode2);
      
      // When an old node no longer appears in the duct's new pair, that node's loss bridges for
      // this duct are collected for removal; a node that only moved from slot 1 to slot 2 keeps
      // its losses.
      if (oldNode1 != null && !newNodes.contains(oldNode1))
        removeLosses.addAll(HvacUtil.getDuctLosses(d_domain.getBridges(), oldNode1, duct));
      if (oldNode2 != null && !newNodes.contains(oldNode2))
        removeLosses.addAll(HvacUtil.getDuctLosses(d_domain.getBridges(), oldNode2, duct));
      
      duct.setProp("NODE_ID", newNodes);
    }
    
    // The waypoint change runs through the task manager as a named task, and only for a single
    // duct, matching the enabled state set in load.
    if (objs.size() == 1 && objs.iterator().hasNext()) {
      HvacDuct duct = objs.iterator().next();
      d_domain.getTaskManager().exec(duct.taskSetWaypoints(d_waypointEditor.save()),
                                     Intl.intl("Set HVAC Duct Waypoints"));
    }
    
    // Losses are removed once, after every duct's nodes and the waypoints have been handled.
    d_domain.getBridges().removeAll(removeLosses);
  }
  
  /**
   * Entry for no flow device: it owns no properties, has no enable rule, and loads and saves
   * nothing; load falls back to it at index 0.
   */
  private static class NoDevcPnl extends guiPanel implements IFlowDevcEditor {
    private static final long serialVersionUID = 7170816517958924562L;

    @Override
    public AirflowObj getDevcType() {
      return AirflowObj.NONE;
    }
    
    @Override
    public String toString() {
      return Intl.intl("<none>");
    }

    @Override
    public guiPanel getPanel() {
      return this;
    }

    @Override
    public void updateEnabled(PyroMod mod) {}

    @Override
    public void getProps(Set<IObjectProp> props) {}

    @Override
    public void resetProps(Set<IObjectProp> props, Collection<? extends HvacDuct> ducts) {}

    @Override
    public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {}

    @Override
    public void save(Collection<? extends HvacDuct> ducts) {}
  }
  
  /**
   * Damper device: its only setting is the control activation shown by the embedded control panel.
   */
  private static class DamperPnl extends guiPanel implements IFlowDevcEditor {
    private static final long serialVersionUID = 4536444679561931622L;
    
    private final ControlSelPnl d_controlPnl;
    
    private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();
    
    public DamperPnl(PyroMod mod) {
      d_controlPnl = new ControlSelPnl(mod.getControls());
      
      // Two-column layout; the control panel adds its own rows to this panel.
      setLayout(new MigLayout("insets 0, gap 6", "[][grow]"));
      
      d_controlPnl.add(this);
    }

    @Override
    public AirflowObj getDevcType() {
      return AirflowObj.DAMPER;
    }
    
    @Override public String toString() {
      return Intl.intl("Damper");
    }
    
    @Override
    public guiPanel getPanel() {
      return this;
    }
    
    @Override
    public void updateEnabled(PyroMod mod) {}

    @Override
    public void getProps(Set<IObjectProp> props) {
      props.add(ctrlProp);
    }
    
    @Override
    public void resetProps(Set<IObjectProp> props, Collection<? extends HvacDuct> ducts) {
      // Activation is cleared only while it is still in the reset set, that is, when the chosen
      // device does not own it.
      if (props.contains(ctrlProp))
        Composite.setProperty(ctrlProp, (ControlBridge) null, ducts);
    }

    @Override
    public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
      d_ducts = ducts;
      
      d_controlPnl.setNameSrc(nameSrc, ducts);
      d_controlPnl.load(Composite.getProp(ctrlProp, ducts));
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify))
        return false;
      
      // The check applies only when at least one loaded duct is not already a damper; with no
      // ducts loaded, anyMatch is false and the check is skipped. The activation must then resolve
      // to one value for all ducts.
      if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
        if (!d_controlPnl.save().isUniform())
          return error(showWarn, allowModify, d_controlPnl.getComboBox(),
                       () -> Intl.intl("Activation must be specified."));
      }
      
      return true;
    }
    
    @Override
    public void save(Collection<? extends HvacDuct> ducts) {
      Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
    }
  }
  
  /**
   * Fan device: a chosen HvacFan from the model, a flow direction kept as the REVERSE flag, and a
   * control activation.
   */
  private static class FanPnl extends guiPanel implements IFlowDevcEditor {
    private static final long serialVersionUID = 6320057201436867513L;
    
    private final guiComboBox<HvacFan> d_fanCB;
    private final guiComboBox<Boolean> d_dirCB;
    private final ControlSelPnl d_controlPnl;
    
    private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();
    
    public FanPnl(PyroMod mod) {
      d_fanCB = new PyroComboBox<HvacFan>(mod.getHvacList(), HvacFan.class);
      
      d_dirCB = newDirCB();
      
      d_controlPnl = new ControlSelPnl(mod.getControls());

      setLayout(new MigLayout("insets 0, gap 6", "[][grow]"));
      
      add(new guiLabel(Intl.intl("Fan:")));
      add(d_fanCB, "wrap");
      
      add(new guiLabel(Intl.intl("Flow Direction:")));
      add(d_dirCB, "wrap");
      
      d_controlPnl.add(this);
    }
    
    @Override public AirflowObj getDevcType() {
      return AirflowObj.FAN;
    }
    
    @Override public String toString() {
      return Intl.intl("Fan");
    }
    
    @Override public guiPanel getPanel() {
      return this;
    }
    
    @Override public void updateEnabled(PyroMod mod) {
      // The panel is disabled when the model has no fans, which stops the combo model from
      // selecting it; if fans exist and none is chosen, the first is preselected.
      setEnabled(d_fanCB.getItemCount() > 0);
      if (d_fanCB.getSelectedIndex() < 0) {
        if (d_fanCB.getItemCount() > 0)
          d_fanCB.setSelectedIndex(0);
      }
    }
    
    @Override
    public void getProps(Set<IObjectProp> props) {
      props.add(fanProp);
      props.add(revProp);
      props.add(ctrlProp);
    }
    
    @Override
    public void resetProps(Set<IObjectProp> props, Collection<? extends HvacDuct> ducts) {
      // Reset values are no fan, forward direction and no control.
      if (props.contains(fanProp))
        Composite.setProperty(fanProp, null, ducts);
      if (props.contains(revProp))
        Composite.setProperty(revProp, false, ducts);
      if (props.contains(ctrlProp))
        Composite.setProperty(ctrlProp, null, ducts);
    }
    
    @Override
    public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
      d_ducts = ducts;
      
      Property<HvacFan> fan = Composite.getProp(fanProp, ducts);
      d_fanCB.setSelectedItem(fan.orElse(null));
      Property<Boolean> rev = Composite.getProp(revProp, ducts);
      d_dirCB.setSelectedItem(rev.orElse(null));
      d_controlPnl.setNameSrc(nameSrc, ducts);
      Property<ControlBridge> control = Composite.getProp(ctrlProp, ducts);
      d_controlPnl.load(control);
    }
    
    @Override public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify))
        return false;
      
      // Runs only when some loaded duct is not already a fan; fan, direction and activation are
      // checked in that order, and the first failure is reported.
      if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
        if (d_fanCB.getSelectedItem() == null)
          return error(showWarn, allowModify, d_fanCB, () -> Intl.intl("A fan must be chosen."));
        if (d_dirCB.getSelectedItem() == null)
          return error(showWarn, allowModify, d_dirCB, () -> Intl.intl("A Flow Direction must be chosen."));
        
        if (!d_controlPnl.save().isUniform())
          return error(showWarn, allowModify, d_controlPnl.getComboBox(),
                       () -> Intl.intl("Activation must be specified."));
      }
      
      return true;
    }
    
    @Override public void save(Collection<? extends HvacDuct> ducts) {
      // Writes the fan, the REVERSE flag and the activation.
      HvacFan fan = d_fanCB.getSelectedItem();
      Composite.setProp(fanProp, Property.ofNullable(fan), ducts);
      
      Boolean rev = d_dirCB.getSelectedItem();
      Composite.setProp(revProp, Property.ofNullable(rev), ducts);
      
      Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
    }
  }
  
  /**
   * Aircoil device: a chosen HvacAircoil from the model and a control activation.
   */
  private static class AircoilPnl extends guiPanel implements IFlowDevcEditor {
    private static final long serialVersionUID = -9020985968423659050L;
    
    private final guiComboBox<HvacAircoil> d_aircoilCB;
    private final ControlSelPnl d_controlPnl;
    
    private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();
    
    public AircoilPnl(PyroMod mod) {
      d_aircoilCB = new PyroComboBox<HvacAircoil>(mod.getHvacList(), HvacAircoil.class);
      d_controlPnl = new ControlSelPnl(mod.getControls());
      
      setLayout(new MigLayout("insets 0, gap 6", "[][grow]"));
      
      add(new guiLabel(Intl.intl("Aircoil:")));
      add(d_aircoilCB, "grow 0, wrap");
      
      d_controlPnl.add(this);
    }
    
    @Override public AirflowObj getDevcType() {
      return AirflowObj.AIRCOIL;
    }
    
    @Override public String toString() {
      return Intl.intl("Aircoil");
    }
    
    @Override public guiPanel getPanel() {
      return this;
    }
    
    @Override public void updateEnabled(PyroMod mod) {
      // Same enable rule as the fan editor: disabled when no aircoils exist, with the first one
      // preselected when nothing is chosen.
      setEnabled(d_aircoilCB.getItemCount() > 0);
      if (d_aircoilCB.getSelectedIndex() < 0) {
        if (d_aircoilCB.getItemCount() > 0)
          d_aircoilCB.setSelectedIndex(0);
      }
    }

    @Override
    public void getProps(Set<IObjectProp> props) {
      props.add(aircoilProp);
      props.add(ctrlProp);
    }
    
    @Override
    public void resetProps(Set<IObjectProp> props, Collection<? extends HvacDuct> ducts) {
      if (props.contains(aircoilProp))
        Composite.setProperty(aircoilProp, (HvacAircoil) null, ducts);
      if (props.contains(ctrlProp))
        Composite.setProperty(ctrlProp, (ControlBridge) null, ducts);
      
    }

    @Override
    public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
      d_ducts = ducts;
      
      Property<HvacAircoil> aircoil = Composite.getProp(aircoilProp, ducts);
      d_aircoilCB.setSelectedItem(aircoil.orElse(null));
      d_controlPnl.setNameSrc(nameSrc, ducts);
      d_controlPnl.load(Composite.getProp(ctrlProp, ducts));
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify))
        return false;
      
      // Runs only when some loaded duct is not already an aircoil; an aircoil must be chosen and
      // the activation must resolve to one value.
      if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
        if (d_aircoilCB.getSelectedItem() == null)
          return error(showWarn, allowModify, d_aircoilCB,
                       () -> Intl.intl("An aircoil must be chosen."));
        if (!d_controlPnl.save().isUniform())
          return error(showWarn, allowModify, d_controlPnl.getComboBox(),
                       () -> Intl.intl("Activation must be specified."));
      }
      
      return true;
    }
    
    @Override
    public void save(Collection<? extends HvacDuct> ducts) {
      HvacAircoil aircoil = d_aircoilCB.getSelectedItem();
      Composite.setProp(aircoilProp, Property.ofNullable(aircoil), ducts);
      Composite.setProp(ctrlProp, d_controlPnl.save(), ducts);
    }
  }
  
  /**
   * Basic fan device: a fixed volume flow with a ramp-up function, where the flow direction is
   * stored as the sign of the flow.
   */
  private static class BasicFanPnl extends guiPanel implements IFlowDevcEditor {
    private static final long serialVersionUID = -1347270971426334846L;
    
    private final ValueField<UnitDouble> d_volFlowFld;
    private final TimeFunctionEditor d_ramp;
    private final guiComboBox<Boolean> d_dirCB;
    private Collection<? extends HvacDuct> d_ducts = Collections.emptyList();
    
    public BasicFanPnl(PyroMod mod) {
      // The range starts at zero, so the field holds only the magnitude and the direction combo
      // supplies the sign.
      d_volFlowFld = ValueFields.udFld(
          UnitSystem.getSource(UnitSystem.VOLUME_FLUX),
          UnitDoubleVR.above(SIUS.newud(0, UnitSystem.VOLUME_FLUX), true));
      d_volFlowFld.setNullAllowed(true);
      d_ramp = new TimeFunctionEditor(Intl.intl("Ramp up time"),
                                      29);
      d_dirCB = newDirCB();
      
      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(Intl.intl("Volume Flow:"), d_volFlowFld, 2);
      gb.addRow(d_ramp.getLabel(), d_ramp.getCombo(), 1.0, d_ramp.getEditor());
      gb.addRow(Intl.intl("Flow Direction:"), d_dirCB, 0);
      gb.finalizeRows();
    }
    
    @Override public AirflowObj getDevcType() {
      return AirflowObj.VOLFLOW;
    }
    
    @Override public String toString() {
      return Intl.intl("Basic Fan");
    }
    
    @Override public guiPanel getPanel() {
      return this;
    }
    
    @Override public void updateEnabled(PyroMod mod) {}

    @Override
    public void getProps(Set<IObjectProp> props) {
      props.add(volflowProp);
      props.add(volflowRampProp);
      props.add(revVolFlowProp);
    }
    
    @Override
    public void resetProps(Set<IObjectProp> props, Collection<? extends HvacDuct> ducts) {
      // Resets to zero flow, the default ramp and forward direction; zero is written first, so the
      // reverse step then sees a non-negative flow and leaves it unchanged.
      if (props.contains(volflowProp))
        Composite.setProperty(volflowProp, SIUS.newud(0, UnitSystem.VOLUME_FLUX), ducts);
      if (props.contains(volflowRampProp))
        Composite.setProperty(volflowRampProp, TimeFunction.newDefault(), ducts);
      if (props.contains(revVolFlowProp))
        Composite.setProperty(revVolFlowProp, false, ducts);
    }
    
    @Override
    public void load(Collection<? extends HvacDuct> ducts, JTextField nameSrc) {
      d_ducts = ducts;
      
      Property<UnitDouble> volflow = Composite.getProp(volflowProp, ducts);
      d_volFlowFld.setValue(volflow.orElse(null));
      Property<TimeFunction> volflowRamp = Composite.getProp(volflowRampProp, ducts);
      d_ramp.loadFunction(volflowRamp.orElse(null));
      
      // The direction combo shows whether the stored flow is negative, or nothing when the ducts
      // differ.
      Property<Boolean> rev = Composite.getProp(revVolFlowProp, ducts);
      d_dirCB.setSelectedItem(rev.orElse(null));
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      // The ramp editor is validated along with the panel's own fields before the device checks.
      if (!super.validateData(showWarn, allowModify) ||
          !d_ramp.validateData(showWarn, allowModify))
        return false;
      
      // Runs only when some loaded duct is not already a basic fan; it then requires a flow value,
      // a direction and a ramp function.
      if (d_ducts.stream().anyMatch(duct -> duct.getProp("opt_none_damper_fan") != getDevcType())) {
        if (d_volFlowFld.getValue() == null)
          return error(showWarn, allowModify, d_volFlowFld, () ->
                       Intl.intl("Volume Flow must not be empty."));
        if (d_dirCB.getSelectedItem() == null)
          return error(showWarn, allowModify, d_dirCB, () -> Intl.intl("A Flow Direction must be chosen."));
        if (d_ramp.saveFunction() == null)
          return error(showWarn, allowModify, d_ramp.getCombo(), () -> Intl.intl("A ramp-up time must be chosen."));
      }
      
      return true;
    }
    
    @Override
    public void save(Collection<? extends HvacDuct> ducts) {
      // Example: field 3 with direction true: volflowProp stores 3 and keeps the ramp, the ramp is
      // written, then revVolFlowProp sees 3 is not below zero, differs from true, and stores -3.
      UnitDouble volFlow = d_volFlowFld.getValue();
      Composite.setProp(volflowProp, Property.ofNullable(volFlow), ducts);
      TimeFunction<?> volFlowRamp = d_ramp.saveFunction();
      Composite.setProp(volflowRampProp, Property.ofNullable(volFlowRamp), ducts);
      
      Boolean rev = d_dirCB.getSelectedItem();
      Composite.setProp(revVolFlowProp, Property.ofNullable(rev), ducts);
    }
  }
  
  /**
   * Shared failure path for the validateData methods: it shows the message on the bad component's
   * window when showWarn is set, moves focus there when allowModify is set, and returns false so
   * callers can return its result directly.
   */
  private static boolean error(boolean showWarn, boolean allowModify, Component badComponent, Supplier<String> error) {
    if (showWarn)
      guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(badComponent), error.get());
    if (allowModify)
      badComponent.requestFocus();
    return false;
  }
}
