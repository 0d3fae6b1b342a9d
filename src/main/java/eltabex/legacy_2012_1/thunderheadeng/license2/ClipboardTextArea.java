/*
 * Text field whose paste and copy work on its whole text through the system clipboard.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiTextField;

public class ClipboardTextArea extends guiTextField 
{
    private static final long serialVersionUID = 7366029252697080415L;
    public ClipboardTextArea(){}
    public ClipboardTextArea(String s){super(s);}
    
	public void paste()
	{
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable content = cb.getContents(this);
		String str;
		try
		{
			// Any failure, such as no string flavor or a null Transferable, is caught and returns
			// early, keeping the old text; on success setText replaces everything rather than
			// inserting.
			str = (String)content.getTransferData(DataFlavor.stringFlavor);
		}
		catch(Throwable t)
		{
			return;
		}
		
		setText(str);
	}
	
	public void copy()
	{
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getText()), null);
	}
}
