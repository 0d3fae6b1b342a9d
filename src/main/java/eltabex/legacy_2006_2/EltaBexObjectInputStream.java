/*
 * Reads models saved in older stream formats and turns them into current in-memory data. The
 * constructor consumes a seven-byte format code and parses a version number from it. readModel
 * then reads either a field-by-field layout (versions up to 5) or one Serialized object, and
 * applies migration steps gated by version in ascending order. While objects are read,
 * resolveClass maps old class names onto legacy classes, resolveObject converts legacy instances
 * into current domain objects, and readUTF renames old Block strings. The ramp list captured in
 * resolveObject is consumed by the version 14 ramp migration, and the min/max fixes fill a warning
 * report that callers read through getWarnings.
 */
package eltabex.legacy_2006_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.domain.AAlignedFDSObject;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.DeepFDSObjectIterator;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.FileModelImage;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.GridList;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.ModelImage;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.io.FDSInputFile;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.io.FDSParsingInfo;
import eltabex.legacy_2006_2.legacy.BNDFRecord;
import eltabex.legacy_2006_2.legacy.RampList;
import eltabex.legacy_2006_2.legacy.v15.Hole;
import eltabex.legacy_2006_2.legacy.v16.AlignedBlock;
import eltabex.legacy_2006_2.legacy.v16.AlignedHole;
import eltabex.legacy_2006_2.legacy.v16.Wall;
import eltabex.legacy_2006_2.legacy.v17.MVBackgroundImage;
import eltabex.legacy_2006_2.legacy.v17.Prism;
import eltabex.legacy_2006_2.legacy.v17.Quad;
import eltabex.legacy_2006_2.legacy.v17.TextureInfo;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Sets;
import eltabex.legacy_2006_2.thunderheadeng.util.UnitDoubleRectifier;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * The version parsed in the constructor drives every branch below, so an instance is tied to one
 * stream and one format version.
 */
public class EltaBexObjectInputStream extends ObjectInputStream {
	private int d_version;
	
	/**
	 * Its length sets how many bytes the constructor reads as the header; only the characters
	 * after the first three carry the version.
	 */
	public static final byte[] FORMAT_CODE = { 'P', 'S', 'M', '0', '0', '1', '9' };
	/**
	 * Filled by resolveObject only when a RampList appears in the stream, and cleared again by
	 * replacePre14MaterialRamps once its names are converted.
	 */
	private RampList d_legacyRampList = null;

	/**
	 * Gathers the min/max and bottom/top warnings from ensureCorrectPre17MinsAndMaxes; getWarnings
	 * hands out this same report object.
	 */
	private final WarningReport<Warning> d_warnings = new WarningReport<Warning>( Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0 );

	/**
	 * The superclass constructor has already consumed the serialization stream header, so the
	 * format code is read from the bytes after it, and the object filter is installed before any
	 * object is read.
	 */
	public EltaBexObjectInputStream ( InputStream inStream ) throws IOException {
		super( inStream );
		setObjectInputFilter( eltabex.io.EltaBexObjectInputStream.MODEL_CLASSES );
		
		byte[] formatCode = new byte[FORMAT_CODE.length];
		read( formatCode );
		String versionString = new String( formatCode );
		// For a header whose last four characters are "0016", substring(3) yields "0016", which
		// parses as 16; non-digit characters there make parseInt throw NumberFormatException out
		// of the constructor.
		d_version = Integer.parseInt( versionString.substring( 3 ) );
		
		// Without this call the stream never invokes resolveObject, and legacy instances would
		// reach the casts in readModel unconverted.
		enableResolveObject( true );
	}
	
	public boolean canOpenVersion () {
		// Versions 21 and above are refused; the version-gated class mappings in resolveClass also
		// end at 21.
		return d_version < 21;
	}

	public int getVersion () { return d_version; }

