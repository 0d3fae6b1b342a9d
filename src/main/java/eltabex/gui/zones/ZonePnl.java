/*
 * Editor panel for one zone, showing its read-only name, its color, its location point and a table
 * of leakage areas to every other zone. init loads a zone into the widgets and the leak table, and
 * save writes the color and location back. commit runs save plus the leak-table save as one task
 * against the application's bridge list. preview and previewLeakTblMdl apply the same writes to a
 * preview object or to a bridge list supplied by the caller. An outer zone is shown disabled and
 * is never changed by save or commit.
 */
package eltabex.gui.zones;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.LeakUtil;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.geom.GeomGuiUtil;
import eltabex.gui.geom.Point3DPanel;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.Task;

public class ZonePnl extends guiPanel implements IEditor<Zone>
{
	private static final long serialVersionUID = -1186846390114269095L;
	
	private final guiTextField d_nameFld;
	private final ColorButton d_colorBtn;
	private final Point3DPanel d_pointPnl;
	private final LeakTblMdl d_leakTblMdl;
	private final guiTable d_leakTable;
	
	private final PyroMod d_mediator;
	
	public ZonePnl(PyroMod mediator)
	{
		super(new GridBagLayout());
		d_mediator= mediator;

		guiLabel nameLbl= new guiLabel(Intl.intl("Name:"));
		d_nameFld= new guiTextField();
		// Read-only, so names are not edited from this panel.
		d_nameFld.setEditable(false);
		
		guiLabel colorLbl= new guiLabel(Intl.intl("Color:"));
		d_colorBtn= new ColorButton();
		d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());
		
		d_pointPnl= new Point3DPanel(null, false);
		
		TitleSeparator geomLbl= new TitleSeparator(Intl.intl("Location"));
		TitleSeparator leakLbl= new TitleSeparator(Intl.intl("Leakage Areas"));
		
		d_leakTblMdl= new LeakTblMdl();
		d_leakTable= new guiTable(d_leakTblMdl, JTable.AUTO_RESIZE_OFF);
		guiTableEditor tblEditor= new guiTableEditor(d_leakTable, 0);
		d_leakTable.setPreferredScrollableViewportSize(new Dimension(300, 100));
		
