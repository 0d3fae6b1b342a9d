package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A class to manage status bar prompt tips for a 
 * set of components. A tip may either be associated 
 * with a component, or with an action. The tips are 
 * shown in a pane of a guiStatusBar.
 */
public class StatusBarTips {

  private final guiStatusBar d_statusBar;
  private final int d_statusBarPane;
  
  /**
   * Create a set of tips for the specified status bar pane.
   */
  public StatusBarTips (guiStatusBar target, int targetPane) {
    d_statusBar = target;
    d_statusBarPane = targetPane;
  }
  
  /**
   * Add a tip involving an action displayed by the given trigger.
   * The tip will be the action's long description.
   */
  public void addTrigger (AbstractButton trigger) {
    Action a = trigger.getAction();
    if (a != null) {
      // A button without an action gets no tip, since the tip is read from the action's long
      // description.
      final StatusBarUpdater updater = new StatusBarUpdater(this);
      putTriggerImpl(trigger, updater);
    }
  }
  
  /**
   * Add an explicit tip. 
   */
  public void addTrigger (Component trigger, String tip) {
    if (tip != null) {
      final ConstantUpdater updater = new ConstantUpdater(this, tip);
      putTriggerImpl(trigger, updater);
    }
  }
  
  /**
   * Attach a StatusBarUpdater instance to the trigger.
   */
  private void putTriggerImpl(Component trigger, StatusBarUpdater updater) {
    // Menu items also get the action listener, so choosing an item clears the tip.
    trigger.addMouseListener(updater);
    if (trigger instanceof JMenuItem) {
      ((JMenuItem)trigger).addActionListener(updater);
    }
  }
  
  /**
   * Remove the functions attached by addTrigger. If none
   * exists, nothing will happen.
   */
  public void removeTrigger (Component trigger) {

    // Only listeners that this same StatusBarTips added are removed; those from other instances or
    // other code stay.
    MouseListener list[] = trigger.getMouseListeners();
    for (int i = 0; i < list.length; i++) {
      if (isListener(list[i]))
        trigger.removeMouseListener(list[i]);
    }
    
    if (trigger instanceof JMenuItem){
      JMenuItem item = (JMenuItem)trigger;
      ActionListener lists[] = item.getActionListeners();
      for(int j = 0; j < lists.length; j++){
        if(isListener(lists[j]))
          item.removeActionListener(lists[j]);
      }
    }
  }
  
  // Is it one of ours?
  protected boolean isListener (EventListener list) {
    // ConstantUpdater extends StatusBarUpdater, so explicit tips match here too.
    return list instanceof StatusBarUpdater && 
           ((StatusBarUpdater)list).getTips() == this;
  }
  
  // Sets the tips, called only by StatusBarUpdaters.
  protected void setTip(String tip) {
    d_statusBar.setMessage(d_statusBarPane, tip);
  }
  
  /**
   * A MouseAdapter that changes the status bar text
   * while the mouse is over the trigger and clears it
   * when the mouse leaves or the trigger is activated.
   */
  private static class StatusBarUpdater extends MouseAdapter implements ActionListener{

    private final StatusBarTips d_tips;
    
    public StatusBarUpdater (StatusBarTips tips) {
      d_tips = tips;
    }
    
    public StatusBarTips getTips() {
      return d_tips;
    }
    
    protected Object getTip (Object src) {
      if (src instanceof AbstractButton) {
        return ((AbstractButton)src).getAction();
      } else {
        return null;
      }
    }

    public void mouseEntered(MouseEvent e) {
      // The tip is looked up on every entry, so a changed long description shows the next time.
      Object tip = getTip(e.getSource());
      if (tip instanceof Action) {
        tip = ((Action)tip).getValue(Action.LONG_DESCRIPTION);
      }
      
      // With no tip the status bar is left as it is.
      if (tip != null) {
        d_tips.setTip(tip.toString());
      }
    }

    public void mouseExited(MouseEvent e) {
      d_tips.setTip("");
    }

    public void actionPerformed(ActionEvent e) {
      d_tips.setTip("");
    }
    
  }
  
  /**
   * A StatusBarUpdater that always shows a constant tip.
   */
  private static class ConstantUpdater extends StatusBarUpdater {
    private final String d_tip;
    public ConstantUpdater(StatusBarTips tips, String tip) {
      super(tips);
      d_tip = tip;
    }
    protected Object getTip(Object src) {
      return d_tip;
    }
  }
  
}
