/*
 * Writes a Smokeview INI file for the current model. actionPerformed first picks a default name:
 * when the selected run action is an FDS run and the model is saved, it derives that run's chid
 * and directory, uses the matching INI name and notes whether a ge1 file is already there;
 * otherwise the application suggests one. After the save dialog it takes mesh bounds from an SMV
 * file with the chosen file's base name, falls back to the union of the model's grids, and passes
 * the bounds, the rendered objects and preference flags to INIWriter. Any failure is shown in an
 * error dialog, and the wait cursor is restored in every case.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.swing.Action;

import org.apache.commons.io.FilenameUtils;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.INIWriter;
import eltabex.io.fds.SMVReader;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

public class ExportSmokeINIFileAction extends guiAction {
    private static final long serialVersionUID = -4705790355070523899L;
    
    public ExportSmokeINIFileAction() {
        super(Intl.intl("Smokeview INI..."));
        putValue(SHORT_DESCRIPTION, Intl.intl("Writes the Smokeview INI file"));
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        EltaBex app = EltaBex.getApp();
        PyroMod domain = EltaBex.getApp().getMediator();
        
        File defFile = null;
        // Stays false unless a run action supplies the directory to check; the value is passed
        // straight to the INI writer.
        boolean ge1Exists = false;
        
        Action action = app.getFDSRunDropdown().getSelectedAction();
        //do a few intermediate steps so we can check for other output files
        if(action instanceof RunFdsActions.ARunFDSAction && app.getFilename() != null) {
            File fdsFile = ((RunFdsActions.ARunFDSAction)action).getFdsInputFile(new File(app.getFilename()), domain);
            // The chid is the FDS input file name without its extension, for example room.fds
            // gives room, and Filenames derives the INI and ge1 names from it in the input file's
            // directory.
            String chid = FilenameUtils.removeExtension(fdsFile.getName());
            FDSRenderer.Filenames filenames = new FDSRenderer.Filenames(fdsFile.getParentFile(), chid);
            defFile = new File(filenames.dir, filenames.ini);
            ge1Exists = new File(filenames.dir, filenames.ge1).exists();
        }
        
        if(defFile == null)
            defFile = app.suggestFile("ini");
            
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                defFile.getName(),
                PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                null,
                false,false,false,
                FileFilters.EXT_FILTER_SMOKEVIEW_INI);
        
        final File f = chooser.showSaveDialog();
        if(f == null) return;
        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
        
        //if there's a corresponding SMV file, use it for grid bounds instead
        File smvFile = new File(FilenameManager.changeExtension(f.getAbsolutePath(), "smv"));
        
        app.beginWaitCursor();
        try {
            FDS6Renderer renderer = new FDS6Renderer(
                    domain,
                    app.getFDSRenderProps(),
                    FDSRenderer.RENDER_ORIGIN.DEFAULT);
            
            Collection<? extends IPyroObject> objs = renderer.collectPyroObjects();
            AABox meshBounds = null;
            
            try(InputStream in  = new BufferedInputStream(new FileInputStream(smvFile))) {
                SMVReader smv = new SMVReader();
                SMVReader.SMVInfo si = smv.read(in);
                
                // An SMV file with no meshes leaves meshBounds null, so the grid fallback below
                // applies.
                if(!si.meshes.isEmpty()) {
                    meshBounds = new AABox();
                    for(SMVReader.MeshInfo mi : si.meshes)
                        meshBounds.add(mi.bounds);

                    //debugging
                    System.out.printf("Using mesh bounds in SMV file, %s%n%s%n", smvFile.getAbsolutePath(), meshBounds);
                }
            }catch(Throwable t) {
                //not a big deal, bounds fall back to the model grids
                t.printStackTrace();
                meshBounds = null;
            }
            
            if(meshBounds == null) {
                meshBounds = new AABox();
                // Bounds become the union of every Grid found in the collected objects, which also
                // covers an SMV file that is absent or unreadable.
                for(Grid g : Hierarchy.flatten(objs, Grid.class))
                    meshBounds.add(g.getBounds());
                meshBounds.ensureValidSize(5, 5);//enforce a minimum bounds size
            }
            
            try(OutputStream out = new BufferedOutputStream(new FileOutputStream(f))){
                INIWriter writer = new INIWriter(meshBounds);
                writer.write(out, ge1Exists,
                        PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1),
                        !PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS),
                        objs);
            }
        }catch(Throwable exc){
            PyroGuiUtil.showError(
                EltaBex.getApp(),
                Intl.intl("File Error"),
                Intl.intl("Could not write INI file"),
                exc);
        }finally{
            // Runs whether the write succeeded or failed, so the wait cursor started above is
            // never left on.
            app.endWaitCursor();
        }
    }
}
