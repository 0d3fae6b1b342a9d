/*
 * Turns each HOLE record into a Hole object with its XB box, name, color, evacuation setting and
 * an optional DEVC_ID or CTRL_ID input, then adds it as a parsed object.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;

public class HoleParser extends AFDSObjParser {
	private final PinConnParser d_pinConns;
	
	public HoleParser(FDS5ParsingInfo parsingInfo, PinConnParser pinConns) {
		super(parsingInfo);
		d_pinConns = pinConns;
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("HOLE");
	}

	@Override
	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {}

	@Override
	public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		String name = generateName(rec,Intl.intl("Hole"));
		AABoxGeom geom = parseXBGeom(rec,"HOLE","XB",true);
		
		Hole hole = new Hole(name,geom);
		Color color = parseColor(rec,"RGB","COLOR","TRANSPARENCY",false);
		
		// The INVISIBLE_COLOR value is compared by identity. In that case the hole is hidden and
		// its colors are cleared rather than set.
		if(color == INVISIBLE_COLOR) {
			hole.setVisible(false);
			hole.setColors((Color)null);
		}
		else {
			hole.setColors(color);
		}
		
		hole.setEvac(parseEvac(rec,"EVACUATION","MESH_ID"));
		
		// The hole and its DEVC_ID or CTRL_ID fields are registered together with the pin
		// connection parser passed to the constructor.
		markSingleInputForRetrieval(rec,hole,d_pinConns,"DEVC_ID","CTRL_ID");
		
		addObject(hole);
		return true;
	}
}
