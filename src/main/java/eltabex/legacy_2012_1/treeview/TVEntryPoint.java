package eltabex.legacy_2012_1.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.tasks.SetNameTask;
import eltabex.legacy_2012_1.thunderheadeng.util.EmptyTask;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.util.Util;

/**
 * Describes how objects of one category are shown and handled in the tree view.
 */
public class TVEntryPoint<T> {
	public TVEntryPoint(String categoryName) {
		this(null, categoryName);
	}

	public TVEntryPoint(Icon icon, String categoryName) {
		d_icon = icon;
		d_categoryName = categoryName;
	}

	public String getCategoryName() {
		return d_categoryName;
	}

	public String getName(T obj) {
		if (obj instanceof INamed)
			return ((INamed) obj).getName();
		// Throws NullPointerException if obj is null.
		return obj.toString();
	}

	public String getDisplayName(T obj) {
		return getName(obj);
	}

	/**
	 * Objects that are not INamed are left unchanged without any message.
	 */
	public void setName(PyroMod md, T obj, String newText) {
		if (obj instanceof INamed) {
			try {
				newText = Util.validateName(md, (INamed) obj, newText);
				Task tsk = new SetNameTask((INamed) obj, newText);
				md.getTaskManager().exec(tsk, Intl.intl("Rename"));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(
					EltaBex.getApp().getActiveFrame(),
					e.getLocalizedMessage(),
					Intl.intl("Invalid Name"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public boolean objectInModel(PyroMod md, T obj) {
		if (!(obj instanceof IPyroObject))
			return false;
		// Compares by identity with the given model.
		return ((IPyroObject) obj).getDomain() == md;
	}

	public Object getTreeviewParent(PyroMod md, T obj) {
		if (obj instanceof IPyroObject)
			return ((IPyroObject) obj).getParent();
		return null;
	}

	public boolean canRename(PyroMod md, T obj) {
		return obj instanceof INamed;
	}

	public Icon getIcon(PyroMod md, T obj) {
		return d_icon;
	}

	static protected final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	static protected final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	static protected final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	/**
	 * Bold italic, derived from s_italic.
	 */
	static protected final Font s_italicBold = s_italic.deriveFont(Font.BOLD);

	public Font getBaseFont(PyroMod md, T obj) {
		return s_plain;
	}

	// disabled objects are drawn struck through
	public Font getFont(PyroMod md, T obj) {
		Font base = getBaseFont(md, obj);
		if (!this.isEnabled(md, obj)) {
			// Copies the base attributes so that the shared static font stays unchanged.
			Map<TextAttribute, Object> attribs = new HashMap<TextAttribute, Object>(base.getAttributes());
			attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			base = base.deriveFont(attribs);
		}
		return base;
	}

	public boolean isVisible(PyroMod md, T obj) {
		if (obj instanceof IPyroGeomSrc)
			return ((IPyroGeomSrc) obj).isVisible();
		return true;
	}

	public boolean isEnabled(PyroMod md, T obj) {
		if (obj instanceof IPyroObject)
			return ((IPyroObject) obj).isEnabled();
		return true;
	}

	/**
	 * Objects that are not IPyroObject are always treated as non-leaf.
	 */
	public boolean isLeaf(PyroMod md, T obj) {
		if (obj instanceof IPyroObject)
			return ((IPyroObject) obj).getMembers().isEmpty();
		else
			return false;
	}

	// where to paste objects of this category
	public Object getPasteLocation(PyroMod md, T obj) {
		return getCategoryRoot(md, obj);
	}

	// whether to show obj in the tree: walks up the parents until the
	// model is reached and checks that the top object is one of its children
	public boolean showInTree(PyroMod md, T obj) {
		// Returns false when no parent is found, so objects that are not IPyroObject are never
		// shown.
		Object curr = obj, parent = getTreeviewParent(md, obj);
		if (parent != null) {
			TVEntryPoint parentep = TVEntryPoints.ep(parent);
			if (parent == md) {
				// At the model level, identity alone is not enough; the top object must be among
				// the model's tree-view children.
				return parentep.getTreeviewChildren(md, parent).contains(curr);
			} else {
				return parentep.showInTree(md, parent);
			}
		}
		return false;
	}

	public boolean mayBeReferenced(PyroMod md) {
		return true;
	}

	// where to put objects of this category: the first model member
	// that accepts obj as a container
	public Object getCategoryRoot(PyroMod md, T obj) {
		// Returns null when no model member accepts obj.
		for (IPyroObject child : md.getMembers()) {
			if (TVEntryPoints.ep(child).isContainer(md, child, obj))
				return child;
		}

		return null;
	}

	/**
	 * Return the treeview children of this object.
	 */
	public Collection<?> getTreeviewChildren(PyroMod md, T obj) {
		if (obj instanceof IPyroObject) {
			return ((IPyroObject) obj).getMembers();
		}
		// An immutable shared list; callers must not add to it.
		return Collections.EMPTY_LIST;
	}

	public boolean isContainer(PyroMod md, T obj, Object child) {
		return false;
	}

	/**
	 * Whether the members of obj are keyed by name, so that no two of them may share a name.
	 */
	public boolean keysMembersByName(PyroMod md, T obj) {
		return false;
	}

	/**
	 * Check if obj can remove the given child.
	 */
	public boolean canDelete(PyroMod md, T obj, Object child) {
		return false;
	}

	/**
	 * Whether the index of child within obj should be kept when it is deleted.
	 */
	public boolean preserveIndexOnDelete(PyroMod md, T obj, Object child) {
		return true;
	}

	/**
	 * Return an existing object under categoryRoot that conflicts with child, or null if there is none.
	 */
	public Object getConflict(PyroMod md, T categoryRoot, Object child) {
		return null;
	}

	public static enum ConflictResolution {
		OVERWRITE_EXISTING, RENAME_NEW
	}

	public Task paste(PyroMod md, T pasteLoc, Object newObj, Object existingObj, ConflictResolution cr, DepSnapshot deps) {
		// The default paste does nothing but still returns a task, never null.
		return EmptyTask.INSTANCE;
	}

	public boolean canDrop(PyroMod md, T obj, Set<?> objs, Object commonParent) {
		return false;
	}

	public void drop(PyroMod md, T target, int insertPos, Collection<?> objs) {
	}

	private final Icon d_icon;
	private final String d_categoryName;
}
