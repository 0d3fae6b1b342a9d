package eltabex.legacy_2012_1.thunderheadeng.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transferable holding an object (in objFlavor) and/or a string (in DataFlavor.stringFlavor);
 * a null part is not offered.
 */
public class ObjectSelection implements Transferable, ClipboardOwner
{
	private final Object d_obj;
	private final String d_str;
	private final DataFlavor d_objFlavor;

	public ObjectSelection( Object obj, String str, DataFlavor objFlavor )
	{
		d_obj = obj;
		d_str = str;
		d_objFlavor = objFlavor;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		// The object flavor is listed first when both parts are present; a null part adds nothing,
		// and both null give an empty array.
		List<DataFlavor> flavors = new ArrayList<>( 2 );
		if( d_obj != null )
			flavors.add( d_objFlavor );
		if( d_str != null )
			flavors.add( DataFlavor.stringFlavor );
		return flavors.toArray( new DataFlavor[0] );
	}

	@Override
	public boolean isDataFlavorSupported( DataFlavor flavor )
	{
		return ( d_obj != null && flavor.equals( d_objFlavor ))
			|| ( d_str != null && flavor.equals( DataFlavor.stringFlavor ));
	}

	@Override
	public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException
	{
		// Checked in the same order as the flavor list, so if objFlavor equals the string flavor
		// the object is returned.
		if( d_obj != null && flavor.equals( d_objFlavor ))
			return d_obj;
		if( d_str != null && flavor.equals( DataFlavor.stringFlavor ))
			return d_str;
		throw new UnsupportedFlavorException( flavor );
	}

	/**
	 * Nothing is held that must be released when another owner takes the clipboard.
	 */
	@Override
	public void lostOwnership( Clipboard clipboard, Transferable contents )
	{
	}
}
