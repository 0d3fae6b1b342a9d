/*
 * Turns SURF and RAMP records into materials in the model container, in two phases. While records
 * are parsed, process builds a Material from each SURF record (colour, optional texture and the
 * values Material lists) and files RAMP rows by ID as bare number pairs; both wait in maps, since
 * a SURF can name a RAMP that is read later. done must run after every record has been processed:
 * it swaps each ramp name a material holds for a Ramp whose units come from that ramp type,
 * validates the material, then adds it to the container or hands it to taskRemove with the
 * existing one. The constructor seeds the pending map with the container's non-predefined
 * materials, so done resolves their ramps as well.
 */
package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.TextureDB;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.Warning;

class SurfProcessor extends AFDSRecordProcessor {
	
	/**
	 * RAMP rows grouped by ramp ID. Each ID collects every RAMP record that carries it, and the
	 * TreeMap keeps the IDs sorted.
	 */
	private Map<String, Collection<UnitlessRampRecord>> d_allRampRecords;
	/**
	 * Pending materials keyed by name. A later SURF with the same ID replaces the earlier entry,
	 * including one seeded from the container, because put overwrites.
	 */
	private Map<String, MaterialRecPair> d_tempMats;

	public SurfProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
		d_allRampRecords = new TreeMap<String, Collection<UnitlessRampRecord>>();
		d_tempMats = new TreeMap<String, MaterialRecPair>();
		
