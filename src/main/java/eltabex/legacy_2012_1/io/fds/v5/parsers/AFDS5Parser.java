package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.io.fds.FDSArray;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSParseWarning;
import eltabex.legacy_2012_1.io.fds.FDSParsingInfo;
import eltabex.legacy_2012_1.io.fds.FDSRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.io.fds.FDSRecordSpec;
import eltabex.legacy_2012_1.io.fds.FDSRenderProps;
import eltabex.legacy_2012_1.io.fds.IFDSRecordParser;
import eltabex.legacy_2012_1.io.fds.v5.FDS5Colors;
import eltabex.legacy_2012_1.io.fds.v5.QuantityMap;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.units.GeomUtil;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * The purpose of this class is to provide a central point from which all
 * IFDSParser implementations can get information, through the
 * FDS5ParsingInfo object, which it maintains.
 */
public abstract class AFDS5Parser implements IFDSRecordParser {
    //Possible return values for existsStatus:
    protected static final int VALID = 0;
    /**
     * IGNORE means an identical object already exists, so the record counts as handled without
     * being added again.
     */
    protected static final int IGNORE = 1;
    /**
     * ADDITIONAL_RECORD means the ID clashes with a different object, so the record is left
     * unprocessed.
     */
    protected static final int ADDITIONAL_RECORD = 2;
    
    //A reference color for the invisible Color in FDS.
    protected static final Color INVISIBLE_COLOR = new InvsColor();

    //Used as a special instance of Color to signify an invisible Eltabex entity.
    private static class InvsColor extends Color{
        private static final long serialVersionUID = 3863372250254443480L;

        //Instantiate a transparent-black Color.
        public InvsColor() {
            // Alpha 0 marks the instance. Callers compare against INVISIBLE_COLOR itself, because
            // any other transparent black would not be recognised.
            super(0, 0, 0, 0);
        }
    }
    
    private FDS5ParsingInfo d_parsingInfo;
    
    public AFDS5Parser(FDS5ParsingInfo parsingInfo) {
        d_parsingInfo = parsingInfo;
    }
    
    //Loops through recs and passes them to <process(FDSParseRecord)>.  If true is
    //returned, the record is considered processed.  Otherwise, it is added to the
    //given unprocessed list.
    //@assert (recs contains no null elements)
    //@assert (unprocessed contains no null elements)
    //@throws FDSRecordFormatException: If the given record could not be processed
    //    due to a formatting discrepancy.
    //@modifies unprocessed
    @Override
    public void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException{
        boolean result;
        
        for(FDSParseRecord rec : recs){
            result = false;
            
            try{
                // A record-format error passes through unchanged. Any other exception is wrapped
                // with the offending record, so one bad record stops the whole batch.
                result = process(rec);
            }
            catch(FDSRecordFormatException e){
                throw e;
            }
            catch(Exception e){
                e.printStackTrace();
                throw new FDSRecordFormatException(rec);
            }
            
            if(!result){
                unprocessed.add(rec);
            }
        }
        
        //call done on any subclasses
        done();
    }
    
    //Processes given record rec by doing whatever processing is necessary and
    //then adds rec to specific collections if necessary.
    //If rec does not have a type corresponding to this parser, then do nothing
    //and return false.  Otherwise, parse the record with assumption that the
    //record is of the correct type, throw FDSRecordFormatException if certain
    //errors are detected, then return true to indicate that the record was
    //processed.
    //@assert (rec is not null)
    //@returns boolean: True if given rec was processed, false otherwise.
    //@throws FDSRecordFormatException: If the given record could not be processed
    //    due to a formatting discrepancy.
    protected abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;
    
    //Override this method to do something after all records have been processed by process
    protected void done() throws FDSRecordFormatException {    
    }
    
    //Called to perform any work that needs to be done (on the model
    //object stored in the FDS5ParsingInfo object).
    //This method should only be called after calling process for every record.
    //@throws FDSRecordFormatException: in the case of certain errors.
    @Override
    public void postProcess() throws FDSRecordFormatException {        
        //By default do nothing
    }
    
    //Gets the Eltabex model being built from FDS records.
    public PyroMod getContainer() {
        return d_parsingInfo.getContainer();
    } 
    
