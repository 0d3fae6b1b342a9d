/*
 * Registers tools, each with a selectable action, a toolbar toggle button and a radio menu item,
 * and keeps at most one current tool that receives the target component's input events. Picking a
 * tool in the UI, calling setCurrentTool, or a tool reporting its end through toolEnded all go
 * through the protected setCurrentTool. That method updates a stack of ToolMode entries, notifies
 * ToolChangeListeners, deactivates the old tool and activates the new one. Modal tools are pushed
 * above the tool beneath them and return to it when they end, unless the user pins them sticky
 * from their toolbar button. EventDispatcher is moved from tool to tool and filters repeated
 * presses before forwarding events.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.BooleanAction;
import eltabex.legacy_2012_1.thunderheadeng.gui.DecoratedIcon;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

/**
 * This class keeps track of a set of tools attached to the same menu/toolbar and the current tool.
 * Mouse and key events of the target component are forwarded to the active tool.
 * 
 */
public class ToolManager implements IToolListener
{
    /**
     * Source of the mouse, key and wheel events forwarded to the current tool; may be null, in
     * which case tools are switched without forwarding any events.
     */
    private final Component d_target;
    /**
     * Null when no tool is active. setCurrentTool assigns it before notifying anyone, so a
     * re-entrant call for the same tool returns at its first check.
     */
    private Tool d_currentTool;
    private final ToolPropsAction d_propsAction;
    /**
     * Each group allows one selected button, so selecting one tool's button or menu item deselects
     * the previous one in the same group.
     */
    private final ButtonGroup d_toolbarGroup, d_menuGroup;
    /**
     * Keyed by identity, so two tools that compare equal still get separate entries; removeTool
     * drops the entry, after which the getters return null for that tool.
     */
    private final Map<Tool,ToolProps> d_tools;
    
    private final ToolActivatedListener d_toolListener;
    private final EventDispatcher d_eventDispatcher;
    /**
     * The bottom entry is the base tool and the top entry is the current tool's mode; entries
     * below the top are tools to return to when the tool above ends, e.g. a modal tool M selected
     * over non-modal tool A gives [A, M].
     */
    private final Stack<ToolMode> d_toolStack;
    /**
     * Identity set: adding the same listener twice keeps one entry.
     */
    private final Set<ToolChangeListener> d_toolChangeListeners;
    
    
    
    public ToolManager(Component target)
    {
        d_target=target;
        d_tools=new IdentityHashMap<Tool,ToolProps>();
        d_propsAction=new ToolPropsAction();
        d_toolbarGroup = new ButtonGroup();
        d_menuGroup = new ButtonGroup();
        d_toolListener = new ToolActivatedListener();
        d_eventDispatcher = new EventDispatcher();
        d_toolChangeListeners=new IdentityHashSet<ToolChangeListener>();
        d_toolStack = new Stack<ToolMode>();
    }
    
    public void addToolChangeListener(ToolChangeListener listener)
    {
        d_toolChangeListeners.add(listener);
    }
    
    public void removeToolChangeListener(ToolChangeListener listener)
    {
        d_toolChangeListeners.remove(listener);
    }
    
    public void addTool(Tool tool, String name, String toolTip, Icon icon)
    {
        // Registers a non-modal tool with no custom data.
        addTool(tool,name,toolTip,icon,false,null);
    }
    
    public void addTool(Tool tool, String name, String toolTip, Icon icon, boolean modal, Object customData)
    {
        // The action's selection drives activation: the listener added here calls setCurrentTool
        // whenever the button, the menu item or code selects the action.
        ToolAction action=new ToolAction(tool,name,toolTip,icon);
        action.addPropertyChangeListener(d_toolListener);
        JToggleButton btn=createToolbarBtn(tool,action);
        JMenuItem menuItem=createRadioItem(tool,action);
        ToolProps props = new ToolProps(action,btn,menuItem,modal,customData);
        d_tools.put(tool, props);
    }
    
