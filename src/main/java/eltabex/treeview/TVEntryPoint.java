package eltabex.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.tasks.SetNameTask;
import eltabex.util.Util;

import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Base tree behaviour for one category of model objects; subclasses override the hooks they
 * support. Defaults refuse paste, drop, merge, delete and add, and treat names, parents, members
 * and enablement through INamed and IPyroObject when the object implements them.
 */
public class TVEntryPoint<T> {
	
	protected static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	protected static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	protected static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	protected static final Font s_italicBold = s_italic.deriveFont(Font.BOLD);
	
	//For types that are referenced (used) by other objects, this maps from
	//the type of the object to whether the references need updating if 
	//instances of that type are modified.
	private static final Map<Class, Boolean> s_refedTypesToUpdate = new HashMap<Class, Boolean>();
	/**
	 * Registration only ever stores TRUE; types never registered resolve to false on first lookup.
	 */
	public static void registerReferencedUpdateTypes(Class<? extends IPyroObject>... types) {
		for (Class<? extends IPyroObject> type : types) s_refedTypesToUpdate.put(type, Boolean.TRUE);
	}
	
	/**
	 * Returns true if the provided type is dependent and if this dependency needs
	 * updating when instances of that type are updated, false otherwise.
	 */
	protected static boolean getDependentsNeedUpdate(Class type) {
		Boolean refed = s_refedTypesToUpdate.get(type);
		if (refed == null) {
			// On a miss for the exact class, the entry for a related registered type is looked up,
			// and the result, false when none matches, is cached under the exact class, so later
			// registrations do not change an already cached answer.
			refed = theUtil.findObjectForClass(s_refedTypesToUpdate, type);
			if (refed == null) refed = false;
			s_refedTypesToUpdate.put(type, refed);
		}
		return refed;
	}
	
	private final ImageIcon d_icon;
	private final String d_categoryName;
	
	public TVEntryPoint(String categoryName) {
		this(null, categoryName);
	}
	
	public TVEntryPoint(ImageIcon icon, String categoryName) {
		d_icon = icon;
		d_categoryName = categoryName;
	}
	
	public String getCategoryName() {
		return d_categoryName;
	}
	
	public String getName(T obj) {
		// Objects that are not INamed fall back to toString, which fails for null.
		if (obj instanceof INamed) return ((INamed) obj).getName();
		else return obj.toString();
	}
	
	public String getDisplayName(T obj) {
		return getName(obj);
	}
	
	public String getTooltip(T obj) {
		return "";
	}
	
	public void setName(PyroMod md, T obj, String newText) {
		if (obj instanceof INamed) {
			try {
				// Validation may alter the requested text, so the returned name is what gets
				// applied; any failure in validation or the rename task is shown as an error
				// dialog rather than propagated, and non-named objects are silently ignored.
				newText = Util.validateName(md, (INamed) obj, newText);
				Task tsk = new SetNameTask((INamed) obj, newText);
				md.getTaskManager().exec(tsk, Intl.intl("Rename"));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(
					EltaBex.getApp().getActiveFrame(), 
					e.getLocalizedMessage(), 
					Intl.intl("Invalid Name"), 
					JOptionPane.ERROR_MESSAGE
				);
			}
		}
	}
	
	public boolean objectInModel(PyroMod md, T obj) {
		if (!(obj instanceof IPyroObject)) return false;
		return ((IPyroObject) obj).getDomain() == md;
	}
	
	public Object getTreeviewParent(PyroMod md, T obj) {
		if (obj instanceof IPyroObject) return ((IPyroObject) obj).getParent();
		else return null;
	}
	
	public boolean canRename(PyroMod md, T obj) {
		return obj instanceof INamed && ((INamed) obj).isSetNameSupported();
	}
	
	public boolean isDependentSingleton(PyroMod md, T obj) {
		return false;
	}
	
	public Icon[] getIcons(
		PyroMod md, 
		T obj,
		Consumer<Icon[]> whenDone
	) {
		// The second slot is left empty and whenDone is never called in this default, so callers
		// get the category icon immediately.
		return new Icon[] {d_icon, null};
	}
	
	public Font getBaseFont(PyroMod md, T obj) {
		return s_plain;
	}
	
	public Font getFont(PyroMod md, T obj) {
		Font base = getBaseFont(md, obj);
		
		if (!isEnabled(md, obj)) {
			// Font attributes are copied into a new map so the shared static fonts are never
			// modified; disabled objects get a struck-through derived font.
			Map<TextAttribute, Object> attribs = new HashMap<TextAttribute, Object>(base.getAttributes());
			attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			base = base.deriveFont(attribs);
		}
		
		return base;
	}
	
	/**
	 * Returns false if the provided object is a hidden geometry source, true otherwise.
	 * Objects without a visibility setting are always treated as visible.
	 */
	public boolean isVisible(PyroMod md, T obj) {
		if (obj instanceof IPyroGeomSrc) return ((IPyroGeomSrc) obj).isVisible();
		else return true;
	}
	
	public boolean isEnabled(PyroMod md, T obj) {
		if (obj instanceof IPyroObject) return ((IPyroObject) obj).isEnabled();
		else return true;
	}
	
