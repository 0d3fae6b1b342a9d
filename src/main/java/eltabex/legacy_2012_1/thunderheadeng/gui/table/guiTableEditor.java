package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import eltabex.legacy_2012_1.thunderheadeng.gui.CmdButton;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiCheckBox;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiPanel;

/**
 * A guiTableEditor is a JPanel that contains the buttons necessary for
 * editing an instance of a guiTable.
 */
public class guiTableEditor 
    extends guiPanel
{
    private static final long serialVersionUID = 8078258993353607763L;

    /** Do not display any of the buttons. */
    public static final int NONE            = 0x0000000;
    
    /** Button to remove a row. */
    public static final int REMOVE_ROW      = 0x0000002;
    
    /** Button to add a row. */
    public static final int INSERT_ROW      = 0x0000004;
    
    /** Buttons to move a row up and down. */
    public static final int MOVE_ROW_UP_DOWN= 0x0000008;
    
    /** Buttons to cut, copy, and paste entire rows of a guiTable. */
    public static final int CUT_COPY_PASTE  = 0x0000010;

    /** Checkbox that enables sorting. */
    public static final int SORT_BOX        = 0x0000020;
    
    /** Displays all possible buttons. */
    public static final int ALL             = 0x000003E;
    
    /** Displays all possible buttons except the sort box. */
    public static final int ALL_NO_SORT     = 0x000001E;
    
    /** The table this is an editor for. */
    private guiTable d_table;
    
    /** Button that removes rows. */
    private CmdButton d_removeRow;
    
    /** Button that inserts a row. */
    private CmdButton d_insertRow;
    
    /** Button that moves a row up. */
    private CmdButton d_rowUp;
    
    /** Button that moves a row down. */
    private CmdButton d_rowDown;
    
    /** Checkbox that enables sorting. */
    private guiCheckBox d_sortBox;
    
    /**
     * Constructor.
     * 
     * @param table the table to edit
     * @param options which buttons to display
     */
    public guiTableEditor(guiTable table, int options){
        d_table = table;
        initialize(options);
    }
    
    /**
     * Lays out the table and the buttons selected by
     * <code>options</code>.
     */
    private void initialize(int options){
        setLayout(new GridBagLayout());
        
        /* Add components. */
        
        // Add the scroll pane.
        int nextRow = 0;
        JScrollPane sPane = new JScrollPane(d_table);
        // The scroll pane spans 10 grid rows in column 0, so up to 10 buttons stack beside it in
        // column 1.
        GridBagUtil.add(this, sPane, 
                0, 0, 
                1, 10,
                0, 0,
                0, 0,
                GridBagConstraints.BOTH,
                1, 1, GridBagConstraints.NORTHWEST);
        sPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        
        // Add the buttons.
        boolean insert = (options & INSERT_ROW) != 0;
        boolean remove = (options & REMOVE_ROW) != 0;
        boolean sort = (options & SORT_BOX) != 0;
        boolean upDown = (options & MOVE_ROW_UP_DOWN) != 0;
        boolean cutCopyPaste = (options & CUT_COPY_PASTE) != 0;
        
        // Extra top gap, in pixels, before a group that follows an earlier group; the first group
        // gets none.
        int separationSpace = 0;
        if(insert){
            d_insertRow = new CmdButton(d_table.getInsertRowCommand());
            GridBagUtil.add(this, d_insertRow, 1,nextRow++,
                    1,1,
                    0,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
        }
        if(remove){
            d_removeRow = new CmdButton(d_table.getRemoveRowCommand());
            GridBagUtil.add(this, d_removeRow, 1,nextRow++,
                    1,1,
                    5,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
        }
        // Insert and remove form one group; any later group starts 6 pixels further down.
        if(insert || remove)
            separationSpace = 6;
        if(upDown){
            d_rowUp = new CmdButton(d_table.getMoveRowUpCommand());
            d_rowDown = new CmdButton(d_table.getMoveRowDownCommand());
            GridBagUtil.add(this, d_rowUp, 1,nextRow++,
                    1,1,
                    5+separationSpace,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
            GridBagUtil.add(this, d_rowDown, 1,nextRow++,
                    1,1,
                    5,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
            
            separationSpace = 6;
        }
        if(cutCopyPaste){
            GridBagUtil.add(this, new CmdButton(d_table.getCopyCommand()), 
                    1,nextRow++,
                    1,1,
                    5+separationSpace,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
            // Unlike copy, paste and cut get no base 5 pixels, only the group gap.
            GridBagUtil.add(this, new CmdButton(d_table.getPasteCommand()), 
                    1,nextRow++,
                    1,1,
                    +separationSpace,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
            GridBagUtil.add(this, new CmdButton(d_table.getCutCommand()), 
                    1,nextRow++,
                    1,1,
                    +separationSpace,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
            separationSpace = 6;
        }
        
        if(sort){
            d_sortBox= 
                new guiCheckBox(d_table.getEnableSortCommand());
            GridBagUtil.add(this, d_sortBox, 1,nextRow++,
                    1,1,
                    5+separationSpace,11,
                    0,0,
                    GridBagConstraints.HORIZONTAL, 
                    0,0,GridBagConstraints.NORTH);
        }
    }
    
    //// Getters/Setters ///////////////////////////////////////////////////
    
    public guiTable getTable()
    {
        return d_table;
    }
}
