/*
 * Reads an SPK text file as a sequence of keyword lines, each followed by its value lines, and
 * turns the values into a SprinklerLinkModel and a SprayModel inside an SPKResult. Any keyword the
 * file omits falls back to a default. VELOCITY and FLUX come either as one value with two angles
 * or as a latitude/longitude table. Tables are resampled onto a common grid and neighbouring cells
 * are merged when they are close. Each merged region then becomes one jet with a flux fraction and
 * an angle span. All reading goes through readLine, which advances the line counter in the shared
 * d_result so that warnings and errors can report where they occurred.
 */
package eltabex.legacy_2012_1.io.fds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.particle.Output;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AdjacencyMerger;
import eltabex.legacy_2012_1.thunderheadeng.util.FileWarning;
import eltabex.legacy_2012_1.thunderheadeng.util.FileWarningReport;
import eltabex.legacy_2012_1.thunderheadeng.util.MergedCell;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Loads up spray models from FDS SPK files.
 */
public class SPKReader
{	
	/**
	 * Output of one parse. d_lineNumber counts the lines consumed so far, so it always names the
	 * last line read.
	 */
	public static class SPKResult
	{
		public SprayModel d_sprayModel;
		public SprinklerLinkModel d_linkModel;
		
		public final FileWarningReport d_warnings = new FileWarningReport();
		
		/**
		 * The warning records the line number current at the moment of the call, so call it right
		 * after reading the offending line.
		 */
		public void addWarning(final String problem, final String actionTaken) { d_warnings.addWarning(new FileWarning(d_lineNumber, problem, actionTaken)); }
		
		public int d_lineNumber = 0;
	}
	
	//Valid keywords for the SPK file.
	private static final String MANUFACTURER = "MANUFACTURER";
	/**
	 * parse compares each keyword with String.equals against the whole line, so a keyword line
	 * must match exactly, including case and with no trailing spaces.
	 */
	private static final String MODEL = "MODEL"; 
	private static final String RTI = "RTI";
	private static final String C_FACTOR = "C-FACTOR";
	private static final String K_FACTOR = "K-FACTOR";
	private static final String ACTIVATION_TEMPERATURE = "ACTIVATION_TEMPERATURE";
	private static final String OPERATING_PRESSURE = "OPERATING_PRESSURE";
	private static final String OFFSET_DISTANCE = "OFFSET_DISTANCE";
	private static final String VELOCITY = "VELOCITY";
	private static final String FLUX = "FLUX";
	private static final String SIZE_DISTRIBUTION = "SIZE_DISTRIBUTION";
		
	/**
	 * Reads the given file and loads up a spray model based on the specified
	 * descriptor.
	 * @param filename The path of the spk file.
	 * @param mergeThreshhold The threshhold for jet merging.
	 * @return The result of the spray model load.
	 * @throws Exception 
	 */
	public SPKResult parse(final String filename, final double mergeThreshhold) throws Exception {
		// try-with-resources closes the reader even when parsing throws. Only the base name of the
		// path is passed on, to serve as the default model name.
		try (final BufferedReader reader = new BufferedReader(new FileReader(filename))) {
			return parse(new File(filename).getName(), reader, mergeThreshhold);
		}
	}
	
