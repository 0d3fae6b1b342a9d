/*
 * Base action for exporting metadata files: a subclass supplies the menu name, tooltip, file-type
 * label, extension and a writer callback, and actionPerformed does the rest. It suggests a file
 * beside the saved model or inside its existing results directory, shows a save dialog filtered to
 * the extension, stores the chosen directory in preferences, then runs the callback and shows any
 * error. The static toArray helpers turn vectors, colors and matrices into JSON arrays for
 * subclasses.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.BiConsumer;

import javafx.stage.FileChooser;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import org.json.simple.JSONArray;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.io.fds.FDSRenderer;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;

public class ExportMetaAction extends guiAction {
    private static final long serialVersionUID = 1L;
    private final String EXT;
    private final String d_type;
    /**
     * Receives the application and the chosen file; anything it throws is caught in writeFile.
     */
    private final BiConsumer<EltaBex,File> d_writeFile;

    public ExportMetaAction(String name, String desc, String type, String ext, BiConsumer<EltaBex,File> writeFile) {
        super(name);
        putValue(SHORT_DESCRIPTION, desc);
        EXT = ext;
        d_type = type;
        d_writeFile = writeFile;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        
        File suggestFile = getSuggestFile(app.getMediator(), app.getFilename());
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                suggestFile.getName(),
                PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                null,
                false,false,false,
                new FileChooser.ExtensionFilter(d_type, "*." + EXT));
        
        final File f = chooser.showSaveDialog();
        // A null result ends the action before the directory preference is updated or anything is
        // written.
        if(f == null) return;
        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

        writeFile(app, f);
    }

    private File getSuggestFile(PyroMod pyMod, String psmSaveName) {
        if(psmSaveName == null)
            return new File(Intl.intl("untitled." + EXT));
        
        //see if we have an existing results directory
        File pyrofile = new File(psmSaveName);
        String chid = FDSRenderer.generateChid(pyrofile.getName(), FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));
        // Example: for a model saved as /work/plan.psm whose chid is plan, with extension views,
        // the suggestion is /work/plan/plan.views if /work/plan exists, otherwise
        // /work/plan.views.
        File resultsDir = new File(pyrofile.getParentFile(), chid);
        String viewFN = String.format("%s.%s", chid, EXT);
        if(resultsDir.exists())
            return new File(resultsDir, viewFN);
        else
            return new File(pyrofile.getParentFile(), viewFN);
    }
    
    private boolean writeFile(EltaBex app, File file) {
        try {
            d_writeFile.accept(app, file);
            return true;
        }catch(Throwable e) {
            guiUtil.showError(app,
                    Intl.intl("File Error"),
                    String.format(Intl.intl("Could not write file: %s"), file.getAbsolutePath()),
                    e);
            return false;
        }
    }

    protected static JSONArray toArray(Tuple3d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        arr.add(t.z);
        return arr;
    }
    
    protected static JSONArray toArray(Tuple2d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        return arr;
    }
    
    protected static JSONArray toArray(Color t) {
        JSONArray arr = new JSONArray();
        float[] comps = new float[4];
        // getComponents fills four floats, the color's own components plus alpha, each in 0 to 1,
        // so opaque red gives [1.0, 0.0, 0.0, 1.0].
        t.getComponents(comps);
        arr.add(comps[0]);
        arr.add(comps[1]);
        arr.add(comps[2]);
        arr.add(comps[3]);
        return arr;
    }
    
    protected static JSONArray toArray(Matrix4d mat) {
        JSONArray arr = new JSONArray();
        double[] row = new double[4];
        // Rows are appended in order, giving 16 values in row-major order: entries 0 to 3 are the
        // first row, 4 to 7 the second.
        for(int m=0; m<4; m++) {
            mat.getRow(m, row);
            arr.add(row[0]);
            arr.add(row[1]);
            arr.add(row[2]);
            arr.add(row[3]);
        }
        return arr;
    }
}
