package eltabex.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;

import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Turns mouse hits into selection-model changes, and opens the context menu on popup triggers.
 */
public class MouseSelectionLogic {
	private final PyroMod d_mediator;
	private final Component d_parentComp;

	public MouseSelectionLogic(PyroMod mediator, Component parentComp) {
		d_mediator = mediator;
		d_parentComp = parentComp;
	}
	
	public void handleSelectionSingle(MouseEvent event, Collection<Integer> pressedKeys, Object... hitObjects) {
		handleSelectionSingle(event, pressedKeys, Arrays.asList(hitObjects));
	}

	/**
	 * Only the first selectable hit is used, so the order of objs decides which object a click
	 * picks.
	 */
	public void handleSelectionSingle(MouseEvent event, Collection<Integer> pressedKeys, Collection<?> objs) {
		//  First filter the objects using the selection filter.
		Object selGeomObj = null;
		objs = theUtil.filter(objs, s_selectFilter);
		if (!objs.isEmpty())
			selGeomObj = objs.iterator().next();
	
		if (event.getButton() == MouseEvent.BUTTON1) {
			// With no selectable hit and Ctrl up, this still clears the selection, because
			// handleSelectionClick clears when Ctrl is not down.
			handleSelectionClick(event, pressedKeys, selGeomObj == null ? Collections.EMPTY_LIST : Arrays.asList(selGeomObj));
			if (event.getClickCount() == 2) {
				//  Use invokeLater to make sure we edit the node that is selected from the above call to handleSelectionClick.
				EventQueue.invokeLater(new Runnable() {
					@Override public void run() {
						Actions.editSelectedNode();
					}
				});
			}
		} else if (event.isPopupTrigger()) {
			// Right-clicking an already selected object keeps the current selection, so the popup
			// acts on everything selected, not just the hit.
			if (selGeomObj == null || !d_mediator.getSelectionModel().isSelected(selGeomObj))
				handleSelectionClick(event, pressedKeys, Arrays.asList(selGeomObj));
			
			// The popup is built from the selection model after any change above.
			Set selSet = d_mediator.getSelectionModel().getSelection();
			showPopup(event, selSet);
		} 
	}

	public void handleSelectionMultiple(MouseEvent event, Collection<Integer> pressedKeys, Object... hitObjects) {
		handleSelectionMultiple(event, pressedKeys, Arrays.asList(hitObjects));
	}

	public void handleSelectionMultiple(MouseEvent event, Collection<Integer> pressedKeys, Collection<?> objs) {
		objs = theUtil.filter(objs, s_selectFilter);
		handleSelectionClick(event, pressedKeys, objs);
		// Unlike the single case, the popup gets the filtered hits rather than the whole
		// selection.
		if (event.isMetaDown()) {
			showPopup(event, objs);
		}
	}

	private void showPopup(MouseEvent event, Collection<?> objs) {
		JPopupMenu menu = Actions.getContextMenu(objs);
		if (menu != null) {
			menu.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	/**
	 * Applies the rules. Plain click replaces the selection. Ctrl toggles each hit. Alt swaps each
	 * hit for its parent group.
	 */
	private void handleSelectionClick(MouseEvent click, Collection<Integer> pressedKeys, Collection<?> hitObjects) 
	{
		EltaBexSelectionModel	selection = d_mediator.getSelectionModel();
		
		//  Now filter on the rules for selection. Split the objects into two groups;
		//  objects to be selected and objects to be deselected.
		Set<Object> objsToSelect = new LinkedIdentityHashSet<>();
		Set<Object> objsToDeselect = new LinkedIdentityHashSet<>();
		for (Object obj: hitObjects) {
			//  If the ALT key is down, select the "group" rather than the individual node.
			if (click.isAltDown() && obj instanceof IPyroObject) {
				obj = ((IPyroObject) obj).getParent();
				assert obj != null && !(obj instanceof PyroMod);
			}
		
			//  If the control key is down then we are toggling the selection state of the object. Else we are
			//  just adding to the selection.
			boolean select = !click.isControlDown() || !selection.isSelected(obj);
			if (select && obj != null)
				objsToSelect.add(obj);
			else if (obj != null) 
				objsToDeselect.add(obj);
		}

		// A selected group cannot stay selected once one of its members is deselected, so every
		// selected ancestor is collected and deselected as well.
		Set<IPyroObject> selParents = new LinkedIdentityHashSet<>();
		for (IPyroObject obj : theUtil.filter(objsToDeselect, IPyroObject.class)) {

			//  For each object being de-selected, get the parent chain for the object and put the parents
			//  that are selected into the selParents set.
			for (IPyroObject p = obj.getParent(); p != null && selection.isSelected(p); p = p.getParent())
				selParents.add(p);
		}
		
		//  Now we de-select each parent found, and select the child of each parent that is not
		//  in the objsToDeselect set.
		objsToDeselect.addAll(selParents);
		// To keep the rest of the group selected, its other members are selected one by one. For
		// example, with group G {A, B, C} selected, Ctrl-clicking B leaves A and C selected.
		for (IPyroObject obj : selParents) {
			for (IPyroObject child : obj.getMembers()) {
				if (!objsToDeselect.contains(child))
					objsToSelect.add(child);
			}
		}
	
		// Pausing updates means listeners see one combined change instead of a clear, a deselect
		// and a select separately.
		d_mediator.pauseUpdates();
		if (!click.isControlDown()) {
			selection.clearSelection();
		}
		// Deselect runs before select. Both sets are kept disjoint above, so the order only
		// matters for what listeners observe.
		selection.deselectAll(objsToDeselect);
		selection.selectAll(objsToSelect);
		d_mediator.resumeUpdates();
	}
	
	private static boolean isSelectable(Object o) {
		return o instanceof IPyroObject;
	}
	
	/**
	 * Only IPyroObject instances can be selected. Every other hit is dropped before any rule is
	 * applied.
	 */
	private static final Predicate<Object> s_selectFilter = new Predicate<Object>() {
		@Override
		public boolean test(Object o)  {
			return isSelectable(o);
		}
	};

}
