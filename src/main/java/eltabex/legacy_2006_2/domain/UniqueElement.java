package eltabex.legacy_2006_2.domain;

/**
 * Signifies that some element is identifiable by a unique ID
 */
public interface UniqueElement 
{
	/**
	 * Identifier that sets this element apart from others.
	 */
	public String getUniqueID();
	
	public String getTypeDescription();
	
	public Object getUniqueTypeKey();
}
