package eltabex.legacy_2012_1.thunderheadeng.gui;

//------------------------------------------------------------------------
//  Name: CmdMenuItemInterface.java
//  Description: common interface of menu items driven by a command
//------------------------------------------------------------------------

public interface CmdMenuItemInterface
{
 
	//---------------------------------------------------------------------
	/**
	* ensure the menu item reflects the
	* state of the commands that govern it
	*/
	public void updateEnabled();
    
};

//------------------------------------------------------------------------
//  end of CmdMenuItemInterface.java


//------------------------------------------------------------------------