	/**
	 * Parses the given reader and loads up a spray model based on the specified
	 * descriptor.
	 * @param spkName The name of the spk file, for use in reporting.
	 * @param reader
	 * @param mergeThreshhold The threshhold for jet merging.
	 * @return The result of the spray model load.
	 * @throws Exception 
	 */
	public SPKResult parse(final String spkName, final BufferedReader reader, final double mergeThreshhold) throws Exception
	{
		// Each call replaces the shared d_result, which the helper methods read and update. One
		// instance must therefore not parse two inputs at the same time.
		d_result = new SPKResult();
		
		//Create some defaults
		String modelName = spkName;
		// Defaults for keywords the file omits, each in the SIUS unit of its quantity. opPress
		// stays null unless OPERATING_PRESSURE appears, and that choice decides the flow rate type
		// below.
		UnitDouble rti = SIUS.newud(165.0, UnitSystem.RTI);
		UnitDouble cFactor = SIUS.newud(0.0, UnitSystem.C_FACTOR);
		UnitDouble actTemp = SIUS.newud(74.0, UnitSystem.TEMP);
		UnitDouble offsetDist = SIUS.newud(0.05, UnitSystem.LENGTH);
		UnitDouble opPress = null;
		UnitDouble kFactor = SIUS.newud(166.0, UnitSystem.K_FACTOR);
		
		// The default particle size distribution is Rosin-Rammler with a 100 micrometre median
		// diameter.
		SizeDistribution partSizeDist = new SizeDistribution(new UnitDouble(100.0, SI.MICRO(SI.METER)), new SizeDistribution.RosinRammler());
		ISampleResult vel = null;
		ISampleResult flux = null;
		
		//Read everything in
		while (hasMore(reader))
		{
			// Each keyword is followed by its value lines. A line that matches no keyword is
			// consumed alone, so the next line is then tried as a keyword.
			final String type = readString(reader);
			// A keyword on the final line has no value to read, so it is ignored and the loop
			// ends.
			if (!hasMore(reader)) break;
			
			// The manufacturer value is read only to consume its line.
			if (type.equals(MANUFACTURER)) readString(reader);
			else if (type.equals(MODEL)) modelName = readString(reader);
			else if (type.equals(RTI)) rti = readUnitDouble(reader, UnitSystem.RTI);
			else if (type.equals(C_FACTOR)) cFactor = readUnitDouble(reader, UnitSystem.C_FACTOR);
			else if (type.equals(K_FACTOR)) kFactor = readUnitDouble(reader, UnitSystem.K_FACTOR);
			else if (type.equals(ACTIVATION_TEMPERATURE)) actTemp = readUnitDouble(reader, UnitSystem.TEMP);
			else if (type.equals(OPERATING_PRESSURE)) opPress = readUnitDouble(reader, UnitSystem.PIPE_PRESSURE);
			else if (type.equals(OFFSET_DISTANCE)) offsetDist = readUnitDouble(reader, UnitSystem.LENGTH);
			else if (type.equals(VELOCITY)) vel = readSampleResult(reader, VELOCITY);
			else if (type.equals(FLUX)) flux = readSampleResult(reader, FLUX);
			else if (type.equals(SIZE_DISTRIBUTION)) partSizeDist = readSizeDist(reader);
		}
		
		//Check for at least a velocity
		if (vel == null) throw newException(Intl.intl("No VELOCITY was specified."));
		
		final String sprayName = modelName;		
		final String linkName = modelName;
		// The link and the spray share the model name, while the particle name is built from the
		// model name through a localized format.
		final String partName = String.format(Intl.intl("%s_PARTICLE"), modelName);

		d_result.d_linkModel = new SprinklerLinkModel(linkName, rti, null, actTemp, cFactor);

		//Create a water particle that uses the loaded size distribution
		final WaterPartDesc defWaterDesc = new WaterPartDesc();
		
		
		// The particle takes everything from a fresh default WaterPartDesc except the size
		// distribution read from the file and an Output built with 60 seconds and the default
		// sampling factor.
		final Output waterOutput = new Output(new UnitDouble(60.0, SI.SECOND), defWaterDesc.d_output.d_samplingFactor);
		
		final Particle particle = new Particle(partName, new WaterPartDesc(
			defWaterDesc.d_thermalProps, 
			defWaterDesc.d_pyrolysis, 
			partSizeDist, 
			waterOutput, 
			defWaterDesc.d_coloring, 
			defWaterDesc.d_dropsPerSec));
		
		//Create the flow rate from the operating pressure and k-factor, if a pressure was given
		final SprayModel.FlowRate flowRate = opPress != null ? 
			new SprayModel.PressurizedFlowRate(opPress, kFactor, new TimeFunction.TanH(new UnitDouble(0.0, SI.SECOND))) :
			new SprayModel.ExplicitFlowRate();
		
		//Create jets from everything we've read in
		final List<SprayModel.Jet> jets = toJetList(vel, flux, mergeThreshhold);
		
		// Offset distance comes from the file, and drops per second from the default water
		// description.
		d_result.d_sprayModel = new SprayModel(sprayName, particle, offsetDist, flowRate, defWaterDesc.d_dropsPerSec, new UnitDouble(0.01, SI.SECOND), jets);
		
		return d_result;
	}

