package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A named set of material properties. Props and Lists are held in insertion order, with a
 * name-keyed table for lookups. Groups add further profiles whose properties also apply. Implied
 * props are fixed values applied to a material without being edited.
 */
public class MaterialProfile implements Cloneable {
	private Vector<Prop> d_allProfileProps = new Vector<Prop>();
	/**
	 * Mirrors d_allProfileProps by name so membership checks avoid a linear scan. Every add and
	 * remove must update both.
	 */
	private Hashtable<String, Prop> d_allProfilePropsFast = new Hashtable<String, Prop>();
	/**
	 * Each name lands in exactly one of d_profileLists or d_profileProps, depending on whether the
	 * Prop is a List.
	 */
	private Hashtable<String, List> d_profileLists = new Hashtable<String, List>();
	private Hashtable<String, Prop> d_profileProps = new Hashtable<String, Prop>();
	private Vector<MaterialProfile> d_profileGroups = new Vector<MaterialProfile>();
	private Hashtable<String, Object> d_impliedProps = new Hashtable<String, Object>();
    
	private String d_name;
	private String d_desc;
    
    /**
     * Built in the static block below. Every ProfilePath.initMat starts its walk from this
     * profile.
     */
    private static final MaterialProfile d_defaultProfile;
    
    static {
        d_defaultProfile = new MaterialProfile("Default Material Profile");
        // The default profile has a single requirement: the top-level "Surface Type" list of
        // built-in profiles.
        d_defaultProfile.addRequiredMatProp(getBuiltinProfiles());
    }
	
    /**
     * Create a new Material Profile
     * @param name The name of the profile.
     */
	public MaterialProfile(String name) {
        // The name doubles as the description.
        this(name, name);
	}
    
    /**
     * Create a new Material Profile
     * @param name The name of the profile.
     * @param desc More detailed description of the profile.
     */
    public MaterialProfile(String name, String desc) {
        d_name = name;
        d_desc = desc;
    }
    
    /**
     * Return the name of this profile.
     * @return The name of this profile.
     */
    public String getName() {
        return d_name;
    }
    
    /**
     * Return the description of this profile.
     * @return The description of this profile.
     */
    public String getDesc() {
        return d_desc;
    }
    
    /**
     * Add a mapping for an implied property. For example,
     * in a property grid of the Material Profile, the implied property
     * will not show up. However, when you set a Material Profile to
     * a material, the property (e.g., PHASE) will become that value (e.g.,
     * SOLID).
     *
     * @param propName The property name.
     * @param propValue The value of the property.
     */
    public void addImpliedProp(String propName, Object propValue) {
		// This is a replace. A second call with the same name overwrites the earlier value.
		if (d_impliedProps.get(propName) != null) {
			d_impliedProps.remove(propName);
		}
		d_impliedProps.put(propName, propValue);
    }
    
    /**
     * Return a Map of implied properties.
     * The keys are the property name, and the values
     * are the property value.
     *
     * @return The Map of implied properties.
     */
    public Map<String, Object> getImpliedProps() {
        // This is the live table. Changes made through it change this profile.
        return d_impliedProps;
    }
	
	/**
	 * Add a Prop to be used by this Material Profile.
	 * Note that if you need a group of properties belonging
	 * to another profile then use
	 * 
	 *    void addProfileGroup(MaterialProfile profile)
	 * 
	 * to include this group and its properties. 
	 * 
	 * A List is stored with the lists of this profile, any
	 * other Prop with its plain properties. A Prop whose name
	 * is already used is ignored.
	 * 
	 * @param prop The property to be added.
	 */
	public void addRequiredMatProp(Prop prop) {
		// The first Prop with a given name wins, and later ones are ignored. So an added Prop
		// keeps its own description only if no Prop of that name was added before it.
		if (d_allProfilePropsFast.get(prop.getName()) == null) {
			d_allProfileProps.add(prop);
			d_allProfilePropsFast.put(prop.getName(), prop);
			// Lists go only into d_profileLists, so buildBestPathForMat scores them through their
			// member profiles rather than as plain props.
			if (prop instanceof List) {
				d_profileLists.put(prop.getName(), (List)prop);
			} else {
				d_profileProps.put(prop.getName(), prop);
			}
		}
	}
    
    /**
     * Add all the properties in the given Material Profile
     * to this profile.
     * 
     * @param profile2 The Material Profile to add.
     */
    public void addProfileProps(MaterialProfile profile2) {
		// Add all the Props (including Lists)
		for (int m = 0; m < profile2.getRequiredPropCount(); m++) {
			Prop prop = profile2.getRequiredPropAt(m);
			addRequiredMatProp(prop);
		}

		// Add all the groups
		for (int m = 0; m < profile2.getProfileGroupCount(); m++) {
			MaterialProfile group = profile2.getProfileGroupAt(m);
			addProfileGroup(group);
		}
        
		// Add all implied properties
        Iterator it = profile2.d_impliedProps.keySet().iterator();
        while (it.hasNext()) {
            java.lang.String key = (java.lang.String)it.next();
            Object prop = profile2.d_impliedProps.get(key);

            addImpliedProp(key, prop);
        }
    }
	
	/**
	 * Remove the property (or property list) at the given index.
	 * 
	 * @param index The index of the list.
	 */
	public void removeProfilePropAt(int index) {
		// An out-of-range index is ignored.
		if (index >= 0 && index < d_allProfileProps.size()) {
			// The name is read before removal so the three name-keyed tables can be cleared
			// afterwards.
			String name = d_allProfileProps.get(index).getName();
			d_allProfileProps.remove(index);
			d_allProfilePropsFast.remove(name);
			d_profileLists.remove(name);
			d_profileProps.remove(name);
		}
	}
    
    /**
     * Remove the property with the given name.
     * 
     * @param name The property name.
     */
    public void removeProfilePropNamed(String name) {
        // An unknown name gives -1 and leaves everything unchanged.
        int index = indexOfPropName(name);
		if (index >= 0) {
			d_allProfileProps.remove(index);
			d_allProfilePropsFast.remove(name);
			d_profileLists.remove(name);
			d_profileProps.remove(name);
		}
    }
	
	/**
	 * Get the index into the Prop list for the property (or property list) 
	 * with the given name.
	 * 
	 * @param propName The name of the property.
	 * 
	 * @return The unique index into the Prop list describing the Property.
	 */
	public int indexOfPropName(String propName) {
		// The table check lets unknown names return -1 without scanning the vector.
		if (d_allProfilePropsFast.get(propName) == null) {
			return -1;
		} else {
			for (int m = 0; m < d_allProfileProps.size(); m++) {
				if (d_allProfileProps.get(m).getName().equals(propName)) {
					return m;
				}
			}
			return -1;
		}
	}
    
