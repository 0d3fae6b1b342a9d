/*
 * Describes how a surface is built up: an inner-temperature variant, a backing, an optional layer
 * divide and an ordered, read-only list of layers. Each layer maps materials to mass-fraction
 * components. TEMP_RAMP_INTERNAL supplies the default inner temperature to the no-arg constructor,
 * and to readObject when stored data lacks the variant. SurfLayer takes part in dependency
 * tracking by reporting its materials as required links. It can also build undoable tasks that
 * replace one material with another, merging the fractions when the replacement is already
 * present. The constructor always leaves the two deprecated fields null.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Immutable surface composition.
 */
public class SurfComposition implements Serializable {

	static final long serialVersionUID = 1L;

	public final Variant d_innerTempVariant;

	public final List<SurfLayer> d_layers;
	public final Backing d_backing;
	/**
	 * May be null. Otherwise the constructor asserts it lies between 0 and the layer count
	 * inclusive; with 3 layers, any value from 0 to 3.0 passes.
	 */
	public final Double d_layerDivide;

	@Deprecated public final UnitDouble d_initInnerTemp;
	@Deprecated public final TimeFunction d_tempRamp;

	/**
	 * Offers a constant profile at 20 °C and a custom ramp that takes depth as its input.
	 */
	public static final VariantProfile TEMP_RAMP_INTERNAL = new VariantProfile(
		new ConstProfile(Intl.intl("Constant"), UnitSystem.TEMP, new UnitDouble(20.0, SI.CELSIUS)),
		new DefRampProfile(Intl.intl("Custom"), UnitSystem.TEMP, new DefRampProfile.Input[] { DefRampProfile.Input.DEPTH })
	);

	public SurfComposition() {
		// No layer divide and no layers.
		this(TEMP_RAMP_INTERNAL.getDefault(), Backing.newDefault(), null, new ArrayList<SurfLayer>(0));
	}

	public SurfComposition(Variant innerTempVariant, Backing backing, Double layerDivide, List<SurfLayer> layers) {
		d_innerTempVariant = innerTempVariant;
		d_backing = backing;
		d_layerDivide = layerDivide;
		// This is a read-only view of the caller's list, so the list passed in must not be changed
		// afterwards if the composition is to stay fixed.
		d_layers = Collections.unmodifiableList(layers);

		// Checked only when assertions are enabled.
		assert d_layerDivide == null || (d_layerDivide <= d_layers.size() && d_layerDivide >= 0);

		// Hack for deprecated fields.
		d_initInnerTemp = null;
		d_tempRamp = null;
	}

	@Override public int hashCode() {
		int hash = 7;
		// The deprecated fields are left out of both hashCode and equals.
		hash = 31 * hash + theUtil.hashCode(d_backing);
		hash = 31 * hash + theUtil.hashCode(d_layerDivide);
		hash = 31 * hash + theUtil.hashCode(d_innerTempVariant);
		hash = 31 * hash + theUtil.hashCode(d_layers);
		return hash;
	}

	@Override public boolean equals(Object obj) {
		if (obj instanceof SurfComposition == false)
			return false;
		SurfComposition comp = (SurfComposition) obj;

		// Only the layer divide goes through the null-tolerant theUtil.equal. The other fields are
		// compared with equals directly.
		return d_backing.equals(comp.d_backing)
			&& theUtil.equal(d_layerDivide, comp.d_layerDivide)
			&& d_innerTempVariant.equals(comp.d_innerTempVariant)
			&& d_layers.equals(comp.d_layers);
	}

