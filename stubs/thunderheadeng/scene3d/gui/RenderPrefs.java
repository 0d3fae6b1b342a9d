// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the renderer's preferences (texture filtering, antialiasing), their preset sets and the panel that edits them.
package thunderheadeng.scene3d.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * Preferences read by the renderer when it starts (a change takes effect on restart).
 */
public class RenderPrefs
{
	/** Maximum anisotropy of texture filtering (1 = off). */
	public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING =
			new TypedProp<>("Render.anisotropicFiltering", 4.0);
	/** Samples per pixel of multisample antialiasing (0 = off). */
	public static final TypedProp<Integer> PREF_MULTISAMPLES = new TypedProp<>("Render.multisamples", 4);

	private static final Double[] ANISOTROPY_VALUES = { 1.0, 2.0, 4.0, 8.0, 16.0 };
	private static final Integer[] MULTISAMPLE_VALUES = { 0, 2, 4, 8 };

	private RenderPrefs() {}

	/** The best quality settings. */
	public static IPropertySet getPreferredPrefs()
	{
		TeciProps props = new TeciProps();
		props.set(PREF_ANISOTROPIC_FILTERING, 16.0);
		props.set(PREF_MULTISAMPLES, 8);
		return props;
	}

	/** Settings that work on any graphics hardware. */
	public static IPropertySet getCompatibilityPrefs()
	{
		TeciProps props = new TeciProps();
		props.set(PREF_ANISOTROPIC_FILTERING, 1.0);
		props.set(PREF_MULTISAMPLES, 0);
		return props;
	}

	/** Puts the compatibility settings into props, for a start in safe mode. */
	public static void loadSafeModeProps(TeciProps props)
	{
		IPropertySet compat = getCompatibilityPrefs();
		props.set(PREF_ANISOTROPIC_FILTERING, compat.get(PREF_ANISOTROPIC_FILTERING));
		props.set(PREF_MULTISAMPLES, compat.get(PREF_MULTISAMPLES));
	}

	/**
	 * Buttons that load the default, preferred or compatibility settings through loadPrefs.
	 */
	public static Component getRenderPrefsBtns(Supplier<IPropertySet> getDefault, Supplier<IPropertySet> getPreferred,
			Supplier<IPropertySet> getCompatibility, Consumer<IPropertySet> loadPrefs)
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		panel.add(presetButton("Default Settings", getDefault, loadPrefs));
		panel.add(presetButton("Preferred Settings", getPreferred, loadPrefs));
		panel.add(presetButton("Compatibility Settings", getCompatibility, loadPrefs));
		return panel;
	}

	private static JButton presetButton(String text, Supplier<IPropertySet> prefs, Consumer<IPropertySet> loadPrefs)
	{
		JButton btn = new JButton(text);
		btn.addActionListener(e -> loadPrefs.accept(prefs.get()));
		return btn;
	}

	/**
	 * The fields of the render preferences, added to a preferences panel.
	 */
	public static class PrefsUI
	{
		private final JComboBox<Double> d_anisotropy = new JComboBox<>(ANISOTROPY_VALUES);
		private final JComboBox<Integer> d_multisamples = new JComboBox<>(MULTISAMPLE_VALUES);
		private final guiLabel d_restartLbl;
		// the values loaded last with clearRestart, i.e. those in effect
		private Object[] d_loaded;

		/** @param appName the application to restart for changes to take effect */
		public PrefsUI(String appName)
		{
			d_restartLbl = new guiLabel(String.format("Restart %s for these settings to take effect.", appName));
			d_restartLbl.setVisible(false);
			d_anisotropy.addActionListener(e -> updateRestart());
			d_multisamples.addActionListener(e -> updateRestart());
		}

		public void addTo(GridBagHelper gb)
		{
			gb.addRow("Anisotropic filtering:", d_anisotropy);
			gb.addRow("Antialiasing samples:", d_multisamples);
			gb.addRow(d_restartLbl, GridBagHelper.REMAINING);
		}

		/**
		 * @param onlyIfDefined load only the settings defined in props
		 * @param clearRestart the loaded values are those in effect (no restart needed for them)
		 */
		public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
		{
			if(!onlyIfDefined || props.isDefined(PREF_ANISOTROPIC_FILTERING))
				d_anisotropy.setSelectedItem(nearest(ANISOTROPY_VALUES, props.get(PREF_ANISOTROPIC_FILTERING)));
			if(!onlyIfDefined || props.isDefined(PREF_MULTISAMPLES))
				d_multisamples.setSelectedItem(nearest(MULTISAMPLE_VALUES, props.get(PREF_MULTISAMPLES)));
			if(clearRestart)
				d_loaded = values();
			updateRestart();
		}

		public void saveData(IPropertySet props)
		{
			props.set(PREF_ANISOTROPIC_FILTERING, (Double) d_anisotropy.getSelectedItem());
			props.set(PREF_MULTISAMPLES, (Integer) d_multisamples.getSelectedItem());
		}

		/** The choices are all valid. */
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			return true;
		}

		private Object[] values()
		{
			return new Object[] { d_anisotropy.getSelectedItem(), d_multisamples.getSelectedItem() };
		}

		private void updateRestart()
		{
			d_restartLbl.setVisible(d_loaded != null && !Arrays.equals(d_loaded, values()));
		}

		/** The choice closest to value (a stored value need not be one of the choices). */
		private static <T extends Number> T nearest(T[] choices, T value)
		{
			List<T> list = Arrays.asList(choices);
			T best = list.get(0);
			for(T choice : list) {
				if(Math.abs(choice.doubleValue() - value.doubleValue()) < Math.abs(best.doubleValue()
						- value.doubleValue()))
					best = choice;
			}
			return best;
		}
	}
}