		//populate the temp mat list.
		for (Material m : super.getContainer().getMaterials()) {
			// Predefined materials are skipped here and in process, so done never rebuilds or
			// replaces them.
			if (!Material.isPredefinedMaterial(m.getName())) {
				d_tempMats.put(m.getName(), new MaterialRecPair(m, null));
			}
		}
	}

	@Override
	public String getFDSTypeParsed() {
		return "SURF";
	}

	
	/**
	 * Ties a material to the record it came from, so done can attach warnings and missing-ramp
	 * errors to that record. d_rec is null for materials seeded from the container.
	 */
	private static class MaterialRecPair {
		Material d_mat;
		FDSInputRecord d_rec;
		public MaterialRecPair(Material mat, FDSInputRecord rec) {
			d_mat = mat;
			d_rec = rec;
		}
	}
	
	/**
	 * One RAMP row before units are known: d_k comes from T and d_v from F. Units are applied in
	 * done, once the material value naming the ramp fixes which RampInfo applies.
	 */
	private static class UnitlessRampRecord {
		private double d_k;

		private double d_v;

		public UnitlessRampRecord(double k, double v) {
			super();
			d_k = k;
			d_v = v;
		}
	}


	/**
	 * Looks first in the "textures" entry of the database directory, then in the directory of the
	 * file being parsed, and returns null if neither holds fn. Indexing [0] throws if the database
	 * directory has no entry with that name.
	 */
	private BufferedImage getTexImage(String fn) throws IOException {
		
		//first check in database
		File dbDir = super.getParsingInfo().getContainer().getDBDir();
		FilenameFilter texfilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.equals("textures");
			} };	
		File texDir = dbDir.listFiles(texfilter)[0];
		File texFile = new File(texDir, fn);
		if (texFile.exists())
			return ImageIO.read(texFile);
		
		//then check in current model directory
		String fileDir = super.getParsingInfo().getCurrentParsingFile();
		// Keeps everything before the last separator, so "/m/a.fds" gives "/m". A path without a
		// separator makes substring throw.
		fileDir = fileDir.substring(0, fileDir.lastIndexOf(System.getProperty("file.separator")));
		File curDir = new File(fileDir);
		File texFile2 = new File(curDir, fn);
		if (texFile2.exists()) {
			BufferedImage orig = ImageIO.read(texFile2);
			
			// Redraws the image into a new BufferedImage of the same size and type and returns
			// that copy. An image found in the database is returned just as read.
			BufferedImage compat = new BufferedImage(orig.getWidth(), orig.getHeight(), orig.getType());
			Graphics2D g2d = compat.createGraphics();
			g2d.drawImage(orig, null, 0, 0);
			g2d.dispose();
			
			return compat;
		}
		
		//give up
		return null;
	}
	
	/**
	 * Returns true when the record was consumed. It returns false when the record is neither SURF
	 * nor RAMP, or when an error is swallowed. At DBL_FAIL_ON_ERROR an error is thrown as an
	 * FDSRecordFormatException instead; at other levels the record is dropped.
	 */
	@Override
	public boolean process(FDSInputRecord rec )
		throws FDSRecordFormatException {
		
		FDSParsingInfo pi = getParsingInfo();
		
		boolean err = false;
		try {
			if ("SURF".equals(rec.getType())) {
				String name = (String)rec.getValue("ID");
				
				if (name == null || name.equals("")) {
					throw new FDSRecordFormatException(rec, "Every SURF must have an ID.");
				}
				else if (Material.isPredefinedMaterial(name)) {
					// A predefined ID counts as handled but builds no material, so the predefined
					// entry stays as it is.
					return true;
				}
				Material newMat = null;
				Color c = parseColor(rec);
				
				// With no colour in the record, the parsing info's default material supplies one.
				if (c == null)
					c = pi.getDefaultMaterial().getColor();
				
				String texFn = (String)rec.getValue("TEXTURE_MAP");
				if (texFn != null) {
					TextureDB texDB = super.getContainer().getTextureDB();
					
					// Both sizes default to 1.0 and are checked against a minimum of 0.0. They are
					// applied below only when the record states them.
					DoubleValueRange rng = DoubleValueRange.createCheckedMin(0.0, true);
					double wid = rec.extractDouble("TEXTURE_WIDTH", 1.0, rng);
					double ht = rec.extractDouble("TEXTURE_HEIGHT", 1.0, rng);
					
					TextureInfo texinfo = null;
					
					// A known texture gets a copy of the database default, so the sizes set below
					// change only this material.
					if (texDB.names().contains(texFn)) {
						//if the texture already exists use a copy of the default texinfo object associated
						texinfo = new TextureInfo(texDB.getDefaultInfo(texFn));
					}
					else if (pi.getCurrentParsingFile() != null) {
						//the texture doesn't already exist, add it
						try {
							File parseFile = new File(pi.getCurrentParsingFile());
							// The texture is resolved next to the file being parsed: parsing
							// "/m/a.fds" with TEXTURE_MAP "brick.png" looks for "/m/brick.png".
							File texFile = new File(parseFile.getParentFile(), texFn);
							
							texinfo = texDB.addToDB(texFile);
							
							if (texinfo != null) {
								// The material gets its own copy. The database default for the new
								// ID also receives any explicit width or height, so the stored
								// default carries that size.
								texinfo = new TextureInfo(texinfo);
								
								//get the new id corresponding to the addition of the texture to the database
								String id = texinfo.getTexID();
								TextureInfo dInfo = texDB.getDefaultInfo(id);
								
								//set the texture's default widths and heights
								if (rec.getValue("TEXTURE_WIDTH") != null) {
									dInfo.setWidth(new UnitDouble(wid, SI.METER));
								}
								
								if (rec.getValue("TEXTURE_HEIGHT") != null) {
									dInfo.setHeight(new UnitDouble(ht, SI.METER));
								}
							}
						}
						//_any_ error is handled the same.
						catch (Throwable t) {
							// Any failure drops the texture, and the material is built below with
							// its colour only.
							super.addWarning(rec, "Unable to create texture: " + texFn, "Texture Removed");
							t.printStackTrace();
							texinfo = null;
						}
						
					}
					
					if (texinfo != null) {
						// Only sizes stated in the record override the ones the TextureInfo
						// already has.
						if (rec.getValue("TEXTURE_WIDTH") != null) {
							texinfo.setWidth(new UnitDouble(wid, SI.METER));
						}
						if (rec.getValue("TEXTURE_HEIGHT") != null) {
							texinfo.setHeight(new UnitDouble(ht, SI.METER));
						}
						newMat = new Material(name, c, texinfo);
					}
					else {
						// Reached when the texture is unknown and no file is being parsed, or when
						// loading it failed.
						newMat = new Material(name, c);
					}
				}
				else {
					newMat = new Material(name, c);
				}
				
				
				// Copies each known value present in the record. Ramp-valued entries are stored
				// raw, as the ramp ID, for done to resolve. Every other value must match its
				// declared parsing type and is converted to internal units; otherwise a
				// ClassCastException fails the whole record.
				for (String valueName : Material.getValueNames()) {
					
					Object value = rec.getValue(valueName);
					
					if (value == null) {
						//do nothing 
						
					}
					else if (Material.getRampInfo(valueName) != null) {
						//it is a ramp
						newMat.setValue(valueName, value);
					}
					else {
						
						Material.ValueInfo info = Material.getValueInfo(valueName);
						
						if (info.d_fdsParsingDataType.isInstance(value)) {
							
							//convert the unit value.
							value = info.convertFDSValueToPyroValue(value);
							
							newMat.setValue(valueName, value);
						}
						else {
							throw new ClassCastException();
						}
					}
				}
				
				// PART_ID must name a PartRecord already in the model, so PART records have to be
				// processed before the SURF that uses them.
				String partID = (String) newMat.getValue("PART_ID");
				if (partID != null) {
					PartRecord part = getResource(partID, PartRecord.class);
					if (part == null) {
						throw new FDSRecordFormatException(rec, "No particle with the id (PART_ID), \"" 
								+ partID + ",\" could be found in the model.");
					}
				}
				
				// A material with no PHASE is marked SOLID.
				if (newMat.getValue("PHASE") == null) {
					newMat.setValue("PHASE", "SOLID");
				}
				
				// Held until done, with its record kept for warnings.
				d_tempMats.put(newMat.getName(), new MaterialRecPair(newMat, rec));
			}
			else if ("RAMP".equals(rec.getType())) {
				String name = (String) rec.getValue("ID");
				// A T or F value that is not a Double throws ClassCastException, which is handled
				// below.
				Double tD = (Double) rec.getValue("T");
				Double fD = (Double) rec.getValue("F");
				
				if (name == null || tD == null || fD == null) {
					throw new FDSRecordFormatException(rec, "RAMP records must specify an ID, RAMP_T, and RAMP_F.");
				}
				else {
					
					UnitlessRampRecord rampRec;
					
					rampRec = new UnitlessRampRecord(tD, fD);
					
					//find the collection of ramp records (tuples) associated
					//with this name ID.
					Collection<UnitlessRampRecord> rampRecords = d_allRampRecords.get(name);
					
					//if there isn't one already create it
					if (rampRecords == null) {
						// The Vector keeps insertion order, so a ramp's points follow the order of
						// its records. RAMP ID=R1 with T=0,F=0 and then T=10,F=1 gives R1 →
						// [(0,0),(10,1)].
						rampRecords = new Vector<UnitlessRampRecord>();
						d_allRampRecords.put(name, rampRecords);
					}
					
					//add this value to the growing collection of ramp records associated
					//with _name_.
					rampRecords.add(rampRec);
					
				}
				
			}
			else {
				return false;
			}
		}//try
		catch (ClassCastException e2) {
			err = true;
		}
		catch (ArrayIndexOutOfBoundsException e3) {
			err = true;
		}
		//format errors are rethrown only at debug level 0.
		catch (FDSRecordFormatException e4) {
			// At other debug levels the record is dropped quietly by returning false.
			if (getParsingInfo().getDebugLevel() != FDSParsingInfo.DBL_FAIL_ON_ERROR) {
				return false;
			}
			throw e4;
		}
		catch (Exception e) {
			err = true;
		}
		
		if (err) {
			
			// Cast errors, index errors and any other exception become a generic format error at
			// the fail level.
			if (getParsingInfo().getDebugLevel() != FDSParsingInfo.DBL_FAIL_ON_ERROR) {
				return false;
			}
			throw new FDSRecordFormatException(rec);
		}

		return true;
	}

	/**
	 * Adds each warning from Material.validateMaterial to the pair's record and returns the same
	 * material object.
	 */
	public Material makeMatValid(MaterialRecPair pair) {

		Collection<? extends Warning> warnings = Material.validateMaterial(pair.d_mat);
		for (Warning warning : warnings) {
			addWarning(pair.d_rec, warning.getWarning(), warning.getActionTaken());
		}
		
		return pair.d_mat;
	}

	@Override
	public void done() throws FDSRecordFormatException {
		
		for (MaterialRecPair pair : d_tempMats.values()) {
			
			// At this point each ramp-typed value holds the ramp name taken from the record.
			for (String rampType : Material.getRampTypes()) {
				
				String rampName = (String) pair.d_mat.getValue(rampType);

				//no ramp is named for this value.  That's ok.
				if (rampName == null) {
					continue;
				}
				
				//there are no ramps defined with the same name as the value
				//this is not ok, throw an error. 
				Collection<UnitlessRampRecord> unitlessRampRecords = d_allRampRecords.get(rampName);
				
				//named ramp doesn't exist.
				if (unitlessRampRecords == null) {

					// An unresolved ramp name is cleared outside the fail level. At the fail level
					// it throws, naming the record when there is one.
					if (getParsingInfo().getDebugLevel() != FDSParsingInfo.DBL_FAIL_ON_ERROR) {
						pair.d_mat.setValue(rampType, null);
						continue;
					}
					
					if (pair.d_rec != null) {
						throw new FDSRecordFormatException(pair.d_rec, "The RAMP, " + rampName
								+ ", does not exist in the model.");
					}
					else {
						throw new FDSRecordFormatException("The RAMP, " + rampName
								+ ", does not exist in the model.");
					}
				}
				
				Material.RampInfo rampInfo = Material.getRampInfo(rampType);
				
				//create the actual ramp objects (with the data)
				Collection<RampRecord> rampRecords = new Vector<RampRecord>(unitlessRampRecords.size());
				for (UnitlessRampRecord ulrr : unitlessRampRecords) {
					Unit tUnit = FdsSISystem.getInstance().getUnit(rampInfo.d_tUnit);
					Unit fUnit = FdsSISystem.getInstance().getUnit(rampInfo.d_fUnit);
					rampRecords.add(new RampRecord(rampName, new UnitDouble(
								ulrr.d_k, tUnit), new UnitDouble(ulrr.d_v, fUnit),
								rampInfo.d_tUnit, rampInfo.d_fUnit));
					
				}
				
				//append the ramp records to the material record
				Ramp r = new Ramp(rampName, rampRecords);
				pair.d_mat.setValue(rampType, r);
			}//for each rampType
			
			// Runs after every ramp is attached and before validation.
			pair.d_mat.recalcProfilePath();
			
			//validate the material and record any warnings.
			pair.d_mat = makeMatValid(pair);
			
			// Matched by name: an existing material goes to taskRemove along with the new one, and
			// a new name is added.
			Material existing = getContainer().getMaterials().get(pair.d_mat.getName());
			if (existing != null) {
				getContainer().getMaterials().taskRemove(existing, pair.d_mat).run();
			}
			else {
				getContainer().getMaterials().taskAdd(pair.d_mat).run();
			}
			flagPyroTypeAffected(Material.class);
		
		}//foreach d_tempMat
	}
}
