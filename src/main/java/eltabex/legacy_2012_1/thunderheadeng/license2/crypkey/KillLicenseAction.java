/*
 * A menu action that shows one remove-license dialog, built once with the action, and quits the
 * application after the dialog reports the license killed.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2.crypkey;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiAction;

import thunderheadeng.gui.Application;

public class KillLicenseAction extends guiAction
{
	private static final long serialVersionUID = -1184410107362303099L;
	private KillLicenseDlg d_dlg;
	public KillLicenseAction(JFrame parent, CrypKeyLM crypKey)
	{
		super(Intl.intl("Kill License")+"...");
		// The dialog builds its license description here, so it shows the state at the time the
		// action was created.
		d_dlg = new KillLicenseDlg(parent, crypKey);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		d_dlg.doModal();
		if (d_dlg.isKilled())
			Application.getApp().quit(false);
	}	
}
