/*
 * Reads a comma-separated data file entirely inside the constructor: a count line, then label,
 * quantity and unit header lines, then one row of numbers per line. Spaces are removed before each
 * line is split. Failures are not thrown; they are recorded as an error code, read through
 * getError and described by errStr.
 */
package eltabex.legacy_2006_2.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TCData
{
	/** A list of the Data's column labels. */
	private List<String> d_labels;
	
	/** A list of the Data's physical quantities. */
	private List<String> d_quantities;
	
	/** A list of the Data's units. */
	private List<String> d_units;
	
	/** A list the Data's values. */
	private List<Double>[] d_values;
	
	public final static int ERROR_NONE = 0;
	public final static int ERROR_GENERIC = 1;
	public final static int ERROR_OPENING = 2;
	public final static int ERROR_NTC = 3;
	public final static int ERROR_LABELS = 4;
	public final static int ERROR_QUANTITIES = 5;
	public final static int ERROR_UNITS = 6;
	
	/**
	 * Value-row failures are coded as this base plus the number of rows already read, so a failure
	 * on the third data line gives 12.
	 */
	public final static int ERROR_VALUES_BASE = 10;
	
	private int d_err;
	
	/**
	 * Constructor for TCData.
	 * @param tcFile
	*/
	public TCData(File tcFile)
	{
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(tcFile)); }
		catch (FileNotFoundException e) {
			d_err = ERROR_OPENING;
			return; }
		try {
			// The count line must parse as an integer once spaces are removed. Otherwise the code
			// is ERROR_NTC and construction stops, leaving the lists and values null.
			parseNTC(reader); }
		catch (Exception e) {
			d_err = ERROR_NTC;
			
			close(reader);
			return; }
		try {
			d_labels = parseLabels(reader); }
		catch (Exception e) {
			// A header line that fails becomes an empty list rather than an error code.
			d_labels = new ArrayList<String>(); }
		try {
			d_quantities = parseQuantities(reader); }
		catch (Exception e) {
			d_quantities = new ArrayList<String>(); }
		try {
			d_units = parseUnits(reader); }
		catch (Exception e) {
			d_units = new ArrayList<String>(); }

		List<List<Double>> valueLists = new ArrayList<List<Double>>();
		int value = 0;
		try
		{
			// Reads while the reader reports buffered input.
			while(reader.ready())
			{
				valueLists.add(parseValues(reader));
				value++;
			}
		}
		catch(Exception e)
		{
			// Reading stops at the first bad line, and the rows before it are kept.
			d_err = ERROR_VALUES_BASE + value;
		}
		
		close(reader);
		
		d_values = new List[valueLists.size()];
		for (int i = 0; i  < valueLists.size(); i++)
			d_values[i] = valueLists.get(i);
		
	    // Header lists of different sizes set ERROR_GENERIC, which replaces any value-row code.
	    // For example, 3 labels, 3 quantities and 2 units do this.
	    if (d_labels.size() != d_quantities.size() ||
	        d_quantities.size() != d_units.size())
	    	d_err = ERROR_GENERIC;
	}
	
	/**
	 * Method close.
	 * @param file
	 */
	private void close(BufferedReader file)
	{
		try
		{
			file.close();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Method getError.
	 * @return int
	 */
	public int getError()
	{
		return d_err;
	}
	
	/**
	 * @return a description of the current error code
	 */
	public String errStr() {
		
		switch (getError()) {
		case TCData.ERROR_NONE:
			return "no errors";
		case TCData.ERROR_GENERIC:
			return "file format error";
		case TCData.ERROR_OPENING:
			return "error opening file";
		case TCData.ERROR_NTC:
			return "error reading number of timesteps";
		case TCData.ERROR_LABELS:
			return "error reading labels";
		case TCData.ERROR_QUANTITIES:
			return "error reading quantities";
		case TCData.ERROR_UNITS:
			return "error reading units";
		// A code equal to the base means the first data line failed, so no rows were kept.
		case TCData.ERROR_VALUES_BASE:
			return "The input file contains no data";
		default:
			// Any other code is a value-row code, shown as code − base + 1, so 12 gives "(3)".
			return "WARNING: list of values is incomplete ("
					+ (getError() - TCData.ERROR_VALUES_BASE + 1) + ")";
		}
	}
	
	/**
	 * Property getter for labels.
	 * @return List<String>
	 */
	public List<String> getLabels()
	{
		return d_labels;
	}
	
	/**
	 * Property getter for quantities.
	 * @return List<String>
	 */
	public List<String> getQuantities()
	{
		return d_quantities;
	}
	
	/**
	 * Property getter for units.
	 * @return List<String>
	 */
	public List<String> getUnits()
	{
		return d_units;
	}
	
	public List<Double> getValues(int i)
	{
		// i must lie in 0..getNumValues()-1.
		return d_values[i];
	}
	
	public int getNumValues()
	{
		return d_values.length;
	}
	
	/**
	 * Method parseNTC.
	 * @param reader
	 * @return int
	 * @throws IOException
	 */
	private int parseNTC(BufferedReader reader) throws IOException
	{
		String line = reader.readLine();
		assert (line != null);
		// The assert runs only with assertions enabled. Otherwise a missing line throws
		// NullPointerException, which the constructor records as ERROR_NTC.
		return Integer.parseInt(line.replaceAll(" ", ""));
	}
	
	/**
	 * Method parseLabels.
	 * @param reader
	 * @return List<String>
	 * @throws IOException
	 */
	private List<String> parseLabels(BufferedReader reader) throws IOException
	{
		List<String> labels = new ArrayList<String>();
		String line = reader.readLine();
		if (line != null)
		{
			line = line.replaceAll(" ", "");
			// split drops trailing empty fields, so "a,b,," gives [a, b], while an empty line
			// gives one empty label.
			String[] vals = line.split(",");
			for (int i = 0; i < vals.length; i++)
				labels.add(vals[i]);
		}
		return labels;
	}
	
	/**
	 * Method parseQuantities.
	 * @param reader
	 * @return List<String>
	 * @throws IOException
	 */
	private List<String> parseQuantities(BufferedReader reader) throws IOException
	{
		List<String> quans = new ArrayList<String>();
		String line = reader.readLine();
		if (line != null)
		{
			line = line.replaceAll(" ", "");
			String[] vals = line.split(",");
			for (int i = 0; i < vals.length; i++)
				quans.add(vals[i]);
		}
		return quans;
	}
	
	/**
	 * Method parseUnits.
	 * @param reader
	 * @return List<String>
	 * @throws IOException
	 */
	private List<String> parseUnits(BufferedReader reader) throws IOException
	{
		List<String> units = new ArrayList<String>();
		String line = reader.readLine();
		if (line != null)
		{
			line = line.replaceAll(" ", "");
			String[] vals = line.split(",");
			for (int i = 0; i < vals.length; i++)
				units.add(vals[i]);
		}
		return units;
	}
	
	/**
	 * @param reader
	 * @return List<Double>
	 * @throws IOException
	 */
	private List<Double> parseValues(BufferedReader reader) throws IOException
	{
		List<Double> values = new ArrayList<Double>();
		String line = reader.readLine();
		if (line != null)
		{
			line = line.replaceAll(" ", "");
			String[] vals = line.split(",");
			for (int i = 0; i < vals.length; i++)
				values.add(Double.valueOf(vals[i]));
		}
		return values;
	}
	
}
