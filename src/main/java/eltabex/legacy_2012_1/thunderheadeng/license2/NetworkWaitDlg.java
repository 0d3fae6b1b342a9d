/*
 * Shows a waiting dialog that hides itself as soon as the license manager reports authorization,
 * either when Retry is pressed or on a repeating one-minute timer that doModal starts and stops
 * around the modal call; Quit shuts the manager down and exits. Neither handler sets a status, so
 * doModal returns whatever guiDialog's status holds.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;

public class NetworkWaitDlg extends guiDialog
{
	private static final long serialVersionUID = 1042888788197876355L;
	private LicenseManager d_lm;
	private JButton 	d_detailsBtn;
	private JButton 	d_quitBtn;
	
	public NetworkWaitDlg(JFrame parent, LicenseManager lm)
	{
    	super(parent, "Network License");
    	d_lm = lm;

    	d_detailsBtn = new JButton("Retry...");
		d_detailsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e)
			{
				boolean auth;
	    		auth = d_lm.isAuthorized();
	    		
				if(!auth)
				{
					String authMsg = d_lm.getError();
					JOptionPane.showMessageDialog(null, authMsg, "License Details", JOptionPane.INFORMATION_MESSAGE);
				}	
				else
				{
					setVisible(false);
				}
			}});
		
		d_quitBtn = new JButton("Quit");
		d_quitBtn.addActionListener(new ActionListener(){
			public void actionPerformed(final ActionEvent e)
			{
				d_lm.endLicenseManager();
				System.exit(0);
			}});
		
		JComponent[] btns = {d_detailsBtn, d_quitBtn};
		setButtons(btns);
		
		String message = "Waiting for network license.\nWill retry automatically in 1 minute.";
		MultiLineLabel l = new MultiLineLabel(message);
		l.setPreferredSize(new Dimension(200,50));
		getDialogPane().add(l);
	}
	
	public int doModal()
	{
		// 1000*60 ms matches the one minute promised in the message; the Swing timer fires on the
		// event thread, and each tick costs one check on a counting manager such as SimpleLM.
		Timer timer = new Timer(1000*60, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				boolean auth = d_lm.isAuthorized();
				if(auth)
				{
					setVisible(false);
				}
			}});
		timer.setRepeats(true);
		timer.start();
		
		int status = super.doModal();
		System.out.println("(@*$)  Stopping timer...  (*&$%");
		// Stopped once super.doModal returns; left running, it would keep calling isAuthorized
		// every minute after the dialog is done.
		timer.stop();
		
		return status;
	}
	
}
