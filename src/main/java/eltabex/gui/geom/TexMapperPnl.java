/*
 * Edits the texture settings of a group of surface objects: whether imported texture coordinates
 * are kept, and where the texture origin lies and whether it is relative to the object. load reads
 * the values the objects share into tri-state check boxes and a point panel, and save writes back
 * only what is determinate. The mapper check box is shown only when some object has a non-default
 * mapper or the shared value is not a map. Unticking it swaps in the default mapper sets. Ticking
 * it never writes anything.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

public class TexMapperPnl extends guiPanel {
	private static final long serialVersionUID = -1965219916619717061L;
	private final guiMultiStateCheckBox d_customMapperCB;
	private final TitleSeparator d_texOriginLbl;
	private final guiMultiStateCheckBox d_objRelativeCB;
	private final Point3DPanel d_loc;

	public TexMapperPnl() {
		this.setLayout(new GridBagLayout());

		this.d_customMapperCB = new guiMultiStateCheckBox(Intl.intl("Use Imported Texture Coordinates"));
		this.d_texOriginLbl = new TitleSeparator(Intl.intl("Texture Origin"));
		this.d_loc = new Point3DPanel(null, true);
		this.d_objRelativeCB = new guiMultiStateCheckBox(Intl.intl("Relative to object"));

		// link status
		LinkStatus.link(this.d_customMapperCB, true, new Component[]{this.d_texOriginLbl, this.d_loc, this.d_objRelativeCB});

		// to repaint parent window when a change is made
		this.d_customMapperCB.addItemListener(e -> {
			final Window parent = SwingUtilities.getWindowAncestor(this.d_customMapperCB);
			if (parent != null) {
				parent.repaint();
			}
		});

		// lay out components
		this.addToPanel(this, 0);
	}

	/**
	 * Adds the texture mapper components to a panel starting on a given row
	 * @param panel
	 * The panel to add the components to.
	 * @param beginRow
	 * The first row of the components.
	 * @return
	 * The last row of the components.
	 */
	public int addToPanel(final guiPanel panel, final int beginRow) {
		int row = beginRow;
		// Places the four components on consecutive rows and returns the last row used, so a
		// caller continues at the returned row plus one; with beginRow 0 they take rows 0 to 3 and
		// 3 is returned. Because a Swing component has a single parent, adding them to another
		// panel takes them out of this one.
		GridBagUtil.add(panel, this.d_customMapperCB, 0, row, 10, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, this.d_texOriginLbl, 0, ++row, 10, 1, 0, 0, 6, 0, 2, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, this.d_objRelativeCB, 0, ++row, 1, 1, 0, 12, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, this.d_loc, 0, ++row, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		return row;
	}

	public void load(final Collection<? extends ISurfObj> objs) {
		// texture mapper
		final Object mapperProp = Composite.getProperty(ISurfObj.texMapperProp, objs);
		// Any shared value that is not a Map, null included, leaves the check box indeterminate.
		if (!(mapperProp instanceof Map)) {
			this.d_customMapperCB.setState(guiMultiStateCheckBox.INDETERMINATE);
		} else {
			// Ticked when at least one UV source differs from the default; an empty map gives
			// false.
			this.d_customMapperCB.setSelected(((Map<?, IElemSource<Point2d>>) mapperProp).values().stream()
					.anyMatch(uv -> !FDSUtil.isDefaultTexMapper(uv)));
		}
		// Hidden when unticked, so the user can only clear imported coordinates, never switch them
		// on; the next load recomputes this.
		this.d_customMapperCB.setVisible(this.d_customMapperCB.getState() != guiMultiStateCheckBox.NOT_SELECTED);

		// texture origin
		final Object originProp = Composite.getProperty(ISurfObj.texOriginProp, objs);
		// A shared value that is not a TexOrigin blanks the point panel and makes the relative box
		// indeterminate, so save leaves the origin alone.
		final TexOrigin origin = (originProp instanceof TexOrigin) ? (TexOrigin) originProp : null;
		if (origin != null) {
			this.d_loc.load(origin.getLocal());
			this.d_objRelativeCB.setSelected(origin.isRelativeToObj());
		} else {
			this.d_loc.load(null);
			this.d_objRelativeCB.setState(guiMultiStateCheckBox.INDETERMINATE);
		}
	}

	/**
	 * @return
	 * The saved texture origin provided by the user.
	 */
	public UnitPoint3D getTexOrigin() {
		return this.d_loc.save();
	}

	/**
	 * @return
	 * If the texture origin is relative to object.
	 */
	public Optional<Boolean> isRelativeToObj() {
		// Maps the tri-state box to an Optional; empty means keep what the objects already have.
		// An unknown state trips the assert and, with assertions off, also yields empty.
		switch (this.d_objRelativeCB.getState()) {
		case guiMultiStateCheckBox.NOT_SELECTED:
			return Optional.of(false);
		case guiMultiStateCheckBox.SELECTED:
			return Optional.of(true);
		case guiMultiStateCheckBox.INDETERMINATE:
			return Optional.empty();
		default:
			assert false;
		}

		return Optional.empty();
	}

	/**
	 * @return
	 * If a custom texture mapper is used.
	 */
	public Optional<Boolean> isCustomMapper() {
		switch (this.d_customMapperCB.getState()) {
		case guiMultiStateCheckBox.NOT_SELECTED:
			return Optional.of(false);
		case guiMultiStateCheckBox.SELECTED:
			return Optional.of(true);
		case guiMultiStateCheckBox.INDETERMINATE:
			return Optional.empty();
		default:
			assert false;
		}

		return Optional.empty();
	}

	public void save(final PyroMod mediator, final Collection<? extends ISurfObj> objs) {
		// save the texture mapper
		this.isCustomMapper().ifPresent(isCustom -> {
			// Only an explicit "not custom" writes anything: the default mapper sets replace the
			// objects' mapper. A ticked box keeps the existing imported coordinates.
			if (!isCustom) {
				final Map<String, IElemSource<Point2d>> mapper = FDSUtil.getDefaultTexMapperSets();
				Composite.setProperty(ISurfObj.texMapperProp, mapper, objs);
			}
		});

		// save the texture origin
		final UnitPoint3D loc = this.getTexOrigin();
		// The origin is written only when the relative box is determinate and the point panel
		// returned a location. Both values are stored together as a new TexOrigin.
		this.isRelativeToObj().ifPresent(isRelative -> {
			if (loc != null) {
				final TexOrigin origin = new TexOrigin(loc, isRelative);
				Composite.setProperty(ISurfObj.texOriginProp, origin, objs);
			}
		});
	}
}
