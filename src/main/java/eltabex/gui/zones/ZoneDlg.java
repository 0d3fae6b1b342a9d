/*
 * Modal, resizable dialog for managing zones. It pairs a ZonePnl editor with the list, preview and
 * action handling inherited from ManagerDlg, and adds New, Rename and Delete actions. init must be
 * called with a manager before any action becomes usable, because each action's enabled state
 * depends on that manager being non-null. Creating a zone goes through the domain task manager,
 * then the list is refreshed and the new zone selected. Previews render the zone together with the
 * leaks currently entered in the panel.
 */
package eltabex.gui.zones;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

public class ZoneDlg extends ManagerDlg<Zone, ZoneMgr>
{
	private static final long serialVersionUID = 3512251011518955295L;
	
	private final ZonePnl d_pnl;
	/**
	 * Null until init is called, and updateActions keeps every action disabled while it is null.
	 */
	private ZoneMgr d_mgr;
	
	private final Action[] d_actions;
	private final Action d_new= new NewAction();
	private final Action d_rename= new RenameAction<>(this, Intl.intl("zone"));
	private final Action d_delete= new DeleteAction();
	
	public ZoneDlg(JFrame aOwner, PyroMod mediator) 
	{
		super(aOwner, Intl.intl("Edit Zones"), true);
		// This order fixes the order in which the actions are handed to the base dialog in init.
		d_actions= new Action[] {d_new, d_rename, d_delete};
		d_pnl= new ZonePnl(mediator);
		setResizable(true);
	}

	private void updateActions()
	{
		int selIx= getList().getSelectedIx();
		
		d_new.setEnabled(d_mgr != null);
		// Rename and delete also need a selected row; a negative index counts as no selection.
		d_rename.setEnabled(d_mgr != null && selIx > -1);
		d_delete.setEnabled(d_mgr != null && selIx > -1);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		super.valueChanged(evt);
		updateActions();
	}

	public void init(ZoneMgr mgr, Zone init)
	{
		d_mgr= mgr;
		((RenameAction<Zone, ZoneMgr>)d_rename).init(mgr);
		super.init(d_mgr, d_pnl, d_actions, init);
		updateActions();
	}
	
	private class NewAction extends guiAction
	{
		private static final long serialVersionUID = 183129389776201158L;

		public NewAction()
		{
			super(Intl.intl("New") + "...");
		}
		
		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent evt)
		{
			// Aborts when preSave reports failure, leaving the current selection and edits as they
			// are.
			if (!preSave())
			{
				return;
			}
			
			int selIx= getList().getSelectedIx();
			Zone zone= null;
			if ( selIx >= 0)
			{
				zone= getList().getItem(selIx);
			}
			
			NewDlg<Zone> dlg= new NewDlg<Zone>(d_mgr, Zone.class, Intl.intl("zone"));
			if (dlg.doModal() == guiDialog.OK)
			{
				// The new zone starts at the origin, since Point3d's no-argument constructor gives
				// (0,0,0).
				zone= new Zone(dlg.getName(), new Point(new Point3d()));
				PyroMod domain= d_mgr.getDomain();
				Task t= new AddTask(d_mgr, zone);
				// The add task is wrapped in a select task so that both run as one execution named
				// New Zone.
				SelectTask wrapper= new SelectTask(domain, zone);
				wrapper.addTask(t);
				domain.getTaskManager().exec(wrapper, Intl.intl("New Zone"));
				getList().updateModelView(d_mgr);
				getList().select(zone);
				
				// Reset after selecting the new zone so the panel does not report unsaved changes
				// for it.
				d_pnl.getEditorPanel().setModified(false);
				updateActions();
			}
		}
	}

	@Override
	public void setPreview(Zone obj, boolean showDiff) 
	{
	        // A throwaway bridge list: the panel writes its leak rows into it, so the preview
	        // shows unsaved leak edits without touching the domain's bridges.
	        BridgeList bridges = new BridgeList();
	        d_pnl.previewLeakTblMdl(obj,bridges);
	        List<IPyroObject> renderList= bridges.flatten().stream().collect(Collectors.toList());
	        //Add zone itself for rendering.
	        renderList.add(obj);
		getPreviewPnl().setRecord(renderList, showDiff);
	}
}