    public void removeTool(Tool tool)
    {
        // Removing an unknown tool is a no-op. The current tool is deactivated first, and the
        // action's listener is detached so its selection can no longer activate the tool.
        if (tool != null && tool == d_currentTool)
        {
            // A null tool counts as non-modal, so this cancels and ends every stack entry before
            // the loop below runs.
            setCurrentTool(null,true,false,true);
        }
        // A stacked entry of the tool is dropped too, so ending the tool above it does not
        // switch back to the removed tool.
        for (Iterator<ToolMode> it = d_toolStack.iterator(); it.hasNext();)
        {
            ToolMode tm = it.next();
            if (tm.tool == tool)
            {
                tm.end();
                it.remove();
            }
        }
        ToolProps data=d_tools.remove(tool);
        if (data != null)
        {
            data.action.removePropertyChangeListener(d_toolListener);
            if (data.menuItem != null)
            {
                d_menuGroup.remove(data.menuItem);
            }
            if (data.toolbarBtn != null)
            {
                d_toolbarGroup.remove(data.toolbarBtn);
            }
        }
    }
    
    private JToggleButton createToolbarBtn(Tool tool, ToolAction action)
    {
        JToggleButton toolBtn = new JToggleButton(action);
        if (action.getIcon()!=null)
        {
            // With an icon the toolbar button shows only the icon; the name stays on the menu item
            // and the tooltip carries the description.
            toolBtn.setText("");
        }
        d_toolbarGroup.add(toolBtn);
        toolBtn.addPropertyChangeListener(action);
        return toolBtn;
    }
    
    private JRadioButtonMenuItem createRadioItem(Tool tool, ToolAction action)
    {
        JRadioButtonMenuItem menuItem=new JRadioButtonMenuItem(action);
        d_menuGroup.add(menuItem);
        menuItem.addPropertyChangeListener(action);
        return menuItem;
    }
    
    /**
     * Returns null for a tool that was never added or has been removed; the two getters below
     * follow the same rule.
     */
    public ToolAction getToolAction(Tool tool)
    {
        ToolProps props = d_tools.get(tool);
        if (props != null)
        {
            return props.action;
        }
        else
        {
            return null;
        }
    }
    
    public AbstractButton getToolbarButton(Tool tool)
    {
        ToolProps props = d_tools.get(tool);
        if (props != null)
        {
            return props.toolbarBtn;
        }
        else
        {
            return null;
        }
    }
    
    public JMenuItem getMenuItem(Tool tool)
    {
        ToolProps props = d_tools.get(tool);
        if (props != null)
        {
            return props.menuItem;
        }
        else
        {
            return null;
        }
    }
    
    public void setCurrentTool(Tool tool)
    {
        setCurrentTool(tool,false);
    }
    
    /**
     * Set the current tool.  If stack is *true*, the tools already on the stack are kept and
     * the previous tool is restored when this one ends.
     * @param tool
     * @param stack
     */
    public void setCurrentTool(Tool tool, boolean stack)
    {
        // stack false cancels and ends the stacked entries before the new tool is pushed; stack
        // true leaves them, so toolEnded can return to the tool beneath.
        setCurrentTool(tool,true,false,!stack);
    }
    
    public void repaintTarget()
    {
        d_target.repaint();
    }
    
    public Tool getCurrentTool()
    {
        return d_currentTool;
    }
    
    public Action getToolPropsAction()
    {
        return d_propsAction;
    }
    
    public class ToolAction extends BooleanAction
    {
        private static final long serialVersionUID = 1480934791260729913L;
        private Tool d_tool;
        private Icon d_icon;
        
        public ToolAction(Tool tool, String name, String toolTip, Icon icon)
        {
            super(name,false,icon);
            d_icon = icon;
            d_tool=tool;
            putValue(AbstractAction.SHORT_DESCRIPTION,toolTip);
        }
        
        public Icon getIcon()
        {
            return d_icon;
        }
    
