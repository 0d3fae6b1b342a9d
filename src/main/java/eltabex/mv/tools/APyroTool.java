/*
 * Base tool that stores the drawing properties under the DRAW_PROPS key of the shared
 * PyroToolHooks instance, so that getProps can read them back. It also maps the hook menu enum to
 * its key when installing popup menu builders. The shorter constructor supplies a default tool
 * function.
 */
package eltabex.mv.tools;

import thunderheadeng.scene3d.navtools.IToolController;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.scene3d.tools.popupmenu.IPopupMenuBuilder;

public abstract class APyroTool extends AdvancedTool
                                implements MouseHistory.IListener {

  public APyroTool(IToolController mv, DrawProps toolProps) {
    this(mv, toolProps, new ToolFunc());
  }

  public APyroTool(IToolController mv, DrawProps toolProps, IToolFunction func) {
    super(mv, PyroToolHooks.INSTANCE, func, true);
    setProp(PyroToolHooks.DRAW_PROPS, toolProps);
  }

  public DrawProps getProps() { return getProp(PyroToolHooks.DRAW_PROPS); }

  public void setMenuBuilder(PyroToolHooks.Menu menu, IPopupMenuBuilder builder) {
    setMenuBuilder(menu.key, builder);
  }

}
