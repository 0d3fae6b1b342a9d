package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.guiComboBox;

public class CompositeComboBox<T extends IPyroObject> extends
		guiComboBox<Composite<T>> 
{
	private static final long serialVersionUID = 2459551803233136512L;
	private Composite<T> d_root;
	
	/**
	 * Creates a combo box containing composites from the passed in {@code root},
	 * including itself.
	 * @param root The Root to use
	 */
	public CompositeComboBox(Composite<T> root) {
		setRenderer(new CompositeListRenderer());
		
		d_root = root;
		
		update();
	}
	
	public void setRoot(Composite<T> root) {
		d_root = root;
		update();
		
		repaint();
	}
	
	/**
	 * Updates the list to match the current hierarchy of objects
	 */
	public void update() {
		Composite<T> sel = (Composite<T>) getSelectedItem();

		// Flattens the root and all nested composites into a single list, with the root included.
		Collection<Composite> coll = Hierarchy.flatten(
				(Iterable<? extends Composite>)Arrays.asList(d_root),
				Composite.class);
		DefaultComboBoxModel model = new DefaultComboBoxModel(
				(Composite<T>[]) coll.toArray(new Composite[coll.size()]));
		setModel(model);
		
		// Restores the previous selection after the model is replaced, if there was one.
		if( sel != null )
			setSelectedItem(sel);
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension prefSize = super.getPreferredSize();
	
		// Enforces a minimum preferred width of 150 pixels.
		if( prefSize.width < 150 ) {
			prefSize.width = 150;
		}
		
		return prefSize;
	}
	
	
	/**
	 * Sets the Selected Composite
	 * @param comp The Composite to select
	 */
	public void setSelectedComposite( Composite<T> comp ) {
		setSelectedItem(comp);
	}
	
	public Composite<T> getSelectedComposite() {
		return (Composite<T>)getSelectedItem();
	}
	
	/**
	 * Counts the steps up to d_root; for example, a grandchild of the root gives 2. If the root is
	 * never reached, the count stops at a null parent.
	 */
	private int getDepth( Composite group ) {
		int depth = 0;
		IPyroObject parent = group;
		
		while( parent != d_root && parent != null ) {
			depth++;
			parent = parent.getParent();
		}
		
		return depth;
	}
	
	//*** INNER CLASS *** //
	private class CompositeListRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 4709447998906858843L;
		private static final int OFFSET = 16;
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
												int index, boolean isSelected,
												boolean cellHasFocus) 
		{			
			JLabel label 
				= (JLabel)super.getListCellRendererComponent(list, value, index, 
						isSelected, cellHasFocus);
			
			// Value is a composite
			if( value instanceof Composite ) {
				Composite composite = (Composite)value;
				label.setText(composite.getName());
				
				final PyroMod domain = (PyroMod)composite.getDomain();

				Icon[] icons = TVEntryPoints.ep(composite).getIcons(domain,
						composite, params -> {
							list.repaint();
							CompositeComboBox.this.repaint();
						});

				label.setIcon(icons[0]);
				label.setDisabledIcon(icons[1]);
				
				// Set Left Border
				int indent = label.getInsets().left;
				// Indents each level by 16 pixels on top of the label's own left inset; for
				// example, depth 2 adds 32.
				indent += OFFSET * getDepth( composite );
				
				label.setBorder(
						BorderFactory.createEmptyBorder(0, indent, 0, 0));			
				
			}
			return label;
		}
	}

}
