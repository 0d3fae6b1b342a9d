package eltabex.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.tasks.SelectTask;

import thunderheadeng.gui.dialogs.AFindDlg;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

/**
 * PyroFindDlg is a dialog which allows the user to find and select
 * named objects in the EltaBex model. It is an extension of AFindDlg with
 * refinements specific to EltaBex's purposes.
 */
public class PyroFindDlg extends AFindDlg<INamed, PyroMod>
{

    private static final long serialVersionUID = 2717303226830472259L;


    public PyroFindDlg(Window owner, PyroMod domain)
    {
        super(owner, domain);
    }


    public void perform(guiComboBox<String> findFld, guiLabel message, AFindDlg.ActionAfterQuery action)
    {
        run(findFld, message, action);
    }


    /**
     * Only members that implement INamed can be found, and they are matched on getName.
     */
    protected Collection<INamed> find(String query)
    {
     // Don't bother doing anything for an empty query
        if (query.trim().isEmpty())
        {
            return Collections.emptySet();
        }

        Collection<INamed> objects = getDomain().getSelectableMembers().stream()
            .filter(obj -> (obj instanceof INamed))
            .map(obj -> (INamed) obj)
            .collect(Collectors.toList());

        return performSearch(query, objects, o -> o.getName());
    }


    protected void selectNext()
    {
        // nothing to select
        if (!getIterator().hasNext())
        {
            return;
        }

        // select our next object in the turn
        getDomain().getTaskManager()
            .exec(new SelectTask(getDomain(), (Object) getIterator().next()), Intl.intl("Find"), 20);
    }


    protected void selectAll()
    {
        // Selects every current match in a single task, unlike selectNext, which steps through
        // them one at a time.
        getDomain().getTaskManager()
            .exec(new SelectTask(getDomain(), getSelection()), Intl.intl("Find"), 20);
    }

}
