/*
 * Edits one ControlBridge through one of two editors, a logic editor and a math editor, stacked in
 * the same grid cell with only one visible. init picks the editor from the input pin's first
 * connected source, and preview and commit then route to whichever editor is visible, so init must
 * run before them. The panel also lazily caches the model's double and logic output pins for the
 * editors. invalidateSourceCaches clears both caches and the logic editor's list of controls as
 * sinks, and commit calls it itself.
 */
package eltabex.gui.controls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.MathOps.AMathOp;
import eltabex.domain.controls.Util;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiPanel;

public class ControlPnl extends guiPanel implements IEditor<ControlBridge>
{
	private static final long serialVersionUID = -6642987861153912507L;

	private final PyroMod d_pyMod;
	
	// Both editors share the same cell; only one is visible at a time
	private final LogicControlPnl d_logicControlEditor;
	private final MathematicControlEditorPnl d_mathControlEditor;
    
    public ControlPnl(PyroMod pyMod)
    {
        super( new GridBagLayout() );
        
        d_pyMod             = pyMod;
        
        d_logicControlEditor = new LogicControlPnl( this );
        d_mathControlEditor = new MathematicControlEditorPnl(pyMod,  this);
        // Size is derived from both editors and also used as the minimum, so switching the visible
        // editor does not shrink the panel below either one.
        setPreferredSize(
        		PyroGuiUtil.determineMinimumTabbedPaneSize(
        				d_logicControlEditor, d_mathControlEditor));
        setMinimumSize(getPreferredSize());
        
        // Both editors go in cell (0,0) with BOTH fill and weight 1.0, so whichever is visible
        // fills the whole panel.
        GridBagUtil.add(this, d_logicControlEditor, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
        GridBagUtil.add(this, d_mathControlEditor, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
        // TODO put this all in a tabbed pane...
        
    }

    @Override
    public void init(ControlBridge dataObj) {
    	
    	// Show the editor relevant for the type of sink
    	boolean displayLogic = true;
    	// A null dataObj, or one with no connected sources, shows the logic editor and initializes
    	// it with that object.
    	if (dataObj != null)
    	{
    		Set<ISignalSource> sources = dataObj.getInputPin().getConnectedSources();
			if (sources.size() > 0)
			{
				// Only the first source returned by the set's iterator is examined; if it is an
				// AMathOp, the math editor is shown.
				ISignalSource source = sources.iterator().next();
				if (source instanceof AMathOp)
				{
					displayLogic = false;
				}
			}
    	}
    	
    	d_logicControlEditor.setVisible(displayLogic);
    	d_mathControlEditor.setVisible(!displayLogic);
    	
    	// initialize the relevant editor
    	if (displayLogic)
    	{
    		d_logicControlEditor.init(dataObj);
    	}
    	else
    	{
    		d_mathControlEditor.init(dataObj);
    	}
    	    	
        setModified(false);
    }
    
    public void initLogic(ControlBridge dataObj, Collection<String> sinkNames, ControlDesc.SinkType sinkType)
    {
    	d_logicControlEditor.init(dataObj,  sinkNames, sinkType);
    }

    @Override
    public ControlBridge preview(ControlBridge previewObj) {
        // If validation fails, null is returned and neither editor is asked for a preview.
        if(!validateData(false, false)) {
            return null;
        }
        // Visibility, set in init, is the only thing that decides which editor handles the
        // preview.
        if (d_mathControlEditor.isVisible())
        {
        	return d_mathControlEditor.preview(previewObj);
        }
        
        return d_logicControlEditor.preview(previewObj);
    }

    @Override
    public ControlBridge commit(ControlBridge dataObj) {
    	if (d_mathControlEditor.isVisible())
    	{
    		d_mathControlEditor.commit(dataObj);
    	}
    	else
    	{
    		d_logicControlEditor.commit(dataObj);
    	}
        
        // Connections may have changed, so the caches are cleared before updateAvailOptions and
        // before any later pin requests.
        invalidateSourceCaches();
        d_logicControlEditor.updateAvailOptions();
        
        setModified(false);

        return dataObj;
    }

    @Override
    public guiPanel getEditorPanel()
    {
        return this;
    }
    
    public void setCurrentPopup(ControlPnlUtil.PopupWindow window) {
        d_logicControlEditor.setCurrentPopup(window);
    }
    
    private List<IDoubleOutPin> d_msrPins = null;
    public List<IDoubleOutPin> getDblSrcPins(){
        // A null field means not yet computed; otherwise every caller gets the same cached list
        // instance.
        if(d_msrPins != null) {
            return d_msrPins;
        }
        
        // The model scan can be slow, so it runs under a wait cursor.
        beginWaitCursor();
        
        // Cached until invalidateSourceCaches() is called
        d_msrPins = Util.getDblSrcPins(d_pyMod);
        
        endWaitCursor();
        
        return d_msrPins;
    }
    
    private Set<ILogicOutPin> d_logicPins = null;
    public Set<ILogicOutPin> getLogicPins() {
    	// Same lazy caching as getDblSrcPins, cleared by the same invalidateSourceCaches call.
    	if(d_logicPins != null) {
            return d_logicPins;
        }
        
        beginWaitCursor();
        
        // Cached until invalidateSourceCaches() is called
        d_logicPins = Util.getLogicPins(d_pyMod);
        
        endWaitCursor();
        
        return d_logicPins;
    }
    
    public void invalidateSourceCaches()
    {
    	d_logicPins = null;
    	d_msrPins = null;
    	d_logicControlEditor.invalidateControlsAsSinksList();
    }
        
    /**
     * Tests only d_msrPins; d_logicPins may still be null while this returns true.
     */
    public boolean isSourceCacheValid()
    {
    	return (this.d_msrPins != null);
    }
}