	/**
	 * Mean over the inclusive rectangle, with y indexing rows and x indexing columns. For example,
	 * x1=0, x2=1, y1=2, y2=2 divides the sum of two cells by 2.
	 */
	private static double average(final double[][] vals, final int x1, final int x2, final int y1, final int y2) {
		return sum(vals, x1, x2, y1, y2) / ((y2 - y1 + 1) * (x2 - x1 + 1));
	}
	
	/**
	 * Both bounds are inclusive. Rows run y1..y2 in the first array dimension and columns run
	 * x1..x2 in the second.
	 */
	private static double sum(final double[][] vals, final int x1, final int x2, final int y1, final int y2) {
		double tot = 0.0;

		for (int row = y1; row <= y2; row++) {
			for (int col = x1; col <= x2; col++) {
				tot += vals[row][col];
			}
		}
		
		return tot;
	}
	
	/**
	 * A grid position used as the value of each merge cell, so that a merged region keeps the
	 * index of its representative cell.
	 */
	private static final class ArrIndex {
		public final int row;
		public final int col;
		
		public ArrIndex(final int row, final int col) {
			this.row = row;
			this.col = col;
		}
	}
	
	/**
	 * Common type for the two forms a VELOCITY or FLUX entry can take: SimpleSampleResult or
	 * TableSampleResult.
	 */
	private interface ISampleResult
	{
		
	}
	
