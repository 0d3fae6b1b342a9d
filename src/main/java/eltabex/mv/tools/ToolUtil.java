/*
 * Builds the Surface and Color submenus that let a user pick draw properties, plus an enum helper
 * that cycles values. Each menu entry is a selectable action bound to a shared DrawProps. Choosing
 * an entry writes the surface or color into that DrawProps and then fires its state-change event,
 * so listeners redraw with the new value. The Choose... entry opens a modal color chooser and
 * commits only when the user confirms.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JMenu;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.gui.PyroGuiUtil;
import eltabex.mv.gui.ColorUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.colorscheme.ColorHistory;
import thunderheadeng.gui.colorscheme.SimpleColorChooser;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.theUtil;

public class ToolUtil {
  /**
   * Keeps the surfaces that pass surfFilter, sorts them, and then inserts the default surface at
   * index 0, so the default always comes first whatever the filter rejects.
   */
  public static void addSurfSubmenu (PyroMod domain, DrawProps props,
    Predicate<Surface> surfFilter, MenuBuilder builder)
  {
    Collection<Surface> surfs = theUtil.filter(domain.getSurfaceMgr().flatten(), surfFilter);
    List<Surface> sortedSurfs = Util.sort(surfs);
    sortedSurfs.add(0, domain.getSurfaceMgr().getDefaultSurfaceObj());
    
    List<BooleanAction> surfActions = new ArrayList<>(sortedSurfs.size());
    for (Surface surf : sortedSurfs)
      surfActions.add(new SurfaceAction(domain, props, surf));
    
    final JMenu surfMenu = new JMenu(Intl.intl("Surface"));
    PyroGuiUtil.addMEMenuItems(surfMenu, surfActions);
    builder.add(surfMenu);
  }
  
  public static class SurfaceAction extends BooleanAction {
    public SurfaceAction (PyroMod domain, DrawProps props, Surface surf) {
      // The entry starts selected only when DrawProps holds this exact Surface instance, because
      // == compares identity rather than equality.
      super(surf.getName(), props.get(DrawProps.SURFACE) == surf, null);
      d_surf = surf;
      d_props = props;
      refreshIcons(domain);
    }
    
    private void refreshIcons (PyroMod domain) {
      // The callback calls refreshIcons again once the icons finish loading, so icons that arrive
      // late replace the first ones; index 0 is the normal icon and index 1 the disabled one.
      Icon[] icons = TVEntryPoints.ep(d_surf).getIcons(domain, d_surf, (finishedIcons) -> refreshIcons(domain));
      setIcon(icons[0]);
      setDisabledIcon(icons[1]);
    }
    
    /**
     * Only a change to selected writes the surface; a change to deselected leaves DrawProps alone.
     */
    @Override protected void stateChanged () {
      if (isSelected()) {
        d_props.set(DrawProps.SURFACE, d_surf);
        d_props.fireStateChanged();
      }
    }

    private static final long serialVersionUID = 686439224217139673L;
    
    private final DrawProps d_props;
    private final Surface d_surf;
  }
  
  public static void addColorSubmenu (PyroMod domain, DrawProps props, MenuBuilder builder) {
    int historySize = 5;
    
    final JMenu colorMenu = new JMenu(Intl.intl("Color"));
    
    // offer no color, the current color and the most recently used colors
    List<BooleanAction> colorActions = new ArrayList<>();
    colorActions.add(new ColorAction(props, null));
    Color currColor = props.get(DrawProps.COLOR);
    if (currColor != null)
      colorActions.add(new ColorAction(props, currColor));
    // A copy is made so that removing the current color does not alter the shared history.
    List<Color> history = new ArrayList<>(ColorHistory.get());
    history.remove(currColor);
    // Example: with 7 colors left after the removal, numColors is 5 and m runs from 6 down to 2,
    // so the menu lists the last five history entries, starting with the final one.
    int numColors = Math.min(history.size(), historySize);
    for (int m = history.size() - 1; m >= history.size() - numColors; m--)
      colorActions.add(new ColorAction(props, history.get(m)));
    
    PyroGuiUtil.addMEMenuItems(colorMenu, colorActions);
    colorMenu.addSeparator();
    colorMenu.add(new ChooseColorAction(props));
    builder.add(colorMenu);
  }
  
  public static class ColorAction extends BooleanAction {
    private static final long serialVersionUID = 6873831908343298640L;
    
    private final DrawProps d_props;
    private final Color d_color;
    
    public ColorAction (DrawProps props, Color color) {
      // The entry uses a 16 by 16 swatch icon only for a real color; the no-color entry built with
      // null has no icon.
      super(ColorUtil.format(color), theUtil.equal(props.get(DrawProps.COLOR), color),
        color != null ? new ColorIcon(color, 16, 16, 3) : null);
      d_props = props;
      d_color = color;
    }
    
    @Override
    protected void stateChanged() {
      if (isSelected()) {
        d_props.set(DrawProps.COLOR, d_color);
        d_props.fireStateChanged();
      }
    }
  }
  
  public static class ChooseColorAction extends guiAction {
    private static final long serialVersionUID = 2128157030543995315L;
    
    public ChooseColorAction (DrawProps props) {
      super(Intl.intl("Choose..."));
      d_props = props;
    }

    @Override public void actionPerformed (ActionEvent e) {
      // The chooser starts on the current color when one is set, and DrawProps changes only when
      // doModal returns OK; cancelling leaves it untouched.
      final SimpleColorChooser chooser = new SimpleColorChooser(EltaBex.getApp().getActiveFrame(), Intl.intl("Choose Color"), 0);
      final Color defColor = d_props.get(DrawProps.COLOR);
      if (defColor != null)
        chooser.setColor(defColor);
      if (chooser.doModal() == guiDialog.OK) {
        d_props.set(DrawProps.COLOR, chooser.getColor());
        d_props.fireStateChanged();
      }
    }
    
    private final DrawProps d_props;
  }
  
  /**
   * Returns the next constant in declaration order and wraps at the end.
   */
  public static <T extends Enum<T>> T nextVal (T currVal) {
    T[] all = currVal.getDeclaringClass().getEnumConstants();
    // Example: an enum with three constants at ordinal 2 gives (2+1)%3 = 0, the first constant.
    return all[(currVal.ordinal()+1)%all.length];
  }
}
