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
 * Shows a component's description in one status bar pane while the mouse is over it, and clears it
 * on exit or when a menu item fires.
 */
public class StatusBarTips {
	private final guiStatusBar d_statusBar;
	private final int d_statusBarPane;
	
	public StatusBarTips(guiStatusBar target, int targetPane) {
		d_statusBar = target;
		d_statusBarPane = targetPane;
	}
	
	/**
	 * Add mouse listener for long description to status bar.
	 * @param trigger button with associated action
	 */
	public void addTrigger(AbstractButton trigger) {
		// Buttons without an action are skipped. Otherwise the long description is read when the
		// mouse enters, so later changes to it show up.
		Action action = trigger.getAction();
		if (action != null) {
			StatusBarUpdater update = new StatusBarUpdater(this);
			putTriggerImpl(trigger, update);
		}
	}
	
	/**
	 * Add mouse listener for tip description when mouse is over trigger
	 * to status bar.
	 * @param trigger mouse listener
	 * @param tip the tip to show when trigger has mouse
	 */
	public void addTrigger(Component trigger, String tip) {
		// A null tip leaves no listener attached.
		if (tip != null) {
			ConstantUpdater update = new ConstantUpdater(this, tip);
			putTriggerImpl(trigger, update);
		}
	}
	
	private void putTriggerImpl(Component trigger, StatusBarUpdater updater) {
		trigger.addMouseListener(updater);
		if (trigger instanceof JMenuItem) {
			((JMenuItem)trigger).addActionListener(updater);
		}
	}
	
	/**
	 * Removes only listeners owned by this instance. Other instances on the same component stay
	 * attached.
	 */
	public void removeTrigger(Component trigger) {
		for (MouseListener list : trigger.getMouseListeners()) {
			if (isListener(list)) {
				trigger.removeMouseListener(list);
			}
		}
		if (trigger instanceof JMenuItem) {
			JMenuItem item = (JMenuItem) trigger;
			for (ActionListener list : item.getActionListeners()) {
				if (isListener(list)) {
					item.removeActionListener(list);
				}
			}
		}
	}
	
	/**
	 * Is the indicated listener associated with this status bar?
	 */
	protected boolean isListener(EventListener list) {
		return list instanceof StatusBarUpdater && ((StatusBarUpdater)list).getTips()==this;
	}
	
	/**
	 * Trigger changes to the status bar
	 */
	protected void setTip(String tip) {
		d_statusBar.setMessage(d_statusBarPane, tip);
	}
	
	
	/**
	 * Sets the status bar to tip when mouse enters, clears when left
	 * or menu used
	 */
	private static class StatusBarUpdater extends MouseAdapter implements ActionListener {
		
		private final StatusBarTips d_tips;

		public StatusBarUpdater(StatusBarTips tips) {
			d_tips = tips;
		}
		
		public StatusBarTips getTips() {
			return d_tips;
		}
		
		/**
		 * What should set the tip on the status bar?
		 */
		protected Object getTip(Object src) {
			if (src instanceof AbstractButton) {
				return ((AbstractButton)src).getAction();
			}
			return null;
		}
		
		public void mouseEntered(MouseEvent e) {
			Object tip = getTip(e.getSource());
			if (tip instanceof Action) {
				tip = ((Action)tip).getValue(Action.LONG_DESCRIPTION);
			}
			// A null description leaves the bar as it was.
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
	 * Sets the status bar to a fixed tip when mouse enters, clears when left
	 * or menu used
	 */
	private static class ConstantUpdater extends StatusBarUpdater {
		
		private final String d_tip;

		public ConstantUpdater(StatusBarTips tips, String tip) {
			super(tips);
			d_tip = tip;
		}

		@Override
		protected Object getTip(Object arg0) {
			return d_tip;
		}
	}
}
