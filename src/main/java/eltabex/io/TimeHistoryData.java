/*
 * Parses a comma-separated time history file into three header rows and a list of numeric rows.
 * The constructor reads header lines in a fixed order, skipping an optional leading channel-count
 * line, then reads data rows while the reader reports input ready. Every header row and data row
 * must have as many fields as there are labels. A single line counter is shared by all parse
 * helpers so errors can name the line. The getters return the parsed lists themselves, and
 * getValues indexes rows in file order.
 */
package eltabex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import eltabex.Intl;

import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.Lists;
import thunderheadeng.util.theUtil;

public class TimeHistoryData {
	private File						d_tcFile;
	private List<String>				d_labels;
	private List<String>				d_quantities;
	private List<String>				d_units;
	private List<Double>[]				d_values;

	public TimeHistoryData(File tcFile) throws IOException {
		d_tcFile = tcFile;
		
		// A one-element array, so the parse helpers can advance the shared line count.
		int nline[] = { 0 };
		BufferedReader reader = new BufferedReader(new FileReader(tcFile));

		try {
			d_quantities = parseQuantities(reader, nline);
		} catch (Throwable e) {
			throw new IOException(Intl.intl("Error reading quantities."));
		}

		try {
			d_labels = parseLabels(reader, nline);
		} catch (Throwable e) {
			throw new IOException(Intl.intl("Error reading labels."));
		}

		try {
			d_units = parseUnits(reader, nline);
		} catch (Throwable e) {
			throw new IOException(Intl.intl("Error reading units."));
		}

		final List<List<Double>> valueLists = new ArrayList<List<Double>>();
		final int expected = d_labels.size();
		// a numeric units line means there is no quantities line: shift the header rows down
		final List<Double> firstRow = convertToDataRow(d_units);
		if (firstRow != null) {
			d_units = d_quantities;
			d_quantities = Lists.filled(d_labels.size(), "");
			valueLists.add(firstRow);
		}
		
		if (d_labels.size() != d_quantities.size())
			throw new IOException(
					String.format(
							Intl.intl("The number of labels (%d) does not match the number of quantities (%d)."), 
							d_labels.size(), d_quantities.size()));

		if (d_quantities.size() != d_units.size())
			throw new IOException(
					String.format(
							Intl.intl("The number of quantities (%d) does not match the number of units (%d)."), 
							d_quantities.size(), d_units.size()));

		try {
			// The moved row was read before the loop, so it is checked against the label count
			// here.
			if (firstRow != null)
				validateDataRow(firstRow, expected, nline);
			while (reader.ready()) {
				List<Double> values = parseValues(reader, nline);
				validateDataRow(values, expected, nline);
				valueLists.add(values);
			}
		} catch (Throwable t) {
			// nline holds the number of the last line read, so a bad data row is reported with its
			// own line.
			throw new IOException(String.format(Intl.intl("[Line %d] %s"), nline[0], 
					t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.getMessage()));
		}

		close(reader);

		d_values = theUtil.toArray(valueLists, List.class);
	}

	private static void validateDataRow(List<Double> values, int expected, int[] nline) throws IOException {
		if (values.size() != expected)
			throw new IOException(String.format(Intl
					.intl("Invalid number of data values. Expected: %d, Found: %d"), expected, values.size()));
	}
	
	/**
	 * Reload from the file on disk
	 */
	public TimeHistoryData refresh() throws IOException {
		// Builds a fresh instance; this one keeps its old data.
		return new TimeHistoryData(d_tcFile);
	}
	
	/**
	 * Returns null as soon as any field is not a number; an empty list comes back as an empty row,
	 * not null.
	 */
	private List<Double> convertToDataRow(List<String> vals) {
		final List<Double> data = new ArrayList<Double>(vals.size());
		try {
			for (String val : vals)
					data.add(Double.valueOf(val));
		} catch (NumberFormatException e) {
			return null;
		}	
		return data;
	}

	private void close(BufferedReader file) {
		try {
			file.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public List<String> getLabels() {
		return d_labels;
	}

	public List<String> getQuantities() {
		return d_quantities;
	}

	public List<String> getUnits() {
		return d_units;
	}

	/**
	 * ts is a zero-based row index below getNumValues.
	 */
	public List<Double> getValues(int ts) {
		return d_values[ts];
	}

	public int getNumValues() {
		return d_values.length;
	}

	private int parseNTC(BufferedReader reader, int nline[]) throws IOException {
		int val = Integer.parseInt(reader.readLine().replaceAll(" ", ""));
		nline[0]++;
		return val;
	}

	private boolean isUINT(String str) {
		// Whole-string match of one or more digits; callers strip spaces first.
		return str.matches("\\d+");
	}

	private List<String> parseLabels(BufferedReader reader, int nline[])
			throws IOException {
		List<String> labels = new ArrayList<String>();
		String line = reader.readLine();
		nline[0]++;

		// Each parsed label is trimmed; the label count sets the field count every other row must
		// match.
		List<String> vals = CSVLineParser.parse(line, ",", "''\"\"");
		for (String val : vals)
			labels.add(val.trim());

		return labels;
	}

	/**
	 * Keeps empty fields before, between and after commas, so "a,,b," gives [a, "", b, ""] and
	 * ",x" gives ["", x].
	 */
	private List<String> parseQuantities(BufferedReader reader, int nline[])
			throws IOException {
		List<String> quans = new ArrayList<String>();
		String line = reader.readLine();
		nline[0]++;

		// get the line of quantities
		// have to check if numerical data
		if (isUINT(line.replaceAll(" ", ""))) { // is number of time channels
			// read quantities line
			line = reader.readLine();
			nline[0]++;
		}

		line = line.trim();
		StringTokenizer strTok = new StringTokenizer(line, ",", true);
		String tok = null;
		String lastTok = null;

		while (strTok.hasMoreTokens()) {
			tok = strTok.nextToken();
			tok = tok.trim();

			// build quantities
			if (lastTok == null && tok.equals(",")) {
				quans.add("");
			} else if (lastTok == null && !tok.equals(",")) {
				quans.add(tok);
			} else if (lastTok.equals(",") && tok.equals(",")) {
				quans.add("");
			} else if (lastTok.equals(",") && !tok.equals(",")) {
				quans.add(tok);
			}

			lastTok = tok;
		}

		if (lastTok.equals(","))
			quans.add("");

		return quans;
	}

	private List<String> parseUnits(BufferedReader reader, int nline[])
			throws IOException {
		List<String> units = new ArrayList<String>();
		String line = reader.readLine();
		nline[0]++;

		// split keeps trailing empty fields, so empty trailing units still count in the size
		// check.
		String[] vals = line.split(",", -1);

		for (int i = 0; i < vals.length; i++)
			units.add(vals[i].trim());

		return units;
	}

	/**
	 * Spaces are removed before splitting, and split without a limit drops trailing empty fields,
	 * so "1,2," yields two values. An empty inner field, as in "1,,2", fails to parse and is
	 * reported with its line.
	 */
	private List<Double> parseValues(BufferedReader reader, int nline[])
			throws IOException {
		List<Double> values = new ArrayList<Double>();
		String line = reader.readLine().replaceAll(" ", "");
		nline[0]++;
		String[] vals = line.split(",");

		for (int i = 0; i < vals.length; i++)
			values.add(Double.valueOf(vals[i]));

		return values;
	}
}