	// Handle updating from deprecated surface composition fields.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Data stored without the variant reads it as null, so the default is filled in. Any
		// failure is rethrown as IOException.
		if (d_innerTempVariant == null) {
			try {
				Util.assignFinalField(this, "d_innerTempVariant", TEMP_RAMP_INTERNAL.getDefault());
			}
			catch (Exception e) { throw new IOException(e); }
		}
	}


	/**
	 * A layer of given thickness whose components are keyed by material identity. A later
	 * component for the same material replaces an earlier one.
	 */
	public static class SurfLayer implements IDirectDependent, Serializable {

		static final long serialVersionUID = 1L;

		public final UnitDouble d_thickness;

		private final Map<Material,SurfComponent> d_components;

		public SurfLayer(UnitDouble thickness, Collection<SurfComponent> comps) {
			d_thickness = thickness;

			d_components = new LinkedIdentityHashMap<Material,SurfComponent>();
			for (SurfComponent comp: comps)
				d_components.put(comp.d_material, comp);
		}

		@Override public int hashCode() {
			int hash = 7;
			hash = 31 * hash + theUtil.hashCode(d_thickness);
			hash = 31 * hash + theUtil.hashCode(d_components);
			return hash;
		}

		@Override public boolean equals(Object obj) {
			if (obj instanceof SurfLayer == false)
				return false;
			SurfLayer layer = (SurfLayer) obj;

			return theUtil.equal(d_thickness, layer.d_thickness)
				&& Util.identityMapsEqual(d_components, layer.d_components);
		}

		public Collection<SurfComponent> getComponents() {
			return d_components.values();
		}

		@Override public void takeDepSnapshot(DepList deps) {
			// Materials are required links here, whereas SpecInjList reports its species only as
			// weak ones.
			deps.add(DLink.REQUIRED, d_components.keySet());
		}

		@Override public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
			Util.keepIfNullOr(objs, Material.class);
		}

		@Override public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement) {
			// Null when this layer does not use old.
			if (d_components.containsKey(old) == false)
				return null;

			return new AUndoableTask() {
				private Map<Material,SurfComponent> d_oldComp;

				// Restores the whole snapshot taken by run. That covers both a dropped component
				// and a merged one.
				@Override public void undo() {
					d_components.clear();
					d_components.putAll(d_oldComp);
					d_oldComp = null;
				}

				@Override public void run() {
					// Snapshot of every component before anything changes, for undo.
					d_oldComp = new LinkedIdentityHashMap<Material,SurfComponent>(d_components);

					SurfComponent oldComp = d_components.remove(old);
					// A null replacement drops the component.
					if (replacement == null)
						return;
					// If the replacement is already in the layer, the fractions are added. For
					// example, old 0.3 plus existing 0.5 gives one component of 0.8 for the
					// replacement.
					SurfComponent existingComp = d_components.get(replacement);

					if (existingComp == null) {
						// The old fraction moves to the replacement material unchanged.
						SurfComponent newComp = new SurfComponent(oldComp.d_massFraction, (Material)replacement);
						d_components.put((Material)replacement, newComp);
					}
					else {
						// Add to the existing component.
						SurfComponent combinedComp = new SurfComponent(oldComp.d_massFraction + existingComp.d_massFraction, (Material)replacement);
						d_components.put((Material)replacement, combinedComp);
					}
				}
			};
		}

		@Override public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
			// Material changes need no change to the layer.
			return EmptyTask.INSTANCE;
		}


		public static class SurfComponent implements Serializable {

			static final long serialVersionUID = 1L;

			public final double d_massFraction; // [0-1]
			public final Material d_material;

			public SurfComponent(double massFraction, Material mat) {
				d_massFraction = massFraction;
				d_material = mat;
			}

			@Override public int hashCode() {
				int hash = 7;
				hash = 31 * hash + theUtil.hashCode(d_massFraction);
				hash = 31 * hash + theUtil.hashCode(d_material);
				return hash;
			}

			@Override public boolean equals(Object obj) {
				if (obj instanceof SurfComponent == false)
					return false;
				SurfComponent comp = (SurfComponent) obj;

				// Fractions are compared exactly, with no tolerance.
				return d_massFraction == comp.d_massFraction
					&& d_material.equals(comp.d_material);
			}

		}

	}

}
