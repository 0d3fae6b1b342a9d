/*
 * A dialog that edits the color and, when an editor is available, the geometry of the section
 * boxes found among the given geometry sources. The constructor builds the editors, lays them out
 * and loads the boxes' current values. `taskSave` returns a task that writes the edited values
 * back. `colorProp` connects `Composite`'s shared get/set helpers to the box color for both
 * loading and saving.
 */
package eltabex.gui.view;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.view.SectionBox;
import eltabex.gui.geom.GeomGuiUtil;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

public class SectionBoxDlg extends guiDialog {
	public SectionBoxDlg(Window owner, Collection<? extends IPyroGeomSrc> objs) {
		super(owner, Intl.intl("Section Box Properties"), 9);
		// These are the `SectionBox` objects that `flatten` gives for the selection;
		// `GeomGuiUtil.newEditor` is handed them to build a geometry editor.
		Collection<? extends SectionBox> boxes = Hierarchy.flatten(objs, SectionBox.class);
		
		d_geomEditor = GeomGuiUtil.newEditor(boxes);
		d_colorEditor = new ColorButton();
		
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Color:"), d_colorEditor);
		
		// A null geometry editor means no geometry section; `load` and the save task repeat this
		// null check.
		if (d_geomEditor != null) {
			gb.addFilledRow(new TitleSeparator(Intl.intl("Geometry")));
			gb.indent();
			gb.addFilledRow(d_geomEditor);
		}
		
		gb.finalizeRows();
		
		// `load` runs only after the rows are finalized, so the editors it fills are already in
		// the layout.
		load(objs);
	}
	
	private void load(Collection<? extends IPyroGeomSrc> objs) {
		Collection<? extends SectionBox> boxes = Hierarchy.flatten(objs, SectionBox.class);
		
		if (d_geomEditor != null)
			d_geomEditor.load(boxes);
		
		loadColor(d_colorEditor, boxes);
	}
	
	public Task taskSave(Collection<? extends IPyroGeomSrc> objs) {
		// The boxes are copied into a list when `taskSave` is called. The editors, though, are
		// read only when the task runs.
		Collection<? extends SectionBox> boxes = new ArrayList<>(Hierarchy.flatten(objs, SectionBox.class));
		return new AOneTimeTask() {			
			@Override
			public void run() {
				if (d_geomEditor!=null)
					d_geomEditor.save(boxes);
				
				// The color is written after the geometry.
				saveColor(d_colorEditor, boxes);
			}
		};
	}

	private final ColorButton d_colorEditor;
	private final IGeomEditor<IGeom> d_geomEditor;
	private static final long serialVersionUID = 7868312739617375409L;
	
	// COLOR
	public static final Composite.IObjectProp<SectionBox, Color> colorProp = 
			new Composite.AObjectProp<SectionBox,Color>(SectionBox.class) {
		// `set` and `get` go straight to the box's color; `get` returns `Object`, as the property
		// interface requires.
		@Override
		public void set(SectionBox obj, Color prop) {
			obj.setColor(prop);
		}

		@Override
		public Object get(SectionBox obj) {
			return obj.getColor();
		}
	};
	
	private void loadColor(ColorButton btn, Collection<? extends SectionBox> boxes) {
		// If `getProperty` gives back anything other than a `Color`, null included, the button is
		// cleared.
		Object result = Composite.getProperty(colorProp, boxes);
		if (result instanceof Color)
			btn.setColor((Color)result);
		else
			btn.setColor(null);
	}

	private void saveColor(ColorButton btn, Collection<? extends SectionBox> boxes) {
		Color color = btn.getColor();
		// A null button color skips the write, so each box keeps the color it had.
		if (color != null)
			Composite.setProperty(colorProp, color, boxes);
	}
}
