/*
 * Edits the geometry of one or more vents: the plane rectangle and its area, the normal direction,
 * the center point and an optional circular radius. load reads values from the selected geometry
 * sources into the controls through the PropertyUtil property adapters, and save writes them back
 * through the same adapters. Both methods call the rectangle editor first, because the normal
 * index is read against the plane combo's current selection. The normal combo holds signed axis
 * codes. Its items are swapped whenever the plane changes, while the selected slot (automatic,
 * negative or positive) is kept. Listeners keep the area read-out and the automatic center point
 * in step with the rectangle.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.PropertyUtil;

/**
 * Editor for vent geometry.
 */
public class VentGeomEditor extends guiPanel implements IGeomEditor<Vent.VentGeom> {
	/***** CONSTANTS *****/
	private static final long serialVersionUID = 2939186383674263719L;
	public static final String FACE_NAME = Intl.intl("Face");
	
	/** Indices in the normal direction combo box */
	private static final int NORMALIX = 0;
	private static final int NEGIX = 1;
	private static final int POSIX = 2;
	
	/***** FIELDS *****/
	private final Integer[] d_aiXNormals = { NORMALIX, - 1, 1 };
	/**
	 * Like the X list above, each axis list has the same three slots: 0 for automatic, then the
	 * negative and then the positive axis code (1 for X, 2 for Y, 3 for Z). The slots line up with
	 * NORMALIX, NEGIX and POSIX, and NormalListCellRenderer turns the codes into text.
	 */
	private final Integer[] d_aiYNormals = { NORMALIX, - 2, 2 };
	private final Integer[] d_aiZNormals = { NORMALIX, - 3, 3 };
	private final guiComboBox< Integer > d_cbNormal;
	private final AARectangleEditor d_rectEditor;
	private final ValueField< UnitDouble > d_radiusEditor;
	private final guiCheckBox d_enableCircular;
	private final ValueField< UnitDouble > d_areaField;
	private guiComboBox< CenterPointType > d_cpType;
	private Point3DPanel d_cpPoint;

	/** Updates the status of the center point point */
	private final UpdateCpStatusListener d_updateCpStatus;
	

	/** Center point combo box contents */
	private enum CenterPointType {AUTO, CUSTOM}

