/*
 * A panel that routes change notifications from its descendants to one Comm object: each added
 * component is registered, so text documents, buttons and combo boxes report to the Comm, nested
 * guiPanels take the Comm as an observer, and plain containers are watched so that later additions
 * and removals get registered too. Modified state and validation are found by walking the
 * component tree recursively. A wait-cursor manager exists only after addNotify finds a root-pane
 * ancestor; until then the wait-cursor methods do nothing.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
   Container for components observed by a comm.
   The default layout is BorderLayout.
 */
public class guiPanel extends JPanel
		implements Modifiable, Validateable, ContainerListener
{
  private static final long serialVersionUID = 6132182608548360544L;

  /**
   * With the defaults, a hidden panel is validated but a disabled one is skipped.
   */
  private boolean d_validateInvisible = true;
  private boolean d_validateDisabled = false;

	/**
	 * The Comm is the listener for child components and the observable that outside observers and
	 * parent panels subscribe to.
	 */
	protected final Comm d_comm;
	private WaitCursorMgr d_waitCursorMgr;
	
	public guiPanel() {
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
		d_comm = new Comm();
	}

	/**
	 * addNotify runs when the panel joins a displayable hierarchy, the point at which the
	 * root-pane ancestor can be found; each call replaces the manager.
	 */
	public void addNotify() {
		super.addNotify();
		Container parent = SwingUtilities.getAncestorOfClass(
				RootPaneContainer.class, this);
		if (parent != null) {
			d_waitCursorMgr = new WaitCursorMgr(parent);
		}
	}

	public Comm getComm() {
		return d_comm;
	}

	/**
	   Limited to use during execution. Only one WaitCursorMgr is
	   registered per panel.
	 */
	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitCursorMgr;
	}

	public void beginWaitCursor() {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor();
		}
	}

	/**
	   Limited to use during execution.
	 */
	public void beginWaitCursor(boolean delay) {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor(delay);
		}
	}

	/**
	   Limited to use during execution.
	 */
	public void beginWaitCursor(int delay) {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor(delay);
		}
	}

	/**
	   Limited to use during execution.
	 */
	public void endWaitCursor() {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.endWaitCursor();
		}
	}

	public boolean isModified() {
		return(isModified(this));
	}
	
	/**
	 * A depth-first search that stops at the first modified component; a Modifiable that is also a
	 * Container is checked, and then its children are searched too.
	 */
	private static boolean isModified(Container c) {
		int count = c.getComponentCount();
		for (int i=0; i<count; i++) {
			Component comp = c.getComponent(i);
			if (comp instanceof Modifiable) {
				Modifiable mod = (Modifiable) comp;
				if (mod.isModified()) return true;
			}
			if (comp instanceof Container &&
					isModified((Container) comp)) {
				return true;
			}
		}
		return false;
	}

    public boolean getValidateInvisible() {
      return d_validateInvisible;
    }
  
    public void setValidateInvisible(boolean validateInvisible) {
      d_validateInvisible = validateInvisible;
    }

    public boolean getValidateDisabled() {
      return d_validateDisabled;
    }
  
    public void setValidateDisabled(boolean validateDisabled) {
      d_validateDisabled = validateDisabled;
    }

    protected boolean shouldValidate() {
      // Example: a hidden, enabled panel with the defaults gives (false||true)&&(true||false) =
      // true, so it is still validated.
      return (isVisible() || getValidateInvisible()) &&
             (isEnabled() || getValidateDisabled());

    }
  
    /**
       Calling this method will result in an exception being thrown.
       Not all parameters can be validated with this method.
       Instead use the method validateData(boolean showWarn, boolean allowModify).
     */
    @Deprecated
    public final boolean validateData()
    throws Exception {
      throw(new Exception("Fail. Epic Fail."));
    }
  
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if(shouldValidate()) {
        return(validateData(this, showWarn, allowModify));
      } else {
        return(true);

      }
    }
  
    /**
     * Unlike isModified, this does not descend into a Validateable component, which checks its own
     * children; the search stops at the first failure.
     */
    private static boolean validateData(Container c, boolean showWarn, boolean allowModify) {
      int count = c.getComponentCount();
      for (int i=0; i<count; i++) {
        Component comp = c.getComponent(i);
        if (comp instanceof Validateable) {
          Validateable val = (Validateable) comp;
          if (!val.validateData(showWarn, allowModify)) return false;
        } else if (comp instanceof Container &&
            !validateData((Container) comp, showWarn, allowModify)) {
          return false;
        }
      }
      return true;
    }

	public void setModified(boolean modified) {
		setModified(this, modified);
		// The children are reset first, then this panel is passed to the Comm's touch.
		d_comm.touch(this);
	}
	
	/**
	 * A Modifiable container is not descended into, because its own setModified handles its
	 * subtree.
	 */
	private static void setModified(Container c, boolean modified) {
		int count = c.getComponentCount();
		for (int i=0; i<count; i++) {
			Component comp = c.getComponent(i);
			if (comp instanceof Modifiable) {
				Modifiable mod = (Modifiable) comp;
				mod.setModified(modified);
			} else if (comp instanceof Container) {
				setModified((Container) comp, modified);
			}
		}
	}
	
	protected void addImpl(Component comp, Object constraints, int index) {
		// Every add overload of Container goes through addImpl, so each direct child is registered
		// here.
		super.addImpl(comp, constraints, index);
		register(comp);
	}
	
	protected void register(Component c) {
		// The first matching type wins: a nested guiPanel is only observed, since it registers its
		// own children. Only plain containers get this panel as a ContainerListener, with their
		// existing children registered recursively.
		assert(c != this);
		if (c instanceof JTextField) {
			((JTextField) c).getDocument().addDocumentListener(d_comm);
		} else if (c instanceof AbstractButton) {
			((AbstractButton) c).addActionListener(d_comm);
		} else if (c instanceof JComboBox) {
			((JComboBox) c).addActionListener(d_comm);
		} else if (c instanceof guiPanel) {
			((guiPanel) c).addObserver(d_comm);
		} else if (c instanceof Container) {
			((Container) c).addContainerListener(this);
			Component childs[] = ((Container) c).getComponents();
			for (int i=0; i<childs.length; i++) {
				register(childs[i]);
			}
		}
	}
	
	protected void unregister(Component c) {
		assert(c != this);
		// Mirrors register case by case, so the same listeners that were added are removed.
		if (c instanceof JTextField) {
			((JTextField) c).getDocument().removeDocumentListener(d_comm);
		} else if (c instanceof AbstractButton) {
			((AbstractButton) c).removeActionListener(d_comm);
		} else if (c instanceof JComboBox) {
			((JComboBox) c).removeActionListener(d_comm);
		} else if (c instanceof guiPanel) {
			((guiPanel) c).removeObserver(d_comm);
		} else if (c instanceof Container) {
			((Container) c).removeContainerListener(this);
			Component childs[] = ((Container) c).getComponents();
			for (int i=0; i<childs.length; i++) {
				unregister(childs[i]);
			}
		}
	}
	
	public void addObserver(Observer o) {
		d_comm.addObserver(o);
	}
	
	public void removeObserver(Observer o) {
		d_comm.deleteObserver(o);
	}
	
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		Utils.setEnabled(getComponents(), enable);
	}
	
	public void componentAdded(ContainerEvent e) {
		// This fires only for the nested plain containers that register attached this panel to;
		// the panel is never its own container listener, so its direct children are handled
		// through addImpl instead.
		register(e.getChild());
	}
	
	public void componentRemoved(ContainerEvent e) {
		unregister(e.getChild());
	}
}
