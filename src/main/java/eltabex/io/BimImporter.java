package eltabex.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.Serialized;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Reads a sectioned text file of groups, materials, walls, slabs, furnishings and holes, and
 * builds the group tree into the model. Each data line starts with an id and a colon. Group and
 * material indexes are their order of appearance in the file, not the ids written on the lines.
 */
public class BimImporter {
   
   // bim sections in bim files
   private static final int PT_GROUPS = 0;
   private static final int PT_MATERIALS = 1;
   private static final int PT_WALLS = 2;
   private static final int PT_SLABS = 3;
   private static final int PT_FURNISHINGS = 4;
   private static final int PT_HOLES = 5;
   
   /**
    * Loads the given bim file. The results of loading are inserted into the given model.
    */
   public static void open(Serialized ser, String filename) throws IOException {
      
      Surface defSurf = ser.surfmgr.get(PredefSurf.INERT);
      // Stays -1 until the first section header, so data lines before any header match no case in
      // the switch and are ignored.
      int parseType = -1;
      
      // collect a list of objects to add once the model is fully constructed
      // each group is mapped to the index of its parent group, which is resolved after the
      //    whole file has been read
      Map<ModelComposite,Integer> groupParentMap = new LinkedIdentityHashMap<>();
      // Indexed by file order; parent ids in later lines index this list, so a group must appear
      // before any solid or hole that names it as parent.
      List<ModelComposite> groups = new ArrayList<>();         // model groups
      List<Surface> surfaces = new ArrayList<>();              // model materials
      List<FDSObject> walls = new ArrayList<>();              // model objects
      List<FDSObject> holes = new ArrayList<>();              // model objects
      List<FDSObject> furnishings = new ArrayList<>();        // model objects
      List<FDSObject> slabs = new ArrayList<>();              // model objects
      // Counts raw lines, blank lines and headers included, so the number in the error message
      // matches the file.
      int lineno = 0; // track line numbers for errors
      
      // read file
      try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
         
         // process the file
         String line;
         while ((line = reader.readLine()) != null) {
            ++lineno;
            
            // crop whitespace
            line = line.trim();
            
            // check for section
            if (line.equals("[groups]")) {
               parseType = PT_GROUPS;
               continue;
            }
            else if (line.equals("[materials]")) {
               parseType = PT_MATERIALS;
               continue;
            }
            else if (line.equals("[walls]")) {
               parseType = PT_WALLS;
               continue;
            }
            else if (line.equals("[slabs]")) {
               parseType = PT_SLABS;
               continue;
            }
            else if (line.equals("[furnishings]")) {
               parseType = PT_FURNISHINGS;
               continue;
            }
            else if (line.equals("[holes]")) {
               parseType = PT_HOLES;
               continue;
            }
            
            // skip blank lines
            if (line.length() <= 0)
               continue;
            
            // parse the line
            switch (parseType) {
            case PT_GROUPS:
               ModelComposite group = parseGroup(line, groupParentMap);
               if (group != null)
                  groups.add(group);
               break;
            case PT_MATERIALS:
               Surface surf = parseMaterial(line);
               if (surf != null)
                  surfaces.add(surf);
               break;
            case PT_WALLS:
               FDSObject obj = parseSolid(line, groups, defSurf, surfaces);
               if (obj != null)
                  walls.add(obj);
               break;
            case PT_SLABS:
               obj = parseSolid(line, groups, defSurf, surfaces);
               if (obj != null)
                  slabs.add(obj);
               break;
            case PT_FURNISHINGS:
               obj = parseSolid(line, groups, defSurf, surfaces);
               if (obj != null)
                  furnishings.add(obj);
               break;
            case PT_HOLES:
               obj = parseHole(line, groups);
               if (obj != null)
                  holes.add(obj);
               break;
            }
           
         }
         
      }
      catch (IOException e) {
         // Any parse or read failure aborts the whole import and is rethrown with the line number;
         // nothing has been added to the model at that point.
         throw new IOException(String.format(Intl.intl("Error on line %d: %s"), lineno, 
               e.getMessage()));
      }
      
      // add to model
      
      // add groups:
      //    ModelComposite is mutable, so we can add children directly to the parents
      List<ModelComposite> rootGroups = new ArrayList<>();
      // Runs after the whole file is read, so a group may name a parent that appears later in the
      // file. The linked map keeps file order, so children are added in the order they were read.
      for (Map.Entry<ModelComposite,Integer> entry: groupParentMap.entrySet()) {
         if (entry.getValue() == -1)
            rootGroups.add(entry.getKey());
         else
            groups.get(entry.getValue()).add(entry.getKey());
      }
      
