/*
 * Describes a device along a 3D beam that can report up to three layer measurements: height, lower
 * temperature and upper temperature. Each measurement is a MeasureOutInfo that owns a LayerPin
 * value output and an alarm, and can be switched on or off. Index order 0 height, 1 lower, 2 upper
 * is shared by getQuantity, getMsrInfo and getOutputPins. A logic freeze input pin is also owned.
 * clone and readObject keep these per-owner parts bound to the right instance.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.geom.Geometry;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitLineSeg3D;

/** POJO + cloneable/serializable */

public class LayerMeasurer extends ASourceDevice implements IBeamDevice, IMeasurer {
	static final long serialVersionUID = 1L;

	/**
	 * Localized names given to the three value pins.
	 */
	public static final String HEIGHT_ID = Intl.intl("HEIGHT");
	public static final String LOWERTEMP_ID = Intl.intl("LTEMP");
	public static final String UPPERTEMP_ID = Intl.intl("UTEMP");



	
	private UnitLineSeg3D d_beam;
	private MeasureOutInfo d_height;
	private MeasureOutInfo d_upperTemp;
	private MeasureOutInfo d_lowerTemp;

	private OneLogicInPin d_freezePin;

	public LayerMeasurer(String _name) {
		// By default the beam runs from the origin straight up 3 metres, and only height is
		// measured.
		this(_name, true, false, false, new UnitLineSeg3D(0, 0, 0, 0, 0, 3.0, SI.METER));
	}
	/**
	 * The boolean order here is height, upper, lower, unlike setMeasures, which takes height,
	 * lower, upper.
	 */
	public LayerMeasurer(String _name, boolean _measureHeight, boolean _measureUpper, boolean _measureLower, UnitLineSeg3D _beam) {
		super(_name);
		this.d_beam	= _beam;

		// Each MeasureOutInfo gets this device as owner, its enabled flag, a value pin tied to a
		// fresh quantity, and a localized alarm label.
		this.d_height  = new MeasureOutInfo(this, _measureHeight,
				new LayerPin(this, LayerMeasurer.HEIGHT_ID,
								Quantity.LAYER_HEIGHT.create()),
				Intl.intl("HT_ALARM"));

		this.d_upperTemp  = new MeasureOutInfo(this, _measureUpper,
				new LayerPin(this, LayerMeasurer.UPPERTEMP_ID,
								Quantity.UPPER_TEMPERATURE.create()),
				Intl.intl("UT_ALARM"));

		this.d_lowerTemp  = new MeasureOutInfo(this, _measureLower,
				new LayerPin(this, LayerMeasurer.LOWERTEMP_ID,
								Quantity.LOWER_TEMPERATURE.create()),
				Intl.intl("LT_ALARM"));

		this.d_freezePin = new OneLogicInPin(this);
	}

	/**
	 * When defaultReadObject leaves the freeze pin null, a new one is created so later
	 * getFreezePin and equals calls do not meet null.
	 */
	private void readObject(ObjectInputStream _oin) throws IOException, ClassNotFoundException {
		_oin.defaultReadObject();
		// older files may lack the freeze pin
		if(this.d_freezePin == null)
			this.d_freezePin = new OneLogicInPin(this);
	}	

	/**
	 * super.clone alone would leave the clone sharing the original's measurement infos and freeze
	 * pin. Each one is cloned with the new device as owner so its pins belong to the clone.
	 */
	@Override public Object clone() {
		LayerMeasurer clone = (LayerMeasurer)(super.clone());
		clone.d_height = (MeasureOutInfo)this.d_height.clone(clone);
		clone.d_upperTemp = (MeasureOutInfo)this.d_upperTemp.clone(clone);
		clone.d_lowerTemp = (MeasureOutInfo)this.d_lowerTemp.clone(clone);
		clone.d_freezePin = (OneLogicInPin)this.d_freezePin.clone(clone);
		return clone;
	}
	
	@Override public boolean equals(Object _obj) {
		if (!(_obj instanceof LayerMeasurer))
			return false;
		LayerMeasurer other = (LayerMeasurer) _obj;
		return super.equals(_obj) && 
			this.d_height.equals(other.d_height) && 
			this.d_lowerTemp.equals(other.d_lowerTemp) && 
			this.d_upperTemp.equals(other.d_upperTemp) && 
			this.d_beam.equals(other.d_beam) && 
			this.d_freezePin.equals(other.d_freezePin);
	}

	//---------------------------------------------------------------
	
	@Override public boolean latches(ILogicOutPin _pin) {
		// Pins are matched by identity against each alarm pin. A pin that is not one of the three
		// alarm pins never latches.
		if(_pin == this.d_height.getAlarmPin())
			return this.d_height.latches();
		if(_pin == this.d_upperTemp.getAlarmPin())
			return this.d_upperTemp.latches();
		if(_pin == this.d_lowerTemp.getAlarmPin())
			return this.d_lowerTemp.latches();
		return false;
	}
	
