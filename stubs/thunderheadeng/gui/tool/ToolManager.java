// Stand-in for the maker's thunderheadeng library (not available): ToolManager, the tools of a view
// with their toolbar buttons and menu items (one selected at a time) and the current tool, to
// which the target component's mouse and key events are forwarded. A modal tool, once ended,
// gives way to the tool that was current before it.
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

public class ToolManager implements IToolListener
{
	private final Component d_target;
	private Tool d_currentTool;
	private final ButtonGroup d_toolbarGroup = new ButtonGroup();
	private final ButtonGroup d_menuGroup = new ButtonGroup();
	private final Map<Tool, ToolProps> d_tools = new IdentityHashMap<Tool, ToolProps>();
	private final EventDispatcher d_eventDispatcher = new EventDispatcher();
	/** The tools to return to when the current (modal) tool ends, the latest first. */
	private final Deque<Tool> d_toolStack = new ArrayDeque<Tool>();
	private final List<ToolChangeListener> d_toolChangeListeners = new ArrayList<ToolChangeListener>();

	/**
	 * @param target the component whose mouse and key events go to the current tool (may be null)
	 */
	public ToolManager(Component target)
	{
		d_target = target;
	}

	public void addToolChangeListener(ToolChangeListener listener)
	{
		if(!d_toolChangeListeners.contains(listener))
			d_toolChangeListeners.add(listener);
	}

	public void removeToolChangeListener(ToolChangeListener listener)
	{
		d_toolChangeListeners.remove(listener);
	}

	public void addTool(Tool tool, String name, String toolTip, Icon icon)
	{
		addTool(tool, name, toolTip, icon, false, null);
	}

	/**
	 * @param modal the tool does one job, then the previous tool comes back
	 * @param customData kept in the tool's ToolProps (meta)
	 */
	public void addTool(Tool tool, String name, String toolTip, Icon icon, boolean modal, Object customData)
	{
		ToolAction action = new ToolAction(tool, name, toolTip, icon);
		JToggleButton btn = new JToggleButton(action);
		// with an icon, the toolbar button shows only the icon
		if(icon != null)
			btn.setHideActionText(true);
		d_toolbarGroup.add(btn);
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
		d_menuGroup.add(menuItem);
		d_tools.put(tool, new ToolProps(action, btn, menuItem, modal, customData));
	}

	public void removeTool(Tool tool)
	{
		ToolProps props = d_tools.remove(tool);
		if(props != null)
		{
			d_menuGroup.remove(props.menuItem);
			d_toolbarGroup.remove(props.toolbarBtn);
		}
		d_toolStack.remove(tool);
		if(d_currentTool == tool)
			setCurrentTool(d_toolStack.isEmpty() ? null : d_toolStack.pop(), false);
	}

	public ToolAction getToolAction(Tool tool)
	{
		ToolProps props = d_tools.get(tool);
		return props != null ? props.action : null;
	}

	public AbstractButton getToolbarButton(Tool tool)
	{
		ToolProps props = d_tools.get(tool);
		return props != null ? props.toolbarBtn : null;
	}

	public JMenuItem getMenuItem(Tool tool)
	{
		ToolProps props = d_tools.get(tool);
		return props != null ? props.menuItem : null;
	}

	/** The registration data of the tool, or null if it was not added. */
	public ToolProps getProps(Tool tool)
	{
		return d_tools.get(tool);
	}

	public Tool getCurrentTool()
	{
		return d_currentTool;
	}

	public void setCurrentTool(Tool tool)
	{
		setCurrentTool(tool, false);
	}

	/**
	 * Makes the tool current.
	 * @param stack keep the current tool to come back to when this one ends (if it is modal);
	 * false forgets the tools waiting
	 */
	public void setCurrentTool(Tool tool, boolean stack)
	{
		if(tool == d_currentTool)
			return;
		Tool oldTool = d_currentTool;
		if(!stack)
		{
			// the waiting tools are abandoned
			for(Tool waiting : d_toolStack)
			{
				waiting.removeToolListener(this);
				waiting.cancel();
			}
			d_toolStack.clear();
		}
		if(oldTool != null && tool != null && isModal(tool))
			d_toolStack.push(oldTool);
		d_currentTool = tool;

		for(ToolChangeListener l : new ArrayList<ToolChangeListener>(d_toolChangeListeners))
			l.toolWillChanged(oldTool, tool);

		if(oldTool != null)
		{
			oldTool.removeToolListener(this);
			detachEvents();
			oldTool.deactivate();
			ToolAction action = getToolAction(oldTool);
			if(action != null)
				action.putValue(Action.SELECTED_KEY, Boolean.FALSE);
		}
		if(tool != null)
		{
			tool.activate();
			ToolAction action = getToolAction(tool);
			if(action != null)
				action.putValue(Action.SELECTED_KEY, Boolean.TRUE);
			attachEvents(tool);
			tool.addToolListener(this);
			tool.repaintSurface();
		}
	}

	private boolean isModal(Tool tool)
	{
		ToolProps props = d_tools.get(tool);
		return props != null && props.modal;
	}

