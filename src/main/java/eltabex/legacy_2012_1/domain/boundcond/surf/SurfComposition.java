/*
 * Describes the make-up of a surface: initial inner temperature, temperature ramp, backing,
 * porosity, an optional layer divide, and ordered layers of material components. The outer fields
 * are final, and the layer list is an unmodifiable wrapper around the list that was passed in, not
 * a copy. SurfLayer takes part in dependency tracking: it reports its materials as DLink.REQUIRED,
 * and when a material is replaced it returns an undoable task that merges the old material's mass
 * fraction into the replacement's.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.AUndoableTask;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.util.Util;

public class SurfComposition implements Serializable {

	static final long				serialVersionUID	= 1L;
	public final UnitDouble			d_initInnerTemp;
	public final TimeFunction		d_tempRamp;
	public final List<SurfLayer>	d_layers;
	public final Backing			d_backing;

	public final boolean			d_porous;
	public final Double				d_layerDivide;

	public SurfComposition() {
		// Default: no initial inner temperature, default ramp and backing, not porous, no layer
		// divide and no layers.
		this( null, TimeFunction.newDefault(), Backing.newDefault(), false, null, new ArrayList<SurfLayer>( 0 ) );
	}
	
	public SurfComposition( UnitDouble initialInnerTemp, TimeFunction tempRamp, Backing backing, boolean porous, Double layerDivide, List<SurfLayer> layers ) {
		d_initInnerTemp = initialInnerTemp;
		d_tempRamp = tempRamp;
		d_backing = backing;
		d_porous = porous;
		d_layerDivide = layerDivide;
		d_layers = Collections.unmodifiableList( layers );
		
		// The layer divide must lie between 0 and the layer count. With 3 layers, 1.5 and 3 pass
		// but 4 fails. This is checked only when assertions are enabled.
		assert d_layerDivide == null || ( d_layerDivide <= d_layers.size() && d_layerDivide >= 0 );
	}
	
	@Override
	public boolean equals( Object obj ) {
		if ( !(obj instanceof SurfComposition) ) return false;
		
		SurfComposition comp = (SurfComposition)obj;
		return d_porous == comp.d_porous
			&& d_backing.equals( comp.d_backing )
			&& theUtil.equal( d_layerDivide, comp.d_layerDivide )
			&& theUtil.equal( d_initInnerTemp, comp.d_initInnerTemp )
			&& d_tempRamp.equals( comp.d_tempRamp )
			&& d_layers.equals( comp.d_layers );
	}
	
	public static class SurfLayer implements IDirectDependent, Serializable {
	
		static final long				serialVersionUID	= 1L;
		
		public final UnitDouble									d_thickness;
		private final Map<Material, SurfComponent>	d_components;
	
		public SurfLayer( UnitDouble thickness, Collection<SurfComponent> comps ) {
			d_thickness = thickness;
			// Components are keyed by their material, so a later component for the same material
			// replaces an earlier one.
			d_components = new LinkedIdentityHashMap<Material, SurfComponent>();
			for ( SurfComponent comp : comps )
				d_components.put( comp.d_material, comp );
		}
		
		@Override
		public boolean equals( Object obj ) {
			if ( !(obj instanceof SurfLayer) ) return false;
			
			SurfLayer layer = (SurfLayer)obj;
			return d_thickness.equals( layer.d_thickness )	
				&& Util.identityMapsEqual( d_components, layer.d_components );
		}
		
		public Collection<SurfComponent>	getComponents() {
			return d_components.values();
		}

		public void takeDepSnapshot( DepList deps ) {
			deps.add( DLink.REQUIRED, d_components.keySet() );
		}
		
		public static class SurfComponent implements Serializable {
			
			static final long	serialVersionUID	= 1L;
			
			public final double		d_massFraction;
			public final Material	d_material;
			
			public SurfComponent( double massFraction, Material mat ) {
				d_massFraction = massFraction;
				d_material = mat;
			}
			
			@Override
			public boolean equals( Object obj ) {
				if ( !(obj instanceof SurfComponent) ) return false;
				
				SurfComponent comp = (SurfComponent)obj;
				// The mass fractions are compared exactly as doubles, so 0.1 + 0.2 does not match
				// 0.3.
				return d_massFraction == comp.d_massFraction
					&& d_material.equals( comp.d_material );
			}
			
		}

		public <T extends IPyroObject> void removeInvalidReplacements( T old, Set<T> objs ) {
			Util.removeAllNotOfType( objs, Material.class );
		}

		public Task taskReplaceDep( final IPyroObject old, final IPyroObject replacement ) {
			// Returns null instead of a task when old is not one of this layer's materials.
			if ( !d_components.containsKey( old ) ) return null;

			return new AUndoableTask() {

				private Map<Material, SurfComponent> d_oldComp;

				public void undo() {
					// Undo restores the whole map from the snapshot taken in run, then drops the
					// snapshot.
					d_components.clear();
					d_components.putAll( d_oldComp );
					d_oldComp = null;
				}

				public void run() {
					// The full map is copied before any change so that undo can put back both the
					// removed component and any component it merged into.
					d_oldComp = new LinkedIdentityHashMap<Material, SurfComponent>( d_components );
					
					SurfComponent oldComp = d_components.remove( old );
					
					SurfComponent existingComp = d_components.get( replacement );
					// If the replacement has no component yet, it takes over the old fraction (0.3
					// stays 0.3). Otherwise the two fractions are added: old 0.3 plus existing 0.5
					// gives one component of 0.8.
					if ( existingComp == null ) {
						SurfComponent newComp = new SurfComponent( oldComp.d_massFraction, (Material)replacement );
						d_components.put( (Material) replacement, newComp );
					} else {
						SurfComponent combinedComp = new SurfComponent( oldComp.d_massFraction + existingComp.d_massFraction, (Material)replacement );
						d_components.put( (Material) replacement, combinedComp );
					}					
				}

			};

		}

	}

}
