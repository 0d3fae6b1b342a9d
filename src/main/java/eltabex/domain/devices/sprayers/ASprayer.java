/*
 * An abstract base for spray devices placed at a free point. It holds a SprayModel reference, a
 * FreePointLoc and a single logic output pin labelled with the nozzle text. In dependency
 * handling, the spray model is recorded as a strong link, a replacement of that model is applied
 * through setSprayModel, and dependency updates do nothing. Every geometry change (transform,
 * imprintGeom, setGeom) goes through setLocation, which fires changedEvt. Cloning and
 * deserialization make sure each instance has its own alarm pin bound to itself.
 */
package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.FreeLocSaveTask;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.BlockGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;

public abstract class ASprayer extends ADevice implements ISprayer, IDirectDependent, IFreePointDevice {
	public ASprayer(String name, SprayModel desc) {
		// Without a location argument, the device starts at a default FreePointLoc.
		this(name, desc, new FreePointLoc());
	}
	public ASprayer(String name, SprayModel desc, FreePointLoc loc) {
		super(name);
		d_sprayDescription = desc;
		
		d_location = loc;
		
		// The pin is created with this device as its owner.
		d_sprayAlarmPin = new LogicOutPin(this, Intl.intl("NOZZLE"));	//$NON-NLS-1$
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// defaultReadObject leaves the pin null when the stream did not contain one, so a fresh
		// pin owned by this object is created.
		if(d_sprayAlarmPin == null) {
			d_sprayAlarmPin = new LogicOutPin(this, Intl.intl("NOZZLE"));	//$NON-NLS-1$
		}
	}
	public boolean equals(Object obj) {
		if(!(obj instanceof ASprayer spry)) return false;
		
		return super.equals(obj) && d_sprayDescription.equals(spry.d_sprayDescription)
						&& d_location.equals(spry.d_location);
	}
	public ASprayer clone() {
		ASprayer clone = (ASprayer)super.clone();
		// super.clone copies only the reference, which would share a pin owned by the original.
		// Cloning it with the copy as owner gives each device its own pin.
		clone.d_sprayAlarmPin = (LogicOutPin)d_sprayAlarmPin.clone(clone);
		return clone;
	}
	
	public List<? extends IOutPin> getOutputPins() {
		// Exactly one output pin, returned in an immutable single-element list.
		return Collections.singletonList(d_sprayAlarmPin);
	}
	public LogicOutPin getNozzleAlarmPin() {
		return d_sprayAlarmPin;
	}
	private LogicOutPin d_sprayAlarmPin;
	
	public FreePointLoc getLocation() {
		return d_location;
	}
	@Override
	public void setLocation(FreePointLoc loc) {
		d_location = loc;
		changedEvt();
	}
	public IDOF getDOF() {
		return IDOF.FREE;
	}
	protected void transform(Matrix4d xform) {
		// The transformed location goes through setLocation, so listeners see the move.
		setLocation(d_location.transform(xform));
	}
	protected void imprintGeom(Object from) {
		// The argument must be an ASprayer or the cast fails; its location object is taken by
		// reference.
		setLocation(((ASprayer)from).d_location);
	}
	protected Task taskSaveGeometry() {
		return new FreeLocSaveTask(this);
	}
	private FreePointLoc d_location;
	
	public SprayModel getSprayModel() {
		return d_sprayDescription;
	}
	public void setSprayModel(SprayModel desc) {
		d_sprayDescription = desc;
		
		changedEvt();
	}
	@Override
	public void takeDepSnapshot(DepList deps) {
		// A null spray model adds no dependency.
		if(d_sprayDescription != null) {
			deps.add(DLink.STRONG, d_sprayDescription);
		}
	}
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		if(old instanceof SprayModel) {
			Util.keepIfNullOr(objs, SprayModel.class);
		}
	}
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Matching is by identity. Any other object returns null, meaning this device has no
		// replacement task for it.
		if(old == d_sprayDescription) {
			assert replacement != null;
			return new AReplaceRefTask<SprayModel>(old, replacement) {
				public void set(SprayModel obj) {
					setSprayModel(obj);
				}
			};
		}
		return null;
	}
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes inside the spray model need no work here, so the no-op task is returned.
		return EmptyTask.INSTANCE;
	}
	private SprayModel d_sprayDescription;
	
	/* drawing-related code */
	private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.BLUE, 10);
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		return new DisplayGeom(getGeom(), s_primProps);
	}
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getSprayerGeom());
	}
	public IGeom getSprayerGeom() {
		return new FreePointGeom(d_location);
	}
	@Override
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}
	public void setGeom(IGeom geom) {
		if(geom instanceof FreePointGeom p) {
			setLocation(p.loc);
		}
		else if(geom instanceof Point || geom instanceof LineSeg || geom instanceof BlockGeom) {
			// Point, LineSeg and BlockGeom are handed to the location's own setGeom; any other
			// geometry type is ignored.
			setLocation(d_location.setGeom(geom));
		}
	}
	
	static final long serialVersionUID = 1L;
}
