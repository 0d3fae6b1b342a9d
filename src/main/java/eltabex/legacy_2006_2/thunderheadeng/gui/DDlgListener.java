/*
 * Turns each DlgListener button callback into one dialogActionPerformed call with its own bit
 * code, 1 for OK up to 32 for help; subclasses override that single empty hook.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

public class DDlgListener implements DlgListener
{
    public void okPressed()
    {
	this.dialogActionPerformed( 1 );
    }

    public void applyPressed()
    {
	this.dialogActionPerformed( 2 );
    }

    public void resetPressed()
    {
	this.dialogActionPerformed( 4 );
    }

    public void cancelPressed()
    {
	this.dialogActionPerformed( 8 );
    }

    public void closePressed()
    {
	this.dialogActionPerformed( 16 );
    }

    public void helpPressed()
    {
	this.dialogActionPerformed( 32 );
    }

    public void dialogActionPerformed( int action )
    {
    }
}
