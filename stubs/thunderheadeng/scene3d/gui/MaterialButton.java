// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): a button that shows a material (color swatch and name) and lets the user choose another.
package thunderheadeng.scene3d.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
 * Clicking the button runs the chooser; a chosen material (null for none) is set and told to the
 * observers, with the new material as argument.
 *
 * @param <T> type of the materials
 */
public class MaterialButton<T extends IMaterial> extends JButton implements IObservable
{
	private static final long serialVersionUID = 1L;

	/** Lets the user choose a material. */
	public interface IChooser<T>
	{
		/**
		 * @param current the material shown now (may be null)
		 * @return the chosen material (null for none)
		 * @throws CancelledException if the user cancelled
		 */
		T choose(Component parent, T current) throws CancelledException;
	}

	private final IChooser<T> d_chooser;
	private T d_material;
	private final List<IObserver> d_observers = new ArrayList<>();

	public MaterialButton(IChooser<T> chooser)
	{
		d_chooser = chooser;
		setHorizontalAlignment(LEFT);
		addActionListener(e -> choose());
		setMaterial(null);
	}

	private void choose()
	{
		T mat;
		try {
			mat = d_chooser.choose(this, d_material);
		}
		catch(CancelledException e) {
			return;
		}
		setMaterial(mat);
		for(IObserver obs : new ArrayList<>(d_observers))
			obs.update(this, mat);
	}

	public T getMaterial() { return d_material; }

	public void setMaterial(T mat)
	{
		d_material = mat;
		setText(mat == null ? "<none>" : mat.toString());
		setIcon(mat == null ? null
				: new ColorIcon(mat.getAttributes().getDiffuseColorWithOpacity(), 16, 16, 0));
	}

	/**
	 * Observers are held strongly whatever the flag: callers pass observers they keep nowhere
	 * else, and the button lives no longer than the panel holding it.
	 */
	@Override
	public void addObserver(IObserver obs, boolean strong)
	{
		d_observers.add(obs);
	}

	@Override
	public void deleteObserver(IObserver obs)
	{
		d_observers.remove(obs);
	}
}