        @Override
        public boolean isSelected()
        {
            // The key string is the value of Action.SELECTED_KEY, so toggle buttons and radio menu
            // items built from this action track and change the selection through it.
            return (Boolean)getValue("SwingSelectedKey");
        }
    
        @Override
        public void setSelected(boolean selected)
        {
            putValue("SwingSelectedKey",selected);
        }
        
        public Tool getTool()
        {
            return d_tool;
        }
    }
    
    public class ToolPropsAction extends AbstractAction
    {
        private static final long serialVersionUID = 5952662384694298410L;
    
        public ToolPropsAction()
        {
            super(Intl.intl("Tool Properties"),guiUtil.loadTeciIcon("Preferences16.gif"));
            putValue(AbstractAction.SHORT_DESCRIPTION,Intl.intl("Tool Properties"));
        }
    
        public void actionPerformed(ActionEvent e)
        {
            // Checked again here even though setCurrentTool enables this action only while a
            // PropertyEditor tool is current.
            if (d_currentTool instanceof PropertyEditor)
            {
                ((PropertyEditor)d_currentTool).editProperties();
            }
        }
    }
    
    private class ToolActivatedListener implements PropertyChangeListener
    {
        public ToolActivatedListener()
        {
        }
        
        public void propertyChange(PropertyChangeEvent evt)
        {
            //only working with selected state
            if (evt.getPropertyName().equals("SwingSelectedKey") && evt.getNewValue().equals(Boolean.TRUE))
            {
                // get the tool from the action
                ToolAction action=(ToolAction)evt.getSource();
                // notifyAction is false because the action is already selected; cancelStack is
                // true, so picking a tool from the UI unwinds stacked tools.
                Tool tool=action.getTool();
                
                // activate tool
                setCurrentTool(tool,false,false,true);
            }
        }
    }
    
    /** forceSticky has no effect if tool is not modal */
    protected void setCurrentTool(Tool tool, boolean notifyAction, boolean forceSticky, boolean cancelStack)
    {
        // check if tool is already active
        if (tool == d_currentTool)
        {
            // This check also ends the re-entrant call that ToolActivatedListener makes when the
            // new tool's action is selected further down.
            return;
        }
    
        final Tool oldTool=d_currentTool;
        
        d_currentTool = tool;
        
        // getProps must find the tool, so only tools added with addTool can be made current; null
        // counts as non-modal.
        boolean toolModal = (d_currentTool != null ? getProps(d_currentTool).modal : false);

        if (cancelStack)
        {
            // A modal tool keeps the bottom entry to return to, while a non-modal one clears the
            // stack. Example: with [A, M1], selecting modal M2 gives minStackSize 1, pops M1 and
            // pushes M2 for [A, M2]; selecting non-modal B instead pops both and yields [B].
            int minStackSize = (toolModal ? 1 : 0);
            while (d_toolStack.size() > minStackSize)
            {
                ToolMode tm = d_toolStack.pop();
                // The manager stops listening while the tool is cancelled, so notifications the
                // tool sends meanwhile do not reach toolEnded during the unwind.
                tm.tool.removeToolListener(this);
                tm.tool.cancel();
                tm.tool.addToolListener(this);
                tm.end();
            }
        }
        
        if (d_currentTool != null)
        {
            boolean stickyMod = toolModal;
            // Non-modal tools are always sticky and cannot be toggled. Modal tools start
            // non-sticky unless forceSticky carries a pinned state back from toolEnded.
            boolean sticky = (forceSticky || !toolModal);
            ToolMode tm=new ToolMode(d_currentTool, sticky,stickyMod);
            d_toolStack.push(tm);
            tm.begin();
        }
        
        // Notify tool will be changed
        for (Iterator<ToolChangeListener> iterator = d_toolChangeListeners.iterator(); iterator.hasNext();)
        {
            // Listeners run after the stack has changed, but before the old tool is deactivated
            // and the new one activated.
            iterator.next().toolWillChanged(oldTool,d_currentTool);
        }
        
        //deactivate old tool
        if (oldTool!=null)
        {
            oldTool.removeToolListener(this);
            if (d_target != null)
            {
                // The dispatcher is detached here and reattached below, so the target holds one
                // registration of it; setTool(null) also clears the pressed-key and pressed-button
                // sets.
                d_target.removeMouseMotionListener(d_eventDispatcher);
                d_target.removeMouseListener(d_eventDispatcher);
                d_target.removeKeyListener(d_eventDispatcher);
                d_target.removeMouseWheelListener(d_eventDispatcher);
                d_eventDispatcher.setTool(null);
            }
            oldTool.deactivate();
            
            // Fires a deselection event, which ToolActivatedListener ignores.
            getToolAction(oldTool).setSelected(false);
        }
        
        // notify tool properties action
        d_propsAction.setEnabled(d_currentTool instanceof PropertyEditor);
        
        //activate new tool
        if (d_currentTool!=null)
        {
            d_currentTool.activate();
            if (notifyAction)
            {
                // Skipped when the switch came from the action itself, since that action is
                // already selected.
                getToolAction(d_currentTool).setSelected(true);
            }
            
            if (d_target != null)
            {
                d_eventDispatcher.setTool(d_currentTool);
                d_target.addMouseMotionListener(d_eventDispatcher);
                d_target.addMouseListener(d_eventDispatcher);
                d_target.addKeyListener(d_eventDispatcher);
                d_target.addMouseWheelListener(d_eventDispatcher);
            }
            // Listening starts only after activation; the old tool stopped being listened to
            // above.
            d_currentTool.addToolListener(this);
            d_currentTool.repaintSurface();
        }
    }
    
