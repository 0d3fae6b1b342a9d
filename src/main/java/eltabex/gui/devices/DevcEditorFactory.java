/*
 * Builds the editor panel for a given device class. A static map, filled once when the class
 * loads, ties each device class to its editor class. create first tests the requested type against
 * several device families with isAssignableFrom and builds those editors directly, passing labels,
 * a quantity or the HVAC type. Only if none match does it look the exact class up in the map and
 * build the editor by reflection. getAllDevcTypes exposes the map's keys.
 */
package eltabex.gui.devices;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.quantity.Quantity;

public class DevcEditorFactory {
	/**
	 * Keyed by exact class, so the fallback lookup in create finds nothing for a subclass of a
	 * registered device type.
	 */
	private static final Map<Class<? extends IDevice>, Class<? extends IDevcEditor>> s_editorMap;
	
	static {
		s_editorMap = new HashMap<>();
		
		add(Aspirator.class, AspiratorEditor.class);
		add(AspiratorSampler.class, AspiratorSamplerEditor.class);
		
		add(ASimCtrlDevice.class, SimControlEditor.class);
		add(DryPipe.class, DryPipeEditor.class);
		add(FlowMeasurer.class, FlowMeasurerEditor.class);
		add(GasPointMeasurer.class, GasPointDevcEditor.class);
		add(HeatDetector.class, HeatDetectorEditor.class);
		add(AABoxMeasurer.class, HRRMsrEditor.class);
		add(LayerMeasurer.class, LayerMsrEditor.class);
		add(Nozzle.class, NozzleEditor.class);
		add(PathObscurationMeasurer.class, PathObscMsrEditor.class);
		add(SmokeDetector.class, SmokeDetectorEditor.class);
		add(SolidPointMeasurer.class, SolidPointDeviceEditor.class);
		add(Sprinkler.class, SprinklerEditor.class);
		add(SprinklerLink.class, SprinklerLinkEditor.class);
	}
	
	/**
	 * The generic bound makes each editor class match its device type at compile time; registering
	 * a device class twice keeps only the later editor.
	 */
	private static <T extends IDevice> void add(Class<T> devcType, Class<? extends IDevcEditor<T>> editorType) {
		s_editorMap.put(devcType, editorType);
	}
	
	/**
	 * Returns the map's key set view rather than a copy, in no fixed order; removing from it also
	 * removes the registration.
	 */
	public static Collection<Class<? extends IDevice>> getAllDevcTypes() {
		return s_editorMap.keySet();
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends IDevice> IDevcEditor<T> create(PyroMod pyMod, Class<T> type, IDevcEditor.Mode mode, int hvacType) {
		// These checks run in order and the first match wins. The Thermocouple and FED cases reuse
		// GasPointDevcEditor with their own title, short name and quantity. Types caught here
		// never reach the map lookup.
		if (Thermocouple.class.isAssignableFrom(type)) {
			return (IDevcEditor<T>) new GasPointDevcEditor(pyMod, Intl.intl("Thermocouple"), Intl.intl("THCP"), Quantity.THERMOCOUPLE.create(), mode);
		}
		if (FEDMeasurer.class.isAssignableFrom(type)) {
			return (IDevcEditor<T>) new GasPointDevcEditor(pyMod, Intl.intl("Fractional Effective Dose (FED)"), Intl.intl("FED"), Quantity.FED.create(), mode);
		}
		if (ASimCtrlDevice.class.isAssignableFrom(type)) {
			return (IDevcEditor<T>) new SimControlEditor();
		}
		if (SolidPointMeasurer.class.isAssignableFrom(type)) {
			return (IDevcEditor<T>) new SolidPointDeviceEditor(pyMod, mode);
		}
		if (GasPointMeasurer.class.isAssignableFrom(type)) {
			return (IDevcEditor<T>) new GasPointDevcEditor(pyMod, mode);
		}
		// hvacType is used only by this branch.
		if (HvacDevice.class.isAssignableFrom(type)) {
			return (IDevcEditor<T>) new HvacDevcEditor(pyMod, mode, hvacType);
		}
		
		// Use the first public constructor taking either a PyroMod or no arguments
		Class<? extends IDevcEditor> editorType = s_editorMap.get(type);
		if (editorType != null) {
			// getConstructors returns constructors in no set order, so if an editor has both
			// accepted forms either may be used. Other signatures are skipped, and a constructor
			// that throws is logged before the next is tried.
			for (Constructor<?> constructor : editorType.getConstructors()) {
				try {
					Class<?>[] types = constructor.getParameterTypes();
					if (types.length == 1 && PyroMod.class.isAssignableFrom(types[0])) {
						return (IDevcEditor<T>) constructor.newInstance(pyMod);
					}
					if (types.length == 0) {
						return (IDevcEditor<T>) constructor.newInstance();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached when the type is unregistered or no accepted constructor succeeded.
		return null;
	}
}
