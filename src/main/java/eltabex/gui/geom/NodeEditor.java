/*
 * Edits one or more HVAC nodes in a model-object dialog: the network ID, the FYI text, the filter,
 * the node type, the vent and the terminal losses, plus per-duct losses when a single node is
 * selected. load reads the selected nodes into the widgets through small property adapters, and
 * Composite.getProp combines each value across the selection. save writes back only what the user
 * set. The radio buttons drive updateTypeState, which shows or hides the geometry tab, the loss
 * controls and the vent combo. An observer on the panel reruns checkValidNode to show duct-count
 * warnings.
 */
package eltabex.gui.geom;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Property;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.HvacUtil;
import eltabex.geom.Geometry;
import eltabex.gui.comboboxes.PyroComboBox;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ComponentGroup;
import thunderheadeng.gui.ComponentGroup2;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NodeEditor implements ModelObjectDialog.IEditor<HvacNode> {
  private final ModelObjectDialog d_parent;
  private final IGeomEditor d_geomEditor;
  private final PyroMod d_domain;
  private final guiTextField d_fyi, d_networkId;
  private final PyroComboBox<HvacFilter> d_filterCB;
  private final PyroComboBox<Vent> d_ventCB;
  private final guiLabel d_invalid, d_minDucts2, d_maxDucts10, d_ductCount1, d_minDucts1,
          d_filterErr;
  private final MultiLineLabel d_connectedDuctLbl;
  private final guiRadioButton d_autoBtn, d_ventBtn, d_ambientBtn, d_internalBtn;
  private final JButton d_lossBtn;
  private final ValueField<UnitDouble> d_lossIn, d_lossOut;
  private final ComponentGroup d_termLossGroup;
  private final guiPanel d_dlgPanel = new guiPanel();
  /**
   * The nodes passed to the last load call. Until load runs it is an empty list, so the size and
   * stream checks below work before any selection exists.
   */
  private List<HvacNode> d_nodes;
  /**
   * Duct losses for a single selected node. Set by load or by the loss dialog, and written into
   * the model's bridges by save. It is empty when several nodes are selected.
   */
  private List<HvacDuctLoss> d_losses;
  /**
   * Built by createNodeLossDlg only when exactly one node is loaded. The loss button checks the
   * selection size before using it.
   */
  private NodeLossDialog d_nodeLossDlg;

  /**
   * Stands for "no filter" in the filter combo and is compared by identity. An empty selection
   * (null) can then mean a mixed selection, while this entry means an explicit absence of a
   * filter.
   */
  private static final HvacFilter FILTER_NONE = new HvacFilter(Intl.intl("<none>"));

  public NodeEditor(ModelObjectDialog parent, PyroMod mod, IGeomEditor geomEditor) {
    d_parent = parent;
    d_domain = mod;
    d_geomEditor = geomEditor;
    d_nodes = Collections.emptyList();

    final guiLabel fyi = new guiLabel(Intl.intl("FYI: "));
    d_fyi = new guiTextField();
    d_networkId = new guiTextField();
    d_networkId.setToolTipText(Intl.intl("HVAC node Network ID"));

    d_connectedDuctLbl = new MultiLineLabel("");
    d_connectedDuctLbl.setFont(d_connectedDuctLbl.getFont().deriveFont(Font.ITALIC));

    d_autoBtn = new guiRadioButton(Intl.intl("Auto"));
    d_autoBtn.setToolTipText("<html>" +
            Intl.intl("This option selects <b>Ambient Endpoint</b> if exactly one duct is<br>connected or <b>Internal</b> if more are connected.") +
            "</html>");
    d_ambientBtn = new guiRadioButton(Intl.intl("Ambient Endpoint"));
    d_ambientBtn.setToolTipText("<html>" +
            Intl.intl("This option connects the node to the outside of the domain.<br>Only one duct may be connected to this node.") +
            "</html>");
    d_ventBtn = new guiRadioButton(Intl.intl("Vent Endpoint"));
    d_ventBtn.setToolTipText("<html>" +
            Intl.intl("This option connects the node to a vent on the interior of the domain.<br>Only one duct may be connected to this node.") +
            "</html>");
    d_internalBtn = new guiRadioButton(Intl.intl("Internal"));
    d_internalBtn.setToolTipText("<html>" +
            Intl.intl("This option makes the node a junction. At least two ducts must be<br>connected to the node.") +
            "</html>"
    );
    // The group makes the four type buttons mutually exclusive. load relies on it to clear the
    // selection when node types differ.
    new guiButtonGroup(d_autoBtn, d_ambientBtn, d_ventBtn, d_internalBtn);

    Surface hvacSurf = mod.getSurfaceMgr().get(PredefSurf.HVAC);
    assert hvacSurf != null;
    d_ventCB = new PyroComboBox<Vent>(mod.getObstructions(), Vent.class) {
      private static final long serialVersionUID = -3252193814719931186L;

      // Runs whenever the combo refreshes its list, so the vent type can only be picked while at
      // least one HVAC-surface vent exists.
      public void update(Events events) {
        super.update(events);
        d_ventBtn.setEnabled(getItemCount() > 0);
      }
    };
    // only vents with the HVAC surface can be node endpoints
    d_ventCB.setFilter(new Predicate<Vent>() {
      public boolean test(Vent o) {
        // Compares by identity against the predefined HVAC surface from the surface manager.
        return o.getSurface() == hvacSurf;
      }
    });

    d_filterCB = new PyroComboBox<HvacFilter>(mod.getHvacList(), HvacFilter.class) {
      private static final long serialVersionUID = 967290516795513307L;

      @Override
      protected Collection<?> getObjList() {
        // Prepends FILTER_NONE to the model's filters so that "none" can be chosen. For example,
        // two filters in the model give three entries, with none first.
        Collection<?> objs = super.getObjList();
        List<Object> newObjs = new ArrayList<>(objs.size() + 1);
        newObjs.add(FILTER_NONE);
        newObjs.addAll(objs);
        return newObjs;
      }
    };

    d_lossBtn = new JButton(Intl.intl("Edit Duct Losses"));
    d_lossBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The loss dialog is built per single node in load, so a multi-node selection has no
        // dialog to show.
        if (d_nodes.size() != 1) {
          guiDialog.showInvalidEntryMessage(d_dlgPanel,
                  Intl.intl("Select only one node to edit losses."));
          return;
        }
        // Only an OK result replaces d_losses and marks the panel modified. Cancel leaves the
        // earlier losses in place.
        if (d_nodeLossDlg.doModal() == guiDialog.OK) {
          d_losses = d_nodeLossDlg.getLosses(d_domain.getObstructions(), d_nodes.get(0));
          d_dlgPanel.setModified(true);
        }
      }
    });

    d_lossIn = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HVAC_LOSS));
    d_lossOut = ValueFields.udFld(UnitSystem.getSource(UnitSystem.HVAC_LOSS));
    // Null is allowed so that mixed or unset losses can show as blank, and a blank field saves as
    // a null loss.
    Stream.of(d_lossIn, d_lossOut).forEach(fld -> fld.setNullAllowed(true));
    final guiLabel lossInLbl = new guiLabel(Intl.intl("In Loss"));
    lossInLbl.setToolTipText(Intl.intl("The loss for flow entering the HVAC system through a terminal node."));
    final guiLabel lossOutLbl = new guiLabel(Intl.intl("Out Loss"));
    lossOutLbl.setToolTipText(Intl.intl("The loss for flow exiting the HVAC system through a terminal node."));
    d_termLossGroup = new ComponentGroup2(d_lossIn, lossInLbl, d_lossOut, lossOutLbl);
    ItemListener typeListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Each type change fires a DESELECTED event and a SELECTED event. Reacting only to
        // SELECTED refreshes the state once, with the new button already selected.
        if (e.getStateChange() == ItemEvent.SELECTED)
          updateTypeState();
      }
    };

    d_internalBtn.addItemListener(typeListener);
    d_ambientBtn.addItemListener(typeListener);
    d_autoBtn.addItemListener(typeListener);
    d_ventBtn.addItemListener(typeListener);

    d_nodeLossDlg = null;

    guiPanel warningsPanel = new guiPanel(new GridBagLayout());
    d_invalid = newErrorLbl(Intl.intl("Warning: Node is invalid."));
    d_minDucts2 = newErrorLbl(Intl.intl("A minimum of two ducts must be connected to an interior node."));
    d_maxDucts10 = newErrorLbl(Intl.intl("A maximum of ten ducts may be connected to an interior node."));
    d_ductCount1 = newErrorLbl(Intl.intl("An endpoint node must be connected to exactly one duct."));
    d_filterErr = newErrorLbl(Intl.intl("A maximum of two ducts may be connected to a node with a filter."));
    d_minDucts1 = newErrorLbl(Intl.intl("A minimum of one duct must be connected to an auto node."));

    // Every warning label starts hidden (see newErrorLbl). checkValidNode toggles them, and at
    // most the generic invalid label plus one specific label are shown at once.
    GridBagHelper gbProps = new GridBagHelper(warningsPanel, false);
    gbProps.addFilledRow(d_invalid);
    gbProps.addFilledRow(d_minDucts2);
    gbProps.addFilledRow(d_maxDucts10);
    gbProps.addFilledRow(d_ductCount1);
    gbProps.addFilledRow(d_filterErr);
    gbProps.addFilledRow(d_minDucts1);
    gbProps.finalizeRows();

    Observer ob = new Observer() {
      public void update(Observable o, Object arg) {
        // Reruns validation whenever d_dlgPanel notifies its observers, so the warnings follow the
        // current widget state.
        checkValidNode();
      }
    };

    d_dlgPanel.addObserver(ob);

    guiPanel typePnl = new guiPanel();
    GridBagHelper gb = new GridBagHelper(typePnl);
    gb.addRow(d_autoBtn);
    gb.addRow(d_internalBtn);
    gb.addRow(d_ambientBtn);
    gb.addRow(d_ventBtn, d_ventCB, 0);
    gb.finalizeRows();

    guiPanel ductsPnl = new guiPanel(new MigLayout("insets 0, gap 6", "[][grow]"));
    ductsPnl.add(d_connectedDuctLbl, "span, grow, wrap");
    ductsPnl.add(d_lossBtn, "span, grow 0, wrap");
    ductsPnl.add(lossInLbl, "grow");
    ductsPnl.add(d_lossIn, "wrap");
    ductsPnl.add(lossOutLbl, "grow");
    ductsPnl.add(d_lossOut, "wrap");

    d_dlgPanel.setLayout(new MigLayout("insets 0, gap 6", "[][grow]"));
    d_dlgPanel.add(new JSeparator(), "span, grow, wrap");
    d_dlgPanel.add(new guiLabel(Intl.intl("Network ID:")), "grow");
    d_dlgPanel.add(d_networkId, "grow, wrap");
    d_dlgPanel.add(fyi, "grow");
    d_dlgPanel.add(d_fyi, "grow, wrap");
    d_dlgPanel.add(new guiLabel(Intl.intl("Filter:")), "grow");
    d_dlgPanel.add(d_filterCB, "grow 0, wrap");
    d_dlgPanel.add(new guiLabel(Intl.intl("Node Type:")), "grow, span, wrap");
    d_dlgPanel.add(typePnl, "gapleft 18, span, grow, wrap");
    d_dlgPanel.add(new guiLabel(Intl.intl("Ducts:")), "span, grow, wrap");
    d_dlgPanel.add(ductsPnl, "gapleft 18, span, grow, wrap");
    d_dlgPanel.add(warningsPanel, "span, grow");

    // No nodes are loaded and no button is selected yet, so every visibility check falls through
    // to anyMatch on an empty list. The geometry tab, the loss fields and the loss button start
    // hidden, and the vent combo starts disabled.
    updateTypeState();
    d_ventBtn.setEnabled(d_ventCB.getItemCount() > 0);
  }

  private static guiLabel newErrorLbl(String msg) {
    guiLabel lbl = new guiLabel(msg);
    lbl.setForeground(Color.RED);
    lbl.setVisible(false);
    return lbl;
  }

  /**
   * Puts the given items on one left-flowing row. Strings become labels, and other arguments that
   * are not components are dropped.
   */
  private static void addUngriddedRow(GridBagHelper gb, Object... args) {
    FlowLayout fl = new FlowLayout(FlowLayout.LEFT, gb.colSpace, 0);
    guiPanel pnl = new guiPanel(fl);
    for (Object arg : args) {
      if (arg instanceof String)
        arg = new guiLabel((String)arg);
      if (arg instanceof Component)
        pnl.add((Component)arg);
    }
    gb.addFilledRow(pnl);
  }

  public String getDialogTitle() {
    return Intl.intl("HVAC Node Properties");
  }

  public Class<HvacNode> getType() {
    return HvacNode.class;
  }

  @Override
  public void add(ModelObjectDialog dlg, guiPanel basePanel) {
    basePanel.add(d_dlgPanel, "span, grow, wrap");
  }

  public List<Pair<String, guiPanel>> getExtraTabs() {
    return Collections.emptyList();
  }

  public boolean isControllable(HvacNode obj) {
    return false;
  }

  /**
   * Returns null when no type button is selected, as happens after load with nodes of mixed types.
   * Callers then decide from the loaded nodes' own types.
   */
  private HvacNode.NodeType getSelectedNodeType() {
    if (d_autoBtn.isSelected())
      return HvacNode.NodeType.AUTO;
    if (d_ambientBtn.isSelected())
      return HvacNode.NodeType.AMBIENT;
    if (d_internalBtn.isSelected())
      return HvacNode.NodeType.INTERNAL;
    if (d_ventBtn.isSelected())
      return HvacNode.NodeType.VENT;
    return null;
  }

  /**
   * Auto counts as terminal because it behaves as an ambient endpoint when exactly one duct is
   * attached.
   */
  private static boolean isTerminal(HvacNode.NodeType type) {
    switch (type) {
    case AMBIENT:
    case AUTO:
    case VENT:
      return true;

    default:
      return false;
    }
  }

  /**
   * Auto counts here too, because with two or more ducts it acts as an internal junction. An auto
   * node therefore shows both the terminal loss fields and the duct loss button.
   */
  private static boolean isNonTerminal(HvacNode.NodeType type) {
    switch (type) {
    case AUTO:
    case INTERNAL:
      return true;

    default:
      return false;
    }
  }

  private void updateLossVis() {
    // With a selected type, the visibility follows that type. Without one, the control is shown if
    // any loaded node needs it. For example, a selection of one internal node and one ambient node
    // shows both the loss fields and the loss button.
    d_termLossGroup.setVisible(getSelectedNodeType() != null ?
            isTerminal(getSelectedNodeType()) :
            d_nodes.stream().anyMatch(node -> isTerminal(node.getNodeType())));
    d_lossBtn.setVisible(getSelectedNodeType() != null ?
            isNonTerminal(getSelectedNodeType()) :
            d_nodes.stream().anyMatch(node -> isNonTerminal(node.getNodeType())));
    // Repacks the enclosing dialog so that its size follows the controls that appeared or
    // disappeared. When the panel is not yet in a dialog, packing is skipped.
    guiDialog parent = (guiDialog)SwingUtilities.getAncestorOfClass(guiDialog.class, d_dlgPanel);
    if (parent != null)
      parent.pack();
  }

  /**
   * Vent nodes are excluded because their position comes from the vent's bounds (see LocProp.get),
   * so they don't use the geometry tab.
   */
  private static boolean requiresLocation(HvacNode.NodeType type) {
    switch (type) {
    case AMBIENT:
    case AUTO:
    case INTERNAL:
      return true;

    default:
      return false;
    }
  }

  private void updateCoords() {
    boolean enabled = getSelectedNodeType() != null ?
            requiresLocation(getSelectedNodeType()) :
            d_nodes.stream().anyMatch(node -> requiresLocation(node.getNodeType()));
    d_parent.setGeomTabVis(enabled);
  }

  private static boolean requiresVent(HvacNode.NodeType type) {
    return type == HvacNode.NodeType.VENT;
  }

  private void updateVent() {
    boolean enabled = getSelectedNodeType() != null ?
            requiresVent(getSelectedNodeType()) :
            d_nodes.stream().anyMatch(node -> requiresVent(node.getNodeType()));
    d_ventCB.setEnabled(enabled);
  }

  private void updateTypeState() {
    updateCoords();
    updateLossVis();
    updateVent();
  }

  /**
   * Adapts one coordinate of the node's "XYZ" property: index 0 is x, 1 is y, and any other value
   * is z.
   */
  private static class LocProp extends Composite.AObjectProp<HvacNode, UnitDouble> {
    private final int d_coord;

    public LocProp(int coord) {
      super(HvacNode.class);
      d_coord = coord;
    }

    @Override
    public void set(HvacNode obj, UnitDouble prop) {
      // Only the chosen coordinate is replaced. The other two are copied from the current point,
      // so editing x keeps y and z.
      UnitPoint3D loc = (UnitPoint3D)obj.getProp("XYZ");
      // A node without a location starts from a point built from an empty array before the one
      // coordinate is set.
      if (loc == null)
        loc = new UnitPoint3D(new UnitDouble[0]);
      UnitDouble[] vals = new UnitDouble[]{loc.xu(), loc.yu(), loc.zu()};
      vals[d_coord] = prop;
      obj.setProp("XYZ", new UnitPoint3D(vals));
    }

    @Override
    public Object get(HvacNode obj) {
      // vent nodes take their location from the center of the vent
      if (requiresVent(obj.getNodeType())) {
        // Assumes a vent node has a vent assigned. The value is computed from the bounds center in
        // Geometry.LU units and is never stored.
        Point3d center = obj.getVent().getBounds().getCenter();
        switch (d_coord) {
        case 0:
          return new UnitDouble(center.x, Geometry.LU);
        case 1:
          return new UnitDouble(center.y, Geometry.LU);
        default:
          return new UnitDouble(center.z, Geometry.LU);
        }
      }
      UnitPoint3D loc = (UnitPoint3D)obj.getProp("XYZ");
      if (loc == null)
        return null;
      switch (d_coord) {
      case 0:
        return loc.xu();
      case 1:
        return loc.yu();
      default:
        return loc.zu();
      }
    }
  }

  /**
   * Adapts one entry of the node's terminal loss list: index 0 is the in loss and index 1 the out
   * loss, matching the field order used in load and save.
   */
  private static class LossProp extends Composite.AObjectProp<HvacNode, UnitDouble> {
    private final int d_index;

    public LossProp(int index) {
      super(HvacNode.class);
      d_index = index;
    }

    @Override
    public Object get(HvacNode obj) {
      return obj.getTerminalLoss().get(d_index);
    }

    @Override
    public void set(HvacNode obj, UnitDouble prop) {
      // Works on a copy and writes both entries back through setTerminalLoss, so changing one
      // index keeps the other value.
      List<UnitDouble> loss = new ArrayList<>(obj.getTerminalLoss());
      loss.set(d_index, prop);
      obj.setTerminalLoss(loss.get(0), loss.get(1));
    }
  }

  /**
   * Reads and writes a named entry of the node's generic property map, such as the network ID or
   * the filter.
   */
  private static class GenericProp<T> extends Composite.AObjectProp<HvacNode, T> {
    private final String d_propKey;

    public GenericProp(String propKey) {
      super(HvacNode.class);
      d_propKey = propKey;
    }

    @Override
    public Object get(HvacNode obj) {
      return obj.getProp(d_propKey);
    }

    @Override
    public void set(HvacNode obj, T prop) {
      obj.setProp(d_propKey, prop);
    }
  }

  /**
   * Wraps a getter and setter pair so that bean-style node accessors fit the Composite property
   * API.
   */
  private static class StandardProp<T> extends Composite.AObjectProp<HvacNode, T> {
    private final Function<HvacNode, T> d_getter;
    private final BiConsumer<HvacNode, T> d_setter;

    public StandardProp(Function<HvacNode, T> getter, BiConsumer<HvacNode, T> setter) {
      super(HvacNode.class);
      d_setter = setter;
      d_getter = getter;
    }

    @Override
    public Object get(HvacNode obj) {
      return d_getter.apply(obj);
    }

    @Override
    public void set(HvacNode obj, T prop) {
      d_setter.accept(obj, prop);
    }
  }

  private static final StandardProp<String> fyiProp = new StandardProp<>(HvacComponent::getDesc,
          HvacComponent::setDesc);
  private static final GenericProp<String> networkIdProp = new GenericProp<>("NETWORK_ID");
  private static final StandardProp<HvacNode.NodeType> nodeTypeProp = new StandardProp<>(
          HvacNode::getNodeType, HvacNode::setNodeType);
  private static final StandardProp<Vent> ventProp = new StandardProp<>(
          HvacNode::getVent, HvacNode::setVent);
  private static final GenericProp<HvacFilter> filterProp = new GenericProp<>("FILTER_ID");

  public void load(PyroMod domain, Collection<? extends HvacNode> objs) {
    // Keeps its own copy of the selection. Validation, loss editing and the warnings use it
    // afterwards.
    d_nodes = new ArrayList<>(objs);

    Property<String> fyi = Composite.getProp(fyiProp, objs);
    // A differing FYI across the selection shows as the "<multiple>" text.
    d_fyi.setText(fyi.orElse(Intl.intl("<multiple>")));


    Property<String> networkId = Composite.getProp(networkIdProp, objs);
    d_networkId.setText(networkId.orElse(null));

    Property<HvacFilter> curFilterProp = Composite.getProp(filterProp, objs);
    if (curFilterProp.isUniform()) {
      // A uniform null filter maps to the FILTER_NONE entry. A mixed filter selects null, which
      // save treats as "leave unchanged".
      HvacFilter filter = curFilterProp.get() == null ? FILTER_NONE : curFilterProp.get();
      d_filterCB.setSelectedItem(filter);
    }
    else
      d_filterCB.setSelectedItem(null);

    Property<HvacNode.NodeType> nodeType = Composite.getProp(nodeTypeProp, objs);
    if (nodeType.isUniform()) {
      switch (nodeType.get()) {
      case AMBIENT:
        d_ambientBtn.setSelected(true);
        break;
      case AUTO:
        d_autoBtn.setSelected(true);
        break;
      case VENT:
        d_ventBtn.setSelected(true);
        break;
      case INTERNAL:
        d_internalBtn.setSelected(true);
        break;
      default:
        break;
      }
    }
    else {
      // Calling setSelected(false) on a button in a Swing ButtonGroup does not deselect it, so the
      // group's clearSelection is what actually leaves no type selected for a mixed selection.
      d_autoBtn.setSelected(false);
      d_ambientBtn.setSelected(false);
      d_internalBtn.setSelected(false);
      d_ventBtn.setSelected(false);
      if (d_autoBtn.getModel() instanceof DefaultButtonModel) {
        ButtonGroup grp = ((DefaultButtonModel)d_autoBtn.getModel()).getGroup();
        if (grp != null)
          grp.clearSelection();
      }
    }

    // Only nodes that are already vent nodes take part. For example, a vent node plus an internal
    // node still shows the vent node's vent rather than a mixed value.
    Property<Vent> vent = Composite.getProp(ventProp, theUtil.filter(objs,
            obj -> requiresVent(obj.getNodeType())));
    d_ventCB.setSelectedItem(vent.orElse(null));

    if (objs.size() == 1) {
      HvacNode node = objs.iterator().next();
      // Losses and attached ducts are looked up in the domain given to the constructor, not in the
      // domain parameter.
      d_losses = new ArrayList<>(HvacUtil.getDuctLosses(d_domain.getBridges(), node));
      List<HvacDuct> attachedDucts =
              new ArrayList<>(HvacUtil.getConnectedDucts(d_domain.getObstructions(), node));
      createNodeLossDlg(d_domain.getObstructions(), attachedDucts, d_losses);
    }
    else
      d_losses = Collections.emptyList();
    // Loss values are combined only over terminal nodes, so internal nodes in a mixed selection
    // don't blank out the fields.
    Collection<HvacNode> terminalNodes = theUtil.filter(objs,
            node -> isTerminal(node.getNodeType()));
    @SuppressWarnings("unchecked")
    ValueField<UnitDouble>[] lossFlds = new ValueField[] {d_lossIn, d_lossOut};
    for (int m = 0; m < 2; m++) {
      Property<UnitDouble> prop = Composite.getProp(new LossProp(m), terminalNodes);
      lossFlds[m].setValue(prop.orElse(null));
    }

    // Resets visibility for the new selection, then clears the modified flag set by loading, so
    // that untouched fields are not saved.
    updateTypeState();
    d_dlgPanel.setModified(false);
  }

  @Override
  public boolean validateData(final Component parent,
                              final Collection<? extends HvacNode> objs,
                              final boolean showWarn,
                              final boolean allowModify) {
    // Only the vent selection is validated, and against d_nodes rather than objs.
    Predicate<HvacNode> ventTest = node -> node.getNodeType() == HvacNode.NodeType.VENT;
    Collection<HvacNode> nonVentNodes = theUtil.filter(d_nodes, ventTest.negate());
    // Fails only when the vent type is chosen, at least one node is not already a vent, and no
    // vent is picked. Nodes that are already vents keep their vent, so a blank combo is accepted
    // for them.
    if (d_ventBtn.isSelected() && !nonVentNodes.isEmpty() && d_ventCB.getSelectedItem() == null) {
      if (showWarn)
        guiDialog.showInvalidEntryMessage(d_dlgPanel, Intl.intl("A vent must be selected."));
      if (allowModify)
        d_ventCB.requestFocus();
      return false;
    }
    return true;
  }

  public void save(PyroMod domain, Collection<? extends HvacNode> objs) {
    if (d_fyi.isModified()) {
      String fyi = d_fyi.getText();
      Composite.setProperty(fyiProp, fyi, objs);
    }
    if (d_networkId.isModified())
      Composite.setProperty(networkIdProp, d_networkId.getText(), objs);

    // A null selection means mixed filters and writes nothing. FILTER_NONE writes a null filter to
    // every node.
    HvacFilter filter = d_filterCB.getSelectedItem();
    if (filter != null) {
      if (filter == FILTER_NONE)
        filter = null;
      Composite.setProperty(filterProp, filter, objs);
    }

    HvacNode.NodeType nodeType = null;
    if (d_ambientBtn.isSelected())
      nodeType = HvacNode.NodeType.AMBIENT;
    else if (d_internalBtn.isSelected())
      nodeType = HvacNode.NodeType.INTERNAL;
    else if (d_autoBtn.isSelected())
      nodeType = HvacNode.NodeType.AUTO;
    else if (d_ventBtn.isSelected())
      nodeType = HvacNode.NodeType.VENT;
    if (nodeType != null) {
      // Non-vent types set the type property and then let the geometry editor store the
      // coordinates. For the vent type, the chosen vent is written through setVent instead, and
      // the geometry editor is not saved.
      if (nodeType != HvacNode.NodeType.VENT) {
        Composite.setProperty(nodeTypeProp, nodeType, objs);

        if (d_geomEditor != null)
          d_geomEditor.save(objs);
      } else {
        Vent vent = d_ventCB.getSelectedItem();
        Composite.setProp(ventProp, Property.ofNullable(vent), objs);
      }
    }

    // Filtered after the type write, so the set reflects the types just saved.
    Collection<HvacNode> ventNodes = theUtil.filter(objs, obj -> requiresVent(obj.getNodeType()));
    // With no type chosen (mixed types), the vent combo still applies to the nodes that are
    // already vents, and other nodes are untouched.
    if (nodeType == null) {
      Vent vent = d_ventCB.getSelectedItem();
      Composite.setProp(ventProp, Property.ofNullable(vent), ventNodes);
    }

    // Also filtered after the type write. A node that was just made terminal therefore receives
    // the loss fields, and blank fields store null losses.
    Collection<HvacNode> terminalNodes = theUtil.filter(objs,
            node -> isTerminal(node.getNodeType()));
    @SuppressWarnings("unchecked")
    ValueField<UnitDouble>[] lossFlds = new ValueField[] {d_lossIn, d_lossOut};
    for (int m = 0; m < 2; m++) {
      UnitDouble loss = lossFlds[m].getValue();
      Composite.setProp(new LossProp(m), Property.ofNullable(loss), terminalNodes);
    }
    // For a single node, the node's current duct losses are removed from the bridges and d_losses
    // is added in their place. If nothing was edited, this puts back the set read by load.
    if (d_nodes.size() == 1) {
      List<HvacDuctLoss> oldLosses = new ArrayList<>(HvacUtil.getDuctLosses(d_domain.getBridges(), d_nodes.get(0)));
      d_domain.getBridges().removeAll(oldLosses);
      d_domain.getBridges().addAll(d_losses);
    }
  }

  private void createNodeLossDlg(ModelComposite ductRoot, List<HvacDuct> attDucts, List<HvacDuctLoss> losses) {
    if (!attDucts.isEmpty()) {
      // Column 0 holds row labels as strings. Each attached duct adds one UnitDouble column named
      // after the duct, so three ducts give four columns. A null duct leaves its header and class
      // unset.
      String[] columnHeader = new String[attDucts.size()+1];
      columnHeader[0] = Intl.intl("*");
      Class[] columnClasses = new Class[attDucts.size()+1];
      columnClasses[0] = String.class;
      for (int i = 0; i < attDucts.size(); i++)
        if (attDucts.get(i) != null){
          columnHeader[i + 1] = attDucts.get(i).getName();
          columnClasses[i+1] = UnitDouble.class;
        }
      d_nodeLossDlg = new NodeLossDialog(SwingUtilities.getWindowAncestor(d_dlgPanel), columnHeader, columnClasses);
      d_nodeLossDlg.loadLosses(ductRoot, losses);
    } else {
      // Without attached ducts, the dialog gets a single string column and no losses are loaded.
      String[] header = {Intl.intl("***")};
      Class[] classes = {String.class};
      d_nodeLossDlg = new NodeLossDialog(SwingUtilities.getWindowAncestor(d_dlgPanel), header, classes);
    }
  }

  private void checkValidNode() {
    List<Component> toShow = new ArrayList<>();
    // The duct list and the warnings are only worked out for a single node. For any other
    // selection, every label below ends up hidden.
    if (d_nodes.size() == 1) {
      toShow.add(d_connectedDuctLbl);
      HvacNode node = d_nodes.get(0);
      ModelComposite root = d_domain.getObstructions();
      Collection<HvacDuct> ducts = root.flatten(HvacDuct.class);
      StringBuilder connectedDucts = new StringBuilder(Intl.intl("Connected Ducts: "));
      int numDucts = 0;
      // Scans every duct in the model and counts those attached to this node. The names are joined
      // with commas, for example "Connected Ducts: D1, D2".
      for (HvacDuct d : ducts) {
        if (d.isNodeAttached(node)) {
          if (numDucts > 0)
            connectedDucts.append(", ");
          connectedDucts.append(d.getName());
          numDucts++;
        }
      }
      if (numDucts == 0)
        connectedDucts.append("<none>");
      d_connectedDuctLbl.setText(connectedDucts.toString());

      boolean internal = d_internalBtn.isSelected();
      boolean ambient = d_ambientBtn.isSelected();
      boolean vent = d_ventBtn.isSelected();
      boolean auto = d_autoBtn.isSelected();
      guiLabel errorLbl = null;
      // an auto node is checked as ambient with one duct and as internal with more
      if (auto) {
        if (numDucts == 0)
          errorLbl = d_minDucts1;
        else {
          internal = numDucts >= 2;
          ambient = numDucts == 1;
        }
      }
      if (internal) {
        // The filter check comes first. Twelve ducts with a filter therefore report the filter
        // limit, not the ten-duct maximum. Two ducts with a filter pass.
        if (numDucts > 2 && d_filterCB.getSelectedItem() != null &&
                d_filterCB.getSelectedItem() != FILTER_NONE)
          errorLbl = d_filterErr;
        else if (numDucts < 2)
          errorLbl = d_minDucts2;
        else if (numDucts > 10)
          errorLbl = d_maxDucts10;
      }
      else if (ambient || vent) {
        // Ambient and vent endpoints need exactly one duct, so both zero ducts and two ducts
        // report the same warning.
        if (numDucts != 1)
          errorLbl = d_ductCount1;
      }
      if (errorLbl != null) {
        toShow.add(d_invalid);
        toShow.add(errorLbl);
      }
    }

    // A one-element array lets the lambda record that some label changed. The dialog is then
    // repacked only when the visibility really changed.
    boolean[] modified = new boolean[1];
    Stream.of(d_invalid, d_ductCount1, d_minDucts2, d_maxDucts10, d_filterErr, d_minDucts1,
            d_connectedDuctLbl).forEach(lbl -> {
      boolean visible = toShow.contains(lbl);
      if (visible != lbl.isVisible()) {
        lbl.setVisible(visible);
        modified[0] = true;
      }
    });
    if (modified[0]) {
      guiDialog dlg = (guiDialog)SwingUtilities.getAncestorOfClass(guiDialog.class, d_dlgPanel);
      if (dlg != null)
        dlg.pack();
    }
  }
}