    //Gets the parsing info object.
    public FDS5ParsingInfo getParsingInfo() {
        return d_parsingInfo;
    }
    
    //Flags the given object in the parse result as successfully extracted as
    //an object.
    //@modifies parsingInfo.getParseResult
    public void flagObjectAdded(IPyroObject obj) {
        d_parsingInfo.getParseResult().extractedObjs.add(obj);
    }
    
    //Calls flagObject added on each object.
    //@modifies parsingInfo.getParseResult
    public void flagObjectsAdded(Collection<? extends IPyroObject> objs) {
        for (IPyroObject obj : objs) {
            flagObjectAdded(obj);
        }
    }
    
    
    //Un-Flags the given object in the parse result as successfully extracted as
    //an object.
    //@modifies parsingInfo.getParseResult
    public void unflagObjectAdded(IPyroObject obj) {
        d_parsingInfo.getParseResult().extractedObjs.remove(obj);
    }
    
    //Outside parsers should call this method to set enabled value for evac in container.
    public void flagEvac(){
        getContainer().setEvacEnabled(true);
    }
    
    //Adds given warning to the parse result for display to the user later.
    public void addWarning(FDSParseWarning warning){
        d_parsingInfo.addWarning(warning);
    }
    
    //Records given warning w/ given associated record and action taken.
    public void addWarning(FDSParseRecord rec, String warning, String actionTaken){
        d_parsingInfo.addWarning(new FDSParseWarning(rec, warning, actionTaken));
    }
    
    //Provides direct access to the quantity map in the parsing info.
    public QuantityMap getQuantityMap() {
        return d_parsingInfo.getQuantityMap();
    }
    
    //Parses an IQuantity, returns it, associates any errors with rec, and adds
    //a warning to the parse result if there are any problems.
    //@modifies parsingInfo.parseResult
    //@returns IQuantity: null if any problems occur (including not finding
    //    the required elements).
    public IQuantity parseQuantity(FDSParseRecord rec, String quantityKey, String partIdKey, String specIdKey,
            String matIdKey, String ductIdKey, String nodeIdKey, int outputType, String failAction,
            boolean quantityRequired, boolean throwException) throws FDSRecordFormatException{
        //Try to get a hold of the quantity.
        try {
            // Returns null when the quantity is absent and not required. That null is passed
            // through unchanged, since there is nothing to check against outputType.
            IQuantity m = getQuantityMap().parseQuantity(getParsingInfo(), rec,
                    quantityKey, partIdKey, specIdKey, matIdKey, ductIdKey, nodeIdKey,
                    quantityRequired);
            
            //Now just make sure the quantity can be output with the given outputType.
            if(m == null || QuantityUtil.canOutputAll(m.get(), outputType)){
                return m;
            }
            else{
                //The quantity cannot be output.
                addWarning(rec, String.format(Intl.intl("Quantity %s is invalid for output."), rec.getString(quantityKey)),
                        failAction);
                return null;
            }
        }
        catch(FDSRecordFormatException e) {
            // Without throwException, a malformed quantity becomes a warning plus a null result,
            // so the record can still be imported.
            if (throwException) {
                throw(e);
            } else {
                addWarning(rec, e.getError(), failAction);
                return null;
            }
        }
    }
    

    //Parses the rgb color values for a specified record.  If no rgb value is
    //found, then the color key is tried, and the transparency key is applied
    //as alpha.  If neither gives a color and getDefault is false, then null is
    //returned.  If any warnings are generated because of this, then they are
    //associated with given rec and added to the environment.
    protected Color parseColor(FDSParseRecord rec, String rgbKey, String colorKey, String transparencyKey, boolean getDefault){
        return parseColor(getParsingInfo(), rec, rgbKey, colorKey, transparencyKey, getDefault);
    }
    
