/*
 * Lists the surfaces held by a surface manager, sorted by display name, and appends the manager's
 * default surface unless every listed surface is a predefined HVAC surface. An optional flag
 * filters out default-surface instances. The renderer uses a plain font for predefined surfaces
 * and bold for the others. It also shows tree-view icons, which are loaded with a callback that
 * repaints the list when they finish.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Font;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.EltaBex;
import eltabex.domain.Hierarchy;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.ANameSorter;

import thunderheadeng.util.theUtil;

//ComboBox to choose from available surfaces (plus the default surface unless all are HVAC)
public class SurfaceComboBox extends PyroComboBox<Surface> {
	private static final long serialVersionUID = 7715103452632457968L;

	//C'tor
	public SurfaceComboBox(SurfaceManager surfMgr, Surface defaultSurf) {
		this(surfMgr, defaultSurf, false);
	}

	public SurfaceComboBox(SurfaceManager surfMgr, Surface defaultSurf, boolean withSimParamsDefault) {
		super(surfMgr, defaultSurf, Surface.class);
		if(withSimParamsDefault) {
			// Excludes DefaultSurface instances, so the choice comes only from the manager's own
			// surfaces.
			setFilter( s -> !(s instanceof DefaultSurface));
		}
	}

	@Override
	protected Collection<?> getDefaultList() {
		//Sort by object name
		Comparator<Surface> comparator = new ANameSorter<Surface>() {
			protected String getName(Surface o) { return getObjName(getManager(), o); }
		};

        // Flattens the manager's members to the Surface instances that pass the current filter.
        Collection<Surface> coll = Hierarchy.<Surface>flatten(getManager().getMembers(),Surface.class, getFilter());

		Collection<Surface> sortedObjs = theUtil.sort(comparator,coll);

		// allMatch is true on an empty collection, so an empty list also gets no default surface
		// appended.
		if(!isHVAC(sortedObjs))
			sortedObjs.add(((SurfaceManager) getManager()).getDefaultSurfaceObj());
		return sortedObjs;
	}

	private boolean isHVAC(Collection<Surface> coll) {
		if(coll.stream().allMatch(surf -> surf.isPredefined(PredefSurf.HVAC)))
			return true;
		return false;
	}

	@Override
	protected Collection<?> getObjList() {
		// The object list is the same sorted list, including any appended default surface.
		return getDefaultList();
	}

	@Override
	protected ListCellRenderer createRenderer() {
		return new MaterialCellRenderer();
	}


	//Cell renderer for SurfaceCombo
	private class MaterialCellRenderer extends UniqueObjCBRenderer {
		private static final long serialVersionUID = 816828011858960319L;
		private Font d_predefFont = new Font("Sans Serif", Font.PLAIN, 11);
		private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			Surface surf = (Surface) value;


			// Null is drawn by the superclass alone, with no font or icon change.
			if (surf==null) {
				return this;
			} else if (surf.isPredefined()) {
				setFont(d_predefFont);
			} else {
				setFont(d_normalFont);
			}

			TVEntryPoint<Surface> ep = TVEntryPoints.<Surface>ep(surf);
			if(ep!=null && !(surf instanceof DefaultSurface)) {
				// The callback repaints the list and the combo once icons finish loading. The
				// first icon is used when enabled and the second when disabled. Default surfaces
				// get no icon.
				Icon[] icons = ep.getIcons(EltaBex.getApp().getMediator(), surf,finishedIcons -> {list.repaint(); SurfaceComboBox.this.repaint();});
				setIcon(icons[0]);
				setDisabledIcon(icons[1]);
			}

			// Each cell follows the combo's enabled state, so a disabled combo shows the disabled
			// icon.
			setEnabled(SurfaceComboBox.this.isEnabled());
			return this;
		}
	}
}