	private void attachEvents(Tool tool)
	{
		if(d_target == null)
			return;
		d_eventDispatcher.setTool(tool);
		d_target.addMouseListener(d_eventDispatcher);
		d_target.addMouseMotionListener(d_eventDispatcher);
		d_target.addMouseWheelListener(d_eventDispatcher);
		d_target.addKeyListener(d_eventDispatcher);
	}

	private void detachEvents()
	{
		if(d_target == null)
			return;
		d_target.removeMouseListener(d_eventDispatcher);
		d_target.removeMouseMotionListener(d_eventDispatcher);
		d_target.removeMouseWheelListener(d_eventDispatcher);
		d_target.removeKeyListener(d_eventDispatcher);
		d_eventDispatcher.setTool(null);
	}

	/** A modal tool that ended gives way to the tool that was current before it. */
	@Override
	public void toolEnded(Tool tool, boolean cancelled)
	{
		if(tool == d_currentTool && isModal(tool) && !d_toolStack.isEmpty())
			setCurrentTool(d_toolStack.pop(), true);
	}

	public void cancelCurrentTool()
	{
		if(d_currentTool != null)
			d_currentTool.cancel();
	}

	/** Enables the tool's button and menu item; disabling the current tool leaves it. */
	public void enableTool(Tool tool, boolean enable)
	{
		ToolAction action = getToolAction(tool);
		if(action != null)
			action.setEnabled(enable);
		if(!enable && d_currentTool == tool)
			setCurrentTool(d_toolStack.isEmpty() ? null : d_toolStack.peekLast(), false);
	}

	public void repaintTarget()
	{
		if(d_target != null)
			d_target.repaint();
	}

	/** The action of a tool's button and menu item: selecting it makes the tool current. */
	public class ToolAction extends AbstractAction
	{
		private static final long serialVersionUID = 1480934791260729913L;
		private final Tool d_tool;

		public ToolAction(Tool tool, String name, String toolTip, Icon icon)
		{
			super(name, icon);
			d_tool = tool;
			putValue(SHORT_DESCRIPTION, toolTip);
			putValue(SELECTED_KEY, Boolean.FALSE);
		}

		public Icon getIcon()
		{
			return (Icon)getValue(SMALL_ICON);
		}

		public boolean isSelected()
		{
			return Boolean.TRUE.equals(getValue(SELECTED_KEY));
		}

		public Tool getTool()
		{
			return d_tool;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			setCurrentTool(d_tool, false);
		}
	}

	/** What was given to addTool for a tool. */
	public static class ToolProps
	{
		public final ToolAction action;
		public final JToggleButton toolbarBtn;
		public final JMenuItem menuItem;
		public final boolean modal;
		public final Object meta;

		public ToolProps(ToolAction action, JToggleButton toolbarBtn, JMenuItem menuItem, boolean modal, Object meta)
		{
			this.action = action;
			this.toolbarBtn = toolbarBtn;
			this.menuItem = menuItem;
			this.modal = modal;
			this.meta = meta;
		}
	}

	public interface ToolChangeListener
	{
		/** Called before the old tool is deactivated and the new one activated. */
		void toolWillChanged(Tool oldTool, Tool newTool);
	}

	/**
	 * Forwards the target's events to the current tool. Repeated presses are dropped, and
	 * releases and drags only go on when their press did.
	 */
	private static class EventDispatcher implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
	{
		private final Set<Integer> d_pressedKeys = new HashSet<Integer>();
		private final Set<Integer> d_pressedBtns = new HashSet<Integer>();
		private Tool d_tool;

		void setTool(Tool tool)
		{
			d_tool = tool;
			d_pressedKeys.clear();
			d_pressedBtns.clear();
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if(d_tool != null && d_pressedKeys.add(e.getKeyCode()))
				d_tool.keyPressed(e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if(d_tool != null && d_pressedKeys.remove(e.getKeyCode()))
				d_tool.keyReleased(e);
		}

		@Override
		public void keyTyped(KeyEvent e)
		{
			if(d_tool != null)
				d_tool.keyTyped(e);
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if(d_tool != null && d_pressedBtns.add(e.getButton()))
				d_tool.mousePressed(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if(d_tool != null && d_pressedBtns.remove(e.getButton()))
				d_tool.mouseReleased(e);
		}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			int mods = e.getModifiersEx();
			if(d_tool != null
					&& ((mods & MouseEvent.BUTTON1_DOWN_MASK) != 0 && d_pressedBtns.contains(MouseEvent.BUTTON1)
							|| (mods & MouseEvent.BUTTON2_DOWN_MASK) != 0 && d_pressedBtns.contains(MouseEvent.BUTTON2)
							|| (mods & MouseEvent.BUTTON3_DOWN_MASK) != 0 && d_pressedBtns.contains(MouseEvent.BUTTON3)))
				d_tool.mouseDragged(e);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(d_tool != null)
				d_tool.mouseClicked(e);
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			if(d_tool != null)
				d_tool.mouseEntered(e);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			if(d_tool != null)
				d_tool.mouseExited(e);
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			if(d_tool != null)
				d_tool.mouseMoved(e);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			if(d_tool != null)
				d_tool.mouseWheelMoved(e);
		}
	}
}
