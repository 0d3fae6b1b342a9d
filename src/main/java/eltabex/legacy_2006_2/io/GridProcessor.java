/*
 * Collects grid definitions from PDIM (bounds), GRID (division counts) and TRNX/TRNY/TRNZ (axis
 * scaling) records and turns them into Grid objects once done() is called. process() fills a
 * pending TempGridInfo and moves it into d_gridInfos when a new PDIM or GRID record arrives after
 * the pending one has both bounds and divisions, so list position plus one is that grid's mesh
 * number. Scaling cards are only queued while parsing. done() closes the last grid, assigns each
 * card to its grid by mesh number and validates it, builds uniform or non-uniform cell widths per
 * axis and adds each grid to the container's grid manager.
 */
package eltabex.legacy_2006_2.io;

import java.util.Arrays;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.Rectifier;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

/**
 * This class is used to process GRID, PDIM, TRNX, TRNY, and TRNZ records.
 * The GRID and PDIM records describe the divisions and bounds of a grid.
 * The TRNX, TRNY, and TRNZ records describe non-uniform scalings of a grid.
 * The grids are created once all records have been processed.
 *
 */
public class GridProcessor extends AFDSRecordProcessor {
	private int d_iNextGridNumber = 1;

	/**
	 * Completed TempGridInfo objects in file order; the element at position n belongs to mesh
	 * number n + 1, which TRN cards use to refer to it.
	 */
	private Vector d_gridInfos;
	/**
	 * Grid still being assembled from PDIM and GRID records; replaced by a fresh instance whenever
	 * it is finished or reset.
	 */
	private TempGridInfo d_currentGridInfo;
	/**
	 * Scaling cards from all records in file order, kept here unvalidated until applyTRNCards()
	 * moves them into their grid's own list.
	 */
	private Vector d_trnx;
	private Vector d_trny;
	private Vector d_trnz;

