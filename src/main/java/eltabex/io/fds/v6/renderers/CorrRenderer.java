/*
 * Turns one Corr object into a single CORR record. ID and FYI are always set; each remaining
 * property (occupant limit, target node name, one or two boxes, speed factor, effective length) is
 * written only when non-null. The finished record goes to the given renderer.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Corr;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class CorrRenderer extends AFDS6Renderer {

	@Override
	public void getPyroTypes( Set<Class<? extends IPyroObject>> types ) {
		types.add( Corr.class );
	}

	@Override
	public boolean render( IFDSRecordRenderer props, IPyroObject o ) {
		// The cast relies on getPyroTypes registering only Corr for this renderer.
		Corr obj = (Corr)o;
		
		FDSRenderRecord rec = FDS6Const.newRenderRecord( "CORR" );
		rec.setValue( "ID", obj.getName() );
		rec.setValue( "FYI", obj.getProp("FYI"), false );
		
		Integer maxHumansInside = (Integer)obj.getProp( "MAX_HUMANS_INSIDE" );
		if( maxHumansInside != null ) {
			rec.setValue( "MAX_HUMANS_INSIDE", maxHumansInside );
		}
		
		NamedPyroObject toNode = (NamedPyroObject)obj.getProp( "TO_NODE" );
		if( toNode != null ) {
			rec.setValue( "TO_NODE", toNode.getName(), false );
		}
		
		// based on presence of XB2 prop we write 'XB' or 'XB1' along with optional 'XB2'
		UnitDouble[] xb1 = (UnitDouble[])obj.getProp( "XB1" );
		if( xb1 != null ) {
			// The array holds min/max pairs per axis, so indices 0, 2 and 4 form one corner and 1,
			// 3 and 5 the other.
			UnitAABox xb1Box = new UnitAABox( new UnitPoint3D(xb1[0], xb1[2], xb1[4]),
				   						 	  new UnitPoint3D(xb1[1], xb1[3], xb1[5]) );
			// A lone box is written as XB; when XB2 also exists, the first box becomes XB1 so the
			// two are told apart.
			String key = ( obj.getProp("XB2") == null ? "XB" : "XB1" );
			renderXB( rec, key, xb1Box.getMin(), xb1Box.getMax() );
		}
		
		UnitDouble[] xb2 = (UnitDouble[])obj.getProp( "XB2" );
		if( xb2 != null ) {
			UnitAABox xb2Box = new UnitAABox( new UnitPoint3D(xb2[0], xb2[2], xb2[4]),
				      				  		  new UnitPoint3D(xb2[1], xb2[3], xb2[5]) );
			renderXB( rec, "XB2", xb2Box.getMin(), xb2Box.getMax() );
		}
		
		Double facSpeed = (Double)obj.getProp( "FAC_SPEED" );
		if( facSpeed != null ) {
			rec.setValue( "FAC_SPEED", facSpeed, false );
		}
		UnitDouble effLength = (UnitDouble)obj.getProp( "EFF_LENGTH" );
		if( effLength != null ) {
			rec.setValue( "EFF_LENGTH", effLength, false );
		}
		
		props.render( rec, o );
		// Returns true once the record is rendered, unlike ControlRenderer, which always returns
		// false.
		return true;
	}

}
