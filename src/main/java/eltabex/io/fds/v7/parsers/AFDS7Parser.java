/*
 * Base for FDS 7 record parsers: the batch `process` method hands each record to a subclass's
 * single-record `process`, collects the records that were not handled into `unprocessed`, and
 * calls `done` once the batch is finished. All state is shared through one `FDS7ParsingInfo`: the
 * per-type name generators, the warnings list, the parse result, the quantity map, the multipliers
 * and the ramps. The rest of the class turns record fields into colors, boxes, points, names, time
 * functions and custom property maps. Problems are usually reported as warnings rather than
 * exceptions, and a fallback value is used instead.
 */
package eltabex.io.fds.v7.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.signals.ISignalSink;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v7.FDS7Colors;
import eltabex.io.fds.v7.FDS7QuantityMap;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.GeomUtil;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitLineSeg3D;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;

abstract public class AFDS7Parser implements IFDSRecordParser {
	
	/**
	 * Every helper below delegates to this parsing info, so parsers built on the same instance
	 * share names, aliases and warnings.
	 */
	public AFDS7Parser(FDS7ParsingInfo parsingInfo) {
		d_parsingInfo = parsingInfo;
	}
	
	@Override
	public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException {
		for (FDSParseRecord rec : recs) {
			boolean result = false;
			try {
				result = process(rec);
			} catch (FDSRecordFormatException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw new FDSRecordFormatException(rec);
			}
			
			if (!result) {
				unprocessed.add(rec);
			}
		}
		
		done();
	}
	
	/**
	 * Return true when the record was consumed. Returning false routes the record into the
	 * caller's `unprocessed` collection.
	 */
	protected abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;
	/**
	 * Hook for work that needs the whole batch. The default does nothing.
	 */
	protected void done() throws FDSRecordFormatException { }
	
	@Override
	public void postProcess() throws FDSRecordFormatException { }
	
	public PyroMod getContainer() {
		return d_parsingInfo.getContainer();
	}
	
	public FDS7ParsingInfo getParsingInfo() {
		return d_parsingInfo;
	}
	
	protected FDSParseResult getResult() {
		return d_parsingInfo.getParseResult();
	}
	
	public boolean isNameUsed(Class<?> type, String name) {
		return getNames(type).isRegistered(name);
	}
	
	public NameGenerator getNames(Class<?> type) {
		return d_parsingInfo.getNames(type);
	}
	
	/**
	 * A blank or whitespace-only ID is replaced with a generated name. Unlike `parseName`, a
	 * present ID is returned as is, with no duplicate check and no warning.
	 */
	public String getValidName(FDSParseRecord rec, String idKey, Class<?> type) {
		String id = rec.getString(idKey);
		if (id == null || id.trim().isEmpty())
			id = getNames(type).generateName();
		
		return id;
	}
	
	/**
	 * True only when every bit of `option` is set. For example, options 1 with
	 * `NAMEOPT_WARN_EMPTY` (1) gives true, and options 0 gives false.
	 */
	private static boolean test(int options, int option) {
		return (options & option) == option;
	}
	
	protected String parseName(FDSParseRecord rec, String idKey, Class<?> type) {
		return parseName(rec, idKey, type, 0);
	}
	
