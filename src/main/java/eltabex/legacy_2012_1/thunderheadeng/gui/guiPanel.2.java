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
 * Swing panel that aggregates modified and validation state over its whole component tree and
 * reports child edits through d_comm.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable, ContainerListener {
	public guiPanel() {
		this(new BorderLayout());
	}
	
	public guiPanel(LayoutManager layout) {
		super(layout);
	}
	
	public void addNotify() {
		super.addNotify();
		// The wait cursor manager is bound to the enclosing window, so it exists only once the
		// panel is inside a root pane container; before that the wait cursor calls do nothing.
		Container parent = (Container)SwingUtilities.getAncestorOfClass(RootPaneContainer.class, this);
		if ( parent != null ) {
			d_waitCursorMgr = new WaitCursorMgr(parent);
		}
	}

	public Comm getComm() { return d_comm; }
	public WaitCursorMgr getWaitCursorMgr() { return d_waitCursorMgr; }
	
	public void beginWaitCursor() {
		if ( d_waitCursorMgr != null )
			d_waitCursorMgr.beginWaitCursor();
	}
	
	public void beginWaitCursor(boolean delay) {
		if ( d_waitCursorMgr != null ) 
			d_waitCursorMgr.beginWaitCursor(delay);
	}
	
	public void beginWaitCursor(int delay) {
		if ( d_waitCursorMgr != null )
			d_waitCursorMgr.beginWaitCursor(delay);
	}
	
	public void endWaitCursor() {
		if ( d_waitCursorMgr != null )
			d_waitCursorMgr.endWaitCursor();
	}
	
	public boolean isModified() {
		return isModified(this);
	}
	
	/**
	 * Depth-first search; a Modifiable child answers for its own subtree, and plain containers are
	 * searched through. An empty container counts as unmodified.
	 */
	private static boolean isModified(Container c) {
		for(int i = 0, count = c.getComponentCount(); i < count; i++) {
			Component comp = c.getComponent(i);
			if ( comp instanceof Modifiable && ((Modifiable)comp).isModified() )
				return true;
			else if ( comp instanceof Container && isModified((Container)comp) )
				return true;
		}
		return false;
	}
	
	public boolean getValidateInvisible() { return d_validateInvisible; }	
	public void setValidateInvisible(boolean validateInvisible) { 
		d_validateInvisible = validateInvisible;
	}
	
	public boolean getValidateDisabled() { return d_validateDisabled; }
	public void setValidateDisabled(boolean validateDisabled) {
		d_validateDisabled = validateDisabled;
	}
	
	/**
	 * By default hidden panels are still validated but disabled ones are skipped.
	 */
	protected boolean shouldValidate() {
		return (isVisible() || getValidateInvisible()) && (isEnabled() || getValidateDisabled());
	}
	
	@Deprecated
	public final boolean validateData() throws Exception {
		throw new Exception("Fail. Epic Fail.");
	}
	
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if ( shouldValidate() )
			return validateData(this, showWarn, allowModify);
		else
			return true;
	}
	
	/**
	 * Stops at the first failing component, so later components are not validated or warned about.
	 * A Validateable child answers for its own subtree.
	 */
	private static boolean validateData(Container c, boolean showWarn, boolean allowModify) {
		for(int i = 0, count = c.getComponentCount(); i < count; i++) {
			Component comp = c.getComponent(i);
			if ( comp instanceof Validateable ) {
				if ( !((Validateable)comp).validateData(showWarn, allowModify) )
					return false;
			} else if ( comp instanceof Container ) {
				if ( !validateData((Container)comp, showWarn, allowModify) )
					return false;
			}
		}
		
		return true;
	}
	

	/**
	 * Children are updated first, then observers of d_comm are told of the change.
	 */
	public void setModified(boolean modified) {
		setModified(this, modified);
		d_comm.touch(this);	
	}
	
	private static void setModified(Container c, boolean modified) {
		for(int i = 0, count = c.getComponentCount(); i < count; i++) {
			Component comp = c.getComponent(i);
			if ( comp instanceof Modifiable )
				((Modifiable)comp).setModified(modified);
			else if ( comp instanceof Container )
				setModified((Container)comp, modified);
		}
	}
	
	/**
	 * Every child added through any add overload passes through here, so its edits reach d_comm.
	 */
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		register(comp);
	}
	
	/**
	 * Nested guiPanels are not searched through; they forward their own changes when d_comm
	 * subscribes as an observer. Plain containers are listened to so that children added later are
	 * registered too.
	 */
	protected void register(Component c) {
		assert c != this;
		
		if ( c instanceof JTextField )
			((JTextField)c).getDocument().addDocumentListener(d_comm);
		else if ( c instanceof AbstractButton )
			((AbstractButton)c).addActionListener(d_comm);
		else if ( c instanceof JComboBox )
			((JComboBox)c).addActionListener(d_comm);
		else if ( c instanceof guiPanel )
			((guiPanel)c).addObserver(d_comm);
		else if ( c instanceof Container ) { 
			((Container)c).addContainerListener(this);
			Component[] childs = ((Container)c).getComponents();
			for (int i = 0; i < childs.length; i++ )
				register(childs[i]);
		}
	}
	
	/**
	 * Must mirror register branch for branch, or listeners stay attached after removal.
	 */
	protected void unregister(Component c) {
		assert c != this;
		
		if ( c instanceof JTextField )
			((JTextField)c).getDocument().removeDocumentListener(d_comm);
		else if ( c instanceof AbstractButton )
			((AbstractButton)c).removeActionListener(d_comm);
		else if ( c instanceof JComboBox )
			((JComboBox)c).removeActionListener(d_comm);
		else if ( c instanceof guiPanel )
			((guiPanel)c).removeObserver(d_comm);
		else if ( c instanceof Container ) {
			((Container)c).removeContainerListener(this);
			Component[] childs = ((Container)c).getComponents();
			for (int i = 0; i < childs.length; i++ )
				unregister(childs[i]);
		}
	}
	
	public void addObserver(Observer o) { d_comm.addObserver(o); }
	public void removeObserver(Observer o) { d_comm.deleteObserver(o); }
	
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		Utils.setEnabled(getComponents(), enable);
	}
	
	/**
	 * Fired for plain containers registered above, not for this panel itself, whose additions go
	 * through addImpl.
	 */
	public void componentAdded(ContainerEvent e) {
		register(e.getChild());
	}
	
	public void componentRemoved(ContainerEvent e) {
		unregister(e.getChild());
	}
	
	private static final long serialVersionUID = 6132182608548360544L;
	private boolean d_validateInvisible = true;
	private boolean d_validateDisabled = false;
	protected final Comm d_comm = new Comm();
	private WaitCursorMgr d_waitCursorMgr;
}
