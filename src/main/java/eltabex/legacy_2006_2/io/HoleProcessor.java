/*
 * Turns each HOLE record into an AlignedHole, a box with ordered corners in the SI length unit,
 * with a name and an optional color. The box is matched against holes already parsed, so a record
 * describing an identical hole reuses that instance. Timed and heat-detector events from the
 * record are attached to whichever instance is kept. Only a newly seen hole is added to the
 * container's obstructions and to d_allHoles, and missing or malformed fields surface as
 * FDSRecordFormatException.
 */
package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/**
 * Parses HOLE records from FDS input files.
 *
 */
public class HoleProcessor extends AFDSRecordProcessor {
	/**
	 * A map of aligned holes keyed on their property hash string.
	 */
	private Hashtable d_allHoles;
	
	/**
	 * Counter for generated names; it starts at 1 and keeps rising across records, so unnamed
	 * holes get Hole #1, Hole #2 and so on.
	 */
	private int d_nextHoleNum;

	public HoleProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
		d_allHoles = new Hashtable(243);
		d_nextHoleNum = 1;
	}

	public String getFDSTypeParsed() {
		return "HOLE";
	}

	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		boolean err = false;

		if (!"HOLE".equals(rec.getType()))
			return false;

		Vector coords = null;
		try {
			// XB holds x1,x2,y1,y2,z1,z2, hence the even/odd index split; a missing XB gives a
			// NullPointerException and fewer than six entries an ArrayIndexOutOfBoundsException,
			// both reported below as a format error.
			coords = (Vector) rec.getValue("XB");
			double minX = ((Double) coords.get(0)).doubleValue();
			double minY = ((Double) coords.get(2)).doubleValue();
			double minZ = ((Double) coords.get(4)).doubleValue();
			double maxX = ((Double) coords.get(1)).doubleValue();
			double maxY = ((Double) coords.get(3)).doubleValue();
			double maxZ = ((Double) coords.get(5)).doubleValue();

			// Reorder values if necessary.
			if (maxX < minX) {
				double temp = minX;
				minX = maxX;
				maxX = temp;
			}
			if (maxY < minY) {
				double temp = minY;
				minY = maxY;
				maxY = temp;
			}
			if (maxZ < minZ) {
				double temp = minZ;
				minZ = maxZ;
				maxZ = temp;
			}

			Unit u = FdsSISystem.getInstance().getLengthUnit();
			UnitPoint3D min = new UnitPoint3D(minX, minY, minZ, u);
			UnitPoint3D max = new UnitPoint3D(maxX, maxY, maxZ, u);
			
			String desc = rec.getComment();
			if (desc == null || desc.equals("")) {
				desc = new String("Hole #" + (d_nextHoleNum++));
				// Skips any generated name already present as a key in d_allHoles, advancing the
				// counter each time.
				while (d_allHoles.get(desc) != null)
					desc = new String("Hole #" + (d_nextHoleNum++));
			}
			
			AlignedHole hole = new AlignedHole(min, max, desc);
			Color color = parseColor(rec);
			if (color != null)
				hole.setColor(color);
			
			// Make sure we're using the right instance of this object.
			AlignedHole correctHole = (AlignedHole) EventParser.getCorrectObject(d_allHoles, hole);
			// True when a matching hole already exists; the new object is then dropped and the
			// record's events are added to the existing one.
			boolean usingExisting = (correctHole != hole);
			hole = correctHole;

			// Parse events
			String[] activateStrings = { "T_CREATE" };
			String[] deactivateStrings = { "T_REMOVE" };
			String heatActivateString = "HEAT_CREATE";
			String heatDeactivateString = "HEAT_REMOVE";
			EventParser.parseEvents(this, hole,
					rec,
					activateStrings, deactivateStrings,
					heatActivateString, heatDeactivateString,
					getContainer().getHeatDetectors());
			
			if (!usingExisting) {
				getContainer().getObstructions().taskAdd(hole).run();
				d_allHoles.put(hole.getPropertyHashString(), hole);
				
				this.flagPyroTypeAffected(AlignedHole.class);
			}
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			err = true;
		} catch (ClassCastException e2) {
			e2.printStackTrace();
			err = true;
		} catch (ArrayIndexOutOfBoundsException e3) {
			e3.printStackTrace();
			err = true;
		}

		if (err) throw new FDSRecordFormatException(rec);

		return true;
	}

	public void done() {

	}
	
	private UnitDouble makeDouble(Object value) {
		return new UnitDouble(((Double) value).doubleValue(), FdsSISystem.getInstance().getLengthUnit());
	}

}
