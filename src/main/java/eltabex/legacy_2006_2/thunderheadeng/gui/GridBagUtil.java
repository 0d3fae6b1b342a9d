/*
 * Static helpers that build a GridBagConstraints for one component and add it to a container in a
 * single call, plus glue fillers that take up spare space. The add overloads differ only in how
 * much the caller may set: the shortest fixes horizontal fill, zero weights and a north-west
 * anchor; the next lets the caller set fill and weights; the longest also lets the caller set the
 * anchor.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;

public class GridBagUtil
{        
    public static void add( Container panel, Component c, int x, int y, int w, int h,
			    int top, int left, int bottom, int right )

    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill  = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 0;
	gbc.weighty = 0;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	// gridx and gridy pick the cell, while gridwidth and gridheight give the span in cells; for
	// example x=1, y=0, w=2, h=1 covers columns 1 and 2 of the first row.
	gbc.gridx = x; 	        gbc.gridy = y; 	        gbc.gridwidth = w; 	        gbc.gridheight = h;
	gbc.insets = new Insets(top, left, bottom, right);
	panel.add(c,gbc);
    }        

    public static void add( Container panel, Component c, int x, int y, int w, int h,
			    int top, int left, int bottom, int right,
			    int fill, double wx, double wy )
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill  = fill;
	gbc.weightx = wx;
	gbc.weighty = wy;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.gridx = x; 	        gbc.gridy = y; 	        gbc.gridwidth = w; 	        gbc.gridheight = h;
	gbc.insets = new Insets(top, left, bottom, right);
	panel.add(c,gbc);
    }

    public static void add( Container panel, Component c, int x, int y, int w, int h,
			    int top, int left, int bottom, int right,
			    int fill, double wx, double wy, int anchor )
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill  = fill;
	gbc.weightx = wx;
	gbc.weighty = wy;
	gbc.anchor = anchor;
	gbc.gridx = x; 	        gbc.gridy = y; 	        gbc.gridwidth = w; 	        gbc.gridheight = h;
	gbc.insets = new Insets(top, left, bottom, right);
	panel.add(c,gbc);
    }
    
    /** adds a single grid bag constraints with a huge weight to help align stuff to the left */
    public static void addGlue( Container panel )
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.weightx = 1;
	gbc.weighty = 1;
	// When the other components have zero weight, this glue at cell 99,99 takes all spare width
	// and height, which pushes the rest toward the top left.
	gbc.gridx = 99;
	gbc.gridy = 99;
	panel.add( Box.createGlue(), gbc );
    }

    /** adds a single grid bag constraints with a huge vertical weight to help vertically
	align stuff up */
    public static void addVerticalGlue( Container panel )
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.SOUTH;
	gbc.fill = GridBagConstraints.VERTICAL;
	gbc.weighty = 1;
	gbc.gridy = 99;
	panel.add( Box.createGlue(), gbc );
    }

}
