package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.DepUtil;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.InsertAdditionalRecordsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.reaction.SetNewActiveSimpleReacDlg;
import eltabex.io.PyroDataContainer;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Actions {

    /**
     * A cancel from any prompt ends the transfer without an error and without changing the model.
     */
    public static void doTransfer(PyroMod srcDomain, PyroMod destDomain, Collection<? extends IPyroObject> objs)
            throws IOException {
        try {
            IPasteCallback callback = new UIPasteCallback(destDomain);
            //ensure that objs implements interface Serializable
            if (!(objs instanceof Serializable)) {
                objs = new ArrayList<>(objs);
            }

            // Works on a serialized deep copy, so pasting never shares object identity with the
            // source model.
            Collection<? extends IPyroObject> copiedObjs = (Collection<? extends IPyroObject>) theUtil.serialCopy(objs);
            pasteObjects(destDomain, copiedObjs, "", callback);
        } catch (CancellationException e) {

        }
    }

    public static void doPaste(PyroMod destContainer, java.awt.datatransfer.Clipboard clipboard, IPasteCallback pasteCallback) {
        try {
            PyroDataContainer data = getClipboardObjects(clipboard.getContents(EltaBex.getApp()), destContainer);
            if (data != null) {
                pasteObjects(destContainer, data.getObjects(), data.getUnprocessedRecords(), pasteCallback);
            }
        } catch (CancellationException e) {
            return;
        } catch (IllegalStateException e) {
            guiUtil.showError(EltaBex.getApp(), Intl.intl("Clipboard Unavailable."), Intl.intl("The clipboard is unavailable."), e);
        }
    }

    public static void pasteObjects(PyroMod destContainer, Collection<? extends IPyroObject> pasteObjs, String unprocessedRecords,
                                    IPasteCallback pasteCallback) {
        Task paste = taskPasteObjects(destContainer, pasteObjs, unprocessedRecords, 1, pasteCallback).task;
        // Option 2 resets the camera, but only when the target model had no geometry before the
        // paste.
        boolean resetCamera = destContainer.getAllGeom().isEmpty();
        int options = resetCamera ? 2 : 0;
        destContainer.getTaskManager().exec(paste, Intl.intl("Paste"), options);
    }

    public static PasteInfo taskPasteObjects(final PyroMod destContainer, Collection<? extends IPyroObject> pasteObjs,
                                             String unprocessedRecords, int options,
                                             IPasteCallback pasteCallback) {
        PasteInfo insertTask = taskInsertObjects(destContainer, pasteObjs, pasteCallback, options);
        CompositeTask paste = new CompositeTask(destContainer);
        paste.addTask(insertTask.task);
        // Clipboard records that could not be parsed into objects are inserted after the objects
        // themselves.
        paste.addTask(new InsertAdditionalRecordsTask(destContainer, unprocessedRecords));
        return new PasteInfo(paste, insertTask.commands);
    }

    public static class PasteInfo {
        public final Task task;
        public final Map<IPyroObject, PasteCommand> commands;

        public PasteInfo(Task task, Map<IPyroObject, PasteCommand> commands) {
            this.task = task;
            this.commands = commands;
        }
    }

    private static boolean test(int options, int option) {
        return ((options & option) == option);
    }

    public static PasteInfo taskInsertObjects(PyroMod mod, Collection<? extends IPyroObject> pasteObjs,
                                              IPasteCallback pasteCallback, int options) {
        // An empty paste gives a no-op task and an empty command map, and shows no dialogs.
        if (pasteObjs.isEmpty()) {
            return new PasteInfo(EmptyTask.INSTANCE, Collections.EMPTY_MAP);
        }

        DepSnapshot ds = new DepSnapshot();

        for (IPyroObject obj : pasteObjs) {
            ds.takeSnapshot(obj);
        }

        Set<IPyroObject> implicitInserts = ds.getAllDependedOn();

        Map<IPyroObject, PasteCommand> pasteCommands = new LinkedIdentityHashMap();
        // Option bits: 1 wraps the result in a selection of the pasted objects, 2 keeps equivalent
        // existing objects for explicit pastes, 4 stops doing so for implicit dependencies. For
        // example options 3 selects and keeps equivalents for both groups, while 5 selects,
        // replaces explicit equivalents and keeps nothing equal for dependencies.
        boolean explicitKeepExisting = test(options, 2);
        boolean implicitKeepExisting = !test(options, 4);
        // Shared by both passes so an object that is both explicit and depended on gets only one
        // paste location, the first one found.
        Map<Object, Object> pasteLocations = new IdentityHashMap(pasteObjs.size());
        // Explicit objects are queued before their dependencies, so their commands are in place
        // first and the implicit pass cannot turn them into SUBSTITUTE.
        queueInsertTasks(mod, pasteObjs, pasteLocations, explicitKeepExisting, pasteCallback, pasteCommands);
        queueInsertTasks(mod, implicitInserts, pasteLocations, implicitKeepExisting, pasteCallback, pasteCommands);
        // Must run after both insert passes, since it reads the finished command map to find which
        // reactions are really being inserted.
        PasteReactionCommand pasteCommandReac = queueSetReactionTask(mod, pasteCommands, pasteCallback);


        Task task = convertInsertCommandsToTask(ds, mod, pasteCommands);
        Task reacTask = convertReactionSelectionToTask(pasteCommandReac, mod);
        CompositeTask<PyroMod> taskQueue = new CompositeTask(mod);
        taskQueue.addTask(task);
        taskQueue.addTask(reacTask);
        // Only objects that are really inserted are selected; substituted ones are already in the
        // model under another identity.
        if (test(options, 1)) {
            Deque<IPyroObject> objsNoSubs = new ArrayDeque<>();
            for (Map.Entry<IPyroObject, PasteCommand> entry : pasteCommands.entrySet()) {
                if (entry.getValue().command != PasteCommand.SUBSTITUTE) {
                    objsNoSubs.add(entry.getKey());
                }
            }
            SelectTask wrapper = new SelectTask(mod, objsNoSubs);
            wrapper.addTask(taskQueue);
            task = wrapper;
        }
        return new PasteInfo(task, pasteCommands);
    }

    /**
     * References to a depended-on object whose command is SUBSTITUTE are pointed at the existing
     * model object, and these replacements are queued ahead of every insert.
     */
    private static Task convertInsertCommandsToTask(DepSnapshot ds, PyroMod mod, Map<IPyroObject, PasteCommand> pasteCommands) {
        CompositeTask<PyroMod> insertQueue = new CompositeTask(mod);
        for (IPyroObject dependedOn : ds.getAllDependedOn()) {
            PasteCommand dependedOnPasteCommand = pasteCommands.get(dependedOn);
            if (dependedOnPasteCommand == null || dependedOnPasteCommand.command != PasteCommand.SUBSTITUTE) {
                continue;
            }

            for (Dependency dep : ds.getDependents(dependedOn)) {
                insertQueue.addTask(DepUtil.getReplacementTask(ds, dep.source, dependedOn, (IPyroObject) dependedOnPasteCommand.param));
            }
        }
        // Taken once before any insert runs, so every paste task sees the dependencies as they
        // were before the paste.
        DepSnapshot insertDeps = mod.getDependencies();
        List<Task> renameTasks = new ArrayList<>();
        for (Map.Entry<IPyroObject, PasteCommand> entry : pasteCommands.entrySet()) {
            final IPyroObject obj = entry.getKey();
            final PasteCommand pc = entry.getValue();
            switch (pc.command) {
                case PasteCommand.OVERWRITE: {
                    TVEntryPoint ep = TVEntryPoints.ep(pc.pasteLoc);
                    IPyroObject repl = (IPyroObject) pc.param;
                    insertQueue.addTask(ep.paste(mod, pc.pasteLoc, obj, repl, TVEntryPoint.ConflictResolution.OVERWRITE_EXISTING, insertDeps));
                    break;
                }
                case PasteCommand.RENAME: {
                    TVEntryPoint ep = TVEntryPoints.ep(pc.pasteLoc);
                    IPyroObject repl = (IPyroObject) pc.param;
                    renameTasks.add(ep.paste(mod, pc.pasteLoc, obj, repl, TVEntryPoint.ConflictResolution.RENAME_NEW, insertDeps));
                    break;
                }
                case PasteCommand.SUBSTITUTE:
                    break;
            }
        }
        //renaming pastes are queued after all other inserts
        for (Task renameTask : renameTasks) {
            insertQueue.addTask(renameTask);
        }

        return insertQueue;
    }

    private static Task convertReactionSelectionToTask(PasteReactionCommand c, PyroMod mod) {
        return mod.getReactions().taskSetActiveReactions(c.newActives);
    }

    /**
     * Walks the paste set depth first. A composite is pasted as a shallow clone and its members
     * get that clone as their location, while top-level objects get a location from the callback.
     * Null children, objects already placed and objects with no location are skipped.
     */
    private static void getPasteLocs(PyroMod pasteMod, Object parent, Collection<?> children,
                                     IPasteCallback pasteCallback,
                                     Map<Object, Object> pasteLocations,
                                     List<Object> pasteObjs) {
        Object pasteLoc;
        for (Object child : children) {
            if (child == null) {
                continue;
            }
            if (pasteLocations.containsKey(child)) {
                continue;
            }
            if ((pasteLoc = parent) == null) {
                pasteLoc = pasteCallback.getPasteLocation(pasteMod, child);
                if (pasteLoc == null) {
                    System.err.println("Nowhere to paste " + child.getClass());
                    continue;
                }
            }

            if (child instanceof Composite) {
                Composite group = (Composite) child;
                Collection<?> newChildren = group.getMembers();
                // The clone, not the source group, is what gets placed and inserted, so later
                // lookups must use the clone.
                child = group.clone(false);
                pasteObjs.add(child);
                getPasteLocs(pasteMod, (Composite) child, newChildren, pasteCallback, pasteLocations, pasteObjs);
            } else {
                pasteObjs.add(child);
            }
            pasteLocations.put(child, pasteLoc);
        }
    }

    private static void queueInsertTasks(PyroMod insertDomain, Collection<? extends Object> objects, Map<Object, Object> pasteLocations, boolean keepExistingIfEqual, IPasteCallback pasteCallback, Map<IPyroObject, PasteCommand> pasteCommands) {

        List<Object> pasteObjs = new ArrayList<>(objects.size());
        getPasteLocs(insertDomain, null, objects, pasteCallback, pasteLocations, pasteObjs);
        for (Object o : pasteObjs) {
            queueInsertTasks(insertDomain, pasteLocations.get(o), o, keepExistingIfEqual, pasteCallback, pasteCommands);
        }
    }

    public static class PasteReactionCommand {
        public final List<Reaction> prevActives;
        public final List<Reaction> newActives;

        public PasteReactionCommand(List<Reaction> prevActives, List<Reaction> newActives) {
            this.prevActives = prevActives;
            this.newActives = newActives;
        }
    }

    public static class PasteCommand {
        public static final int OVERWRITE = 0;
        public static final int SUBSTITUTE = 1;
        public static final int RENAME = 2;
        public final int command;
        public final Object pasteLoc;
        public final Object param;

        public PasteCommand(int command, Object pasteLoc, Object param) {
            this.command = command;
            this.pasteLoc = pasteLoc;
            this.param = param;
        }
    }

    /**
     * Decides one object's paste command: no conflict means OVERWRITE with a null param (plain
     * insert); an equivalent existing object kept when allowed means SUBSTITUTE; otherwise rename,
     * merge or ask the callback. Objects that end with no entry are not inserted.
     */
    private static void queueInsertTasks(PyroMod insertDomain, Object pasteLoc, Object object, boolean keepExistingIfEqual, IPasteCallback pasteCallback, Map<IPyroObject, PasteCommand> pasteCommands) {
        assert object instanceof IPyroObject;

        IPyroObject o = (IPyroObject) object;
        TVEntryPoint<IPyroObject> ep = TVEntryPoints.ep(o);

        Object root = ep.getCategoryRoot(insertDomain, o);
        if (root == null) {
            System.err.println("No category root for " + o.getClass());
        }
        TVEntryPoint rootEP = TVEntryPoints.ep(root);
        IPyroObject existing = rootEP != null ? (IPyroObject) rootEP.getConflict(insertDomain, root, o) : null;
        if (existing == null) {
            pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, null));
        } else {
            if (keepExistingIfEqual && rootEP.isEquivalent(insertDomain, root, existing, o)) {
                // An earlier pass may already have recorded this object as an explicit paste, so
                // its command is not downgraded to SUBSTITUTE when it shows up again as an
                // implicit dependency.
                if (!pasteCommands.containsKey(o)) {
                    pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
                }
            } else {
                // When equal objects are not kept, a dependent singleton that conflicts is dropped
                // rather than renamed or asked about.
                if (!keepExistingIfEqual && ep.isDependentSingleton(insertDomain, o)) {
                    return;
                }
                if (ep.canRename(insertDomain, o)) {
                    // A dependent singleton is only renamed alongside its fuel reaction; if that
                    // reaction got no paste command, this object gets none either.
                    if (ep.isDependentSingleton(insertDomain, o)) {
                        ExSpec spec = (ExSpec) o;
                        Reaction r = spec.getReactionForFuel();
                        if (!pasteCommands.containsKey(r)) {
                            return;
                        }
                    }
                    pasteCommands.put(o, new PasteCommand(PasteCommand.RENAME, pasteLoc, existing));
                } else {
                    if (ep.canMerge(insertDomain, o)) {
                        IPyroObject mergedObj = ep.mergeToRoot(insertDomain, o);
                        if (mergedObj != null) {
                            // The command is keyed by the merged object, not the pasted one, so
                            // the pasted object itself gets no entry and is not inserted
                            // separately.
                            pasteCommands.put(mergedObj, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
                            return;
                        }
                    }
                    // May open a dialog; a CancellationException from it aborts the whole paste
                    // before any task runs.
                    PasteOverwrite replace = pasteCallback.getReplaceModelObject(existing, o);
                    switch (replace) {
                        case KEEP_EXISTING: {
                            pasteCommands.put(o, new PasteCommand(PasteCommand.SUBSTITUTE, pasteLoc, existing));
                            break;
                        }
                        case REPLACE_EXISTING: {
                            pasteCommands.put(o, new PasteCommand(PasteCommand.OVERWRITE, pasteLoc, existing));
                            break;
                        }
                    }
                }
            }
        }
    }

    private static PasteReactionCommand queueSetReactionTask(PyroMod mod, Map<IPyroObject, PasteCommand> pasteCommands,
                                                             IPasteCallback callback) {
        // Only reactions that are really added or renamed count as new; substituted ones already
        // exist in the model.
        Map<Reaction, PasteCommand> filteredCommandList = pasteCommands.entrySet().stream()
                .filter(kvPair -> kvPair.getKey() instanceof Reaction)
                .filter(kvPair -> kvPair.getValue().command != PasteCommand.SUBSTITUTE)
                .collect(Collectors.toMap(kvPair -> (Reaction) kvPair.getKey(), kvPair -> kvPair.getValue()));
        List<Reaction> oldActives = mod.getReactions().getActiveReactions();
        List<Reaction> newActives = callback.getActiveReactions(mod.getReactions().flatten(), filteredCommandList, oldActives);

        return new PasteReactionCommand(oldActives, newActives);
    }

    public static enum PasteOverwrite {
        REPLACE_EXISTING, KEEP_EXISTING
    }

    public static interface IPasteCallback {
        PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException;

        Object getPasteLocation(PyroMod pasteMod, Object pasteObj);

        List<Reaction> getActiveReactions(Collection<Reaction> oldReactions, Map<Reaction, PasteCommand> newReactions, List<Reaction> oldActives) throws CancellationException;
    }

    public static abstract class APasteCallback implements IPasteCallback {
        private final Object[] d_preferredPasteLocs;

        public APasteCallback(Object... preferredPasteLocs) {
            d_preferredPasteLocs = preferredPasteLocs;
        }

        @Override
        public Object getPasteLocation(PyroMod pasteMod, Object pasteObj) {
            for (Object preferredLoc : d_preferredPasteLocs) {
                if (TVEntryPoints.ep(preferredLoc).canPaste(pasteMod, preferredLoc, pasteObj)) {
                    return preferredLoc;
                }
            }
            return TVEntryPoints.ep(pasteObj).getPasteLocation(pasteMod, pasteObj);
        }
    }

    public static class UIPasteCallback extends APasteCallback {
        private PasteOverwrite d_replace = null;

        public UIPasteCallback(PyroMod domain) {
            super(getDefaultPasteLocs(domain));
        }

        /**
         * With one selected object, that object is the preferred location; with several, their
         * common parent is used if there is one; with none, the array is empty and each object's
         * own default location is used.
         */
        private static Object[] getDefaultPasteLocs(PyroMod domain) {
            List<Object> pasteLocs = new ArrayList<>();
            Set<?> sel = domain.getSelectionModel().getSelection();
            if (sel.size() == 1) {
                pasteLocs.add(sel.iterator().next());
            } else {
                IPyroObject commonParent = Hierarchy.getCommonParent(theUtil.filter(sel, IPyroObject.class));
                if (commonParent != null) {
                    pasteLocs.add(commonParent);
                }
            }
            return theUtil.toArray(pasteLocs, Object.class);
        }

        @Override
        public Actions.PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj) throws CancellationException {
            String description = Util.getName(pasteObj);
            String msg = String.format(Intl.intl("%s already exists in the model.\nWould you like to replace it?"), description);
            return getReplaceModelObject(modelObj, pasteObj, msg);
        }

        /**
         * Once "Yes to All" or "No to All" has been chosen, this callback instance returns that
         * answer without asking again. Closing the dialog or pressing Cancel throws
         * CancellationException.
         */
        public PasteOverwrite getReplaceModelObject(IPyroObject modelObj, IPyroObject pasteObj,
                                                    String msg) throws CancellationException {
            if (d_replace != null) {
                return d_replace;
            }

            final String YES = Intl.intl("Yes");
            final String YES_TO_ALL = Intl.intl("Yes to All");
            final String NO = Intl.intl("No");
            final String NO_TO_ALL = Intl.intl("No to All");
            final String CANCEL = Intl.intl("Cancel");
            final Object[] INSERT_OVERWRITE_OPTIONS = new String[]{YES, YES_TO_ALL, NO, NO_TO_ALL, CANCEL};
            JOptionPane optionPane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, INSERT_OVERWRITE_OPTIONS, YES);
            JDialog optionDlg = optionPane.createDialog(thunderheadeng.gui.Application.getApp().getActiveFrame(), Intl.intl("Object Exists"));
            optionDlg.setVisible(true);
            Object response = optionPane.getValue();
            PasteOverwrite overwrite;
            if (YES.equals(response)) {
                overwrite = PasteOverwrite.REPLACE_EXISTING;
            } else if (YES_TO_ALL.equals(response)) {
                overwrite = PasteOverwrite.REPLACE_EXISTING;
                d_replace = overwrite;
            } else if (NO.equals(response)) {
                overwrite = PasteOverwrite.KEEP_EXISTING;
            } else if (NO_TO_ALL.equals(response)) {
                overwrite = PasteOverwrite.KEEP_EXISTING;
                d_replace = overwrite;
            } else {
                throw new CancellationException();
            }
            return overwrite;
        }

        /**
         * Returns the reactions that will be active after the paste. If the new reactions are of
         * mixed types, the current actives are kept and nothing is asked.
         */
        @Override
        public List<Reaction> getActiveReactions(Collection<Reaction> oldReactions,
                                                 Map<Reaction, PasteCommand> newReactions,
                                                 List<Reaction> oldActives) throws CancellationException {
            if (newReactions.size() == 0) {
                return new ArrayList<>(oldActives);
            }
            Set<Reaction.ReacType> types = newReactions.keySet().stream()
                    .map(r -> r.getReacType())
                    .collect(Collectors.toSet());
            if (types.size() != 1) {
                //User cannot make a reaction active if two different types present.
                return new ArrayList<>(oldActives);
            }
            // In an empty model, one pasted reaction, or pasted reactions that are all complex,
            // become active without asking.
            if (oldReactions.size() == 0) {
                //no reactions in the original model: a single pasted reaction or pasted complex reactions become active by default
                if (newReactions.size() == 1) {
                    return new ArrayList<>(newReactions.keySet());
                } else if (types.size() == 1 && types.contains(Reaction.ReacType.COMPLEX)) {
                    return new ArrayList<>(newReactions.keySet());
                }
            }
            if (types.contains(Reaction.ReacType.SIMPLE)) {
                Function<Reaction, String> nameMapper = (Reaction reac) -> {
                    if (newReactions.containsKey(reac)) {
                        return String.format(Intl.intl("%s (Pasted Object)"), reac.getName());
                    } else {
                        return reac.getName();
                    }
                };
                SetNewActiveSimpleReacDlg dlg = new SetNewActiveSimpleReacDlg(new ArrayList<>(newReactions.keySet()),
                        nameMapper, oldActives);
                // A result of 1 accepts the dialog; any other result cancels the paste.
                if (dlg.doModal() == 1) {
                    return dlg.getSelectedReacs();
                } else {
                    throw new CancellationException();
                }
            } else if (types.contains(Reaction.ReacType.COMPLEX)) {
                int sel = JOptionPane.showConfirmDialog(
                        EltaBex.getApp().getActiveFrame(),
                        Intl.intl("Would you like to set pasted complex reactions as 'Active'?"),
                        Intl.intl("Set Reactions Active"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (sel == JOptionPane.YES_OPTION) {
                    //Make everything into new actives
                    return new ArrayList<>(newReactions.keySet());
                } else if (sel == JOptionPane.NO_OPTION) {
                    //Keep the existing active reactions
                    return new ArrayList<>(oldActives);
                } else if (sel == JOptionPane.CANCEL_OPTION) {
                    //cancel paste
                    throw new CancellationException();
                }
            }
            // Also reached when the complex dialog is closed without a choice, in which case the
            // old actives are kept.
            return oldActives;
        }
    }

    public static class RemoveSelectedNodeAction extends guiAction {
        private static final long serialVersionUID = -5504045286867996285L;
        private static final ImageIcon ICON = createIcon("thunderheadeng/gui/graphics/Delete16.gif");

        public RemoveSelectedNodeAction() {
            super(Intl.intl("Delete"), ICON);
            // Delete and Backspace both trigger this action.
            this.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            this.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
            this.putValue(Action.SHORT_DESCRIPTION, Intl.intl("Delete"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = ((EltaBex) thunderheadeng.gui.Application.getApp()).getMediator();
            doDelete(mediator);
        }
    }

    public static void doDelete(PyroMod srcContainer) {
        System.out.println("Deleting...");
        Set<IPyroObject> objs = srcContainer.getSelectionModel().getSelected(IPyroObject.class);
        Task t = getDeleteTask(srcContainer, objs);
        // A null delete task means there is nothing to delete.
        if (t == null) {
            return;
        }
        srcContainer.getTaskManager().exec(t, Intl.intl("Delete"));
    }

}
