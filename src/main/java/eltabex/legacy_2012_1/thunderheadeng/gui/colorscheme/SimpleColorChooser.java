/*
 * A modal dialog for picking a color with alpha. Three of a JColorChooser's panels are shown as
 * tabs for the RGB part, and a separate field holds alpha from 0.0 to 1.0. getColor merges the
 * two. By default every dialog uses one static chooser, created on first use. A selection listener
 * on that chooser adds each newly selected color to ColorHistory.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JColorChooser;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDoubleField;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiPanel;
import eltabex.legacy_2012_1.thunderheadeng.util.ColorPool;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;

public class SimpleColorChooser extends guiDialog {
	private static final long serialVersionUID = 324998146549309706L;
	private final guiDoubleField d_alphaFld;
	private final JColorChooser d_chooser;
	private static JColorChooser s_chooser;
	
	public SimpleColorChooser(Window owner, String title) {
		this(owner, title, true);
	}

	public SimpleColorChooser(Window owner, String title, boolean sharedChooser) {
		super(owner, title, 9);

		// setup chooser
		d_chooser = getChooser(sharedChooser);
		// Panels are picked by position: index 3 goes under the RGB tab, 0 under Palette and 2
		// under Sliders, and the rest are not shown. Adding a Swing component to a new container
		// removes it from its old one, so with the shared chooser each new dialog takes these
		// panels over.
		AbstractColorChooserPanel[] panels = d_chooser.getChooserPanels();
		JTabbedPane tabs = new JTabbedPane();
		tabs.add("RGB", panels[3]);
		tabs.add(Intl.intl("Palette"), panels[0]);
		tabs.add(Intl.intl("Sliders"), panels[2]);

		// separate alpha field
		d_alphaFld = new guiDoubleField(1.0, DoubleVR.between(0.0, 1.0, true, true));
		guiPanel alphaPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(alphaPanel, new guiLabel(Intl.intl("Alpha") + ':'), 0, 0, 1, 1, 0, 0, 0, 6, 0, 1.0, 1.0, 17);
		GridBagUtil.add(alphaPanel, d_alphaFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0, 17);

		// add to dialog pane
		getDialogPane().setLayout(new GridBagLayout());
		int row = 0;
		// Pre-increment starts rows at 1: alpha in row 1, tabs spanning two columns in row 2,
		// preview in row 3.
		GridBagUtil.add(getDialogPane(), alphaPanel, 0, ++row, 1, 1, 0, 6, 11, 0, 0, 1.0, 1.0, 17);
		GridBagUtil.add(getDialogPane(), tabs, 0, ++row, 2, 1, 0, 0, 11, 0);
		GridBagUtil.add(getDialogPane(), d_chooser.getPreviewPanel(), 0, ++row, 1, 1, 0, 0, 0, 0, 0, 1.0, 1.0, 10);
	}

	@Override
	public int doModal() {
		return super.doModal();
	}

	public Color getColor() {
		// build the color
		Color color = d_chooser.getColor();
		float[] comps = new float[3];
		// Only RGB is taken from the chooser; its own alpha is replaced by the field's value.
		color.getRGBColorComponents(comps);
		// E.g. chooser red (255, 0, 0) and alpha field 0.5 give Color(1, 0, 0, 0.5), whose int
		// alpha is 128.
		color = new Color(comps[0], comps[1], comps[2], (float) d_alphaFld.getValue().doubleValue());
		color = ColorPool.get(color);
		return color;
	}

	public void setColor(Color c) {
		d_chooser.setColor(c);
		float[] comps = new float[4];
		// For an sRGB color the four slots are red, green, blue and alpha, so comps[3] is the
		// alpha to show.
		c.getComponents(comps);
		d_alphaFld.setValue(comps[3]);
	}
	
	/// ***** private 

	private static JColorChooser getChooser(boolean shared) {
		// An unshared chooser is made fresh and gets no history listener.
		if (!shared)
			return createChooser();

		// Created and given its listener once, so later calls reuse it without stacking listeners.
		if (s_chooser == null) {
			s_chooser = createChooser();
			s_chooser.getSelectionModel().addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					SimpleColorChooser scc = (SimpleColorChooser) SwingUtilities.getAncestorOfClass(SimpleColorChooser.class, s_chooser);
					// When a SimpleColorChooser encloses the chooser, its color with alpha is
					// recorded; otherwise the chooser's own color is.
					Color newColor = scc != null ? scc.getColor() : s_chooser.getColor();
					ColorHistory.add(newColor);
				}
			});
		}
				
		return s_chooser;
	}

	private static JColorChooser createChooser() {
		JColorChooser chooser = new JColorChooser();
		// DoubleRGBChooser is appended after the chooser's built-in panels.
		chooser.addChooserPanel(new DoubleRGBChooser());
		return chooser;
	}
}
