/*
 * Holds a smoke detector model: activation obscuration, an optional smoke species, a detector spec
 * of one of the nested ISpec types, a free-text note and custom FDS properties. Each setter stores
 * its value and fires changedEvt. The model also takes part in dependency tracking: it records a
 * weak link to its smoke species and, when that species is replaced, supplies a task that installs
 * the replacement through setSmokeSpecies. Equality combines the inherited comparison with
 * propEquals, while propEquals and propHash cover only the fields declared here.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Smoke detector model with an activation obscuration, an optional
 * smoke species and a detector spec.
 */
public class SmokeLinkModel extends NamedPyroObject implements IDeviceModel, IDirectDependent
{
	static final long serialVersionUID = 1L;

	private String d_fyi;
	private UnitDouble d_actObsc;
	private ExSpec d_smokeSpecies;
	private ISpec d_spec;
	private CustomFDSProps d_customProps;
	
	public SmokeLinkModel(String name)
	{
		// Defaults: obscuration of 3.24 in the OBSCURATION unit, no smoke species, and a Cleary
		// spec with its default constants.
		this(name, SIUS.newud(3.24, UnitSystem.OBSCURATION), null,
			new Cleary());
	}
	
	public SmokeLinkModel(String name, UnitDouble activationObscuration,
		ExSpec smokeSpec, ISpec spec)
	{
		super(name);
		d_actObsc = activationObscuration;
		d_smokeSpecies = smokeSpec;
		d_spec = spec;
		// Custom props start as EMPTY rather than null, because propEquals and propHash call
		// methods on them.
		d_customProps = CustomFDSProps.EMPTY;
	}
	
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// A stream with no value for d_customProps leaves it null; resetting it to EMPTY keeps the
		// comparisons from failing.
		if (d_customProps == null) d_customProps = CustomFDSProps.EMPTY;
	}
	
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		// The record type is ignored: one set of custom props serves every record type.
		return d_customProps;
	}
	
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		d_customProps = props;
		changedEvt();
	}
	
	public String getFYI()
	{
		return d_fyi == null ? "" : d_fyi;
	}
	
	public void setFYI(String fyi)
	{
		d_fyi = fyi;
		changedEvt();
	}
	
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		return super.equals(obj) && propEquals(obj);
	}
	
	public boolean propEquals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof SmokeLinkModel)) return false;
		SmokeLinkModel mod = (SmokeLinkModel)obj;
		// The smoke species may be null, hence theUtil.equal; the spec comparison uses the spec
		// type's own equals, so a Heskestad spec never matches a Cleary one.
		return d_actObsc.equals(mod.d_actObsc) &&
			theUtil.equal(d_smokeSpecies, mod.d_smokeSpecies) &&
			d_spec.equals(mod.d_spec) &&
			d_customProps.equals(mod.d_customProps);
	}
	
	public int propHash()
	{
		return d_actObsc.hashCode()
			+ theUtil.hashCode(d_smokeSpecies)
			+ d_spec.hashCode()
			+ d_customProps.hashCode();
	}

	public void takeDepSnapshot(DepList deps)
	{
		// Only the smoke species is registered, as a weak link; it is null when no species is set.
		deps.add(DLink.WEAK, d_smokeSpecies);
	}

	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		// Only an ExSpec dependency can be replaced; for any other type this returns null.
		if (old instanceof ExSpec)
		{
			return new AReplaceRefTask<ExSpec>(old, replacement)
			{
				protected void set(ExSpec obj)
				{
					// Going through the setter fires changedEvt, so the swap is announced like any
					// other edit.
					setSmokeSpecies(obj);
				}
			};
		}
		return null;
	}

	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// Other dependency types leave the candidate set untouched.
		if (old instanceof ExSpec)
		{
			Util.keepIfNullOr(objs, ExSpec.class);
		}
	}

	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// Changes inside a dependency need no update here, so the shared empty task is returned.
		return EmptyTask.INSTANCE;
	}
	
	public UnitDouble getActivationObscuration()
	{
		return d_actObsc;
	}
	
	public void setActivationObscuration(UnitDouble actObs)
	{
		d_actObsc = actObs;
		changedEvt();
	}
	
	public ExSpec getSmokeSpecies()
	{
		return d_smokeSpecies;
	}
	
	public void setSmokeSpecies(ExSpec spec)
	{
		d_smokeSpecies = spec;
		changedEvt();
	}
	
	public ISpec getSpec()
	{
		return d_spec;
	}
	
	public void setSpec(ISpec spec)
	{
		d_spec = spec;
		changedEvt();
	}
	
	/**
	 * Specs are stored in a model field, so they extend Serializable to be written with the model.
	 */
	public static interface ISpec extends Serializable
	{
		// marker interface
	}
	
	public static class Heskestad implements ISpec
	{
		static final long serialVersionUID = 1L;

		public final UnitDouble d_length;
		
		public Heskestad()
		{
			// Default length of 1.8 m.
			this(new UnitDouble(1.8, SI.METER));
		}
		
		public Heskestad(UnitDouble length)
		{
			d_length = length;
		}
		
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Heskestad)) return false;
			
			Heskestad spec = (Heskestad)obj;
			return d_length.equals(spec.d_length);
		}
		
		public int hashCode()
		{
			// A constant offset plus the length's hash, so equal specs hash alike.
			return -2092433667 + d_length.hashCode();
		}
		
	}
	
	public static class Cleary implements ISpec
	{
		static final long serialVersionUID = 1L;

		public final double d_cAlpha;
		public final double d_cBeta;
		public final double d_eAlpha;
		public final double d_eBeta;
		
		public Cleary()
		{
			// Defaults: cAlpha 1.8, cBeta 1.0, eAlpha 0.0, eBeta 1.0.
			this(1.8, 1.0, 0.0, 1.0);
		}
		
		public Cleary(double cAlpha, double cBeta, double eAlpha, double eBeta)
		{
			d_cAlpha = cAlpha;
			d_cBeta = cBeta;
			d_eAlpha = eAlpha;
			d_eBeta = eBeta;
		}
		
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Cleary)) return false;
			Cleary h = (Cleary)obj;
			return d_cAlpha == h.d_cAlpha &&
				d_cBeta == h.d_cBeta &&
				d_eAlpha == h.d_eAlpha &&
				d_eBeta == h.d_eBeta;
		}
		
		public int hashCode()
		{
			// Hashes the sum of the four constants; equal specs give equal sums, for example the
			// defaults give 1.8 + 1.0 + 0.0 + 1.0 = 3.8. Different specs with the same sum share a
			// hash, which only costs lookup speed.
			return theUtil.hashCode(d_cAlpha + d_cBeta + d_eAlpha + d_eBeta);
		}
	}
}