	public boolean isLeaf(PyroMod md, T obj) {
		// IPyroObject entries are leaves only when they have no members; anything else is never
		// treated as a leaf.
		if (obj instanceof IPyroObject) return ((IPyroObject) obj).getMembers().isEmpty();
		else return false;
	}
	
	public Object getPasteLocation(PyroMod md, T obj) {
		return getCategoryRoot(md, obj);
	}
	
	public boolean canPaste(PyroMod md, T obj, Object child) {
		return false;
	}
	
	public boolean canMerge(PyroMod md, T obj) {
		return false;
	}
	
	public T mergeToRoot(PyroMod md, T obj) {
		return null;
	}
	
	/**
	 * Returns true if the provided object is an occluder surface.
	 * 
	 * @param obj
	 *  The object to check.
	 * @return
	 *  true if the provided object is an occluder surface, false otherwise.
	 */
	public boolean isOccluder(PyroMod md, T obj) {
		return true;
	}
	
	/**
	 * Returns true if the provided object can be used as a drawing snap target, false if not.
	 * 
	 * @param obj
	 *  the object to check.
	 * @return
	 *  true if the provided object can be used as a drawing snap target, false otherwise.
	 */
	public boolean isDrawingSnappable(PyroMod md, T obj) {
		return true;
	}
	
	public boolean showInTree(PyroMod md, T obj) {
		Object curr = obj;
		Object parent = getTreeviewParent(md, obj);
		
		if (parent != null) {
			TVEntryPoint parentep = TVEntryPoints.ep(parent);
			// The walk climbs parent by parent until it reaches the model itself; an object is
			// shown only if its top-level ancestor is among the model's tree children, and
			// anything whose chain ends at a null parent first is hidden.
			if (parent == md) return parentep.getTreeviewChildren(md, parent).contains(curr);
			else return parentep.showInTree(md, parent);
		} else return false;
	}
	
	public boolean mayBeReferenced(PyroMod md, T obj) {
		return true;
	}
	
	/**
	 * Returns true if the model tree entries dependent on the provided object need updating when the object is
	 * modified, false if they do not.  If the provided value is null, returns false.
	 */
	public boolean getDependentsMayNeedUpdate(PyroMod md, T obj) {
		// The lookup is by the object's runtime class, so subclasses inherit their registered
		// supertype's answer through the lookup above.
		return (obj == null) ? false : getDependentsNeedUpdate(obj.getClass());
	}
	
	public Object getCategoryRoot(PyroMod md, T obj) {
		for (IPyroObject child : md.getMembers()) {
			// The first top-level member that claims the object as a container wins, so member
			// order decides between overlapping containers; null means no category accepts it.
			if (TVEntryPoints.ep(child).isContainer(md, child, obj)) return child;
		}
		
		return null;
	}
	
	public Collection<?> getTreeviewChildren(PyroMod md, T obj) {
		if (obj instanceof IPyroObject) return ((IPyroObject) obj).getMembers();
		else return Collections.EMPTY_LIST;
	}
	
	public boolean isContainer(PyroMod md, T obj, Object child) {
		return false;
	}
	
	public boolean canDelete(PyroMod md, T obj, Object child) {
		return false;
	}
	
	/**
	 * Returns true if the index of the provided child should be preserved when it is deleted.
	 */
	public boolean preserveIndexOnDelete(PyroMod md, T obj, Object child) {
		return true;
	}
	
	public boolean add(T obj, Object child) {
		return false;
	}
	
	public boolean addAll(T obj, Collection<?> children) {
		boolean addedAll = true;
		// Every child is attempted even after a failure; the result is true only if all adds
		// succeeded, and true for an empty collection.
		for (Object child : children) addedAll &= add(obj, child);
		return addedAll;
	}
	
	public boolean remove(T obj, Object child) {
		return false;
	}
	
	public boolean removeAll(T obj, Collection<?> children) {
		boolean removedAll = true;
		// Like addAll, every removal is attempted and an empty collection yields true.
		for (Object child : children) removedAll &= remove(obj, child);
		return removedAll;
	}
	
	public void reorder(T obj, Collection<?> newOrder) { }
	
	//Returns the object conflicting with the provided child, or null if there is no conflict.
	public Object getConflict(PyroMod md, T categoryRoot, Object child) {
		return null;
	}
	
	//Returns true if the provided objects are equivalent, false if they are different.
	public boolean isEquivalent(PyroMod md, T categoryRoot, Object existing, Object incoming) {
		// Defaults to equals, so existing must not be null.
		return existing.equals(incoming);
	}
	
	public static enum ConflictResolution {
		OVERWRITE_EXISTING,
		RENAME_NEW;
	}
	
	/**
	 * Returns a task that pastes the new object into the paste location, resolving any conflict
	 * with the existing object as requested.
	 */
	public Task paste(
		PyroMod md,
		T pasteLoc,
		Object newObj,
		Object existingObj,
		ConflictResolution cr,
		DepSnapshot deps
	) { return EmptyTask.INSTANCE; }
	
	public boolean isDroppable(PyroMod md, T target) {
		return false;
	}
	
	public boolean canDrop(PyroMod md, T target, Set<?> objs, Object commonParent) {
		return false;
	}
	
	public Task drop(PyroMod md, T target, int insertPos, Collection<?> objs) { return EmptyTask.INSTANCE; }
	
}
