/*
 * Accepts pick objects by class assignability and geometry by membership in an optional type list,
 * while letting every intersection through.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

public class DefaultFilter implements IIsectFilter {

	public final Class[] d_acceptPickTypes;
	public final GeomType[]  d_acceptGeomTypes;
	
	/**
	 * Object.class is assignable from any class, so this default accepts any pick object, and the
	 * null geometry list accepts any geometry type.
	 */
	public DefaultFilter() { this(	new Class[] { Object.class },  null); }
	public DefaultFilter( Class... pickTypes ) { this(	pickTypes , null); }
	public DefaultFilter( GeomType... geomTypes ) { this(	new Class[] { Object.class }, geomTypes); }
	public DefaultFilter( Class pickType, GeomType geomType ) { this(	new Class[] { pickType }, new GeomType[] { geomType }); }
	public DefaultFilter( Class[] pickTypes, GeomType[] geomTypes ) {
		super();
		this.d_acceptPickTypes = pickTypes;
		this.d_acceptGeomTypes = geomTypes;
	}
	
	@Override
	public boolean acceptGeomType(Object source, GeomType type) {
		// A null list means no geometry restriction, while an empty array rejects every type.
		if( d_acceptGeomTypes == null ) { return true; }
		for( GeomType acceptType : d_acceptGeomTypes ) {
			if( acceptType == type ) { return true; }
		}
		return false;
	}

	@Override
	public boolean acceptIntersection(IsectInfo info) {
		return true;
	}

	@Override
	public boolean acceptPickObject(Object obj) {
		// Decides by the runtime class of obj, so a null obj throws NullPointerException.
		return acceptPickObjType( obj.getClass() );
	}

	@Override
	public boolean acceptPickObjType(@SuppressWarnings("rawtypes") Class type) {
		for( Class clazz : d_acceptPickTypes ) {
			// Subclasses match too: listing Number.class accepts an Integer.
			if( clazz.isAssignableFrom(type) ) { return true; }
		}
		return false;
	}

}
