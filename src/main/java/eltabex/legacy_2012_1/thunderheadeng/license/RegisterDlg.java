/*
 * Dialog for registering a license: it shows the current license description and the site code,
 * takes a site key, and on confirmation stores the key through LicenseManager.saveSiteKey. The
 * layout is built in doModal rather than in the constructor, so the two text fields exist only
 * once doModal has run. validateData depends on that, because it reads the site-key field and
 * returns false on any save error, with an error box only in edit mode.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

import java.awt.Container;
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

import thunderheadeng.gui.Application;

public class RegisterDlg extends guiDialog
 {
  private static final long serialVersionUID = 8232741808484962813L;
  // d_-prefix members are data or things related to the GUI head
  // i_-prefix members are UI-independent variables
  
  private guiTFWithButton d_siteCodeField;
  private guiTFWithButton d_siteKeyField;
  /**
   * Manager supplied by the caller; it provides the description, the site code and the key save.
   */
  private LicenseManager d_ck;
  
  /**
   * Uses no owner frame and a localized title, and links the dialog to the "site_key" help topic.
   */
  public RegisterDlg(LicenseManager ck)
  {
   
   // button flags: 9 always, plus 32 when a document is open
   super(((JFrame)(null)), 
         Intl.intl("Register"),
         9|((Application.getApp().getDocument()==null) ? 0 : 32));
   setHelpIDString("site_key");
   d_ck=ck;
  }
 
  public int doModal()
  {
   Container c = getDialogPane();
   c.setLayout(new GridBagLayout());
   
   int row=0;
   
   // row++ advances after each use, so the five header lines fill rows 0 to 4 across three
   // columns; the site code and site key then take rows 5 and 6, each with its label in column 0
   // and its field from column 1.
   GridBagUtil.add(c,new MultiLineLabel(d_ck.getLicenseDesc()),
                   0,row++, 3,1, 
                   6,0,0,0);
   GridBagUtil.add(c,new guiLabel("To Register EltaBex:"),
                   0,row++, 3,1, 12,0,0,0);
   GridBagUtil.add(c,new guiLabel("1) Contact Thunderhead Engineering with the Site Code shown below."),
                   0,row++, 3,1, 6,18,0,0);
   GridBagUtil.add(c,new guiLabel("2) Enter the provided Site Key."),
           0,row++, 3,1, 6,18,0,0);
   GridBagUtil.add(c,new guiLabel("3) Click OK to activate the license."),
           0,row++, 3,1, 6,18,0,0);
    
   GridBagUtil.add(c,new guiLabel(Intl.intl("Site Code")),
                   0,row, 1,1, 
                   12,0,0,0,
	           GridBagConstraints.NONE,0.0,0.0,
                   GridBagConstraints.WEST);
   // The site code is read-only, and its button copies the text so the user can pass it on.
   d_siteCodeField=new guiTFWithButton(new ClipboardTextArea(d_ck.getSiteCode()));
   d_siteCodeField.getTextField().setEditable(false);
   d_siteCodeField.setButtonCommand(new guiTFWithButton.CopyCmd(d_siteCodeField.getTextField()));
   GridBagUtil.add(c,d_siteCodeField,
                   1,row++, 2,1, 
                   12,12,0,0,
		   GridBagConstraints.HORIZONTAL,
		   1.0,1.0);

   GridBagUtil.add(c,new guiLabel(Intl.intl("Site Key")),
                   0,row, 1,1, 
                   12,0,0,0,
	           GridBagConstraints.NONE,0.0,0.0,
                   GridBagConstraints.WEST);
   // The key field starts empty, and its button pastes clipboard text into it.
   d_siteKeyField=new guiTFWithButton(new ClipboardTextArea());
   d_siteKeyField.setButtonCommand(new guiTFWithButton.PasteCmd(d_siteKeyField.getTextField()));
   GridBagUtil.add(c,d_siteKeyField,
                   1,row, 1,1, 
                   12,12,0,0,
		   GridBagConstraints.HORIZONTAL,
		   1.0,1.0,
		   GridBagConstraints.WEST);

   // pack sizes the dialog to the components just added before the modal loop in the superclass
   // shows it.
   pack();
   return super.doModal();
  }
  
  public boolean validateData(boolean edit_mode, boolean apply_requested)
  {
   // The superclass result is ignored; only the outcome of saving the key decides the return
   // value.
   super.validateData(edit_mode, apply_requested);
   int err = d_ck.saveSiteKey(d_siteKeyField.getTextField().getValue());
   // Any code other than SITE_KEY_OK rejects the input. In edit mode the box shows the code and
   // its text from the site-key group, for example "Software Licensing Error (-3)." for
   // SITE_KEY_FILEWRITE_FAILURE.
   if(err != LicenseManager.SITE_KEY_OK)
   {
    if(edit_mode)
    {
     String msg = d_ck.explainErr(LicenseManager.EXP_SAVE_SITEKEY_ERR,err);
                        
     JOptionPane.showMessageDialog(null,
                                   "Software Licensing Error ("+err+").\n"+
                                   msg,
                                   "Access Denied", 
                                   JOptionPane.ERROR_MESSAGE);
    }
    return false;
   }
   return true;
  }
 }
