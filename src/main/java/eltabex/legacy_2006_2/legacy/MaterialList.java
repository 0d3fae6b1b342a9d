package eltabex.legacy_2006_2.legacy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import eltabex.legacy_2006_2.domain.Material;

/** A serializable collection of all the materials in a model. Keyed off of the
	material name. Never add the same material object to more than one
	MaterialList. */
public class MaterialList extends Hashtable {

	//============================== CLASS MEMBERS ===============================
	static final long serialVersionUID = 1L;

	//============================= INSTANCE MEMBERS =============================
	/** The material list that serves as the parent of this one. */
	private MaterialList d_parent = null;
	private eltabex.legacy_2006_2.domain.MaterialList d_newParent = null;

	/** Constructs an empty list without a parent. */
	public MaterialList() {}

	//================================== SERIALIZATION ===========================
	private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields = ois.readFields();
		// The stored parent may belong to either MaterialList class. A parent of the domain type
		// goes to d_newParent, and d_parent stays null.
		Object parent = fields.get("d_parent", null);

		if (parent != null && parent instanceof MaterialList) {
			d_parent = (MaterialList)parent;
		} else if (parent != null && parent instanceof eltabex.legacy_2006_2.domain.MaterialList) {
			d_newParent = (eltabex.legacy_2006_2.domain.MaterialList)parent;
		}
	}

	//============================= INSTANCE METHODS ============================
	@Override
	public boolean equals( Object obj ) {
		if ( !(obj instanceof MaterialList) )
			return false;

		MaterialList other = (MaterialList)obj;

		// parents must be equal
		if ( d_parent != null && !d_parent.equals( other.d_parent ))
			return false;

		return super.equals( obj );
	}
	
	@Override
	@Deprecated
	public int size() {
		// size counts only this level, so inherited materials are not included. Use getNumMats for
		// the whole chain.
		return getNumLeafMats();
	}
	
	public int getNumMats() {
		if(d_parent != null)
			return d_parent.getNumMats() + getNumLeafMats();
		else
			return getNumLeafMats();
	}
	
	public int getNumLeafMats() {
		return super.size();
	}

	/** Constructs an empty list that is parented by matList. */
	public MaterialList( MaterialList matList ) {
		setParent( matList );
	}

	/** Adds the given MaterialObject to the collection, keyed off of the
		name of the material.  If a material with the same name already
		exists in the list, then nothing is done. */
	public void addMaterial( Material mat ) {
		// A name already found in this list or in any parent wins. This means a child cannot
		// shadow a parent material through addMaterial.
		if ( getMaterial(mat.getName()) == null )
			put( mat.getName(), mat );
	}

	/** Returns the material with the given name or null if no such
		material is in the list. */
	public Material getMaterial( String name ) {
		// The lookup checks the local entries first, then walks up the parent chain.
		if ( containsKey(name) ) {
			return (Material)get(name);
		} else {
			if ( d_parent != null )
				return d_parent.getMaterial( name );
			else
				return null;
		}
	}

	/** Returns true if the material named by matName existed in this
		list and was removed. Otherwise, false is returned, and the
		material list remains unchanged. Materials belonging to a parent
		material list will not be removed. */
	public boolean remove( String name ) {
		return( super.remove( name ) != null );
	}

	/** Returns an array of all the materials in this collection, including
		those in the parent material list. */
	public Material[] getAllMaterials() {
		List allKeys = getKeyListUnion();
		List allMats = new ArrayList( allKeys.size() );
		for ( int i = 0; i < allKeys.size(); i++ ) {
			allMats.add( getMaterial((String)allKeys.get(i)) );
		}
		// The array is sized by the leaf count only. When parents add more, toArray allocates a
		// larger array, so the result is still complete.
		return (Material[])allMats.toArray( new Material[size()] );
	}

	/** Returns an array of all the leaf materials in this collection, NOT including
		those in the parent material list. */
	public Material[] getLeafMaterials() {
		// Only materials declared at this level are returned.
		return (Material[])values().toArray( new Material[size()] );
	}
	
	/** Determines whether the specified material name is a leaf material name in this collection. */
	public boolean isLeafMat(String name) {
		return containsKey(name);
	}

	/** Returns a list that contains the union of the keys in this hash table
		and any hash tables that this one is parented by. The returned list will
		not contain duplicates even when this material list is parented and
		redeclares a MaterialObject with a name that is also used up the
		material list hierarchy. */
	public List getKeyListUnion() {
		List v = new ArrayList();
		v.addAll( keySet() );
		// with each set of keys in the parent material lists, such that
		// only new entries get added
		for ( MaterialList curParent = d_parent; curParent != null; curParent = curParent.d_parent ) {
			for ( Object key : curParent.keySet() ) {
				// A name redeclared at a lower level is listed once, and getMaterial resolves it
				// to the nearest declaration.
				if ( !v.contains( key ) )
					v.add( key );
			}
		}

		return v;
	}

	/** Returns the material list that this one is parented by, or null. */
	public MaterialList getParent() {
		return d_parent;
	}

	public eltabex.legacy_2006_2.domain.MaterialList getNewParent() {
		return d_newParent;
	}

	/** Sets the parent of this material list. MaterialLists can be parented
		up to 3 levels (this, parent, and grandparent). */
	public void setParent( MaterialList parent ) {
		// This rejects a parent that already has a grandparent, keeping at most three levels. For
		// example, child to parent to grandparent is allowed, but one more level is not.
		if ( parent != null && parent.d_parent != null && parent.d_parent.d_parent != null )
			throw new IllegalArgumentException("3-level parenting is max for MaterialList.");
		d_parent = parent;
	}

	/** Returns a copy of this MaterialList. All of the materials are cloned. */
	@Override
	public Object clone(){
		MaterialList parentClone = null;

		// The parent chain is cloned first, so the clone does not share parents with the original.
		if(d_parent != null)
			parentClone = (MaterialList)d_parent.clone();
		MaterialList res = new MaterialList(parentClone);

		// Only the leaf materials are copied into res, because the cloned parents already hold
		// the inherited ones.
		Material[] leaves = getLeafMaterials();
		for ( int m = 0; m < leaves.length; m++ ){
			Material newMat = (Material)leaves[m].clone();
			res.put( newMat.getName(), newMat );
		}

		return res;
	}
	
	public List getAllNames() {
		// The initial capacity uses the leaf count only. The list still grows to hold every name.
		List names = new ArrayList(size());
		Material[] allMats = getAllMaterials();
		
		for(int m = 0; m < allMats.length; m++)
			names.add(allMats[m].getName());
		
		return names;
	}
}
