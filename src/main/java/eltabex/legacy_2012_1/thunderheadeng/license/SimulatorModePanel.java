/*
 * Panel of mutually exclusive radio buttons, one per licensed simulator option, that records which
 * option the user picks. Each button is enabled only when LicenseManager reports its option as
 * OPTION_ON. Clicking a button stores that option in the shared d_mode field and calls the
 * modeChanged hook, which does nothing here and can be overridden to react to the new value
 * returned by getMode.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiPanel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiRadioButton;

/**
 *  This panel allows the user to choose a simulator mode corresponding
 *  to the licensing options. Options that are not licensed are disabled.
 */
public class SimulatorModePanel extends guiPanel
{
 private static final long serialVersionUID = 5022019470042420172L;

 /**
  * The selected OPTS value: set from the constructor argument and overwritten by ModeListener on
  * each click.
  */
 private int d_mode;
 private LicenseManager d_ck;
 
 public SimulatorModePanel(LicenseManager ck, int mode)
 {
  d_ck=ck;
  d_mode=mode;

  String opts[] = LicenseManager.OPT_NAMES;

  ButtonGroup bg = new ButtonGroup();

  setLayout(new GridBagLayout());
  for(int cc=0;cc<opts.length;cc++)
  {
   // A button starts selected when the given mode equals its option, even if that option is then
   // disabled; a mode matching no option leaves every button unselected. The ButtonGroup keeps at
   // most one button selected.
   guiRadioButton button = new guiRadioButton(opts[cc],(d_mode==LicenseManager.OPTS[cc]));
   bg.add(button);
   
   button.addActionListener(new ModeListener(LicenseManager.OPTS[cc]));
   // OPTION_OFF (0) and OPTION_UNAUTHORIZED (-1) both disable the button.
   button.setEnabled(d_ck.getOption(LicenseManager.OPTS[cc])==LicenseManager.OPTION_ON);
   GridBagUtil.add(this, button, 0,cc,1,1, 
                   0,0,0,0);
  }
  GridBagUtil.addGlue(this);
 }
 
 public int getMode()
 {
  return d_mode;
 }
 
 /**
  * Called after d_mode is updated, so an override already sees the new value through getMode.
  */
 public void modeChanged() {}
 
 /**
  * Holds the option constant of one button and copies it into the enclosing panel's d_mode when
  * that button fires.
  */
 class ModeListener implements ActionListener
 {
  private int i_mode;
  
  public ModeListener(int in)
  {
   super();
   i_mode=in;
  }
  
  public void actionPerformed(ActionEvent e)
  {
   d_mode=i_mode;
   modeChanged();
  }
 };
 
}