	/**
	 * A simple velocity gives one jet carrying the whole flow (fraction 1.0) between its two
	 * angles, and flux is then not used at all. A table velocity requires a table flux.
	 */
	private List<SprayModel.Jet> toJetList(final ISampleResult vel, final ISampleResult flux, final double mergeThreshhold) throws Exception {
		if (vel instanceof SimpleSampleResult) {
			final SimpleSampleResult samp = (SimpleSampleResult) vel;
			
			final SprayModel.Jet jet = new SprayModel.Jet(
				SIUS.newud(samp.d_val, UnitSystem.VELOCITY),
				null,
				1.0,
				samp.d_angle1,
				samp.d_angle2);
		
			return Arrays.asList(jet);
		}
		
		// Reached only when velocity is a table. A missing or simple flux cannot be paired with a
		// velocity table.
		if (!(flux instanceof TableSampleResult)) {
			throw newException(Intl.intl("FLUX must also be specified as a table."));
		}
		
		//Sample from the velocity, flux tables as if they were textures.  
		//At the end of this, velvals will have the average velocity of each cell, 
		//and flux vals will have the *total* flux per cell.
		final TableSampleResult velTable = (TableSampleResult) vel;
		final TableSampleResult fluxTable = (TableSampleResult) flux;
		
		// The common grid takes the larger size in each dimension. For example, velocity 3x4 and
		// flux 5x2 give a 5x4 grid, and the smaller table is interpolated up to it.
		final int numLat = Math.max(velTable.d_vals.length, fluxTable.d_vals.length);
		final int numLong = Math.max(velTable.d_vals[0].length, fluxTable.d_vals[0].length);
		
		// The sample positions are latix/numLat in [0,1). With a single row or column, its only
		// sample sits at position 0 and spans the full angle range.
		final double invLat = 1.0 / numLat;
		final double invLong = 1.0 / numLong;
		
		final double[][] velvals = new double[numLat][numLong];
		final double[][] fluxvals = new double[numLat][numLong];
		final ArrIndex[][] ixes = new ArrIndex[numLat][numLong];
		
		for (int latix = 0; latix < numLat; latix++) {
			// Normalized position in [0,1). For example, numLat=5 and latix=2 give 0.4, and
			// sampleTable scales it back to each table's own size.
			final double latt = latix * invLat;
			
			for (int longix = 0; longix < numLong; longix++) {
				final double longt = longix * invLong;
				
				velvals[latix][longix] = sampleTable(velTable.d_vals, latt, longt);
				fluxvals[latix][longix] = sampleTable(fluxTable.d_vals, latt, longt);
				
				// Every grid cell starts as its own region, identified by its own index.
				ixes[latix][longix] = new ArrIndex(latix, longix);
			}
		}
		
		// Two neighbours merge only when both their velocities and their fluxes differ by at most
		// the threshold. The same raw threshold is applied to both quantities. Returning i1 keeps
		// the first cell's index as the merged value, and returning null refuses the merge.
		Collection<MergedCell<ArrIndex>> cells = AdjacencyMerger.mergeCells(ixes, new AdjacencyMerger.IMergeQuery<ArrIndex>()	{
			@Override
			public ArrIndex merge(final ArrIndex i1, final ArrIndex i2, final AdjacencyMerger.Dir dir) {
				//Merge two cells if both their velocities and their fluxes differ
				//by no more than the threshhold
				if (Math.abs(velvals[i2.row][i2.col] - velvals[i1.row][i1.col]) <= mergeThreshhold &&
					Math.abs(fluxvals[i2.row][i2.col] - fluxvals[i1.row][i1.col]) <= mergeThreshhold) 
					return i1;
				
				return null;
			}
		});
		
		//Order the cells by row, then by column
		final SortedSet<MergedCell<ArrIndex>> sortedCells = new TreeSet<MergedCell<ArrIndex>>(new Comparator<MergedCell<ArrIndex>>() {
			@Override
			public int compare(final MergedCell<ArrIndex> o1, final MergedCell<ArrIndex> o2) {
				if (o1.val.row == o2.val.row) {
					return o1.val.col - o2.val.col;
				}
				return o1.val.row - o2.val.row;
			}	
		});
		sortedCells.addAll(cells);
		cells = sortedCells;
		
		final List<SprayModel.Jet> jets = new ArrayList<SprayModel.Jet>();
				
		//Build up the total flux for the whole sprinkler by summing up all the jets in
		//the cells
		double totFlux = 0.0;
		for (final MergedCell<ArrIndex> cell : cells) {
			// The region's average velocity and summed flux are written back into the
			// representative cell's slot, which the jet loop below reads.
			final double velval = average(velvals, cell.x1, cell.x2, cell.y1, cell.y2);
			final double fluxval = sum(fluxvals, cell.x1, cell.x2, cell.y1, cell.y2);
			
			velvals[cell.val.row][cell.val.col] = velval;
			fluxvals[cell.val.row][cell.val.col] = fluxval;
			
			totFlux += fluxval;
		}
		
		final double invLatAngle = invLat * 180.0;
		final double invLongAngle = invLong * 360.0;
		
		//Create jets for each cell
		for (final MergedCell<ArrIndex> cell : cells) {
			final double fluxval = fluxvals[cell.val.row][cell.val.col];
			// Each jet's share of the total flux. For example, region fluxes of 2 and 6 give
			// fractions of 0.25 and 0.75.
			final double fluxFrac = fluxval / totFlux;
			
			//Ignore jets with 0 flux
			if (Math.abs(fluxFrac) < 1e-16) continue;
			
			final double velval = velvals[cell.val.row][cell.val.col];
			
			//Ignore jets with 0 velocity
			if (Math.abs(velval) < 1e-16) continue;
			
			// Latitude spans 180 degrees and longitude 360 degrees. A region runs from the start
			// of its first row to the end of its last. For example, with numLat=6 each row covers
			// 30 degrees, so rows 1..2 give 30 to 90 degrees.
			final double latAngle1 = cell.y1 * invLatAngle;
			final double latAngle2 = cell.y2 * invLatAngle + invLatAngle;
			final double longAngle1 = cell.x1 * invLongAngle;
			final double longAngle2 = cell.x2 * invLongAngle + invLongAngle;
			
			// The jet takes the longitude pair before the latitude pair.
			jets.add(new SprayModel.Jet(
				SIUS.newud(velval, UnitSystem.VELOCITY),
				null,
				fluxFrac,
				new UnitDouble(longAngle1, NonSI.DEGREE_ANGLE),
				new UnitDouble(longAngle2, NonSI.DEGREE_ANGLE),
				new UnitDouble(latAngle1, NonSI.DEGREE_ANGLE),
				new UnitDouble(latAngle2, NonSI.DEGREE_ANGLE)));
		}
		
		return jets;
	}

