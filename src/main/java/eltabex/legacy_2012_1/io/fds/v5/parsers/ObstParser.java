/*
 * Turns each OBST record into an Obstruction. process builds the box from XB and resolves its
 * surfaces, colour, evacuation setting, option bits, bulk density and texture origin. It links any
 * DEVC_ID or CTRL_ID through the shared pin connection parser, then expands the block by MULT_ID
 * and adds the results. THICKEN and BNDF_OBST bits that the record omits fall back to the
 * obstruction defaults held by the simulation parameters parser, so the result depends on what
 * that parser holds when OBST records are processed. Surfaces come back either as one shared entry
 * or as six per-face entries.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Parses &amp;OBST records into obstructions.
 */
public class ObstParser extends AFDSObjParser {
    /**
     * Source of the default option bit mask that parseOption uses when a record omits THICKEN or
     * BNDF_OBST.
     */
    private final SimParamsParser d_spParser;
    private final PinConnParser d_pinConns;

    public ObstParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns, SimParamsParser spParser) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_spParser = spParser;
    }

    public void getRecordTypes(Set<String> types) {
        types.add("OBST");
    }

    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        unsupportedFields.add("BNDF_FACE");
    }

    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String desc = generateName(rec, Intl.intl("Obstruction"));
        AABoxGeom geom = parseXBGeom(rec, "OBST", "XB", true);
        Surface[] surfs = getSurfs(rec);

        Obstruction block = new Obstruction(desc, geom, surfs);

        Color color = parseColor(rec, "RGB", "COLOR" , "TRANSPARENCY", false);
        // Compared by identity with the INVISIBLE_COLOR sentinel, so only that exact instance
        // hides the block and clears its colour; any other colour, including null, is applied as
        // given.
        if (color == INVISIBLE_COLOR) {
            block.setVisible(false);
            block.setColors((Color)null);
        } else {
            block.setColors(color);
        }

        block.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

        parseOption(rec, block, 1, "THICKEN");
        parseOption(rec, block, 16, "BNDF_OBST");

        // Options are bit flags: 1 THICKEN, 2 SAWTOOTH, 4 PERMIT_HOLE, 8 ALLOW_VENT, 16 BNDF_OBST,
        // 32 OUTLINE, 64 REMOVABLE. The SAWTOOTH bit is set when the record's SAWTOOTH is false,
        // hence the negation.
        block.setOptions(2, !rec.getBoolean("SAWTOOTH", true));
        block.setOptions(4, rec.getBoolean("PERMIT_HOLE", true));
        block.setOptions(8, rec.getBoolean("ALLOW_VENT", true));
        block.setOptions(32, rec.getBoolean("OUTLINE", true));
        block.setOptions(64, rec.getBoolean("REMOVABLE", true));

        UnitDouble dens = rec.getUnitDouble("BULK_DENSITY", true);
        // Only a positive density is stored; zero or a negative value leaves the block's bulk
        // density unset.
        if (dens.getValueNoUnit() > 0) {
            block.setBulkDensity(dens);
        }

        TexOrigin texOrigin = parseTexLoc(rec, geom.min, "OBST", "TEXTURE_ORIGIN");
        block.setTextureOrigin(texOrigin);

        markSingleInputForRetrieval(rec, block, d_pinConns, "DEVC_ID", "CTRL_ID");

        // MULT_ID may expand the single block into several copies; the pair's first value and the
        // list are handed to addObjects together.
        Pair<String,List<Obstruction>> toAdd = applyMult(rec, "MULT_ID", block);
        addObjects(toAdd.v1, toAdd.v2);
        
        return true;
    }

    /**
     * Reads an optional boolean; when the key is absent the value is null and the bit comes from
     * the simulation defaults mask instead. For example, with defaults 17 and option 16, 17 & 16 =
     * 16 so the bit is set; with defaults 16 and option 1, 16 & 1 = 0 so the bit is cleared.
     */
    private void parseOption(FDSParseRecord rec, IObstruction obst, int option, String key) {
        Boolean val = rec.getBoolean(key, false);
        if (val == null ) {
            boolean set = (d_spParser.getObstDefaults() & option) == option;
            obst.setOptions(option, set);
        } else {
            obst.setOptions(option, val);
        }
    }

    /**
     * Checks SURF_ID (one entry), SURF_IDS (three entries spread over six faces) and SURF_ID6 (six
     * entries in order) in that order, so the first key present wins; with none of them the
     * default material is used. Returns either a one-element array, meaning one surface for every
     * face, or a six-element array.
     */
    private Surface[] getSurfs(FDSParseRecord rec) throws FDSRecordFormatException {
        IObjectFilter<Surface> surfFilter = Obstruction.getSurfaceFilter();
        Surface[] surfs = null;
        if (rec.contains("SURF_ID")) {
            Surface surf = getSurfaceSafe(rec, rec.getString("SURF_ID", false), surfFilter);
            surfs = new Surface[] { surf };
        }
        else if (rec.contains("SURF_IDS")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_IDS", false);
            // The first four faces all take entry 1, the fifth takes entry 2 and the sixth takes
            // entry 0, so SURF_IDS of A,B,C yields B,B,B,B,C,A.
            surfs = new Surface[] { getSurfaceSafe(rec, surfIDs.get(1), surfFilter), getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                                    getSurfaceSafe(rec, surfIDs.get(1), surfFilter), getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                                    getSurfaceSafe(rec, surfIDs.get(2), surfFilter), getSurfaceSafe(rec, surfIDs.get(0), surfFilter) };
        }
        else if (rec.contains("SURF_ID6")) {
            FDSArray<String> surfIDs = rec.getArray("SURF_ID6", false);
            surfs = new Surface[] { getSurfaceSafe(rec, surfIDs.get(0), surfFilter), getSurfaceSafe(rec, surfIDs.get(1), surfFilter),
                                    getSurfaceSafe(rec, surfIDs.get(2), surfFilter), getSurfaceSafe(rec, surfIDs.get(3), surfFilter),
                                    getSurfaceSafe(rec, surfIDs.get(4), surfFilter), getSurfaceSafe(rec, surfIDs.get(5), surfFilter) };
        } else {
            Surface defSurf = getDefaultMat();
            surfs = new Surface[] { defSurf };
        }

        // if all surfs are uniform, reduce to the single shared surf
        if (surfs.length > 1 && GeomUtil.isUniform(surfs)) {
            surfs = new Surface[] { surfs[0] };
        }

        // if we have 1 surf, return it now
        if (surfs.length == 1) {
            return surfs;
        }

        // Reached only with six entries, since every branch above builds either one or six.
        Surface[] finalSurfs = new Surface[6];
        finalSurfs[0] = surfs[0];
        finalSurfs[1] = surfs[1];
        finalSurfs[2] = surfs[2];
        finalSurfs[3] = surfs[3];
        finalSurfs[4] = surfs[4];
        finalSurfs[5] = surfs[5];

        return finalSurfs;
    }
}
