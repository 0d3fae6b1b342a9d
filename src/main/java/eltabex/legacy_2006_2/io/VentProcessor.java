/*
 * Turns each VENT input record into one or more Vent objects and adds the new ones to the model's
 * obstructions. The process method first resolves the geometry into pairs of corner points, using
 * exactly one of XB, CB or PBX/PBY/PBZ. CB yields one pair per grid, and a PB field yields one
 * plane spanning the union of all grids. Each pair is then checked to be a plane, given material,
 * color, normal and events, and matched against d_allVents, which persists across records. The
 * d_nextVentNum counter is also shared across records, so generated names keep increasing for the
 * life of the processor.
 */
package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.Rectifier;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.FDSColors;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;

/** Processes a VENT record. */
class VentProcessor extends AFDSRecordProcessor {

	//============================= INSTANCE MEMBERS =============================
	/** The number to be used for the next, automatically generated vent name. */
	private int d_nextVentNum = 1;

	/** All parsed vents, keyed off of their property hash strings. */
	private Hashtable d_allVents = new Hashtable(243);

	//=========================== INSTANCE MEMBERS ===============================
	//		CONSTRUCTORS		CONSTRUCTORS		CONSTRUCTORS
	//----------------------------------------------------------------------------
	/** Constructs a VentProcessor using the specified parsingInfo object. */
	public VentProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}
	
	//==================================== INSTANCE METHODS ======================
	@Override
	public String getFDSTypeParsed() {
		return "VENT";
	}

	@Override
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		boolean err = false;
		FDSRecordFormatException caughtExc = null;

		// Records of another type are declined by returning false rather than by throwing.
		if(!rec.getType().equals("VENT"))
			return false;
			
		try {
			Unit length = FdsSISystem.getInstance().getLengthUnit();
			
			String gridWall = null;
			Vector coordsSet = new Vector();
			Vector coords = (Vector)rec.getValue("XB");
			Vector gridBasedNames = new Vector();
			gridWall = (String)rec.getValue("CB");
			Double pbx = (Double)rec.getValue("PBX");
			Double pby = (Double)rec.getValue("PBY");
			Double pbz = (Double)rec.getValue("PBZ");
			
			// First, check for validity.
			int numGeomsDefined = 0;
			if(gridWall != null)
				numGeomsDefined++;
			if(coords != null)
				numGeomsDefined++;
			if(pbx != null)
				numGeomsDefined++;
			if(pby != null)
				numGeomsDefined++;
			if(pbz != null)
				numGeomsDefined++;
				
			// Exactly one geometry field is allowed: giving both XB and PBX counts 2 and fails,
			// and giving none counts 0 and also fails.
			if(numGeomsDefined != 1)
				throw new FDSRecordFormatException(rec, "The geometry of the vent must be specified through only one of the following fields:\nXB, CB, PBX, PBY, or PBZ.");

			if(gridWall != null || pbx != null || pby != null || pbz != null) {
				// make sure at least one grid exists and take a starting grid for the bounding box
				boolean gridExists = false;
				Grid firstGrid = null;
				// firstGrid ends up as the first grid of the last container that has grids; it
				// only seeds the union bounds, so any grid is a correct start.
				for(PyroMod mod : getSourceContainers()) {
					if(!mod.getGridManager().isEmpty()) {
						gridExists = true;
						firstGrid = mod.getGridManager().iterator().next();
					}
				}
				if(!gridExists)
					throw new FDSRecordFormatException(rec, "The use of CB, PBX, PBY, or PBZ requires at least one grid to be\ndefined, but no grids exist in the model.");

				UnitPoint3D minPointAllGrids = firstGrid.getMinPoint();
				UnitPoint3D maxPointAllGrids = firstGrid.getMaxPoint();
				
				double minxAllGrids = minPointAllGrids.x(length);
				double maxxAllGrids = maxPointAllGrids.x(length);
				double minyAllGrids = minPointAllGrids.y(length);
				double maxyAllGrids = maxPointAllGrids.y(length);
				double minzAllGrids = minPointAllGrids.z(length);
				double maxzAllGrids = maxPointAllGrids.z(length);

				// with a union of all the grids, we have the combined bounding box
				for(PyroMod mod : getSourceContainers()) {
					for(Grid g : mod.getGridManager()) {
						UnitPoint3D minGridPoint = g.getMinPoint();
						UnitPoint3D maxGridPoint = g.getMaxPoint();
						
						double minx = minGridPoint.x(length);
						double maxx = maxGridPoint.x(length);
						double miny = minGridPoint.y(length);
						double maxy = maxGridPoint.y(length);
						double minz = minGridPoint.z(length);
						double maxz = maxGridPoint.z(length);
						
						// For CB, each grid's box is collapsed onto one face. For a grid spanning
						// x 0..2, XBAR0 sets maxx to 0, giving the plane x=0 over that grid's y
						// and z extent, while XBAR gives x=2. An unknown CB value is rejected
						// inside this loop.
						if(gridWall != null) {
							if(gridWall.equals("XBAR0")) {
								maxx = minGridPoint.x(length);
							} else if(gridWall.equals("XBAR")) {
								minx = maxGridPoint.x(length);
							} else if(gridWall.equals("YBAR0")) {
								maxy = minGridPoint.y(length);
							} else if(gridWall.equals("YBAR")) {
								miny = maxGridPoint.y(length);
							} else if(gridWall.equals("ZBAR0")) {
								maxz = minGridPoint.z(length);
							} else if(gridWall.equals("ZBAR")) {
								minz = maxGridPoint.z(length);
							} else {
								throw new FDSRecordFormatException(rec, gridWall + " is an invalid model boundary.");
							}
							
							UnitPoint3D[] ventBounds = new UnitPoint3D[2];
							ventBounds[0] = new UnitPoint3D(minx, miny, minz, length);
							ventBounds[1] = new UnitPoint3D(maxx, maxy, maxz, length);
							
							coordsSet.add(ventBounds);
							
							String name = "Vent for " + g.getName() + " " + gridWall;
							gridBasedNames.add(name);
						} else {
							// Only the PB case grows the union box; the CB case works per grid and
							// ignores it.
							if(minx < minxAllGrids)
								minxAllGrids = minx;
							if(maxx > maxxAllGrids)
								maxxAllGrids = maxx;
							if(miny < minyAllGrids)
								minyAllGrids = miny;
							if(maxy > maxyAllGrids)
								maxyAllGrids = maxy;
							if(minz < minzAllGrids)
								minzAllGrids = minz;
							if(maxz > maxzAllGrids)
								maxzAllGrids = maxz;
						}
					}
				}
				
				if(gridWall == null) {
					UnitPoint3D[] ventBounds = new UnitPoint3D[2];
					
					// With PBX=1.5 and grids spanning y 0..4 and z 0..3, the corners become
					// (1.5,0,0) and (1.5,4,3).
					if(pbx != null) {
						ventBounds[0] = new UnitPoint3D(pbx.doubleValue(), minyAllGrids, minzAllGrids, length);
						ventBounds[1] = new UnitPoint3D(pbx.doubleValue(), maxyAllGrids, maxzAllGrids, length);
					} else if(pby != null) {
						ventBounds[0] = new UnitPoint3D(minxAllGrids, pby.doubleValue(), minzAllGrids, length);
						ventBounds[1] = new UnitPoint3D(maxxAllGrids, pby.doubleValue(), maxzAllGrids, length);
					} else if(pbz != null) {
						ventBounds[0] = new UnitPoint3D(minxAllGrids, minyAllGrids, pbz.doubleValue(), length);
						ventBounds[1] = new UnitPoint3D(maxxAllGrids, maxyAllGrids, pbz.doubleValue(), length);
					}
					
					coordsSet.add(ventBounds);
					
					// This name is consumed from the counter here even if the record's comment
					// later supplies the vent's name.
					String name = "Vent #" + d_nextVentNum++;
					gridBasedNames.add(name);
				}
			} else if(coords != null) {
				// XB holds xmin,xmax,ymin,ymax,zmin,zmax, so the even indexes form the min corner.
				// Fewer than six values raises ArrayIndexOutOfBoundsException, which the catch
				// below reports. No name is queued here, so gridBasedNames stays empty.
				UnitPoint3D min = new UnitPoint3D(((Double)coords.get(0)).doubleValue(), ((Double)coords.get(2)).doubleValue(), ((Double)coords.get(4)).doubleValue(), length);
				UnitPoint3D max = new UnitPoint3D(((Double)coords.get(1)).doubleValue(), ((Double)coords.get(3)).doubleValue(), ((Double)coords.get(5)).doubleValue(), length);
				
				UnitPoint3D[] ventBounds = new UnitPoint3D[2];
				ventBounds[0] = min;
				ventBounds[1] = max;
				coordsSet.add(ventBounds);
			}

			// The coordsSet Vector now contains one or more UnitPoint3D pairs, and the gridBasedNames
			// Vector contains a matching list of names (if applicable).
			for(int m = 0; m < coordsSet.size(); m++) {
				UnitPoint3D[] ventBounds = (UnitPoint3D[])coordsSet.get(m);
				UnitPoint3D min = ventBounds[0];
				UnitPoint3D max = ventBounds[1];
				
				String gridBasedName = null;
				// gridBasedNames is either empty (XB) or filled in step with coordsSet, so index m
				// names the same pair.
				if(gridBasedNames.size() > 0)
					gridBasedName = (String)gridBasedNames.get(m);

				// verify that the vent is actually a plane, i.e. that two
				// of the coordinates are the same.
				int equalPairs = 0;
				if(min.xu().equals(max.xu()))
					equalPairs++;
				if(min.yu().equals(max.yu()))
					equalPairs++;
				if(min.zu().equals(max.zu()))
					equalPairs++;
				// Exactly one axis may match. XB 0,1,0,1,0,0 passes with z equal, but a line (two
				// equal axes) or a point (three) is rejected, as is a box (none).
				if(equalPairs != 1)
					throw new FDSRecordFormatException(rec, "Two of the six coordinates must be the same (i.e. xmin = xmax OR ymin = ymax OR zmin = zmax).");
		
				// make a new vent and apply all the info from the record
				Rectifier.rectify(min, max);
				
				// The default material passed here is overwritten just below, either by SURF_ID's
				// material or by the default again.
				Vent vent = new Vent(min, max, null, getParsingInfo().getDefaultMaterial());

				// apply the surface, if one is given
				Object surfID = rec.getValue("SURF_ID");
				if(surfID != null) {
					Material mat = getResource(surfID, Material.class);
					if(mat == null)
						throw new FDSRecordFormatException(rec, "The surface, \"" + surfID + ",\" does not exist.");
					vent.setMaterial(mat);
				} else {
					vent.setMaterial(getParsingInfo().getDefaultMaterial());
				}

				// if there is a color, set it
				Color color = parseColor(rec);
				// A color parsed by parseColor wins over a COLOR name. The name INVISIBLE hides
				// the vent but is still looked up as a color.
				if(color != null) {
					vent.setColor(color);
				} else {
					String colorName = (String)rec.getValue("COLOR");
					if(colorName != null) {
						if(colorName.equalsIgnoreCase("INVISIBLE"))
							vent.setVisible(false);
						vent.setColor(FDSColors.getColor(colorName));
					}
				}

				Double iorD = (Double)rec.getValue("IOR");
				if(iorD != null) {
					// IOR is truncated to an int, so 2.7 becomes 2 before it is checked against
					// the vent's plane.
					int ior = iorD.intValue();
					if(!vent.isFDSNormalValid(ior))
						throw new FDSRecordFormatException(rec,"The specified VENT uses an incorrect value for IOR.  IOR must correspond with a value\nnormal to the plane in which the VENT lies, and it must be one of the following:\n" +
							"IOR=-1 : the vent's normal is in the -x direction\n" +
							"IOR=1  : the vent's normal is in the +x direction\n" +
							"IOR=-2 : the vent's normal is in the -y direction\n" +
							"IOR=2  : the vent's normal is in the +y direction\n" +
							"IOR=-3 : the vent's normal is in the -z direction\n" +
							"IOR=3  : the vent's normal is in the +z direction\n");
					vent.setFDSNormal(ior);
				}
				

				// process the hash stuff
				Vent correctVent = (Vent)EventParser.getCorrectObject(d_allVents, vent);
				// When an equal vent already exists in d_allVents, that object is used from here
				// on, and the settings made above on the fresh vent are dropped with it.
				boolean usingExisting = (correctVent != vent);
				vent = correctVent;
				
				// if it is new, and unnamed, name it now
				if(vent.getName() == null) {
					String desc = rec.getComment();
					// Naming precedence is the record comment, then the grid-based name, then a
					// fresh number from the shared counter.
					if(desc.equals("")) {
						if(gridBasedName == null) {
							desc = new String("Vent #" + d_nextVentNum++);
						} else {
							desc = gridBasedName;
						}
					}
					vent.taskSetName(desc).run();
				}
				
				// Vents built from CB or PB are always hidden, whatever COLOR said.
				if(gridBasedName != null)
					vent.setVisible(false);

				// handle the events
				String[] activateStrings = {"T_OPEN","T_ACTIVATE"};
				String[] deactivateStrings = {"T_CLOSE","T_DEACTIVATE"};
				String heatActivateString = "HEAT_ACTIVATE";
				String heatDeactivateString = "HEAT_DEACTIVATE";
				// Events are attached even to a reused vent, so repeated identical records add
				// their timing and heat-detector events to one object.
				EventParser.parseEvents(this, vent, rec, activateStrings, deactivateStrings, heatActivateString, heatDeactivateString, getContainer().getHeatDetectors());

				// if it is new, put it in the hash table and
				// add it to the obstructions of the model
				if(!usingExisting) {
					// Only vents new to d_allVents are added to the obstructions and recorded. The
					// key is taken after naming and events are applied.
					getContainer().getObstructions().taskAdd(vent).run();
					flagPyroTypeAffected(Vent.class);
					d_allVents.put(vent.getPropertyHashString(), vent);
				}
			}
		} catch (FDSRecordFormatException e) {
			caughtExc = e;
			err = true;
		} catch (ClassCastException castEx) {
			// A field of the wrong type, such as a non-numeric PBX, ends up here and is reported
			// as a generic format error for the record.
			err = true;
		} catch (ArrayIndexOutOfBoundsException indexEx) {
			err = true;
		}
		
		if(err) {
			// Rethrowing the caught exception keeps its specific message; other failures get the
			// record-only form.
			if(caughtExc != null)
				throw caughtExc;
			else
				throw new FDSRecordFormatException(rec);
		}

		return true;
	}

	/**
	 * Each vent is committed during process, so nothing is left to finish here.
	 */
	@Override
	public void done() {
		
	}

	private UnitDouble makeDouble(Object value) {
		// A value that is not a Double throws ClassCastException; the number is taken in the SI
		// system's length unit.
		return new UnitDouble(((Double)value).doubleValue(), FdsSISystem.getInstance().getLengthUnit());
	}
}
