/*
 * Models a sprinkler: a sprayer with a link model that decides activation and an optional dry
 * pipe, and it takes part in the dependency graph. takeDepSnapshot records what the sprinkler
 * depends on. removeInvalidReplacements and taskReplaceDep route each replaced object by its type:
 * a SprinklerLinkModel, a DryPipe, a quantity used by a QuantityModel, or otherwise the
 * superclass. Each replacement returns a Task whose set step calls a setter, and each setter fires
 * changedEvt. The nested LinkModel classes are immutable values that compare by content.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityReplacer;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.util.Util;

public class Sprinkler extends ASprayer implements IDirectDependent {

    static final long serialVersionUID = 1L;

    /**
     * Must be a TraditionalModel or a QuantityModel: takeDepSnapshot casts any other model to
     * QuantityModel, and equals calls it directly, so it must not be null.
     */
    private LinkModel d_linkModel;
    /**
     * The constructor leaves this null until setDryPipe is called; equals compares it through
     * theUtil.equal rather than calling equals on it.
     */
    private DryPipe d_dryPipe;

    public Sprinkler(String name, SprayModel sprayDesc, LinkModel linkModel,
	    FreePointLoc loc)
    {
	super(name, sprayDesc, loc);
	d_linkModel = linkModel;
    }

    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof Sprinkler))
	    return false;
	Sprinkler sprk = (Sprinkler)obj;
	// Equality needs matching superclass state, an equal link model (decided by the concrete
	// LinkModel's equals), and a matching dry pipe.
	return super.equals(obj)
		&& d_linkModel.equals(sprk.d_linkModel)
		&& theUtil.equal(d_dryPipe, sprk.d_dryPipe);
    }

    public DryPipe getDryPipe() {
	return d_dryPipe;
    }

    public void setDryPipe(DryPipe pipe) {
	d_dryPipe = pipe;
	// The event fires after the assignment, so a handler that calls getDryPipe already sees the
	// new pipe.
	changedEvt();
    }

    public LinkModel getLinkModel() {
	return d_linkModel;
    }

    public void setLinkModel(LinkModel linkModel) {
	d_linkModel = linkModel;
	changedEvt();
    }

    public Task taskSetLinkModel(LinkModel linkModel) {
	// The task holds the model current at creation as the old reference, and its set step goes
	// through setLinkModel so each apply still fires changedEvt.
	return new AReplaceRefTask<LinkModel>(d_linkModel, linkModel) {
	    @Override
	    protected void set(LinkModel obj) {
		setLinkModel(obj);
	    }
	};
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
	super.takeDepSnapshot(deps);
	// Anything that is not a TraditionalModel is treated as a QuantityModel, whose quantity is
	// recorded through QuantityUtil instead of a direct link.
	if (d_linkModel instanceof TraditionalModel)
	    deps.add(DLink.STRONG, ((TraditionalModel)d_linkModel).d_link);
	else
	    QuantityUtil.takeDepSnapshot(
		    deps, DLink.STRONG, ((QuantityModel)d_linkModel).d_quantity);
	// The dry pipe is only a weak dependency, unlike the link or quantity above.
	deps.add(DLink.WEAK, d_dryPipe);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
	// The order of checks matters: link models and dry pipes are matched by type first, and the
	// quantity branch applies only while the current model is a QuantityModel that refers to old.
	if (old instanceof SprinklerLinkModel)
	    Util.removeAllNotOfType(objs, SprinklerLinkModel.class);
	else if (old instanceof DryPipe)
	    Util.removeAllNotOfType(objs, DryPipe.class);
	else if (d_linkModel instanceof QuantityModel &&
		QuantityUtil.isQuantityRef(old, ((QuantityModel)d_linkModel).d_quantity))
	{
	    QuantReplacer replacer = new QuantReplacer();
	    replacer.removeInvalidReplacements(old, objs, ((QuantityModel)d_linkModel).d_quantity);
	}
	else
	    super.removeInvalidReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
	if (old instanceof SprinklerLinkModel) {
	    assert replacement != null;
	    // The replacement is wrapped through the one-argument constructor, so the new model starts
	    // with initState false and latch true whatever the old model held; a null replacement
	    // fails the assertion when assertions are on.
	    LinkModel new_ = new TraditionalModel( (SprinklerLinkModel) replacement );
	    return taskSetLinkModel(new_);
	}
	else if (old instanceof DryPipe)
	    return new AReplaceRefTask<DryPipe>(old, replacement) {
		@Override
		protected void set(DryPipe obj) {
		    setDryPipe(obj);
		}
	    };
	else if (d_linkModel instanceof QuantityModel &&
		QuantityUtil.isQuantityRef(old, ((QuantityModel)d_linkModel).d_quantity))
	{
	    QuantReplacer replacer = new QuantReplacer();
	    return replacer.taskReplaceDep(old, replacement, ((QuantityModel)d_linkModel).d_quantity);
	}
	else
	    return super.taskReplaceDep(old, replacement);
    }

    private class QuantReplacer extends QuantityReplacer {

	public QuantReplacer() {
	    // Uses the enclosing sprinkler's domain, and taskReplaceQuant reads the enclosing
	    // d_linkModel when it runs.
	    super(Sprinkler.this.getDomain());
	}

	@Override
	protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
	    assert newMsr != null;

	    QuantityModel oldMod = (QuantityModel)d_linkModel;
	    Unit oldUnit = oldMod.d_setPoint.getUnit();
	    Unit newUnit = SIUS.unit(newMsr.get().unitType);
	    // The set point is kept when the old unit is compatible with the new quantity's SI unit;
	    // otherwise only its number is carried over. For example, a set point of 60 in an
	    // incompatible unit becomes 60 in the new unit.
	    UnitDouble newsp = eltabex.legacy_2012_1.domain.signals.Util.areCompatible(oldUnit, newUnit) ?
		    oldMod.d_setPoint : new UnitDouble(oldMod.d_setPoint.getValueNoUnit(), newUnit);
	    // The two-argument constructor also resets initState to false and latch to true.
	    LinkModel newModel = new QuantityModel(newMsr, newsp);
	    return taskSetLinkModel(newModel);
	}
    };

    public static abstract class LinkModel implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * The flags are final, so a change means building a new model and passing it to setLinkModel.
	 */
	public final boolean d_initState;
	public final boolean d_latch;

	public LinkModel(boolean initState, boolean latch) {
	    d_initState = initState;
	    d_latch = latch;
	}

	@Override
	public boolean equals(Object obj) {
	    if (obj == this)
		return true;
	    if (!(obj instanceof LinkModel))
		return false;
	    LinkModel model = (LinkModel)obj;
	    // Only the two flags are compared here; subclasses add their own fields and call this.
	    return d_initState == model.d_initState &&
		    d_latch == model.d_latch;
	}

	@Override
	public int hashCode() {
	    return 9602042 +
		    theUtil.hashCode(d_initState) +
		    theUtil.hashCode(d_latch);
	}
    }

    public static class TraditionalModel extends LinkModel {

	static final long serialVersionUID = 1L;

	public final SprinklerLinkModel d_link;

	public TraditionalModel(SprinklerLinkModel link) {
	    this(link, false, true);
	}

	public TraditionalModel(SprinklerLinkModel link, boolean initState, boolean latch) {
	    super(initState, latch);
	    d_link = link;
	}

	/**
	 * Equality compares the link together with init state and latch, matching hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
	    // && binds tighter than ||, so this reads as: same object, or a TraditionalModel with
	    // equal flags and an equal link.
	    return obj == this ||
		obj instanceof TraditionalModel &&
		    super.equals(obj) &&
		    d_link.equals(((TraditionalModel)obj).d_link);
	}

	@Override
	public int hashCode() {
	    return super.hashCode() + 864318175 + d_link.hashCode();
	}
    }

    public static class QuantityModel extends LinkModel {

	static final long serialVersionUID = 1L;

	public final IQuantity d_quantity;
	public final UnitDouble d_setPoint;

	public QuantityModel(IQuantity quantity, UnitDouble setPoint) {
	    this(quantity, setPoint, false, true);
	}

	public QuantityModel(IQuantity quantity, UnitDouble setPoint, boolean initState, boolean latch) {
	    super(initState, latch);
	    d_quantity = quantity;
	    d_setPoint = setPoint;
	}

	/**
	 * Like TraditionalModel, equality includes init state and latch, as hashCode does.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (obj == this)
		return true;
	    if (!(obj instanceof QuantityModel))
		return false;
	    QuantityModel mod = (QuantityModel)obj;
	    return super.equals(obj) &&
		    d_quantity.equals(mod.d_quantity) &&
		    d_setPoint.equals(mod.d_setPoint);
	}

	@Override
	public int hashCode() {
	    return super.hashCode() + 1647607715 +
		    d_quantity.hashCode() + d_setPoint.hashCode();
	}

	public static int getOutputType() {
	    return 1;
	}

	public static QuantityType getQuantityType() {
	    return QuantityType.GAS;
	}

	/**
	 * The filter is built from output type 1 and GAS; Quantity.TIME is let through even when the
	 * base TypeFilter would reject it.
	 */
	public static IObjectFilter<Quantity> getQuantityFilter() {
	    return new QuantityUtil.TypeFilter(getOutputType(), getQuantityType())
	    {
		@Override
		public boolean shouldFilter(Quantity o) {
		    // allow TIME
		    if (o == Quantity.TIME)
			return false;
		    return super.shouldFilter(o);
		}
	    };
	}
    }
}
