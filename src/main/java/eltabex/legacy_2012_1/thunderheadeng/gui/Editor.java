package eltabex.legacy_2012_1.thunderheadeng.gui;

import thunderheadeng.gui.Document;
import thunderheadeng.gui.View;

/**
 * The abstract base class of an editor.  Declares methods needed to create
 * documents and their associated commands and views.
 *
 */
public abstract class Editor {
	
	/**
	 * Retreives commands to be included in the toolbar/toolbox
	 * 
	 * @return an array of command objects
	 */
	public abstract Command []getCommands();
	
	/**
	 * Creates a new document for the hosting application
	 * 
	 * @return a new document for the editor
	 */
	public abstract Document createDocument();

	/**
	 * Creates a new view for the hosting application
	 * 
	 * @param document the document to be viewed
	 * @return a view that can be associated with the document
	 */
	public abstract View createView(Document document);
}