	/**
	 * Returns null for version 1, otherwise a Serialized whose missing parts are defaulted and
	 * whose data is migrated step by step for every older version it predates.
	 */
	public Serialized readModel () throws IOException, ClassNotFoundException {
		System.out.println( "loading model (v " + d_version + ")" );

		Serialized ser = null;
		// Version 1 files yield null without reading anything past the header.
		if( d_version == 1 )
			return null;
		else if( d_version <= 5 ) {
			// Layouts up to version 5 store the parts as separate objects in a fixed order, so the
			// reads below must keep exactly this sequence.
			ser = new Serialized();
			ser.d_materials = (MaterialList) readObject();

			ser.d_walls = (FDSComposite) readObject();

			// Version 2 stored a single Grid rather than a Vector, so it is wrapped into a
			// one-element list.
			if( d_version == 2 ) {
				ser.d_grids = new Vector<Grid>();
				ser.d_grids.add( (Grid) readObject() );
			}
			else
				ser.d_grids = (Vector<Grid>) readObject();

			if( d_version <= 3 )
				ser.d_floors = new Hashtable<String, Floor>();
			else
				ser.d_floors = (Hashtable<String, Floor>) readObject();

			if( d_version <= 4 )
				ser.d_unprocessedRecords = new String();
			else {
				// The records arrive as a raw Vector and are rendered to text, the same text
				// replacePre14MaterialRamps may later reparse.
				Vector ur = (Vector) readObject();
				ser.d_unprocessedRecords = FDSInputFile.renderRecords( ur );
			}
			// These layouts carry no such settings, so fixed defaults are set; 1000 frames is also
			// the fallback checkPre13ValueRanges applies.
			ser.d_simulationType = 0;
			ser.d_reaction = null;
			ser.d_ambientTemp = null;
			ser.d_outsideTemp = null;
			ser.d_initVel = null;
			ser.d_numFrames = 1000;
		}
		else
			ser = (Serialized) readObject();

		// do some version checking
		if( d_version < 13 ) {
			// check a few value ranges
			checkPre13ValueRanges( ser );

			// ensure no null objects
			if( ser.d_headRecord == null )
				ser.d_headRecord = new HeadRecord();

			if( ser.d_thcpList == null )
				ser.d_thcpList = new ThcpList();

			if( ser.d_bndfList == null ) {
				ser.d_bndfList = new BNDFList();
			}

			if( ser.d_pl3dRecord == null )
				ser.d_pl3dRecord = new PL3DRecord( null );

			if( ser.d_isofList == null )
				ser.d_isofList = new IsofList();

			if( ser.d_slcfList == null )
				ser.d_slcfList = new SlcfList();

			if( ser.d_partList == null )
				ser.d_partList = new PartList();

			if( ser.d_sprkList == null )
				ser.d_sprkList = new SprkList();

			if( ser.d_pipeRecord == null )
				ser.d_pipeRecord = new PipeRecord( new UnitDouble( 0.0, FdsSISystem.getInstance().getTimeUnit() ), null );

			if( ser.d_reactions == null )
				ser.d_reactions = new ReactionList();

			if( ser.d_useAutoMixtureFractionAdjust == null )
				ser.d_useAutoMixtureFractionAdjust = true;

			if( ser.d_useGasPhaseFireSuppression == null )
				ser.d_useGasPhaseFireSuppression = true;
			
			if( ser.d_heatDetectors == null )
				ser.d_heatDetectors = new HeatDetectorList();
			
			// replace a plain length unit on the initial velocity with the matching velocity unit
			if( ser.d_initVel != null ) {
				if( ser.d_initVel.getUnit().equals( SI.METER ) )
					ser.d_initVel.setUnit( FdsSISystem.getInstance().getVelocityUnit() );
				else if( ser.d_initVel.getUnit().equals( NonSI.FOOT ) )
					ser.d_initVel.setUnit( FdsNonSISystem.getInstance().getVelocityUnit() );
			}
		}
		
		// Runs for every file before version 14, after the pre-13 defaults, so the material list
		// walked here is the one already converted by resolveObject.
		if( d_version < 14 ) {
			stripPre14FYIFromMaterials( ser );
			// Must follow readObject, since it depends on whether resolveObject captured a legacy
			// RampList.
			replacePre14MaterialRamps( ser );
			ensureUniquePre14GridNames( ser );
		}
		
		// Every file older than 17 also passed the pre-14 steps above when older than 14, so the
		// migrations apply cumulatively in version order.
		if( d_version < 17 ) {
			if( ser.d_smodList == null )
				ser.d_smodList = new SmodList();
			updatePre17FloorImageLocations( ser );
			mergePre17MaterialDuplicates( ser );
			ensureCorrectPre17MinsAndMaxes( ser );
			updatePre17Textures( ser );
		}
		
		return ser;
	}
	
