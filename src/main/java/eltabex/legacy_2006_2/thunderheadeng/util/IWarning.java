package eltabex.legacy_2006_2.thunderheadeng.util;

/**
 * Returned info is compared and checked for equality to identify the warning.
 */
public interface IWarning
{
    // This can be any Comparable object that implements the equals() method (Strings, Integers, Doubles, Floats, Keyable...)
    //  Keyable, used for toBeDeleted() warnings
    public Comparable getWarningInfo(int slider) ;
    
    
}
