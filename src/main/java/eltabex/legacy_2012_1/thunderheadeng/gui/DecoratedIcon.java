/*
 * Builds an ImageIcon whose image is a base icon with up to four other icons painted over its
 * corners. The composite is redrawn into a new ARGB image each time the base changes, and width
 * and height always come from the base icon. The base must be set, by constructor or setBaseIcon,
 * before sizes are asked for.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DecoratedIcon extends ImageIcon {
	private static final long serialVersionUID = -444837483761523564L;
	
	public static final int UL = 0;
	public static final int UR = 1;
	public static final int BL = 2;
	public static final int BR = 3;
	public static final int NUM_POS = 4;
	
	/**
	 * Each row holds multipliers for {base width, decorator width, base height, decorator height};
	 * for BR with a 16x16 base and a 6x6 decorator, ix = 16*1 + 6*(-1) = 10 and iy = 10, so the
	 * decorator ends at the base's bottom-right corner.
	 */
	private static final int [][]s_posMults = new int[][]{
		{ 0,  0,  0,  0}, // UL
		{ 1, -1,  0,  0}, // UR
		{ 0,  0,  1, -1}, // BL
		{ 1, -1,  1, -1}  // BR
	};
	
	private Icon d_baseIcon;
	/**
	 * Indexed by UL..BR, and only the constructor sets an entry; a position outside 0..3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final Icon []d_decoratorIcons = new Icon[NUM_POS];
	
	public DecoratedIcon(Icon decoratorIcon, int position) {
		this(null, decoratorIcon, position);
	}
	
	public DecoratedIcon(Icon baseIcon, Icon decoratorIcon, int position) {
		d_baseIcon = baseIcon;
		d_decoratorIcons[position] = decoratorIcon;
		updateImage();
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public DecoratedIcon setBaseIcon(Icon icon) {
		d_baseIcon = icon;
		updateImage();
		return this;
	}

    public int getIconWidth() {
        return d_baseIcon.getIconWidth(); 
    }

    public int getIconHeight() {
        return d_baseIcon.getIconHeight(); 
    }
    
    public Icon getBase() {
    	return d_baseIcon;
    }
    
    public Icon getDecorator(int position) {
    	return d_decoratorIcons[position];
    }
    
    private void updateImage() {
    	// The base icon may be supplied later through setBaseIcon
    	if (d_baseIcon == null) {
    		return;
    	}
    	BufferedImage bi = new BufferedImage(d_baseIcon.getIconWidth(), d_baseIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    	Graphics2D g = bi.createGraphics();
    	int x = 0;
    	int y = 0;
    	d_baseIcon.paintIcon(null, g, x, y);
    	for (int pos = 0; pos < d_decoratorIcons.length; pos++) {
    		Icon decIcon = d_decoratorIcons[pos];
    		if (decIcon != null) {
    			int iconMults[] = s_posMults[pos];
    			int ix = x + d_baseIcon.getIconWidth()*iconMults[0] + decIcon.getIconWidth()*iconMults[1];
    			int iy = y + d_baseIcon.getIconHeight()*iconMults[2] + decIcon.getIconHeight()*iconMults[3];
    			decIcon.paintIcon(null, g, ix, iy);
    		}
    	}
    	// The graphics context is released before the finished image is handed to setImage.
    	g.dispose();
    	setImage(bi);
    }
}
