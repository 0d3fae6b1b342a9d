/*
 * Models a particle class for the simulation input: its type, size distribution, drag model,
 * output and coloring, an optional surface or species reference, and custom properties for the
 * PART record. The setters for output, coloring, surface and species raise a change event only
 * when the value really changes. The FYI, static-flag and custom-property setters always raise
 * one. The surface and species are reported as required dependencies, and replacement tasks go
 * through those same setters. Deserialization upgrades drag data read from older stream versions.
 */
package eltabex.domain.particle;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.Variant;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Particle extends NamedPyroObject
                      implements ISignalSink,
                                 ICustomFDSPropsContainer,
                                 IDirectDependent
{
    static final long serialVersionUID = 1L;

    public static enum Type
    {
        TRACER,
        LIQUID,
        SOLID;
    }

    public static enum Distribution
    {
        CONST,
        ROSIN,
        LOGNORMAL,
        ROSINLOGNORMAL;
    }

    /**
     * Each drag kind carries a display label obtained through Intl.intl. toString returns that
     * label rather than the constant name, so printing Drag.DISK gives the label text, not "DISK".
     */
    public static enum Drag
    {
        SPHERE( Intl.intl("Sphere") ),
        CYLINDER( Intl.intl("Cylinder") ),
        DISK( Intl.intl("Disk") ), 
        POROUS_MEDIA( Intl.intl("Porous Media") ),
        SCREEN( Intl.intl("Screen") ),
        CUSTOM( Intl.intl("Custom") ),
        @Deprecated COEF( Intl.intl("Coefficient")) ;

        private final String name;
        Drag(String name) { this.name = name; }
        public String toString() { return name; }
    }

    private Type d_type;
    private String d_fyi;
    private Output d_output;
    private IColoring d_coloring;
    private CustomFDSProps d_customFDSProps;

    /**
     * Input pin owned by this particle and exposed through getInputPin.
     */
    private OneLogicInPin d_inPin;

    private Surface d_surf;

    private ExSpec d_species;

    private boolean d_isStatic;

    private Distribution d_distribution;
    private Variant d_medDiam;
    private UnitDouble d_minDiam;
    private UnitDouble d_maxDiam;
    /**
     * Boxed so it can be null. The constructor leaves it null until setSigmaD or setLognormal
     * assigns a value.
     */
    private Double d_sigmaD; 
    private double d_gammaD;

    private Drag d_dragType;
    private UnitPoint3D d_dragCoef3D;
    private UnitPoint3D d_perm;
    private UnitPoint3D d_orientation;
    private double d_porousVolumeFrac;
    private double d_denseVolumeFrac;
    private double d_freeAreaFraction;

    /**
     * Scalar coefficient read only by readObject. There, older data with COEF drag becomes CUSTOM,
     * with this value as the x component of d_dragCoef3D.
     */
    @Deprecated private double d_dragCoef;

    /**
     * Starts with a constant distribution, sphere drag, zero drag, permeability and orientation
     * vectors, no surface or species, and no FYI text. The porous volume fraction and free area
     * fraction keep the field default 0.0.
     */
    public Particle(String name, Type type, Output output, IColoring coloring)
    {
        super(name);
        d_type = type;
        d_distribution = Distribution.CONST;
        d_output = output;
        d_coloring = coloring;
        d_customFDSProps = CustomFDSProps.EMPTY;

        // The pin is created with this particle as its owner; clone builds a separate pin for a
        // copy.
        d_inPin = new OneLogicInPin(this);

        d_surf = null;
        d_species = null;
        d_isStatic = false;
        // Only liquid particles get a real median diameter, a constant 500 micrometres; tracer and
        // solid ones get Variant.DEFAULT.
        if (type == Type.LIQUID)
            setDiameter(new UnitDouble(500, SI.MICRO(SI.METER)));
        else
            d_medDiam = Variant.DEFAULT;
        // Distribution bounds: 20 micrometres below, and no upper limit, since the maximum is
        // positive infinity.
        d_minDiam = new UnitDouble(20, SI.MICRO(SI.METER));
        d_maxDiam = new UnitDouble(Double.POSITIVE_INFINITY, SI.MICRO(SI.METER));
        d_gammaD = 2.4;
        d_sigmaD = null;

        d_dragType = Drag.SPHERE;
        d_denseVolumeFrac = 1e-5;
        
        d_dragCoef3D = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
        d_perm = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
        d_orientation = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
    }

    /**
     * Upgrades fields after the default read. This happens only when the stream is an
     * EltaBexObjectInputStream reporting an older version; any other stream keeps the values as
     * read.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // Streams below version 66 get sphere drag, overwriting whatever drag was read.
        if (in instanceof EltaBexObjectInputStream &&
            ((EltaBexObjectInputStream) in).getVersion() < 66)
        {
            d_dragType = Drag.SPHERE;
        }
        // Below version 148 the vector drag fields are rebuilt. A COEF drag becomes CUSTOM with
        // the old scalar as x, so a coefficient of 0.5 yields (0.5, 0, 0); any other drag gets a
        // zero vector. Permeability and orientation are reset to zero either way. A version below
        // 66 passes both checks, so it ends as sphere drag with zero vectors.
        if (in instanceof EltaBexObjectInputStream &&
            ((EltaBexObjectInputStream) in).getVersion() < 148)
        {
            if (d_dragType==Drag.COEF)
            {
                d_dragType = Drag.CUSTOM;
                d_dragCoef3D = new UnitPoint3D(d_dragCoef, 0.0, 0.0, Unit.ONE);
            }
            else
            {
                d_dragCoef3D = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);                
            }
            d_perm = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
            d_orientation = new UnitPoint3D(0.0, 0.0, 0.0, Unit.ONE);
        }
    }

    /**
     * Changing the type drops the reference the new type does not use: solid clears the species,
     * liquid clears the surface, and tracer keeps both. No change event is raised here.
     */
    public void setType(Type type)
    {
        d_type = type;
        if (isSolidPart())
            d_species = null;
        else if (isLiquidPart())
            d_surf = null;
    }

    public Type getType() { return d_type; }

    public boolean isSolidPart() { return isType(Type.SOLID); }

    public boolean isLiquidPart() { return isType(Type.LIQUID); }

    public boolean isType(Type type) { return d_type == type; }
    
    public Distribution getDistribution() { return d_distribution; }

    public void setDistribution(Distribution dist) { d_distribution = dist; }

    public boolean isDistributionType(Distribution dist)
    { return d_distribution == dist; }
    
    public Variant getDiameter() { return d_medDiam; }

    /**
     * A null diameter falls back to Variant.DEFAULT; any other value is wrapped as a constant
     * Variant.
     */
    public void setDiameter(UnitDouble diameter) { 
        if (diameter != null)
            d_medDiam = Variant.constant(diameter);
        else
            d_medDiam = Variant.DEFAULT;
    }

    public UnitDouble getMinDiameter() { return d_minDiam; }

    public void setMinDiameter(UnitDouble diameter) { d_minDiam = diameter; }

    public UnitDouble getMaxDiameter() { return d_maxDiam; }

    public void setMaxDiameter(UnitDouble diameter) { d_maxDiam = diameter; }

    public Double getSigmaD() { return d_sigmaD; }

    public void setSigmaD(double sigmaD) { d_sigmaD = sigmaD; }

    public double getGammaD() { return d_gammaD; }

    public void setGammaD(double gammaD) { d_gammaD = gammaD; }

    public void setConstDistribution(UnitDouble diameter)
    {
        setDiameter(diameter);
        setDistribution(Distribution.CONST);
    }

    /**
     * Sets the median, both bounds and gamma, then selects ROSIN last. A null diameter becomes
     * Variant.DEFAULT through setDiameter. Like the plain distribution setters, this raises no
     * change event.
     */
    public void setRosinRammler(UnitDouble diameter, 
            UnitDouble minDiam, UnitDouble maxDiam, double gammaD)
    {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setGammaD(gammaD);
        setDistribution(Distribution.ROSIN);
    }

    public void setLognormal(UnitDouble diameter, 
            UnitDouble minDiam, UnitDouble maxDiam, double sigmaD)
    {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setSigmaD(sigmaD);
        setDistribution(Distribution.LOGNORMAL);
    }

    /**
     * Takes a gamma value and stores it with setGammaD before selecting ROSINLOGNORMAL; d_sigmaD
     * keeps whatever value it had.
     */
    public void setRosinRammlerLognormal(UnitDouble diameter, 
            UnitDouble minDiam, UnitDouble maxDiam, double gammaD)
    {
        setDiameter(diameter);
        setMinDiameter(minDiam);
        setMaxDiameter(maxDiam);
        setGammaD(gammaD);
        setDistribution(Distribution.ROSINLOGNORMAL);
    }

    public Drag getDragType() { return d_dragType; }

    /**
     * The drag, vector and fraction setters below only assign; none of them raises a change event.
     */
    public void setDrag(Drag drag) { d_dragType = drag; }

    public UnitPoint3D getDragCoef3D() { return d_dragCoef3D; }

    public void setDragCoef3D(UnitPoint3D coeff) { d_dragCoef3D = coeff; }

    public void setPermeability(UnitPoint3D perm) { d_perm = perm; }
    
    public UnitPoint3D getPermeability() { return d_perm; }
    
    public void setOrientation(UnitPoint3D ori) { d_orientation = ori; }
    
    public UnitPoint3D getOrientation() { return d_orientation; }
    
    public double getPorousVolumeFraction() { return d_porousVolumeFrac; }
    
    public void setPorousVolumeFraction(double pvf) { d_porousVolumeFrac = pvf; }
    
    public double getDenseVolumeFraction() { return d_denseVolumeFrac; }
    
    public void setDenseVolumeFraction(double dvf) { d_denseVolumeFrac = dvf; }
    
    public double getFreeAreaFraction() { return d_freeAreaFraction; }
    
    public void setFreeAreaFraction(double faf) { d_freeAreaFraction = faf; }

    /**
     * Reports PART as the only record type for custom properties.
     */
    public void getCustomFDSTypes(Collection<String> recTypes)
    { recTypes.add("PART"); }

    /**
     * The record type is ignored: one props object serves every type, and setCustomFDSProps
     * replaces it whichever type is passed.
     */
    public CustomFDSProps getCustomFDSProps(String recType)
    { return d_customFDSProps; }

    /**
     * Always raises a change event, even when props equals the current value.
     */
    public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        d_customFDSProps = props;
        changedEvt();
    }

    /**
     * An FYI that was never set reads as an empty string, so callers need not check for null.
     */
    public String getFYI() { return d_fyi == null ? "" : d_fyi; }

    public void setFYI(String fyi)
    {
        d_fyi = fyi;
        changedEvt();
    }

    /**
     * The copy's pin is replaced by a clone made with the copy as owner, so the two particles do
     * not share d_inPin.
     */
    @Override
    public Object clone()
    {
        Particle clone = (Particle) super.clone();
        clone.d_inPin = (OneLogicInPin) d_inPin.clone(clone);
        return clone;
    }

    /**
     * Checks identity first, then the inherited equality, then the input pin, then the property
     * comparison in propEquals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        return obj instanceof Particle && super.equals(obj) &&
               ((Particle) obj).d_inPin.equals(d_inPin) &&
               propEquals(obj);
    }

    /**
     * Compares only the static flag, output, coloring and custom properties. The coloring may be
     * null, so it goes through theUtil.equal. The other particle's d_output and d_customFDSProps
     * have equals called on them directly.
     */
    public boolean propEquals(Object obj)
    {
        return obj == this || obj instanceof Particle &&
               ((Particle) obj).d_isStatic == d_isStatic &&
               ((Particle) obj).d_output.equals(d_output) &&
               theUtil.equal(((Particle) obj).d_coloring, d_coloring) &&
               ((Particle) obj).d_customFDSProps.equals(d_customFDSProps);
    }

    /**
     * Sums the hashes of the same four fields propEquals compares, with a null coloring counting
     * as 0, so particles equal by propEquals get the same value.
     */
    public int propHash()
    {
        return d_output.hashCode() +
               theUtil.hashCode(d_isStatic) +
               (d_coloring!=null ? d_coloring.hashCode() : 0) + 
               d_customFDSProps.hashCode();
    }

