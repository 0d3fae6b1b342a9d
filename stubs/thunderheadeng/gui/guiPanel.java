// Stand-in for the maker's thunderheadeng library (not available): guiPanel, the panel of the
// program's dialogs; it gathers the modified state and the validation of the fields inside it,
// enables or disables them together and tells its observers about every edit made in it.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Panel whose modified state, validation and enabled state cover all the components inside it.
 * Edits of the text fields, buttons, combo boxes and nested guiPanels below it reach the panel's
 * observers (through d_comm). The default layout is BorderLayout.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable, ContainerListener
{
	private static final long serialVersionUID = 6132182608548360544L;

	protected final Comm d_comm = new Comm();
	private WaitCursorMgr d_waitCursorMgr;

	/** Named groups of components, filled by GridBagHelper.beginGroup/endGroup. */
	private final Map<Object, ComponentGroup<Component>> d_groups = new HashMap<>();

	public guiPanel()
	{
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager layout)
	{
		super(layout);
	}

	/** @return the wait cursor of the panel's window */
	public WaitCursorMgr getWaitCursorMgr()
	{
		if(d_waitCursorMgr == null)
			d_waitCursorMgr = new WaitCursorMgr(this);
		return d_waitCursorMgr;
	}

	/** Shows the wait cursor over the panel's window until the matching endWaitCursor. */
	public void beginWaitCursor()
	{
		getWaitCursorMgr().beginWaitCursor();
	}

	public void endWaitCursor()
	{
		getWaitCursorMgr().endWaitCursor();
	}

	public Comm getComm()
	{
		return d_comm;
	}

	/** The observer is told about every edit in the panel (the argument is the event). */
	public void addObserver(Observer o)
	{
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o)
	{
		d_comm.deleteObserver(o);
	}

	/** Every component added is hooked to d_comm. */
	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		super.addImpl(comp, constraints, index);
		register(comp);
	}

	@Override
	public void remove(int index)
	{
		unregister(getComponent(index));
		super.remove(index);
	}

	@Override
	public void removeAll()
	{
		for(Component c : getComponents())
			unregister(c);
		super.removeAll();
	}

	private void register(Component c)
	{
		// A label's text is no edit.
		if(c == this || c instanceof MultiLineLabel || c instanceof HTMLLabel)
			return;
		if(c instanceof JTextComponent)
			((JTextComponent) c).getDocument().addDocumentListener(d_comm);
		else if(c instanceof AbstractButton)
			((AbstractButton) c).addActionListener(d_comm);
		else if(c instanceof JComboBox)
			((JComboBox<?>) c).addActionListener(d_comm);
		else if(c instanceof guiPanel)
			((guiPanel) c).addObserver(d_comm);
		else if(c instanceof Container)
		{
			// Children added later arrive through componentAdded.
			((Container) c).addContainerListener(this);
			for(Component child : ((Container) c).getComponents())
				register(child);
		}
	}

	/** Mirrors register. */
	private void unregister(Component c)
	{
		if(c == this || c instanceof MultiLineLabel || c instanceof HTMLLabel)
			return;
		if(c instanceof JTextComponent)
			((JTextComponent) c).getDocument().removeDocumentListener(d_comm);
		else if(c instanceof AbstractButton)
			((AbstractButton) c).removeActionListener(d_comm);
		else if(c instanceof JComboBox)
			((JComboBox<?>) c).removeActionListener(d_comm);
		else if(c instanceof guiPanel)
			((guiPanel) c).removeObserver(d_comm);
		else if(c instanceof Container)
		{
			((Container) c).removeContainerListener(this);
			for(Component child : ((Container) c).getComponents())
				unregister(child);
		}
	}

	public void componentAdded(ContainerEvent e)
	{
		register(e.getChild());
	}

	public void componentRemoved(ContainerEvent e)
	{
		unregister(e.getChild());
	}

	/** @return the group of components registered under the key (empty if none was) */
	public ComponentGroup<Component> getGroup(Object key)
	{
		return d_groups.computeIfAbsent(key, k -> new ComponentGroup<Component>());
	}

	/** Adds a component to the group registered under the key. */
	public void addToGroup(Object key, Component comp)
	{
		getGroup(key).add(comp);
	}

	/** True if any component in the tree below is modified. */
	public boolean isModified()
	{
		return isModified(this);
	}

	private static boolean isModified(Container c)
	{
		for(Component comp : c.getComponents())
		{
			if(comp instanceof Modifiable && ((Modifiable) comp).isModified())
				return true;
			if(comp instanceof Container && isModified((Container) comp))
				return true;
		}
		return false;
	}

	/** Sets the modified state of every component below; a Modifiable sets its own children. */
	public void setModified(boolean modified)
	{
		setModified(this, modified);
		// Observers are told even when nothing in the tree changed.
		d_comm.touch(this);
	}

	private static void setModified(Container c, boolean modified)
	{
		for(Component comp : c.getComponents())
		{
			if(comp instanceof Modifiable)
				((Modifiable) comp).setModified(modified);
			else if(comp instanceof Container)
				setModified((Container) comp, modified);
		}
	}

	/** Disabled panels are not validated. */
	protected boolean shouldValidate()
	{
		return isEnabled();
	}

	/**
	 * Validates the components below, stopping at the first failure. A Validateable validates its
	 * own children. Hidden and disabled components (such as the cards not shown) are skipped.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!shouldValidate())
			return true;
		return validateData(this, showWarn, allowModify);
	}

	private static boolean validateData(Container c, boolean showWarn, boolean allowModify)
	{
		for(Component comp : c.getComponents())
		{
			if(!comp.isVisible() || !comp.isEnabled())
				continue;
			if(comp instanceof Validateable)
			{
				if(!((Validateable) comp).validateData(showWarn, allowModify))
					return false;
			}
			else if(comp instanceof Container && !validateData((Container) comp, showWarn, allowModify))
				return false;
		}
		return true;
	}

	/** The enabled state is passed down to the child components too. */
	@Override
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		Utils.setEnabled(getComponents(), enable);
	}
}
