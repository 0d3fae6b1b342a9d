package eltabex.legacy_2012_1.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;

/**
 * Imports a model file (.bim).
 */
public class BimImporter {
	private static final int PT_GROUPS = 0;
	private static final int PT_MATERIALS = 1;
	private static final int PT_WALLS = 2;
	private static final int PT_SLABS = 3;
	private static final int PT_FURNISHINGS = 4;
	private static final int PT_HOLES = 5;
	
	/**
	 * Open the bim file.
	 * @param ser Domain object
     * @param filename Identifier of a bim to open
	 */
	public static void open(Serialized ser, String filename) throws IOException {
		// Solids with material id -1 get this inert surface.
		Surface defSurf = ser.surfmgr.get(PredefSurf.INERT.name());
		// -1 means no section header has been seen yet; lines before one match no case and are
		// ignored.
		int parseType = -1;
		Map<ModelComposite, Integer> groupParentMap = new IdentityHashMap<>();
		List<ModelComposite> groups = new ArrayList<>();
		List<Surface> surfaces = new ArrayList<>();
		List<FDSObject> walls = new ArrayList<FDSObject>(), holes = new ArrayList<FDSObject>(),
						furnishings = new ArrayList<FDSObject>(), slabs = new ArrayList<FDSObject>();
		int lineno = 0;
		
		try(BufferedReader reader = new BufferedReader(new FileReader(filename))) {
			String line;
			while((line = reader.readLine()) != null) {
				// Counted before parsing so the error message names the line that failed.
				++lineno;
				line = line.trim();
				if(line.equals("[groups]")) {
					parseType = PT_GROUPS;
				} else if(line.equals("[materials]")) {
					parseType = PT_MATERIALS;
				} else if(line.equals("[walls]")) {
					parseType = PT_WALLS;
				} else if(line.equals("[slabs]")) {
					parseType = PT_SLABS;
				} else if(line.equals("[furnishings]")) {
					parseType = PT_FURNISHINGS;
				} else if(line.equals("[holes]")) {
					parseType = PT_HOLES;
				} else if(line.length() > 0) {
					switch(parseType) {
						case PT_GROUPS:
							ModelComposite group = parseGroup(line, groupParentMap);
							if(group != null){
								groups.add(group);
							}
							break;
						case PT_HOLES:
							FDSObject obj = parseHole(line, groups);
							if(obj != null) {
								holes.add(obj);
							}
							break;
						case PT_MATERIALS:
							Surface surf = parseMaterial(line);
							if(surf != null) {
								surfaces.add(surf);
							}
							break;
						case PT_WALLS:
							obj = parseSolid(line, groups, defSurf, surfaces);
							if(obj != null) {
								walls.add(obj);
							}
							break;
						case PT_FURNISHINGS:
							obj = parseSolid(line, groups, defSurf, surfaces);
							if(obj != null) {
								furnishings.add(obj);
							}
							break;
						case PT_SLABS:
							obj = parseSolid(line, groups, defSurf, surfaces);
							if(obj != null) {
								slabs.add(obj);
							}
							break;
					}
				}
			}
		} catch(IOException e) {
			// Rewraps read and parse errors with the line number; the original stack trace is not
			// kept.
			throw new IOException(String.format(Intl.intl("Error on line %d: %s"), lineno, e.getMessage()));
		}
		
		// Pro-actively link up all of the groups
		List<ModelComposite> rootGroups = new ArrayList<>();
		// Parent ids are indices into the groups list in file order, so they only resolve once all
		// groups are read; -1 marks a root group.
		for(Map.Entry<ModelComposite, Integer> entry : groupParentMap.entrySet()) {
			if(entry.getValue() == -1) {
				rootGroups.add(entry.getKey());
			} else {
				groups.get(entry.getValue()).add(entry.getKey());
			}
		}
		
		ser.surfmgr.addAll(surfaces);
		// Only root groups are added to the model; child groups and solids reach it through their
		// parents.
		ser.obstructions.addAll(rootGroups);
	}