    public ToolProps getProps(Tool tool)
    {
        return d_tools.get(tool);
    }
    
    public void enableTool(Tool tool, boolean enable)
    {
        getToolAction(tool).setEnabled(enable);
        if (!enable)
        {
            if (getCurrentTool()==tool)
            {
                assert !d_toolStack.isEmpty();
                // Disabling the current tool makes the bottom stack entry current and cancels the
                // entries above it; the assert expects the current tool to have an entry on the
                // stack.
                setCurrentTool(d_toolStack.firstElement().tool,false);
            }
        }
    }
    
    /**
     * Per-tool record built once by addTool; meta holds the customData argument as given.
     */
    public static class ToolProps
    {
        public final ToolAction action;
        public final JToggleButton toolbarBtn;
        public final JMenuItem menuItem;
        public final boolean modal;
        public final Object meta;
        
        public ToolProps(ToolAction action, JToggleButton toolbarBtn, JMenuItem menuItem, boolean modal, Object meta)
        {
            this.action=action;
            this.toolbarBtn=toolbarBtn;
            this.menuItem=menuItem;
            this.modal=modal;
            this.meta=meta;
        }
    }
    
    public interface ToolChangeListener
    {
        /**
         * Called before the old tool is deactivated; either argument is null when no tool was, or
         * will be, current.
         */
        public void toolWillChanged(Tool oldTool, Tool newTool);
    }
    
    public void toolEnded(Tool tool, boolean cancelled)
    {
        // Acts only when there is a tool beneath to return to and the ending tool was cancelled or
        // is not pinned sticky. A pinned modal tool that finishes normally stays current, and a
        // lone stack entry never switches.
        if ((d_toolStack.size()>1)&&(cancelled||!d_toolStack.peek().isSticky()))
        {
            // remove current tool from stack
            ToolMode finishedTool=d_toolStack.pop();
            assert finishedTool.tool==tool;
            finishedTool.end();
            
            // activate next tool in stack
            ToolMode nextTool = d_toolStack.pop();
            // Read before end(), because end() clears the sticky flag.
            boolean nextToolSticky = nextTool.isSticky();
            // setCurrentTool pushes a fresh mode in place of the popped one, and passing
            // nextToolSticky as forceSticky keeps a pinned modal tool pinned. Example: with [A,
            // M], M ending unpinned leaves [A] with A active again.
            nextTool.end();

            // activate the tool (or bring it on top of the stack)
            setCurrentTool(nextTool.tool,true,nextToolSticky,false);
        }
    }