    protected static Color parseColor(FDSParsingInfo pi, FDSParseRecord rec, String rgbKey, String colorKey, String transparencyKey, boolean getDefault){
        Color color = null;
        
        //First try getting the RGB triplet.
        if (rgbKey != null && rec.contains(rgbKey)) {
            FDSArray<Double> rgb = rec.getArray(rgbKey, false);
            // The RGB array is assumed to hold three values; interpColor then decides which scale
            // they use.
            color = interpColor(pi, rec, rgb.get(0), rgb.get(1), rgb.get(2));
        }
        else{
            //Then try getting the "COLOR" value.
            if (colorKey != null && rec.contains(colorKey)) {
                String colorName = (String)rec.get(colorKey);
                // INVISIBLE returns the marker color at once, so the transparency key is never
                // applied to it.
                if (colorName.equals("INVISIBLE")) {
                    return(INVISIBLE_COLOR);
                }
                color = FDS5Colors.getColor(colorName);
                if(color == null){
                    pi.addWarning(rec, String.format(Intl.intl("%s is not a valid FDS color name."), colorName),
                            String.format(Intl.intl("Using default color.")));
                }
            }
        }
        
        if(color == null){
            if (!getDefault) {
                return null;
            }
            //There is no color value and we have exhausted options
            //so just grab the default.
            FDSArray<Double> rgb = rec.getArray(rgbKey, true);
            if (rgb != null) {
                color = interpColor(pi, rec, rgb.get(0), rgb.get(1), rgb.get(2));
            } else {
                String defColorName = (String) rec.get(colorKey, true);
                if (defColorName != null) {
                    color = FDS5Colors.getColor(defColorName);
                }
            }
        }

        //Now parse the transparency (alpha) value and add it to the color.
        int alpha = 255;
        if(transparencyKey != null && rec.contains(transparencyKey)){
            // Transparency runs from 0 to 1 and becomes alpha from 0 to 255; for example 0.5 gives
            // (int)127.5 = 127. Values outside 0..1 give an alpha that Color rejects.
            alpha = (int)((Double) rec.get(transparencyKey) * 255.0);
        }
        
        // Gray is used only when getDefault is true and no default could be resolved either.
        if(color == null){
            //Fall back to gray with the given transparency.
            return new Color(0x80, 0x80, 0x80, alpha);
        }
        else{
            // A new Color is built because Color is immutable, so alpha can only be set this way.
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
        }
    }
    
    //Interprets the given rgb color values into the new range
    //'[0..255]'
    private static Color interpColor(FDSParsingInfo pi, FDSParseRecord rec, double r, double g, double b){
        //First, determine whether or not we have old-style color from range '[0..1]',
        //or new from range '[0..255]'
        if ((0 < r && r < 1) || (0 < g && g < 1) || (0 < b && b < 1)) {
            //old style, so just inform user and convert to new range,
            //stored as a float for Color
            pi.addWarning(rec, Intl.intl("Old-style RGB value detected."),
                              Intl.intl("Converted to new range [0...255]."));
            // The float constructor reads 0..1 directly, so (0.5, 0.2, 1.0) gives about (128, 51,
            // 255).
            return new Color((float)r, (float)g, (float)b);
        } else {
            //new style, so just create int color representation
            return new Color((int)r, (int)g, (int)b);
        }
    }
    
    //Applies possible multiplier to given object and returns a Pair containing
    //the base ID along with the resulting objects.
    //@returns Pair<String, List<T>>: left = String: A string that is used as the
    //base/suggested-name for the objects; right = the multiplied objects, or
    //just the given object if no multiplier applies.
    protected <T extends IPyroGeomSrc> Pair<String, List<T>> applyMult(FDSParseRecord rec, String multIDKey, T obj){
        //Determine whether or not a multiplier is associated with the object.  If so,
        //get the multiplier from parsingInfo
        String multID = rec.getString(multIDKey, false);
        if (multID != null) {
            Multiplier mult = getParsingInfo().getMultiplier(multID);
            if (mult != null) {
                return mult.applyTo(obj);
            } else {
                // An unknown MULT ID is only a warning; the object is still added once, just as if
                // no MULT had been given.
                addWarning(rec, String.format(Intl.intl("Could not find MULT record, \"%s\""), multID),
                                String.format(Intl.intl("Ignoring MULT and adding %s as defined."), rec.getType()));
            }
        }
        //If we get here, then just return a pair that contains a listing with
        //the given object as its sole element.
        String name = (obj instanceof INamed) ? ((INamed)obj).getName() : "";
        return new Pair<String, List<T>>(name, Arrays.asList(obj));
    }
    