	private static StreamTokenizer newTokenizer(String line) {
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(line));
		tokenizer.eolIsSignificant(false);
		tokenizer.lowerCaseMode(false);
		// Numbers come back as doubles; integer fields are truncated by readInt.
		tokenizer.parseNumbers();
		tokenizer.quoteChar('"');
		return tokenizer;
	}
	
	private static void checkToken(StreamTokenizer tok, int expectedType) throws IOException {
		int type = tok.nextToken();
		if(type != expectedType) {
			throw new IOException(Intl.intl("Could not read file"));
		}
	}
	
	private static String readString(StreamTokenizer tok) throws IOException {
		checkToken(tok, '"');
		return tok.sval;
	}
	
	private static double readDouble(StreamTokenizer tok) throws IOException {
		checkToken(tok, StreamTokenizer.TT_NUMBER);
		return tok.nval;
	}
	
	private static int readInt(StreamTokenizer tok) throws IOException {
		checkToken(tok, StreamTokenizer.TT_NUMBER);
		return (int) tok.nval;
	}
	
	private static void skipChar(StreamTokenizer tok, char c) throws IOException {
		checkToken(tok, c);
	}
	
	private static ModelComposite parseGroup(String line, Map<ModelComposite, Integer> groupParentMap) throws IOException {
		StreamTokenizer tok = newTokenizer(line);
		readInt(tok); // groupid
		skipChar(tok, ':');
		int parentid = readInt(tok);
		String name = readString(tok);
		ModelComposite group = new ModelComposite(name);
		// The leading group id is skipped, so a parent id works only if it equals the group's
		// position in the [groups] section.
		groupParentMap.put(group, parentid);
		return group;
	}
	
	private static Surface parseMaterial(String line) throws IOException {
		StreamTokenizer tok = newTokenizer(line);
		readInt(tok); // matlid
		skipChar(tok, ':');
		String name = readString(tok);
		Surface surf = new Surface(name);
		return surf;
	}
	
	private static AABoxGeom readGeom(StreamTokenizer tok) throws IOException {
		double minx = readDouble(tok);
		double maxx = readDouble(tok);
		double miny = readDouble(tok);
		double maxy = readDouble(tok);
		double minz = readDouble(tok);
		double maxz = readDouble(tok);
		
		return new AABoxGeom(new Point3d(minx, miny, minz), new Point3d(maxx, maxy, maxz), 0);
	}
	
	private static FDSObject parseSolid(String line, List<ModelComposite> groups, Surface defSurf, List<Surface> surfaces) throws IOException {
		StreamTokenizer tok = newTokenizer(line);
		readInt(tok); // geomid
		skipChar(tok, ':');
		
		int parentid = readInt(tok);
		String name = readString(tok);
		int matlid = readInt(tok);
		AABoxGeom geom = readGeom(tok);
		
		// Material ids index the materials in the order read, so the [materials] section must come
		// before any solid that uses it.
		Surface surf = matlid != -1 ? surfaces.get(matlid) : defSurf;
		FDSObject obj = new Obstruction(name, geom, new Surface[] { surf });
		
		// Solids without a parent are not added anywhere and are dropped from the model.
		if(parentid != -1) {
			// Groups must already be read; a parent id past the groups read so far throws
			// IndexOutOfBoundsException, which is not rewrapped with a line number.
			groups.get(parentid).add(obj);
			return obj;
		}
		return null;
	}

	private static FDSObject parseHole(String line, List<ModelComposite> groups) throws IOException {
		StreamTokenizer tok = newTokenizer(line);
		readInt(tok); // geomid
		skipChar(tok, ':');
		
		int parentid = readInt(tok);
		String name = readString(tok);
		AABoxGeom geom = readGeom(tok);
		
		FDSObject obj = new Hole(name, geom);
		
		// Holes without a parent are dropped, as with solids.
		if(parentid != -1) {
			groups.get(parentid).add(obj);
			return obj;
		}
		return null;
	}
}