	/**
	 * row and col are fractions in [0,1). The upper neighbour wraps with modulo, so the last row
	 * and column blend with the first. For example, 4 rows at row=0.875 give rowix=3.5, which
	 * blends rows 3 and 0 half and half. With a single row, both indices are 0.
	 */
	private static double sampleTable(final double[][] table, final double row, final double col) {
		final int numRows = table.length;
		final int numCols = table[0].length;
		
		final double rowix = numRows * row;
		final int rowixlow = (int) Math.floor(rowix);
		final int rowixhigh = (rowixlow + 1) % numRows;
		final double rowt = rowix - rowixlow;
		
		final double colix = numCols * col;
		final int colixlow = (int) Math.floor(colix);
		final int colixhigh = (colixlow + 1) % numCols;
		final double colt = colix - colixlow;
		
		//Bilinear interpolation
		final double val00 = table[rowixlow][colixlow];
		final double val01 = table[rowixlow][colixhigh];
		final double val10 = table[rowixhigh][colixlow];
		final double val11 = table[rowixhigh][colixhigh];
		
		final double row0val = lerp(val00, val01, colt);
		final double row1val = lerp(val10, val11, colt);
		return lerp(row0val, row1val, rowt);
	}
	
	/**
	 * Linear blend: t=0 yields v1 and t=1 yields v2.
	 */
	private static double lerp(final double v1, final double v2, final double t) {
		return v1 + (v2 - v1) * t;
	}

	/**
	 * Reads a type line. Type 1 expects a second line holding the median diameter in micrometres
	 * and the Rosin-Rammler parameter. Type 2 reads no further lines and falls back to the default
	 * distribution with a warning.
	 */
	private SizeDistribution readSizeDist(final BufferedReader reader) throws Exception {
		final int type = readInt(reader);
		
		if (type == 1) {
			final String[] vals = readVals(reader, 2);
			return new SizeDistribution(getUnitDouble(vals, 0, SI.MICRO(SI.METER)), new SizeDistribution.RosinRammler(getDouble(vals, 1)));
		}
		else if (type == 2) {
			d_result.addWarning(
				Intl.intl("The median particle diameter can no longer be a function of position."), 
				Intl.intl("Using a uniform size distribution."));
			return new SizeDistribution();
		}
		else {
			throw newException(String.format(Intl.intl("Unrecognized size distribution type: %d"), type));
		}
	}

	/**
	 * The single-value form: one number plus two angles in degrees.
	 */
	private static class SimpleSampleResult implements ISampleResult
	{
		public final double d_val;
		public final UnitDouble d_angle1;
		public final UnitDouble d_angle2;
		
		public SimpleSampleResult(final double val, final UnitDouble a1, final UnitDouble a2) {
			d_val = val;
			d_angle1 = a1;
			d_angle2 = a2;
		}
	}
	
	private static class TableSampleResult implements ISampleResult
	{
		/**
		 * Indexed as [latitude][longitude], one row per file line.
		 */
		public final double[][] d_vals;
		
		public TableSampleResult(final double[][] vals) {
			d_vals = vals;
		}
	}
	
	/**
	 * Type 1 reads one line of value, angle and angle. Type 2 reads a line holding the latitude
	 * and longitude counts, then one line per latitude with at least numLong values. Values beyond
	 * the expected count on any line are ignored.
	 */
	private ISampleResult readSampleResult(final BufferedReader reader, final String key) throws Exception {
		final int type = readInt(reader);
		
		if (type == 1) {
			final String[] vals = readVals(reader, 3);
			
			return new SimpleSampleResult(
				getDouble(vals, 0), 
				getUnitDouble(vals, 1, NonSI.DEGREE_ANGLE),
				getUnitDouble(vals, 2, NonSI.DEGREE_ANGLE));
		}
		else if (type == 2) {
			final String[] vals = readVals(reader, 2);
			
			//Values are in lat/long order
			final int numLat = getInt(vals, 0);
			final int numLong = getInt(vals, 1);
			
			if (numLat <= 0 || numLong <= 0) throw newException(Intl.intl("na and nl must be greater than 0."));
			
			final double[][] tableVals = new double[numLat][numLong];
			
			for (int latix = 0; latix < numLat; latix++) {
				final String[] longstrs = readVals(reader, numLong); //Each latitude is read from its own line
				
				for (int longix = 0; longix < numLong; longix++) {
					tableVals[latix][longix] = getDouble(longstrs, longix);
				}
			}
			
			return new TableSampleResult(tableVals);
		}
		else {
			throw newException(String.format(Intl.intl("Unknown %1$s type: %2$d"), key, type));
		}
	}
	