	public WarningReport<Warning> getWarnings ()
	{
		return d_warnings;
	}

	/**
	 * Each value is checked against the range declared for its record key in PyroMod; an
	 * out-of-range value is replaced by a default, or by null for DTCORE, DTSAM_PART and DT, and
	 * null values are left as they are.
	 */
	private void checkPre13ValueRanges( Serialized ser ) {
		if( !PyroMod.MiscRecord.getValueRange( "NFRAMES" ).checkValue( ser.d_numFrames ) )
			ser.d_numFrames = 1000;

		Unit time = FdsSISystem.getInstance().getTimeUnit();
		
		// The value is taken in the SI time unit and cast to int before the range check, so 12.7
		// is checked as 12.
		if( ser.d_partNpps != null && !PyroMod.MiscRecord.getValueRange( "NPPS" ).checkValue( (int) ser.d_partNpps.getValue( time ) ) )
			ser.d_partNpps = FDSInputRecord.DEF_NPPS;

		if( !PyroMod.MiscRecord.getValueRange( "MAXIMUM_DROPLETS" ).checkValue( ser.d_partMaxDrop ) )
			ser.d_partMaxDrop = 500000;

		if( ser.d_dtcore != null && !PyroMod.MiscRecord.getValueRange( "DTCORE" ).checkValue( ser.d_dtcore ) )
			ser.d_dtcore = null;

		if( ser.d_partDtsam != null && !PyroMod.MiscRecord.getValueRange( "DTSAM_PART" ).checkValue( ser.d_partDtsam ) )
			ser.d_partDtsam = null;

		if( ser.d_initialTimeStep != null && !PyroMod.TimeRecord.getValueRange( "DT" ).checkValue( ser.d_initialTimeStep) )
			ser.d_initialTimeStep= null;

		if( ser.d_simulationEndTime != null && !PyroMod.TimeRecord.getValueRange( "TWFIN" ).checkValue( ser.d_simulationEndTime ) )
			ser.d_simulationEndTime = FDSInputRecord.DEF_TWFIN;

		if( ser.d_partDtpar != null && !PyroMod.MiscRecord.getValueRange( "DTPAR" ).checkValue( ser.d_partDtpar ) )
			ser.d_partDtpar = FDSInputRecord.DEF_DTPAR;

		if( ser.d_sprkDtspar != null && !PyroMod.MiscRecord.getValueRange( "DTSPAR" ).checkValue( ser.d_sprkDtspar ) )
			ser.d_sprkDtspar = FDSInputRecord.DEF_DTSPAR;

		if( ser.d_ambientPressure != null && !PyroMod.MiscRecord.getValueRange( "PINF" ).checkValue( ser.d_ambientPressure ) )
			ser.d_ambientPressure = FDSInputRecord.DEF_AMBIENT_PRESSURE;

		if( !PyroMod.MiscRecord.getValueRange( "SC" ).checkValue( ser.d_schmidt ) )
			ser.d_schmidt = 0.5;

		if( !PyroMod.MiscRecord.getValueRange( "PR" ).checkValue( ser.d_prandtl ) )
			ser.d_prandtl = 0.5;

		if( !PyroMod.MiscRecord.getValueRange( "CSMAG" ).checkValue( ser.d_smag ) )
			ser.d_smag = 0.2;
	}
	
