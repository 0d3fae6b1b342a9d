package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.JComponent;

/**
 * Interface for a property editor that edits a value of the given type through
 * one or more input components whose values together determine the underlying value.
 */
public interface IPropEditor<T> {
    /**
     * Returns the number of cell editors that can be customized
     * @return the number of cell editors that can be customized
     */
    public int getNumComponents();
    
    /**
     * Returns the index'th cell editor component which can be customized
     * @return the index'th cell editor component which can be customized
     */
    public JComponent getEditorComponent(int index);
    
    /**
     * Returns the preferred width of a the index'th cell editor component as an 
     * indicator of how the editor might like to appear within a table.
     * @param index the index of the component of which the width is to be obtained
     * @return the preferred width of the index'th cell editor component
     */
    public int getComponentWidth(int index);
    
    
    /**
     * Configures the editor to edit the given value
     * @param newValue The object this editor will edit
     */
    public void setValue(T newValue);
    
    /**
     * Applies and returns the value of the component.  
     * @return the value after any last-minute value edits.  
     */
    public T getValue();
}
