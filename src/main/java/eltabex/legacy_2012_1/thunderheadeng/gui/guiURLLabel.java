package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.SwingUtilities;

/**
 * A <code>guiLabel</code> that is a URL.
 * This provides a mouse listener which manipulates the label
 * text color in the same manner as traditional URLs.
 *
 */
public class guiURLLabel extends guiLabel
{
    /** Serialization version ID */
    private static final long serialVersionUID = -1557381111970807806L;
   
    /** Storage for URL string */
    private final String d_url;
    
    /** Storage for color when not being invoked. */
    private final Color COLOR_NORMAL = Color.BLUE;
    
    /** Storage for color when hovering / mouseovered. */
    private final Color COLOR_HOVER = Color.BLUE;
    
    /** Storage for color when clicked on. */
    private final Color COLOR_ACTIVE = COLOR_NORMAL;
    
    /** Storage of default color when mouse has exited. */
    private Color mouseOutDefault;
    
    /** Basic constructor */
    public guiURLLabel(String text)
    {
        // The label text itself is also used as the URL to open.
        super(text);
        addMouseListener(new MyMouseListener());
        setForeground(COLOR_NORMAL);
        mouseOutDefault = COLOR_NORMAL;
        setOpaque(true);
        d_url = text;
    }
    
    /** Inner type class to listen for events. */
    private class MyMouseListener implements MouseListener
    {
        public void mouseClicked(MouseEvent me)
        {
            setForeground(COLOR_ACTIVE);
            // After a click the active colour is kept as the colour restored on exit.
            mouseOutDefault = COLOR_ACTIVE;
            try
            {
                // A launch failure is only printed; the click gives the user no other feedback.
                Win32.launchUrl(d_url);
            }
            catch(IOException e)
            {e.printStackTrace();}
        }

        public void mouseReleased(MouseEvent me)
        {
        }

        public void mousePressed(MouseEvent me)
        {
            mouseOutDefault = COLOR_ACTIVE;
        }

        public void mouseEntered(MouseEvent me)
        {
            setForeground(COLOR_HOVER);
            // The cursor is set on the root window, so it changes over the whole window until
            // mouseExited restores it.
            getOwner().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        private Component getOwner()
        {
            return SwingUtilities.getRoot(guiURLLabel.this);
        }

        public void mouseExited(MouseEvent me)
        {
            setForeground(mouseOutDefault);
            getOwner().setCursor(Cursor.getDefaultCursor());
        }
    }
}
