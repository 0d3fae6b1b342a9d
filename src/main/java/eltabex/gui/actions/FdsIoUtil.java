/*
 * Runs the pre-run model checks and builds the file paths of an FDS simulation. validateModel runs
 * a fixed list of validation rules in order, and each rule that flags objects shows its modal
 * prompt; the user's answer decides whether checking continues. getDefaultFDSInputFile places the
 * input file in a folder named after the chid beside the model file. getFDSFiles derives the
 * companion output files from an input file's base name.
 */
package eltabex.gui.actions;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.guiDialog;

public class FdsIoUtil {
    /**
     * Each of these constants is the index of the matching file in the array that getFDSFiles
     * returns.
     */
    public static final int FDSFILE_INPUT = 0;
    public static final int FDSFILE_OUTPUT = 1;
    public static final int FDSFILE_SMOKEVIEW = 2;
    public static final int FDSFILE_HRR = 3;
    public static final int FDSFILE_DEVC = 4;
    public static final int FDSFILE_CTRL = 5;

    public static boolean validateModel(EltaBex app, PyroMod pyMod, FDSRenderer.RENDER_ORIGIN callFrom) {
        // One GeomNamelistValidation instance is shared by the three nested geometry rules and is
        // not itself run as a rule.
        GeomNamelistValidation geomVal = new GeomNamelistValidation(app, pyMod);
        List<ARunFDSValidation> validationRules = Arrays.asList(
                new ExposedOverlapValidation(app, pyMod),
                new FlameConditionValidation(app, pyMod),
                new VentCollapseValidation(app, pyMod),
                new AspiratorSamplerValidation(app, pyMod),
                new MPIProcessConflictValidation(app, pyMod, callFrom),
                new DomainSealedValidation(app, pyMod),
                new Domain3DHeatTransferModelValidation(app, pyMod),
                new GeomNamelistValidation.GeomControlValidation(geomVal, app, pyMod),
                new GeomNamelistValidation.GeomHt3dValidation(geomVal, app, pyMod),
                new GeomNamelistValidation.GeomBurnAwayValidation(geomVal, app, pyMod),
                new DefaultStopTimeValidation(app, pyMod),
                new FuelMolecularWeightValidation(app, pyMod)
        );

        // Rules run in list order. A rule with nothing to flag shows no dialog. The first rule
        // whose warning the user does not choose to ignore makes the method return false, so the
        // later rules never run.
        for (ARunFDSValidation rule : validationRules) {
            Collection<IPyroObject> warnFor = rule.validateModel();
            if (!warnFor.isEmpty()) {
                guiDialog dlg = rule.getPrompt(app.getMainFrame(), warnFor.size());
                int userSelection = dlg.doModal();
                boolean ignoreWarning = (boolean)rule.getResponse(userSelection, warnFor).get();
                if (!ignoreWarning) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the default FDS input file for running EltaBex simulation <code>psmFile</code> with the
     * model's default scenario.
     */
    public static File getDefaultFDSInputFile(PyroMod pyMod, File psmFile) {
        // The chid is built from the model file name and the name of the model's default scenario.
        String chid = FDSRenderer.generateChid(
                psmFile.getName(),
                FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));
        return getDefaultFDSInputFile(psmFile, chid);
    }

    /**
     * Returns the default FDS input file for running EltaBex simulation <code>chid</code>.
     */
    public static File getDefaultFDSInputFile(File psmFile, String chid) {
        // The result is <model folder>/<chid>/<chid>.fds; for example, chid run1 gives
        // run1/run1.fds next to the model file.
        return new File(new File(psmFile.getParentFile(), chid), chid + ".fds");
    }

    public static File[] getFDSFiles(File fdsFile) {
        // Only the last extension is removed, so case.fds gives case.out, case.smv, case_hrr.csv,
        // case_devc.csv and case_ctrl.csv in the same folder.
        String basename = FilenameUtils.removeExtension(fdsFile.getName());
        return new File[]{
                fdsFile,
                new File(fdsFile.getParentFile(), basename + ".out"),
                new File(fdsFile.getParentFile(), basename + ".smv"),
                new File(fdsFile.getParentFile(), basename + "_hrr.csv"),
                new File(fdsFile.getParentFile(), basename + "_devc.csv"),
                new File(fdsFile.getParentFile(), basename + "_ctrl.csv")
        };
    }
}