    /**
     * Return whether or not this profile contains a property (or
     * property list) with the given name.
     * 
     * @param propName The name of the property.
     * 
     * @return true if the MaterialProfile contains the property, 
     *         false if not.
     */
    public boolean containsPropNamed(String propName) {
        // Covers both plain props and Lists.
        return d_allProfilePropsFast.get(propName) != null;
    }
	
	/**
	 * Return the Property (or property list) with the given name
	 * 
	 * @param propName The name of the property.
	 * 
	 * @return The MaterialProfile.Prop with the name, null if no 
	 *         profile with that name is found.
	 */
	public Prop getRequiredPropNamed(String propName) {
		return d_allProfilePropsFast.get(propName);
	}
	
	/**
	 * Get the property (or property list) at the given index.
	 * 
	 * @param index The index of the Prop.
	 * 
	 * @return The Prop at the index indicated.
	 */
	public Prop getRequiredPropAt(int index) {
		// An out-of-range index returns null rather than throwing.
		if (index >= 0 && index < d_allProfileProps.size()) {
			return d_allProfileProps.get(index);
		} else {
			return null;
		}
	}
	
	/**
	 * Return the total number of properties (including property lists)
	 * required to be set by this profile.
	 * 
	 * @return The number of properties required by this profile.
	 */
	public int getRequiredPropCount() {
		return d_allProfileProps.size();
	}
	
    /**
     * Return the Map of property names to the Lists of
     * profiles used directly by this MaterialProfile.
     *
     * @return The Lists of profiles that this
     *         MaterialProfile sets.
     */
    public Map<String, List> getOnlyLists() {
        // This is the live table of Lists only. Plain props are in getOnlyProps.
        return d_profileLists;
    }
    
    /**
     * Return the Map of property names to the Props used
     * directly by this MaterialProfile.
     *
     * @return A list of user-editable Props (not including
     *         Lists of Profiles) that this
     *         MaterialProfile sets.
     */
    public Map<String, Prop> getOnlyProps() {
        // This is the live table of plain props only. It excludes Lists.
        return d_profileProps;
    }
    
    /**
     * Add a MaterialProfile to the group of profiles with which
     * this MaterialProfile is associated.
     * 
     * @param profile The MaterialProfile to group.
     */
    public void addProfileGroup(MaterialProfile profile) {
        // contains relies on MaterialProfile.equals, which compares names only. A second group
        // with an already-present name is therefore not added.
        if (!d_profileGroups.contains(profile)) {
            d_profileGroups.add(profile);
        }
    }
    
    /**
     * Remove the MaterialProfile at the indicated index.
     * 
     * @param index The index of the Material Profile to
     *              remove.
     */
    public void removeProfileGroupAt(int index) {
        if (index >= 0 && index < d_profileGroups.size()) {
            d_profileGroups.remove(index);
        }
    }
    
    /**
     * Return the MaterialProfile at the indicated index.
     * 
     * @param index The index of the MaterialProfile to get.
     */
    public MaterialProfile getProfileGroupAt(int index) {
        if (index >= 0 && index < d_profileGroups.size()) {
            return d_profileGroups.get(index);
        } else {
            return null;
        }
    }
    
    /**
     * Return the list of Material Profiles in this
     * group.
     *
     * @return The list of Material Profiles in this
     * group.
     */
    public java.util.List<MaterialProfile> getGroups() {
        // This is the live vector, not a copy.
        return d_profileGroups;
    }
    
    /**
     * Get the number of profile groups associated with
     * this profile.
     * 
     *@return The number of profile groups associated with
     * this profile.
     */
    public int getProfileGroupCount() {
        return d_profileGroups.size();
    }
	
	/**
	 * The chosen route through a profile tree for one material. It holds the profile name, the
	 * chosen member path for each list name, and a sub-path for each group name.
	 */
	public static class ProfilePath implements Serializable {
        static final long serialVersionUID = 3391078738835676198L;
        
        private java.lang.String d_profileName;
		private Map<String, ProfilePath> d_listPaths = new Hashtable<String, ProfilePath>();
		private Map<String, ProfilePath> d_groupPaths = new Hashtable<String, ProfilePath>();

		public ProfilePath(String name) {
            d_profileName = name;
		}
		
		public void addPath(String listName, ProfilePath p) {
			// One path per list name. Adding again under the same name replaces the earlier path.
			d_listPaths.put(listName, p);
		}
        
        public void addGroupPath(String groupName, ProfilePath groupPath) {
            d_groupPaths.put(groupName, groupPath);
        }
        
        public java.lang.String getProfileName() {
            return d_profileName;
        }
        
        public Map<String, ProfilePath> getListPaths() {
            return d_listPaths;
        }
        
        public Map<String, ProfilePath> getGroupPaths() {
            return d_groupPaths;
        }
        
        public java.lang.String toString() {
            return toString("");
        }
        