	/*****************************************/
	public VentGeomEditor() {
		super(new GridBagLayout());
		d_cbNormal = new guiComboBox<>(d_aiXNormals);
		d_cbNormal.setRenderer(new NormalListCellRenderer());
		d_rectEditor = new AARectangleEditor(true);

		// Reload the orientation combo when the vent plane is changed
		d_rectEditor.getPlaneCB().addItemListener(new ItemListener() { @Override
		public void itemStateChanged(ItemEvent evt) {
			// The index is kept rather than the item, so the slot survives the swap of lists: for
			// example, -X at index 1 becomes -Y at index 1 after the second plane is chosen.
			int orientation = d_cbNormal.getSelectedIndex();
			int plane = d_rectEditor.getPlaneCB().getSelectedIndex();
			if (plane == 0) d_cbNormal.setItems(d_aiXNormals);
			else if (plane == 1) d_cbNormal.setItems(d_aiYNormals);
			else d_cbNormal.setItems(d_aiZNormals);
			d_cbNormal.setSelectedIndex(orientation);
		} });
		d_cpPoint = new Point3DPanel("", true);
		
		final guiLabel cpLabel = new guiLabel(Intl.intl("Center Point:"));
		cpLabel.setToolTipText(Intl.intl("XYZ"));
		d_cpType = new guiComboBox<>(CenterPointType.AUTO, CenterPointType.CUSTOM);
		d_cpType.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 3917711678910135993L;
			@Override
			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus2) {	
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus2);
				if (value == CenterPointType.AUTO) setText(Intl.intl("Auto"));
				if (value == CenterPointType.CUSTOM) setText(Intl.intl("Custom"));
				return this;
			}
		});
		d_updateCpStatus = new UpdateCpStatusListener();
		
		d_radiusEditor = ValueFields.udFld(DoubleVR.above(0d, true), SIUS.unit(UnitSystem.LENGTH), UnitSystem.getSource(UnitSystem.LENGTH));
		d_enableCircular = new guiCheckBox(Intl.intl("Circular Vent"));
		final guiLabel normalLbl = new guiLabel(Intl.intl("Normal Direction:"));
		final guiLabel radiusLbl = new guiLabel(Intl.intl("Radius:"));
		LinkStatus.link(d_enableCircular, radiusLbl, d_radiusEditor);
		final guiLabel areaLbl = new guiLabel(Intl.intl("Area:"));
		d_areaField = ValueFields.udFld(UnitSystem.getSource(UnitSystem.AREA));
		// The field is read-only output, and null is allowed so that updateAreaLabel can pass on
		// whatever getArea returns.
		d_areaField.setEditable(false);
		d_areaField.setNullAllowed(true);
		// The area is recomputed whenever the plane or any field of the box editor changes.
		d_rectEditor.getPlaneCB().addItemListener((ItemEvent e) -> updateAreaLabel());
		d_rectEditor.getBoxGeomEditor().addPropertyChangeListeners((PropertyChangeEvent evt) -> updateAreaLabel());
		
		// Match the area field's size to a value field of the box geom editor
		final Optional<Component> szComp = Arrays.stream(d_rectEditor.getBoxGeomEditor().getComponents()).
				filter((Component c) -> c instanceof ValueField<?>).findAny();
		// If the box editor has no ValueField child, the area field keeps its default size.
		// Otherwise it gets a copy of that field's preferred size.
		if (szComp.isPresent())
			d_areaField.setPreferredSize(new Dimension(szComp.get().getPreferredSize()));
		
		final guiPanel areaContainer = new guiPanel(new GridBagLayout());
		GridBagUtil.add(areaContainer, Box.createHorizontalGlue(), 0,0,1,1, 0,0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(areaContainer, areaLbl, 1,0,1,1, 0,0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(areaContainer, d_areaField, 2,0,1,1, 0,0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		
		// GridBagLayout gives empty rows no height, so the jump from row 2 to row 5 adds no space
		// between the area and the center-point rows.
		GridBagUtil.add(this, normalLbl,    0,0, 1,1, 0,0,  6, 12, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cbNormal,     1,0, 1,1, 0,0,  6, 0, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_rectEditor,   0,1, 2,1, 0,0,  6, 0, GridBagConstraints.NONE,   1,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, areaContainer,  0,2, 2,1, 0,0,  6, 0, GridBagConstraints.NONE,   1,0, GridBagConstraints.EAST);
		GridBagUtil.add(this, cpLabel,    0,5, 1,1, 0,0,  6, 12, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cpType,   1,5, 1,1, 0,0,  6, 0, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_cpPoint,  0,6, 2,1, 0,0,  0, 0, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_enableCircular,  0,7, 2,1, 0,0, 6, 0, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, radiusLbl,   0,8, 1,1, 0,12, 6,12, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_radiusEditor,  1,8, 1,1, 0,0, 6, 0, GridBagConstraints.NONE,   0,0, GridBagConstraints.WEST);
		
		GridBagUtil.addGlue(this);
	}
	
	@Override
	public String[] getFaceNames() {return new String[] {FACE_NAME};}

	@Override
	public int getNumFaces() {return 1;}

	@Override
	public int[] getFaceOrder(IGeomNode geom) {return null;}
	
	
	public String getGeomName() {return Intl.intl("Vent Geometry");}
	public guiPanel getPanel() {return this;}
	
	///////////////////////////////////////////////////////////////////////////

	/** Updates the area coverage of the vent */
	private void updateAreaLabel() {
		// The area is taken fresh from the rectangle editor on each change and is never cached
		// here.
		final UnitDouble area = d_rectEditor.getArea();
		d_areaField.setValue(area);
	}

	@Override
	public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
		if (!d_rectEditor.validateData(geoms, showWarn, allowModify))
			return false;
		return true;
	}
	
	/**
	 * A missing normal is read as the zero vector, so vents without a normal compare equal and
	 * load can map them to the automatic slot. set replaces the geometry node with a copy that
	 * changes only the normal.
	 */
	private final PropertyUtil.IProp normalProp = new PropertyUtil.AProp<IPyroGeomSrc,Vector3d>(IPyroGeomSrc.class)
	{
		@Override public Object get(IPyroGeomSrc obj) {
			final Vent.VentGeom vg = (Vent.VentGeom)obj.getGeom().getLocalGeom();
			return vg.normal == null ? GeomConstants.VEC3D_ZERO : vg.normal;
		}
	
		@Override public void set(IPyroGeomSrc obj, Vector3d prop) {
			final Vent.VentGeom vg = (Vent.VentGeom)obj.getGeom().getLocalGeom();
			obj.setGeom(GeomNodeUtil.newNode(new Vent.VentGeom(vg, prop, vg.centerPoint, vg.louver, vg.radius)));
		}
	};
	
	/** Gets or sets the origin of the vent */
	private final PropertyUtil.IProp originProp = new PropertyUtil.AProp<IPyroGeomSrc,UnitPoint3D>(IPyroGeomSrc.class)
	{
		@Override public Object get(IPyroGeomSrc obj) {
			final Vent v = (Vent)obj;
			return v.getCenterPoint();
		}
	
		@Override public void set(IPyroGeomSrc obj, UnitPoint3D prop) {
			final Vent v = (Vent)obj;
			v.setCenterPoint(prop);
		}
	};
	
	/** Gets the default origin point of the vent */
	private final PropertyUtil.IProp defOriginProp = new PropertyUtil.AProp<IPyroGeomSrc,UnitPoint3D>(IPyroGeomSrc.class)
	{
		@Override public Object get(IPyroGeomSrc obj) {
			final Vent v = (Vent)obj;
			return v.getDefaultCenterPoint();
		}
	
		// set does nothing, so this adapter only reads.
		@Override public void set(IPyroGeomSrc obj, UnitPoint3D prop) {}
	};
	
	/**
	 * set ignores its prop argument and takes the radius from the editor itself. It uses the
	 * radius field's value when the circular box is ticked, and otherwise null, which load later
	 * shows as a non-circular vent.
	 */
	private final PropertyUtil.IProp radiusProp = new PropertyUtil.AProp<IPyroGeomSrc, UnitDouble>(IPyroGeomSrc.class) {
		@Override
		public void set(IPyroGeomSrc obj, UnitDouble prop) {
			final Vent.VentGeom vg = (Vent.VentGeom) obj.getGeom().getLocalGeom();
			final Vent.VentGeom newvg = new Vent.VentGeom(vg, vg.normal, vg.centerPoint, vg.louver,
					d_enableCircular.isSelected() ? d_radiusEditor.getValue() : null);
			obj.setGeom(GeomNodeUtil.newNode(newvg));
		}
		
		@Override
		public Object get(IPyroGeomSrc obj) {
			final Vent.VentGeom vg = (Vent.VentGeom) obj.getGeom().getLocalGeom();
			return vg.radius;
		}
	};
	/*****************************************/
	public void load(Collection<? extends IPyroGeomSrc> geoms) {
		// The rectangle is loaded first so the plane combo matches the geometry before getNormalIx
		// reads it.
		d_rectEditor.load(geoms);
		
		// Normal field
		Object normal = PropertyUtil.getProperty(normalProp, geoms);
		// Any result that is not a Vector3d is treated like null and leaves no normal selected.
		if (!(normal instanceof Vector3d)) normal = null;
		if (normal == null)
			d_cbNormal.setSelectedItem(null);
		else if (normal.equals(GeomConstants.VEC3D_ZERO))
			d_cbNormal.setSelectedIndex(0);
		else {
			Vector3d normalVal = (Vector3d)normal;
			// Example: with the third plane selected (index 2), a normal (0,0,1) gives POSIX,
			// which is index 2 and is shown as +Z. A negative z component gives NEGIX, shown as
			// -Z.
			d_cbNormal.setSelectedIndex(getNormalIx(normalVal));
		}
		
		// Origin
		Object origin = PropertyUtil.getProperty(originProp, geoms);
		// A vent with no center point of its own uses the automatic one. With several vents, a
		// result that is neither null nor a point leaves the type unselected, so save keeps each
		// vent's own center point.
		if (geoms.size() == 1) {
			// Single vent selected for editing
			if (origin == null) {
				d_cpType.setSelectedItem(CenterPointType.AUTO);
				d_cpPoint.load(null);
			}
			else if (origin instanceof UnitPoint3D) {
				d_cpType.setSelectedItem(CenterPointType.CUSTOM);
				d_cpPoint.load((UnitPoint3D)origin);
			}
			else
				assert(false);
		}
		else {
			// Multiple vents
			if (origin == null) {
				d_cpType.setSelectedItem(CenterPointType.AUTO);
				d_cpPoint.load(null);
			}
			else if (origin instanceof UnitPoint3D) {
				// All have identical center point
				d_cpType.setSelectedItem(CenterPointType.CUSTOM);
				d_cpPoint.load((UnitPoint3D)origin);
			}
			else {
				d_cpType.setSelectedItem(null);
				d_cpPoint.load(null);
			}
		}
		
		// The listener is removed before it is added, so repeated loads never stack a second copy
		// of it on the center-point combo.
		updateCpStatus();
		d_cpType.removeItemListener(d_updateCpStatus);
		d_cpType.addItemListener(d_updateCpStatus);
		// Changes to the rectangle also refresh the automatic center point shown in the panel.
		d_rectEditor.getComm().addObserver(d_updateCpStatus);

		Object radius = PropertyUtil.getProperty(radiusProp, geoms);
		if (!(radius instanceof UnitDouble))
			radius = null;
		// With no radius, the box is unticked and the field shows 0 in the application's current
		// length unit.
		if (radius == null) {
			d_enableCircular.setSelected(false);
			d_radiusEditor.setValue(new UnitDouble(0d, EltaBex.getApp().getUnitSystem().getLengthUnit()));
		} else {
			d_enableCircular.setSelected(true);
			d_radiusEditor.setValue((UnitDouble)radius);
		}
	}
	
	/*****************************************/
	/** Updates the enable status of the center point controls */
	private void updateCpStatus() {
		// The point panel is editable only for a custom center. In automatic mode it shows the
		// center of the rectangle's bounding box as a preview, but only when the rectangle
		// validates and yields bounds.
		d_cpPoint.setEditable(d_cpType.getSelectedItem() == CenterPointType.CUSTOM);
		if (d_cpType.getSelectedItem() == CenterPointType.AUTO && d_rectEditor.validateData(false, false))
		{
			final UnitAABox ventBounds = d_rectEditor.getBoundingBox();
			if (ventBounds != null)
				d_cpPoint.load(ventBounds.getCenter());
		}		
	}
	
	/*****************************************/	
	private class UpdateCpStatusListener implements ItemListener, Observer {
		@Override public void itemStateChanged(ItemEvent e) {updateCpStatus();}
		@Override public void update(Observable o, Object arg) {updateCpStatus();}
	};
	
	/*****************************************/
	private int getNormalIx(Vector3d vec) {
		// Only the sign of the component along the selected plane's axis counts: positive gives
		// POSIX, while zero or negative gives NEGIX. If no plane is selected (-1), or the index is
		// unexpected, the method returns -1.
		switch (d_rectEditor.getPlaneCB().getSelectedIndex()) {
		case -1:  return -1;
		case 0:   return (vec.x > 0) ? POSIX : NEGIX;
		case 1:   return (vec.y > 0) ? POSIX : NEGIX;
		case 2:   return (vec.z > 0) ? POSIX : NEGIX;
		default:  return -1;
		}
	}

	/*****************************************/
	private Vector3d getNormal(int normalIx) {
		// This is the inverse of getNormalIx. The automatic slot yields the zero vector on any
		// plane; the other slots yield a unit vector along the plane's axis. The result is null
		// when no plane is selected.
		if (normalIx == NORMALIX) return GeomConstants.VEC3D_ZERO;
		switch (d_rectEditor.getPlaneCB().getSelectedIndex()) {
		case -1:  return null;
		case 0:   return (normalIx == POSIX) ? GeomConstants.VEC3D_XPOS : GeomConstants.VEC3D_XNEG;
		case 1:   return (normalIx == POSIX) ? GeomConstants.VEC3D_YPOS : GeomConstants.VEC3D_YNEG;
		case 2:   return (normalIx == POSIX) ? GeomConstants.VEC3D_ZPOS : GeomConstants.VEC3D_ZNEG; 
		default:  return null;
		}
	}
	
	/** Combo box renderer for the normal field */
	private class NormalListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 7676892310073633448L;
		@Override
		public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {	
			final JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// load sets a null selection when the normal is unknown, and the renderer shows it as
			// blank.
			if (value == null) {
				label.setText("");
				return label;
			}
			switch ((Integer)value) {
			case -3:  label.setText("-Z"); break;
			case -2:  label.setText("-Y"); break;
			case -1:  label.setText("-X"); break;
			case 0:   label.setText(Intl.intl("Automatic (Recommended)")); break;
			case 1:   label.setText("+X"); break;
			case 2:   label.setText("+Y"); break;
			case 3:   label.setText("+Z"); break;
			default:  break;
			}
			return label;
		}
	}
	
	/*****************************************/
	public void save(Collection<? extends IPyroGeomSrc> geoms) {
		// The rectangle is saved first so its plane is stored before the normal, which is worked
		// out from the same plane selection.
		d_rectEditor.save(geoms);
		
		// Normal field
		int normalIx = d_cbNormal.getSelectedIndex();
		// A negative index means no selection, so existing normals are left unchanged. The zero
		// vector of the automatic slot is stored as null.
		if (normalIx >= 0) {
			Vector3d normal = getNormal(normalIx);
			if (normal != null) {
				if (normal.equals(GeomConstants.VEC3D_ZERO)) normal = null;
				PropertyUtil.setProperty(normalProp, normal, geoms);
			}
		}
		
		// Center point
		if (d_cpType.getSelectedItem() != null) {
			if (d_cpType.getSelectedItem() == CenterPointType.AUTO) {
				PropertyUtil.setProperty(originProp, null, geoms);
			}
			else if (d_cpType.getSelectedItem() == CenterPointType.CUSTOM)
			{
				final UnitPoint3D cp = d_cpPoint.save();
				if (cp != null)
					PropertyUtil.setProperty(originProp, cp, geoms);
			}
		}
		
		// radiusProp.set reads the circular box and the radius field itself, so every vent gets
		// the same radius, or null when the box is unticked.
		final UnitDouble radius = d_radiusEditor.getValue();
		PropertyUtil.setProperty(radiusProp, radius, geoms);
	}
}
