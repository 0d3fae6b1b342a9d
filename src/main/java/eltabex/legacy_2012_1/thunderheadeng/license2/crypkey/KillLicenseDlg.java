/*
 * A dialog that removes the license. It shows the current license description and a warning. The
 * Remove Now button asks for confirmation, calls CrypKeyAPI.killLicense, then puts the returned
 * confirmation code in a read-only field with a copy button and appends it to KillConf.txt.
 * d_killed is set by the button handler and read by callers through isKilled once doModal returns.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiTFWithButton;
import eltabex.legacy_2012_1.thunderheadeng.license2.ClipboardTextArea;

public class KillLicenseDlg extends guiDialog
{
	private static final long serialVersionUID = -4402425739609123126L;

	private CrypKeyLM d_ck;
	private guiTFWithButton d_confCode;
	private String d_confirmationCode;
	private boolean d_killed;

	public KillLicenseDlg(JFrame parentFrame, CrypKeyLM ck)
	{
		super(parentFrame, Intl.intl("Remove License"), 16);
		d_ck = ck;

		//Layout
		Container c = getDialogPane();
		c.setLayout(new GridBagLayout());
		int row = 0;

		MultiLineLabel msg;

		// The license description is read once, when the dialog is constructed.
		GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 2, 1, 6, 0, 0, 0);
		msg = new MultiLineLabel(Intl.intl("ATTENTION! Clicking 'Remove Now' will destroy the license on this computer.  You will not be able to run the program again until you obtain a new license from Thunderhead Engineering Consultants. You MUST provide Thunderhead with the Confirmation Code (shown after removing the license) to receive a new Site Key."));
		GridBagUtil.add(c, msg, 0, row++, 2, 1,		12, 0, 0, 0);
		
		JButton killButton = new JButton(Intl.intl("Remove Now")+"...");
		killButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Once killPressed returns true the button is disabled, so the removal cannot be
				// started a second time from this dialog.
				d_killed = killPressed();
				if (d_killed)
					((JButton)e.getSource()).setEnabled(false);
			}
		});
		GridBagUtil.add(c, killButton, 0, row++, 3, 1,				18, 0, 0, 0, 0,	0, 0, GridBagConstraints.CENTER);

		GridBagUtil.add(c, new guiLabel(Intl.intl("Confirmation Code")), 0, row, 1, 1,		18, 0, 0, 0, 3, 0, 1, GridBagConstraints.WEST);

		d_confCode = new guiTFWithButton(new ClipboardTextArea());
		// The field is read-only, and its button copies the code instead of editing it.
		d_confCode.getTextField().setEditable(false);
		d_confCode.setButtonCommand(new guiTFWithButton.CopyCmd(d_confCode.getTextField()));
		int h = (int)d_confCode.getPreferredSize().getHeight();
		// Keeps the preferred height and sets the width to 300 so the code fits.
		d_confCode.setPreferredSize(new Dimension(300, h));
		GridBagUtil.add(c, d_confCode, 1, row, 1, 1,				18, 12, 0, 0, 2,
																1, 0,
																GridBagConstraints.WEST);
		pack();
		pack();
	}

	private boolean killPressed()
	{
		boolean really = (JOptionPane.showConfirmDialog(this, Intl.intl("Are you sure you want to terminate this license and Exit?"), Intl.intl("Remove License"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
		// Answering No returns false before any library call, so the license and d_killed stay as
		// they were.
		if (!really) return false;

		LMReturn ret = CrypKeyAPI.killLicense();
		// Authorization is queried again right after the kill. The result is ignored.
		CrypKeyAPI.getAuthorization2(0);
		
		// The code is shown only for a successful result that has a message. Otherwise the error
		// code and message go to an error dialog.
		if (ret.success() && ret.getMessage() != null)
		{
			d_confirmationCode = ret.getMessage();
			d_confCode.getTextField().setText(d_confirmationCode);
			
			try {// keep a copy of the confirmation code on disk
				// The true flag opens the file for appending, so earlier entries are kept. The
				// path is relative to the working directory.
				FileWriter w = new FileWriter("KillConf.txt", true);
				w.write("License Killed. Date: "+DateFormat.getDateInstance(DateFormat.SHORT).format(new Date())+" Confirmation Code: "+d_confirmationCode+"\n");
				w.close();
			} catch (IOException ee) {
				// If the file cannot be written, the code is also shown in a warning dialog so it
				// is not lost.
				JOptionPane.showMessageDialog(this, Intl.intl(
						"WARNING: Failed to write Confirmation Code to a file, "+
						"so BE\n"+
						"SURE TO WRITE IT DOWN. Thunderhead Engineering cannot issue\n"+
						"you a replacement Site Key if you don't provide the correct\n"+
						"Confirmation Number.\n\n"+
						"Confirmation Code:")+d_confirmationCode,
						Intl.intl("Important"), JOptionPane.WARNING_MESSAGE);
			}
		}
		else
			JOptionPane.showMessageDialog(this, Intl.intl("Error removing license")+" ("+ret.getError()+")\n"
					+ret.getMessage(), Intl.intl("Couldn't Kill License"), JOptionPane.ERROR_MESSAGE);

		return true;
	}

	public boolean isKilled() {return d_killed;}
}
