/*
 * Opens a saved model file into a PyroMod, trying the current format first and then two legacy
 * readers, and reports the outcome as one of the int status codes. Each attempt reads a fresh
 * buffered stream of the whole file, checks version gates, and loads or converts the model.
 * postRead then reads the trailing view settings from the same stream and hands them to the
 * Callbacks. Conversion warnings gather in one WarningReport shared by all attempts and are shown
 * or printed at the end.
 */
package eltabex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.output.AMeasurementSet;
import eltabex.gui.actions.Actions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class OpenModel {
    /**
     * Result codes returned by openModel; TOO_OLD from one reader makes openModel try the next
     * older one.
     */
    public static final int SUCCEEDED = 0;
    public static final int CANCELLED = 1;
    public static final int TOO_OLD = 2;
    public static final int TOO_NEW = 3;
    public static final int FAILED = 4;
    public static final int UNSUPPORTED = 5;
    public static final int NO_EXIST = 6;
    
    /**
     * Each reader attempt calls this anew, so every reader starts at the file's first byte rather
     * than where the previous attempt stopped.
     */
    private static InputStream createFileStream(File f) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(f));
    }
    
    /**
     * Returns NO_EXIST without reading when the file is absent. Any Throwable from reading,
     * converting or the warnings dialog is passed to cb.setError and turned into FAILED; only a
     * NullPointerException also prints its stack trace.
     */
    public static int openModel(PyroMod pyroMod, File f, boolean showWarnings, Callbacks cb) {        
        System.out.println(String.format("Opening file: %s", f.getPath()));
        if(!f.exists()) {
            return NO_EXIST;
        }
        
        try {
            // Create the message report
            String[] infoDescriptions = new String[] {
                Intl.intl("Record"),
                Intl.intl("Action")
            };
            
            WarningReport<Warning> warnings = new WarningReport<Warning>(
                    Warning.class, 
                    Warning.getWarningInfoTypes(), 
                    infoDescriptions, WarningReport.SORT_NONE);
            
            // The current format is tried first. TOO_OLD falls through to the 2012.1 reader, and
            // TOO_OLD again falls through to the 2006.2 reader, which reports TOO_NEW when it too
            // cannot read the version.
            int result = openCurrentModel(pyroMod, createFileStream(f), f, 
                    warnings, showWarnings, cb);
            if(result == OpenModel.TOO_OLD) {
                result = openLegacyModel_2012_1(pyroMod, createFileStream(f), f, 
                        warnings, showWarnings, cb);
                if(result == OpenModel.TOO_OLD) {
                    result = openLegacyModel_2006_2(pyroMod, createFileStream(f), f, 
                            warnings, showWarnings, cb);
                }
            }
            
            // Warnings are reported whenever the chain returns normally, whatever the status;
            // showWarnings picks a modal dialog on the active frame over printing the report.
            if(!warnings.isEmpty()) {
                if(showWarnings) {
                    WarningDlg warnDlg = new WarningDlg(EltaBex.getApp().getActiveFrame(),
                            Intl.intl("File Conversion Warnings"), 
                            Intl.intl("Please review the following items in your updated model to verify proper conversion."), 
                            warnings);
                    warnDlg.doModal();
                } else {
                    System.out.println("Warnings:\n" + warnings.prepareReport());
                }
            }
            
            return result;
        } catch(Throwable t) {
            cb.setError(t);
            System.err.println(t.getMessage());
            if(t instanceof NullPointerException) {
                t.printStackTrace();
            }
            return FAILED;
        }
    }
    
    /**
     * Gates run in order: an unreadable version gives TOO_OLD, a newer one TOO_NEW, and an
     * unsupported one UNSUPPORTED unless the user confirms through cb. Only then is the model
     * read, followed by postRead on the same stream, since the view settings follow the model
     * data.
     */
    private static int openCurrentModel(PyroMod pyroMod, InputStream psmInputStream, File file, 
            WarningReport warnings, boolean showWarnings, Callbacks cb) throws Throwable
    {
        EltaBexObjectInputStream ois = null;
        try {
            ois = new EltaBexObjectInputStream(psmInputStream, false, Optional.<File>of(file));
            if(!ois.canOpenVersion()) {
                return TOO_OLD;
            }
            
            if(ois.isNewer()) {
                return TOO_NEW;
            }
            
            if(!ois.isSupported() && 
                    !cb.confirmOpenUnsupported(ois.getVersion())) {
                return UNSUPPORTED;
            }
            
            pyroMod.openModel(ois, !showWarnings);
            
            postRead(ois, ois.getVersion(), cb);
            
            return SUCCEEDED;            
        } catch(Throwable t) {
            throw t;
        } finally {
            // Closing runs on every path; a failure to close is printed and dropped so it cannot
            // replace the result or the original exception.
            if(ois != null) {
                try {
                    ois.close();
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Last reader in the chain: a version it cannot open gives TOO_NEW. cb.doBackup runs before
     * any model data is read and returns CANCELLED if it answers false. The legacy model converts
     * straight into pyroMod, with the reader's warnings copied into the shared report first.
     */
    private static int openLegacyModel_2006_2(PyroMod pyroMod, InputStream psmInputStream, File f, 
            WarningReport warnings, boolean showWarnings, Callbacks cb) throws Throwable {
        eltabex.legacy_2006_2.EltaBexObjectInputStream ois = null;
        try {
            ois = new eltabex.legacy_2006_2.EltaBexObjectInputStream(psmInputStream);
            if(!ois.canOpenVersion()) {
                return TOO_NEW;
            }
            
            if(!cb.doBackup()) {
                return CANCELLED;
            }
            
            System.out.println("Reading legacy 2006.2 file...");
            eltabex.legacy_2006_2.PyroMod data = new eltabex.legacy_2006_2.PyroMod();
            data.openModel(ois, showWarnings);
            
            // Convert the legacy model to a latest version model
            System.out.println("Converting legacy 2006.2 file...");
            File dbDir = null;
            if(Application.getApp() != null) {
                dbDir = new File(Application.getApp().getInstallDir(), "fds");
            }
            
            for(Warning warn : ois.getWarnings().getWarnings()) {
                warnings.addWarning(warn);
            }
            
            pyroMod.fromLegacy(f, dbDir, data, warnings);            
            
            postRead(ois, ois.getVersion(), cb);
            
            return SUCCEEDED;
        } catch(Throwable t) {
            t.printStackTrace();
            throw t;
        } finally {
            if(ois != null) {
                try {
                    ois.close();
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects the names of pyroMod's current appearances before reading and passes them to the
     * legacy stream. The converted model is built in a separate PyroMod, checked by
     * validateDisabledStatus, and only then copied into pyroMod with setSerialized, so conversion
     * and validation work apart from pyroMod itself.
     */
    private static int openLegacyModel_2012_1(PyroMod pyroMod, 
            InputStream psmInputStream, File file, 
            WarningReport warnings, 
            boolean showWarnings,
            Callbacks cb) 
        throws Throwable 
    {
        eltabex.legacy_2012_1.io.EltaBexObjectInputStream ois = null;
        try {
            Set<String> appearanceNames = new HashSet<>();
            for(Material mat : pyroMod.getAppearances().flatten()) {
                appearanceNames.add(mat.getName());
            }
            
            ois = new eltabex.legacy_2012_1.io.EltaBexObjectInputStream(psmInputStream, appearanceNames);
            // Same version gates as the current reader but with no unsupported-version prompt; the
            // backup is requested after them and before reading.
            if(!ois.canOpenVersion()) {
                return TOO_OLD;
            }
            
            if(ois.isNewer()) {
                return TOO_NEW;
            }
            
            if(!cb.doBackup()) {
                return CANCELLED;
            }
            
            System.out.println("Reading legacy 2012.1 file...");
            eltabex.legacy_2012_1.PyroMod data = new eltabex.legacy_2012_1.PyroMod();
            data.openModel(ois, !showWarnings);
            
            for(eltabex.legacy_2012_1.thunderheadeng.util.Warning warn : ois.getWarnings().getWarnings()) {
                // Legacy warnings are rebuilt as current Warning objects from their text and
                // action so they fit the shared report.
                warnings.addWarning(new Warning(warn.getWarning(), warn.getActionTaken()));
            }
            
            // Convert the legacy model to a latest version model
            System.out.println("Converting legacy 2012.1 file...");
            File dbDir = null;
            if(Application.getApp() != null) {
                dbDir = new File(Application.getApp().getInstallDir(), "fds");
            }
            
            PyroMod tempMod = new PyroMod(false);
            tempMod.fromLegacy(file, dbDir, data, warnings);
            
            validateDisabledStatus(tempMod, warnings);
            
            // Update the model from the deserialized model.
            pyroMod.setSerialized(tempMod);
            
            postRead(ois, ois.getVersion(), cb);
            
            return SUCCEEDED;
        } catch(Throwable t) {
            throw t;
        } finally {
            if(ois != null) {
                try {
                    ois.close();
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Re-enables each disabled object, other than measurement sets, that the dependency snapshot
     * shows as in use, and adds one warning per object. The snapshot is taken once before the
     * loop, so enabling one object does not change the in-use test for the rest.
     */
    private static void validateDisabledStatus(PyroMod pyMod, WarningReport warnings) {
        Predicate<IPyroObject> disabledOnly = new Predicate<IPyroObject>() {
            @Override public boolean test(IPyroObject o) {
                return !o.isEnabled() && !(o instanceof AMeasurementSet);
            }
        };
        
        Collection<IPyroObject> disabledObjs = 
                Hierarchy.flatten(pyMod.getMembers(), IPyroObject.class, disabledOnly); 
        
        DepSnapshot deps = pyMod.getDependencies();
        for(IPyroObject obj : disabledObjs) {
            if(Actions.isObjectInUse(pyMod, Arrays.asList(obj), deps)) {
                // Named objects are quoted by name and others fall back to their hash code; for a
                // disabled object of class X named Wall, the message reads X: "Wall" is disabled,
                // but is also in use.
                String helpfulName = obj instanceof NamedPyroObject ? "\"" + ((NamedPyroObject)obj).getName() + "\""
                        : "" + obj.hashCode();
                String msg = String.format(Intl.intl("%s: %s is disabled, but is also in use."), 
                        obj.getClass().getSimpleName(), helpfulName);
                warnings.addWarning(new Warning(msg, Intl.intl("Object enabled.")));
                obj.setEnabled(true);
            }
        }
    }
    
    /**
     * Reads the settings stored after the model in a fixed, version-dependent order that must
     * match how they were written; ver is the stream's file version. Each value is read only when
     * that version has it, and older files get defaults.
     */
    private static void postRead(ObjectInputStream ois, int ver, Callbacks cb) throws IOException, ClassNotFoundException {        
        if(ver >= 7) {
            double snapSpacing = ois.readDouble();
            cb.setSnapToSpacing(snapSpacing);
        }
        
        // Defaults to shown; only versions 11 to 154 store the flag, which is applied to the
        // filters further down.
        boolean showBgImagesIsSelected = true;
        if(ver >= 11 && ver < 155) {
            showBgImagesIsSelected = ois.readBoolean();
        }
        
        // 1 = global snapping, 2 = grid snapping
        int snapper = 1;
        // A 2006.2 stream at version 18 or later reads a Grid here, with null meaning global
        // snapping; if its version is above 19, the block below also reads and sets snapper.
        if(ver >= 18 && ois instanceof eltabex.legacy_2006_2.EltaBexObjectInputStream) {
            // Legacy 2006.2 files store the snapping grid as an object.
            Grid snappingGrid = (Grid)ois.readObject();
            snapper = snappingGrid == null ? 1 : 2;
        }
        
        if(ver > 19) {
            // 2012.1 files below version 29 store a legacy Grid object, with null meaning global
            // snapping; any other stream above version 19 stores the snapper number directly. For
            // example, a 2012.1 file at version 25 reads a Grid, while one at version 30 reads an
            // int.
            if(ois instanceof eltabex.legacy_2012_1.io.EltaBexObjectInputStream &&
                    ((eltabex.legacy_2012_1.io.EltaBexObjectInputStream)ois).getVersion() < 29) {
                eltabex.legacy_2012_1.domain.Grid legGrid = (eltabex.legacy_2012_1.domain.Grid)ois.readObject();
                snapper = legGrid == null ? 1 : 2;
            } else {
                snapper = ois.readInt();
            }
        }
        
        cb.setActiveSnapper(snapper);
        
        // Files from version 93 on store the view filters; older ones use these defaults.
        ModelView.ModelViewFilterProps mvFilters = new ModelView.ModelViewFilterProps(EnumSet.of(
            ModelView.Filter.OBSTRUCTIONS,
            ModelView.Filter.HOLES,
            ModelView.Filter.VENTS,
            ModelView.Filter.INIT,
            ModelView.Filter.PARTCLOUDS,
            ModelView.Filter.DEVICES,
            ModelView.Filter.STATISTICS,
            ModelView.Filter.SLICES,
            ModelView.Filter.BGIMAGES,
            ModelView.Filter.LABELS));
        if(ver >= 93) {
            mvFilters = (ModelView.ModelViewFilterProps)ois.readObject();
        }
                
        // Before version 155 the separately stored flag overrides BGIMAGES in the filters, whether
        // they were read or defaulted: at version 100 a stored false removes it. From 155 on, the
        // filters are used exactly as read.
        if(ver < 155 && showBgImagesIsSelected) {
            mvFilters.flags.add(ModelView.Filter.BGIMAGES);
        } else if(ver < 155) {
            mvFilters.flags.remove(ModelView.Filter.BGIMAGES);
        }
        
        cb.setModelViewFilters(mvFilters);
    }
    
    /**
     * Caller hooks: doBackup and confirmOpenUnsupported decide whether a legacy or unsupported
     * file is opened. The setters receive the view settings read by postRead, and setError gets
     * any Throwable caught in openModel.
     */
    public interface Callbacks {
        void setError(Throwable error);
        boolean doBackup();
        void setSnapToSpacing(double spacing);
        void setActiveSnapper(int snapper);
        void setModelViewFilters(ModelView.ModelViewFilterProps filters);
        boolean confirmOpenUnsupported(int version);
    }
}
