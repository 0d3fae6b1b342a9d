/*
 * Turns each OBST record into an Obstruction. It reads the box from XB and resolves the face
 * surfaces, color, evacuation data, option flags, bulk density and texture origin. It then expands
 * the result through any MULT_ID and adds every copy to the model. THICKEN and BNDF_OBST fall back
 * to the defaults bitmask held by the shared SimParamsParser when the record omits them, so the
 * defaults applied are whatever that parser holds when each OBST is processed.
 */
package eltabex.io.fds.v7.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Parser for OBST records
 */
public class ObstParser extends AFDSObjParser {
    
    /**
     * Source of the OBST defaults bitmask used when THICKEN or BNDF_OBST is missing from a record.
     */
    private final SimParamsParser d_spParser;
    
    private final PinConnParser d_pinConns;
    
    public ObstParser (final FDS7ParsingInfo parsingInfo,
            final PinConnParser pinConns, final SimParamsParser spParser)
    {
        super(parsingInfo);
        
        d_pinConns = pinConns;
        d_spParser = spParser;
    }
    
    @Override
    public void getRecordTypes (final Set<String> types) {
        types.add("OBST");
    }
        
    @Override
    public void getUnsupportedFields (final String type,
            final Map<String, String> unsupportedFields)
    {
        unsupportedFields.put("BNDF_FACE", "UNSUPPORTED");
        unsupportedFields.put("OVERLAY", "UNSUPPORTED");
    }
    