// ---------------------------------------------------------------------------
//     Device stuff
// ---------------------------------------------------------------------------

    public IInPin getInputPin() { return d_inPin; }

// ---------------------------------------------------------------------------
//     General stuff
// ---------------------------------------------------------------------------

    private void fireEventIfChanged(Object before, Object after)
    {
        // Compares old and new with theUtil.equal, as propEquals does for the coloring, and raises
        // changedEvt only on a difference. For example, setting the output to an equal Output
        // raises nothing.
        if (!theUtil.equal(before, after))
            changedEvt();
    }

    public Output getOutput() { return d_output; }

    public void setOutput(Output output)
    {
        Object old = d_output;
        d_output = output;
        fireEventIfChanged(old, d_output);
    }

    public IColoring getColoring() { return d_coloring; }

    public void setColoring(IColoring coloring)
    {
        Object old = d_coloring;
        d_coloring = coloring;
        fireEventIfChanged(old, d_coloring);
    }

    /**
     * Maps each type to a fixed color: solid is orange, tracer is black and liquid is blue. The
     * final throw covers a type that no case matches.
     */
    public Color getDefaultColor()
    {
        switch (d_type)
        {
            case SOLID: return Color.ORANGE;
            case TRACER: return Color.BLACK;
            case LIQUID: return Color.BLUE;
        }
        throw new RuntimeException("Invalid particle type.");
    }

    public void setDefaultColor()
    {
        // Wraps the type's default color in a ConstColoring and stores it through setColoring, so
        // a change event follows only if the new coloring differs.
        setColoring(new ConstColoring(getDefaultColor()));
    }

    public Surface getSurface() { return d_surf; }

    public void setSurface(Surface surf)
    {
        Object old = d_surf;
        d_surf = surf;
        fireEventIfChanged(old, d_surf);
    }

    public ExSpec getSpecies() { return d_species; }

    public void setSpecies(ExSpec species)
    {
        Object old = d_species;
        d_species = species;
        fireEventIfChanged(old, d_species);
    }

    public boolean isStatic() { return d_isStatic; }

    public void setStatic(boolean isStatic)
    {
        // Always raises a change event, even when the flag is unchanged.
        d_isStatic = isStatic;
        changedEvt();
    }

