/*
 * Holds static Swing helpers. They make toolbar children unfocusable, enable or disable component
 * trees, defer a focus request to the event thread, find the enclosing window, and build a focus
 * order from a fixed component list. The two setEnabled overloads call each other to walk nested
 * containers, with buttons handled last at each level.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class Utils 
{
  /*--------------------------------------------------------------------------*\
  | Methods - Miscellaneous                                                    |
  \*--------------------------------------------------------------------------*/ 

  public static void noToolBarFocus(JToolBar target) {
    // Only the toolbar's direct children are made unfocusable; nested components keep their
    // setting.
    Component c[] = target.getComponents();
    for (int i = 0; i < c.length; i++) {
      c[i].setFocusable(false);
    }
  }


  /**
   * Enables or disables a component. <br>
   * Enabled buttons update their RecursiveLinkStatusListeners,
   * guiPanels are only set themselves, and other containers
   * are processed recursively.
   */
  public static void setEnabled(Component c, boolean enabled) {
    if(c instanceof AbstractButton) {
      c.setEnabled(enabled);

      if(enabled) {
        // Status listeners are refreshed only when enabling. Disabling a button just disables the
        // button itself.
        ItemListener[] listeners = ((AbstractButton)c).getItemListeners();
        for(int n=0; n<listeners.length; n++) {
          if(listeners[n] instanceof RecursiveLinkStatusListener) {
            final RecursiveLinkStatusListener listener = (RecursiveLinkStatusListener) listeners[n];
            listener.updateStatus();
          }
        }
      }

    } else if (c instanceof guiPanel) {

      // A guiPanel's children are left untouched, unlike other containers.
      c.setEnabled(enabled);

    } else if (c instanceof Container) {

      // Recurse into the container's children.
      c.setEnabled(enabled);
      // The container is enabled before its children, which are then handled by the array
      // overload.
      setEnabled(((Container)c).getComponents(), enabled);

    } else {

      c.setEnabled(enabled);
    }
  }

  /**
   * Use setEnabled(Component,boolean) to set the value of the given
   * component array.
   */
  public static void setEnabled(Component[] comps, boolean enabled) {

    // Non-button components are handled in reverse order;
    // buttons are handled after all others.
    ArrayList<Component> buttons = new ArrayList<Component>();
    // Non-button siblings are processed from last to first. Buttons are collected and handled
    // after every non-button in the array, so their status listeners run once those siblings have
    // changed.
    for (int m = comps.length - 1; m >= 0; --m) {
      Component comp = comps[m];

      if (comp instanceof AbstractButton) {
        buttons.add(comp);
      } else {
        setEnabled(comp, enabled);
      }
    }
    for (Component button : buttons) {
      setEnabled(button, enabled);
    }
  }


  public static void requestFocus(final Component comp) {
    // invokeLater runs the focus request after the events already queued on the event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { comp.requestFocus(); }
    });
  }


  public static Component findParentWindow(Component c) {
    // Frame and Dialog are both Windows, so the Window test alone decides. The walk returns null
    // when no ancestor is a window.
    if (c instanceof Frame || c instanceof Window || c instanceof Dialog || c == null) {
      return c;
    } else return findParentWindow(c.getParent());
  }


  /**
   * Creates a focus traversal policy that follows the given component order.
   */
  public static FocusTraversalPolicy createFocusTraversalPolicy(final Component... focusOrder) {
    final List<Component> comps = Arrays.asList(focusOrder);
    return new FocusTraversalPolicy() {
      @Override public Component getComponentAfter(Container aContainer, Component aComponent) {
        // indexOf gives the first match, or -1 for a component not in the list. For an unlisted
        // component, -1 + 1 = 0, so the first component is returned. The last component gets null.
        int i = comps.indexOf(aComponent);
        return i < comps.size()-1 ? comps.get(i+1) : null;
      }
      @Override public Component getComponentBefore(Container aContainer, Component aComponent) {
        int i = comps.indexOf(aComponent);
        // Both the first component (i = 0) and an unlisted one (i = -1) get null.
        return 0 < i ? comps.get(i-1) : null;
      }
      @Override public Component getDefaultComponent(Container aContainer) {
        return getFirstComponent(aContainer);
      }
      @Override public Component getFirstComponent(Container aContainer) {
        // An empty focus order makes this throw IndexOutOfBoundsException, as does
        // getLastComponent.
        return comps.get(0);
      }
      @Override public Component getLastComponent(Container aContainer) {
        return comps.get(comps.size()-1);
      }
    };
  }
}
