package eltabex.gui.actions;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetObstGeomTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import eltabex.gui.devices.IDevcEditor;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Actions {

  public static <T extends IDevice>
  void editDevice(final T devc, final int hvacType) {
    DeviceDlg dlg = newDevcDlg(devc.getClass(), mod -> {
      IDevcEditor e = DevcEditorFactory.create(mod, devc.getClass(), IDevcEditor.Mode.EDIT, hvacType);
      return e;
    });
    
    // A null dialog means no editor could be created for this device class, so nothing is edited.
    if(dlg == null) return;
    
    EltaBex pySim = EltaBex.getApp();
    final PyroMod pyMod = pySim.getMediator();
    dlg.load(devc);
    
    // A modal result of 1 means the dialog was accepted; any other result discards the edits.
    if(dlg.doModal() == 1) {
      Task t = new AOneTimeTask() {
        public void run() {
          // Updates are paused while the dialog writes all of its fields into the device, and
          // resumed afterwards.
          pyMod.pauseUpdates();
          dlg.save(devc);
          pyMod.resumeUpdates();
        }
      };
      pyMod.getTaskManager().exec(t, Intl.intl("Edit Device"));
    }
  }
  
  private static class EditHvac extends guiAction {
    private static final long serialVersionUID = 7114950057820074299L;
    private static final ImageIcon ICON;
    static { ICON = PyroGuiUtil.loadEltaBexIcon("hvac_fan16.png"); }
    
    public EditHvac() {
      super(Intl.intl("Edit HVAC..."), ICON);
      this.putValue(SHORT_DESCRIPTION, Intl.intl("Edit an HVAC Component"));
    }
    @Override public void actionPerformed(ActionEvent e) {
      editHvac(Collections.emptyList());
    }
  } // end nested class
  
  private static class AddHvacVentNode extends guiAction {
    private static final long serialVersionUID = 3934500793661271882L;

    public AddHvacVentNode() {
      super(Intl.intl("Add HVAC Nodes..."));
      this.putValue(SHORT_DESCRIPTION, Intl.intl("Add an HVAC vent node"));
    }
    
    public @Override void updateEnabled() {
      PyroMod domain = EltaBex.getApp().getMediator();
      setEnabled(!domain.getSelectionModel().flatten(Vent.class).isEmpty());
    }
    
    public @Override void actionPerformed(ActionEvent e) {
      final PyroMod domain = EltaBex.getApp().getMediator();
      Collection<Vent> vents = domain.getSelectionModel().flatten(Vent.class);
      if(vents.isEmpty()) return;
      
      CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());
      
      try {
        Task convertTask = uiConvertToHvac(EltaBex.getApp(), domain, vents, () -> {
          String msg = Intl.intl("Nodes can only be added for HVAC vents. Would you like to\n" +
          "convert all vents in the selection to compatible vents?");
          int option = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(), msg,
          Intl.intl("Convert to HVAC Vents?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
          // Yes converts the vents. No keeps them and adds nodes only for vents that are already
          // HVAC. Cancel or closing the dialog aborts the action.
          if(option == JOptionPane.YES_OPTION) return true;
          else if(option == JOptionPane.NO_OPTION) return false;
          else throw new CancellationException();
        });
        // without conversion, nodes are only added for vents that are already HVAC vents
        if(convertTask == EmptyTask.INSTANCE)
          vents = new ArrayList<>(theUtil.filter(vents, new Predicate<Vent>() {
            public boolean test(Vent o) {
              return o.getSurface().isPredefined(PredefSurf.HVAC);
            }
          }));
        else task.addTask(convertTask);
      } catch(CancellationException exc) { return; }
      
      List<HvacNode> newNodes = new ArrayList<>(vents.size());
      // Names are generated for all vents at once, so one name is used per vent in order and the
      // batch gets unique names.
      List<String> nodeNames = domain.getNames(HvacNode.class).generateNames(vents.size());
      int m = 0;
      for(Vent vent : vents) {
        String name = nodeNames.get(m++);
        HvacNode newNode = new HvacNode(name);
        newNode.setVent(vent);
        newNodes.add(newNode);
      }
      // The nodes go under the vents' common parent when that parent is a Composite; otherwise
      // they go under the top-level obstructions.
      IPyroObject parentObj = Hierarchy.getCommonParent(vents);
      Composite parent = parentObj instanceof Composite ? (Composite) parentObj
                         : domain.getObstructions();
      // The convert task was added first, so the vents become HVAC vents before the nodes that
      // reference them are added, and undo reverses both together.
      task.addTask(new AddAutoRenameTask<>(parent, newNodes));
      
      domain.getTaskManager().exec(task, Intl.intl("Add HVAC Vent Nodes"));
    }
  } // end nested class
  
  private static Task uiConvertToHvac(
  EltaBex app, PyroMod domain, final Collection<? extends Vent> vents,
  final Supplier<Boolean> convertAnswer
  ) {
    // The user is asked only if at least one vent is not an HVAC vent. When every vent is already
    // HVAC, or the user declines, EmptyTask.INSTANCE is returned, and callers compare against it
    // by identity.
    boolean containsNonHVAC = vents.stream().anyMatch(v -> !v.getSurface().isPredefined(PredefSurf.HVAC));
    if(containsNonHVAC) {
      // The supplier may throw CancellationException; that passes up to the caller, which drops
      // the whole action.
      boolean convert = convertAnswer.get();
      Surface hvacSurf = domain.getSurfaceMgr().get(PredefSurf.HVAC);
      
      if(convert) {
        CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());
        // The shared target snapshot has null open properties, so converted vents lose theirs. The
        // original surface and open properties are captured for each vent so undo can restore
        // them.
        VentSurfSnapshot hvacSnapshot = new VentSurfSnapshot(hvacSurf, null);
        for(Vent vent : vents)
          if(!vent.getSurface().isPredefined(PredefSurf.HVAC))
            task.addTask(new ConvertToHvacTask(vent, hvacSnapshot));
        return task;
      }
    }
    
    return EmptyTask.INSTANCE;
  }
  
  private static class ConvertToHvacTask extends AReplaceRefTask<VentSurfSnapshot> {
    private final Vent d_vent;
    
    public ConvertToHvacTask(Vent vent, VentSurfSnapshot hvacSnapshot) {
      // The old snapshot is taken when the task is built, before the conversion runs, so it holds
      // the vent's state before conversion.
      super(new VentSurfSnapshot(vent), hvacSnapshot);
      d_vent = vent;
    }
    
    protected void set(VentSurfSnapshot obj) { obj.apply(d_vent); }
  }
  
  private static class VentSurfSnapshot {
    private final Surface d_surf;
    private final Vent.OpenProps d_openProps;
    
    public VentSurfSnapshot(Vent vent) {
      d_surf = vent.getSurface();
      d_openProps = vent.getOpenProps();
    }
    
    public VentSurfSnapshot(Surface surf, Vent.OpenProps openProps) {
      d_surf = surf;
      d_openProps = openProps;
    }
    
    public void apply(Vent vent) {
      vent.setSurface(d_surf);
      vent.setOpenProps(d_openProps);
    }
  }
  
  private static class ConnectWithHvac extends guiAction {
    private static final long serialVersionUID = -3466016507346646669L;

    public ConnectWithHvac() {
      super(Intl.intl("Connect with HVAC..."));
      this.putValue(SHORT_DESCRIPTION, Intl.intl("Adds HVAC nodes and connects with an HVAC duct"));
    }
    
    public Collection<Vent> getObjs(PyroMod mod) {
      return mod.getSelectionModel().getSelected(Vent.class);
    }
    
    public void updateEnabled(PyroMod mod) {
      IFilteredCollection<Vent> vents = mod.getSelectionModel().getSelected(Vent.class);
      // The action is enabled only when exactly two vents and nothing else are selected;
      // actionPerformed relies on this for its two-vent assertion.
      boolean enabled = vents.isExclusive() && vents.size() == 2;
      setEnabled(enabled);
    }
    
    public @Override void actionPerformed(ActionEvent e) {
      PyroMod mod = EltaBex.getApp().getMediator();
      List<Vent> vents = new ArrayList<>(getObjs(mod));
      assert vents.size() == 2;
      
      CompositeTask<PyroMod> task = new CompositeTask<>(EltaBex.getApp().getMediator());
      
      try {
        Task convertTask = uiConvertToHvac(EltaBex.getApp(), mod, vents, () -> {
          String msg = Intl.intl("The vents in the selection will be converted to compatible HVAC vents.");
          int option = JOptionPane.showConfirmDialog(EltaBex.getApp().getActiveFrame(), msg,
          Intl.intl("Convert to HVAC Vents"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
          // This dialog offers no "No" answer, so the conversion is either accepted or the whole
          // action is cancelled.
          if(option == JOptionPane.OK_OPTION) return true;
          else throw new CancellationException();
        });
        task.addTask(convertTask);
      } catch(CancellationException exc) { return; }
      
      NameGenerator nodeNames = mod.getNames(HvacNode.class);
      // Two names are generated together so the two new nodes never get the same name.
      List<String> newNodeNames = nodeNames.generateNames(2);
      HvacNode node1 = newNode(newNodeNames.get(0), vents.get(0)),
               node2 = newNode(newNodeNames.get(1), vents.get(1));
      HvacDuct duct = new HvacDuct(mod.getNames(HvacDuct.class).generateName());
      duct.setNodes(node1, node2);
      
      IPyroObject parentObj = Hierarchy.getCommonParent(vents);
      Composite parent = parentObj instanceof Composite ? (Composite) parentObj
                         : mod.getObstructions();
      task.addTask(new AddAutoRenameTask<>(parent, node1, node2, duct));
      // The duct is selected inside the same task, so editSelectedNode() opens on the duct after
      // exec.
      task.addTask(new SelectTask(mod, duct));
      
      mod.getTaskManager().exec(task, Intl.intl("Connect with HVAC"));
      
      editSelectedNode();
    }
    
    private static HvacNode newNode(String name, Vent vent) {
      HvacNode node = new HvacNode(name);
      node.setVent(vent);
      return node;
    }
  }
  
  private static class ModelCheckManagerAction extends guiAction {
    private static final long serialVersionUID = 8074309454032464721L;
    private static final ImageIcon ICON =
        createIcon("eltabex/icons/clipboard-check.png");
    
    public ModelCheckManagerAction() {
      super(Intl.intl("Edit Model Checks..."), ICON);
      putValue(SHORT_DESCRIPTION, Intl.intl("Edit Model Checks..."));
    }
    
    public @Override void actionPerformed(ActionEvent e) {
      editModelChecks(null);
    }
  } // end nested class
  
  
  private static class SetObstOptionsTask extends AUndoableTask {
    public final Collection<? extends IObstruction> obsts;
    public final int options;
    public final boolean state;
    private int[] d_prevOptions = null;
    
    public SetObstOptionsTask(Collection<? extends IObstruction> obsts, int options, boolean state) {
      this.obsts = obsts; this.options = options; this.state = state;
    }
    
    public @Override void run() {
      // The domain is taken from the first obstruction, so every obstruction is assumed to belong
      // to one domain. Updates stay paused while the loop runs, so listeners are not notified for
      // each change.
      if(obsts.isEmpty()) return;
      PyroMod domain = (PyroMod) obsts.iterator().next().getDomain();
      if(domain != null) domain.pauseUpdates();
      // The previous options are stored by position in iteration order, so undo() depends on the
      // collection iterating in the same order as it did here.
      d_prevOptions = new int[obsts.size()];
      int ix = 0;
      for(IObstruction obst : obsts) {
        d_prevOptions[ix++] = obst.getSetOptions();
        obst.setOptions(options, state);
      }
      if(domain != null) domain.resumeUpdates();
    }
    
    public @Override void undo() {
      if(obsts.isEmpty()) return;
      PyroMod domain = (PyroMod) obsts.iterator().next().getDomain();
      if(domain != null) domain.pauseUpdates();
      int ix = 0;
      // clear the options, then restore the ones recorded by run()
      for(IObstruction obst : obsts) {
        // Option bits listed in 253 are first cleared and then the recorded bits are turned back
        // on. Bits outside 253 are left as they are, and bits that were set before run() come
        // back.
        obst.setOptions(253, false);
        obst.setOptions(d_prevOptions[ix++], true);
      }
      // The snapshot is dropped after undo; a redo calls run() again, which records a fresh one.
      d_prevOptions = null;
      if(domain != null) domain.resumeUpdates();
    }
  } // end nested class
  
  private static class SetObstOptionAction extends guiAction {
    private static final long serialVersionUID = 1L;
    
    public SetObstOptionAction(String name, int options, boolean state) {
      super(name, e -> {
        PyroMod mod = EltaBex.getApp().getMediator();
        Collection<IObstruction> selObsts = new ArrayList<>(
          mod.getSelectionModel().flatten(IObstruction.class));
        setObstructionOption(EltaBex.getApp().getActiveFrame(), mod, name,
          selObsts, options, state, false);
      });
      setEnabledUpdator(() -> {
        PyroMod mod = EltaBex.getApp().getMediator();
        Collection<? extends IObstruction> obsts =
          mod.getSelectionModel().flatten(IObstruction.class);
        return obsts.stream().anyMatch(o -> o.getOptions(options) != state);
      });
    }
  } // end nested class
  
  public static void setObstructionOption(
  Window parent, PyroMod mod, String actionName, Collection<? extends IObstruction> obsts,
  int options, boolean state, boolean isNew
  ) {
    // When isNew is set the task runs directly, outside the task manager, so it is not recorded
    // for undo; otherwise it runs through exec under the action name.
    Consumer<Task> invokeTask = task -> {
      if(isNew) task.run(); else mod.getTaskManager().exec(task, actionName);
    };
    
    // turning on option 0x80 first validates the obstructions that do not have it yet
    if(state && (options & 0x80) != 0) {
      // Only obstructions that do not have option 128 (0x80) yet are validated; ones that already
      // have it are left out of both the option change and the geometry change.
      Collection<IObstruction> modifiedGEOMObsts = theUtil.filter(obsts, obst -> !obst.getOptions(128));
      Collection<GEOMValidation<IObstruction>> validated = validateGEOM(Application.getApp().getActiveFrame(), modifiedGEOMObsts);
      
      // A null or empty result means no option is set at all, not even on obstructions that
      // already passed, so nothing reaches the task manager.
      if(validated != null && !validated.isEmpty()) {
        CompositeTask<PyroMod> ctask = new CompositeTask<>(mod);
        ctask.addTask(new SetObstOptionsTask(theUtil.map(validated, entry -> entry.obst), options, state));
        // A reference comparison is used here: a geometry task is queued only when validation
        // returned a different geometry object, so unchanged obstructions keep their geometry.
        for(GEOMValidation<IObstruction> gval : validated)
          if(gval.newGeom != gval.obst.getGeom())
            ctask.addTask(new SetObstGeomTask(
              gval.obst, gval.newGeom, gval.newSurfaces, gval.newColors));
        invokeTask.accept(ctask);
      }
    } else invokeTask.accept(new SetObstOptionsTask(obsts, options, state));
  }
  
  public static class GEOMValidation<T extends IObstruction> {
    public final T obst; public final IGeomNode newGeom;
    public final Surface[] newSurfaces; public final Color[] newColors;
    public GEOMValidation(T obst, IGeomNode newGeom, Surface[] newSurfaces, Color[] newColors) {
      this.obst = obst; this.newGeom = newGeom; this.newSurfaces = newSurfaces; this.newColors = newColors;
    }
  }
  
  private static class ValidateGEOMDlg extends guiDialog {
    private static final long serialVersionUID = 1L;
    
    private final guiComboBox<Integer> d_mode =
      guiUtil.newCombo(
        1, Intl.intl("Quick"),
        "<html>" +
        Intl.intl("Performs a basic test to see if the object appears manifold, but does<br>" +
        "not check for self-intersection or attempt to clean the object. This<br>" +
        "option is the fastest and ensures the object's geometry will not change,<br>" +
        "but it also cannot fix errors in the object's geometry."),
        3, Intl.intl("Clean if non-manifold"),
        "<html>" +
        Intl.intl("Checks if the object appears to be manifold, and if not, performs an object cleanup.<br>" +
        "This option will only change the object's geometry if necessary, but it might not<br>" +
        "correct the geometry of objects that self-intersect."),
        2, Intl.intl("Force cleanup"),
        "<html>" +
        Intl.intl("Forces the object to be cleaned if possible. This option will likely change the geometry<br>" +
        "of the object, but it will ensure the object does not self-intersect."))
    ;
    private final guiCheckBox d_removeInternalFaces =
      new guiCheckBox(Intl.intl("Remove internal faces"));
    private final guiCheckBox d_removeVestigialFaces = new guiCheckBox(
      Intl.intl("Remove vestigial non-manifold faces"));
    private final guiCheckBox d_keepIsectResult = new guiCheckBox(
      Intl.intl("Keep intersection result even if non-manifold."));
    
    public ValidateGEOMDlg(Window parent) {
      super(parent, Intl.intl("Convert to GEOM"), 9);
      d_removeInternalFaces.setToolTipText("<html>" +
        Intl.intl("Removes invalid faces that appear to be internal to the object. In certain cases,<br>" +
        "this option may remove valid portions of the object. Uncheck if this happens."));
      d_removeVestigialFaces.setToolTipText("<html>" +
        Intl.intl("Removes faces that are not connected to others on at least one edge in an attempt<br>" +
        "to make the object manifold."));
      d_keepIsectResult.setToolTipText("<html>" +
        Intl.intl("Keeps the intersection result even if it's non-manifold. This can be used for<br>" +
        "debugging purposes to try to identify invalid portions of the object."));
  
      guiLabel modeLbl = guiUtil.lbl(
        Intl.intl("Conversion Mode:"), 
        "<html>" +
        Intl.intl("Defines how the geometry of the selected objects will be tested and possibly adjusted<br>" +
        "to ensure the object is a closed manifold as required by FDS.")
      );
      GridBagHelper gb = new GridBagHelper(getDialogPane());
      gb.addRow(modeLbl, d_mode);
      gb.addTitle(Intl.intl("Geometry Clean-up"));
      gb.indent();
      gb.addRow(d_removeInternalFaces, 0);
      gb.addRow(d_removeVestigialFaces, 0);
      gb.unindent();
      if(EltaBex.FDS7_DEBUG)
        gb.addRow(d_keepIsectResult, 0);
      gb.finalizeRows();
  
      // the clean-up options only apply to modes that include bit 2
      d_mode.addItemListener(e -> {
        if(e.getStateChange() != ItemEvent.SELECTED) return;
        // Modes 2 and 3 have bit 2 set and enable the clean-up boxes, while mode 1 ("Quick")
        // disables them. Only SELECTED events are handled, so the DESELECTED event of the old item
        // does not flip the boxes a second time.
        boolean isect = (((Integer) d_mode.getSelectedItem()).intValue()
          & 2) != 0;
        d_removeInternalFaces.setEnabled(isect);
        d_removeVestigialFaces.setEnabled(isect);
        d_keepIsectResult.setEnabled(isect);
      });
    }
    
    public void load(GeomUtil.GEOMValidateParams params) {
      int modeOpts = 3;
      // Only bits 0-1 of the stored options pick the mode, so 47 (0x2F) selects mode 3, "Clean if
      // non-manifold"; the mode combo offers only 1, 2 and 3.
      d_mode.setSelectedItem(params.options & modeOpts);
      // Bit 4 is remove internal faces, bit 32 remove vestigial faces and bit 16 keep intersection
      // result; save() writes the same bits back, so load and save must stay in step.
      d_removeInternalFaces.setSelected(params.test(4));
      d_removeVestigialFaces.setSelected(params.test(32));
      d_keepIsectResult.setSelected(params.test(16));
    }
    
    public GeomUtil.GEOMValidateParams save() {
      // The mode value makes up the low two bits, and each checked clean-up box ORs in its own
      // bit, matching the bits that load() tests.
      int options = 0x0;
      options |= ((Integer) d_mode.getSelectedItem()).intValue();
      if(d_removeInternalFaces.isSelected())
        options |= 4;
      if(d_keepIsectResult.isSelected())
        options |= 0x10;
      if(d_removeVestigialFaces.isSelected())
        options |= 0x20;
      return new GeomUtil.GEOMValidateParams(options);
    }
  } // end nested class
  
  /**
   * The default 47 is 0x2F: mode 3 plus bits 4 and 32 (remove internal and vestigial faces), with
   * bit 16 (keep intersection result) left off.
   */
  private static GeomUtil.GEOMValidateParams s_geomValidateOptions =
    new GeomUtil.GEOMValidateParams(47);
  

}
