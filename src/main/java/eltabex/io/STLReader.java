/*
 * Loads an STL triangle file and splits it into meshes of vertex-connected triangles. The
 * constructor picks a format by trying the ASCII reader first and falling back to the binary one.
 * Both readers stream triangles through readNext and pass every vertex through finalize, which
 * applies the optional transform and welds nearby points onto one shared instance. read must run
 * before getGeometry: it fills the triangle list that getGeometry groups by shared vertices and
 * turns into indexed meshes, and until then that list is empty. read closes the underlying stream
 * once the reader returns null.
 */
package eltabex.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.Intl;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.io.IOUtil;
import thunderheadeng.util.LinkedIdentityHashSet;

public class STLReader {
	public enum Type {
		ASCII,
		BINARY;
	}
	
	/**
	 * Shared contract: readNext yields triangles in file order and returns null once none remain.
	 */
	private static interface ITriReader {
		public Triangle readNext() throws IOException;
		public String getName();
		public int getSizeHint();
		public void close() throws IOException;
	}
	
	/**
	 * Signals only that the file is not in this reader's format, so getReader can try the next
	 * format; genuine read failures stay IOExceptions.
	 */
	private static class InvalidSTLReaderException extends Exception {
		private static final long serialVersionUID = 4242355089218497348L;		
	}
	
	private abstract static class ATriReader implements ITriReader {
		private final Options d_options;
		/**
		 * Maps a point rounded to the weld tolerance to the first point seen with that rounding;
		 * null when weldTol is zero or negative, which turns welding off.
		 */
		private final Map<Point3d, Point3d> d_pointMap;
		
		public ATriReader(Options options) {
			d_options = options;
			d_pointMap = (d_options.weldTol > 0) ? new HashMap<Point3d, Point3d>() : null;
		}
		
		/**
		 * The transform runs before rounding, so welding compares points in transformed
		 * coordinates. With welding on, if two vertices round to the same key, the second call
		 * returns the instance stored by the first. The triangles then share one Point3d, so
		 * isValid and separateTris treat them as the same vertex.
		 */
		protected Point3d finalize(Point3d p) {
			if (d_options.lwXform != null)
				d_options.lwXform.transform(p);

			if (d_pointMap != null) {
				final Point3d rp = Util3D.round(p, d_options.weldTol);
				Point3d existing = d_pointMap.get(rp);
				if (existing == null) {
					existing = p;
					d_pointMap.put(rp, p);					
				} else
					p = existing;
			}
			
			return p;
		}
	}
	
	private static class BinaryTriReader extends ATriReader {
		private static final int HEADER_LEN = 80;
		
		private final byte[] d_header;
		private final DataInput d_is;
		private final int d_numTris;
		private int d_currTri;
		private float[] d_buffer; 
		
		/**
		 * Reads the 80-byte header and then the triangle count, closing the stream on any failure
		 * so a rejected or broken file leaves nothing open.
		 */
		public BinaryTriReader(File file, Options options) throws IOException, InvalidSTLReaderException {
			super(options);
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				d_header = new byte[HEADER_LEN];
				int numRead = is.read(d_header);
				// A file shorter than the header cannot be binary STL, so it is rejected as a
				// format mismatch rather than an I/O error.
				if (numRead < HEADER_LEN) {
					is.close();
					throw new InvalidSTLReaderException();
				}
				
				d_is = IOUtil.constructNativeDataInput(is);
				// This count from the file bounds readNext and also serves as the size hint.
				d_numTris = d_is.readInt();
				d_currTri = 0;
				d_buffer = new float[3];
			} catch (IOException e) {
				is.close();
				throw e;
			}
		}
		
		@Override
		public void close() throws IOException {
			if (d_is instanceof Closeable)
				((Closeable)d_is).close();
		}

		@Override
		public String getName() {
			return "";
		}

		@Override
		public int getSizeHint() {
			return d_numTris;
		}

		@Override
		public Triangle readNext() throws IOException {
			// Stops after the count given in the file, whatever bytes follow.
			if (d_currTri >= d_numTris)
				return null;
			++d_currTri;
			// Each record holds a normal, three vertices and a 2-byte attribute; the normal is
			// read into the buffer and discarded so the stream stays aligned on the next record.
			readREAL32(d_buffer); // skip normal
			Point3d p1 = readPoint();
			Point3d p2 = readPoint();
			Point3d p3 = readPoint();
			d_is.readShort(); // ignore attrib
			return new Triangle(p1, p2, p3);
		}
		
