// Stand-in for the maker's thunderheadeng library (not available): Comm, the notifier of a guiPanel:
// it passes the edits of the components in the panel (text, button and key events, and
// notifications of observed objects) on to the panel's observers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Observable that notifies its observers of every event it receives (the event is the argument).
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements DocumentListener, KeyListener, ActionListener, Observer
{
	/** Notifies all observers with the given event. */
	public void touch(Object evt)
	{
		setChanged();
		notifyObservers(evt);
	}

	public void insertUpdate(DocumentEvent e)
	{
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

	public void keyTyped(KeyEvent e)
	{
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

	public void actionPerformed(ActionEvent e)
	{
		touch(e);
	}

	/** Passes on the notification of an observed object (a Comm must not observe itself). */
	public void update(Observable o, Object arg)
	{
		touch(arg);
	}
}
