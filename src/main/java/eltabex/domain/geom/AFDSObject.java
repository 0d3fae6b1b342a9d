/*
 * Holds the FDS-facing state that named model objects share: visibility bit flags, evac settings,
 * optional colors, a description, custom FDS properties and a single logic input pin. Each setter
 * stores the new value and fires changedEvt, and setEvac and setFlags skip the event when nothing
 * changed. The evac mesh is the one dependency reported: takeDepSnapshot records it as a weak
 * link, and taskReplaceDep rebuilds the EvacProps with the replacement grid. Deserialization
 * clears the selection bit and fills null fields with defaults.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.LWArray;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

// A NamedPyroObject which contains FDS properties: color, evacProps, customProps.
public abstract class AFDSObject extends NamedPyroObject implements FDSObject, IDirectDependent {
	static final long serialVersionUID = 1L;
	
	// bit masks
	protected static final int FLAG_VIS = 0x80000000;
	/**
	 * readObject clears this bit on every deserialized object.
	 */
	@Deprecated protected static final int FLAG_SEL = 0x40000000;

	protected static final int DEF_FLAGS = FLAG_VIS;
	
	// data
	private OneLogicInPin d_inPin = new OneLogicInPin(this);
	
	/**
	 * Stored in LWArray's compact form, not as Color[]; getColors converts it back.
	 */
	@SkipDep private Object d_colors = null;    // LWArray of Color
	private EvacProps 		d_evac = EvacProps.DEFAULT;
	/**
	 * Objects start visible, since DEF_FLAGS holds only FLAG_VIS.
	 */
	private int d_flags = DEF_FLAGS;
	
	private String d_description;
	
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;
	
	
	// constructors
	public AFDSObject(String name) {
		super(name);
		d_description = "";
	}
	
	
	// hidden data & constructors
	@Override
	public boolean equals(Object obj) {
		// Identity equality: two objects with the same name and properties are still distinct.
		return (obj == this);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Default reading fills the fields first; the checks after it replace any field the stream
		// left null.
		in.defaultReadObject();
		
		// clear sel
		d_flags &= ~FLAG_SEL;
		
		if (d_customFDSProps == null) {
			d_customFDSProps = CustomFDSProps.EMPTY;
		}
		
		if (d_description == null) {
			d_description = "";
		}
	}
	
	// Gives the clone its own input pin.
	@Override
	public Object clone() {
		AFDSObject clone = (AFDSObject)super.clone();
		// super.clone copies the field reference, so without this the clone would share the
		// original's pin.
		clone.d_inPin = (OneLogicInPin) d_inPin.clone(clone);
		return clone;
	}
	

	// access-- generic
	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		// recType is ignored; one props object serves every record type.
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}
	
	@Override
	public boolean registerProximity() {
		return true;
	}
	
	
	// access
	/** @return true if all bits in the given flag are set */
	protected boolean testFlags(int flag) {
		// For example, flag 0xC0000000 gives true only when both top bits are set.
		return ((d_flags & flag) == flag);
	}
	
	/** Sets or clears the given bits */
	protected void setFlags(int flag, boolean bSet, Object... changes) {
		int old = d_flags;
		if (bSet)	d_flags |= flag;
		else		d_flags &= ~flag;
		// The event, with its change markers, fires only when a bit actually changed.
		if (d_flags != old) {
			changedEvt(changes);
		}
	}
	protected int getSetFlags() {
		return d_flags;
	}


	@Override
	public void	setEvac(EvacProps evac) {
		// evac must be non-null; an equal EvacProps fires no event.
		if (evac.equals(d_evac)) {
			return;
		}
		d_evac = evac;
		changedEvt();
	}
	@Override
	public EvacProps getEvac() {
		return d_evac;
	}

	@Override
	public String	getDesc() {
		return d_description;
	}
	@Override
	public void		setDesc(String s) {
		d_description = s;
		changedEvt();
	}
	
	
	@Override
	public void		setColors(Color...c) {
		d_colors = LWArray.newArray(c);
		changedEvt();
	}
	@Override
	public Color[]	getColors() {
		Color[] c = LWArray.toArray(d_colors, Color.class);
		// An empty result becomes a one-element array holding null, so callers can always read
		// element 0.
		return c.length == 0 ? new Color[] { null } : c;	// never empty
	}

	@Override
	public void 	setVisible(boolean b)	{ setFlags(FLAG_VIS, b, PyroMod.EVT_VISIBILITY_CHANGED); }
	@Override
	public boolean 	isVisible()				{ return testFlags(FLAG_VIS); }
	
	
	/** in-pin */
	@Override
	public IInPin	getInputPin() {
		return d_inPin;
	}
	
	
	// IDirectDependent overrides
	@Override public void takeDepSnapshot( DepList deps ) {
		deps.add(DLink.WEAK, d_evac.mesh);
	}
	
	// The only grid ref is the evac mesh.
	@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		if (old instanceof Grid) {
			Util.keepIfNullOr(objs,Grid.class);
		}
	}
	
	@Override public Task taskReplaceDep( IPyroObject old, IPyroObject replacement ) {
		// Identity test; any other object is not referenced here, so there is nothing to replace.
		if (old != d_evac.mesh) {
			return EmptyTask.INSTANCE;
		}
		else {
			return new AReplaceRefTask<Grid>( old, replacement	) {
				// Keeps the current evacuation mode and swaps only the mesh, going through setEvac
				// so the change event fires.
				@Override  protected void set(Grid obj) 	{ setEvac(EvacProps.get(d_evac.evacuation,obj)); }
			};
		}
	}
	
	@Override public Task taskUpdateDep( IPyroObject dep, Collection<Object> changes )	{
		return EmptyTask.INSTANCE;		// nothing to update
	}
}
