/*
 * Contract for the per-kind device editors. It covers descriptive names, create, load and save of
 * the device, the panels a device dialog shows, and a validation hook.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.geom.IGeomEditor;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;

public interface IDevcEditor<T extends IDevice> {
	
	public enum Mode {
		CREATE, EDIT
	}
	
	public String getDesc();
	public String getDefName();
	
	public T create();
	public void save(T obj);
	public void load(T obj);
	
	/**
	 * A new set is built on each call, and by default only DEVC records are previewed.
	 */
	public default Set<String> getFDSPreviewTypes() {
		return Sets.fromArrayHS( new String[] {"DEVC"} );
	}
	public default boolean getPreviewEnabled() {
		return true;
	}
	public default boolean       getCustomEnabled() {return true;}
	/**
	 * Builds a new device through create() on every call just to ask it for its custom FDS types.
	 */
	public default Collection<String> getCustomTypes() {
		return create().getCustomFDSTypes();
	}
	
	public guiPanel getDataPanel();
	public AlarmInfoPanel createAlarmPanel();
	public TripFlagsPanel createTripPanel();
	public ControlSelPnl createCtrlInputPanel(PyroMod mediator, NamePnl namePnl);
	public IGeomEditor<? extends IGeom> createGeomEditor();
	
	public boolean validateData(Component parent, T loadedObj, boolean showWarn, boolean allowModify);
}
