package eltabex.gui.geom;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.signals.ISignalSink;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;

/**
 * Generic editor used when an object type needs no custom fields. It only adds the shared
 * control-input and colour sections, and load and save do nothing.
 */
public class DefModelObjEditor<T extends IModelObj> implements ModelObjectDialog.IEditor<T> {

    private final Class<T> d_clazz;
    private final String d_title;
    private final boolean d_color;
    private final boolean d_control;

    public DefModelObjEditor(Class<T> clazz, String title) {
        // By default both the control-input and the colour sections are shown.
        this(clazz, title, true, true);
    }

    public DefModelObjEditor(Class<T> clazz, String title, boolean color, boolean control) {
        this.d_clazz = clazz;
        this.d_title = title;
        this.d_color = color;
        this.d_control = control;
    }

    @Override
    public String getDialogTitle() {
        return d_title;
    }

    @Override
    public Class<T> getType() {
        return d_clazz;
    }

    @Override
    public boolean isControllable(T obj) {
        // FDSObjects decide for themselves. Any other object is controllable only if it can
        // receive signals.
        return (obj instanceof FDSObject) ? ((FDSObject) obj).isControllable() : (obj instanceof ISignalSink);
    }

    @Override
    public boolean validateData(Component parent, Collection<? extends T> objs,
            boolean showWarn, boolean allowModify) {
        return true;
    }

    @Override
    public void add(ModelObjectDialog dlg, guiPanel basePanel) {
        // Control input is added before colour, which fixes their order on the base panel.
        if(d_control)   dlg.addControlInput(basePanel);
        if(d_color)    dlg.addColor(basePanel);
    }

    @Override
    public List<Pair<String,guiPanel>> getExtraTabs() {
        // The raw empty list is shared and immutable; callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void load(PyroMod domain, Collection<? extends T> objs) {}

    @Override
    public void save(PyroMod domain, Collection<? extends T> objs) {}
}
