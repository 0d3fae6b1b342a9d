/*
 * A registration dialog. doModal lays out the license description, the read-only site code from
 * CrypKeyAPI.getSiteCode2 with a copy button, and a site key field with a paste button, then runs
 * the base modal loop. When that loop returns 1, register saves the entered key and checks
 * authorization again. doModal returns 1 on success and 8 when registration fails, and otherwise
 * passes the base status through. CrypKeyLM.register treats only 1 as success.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2.crypkey;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiTFWithButton;
import eltabex.legacy_2012_1.thunderheadeng.license2.ClipboardTextArea;

public class RegisterDlg extends guiDialog
{
	private static final long serialVersionUID = -3206296867240781625L;

	private guiTFWithButton d_siteCodeField;
	private guiTFWithButton d_siteKeyField;
	private CrypKeyLM d_ck;

	public RegisterDlg(JFrame parentFrame, CrypKeyLM mgr)
	{
		super(parentFrame, Intl.intl("Register"), 9);
		d_ck = mgr;
	}

	/**
	 * The layout is built here rather than in the constructor, so the description and site code
	 * are read each time the dialog opens.
	 */
	public int doModal()
	{
		//Layout
		Container c = getDialogPane();
		c.setLayout(new GridBagLayout());
		int row = 0;

		GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 3, 1, 6, 0, 0, 0);

		GridBagUtil.add(c, new guiLabel(Intl.intl("Site Code:")), 0, row, 1, 1,		12, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
		d_siteCodeField = new guiTFWithButton(new ClipboardTextArea(CrypKeyAPI.getSiteCode2()));
		d_siteCodeField.getTextField().setEditable(false);
		d_siteCodeField.setButtonCommand(new guiTFWithButton.CopyCmd(d_siteCodeField.getTextField()));
		d_siteCodeField.setPreferredSize(new Dimension(300, d_siteCodeField.getPreferredSize().height));
		GridBagUtil.add(c, d_siteCodeField, 1, row++, 2, 1,			12, 12, 0, 0, 2,	1, 1);

		GridBagUtil.add(c, new guiLabel(Intl.intl("Site Key:")), 0, row, 1, 1,		12, 0, 0, 0, 0,
																0, 0,
																GridBagConstraints.WEST);
		d_siteKeyField = new guiTFWithButton(new ClipboardTextArea());
		d_siteKeyField.setButtonCommand(new guiTFWithButton.PasteCmd(d_siteKeyField.getTextField()));
		GridBagUtil.add(c, d_siteKeyField, 1, row, 1, 1,			12, 12,	0, 0,	2,
																1,	1,
																GridBagConstraints.WEST);

		// Only status 1 leads to registration. Any other status is returned unchanged without
		// saving a key.
		int status = super.doModal();
		if (status == 1)
		{
			if (register())
				return 1;
			else
				return 8;
		}
		else return status;
	}
	
	public boolean register()
	{
		super.validateData(true, true);
		// A nonzero result from saving the key shows the library's explanation and reports
		// failure, so doModal returns 8.
		int err = CrypKeyAPI.saveSiteKey(d_siteKeyField.getTextField().getValue());
		if (err != 0)
		{
			String crypError = CrypKeyAPI.explainErr(3, err);
			JOptionPane.showMessageDialog(null, "Software Licensing Error (" + err
										  + ").\n" + crypError,
										  "Access Denied",
										  JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else
		{
			// The manager re-runs its full check, including the level test. If this is the first
			// pass, it also clears d_firstAuth. On failure the dialog shows the message the
			// manager stored.
			if (d_ck.isAuthorized())
			{
				String message = Intl.intl("Registration Successful.") + "\n\n" + d_ck.getLicenseDesc();
				JOptionPane.showMessageDialog(null, message, Intl.intl("Thank You"), JOptionPane.INFORMATION_MESSAGE);
				return true;
			}
			else
			{
				String message = d_ck.getError();
				JOptionPane.showMessageDialog(this, message, "Access Denied", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
	}
}
