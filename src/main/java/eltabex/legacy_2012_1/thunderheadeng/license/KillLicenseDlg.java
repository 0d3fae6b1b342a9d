/*
 * Dialog that permanently removes the local license after a confirmation prompt and shows the
 * confirmation code returned by the license manager. doModal builds the layout and runs the modal
 * loop. KillNowCmd performs the removal, fills the read-only code field, appends the code to a
 * file and sets d_killed, which disables its button. If the dialog closes with result 16 after a
 * removal, the whole application quits.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.AbstractCommand;
import eltabex.legacy_2012_1.thunderheadeng.gui.CmdButton;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiTFWithButton;

import thunderheadeng.gui.Application;

public class KillLicenseDlg extends guiDialog {
  private static final long serialVersionUID = 7706245650674597916L;
  private guiTFWithButton d_confCode;
  private CmdButton d_killButton;
  private LicenseManager d_ck;
  /**
   * Set only after a successful removal; it disables Remove Now and allows the quit in doModal.
   */
  private boolean d_killed;

  public KillLicenseDlg(LicenseManager mgr) {
    // flag 32 is only added while a document is open
    super((JFrame) null, Intl.intl("Remove License"), 
        0x10 | 
          (Application.getApp().getDocument() == null ? 0 : 32));

    setHelpIDString("kill_license");
    
    d_ck = mgr;
    d_killed = false;
  } // "constructor"

  public int doModal() {
    // Components are created here rather than in the constructor, so d_confCode and d_killButton
    // are null until doModal runs.
    Container c = getDialogPane();
    c.setLayout(new GridBagLayout());

    int row = 0;

    // license description
    GridBagUtil.add(c, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 2, 1,
        6, 0, 0, 0);

    // attention message
    MultiLineLabel msg = new MultiLineLabel(Intl
        .intl("ATTENTION! Clicking 'Remove Now' will destroy the license on " +
            "this computer.  You will not be able to run the program again " +
            "until you obtain a new license from Thunderhead " +
            "Engineering Consultants. You MUST provide Thunderhead " +
            "with the Confirmation Code (shown after removing the license) to " +
            "receive a new Site Key."));
    GridBagUtil.add(c, msg, 0, row++, 2, 1, 12, 0, 0, 0);

    // kill button
    d_killButton = new CmdButton(new KillNowCmd());
    // The button on row 2 spans three columns and is centered; the label and code field below
    // share row 3 in columns 0 and 1.
    GridBagUtil.add(c, d_killButton, 0, row++, 3, 1, 18, 0, 0, 0, 0, 0.0, 0.0,
        GridBagConstraints.CENTER);

    // conf code label
    GridBagUtil.add(c, new guiLabel(Intl.intl("Confirmation Code")),
        0, row, 1, 1, 18, 0, 0, 0,
        3, 0.0, 1.0, GridBagConstraints.WEST);

    // text box for confirmation code
    d_confCode = new guiTFWithButton(new ClipboardTextArea());
    // The field is read-only so the code cannot be altered, and its attached button runs a CopyCmd
    // on the same text field.
    d_confCode.getTextField().setEditable(false);
    d_confCode.setButtonCommand(new guiTFWithButton.CopyCmd(d_confCode.getTextField()));

    // Keeps the natural height but fixes the preferred width at 250 so the code fits.
    int h = (int) d_confCode.getPreferredSize().getHeight();
    d_confCode.setPreferredSize(new Dimension(250, h));

    GridBagUtil.add(c, d_confCode, 1, row, 1, 1, 18, 12, 0, 0, 2, 1.0, 0.0,
        GridBagConstraints.WEST);

    // size things
    pack();

    int ret = super.doModal();

    // The application quits only for result 16 after a removal; any other result returns normally
    // even when the license is gone.
    if ((ret == 16) && d_killed) {
      Application.getApp().quit(false);
    }

    return ret;
  } // doModal

  class KillNowCmd extends AbstractCommand {
    public KillNowCmd() {
      super(Intl.intl("Remove Now"), "");
    }

    public String helpText() {
      return Intl.intl("Destroy authorization to run the software on this computer");
    }

    /**
     * Returns false once d_killed is set, so the button greys out when updateEnabled runs at the
     * end of execute.
     */
    public boolean isEnabled() {
      return !d_killed;
    }

    public void execute() {
      boolean really = JOptionPane.showConfirmDialog(
          KillLicenseDlg.this, 
          Intl.intl("Permenantly Terminate this Installation of Petrasim?"), 
          Intl.intl("Remove License"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
      // Cancelling or closing the prompt leaves the license untouched.
      if (!really) { return; }

      LMReturn ret = d_ck.killLicense();
      d_ck.getAuthorization(0);
      String conf = null;

      // On success the result's message is the confirmation code; on failure it is error text
      // shown together with the error code.
      if (ret.success()) {
        conf = ret.getMessage();
        d_confCode.getTextField().setText(conf);
        d_killed = true;
        // all done
      } else {
        // there was an error
        JOptionPane.showMessageDialog(
            KillLicenseDlg.this, 
            Intl.intl("Error removing license") + " (" + ret.getError() + ")\n" + ret.getMessage(), 
            Intl.intl("Couldn't Remove License"), JOptionPane.ERROR_MESSAGE);
      }

      // conf is non-null only after a successful removal, so the file is written only then.
      if (conf != null) {
        // try to write the confirmation code to a text file
        try {
          // Opens KillConf.txt in the working directory in append mode, so codes from earlier
          // removals stay in the file. If writing fails, the code is shown in a warning so it can
          // be written down.
          FileWriter w = new FileWriter("KillConf.txt", true);
          w.write(conf);
          w.close();
        } catch (IOException e) {
          JOptionPane.showMessageDialog(KillLicenseDlg.this, 
              Intl.intl("WARNING: Failed to write Confirmation " +
                  "Code to a file, so BE\n" +
                  "SURE TO WRITE IT DOWN. Thunderhead Engineering " +
                  "cannot issue\n" +
                  "you a replacement Site Key if you don't provide " +
                  "the correct\n" +
                  "Confirmation Number.\n\nConfirmation Code:") + conf, 
              Intl.intl("Important"), JOptionPane.WARNING_MESSAGE);
        }
      }

      // Refreshes the button so it disables after a successful removal and stays enabled after a
      // failure.
      d_killButton.updateEnabled();

    } // execute

  } // class KillNowCmd

} // class KillLicenseDlg