		int row= 0;
		// Layout rows start at 1, and row 0 is left empty.
		row++;
		GridBagUtil.add(this, nameLbl,   0, row, 1, 1, 0,0,6, 0,                          0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_nameFld, 1, row, 1, 1, 0,6,6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(this, colorLbl,   0, row, 1, 1, 0,0,6, 0,                          0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_colorBtn, 1, row, 1, 1, 0,6,6, 0,                          0, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(this, leakLbl, 0, row, 2, 1, 0,0,6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST); 
		row++;
		GridBagUtil.add(this, tblEditor, 0, row, 2, 1, 0,12,6, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST); 
		row++;
		GridBagUtil.add(this, geomLbl, 0, row, 2, 1, 0,0,6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST); 
		// The pre-increment places the location panel on the row after the Location separator.
		GridBagUtil.add(this, d_pointPnl, 0, ++row, 2, 1, 0,12,0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}

	@Override
	public Zone preview(Zone previewObj)
	{
		// Invalid input yields null, so the caller gets no preview object and previewObj is left
		// unchanged.
		if (!validateData(false,false))
		{
			return null;
		}
		save(previewObj);
		return previewObj;
	}
	
	private static class LocProp extends GeomGuiUtil.AGeomProp<IGeom>
	{
		protected double[] saveData(IGeom geom)
		{
			// Points are read as their x, y and z values; anything else is expected to be
			// EmptyGeom and reads as the origin.
			if (geom instanceof Point)
				return new double[] {((Point)geom).loc.x, ((Point)geom).loc.y, ((Point)geom).loc.z};
			assert(geom instanceof EmptyGeom);
			return new double[] {0,0,0};
		}
		
		@Override
		protected IGeom constructGeom(IGeom baseGeom, double[] data)
		{
			// An empty geometry stays empty whatever values were entered; otherwise a new point is
			// built from the three values.
			if (baseGeom instanceof EmptyGeom)
				return baseGeom;
			return new Point(new Point3d(data[0], data[1], data[2]));
		}
	}
	
	public void init(Zone dataObj)
	{
		// Null and outer zones leave the panel disabled; for null, the fields keep whatever they
		// showed before.
		setEnabled(dataObj != null && !dataObj.isOuter());
		if (dataObj != null)
		{
			d_nameFld.setText(dataObj.getName());
			d_colorBtn.setColor(dataObj.getColor());
			// Reads the zone's location as three values in Geometry.LU through LocProp.
			UnitDouble[] loc= GeomGuiUtil.getDataVals(Collections.singleton(dataObj), new LocProp(), 3, Geometry.LU);
			d_pointPnl.setX(loc[0]);
			d_pointPnl.setY(loc[1]);
			d_pointPnl.setZ(loc[2]);
			
			d_leakTblMdl.load(dataObj, d_mediator);
		}
		setModified(false);
	}
	
	public Zone commit(final Zone dataObj)
	{
		// Outer zones are returned untouched and no task is run.
		if (dataObj.isOuter())
			return dataObj;
		// The field save and the leak save run inside one task, executed by the task manager under
		// the name Edit Zone.
		Task t= new AOneTimeTask()
		{
			@Override
			public void run() 
			{
				save(dataObj);
				// Leaks go to the application's bridge list, unlike previewLeakTblMdl, which takes
				// the list from the caller.
				d_leakTblMdl.save(dataObj, EltaBex.getApp().getMediator().getBridges());
			}
		};
		EltaBex.getApp().getMediator().getTaskManager().exec(t, Intl.intl("Edit Zone"));
		setModified(false);
		return dataObj;
	}
	
	protected void save(Zone dataObj)
	{
		if (dataObj.isOuter())
			return;
		dataObj.setColor(d_colorBtn.getColor());
		UnitDouble[] loc= {d_pointPnl.x(), d_pointPnl.y(), d_pointPnl.z()};
		GeomGuiUtil.setDataVals(Collections.singleton(dataObj), new LocProp(), Geometry.LU, loc);
	}
	
	public void previewLeakTblMdl(Zone zone, BridgeList bridges)
	{
		// Writes the table's leaks for zone into the given list, replacing any leaks of that zone
		// already in it.
		d_leakTblMdl.save(zone, bridges);
	}
	
	/**
	 * Two-column table model with one row per other zone, sorted, and the leak area to that zone
	 * in d_areaUnit. Rows come from d_sortedZones while values come from d_leaks, so a zone with
	 * no leak still has a row and shows 0.
	 */
	private static class LeakTblMdl extends AbstractTableModel 
	{
		private static final long serialVersionUID= 7104561013331363347L;
		private static final int 
			COL_ZONE= 0,
			COL_LEAK_AREA= 1;
		
		// unit type 68 is the area unit
		private final Unit d_areaUnit= EltaBex.getApp().getUnitSystem().getUnit(UnitSystem.SMALL_AREA);
		
		private SortCache<Zone> d_sortedZones;
		/**
		 * Keyed by identity in insertion order, with one entry per neighbouring zone that has a
		 * non-zero area loaded or entered.
		 */
		private Map<Zone, UnitDouble> d_leaks= new LinkedIdentityHashMap<>();
		
		public LeakTblMdl()
		{
			// Empty until load, so the table has zero rows before a zone is loaded.
			d_sortedZones= new SortCache<Zone>(Collections.emptyList());
		}
		
		public void load(Zone zone, PyroMod mediator)
		{
			// Every zone except the edited one, compared by reference, becomes a row.
			Collection<Zone> zones= mediator.getZoneMgr().flatten(o -> o != zone);
			
			d_sortedZones= new SortCache<Zone>(Util.sort(zones));
			
			d_leaks.clear();
			for (Leak leak : LeakUtil.getLeaks(mediator, zone))
			{
				// A leak links two zones; the map key is whichever end is not the edited zone, and
				// leaks to the same zone add up.
				Zone otherZone= leak.otherZone(zone);
				
				// For example, two leaks to zone B of 0.5 and 0.25 give a single entry of 0.75 for
				// B.
				d_leaks.merge(otherZone, leak.area, UnitDouble::add);
			}	
			this.fireTableDataChanged();
		}
		
		public void save(Zone zone, BridgeList bridges)
		{
			// Remove the zone's existing leaks
			List<Leak> oldLeaks= new ArrayList<>(LeakUtil.getLeaks(bridges, zone));
			// All existing leaks of the zone are removed first, so saving twice gives the same
			// result instead of doubling them.
			bridges.removeAll(oldLeaks);
			
			// Add new leaks
			List<Leak> newLeaks= new ArrayList<>(d_leaks.size());
			for (Map.Entry<Zone, UnitDouble> entry : d_leaks.entrySet())
			{
				// One leak per map entry, so the merged example above is written back as a single
				// leak of 0.75, not the two originals.
				Leak leak= new Leak(zone, entry.getKey(), entry.getValue());
				newLeaks.add(leak);
			}
			bridges.addAll(newLeaks);
		}
		
		@Override
		public int getRowCount() 
		{
			return d_sortedZones.size();
		}

		@Override
		public int getColumnCount() 
		{
			return 2;
		}
		
		@Override
        public Class<?> getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
				case COL_ZONE:
					return String.class;
				case COL_LEAK_AREA:
					return Double.class;
				default:
					return null; 
			}
		}
		
		@Override
        public String getColumnName(int column)
		{
			switch (column)
			{
				case COL_ZONE:
					return Intl.intl("Zone");
				case COL_LEAK_AREA:
					// The header shows the unit in which the column values are expressed.
					return Intl.intl("Leak Area") + " (" + d_areaUnit + ")";
				default:
					return null;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) 
		{
			return columnIndex == COL_LEAK_AREA;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Zone zone= d_sortedZones.get(rowIndex);
			switch (columnIndex)
			{
				case COL_ZONE:
					return zone.getName();
				case COL_LEAK_AREA:
					UnitDouble la= d_leaks.get(zone);
					// Missing entries display as 0.0, and stored values are converted to
					// d_areaUnit.
					return la == null ? 0.0 : la.getValue(d_areaUnit);
				default:
					return null;
			}
		}
		
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			if (columnIndex != COL_LEAK_AREA)
				return;
			
			Double val= (Double)value;
			// Negative areas are ignored, leaving the old value in place.
			if (val != null && val < 0)
				return;
			
			Zone zone= d_sortedZones.get(rowIndex);
			
			// Zero or cleared cells delete the entry, so save writes no leak to that zone; for
			// example, entering 0 for B drops B's 0.75 leak.
			if (val == null || val == 0)
			{
				d_leaks.remove(zone);
			}
			else
			{
				// Stored in d_areaUnit, the same unit that getValueAt reads back.
				d_leaks.put(zone, new UnitDouble(val, d_areaUnit));
			}
			
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}
	}
}
