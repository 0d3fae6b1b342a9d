/*
 * Parses one text record of the form TYPE KEY=value KEY=value ... into a type name plus an
 * insertion-ordered map of keys to typed values, and reads those values back with defaults and
 * range checks. Building from a string runs parseRecord, which tokenizes the text, rejoins quoted
 * strings, and sends each value through putValue to become a Boolean, a String or a Double. The
 * inner PropHash map turns a second put on the same key into a Vector, so keys given several
 * values come back as lists. The extract methods expect one stored value per key and throw
 * FDSRecordFormatException when a value is out of range or is required but absent. The many
 * constants name record types, keys, simulation choices and default values.
 */
package eltabex.legacy_2006_2.io;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.DoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.IntValueRange;

public class FDSInputRecord implements java.io.Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Key and record-type names as they appear in the text, used with getValue, setValue and the
     * extract methods; several share one spelling (for example "XYZ", "LABEL", "DTSAM") because
     * the key belongs to a different record type.
     */
    public static final String BNDF = "BNDF";
    public static final String BNDF_QUANTITY = "QUANTITY";
    public static final String BNDF_DTSAM = "DTSAM";
    public static final String PDIM = "PDIM";
    public static final String XBAR0 = "XBAR0";
    public static final String YBAR0 = "YBAR0";
    public static final String ZBAR0 = "ZBAR0";
    public static final String XBAR = "XBAR";
    public static final String YBAR = "YBAR";
    public static final String ZBAR = "ZBAR";
    public static final String GRID = "GRID";
    public static final String IBAR = "IBAR";
    public static final String JBAR = "JBAR";
    public static final String KBAR = "KBAR";
    public static final String TRNX = "TRNX";
    public static final String TRNY = "TRNY";
    public static final String TRNZ = "TRNZ";
    public static final String CC = "CC";
    public static final String PC = "PC";
    public static final String MESH_NUMBER = "MESH_NUMBER";
    public final static String IDERIV = "IDERIV";
    public static final String HEAD_CHID = "CHID";
    public static final String HEAD_TITLE = "TITLE";
    public static final String HEAD = "HEAD";
    public static final String HEAT = "HEAT";
    public static final String HEAT_XYZ = "XYZ";
    public static final String HEAT_RTI = "RTI";
    public static final String HEAT_ACTIVATION_TEMP = "ACTIVATION_TEMPERATURE";
    public static final String HEAT_LABEL = "LABEL";
    public static final String SMOD = "SMOD";
    public static final String SMOD_XYZ = "XYZ";
    public static final String SMOD_LENGTH = "LENGTH";
    public static final String SMOD_ALPHA_C = "ALPHA_C";
    public static final String SMOD_BETA_C = "BETA_C";
    public static final String SMOD_ALPHA_E = "ALPHA_E";
    public static final String SMOD_BETA_E = "BETA_E";
    public static final String SMOD_ACTIVATION_OBS = "ACTIVATION_OBSCURATION";
    public static final String SMOD_LABEL = "LABEL";
    public static final String ISOF = "ISOF";
    public static final String ISOF_QUANTITY = "QUANTITY";
    public static final String ISOF_VALUE = "VALUE(";
    public static final String ISOF_DTSAM = "DTSAM";
    public static final String ALL = "ALL";
    public static final String DATABASE_RECORD = "DATABASE_RECORD";
    public static final String MISC = "MISC";
    public static final String DNS = "DNS";
    public static final String DB_FILE = "DATABASE";
    public static final String DB_DIR = "DATABASE_DIRECTORY";
    public static final String SURF_DEFAULT = "SURF_DEFAULT";
    public static final String REACTION = "REACTION";
    public static final String TEMP_AMBIENT = "TMPA";
    public static final String TEMP_OUTSIDE = "TMPO";
    public static final String INIT_VEL_X = "U0";
    public static final String INIT_VEL_Y = "V0";
    public static final String INIT_VEL_Z = "W0";
    public static final String NUM_FRAMES = "NFRAMES";
    public static final String AUTOMATIC_Z = "AUTOMATIC_Z";
    public static final String SUPPRESSION = "SUPPRESSION";
    public static final String CHARACTERISTIC_VELOCITY = "CHARACTERISTIC_VELOCITY";
    public static final String GAUGE_TEMPERATURE = "GAUGE_TEMPERATURE";
    public final static String BACKGROUND_SPECIES = "BACKGROUND_SPECIES";
    public static final String BAROCLINIC = "BAROCLINIC";
    public static final String CSMAG = "CSMAG";
    public static final String DENSITY = "DENSITY";
    public static final String DT0DZ = "DT0DZ";
    public static final String DTCORE = "DTCORE";
    public static final String DTSPAR = "DTSPAR";
    public static final String GVEC = "GVEC";
    public static final String ISOTHERMAL = "ISOTHERMAL";
    public static final String INCOMPRESSIBLE = "INCOMPRESSIBLE";
    public static final String PR = "PR";
    public static final String PINF = "PINF";
    public static final String POROUS_FLOOR = "POROUS_FLOOR";
    public static final String RADIATION = "RADIATION";
    public static final String RESTART = "RESTART";
    public static final String SC = "SC";
    public static final String SMOKE3D = "SMOKE3D";
    public static final String TEXTURE_ORIGIN = "TEXTURE_ORIGIN";
    public static final String LEAK_AREA = "LEAK_AREA";
    public static final String DTSAM_PART = "DTSAM_PART";
    public static final String DTPAR = "DTPAR";
    public static final String NPPS = "NPPS";
    public static final String MAXIMUM_DROPLETS = "MAXIMUM_DROPLETS";
    public static final String RENDER_FILE = "RENDER_FILE";

    /**
     * Choice codes for the simulation type; DEF_SIMTYPE selects SIMTYPE_LES.
     */
    public static final int SIMTYPE_LES = 0;
    public static final int SIMTYPE_DNS = 1;

    /**
     * Choice codes for the baroclinic setting; the DEF_BAROCLINIC_LES and DEF_BAROCLINIC_DNS
     * defaults pick one per simulation type.
     */
    public static final int BAROCLINIC_NEGLECT = 0;
    public static final int BAROCLINIC_RESTORE = 1;

    // Default values
    public static final UnitDouble DEF_CHARACTERISTIC_VELOCITY = new UnitDouble(1, FdsSISystem.getInstance()
            .getVelocityUnit());
    /**
     * Defaults carrying units are built when the class is initialised, each taking its unit from
     * the shared FdsSISystem instance.
     */
    public static final UnitDouble DEF_GAUGE_TEMPERATURE = new UnitDouble(20, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_AMBIENT_TEMP = new UnitDouble(20, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_OUTSIDE_TEMP = new UnitDouble(20, FdsSISystem.getInstance().getTempUnit());
    public static final UnitDouble DEF_AMBIENT_PRESSURE = new UnitDouble(101325, FdsSISystem.getInstance()
            .getAmbientPressureUnit());
    public static final UnitPoint3D DEF_INIT_VEL = new UnitPoint3D(0, 0, 0, FdsSISystem.getInstance().getVelocityUnit());
    public static final int DEF_BAROCLINIC_LES = BAROCLINIC_NEGLECT;
    public static final int DEF_BAROCLINIC_DNS = BAROCLINIC_RESTORE;
    public static final double DEF_CSMAG = 0.2;
    public static final UnitDouble DEF_DT0DZ = new UnitDouble(-0.0097, FdsSISystem.getInstance().getAtmGradUnit());
    public static final UnitDouble DEF_DTPAR = new UnitDouble(0.05, FdsSISystem.getInstance().getTimeUnit());
    public static final UnitDouble DEF_DTSPAR = new UnitDouble(0.05, FdsSISystem.getInstance().getTimeUnit());
    public static final UnitPoint3D DEF_GVEC = new UnitPoint3D(0, 0, -9.81, FdsSISystem.getInstance().getAccelUnit());
    public static final boolean DEF_ISOTHERMAL = false;
    public static final boolean DEF_RADSOLVEROFF = false;
    public static final boolean DEF_INCOMPRESSIBLE = false;
    public static final double DEF_PR = 0.5;
    public static final boolean DEF_POROUS_FLOOR = true;
    public static final boolean DEF_RADIATION = true;
    public static final boolean DEF_RESTART = false;
    public static final double DEF_SC = 0.5;
    public static final boolean DEF_SMOKE3D = true;
    public static final UnitDouble DEF_NPPS = new UnitDouble(100000, FdsSISystem.getInstance().getTimeUnit());
    public static final int DEF_MAXIMUM_DROPLETS = 500000;
    public static final int DEF_NUM_FRAMES = 1000;
    public static final boolean DEF_SUPPRESSION = true;
    public static final boolean DEF_AUTOMATIC_Z = true;
    public static final int DEF_SIMTYPE = SIMTYPE_LES;

    public static final String OBST = "OBST";
    public static final String HOLE = "HOLE";
    public static final String COORDS = "XB";
    public static final String SURF1 = "SURF_ID";
    public static final String SURF3 = "SURF_IDS";
    public static final String SURF6 = "SURF_ID6";
    public static final String GRID_WALL = "CB";
    public static final String PBX = "PBX";
    public static final String PBY = "PBY";
    public static final String PBZ = "PBZ";
    public static final String RGB = "RGB";
    public static final String COLOR = "COLOR";
    public static final String T_CREATE = "T_CREATE";
    public static final String T_REMOVE = "T_REMOVE";
    public static final String HEAT_CREATE = "HEAT_CREATE";
    public static final String HEAT_REMOVE = "HEAT_REMOVE";
    public static final String PERMIT_HOLE = "PERMIT_HOLE";
    public static final String SAWTOOTH = "SAWTOOTH";
    public static final String THICKEN = "THICKEN";
    public static final String INIVS_COLOR = "INVISIBLE";
    public static final String PART = "PART";
    public static final String PART_ID = "ID";
    public static final String PART_DENSITY = "DENSITY";
    public static final String PART_VAPTEMP = "VAPORIZATION_TEMPERATURE";
    public static final String PART_MELTTEMP = "MELTING_TEMPERATURE";
    public static final String PART_SPECIFICHEAT = "SPECIFIC_HEAT";
    public static final String PART_HEATVAP = "HEAT_OF_VAPORIZATION";
    public static final String PART_DIAMETER = "DIAMETER";
    public static final String PART_GAMMAD = "GAMMA_D";
    public static final String PART_MASSLESS = "MASSLESS";
    public static final String PART_STATIC = "STATIC";
    public static final String PART_FUEL = "FUEL";
    public static final String PART_HEATCOMBUST = "HEAT_OF_COMBUSTION";
    public static final String PART_WATER = "WATER";
    public static final String PART_SAMPLE = "SAMPLING_FACTOR";
    public static final String PART_QUANTITY = "QUANTITY";
    public static final String PART_INITDROP = "NUMBER_INITIAL_DROPLETS";
    public static final String PART_MASSVOL = "MASS_PER_VOLUME";
    public static final String PART_DROPSEC = "DROPLETS_PER_SECOND";
    public static final String PART_AGE = "AGE";
    public static final String PART_INITTEMP = "INITIAL_TEMPERATURE";
    public static final String PIPE = "PIPE";
    public static final String PIPE_DELAY = "DELAY";
    public static final String PIPE_PRESSURE = "PRESSURE";
    public static final String PL3D = "PL3D";
    public static final String PL3D_QUANTITIES = "QUANTITIES";
    public static final String PL3D_DTSAM = "DTSAM";
    public static final String PL3D_WRITE_XYZ = "WRITE_XYZ";
    public static final String RAMP = "RAMP";
    public static final String RAMP_ID = "ID";
    public static final String RAMP_T = "T";
    public static final String RAMP_F = "F";
    public static final String REAC = "REAC";
    public static final String REAC_ID = "ID";
    public static final String SLCF = "SLCF";
    public static final String SLCF_QUANTITY = "QUANTITY";
    public static final String SLCF_VECTOR = "VECTOR";
    public static final String SLCF_CB = "CB";
    public static final String SLCF_DTSAM = "DTSAM";
    public static final String SLCF_K_HIGH = "K_HIGH";
    public static final String SLCF_K_LOW = "K_LOW";
    public static final String SLCF_MESH_NUMBER = "MESH_NUMBER";
    public static final String SLCF_WRITE_XYZ = "WRITE_XYZ";
    public static final String SLCF_XB = "XB";
    public static final String SPRK = "SPRK";
    public static final String SPRK_LABEL = "LABEL";
    public static final String SPRK_MAKE = "MAKE";
    public static final String SPRK_ORIENTATION = "ORIENTATION";
    public static final String SPRK_PART_ID = "PART_ID";
    public static final String SPRK_ROTATION = "ROTATION";
    public static final String SPRK_T_ACTIVATE = "T_ACTIVATE";
    public static final String SPRK_T_DEACTIVATE = "T_DEACTIVATE";
    public static final String SPRK_XYZ = "XYZ";
    public static final String SURF = "SURF";
    public static final String THCP = "THCP";
    public static final String THCP_COORDS = "XYZ";
    public static final String THCP_QUANTITY = "QUANTITY";
    public static final String THCP_LABEL = "LABEL";
    public static final String THCP_DEPTH = "DEPTH";
    public static final String THCP_DIAMETER = "DIAMETER";
    public static final String THCP_DTSAM = "DTSAM";
    public static final String THCP_EMISSIVITY = "EMISSIVITY";
    public static final String THCP_K_HIGH = "K_HIGH";
    public static final String THCP_K_LOW = "K_LOW";
    public static final String THCP_XB = "XB";
    public static final String THCP_IOR = "IOR";
    public static final String TIME = "TIME";
    public static final String TWFIN = "TWFIN";
    public static final String DT = "DT";
    public static final String SYNCHRONIZE = "SYNCHRONIZE";
    public static final UnitDouble DEF_TWFIN = new UnitDouble(1, FdsSISystem.getInstance().getTimeUnit());
    public static final String VENT = "VENT";
    public static final String VENT_T_CLOSE = "T_CLOSE";
    public static final String VENT_T_OPEN = "T_OPEN";
    public static final String VENT_T_ACTIVATE = "T_ACTIVATE";
    public static final String VENT_T_DEACTIVATE = "T_DEACTIVATE";
    public static final String VENT_HEAT_ACTIVATE = "HEAT_ACTIVATE";
    public static final String VENT_HEAT_DEACTIVATE = "HEAT_DEACTIVATE";
    public static final String VENT_IOR = "IOR";
    public static final String RADI = "RADI";
    public static final String ANGLE_INCREMENT = "ANGLE_INCREMENT";
    public static final String CH4_BANDS = "CH4_BANDS";
    public static final String KAPPA0 = "KAPPA0";
    public static final String NMIEANG = "NMIEANG";
    public static final String NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";
    public static final String PATH = "PATH";
    public static final String RADTMP = "RADTMP";
    public static final String TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";
    public static final String WIDE_BAND_MODEL = "WIDE_BAND_MODEL";

    /**
     * Record type, taken from the first token by parseRecord; it stays null when the text holds no
     * key/value pairs.
     */
    private String d_type;

    private String d_comment;

    /**
     * Keys in the order they were first seen, each mapped to a Boolean, String, Double, a Vector
     * of those, or null for a key given no value.
     */
    private PropHash d_properties;

    // debug information can be kept about the record but
    // not written in output
    private transient FDSInputRecordDebugInfo d_debugInfo = null;

    /**
     * Only stored and returned here; it is 0 until setNumDecimals is called.
     */
    private int d_numDecimals;

    private PyroMod d_pyroMod;

    /**
     * Creates an empty record with no type and no keys, for filling in through setType and
     * setValue.
     */
    public FDSInputRecord() {
        d_properties = new PropHash();
    }

    public FDSInputRecord(String record) throws FDSRecordFormatException {
        // The cast picks the (String, String) constructor; a bare null would match both
        // two-argument constructors and fail to compile.
        this(record, (String) null);
    }

    public FDSInputRecord(String record, FDSInputRecordDebugInfo debugInfo) throws FDSRecordFormatException {
        // Passes a null comment and keeps the debug info.
        this(record, null, debugInfo);
    }

    public FDSInputRecord(String record, String comment) throws FDSRecordFormatException {
        this();

        d_comment = comment;

        // The comment is set first, so it is already on the record if parsing throws.
        parseRecord(record);
    }

    public FDSInputRecord(String record, String comment, FDSInputRecordDebugInfo debugInfo)
            throws FDSRecordFormatException {
        this();

        d_comment = comment;
        // Debug info is attached before parsing, so the record handed to any
        // FDSRecordFormatException raised in parseRecord already carries it.
        d_debugInfo = debugInfo;

        parseRecord(record);
    }

    public void setNumDecimals(int num) {
        d_numDecimals = num;
    }

    public int getNumDecimals() {
        return d_numDecimals;
    }

    private void parseRecord(String record) throws FDSRecordFormatException {
        // Delimiters are returned as tokens so that quotes can be seen and the spaces, commas and
        // other separators inside a quoted string can be put back into it.
        StringTokenizer strTok = new StringTokenizer(record, " ,=\n\r\t\'", true);
        Vector tokens = new Vector();

        tokEater: while (strTok.hasMoreTokens()) {
            String curr = strTok.nextToken();
            // An opening quote starts a string: every token up to the closing quote, delimiters
            // and "=" included, is joined and stored as one token that keeps its quotes.
            if (curr.equals("\'")) {
                StringBuffer concatString = new StringBuffer();
                String innerCurr = "";
                try {
                    while (true) {
                        innerCurr = strTok.nextToken();
                        if (innerCurr.equals("\'")) {
                            // end of string
                            tokens.add("\'" + concatString.toString() + "\'");
                            // Jumps to the outer loop so scanning carries on after the closing
                            // quote.
                            continue tokEater;
                        } else {
                            concatString.append(innerCurr);
                        }
                    }
                } catch (NoSuchElementException e) {
                    // assert that the tokens exist
                    if (tokens.size() > 0) {
                        // Even when a string is left open, the type is set if any token was read,
                        // so the exception's record names its record type.
                        d_type = (String) tokens.get(0);
                    }
                    throw new FDSRecordFormatException(this, "Unterminated string constant");
                }
            } else if (!isDelimTok(curr)) {
                // Separators are dropped here, but "=" is kept, since parsing below tells keys
                // from values by the "=" that follows a key.
                tokens.add(curr);
            }
        }

        // Text counts as a record only if it has more than three tokens and the third is "=", so
        // token 1 is always a key and currKey is set before any value is stored. For example "HEAD
        // CHID='room'" gives HEAD, CHID, =, 'room' and is parsed, while "HEAD CHID=" has only
        // three tokens and leaves the record empty and untyped.
        if (tokens.size() <= 3 || !tokens.get(2).toString().equals("=")) {
            // records without key/value pairs are ignored
        }
        else{
            // First token is the type of the record
            d_type = (String) tokens.get(0);

            String curr = null;
            String next = null;
            String currKey = null;
            // The loop stops one short of the end so that tokens.get(i + 1) never overruns. For
            // "HEAD CHID='room' TITLE='a b'" it registers CHID, stores "room" for it, registers
            // TITLE, and ends with next holding 'a b' for the step below.
            for (int i = 1; i < tokens.size() - 1; i++) {
                curr = (String) tokens.get(i);
                next = (String) tokens.get(i + 1);

                // a token followed by "=" is a key, any other token is a value
                // of the current key
                if (!curr.equals("=")) {
                    if (next.equals("=")) {
                        currKey = curr;
                        // The key is registered with a null value, which fixes its place in the
                        // map; PropHash then treats the first real value as a plain set rather
                        // than starting a list.
                        d_properties.put(currKey);
                    } else {
                        // Each further token before the next key goes to the same key, so XB=0,1,2
                        // stores three Doubles that PropHash gathers into a Vector.
                        putValue(currKey, curr);
                    }
                }
            }

            // Need to handle the last one
            putValue(currKey, next);
        }
    }

    /**
     * Conversion order matters: .TRUE. and .FALSE. in any case become Booleans, then a quoted
     * string loses its quotes, then a number parse is tried, and anything else is kept as the raw
     * text. For example "5" becomes Double 5.0, 'abc' becomes abc and FIRE stays FIRE.
     */
    private void putValue(String key, String value) {
        if (value.compareToIgnoreCase(".TRUE.") == 0) {
            d_properties.put(key, Boolean.TRUE);
        } else if (value.compareToIgnoreCase(".FALSE.") == 0) {
            d_properties.put(key, Boolean.FALSE);
        } else if ((value.length() > 1) && (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')) {
            d_properties.put(key, value.substring(1, value.length() - 1));
        } else {

            try {
                Double d = Double.parseDouble(value);
                d_properties.put(key, d);
            } catch (NumberFormatException e) {
                // Text that is not a number, such as an unquoted name, is stored unchanged as a
                // String.
                d_properties.put(key, value);
            }
        }
    }

    // Is this token a delimiter?
    private boolean isDelimTok(String tok) {
        return (tok.equals(" ") || tok.equals(",") || tok.equals("\n") || tok.equals("\r") || tok.equals("\t"));
    }

    public void setType(String type) {
        d_type = type;
    }

    public String getType() {
        return d_type;
    }

    public String[] getKeys() {
        // Keys come back in first-insertion order, the same order getValues uses, so index m of
        // each array refers to the same entry.
        return (String[]) d_properties.keySet().toArray(new String[d_properties.size()]);
    }

    public Object[] getValues() {
        // A key given several values appears here as one Vector, not as separate entries.
        return d_properties.values().toArray();
    }

    public Object getValue(String key) {
        return d_properties.get(key);
    }

    public void setValue(String key, Object value) {
        // This goes through PropHash, so on a key that already has a value it adds to a list
        // instead of replacing; call removeValue first to replace a value.
        d_properties.put(key, value);
    }

    public boolean removeValue(String key) {
        // Returns false both when the key is absent and when it is present with a null value,
        // though the key is removed in the second case too.
        return (d_properties.remove(key) != null);
    }

    @Override
    public Object clone() {
        // The copy holds the comment, type and key/value pairs, added in the original key order.
        FDSInputRecord newFile = new FDSInputRecord();
        newFile.setComment(this.getComment());
        newFile.setType(this.getType());
        String[] keys = getKeys();
        Object[] values = getValues();

        for (int m = 0; m < keys.length; ++m) {
            // The new record starts with no keys, so each setValue is a plain set and a list value
            // stays one list rather than being nested.
            newFile.setValue(keys[m], values[m]);
        }

        return newFile;
    }

    public String getComment() {
        return d_comment;
    }

    public void setComment(String comment) {
        d_comment = comment;
    }

    /**
     * Map that never overwrites a non-null value: repeated puts on a key build a list of all the
     * values given.
     */
    class PropHash extends LinkedHashMap implements Serializable {
        static final long serialVersionUID = 1L;

        public void put(String key) {
            // Stores null, which marks the key as present without a value.
            this.put(key, null);
        }

        public void put(String key, Object value) {
            // A key mapped to null and an absent key both read as null here, so either gets a
            // plain set.
            Object existingValue = get(key);

            if (existingValue == null) {
                // no value currently exist so just set.
                super.put(key, value);
            } else {
                // a value already exists.
                if (existingValue instanceof Collection) {
                    // A list already exists so just add the value to the
                    // existing list.
                    ((Collection) existingValue).add(value);
                } else {
                    // A list does not exist so lets create one and add the
                    // existing value and the new value.
                    Vector vec = new Vector();
                    vec.add(existingValue);
                    vec.add(value);
                    // The Vector keeps the older value first, so list order follows input order.
                    super.put(key, vec);
                }
            }
        }
    }

    public FDSInputRecordDebugInfo getDebugInfo() {
        return d_debugInfo;
    }

    /**
     * @return true if there are no record values
     */
    public boolean empty() {
        // True for a record built with the no-argument constructor or from text that had no
        // key/value pairs.
        return d_properties.size() == 0;
    }

    public double extractDouble(String valueKey, double defaultValue, DoubleValueRange range)
            throws ClassCastException, FDSRecordFormatException {
        // Absent values fall back to the default instead of throwing.
        return extractDouble(valueKey, defaultValue, range, true);
    }

    public double extractDouble(String valueKey, double defaultValue, DoubleValueRange range, boolean useDefIfNoValue)
            throws ClassCastException, FDSRecordFormatException {
        // The cast throws ClassCastException when the key holds a Boolean, a String or a list of
        // values.
        Double D = (Double) getValue(valueKey);
        double d = defaultValue;
        if (D != null) {
            // Only a value found in the record is range-checked; a returned default is never
            // checked.
            if (range != null && !range.checkValue(D)) {
                throw new FDSRecordFormatException(this, valueKey + " must be " + range.describeRange() + ".");
            }
            d = D.doubleValue();
        } else if (!useDefIfNoValue) {
            // With useDefIfNoValue false, a missing key or a key given no value is an error
            // instead of falling back.
            throw new FDSRecordFormatException(this, valueKey + " must be specified.");
        }
        return d;
    }

    public UnitDouble extractDouble(String valueKey, Unit unit, UnitDouble defaultValue, UnitDoubleValueRange range)
            throws ClassCastException, FDSRecordFormatException {
        // Absent values fall back to the default instead of throwing.
        return extractDouble(valueKey, unit, defaultValue, range, true);
    }

    public UnitDouble extractDouble(String valueKey, Unit unit, UnitDouble defaultValue, UnitDoubleValueRange range,
            boolean useDefIfNoValue) throws ClassCastException, FDSRecordFormatException {
        Double D = (Double) getValue(valueKey);
        UnitDouble val = defaultValue;
        if (D != null) {
            // The stored number is taken to be already in the given unit and is wrapped as-is,
            // before the range check, so the range sees the unit too.
            val = new UnitDouble(D.doubleValue(), unit);
            if (range != null && !range.checkValue(val)) {
                throw new FDSRecordFormatException(this, valueKey + " must be " + range.describeRange() + ".");
            }
        } else if (!useDefIfNoValue) {
            throw new FDSRecordFormatException(this, valueKey + " must be specified.");
        }
        // When nothing is stored, the default UnitDouble is returned as passed, with its own unit,
        // and it is not range-checked.
        return val;
    }

    public int extractInt(String valueKey, int defaultValue, IntValueRange range) throws ClassCastException,
            FDSRecordFormatException {
        // Absent values fall back to the default instead of throwing.
        return extractInt(valueKey, defaultValue, range, true);
    }

    public int extractInt(String valueKey, int defaultValue, IntValueRange range, boolean useDefIfNoValue)
            throws ClassCastException, FDSRecordFormatException {
        Double D = (Double) getValue(valueKey);
        int i = defaultValue;
        if (D != null) {
            // The number is truncated toward zero before both the range check and the return, so
            // 3.7 is checked and returned as 3 and -3.7 as -3.
            if (range != null && !range.checkValue(Integer.valueOf(D.intValue()))) {
                throw new FDSRecordFormatException(this, valueKey + " must be " + range.describeRange() + ".");
            }
            i = D.intValue();
        } else if (!useDefIfNoValue) {
            // With useDefIfNoValue false, a missing key or a key given no value is an error.
            throw new FDSRecordFormatException(this, valueKey + " must be specified.");
        }
        return i;
    }

    public boolean extractBoolean(String valueKey, boolean defaultValue) throws ClassCastException {
        // There is no range check and no error for a missing key; a key holding anything other
        // than a single Boolean throws ClassCastException.
        Boolean B = (Boolean) getValue(valueKey);
        boolean b = defaultValue;
        if (B != null) {
            b = B.booleanValue();
        }
        return b;
    }

}