	@Override public OneLogicInPin getFreezePin()	{
		return this.d_freezePin;
	}

	//---------------------------------------------------------------

	@Override public int getNumMeasurements() {
		// Always three, enabled or not. Indexes 0 to 2 are valid for the two lookups below.
		return 3;
	}

	/**
	 * Returns a new quantity on every call. Any index outside 0 to 2 gives null.
	 */
	@Override public IQuantity getQuantity(int _ix) { 
		switch(_ix) {
		case 0: return Quantity.LAYER_HEIGHT.create();
		case 1: return Quantity.LOWER_TEMPERATURE.create();
		case 2: return Quantity.UPPER_TEMPERATURE.create();
		default: return null;
		}
	}

	/**
	 * Same index order as getQuantity. An out-of-range index gives null.
	 */
	@Override public MeasureOutInfo getMsrInfo(int _msrIx) {
		switch(_msrIx) {
		case 0: return this.d_height;
		case 1: return this.d_lowerTemp;
		case 2: return this.d_upperTemp;
		default: return null;
		}
	}

	public MeasureOutInfo getHeightInfo() {
		return this.d_height;
	}
	public MeasureOutInfo getLowerTempInfo() {
		return this.d_lowerTemp;
	}
	public MeasureOutInfo getUpperTempInfo() {
		return this.d_upperTemp;
	}

	/**
	 * Each info appends its own pins in height, lower, upper order. The capacity of 3 is only an
	 * initial size, since each info may add more than one pin.
	 */
	@Override public List<? extends IOutPin> getOutputPins() {
		List<IOutPin> pins = new ArrayList<IOutPin>(3);
		this.d_height.getPins(pins);
		this.d_lowerTemp.getPins(pins);
		this.d_upperTemp.getPins(pins);
		return pins;
	}

	//---------------------------------------------------------------

	public void setMeasures(boolean _measureHeight, boolean _measureLower, boolean _measureUpper) {
		// Pausing batches the three enable changes into one update when resumed.
		this.pauseUpdates();
		this.d_height.setEnabled(_measureHeight);
		this.d_lowerTemp.setEnabled(_measureLower);
		this.d_upperTemp.setEnabled(_measureUpper);
		this.resumeUpdates();
	}

	public boolean measureHeight() {
		return this.d_height.isEnabled();
	}
	public boolean measureLowerTemp() {
		return this.d_lowerTemp.isEnabled();
	}
	public boolean measureUpperTemp() {
		return this.d_upperTemp.isEnabled();
	}

	//---------------------------------------------------------------
	 
	public void setBeam(UnitLineSeg3D _beam) {
		this.d_beam = _beam;
		changedEvt();
	}

	@Override public UnitLineSeg3D getBeam() {
		return this.d_beam;
	}

	//---------------------------------------------------------------
	private static final IPrimProps s_primProps =
		new IPrimProps.Edge(new Color(0.7f, 0.7f, 0f), 1, IPrimProps.DEF_STIPPLE, 0);

	@Override public DisplayGeom getDisplayGeom(IDisplayProps _drawProps) {
		return new DisplayGeom(getGeom(), LayerMeasurer.s_primProps);
	}

	//---------------------------------------------------------------
	@Override public IGeomNode getGeom() {return GeomNodeUtil.newNode(getLayerGeom());}
	/**
	 * Converts the beam to plain points in Geometry.LU units for the geometry node.
	 */
	public IGeom getLayerGeom() {return new LineSeg(this.d_beam.getP1(Geometry.LU), this.d_beam.getP2(Geometry.LU));}
	@Override public void setGeom(IGeomNode _geom) {setGeom(_geom.flatten().getLocalGeom());}
	/**
	 * Only a line segment updates the beam, read back in the same LU units. Other geometry is
	 * ignored.
	 */
	public void setGeom(IGeom _geom) {
		if(_geom instanceof LineSeg)
			setBeam(new UnitLineSeg3D(((LineSeg)_geom).p1, ((LineSeg)_geom).p2, Geometry.LU));
	}

	//---------------------------------------------------------------

	public static class LayerPin extends DoubleOutPin {
		static final long serialVersionUID = 5796923347439345807L;
		
		/**
		 * The measured quantity for this pin. It also supplies the pin's unit type at construction
		 * and takes part in equals and hashCode.
		 */
		public final IQuantity d_measurement;

		public LayerPin(ISignalSource _output, String _name, IQuantity _measurement) {
			super(_output, _name, _measurement.get().unitType);
			this.d_measurement = _measurement;
		}
		
		@Override
		public boolean equals(Object _obj) {
			return (_obj instanceof LayerPin) && super.equals(_obj) && this.d_measurement.equals(((LayerPin)_obj).d_measurement); 
		}
		
		@Override
		public int hashCode() {
			// Combines the superclass hash with the quantity hash, matching the two parts that
			// equals compares.
			return super.hashCode() - 1719520006 + this.d_measurement.hashCode();
		}
	}
}