		private void readREAL32(float[] data) throws IOException {
			data[0] = d_is.readFloat();
			data[1] = d_is.readFloat();
			data[2] = d_is.readFloat();
		}

		private Point3d readPoint() throws IOException {
			readREAL32(d_buffer);
			// d_buffer is reused for every read, so its values go into a new point before the next
			// read overwrites them.
			return finalize(new Point3d(d_buffer[0], d_buffer[1], d_buffer[2]));
		}
	}
	
	private static class AsciiTriReader extends ATriReader {
		private static final String SOLID = "solid";
		private static final String FACET = "facet";
		private static final String NORMAL = "normal";
		private static final String OUTER = "outer";
		private static final String LOOP = "loop";
		private static final String VERTEX = "vertex";
		private static final String ENDLOOP = "endloop";
		private static final String ENDFACET = "endfacet";
		private static final String ENDSOLID = "endsolid";

		private final String d_name;

		/**
		 * One-token lookahead: after the title and after each facet, it holds the token that
		 * decides whether another facet follows or the solid ends.
		 */
		private String d_nextKeyword;
		private final StringBuilder d_tempStringBuilder = new StringBuilder();
		private final BufferedReader d_reader;
		private int d_lineCount; // zero indexed
		private int d_tokenLine; // line of the last token, zero indexed
		
		/**
		 * Rejects the file as not ASCII unless the first token is solid and the title ends at
		 * facet or endsolid. For example, a title scan that runs to end of file leaves an empty
		 * keyword, and getReader then tries the file as binary. The reader is closed on either
		 * kind of failure.
		 */
		public AsciiTriReader(File file, Options options) throws IOException, InvalidSTLReaderException {
			super(options);
			d_reader = new BufferedReader(new FileReader(file));
			d_lineCount = 0;
			try {
				final String header = readNextToken();
				if (!header.equals(SOLID))
					throw new InvalidSTLReaderException();
				d_name = readTitle();
				if (!(d_nextKeyword.equals(FACET) || d_nextKeyword.equals(ENDSOLID)))
					throw new InvalidSTLReaderException();
			} catch (IOException e) {
				d_reader.close();
				throw e;
			} catch (InvalidSTLReaderException e) {
				d_reader.close();
				throw e;
			}
		}
		
		@Override
		public void close() throws IOException {
			if (d_reader != null)
				d_reader.close();
		}

		@Override
		public String getName() {
			return d_name;
		}

		@Override
		public int getSizeHint() {
			return -1;
		}

		@Override
		public Triangle readNext() throws IOException {
			// An ASCII solid declares no count, so endsolid is the only end marker; end of file
			// instead yields an empty token, which the facet check reports as an unexpected
			// keyword.
			if (d_nextKeyword.equals(ENDSOLID)) {
				return null;
			}
			
			checkKeyword(d_nextKeyword, FACET);

			readNextKeyword(NORMAL);
			// The normal's three numbers must parse but are then dropped.
			readNormal();

			readNextKeywords(OUTER, LOOP);

			final Point3d p1 = readPoint();
			final Point3d p2 = readPoint();
			final Point3d p3 = readPoint();

			readNextKeyword(ENDLOOP);
			readNextKeyword(ENDFACET);

			// Loads the lookahead for the next call.
			d_nextKeyword = readNextToken();

			return new Triangle(p1, p2, p3);
		}

		private void readNormal() throws IOException {
			readDouble();
			readDouble();
			readDouble();
		}

		private Point3d readPoint() throws IOException {
			readNextKeyword(VERTEX);
			return finalize(new Point3d(readDouble(), readDouble(), readDouble()));
		}

		/**
		 * A parse failure is rethrown as an IOException carrying the line of the offending token.
		 */
		private double readDouble() throws IOException {
			String token = readNextToken();
			
			try {
				return Double.parseDouble(token);
			} catch (NumberFormatException e) {
				throw exc(e.getLocalizedMessage());
			}
		}

		private void readNextKeywords(String... keywords) throws IOException {
			for (String keyword : keywords)
				readNextKeyword(keyword);
		}

		private void readNextKeyword(String keyword) throws IOException {
			String token = readNextToken();
			checkKeyword(token, keyword);
		}

		private void checkKeyword(String token, String expected)
				throws IOException {
			if (!token.equals(expected)) {
				String err = String
						.format(Intl
								.intl("Unexpected keyword, \"%1$s\".  Expected \"%2$s\"."),
								token, expected);
				throw exc(err);
			}
		}
		
		private IOException exc(String error) {
			// d_tokenLine is zero-based, so one is added for the message.
			return new IOException(String.format(Intl.intl("Error on line %d: %s"), d_tokenLine + 1, error));
		}

		/**
		 * Splits on space, tab, CR and LF, counting each LF as a new line. A token's line is taken
		 * from its first character, so newlines read after it do not change its reported line.
		 * Returns an empty string at end of file.
		 */
		private String readNextToken() throws IOException {
			d_tempStringBuilder.setLength(0);
			int nextChar;
			while ((nextChar = d_reader.read()) != -1) {
				char c = (char) nextChar;

				if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
					if (c == '\n')
						d_lineCount++;
					
					// Leading whitespace is skipped; the first whitespace after a token ends it
					// and is consumed.
					if (d_tempStringBuilder.length() > 0)
						break;
				} else {
					if (d_tempStringBuilder.length() == 0)
						d_tokenLine = d_lineCount;
					d_tempStringBuilder.append(c);
				}
			}

			return d_tempStringBuilder.toString();
		}

		/**
		 * Collects words up to the first facet or endsolid; each word is prefixed by a space, so a
		 * named title starts with " " until it is trimmed.
		 */
		private String readTitle() throws IOException {
			String accumulatedName = "";
			d_nextKeyword = readNextToken();
			while (!d_nextKeyword.equals(FACET)
					&& !d_nextKeyword.equals(ENDSOLID)
					&& !d_nextKeyword.isEmpty()) {
				accumulatedName += " " + d_nextKeyword;
				d_nextKeyword = readNextToken();
			}
			return accumulatedName.trim();
		}
	}
	
	public static class Options {
		public final Matrix4d lwXform;
		public final double weldTol;

		public Options(Matrix4d lwXform, double weldTol) {
			this.lwXform = lwXform;
			this.weldTol = weldTol;
		}
	}
	
	/**
	 * Caps the initial list capacity, since the binary count comes straight from the file.
	 */
	private static final int MAX_TRI_ALLOC = 2000000; 
	
	private final Options d_options;
	private final ITriReader d_reader;
	/**
	 * Stays empty until read runs, so getGeometry called before read yields no meshes.
	 */
	private List<Triangle> d_tris = Collections.emptyList();

	public STLReader(File file, Options options) throws IOException {
		d_options = options;
		d_reader = getReader(file);
	}

	/**
	 * ASCII goes first because the binary reader accepts any file long enough to hold the header
	 * and count, ASCII files included. An IOException from either constructor propagates without
	 * trying the other format.
	 */
	private ITriReader getReader(File file) throws IOException {
		ITriReader reader = null;
		try {
			reader = new AsciiTriReader(file, d_options);
			return reader;
		} catch (InvalidSTLReaderException e) {
			// not ASCII, try binary
		}
		
		try {
			reader = new BinaryTriReader(file, d_options);
			return reader;
		} catch (InvalidSTLReaderException e) {
			// not binary either
		}
		
		final String errMsg = String.format(Intl.intl("Could not determine if STL file was binary or ASCII format."));
		throw new IOException(errMsg);
	}
	
	public Type getType() {
		// Any reader that is not the ASCII one is reported as binary.
		return d_reader instanceof AsciiTriReader ? Type.ASCII : Type.BINARY;
	}

	public void read() throws IOException {
		int sizeHint = d_reader.getSizeHint();
		if (sizeHint > MAX_TRI_ALLOC)
			sizeHint = MAX_TRI_ALLOC;
		// ASCII readers report -1, so they start with a default-sized list.
		d_tris = sizeHint > 0 ? new ArrayList<Triangle>(sizeHint) : new ArrayList<Triangle>();
		while (readNextTri()) ;
		d_reader.close();
	}

	private boolean readNextTri() throws IOException {
		final Triangle tri = d_reader.readNext();
		if (tri == null)
			return false;
		
		// Triangles with two equal corners are degenerate; they are logged to standard error and
		// dropped, and reading continues.
		if (isValid(tri))
			d_tris.add(tri);
		else
			System.err.printf("Found invalid triangle: [%s, %s, %s]%n", tri.p1, tri.p2, tri.p3);
		
		return true;
	}

	private static boolean isValid(Triangle tri) {
		// Uses Point3d equality, so corners that welding collapsed onto one point also count as
		// equal.
		return !tri.p1.equals(tri.p2) && !tri.p1.equals(tri.p3) && !tri.p2.equals(tri.p3);
	}

	public String getName() {
		return d_reader.getName();
	}

	public List<? extends IGeom> getGeometry() {
		// Each connected group becomes its own mesh, in the order the groups were found.
		final List<List<Triangle>> sepTris = separateTris(d_tris);
		final List<IGeom> result = new ArrayList<IGeom>(sepTris.size());
		for (List<Triangle> tris : sepTris)
			result.add(toMesh(tris));
		return result;
	}

	/**
	 * Groups triangles into components linked by shared vertices, not edges, so two triangles
	 * touching at one corner land in the same group. Vertices match by Point3d equality, so
	 * without welding only exactly equal coordinates connect.
	 */
	private static List<List<Triangle>> separateTris(List<Triangle> tris) {
		// Build connectivity
		final Map<Point3d, List<Triangle>> pointAdjMap = new HashMap<Point3d, List<Triangle>>();
		for (Triangle tri : tris) {
			for (int n = 0; n < 3; ++n) {
				final Point3d p = tri.getPoint(0, n);
				List<Triangle> pAdj = pointAdjMap.get(p);
				if (pAdj == null) {
					pAdj = new ArrayList<Triangle>(2);
					pointAdjMap.put(p, pAdj);
				}
				pAdj.add(tri);
			}
		}

		// Separate tris
		final List<List<Triangle>> result = new ArrayList<List<Triangle>>();
		// Triangles not yet assigned to a group; every pass removes at least its seed from this
		// set, so the loop ends.
		final Set<Triangle> openTris = new LinkedIdentityHashSet<Triangle>(tris);
		while (!openTris.isEmpty()) {
			final Triangle seed = openTris.iterator().next();
			final List<Triangle> triList = getConnectedTris(seed, pointAdjMap, openTris);
			assert !triList.isEmpty();
			result.add(triList);
		}

		return result;
	}

	/**
	 * Depth-first flood fill with an explicit stack. Removing a triangle from availTris when it is
	 * pushed marks it as visited, so each triangle is pushed and added once. Every vertex of an
	 * input triangle has an entry in pointAdjMap, so the lookup never comes back null.
	 */
	private static List<Triangle> getConnectedTris(Triangle seed, Map<Point3d, List<Triangle>> pointAdjMap, Set<Triangle> availTris) {
		final List<Triangle> result = new ArrayList<>();
		final Deque<Triangle> open = new ArrayDeque<Triangle>();
		open.push(seed);
		availTris.remove(seed);

		while (!open.isEmpty()) {
			final Triangle tri = open.pop();
			result.add(tri);
			for (int m = 0; m < 3; ++m) {
				final Point3d p = tri.getPoint(0, m);
				final List<Triangle> adjTris = pointAdjMap.get(p);
				for (Triangle adjTri : adjTris) {
					if (adjTri != tri && availTris.remove(adjTri)) {
						open.push(adjTri);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Builds an indexed mesh in which each distinct point gets the index of its first appearance
	 * and every triangle adds three indices. For example, triangles (A,B,C) and (C,B,D) give
	 * points [A,B,C,D] and indices [0,1,2,2,1,3].
	 */
	private static Mesh toMesh(List<Triangle> tris) {
		// get points and tri indexes
		final Map<Point3d, Integer> pmap = new LinkedHashMap<Point3d, Integer>();
		final int[] triIxes = new int[tris.size() * 3];
		int offset = 0;
		for (int m = 0; m < tris.size(); ++m) {
			// all trig points included in tri
			final Triangle tri = tris.get(m);
			triIxes[offset++] = indexOf(tri.p1, pmap);
			triIxes[offset++] = indexOf(tri.p2, pmap);
			triIxes[offset++] = indexOf(tri.p3, pmap);
		}

		final Point3d[] points = pmap.keySet().toArray(new Point3d[pmap.size()]);
		return new Mesh(points, triIxes, (byte) 2, 0);
	}
	
	private static int indexOf(Point3d p, Map<Point3d, Integer> pmap) {
		Integer ix = pmap.get(p);
		if (ix == null) {
			ix = pmap.size(); //  starts at zero
			pmap.put(p, ix);
		}
		return ix;
	}
}