	/**
	 * Throws at end of input instead of returning null, and increments the line counter once per
	 * line read.
	 */
	private String readLine(final BufferedReader reader) throws Exception {
		if (!hasMore(reader)) throw newException(Intl.intl("Unexpected end of file."));
		
		final String propType = reader.readLine();
		d_result.d_lineNumber++;
		
		return propType;
	}
	
	/**
	 * Peeks one character without consuming it, so it returns false only at end of input. An empty
	 * line still counts as more input.
	 */
	private static boolean hasMore(final BufferedReader reader) throws Exception {
		reader.mark(2); // room for the LF of a CRLF that read() skips
		if (reader.read() < 0) return false;
		reader.reset();
		return true;
	}

	private String readString(final BufferedReader reader) throws Exception {
		return readLine(reader);
	}
	
	/**
	 * Double.valueOf accepts surrounding whitespace but not an empty line. The unit comes from the
	 * SIUS unit registered for unitType.
	 */
	private UnitDouble readUnitDouble(final BufferedReader reader, final int unitType) throws Exception {
		final Unit u = SIUS.getInstance().getUnit(unitType);
		
		final String strVal = readLine(reader);
		try {
			final Double dval = Double.valueOf(strVal);
			return new UnitDouble(dval, u);
		}
		catch (final NumberFormatException e) {
			throw newException(String.format(Intl.intl("Could not read number: %s"), strVal), e.getCause());
		}
	}
	
	/**
	 * Unlike the double readers, Integer.valueOf rejects surrounding spaces, so " 2" fails here.
	 */
	private int readInt(final BufferedReader reader) throws Exception {
		final String strVal = readLine(reader);
		try {
			return Integer.valueOf(strVal);
		}
		catch (final NumberFormatException e) {
			throw newException(String.format(Intl.intl("Could not read integer: %s"), strVal), e.getCause());
		}
	}
	
	/**
	 * Splits on runs of spaces and commas. A line that starts with a separator yields an empty
	 * first element, which then fails number parsing.
	 */
	private String[] readVals(final BufferedReader reader, final int minExpectedCount) throws Exception
	{
		String line = readLine(reader);
		
		//Split up into numbers separated by commas and/or spaces
		String[] vals = line.split("[ ,]+");
		
		if (vals == null) vals = new String[0];
		
		// Only a minimum is enforced, which keeps the get* index accesses below in range.
		if (vals.length < minExpectedCount) {
			throw newException(String.format(Intl.intl("Expected %d values in list."), minExpectedCount));
		}
		
		return vals;
	}
	
	private int getInt(final String[] arr, final int ix) throws Exception {
		try {
			return Integer.valueOf(arr[ix]);
		}
		catch (final NumberFormatException e) {
			throw newException(String.format(Intl.intl("Could not read integer: %s"), arr[ix]), e.getCause());
		}
	}
	
	private UnitDouble getUnitDouble(final String[] arr, final int ix, final Unit unit) throws Exception {
		try {
			return new UnitDouble(Double.valueOf(arr[ix]), unit);
		}
		catch (final NumberFormatException e) {
			throw newException(String.format(Intl.intl("Could not read number: %s"), arr[ix]), e.getCause());
		}
	}
	
	private double getDouble(final String[] arr, final int ix) throws Exception {
		try {
			return Double.valueOf(arr[ix]);
		}
		catch (final NumberFormatException e) {
			throw newException(String.format(Intl.intl("Could not read number: %s"), arr[ix]), e.getCause());
		}
	}
	
	private Exception newException(final String error) { return newException(error, null); }
	
	/**
	 * Appends the number of the last line read to the message, so errors point at the offending
	 * line.
	 */
	private Exception newException(final String error, final Throwable cause) {
		return new Exception(error + "  \n" + String.format(Intl.intl("Line Number: %d"), d_result.d_lineNumber), cause);
	}
	
	/**
	 * Created by each parse call and used by the helpers for line counting and warnings.
	 */
	private SPKResult d_result;
}
