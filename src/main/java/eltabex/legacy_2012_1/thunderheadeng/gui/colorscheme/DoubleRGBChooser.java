/*
 * A Swing color chooser panel that shows the selected color as red, green and blue number fields,
 * each limited to 0.0 through 1.0. buildChooser creates the fields and attaches one key listener
 * to all three. When a key is released and the field's text validates, the listener builds a color
 * and writes it into the selection model. updateChooser goes the other way, copying the model's
 * color into the fields. The shared d_pauseUpdate flag is raised during the listener's write, so
 * the model change it causes does not rewrite the fields the user is typing in.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDoubleField;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.util.ColorPool;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;

public class DoubleRGBChooser extends AbstractColorChooserPanel {
	private static final long serialVersionUID = 6665713942823059278L;
	private guiDoubleField d_red;
	private guiDoubleField d_green;
	private guiDoubleField d_blue;

	@Override
	public void updateChooser() {
		// skipped while the fields themselves are pushing a color into the model
		if (!d_pauseUpdate) {
			Color color = getColorFromModel();
			// Passing null makes the call allocate a new three-element array of 0..1 floats; any
			// alpha is dropped, e.g. Color(255, 128, 0) gives 1.0, about 0.502 and 0.0.
			float[] rgb = color.getRGBColorComponents(null);
			d_red.setValue(rgb[0]);
			d_green.setValue(rgb[1]);
			d_blue.setValue(rgb[2]);
		}
	}

	@Override
	protected void buildChooser() {
		setLayout(new GridBagLayout());

		guiLabel redLabel = new guiLabel(Intl.intl("Red") + ":");
		guiLabel greenLabel = new guiLabel(Intl.intl("Green") + ":");
		guiLabel blueLabel = new guiLabel(Intl.intl("Blue") + ":");

		// One range object is shared by all three fields.
		DoubleVR range = DoubleVR.between(0.0, 1.0, true, true);
		d_red = new guiDoubleField(range);
		d_green = new guiDoubleField(range);
		d_blue = new guiDoubleField(range);

		// lay out the labels and fields
		GridBagUtil.add(this, redLabel, 0, 0, 1, 1, 12, 12, 5, 11);
		GridBagUtil.add(this, greenLabel, 0, 1, 1, 1, 0, 12, 5, 11);
		GridBagUtil.add(this, blueLabel, 0, 2, 1, 1, 0, 12, 11, 11);

		GridBagUtil.add(this, d_red, 1, 0, 1, 1, 12, 0, 5, 11);
		GridBagUtil.add(this, d_green, 1, 1, 1, 1, 0, 0, 5, 11);
		GridBagUtil.add(this, d_blue, 1, 2, 1, 1, 0, 0, 11, 11);

		GridBagUtil.addGlue(this);

		KeyAdapter key = new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				guiDoubleField f = (guiDoubleField) e.getSource();
				// Only text that passes validation becomes a color; on invalid text the model
				// keeps its previous color.
				if (f.validateData(false, false)) {
					// keep updateChooser from overwriting the fields being edited
					d_pauseUpdate = true;
					
					// The float Color constructor rounds each value to 0..255, e.g. 0.5, 0.25, 1.0
					// gives (128, 64, 255).
					Color color = new Color(getValue(d_red), getValue(d_green), getValue(d_blue));
					// The instance returned by ColorPool.get, not the freshly built one, is what
					// goes into the model.
					color = ColorPool.get(color);
					getColorSelectionModel().setSelectedColor(color);
					
					d_pauseUpdate = false;
				}
			}
		};
		d_red.addKeyListener(key);
		d_green.addKeyListener(key);
		d_blue.addKeyListener(key);
	}
	
	/**
	 * Narrows to float because the Color constructor above takes float components.
	 */
	private static float getValue(guiDoubleField field) {
		double val = field.getValue().doubleValue();
		return (float) val;
	}

	private boolean d_pauseUpdate = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.colorchooser.AbstractColorChooserPanel#getDisplayName()
	 */
	@Override
	public String getDisplayName() {
		return "RGB";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.colorchooser.AbstractColorChooserPanel#getSmallDisplayIcon
	 * ()
	 */
	@Override
	public Icon getSmallDisplayIcon() {
		// With no icon, only the display name identifies this panel.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.colorchooser.AbstractColorChooserPanel#getLargeDisplayIcon
	 * ()
	 */
	@Override
	public Icon getLargeDisplayIcon() {
		return null;
	}
}