    public void cancelCurrentTool()
    {
        Tool tool=getCurrentTool();
        if (tool!=null)
        {
            // The stack is not changed here; a return to the tool beneath happens only if the tool
            // then reports its end through toolEnded.
            tool.cancel();
        }
    }
    
    /**
     * Shared pin image; setSticky recognizes a bare pin by identity with this instance.
     */
    private static final ImageIcon s_stickyIcon=guiUtil.loadTeciIcon("pin.png");
    
    /**
     * Stack entry pairing a tool with its sticky state. Only modes created for modal tools are
     * modifiable; for those, left-clicking the tool's toolbar button toggles sticky and shows or
     * hides a pin on the button.
     */
    private class ToolMode
    {
        public final Tool tool;
        private final boolean d_stickyModifiable;
        private final MouseAdapter d_stickyListener;
        private boolean d_sticky=false;
        
        public ToolMode(Tool tool, boolean sticky, boolean stickyModifiable)
        {
            this.tool=tool;
            
            d_stickyModifiable=stickyModifiable;
            
            if (d_stickyModifiable)
            {
                d_stickyListener=new MouseAdapter()
                {
                    // Toggling needs a left press and the matching left release on the button; a
                    // release without a press seen here does nothing.
                    private boolean d_pressed = false;
                    public void mousePressed(MouseEvent e)
                    {
                        if (e.getButton() == MouseEvent.BUTTON1)
                        {
                            d_pressed = true;
                        }
                    }
                    public void mouseReleased(MouseEvent e)
                    {
                        if (e.getButton() == MouseEvent.BUTTON1)
                        {
                            if (d_pressed)
                            {
                                d_pressed = false;
                                setSticky(!isSticky());
                            }
                        }
                    }
                };
            }
            else
            {
                d_stickyListener=null;
            }
            
            d_sticky=sticky;
        }
        
        public boolean isSticky()
        {
            return d_sticky;
        }
        
        public void setSticky(boolean sticky)
        {
            // Non-modifiable modes keep their constructor value and never show a pin.
            if (!d_stickyModifiable)
            {
                return;
            }
            
            d_sticky=sticky;
            
            // The button is looked up through the manager, so the tool must still be registered.
            AbstractButton btn=ToolManager.this.getToolbarButton(tool);
            // Pinning wraps the current icon with the pin, or uses the pin alone when the button
            // has no icon; unpinning unwraps the decorated icon or clears the bare pin.
            if (d_sticky)
            {
                // add sticky decoration
                Icon newIcon=btn.getIcon()!=null?
                        new DecoratedIcon(btn.getIcon(),s_stickyIcon,3)
                        :s_stickyIcon;
                btn.setIcon(newIcon);
            }
            else
            {
                // remove sticky decoration
                Icon currIcon=btn.getIcon();
                if (currIcon instanceof DecoratedIcon)
                {
                    btn.setIcon(((DecoratedIcon)currIcon).getBase());
                }
                else if (currIcon==s_stickyIcon)
                {
                    btn.setIcon(null);
                }
            }
        }
        
        /**
         * Called right after the mode is pushed: it shows the pin for an initially sticky modal
         * tool and starts listening for the clicks that toggle it.
         */
        void begin()
        {
            // update sticky state
            setSticky(d_sticky);
            
            if (d_stickyListener!=null)
            {
                // attach listener that will update sticky state
                ToolManager.this.getToolbarButton(tool).addMouseListener(d_stickyListener);
            }
        }
        
