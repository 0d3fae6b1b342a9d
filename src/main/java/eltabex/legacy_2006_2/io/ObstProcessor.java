package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.Rectifier;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.FDSColors;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Material;

/**
 * A processor for OBST records.
 */
class ObstProcessor extends AFDSRecordProcessor {
  /**
   * Keyed by property hash so a later OBST with identical properties resolves to the block already
   * stored, and a TreeMap keeps those keys in sorted order.
   */
  private Map d_allObstructions; // maps AlignedBlock property hash
                                 // strings to AlignedBlocks.
  // used for composite checking
  private Hashtable d_compositesMap; // maps names of obstructions (block.getName())
                                     // to their corresponding FDSComposites
  private int d_nextObstNum;

  /**
   * Creates an ObstProcessor.
   * 
   * @param parsingInfo state used during the parsing of
   *    an FDS input file
   */
  public ObstProcessor(FDSParsingInfo parsingInfo) {
    super(parsingInfo);

    d_allObstructions = new TreeMap();
    d_compositesMap = new Hashtable();
    d_nextObstNum = 1;
  }
  
  /**
   * Similar to getResource(String, Class), but 
   * handles nulls safely. 
   */
  private Material getMaterialSafe(FDSInputRecord rec, String materialName) throws FDSRecordFormatException {
    // A missing SURF name falls back to the parsing default material rather than failing.
    if (materialName == null)
      return getParsingInfo().getDefaultMaterial();
      
    Material mat = getResource(materialName, Material.class);
    // A name that is given but not found is a format error, so unknown SURF names never reach the
    // model silently.
    if (mat == null) {
      throw new FDSRecordFormatException(rec, "The SURF, "+materialName+", does not exist in the model.");
    }    
    return mat;
  }
  
  /**
   * Returns "OBST".
   * 
   * @see AFDSRecordProcessor#getFDSTypeParsed()
   */
  public String getFDSTypeParsed() {
    return "OBST";
  }

  /**
   * Processes OBST records. Non-compatible input records are ignored.
   * 
   * @param rec the input record to try to parse
   * @return true if this processor has parsed the input record,
   *   false otherwise
   * @throws FDSRecordFormatException if the record is invalid 
   *   for this type of record
   */
  public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
    boolean err = false;

    if (!"OBST".equals(rec.getType()))
      return false;

