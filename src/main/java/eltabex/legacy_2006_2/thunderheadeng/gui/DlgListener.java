/*
 * Callbacks a dialog makes, one for each of its six standard buttons.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

public interface DlgListener
{
    public void okPressed();

    public void applyPressed();

    public void resetPressed();

    public void cancelPressed();

    public void closePressed();

    public void helpPressed();
}
