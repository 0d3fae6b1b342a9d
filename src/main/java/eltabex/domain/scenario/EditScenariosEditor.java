/*
 * Builds the detail panel the scenario manager shows for one scenario: a read-only name, an
 * editable description and a read-only list of the objects that scenario disables. init loads a
 * scenario into the widgets and clears the modified flag. Typing in the description sets that flag
 * on the root panel, and commit writes only the description back and clears the flag again.
 * Modified state and observers all live on the root panel, and the interface methods delegate to
 * it.
 */
package eltabex.domain.scenario;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import eltabex.Intl;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class EditScenariosEditor implements IEditor<Scenario> {
    private final guiPanel d_rootPanel;
    private final JTextArea d_descriptionArea;
    private final guiTextField d_scenarioName;
    private final JTextArea d_objsArea;
    
    public EditScenariosEditor() {
        
        d_rootPanel = new guiPanel(new GridBagLayout());
        
        d_descriptionArea = new JTextArea(5, 0);
        d_descriptionArea.setLineWrap(true);
        d_descriptionArea.setWrapStyleWord(true);
        // Any insert, removal or attribute change marks the panel modified; this also fires for
        // the setText in init.
        d_descriptionArea.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void removeUpdate(DocumentEvent e) { changed(e); }
            @Override public void insertUpdate(DocumentEvent e) { changed(e); }
            @Override public void changedUpdate(DocumentEvent e) { changed(e); }
            private void changed(DocumentEvent e) {
                d_rootPanel.setModified(true);
            }
        });

        d_scenarioName = new guiTextField();
        // The name is shown but not editable, and commit never writes it back.
        d_scenarioName.setEditable(false);

        d_objsArea = new JTextArea(5, 0);
        d_objsArea.setEditable(false);

        GridBagHelper gbh = new GridBagHelper(d_rootPanel);
        gbh.addRow(new Object[] { Intl.intl("Scenario ID:"), d_scenarioName, 100.0, GridBagConstraints.HORIZONTAL});
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Description:")));
        gbh.addFilledRow(new JScrollPane(d_descriptionArea));
        gbh.addFilledRow(new TitleSeparator(Intl.intl("Disabled Objects")));
        gbh.addFilledRow(new JScrollPane(d_objsArea));
        // An invisible 300-pixel strut gives the panel a minimum width.
        gbh.addFilledRow(Box.createHorizontalStrut(300));
        gbh.finalizeRows();
    }

    @Override
    public void init(Scenario dataObj) {
        d_scenarioName.setValue(dataObj.getName());
        d_descriptionArea.setText(dataObj.getDescription());
        // The caret is reset so the area shows its first lines rather than where the inserted text
        // left it.
        d_descriptionArea.setCaretPosition(0);
        List<String> paths = getScenarioObjectPaths(dataObj);
        d_objsArea.setText(String.join("\n", paths));
        d_objsArea.setCaretPosition(0);
        // This must follow the setText calls, because the description listener marks the panel
        // modified while it is being loaded.
        getEditorPanel().setModified(false);
    }
    
    /**
     * Turns each disabled object into a slash-separated path of display names, skipping element 0
     * of its hierarchy path; a path [root, Floor 1, Vent] becomes "Floor 1/Vent". Objects without
     * a display name fall back to their class name. The list is sorted, and an empty disabled set
     * yields an empty list and so a blank area.
     */
    private List<String> getScenarioObjectPaths(Scenario dataObj) {
        List<String> paths = new ArrayList<>();
        for (IPyroObject obj : dataObj.getDisabledObjs()) {
            
            StringBuffer sb = new StringBuffer();
            
            IPyroObject [] path = Hierarchy.getPath(obj);
            for(int i = 1; i<path.length; i++) {
                IPyroObject pathObj = path[i];
                if (i>1) sb.append("/");
                
                TVEntryPoint ep = TVEntryPoints.ep(pathObj);
                String name = ep.getDisplayName(pathObj);
                if (name != null) {
                    sb.append(name);
                } else {
                    sb.append(pathObj.getClass().getName());
                }
            }
            
            paths.add(sb.toString());
        }
        
        Collections.sort(paths);
        return paths;
    }

    @Override
    public Scenario commit(Scenario dataObj) {
        // Only the description is written back, since the other two fields are read-only.
        dataObj.setDescription(d_descriptionArea.getText());
        d_rootPanel.setModified(false);
        return dataObj;
    }

    @Override
    public guiPanel getEditorPanel() {
        return d_rootPanel;
    }

    @Override
    public boolean isModified() {
        return d_rootPanel.isModified();
    }

    @Override
    public void addObserver(Observer o) {
        d_rootPanel.addObserver(o);
    }

    @Override
    public void removeObserver(Observer o) {
        d_rootPanel.removeObserver(o);
    }
}
