/*
 * Turns each HOLE record into a Hole. It takes the name from ID or a generated default, a box from
 * XB, the colour and visibility, and the evacuation settings. A DEVC or CTRL input is marked for
 * resolution through the shared PinConnParser, and custom properties are added. The hole is then
 * expanded by MULT_ID and the results are added; every record is consumed.
 */
package eltabex.io.fds.v7.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.geom.Hole;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.Pair;

public class HoleParser extends AFDSObjParser {
    private final PinConnParser d_pinConns;

    public HoleParser(FDS7ParsingInfo parsingInfo, PinConnParser pinConns) {
        super(parsingInfo);
        d_pinConns = pinConns;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("HOLE");
    }

    @Override
    public void getUnsupportedFields(String type,
            Map<String, String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // ID.
        String name = generateName(rec, "ID", Intl.intl("Hole"));

        // XB.
        AABoxGeom geom = parseXBGeom(rec, "HOLE", "XB", true);

        // Create.
        Hole hole = new Hole(name, GeomNodeUtil.newNode(geom));

        // Colors.
        Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
        // The invisible marker is compared by identity, and it hides the hole and clears its
        // colours.
        if (color == INVISIBLE_COLOR) {
            hole.setVisible(false);
            hole.setColors((Color) null);
        } else
            hole.setColors(color);

        // Evacuation.
        hole.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

        // Controls.
        markSingleInputForRetrieval(rec, hole, d_pinConns, "DEVC_ID", "CTRL_ID");

        // CustomFDSProps
        parseCustomFDSProps(hole, rec);

        // MULT_ID.
        Pair<String, List<Hole>> holes = applyMult(rec, "MULT_ID", hole);
        // The expanded holes are added under the group name returned by applyMult.
        addObjects(holes.v1, holes.v2);

        return true;
    }
}