    Vector coords = null;
    try {
      // XB is read as x1,x2,y1,y2,z1,z2, so even indices build one corner and odd indices the
      // other; fewer than six values or a missing XB ends in the generic format error below.
      coords = (Vector) rec.getValue("XB");
      Point3d min = new Point3d(((Double) coords.get(0)).doubleValue(), ((Double) coords.get(2))
          .doubleValue(), ((Double) coords.get(4)).doubleValue());
      Point3d max = new Point3d(((Double) coords.get(1)).doubleValue(), ((Double) coords.get(3))
          .doubleValue(), ((Double) coords.get(5)).doubleValue());

      /* Reorder the corners so that they are min's x, y, z and max's x, y, z */
      if (Rectifier.rectify(min, max))
        ;

  
      // Coordinates are taken as FDS SI lengths before the unit conversion happens in UnitPoint3D.
      Unit u = FdsSISystem.getInstance().getLengthUnit();
      
      UnitPoint3D minu = new UnitPoint3D(min, u);
      UnitPoint3D maxu = new UnitPoint3D(max, u);
    
      String desc = rec.getComment(); 
      // Only unnamed records consume a number, so automatic names run 1, 2, 3 across unnamed
      // blocks even when named ones come between them.
      if (desc == null || desc.equals(""))
        desc = new String("Obstruction #" + (d_nextObstNum++) );
      
      AlignedBlock block =
          new AlignedBlock(minu, maxu, desc, 
              getParsingInfo().getDefaultMaterial());
            
      // Handle material. Face indices: 0-3 sides, 4 bottom, 5 top.
      Object surfID = rec.getValue("SURF_ID");
      // SURF_ID wins over SURF_IDS, which wins over SURF_ID6; only the first one present is used.
      if (surfID != null) {    
        block.setMaterial(getMaterialSafe(rec, surfID.toString()));
      } else {      
        surfID = rec.getValue("SURF_IDS");
        if (surfID != null) { 
          Vector surfaces = (Vector)surfID;
          // SURF_IDS is ordered top, sides, bottom, while SURF_ID6 is ordered by face index 0 to
          // 5.
          Material top =  getMaterialSafe(rec, surfaces.elementAt(0).toString());
          Material sides =  getMaterialSafe(rec, surfaces.elementAt(1).toString());
          Material bottom=  getMaterialSafe(rec, surfaces.elementAt(2).toString());
          
          block.setMaterial(5, top);
          block.setMaterial(0, sides);
          block.setMaterial(1, sides);
          block.setMaterial(2, sides);
          block.setMaterial(3, sides);
          block.setMaterial(4, bottom);
        } else { 
          surfID = rec.getValue("SURF_ID6");
          if (surfID != null) {
            Vector surfaces = (Vector)surfID;
            block.setMaterial(0, getMaterialSafe(rec, surfaces.elementAt(0).toString()));
            block.setMaterial(1, getMaterialSafe(rec, surfaces.elementAt(1).toString()));
            block.setMaterial(2, getMaterialSafe(rec, surfaces.elementAt(2).toString()));
            block.setMaterial(3, getMaterialSafe(rec, surfaces.elementAt(3).toString()));
            block.setMaterial(4, getMaterialSafe(rec, surfaces.elementAt(4).toString()));
            block.setMaterial(5, getMaterialSafe(rec, surfaces.elementAt(5).toString()));
          } else { 
            block.setMaterial(getParsingInfo().getDefaultMaterial());
          }
        }
      }

      // Handle color.
      Color color = parseColor(rec);
      // An explicit RGB color takes precedence over a COLOR name, and only a COLOR of INVISIBLE
      // hides the block.
      if (color != null) {
        block.setColor(color);              
      } else {
        String colorName = (String)rec.getValue("COLOR");
        if (colorName != null) {
          if (colorName.equalsIgnoreCase("INVISIBLE"))
            block.setVisible(false);
          block.setColor(FDSColors.getColor(colorName));
        }
      }
                        
      Boolean thicken = (Boolean)rec.getValue("THICKEN");
      if (thicken != null)        
        block.setIsThickened(thicken);
                                  
      Boolean permitHole = (Boolean)rec.getValue("PERMIT_HOLE");
      if (permitHole != null)    
        block.setPermitsHole(permitHole);
            
      Boolean sawtooth = (Boolean)rec.getValue("SAWTOOTH");
      if (sawtooth != null)    
        block.setIsSawtoothed(sawtooth);     
            
      // From here on, block may be an earlier object with the same property hash; usingExisting
      // tells which, so the events below attach to the shared object.
      AlignedBlock correctBlock = (AlignedBlock) EventParser.getCorrectObject(d_allObstructions, block);
      boolean usingExisting = (correctBlock != block);
      block = correctBlock;

      // Handle activation and deactivation.
      String[] activateStrings = {"T_CREATE"};
      String[] deactivateStrings = {"T_REMOVE", };
      String heatActivateString = "HEAT_CREATE";
      String heatDeactivateString = "HEAT_REMOVE";
      EventParser.parseEvents(this, block, rec, activateStrings, deactivateStrings,
              heatActivateString, heatDeactivateString,
              getContainer().getHeatDetectors());
                
      // Only new blocks are inserted, so a reused block is never added twice to the obstruction
      // list or the maps.
      if (!usingExisting) { // insert the new Object into the tree:
      
        FDSObject match = (FDSObject) d_compositesMap.get(block.getName());
        // The lookup is by name, and the second check compares that name against the stored
        // object's own name.
        if (match != null && match.getName().equals(block.getName())) {
          /*
           * Check to see if there's already a composite to add this block to. 
           */
          if (match instanceof FDSComposite)
            ((FDSComposite) match).taskAdd(block).run();
          else // if not...    
          {
            /*
             * 1. Remove match from the Obstruction list 
             * 2. Add the match object to a new FDSComposite comp
             * 3. Add block to the new FDSComposite comp
             * 4. Add the new FDSComposite comp to our Obstruction list
             */
            int index;
            // Finds match by identity so the composite can take its slot and the list order stays
            // the same.
            for (index = 0; index < getContainer().getObstructions().size(); index++) {
              if (getContainer().getObstructions().get(index) == match)
                break;
            }
            getContainer().getObstructions().taskRemove(index).run();
            FDSComposite comp = new FDSComposite();
            // The composite takes the name of match, so the map entry keeps that name and later
            // blocks with it join this composite.
            comp.taskSetName(match.getName()).run();
            comp.taskAdd(match).run();
            comp.taskAdd(block).run();
            getContainer().getObstructions().taskAdd(comp, index).run();
            d_compositesMap.put(match.getName(), comp);
          }
        } else {
          getContainer().getObstructions().taskAdd(block).run();
          flagPyroTypeAffected(AlignedBlock.class);
          // Blocks with empty names are never grouped into composites.
          if (!block.getName().equals(""))
              d_compositesMap.put(block.getName(), block);
        }

        d_allObstructions.put(block.getPropertyHashString(), block);
      }
    } catch (NullPointerException e) {
      // Any missing, mistyped or too-short value becomes one FDSRecordFormatException for the
      // whole record.
      err = true;
    } catch (ClassCastException e) {
      err = true;
    } catch (ArrayIndexOutOfBoundsException e) {
      err = true;
    }

    if (err)
      throw new FDSRecordFormatException(rec);
    else
      return true;
  }

  /**
   * Performs no action.
   * 
   * @see AFDSRecordProcessor#done
   */
  public void done() {
  }
}