        /**
         * begin is the indent prefix. Each nesting level adds two spaces.
         */
        public String toString(String begin) {
            String s = "::" + d_profileName + "::\n";
            Iterator it = d_listPaths.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)(it.next());
                ProfilePath obj = d_listPaths.get(key);
                s += begin + "List: " + key + "->" + obj.toString(begin + "  ") + "\n";
            }
            it = d_groupPaths.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)(it.next());
                ProfilePath obj = d_groupPaths.get(key);
                s += begin + "Group: " + obj.toString(begin + "  ") + "\n";
            }
            return s;
        }
        
        /**
         * Walks this path from the default profile and sets default and implied values on mat. It
         * collects every value name touched into valueNamesSet, then records this path on the
         * material.
         */
        public void initMat(Material mat, Set<String> valueNamesSet) {
            MaterialProfile defProfile = getDefaultProfile();
            conformMatRecursive(mat, defProfile, valueNamesSet);
			
			mat.setProfilePath(this);
        }
        
        private void conformMatRecursive(Material mat, MaterialProfile profile, Set<String> valueNamesSet) {
            // The path must name the profile it is applied to. On a mismatch this branch is
            // skipped, with a console message, and nothing below it is set.
            if (!getProfileName().equals(profile.getName())) {
                System.out.println("Invalid profile name for Material " + mat.getName());
                return;
            }
            
            // Set up the implied properties for this Profile
            Iterator<String> impliedPropNameIt = profile.getImpliedProps().keySet().iterator();
            for (Object impliedProp: profile.getImpliedProps().values()) {
                String impliedPropName = impliedPropNameIt.next();
                setMatValue(mat, impliedPropName, impliedProp, valueNamesSet);
            }
            
            // Set up the properties available in this Profile specifically
            for (Prop prop : profile.getOnlyProps().values()) {
				Object defVal = Material.getDefaultValue(prop.getName());
				setMatValue(mat, prop.getName(), defVal, valueNamesSet);
			}
            
            // Recurse through all the sub groups (not lists) of the Profile
            for (MaterialProfile subGroup: profile.getGroups()) {
                // Groups are looked up by name. A group with no recorded sub-path is skipped
                // silently.
                ProfilePath subPath = d_groupPaths.get(subGroup.getName());
                if (subPath != null) {
                    subPath.conformMatRecursive(mat, subGroup, valueNamesSet);
                }
            }
            
            // Recurse through all the property lists
            Set<String> valueNames = Material.getValueNames();
            Iterator<String> profileListNameIt = d_listPaths.keySet().iterator();
            for (ProfilePath listPath : d_listPaths.values()) {
                String listName = profileListNameIt.next();
                // A list name in the path that this profile does not define is reported and
                // skipped.
                List list = profile.getOnlyLists().get(listName);
                if (list == null) {
                    System.out.println("Invalid profile list for Material " + mat.getName());
                    continue;
                }
				// A list that is also a material value gets its default value
				if (valueNames.contains(listName)) {
					Object defVal = Material.getDefaultValue(listName);
					setMatValue(mat, listName, defVal, valueNamesSet);
				}
				
				// The member is found by name. If the list holds several profiles with the same
				// name, the first is used.
				MaterialProfile listProfile = list.getProfile(listPath.getProfileName());
				if (listProfile == null) {
					System.out.println("Invalid profile for list for Material " + mat.getName());
					continue;
				}
				listPath.conformMatRecursive(mat, listProfile, valueNamesSet);
            }
        }
        
        private void setMatValue(Material mat, String valueName, Object value, Set<String> valueNamesSet) {
            // Only values that Material marks as set by default are written. The name is still
            // recorded in valueNamesSet either way.
            if (Material.isValueSetByDefault(valueName)) {
                mat.setValue(valueName, value);
            }
            valueNamesSet.add(valueName);
        }
	}
	
	/**
	 * A running score of how well a path fits a material. It counts the properties the material
	 * uses, set against the properties the path offers.
	 */
	public static class ProfMatMatch {
		public int d_maxNumPropsUsedInMaterial = 0;
		public int d_numPropsInMaxPath = 0;
		
		/**
		 * The two counters are summed separately, so the combined ratio is weighted by size. For
		 * example, 2/2 plus 1/4 gives 3/6, not the mean of 1.0 and 0.25.
		 */
		public void addMatchIndex(ProfMatMatch i) {
			d_maxNumPropsUsedInMaterial += i.d_maxNumPropsUsedInMaterial;
			d_numPropsInMaxPath += i.d_numPropsInMaxPath;
		}
		
		public double getIndex() {
			// Used can exceed offered when keys are counted more than once, so the ratio is capped
			// at 1.0.
			if (d_maxNumPropsUsedInMaterial >= d_numPropsInMaxPath) {
				// Every property of the path is used by the material
				return 1.0;
			} else if (d_numPropsInMaxPath == 0 || d_maxNumPropsUsedInMaterial == 0) {
				return 0.0;
			} else {
				// Fraction of the path's properties used by the material
				return ((double)d_maxNumPropsUsedInMaterial) / (d_numPropsInMaxPath);
			}
		}
	};
	
	/**
	 * Scores this profile against the material and returns the best-fitting path. The score itself
	 * is discarded.
	 */
	public ProfilePath buildBestPathForMat(Material material) {
		ProfMatMatch match = new ProfMatMatch();
		return buildBestPathForMat(material, match);
	}
	
	/**
	 * Adds this profile's score into match and returns a path naming this profile. The path also
	 * records, for each group, its sub-path, and for each list, its best-scoring member.
	 */
	public ProfilePath buildBestPathForMat(Material material, ProfMatMatch match) {
		ProfilePath path = new ProfilePath(d_name);
		// Match properties with straightforward values first
		String[] keys = material.getUsedKeys();
		for (int m = 0; m < keys.length; m++) {
			Prop propMatch = d_profileProps.get(keys[m]);
			if (propMatch != null) {
				match.d_maxNumPropsUsedInMaterial++;
			} else {
				// Only count the list elements if the value stored 
				// in the material equals the profile name in the list
				List listMatch = d_profileLists.get(keys[m]);
				if (listMatch != null) {
					Object val = material.getValue(keys[m]);
					if (val instanceof String) {
						String valName = (String)val;
						if (listMatch.containsProfileNamed(valName)) {
							match.d_maxNumPropsUsedInMaterial++;
						}
					}
				}
			}
		}
		
		// Implied props count on both sides. A matching implied value counts as used, and every
		// implied prop counts as offered.
		match.d_maxNumPropsUsedInMaterial += getNumMatchingImpliedProps(material);
		match.d_numPropsInMaxPath += d_impliedProps.size();
		match.d_numPropsInMaxPath += d_profileProps.size();
		
		for (int n = 0; n < d_profileGroups.size(); n++) {
			MaterialProfile p = d_profileGroups.get(n);
            
			// Groups add into the same match, so their counts merge with this profile's counts.
			ProfilePath groupPath = p.buildBestPathForMat(material, match);
			path.addGroupPath(p.getName(), groupPath);
		}
		
		Set<String> valueNames = Material.getValueNames();
		
		Iterator it = d_profileLists.values().iterator();
		while (it.hasNext()) {
			List list = (List)(it.next());
			
			// Determine whether we are only using the current list value
			Object matsListValue = null;
			boolean useDefaultListProfile = false;
			// A list that is itself a material value counts as one offered property. The
			// material's current value then restricts which member may be chosen.
			if (valueNames.contains(list.getName())) {
				// The list itself counts as a property of the path
				match.d_numPropsInMaxPath++;
				
				matsListValue = material.getValue(list.getName());
				// No value stored for the list means only the list's first member is tried (see
				// below).
				if (matsListValue == null) {
					useDefaultListProfile = true;
				}
			}
			
            // Determine which member of the list would best
            // conform to the material
			ProfilePath bestMatchingPath = null;
			int numMatchingImpliedForBestMatch = 0;
			ProfMatMatch bestMatchInList = null;
			for (int n = 0; n < list.getProfileCount(); n++) {
				MaterialProfile profile = list.getProfile(n);
				// With no stored value, every member competes. Otherwise only the member whose
				// name equals the stored value is scored.
				if (matsListValue == null || matsListValue != null && profile.getName().equals(matsListValue)) {
					int numImpliedMatching =  profile.getNumMatchingImpliedProps(material);
					ProfMatMatch subIndex = new ProfMatMatch();
					ProfilePath profilePath = profile.buildBestPathForMat(material, subIndex);
					// Members are ranked by the most properties used. Ties go to the higher
					// getIndex ratio, and then to more matching implied props. On a full tie the
					// earlier member stays.
					if (bestMatchInList == null || (subIndex.d_maxNumPropsUsedInMaterial > bestMatchInList.d_maxNumPropsUsedInMaterial)) {
						bestMatchingPath = profilePath;
                        bestMatchInList = subIndex;
						numMatchingImpliedForBestMatch = numImpliedMatching;
					} else if (subIndex.d_maxNumPropsUsedInMaterial == bestMatchInList.d_maxNumPropsUsedInMaterial) {
						// Keep the one with better match.
						double subIndexVal = subIndex.getIndex();
						double bestMatchVal = bestMatchInList.getIndex();
						if (subIndexVal > bestMatchVal) {
							bestMatchingPath = profilePath;
							bestMatchInList = subIndex;
							numMatchingImpliedForBestMatch = numImpliedMatching;
						} else if (subIndexVal == bestMatchVal) { 
							// They are the same! If they have implied properties, then
							// the one with more implied properties matching wins.
							if (numImpliedMatching > numMatchingImpliedForBestMatch) {
								bestMatchingPath = profilePath;
								bestMatchInList = subIndex;
								numMatchingImpliedForBestMatch = numImpliedMatching;
							}
						}
					}
				}
				// When the material has no value for the list, the loop stops after the first
				// member. That member therefore acts as the list's default.
				if (n == 0 && useDefaultListProfile) {
					break;
				}
			}
            
			// A list with no eligible member, such as one whose stored value names no member, adds
			// no path and no score.
			if (bestMatchingPath != null) {
				path.addPath(list.getName(), bestMatchingPath);
				// Only the winning member's counts are added. Members that lost contribute
				// nothing.
				match.addMatchIndex(bestMatchInList);
			}
		}
		
		return path;
	}
    
    /**
     * Counts keys whose material value equals this profile's implied value for that key. Keys
     * without an implied value never match.
     */
    public int getNumMatchingImpliedProps(Material material) {
        int numMatching = 0;
        
		// Now match implied properties
        String[] keys = material.getUsedKeys();
		for (int m = 0; m < keys.length; m++) {
            Object impliedMatch = d_impliedProps.get(keys[m]);
            if (impliedMatch != null && impliedMatch.equals(material.getValue(keys[m]))) {
                numMatching++;
            }
        }
        return numMatching;
    }
	
    /**
     * Makes a new profile with the same name and description. Props and group profiles are shared,
     * not copied. Only the group vector and the implied table are new containers.
     */
    public Object clone() {
        MaterialProfile p = new MaterialProfile(d_name, d_desc);
		for (int m = 0; m < d_allProfileProps.size(); m++) {
            p.addRequiredMatProp(d_allProfileProps.get(m));
        }
        p.d_profileGroups = (Vector<MaterialProfile>)d_profileGroups.clone();
        p.d_impliedProps = (Hashtable<String, Object>)d_impliedProps.clone();
        return p;
	}
	
    /**
     * Equality is by name alone. Distinct profiles sharing a name, such as the several "Thermally
     * Thick" variants, count as equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof MaterialProfile)) {
            return false;
        }
        
        MaterialProfile profile2 = (MaterialProfile)obj;
        // A null d_name on this object's counterpart throws here.
        if (!profile2.d_name.equals(d_name)) {
            return false;
        }
        
        return true;
	}
    
    /**
     * Get the Material Profile to be used by all materials
	 * by Default.
     * 
     * @return The default Material Profile for all materials.
     */
    public static MaterialProfile getDefaultProfile() {
        return d_defaultProfile;
    }
    
    public interface GroupsChangedListener {
        public void groupsChanged(Collection groups);
    }
    
    public static final String DEF_PROFILE_NAME = "Default Material Profile";
    
    /**
     * Return the list of built-in profile props
     */
    private static List getBuiltinProfiles() {
        List list = new List("Surface Type");
        // This Prop is built but never stored.
        new MaterialProfile.Prop("ADIABATIC", "Adiabatic");
		MaterialProfile.Prop ALPHA = new MaterialProfile.Prop("ALPHA", "Diffusivity");
		MaterialProfile.Prop A = new MaterialProfile.Prop("A", "Pre-exponential Factor");
		MaterialProfile.Prop BACKING = new MaterialProfile.Prop("BACKING", "Backing");
		MaterialProfile.Prop BURN_AWAY = new MaterialProfile.Prop("BURN_AWAY", "Allow Surface to Burn Away");
		MaterialProfile.Prop BURNING_RATE_MAX = new MaterialProfile.Prop("BURNING_RATE_MAX", "Maximum Burning Rate");
		MaterialProfile.Prop C_DELTA_RHO = new MaterialProfile.Prop("C_DELTA_RHO", "C*Delta*Rho");
		MaterialProfile.Prop C_P = new MaterialProfile.Prop("C_P", "Specific Heat");
		MaterialProfile.Prop C_P_CHAR = new MaterialProfile.Prop("C_P_CHAR", "Specific Heat of Char");
		MaterialProfile.Prop CHAR_DENSITY = new MaterialProfile.Prop("CHAR_DENSITY", "Char Density");
		MaterialProfile.Prop DELTA = new MaterialProfile.Prop("DELTA", "Wall Thickness");
		MaterialProfile.Prop DENSITY = new MaterialProfile.Prop("DENSITY", "Density");
		MaterialProfile.Prop DX_SOLID = new MaterialProfile.Prop("DX_SOLID", "First Cell Thickness");
		MaterialProfile.Prop E = new MaterialProfile.Prop("E", "Activation Energy");
		MaterialProfile.Prop E_COEFFICIENT = new MaterialProfile.Prop("E_COEFFICIENT", "Extinguishing Coefficient");
		MaterialProfile.Prop EMISSIVITY = new MaterialProfile.Prop("EMISSIVITY", "Emissivity");
		MaterialProfile.Prop FUEL_FRACTION = new MaterialProfile.Prop("FUEL_FRACTION", "Fuel Fraction");
		MaterialProfile.Prop HEAT_FLUX = new MaterialProfile.Prop("HEAT_FLUX", "Heat Flux");
		MaterialProfile.Prop HEAT_OF_COMBUSTION = new MaterialProfile.Prop("HEAT_OF_COMBUSTION", "Heat of Combustion");
		MaterialProfile.Prop HEAT_OF_VAPORIZATION = new MaterialProfile.Prop("HEAT_OF_VAPORIZATION", "Heat of Vaporization");
		MaterialProfile.Prop HRRPUA = new MaterialProfile.Prop("HRRPUA", "Heat Release Rate (HRR)");
		MaterialProfile.Prop KS = new MaterialProfile.Prop("KS", "Thermal Conductivity");
		MaterialProfile.Prop KS_CHAR = new MaterialProfile.Prop("KS_CHAR", "Thermal Conductivity of Char");
		// This Prop is built but never stored.
		new MaterialProfile.Prop("LEAKING", "Leaking");
		MaterialProfile.Prop MASS_FLUX_CRITICAL = new MaterialProfile.Prop("MASS_FLUX_CRITICAL", "Mass Flux at Ignition Temperature");
		MaterialProfile.Prop MOISTURE_FRACTION = new MaterialProfile.Prop("MOISTURE_FRACTION", "Water Content by Mass");
		MaterialProfile.Prop NPPC = new MaterialProfile.Prop("NPPC", "Number of Particles Per Cell");
		MaterialProfile.Prop PARTICLES = new MaterialProfile.Prop("PARTICLES", "Emit the Default Particle");
		MaterialProfile.Prop PART_ID = new MaterialProfile.Prop("PART_ID", "Emit a Custom Particle");
		// This Prop is built but never stored.
		new MaterialProfile.Prop("PHASE", "Phase");
		MaterialProfile.Prop PLE = new MaterialProfile.Prop("PLE", "Atmospheric Profile Exponent");
		MaterialProfile.Prop POROSITY = new MaterialProfile.Prop("POROSITY", "Porosity Fraction");
		// This Prop is built but never stored.
		new MaterialProfile.Prop("PROFILE", "Velocity Profile");
		MaterialProfile.Prop RAMP_C_P = new MaterialProfile.Prop("RAMP_C_P", "Apply Ramp to Specific Heat");
		MaterialProfile.Prop RAMP_C_P_CHAR = new MaterialProfile.Prop("RAMP_C_P_CHAR", "Apply Ramp to Specific Heat of Char");
		MaterialProfile.Prop RAMP_KS = new MaterialProfile.Prop("RAMP_KS", "Apply Ramp to Thermal Conductivity");
		MaterialProfile.Prop RAMP_KS_CHAR = new MaterialProfile.Prop("RAMP_KS_CHAR", "Apply Ramp to Thermal Conductivity of Char");
		MaterialProfile.Prop RAMP_Q = new MaterialProfile.Prop("RAMP_Q", "Apply Ramp to Heat Release Rate");
		MaterialProfile.Prop RAMP_V = new MaterialProfile.Prop("RAMP_V", "Apply Ramp to Velocity");
		MaterialProfile.Prop SURFACE_DENSITY = new MaterialProfile.Prop("SURFACE_DENSITY", "Surface Density");
		MaterialProfile.Prop TAU_Q = new MaterialProfile.Prop("TAU_Q", "HRR Ramp-up Time");
		MaterialProfile.Prop TAU_V = new MaterialProfile.Prop("TAU_V", "Velocity Ramp-up Time");
		MaterialProfile.Prop TMPIGN = new MaterialProfile.Prop("TMPIGN", "Ignition Temperature");
		MaterialProfile.Prop TMPWAL = new MaterialProfile.Prop("TMPWAL", "Surface Temperature");
		MaterialProfile.Prop TMPWAL0 = new MaterialProfile.Prop("TMPWAL0", "Initial Surface Temperature");
		MaterialProfile.Prop VBC = new MaterialProfile.Prop("VBC", "Velocity Slip Index");
		MaterialProfile.Prop VEL = new MaterialProfile.Prop("VEL", "Normal Velocity");
		MaterialProfile.Prop VEL_T = new MaterialProfile.Prop("VEL_T", "Tangential Velocity");
		MaterialProfile.Prop VOLUME_FLUX = new MaterialProfile.Prop("VOLUME_FLUX", "Volume Flux");
		MaterialProfile.Prop WALL_POINTS = new MaterialProfile.Prop("WALL_POINTS", "Internal Wall Points");
		MaterialProfile.Prop Z0 = new MaterialProfile.Prop("Z0", "Atmospheric Profile Origin");
        
        
        ////////////////////////////
        // Boundary Conditions
        ////////////////////////////
        
        // Fixed Temperature
        MaterialProfile bcFixedTemp = new MaterialProfile("Fixed Temperature");
        bcFixedTemp.addRequiredMatProp(TMPWAL);
        
        // Fixed Heat Flux
        MaterialProfile bcFixedHeatFlux = new MaterialProfile("Fixed Heat Flux");
        bcFixedHeatFlux.addRequiredMatProp(HEAT_FLUX);
        
        // Solid with No Burn
        MaterialProfile bcThermallyThickNoBurn = new MaterialProfile("Thermally Thick");
        bcThermallyThickNoBurn.addRequiredMatProp(TMPWAL0);
        bcThermallyThickNoBurn.addRequiredMatProp(KS); 
        bcThermallyThickNoBurn.addRequiredMatProp(RAMP_KS);
        bcThermallyThickNoBurn.addRequiredMatProp(C_P);
        bcThermallyThickNoBurn.addRequiredMatProp(RAMP_C_P);
        bcThermallyThickNoBurn.addRequiredMatProp(DELTA);
        bcThermallyThickNoBurn.addRequiredMatProp(DENSITY);
        bcThermallyThickNoBurn.addRequiredMatProp(SURFACE_DENSITY);
        bcThermallyThickNoBurn.addRequiredMatProp(ALPHA);
        bcThermallyThickNoBurn.addRequiredMatProp(WALL_POINTS);
        bcThermallyThickNoBurn.addRequiredMatProp(DX_SOLID);
        
        // Solid with Burn
        MaterialProfile bcThermallyThickBurn = new MaterialProfile("Thermally Thick"); 
        // Copies all props of the no-burn variant, then adds BURN_AWAY.
        bcThermallyThickBurn.addProfileProps(bcThermallyThickNoBurn);
        bcThermallyThickBurn.addRequiredMatProp(BURN_AWAY);
        
        // Solid with Burn and Ignition Temperature
        MaterialProfile bcThermallyThickBurnIgnite = new MaterialProfile("Thermally Thick"); 
        bcThermallyThickBurnIgnite.addProfileProps(bcThermallyThickBurn);
        bcThermallyThickBurnIgnite.addRequiredMatProp(TMPIGN);
        
        // Char with Burn
        MaterialProfile bcThermallyThickBurnChar = new MaterialProfile("Thermally Thick");
        bcThermallyThickBurnChar.addRequiredMatProp(KS_CHAR); 
        bcThermallyThickBurnChar.addRequiredMatProp(RAMP_KS_CHAR);
        bcThermallyThickBurnChar.addRequiredMatProp(C_P_CHAR);
        bcThermallyThickBurnChar.addRequiredMatProp(RAMP_C_P_CHAR);
        bcThermallyThickBurnChar.addRequiredMatProp(CHAR_DENSITY);
        bcThermallyThickBurnChar.addRequiredMatProp(WALL_POINTS);
        bcThermallyThickBurnChar.addRequiredMatProp(DX_SOLID);
        bcThermallyThickBurnChar.addRequiredMatProp(BURN_AWAY);
        
        // Solid with No Burn no ignition temperature
        MaterialProfile bcThermallyThinNoBurn = new MaterialProfile("Thermally Thin"); 
        bcThermallyThinNoBurn.addRequiredMatProp(TMPWAL0);
        bcThermallyThinNoBurn.addRequiredMatProp(C_DELTA_RHO);
        bcThermallyThinNoBurn.addRequiredMatProp(C_P);
        bcThermallyThinNoBurn.addRequiredMatProp(RAMP_C_P);
        bcThermallyThinNoBurn.addRequiredMatProp(DELTA);
        bcThermallyThinNoBurn.addRequiredMatProp(DENSITY);
        bcThermallyThinNoBurn.addRequiredMatProp(SURFACE_DENSITY);
        
        // Solid with Burn no ignition temperature
        MaterialProfile bcThermallyThinBurn = new MaterialProfile("Thermally Thin"); 
        bcThermallyThinBurn.addProfileProps(bcThermallyThinNoBurn);
        bcThermallyThinBurn.addRequiredMatProp(BURN_AWAY);
        
        // Solid with Burn and ignition temperature
        MaterialProfile bcThermallyThinBurnIgnite = new MaterialProfile("Thermally Thin"); 
        bcThermallyThinBurnIgnite.addProfileProps(bcThermallyThinBurn);
        bcThermallyThinBurnIgnite.addRequiredMatProp(TMPIGN);
        
        
        MaterialProfile particles = new MaterialProfile("Particles"); 
        particles.addRequiredMatProp(NPPC);
        particles.addRequiredMatProp(PARTICLES);
        particles.addRequiredMatProp(PART_ID);
        
        MaterialProfile gasFire = new MaterialProfile("Burner Fire"); 
        gasFire.addRequiredMatProp(HRRPUA);
        gasFire.addRequiredMatProp(TAU_Q);
        gasFire.addRequiredMatProp(RAMP_Q);
        gasFire.addRequiredMatProp(HEAT_OF_COMBUSTION);
        gasFire.addRequiredMatProp(FUEL_FRACTION);
        gasFire.addRequiredMatProp(E_COEFFICIENT);
        gasFire.addRequiredMatProp(POROSITY);
        gasFire.addProfileGroup(particles);
        gasFire.addImpliedProp("PHASE", "SOLID");
        
        MaterialProfile flammableSolidConstantHeat = new MaterialProfile("Flammable Solid (Constant HRR)"); 
        flammableSolidConstantHeat.addRequiredMatProp(HRRPUA);
        flammableSolidConstantHeat.addRequiredMatProp(TAU_Q);
        flammableSolidConstantHeat.addRequiredMatProp(RAMP_Q);
        flammableSolidConstantHeat.addRequiredMatProp(HEAT_OF_COMBUSTION);
        flammableSolidConstantHeat.addRequiredMatProp(FUEL_FRACTION);
        flammableSolidConstantHeat.addRequiredMatProp(E_COEFFICIENT);
        flammableSolidConstantHeat.addRequiredMatProp(POROSITY);
        
        MaterialProfile fschBoundaryGroup = new MaterialProfile("Boundary Conditions");
        List bcFSCH = new List("Boundary Type");
        bcFSCH.addMaterialProfile(bcFixedTemp);
        bcFSCH.addMaterialProfile(bcFixedHeatFlux);
        bcFSCH.addMaterialProfile(bcThermallyThickBurnIgnite);
        bcFSCH.addMaterialProfile(bcThermallyThinBurnIgnite);
        fschBoundaryGroup.addRequiredMatProp(bcFSCH);
        flammableSolidConstantHeat.addProfileGroup(fschBoundaryGroup);
        
        flammableSolidConstantHeat.addProfileGroup(particles);
        flammableSolidConstantHeat.addImpliedProp("PHASE", "SOLID");
        
        MaterialProfile flammableSolidVolatileHeat = new MaterialProfile("Flammable Solid"); 
        flammableSolidVolatileHeat.addRequiredMatProp(HEAT_OF_VAPORIZATION);
        flammableSolidVolatileHeat.addRequiredMatProp(HEAT_OF_COMBUSTION);
        flammableSolidVolatileHeat.addRequiredMatProp(BURNING_RATE_MAX);
        flammableSolidVolatileHeat.addRequiredMatProp(FUEL_FRACTION);
        flammableSolidVolatileHeat.addRequiredMatProp(EMISSIVITY);
        flammableSolidVolatileHeat.addRequiredMatProp(BACKING);
        
        MaterialProfile fsvhBoundaryGroup = new MaterialProfile("Boundary Conditions");
        List bcFSVH = new List("Boundary Type");
        MaterialProfile bcFixedTempRampableFSVH = new MaterialProfile("Fixed Temperature");
        bcFixedTempRampableFSVH.addProfileProps(bcFixedTemp);
        // Added after the copied fixed-temperature props. Neither name is present yet, so these
        // descriptions take effect.
        bcFixedTempRampableFSVH.addRequiredMatProp(new MaterialProfile.Prop("TAU_Q", "Temperature Ramp-up Time"));
        bcFixedTempRampableFSVH.addRequiredMatProp(new MaterialProfile.Prop("RAMP_Q", "Apply Ramp to Surface Temperature"));
        bcFSVH.addMaterialProfile(bcFixedTempRampableFSVH);
        bcFSVH.addMaterialProfile(bcFixedHeatFlux);
        bcFSVH.addMaterialProfile(bcThermallyThickBurnIgnite);
        bcFSVH.addMaterialProfile(bcThermallyThinBurnIgnite);
        fsvhBoundaryGroup.addRequiredMatProp(bcFSVH);
        flammableSolidVolatileHeat.addProfileGroup(fsvhBoundaryGroup);
        
        flammableSolidVolatileHeat.addProfileGroup(particles);
        flammableSolidVolatileHeat.addImpliedProp("PHASE", "SOLID");
        
        MaterialProfile nonFlammableSolid = new MaterialProfile("Non-Flammable Solid");
        nonFlammableSolid.addRequiredMatProp(EMISSIVITY);
        nonFlammableSolid.addRequiredMatProp(BACKING);
        
        MaterialProfile nfsBoundaryGroup = new MaterialProfile("Boundary Conditions");
        List bcNFS = new List("Boundary Type");
        MaterialProfile bcFixedTempRampableNFS = new MaterialProfile("Fixed Temperature");
        bcFixedTempRampableNFS.addProfileProps(bcFixedTemp);
        bcFixedTempRampableNFS.addRequiredMatProp(new MaterialProfile.Prop("TAU_Q", "Temperature Ramp-up Time"));
        bcFixedTempRampableNFS.addRequiredMatProp(new MaterialProfile.Prop("RAMP_Q", "Apply Ramp to Surface Temperature"));
        bcNFS.addMaterialProfile(bcFixedTempRampableNFS);
        bcNFS.addMaterialProfile(bcFixedHeatFlux);
        bcNFS.addMaterialProfile(bcThermallyThickNoBurn);
        bcNFS.addMaterialProfile(bcThermallyThinNoBurn);
        nfsBoundaryGroup.addRequiredMatProp(bcNFS);
        nonFlammableSolid.addProfileGroup(nfsBoundaryGroup);
        
        nonFlammableSolid.addProfileGroup(particles);
        nonFlammableSolid.addImpliedProp("PHASE", "SOLID");
        
        MaterialProfile liquidFuel = new MaterialProfile("Liquid Fuel");
        liquidFuel.addRequiredMatProp(HEAT_OF_VAPORIZATION);
        liquidFuel.addRequiredMatProp(HEAT_OF_COMBUSTION);
        liquidFuel.addRequiredMatProp(BURNING_RATE_MAX);
        liquidFuel.addRequiredMatProp(FUEL_FRACTION);
        liquidFuel.addRequiredMatProp(EMISSIVITY);
        liquidFuel.addRequiredMatProp(BACKING);
        
        MaterialProfile lfBoundaryGroup = new MaterialProfile("Boundary Conditions");
        lfBoundaryGroup.addProfileProps(bcThermallyThickBurn);
        // bcThermallyThickBurn has no TMPIGN, so this Prop, with its boiling-temperature
        // description, is the one kept.
        lfBoundaryGroup.addRequiredMatProp(new MaterialProfile.Prop("TMPIGN", "Boiling Temperature"));
        liquidFuel.addProfileGroup(lfBoundaryGroup);
        
        liquidFuel.addProfileGroup(particles);
        liquidFuel.addImpliedProp("PHASE", "LIQUID");
        
        MaterialProfile charringFuel = new MaterialProfile("Charring Fuel");
        charringFuel.addRequiredMatProp(HEAT_OF_VAPORIZATION);
        charringFuel.addRequiredMatProp(HEAT_OF_COMBUSTION);
        charringFuel.addRequiredMatProp(BURNING_RATE_MAX);
        charringFuel.addRequiredMatProp(FUEL_FRACTION);
        charringFuel.addRequiredMatProp(EMISSIVITY);
        charringFuel.addRequiredMatProp(BACKING);
        charringFuel.addRequiredMatProp(A);
        charringFuel.addRequiredMatProp(E);
        charringFuel.addRequiredMatProp(MASS_FLUX_CRITICAL);
        charringFuel.addRequiredMatProp(TMPIGN);
        
        MaterialProfile cfvBoundaryGroup = new MaterialProfile("Virgin Boundary Conditions");
        cfvBoundaryGroup.addRequiredMatProp(KS); 
        cfvBoundaryGroup.addRequiredMatProp(RAMP_KS);
        cfvBoundaryGroup.addRequiredMatProp(C_P);
        cfvBoundaryGroup.addRequiredMatProp(RAMP_C_P);
        cfvBoundaryGroup.addRequiredMatProp(DELTA);
        cfvBoundaryGroup.addRequiredMatProp(DENSITY);
        cfvBoundaryGroup.addRequiredMatProp(SURFACE_DENSITY);
        cfvBoundaryGroup.addRequiredMatProp(ALPHA);
        cfvBoundaryGroup.addRequiredMatProp(MOISTURE_FRACTION);
        charringFuel.addProfileGroup(cfvBoundaryGroup);
        
        MaterialProfile cfcBoundaryGroup = new MaterialProfile("Char Boundary Conditions");
        cfcBoundaryGroup.addProfileProps(bcThermallyThickBurnChar);
        charringFuel.addProfileGroup(cfcBoundaryGroup);
        
        charringFuel.addProfileGroup(particles);
        charringFuel.addImpliedProp("PHASE", "CHAR");
        
        MaterialProfile liquidThermoplastic = new MaterialProfile("Liquid Thermoplastic");
        liquidThermoplastic.addRequiredMatProp(HEAT_OF_VAPORIZATION);
        liquidThermoplastic.addRequiredMatProp(HEAT_OF_COMBUSTION);
        liquidThermoplastic.addRequiredMatProp(BURNING_RATE_MAX);
        liquidThermoplastic.addRequiredMatProp(FUEL_FRACTION);
        liquidThermoplastic.addRequiredMatProp(EMISSIVITY);
        liquidThermoplastic.addRequiredMatProp(BACKING);
        liquidThermoplastic.addRequiredMatProp(A);
        liquidThermoplastic.addRequiredMatProp(E);
        liquidThermoplastic.addRequiredMatProp(MASS_FLUX_CRITICAL);
        liquidThermoplastic.addRequiredMatProp(TMPIGN);
        
        MaterialProfile ltBoundaryGroup = new MaterialProfile("Boundary Conditions");
        List bcLT = new List("Boundary Type");
        bcLT.addMaterialProfile(bcThermallyThickBurn);
        bcLT.addMaterialProfile(bcThermallyThinBurn);
        ltBoundaryGroup.addRequiredMatProp(bcLT);
        liquidThermoplastic.addProfileGroup(ltBoundaryGroup);
        
        liquidThermoplastic.addProfileGroup(particles);
        liquidThermoplastic.addImpliedProp("PHASE", "LIQUID");
        
        MaterialProfile charringThermoplastic = new MaterialProfile("Charring Thermoplastic");
        charringThermoplastic.addProfileProps(liquidThermoplastic);
        // addProfileProps copied PHASE=LIQUID. This call then overwrites it with CHAR.
        charringThermoplastic.addImpliedProp("PHASE", "CHAR");
        
        MaterialProfile fanOrWind = new MaterialProfile("Fan/Wind");
        // This is the first TMPWAL in this profile, so the air-temperature description is kept.
        fanOrWind.addRequiredMatProp(new MaterialProfile.Prop("TMPWAL", "Air Temperature"));
        fanOrWind.addRequiredMatProp(new MaterialProfile.Prop("TAU_Q", "Temperature Ramp-up Time"));
        fanOrWind.addRequiredMatProp(new MaterialProfile.Prop("RAMP_Q", "Apply Ramp to Air Temperature"));
        
        MaterialProfile profileGroup = new MaterialProfile("Air Flow");
        profileGroup.addRequiredMatProp(VEL);
        profileGroup.addRequiredMatProp(VOLUME_FLUX);
        profileGroup.addRequiredMatProp(VEL_T); 
        profileGroup.addRequiredMatProp(TAU_V); 
        profileGroup.addRequiredMatProp(RAMP_V);
        profileGroup.addRequiredMatProp(VBC);
        
        // "PROFILE" is likely a material value name. If so, the material's stored value picks the
        // member, and with no value the first member, TOP_HAT, is used.
        List profileList = new List("PROFILE", "Wind Profile");
        MaterialProfile topHatProfile = new MaterialProfile("TOP_HAT", "Top Hat (Default)");
        MaterialProfile parabolicProfile = new MaterialProfile("PARABOLIC", "Parabolic");
        MaterialProfile atmosphericProfile = new MaterialProfile("ATMOSPHERIC", "Atmospheric");
        atmosphericProfile.addRequiredMatProp(PLE);
        atmosphericProfile.addRequiredMatProp(Z0);
        profileList.addMaterialProfile(topHatProfile);
        profileList.addMaterialProfile(parabolicProfile);
        profileList.addMaterialProfile(atmosphericProfile);
        profileGroup.addRequiredMatProp(profileList);
        fanOrWind.addProfileGroup(profileGroup);
        
        fanOrWind.addProfileGroup(particles);
        fanOrWind.addImpliedProp("PHASE", "SOLID");
        
        MaterialProfile adiabaticProf = new MaterialProfile("Adiabatic");
		// Adiabatic adds no editable props. It is identified only through implied values.
		adiabaticProf.addImpliedProp("ADIABATIC", Boolean.TRUE);
        adiabaticProf.addImpliedProp("PHASE", "SOLID");
        
        MaterialProfile nothing = new MaterialProfile("Inert");
        
        // Order matters. With no stored value for a list, only the first member, Inert, is
        // considered.
        list.addMaterialProfile(nothing);
        list.addMaterialProfile(adiabaticProf);
        list.addMaterialProfile(gasFire); 
        list.addMaterialProfile(fanOrWind);
        list.addMaterialProfile(flammableSolidVolatileHeat);
        list.addMaterialProfile(flammableSolidConstantHeat);
        list.addMaterialProfile(nonFlammableSolid);
        list.addMaterialProfile(liquidFuel);
        list.addMaterialProfile(charringFuel); 
        list.addMaterialProfile(liquidThermoplastic); 
        list.addMaterialProfile(charringThermoplastic);
		
		return list;
    }
	
	/**
	 * This class represents a property (or property list) required 
	 * to be set in the MaterialProfile.
	 */
	public static class Prop {
		/** The property's name (e.g., C_P_CHAR) */
		public String d_propName;
		/** The property's description (e.g., Specific Heat of Char) */
		public String d_propDesc;
        
		/**
		 * Create a Prop.
		 * 
		 * @param propName The property's name.
		 * @param propDesc The property's description.
		 */
		public Prop(String propName, String propDesc) {
			d_propName = propName;
			d_propDesc = propDesc;
		}
        
        /**
         * Equality is by name only, so props with different descriptions but the same name are
         * equal.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Prop)) {
                return false;
            }
            Prop prop = (Prop)obj;
            return d_propName.equals(prop.d_propName);
        }
        
        /**
         * Return the name of this Prop.
         * @return The name of this Prop.
         */
        public String getName() {
            return d_propName;
        }
        
        /**
         * Return the description of this Prop.
         * @return The description of this Prop.
         */
        public String getDesc() {
            return d_propDesc;
        }
        
        /**
         * Builds a new Prop with the same name and description.
         */
        public Object clone() {
            return new Prop(d_propName, d_propDesc);
        }
	}
	
	/**
	 * This class represents a list of profiles for a property (or property 
	 * list). It extends the MaterialProfile.Prop class so that it may be 
	 * inserted directly into the list of properties (or property list)
	 * required for a profile.
	 */
	public static class List extends MaterialProfile.Prop implements Cloneable {
		/** The list of MaterialProfile links. */
		private Vector<MaterialProfile> d_list = new Vector<MaterialProfile>();
		
		/**
		 * Construct the list of profile links.
		 * 
		 * @param propListName The name of the property to which this
		 *                     list applies.
		 */
		public List(String propListName) {
			// The name doubles as the description.
			super(propListName, propListName);
		}
        
        /**
         * Construct the list of profile links.
         * 
         * @param propListName The name of the property to which this
         *                     list applies.
         * @param propListDesc The description of the property to which this
         *                     list applies.
         */
        public List(String propListName, String propListDesc) {
            super(propListName, propListDesc);
        }
		
        /**
         * Add a MaterialProfile to the list of possible profiles for
         * the list.
         * 
         * @param profile The MaterialProfile to add.
         */
		public void addMaterialProfile(MaterialProfile profile) {
			// No duplicate check is made. The same profile may be added twice.
			d_list.add(profile);
		}
		
		/**
		 * Return the MaterialProfile in the list of profiles at
		 * the indicated index.
		 * 
		 * @param index The index of the profile to return.
		 * 
		 * @return The MaterialProfile at the indicated index.
		 */
		public MaterialProfile getProfile(int index) {
			// An out-of-range index returns null.
			if (index >= 0 && index < d_list.size()) {
				return d_list.get(index);
			} else {
				return null;
			}
		}
		
		/**
		 * Return the number of profiles in this list of profiles.
		 * 
		 * @return The number of MaterialProfiles in this list.
		 */
		public int getProfileCount() {
			return d_list.size();
		}
        
        /**
         * Return the MaterialProfile in the list of profiles with
         * the given name.
         *
         * @param name The name of the profile.
         *
         * @return The MaterialProfile with the name, null if none.
         */
        public MaterialProfile getProfile(String name) {
            // Returns the first member with this name. A null member would throw here.
            for (MaterialProfile profile : d_list) {
                if (profile.getName().equals(name)) {
                    return profile;
                }
            }
            return null;
        }
		
		/**
		 * Return whether or not the given profile is contained
		 * in this list.
		 * 
		 * @param profileName The name of the profile to look for.
		 * 
		 * @return True if the profile is in the list, false if not.
		 */
		public boolean containsProfileNamed(String profileName) {
			return getProfile(profileName) != null;
		}
        
        /**
         * The vector is new, but the member profiles are shared with the original.
         */
        public Object clone() {
            List l = new List(d_propName, d_propDesc);
            l.d_list = (Vector)d_list.clone();
            return l;
        }
	}
}
