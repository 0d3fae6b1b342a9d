/*
 * Models a sprinkler sprayer whose activation is driven by a link model: a TraditionalModel wraps
 * a SprinklerLinkModel and outputs temperature, and a QuantityModel watches a quantity against a
 * set point. The sprinkler adds a logic link-alarm output pin, a double link-quantity output pin
 * whose unit follows the current model, and a freeze input pin. Replacing the model through
 * setLinkModel, directly or via tasks, retargets the units of dependent double input pins when the
 * output quantity changes, then fires a change event. Dependency replacement for the link, dry
 * pipe or quantity builds a new model that keeps the old initial state and latch flags.
 */
package eltabex.domain.devices.sprayers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.AOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Sprinkler extends ASprayer implements IDirectDependent, IFreezable {

	static final long serialVersionUID = 1L;

	public abstract static class LinkModel implements Serializable {

		static final long serialVersionUID = 1L;

		/**
		 * Initial state of the link.
		 */
		public final boolean d_initState;
		/**
		 * Compared in equals and hashed together with d_initState; every replacement path in this
		 * class copies both flags into the new model.
		 */
		public final boolean d_latch;

		public LinkModel(final boolean initState, final boolean latch){
			d_initState = initState;
			d_latch = latch;
		}
		/**
		 * Compares only the two flags; subclasses add their own fields on top of this check.
		 */
		@Override
		public boolean equals(final Object obj){
			if(obj == this)
				return true;
			if(!(obj instanceof LinkModel))
				return false;
			final LinkModel model = (LinkModel)obj;
			return (d_initState == model.d_initState) &&
					(d_latch == model.d_latch);
		}
		@Override
		public int hashCode(){
			// Sums a constant with the flag hashes, matching the fields equals compares.
			return 9602042 + theUtil.hashCode(d_initState) +
					theUtil.hashCode(d_latch);
		}
		public abstract IQuantity getOutputQuantity();
	}
	/**
	 * A LinkModel that uses a SprinklerLinkModel.
	 */
	public static class TraditionalModel extends LinkModel {

		static final long serialVersionUID = 1L;

		public final SprinklerLinkModel d_link;

		/**
		 * Defaults to initial state false and latch true.
		 */
		public TraditionalModel(final SprinklerLinkModel link){
			this(link, false, true);
		}
		public TraditionalModel(final SprinklerLinkModel link,
				final boolean initState, final boolean latch){
			super(initState, latch);
			d_link = link;
		}
		@Override
		public boolean equals(final Object obj){
			// Requires a TraditionalModel, equal flags via super.equals, and an equal d_link.
			return(
					(obj == this) ||
					((obj instanceof TraditionalModel) &&
					(super.equals(obj)) &&
					(this.d_link.equals(((TraditionalModel)obj).d_link)))
					);
		}
		@Override
		public int hashCode(){
			return super.hashCode() + 864318175 + d_link.hashCode();
		}
		@Override
		public IQuantity getOutputQuantity() {
			// A traditional link always reports temperature, regardless of which
			// SprinklerLinkModel it holds.
			return Quantity.TEMPERATURE.create();
		}
	}
	/**
	 * A LinkModel that uses a quantity to decide
	 * whether the link is open.
	 */
	public static class QuantityModel extends LinkModel {

		static final long serialVersionUID = 1L;

		public final IQuantity d_quantity;
		public final UnitDouble d_setPoint;

		/**
		 * Same defaults as TraditionalModel: initial state false, latch true.
		 */
		public QuantityModel(final IQuantity quantity, final UnitDouble setPoint){
			this(quantity, setPoint, false, true);
		}
		public QuantityModel(final IQuantity quantity, final UnitDouble setPoint,
				final boolean initState, final boolean latch){
			super(initState, latch);
			d_quantity = quantity;
			d_setPoint = setPoint;
		}

		@Override
		public boolean equals(final Object obj){
			if(obj == this)
				return true;
			if(!(obj instanceof QuantityModel))
				return false;
			final QuantityModel mod = (QuantityModel)obj;
			// Like TraditionalModel, this also compares d_initState and d_latch, which hashCode
			// adds in as well.
			return(
					(super.equals(mod)) &&
					(d_quantity.equals(mod.d_quantity)) &&
					(d_setPoint.equals(mod.d_setPoint))
					);
		}
		@Override
		public int hashCode(){
			return super.hashCode() + 1647607715 +
					d_quantity.hashCode() + d_setPoint.hashCode();
		}
		/**
		 * Returns the non-quantity output type
		 */
		public static long getOutputType(){
			return 1L;
		}
		/**
		 * Returns the gas quantity type.
		 */
		public static QuantityType getQuantityType(){
			return QuantityType.GAS;
		}
		/**
		 * Get the filter defining the valid quantities.
		 */
		public static Predicate<Quantity> getQuantityFilter(){
			// Uses the type filter built from getOutputType and the gas quantity type, and the
			// override also accepts TIME even when that filter alone would reject it.
			return new QuantityUtil.TypeFilter(getOutputType(),
					getQuantityType()){
				@Override
				public boolean test(final Quantity o){
					return(
							(o == Quantity.TIME) ||
							(super.test(o))
							);
				}
			};
		}

		@Override
		public IQuantity getOutputQuantity() {
			return d_quantity;
		}
	}
	/**
	 * Output pin carrying the quantity of the sprinkler's link model.
	 */
	public static class LinkQuantOutPin extends AOutPin implements IDoubleOutPin {


		static final long serialVersionUID = 1L;

		/**
		 * Named with the localized "LINK" label and attached to the sprinkler as its source.
		 */
		public LinkQuantOutPin(final Sprinkler sprinkler){
			super(sprinkler, Intl.intl("LINK"));
		}
		@Override
		public boolean equals(final Object obj){
			// Adds a class check to the inherited equality, so pins of other classes with equal
			// base state do not match.
			return super.equals(obj) && (obj instanceof LinkQuantOutPin);
		}


		@Override
		public void setSource(final ISignalSource source) {
			// Keeps getSprinkler's cast valid.
			assert(source instanceof Sprinkler);
			super.setSource(source);
		}


		public Sprinkler getSprinkler(){
			return (Sprinkler)getAttachedSource();
		}

		@Override
		public int getUnitType() {
			// Read from the current link model on each call, so the unit type changes as soon as
			// setLinkModel swaps in a model with a different output quantity.
			return getSprinkler().getLinkModel().getOutputQuantity().get().unitType;
		}
	}

	/**
	 * Dereferenced without null checks by equals, setLinkModel, takeDepSnapshot and
	 * taskReplaceDep, so it must be non-null from construction on.
	 */
	private LinkModel d_linkModel;
	/**
	 * May be null; equals uses Objects.equals and the dependency snapshot records it only as a
	 * weak link.
	 */
	private DryPipe d_dryPipe;

	private LogicOutPin d_linkAlarmPin;
	private IDoubleOutPin d_linkQuantityPin;

	private OneLogicInPin d_freezePin;


	public Sprinkler(final String name, final SprayModel sprayDesc,
			final LinkModel linkModel,
			final FreePointLoc loc){

		super(name, sprayDesc, loc);

		d_linkModel = linkModel;
		// Created outside initPins because readObject restores the freeze pin separately from the
		// two output pins.
		d_freezePin = new OneLogicInPin(this);

		initPins();
	}

	private void initPins() {
		d_linkAlarmPin = new LogicOutPin(this, Intl.intl("LINK"));
		d_linkQuantityPin = new LinkQuantOutPin(this);
	}


	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.defaultReadObject();

		 // Both output pins are created together in initPins, so a missing alarm pin means the
		 // serialized form had neither pin.
		 if(d_linkAlarmPin == null){
			 assert(d_linkQuantityPin == null);
			 initPins();
		 }

		 if(d_freezePin == null){
			 //serialized forms without a freeze pin.
			 d_freezePin = new OneLogicInPin(this);
		 }
	}


	@Override
	public boolean equals(final Object obj){
		// Link model and dry pipe are compared by value; of the pins, only the freeze pin takes
		// part in equality.
		if(!(obj instanceof Sprinkler))
			return false;
		final Sprinkler sprk = (Sprinkler)obj;
		return (
				(super.equals(obj)) &&
				(d_linkModel.equals(sprk.d_linkModel)) &&
				(Objects.equals(d_dryPipe, sprk.d_dryPipe)) &&
				(d_freezePin.equals(sprk.d_freezePin))
				);
	}



	@Override
	public Sprinkler clone(){
		final Sprinkler sprk = (Sprinkler)super.clone();
		// Each pin is cloned with the copy as its owner so the new sprinkler's pins do not point
		// back at this one.
		sprk.d_linkAlarmPin = (LogicOutPin)d_linkAlarmPin.clone(sprk);
		sprk.d_linkQuantityPin = (IDoubleOutPin)d_linkQuantityPin.clone(sprk);
		sprk.d_freezePin = (OneLogicInPin)d_freezePin.clone(sprk);
		return sprk;
	}

	@Override
	public List<? extends IOutPin> getOutputPins() {
		// Copies the inherited list before appending, so the link alarm and link quantity pins
		// follow the base pins without changing the superclass's list.
		final List<IOutPin> pins = new ArrayList<IOutPin>(super.getOutputPins());
		pins.add(d_linkAlarmPin);
		pins.add(d_linkQuantityPin);
		return pins;
	}
	public LogicOutPin getLinkAlarmPin(){
		return d_linkAlarmPin;
	}
	public IDoubleOutPin getLinkQuantityPin(){
		return d_linkQuantityPin;
	}
	@Override
	public OneLogicInPin getFreezePin() {
		return d_freezePin;
	}

	public DryPipe getDryPipe() {
		return d_dryPipe;
	}


	/**
	 * Sets the dry pipe and fires a change event.
	 */
	public void setDryPipe(final DryPipe pipe) {
		d_dryPipe = pipe;
		changedEvt();
	}

	public LinkModel getLinkModel() {
		return d_linkModel;
	}

	/**
	 * Set the sprinkler link model, the quantity, or set point
	 * or latch etc. Note, might change the outputs
	 * and affect dependent input pins.
	 * @param linkModel
	 * @param newUnit this is used if the output quantity of the
	 * new model has changed, relative to the old model.
	 */
	public void setLinkModel(final LinkModel linkModel,
			final Unit newUnit){

		// An identity check, not equals: a distinct but equal model is still installed and still
		// fires a change event.
		if(d_linkModel == linkModel){
			//no change.
			return;
		}

		// The old output quantity must be read before d_linkModel is overwritten.
		final IQuantity oldQuant = d_linkModel.getOutputQuantity();
		d_linkModel = linkModel;
		final IQuantity newQuant = d_linkModel.getOutputQuantity();

		//if the output quantity changed, dependent double input pins
		//are updated to the new unit.
		if(!oldQuant.equals(newQuant) && (getDomain() != null)){
			final DepSnapshot ds = getDomain().getDependencies(this);
			final Set<Dependency> deps = ds.getDependents(this);
			for(final Dependency dep : deps){
				if(dep.source instanceof IDoubleInPin){
					final IDoubleInPin pin = (IDoubleInPin)dep.source;
					pin.updateInputUnit(newUnit);
				}
			}
		}
		// Fires for any non-identical replacement, whether or not the output quantity changed.
		changedEvt();
	}
	/**
	 * Returns a task that sets the link model.
	 * @param linkModel
	 * @param newUnit this is used if the output quantity of the
	 * new model has changed, relative to the old model.
	 */
	public Task taskSetLinkModel(final LinkModel linkModel,
			final Unit newUnit){
		// The task holds the current model and the new one; its set goes through setLinkModel so
		// unit updates and the change event happen when it applies, using the newUnit captured
		// here.
		return new AReplaceRefTask<LinkModel>(d_linkModel, linkModel){
			@Override
			protected void set(final LinkModel obj) {
				Sprinkler.this.setLinkModel(obj, newUnit);
			}
		};
	}

	@Override
	public void takeDepSnapshot(final DepList deps) {
		super.takeDepSnapshot(deps);
		// A model that is not a TraditionalModel is cast to QuantityModel, so the snapshot assumes
		// one of these two kinds; either way the link source is a strong dependency.
		if(d_linkModel instanceof TraditionalModel)
			deps.add(DLink.STRONG,((TraditionalModel)d_linkModel).d_link);
		else
			QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, ((QuantityModel)d_linkModel).d_quantity);
		// The dry pipe is only a weak dependency, unlike the link source.
		deps.add(DLink.WEAK, d_dryPipe);
	}


	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(
			final T old, final Set<T> objs) {
		// Candidate replacements are filtered according to which kind of object is being replaced:
		// link, dry pipe, or the quantity model's quantity.
		if(old instanceof SprinklerLinkModel){
			Util.keepIfNullOr(objs, SprinklerLinkModel.class);
		}else if (old instanceof DryPipe){
			Util.keepIfNullOr(objs, DryPipe.class);
		}else if(
				(d_linkModel instanceof QuantityModel) &&
				(QuantityUtil.isQuantityRef(old, ((QuantityModel)d_linkModel).d_quantity))
				){
			final QuantReplacer replacer = new QuantReplacer();
			replacer.removeInvalidReplacements(old, objs, ((QuantityModel)d_linkModel).d_quantity);
		}else
			super.removeInvalidReplacements(old, objs);
	}


	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
		Task t;
		if(old instanceof SprinklerLinkModel){
			// A link can only be swapped for another link, never removed.
			assert(replacement != null); //* must replace with valid link.
			//create a new model of Traditional style.

			LinkModel newModel =
				new TraditionalModel((SprinklerLinkModel)replacement,
						d_linkModel.d_initState, d_linkModel.d_latch);
			// Builds a new TraditionalModel with the old flags and passes the SI unit of its
			// temperature output, so dependent pins switch to that unit if the previous model used
			// another quantity.
			return taskSetLinkModel(newModel, SIUS.unit(newModel.getOutputQuantity().get().unitType));
		}else if(old instanceof DryPipe){
			t = new AReplaceRefTask<DryPipe>(old, replacement){

				@Override
				protected void set(final DryPipe obj) {
					Sprinkler.this.setDryPipe(obj);
				}

			};
		}else if(
				(d_linkModel instanceof QuantityModel) &&
				(QuantityUtil.isQuantityRef(old, ((QuantityModel)d_linkModel).d_quantity))
				){
			final QuantReplacer replacer = new QuantReplacer();
			t = replacer.taskReplaceDep(old, replacement, ((QuantityModel)d_linkModel).d_quantity);
		}else
			t = super.taskReplaceDep(old, replacement);
		return t;
	}

	/**
	 * Built with the sprinkler's domain; taskReplaceQuant turns a quantity swap into a replacement
	 * of the whole QuantityModel.
	 */
	private class QuantReplacer extends QuantityReplacer {

		public QuantReplacer() {
			super(Sprinkler.this.getDomain());
		}

		@Override
		protected Task taskReplaceQuant(
				final IQuantity oldMsr, final IQuantity newMsr) {
			assert(newMsr != null);
			//construct a new model and then replace.
			final QuantityModel oldMod = (QuantityModel)Sprinkler.this.d_linkModel;

			final Unit oldUnit = oldMod.d_setPoint.getUnit();
			final Unit newUnit = SIUS.unit(newMsr.get().unitType);
			// Keeps the set point when the old and new units are compatible; otherwise only its
			// number is kept under the new unit, e.g. a set point of 60 becomes 60 in the new unit
			// with no conversion.
			final UnitDouble newsp =
					(eltabex.domain.signals.Util.areCompatible(oldUnit, newUnit)) ?
							oldMod.d_setPoint :
							new UnitDouble(
									oldMod.d_setPoint.getValueNoUnit(), newUnit);

			// The new model keeps the initial state and latch of the old model.
			final LinkModel newModel =
					new QuantityModel(newMsr, newsp, oldMod.d_initState, oldMod.d_latch);
			// Dependent input pins receive the new quantity's SI unit through setLinkModel.
			return Sprinkler.this.taskSetLinkModel(newModel, newUnit);
		}
	}

}
