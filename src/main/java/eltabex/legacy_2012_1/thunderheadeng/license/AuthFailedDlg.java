/*
 * Modal dialog shown when license authorization fails, with Register, Details and Quit commands.
 * The commands are inner classes that share the outer d_status and LicenseManager. d_status starts
 * as QUIT and only a successful registration changes it, so doModal reports 1 after registration
 * and QUIT otherwise. Details asks the manager for codes and picks a message that explains the
 * failure.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.AbstractCommand;
import eltabex.legacy_2012_1.thunderheadeng.gui.CmdButton;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;

public class AuthFailedDlg extends guiDialog {
  private static final long serialVersionUID = -6547469819430291668L;
  public static final int QUIT = 10;

  private LicenseManager d_ck;
  private CmdButton d_registerBtn;
  private CmdButton d_quitBtn;
  private int d_status;

  public AuthFailedDlg(JFrame parent, LicenseManager mgr) {
    super(parent, "Access Denied");

    d_ck = mgr;
    // Defaults to QUIT, so ending the dialog in any way other than a successful registration
    // reports QUIT.
    d_status = QUIT;

    setHelpIDString("site_key");

    // get buttons and listeners
    d_registerBtn = new CmdButton(new RegisterCmd());
    d_quitBtn = new CmdButton(new QuitCmd());
    JComponent[] btns = { d_registerBtn, new CmdButton(new DetailsCmd()), d_quitBtn };
    setButtons(btns);

    // set up dialog info
    MultiLineLabel l = new MultiLineLabel(
        "To continue using PetraSim you must register your Site Code " +
            "with Thunderhead.  Click 'Register' to register now.");
    l.setPreferredSize(new Dimension(200, 50));

    getDialogPane().add(l);
  }

  /**
   * Blocks in the base modal loop until a command hides the dialog, then returns the status that
   * command left.
   */
  public int doModal() {
    super.doModal();

    return d_status;
  } // doModal

  class RegisterCmd extends AbstractCommand {
    public RegisterCmd() {
      super(Intl.intl("Register"), "");
    }

    public boolean isEnabled() {
      return true;
    }

    public void execute() {
      RegisterDlg dlg = new RegisterDlg(d_ck);
      int res = dlg.doModal();

      // Only a registration result of 1 closes this dialog; any other result leaves it open so the
      // user can retry, view details or quit.
      if (res == 1) {
        d_status = 1;
        setVisible(false);
      }

    } // execute

  } // class RegisterCmd

  class DetailsCmd extends AbstractCommand {
    public DetailsCmd() {
      super("Details", "");
    }

    public boolean isEnabled() {
      return true;
    }

    public void execute() {
      // something is wrong, get details
      // try to give more informative error messages

      int err = d_ck.getAuthorization(0);
      int trialErr = 0;

      // The trial check runs only when authorization failed; when err is 0, trialErr stays 0.
      if (err != 0) {
        // check to see if the trial can be restarted
        trialErr = d_ck.readyToTryDays(-125829120, (short) 5, (short) 2, (short) 1);
      }

      int version = d_ck.getVersion();
      int level = d_ck.getLevel();

      String authMsg = "Unknown Software Licensing Error.";

      // Branches are tested in order and the first match wins. A trial-ready state with version 0
      // or 1 and level 0 or 3 shows the license description even when err is nonzero, for example
      // err 5, trialErr 0, version 1, level 0. If nothing matches, as with err 0, version 0, level
      // 4, the unknown-error text remains.
      if (trialErr == 0 && (version <= 1 && version >= 0) && (level == 0 || level == 3)) {
        // trial is available for this version

        authMsg = d_ck.getLicenseDesc();
      } else if (err != 0) {
        // some error has occurred

        String errMsg = d_ck.explainErr(1, err);
        String trialMsg = d_ck.explainErr(9, trialErr);

        authMsg = "Software Licensing Error (" + err + ").\n" + errMsg +
            "\n\nCouldn't establish trial license (" + trialErr + ")\n" +
            trialMsg;
      } else if (level == 1 || level == 2) {
        // education or research license distributed in wrong installer

        authMsg = "Software Licensing Error.\n\n" +
            "This license is for an Educational or Research version " +
            "of PetraSim.\n" +
            "Please install the correct version and run again.";
      } else if (version > 1) {
        // version of license is too high

        authMsg = "Software Licensing Error.\n\n" +
            "This license is for a newer version of PetraSim.\n" +
            "Please install the latest version and run again.";
      } else if (version < 0) {
        // version of license is too low

        authMsg = "Software Licensing Error.\n\n" +
            "This license is for an older version of PetraSim. " +
            "Please contact\nThunderhead Engineering for a new " +
            "Site Key and run again.";
      }

      // The null parent means this message box is not centered on or owned by this dialog.
      JOptionPane.showMessageDialog(null, authMsg, "License Details", JOptionPane.INFORMATION_MESSAGE);
    } // execute

  } // class DetailsCmd

  class QuitCmd extends AbstractCommand {
    public QuitCmd() {
      super("Quit", "");
    }

    public boolean isEnabled() {
      return true;
    }

    public void execute() {
      // Hiding the dialog ends the modal wait in doModal, which then returns QUIT.
      d_status = QUIT;
      setVisible(false);
    } // execute

  } // class QuitCmd

}
