package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Miscellaneous collection of <code>JComponent</code> related utility methods.
 * @see guiConst
 * @see guiUtilLF
 *
 */
public class guiUtil
{
    private static class ImageKey
    {
        public final String resourceName;
        public final int maxDimension;

        public ImageKey(String resourceName, int maxDimension)
        {
            this.resourceName = resourceName;
            this.maxDimension = maxDimension;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Keys are equal only when both the resource name and the size limit match, so each
            // scaled size is cached separately.
            return obj == this || obj instanceof ImageKey && ((ImageKey)obj).resourceName.equals(resourceName) && ((ImageKey)obj).maxDimension == maxDimension;
        }

        @Override
        public int hashCode()
        {
            return 0xfaa344d ^ resourceName.hashCode() ^ maxDimension;
        }
    }

    /**
     * Images are weakly held so that unused ones can be collected; access is guarded by
     * synchronizing on this map.
     */
    private static final HashMap<ImageKey, WeakReference<Image>> s_images =
        new HashMap<ImageKey, WeakReference<Image>>();

    /**
     * Cached version of <code>forceImageLoad</code> which ensures that
     * all clients of guiUtil with a certain resource name will get the
     * same (identical) Image.
     *
     * @param filename String that represents the path of the 'image'
     *                 directory. Do not use str.replace( "*", "/" )
     * @return An image or null if the image failed to load
     */
    public static Image loadImage(String filename)
    {
        return loadImage(filename, Integer.MAX_VALUE);
    }

    /**
     * Cached version of <code>forceImageLoad</code> which ensures that
     * all clients of guiUtil with a certain resource name and maximum
     * dimension will get the same (identical) scaled Image.
     *
     * @param filename String that represents the path of the 'image'
     *                 directory. Do not use str.replace( "*", "/" )
     * @param maxDimension  Specifies the maximum size in either dimension;
     *                      the image will be scaled to this size if it is
     *                      larger.
     * @return An image or null if the image failed to load
     */
    public static Image loadImage(String filename, int maxDimension)
    {
        synchronized (s_images)
        {
            ImageKey key = new ImageKey(filename, maxDimension);
            WeakReference<Image> imageRef = s_images.get(key);

            // A missing entry and a collected image are handled alike, by reloading.
            Image img = imageRef != null ? imageRef.get() : null;

            // It's quite possible that the Image's been GC'ed
            
            if (img == null)
            {
                img = forceImageLoad(filename, maxDimension);
                // A failed load also caches a reference to null, which is reloaded on the next
                // call.
                s_images.put(key, new WeakReference<Image>(img));
            }

            return img;
        }
    }

    /**
     * Uses the class loader to load an image from a file. This method does
     * not cache the image for future use.
     *
     * @param filename String that represents the path of the 'image'
     *                 directory. Do not use str.replace( "*", "/" )
     * @return An image or null if the image failed to load
     */
    private static Image forceImageLoad(String filename, int maxDimension)
    {
        try
        {
            // A leading slash makes the resource path absolute from the classpath root, not
            // relative to this class's package.
            if (!filename.startsWith("/"))
                filename = "/" + filename;
            
            URL url = guiUtil.class.getResource(filename);

            BufferedImage image = ImageIO.read( url );
            Image resultImage = image;

            int width = image.getWidth();
            int height = image.getHeight();

            // Scaling keeps the aspect ratio and fits the longer side: a 200x100 image with a
            // limit of 50 becomes 50x25.
            if (width > maxDimension || height > maxDimension)
            {
                float aspect = (float)width / height;

                if (width > height)
                {
                    width = maxDimension;
                    height = (int)(width / aspect);
                }
                else
                {
                    height = maxDimension;
                    width = (int)(height * aspect);
                }

                resultImage = image.getScaledInstance(width, height, Image.SCALE_DEFAULT);
            }

            return resultImage;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /** Utility method which allows the user to load a teci icon from the central place without
     * having to worry about the location within the JAR file.
     * @param name The name of the icon with a .gif extension.
     */
    public static ImageIcon loadTeciIcon(String name)
    {
        return loadTeciIcon(name, Integer.MAX_VALUE);
    }
    
    /** Utility method which allows the user to load a teci icon from the central place without
     * having to worry about the location within the JAR file.
     * @param name The name of the icon with a .gif extension.
     */
    public static ImageIcon loadTeciIcon(String name, int maxDimension)
    {
        return loadIcon("eltabex.legacy_2012_1.thunderheadeng/gui/graphics/" + name, maxDimension);
    }

    /** Loads an icon from the location given by filename. If the icon cannot be found or failed to load, this method will return null. */
    public static ImageIcon loadIcon(String filename)
    {
        return loadIcon(filename, Integer.MAX_VALUE);
    }

    /** Loads an icon from the location given by filename with a given maximum
     * dimension. If the icon cannot be found or failed to load, this method will return null. */
    public static ImageIcon loadIcon(String filename, int maxDimension)
    {
        Image image = loadImage(filename, maxDimension);

        return image == null ? null : new ImageIcon(image);
    }

    public static Cursor createTeciCursor( String key, String filename,
                                           int hotspotx, int hotspoty )
    {
        return createCursor(key, "eltabex.legacy_2012_1.thunderheadeng/gui/" + "graphics/"
            + filename, hotspotx, hotspoty );
    }
    
    public static Cursor createCursor( String key, String filename,
                                           int hotspotx, int hotspoty )
    {
        // A null image from a failed load makes cursor creation fail, and the default cursor is
        // returned.
        Image image = loadImage( filename );

        try
        {
            return Toolkit.getDefaultToolkit().createCustomCursor(image,
                new Point(hotspotx, hotspoty), key);
        }
        catch (Exception e)
        {
            return Cursor.getDefaultCursor();
        }
    }

    public static void addSelectableMenuItem(JMenu menu, SelectableAction action)
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);

        // The action is registered as an item listener so that it follows the selection state.
        item.addItemListener(action);
        menu.add(item);
    }
    
