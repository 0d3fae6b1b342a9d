/*
 * Callback interface whose single method receives the empty ColorChangedEvent.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

public interface ColorChangedListener {
	public void colorChanged(ColorChangedEvent cce);
}
