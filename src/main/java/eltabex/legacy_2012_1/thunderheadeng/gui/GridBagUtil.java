/*
 * Static shortcuts that fill a new GridBagConstraints on each call and add a component to a
 * container laid out with GridBagLayout. The add overloads differ in how much they fix. The
 * shortest always fills horizontally with zero weights and a NORTHWEST anchor, the next takes fill
 * and weights, and the longest also takes the anchor. The glue methods place an empty Box glue at
 * column or row 99, and its weight absorbs leftover space.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Repeated operations performed on grid bag layouts are supported by
 * calls in this class.
 */
public class GridBagUtil {

    /**
     * Wrapper for the standard GridBagLayout "add" operation 
     */
    public static void add(Container panel, Component c, int x, int y,
                     int w, int h, int top, int left, int bottom, int right) {
        GridBagConstraints gbc = new GridBagConstraints();
        // Zero weights mean the cell does not grow with the panel; horizontal fill only stretches
        // the component to its cell's width.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;          
        // Insets are built in the order top, left, bottom, right, the same order as the
        // parameters.
        gbc.insets = new Insets(top, left, bottom, right);
        panel.add(c, gbc);
    }

    public static void add(Container panel, Component c, int x, int y,
    		int w, int h, int top, int left, int bottom, int right,
    		int fill, double wx, double wy) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = fill;
        gbc.weightx = wx;
        gbc.weighty = wy;
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;          
        gbc.insets = new Insets(top, left, bottom, right);
        panel.add(c, gbc);
    }

    public static void add(Container panel, Component c, int x, int y,
    		int w, int h, int top, int left, int bottom, int right,
    		int fill, double wx, double wy, int anchor) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = fill;
        gbc.weightx = wx;
        gbc.weighty = wy;
        
        gbc.anchor = anchor;
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;          
        gbc.insets = new Insets(top, left, bottom, right);
        panel.add(c, gbc);
    }

    
    /**
     * Add horizontal and vertical "glue" to a component using a GridBagLayout
     */
    public static void addGlue(Container panel) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 1;
        // Position 99 puts the glue after any cells with smaller indices; weights of 1 in both
        // directions let it take the spare space, which pushes the other components toward the top
        // left.
        gbc.gridx = 99;
        gbc.gridy = 99;
        panel.add(Box.createGlue(), gbc);    
    }

    /**
     * Adds vertical "glue" to a component using a GridBagLayout
     */
    public static void addVerticalGlue(Container panel) {
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.anchor = GridBagConstraints.SOUTH;
    	gbc.fill = GridBagConstraints.VERTICAL;
    	gbc.weighty = 1;
    	// gridx stays at its default, so only the row is fixed at 99.
    	gbc.gridy = 99;
		panel.add(Box.createGlue(), gbc);
    }

    /**
     * Adds horizontal "glue" to a component using a GridBagLayout
     */
   public static void addHorizontalGlue(Container panel) {
	   	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.anchor = GridBagConstraints.EAST;
    	gbc.fill = GridBagConstraints.HORIZONTAL;
    	gbc.weightx = 1;
    	// gridy stays at its default, so only the column is fixed at 99.
    	gbc.gridx = 99;
		panel.add(Box.createGlue(), gbc);
    }
}
