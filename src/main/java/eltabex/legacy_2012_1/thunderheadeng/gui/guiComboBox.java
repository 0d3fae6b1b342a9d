package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;
import eltabex.legacy_2012_1.thunderheadeng.util.ValueRange;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A type-safe modifiable combo box.
 */
public class guiComboBox<T> extends JComboBox
   implements Modifiable, Validateable
{
   /** optional serial id */
   private static final long serialVersionUID = 417191893483447922L;
   
   /** Valid range for this combo box */
   private ValueRange d_range = IntVR.unbounded();
   /** whether the contents have been modified since the last setModified */
   private boolean d_modified = false;

   public guiComboBox()
   {
      super();
      init(null);
   }
   
   public guiComboBox( Object... items )
   {
      super(items);
      init(null); 
   }
   
   public guiComboBox( Vector items )
   {
      super(items);
      init(null);
   }
   
   public guiComboBox( Collection<? extends T> items )
   {
      // A copy of the collection is taken into a Vector because JComboBox has no Collection
      // constructor.
      super(new Vector(items));
      init(null);
   }
   
   public guiComboBox( ComboBoxModel aModel )
   {
      super(aModel);
      init(null);
   }
   
   /**
    * Initializes the combo box controls.
    */
   private void init( ValueRange vr )
   {
      setControls();
   }
   
   /**
    * Gets all entries in this guiComboBox.
    * @return a Vector of all items in this guiComboBox
    */
   public Vector<T> getAllItems()
   {
      // Items come back in model order; the element casts are unchecked.
      Vector<T> objs = new Vector<T>(getModel().getSize());
      for ( int i = 0; i < getModel().getSize(); i++ )
         objs.add(getItemAt(i));
      return (objs);
   }
   
   /**
    * Adds a non-duplicate entry to this guiComboBox.
    * @param obj the object to add to the list
    */
   public void add( T obj )
   {
      // Duplicates are judged by Vector.contains (equals); the whole model is replaced even when
      // nothing is added, and the new model keeps the selected item.
      Vector<T> objs = getAllItems();
      if (!objs.contains(obj))
         objs.add(obj);
      DefaultComboBoxModel<T> model = new DefaultComboBoxModel<T>(objs);
      if (getSelectedItem() != null)
         model.setSelectedItem(getSelectedItem());
      setModel(model);
   }
   
   /**
    * Checks if this guiComboBox contains the given item.
    * @param obj the object to check for
    * @return true if this guiComboBox contains obj
    */
   public boolean contains( T obj )
   {
      // theUtil.equal is used so that null elements can be compared.
      for ( int i = 0; i < getModel().getSize(); i++ )
         if ( theUtil.equal(obj, getModel().getElementAt(i)) )
            return (true);
      return (false);
   }
   
   /**
    * Sets the range that validated entries will have to fit within.
    * @param vr the new range for entries
    */
   public void setRange( ValueRange vr )
   { d_range = vr; }
   
   // Overwritten to signal the class is modified
   @Override
   protected void fireItemStateChanged( ItemEvent e )
   {
      // Any selection or deselection marks the box modified, including changes made in code and
      // changes caused by replacing the model.
      d_modified  = true;
      super.fireItemStateChanged(e);
   }
   
   @Override
   public boolean isModified()
   { return (d_modified); }
   
   @Override
   public void setModified( boolean modified )
   { d_modified = modified; }
   
   /**
    * Sets the contents of this combo box to these items.
    * @param items the items to set into this combo box
    */
   public void setItems( T... items )
   {
      setModel(new DefaultComboBoxModel<T>(items));
   }
    
   /**
    * Sets the contents of this combo box to these items.
    * @param items the items to set into this combo box
    */
   public void setItems( Vector<? extends T> items )
   {
      // The Vector is handed to the model as it is, so later edits to the caller's Vector may
      // reach the combo box.
      setModel(new DefaultComboBoxModel<T>((Vector<T>)items));
   }
   
   /**
    * Sets the contents of this combo box to these items.
    * @param items the items to set into this combo box
    */
   public void setItems( Collection<? extends T> items )
   {
      if( items instanceof Vector )
         setItems((Vector<? extends T>)items);
      else
         setItems(new Vector<T>(items));
   }
   
   /**
    * Return the item at the specified index 
    */
   @SuppressWarnings("unchecked")
   @Override
   public T getItemAt( int index ) { return (T)super.getItemAt(index); }

   /**
    * Return the selected item
    */
   @SuppressWarnings("unchecked")
   @Override
   public T getSelectedItem() { return (T)super.getSelectedItem(); }
   
   /**
    * Gets the selected items.
    * @return collection of data 
    */
   @SuppressWarnings("unchecked")
   public Collection<T> getSelectedItems()
   {
      // Unlike JList, a combo box returns at most one selected object here, or an empty array.
      Object[] objs = super.getSelectedObjects();
      Collection<T> objsColl = new ArrayList<T>(objs.length);
      for(Object o : objs)
         objsColl.add((T)o);
      return objsColl;
   }
   
   /**
    * Helper method to set up the controls.
    */
   private void setControls()
   {
      // Nothing Special yet
   }
   
   @Override
   public Dimension getPreferredSize()
   {
      Dimension d = super.getPreferredSize();
      // The width follows the contents, but the height is always 24 pixels whatever the look and
      // feel.
      return (new Dimension(d.width, 24));
   }

   /**
    * @param showWarn whether to display the dialog message
    * @param allowModify whether to allow the routine to change values if invalid
    * @return true if this control contains valid, integer entries.
    */
   @Override
   public boolean validateData( boolean showWarn, boolean allowModify )
   {
      // Validation happens only when enabled and the range has at least one bound; the default
      // unbounded range accepts anything.
      if (!isEnabled() || (!d_range.checksMax()&&!d_range.checksMin()))
         return (true); // don't need to validate unbounded values or values that are disabled
      int value = 0;
      // The selected item must print as an integer. A null selection prints as "null", whose
      // NumberFormatException the catch handles.
      try { value = Integer.parseInt(String.valueOf(getSelectedItem())); }
      catch ( NumberFormatException e ) {
         if (showWarn)
         {
            String msg = "The entry \"" + String.valueOf(getSelectedItem()) + "\" is invalid.\n" +
               "Please enter " + d_range.describeRange() + ".";
            showMessageBox(msg);
            // Focus is requested after the modal message box closes, because a direct call would
            // happen while the dialog still owns focus.
            requestFocusHack();
         }
         return (false);
      }
      
      if (!d_range.checkValue(value))
      {  
         if (showWarn)
         {
            String msg = "The entry \"" + getSelectedItem().toString() + "\" is invalid.\n" +
                "Please enter " + d_range.describeRange() + ".";
            showMessageBox(msg);   
            requestFocusHack();
         }   
         return (false);
      }
      return (true);
   }
   
   /**
    * Validates the value in this control.
    * @return true if this control contains valid, integer entries.
    */
   public boolean validateData()
   { return validateData(true,true); }
   
    /**
    * Shows a Message Box for error messages.
    * It allows this function to display messages even when the parent has not been set
    * @param msg the message to show
    */
   protected void showMessageBox(String msg)
   {
      // A null parent centers the message box on screen, so it works before this control has a
      // window.
      JOptionPane.showMessageDialog(null, msg , "Invalid Entry",  JOptionPane.WARNING_MESSAGE);
   }
   
   /**
    * Requests focus to this control later on the event dispatch thread.
    */
   protected void requestFocusHack()
   {
      SwingUtilities.invokeLater(new Runnable(){public void run() {
         requestFocus();   
      }});   
   }
}
