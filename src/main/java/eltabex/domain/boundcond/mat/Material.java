/*
 * Material definition: thermal properties, a pyrolysis model that decides solid versus liquid,
 * free FYI text and custom FDS properties for its MATL record, with each setter storing the value
 * and firing changedEvt. The residue methods walk the graph formed by the materials named in each
 * reaction's byproducts, returning the transitive set, or null when the walk meets a cycle.
 * isValidResidue refuses a candidate whose own residues are cyclic or include this material, so
 * attaching it cannot close a loop.
 */
package eltabex.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Set;
import java.util.Stack;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.NamedPyroObject;

import thunderheadeng.util.LinkedIdentityHashSet;

public class Material extends NamedPyroObject implements ICustomFDSPropsContainer {
	static final long serialVersionUID = 1L;

	public static final Object EVT_FYI = new Object();

	private ThermalProps d_thermalProps;
	private IPyrolysis d_pyrolysis;	// not optional
	private String d_fyi;
	private CustomFDSProps d_customFDSProps;


	public Material(String name) { this(name, new SolidPyrolysis(), new ThermalProps()); }
	public Material(String name, IPyrolysis pyrolysis, ThermalProps thermalProps) {
		super(name);
		d_pyrolysis = pyrolysis;
		d_thermalProps = thermalProps;
		d_fyi = "";
		d_customFDSProps = CustomFDSProps.EMPTY;
	}

	// replace a missing CustomFDSProps with the empty default.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if(d_customFDSProps == null) { d_customFDSProps = CustomFDSProps.EMPTY; }
	}
	
	/**
	 * Compares thermal props, pyrolysis and custom props on top of the parent's check; the FYI
	 * text is not part of equality.
	 */
	@Override public boolean equals(Object obj) {
		if(!(obj instanceof Material)) { return false; }
		Material mat = (Material) obj;
		return(super.equals(obj)
				&& d_thermalProps.equals(mat.d_thermalProps)
				&& d_pyrolysis.equals(mat.d_pyrolysis)
				&& d_customFDSProps.equals(mat.d_customFDSProps));
	}

	@Override public boolean isEquiv(Object obj) {
		if(!(obj instanceof Material)) { return false; }
		Material mat = (Material) obj;
		return(super.equals(obj)
				&& d_thermalProps.equals(mat.d_thermalProps)
				&& d_pyrolysis.equals(mat.d_pyrolysis)
				&& d_customFDSProps.equals(mat.d_customFDSProps));
	}
	
	
	@Override public void getCustomFDSTypes(Collection<String> recTypes) { recTypes.add("MATL"); }
	/**
	 * Only one record type exists, so recType is ignored.
	 */
	@Override public CustomFDSProps getCustomFDSProps(String recType) { return d_customFDSProps; }
	@Override public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}
	
	/** Before using mat as a residue, validate that there's no cycle */
	public boolean isValidResidue(Material mat) { Set<Material> residues = mat.getResidueMaterials(); return residues != null && !residues.contains(this); }
	/** Check if there's no cycle in this material's chain of residues */
	public boolean hasValidResidues() { return getResidueMaterials() != null; }
	/** @return Set of transitive residues, null if there's a cycle. */
	public Set<Material> getResidueMaterials() { return getResidueMaterials(this); }
	/**
	 * Depth-first walk over residue materials by identity. A residue that leads back to a material
	 * on the current path makes the result null; shared residues (diamonds) are not cycles. The
	 * root is in the returned set.
	 */
	private static Set<Material> getResidueMaterials(Material root) {
		// closed gathers every material whose residues have been pushed, and path holds the chain
		// from the root to the material being expanded; both compare by identity.
		Set<Material> closed = new LinkedIdentityHashSet<Material>();
		Set<Material> path = new LinkedIdentityHashSet<Material>();
		Stack<Material> open = new Stack<Material>();

		// A material stays on the stack while its residues are explored, and finding it on top
		// again means they are finished, so it is popped and leaves path. Example: with A having
		// residue B and B having residue A, B's residue A is still on path, so null is returned;
		// with A to B, A to C and B to C, C is closed once and the set is {A, B, C}.
		open.push(root);
		while(!open.isEmpty()) {
			Material mat = open.peek();
			
			// All residues of mat are done
			if(!closed.add(mat)) { open.pop(); path.remove(mat); continue; }
			path.add(mat);
			
			for(Reaction reac: mat.d_pyrolysis.getReactions()) {
				Collection<Material> materials = reac.d_byproducts.getMaterials();
				for(Material residue: materials) {
					// Detect cycles
					if(residue != null && path.contains(residue)) { return null; }
					if(residue != null && !closed.contains(residue)) { open.push(residue); }
				}
			}
		}
		return closed;
	}
	
	public Set<ExSpec> getResidueSpecies() { return getResidueSpecies(this); }
	/**
	 * Reads only the root's own reactions, not those of residue materials, and skips null species
	 * collections.
	 */
	private static Set<ExSpec> getResidueSpecies(Material root) {
		Set<ExSpec> specs = new LinkedIdentityHashSet<ExSpec>();
		for(Reaction reac: root.d_pyrolysis.getReactions()) {
			Collection<ExSpec> residue = reac.d_byproducts.getSpecies();
			if(residue != null) { specs.addAll(residue); }
		}
		return specs;
	}

	/**
	 * A pyrolysis of any other type makes both isSolid and isLiquid false.
	 */
	public boolean isSolid() { return (d_pyrolysis instanceof SolidPyrolysis); }
	public boolean isLiquid() { return (d_pyrolysis instanceof LiquidPyrolysis); }

	public String getFYI() { return d_fyi; }
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	public IPyrolysis getPyrolysis() { return d_pyrolysis; }
	public void setPyrolysis(IPyrolysis pyrolysis) {
		d_pyrolysis = pyrolysis;
		changedEvt();
	}
	
	public ThermalProps getThermalProps() { return d_thermalProps; }
	public void setThermalProps(ThermalProps props) {
		d_thermalProps = props;
		changedEvt();
	}
}