    public static JToggleButton
    createToolbarToggleButton(SelectableAction action)
    {
        JToggleButton button = new JToggleButton(action);
        initToolbarBtn(action, button);
        button.addItemListener(action);
        return button;
    }
    
    public static JButton createToolbarButton(Action action)
    {
        JButton btn = new JButton(action);
        initToolbarBtn(action, btn);
        return btn;
    }
    
    private static void initToolbarBtn(Action action, AbstractButton btn)
    {
        Icon icon = (Icon)action.getValue(Action.SMALL_ICON);

        if (icon != null)
        {
            // Buttons with an icon show no text; the action name becomes the tooltip when no short
            // description is set.
            btn.setText("");
            String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);

            if (ttt == null || ttt.trim().equals(""))
                btn.setToolTipText((String)action.getValue(Action.NAME));
        }
    }

    public static void addMEMenuItems(JMenu menu,
                                      SelectableAction... actions)
    {
        // The button group makes the items mutually exclusive.
        ButtonGroup group = new ButtonGroup();

        for (int m = 0; m < actions.length; ++m)
        {
            SelectableAction action = actions[m];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);

            item.addItemListener(action);
            menu.add(item);
            group.add(item);
        }
    }

    public static void addMEToolbarItems(JToolBar tb,
                                         SelectableAction... actions)
    {
        ButtonGroup group = new ButtonGroup();

        for (int m = 0; m < actions.length; ++m)
        {
            JToggleButton item = createToolbarToggleButton(actions[m]);

            tb.add(item);
            group.add(item);
        }
    }

    public static Icon createDisabledIcon(Icon i)
    {
        if (i == null)
            return null;
        
        if (i instanceof ImageIcon)
            return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)i).getImage()));

        // Icons that are not ImageIcons are painted into an ARGB image first so that they can be
        // grayed.
        BufferedImage bi = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

        Graphics g = bi.getGraphics();
        
        i.paintIcon(null, g, 0, 0);
        
        g.dispose();

        return new ImageIcon(GrayFilter.createDisabledImage(bi));
    }

    public static Pair<JTabbedPane, Component> findTab(Component c)
    {
        if(c == null)
            return null;
        
        Container parent = c.getParent();

        // Walks up until the parent is a JTabbedPane; c is then the tab component that contains
        // the start.
        while (parent != null && !(parent instanceof JTabbedPane))
        {
            c = c.getParent();
            parent = c.getParent();
        }

        // Returns null when no JTabbedPane is an ancestor.
        return parent instanceof JTabbedPane ? new Pair<JTabbedPane, Component>((JTabbedPane)parent, c) : null;
    }
}
