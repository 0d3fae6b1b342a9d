package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderer;
import eltabex.util.Util;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Sets;
import thunderheadeng.util.Task;

/**
 * This is a default implementation of an object manager.
 *
 *
 * @param <T> type of objects that the dialog manages
 * @param <MgrT> type of object that handles the manged objects.
 */
public class ManagerDlg<T extends IPyroObject, MgrT extends Composite<T>>
extends guiDialog implements ListSelectionListener, DlgListener,
                             Observer, ActionListener
{
    private static final long serialVersionUID = -7711774257867902856L;
    /** owner frame for the dialog */
    private final JFrame d_owner;
    /** editor panel for the list itself (if a user-defined editor exists) */
    private final guiPanel d_mgrEdPanel;
    /** the panel that contains all action buttons */
    private final guiPanel d_actPanel;
    /** the panel that contains the actual editor */
    private final guiPanel d_edPanel;
    private ListCellRenderer d_ren;
    /** Key used to define the key stroke for an action */
    public static final String KEY = "KEY";
    private MgrT d_mgr;
    /** list of available objects */
    private ManagerDlg<T,MgrT>.RecordList d_recs;
    /** editor for an individual pyro object */
    private IEditor<T> d_editor;
    /** custom list editor; use {@code null} for default */
    private IEditor<MgrT> d_mgrEditor;
    /** display preview of FDS records if non-null */
    private FDSRecordPreviewPanel d_preview;
    /**
     * temporary record used to hold edits for preview; if non-null, then the
     * panel is not ready for validation
     */
    private T d_tempRecord;
    /** if preview can not be updated; used for object initialization */
    private boolean d_previewLock = false;
    /** the index of the record that was last opened for edit */
    protected int d_edix;
    /** select object in viewer */
    private Consumer<T> d_selectionHandler;

    /**
     * Instantiate an object manager dialog without preview.
     * @param owner dialog owner
     * @param title dialog title
     */
    public ManagerDlg(JFrame owner, String title)
    {
        this(owner, title, false);
    }

    /**
     * Instantiate an object manager dialog.
     * @param owner dialog owner
     * @param title dialog title
     * @param recordPreview if {@code true}, then a preview panel can be
     * optionally added
     */
    public ManagerDlg(JFrame owner, String title, boolean recordPreview)
    {
        super(owner, title, 11);
        d_owner = owner;
        d_mgr = null;
        d_editor = null;
        d_mgrEditor = null;
        d_ren = new ManagedListCellRen();
        d_recs = new RecordList();
        d_recs.addListener(this);
        d_tempRecord = null;
        d_preview = null;
        if(recordPreview && PyroPrefs.getBoolean(PyroPrefs.PREF_RECORD_PREVIEW))
        {
            d_preview = new FDSRecordPreviewPanel(
                FDS.newRenderer(EltaBex.getApp().getMediator(),
                EltaBex.getApp().getFDSRenderProps(),
                FDSRenderer.RENDER_ORIGIN.DEFAULT));
            d_preview.setEnabled(false);
            // The preview's minimum size is taken from the dialog's preferred size at construction
            // time.
            d_preview.setMinimumSize(getPreferredSize());
        }
        d_selectionHandler = (obj) -> EltaBex.getApp().getMediator()
            .getSelectionModel().setSelection(obj);
        d_edix = -1;
        addDlgListener(this);
        CloseListener closeLis = new CloseListener();
        KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // The base dialog's Escape and window-close handling is replaced so that both fire status
        // 16 through CloseListener, letting the listener run the save prompt instead of simply
        // cancelling.
        getRootPane().unregisterKeyboardAction(escKey);
        getRootPane().registerKeyboardAction(closeLis, escKey,
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The window is never closed automatically; closePressed decides whether to hide it after
        // prompting.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        removeWindowListener(super.d_cancelListener);
        addWindowListener(closeLis);

        guiPanel content = getDialogPane();
        content.setLayout(new BorderLayout());

        d_mgrEdPanel = new guiPanel(new GridBagLayout());
        guiPanel panel = new guiPanel(new GridBagLayout());
        d_edPanel = new guiPanel(new GridBagLayout());
        d_actPanel = new guiPanel(new GridBagLayout());
        // Glue in a far row (100) soaks up the extra vertical space, which keeps the action
        // buttons packed at the top.
        GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0,
            GridBagConstraints.NONE, 1.0, 1.0);
        GridBagUtil.add(panel, d_recs, 0, 0, 1, 1, 0, 0, 12,
            0, GridBagConstraints.BOTH, 1.0, 1.0);
        GridBagUtil.add(panel, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 0,
            GridBagConstraints.BOTH, 1.0, 0.0);

        JSplitPane splitPane = new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            true, panel, d_edPanel);
        splitPane.setDividerSize(12);

        content.add(d_mgrEdPanel, BorderLayout.NORTH);
        content.add(splitPane, BorderLayout.CENTER);
        setResizable(true);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // Any action event is reported as status 16, the same code as Escape and window close.
        d_status = 16;
        fireButtonPressed(16);
    }

    /**
     * Returns the record list.
     *
     * @return list; never {@code null}
     */
    public RecordList getList()
    {
        return d_recs;
    }

    /**
     * Assign a new selection handler.
     *
     * @param selectObjFunc selection function
     */
    public void setSelectionHandler(Consumer<T> selectObjFunc)
    {
        d_selectionHandler = selectObjFunc;
    }

    /**
     * Returns the list element being edited.
     *
     * @return edited object; {@code null} indicates no list element is being
     * edited
     */
    public T getSelectedInList()
    {
        return (d_edix >= 0) ? getList().getItem(d_edix) : null;
    }

    /**
     * Returns the current editor.
     *
     * @return editor; {@code null} indicates that no editor has been set
     */
    public IEditor<T> getEditor()
    {
        return d_editor;
    }

    /**
     * Sets the renderer used for the record list.
     * @param ren list cell renderer
     */
    protected void setRenderer(ListCellRenderer ren)
    {
        d_ren = ren;
    }

    /**
     * Checks to see whether current object is modified and valid. This method
     * can be used to enforce validation of objects before this dialog is
     * replaced. The method only be called once; the user is prompted to either
     * save or discard changes to the current object.
     *
     * @return {@code true} if {@code true} is reached from the prompt or there
     * are no saved changes (no edits have or edits were saved); {@code false}
     * otherwise.
     */
    public final boolean preSave()
    {
        // d_editor must have been set by init before this is called. NO reloads the edited object
        // to drop its changes, and CANCEL (or a closed prompt) returns false.
        if(d_editor.isModified())
        {
            int opt = showConfirm();
            if(opt==JOptionPane.NO_OPTION)
                initItem(getList().getItem(d_edix));
            else if(opt==JOptionPane.YES_OPTION)
            {
                if(!handleYes())
                    return false;
            }
            else return false;
        }
        return true;
    }

    @Override
    public synchronized void valueChanged(ListSelectionEvent e)
    {
        // Intermediate drag events are ignored; only the final selection triggers the save/discard
        // prompt.
        if(e.getValueIsAdjusting()) return;
        int ix = getList().getSelectedIx();
        // editor may finish with callback so the manager has updated
        if(d_edix==ix) return;
        // Bounds check against the manager's current size so that a stale d_edix (left over after
        // a delete or a model rebuild) is never used to prompt about a record that no longer
        // exists.
        if(-1<d_edix && d_edix<d_mgr.flatten().size() &&
            d_editor.isModified())
        {
            switch(showConfirm())
            {
                case JOptionPane.YES_OPTION:
                    boolean isValid = handleYes();
                    if(!isValid)
                    {
                        // A failed validation puts the list back on the edited row, so the user
                        // stays on the invalid record instead of losing edits.
                        handleCancel();
                        return;
                    }
                // Deliberate fall-through from YES: once the save validated, the editor loads the
                // newly selected row just as it does when changes are discarded.
                case JOptionPane.NO_OPTION:
                    handleNo(ix);
                    d_edix = ix;
                    break;
                case JOptionPane.CANCEL_OPTION:
                default:
                    handleCancel();
                    return;
            }
        }
        else if(ix>-1)
        {
            d_edix = ix;
            handleNo(ix);
        }
        else
        {
            d_edix = ix;
            initItem(null);
        }
    }

    /**
     * Save changes.
     *
     * @return {@code true} if the change was successfully saved
     */
    protected boolean handleYes()
    {
        T edObj = getList().getItem(d_edix);
        // ensure that error message with edited object
        d_previewLock = true;
        boolean validated = d_editor.getEditorPanel().validateData(true, true);
        d_previewLock = false;
        if(!validated)
        {
            // Reselecting the edited row restores the list after the user tried to move away from
            // an invalid record.
            d_recs.select(d_edix);
            return false;
        }
        commit(edObj);
        return true;
    }

    /**
     * Discard changes.
     *
     * @param ix object to edit
     */
    protected void handleNo(int ix)
    {
        d_edix = ix;
        IPyroObject edItem;
        if(d_edix>-1)
            edItem = getList().getItem(d_edix);
        else
            edItem = null;
        initItem((T)edItem);
    }

    /**
     * Cancel change and reset the list to the edited object.
     */
    protected void handleCancel()
    {
        d_recs.select(d_edix);
    }

    /**
     * Ask the user whether to save, discard, or cancel the change to this
     * object. By default the object name is used; the object is obtained from
     * the index of the last object being edited.
     * @return Valid JOptionPane value: YES_OPTION (save change), NO_OPTION
     * (discard change), or CANCEL_OPTION (keep current object)
     *
     * @see JOptionPane
     */
    public int showConfirm()
    {
        // Uses d_edix, so it must only be called while a row is being edited (d_edix >= 0).
        T edObj = getList().getItem(d_edix);
        String msg = String.format(Intl.intl("Save changes to %s?"),
            Util.getName(edObj));
        return JOptionPane.showConfirmDialog(this, msg);
    }

    /**
     * Ok action: apply changes.
     */
    public void okPressed()
    {
        applyPressed();
    }

    /**
     * Does nothing.
     */
    public void resetPressed()
    {

    }

    /**
     * Does nothing.
     */
    public void helpPressed()
    {

    }

    /**
     * Does nothing.
     */
    public void cancelPressed()
    {

    }

    /**
     * Closes the dialog.
     */
    public void closePressed()
    {
        if(d_editor.isModified())
        {
            switch(showConfirm())
            {
                case JOptionPane.YES_OPTION:
                    if(handleYes())
                    {
                        // After a successful save the editor is reinitialised from the committed
                        // object before hiding, so it reopens unmodified.
                        handleNo(d_edix);
                        setVisible(false);
                    }
                    else handleCancel();
                    break;
                case JOptionPane.NO_OPTION:
                    handleNo(d_edix);
                    setVisible(false);
                    break;
                case JOptionPane.CANCEL_OPTION:
                default:
                    handleCancel();
            }
        }
        else setVisible(false);
    }

    /**
     * Commit object edits to model.
     */
    private void commit(T edObj)
    {
        d_mgr.getDomain().pauseUpdates();
        d_editor.commit(edObj);
        if(d_preview!=null)
            setPreview(edObj, false);
        d_mgr.getDomain().resumeUpdates();
    }

    public void applyPressed()
    {
        d_mgr.getDomain().pauseUpdates();
        if(d_editor.isModified())
        {
            // Commits to the currently selected row, which is expected to match d_edix once
            // valueChanged has run.
            int ix = getList().getSelectedIx();
            T edObj = getList().getItem(ix);
            commit(edObj);
            getList().repaint();
        }
        if(d_mgrEditor!=null && d_mgrEditor.isModified())
            d_mgrEditor.commit(d_mgr);
        d_mgr.getDomain().resumeUpdates();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        d_previewLock = true;
        boolean result =
            d_editor.getEditorPanel().validateData(showWarn, allowModify) &&
            (d_mgrEditor==null || d_mgrEditor.getEditorPanel()
                .validateData(showWarn, allowModify));
        d_previewLock = false;
        return result;
    }


    /**
     * Initializes the dialog.
     *
     * @param mgr object manager
     * @param ed object editor
     * @param actions list of actions as buttons
     */
    protected void init(MgrT mgr, IEditor<T> ed, Action[] actions)
    {
        init(mgr, ed, actions, null);
    }

    /**
     * Initializes dialog with objects, initial selection, and action buttons.
     * @param mgr object manager
     * @param initSel initial selection
     * @param ed object editor
     * @param actions set of actions that appear to the right of the object list
     * @see #init(Composite, IEditor, Action[])
     */
    protected void init(MgrT mgr, IEditor<T> ed, Action[] actions, T initSel)
    {
        init(mgr, ed, null, actions, initSel);
    }

    /**
     * Initializes the dialog with an editor for the object manager.
     *
     * @param mgr object manager
     * @param ed object editor
     * @param mgrEditor object manager editor; may be {@code null}
     * @param actions list of actions as buttons
     */
    protected void init(MgrT mgr, IEditor<T> ed,
        IEditor<MgrT> mgrEditor, Action[] actions)
    {
        init(mgr, ed, mgrEditor, actions, null);
    }

    /**
     * Initializes dialog manager editor, objects, initial selection, and action
     * buttons.
     *
     * @param mgr object manager
     * @param ed object editor
     * @param mgrEditor object manager editor; may be {@code null}
     * @param actions list of actions as buttons
     * @param initSel initial onbject in the list to select; if {@code null},
     * then the first object in the list is selected
     */
    public void init(MgrT mgr, IEditor<T> ed, IEditor<MgrT> mgrEditor,
        Action[] actions, T initSel)
    {
        // Detaches from the previous editor so that re-initialising does not leave stale
        // observers.
        if(d_editor!=null) d_editor.removeObserver(this);
        d_mgr = mgr;
        d_editor = ed;
        d_mgrEditor = mgrEditor;
        d_recs.setModel(mgr, d_ren);
        if(d_mgrEditor!=null) d_mgrEditor.init(d_mgr);
        // Resetting d_edix before select(0) makes the first selection go through the no-prompt
        // path and load item 0 into the editor.
        d_edix = -1;
        // This runs before the editor panel is laid out; on an empty manager nothing is selected
        // and the editor is not initialised here.
        if(d_mgr.flatten().size()>0) d_recs.select(0);

        // remove all components
        d_actPanel.removeAll();
        for(int i=0;i<actions.length;i++)
        {
            KeyStroke keyStroke = (KeyStroke)actions[i].getValue(KEY);
            if(keyStroke!=null)
            {
                // An action that carries a KEY stroke is bound on the list itself. Every such
                // action shares the map key "released", so the last one bound wins.
                d_recs.d_list.getInputMap().put(keyStroke, "released");
                d_recs.d_list.getActionMap().put("released", actions[i]);
            }
            JButton actBtn = new JButton(actions[i]);
            // A 6-pixel gap goes below each button except the last.
            int bottom = (i==actions.length-1) ? 0 : 6;
            GridBagUtil.add(d_actPanel, actBtn, 0, i, 1, 1, 0, 0, bottom,
                0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
        }
        d_mgrEdPanel.removeAll();
        if(d_mgrEditor!=null)
            GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(), 0, 0, 1, 1,
                0, 0, 12, 0, GridBagConstraints.BOTH, 1.0, 1.0,
                GridBagConstraints.NORTHWEST);
        d_edPanel.removeAll();
        if(d_preview==null)
            GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 0,
                0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
        else
        {
            JSplitPane splitPane = new InvisibleSplitPane(JSplitPane.VERTICAL_SPLIT,
                true, d_editor.getEditorPanel(), d_preview);
                splitPane.setDividerSize(12);
            GridBagUtil.add(d_edPanel, splitPane, 0, 0, 1, 1, 0, 0, 0,
                0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
        }
        d_editor.addObserver(this);
        pack();
        // Selecting initSel after pack replaces the default first-row selection.
        if(initSel!=null)
            getList().select(initSel);
    }

    @Override
    public void update(Observable o, Object arg)
    {   // need to do action on EDT so that the editor panel
        // components are up-to-date
        if(d_preview!=null && d_tempRecord!=null && !d_previewLock)
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {   // avoid crashes because we generate a temp record
                    // to try and error check
                    try
                    {
                        T result =
                            ManagerDlg.this.d_editor.preview(d_tempRecord);
                        if(result!=null)
                        {
                            setPreview(result, true);
                            // The previewed result replaces the temp record, so later edits build
                            // on it rather than on the original clone.
                            d_tempRecord = result;
                        }
                    }
                    catch(Throwable t)
                    {
                        System.err.println("[2293fa] FDS Preview Failed: " +
                            t.getMessage());
                        t.printStackTrace();
                    }
                }
            });
        // ensure text highlighting is updated
        d_recs.repaint();
    }

    /**
     * Update the preview to show the changes to the given record.
     *
     * @param obj CadObject representation of record
     * @param showDiff if changes should be rendered
     */
    public void setPreview(T obj, boolean showDiff)
    {
        d_preview.setRecord(obj, showDiff);
    }

    /**
     * A collection of the objects that are being managed. This can be used to
     * sort the objects being added.
     *
     * @param manager object storage
     * @return sored collection of objects
     */
    protected Collection<? extends T> getModelColl(MgrT manager)
    {
        return Util.sort(manager);
    }

    /**
     * Initializes the dialog item editor.
     *
     * @param obj object to edit; {@code null} is permitted
     */
    @SneakyThrows
    protected void initItem(T obj)
    {
        // Loading an object into the editor fires observer updates, and the lock keeps those from
        // being treated as user edits for the preview.
        d_previewLock = true;
        d_editor.init(obj);
        d_previewLock = false;
        if(d_preview!=null)
        {
            d_preview.setEnabled(obj!=null);
            if(obj!=null)
            {
                // The preview works on a clone, so preview edits never touch the managed object
                // until commit.
                d_tempRecord = (T)obj.clone();
                setPreview(d_tempRecord, false);
            }
        }
        // A null object only clears the editor and leaves the external selection unchanged.
        if(obj!=null)
            d_selectionHandler.accept(obj);
    }

    public FDSRecordPreviewPanel getPreviewPnl()
    {
        return d_preview;
    }

    /**
     * Set the valid types for rendering. This method
     * ignores any types that are not valid for rendering.
     *
     * @param types valid renderable types
     */
    public void setPreviewTypes(String... types)
    {
        setPreviewTypes(Sets.fromArrayHS(types));
    }

    /**
     * Set the valid types for rendering. This method
     * ignores any types that are not valid for rendering.
     *
     * @param types valid renderable types
     */
    public void setPreviewTypes(Collection<String> types)
    {
        FDSRecordPreviewPanel preview = getPreviewPnl();
        if(preview!=null)
        {
            preview.setRenderDeps(true);
            preview.setRecordFilter((rec) ->
                types.contains(rec.getType()));
        }
    }

    /**
     * List of objects. Selection in the list is sent to the registered
     * listeners.
     *
     */
    public class RecordList extends guiPanel implements ListSelectionListener
    {
        private static final long serialVersionUID = -579898510570858990L;
        /** stores item references */
        private final JList d_list;
        /** scrollable portion of the list */
        private final JScrollPane d_jsp;
        /** listeners for this list */
        private final List d_listeners;
        /** if listener notification is currently suppressed */
        private boolean d_suppressNotify;

        public RecordList()
        {
            super();
            d_list = new JList();
            d_list.addListSelectionListener(this);
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_jsp = new JScrollPane(d_list);
            d_jsp.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            d_jsp.setPreferredSize(new Dimension(120, 180));
            setLayout(new BorderLayout());
            add(d_jsp, BorderLayout.CENTER);
            d_suppressNotify = false;
            d_listeners = new ArrayList();
        }

        /**
         * Returns the index of the selected object.
         *
         * @return selection index; -1 indicates no selection
         */
        public int getSelectedIx()
        {
            return d_list.getSelectedIndex();
        }

        /**
         * Return an object from the list.
         * @param ix index of object
         * @return selected object
         */
        public T getItem(int ix)
        {
            // No bounds check: ix must be a valid index, and -1 throws.
            return (T)d_list.getModel().getElementAt(ix);
        }

        /**
         * Select object at given index.
         * @param ix index to select
         */
        public void select(int ix)
        {
            d_list.setSelectedIndex(ix);
            // setSelectedIndex does not fire when the index is unchanged, and events here are
            // swallowed while suppressed, so listeners are notified explicitly with a
            // non-adjusting event.
            valueChanged();
        }

        public void select(T obj)
        {
            d_list.setSelectedValue(obj, true);
            valueChanged();
        }

        public void setModel(MgrT mgr, ListCellRenderer ren)
        {
            d_list.setCellRenderer(ren);
            d_list.setModel(new DefaultListModel<>());
            updateModelView(mgr);
        }

        /**
         * Adjust model to sync with mgr. This is meant to be used when items
         * have been removed/added and the ordering may be wrong due to user
         * edits.
         * @param mgr
         */
        public void updateModelView(MgrT mgr)
        {   // update model
            DefaultListModel model = (DefaultListModel)d_list.getModel();
            Object selected = d_list.getSelectedValue();
            int scrIx = d_jsp.getVerticalScrollBar().getValue();
            // jList viewport tends to jump around; to solve this,
            // suppresser change notify until values are correct.
            d_suppressNotify = true;
            model.clear();
            for(T obj : getModelColl(mgr))
                model.addElement(obj);
            d_suppressNotify = false;
            // The old scroll position is clamped to the new maximum, since the list may have
            // shrunk.
            int newScrIx = Math.min(scrIx,
                d_jsp.getVerticalScrollBar().getMaximum());
            d_jsp.getVerticalScrollBar().setValue(newScrIx);
            // The previous selection is kept by identity if it is still present; otherwise row 0
            // is selected. On an empty model this selects nothing.
            if(model.contains(selected))
                d_list.setSelectedValue(selected, false);
            else d_list.setSelectedIndex(0);
        }

        /**
         * Add listener to this list.
         * @param listener listener
         */
        public void addListener(ListSelectionListener listener)
        {
            d_listeners.add(listener);
        }

        /**
         * Removes a listener.
         * @param obj listener to remove
         */
        public void removeListener(Object obj)
        {
            d_listeners.remove(obj);
        }

        private void valueChanged()
        {
            int newIx = d_list.getSelectedIndex();
            ListSelectionEvent evt =
                new ListSelectionEvent(this, newIx, newIx, false);
            valueChanged(evt);
        }

        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // While updateModelView rebuilds the model, events from the JList are dropped.
            if(d_suppressNotify) return;
            for(Object obj : d_listeners)
                ((ListSelectionListener)obj).valueChanged(e);
        }

        /**
         * Returns the total number of items in the list.
         * @return number of items in list
         */
        public int getNumItems()
        {
            return d_list.getModel().getSize();
        }
    }

    /**
     * Removes the current item from the array. The items
     * index will change if the number of items is 0 or the minimum
     * change index is at the end of the array.
     */
    public void deleteCurrentItem()
    {
        int ix = getList().getSelectedIx();
        T item = getList().getItem(ix);
        PyroMod domain = d_mgr.getDomain();
        Task task = Actions.getDeleteTask(domain,
            Arrays.asList(new IPyroObject[]{item}));
        // A null task means the delete was refused or cancelled, and nothing is changed.
        if(task==null) return;
        // The modified flag is cleared before the task runs so that the selection change after
        // deletion does not offer to save edits to the removed object.
        d_editor.getEditorPanel().setModified(false);
        domain.getTaskManager().exec(task, Intl.intl("Delete"));
        getList().updateModelView(d_mgr);
        int newIx;   // handle empty list case
        // Chooses the row above the deleted one. Deleting row 0 of a non-empty list picks 0 again;
        // on an empty list newIx becomes -1, which clears the selection.
        if(ix-1<0 && !d_mgr.flatten().isEmpty())
            newIx = 0;
        else newIx = ix-1;
        getList().select(newIx);
        // selection only changes if we remove the last item
        if(newIx==ix)
            initItem(getList().getItem(newIx));
    }

    /**
     * Renders FDS object names relative to the current selection.
     */
    private class ManagedListCellRen extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = -7609602000218412444L;
        private Font d_italic;
        private Font d_plain;

        public ManagedListCellRen()
        {
            super();
            d_italic = new Font("SansSerif", Font.ITALIC, 11);
            d_plain = new Font("SansSerif", Font.PLAIN, 11);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            Component c = super.getListCellRendererComponent(list,
                Util.getName((IPyroObject)value), index, isSelected, cellHasFocus);
            // Disabled objects are drawn greyed out.
            c.setEnabled(((IPyroObject)value).isEnabled());
            // visually indicate the item that is being modified
            if(index==d_edix && d_editor.isModified())
                c.setFont(d_italic);
            else c.setFont(d_plain);
            return c;
        }
    }

    /**
     * Handler for {@code ESCAPE} presses and window closings.
     */
    private class CloseListener extends WindowAdapter implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            close();
        }

        @Override
        public void windowClosing(WindowEvent e)
        {
            close();
        }

        private void close()
        {
            d_status = 16;
            fireButtonPressed(d_status);
        }
    }

    /**
     * Removes the selected item. Prompts the user
     * if the undo should proceed.
     */
    public class DeleteAction extends guiAction
    {
        private static final long serialVersionUID = 8607244730954836742L;

        public DeleteAction()
        {
            super(Intl.intl("Delete..."));
            // Fires on key release, since the stroke is created with onKeyRelease true, so holding
            // Delete does not repeat deletions.
            putValue(ManagerDlg.KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
        }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            deleteCurrentItem();
        }
    }

    protected class LibraryAction extends guiAction
    {
        private static final long serialVersionUID = -5364133990644521647L;
        protected final Class<T> d_type;

        public LibraryAction(Class<T> type)
        {
            super(Intl.intl("Add From Library") + "...");
            d_type = type;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Pending edits must be saved or discarded first, because the library dialog can
            // change the manager's contents.
            if(!preSave()) return;
            int ix = getList().getSelectedIx();
            FDSLibraryDlg dlg = new FDSLibraryDlg(d_owner, d_type);
            dlg.doModal();
            getList().updateModelView(d_mgr);
            int newIx;   // handle empty list case
            // Same neighbour-selection rule as deleteCurrentItem. With no prior selection (ix of
            // -1) the selection is left to updateModelView.
            if(ix-1<0 && !d_mgr.flatten().isEmpty())
                newIx = 0;
            else newIx = ix-1;
            if(ix>=0)
            {
                getList().select(newIx);
                // selection only changes if we remove the last item
                if(newIx==ix)
                    initItem(getList().getItem(newIx));
            }
        }
    }
}
