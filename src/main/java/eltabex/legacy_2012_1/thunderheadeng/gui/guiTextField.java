package eltabex.legacy_2012_1.thunderheadeng.gui;

import javax.swing.SwingConstants;

import eltabex.Intl;

/**
 * A textfield for entering String values, with validity and range checking.
 */
public class guiTextField extends guiField
{
    /** Serialization version ID */
    private static final long serialVersionUID = -6437890900648627242L;

    ////////////////////////////////////////////////////////////////////////
    //                            Data Members
    ////////////////////////////////////////////////////////////////////////
    
    /** The value stored in the text field. */
    private String d_value;
    
    /** Minimum number of characters allowed if rangechecking is on. */
    private int    d_minChars;
    
    /** Maximum number of characters allowed if rangechecking is on. */
    private int    d_maxChars;
    
    /** Turn validity rangechecking true or false. */
    private boolean d_rangeCheck;
    
    /** Has the value been modified from what was set with setValue()? */
    private boolean d_modified;
    
    ////////////////////////////////////////////////////////////////////////
    //                            Member Functions
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructs a guiTextField with no initial value.
     */
    public guiTextField()
    {
        // init() runs before setValue so that rangechecking is off and the limits are set; an
        // empty initial value never throws here.
        init();
        setValue("");
    }

    /**
     * Constructs a guiTextField with the specified initial value.
     * @param value     The initial value of this guiTextField.
     */
    public guiTextField( String value )
    {
        init();
        setValue(value);
    }

    
    /**
     * Performs common initialization tasks.
     */
    private void init()
    {
        d_value = "";
        d_minChars = 0;
        d_maxChars = Integer.MAX_VALUE;
        d_rangeCheck = false;
        d_modified = false;
        setHorizontalAlignment( SwingConstants.LEFT );
    }
    
    /**
     * Sets the value of the guiTextField.
     * @param value     The new value to be set.
     */
    public void setValue( String value )
    {
        // A null value is stored and shown as the empty string, so getValue() never returns null.
        String tmpValue = (value == null) ? "" : value;
        
        // With rangechecking on, an out-of-range value throws before the display text or the
        // stored value changes.
        if ( d_rangeCheck && !rangeCheck(tmpValue) )
        {
            String msg = "Value out of range in guiTextField.setValue()";
            throw new IllegalArgumentException(msg);
        }
        
        // super.setText is called directly because this class's setText routes back to setValue
        // and would recurse.
        super.setText( tmpValue );
        
        d_value = tmpValue;
    }
    
    /**
     * Sets the text property of the guiTextField.
     * @param value The new value of the text property.
     */
    public void setText( String value )
    {
        // Every text change made through setText passes the same null mapping and range check as
        // setValue.
        setValue( value );
    }
    
    /**
     * Returns the actual value in the guiTextField, which could possibly be
     * different than text newly-typed into the guiTextField.  It is necessary
     * that the guiTextField have a valid value before calling this method.
     * @return  The value.
     */
    public String getValue()
    {
        return d_value;
    }
    
    /**
     * Returns true when validation is skipped or the typed text passes; d_value only takes the
     * typed text when allowModify is true.
     */
    public boolean validateData( boolean showWarn, boolean allowModify )
    {
        if( !shouldValidate() )
            return true;
        
        try
        {
            String newValue = getText();
            // What about empty? Is that okay? This throws exception if
            // it is empty and rangechecking is on.
            if ( d_rangeCheck && !rangeCheck(newValue) ) throw new Exception();
            
            if(allowModify)
            {
                // The modified flag only becomes true on a real change and is never cleared here;
                // setModified(false) resets it.
                if( !d_value.equals( newValue ) ) d_modified = true;
                d_value = newValue;
            }
            
            return true;
        }
        catch(Exception e)
        {
            if(showWarn)
            {
                String msg = Intl.intl("The entry ") + "\"" + getText()
                    + "\"" + Intl.intl("is invalid.");
                
                // The range hint is appended only when rangechecking is on, because the limits
                // mean nothing otherwise.
                if( d_rangeCheck ) msg += ("\nPlease enter an expression containing "
                    + d_minChars + " to " + d_maxChars + " characters.");
                
                showMessageBox( msg );
                requestFocusHack();
            }
            
            return false;
        }
    }
    
    /**
     * Returns boolean that indicates if the input has fallen into the
     * correct range of values.
     * @param value     the value to be compared
     * @return          true if it is within the range, false if not
     */
    private boolean rangeCheck( String value )
    {
        // Both limits are inclusive: with min 2 and max 5, lengths 2 through 5 pass.
        if( value.length() >= d_minChars && value.length() <= d_maxChars )
            return true;
        else
            return false;
    }
    
    /**
     * @return boolean that tells if the field has be modified since its 
     * input data was last updated by the validateData() function.
     */
    public boolean isModified( )
    {
        // Reports modified either from the sticky flag or from typed text that differs from the
        // stored value and has not been validated yet.
        if( d_modified ) return true;
        
        String newValue = getText();
        
        if( d_value.equals( newValue ) )
            return false;
        else
            return true;
    }
    
    /**
     * Sets the <code>d_modified</code> field, forcing it to a certain
     * true or false state.
     * @param modified
     */
    public void setModified( boolean modified )
    {
        d_modified = modified;
    }
    
    /**
     * Sets the minimum number of characters allowed, if rangechecking is on.
     * @param min   minimum number of characters.
     */
    public void setMinChars( int min )
    {
        // The limits are not checked against each other; a minimum above the maximum makes every
        // value fail once rangechecking is on.
        d_minChars = min;
    }
    
    /**
     * Sets the the maximum number of characters allowed, if rangechecking is on.
     * @param max   maximum number of characters.
     */
    public void setMaxChars( int max )
    {
        d_maxChars = max;
    }
    
    /**
     * Turns rangechecking on ( <code> true </code> ) or off ( <code> false
     * </code> ).
     * @param check     flag to turn rangechecking on/off
     */
    public void setRangeCheck( boolean check )
    {
        // Turning rangechecking on does not recheck the current value.
        d_rangeCheck = check;
    }
}