// ---------------------------------------------------------------------------
//     Dependencies stuff
// ---------------------------------------------------------------------------

    public void takeDepSnapshot(DepList deps)
    {
        // Both references are listed as required whether set or not. The constructor starts both
        // as null, and setType clears one of them for solid or liquid particles.
        deps.add(DLink.REQUIRED, d_surf);
        deps.add(DLink.REQUIRED, d_species);
    }

    public <T extends IPyroObject> void removeInvalidReplacements(
            T old, Set<T> objs)
    {
        // Only a species being replaced narrows the candidates, through Util.keepIfNullOr with
        // ExSpec.class. For any other old object the set is left as given.
        if (old instanceof ExSpec)
            Util.keepIfNullOr(objs, ExSpec.class);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        // The returned task stores the new reference through setSpecies or setSurface, so the
        // usual change check and event apply. An old object of any other kind gets null.
        if (old instanceof ExSpec)
            return new AReplaceRefTask<ExSpec>(old, replacement) {
                protected void set(ExSpec obj) { setSpecies(obj); }
            };
        else if (old instanceof Surface)
            return new AReplaceRefTask<Surface>(old, replacement) {
                protected void set(Surface obj) { setSurface(obj); }
            };
        else
            return null;
    }

    /**
     * Every dependency and change set gets the same empty task, so a dependency update never
     * triggers work here.
     */
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    { return EmptyTask.INSTANCE; }
}
