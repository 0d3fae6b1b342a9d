/*
 * Text field that swaps its whole text with the system clipboard: paste replaces the field's
 * contents with the clipboard string, and copy puts the full text on the clipboard whatever is
 * selected.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiTextField;

public class ClipboardTextArea extends guiTextField {
  private static final long serialVersionUID = 4690580350688265770L;

  public ClipboardTextArea() {
    super();
  }

  public ClipboardTextArea(String text) {
    super(text);
  }

  public void paste() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Clipboard cb = toolkit.getSystemClipboard();
    Transferable content = cb.getContents(this);

    String str;

    try {
      // Any failure here, including clipboard content that is not text or no content at all, ends
      // paste without changing the field.
      str = (String) content.getTransferData(DataFlavor.stringFlavor);
    } catch (Throwable e) {
      return; // fail
    }

    setText(str);
  } // paste


  public void copy() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Clipboard cb = toolkit.getSystemClipboard();
    StringSelection sel = new StringSelection(getText());
    // No clipboard owner is given, so nothing is told when other content later replaces this text.
    cb.setContents(sel, null);
  } // copy

} // class ClipboardTextArea