    @Override
    public boolean process (final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final String desc = generateName(rec, "ID", 
                Intl.intl("Obstruction"));
        final AABoxGeom geom = parseXBGeom(rec, "OBST", "XB", true);
        final Surface[] surfs = getSurfs(rec);
        final Obstruction block = new Obstruction(desc, GeomNodeUtil.newNode(geom),
                surfs);
        // Parse colors and visibility, if visible. Otherwise, invisible
        final Color color = parseColor(rec, "RGB", "COLOR",
                "TRANSPARENCY", false);
        // INVISIBLE_COLOR is a sentinel compared by reference; it hides the block and clears its
        // colors instead of storing the sentinel as a color.
        if (color == INVISIBLE_COLOR) {
            block.setVisible(false);
            block.setColors((Color)null);
        } else {
            block.setColors(color);
        }
        
        block.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));
        // handle the options
        parseOption(rec, block, 1, "THICKEN");
        // Options are bit flags, 1 for THICKEN above and 16 for BNDF_OBST, matched against the
        // defaults bitmask in parseOption.
        parseOption(rec, block, 16, "BNDF_OBST");
        // PERMIT_HOLE, default: true
        block.setOptions(IObstruction.OPTION_PERMIT_HOLE,
                rec.getBoolean("PERMIT_HOLE", true));
        // ALLOW_VENT, default: true
        block.setOptions(IObstruction.OPTION_ALLOW_VENT,
                rec.getBoolean("ALLOW_VENT", true));
        // OUTLINE, default: true
        block.setOptions(IObstruction.OPTION_OUTLINE, 
                rec.getBoolean("OUTLINE", true));
        // REMOVABLE, default: true
        block.setOptions(IObstruction.OPTION_REMOVABLE,
                rec.getBoolean("REMOVABLE", true));
        // BULK_DENSITY -- skipped entirely if <= 0
        final UnitDouble dens = rec.getUnitDouble("BULK_DENSITY", true);
        // A zero or negative density is not stored, so the Obstruction keeps whatever it already
        // holds.
        if (dens.getValueNoUnit() > 0) {
            block.setBulkDensity(dens);
        }
        
        // The texture origin is read relative to the box's min corner.
        final TexOrigin texOrigin = parseTexLoc(rec, geom.min, "OBST",
                "TEXTURE_ORIGIN");
        block.setTextureOrigin(texOrigin);
                        
        markSingleInputForRetrieval(rec, block, d_pinConns, "DEVC_ID", "CTRL_ID");
        
        parseCustomFDSProps(block, rec);
        
        // apply mult stuff
        final Pair<String, List<Obstruction>> toAdd = applyMult(rec,
                "MULT_ID", block);
        // Adds every copy that applyMult produced for MULT_ID, under the name it returned.
        addObjects(toAdd.v1, toAdd.v2);
        
        // Always reports success; malformed input surfaces as FDSRecordFormatException instead.
        return true;
    }
    
    private void parseOption (final FDSParseRecord rec, final IObstruction obst,
            final int option, final String key)
    {
        // A null result means the key was absent, so the defaults bitmask decides. Example:
        // defaults 17 with option 16 gives 17 & 16 = 16, so the option is set; defaults 16 with
        // option 1 gives 0, so it is cleared.
        final Boolean val = rec.getBoolean(key, false);
        if (val == null) {
            // defaults to SIMULATION_PATAMETERS/OBST_XXX
            final boolean set = ((d_spParser.getObstDefaults() & option)
                    == option);
            obst.setOptions(option, set);
        } else {
            obst.setOptions(option, val);
        }
    }
    
    /**
     * Returns either one surface for all faces or six in the order x0, x1, y0, y1, z0, z1. SURF_ID
     * takes precedence over SURF_IDS, which takes precedence over SURF_ID6, and with none of them
     * the default material is used.
     */
    private Surface[] getSurfs (final FDSParseRecord rec)
            throws FDSRecordFormatException
    {
        final Predicate<Surface> surfFilter = Obstruction.getSurfaceFilter();
        Surface surfs[] = null;
        if (rec.contains("SURF_ID")) {
            final Surface surf = getSurfaceSafe(rec,
                    rec.getString("SURF_ID", false), surfFilter);
            surfs = new Surface[]{surf};
        } else if (rec.contains("SURF_IDS")) {
            // SURF_IDS lists top, sides, bottom; the sides entry fills all four vertical faces.
            final FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
            // top: [0] sides: [1] bottom: [2]
            surfs = new Surface[] {
                    getSurfaceSafe(rec, surfIDs.get(1), surfFilter), //x0
                    getSurfaceSafe(rec, surfIDs.get(1), surfFilter), //x1
                    getSurfaceSafe(rec, surfIDs.get(1), surfFilter), //y0
                    getSurfaceSafe(rec, surfIDs.get(1), surfFilter), //y1
                    getSurfaceSafe(rec, surfIDs.get(2), surfFilter), //z0
                    getSurfaceSafe(rec, surfIDs.get(0), surfFilter)}; //z1
        } else if (rec.contains("SURF_ID6")) {
            final FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
            // bcs match eltabex order
            surfs = new Surface[] {
                    getSurfaceSafe(rec, surfIDs.get(0), surfFilter), //x0
                    getSurfaceSafe(rec, surfIDs.get(1), surfFilter), //x1
                    getSurfaceSafe(rec, surfIDs.get(2), surfFilter), //y0
                    getSurfaceSafe(rec, surfIDs.get(3), surfFilter), //y1
                    getSurfaceSafe(rec, surfIDs.get(4), surfFilter), //z0
                    getSurfaceSafe(rec, surfIDs.get(5), surfFilter)}; //z1
        } else {
            final Surface defSurf = getDefaultMat();
            surfs = new Surface[] {defSurf};
        }
        
        // Six identical surfaces collapse to one, so a uniform obstruction is stored the same way
        // as one given a single SURF_ID.
        if (surfs.length > 1 && GeomUtil.isUniform(surfs)) {
            surfs = new Surface[] {surfs[0]};
        }
        
        if (surfs.length == 1) return surfs;
        
        // Reached only with the six-entry arrays, which are copied into a fresh array of six.
        final Surface[] finalSurfs = new Surface[6];
        finalSurfs[0] = surfs[0];
        finalSurfs[1] = surfs[1];
        finalSurfs[2] = surfs[2];
        finalSurfs[3] = surfs[3];
        finalSurfs[4] = surfs[4];
        finalSurfs[5] = surfs[5];
        return finalSurfs;
    }
}
