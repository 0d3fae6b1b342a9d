/*
 * A java.util.Observable that also listens to documents, keys, actions and other Observables, and
 * rebroadcasts each incoming event unchanged to its own observers through touch. Observers receive
 * this Comm as the source and the original event object as the argument. Because it is itself an
 * Observer, one Comm can be registered on another, so events pass along a chain of them.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//------------------------------------------------------------------------
//  Name: Comm.java
//  Description: simple observer/observable pattern. Please no global
//    message passing
//------------------------------------------------------------------------
public class Comm extends Observable implements DocumentListener, KeyListener, ActionListener, Observer 
{

    //------------------------------------------------------------------------
    //  public functions
    //------------------------------------------------------------------------    
	
    //------------------------------------------------------------------------------------
    //  notify all observers with the given event
    //------------------------------------------------------------------------------------
    public void touch(Object evt)
    {
		// notifyObservers does nothing unless the changed flag is set, so each touch sets it first
		// and notifyObservers clears it again.
		setChanged();
        notifyObservers(evt);
    }

    //------------------------------------------------------------------------------------
	// DocumentListener implementation
    //------------------------------------------------------------------------------------

	public void insertUpdate(DocumentEvent e)
	{
        // All three document callbacks forward the DocumentEvent itself, so observers must check
        // its type to tell insert, remove and attribute change apart.
        touch(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
        touch(e);
	}

	public void changedUpdate(DocumentEvent e)
	{
        touch(e);
	}

    //------------------------------------------------------------------------------------
	// KeyListener implementation
    //------------------------------------------------------------------------------------

	public void keyTyped(KeyEvent e)
	{
        // Typed, pressed and released all forward, so one keystroke usually reaches observers as
        // several events.
        touch(e);
	}

	public void keyPressed(KeyEvent e)
	{
        touch(e);
	}

	public void keyReleased(KeyEvent e)
	{
        touch(e);
	}

    //------------------------------------------------------------------------------------
	// ActionListener implementation
    //------------------------------------------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        touch(e);
    }

    //------------------------------------------------------------------------------------
	// Observer implementation
    //------------------------------------------------------------------------------------

	public void update(Observable o, Object arg)
	{
        // Forwards only arg; the Observable it came from is replaced by this Comm as the source
        // seen by observers.
        touch(arg);
	}
    
    
};

//------------------------------------------------------------------------
//  end of Comm.java


//------------------------------------------------------------------------