        /**
         * Called when the mode leaves the stack; it removes the click listener and any pin, so the
         * button shows its plain icon again.
         */
        void end()
        {
            if (d_stickyListener!=null)
            {
                // dettach listener that will update sticky state
                ToolManager.this.getToolbarButton(tool).removeMouseListener(d_stickyListener);
            }
            
            if (isSticky())
            {
                // remove sticky decoration (should not be present for the rest of the object's life)
                setSticky(false);
            }
        }
    }
    
    /**
     * This class acts as a proxy that forwards the target's events to the current tool.
     * 
     * It ignores repeated key and mouse presses, as well as releases without a
     * matching forwarded press.
     * 
     * Dragged events are only forwarded while a button whose press was forwarded is held down.
     * 
     */
    protected static class EventDispatcher implements KeyListener, MouseMotionListener, MouseListener, MouseWheelListener
    {
        /**
         * Key codes and button numbers whose press was forwarded. Set.add returning false drops
         * auto-repeated presses, and Set.remove returning false drops releases with no forwarded
         * press.
         */
        private final Set<Integer> d_pressedKeys=new HashSet<Integer>();
        private final Set<Integer> d_pressedBtns=new HashSet<Integer>();
        private Tool d_tool;
        
        private EventDispatcher()
        {
        }
        
        public void setTool(Tool tool)
        {
            // Clearing both sets on each switch means the new tool is not sent a release for a
            // press the old tool saw.
            d_tool=tool;
            d_pressedKeys.clear();
            d_pressedBtns.clear();
        }
        
        public void keyPressed(KeyEvent e)
        {
            if (d_pressedKeys.add(e.getKeyCode()))
            {
                d_tool.keyPressed(e);
            }
        }
    
        public void keyReleased(KeyEvent e)
        {
            if (d_pressedKeys.remove(e.getKeyCode()))
            {
                d_tool.keyReleased(e);
            }
        }
    
        public void keyTyped(KeyEvent e)
        {
            // Typed keys, clicks, enter, exit, moves and wheel events are forwarded unfiltered.
            d_tool.keyTyped(e);
        }
    
        public void mousePressed(MouseEvent e)
        {
            if (d_pressedBtns.add(e.getButton()))
            {
                d_tool.mousePressed(e);
            }
        }

        private static boolean testBit(int mask, int bit)
        {
            // True only when every bit of bit is also set in mask.
            return (mask&bit)==bit;
        }
    
        public void mouseDragged(MouseEvent e)
        {
            // The extended modifiers carry the buttons held during the drag. Example: if button 1
            // was pressed before this tool was set, it is not in d_pressedBtns, so a drag with
            // only button 1 down is dropped.
            int modifiers = e.getModifiersEx();
            boolean btn1 = testBit(modifiers,MouseEvent.BUTTON1_DOWN_MASK);
            boolean btn2 = testBit(modifiers,MouseEvent.BUTTON2_DOWN_MASK);
            boolean btn3 = testBit(modifiers,MouseEvent.BUTTON3_DOWN_MASK);
            
            // forward drag event only if a button whose press was forwarded is down
            if ((btn1 && d_pressedBtns.contains(MouseEvent.BUTTON1))||
                    (btn2 && d_pressedBtns.contains(MouseEvent.BUTTON2))||
                    (btn3 && d_pressedBtns.contains(MouseEvent.BUTTON3)))
            {
                d_tool.mouseDragged(e);
            }
        }
    
        public void mouseReleased(MouseEvent e)
        {
            if (d_pressedBtns.remove(e.getButton()))
            {
                d_tool.mouseReleased(e);
            }
        }
    
        public void mouseClicked(MouseEvent e)
        {
            d_tool.mouseClicked(e);
        }
    
        public void mouseEntered(MouseEvent e)
        {
            d_tool.mouseEntered(e);
        }
    
        public void mouseExited(MouseEvent e)
        {
            d_tool.mouseExited(e);
        }
    
        public void mouseMoved(MouseEvent e)
        {
            d_tool.mouseMoved(e);
        }
    
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            d_tool.mouseWheelMoved(e);
        }
    }
}