    //Parses an AABoxGeom geometry component.
    protected static AABoxGeom parseXBGeom(FDSParseRecord rec, String type, String key, boolean required) throws FDSRecordFormatException {
        UnitPoint3D[] xb = parseXB(rec, type, key, required);

        if(xb == null){
            return null;
        }
        
        // The trailing 0 is passed to AABoxGeom unchanged.
        return new AABoxGeom(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU), 0);
    }
    
    //Parses a standard AABox geom, returning a pair of UnitPoint3Ds (min, max),
    //which is null if the parsing could not be completed.
    //@assert (type != null)
    //@returns UnitPoint3D[]: Invariants: (result == null || (result.length == 2 && neither are null))
    protected static UnitPoint3D[] parseXB(FDSParseRecord rec, String type, String key, boolean required) throws FDSRecordFormatException {
        FDSArray<UnitDouble> xb = null;
        
        if(rec.contains(key)){
            // The XB array is taken to hold six values in the order x1,x2,y1,y2,z1,z2; they are
            // regrouped below into two corner points.
            xb = rec.getArray(key, true);
        }
        if(xb == null){
            if(required){
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s must specify geometry."), type));
            }
            return null;
        }
        
        UnitPoint3D min = new UnitPoint3D(xb.get(0), xb.get(2), xb.get(4));
        UnitPoint3D max = new UnitPoint3D(xb.get(1), xb.get(3), xb.get(5));
        
        // rectify orders the corners so that the first is the minimum, since FDS allows either
        // order in XB.
        return GeomUtil.rectify(min, max);
    }
    
    //Parses an AxisAlignedBox geom component.  Returns the geom object that is
    //created based on xbKey, or null if it is missing and not required.  An
    //exception is thrown if it is missing and required.
    //
    //@returns UnitAABox
    protected static UnitAABox parseAABox(FDSParseRecord rec, String type, String xbKey, boolean required) throws FDSRecordFormatException {
        UnitPoint3D[] xb = parseXB(rec, type, xbKey, required);
        
        if(xb == null){
            return null;
        }
        
        return new UnitAABox(xb[0], xb[1]);
    }
    
    //Parses a lineseg3D geom component.  Returns the geom object that is
    //created based on xbKey, or null if it is missing and not required.  An
    //exception is thrown if it is missing and required.
    //
    //@returns UnitLineSeg3D
    protected static UnitLineSeg3D parseLineSeg3D(FDSParseRecord rec, String type, String xbKey, boolean required) throws FDSRecordFormatException {
        UnitPoint3D[] xb = parseXB(rec, type, xbKey, required);
        
        if(xb == null){
            return null;
        }
        
        return new UnitLineSeg3D(xb[0], xb[1]);
    }
    
    //Parses the location specified by xyzKey (on rec),
    //returning the location as a point.  If the location could not be parsed
    //and is required then a record format exception is thrown.
    //@returns UnitPoint3D
    protected static UnitPoint3D parseLoc(FDSParseRecord rec, String type, String xyzKey, boolean required) throws FDSRecordFormatException{
        return parseLoc(rec, type, xyzKey, true, required);
    }
    
    //Parses the location specified by xyzKey (on rec),
    //returning the location as a point.
    //@assert (rec != null && type != null && xyzKey != null)
    //@returns UnitPoint3D
    //@throws FDSRecordFormatException if no location is defined and one is required
    protected static UnitPoint3D parseLoc(FDSParseRecord rec, String type, String xyzKey, boolean getDef, boolean required) throws FDSRecordFormatException{
        FDSArray<UnitDouble> xyz = rec.getArray(xyzKey, getDef);
        
        //If any value is missing (and not defaulted), then we do not allow any point
        //values, and therefore assume a missing point value here.
        if (xyz == null || xyz.get(0) == null || xyz.get(1) == null || xyz.get(2) == null) {
            if (required) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is missing a location."), type));
            }
            return null;
        } else {
            return new UnitPoint3D(xyz.get(0), xyz.get(1), xyz.get(2));
        }
    }
    
    //Parses a texture origin location that may be specified by xyzKey.  If
    //the minimum point is found to be equal to the parsed location then the texture
    //origin is set to local mode.
    //@assert (minPoint != null)
    //@returns TexOrigin: Never null.
    protected static TexOrigin parseTexLoc(FDSParseRecord rec, Point3d minPoint, String type, String xyzKey) throws FDSRecordFormatException{
        UnitPoint3D loc = parseLoc(rec, type, xyzKey, false);
        // An omitted location, or one equal to the default, gives world mode; only a location that
        // differs is kept explicitly.
        if(loc == null || loc.equals(TexOrigin.DEF_LOC)){
            return TexOrigin.defaultWorld();
        }
        else{
            //If the minimum point == location, then the texture origin
            //is in default local mode.
            if(loc.getPoint3dValue(Geometry.LU).equals(minPoint)){
                return TexOrigin.defaultLocal();
            }
            else{
                return new TexOrigin(loc, false);
            }
        }
    }
    
    //Counts the number of axes along which min and max have equal values.
    protected static int countDimensions(UnitPoint3D min, UnitPoint3D max) {
        int count = 0;
        if(min.xu().equals(max.xu())){
            count++;
        }
        if(min.yu().equals(max.yu())){
            count++;
        }
        if(min.zu().equals(max.zu())){
            count++;
        }

        return count;
    }
    
    //Finds the object with the given class and name in the parsing info,
    //returning null if it cannot be found.
    protected <T extends IPyroObject> T findObject(Class<T> clazz, String name) {
        try {
            // With required false no exception is thrown, which is why a null record can be passed
            // here.
            return findObject(null, clazz, name, false);
        } catch (FDSRecordFormatException e) {
            assert (false); //should never get thrown if not required
            return null;
        }
    }
    
    protected <T extends IPyroObject> T findObject(FDSParseRecord rec, Class<T> clazz, String name, boolean required) throws FDSRecordFormatException {
        T obj = getParsingInfo().findObject(clazz, name);
        if (obj == null && required) {
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find %s."), name));
        } else {
            return obj;
        }
    }

    
    //Find an object that matches the given class and name among the
    //replacement objects in the parsing info.
    protected <T extends IPyroObject> T findReplacementObject(Class<T> clazz, String name){
        return getParsingInfo().findReplacementObject(clazz, name);
    }
    
    //Checks the given name for validity, including issuing any
    //necessary warnings.
    //@modifies parsingInfo
    //@returns boolean: true if id is valid, false otherwise.
    protected boolean checkName(FDSParseRecord rec, String id){
        boolean valid = true;
        //Must have a non-null, non-blank ID to be brought into the model
        if(id == null || id.trim().equals("")){
            addWarning(rec, String.format(Intl.intl("%s has no ID."), rec.getType()),
                    String.format(Intl.intl("Adding %s to additional records section."), rec.getType()));
            valid = false;
        }
        return valid;
    }
    
    //Attempts to find an existing object with the given class and name.
    //If no object can be found matching the given object, then we return
    //VALID, because there is no existing object.
    //If an object can be found, and the objects match,
    //then we return IGNORE, i.e. ignore the object.
    //Otherwise there is a duplicate ID, so add a warning and return
    //ADDITIONAL_RECORD.
    //@modifies parsingInfo
    //@returns int: One of the constants defined in this class: VALID, IGNORE,
    //    or ADDITIONAL_RECORD.
    protected <T extends INamed> int existsStatus(FDSParseRecord rec, T obj, Class<T> clazz){
        int valid;
        // Only a name among the replacement objects counts as a clash; other names are always
        // VALID.
        IPyroObject existingInFile = findReplacementObject(clazz, obj.getName());
        if(existingInFile == null){
            //Valid: Brand new object that does not replace an old one, so just
            //add it to the environment.
            return VALID;
        }
        else{
            //The name is valid, but the given object may be different than search results.
            IPyroObject existing = findObject(clazz, obj.getName());
            // An equal object already in the model means the record duplicates it, so it is
            // dropped without a warning.
            if(existing != null && existing.equals(obj)){
                return IGNORE;
            }
            else{
                addWarning(rec, String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), rec.getType(), obj.getName()),
                                String.format(Intl.intl("Adding to additional records section."), rec.getType()));
                valid = ADDITIONAL_RECORD;
            }
        }

        return valid;
    }
    
    //Converts a status returned by <existsStatus> to a boolean
    //return value.
    //@returns boolean: True if result is IGNORE, false otherwise.
    protected boolean convertToReturn(int returnMessage){
        switch (returnMessage) {
            case AFDS5Parser.IGNORE:
                return true;
            case AFDS5Parser.ADDITIONAL_RECORD:
                return false;
            default:
                return false;
        }
    }
    
    protected TimeFunction parseTimeFunction(FDSParseRecord rec, String tauKey, String rampKey){
        // Tau takes its default from the spec, but the ramp ID does not, so a ramp is used only
        // when it is written explicitly.
        UnitDouble tau = (tauKey != null) ? rec.getUnitDouble(tauKey, true) : null;
        String rampName = (rampKey != null) ? rec.getString(rampKey, false) : null;
        return parseTimeFunction(rec, tau, rampName);
    }
    
    //Uses values specified on the record to parse and return an appropriate
    //time function.  If no specifying attributes are found, then a default
    //time function is returned.  Tau attribute specifies a tau value that is used
    //to indicate if the time curve is a simple tanh or a T^2 tCurve.
    //If the no t-curve specifying values can be found, then a default curve is created.
    protected TimeFunction parseTimeFunction(FDSParseRecord rec, UnitDouble tau, String rampName){
        TimeFunction tf = null;
        
        if(rampName != null){  //try to find the specified ramp
            // A ramp ID that cannot be found falls back to the tau curve with a warning rather
            // than failing the record.
            Ramp r = getParsingInfo().getRamp(rampName, RampInputs.TIME, UnitSystem.UNITLESS, true);
            if(r == null){
                addWarning(rec, String.format(Intl.intl("Ramp %s could not be found."), rampName),
                               Intl.intl("Using the default ramp function."));
            }
            else{
                tf = new TimeFunction.Custom(r);
            }
        }
        
        //If the ramp couldn't be found, then parse the TCurve.  This
        //will always work, because parseTCurve will return a default
        //if necessary.
        if(tf == null){
            tf = parseTCurve(rec, tau);
        }
        
        assert (tf != null);
        return tf;
    }
    
    //Parses out a time function from the tau value that is stored in the
    //specified attribute.
    //Because a t-curve can be a custom tanh or a custom T^2, the proper
    //function is returned.  If a negative tau is found, then
    //the time function will be a custom T^2, otherwise it will
    //custom tanh.
    //Even if no value is found in the record, a valid default TimeFunction
    //is created.
    //@returns TimeFunction: never null.
    protected static TimeFunction parseTCurve(FDSParseRecord rec, String tauKey){
        UnitDouble tau = rec.getUnitDouble(tauKey);
        return parseTCurve(rec, tau);
    }
    
    //Returns the time curve for the given tau.  If the tau value is negative,
    //then a custom T^2 curve is returned.  Otherwise, a custom TanH curve
    //is returned that has the given tau.  If no tau is given,
    //then the default time function is returned.
    protected static TimeFunction parseTCurve(FDSParseRecord rec, UnitDouble tau){
        if(tau != null){
            double val = tau.getValueNoUnit();
            // A negative tau chooses T^2 growth. The sign is removed, so the curve stores a
            // positive time; for example -300 gives TSquared(300).
            if(val < 0){
                return new TimeFunction.TSquared(tau.negate());
            }
            else{
                // Zero tau goes here too and gives a TanH curve with tau 0.
                return new TimeFunction.TanH(tau);
            }
        }
        else{
            return TimeFunction.newDefault();
        }
    }
    
    //Retrieves the input ID from the record, preferring the device ID over
    //the control ID.
    protected static String getInputID(FDSParseRecord rec, String devcIDKey, String ctrlIDKey){
        String inputID = rec.getString(devcIDKey);
        // If both are present, the device ID wins and the control ID is ignored.
        return inputID == null ? rec.getString(ctrlIDKey) : inputID;
    }
    
    //Marks the input of the sink for retrieval so that it can be
    //connected later.
    //@modifies pinConns
    protected static void markSingleInputForRetrieval(FDSParseRecord rec, ISignalSink sink, PinConnParser pinConns, String devcIDKey, String ctrlIDKey){
        //Get the id of the device or control for the input.
        String inputID = getInputID(rec, devcIDKey, ctrlIDKey);
        
        //See if there is actually an input ID that we need to deal with.
        if(inputID != null){
            // Only the ID is stored here. The pin is connected later through pinConns, after every
            // device and control has been parsed.
            pinConns.markInputForRetrieval(rec, sink.getInputPin(),
                    Arrays.asList(inputID));
        }
    }
    
    //Parses a velocity sign, returning a VelocitySign that
    //represents the information on the record.  If no velocity sign
    //is specified, then a default value of +1 is assumed.
    //@assert (rec != null)
    //@returns VelocitySign
    protected VelocitySign parseVelocitySign(FDSParseRecord rec, Integer veloIndex){
        if (veloIndex == null) {
            return VelocitySign.ALWAYS_POSITIVE;
        }
        else {
            // Codes 0..3 match the velocity sign options; any other code falls back to the default
            // with a warning.
            switch (veloIndex) {
                case 0:
                    return VelocitySign.ALWAYS_POSITIVE;
                case 1:
                    return VelocitySign.MATCH_U;
                case 2:
                    return VelocitySign.MATCH_V;
                case 3:
                    return VelocitySign.MATCH_W;
                default:
                    //Unsupported Velocity Type
                    addWarning(new FDSParseWarning(rec, 
                               String.format(Intl.intl("Unknown Velocity Index: %d"), veloIndex),
                               Intl.intl("Ignoring Velocity Index")));
                    //Return the default
                    return VelocitySign.ALWAYS_POSITIVE;
            }
        }
    }
    
    //Parses out any additional values from the record that are not supported in the
    //interface, returning them in a CustomFDSProps instance.
    //Label: key=value
    //@return CustomFDSProps: Never null... may be empty.
    protected CustomFDSProps getCustomVals(FDSParseRecord rec){
        Map<String, String> props = new LinkedHashMap<String, String>();
        FDSRenderProps renderer = new FDSRenderProps();
        
        //Go through each of the fields that are defined on the record and
        //get ones that are not supported
        Set<String> unsupported = new HashSet<String>();
        // Fills unsupported with the field names of this record type that have no matching setting
        // in the interface.
        getUnsupportedFields(rec.getType(), unsupported);
        String strval;
        for(String key : unsupported){
            Object val = rec.get(key);
            if(val == null){
                continue;   //have nothing for the field.
            }
            
            FDSRecordSpec.Field field = rec.getSpec().fields.get(key);
            if(field == null){
                continue; //need to have a specification for the field
            }
            
            //Render the value, and append the rendered value to the properties if it
            //is valid.
            strval = field.render(renderer, val);
            // Fields whose rendered text holds no usable key=value pair are dropped without
            // notice.
            collectCustomVal(props, strval);
        }
        
        //Now get all pieces of the unknown values for the record.
        for(FDSRecord.UnknownProp prop : rec.getUnknownProps()){
            // Unknown properties are added after the unsupported fields and overwrite any entry
            // with the same key. LinkedHashMap keeps the order in which keys were inserted.
            props.put(prop.key, prop.renderVal());
        }
        
        //Create a custom props instance based on the assembled values.
        return new CustomFDSProps(props);
    }
    
    private void collectCustomVal(Map<String, String> props, String renderedField){
        //If a key-value pair can be extracted, then put it in props.
        int eix = renderedField.indexOf('=');
        // Both the key and the value must be non-empty. The first '=' splits them, so the value
        // may itself contain '='.
        if(eix == -1 || eix == 0 || eix == renderedField.length() - 1){
            return; //no equal sign -- not a valid val for collection
        }
        String key = renderedField.substring(0, eix), val = renderedField.substring(eix + 1);
        assert (!key.isEmpty() && !val.isEmpty());
        props.put(key, val);
    }
}
