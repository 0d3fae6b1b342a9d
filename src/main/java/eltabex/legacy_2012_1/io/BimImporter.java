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
 * The BimImporter provides a simple mechanism for importing files
 * from simple BIM models. This relies upon 
 * a simple text file format.
 */
public class BimImporter
{
    /**
     * The current part type is group information.
     */
    private static final int PT_GROUPS 			= 0;
    
    /**
     * The current part type is material information.
     */
    private static final int PT_MATERIALS 		= 1;
    
    /**
     * The current part type is wall information.
     */
    private static final int PT_WALLS 			= 2;
    
    /**
     * The current part type is slab information.
     */
    private static final int PT_SLABS 			= 3;
    
    /**
     * The current part type is info on furnishings.
     */
    private static final int PT_FURNISHINGS 	= 4;
    
    /**
     * The current file part is on holes.
     */
    private static final int PT_HOLES          = 5;
    
    /**
     * Opens a serialized bim model file
     * @param ser
     * @param filename
     * @throws IOException
     */
    public static void open(Serialized ser, String filename) throws IOException
    {
        Surface defSurf  = ser.surfmgr.get(PredefSurf.INERT.name());
        
        // Until the first section header, partType stays -1, so no case matches and any data lines
        // before a header are ignored.
        int partType 	 = -1; 
        int lineno 		 = 0;
        // An IdentityHashMap keys groups by instance, so two groups with the same name and equal
        // contents still keep separate parent ids. Iteration order is unspecified, so the order of
        // children and roots may differ from file order.
        Map<ModelComposite, Integer> groupParentMap = new IdentityHashMap<ModelComposite, Integer>();
        List<ModelComposite> groups = new ArrayList<ModelComposite>();
        List<Surface> surfaces      = new ArrayList<Surface>();
        List<FDSObject> walls 	    = new ArrayList<FDSObject>();
        List<FDSObject> holes 	    = new ArrayList<FDSObject>();
        List<FDSObject> furnishings = new ArrayList<FDSObject>();
        List<FDSObject> slabs 	    = new ArrayList<FDSObject>();
        
        try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
            for(;;) {
                String line = r.readLine();
                if (line == null)
                    break;
                lineno++;
                line = line.trim();
                if (line.equals("[groups]")) {
                    partType = PT_GROUPS;
                } else if (line.equals("[materials]")) {
                    partType = PT_MATERIALS;
                } else if (line.equals("[walls]")) {
                    partType = PT_WALLS;
                } else if (line.equals("[slabs]")) {
                    partType = PT_SLABS;
                } else if (line.equals("[furnishings]")) {
                    partType = PT_FURNISHINGS;
                } else if (line.equals("[holes]")) {
                    partType = PT_HOLES;
                } else {
                    // Blank lines are skipped in every section. Headers must match exactly after
                    // trimming, and the match is case sensitive.
                    if (line.length() > 0) {
                        switch(partType) {
                        case PT_GROUPS: {
                            ModelComposite group = parseGroup(line, groupParentMap);
                            if (group != null) {
                                groups.add(group);
                            }
                            break;
                        }
                        case PT_MATERIALS: {
                            Surface surf = parseMaterial(line);
                            if (surf != null) {
                                surfaces.add(surf);
                            }
                            break;
                        }
                        case PT_WALLS: {
                            FDSObject obj = parseSolid(line, groups, defSurf, surfaces);
                            if (obj != null) {
                                walls.add(obj);
                            }
                            break;
                        }
                        case PT_SLABS:  {
                            FDSObject obj = parseSolid(line, groups, defSurf, surfaces);
                            if (obj != null) {
                                slabs.add(obj);
                            }
                            break;
                        }
                        case PT_FURNISHINGS: {
                            FDSObject obj = parseSolid(line, groups, defSurf, surfaces);
                            if (obj != null) {
                                furnishings.add(obj);
                            }
                            break;
                        }
                        case PT_HOLES: {
                            FDSObject obj = parseHole(line, groups);
                            if (obj != null) {
                                holes.add(obj);
                            }
                            break;
                        }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The reader error is rethrown with the 1-based number of the last line read. The
            // cause is not chained, so only its message survives.
            throw new IOException(String.format(Intl
                    .intl("Error on line %d: %s"), lineno, e.getMessage()));
        }
        
        // wire up the groups together        
        List<ModelComposite> rootGroups = new ArrayList<ModelComposite>();
        // Parent links are resolved only after the whole file is read, because a group line may
        // name a parent that appears later. A parent id of -1 marks a root group, and only root
        // groups reach the model; every other group is reachable through its parent. The id
        // indexes groups in line order, since the leading id of each group line is read and
        // dropped, so ids must be 0-based and contiguous or the wrong group or an
        // IndexOutOfBoundsException results.
        for(Map.Entry<ModelComposite, Integer> entry: groupParentMap.entrySet()) {
            if (entry.getValue() == -1) {
                rootGroups.add(entry.getKey());
            } else {
                groups.get(entry.getValue()).add(entry.getKey());
            }
        }
        
        ser.surfmgr.addAll(surfaces);
        ser.obstructions.addAll(rootGroups);
    }
    
    /**
     * Creates a stream tokenizer for the given string.
     * @param line
     * @return
     */
    private static StreamTokenizer newTokenizer(String line)
    {       
        StreamTokenizer tok = new StreamTokenizer(new StringReader(line));
        tok.eolIsSignificant(false);
        tok.lowerCaseMode(false);
        tok.parseNumbers();
        // Names must be double-quoted; readString fails on a bare word because the token type it
        // expects is the quote character. Numbers arrive as doubles, so readInt truncates, for
        // example 2.9 becomes 2.
        tok.quoteChar('"');
        return tok;
    }
    
    /**
     * Checks for the given token. If the given token is not found at the
     * stream position an exception is thrown.
     * @param tok
     * @param expectedType
     * @throws IOException
     */
    private static void checkToken(StreamTokenizer tok, int expectedType) throws IOException
    {
        int type = tok.nextToken();
        if (type != expectedType) {
            throw new IOException(Intl.intl("Could not read file"));
        }
    }
    
    /**
     * Reads a string from the currently positioned stream. 
     * Skips the delimiter.
     * @param tok
     * @return
     * @throws IOException
     */
    private static String readString(StreamTokenizer tok) throws IOException
    {
        checkToken(tok, '"');
        return tok.sval;
    }
    
    /**
     * Reads a double from the currently positioned stream.
     * @param tok
     * @return
     * @throws IOException
     */
    private static double readDouble(StreamTokenizer tok) throws IOException
    {        
        checkToken(tok, StreamTokenizer.TT_NUMBER);
        return tok.nval;
    }
    
    /**
     * Reads an int from the currently positioned stream.
     * @param tok
     * @return
     * @throws IOException
     */
    private static int readInt(StreamTokenizer tok) throws IOException
    {
        checkToken(tok, StreamTokenizer.TT_NUMBER);
        return (int)tok.nval;
    }
    
    /**
     * Skips a character in a stream
     * @param tok
     * @param c
     * @throws IOException
     */
    private static void skipChar(StreamTokenizer tok, char c) throws IOException
    {
        checkToken(tok, c);
    }
    
    /**
     * Parses out the given situation of group information.
     * @param line
     * @throws IOException 
     */
    private static ModelComposite parseGroup(String line, Map<ModelComposite, Integer> groupParentMap) throws IOException
    {        
        StreamTokenizer tok = newTokenizer(line);
        
        // The leading record id is required syntax but is not used; position in the list serves as
        // the id instead.
        readInt(tok);
        skipChar(tok, ':');
        int  parentid    = readInt(tok);
        String name = readString(tok);
        
        ModelComposite group = new ModelComposite(name);
        groupParentMap.put(group, parentid);
        return group;
    }
    
    /**
     * Parses out the given situation of material information.
     * @param line
     * @throws IOException 
     */
    private static Surface parseMaterial(String line) throws IOException
    {      
        
        StreamTokenizer tok = newTokenizer(line);
        
        readInt(tok);
        skipChar(tok, ':');
        String name = readString(tok);
        
        return new Surface(name);
    }
    /**
     * Reads a geometry from the given stream. 
     * @param tok
     * @return
     * @throws IOException
     */
    private static AABoxGeom readGeom(StreamTokenizer tok) throws IOException
    {
        // Coordinates are in min/max pairs per axis (x, then y, then z) and are regrouped here
        // into the two corner points.
        double minx = readDouble(tok);
        double maxx = readDouble(tok);
        double miny = readDouble(tok);
        double maxy = readDouble(tok);
        double minz = readDouble(tok);
        double maxz = readDouble(tok);
        
        return new AABoxGeom(new Point3d(minx,miny,minz), new Point3d(maxx,maxy,maxz), 0);
    }
    
    /**
     * Parses out information from the stream about a solid object.
     * @param line
     * @param groups
     * @return
     */
    private static FDSObject parseSolid(String line, List<ModelComposite> groups,
                Surface defSurf, List<Surface> surfaces) throws IOException
    {
        StreamTokenizer tok = newTokenizer(line);
        
        readInt(tok);
        skipChar(tok, ':');
        int  parentid    = readInt(tok);
        String name = readString(tok);
        int matlid  = readInt(tok);
        
        AABoxGeom geom = readGeom(tok);
        // A material id indexes surfaces in [materials] line order, which means materials must
        // come before any solid that uses them. An id of -1 selects the inert default surface.
        Surface surf   = (matlid != -1) ? surfaces.get(matlid) : defSurf;
        
        FDSObject obj = new Obstruction(name, geom, new Surface[]{surf});
                
        // A solid with no parent group is built and then dropped, so it never enters the model.
        // Solids are attached to their group as they are parsed, which requires the [groups]
        // section to come earlier in the file.
        if (parentid != -1) {
            groups.get(parentid).add(obj);
            return obj;
        } else {
            return null;
        }
    }
    
    /**
     * Parses out information from a stream about a hole.
     * @param line
     * @param groups
     * @return
     * @throws IOException
     */
    private static FDSObject parseHole(String line, List<ModelComposite> groups) throws IOException
    {
        StreamTokenizer tok = newTokenizer(line);
        
        readInt(tok);
        skipChar(tok, ':');
        int  parentid    = readInt(tok);
        String name = readString(tok);
        AABoxGeom geom = readGeom(tok);
        FDSObject obj = new Hole(name, geom);
        
        // the hole is attached to its parent group
        if (parentid != -1) {
            groups.get(parentid).add(obj);
            return obj;
        } else {
            return null;
        }
    }
}
