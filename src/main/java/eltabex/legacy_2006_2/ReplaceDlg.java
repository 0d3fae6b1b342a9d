package eltabex.legacy_2006_2;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.legacy_2006_2.domain.UniqueElement;
import eltabex.legacy_2006_2.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiComboBox;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2006_2.thunderheadeng.gui.guiPanel;

import thunderheadeng.gui.Application;

/**
 * GUI dialog for replacing one unique Object with another
 * This may be a smarter class if all UniqueElements were
 * forced to implement the Comparable interface, so that
 * they could all be sorted in some manner
 * 
 * @param <E>	type of the element being replaced
 */
public class ReplaceDlg<E extends UniqueElement> extends guiDialog {	
	private static final long serialVersionUID = 5510642760911625135L;

	/** No option to use combo can be used as a replace option */
	private static final String NONE = "None";
	
	/** All possible replacement options for selection */
	private Collection<E> d_replacementOptions = null;
	
	/** Object that is to be replaced */
	private E d_toReplace = null;
	
	/** Object selected as the <code>default</code>, i.e. marked by (default) */
	private E d_defaultOption = null;
	
	/** Class type for replace dialog. All replace options are of this type */
	private Class<E> d_type = null;
	
	/** combo used to select what object to replace */
	private guiComboBox d_combo = null;
	
	/**
	 * Build a replace dialog
	 * 
	 * @param title	title of dialog box
	 * @param toReplace	what object is being replaced
	 * @param replacementOptions	set of replacement options
	 * @param defaultOption	default option
	 * @param type	class of the replacement options
	 */
	public ReplaceDlg( final String title,
					   final E toReplace,
					   final Collection<E> replacementOptions,
					   final E defaultOption,
					   final Class<E> type ) {
		// The dialog is parented to the application's main frame, so that frame must exist before
		// the dialog is built.
		super( Application.getApp().getMainFrame(),
			   title,
			   9 );
		
		this.d_type = type;
		this.d_replacementOptions = replacementOptions;
		this.d_toReplace = toReplace;
		this.d_defaultOption = defaultOption;
		this.d_combo = this.getCombo(replacementOptions, defaultOption);
		
		final String objectType = toReplace.getTypeDescription();
		
		final guiLabel line1 = new guiLabel( "Warning!  The " + objectType + ", " + 
										toReplace.getUniqueID() + ", is in use." );
		
		guiLabel line2;
		// The article is chosen from the first lowercase letter only, so an empty type name gets
		// "a", and so does a type name that starts with an uppercase vowel.
		if ( objectType.length() > 0 && 
			 ( objectType.charAt(0) == 'a' ||
			   objectType.charAt(0) == 'e' ||
			   objectType.charAt(0) == 'i' ||
			   objectType.charAt(0) == 'o' ||
			   objectType.charAt(0) == 'u' ) ) {
			line2 = new guiLabel( "Please select an " + objectType +
								  " that will replace " + toReplace.getUniqueID() + "." );	
		}
		else { 
			line2 = new guiLabel( "Please select a " + objectType +
								  " that will replace " + toReplace.getUniqueID() + "." );			
		}
		
		final guiLabel lab = new guiLabel( "Replace with:" );
		
		final guiPanel dlgPanel = this.getDialogPane();	// parent dialog pane
		dlgPanel.setLayout( new GridBagLayout() );
		
		// Warning 1
		GridBagUtil.add( dlgPanel,
						 line1,
						 0, 0, 2, 1, 
						 0, 0, 6, 0, 0,
						 0.0, 0.0, 17 );

		// Instruction 1
		GridBagUtil.add( dlgPanel,
						 line2,
						 0, 1, 2, 1,
						 0, 0, 12, 0, 0,
						 0.0, 0.0, 17 );
		
		// Replacement description (label)
		GridBagUtil.add( dlgPanel,
						 lab,
						 0, 2, 1, 1, 
						 0, 0, 0, 12, 0,
						 0.0, 0.0, 17 );
		
		// Replacement options
		GridBagUtil.add( dlgPanel,
						 this.d_combo,
						 1, 2, 1, 1, 
						 0, 0, 0, 0, 0,
						 0.0, 0.0 );
	}
	
	/**
	 * Get object that the user wants to use as a replacement for <code>toReplace</code>
	 * @return	selected replacement, or <code>null</code> if none was chosen
	 */
	public E getReplacer() {
		final Object selectedItem = this.d_combo.getSelectedItem();
		// The "None" entry is a String and not a UniqueElement, so choosing it returns null.
		if ( selectedItem instanceof UniqueElement ) {
			return this.d_type.cast( selectedItem );
		}
		else {
			return null;
		}
	}
	
	/**
	 * Create a combo of things that can be used as replacement. If
	 * defaultOption is null, a "None" entry is added.
	 * @param list	replacement options
	 * @param defaultOption	option to preselect, may be null
	 */
	private guiComboBox getCombo( final Collection<E> list, final E defaultOption ) {
		// Load combo
		final Vector<Object> v = new Vector<Object>( list.size() );
		
		// Assume no default
		if ( defaultOption == null ) {
			// "None" is offered only when there is no default; with a default set, the user can
			// pick only a real replacement.
			v.add( ReplaceDlg.NONE );
		}

		// Add rest of items
		for ( Iterator i = list.iterator(); i.hasNext(); ) {
			final E obj = (E) i.next();
			v.add( obj );
		}
		
		// Sort unique elements by ID; other entries, such as the "NONE" option,
		// are placed before them.
		Object[] elements = v.toArray();
		
		// Entries that are not UniqueElements sort ahead of all elements, so "None" is always
		// first; elements are ordered by the natural string order of their unique IDs.
		Arrays.sort(elements, new Comparator<Object>(){
			public int compare(Object arg0, Object arg1) {
				if (!(arg0 instanceof UniqueElement) && !(arg1 instanceof UniqueElement)) {
					return 0;
				}
				if (!(arg0 instanceof UniqueElement)) {
					return -1;
				}
				if (!(arg1 instanceof UniqueElement)) {
					return 1;
				}
				return ((UniqueElement)arg0).getUniqueID().compareTo(((UniqueElement)arg1).getUniqueID());
			}});
		// Set
		final guiComboBox combo = new guiComboBox( elements );
		combo.setRenderer(new UniqueElementCellRenderer());
		
		// Set selected (if required)
		if ( defaultOption != null ) {
			// Without a default, nothing is set explicitly, and the combo is left to show its
			// first entry, which is "None".
			combo.setSelectedItem( defaultOption );
		}

		return combo;
	}
	
	/**
	 * Renderer that can denote the <code>default</code> with an extra special touch
	 * (Boldened). Other than that, it just puts the unique identifier in the
	 * box.
	 */
	private class UniqueElementCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 6826892529833416760L;

		public Component getListCellRendererComponent( JList list,
													   Object value,
													   int index,
													   boolean isSelected,
													   boolean cellHasFocus ) {
			final JLabel label = (JLabel) super.getListCellRendererComponent( list,
																			  value,
																			  index,
																			  isSelected,
																			  cellHasFocus );

			String text;
			// Entries that are not UniqueElements keep the text the superclass renderer gives them
			// from toString.
			if ( value instanceof UniqueElement ) {
				text = ( (UniqueElement) value ).getUniqueID();
				// The default is matched by identity, so an equal but different instance is not
				// marked as the default.
				if ( value == ReplaceDlg.this.d_defaultOption ) {
					text += " (Default)";
					label.setFont( label.getFont().deriveFont( Font.BOLD ) );
				}
				
				label.setText( text );
			}
			
			return label;
		}
	}
}
