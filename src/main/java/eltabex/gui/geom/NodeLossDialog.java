package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacNode;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * Edits the pressure losses of an HVAC node between the ducts attached to it, as a matrix: the row
 * is the duct the flow comes from and the column the duct it goes to. Column 0 holds the names of
 * the ducts of the rows, the other columns are named after the ducts.
 */
public class NodeLossDialog extends guiDialog {
  private static final long serialVersionUID = -6013764981263575043L;

  private final String[] d_columnHeader;
  private final guiDefaultTableModel d_model;
  private final guiTable d_table;

  /**
   * @param columnHeader the header of column 0, then the names of the attached ducts
   * @param columnClasses String for column 0, UnitDouble for the duct columns
   */
  public NodeLossDialog(Window owner, String[] columnHeader, Class[] columnClasses) {
    super(owner, Intl.intl("Duct Losses"), OK | CANCEL);
    setResizable(true);
    d_columnHeader = columnHeader;

    // Column 0 holds the row names, so a header such as {"Duct", "A", "B", "C"} gives 3 duct rows
    // and 4 columns.
    final int numDucts = columnHeader.length - 1;
    d_model = new guiDefaultTableModel(numDucts, columnHeader.length, false, numDucts, false, columnHeader.length) {
      private static final long serialVersionUID = 2215802604108924368L;

      /** The names and the loss of a duct into itself are not edited. */
      @Override
      public boolean isCellEditable(int row, int column) {
        // The loss of a duct into itself sits at row r, column r + 1 (row 0 column 1, row 1 column
        // 2, ...), one column right of the true diagonal.
        return column > 0 && column - 1 != row;
      }
    };
    d_model.setColumnIdentifiers(columnHeader);
    for (int c = 0; c < columnClasses.length; ++c)
      d_model.setColumnClass(c, columnClasses[c]);
    // Row r names the same duct as column r + 1, so the duct columns form a square matrix over the
    // same ducts.
    for (int r = 0; r < numDucts; ++r)
      d_model.setValueAt(columnHeader[r + 1], r, 0);

    d_table = new guiTable(d_model, 0);
    d_table.setNullValuesAllowed(false);
    Unit lossUnit = UnitSystem.getSource(UnitSystem.HVAC_LOSS).getUnit();
    // Losses are edited in the HVAC loss unit of the current unit system.
    d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(lossUnit));

    JScrollPane scroll = new JScrollPane(d_table);
    // Grows with the number of ducts: 4 columns and 3 ducts give 440 by 120, and a single duct
    // still gets a width of 300.
    scroll.setPreferredSize(new Dimension(Math.max(300, 110 * columnHeader.length), 60 + 20 * numDucts));

    getDialogPane().add(new guiLabel(Intl.intl("Loss for flow from the duct of the row into the duct of the column:")), BorderLayout.NORTH);
    getDialogPane().add(scroll, BorderLayout.CENTER);
    // The dialog is kept after it closes so the table can still be read by getLosses.
    setDisposeAfterModal(false);
  }

  /** Edits made before the dialog is cancelled are dropped. */
  @Override
  public int doModal() {
    // Every cell is copied before showing, so a cancel can put back what was there.
    Object[][] saved = new Object[d_model.getRowCount()][d_model.getColumnCount()];
    for (int r = 0; r < saved.length; ++r)
      for (int c = 0; c < saved[r].length; ++c)
        saved[r][c] = d_model.getValueAt(r, c);
    int result = super.doModal();
    if (result != OK) {
      // Restoring starts at column 1 because column 0 holds the names, which are never edited.
      for (int r = 0; r < saved.length; ++r)
        for (int c = 1; c < saved[r].length; ++c)
          d_model.setValueAt(saved[r][c], r, c);
    }
    return result;
  }

  /**
   * Shows the node's losses; the pairs of ducts without a loss show 0.
   *
   * @param ductRoot where the ducts are found by name
   */
  public void loadLosses(ModelComposite ductRoot, List<HvacDuctLoss> losses) {
    List<HvacDuct> ducts = getDucts(ductRoot);
    // All cells off the diagonal are reset to 0 first, so a loss left from an earlier load does
    // not stay when the new list lacks that pair.
    for (int r = 0; r < ducts.size(); ++r) {
      for (int c = 0; c < ducts.size(); ++c) {
        if (r != c)
          d_model.setValueAt(zeroLoss(), r, c + 1);
      }
    }
    for (HvacDuctLoss loss : losses) {
      // A loss whose ducts are not among the columns, or that joins a duct with itself, is
      // skipped.
      int ix1 = ducts.indexOf(loss.duct1);
      int ix2 = ducts.indexOf(loss.duct2);
      if (ix1 < 0 || ix2 < 0 || ix1 == ix2)
        continue;
      // fwdLoss is the flow from duct1 into duct2: with duct1 at index 0 and duct2 at index 2 it
      // goes to row 0 column 3, and revLoss to row 2 column 1.
      d_model.setValueAt(loss.fwdLoss, ix1, ix2 + 1);
      d_model.setValueAt(loss.revLoss, ix2, ix1 + 1);
    }
  }

  /**
   * @return the losses entered for the node, one per pair of ducts with a loss in either
   * direction
   */
  public List<HvacDuctLoss> getLosses(ModelComposite ductRoot, HvacNode node) {
    List<HvacDuct> ducts = getDucts(ductRoot);
    List<HvacDuctLoss> losses = new ArrayList<>();
    for (int i = 0; i < ducts.size(); ++i) {
      // j starts above i, so each pair of ducts is visited once and one loss carries both
      // directions.
      for (int j = i + 1; j < ducts.size(); ++j) {
        if (ducts.get(i) == null || ducts.get(j) == null)
          continue;
        UnitDouble fwd = getLoss(i, j);
        UnitDouble rev = getLoss(j, i);
        // A pair is dropped only when both directions are exactly zero.
        if (fwd.getValueNoUnit() != 0 || rev.getValueNoUnit() != 0)
          losses.add(new HvacDuctLoss(node, ducts.get(i), ducts.get(j), fwd, rev));
      }
    }
    return losses;
  }

  /** The loss from the duct of row 'from' into the duct of column 'to' + 1; empty is 0. */
  private UnitDouble getLoss(int from, int to) {
    Object val = d_model.getValueAt(from, to + 1);
    // A cell without a loss value, such as one never loaded, counts as 0.
    return val instanceof UnitDouble ? (UnitDouble) val : zeroLoss();
  }

  private static UnitDouble zeroLoss() {
    return new UnitDouble(0, UnitSystem.getSource(UnitSystem.HVAC_LOSS).getUnit());
  }

  /** The ducts of the columns, in order; null for a name not found. */
  private List<HvacDuct> getDucts(ModelComposite ductRoot) {
    List<HvacDuct> ducts = new ArrayList<>();
    for (int c = 1; c < d_columnHeader.length; ++c) {
      HvacDuct found = null;
      // The first duct with the name wins, so ducts sharing a name all map to the first one found.
      for (HvacDuct duct : ductRoot.flatten(HvacDuct.class)) {
        if (duct.getName().equals(d_columnHeader[c])) {
          found = duct;
          break;
        }
      }
      ducts.add(found);
    }
    return ducts;
  }
}
