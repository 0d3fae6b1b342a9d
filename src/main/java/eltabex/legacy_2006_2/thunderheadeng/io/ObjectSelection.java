/*
 * Clipboard payload that offers plain text, a serialized object under a caller-supplied flavor, or
 * both, depending on which constructor arguments are non-null. The flavor list, the support check
 * and the data lookup all apply the same null tests, so a null part is never advertised or handed
 * out.
 */
package eltabex.legacy_2006_2.thunderheadeng.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ObjectSelection implements Transferable, ClipboardOwner
{
	private DataFlavor d_serializedFlavor;

	private Serializable d_object;

	private String d_string;

	public ObjectSelection( Serializable object, String text, DataFlavor flavor )
	{
		d_object = object;
		d_string = text;
		d_serializedFlavor = flavor;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		List<DataFlavor> flavors = new LinkedList<DataFlavor>();

		if ( null != d_string ) flavors.add( DataFlavor.stringFlavor );
		if ( null != d_object ) flavors.add( d_serializedFlavor );

		return flavors.toArray( new DataFlavor[flavors.size()] );
	}

	public boolean isDataFlavorSupported( DataFlavor flavor )
	{
		if ( d_object != null && flavor.match( d_serializedFlavor ) || d_string != null && flavor.match( DataFlavor.stringFlavor ) ) return true;
		return false;
	}

	public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
	{
		// The string flavor is tested first, so if the serialized flavor also matches
		// stringFlavor, the text is returned rather than the object.
		if ( flavor.match( DataFlavor.stringFlavor ) && d_string != null )
		{
			return d_string;
		}
		else if ( flavor.match( d_serializedFlavor ) && d_object != null )
		{
			return d_object;
		}
		else
		{
			throw new UnsupportedFlavorException( flavor );
		}
	}

	/**
	 * Holds no resources, so losing clipboard ownership needs no action.
	 */
	public void lostOwnership( Clipboard clipboard, Transferable contents )
	{
	}
}