	private void stripPre14FYIFromMaterials( Serialized ser ) {
		// Clears the FYI value on every material in the list.
		for( Material m : ser.d_materials )
			m.setValue( "FYI", null );
	}
	
	/**
	 * Converts material ramp references from names to Ramp objects, taking one of two paths
	 * depending on whether a legacy ramp list was read.
	 */
	private void replacePre14MaterialRamps( Serialized ser ) {
		System.out.println( "Replacing Ramp strings with Ramp objects in pre-version 14 Materials..." );
		// No ramp list came from the stream, so the SURF records kept as unprocessed text are
		// reparsed into a temporary model seeded with the current materials.
		if( d_legacyRampList == null ) {
			try {
				System.out.println( "Reprocessing ramps from unprocessed records..." );
				String unprocRecs = ser.d_unprocessedRecords;
			
				FDSInputFile f = new FDSInputFile();
				PyroMod tempMod = new PyroMod();
				// pause updates while the temporary model is filled
				tempMod.pauseUpdates();
				tempMod.getMaterials().taskAddAll( ser.d_materials.toCollection() ).run();
				Set<String> toParse = Sets.fromArrayHS( new String[] { "SURF" } );
				// Parsing is limited to SURF records, so other unprocessed records in the text are
				// ignored here.
				FDSParsingInfo pi = new FDSParsingInfo( toParse, tempMod, new Vector(), FDSParsingInfo.DBL_CONTINUE_ON_ERROR, false );
				f.parseRecords( unprocRecs, "", pi );
				// replace the materials with the new ones to keep any changes made by the parser
				ser.d_materials = tempMod.getMaterials();
				tempMod.resumeUpdates();
				// release all of our stuff
				tempMod.release();
			}
			catch( Exception e ) {
				// Any failure is only printed and loading continues.
				e.printStackTrace();
			}
			// This return skips the name-to-ramp loop, which needs the legacy list.
			return;
		}
		// Each material is checked for every ramp type, and any value found is taken to be a ramp
		// name.
		Collection<String> rampTypes = Material.getRampTypes();
		for( Material m : ser.d_materials ) {
			for( String rampType : rampTypes ) {
				String rName = (String) m.getValue( rampType );
				if( rName != null ) {
					Ramp oldRamp = d_legacyRampList.getRamp( rName );
					// replace the ramp name with a new ramp built for this ramp type, or clear it if unknown
					if( oldRamp != null ) {
						Ramp newRamp = createMaterialRampFromNewContext( oldRamp, rampType );
						m.setValue( rampType, newRamp );
					}
					else
						m.setValue( rampType, null );
				}
			}
			// Called after all ramp values of the material change, so the recalculated path sees
			// the new ramps.
			m.recalcProfilePath();
		}
		// drop the legacy list
		d_legacyRampList = null;
	}
	
	/**
	 * Copies the ramp's records, giving any value that has no unit the SI unit that the ramp info
	 * for this context names for that axis; values with units are reused unchanged.
	 */
	private Ramp createMaterialRampFromNewContext( Ramp oldRamp, String context ) {
		UnitSystem si = FdsSISystem.getInstance();
		Material.RampInfo ri = Material.getRampInfo( context );
		Collection<RampRecord> oldRecs = oldRamp.getRecords();
		Collection<RampRecord> newRecs = new Vector<RampRecord>( oldRecs.size() );
		for( RampRecord oldRec : oldRecs ) {
			UnitDouble oldT = oldRec.getT();
			UnitDouble oldF = oldRec.getF();
			// For example, a unitless T of 3.0 becomes 3.0 in the SI unit for ri.d_tUnit, while
			// 3.0 seconds stays the same object.
			UnitDouble newT = oldT.getUnit() != null ? oldT : new UnitDouble( oldT.getValueNoUnit(), si.getUnit( ri.d_tUnit ) );
			UnitDouble newF = oldF.getUnit() != null ? oldF : new UnitDouble( oldF.getValueNoUnit(), si.getUnit( ri.d_fUnit ) );
			RampRecord newRec = new RampRecord( oldRec.getName(), newT, newF, ri.d_tUnit, ri.d_fUnit );
			newRecs.add( newRec );
		}
		return new Ramp( oldRamp.getName(), newRecs );
	}
	
