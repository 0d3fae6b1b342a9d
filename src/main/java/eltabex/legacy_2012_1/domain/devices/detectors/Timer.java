/*
 * Models a detector with no location or geometry. It holds an AlarmInfo built from a trip time and
 * the flag value from TripFlags.toFlags, plus one logic output pin. getOutputPins exposes that
 * pin, and latches answers from the flags whatever pin is passed in. Trip flags are set only in
 * the constructor; setTripFlags and setGeom leave the object unchanged.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.devices.ADevice;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.TripFlags;
import eltabex.legacy_2012_1.domain.signals.ILatchable;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.LogicOutPin;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class Timer extends ADevice implements IDetector, ILatchable, Cloneable {
   static final long serialVersionUID = 1L;

   public Timer(UnitDouble tripTime, boolean initiallyOn) {
      this(Intl.intl("TIMER"), tripTime, initiallyOn);
   }

   public Timer(String name, UnitDouble tripTime, boolean initiallyOn) {
      super(name);

      // The first flag passed to TripFlags.toFlags is fixed at true; only the second comes from
      // initiallyOn.
      d_alarmInfo = new AlarmInfo(tripTime, TripFlags.toFlags(true, initiallyOn));
   }

   public AlarmInfo getAlarmInfo() {
      return d_alarmInfo;
   }

   public int hashCode() {
      return 50330243 + getName().hashCode() + d_alarmInfo.hashCode();
   }

   public boolean equals(Object obj) {
      if (obj == this)
         return true;

      if (!(obj instanceof Timer))
         return false;

      Timer timer = (Timer) obj;

      return super.equals(obj) && d_alarmInfo.equals(timer.d_alarmInfo);
   }

   public Object clone() {
      Timer clone = (Timer) super.clone();

      // Object.clone copies fields shallowly, so without this step the copy would share the
      // original's pin. The pin is cloned with the new Timer passed in, just as the field
      // initializer passes this. d_alarmInfo stays shared between the two.
      clone.d_alarmPin = (LogicOutPin) d_alarmPin.clone(clone);

      return clone;
   }

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
      return DisplayGeom.EMPTY;
   }

   public IGeom getGeom() {
      return EmptyGeom.INSTANCE;
   }

   public void setGeom(IGeom g, boolean convert) {
   }

   public List<? extends IOutPin> getOutputPins() {
      // Returns a fixed-size one-element list, so pins cannot be added or removed through it.
      return Arrays.asList(d_alarmPin);
   }

   public int getTripFlags() {
      return d_alarmInfo.tripFlags;
   }

   public void setTripFlags(int val) {
   }

   public boolean latches(ILogicOutPin pin) {
      return TripFlags.latch(d_alarmInfo.tripFlags);
   }

   private LogicOutPin d_alarmPin = new LogicOutPin(this);

   private final AlarmInfo d_alarmInfo;
}
