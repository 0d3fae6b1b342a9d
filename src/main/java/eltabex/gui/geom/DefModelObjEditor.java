/*
 * Supplies the default per-type editor for ModelObjectDialog. It gives a fixed title and class and
 * decides from two flags whether the dialog adds its control-input and color sections. It
 * contributes no extra tabs, accepts every validation, and its load/save do nothing, so all
 * editing comes from the sections the dialog itself adds.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.signals.ISignalSink;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

public class DefModelObjEditor<T extends IModelObj> implements ModelObjectDialog.IEditor<T> {

  private final Class<T> d_clazz;
  private final String d_title;
  private final boolean d_color;
  private final boolean d_control;
  
  /**
   * Shows both the control-input and color sections.
   */
  public DefModelObjEditor(Class<T> clazz, String title) {
    this(clazz, title, true, true);
  }
  
  public DefModelObjEditor(Class<T> clazz, String title, boolean color, boolean control) {
    d_clazz = clazz;
    d_title = title;
    d_color = color;
    d_control = control;
  }
  
  @Override
  public String getDialogTitle() {
    return d_title;
  }

  @Override
  public Class<T> getType() {
    return d_clazz;
  }

  /**
   * An FDSObject answers for itself; any other object counts as controllable only when it is an
   * ISignalSink.
   */
  @Override
  public boolean isControllable(T obj) {
    if (obj instanceof FDSObject)
      return ((FDSObject)obj).isControllable();
    else
      return obj instanceof ISignalSink;
  }

  @Override
  public boolean validateData(Component parent, Collection<? extends T> objs, boolean showWarn, boolean allowModify) {
    return true;
  }

  /**
   * Control input is added before color when both flags are set.
   */
  @Override
  public void add(ModelObjectDialog dlg, guiPanel basePanel) {
    if (d_control)
      dlg.addControlInput(basePanel);
    if (d_color)
      dlg.addColor(basePanel);
  }

  @Override
  public List<Pair<String, guiPanel>> getExtraTabs() {
    return Collections.emptyList();
  }
  
  @Override
  public void load(PyroMod domain, Collection<? extends T> objs) {}

  @Override
  public void save(PyroMod domain, Collection<? extends T> objs) {}

}