	/**
	 * Rebinds obstruction faces so that materials sharing a name all point to one Material
	 * instance from the list.
	 */
	private void mergePre17MaterialDuplicates( Serialized ser ) {
		System.out.println( "Merging duplicate materials for pre-version 17 obstructions..." );
		MaterialList mats = ser.d_materials;
		// Capacity equal to the list size with load factor 1.0 lets the map hold every entry
		// without resizing.
		HashMap<String, Material> matHash = new HashMap<String, Material>( mats.size(), 1.0f );
		// When names repeat, put overwrites, so the last material with a given name in the list is
		// the one kept.
		for( Material m : mats )
			matHash.put( m.getName(), m );
		
		DeepFDSObjectIterator it = new DeepFDSObjectIterator( ser.d_walls );
		while( it.hasNext() ) {
			FDSObject obj = it.next();
			if( obj.isUniformMaterial() ) {
				Material currentMat = obj.getMaterial();
				if( currentMat == null )
					continue;
				Material correctMat = matHash.get( currentMat.getName() );
				// Identity comparison: only references to a different instance with the same name
				// are replaced.
				if( correctMat != currentMat )
					obj.setMaterial( correctMat );
			}
			else {
				// Non-uniform objects hold one material per face, so each face index is checked on
				// its own.
				for( int i = 0; i < obj.getNumFaces(); i++ ) {
					Material currentMat = obj.getMaterial( i );
					if( currentMat != null ) {
						Material correctMat = matHash.get( currentMat.getName() );
						if( correctMat != currentMat )
							obj.setMaterial( i, correctMat );
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the data in a temporary model only to use its grid list, runs taskMakeUnique on each
	 * grid, then releases the model.
	 */
	private void ensureUniquePre14GridNames( Serialized ser ) {
		PyroMod tempMod = new PyroMod( ser );
		GridList tempList = tempMod.getGridManager();
		for( Grid g : tempList )
			tempList.taskMakeUnique( g ).run();
		// release everything we created
		tempMod.release();
	}
	
	/**
	 * Moves each floor's background image to the floor's bottom elevation; floors without an image
	 * are skipped.
	 */
	private void updatePre17FloorImageLocations( Serialized ser ) {
		PyroMod tempMod = new PyroMod( ser );
		tempMod.pauseUpdates( false );
		for( Floor f : tempMod.getFloorManager() ) {
			ModelImage image = f.getBgImage();
			if( image != null )
				image.setZLocationModel( f.getBottom() );
		}
		tempMod.resumeUpdates();
		tempMod.release();
	}
	
	/**
	 * Finds aligned objects, unaligned objects, vents and grids whose bounds are reversed,
	 * corrects them and records a warning for each one changed.
	 */
	private void ensureCorrectPre17MinsAndMaxes ( Serialized ser ) {
		PyroMod tempMod = new PyroMod( ser );
		tempMod.pauseUpdates( false );
		// aligned blocks
		Collection<AAlignedFDSObject> abs = ser.d_walls.toCollection( AAlignedFDSObject.class, true );
		for( AAlignedFDSObject ab : abs ) {
			UnitPoint3D min = ab.getMinPoint();
			UnitPoint3D max = ab.getMaxPoint();
			// A true result means the points were changed, and only then are they written back and
			// a warning added.
			if( Rectifier.rectify( min, max ) ) {
				ab.setMinPoint( min );
				ab.setMaxPoint( max );
				addMinMaxWarning( "Aligned Block", ab.getName() );
			}
		}
		
		// unaligned blocks
		Collection<AUnalignedFDSObject> aubs = ser.d_walls.toCollection( AUnalignedFDSObject.class, true );
		for( AUnalignedFDSObject aub : aubs ) {
			// Unaligned objects keep bottom and top as separate values, so a two-value rectifier
			// is used; a bottom of 3 m above a top of 1 m becomes bottom 1 m and top 3 m.
			UnitDoubleRectifier udr = new UnitDoubleRectifier( aub.getBottom(), aub.getTop() );
			if( udr.rectify() ) {
				aub.setBottom( udr.d_p1 );
				aub.setTop( udr.d_p2 );
				d_warnings.addWarning( new Warning( "The bottom value for the Unaligned Obstruction, " + aub.getName() + ", was higher than the top value.", 
						"Swapped the values so that the bottom is lower than the top." ) );
			}
		}
		
		// vents
		Collection<Vent> vents = ser.d_walls.toCollection( Vent.class, true );
		for( Vent v : vents ) {
			UnitPoint3D min = v.getMinPoint();
			UnitPoint3D max = v.getMaxPoint();
			if( Rectifier.rectify( min, max ) )
				addMinMaxWarning( "Vent", v.getName() );
			// The vent geometry is set from the points whether or not they changed.
			v.setActualGeometry( min, max );
		}
		
		// grids
		GridList grids = tempMod.getGridManager();
		for( Grid g : grids ) {
			UnitPoint3D min = g.getMinPoint();
			UnitPoint3D max = g.getMaxPoint();
			if( Rectifier.rectify( min, max ) ) {
				// A grid cannot take new points directly, so a replacement with the same division
				// counts per axis and the same name is built and imprinted onto the existing grid.
				Grid newGrid = new Grid( min, 
										 max, 
										 g.getXDivisions().length, 
										 g.getYDivisions().length, 
										 g.getZDivisions().length, 
										 g.getName() );
				g.imprint( newGrid );
				addMinMaxWarning( "Grid", g.getName() );
			}
		}
		
		// resume updates
		tempMod.resumeUpdates();
		tempMod.release();
	}
	
	/**
	 * Builds the shared min/max warning text naming the object type and name for the aligned
	 * objects, vents and grids.
	 */
	private void addMinMaxWarning( String objType, String objName ) {
		d_warnings.addWarning( new Warning( "The " + objType + ", \"" + objName + ",\" contained a minimum coordinate that was greater than the corresponding maximum coordinate.", 
				"Swapped the values so that the minimum is less than the maximum." ) );
	}
	
	/**
	 * Each material refreshes its texture info from the texture data read with the model.
	 */
	private void updatePre17Textures( Serialized mod ) {
		for( Material mat : mod.d_materials )
			mat.updateTextureInfo( mod.d_textures );
	}
	
	/**
	 * Maps each class name in the stream to a class to load, checking the version-gated legacy
	 * mappings first and otherwise moving the name under the legacy_2006_2 packages.
	 */
	protected  Class  resolveClass ( ObjectStreamClass  osc  ) throws IOException, ClassNotFoundException {
		String name = osc.getName();
		long uuid = osc.getSerialVersionUID();
		
		Class clazz;
		
		// Branch order matters where a name repeats: "eltabex.domain.Hole" maps to the v15 Hole
		// below version 15 and to the v16 Hole for versions 15 and 16.
		if( d_version < 12 && name.equals( "eltabex.domain.MaterialList" ) )
			clazz = eltabex.legacy_2006_2.legacy.MaterialList.class;
		else if( d_version < 12 && name.equals( "eltabex.domain.ReactionList" ) )
			clazz = eltabex.legacy_2006_2.legacy.ReactionList.class;
		else if( d_version < 13 && name.equals( "eltabex.domain.BNDFList" ) )
			clazz = eltabex.legacy_2006_2.legacy.BNDFList.class;
		else if( name.equals( "eltabex.domain.BNDFRecord$ExtraParam" ) && uuid == -3787083572685316498L )
			clazz = BNDFRecord.ExtraParam.class;
		else if( d_version < 13 && name.equals( "eltabex.domain.HeatDetectorList" ) )
			clazz = eltabex.legacy_2006_2.legacy.HeatDetectorList.class;
		else if( d_version < 14 && name.equals( "eltabex.domain.RampList" ) )
			clazz = RampList.class;
		else if( d_version < 15 && name.equals( "eltabex.domain.Hole" ) )
			clazz = Hole.class;
		else if( d_version < 16 && name.equals( "eltabex.domain.AlignedHole" ) )
			clazz = AlignedHole.class;
		else if( d_version < 16 && name.equals( "eltabex.domain.AlignedBlock" ) )
			clazz = AlignedBlock.class;
		else if( d_version < 16 && name.equals( "eltabex.domain.AlignedBlock$AlignedBlockFace" ) )
			clazz = AlignedBlock.AlignedBlockFace.class;
		else if( d_version < 16 && name.equals( "[Leltabex.domain.AlignedBlock$AlignedBlockFace;" ) )
			clazz = AlignedBlock.AlignedBlockFace[].class;
		else if( d_version < 16 && name.equals( "eltabex.domain.Wall" ) )
			clazz = Wall.class;
		else if( d_version < 16 && name.equals( "eltabex.domain.Hole" ) )
			clazz = eltabex.legacy_2006_2.legacy.v16.Hole.class;
		else if( d_version < 16 && name.equals( "eltabex.domain.Wall$BlockFace" ) )
			clazz = Wall.BlockFace.class;
		else if( d_version < 16 && name.equals( "eltabex.domain.Hole$BlockFace" ) )
			clazz = eltabex.legacy_2006_2.legacy.v16.Hole.BlockFace.class;
		else if( d_version < 17 && name.equals( "eltabex.mv.MVBackgroundImage" ) )
			clazz = MVBackgroundImage.class;
		else if( d_version < 17 && name.equals( "eltabex.geom.Quad" ) )
			clazz = Quad.class;
		else if( d_version < 17 && name.equals( "eltabex.geom.Prism" ) )
			clazz = Prism.class;
		else if( d_version < 17 && name.equals( "eltabex.domain.TextureInfo" ) )
			clazz = TextureInfo.class;
		else if( d_version < 17 && name.equals( "eltabex.TextureDB" ) )
			clazz = eltabex.legacy_2006_2.legacy.v17.TextureDB.class;
		else if( d_version < 17 && name.equals( "eltabex.UnitPoint3D" ) )
			clazz = eltabex.legacy_2006_2.legacy.v17.UnitPoint3D.class;
		else if( d_version < 21 && name.equals( "thunderheadeng.units.UnitPoint3D" ) )
			clazz = UnitPoint3D.class;
		else if( d_version < 21 && name.equals( "[Lthunderheadeng.units.UnitPoint3D;" ) )
			clazz = (new UnitPoint3D[0]).getClass();
		else if( d_version < 21 && name.equals( "thunderheadeng.units.UnitPoint2D" ) )
			clazz = UnitPoint2D.class;
		else if( d_version < 21 && name.equals( "[Lthunderheadeng.units.UnitPoint2D;" ) )
			clazz = (new UnitPoint2D[0]).getClass();
		else {
			// update the referenced class to its corresponding legacy class
			// do some string replacement in case the referenced class does 
			// not have a 1 to 1 legacy mapping
			String legName = name;
			// For example, "eltabex.domain.Vent" becomes "eltabex.legacy_2006_2.domain.Vent", and
			// because the match is not anchored, "[Leltabex.domain.Vent;" becomes
			// "[Leltabex.legacy_2006_2.domain.Vent;".
			legName = legName.replaceFirst( "eltabex.", "eltabex.legacy_2006_2." );
			legName = legName.replaceFirst( "thunderheadeng.", "eltabex.legacy_2006_2.thunderheadeng." );
			
			// A name with no loadable rewritten class makes this throw ClassNotFoundException out
			// of the read.
			return Class.forName( legName );
		}

		return clazz;
	}
	
	/**
	 * Swaps each deserialized legacy instance for its current domain form; the returned object
	 * takes its place in the graph, so readModel's casts see the new types.
	 */
	protected Object resolveObject( Object obj ) {
		if( obj instanceof eltabex.legacy_2006_2.legacy.MaterialList )
			return MaterialList.fromLegacy( (eltabex.legacy_2006_2.legacy.MaterialList) obj );
		else if( obj instanceof eltabex.legacy_2006_2.legacy.ReactionList )
			return ReactionList.fromLegacy( (eltabex.legacy_2006_2.legacy.ReactionList) obj );
		else if( obj instanceof eltabex.legacy_2006_2.legacy.BNDFList )
			return BNDFList.fromLegacy( (eltabex.legacy_2006_2.legacy.BNDFList) obj );
		else if( obj instanceof eltabex.legacy_2006_2.legacy.HeatDetectorList )
			return HeatDetectorList.fromLegacy( (eltabex.legacy_2006_2.legacy.HeatDetectorList) obj );
		else if( obj instanceof RampList ) {
			// keep the legacy ramp list for converting material ramps later
			d_legacyRampList = (RampList) obj;
			// The legacy ramp list itself stays in the graph unchanged, while the field keeps a
			// reference for the pre-14 ramp migration.
			return obj;
		}
		else if( obj instanceof BNDFRecord.ExtraParam )
			return obj;			
		else if( obj instanceof Hole )
			return eltabex.legacy_2006_2.domain.AlignedHole.fromLegacy( AlignedHole.fromLegacy( (Hole) obj ) );
		else if( obj instanceof AlignedHole )
			return eltabex.legacy_2006_2.domain.AlignedHole.fromLegacy( (AlignedHole) obj );
		else if( obj instanceof AlignedBlock )
			return eltabex.legacy_2006_2.domain.AlignedBlock.fromLegacy( (AlignedBlock) obj );
		else if( obj instanceof eltabex.legacy_2006_2.legacy.v16.Hole )
			return eltabex.legacy_2006_2.domain.Hole.fromLegacy( (eltabex.legacy_2006_2.legacy.v16.Hole) obj );
		else if( obj instanceof Wall )
			return eltabex.legacy_2006_2.domain.Wall.fromLegacy( (Wall) obj );
		else if( obj instanceof MVBackgroundImage )
			return FileModelImage.fromLegacy( (MVBackgroundImage) obj );
		else if( obj instanceof Quad )
			return eltabex.legacy_2006_2.geom.Quad.fromLegacy( (Quad) obj );
		else if( obj instanceof Prism )
			return eltabex.legacy_2006_2.geom.Prism.fromLegacy( (Prism) obj );
		else if( obj instanceof eltabex.legacy_2006_2.legacy.v17.TextureDB )
			return TextureDB.fromLegacy( (eltabex.legacy_2006_2.legacy.v17.TextureDB) obj );
		else if( obj instanceof eltabex.legacy_2006_2.legacy.v17.UnitPoint3D )
			return UnitPoint3D.fromLegacy( (eltabex.legacy_2006_2.legacy.v17.UnitPoint3D) obj );

		// return the object unchanged if no substitution applies
		return obj;
	}
	
	/**
	 * Rewrites the old Block class name, in dotted or slash form, to AlignedBlock for versions
	 * below 8; any other string is returned as read.
	 */
	public String readUTF() throws IOException {
		String orig = super.readUTF();
		String newString = orig;
		// replace Block with AlignedBlock
		if( d_version < 8 ) {
			if( "eltabex.domain.Block".equals( orig ) ) {
				newString = "eltabex.domain.AlignedBlock";
				System.out.println( "Replaced \"" + orig + "\" with \"" + newString + "\"" );
			}
			else if( "eltabex/domain/Block".equals( orig ) ) {
				newString = "eltabex/domain/AlignedBlock";
				System.out.println( "Replaced \"" + orig + "\" with \"" + newString + "\"" );
			}
		}
		return newString;
	}
}
