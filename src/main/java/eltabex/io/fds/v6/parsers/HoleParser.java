/*
 * Turns each FDS HOLE record into a Hole with axis-aligned box geometry, named from ID or a
 * generated default. The hole gets color and visibility from RGB, COLOR and TRANSPARENCY, plus
 * evacuation settings and custom props. Its DEVC_ID/CTRL_ID inputs are marked on the shared
 * PinConnParser for later resolution. Any MULT copies are added together through addObjects.
 */
package eltabex.io.fds.v6.parsers;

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
  /**
   * Shared parser that later resolves the DEVC_ID/CTRL_ID references marked in process.
   */
  private final PinConnParser d_pinConns;

  public HoleParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns) {
    super(parsingInfo);
    d_pinConns = pinConns;
  }

  @Override
  public void getRecordTypes(Set<String> types) {
    types.add("HOLE");
  }

  @Override
  public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
    //All supported.
  }

  @Override
  public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
    String name = generateName(rec, "ID", Intl.intl("Hole"));

    AABoxGeom geom = parseXBGeom(rec, "HOLE", "XB", true);
    Hole hole = new Hole(name, GeomNodeUtil.newNode(geom));

    Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
    // Identity comparison with the INVISIBLE_COLOR value from parseColor; such a hole is hidden
    // and its colors are cleared rather than set.
    if (color == INVISIBLE_COLOR) {
      hole.setVisible(false);
      hole.setColors((Color)null);
    } else {
      hole.setColors(color);
    }

    hole.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));

    markSingleInputForRetrieval(rec, hole, d_pinConns, "DEVC_ID", "CTRL_ID");

    parseCustomFDSProps(hole, rec);

    // MULT_ID may expand the hole into copies; the pair's name and list are passed unchanged to
    // addObjects.
    Pair<String, List<Hole>> holes = applyMult(rec, "MULT_ID", hole);
    addObjects(holes.v1, holes.v2);

    return true;
  }
}