      ser.surfmgr.addAll(surfaces);
      // Only root groups go into the model; every other group, solid and hole reaches it through
      // its parent. Solids and holes with parent -1 were discarded during parsing.
      ser.obstructions.addAll(rootGroups);
   }
   
   // util
   private static StreamTokenizer newTokenizer(String line) {
      StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(line));
      tokenizer.eolIsSignificant(false);
      tokenizer.lowerCaseMode(false);
      tokenizer.parseNumbers();
      tokenizer.quoteChar('"');
      return tokenizer;
   }
   
   /**
    * A token of the wrong type or an early end of line is reported as an unreadable file.
    */
   private static void checkToken(StreamTokenizer tok, int expectedType) throws IOException {
      int type = tok.nextToken();
      if (type != expectedType)
         throw new IOException(Intl.intl("Could not read file"));
   }
   
   private static String readString(StreamTokenizer tok) throws IOException {
      checkToken(tok, '"');
      return tok.sval;
   }
   
   private static double readDouble(StreamTokenizer tok) throws IOException {
      checkToken(tok, StreamTokenizer.TT_NUMBER);
      return tok.nval;
   }
   
   /**
    * Truncates toward zero, so a value such as 2.7 reads as 2.
    */
   private static int readInt(StreamTokenizer tok) throws IOException {
      checkToken(tok, StreamTokenizer.TT_NUMBER);
      return (int)tok.nval;
   }
   
   private static void skipChar(StreamTokenizer tok, char c) throws IOException {
      checkToken(tok, c);
   }
   
   // parse
   private static ModelComposite parseGroup(String line, Map<ModelComposite,Integer> groupParentMap) 
         throws IOException 
   {
      StreamTokenizer tok = newTokenizer(line);
      readInt(tok);
      skipChar(tok, ':');
      int parentid = readInt(tok);
      String name = readString(tok);
      
      // construct & update map
      ModelComposite group = new ModelComposite(name);
      groupParentMap.put(group, parentid);
      
      return group;
   }
   
   /**
    * Line format: id : "name". The returned surface is referenced by its index in the material
    * list.
    */
   private static Surface parseMaterial(String line) throws IOException {
      StreamTokenizer tok = newTokenizer(line);
      readInt(tok); // material ids are their indexes anyway
      skipChar(tok, ':');
      String name = readString(tok);
      
      return new Surface(name);
   }
   
   /**
    * Field order on the line is minx maxx miny maxy minz maxz. For example, "0 2 0 3 0 1" gives a
    * box from (0,0,0) to (2,3,1).
    */
   private static AABoxGeom readGeom(StreamTokenizer tok) throws IOException {
      double minx = readDouble(tok);
      double maxx = readDouble(tok);
      double miny = readDouble(tok);
      double maxy = readDouble(tok);
      double minz = readDouble(tok);
      double maxz = readDouble(tok);
      return new AABoxGeom(new Point3d(minx, miny, minz), new Point3d(maxx, maxy, maxz));
   }
   
   /**
    * Line format: id : parentId "name" materialId minx maxx miny maxy minz maxz. The groups and
    * materials it refers to must already be in their lists, or get() throws
    * IndexOutOfBoundsException, which open() does not convert.
    */
   private static FDSObject parseSolid(String line, List<ModelComposite> groups, Surface defSurf,
         List<Surface> surfaces) throws IOException
   {
      // read data
      StreamTokenizer tok = newTokenizer(line);
      readInt(tok);
      skipChar(tok, ':');
      int parentid = readInt(tok);
      String name = readString(tok);
      int matlid = readInt(tok);
      AABoxGeom geom = readGeom(tok);
      
      // construct object
      Surface surf = (matlid != -1 ? surfaces.get(matlid) : defSurf); // use default if no material
      FDSObject obj = 
            new Obstruction(name, GeomNodeUtil.newNode(geom), new Surface[] { surf });
      
      // add to parent
      if (parentid != -1) {
         // NOTE: because ModelComposites are mutable, we can add the child directly to the parent,
         //    without the complication of processing groups and objects separately
         groups.get(parentid).add(obj);
         return obj;
      }
      else {
         // An object with no parent group is dropped. The returned list entries are only collected
         // and never added to the model directly.
         return null; // do not add to model
      }
   }
   
   /**
    * Line format: id : parentId "name" minx maxx miny maxy minz maxz. There is no material field.
    */
   private static FDSObject parseHole(String line, List<ModelComposite> groups) throws IOException {
      // read data
      StreamTokenizer tok = newTokenizer(line);
      readInt(tok);
      skipChar(tok, ':');
      int parentid = readInt(tok);
      String name = readString(tok);
      AABoxGeom geom = readGeom(tok);
      
      // construct object
      FDSObject obj = new Hole(name, GeomNodeUtil.newNode(geom));
      
      // add to parent
      if (parentid != -1) {
         // NOTE: see note on similar line in parseSolid()
         groups.get(parentid).add(obj);
         return obj;
      }
      else {
         return null; // do not add to model
      }
   }
}