	/** Creates a new instance of GridProcessor */
	public GridProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
		d_gridInfos = new Vector();
		d_trnx = new Vector();
		d_trny = new Vector();
		d_trnz = new Vector();
		resetTempData();
	}

	/**
	 * Reports GRID as its type although process() also accepts PDIM, TRNX, TRNY and TRNZ records.
	 */
	public String getFDSTypeParsed() {
		return "GRID";
	}

	private boolean d_trnWarningShown = false;

	/**
	 * Returns false for record types it does not take and for TRN records carrying IDERIV; missing
	 * required values or values of the wrong type end in an FDSRecordFormatException for the
	 * record.
	 */
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		boolean err = false;
		try {
			//
			// PDIM record implies a new grid is being created.
			//
			if ("PDIM".equals(rec.getType())) {
				// The pending grid is closed only when it has both bounds and divisions; a second
				// PDIM before any GRID therefore overwrites the bounds of the same pending grid.
				if (d_currentGridInfo.d_haveBounds &&
								d_currentGridInfo.d_haveNumDivisions) {
					finishTempGridInfo();
				}
				String name = rec.getComment();
				if (name != null && !name.equals("")) {   //A name was specified
					d_currentGridInfo.d_gridName = name;
				}
				// Lower corners are optional: if absent, the value stays as it was, which is 0 for
				// a fresh TempGridInfo or the value from an earlier PDIM on the same pending grid.
				Double temp = (Double) rec.getValue("XBAR0");
				if (temp != null) {
					d_currentGridInfo.d_min.x = temp.doubleValue();
				}

				temp = (Double) rec.getValue("YBAR0");
				if (temp != null) {
					d_currentGridInfo.d_min.y = temp.doubleValue();
				}

				temp = (Double) rec.getValue("ZBAR0");
				if (temp != null) {
					d_currentGridInfo.d_min.z = temp.doubleValue();
				}

				//In a PDIM record, XBAR, YBAR, and ZBAR are required.
				d_currentGridInfo.d_max.x = ((Double)rec.getValue("XBAR")).doubleValue();
				d_currentGridInfo.d_max.y = ((Double)rec.getValue("YBAR")).doubleValue();
				d_currentGridInfo.d_max.z = ((Double)rec.getValue("ZBAR")).doubleValue();
				Rectifier.rectify(d_currentGridInfo.d_min, d_currentGridInfo.d_max);
				// Set only after all three upper values were read, so a PDIM lacking ZBAR fails
				// with a NullPointerException before the grid counts as bounded.
				d_currentGridInfo.d_haveBounds = true;
			} else if ("GRID".equals(rec.getType())) {
				//
				//GRID record implies a new grid is being created.
				//
				if (d_currentGridInfo.d_haveBounds &&
								d_currentGridInfo.d_haveNumDivisions) {
					finishTempGridInfo();
				}
				String name = rec.getComment();
				if (name != null && !name.equals("")) {   //A name was specified
					d_currentGridInfo.d_gridName = name;
				}
				d_currentGridInfo.d_xDiv = rec.extractInt("IBAR",2, (IntValueRange) Grid.getValueRange("IBAR"), false);
				d_currentGridInfo.d_yDiv = rec.extractInt("JBAR",2, (IntValueRange) Grid.getValueRange("JBAR"), false);
				d_currentGridInfo.d_zDiv = rec.extractInt("KBAR",2, (IntValueRange) Grid.getValueRange("KBAR"), false);
				// Once set together with d_haveBounds, the next PDIM or GRID record or done()
				// closes this grid.
				d_currentGridInfo.d_haveNumDivisions = true;
			} else if ("TRNX".equals(rec.getType())) {
				double cc=((Double)rec.getValue("CC")).doubleValue();
				double pc=((Double)rec.getValue("PC")).doubleValue();
				// A missing MESH_NUMBER defaults to the grid currently being assembled: with two
				// grids already finished the size is 2, so the card targets mesh 3. The value is
				// written back into the record, and intValue() truncates a fractional number such
				// as 2.7 to 2.
				Double gridIndexI=(Double)rec.getValue("MESH_NUMBER");
				//Set MESH_NUMBER if it was not specified
				if (gridIndexI==null) {
					gridIndexI = new Double(d_gridInfos.size()+1);	//Mesh numbers are 1 indexed.
					rec.setValue("MESH_NUMBER", gridIndexI);
				}
				int gridIndex=gridIndexI.intValue();

				// The check runs after the default MESH_NUMBER has been written, so a declined
				// IDERIV record still carries that value.
				Double ideriv = (Double)rec.getValue("IDERIV");
				if (ideriv != null) {
					return false;	//IDERIV is not handled here
				}

				// Range and ordering checks are deferred to applyTRNCards(), because a card may
				// name a grid that has not been read yet.
				d_trnx.add(new TRNCard(cc,pc,gridIndex, rec));
			} else if ("TRNY".equals(rec.getType())) {
				// Same steps as for TRNX, queued for the y axis.
				double cc = ((Double)rec.getValue("CC")).doubleValue();
				double pc = ((Double)rec.getValue("PC")).doubleValue();
				Double gridIndexI=(Double)rec.getValue("MESH_NUMBER");
				//Set MESH_NUMBER if it was not specified
				if (gridIndexI==null) {
					gridIndexI = new Double(d_gridInfos.size()+1);	//Mesh numbers are 1 indexed.
					rec.setValue("MESH_NUMBER", gridIndexI);
				}
				int gridIndex=gridIndexI.intValue();

				Double ideriv = (Double)rec.getValue("IDERIV");
				if (ideriv != null) {
					return false;	//IDERIV is not handled here
				}

				d_trny.add(new TRNCard(cc,pc,gridIndex, rec));
			} else if ("TRNZ".equals(rec.getType())) {
				// Same steps as for TRNX, queued for the z axis.
				double cc=((Double)rec.getValue("CC")).doubleValue();
				double pc=((Double)rec.getValue("PC")).doubleValue();
				Double gridIndexI=(Double)rec.getValue("MESH_NUMBER");
				//Set MESH_NUMBER if it was not specified
				if (gridIndexI==null) {
					gridIndexI = new Double(d_gridInfos.size()+1);	//Mesh numbers are 1 indexed.
					rec.setValue("MESH_NUMBER", gridIndexI);
				}
				int gridIndex=gridIndexI.intValue();

				Double ideriv = (Double)rec.getValue("IDERIV");
				if (ideriv != null) {
					return false;	//IDERIV is not handled here
				}

				d_trnz.add(new TRNCard(cc,pc,gridIndex, rec));
			} else {
				return false;	//GridProcessor didn't handle the type
			}
		} catch (NullPointerException e) {
			// A missing required value unboxed from null, a value of an unexpected type or an
			// out-of-range array index all end up as the same format error for this record.
			err = true;
		} catch (ClassCastException e) {
			err = true;
		} catch (ArrayIndexOutOfBoundsException e) {
			err = true;
		}

		if (err) {
			throw new FDSRecordFormatException(rec);
		}

		return true; //Assume the GridProcessor handled the record
	}

	/**
	 * Must be called after the last record. A pending grid lacking bounds or divisions, such as a
	 * PDIM with no GRID, is dropped here instead of becoming a grid.
	 */
	public void done() throws FDSRecordFormatException {
		if (d_currentGridInfo.d_haveBounds &&
						d_currentGridInfo.d_haveNumDivisions) {
			finishTempGridInfo();
		}
		createGrids();
	}

	/**
	 * Resets the "temporary" data store.
	 */
	private void resetTempData() {
		d_currentGridInfo = new TempGridInfo();
	}

	/**
	 * Appending before the reset matters: the grid's list position fixes its mesh number for later
	 * TRN cards.
	 */
	private void finishTempGridInfo() {
		d_gridInfos.add(d_currentGridInfo);
		resetTempData();
	}

	/**
	 * Runs after the cards have been distributed. For each grid and axis, consecutive cards in
	 * file order must strictly increase in both CC and PC.
	 */
	private void checkTempGridInfoTRNCards() throws FDSRecordFormatException {
		for (int m = 0; m < d_gridInfos.size(); m++) {
			TempGridInfo info = (TempGridInfo) d_gridInfos.get(m);
			if (info.d_trnx.size() > 0) {
				double lastPC = ((TRNCard) info.d_trnx.get(0)).pc;
				double lastCC = ((TRNCard) info.d_trnx.get(0)).cc;
				for (int n = 1; n < info.d_trnx.size(); n++) {
					TRNCard card = (TRNCard) info.d_trnx.get(n);
					int index = card.d_gridIndex;
					// Either value dropping reports out of order, and either value repeating
					// reports an incorrect card. For example, (CC 1, PC 2) followed by (CC 3, PC
					// 2) fails the equality test, and (CC 1, PC 2) followed by (CC 3, PC 1.5)
					// fails the first test.
					if (card.cc < lastCC ||
								card.pc < lastPC) {
						throw new FDSRecordFormatException(card.d_rec,
										"The TRNX records for grid number " +
										index + " are specified out of order. " +
										"For each TRNX\nrecord applied to the " +
										"same grid, CC and PC must increase.");
					} else if (card.cc == lastCC ||
									card.pc == lastPC) {
						throw new FDSRecordFormatException(card.d_rec,
										"The TRNX records for grid number " +
										index + " are specified incorrectly. " +
										"For each TRNX\nrecord applied to the " +
										"same grid, CC and PC must increase.");
					}
					lastPC = card.pc;
					lastCC = card.cc;
				}
			}
			if (info.d_trny.size() > 0) {
				double lastPC = ((TRNCard) info.d_trny.get(0)).pc;
				double lastCC = ((TRNCard) info.d_trny.get(0)).cc;
				for (int n = 1; n < info.d_trny.size(); n++) {
					TRNCard card = (TRNCard) info.d_trny.get(n);
					int index = card.d_gridIndex;
					if (card.cc < lastCC ||
								card.pc < lastPC) {
						throw new FDSRecordFormatException(card.d_rec,
										"The TRNY records for grid number " +
										index + " are specified out of order. " +
										"For each TRNY\nrecord applied to the " +
										"same grid, CC and PC must increase.");
					} else if (card.cc == lastCC ||
									card.pc == lastPC) {
						throw new FDSRecordFormatException(card.d_rec,
										"The TRNY records for grid number " +
										index + " are specified incorrectly. " +
										"For each TRNY\nrecord applied to the " +
										"same grid, CC and PC must increase.");
					}
					lastPC = card.pc;
					lastCC = card.cc;
				}
			}
			if (info.d_trnz.size() > 0) {
				double lastPC = ((TRNCard) info.d_trnz.get(0)).pc;
				double lastCC = ((TRNCard) info.d_trnz.get(0)).cc;
				for (int n = 1; n < info.d_trnz.size(); n++) {
					TRNCard card = (TRNCard) info.d_trnz.get(n);
					int index = card.d_gridIndex;
					if (card.cc < lastCC ||
								card.pc < lastPC) {
						throw new FDSRecordFormatException(card.d_rec,
										"The TRNZ records for grid number " +
										index + " are specified out of order. " +
										"For each TRNZ\nrecord applied to the " +
										"same grid, CC and PC must increase.");
					} else if (card.cc == lastCC ||
									card.pc == lastPC) {
						throw new FDSRecordFormatException(card.d_rec,
										"The TRNZ records for grid number " +
										index + " are specified incorrectly. " +
										"For each TRNZ\nrecord applied to the " +
										"same grid, CC and PC must increase.");
					}
					lastPC = card.pc;
					lastCC = card.cc;
				}
			}
		}
	}

	/**
	 * Moves each queued card into the grid whose mesh number it names, rejecting numbers outside
	 * 1..grid count and coordinates outside the grid's extent on that axis, then checks card order
	 * per grid.
	 */
	private void applyTRNCards() throws FDSRecordFormatException {
		for (int m = 0; m < d_trnx.size(); m++) {
			TRNCard card = (TRNCard) d_trnx.get(m);
			int index = card.d_gridIndex;
			// Mesh numbers are 1-based, so with three grids the valid range is 1 to 3 and the list
			// index is index - 1.
			if (index > d_gridInfos.size() || index <= 0) {
				throw new FDSRecordFormatException(card.d_rec,
								"The grid number, " + index + ", is invalid. " +
								" It must be from 1 to " + d_gridInfos.size() +
								" for this model.");
			} else {
				// Note: index is decreased by 1 because grids are 1-indexed
				//in FDS, but 0-indexed in Eltabex.
				TempGridInfo gridInfo = (TempGridInfo) d_gridInfos.get(index - 1);
				double cc = card.cc;
				double pc = card.pc;
				// Both coordinates must lie strictly inside the grid's bounds on this axis: with x
				// from 0 to 10, a CC or PC of 0 or 10 is rejected while 0.5 is accepted.
				if (cc <= gridInfo.d_min.x || cc >= gridInfo.d_max.x) {
					throw new FDSRecordFormatException(card.d_rec,
									"The computational coordinate (CC) for " +
									"scaling grid number " + index + " is " +
									"invalid.  It must be between " +
									gridInfo.d_min.x + " and " +
									gridInfo.d_max.x + " (non-inclusive).");
				} else if (pc <= gridInfo.d_min.x || pc >= gridInfo.d_max.x) {
					throw new FDSRecordFormatException(card.d_rec,
									"The physical coordinate (PC) for scaling " +
									"grid number " + index + " is invalid.  " +
									"It must be between " +
									gridInfo.d_min.x + " and " +
									gridInfo.d_max.x + " (non-inclusive).");
				} else {
					gridInfo.d_trnx.add(card);
					// Marks the grid so createGrids() takes the per-axis division path.
					gridInfo.d_nonUniform = true;
				}
			}
		}

		for (int m = 0; m < d_trny.size(); m++) {
			TRNCard card = (TRNCard) d_trny.get(m);
			int index = card.d_gridIndex;
			if (index > d_gridInfos.size() || index <= 0) {
				throw new FDSRecordFormatException(card.d_rec,
								"The grid number, " + index + ", is invalid. " +
								" It must be from 1 to " + d_gridInfos.size() +
								" for this model.");
			} else {
				// Note: index is decreased by 1 because grids are 1-indexed
				//in FDS, but 0-indexed in Eltabex.
				TempGridInfo gridInfo = (TempGridInfo) d_gridInfos.get(index - 1);
				double cc = card.cc;
				double pc = card.pc;
				if (cc <= gridInfo.d_min.y || cc >= gridInfo.d_max.y) {
					throw new FDSRecordFormatException(card.d_rec,
									"The computational coordinate (CC) for " +
									"scaling grid number " + index + " is " +
									"invalid.  It must be between " +
									gridInfo.d_min.y + " and " +
									gridInfo.d_max.y + " (non-inclusive).");
				} else if (pc <= gridInfo.d_min.y || pc >= gridInfo.d_max.y) {
					throw new FDSRecordFormatException(card.d_rec,
									"The physical coordinate (PC) for scaling " +
									"grid number " + index + " is invalid.  " +
									"It must be between " +
									gridInfo.d_min.y + " and " +
									gridInfo.d_max.y + " (non-inclusive).");
				} else {
					gridInfo.d_trny.add(card);
					gridInfo.d_nonUniform = true;
				}
			}
		}
		for (int m = 0; m < d_trnz.size(); m++) {
			TRNCard card = (TRNCard) d_trnz.get(m);
			int index = card.d_gridIndex;
			if (index > d_gridInfos.size() || index <= 0) {
				throw new FDSRecordFormatException(card.d_rec,
								"The grid number, " + index + ", is invalid. " +
								" It must be from 1 to " + d_gridInfos.size() +
								" for this model.");
			} else {
				// Note: index is decreased by 1 because grids are 1-indexed
				//in FDS, but 0-indexed in Eltabex.
				TempGridInfo gridInfo = (TempGridInfo) d_gridInfos.get(index - 1);
				// The x and y loops have already run, so these lists are complete. A grid with
				// only x and y cards passes, and the error fires only when a z card is also
				// present.
				if ((gridInfo.d_trnx.size() > 0) &&
								(gridInfo.d_trny.size() > 0)) {
					throw new FDSRecordFormatException(card.d_rec,
									"Grid scalings have been specified along " +
									"all three axes for grid number " +
									index + ", but FDS4 only allows\nscaling " +
									"along two axes.");
				}
				double cc = card.cc;
				double pc = card.pc;
				if (cc <= gridInfo.d_min.z || cc >= gridInfo.d_max.z) {
					throw new FDSRecordFormatException(card.d_rec,
									"The computational coordinate (CC) for " +
									"scaling grid number " + index + " is " +
									"invalid.  It must be between " +
									gridInfo.d_min.z + " and " +
									gridInfo.d_max.z + " (non-inclusive).");
				} else if (pc <= gridInfo.d_min.z || pc >= gridInfo.d_max.z) {
					throw new FDSRecordFormatException(card.d_rec,
									"The physical coordinate (PC) for scaling " +
									"grid number " + index + " is invalid.  " +
									"It must be between " +
									gridInfo.d_min.z + " and " +
									gridInfo.d_max.z + " (non-inclusive).");
				} else {
					gridInfo.d_trnz.add(card);
					gridInfo.d_nonUniform = true;
				}
			}
		}
		// Ordering is checked only after every card has reached its grid, so cards for one grid
		// that are spread through the file are compared in file order.
		checkTempGridInfoTRNCards();
	}

	/**
	 * Builds and registers one Grid per completed TempGridInfo, using the FDS length unit for
	 * bounds and cell widths, and then clears the pending grid.
	 */
	private void createGrids() throws FDSRecordFormatException {
		// Must come first: it sets d_nonUniform and fills the per-grid card lists that the loop
		// below reads.
		applyTRNCards();

		Unit u  = FdsSISystem.getInstance().getLengthUnit();
		for (int m = 0; m < d_gridInfos.size(); m++) {
			TempGridInfo gridInfo = (TempGridInfo) d_gridInfos.get(m);
			Grid grid = null; //Will be initialized in one of the branches below.
			UnitPoint3D minPt = new UnitPoint3D(gridInfo.d_min, u);
			UnitPoint3D maxPt = new UnitPoint3D(gridInfo.d_max, u);
			if (gridInfo.d_nonUniform) {
				System.out.println("Creating a non-uniform grid...");
				//Create a non-uniform grid
				UnitDouble[] xs = null;
				UnitDouble[] ys = null;
				UnitDouble[] zs = null;
				// An axis without cards still gets an explicit uniform division array, so the
				// non-uniform constructor always receives three arrays.
				if (gridInfo.d_trnx.size() != 0) {
					xs = makeNonUniformDivisions(gridInfo.d_trnx,
									minPt.x(u), maxPt.x(u),
									gridInfo.d_xDiv);
				} else {
					xs = Grid.makeUniformDivisions(gridInfo.d_xDiv,
									minPt.xu(), maxPt.xu());
				}

				if (gridInfo.d_trny.size() != 0) {
					ys = makeNonUniformDivisions(gridInfo.d_trny,
									minPt.y(u), maxPt.y(u),
									gridInfo.d_yDiv);
				} else {
					ys = Grid.makeUniformDivisions(gridInfo.d_yDiv,
									minPt.yu(), maxPt.yu());
				}

				if (gridInfo.d_trnz.size() != 0) {
					zs = makeNonUniformDivisions(gridInfo.d_trnz,
									minPt.z(u), maxPt.z(u),
									gridInfo.d_zDiv);
				} else {
					zs = Grid.makeUniformDivisions(gridInfo.d_zDiv,
									minPt.zu(), maxPt.zu());
				}
				grid = new Grid(minPt, maxPt, xs, ys, zs, gridInfo.d_gridName);

			} else {
				System.out.println("Creating a uniform grid...");
				grid = new Grid(minPt, maxPt, gridInfo.d_xDiv,
								gridInfo.d_yDiv, gridInfo.d_zDiv,
								gridInfo.d_gridName);
			}
			makeUnique(grid, Grid.class);
			getContainer().getGridManager().taskAdd(grid).run();
			flagPyroTypeAffected(Grid.class);
		}
		// Drops any pending TempGridInfo, so an incomplete grid left after done() is discarded.
		resetTempData();
	}


	/**
	 * Returns numDiv cell widths spanning min to max. Each card maps its computational coordinate
	 * CC to a cell boundary and forces that boundary to sit at its physical coordinate PC. Cells
	 * between consecutive boundaries share one width, so the widths always sum to max - min.
	 */
	private UnitDouble[] makeNonUniformDivisions(Vector points,
					double min, double max, int numDiv) {
		Unit length = FdsSISystem.getInstance().getLengthUnit();

		UnitDouble[] divs = new UnitDouble[numDiv];
		int numOldCells = 0;
		double oldPC = min;
		double oldCC = min;
		double cellWid = 0;
		int numCells = 0;
		for (int i = 0; i < points.size(); i++) {
			TRNCard pt = (TRNCard) points.get(i);
			// The boundary is CC's fraction of the span times numDiv, rounded. It is capped at
			// numDiv - 1 so that at least one cell remains for the final segment.
			int lastCell = (int) Math.min(Math.round((pt.cc - min) / (max - min) * numDiv), numDiv - 1);
			numCells = lastCell - numOldCells;
			// A card whose CC rounds to the same cell boundary as the previous one is skipped, so
			// its span merges into the next segment.
			if (numCells <= 0) {
				continue;
			}
			// Example: min 0, max 10, numDiv 10 and a card with CC 5, PC 3 give lastCell 5, so
			// cells 0 to 4 each get width (3 - 0) / 5 = 0.6.
			cellWid = (pt.pc - oldPC) / (double) numCells;
			Arrays.fill(divs, numOldCells, numOldCells + numCells,
							new UnitDouble(cellWid, length));
			oldPC = pt.pc;
			oldCC = pt.cc;
			numOldCells += numCells;
		}
		// The cap above keeps numCells at 1 or more, so this never divides by zero. Continuing the
		// example, the remaining 5 cells get width (10 - 3) / 5 = 1.4. With numDiv 1, every card
		// is skipped and the single cell spans max - min.
		numCells = numDiv-numOldCells;
		cellWid = (max - oldPC) / (double) numCells;
		Arrays.fill(divs, numOldCells, numOldCells + numCells,
						new UnitDouble(cellWid, length));
		return divs;
	}

	////////////////////////////////////////////////////////////////////////
	// Private Members

	/**
	 * This class is used inside the GridProcessor to store information
	 * gleaned about a grid that is currently being read. This class
	 * is necessary because information about a grid is specified over
	 * several records in an input file. This information is condensed
	 * to be part of a grid when the grid is finished being processed.
	 * The actual creation of the grid takes place in the method called
	 * createGrids().
	 */
	private static class TempGridInfo {
		public TempGridInfo() {
			d_haveBounds = false;
			d_haveNumDivisions = false;
			d_nonUniform = false;
			d_haveSpacing = false;
			d_trnx = new Vector();
			d_trny = new Vector();
			d_trnz = new Vector();
		}

		/**
		 * d_haveBounds is set by PDIM and d_haveNumDivisions by GRID; a grid is finished only when
		 * both are true. d_nonUniform is set by applyTRNCards().
		 */
		public boolean d_haveBounds;
		public boolean d_haveNumDivisions;
		public boolean d_haveSpacing;
		public boolean d_nonUniform;
		/**
		 * Lower corner defaults to the origin when PDIM omits XBAR0, YBAR0 or ZBAR0; the upper
		 * corner is always overwritten by PDIM.
		 */
		public Point3d d_min = new Point3d(0, 0, 0);
		public Point3d d_max = new Point3d(0, 0, 0);

		/**
		 * One cell per axis until a GRID record supplies IBAR, JBAR and KBAR.
		 */
		public int d_xDiv = 1;	//default value
		public int d_yDiv = 1;	//default value
		public int d_zDiv = 1;	//default value

		/**
		 * Grids whose record carries no comment all share this default name.
		 */
		public String d_gridName = s_defGridName;
		/**
		 * Filled only by applyTRNCards() with validated cards, in file order.
		 */
		public Vector d_trnx;
		public Vector d_trny;
		public Vector d_trnz;
	}

	private static final String s_defGridName = "Grid";

	private class TRNCard {
		public TRNCard(double ccVal, double pcVal, int gridIndex,
						FDSInputRecord record) {
			cc = ccVal;
			pc = pcVal;
			d_gridIndex = gridIndex;
			d_rec = record;
		}
		/**
		 * Kept so that validation errors raised at done() can point at the offending record.
		 */
		public final FDSInputRecord d_rec;	//The record that defines the card.
		public final double cc;
		public final double pc;
		/**
		 * 1-based mesh number as given in, or defaulted into, the record, not yet checked against
		 * the grid count.
		 */
		public final int d_gridIndex;
	}
}
