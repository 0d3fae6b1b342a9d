package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 *  Simple multi-panel status bar.  By default a 1-pane bar is created,
 *  which can be monitored
 *  with the <code>statusMessageChanged</code> interface.<br>
 *  <br>
 *  This class can also handle several panes to simulate a Javalike
 *  MS Word-style status bar (et c).
 */
public class guiStatusBar extends JPanel implements guiStatusMessageListener {
    /**
     * Status bar laid out on a GridBag row where panes and separators take consecutive x
     * positions.
     */
    private static final long serialVersionUID = 382289285197631475L;

    /* Lowered bevel border. */
    public static Border BEVEL_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    /* The default border used on the labels. */
    public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    /** Adjust the row of separators to be this times taller. */
    public static final double SEPARATOR_HEIGHT_SCALE = 1.1;

    private ArrayList<JComponent> d_labels;
    /* Height of the pane -- just a reference.  All labels should be made
     * the same height so they line up. */
    private int d_paneHeight;
    /* internal use only */
    private int d_nextX;
    private Border d_border = EMPTY_BORDER;
    private guiStatusMessage d_message;

    /**
     *  Construct a status bar with 1 pane.
     */
    public guiStatusBar() {
        super(new GridBagLayout());
        // A single pane with weight 1 that fills the bar.
        init(new double[] { -1.0 });
    }

    /**
     *  Construct a status bar from an array of example panel contents.
     */
    public guiStatusBar(String[] exampleValues) {
        super(new GridBagLayout());
        // The example values are not used; a single weighted pane is always built.
        init(new double[] { -1.0 });
    }

    /**
     *  Tell the GUI to construct the status bar using an array of values
     *  giving the relative width of the panels.  Values >= 0 are treated as
     *  desired widths, negative values are treated as a weight for one panel.
     */
    public guiStatusBar(double[] widths) {
        // Construct this panel.
        super(new GridBagLayout());
        init(widths);
    }

    private void init(double[] panelRelWidths) {
        d_labels = new ArrayList<JComponent>();
        d_nextX = 0;

        // Create a label from which to obtain the pane height.
        JLabel lab = new JLabel(" ");
        // The height of a one-space label sets the pane height, so empty panes keep a visible text
        // height.
        d_paneHeight = lab.getPreferredSize().height;

        // Create 1 or more panel labels.
        for (int i = 0; i < panelRelWidths.length; ++i) {
            addPane(lab, panelRelWidths[i] );

            // New label for next pass.
            lab = new JLabel(" ");
        }
    }

    /**
     *  Add a panel to the end of the status bar.  If <code>width >= 0</code>,
     *  the width is specified.<br>
     *  <br>
     *  Returns the index of the newly-added pane in the getPaneAt/setMessage
     *  space.
     */
    public int addPane(JComponent pane, double width) {
        // The index is taken before the add, so the first pane is 0, matching setMessage's
        // indices.
        int index = d_labels.size();

        // Create a separator if this isn't the first panel.
        if (index > 0) addSeparator();

        d_labels.add(pane);

        // Resize the pane.
        Border oldBorder = pane.getBorder();
        // The existing border is kept inside the status border rather than replaced.
        pane.setBorder(BorderFactory.createCompoundBorder(
                d_border, oldBorder));
        int fill = GridBagConstraints.VERTICAL;
        double weight = 0;
        if (width < 0) {
            // Negative weight specified.
            fill = GridBagConstraints.BOTH;
            // A width of -2.0 gives a horizontal weight of 2.0, filling twice the spare space of a
            // -1.0 pane.
            weight = -width;
        }
        else {
            // Positive min. width was passed in.
            pane.setPreferredSize(new Dimension((int) width, d_paneHeight));
        }
        GridBagUtil.add(this, pane,
                d_nextX++, 0, 1, 1, 0, 0, 0, 0, fill, weight, 1.0);

        return index;
    }

    /**
     *  Add a separator to the pane.
     */
    protected void addSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL) {
            private static final long serialVersionUID = -2537905745371258892L;

            public Dimension getPreferredSize() {
                // With a pane height of 20, the separator is round(22.0) = 22 pixels tall.
                return new Dimension(super.getPreferredSize().width,
                        (int) Math.round(d_paneHeight * SEPARATOR_HEIGHT_SCALE));
            }
        };
        GridBagUtil.add(this, separator, d_nextX++, 0,
                1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                GridBagConstraints.SOUTH);
    }

    /**
     *  Set the border that is being placed about each label.
     *
     *  @param border a new border.
     */
    public void setLabelBorder(Border border) {
        d_border = border;

        for (JComponent comp : d_labels) {
            // Replaces the compound border set in addPane, and affects only panes already added.
            comp.setBorder(border);
        }
    }

    /**
     *  Assign a new guiStatusMessage object as the source for messages.
     */
    public void setStatusMessage(guiStatusMessage message) {
        JButton b = new JButton();
        b.addActionListener(null);
        // Detaches from the old source first, so the bar never listens to two sources at once.
        if (d_message != null) d_message.removeStatusListener(this);
        d_message = message;
        if (d_message != null) d_message.addStatusListener(this);
    }

    /**
     *  Pass a message to write into the first pane of the status bar.<br>
     *  To clear the message, pass in a null value or a blank string.
     */
    public void setMessage(String message) {
        setMessage(0, message);
    }

    /**
     *  Pass a message for a specific message in a multi-label bar.
     */
    public void setMessage(int panelIndex, String message) {
        // Assume passing null or an empty message is intended to
        // clear the label.
        if (message == null || message.equals(""))
            message = " ";

        // Set the label's text.
        JComponent c = d_labels.get(panelIndex);
        if (c instanceof JLabel)
            ((JLabel) c).setText(message);
        else
            c.setName(message);
    }

    /**
     *  Set all labels to blank.
     */
    public void clearMessages() {
        for (int i = 0; i < d_labels.size(); ++i) setMessage(i, "");
    }

    public void statusMessageChanged(String oldMessage, String newMessage) {
        // Listener updates always go to pane 0.
        setMessage(newMessage);
    }
}
