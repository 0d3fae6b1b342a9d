/*
 * Builds the access-denied dialog around a message and three buttons sharing one LicenseManager:
 * Register closes it with status 1 once register succeeds, Details rechecks authorization and
 * shows the manager's error text if still refused, and Quit shuts the manager down and ends the
 * process.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;

public class AuthFailedDlg extends guiDialog
{
	private static final long serialVersionUID = -7350646726446952074L;
	private LicenseManager d_lm;
	private JButton d_registerBtn;
	private JButton d_detailsBtn;
	private JButton d_quitBtn;
	
	public AuthFailedDlg(JFrame parent, LicenseManager lm, String message)
	{
    	super(parent, "Access Denied");
    	d_lm = lm;
    	
		d_registerBtn = new JButton(Intl.intl("Register") + "...");
		d_registerBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e)
			{
		    	if(d_lm.register())
		    	{
		    		// d_status comes from guiDialog; 1 marks a successful registration, while a
		    		// failed register leaves the dialog open and the status as it was.
		    		d_status = 1;
		    		setVisible(false);
		    	}
			}});
		
		d_detailsBtn = new JButton(Intl.intl("Details") + "...");
		d_detailsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e)
			{
				boolean auth;
	    		// This recheck calls isAuthorized again, which on SimpleLM uses up one check; if
	    		// it now passes, nothing is shown and the dialog stays open.
	    		auth = d_lm.isAuthorized();
	    		
				if(!auth)
				{
					String authMsg = d_lm.getError();
					JOptionPane.showMessageDialog(null, authMsg, "License Details", JOptionPane.INFORMATION_MESSAGE);
				}			
			}});
		
		d_quitBtn = new JButton(Intl.intl("Quit"));
		d_quitBtn.addActionListener(new ActionListener(){
			public void actionPerformed(final ActionEvent e)
			{
				d_lm.endLicenseManager();
				// endLicenseManager runs before the exit so the manager is shut down first.
				System.exit(0);
			}});
		
		JComponent[] btns = { d_registerBtn, d_detailsBtn, d_quitBtn};
		setButtons(btns);
		
		MultiLineLabel l = new MultiLineLabel(message);
		l.setPreferredSize(new Dimension(200,50));
		getDialogPane().add(l);
	}
	
}