	/**
	 * An empty ID gets a generated name and, if `NAMEOPT_WARN_EMPTY` is set, a warning. Note that
	 * only the empty string counts as empty here, so a whitespace ID goes on to
	 * `generateValidName`. A present ID goes through the type's name generator, which may return a
	 * different name when the ID clashes.
	 */
	protected String parseName(FDSParseRecord rec, String idKey, Class<?> type, int options) {
		String id = rec.getString(idKey);
		if (id == null || id.isEmpty()) {
			id = getNames(type).generateName();
			if (test(options, NAMEOPT_WARN_EMPTY)) {
				addWarning(
					rec,
					String.format(Intl.intl("%s missing ID."), rec.getType()),
					String.format(Intl.intl("Setting ID to %s."), id)
				);
			}
			
			return id;
		}
		
		NameGenerator names = getNames(type);
		String validName = names.generateValidName(id);
		
		// The alias lets later records that refer to the original ID resolve to the renamed
		// object.
		if (!validName.equals(id)) {
			getParsingInfo().addAlias(type, id, validName);
			
			addWarning(
				rec,
				String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), id),
				String.format(Intl.intl("Renaming to \"%s\". Conflicting references now point to \"%s\"."), validName, validName)
			);
		}
		
		return validName;
	}
	
	/**
	 * Objects whose name cannot be set are left alone. Names are looked up under the object's
	 * runtime class.
	 */
	public void autoRename(INamed obj) {
		if (obj.isSetNameSupported()) {
			NameGenerator names = getNames(obj.getClass());
			String newName = names.generateValidName(obj.getName());
			obj.setName(newName);
		}
	}
	
	/**
	 * Registering the name under the object's runtime class makes later `generateValidName` calls
	 * for that class avoid it. This is what lets `parseName` detect duplicates.
	 */
	public void flagObjectAdded(IPyroObject obj) {
		d_parsingInfo.getParseResult().extractedObjs.add(obj);
		if (obj instanceof INamed)
			d_parsingInfo.getNames(obj.getClass()).registerName(((INamed)obj).getName());
	}
	
	public void flagObjectsAdded(Collection<? extends IPyroObject> objs) {
		for (IPyroObject obj : objs)
			flagObjectAdded(obj);
	}
	
	public void flagEvac() {
		getContainer().setEvacEnabled(true);
	}
	
	public void addWarning(FDSParseWarning warning) {
		d_parsingInfo.addWarning(warning);
	}
	
	public void addWarning(FDSParseRecord rec, String warning, String actionTaken) {
		d_parsingInfo.addWarning(new FDSParseWarning(rec, warning, actionTaken));
	}
	
	public FDS7QuantityMap getQuantityMap() {
		return d_parsingInfo.getQuantityMap();
	}
	
	/**
	 * An invalid quantity is only rejected when `addWarning` is true. Then a warning carrying
	 * `failAction` is added and null is returned. With `addWarning` false, the quantity comes back
	 * even if it cannot produce `outputType`. A format error is rethrown when `throwException` is
	 * set; otherwise it is turned into a warning and null is returned.
	 */
	public IQuantity parseQuantity(FDSParseRecord rec, String quantityKey, String partIdKey, String specIdKey, String matIdKey, String ductIdKey, String nodeIdKey, long outputType, String failAction, boolean quantityRequired, boolean throwException, boolean addWarning) throws FDSRecordFormatException {
		try {
			IQuantity m = getQuantityMap().parseQuantity(getParsingInfo(), rec, quantityKey, partIdKey, specIdKey, matIdKey, ductIdKey, nodeIdKey, quantityRequired);
			if (m == null || QuantityUtil.canOutputAll(m.get(), outputType) || !addWarning)
				return m;
			
			addWarning(
				rec,
				String.format(Intl.intl("Quantity %s is invalid for output."), rec.getString(quantityKey)),
				failAction
			);
			
			return null;
		} catch (FDSRecordFormatException e) {
			if (throwException)
				throw e;
			else
				addWarning(rec, e.getError(), failAction);
			
			return null;
		}
	}
	
	/**
	 * Status codes produced by `existsStatus`. `convertToReturn` turns them into the boolean that
	 * `process` returns.
	 */
	protected static final int VALID = 0, IGNORE = 1, ADDITIONAL_RECORD = 2;
	
	/**
	 * Fully transparent black, returned directly for the color name INVISIBLE, so any transparency
	 * field is not applied to it.
	 */
	protected static final Color INVISIBLE_COLOR = new InvsColor();
	
	protected Color parseColor(FDSParseRecord rec, String rgbKey, String colorKey, String transparencyKey, boolean getDefault) {
		return parseColor(getParsingInfo(), rec, rgbKey, colorKey, transparencyKey, getDefault);
	}
	
	/**
	 * Lookup order is the explicit RGB array, then the named color, then, when `getDefault` is
	 * set, the spec default RGB, then the default color name. With `getDefault` false and no color
	 * found, null is returned even if a transparency is present. Transparency 0..1 scales to alpha
	 * with truncation: 0.5 gives (int)127.5 = 127. If nothing resolves, mid gray 0x80 is used.
	 */
	protected static Color parseColor(FDSParsingInfo pi, FDSParseRecord rec, String rgbKey, String colorKey, String transparencyKey, boolean getDefault) {
		//look for RGB values
		Color color = null;
		if (rgbKey != null && rec.contains(rgbKey)) {
			//parse out RGB values
			FDSArray<Double> rgb = rec.getArray(rgbKey, false);
			color = interpColor(pi, rec, rgb.get(0), rgb.get(1), rgb.get(2));
		} else if (colorKey != null && rec.contains(colorKey)) {  //look for named color
			String colorName = (String)rec.get(colorKey);
			if (colorName.equals("INVISIBLE"))
				return INVISIBLE_COLOR;
			
			// An unknown name only warns; color stays null, so the default path below supplies the
			// color.
			if ( (color = FDS7Colors.getColor(colorName)) == null) {
				pi.addWarning(
					rec,
					String.format(Intl.intl("%s is not a valid FDS color name."), colorName),
					String.format(Intl.intl("Using default color."))
				);
			}
		}
		
		if (color == null) {
			if (!getDefault)
				return null;
			
			//default
			FDSArray<Double> rgb = rec.getArray(rgbKey, true);
			if (rgb != null)
				color = interpColor(pi, rec, rgb.get(0), rgb.get(1), rgb.get(2));
			else {
				String defColorName = (String)rec.get(colorKey, true);
				if (defColorName != null)
					color = FDS7Colors.getColor(defColorName);
			}
		}
		
		int alpha = 0xff;
		if (transparencyKey != null && rec.contains(transparencyKey))
			alpha = (int)((Double)rec.get(transparencyKey) * 255);
		
		
		if (color == null) {
			return new Color(0x80, 0x80, 0x80, alpha);
		} else {
			return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
		}
	}
	
	/**
	 * If any component lies strictly between 0 and 1, all three are read as fractions through the
	 * float constructor; otherwise they are truncated to ints. For example, (0.5, 1, 0) becomes
	 * roughly (128, 255, 0), while (255, 0, 0.0) stays (255, 0, 0).
	 */
	private static Color interpColor(FDSParsingInfo pi, FDSParseRecord rec, double r, double g, double b) {
		if (0 < r && r < 1 || 0 < g && g < 1 || 0 < b && b < 1) {
			//old-style rgb
			pi.addWarning(
				rec,
				Intl.intl("Old-style RGB value detected."),
				Intl.intl("Converted to new range [0...255].")
			);
			
			return new Color((float)r, (float)g, (float)b);
		} else
			return new Color((int)r, (int)g, (int)b);
	}
	
	/**
	 * Bit flag for the `options` argument of `parseName`.
	 */
	protected static final int NAMEOPT_WARN_EMPTY = 1;
	
	/**
	 * With a found multiplier, the multiplier builds the returned pair from `obj`. A missing
	 * multiplier only warns and falls through. The fallback pair holds the object's name, or an
	 * empty string for unnamed objects, and a one-element list.
	 */
	protected <T extends IPyroGeomSrc> Pair<String, List<T>> applyMult(FDSParseRecord rec, String multIDKey, T obj) {
		String multID = rec.getString(multIDKey, false);
		if (multID != null) {
			Multiplier mult = getParsingInfo().getMultiplier(multID);
			if (mult != null)
				return mult.applyTo(obj);
			else {
				addWarning(
					rec,
					String.format(Intl.intl("Could not find MULT record, \"%s\""), multID),
					String.format(Intl.intl("Ignoring MULT and adding %s as defined."), rec.getType())
				);
			}
		}
		
		String name = (obj instanceof INamed ? ((INamed)obj).getName() : "");
		return new Pair<String, List<T>>(name, Arrays.asList(obj));
	}
	
	/**
	 * The box corners are converted to `Geometry.LU` before the geometry is built.
	 */
	protected AABoxGeom parseXBGeom(FDSParseRecord rec, String type, String key, boolean required) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseGeomXB(rec, type, key, required);
		if (xb == null)
			return null;
		
		return new AABoxGeom(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU));
	}
	
	/**
	 * The six values are read as x1,x2,y1,y2,z1,z2: the even indices form the first corner and the
	 * odd indices the second. `GeomUtil.rectify` builds the returned pair. Being static, it cannot
	 * add the inverted-XB warning that `parseGeomXB` adds.
	 */
	protected static UnitPoint3D[] parseXB(FDSParseRecord rec, String type, String key, boolean required) throws FDSRecordFormatException {
		//parse geometry
		FDSArray<UnitDouble> xb = null;
		// Defaults are requested only when the key is present, so an absent key gives null rather
		// than a spec default.
		if (rec.contains(key))
			xb = rec.getArray(key, true);
		
		if (xb == null) {
			//no XB present
			if (required)
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), type));
			
			return null;
		}
		
		UnitPoint3D min = new UnitPoint3D(xb.get(0), xb.get(2), xb.get(4));
		UnitPoint3D max = new UnitPoint3D(xb.get(1), xb.get(3), xb.get(5));
		
		return GeomUtil.rectify(min, max);
	}
	
	protected static UnitAABox parseAABox(FDSParseRecord rec, String type, String xbKey, boolean required) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseXB(rec, type, xbKey, required);
		if (xb == null)
			return null;
		
		return new UnitAABox(xb[0], xb[1]);
	}
	
	protected static UnitLineSeg3D parseLineSeg3D(FDSParseRecord rec, String type, String xbKey, boolean required) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseXB(rec, type, xbKey, required);
		if (xb == null)
			return null;
		
		return new UnitLineSeg3D(xb[0], xb[1]);
	}
	
	/**
	 * Same reading as `parseXB`, but it also warns when any axis is inverted. For example,
	 * XB=2,1,0,1,0,1 has min.x 2 > max.x 1, which triggers the warning.
	 */
	protected UnitPoint3D[] parseGeomXB(FDSParseRecord rec, String type, String key, boolean required) throws FDSRecordFormatException {
		//parse geometry
		FDSArray<UnitDouble> xb = null;
		if (rec.contains(key))
			xb = rec.getArray(key, true);
		
		if (xb == null) {
			//no XB present
			if (required)
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), type));
			
			return null;
		}
		
		UnitPoint3D min = new UnitPoint3D(xb.get(0), xb.get(2), xb.get(4));
		UnitPoint3D max = new UnitPoint3D(xb.get(1), xb.get(3), xb.get(5));
		
		//test for inverted XB
		if (min.x() > max.x() || min.y() > max.y() || min.z() > max.z()) {
			addWarning(new FDSParseWarning(
				rec,
				String.format(Intl.intl("%s has an inverted XB record."), rec.getType()),
				Intl.intl("Inverted XB Fixed")
			));
		}
		
		return GeomUtil.rectify(min, max);
	}
	
	protected static UnitPoint3D parseLoc(FDSParseRecord rec, String type, String xyzKey, boolean required) throws FDSRecordFormatException {
		return parseLoc(rec, type, xyzKey, true, required);
	}
	
	/**
	 * Null is returned, or an exception thrown if `required`, when the array is missing or any of
	 * its three components is null.
	 */
	protected static UnitPoint3D parseLoc(FDSParseRecord rec, String type, String xyzKey, boolean getDef, boolean required) throws FDSRecordFormatException {
		FDSArray<UnitDouble> xyz = rec.getArray(xyzKey, getDef);
		if (xyz == null || xyz.get(0) == null || xyz.get(1) == null || xyz.get(2) == null) {
			if (required)
				throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is missing a location."), type));
			
			return null;
		}
		return new UnitPoint3D(xyz.get(0), xyz.get(1), xyz.get(2));
	}
	
	/**
	 * An absent location, or one equal to `TexOrigin.DEF_LOC`, gives the default world origin. A
	 * location equal to `pos` after conversion to `LU` gives the default local origin. Anything
	 * else becomes an explicit origin.
	 */
	protected static TexOrigin parseTexLoc(FDSParseRecord rec, Point3d pos, String type, String xyzKey) throws FDSRecordFormatException {
		UnitPoint3D loc = parseLoc(rec, type, xyzKey, false);
		if (loc == null || loc.equals(TexOrigin.DEF_LOC))
			return TexOrigin.defaultWorld();
		
		if (loc.getPoint3dValue(Geometry.LU).equals(pos)) {
			return TexOrigin.defaultLocal();
		} else
			return new TexOrigin(loc, false);
	}
	
	/**
	 * Counts the axes whose min and max are equal, that is the flat axes. For example,
	 * XB=0,1,0,1,2,2 gives 1 (a plane), and a single point gives 3.
	 */
	protected static int countDimensions(UnitPoint3D min, UnitPoint3D max) {
		int count = 0;
		if (min.xu().equals(max.xu()))
			++count;
		
		if (min.yu().equals(max.yu()))
			++count;
		
		if (min.zu().equals(max.zu()))
			++count;
		
		return count;
	}
	
	/**
	 * With `required` false the delegate never throws, so the catch is expected to be unreachable.
	 */
	protected  <T extends IPyroObject> T findObject(Class<T> clazz, String name) {
		try {
			return findObject(null, clazz, name, false);
		} catch (FDSRecordFormatException e) {
			assert(false);
			return null;
		}
	}
	
	/**
	 * Throws only when the object is missing and `required` is set; the message names the missing
	 * ID.
	 */
	protected <T extends IPyroObject> T findObject(FDSParseRecord rec, Class<T> clazz, String name, boolean required) throws FDSRecordFormatException {
		T obj = getParsingInfo().findObject(clazz, name);
		if (obj == null && required)
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find %s."), name));
		
		return obj;
	}
	
	protected <T extends IPyroObject> T findReplacementObject(Class<T> clazz, String name) {
		return getParsingInfo().findReplacementObject(clazz, name);
	}
	
	/**
	 * A blank ID warns and returns false, so the caller can leave the record unprocessed.
	 */
	protected boolean checkName(FDSParseRecord rec, String id) {
		//no name found!
		if (id == null || id.trim().equals("")) {
			addWarning(
				rec,
				String.format(Intl.intl("%s has no ID."), rec.getType()),
				String.format(Intl.intl("Adding %s to additional records section."), rec.getType())
			);
			return false;
		}
		
		return true;
	}
	
	/**
	 * VALID when the name is unregistered or no replacement object exists under it. Otherwise the
	 * object found by name is compared using `equals`: equal gives IGNORE, and anything else
	 * (including not found) warns and gives ADDITIONAL_RECORD.
	 */
	protected <T extends INamed> int existsStatus(FDSParseRecord rec, T obj, Class<T> clazz) {
		//no obj with this name found!
		if (!getNames(clazz).isRegistered(obj.getName()) || findReplacementObject(clazz, obj.getName()) == null)
			return VALID;
		
		IPyroObject existing = findObject(clazz, obj.getName());
		//check if object in the file is different from the in memory object
		//if they are the same ignore otherwise flag an additional record
		if (existing != null && existing.equals(obj))
			return IGNORE;
		
		addWarning(
			rec,
			String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), obj.getName()),
			String.format(Intl.intl("Adding to additional records section."), rec.getType())
		);
		
		return ADDITIONAL_RECORD;
	}
	
	/**
	 * Only IGNORE means the record was consumed with nothing added. VALID and ADDITIONAL_RECORD
	 * both return false.
	 */
	protected boolean convertToReturn(int returnMessage) {
		switch (returnMessage) {
			case IGNORE:
				return true;
			case ADDITIONAL_RECORD:
				return false;
			default:
				//valid
				return false;
		}
	}
	
	/**
	 * Tau is read with its spec default, the ramp ID without one. A null key skips that field.
	 */
	protected TimeFunction parseTimeFunction(FDSParseRecord rec, String tauKey, String rampKey) {
		UnitDouble tau = (tauKey != null ? rec.getUnitDouble(tauKey, true) : null);
		String rampName = (rampKey != null ? rec.getString(rampKey, false) : null);
		return parseTimeFunction(rec, tau, rampName);
	}
	
	/**
	 * A named ramp takes precedence. If the ramp cannot be found, a warning is added and the code
	 * falls back to the tau curve. `parseTCurve` never returns null, so the result is always set.
	 */
	protected TimeFunction parseTimeFunction(FDSParseRecord rec, UnitDouble tau, String rampName) {
		TimeFunction tf = null;
		
		if (rampName != null) {
			Ramp r = getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.UNITLESS, true);
			if (r == null) {
				addWarning(
					rec,
					String.format(Intl.intl("Ramp %s could not be found."), rampName),
					Intl.intl("Using the default ramp function.")
				);
			} else
				tf = new TimeFunction.Custom(r);
		}
		
		if (tf == null) {
			//null if the ramp couldn't be found
			tf = parseTCurve(rec, tau);
		}
		
		assert(tf != null);
		return tf;
	}
	
	/**
	 * Unlike the key-based `parseTimeFunction`, tau is read here without requesting the spec
	 * default.
	 */
	protected static TimeFunction parseTCurve(FDSParseRecord rec, String tauKey) {
		UnitDouble tau = rec.getUnitDouble(tauKey);
		return parseTCurve(rec, tau);
	}
	
	/**
	 * A negative tau selects a t-squared curve using its magnitude, so tau = -100 s gives
	 * TSquared(100 s). Zero or positive tau selects tanh. A missing tau gives the default
	 * function.
	 */
	protected static TimeFunction parseTCurve(FDSParseRecord rec, UnitDouble tau) {
		if (tau != null) {
			double val = tau.getValueNoUnit();
			if (val < 0)
				return new TimeFunction.TSquared(tau.negate());
			else
				return new TimeFunction.TanH(tau);
		}
		
		return TimeFunction.newDefault();
	}
	
	/**
	 * The device ID wins over the control ID when both are present.
	 */
	protected static String getInputID(FDSParseRecord rec, String devcIDKey, String ctrlIDKey) {
		String inputID = rec.getString(devcIDKey);
		if (inputID != null)
			return inputID;
		else
			return rec.getString(ctrlIDKey);
	}
	
	/**
	 * Registers the single input ID with the pin connection parser so it can be resolved later.
	 * Nothing is registered when neither ID is present.
	 */
	protected static void markSingleInputForRetrieval(FDSParseRecord rec, ISignalSink sink, PinConnParser pinConns, String devcIDKey, String ctrlIDKey) {
		String inputID = getInputID(rec, devcIDKey, ctrlIDKey);
		if (inputID != null)
			pinConns.markInputForRetrieval(rec, sink.getInputPin(), Arrays.asList(inputID));
	}
	
	/**
	 * Indices 0 to 3 map to the four signs, and a missing index gives ALWAYS_POSITIVE. Any other
	 * index warns and also gives ALWAYS_POSITIVE.
	 */
	protected VelocitySign parseVelocitySign(FDSParseRecord rec, Integer veloIndex) {
		if (veloIndex == null) {
			//default value
			return VelocitySign.ALWAYS_POSITIVE;
		}
		
		switch (veloIndex) {
			case 0: return VelocitySign.ALWAYS_POSITIVE;
			case 1: return VelocitySign.MATCH_U;
			case 2: return VelocitySign.MATCH_V;
			case 3: return VelocitySign.MATCH_W;
			default:
				addWarning(new FDSParseWarning(
					rec,
					String.format(Intl.intl("Unknown Velocity Index: %d"), veloIndex),
					Intl.intl("Ignoring Velocity Index")
				));
				return VelocitySign.ALWAYS_POSITIVE;
		}
	}
	
	/**
	 * Acts only when the object accepts custom properties for this record type. The new values are
	 * merged with the ones already stored for that type, and the record is listed as an extracted
	 * unsupported record. PRES records keep all their properties; other types keep only the
	 * unsupported and unknown fields.
	 */
	protected boolean parseCustomFDSProps(ICustomFDSPropsContainer obj, FDSParseRecord rec) {
		if (!obj.getCustomFDSTypes().contains(rec.getType()))
			return false;
		
		obj.setCustomFDSProps(
			rec.getType(),
			
			CustomFDSProps.union(
				obj.getCustomFDSProps(rec.getType()),
				(rec.getType().equals("PRES") ? getValsForPres(rec) : getCustomVals(rec))
			)
		);
		
		getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);
		return true;
	}
	
	/**
	 * Every property is stringified, and the `LinkedHashMap` keeps the record's property order.
	 */
	protected CustomFDSProps getValsForPres(FDSParseRecord rec) {
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> entry : rec.getProperties().entrySet())
			props.put(entry.getKey(), entry.getValue().toString());
		
		return CustomFDSProps.get(props);
	}
	
	/**
	 * Uses the running app's render settings, or fresh defaults when no app exists. Only fields
	 * marked UNSUPPORTED that have a value and a spec field are rendered as KEY=value and then
	 * split. Unknown properties are added last, so they replace a rendered field with the same
	 * key.
	 */
	protected CustomFDSProps getCustomVals(FDSParseRecord rec) {
		Map<String, String> props = new LinkedHashMap<String, String>();
		
		FDSRenderProps renderer = EltaBex.getApp() != null ?
				EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
		Map<String, String> unsupported = new HashMap<String, String>();
		getUnsupportedFields(rec.getType(), unsupported);
		for (Map.Entry<String, String> entr : unsupported.entrySet()) {
			if (!entr.getValue().equals("UNSUPPORTED"))
				continue;
			
			Object val = rec.get(entr.getKey());
			if (val == null)
				continue;
			
			FDSRecordSpec.Field field = rec.getSpec().fields.get(entr.getKey());
			if (field == null)
				continue;
			
			String strVal = field.render(renderer, val);
			collectCustomVal(props, strVal);
		}
		
		for (FDSRecord.UnknownProp prop : rec.getUnknownProps())
			props.put(prop.key, prop.renderVal());
		
		return CustomFDSProps.get(props);
	}
	
	/**
	 * Splits at the first '='. A string with no '=', or one starting or ending with it, is
	 * dropped. For example, "IDX=3" stores IDX -> "3", while "A=B=C" stores A -> "B=C".
	 */
	protected void collectCustomVal(Map<String, String> props, String renderedField) {
		int eix = renderedField.indexOf('=');
		if (eix == -1 || eix == 0 || eix == renderedField.length() - 1)
			return;
		
		String key = renderedField.substring(0, eix);
		String val = renderedField.substring(eix + 1);
		assert(!key.isEmpty() && !val.isEmpty());
		props.put(key, val);
	}
	
	private FDS7ParsingInfo d_parsingInfo;
	
	/**
	 * `Color` is serializable, so a fixed `serialVersionUID` is declared.
	 */
	private static class InvsColor extends Color {
		private static final long serialVersionUID = -762022996250689188L;
		
		public InvsColor() {
			super(0, 0, 0, 0);
		}
	};
}
