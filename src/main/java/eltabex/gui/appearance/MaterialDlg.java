/*
 * Supplies the actions of a material database dialog: creating a blank material, importing image
 * files as textured materials, removing the selection or every unused local material, and
 * committing edited attributes. Each action wraps its work in a one-time task and runs it through
 * the mediator's task manager with the current tool retained. The create and import actions
 * collect exceptions inside the task and show the first one after exec returns. That report can
 * only appear if the task has finished by the time exec returns. The image button listener is the
 * shared singleton, so chosen texture locations persist across dialog instances.
 */
package eltabex.gui.appearance;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.PyroTaskManager;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Task;

/**
 * MaterialDlg provides an interface for selecting and modifying the properties of a particular material.
 */
public class MaterialDlg extends AMaterialDialog<Material, MaterialDB> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param parent
     * @param title
     * @param texDB the source database for this dialog
     * @param init the initial choice, if any
     * @param includeNull if true, allow the user to not choose any texture
     */
    public MaterialDlg(final JFrame parent, final String title, final MaterialDB texDB, final Material init,
                       final boolean includeNull) {
        // The base dialog receives the mediator's event source and Material.class, together with
        // the database, the initial choice and the null option.
        super(parent, title, EltaBex.getApp().getMediator().getEvents(), Material.class, texDB, init, includeNull);
    }

    protected void actionNew(final ActionEvent e) {
        if (!preSave()) return;

        // The task appends to this list and the code after exec reads it; only the first entry is
        // ever shown.
        final List<Exception> exceptions = new ArrayList<>();
        final PyroMod mod = EltaBex.getApp().getMediator();
        final Task op = new AOneTimeTask() {
            @Override
            public void run() {
                // Prompt the user for a name.
                String name = JOptionPane.showInputDialog(MaterialDlg.this, Intl.intl("Enter material name:"));
                // A null result from showInputDialog means the user cancelled, so nothing is
                // created; an empty name becomes the localized "untitled" instead.
                if (name == null) {
                    return;
                } // Cancelled
                try {
                    if (name.equals("")) name = Intl.intl("untitled");
                    // Attributes are built with a null texture, whereas import passes a repeated
                    // diffuse texture here.
                    final IMatAttrs matAttrs = newAttrs(null);
                    final Material newMat = new Material(name, matAttrs);

                    // The material is added and then imported into the database, the same order
                    // the import action uses for each file.
                    d_texDB.add(newMat);
                    d_texDB.importToDB(newMat);

                    setChoice(newMat);
                } catch (Exception exp) {
                    exceptions.add(exp);
                }
            }
        };
        mod.getTaskManager().exec(op, Intl.intl("Create New Materials"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
        if (!exceptions.isEmpty()) showException(exceptions.get(0), Intl.intl("Error creating material."));
    }

    protected void actionImport(final ActionEvent e) {
        if (!preSave()) return;

        final guiJFXFileChooser chooser = new guiJFXFileChooser(null,
                                                                PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                                                                null, true,true,false,
                                                                d_texDB.getFileFilters());

        final List<File> texfiles = chooser.showOpenMultipleDialog();
        // Cancelling the dialog or selecting nothing returns before the directory preference is
        // touched.
        if (texfiles == null || texfiles.isEmpty()) {
            return;
        }

        // The open-directory preference becomes the folder of the first chosen file.
        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, texfiles.get(0).getParent());

        final List<Material> newMaterials = new ArrayList<>(texfiles.size());

        final List<Exception> exceptions = new ArrayList<>();
        final PyroMod mod = EltaBex.getApp().getMediator();
        final Task op = new AOneTimeTask() {
            @Override
            public void run() {
                try {
                    boolean selected = false;
                    for (final File texFile : texfiles) {
                        final IImage img = ImageManager.getImage(texFile.getAbsolutePath(), 3, 0);

                        final String name = FilenameManager.splitFilename(texFile.getName())[0];

                        // The loaded image is wrapped as a repeated texture on the "uvset"
                        // coordinate set, and that texture is passed to newAttrs.
                        final Texture diffTex = Texture.repeated(img, "uvset");

                        final IMatAttrs matAttrs = newAttrs(diffTex);
                        final Material newMat = new Material(name, matAttrs);

                        d_texDB.add(newMat);
                        d_texDB.importToDB(newMat);

                        newMaterials.add(newMat);

                        // Select the first image.
                        if (!selected) {
                            // Only the first file becomes the dialog's choice and the listener's
                            // default file. For example, importing a.png and b.png selects the
                            // material from a.png.
                            setChoice(newMat);
                            selected = true;
                            // The listener update is deferred to the Swing event thread with
                            // invokeLater.
                            SwingUtilities.invokeLater(() -> getImageBtnListener().setDefaultFile(texFile));
                        }
                    }
                } catch (Exception exp) {
                    // One exception ends the loop. Materials created from earlier files stay in
                    // the database, and the remaining files are skipped.
                    exceptions.add(exp);
                }
            }
        };
        mod.getTaskManager().exec(op, Intl.intl("Import Appearances"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);

        if (!exceptions.isEmpty()) {
            showException(exceptions.get(0), Intl.intl("Error importing material."));
        }
    }

    protected void actionRemoveUnused(final ActionEvent e) {
        final PyroMod mod = EltaBex.getApp().getMediator();
        final Task op = new AOneTimeTask() {
            @Override
            public void run() {
                List<Material> unused = new ArrayList<>();
                // In-use materials are rejected first, then only materials the appearance database
                // reports as local are kept. flatten collects the Material entries that pass this
                // filter.
                final Set<Material> inuse = mod.getInUseAppearances();
                // We can't just find the inverse of all the materials that are in use, since not all of these materials are
                // local (the pop-up dialog only allows the deletion of local materials).
                Predicate<Material> filter = Filters.reject(inuse);
                filter = filter.and(mat -> mod.getAppearances().isLocal(mat));
                unused = new ArrayList<>(mod.getAppearances().flatten(Material.class, filter));

                // This warning also appears when no material is unused at all, because that case
                // also leaves the list empty.
                if (unused.isEmpty()) {
                    JOptionPane.showMessageDialog(MaterialDlg.this, Intl.intl("All unused appearances are stored in the global database and will not be deleted."), Intl.intl("Delete Warning"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }

                final Task delTask = Actions.getDeleteTask(d_texDB.getDomain(), unused);
                // A null delete task ends the action without deleting anything.
                if (delTask == null) return;
                // The delete runs as a second task, executed from inside the outer task.
                mod.getTaskManager().exec(delTask, Intl.intl("Remove Appearance"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
            }
        };
        mod.getTaskManager().exec(op, Intl.intl("Remove unused appearances"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
    }

    protected void actionRemove(final ActionEvent e) {
        // With nothing selected, removing does nothing.
        if (d_choice == null) {
            return;
        }

        final String id = d_choice.getName();
        // If the local db is being modified, we can go right ahead and delete the material. If the global db is being
        // modified, then the material is permanently deleted - make sure the user really wants to do that.
        if (d_texDB.isPermanent(d_choice)) {
            String msg = String.format(Intl.intl("Permanently remove database appearance: %s?<br><b>NOTE:</b> This operation cannot be undone."), id);
            msg = "<html>" + msg + "</html>";
            final String title = Intl.intl("Remove Appearance?");
            final int choice = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the dialog, cancels the removal.
            if (choice != JOptionPane.YES_OPTION) return;
        }

        Task delTask = Actions.getDeleteTask(d_texDB.getDomain(), Arrays.asList(d_choice));
        if (delTask == null) return;

        // If this is a permanent change (global db), delete the material immediately; otherwise, leave the possibility of an
        // undo.
        if (d_texDB.isPermanent(d_choice)) {
            // delTask is reassigned below, so the original task is kept in a final local that the
            // anonymous wrapper can capture.
            final Task undoableTsk = delTask;
            delTask = new AOneTimeTask() {
                @Override
                public void run() {
                    undoableTsk.run();
                }
            };
        }

        final PyroMod mod = EltaBex.getApp().getMediator();
        mod.getTaskManager().exec(delTask, Intl.intl("Remove Appearance"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
    }

    @Override
    protected void commitMaterial(final Material entry, final UnitDouble width, final UnitDouble height, final IMatAttrs previewAttrs,
                                  final Component source) {
        final PyroMod mod = EltaBex.getApp().getMediator();
        final Task op = new AOneTimeTask() {
            @Override
            public void run() {
                try {
                    // Save the new material attrs and update everything that may be influenced by it
                    entry.setSize(width, height);
                    // The cast requires the stored attributes to be MatAttrs. Only IOException is
                    // caught here, so other failures leave the task.
                    MatAttrs attrs = (MatAttrs) entry.getAttributes();
                    // previewAttrs is merged over the current attributes for every attribute kind
                    // in IMatAttrs.ALL. The result replaces the entry's attributes before the file
                    // is rewritten.
                    attrs = attrs.mergeWith(previewAttrs, IMatAttrs.ALL);
                    entry.setAttributes(attrs);
                    mod.getAppearances().updateFile(entry);
                } catch (final IOException exp) {
                    // The error dialog is scheduled on the Swing event thread and parented to the
                    // component that triggered the commit.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            PyroGuiUtil.showError(source, Intl.intl("Error"), Intl.intl("Error saving appearance to file."), exp);
                        }
                    });
                }
            }
        };
        mod.getTaskManager().exec(op, Intl.intl("Edit Appearance"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
    }

    @Override
    protected ImageBtnListener getImageBtnListener() {
        // The shared instance is returned so the remembered texture location carries over between
        // dialogs.
        return ImageBtnListener.INSTANCE;
    }

    /**
     * Length, percentage and unitless sources all come from the application's UnitSystem.
     */
    protected IUnitSrc getLengthUnit() {
        return UnitSystem.getSource(UnitSystem.LENGTH);
    }

    protected IUnitSrc getPercentageUnit() {
        return UnitSystem.getSource(UnitSystem.PERCENT);
    }

    protected IUnitSrc getUnitlessUnit() {
        return UnitSystem.getSource(UnitSystem.UNITLESS);
    }

}
