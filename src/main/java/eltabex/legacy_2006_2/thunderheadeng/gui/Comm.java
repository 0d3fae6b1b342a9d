package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Handles communication. It gets the events and sends them on to the other classes
 * that need to hear about these events.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements DocumentListener,
						KeyListener,
						ActionListener,
						Observer {
	
	/**
	 * Single hub that forwards Swing document, key and action events, and Observable updates, to
	 * its own observers.
	 */
	public Comm() {
	}
	
	/**
	 * Without setChanged, notifyObservers does nothing. The event object goes to observers
	 * unchanged.
	 */
	public void touch(Object evt) {
		setChanged(); // mark as changed so that the observers get notified
		notifyObservers(evt);
	}

	public void insertUpdate(DocumentEvent e) {touch(e);}
	public void removeUpdate(DocumentEvent e) {touch(e);}
	public void changedUpdate(DocumentEvent e) {touch(e);}
	public void keyTyped(KeyEvent e) {touch(e);}
	public void keyPressed(KeyEvent e) {touch(e);}
	public void keyReleased(KeyEvent e) {touch(e);}
	
	public void actionPerformed(ActionEvent e) {touch(e);}
	
	/**
	 * Chains this hub behind another Observable and passes only the argument on, not the source.
	 */
	public void update(Observable o, Object arg) {touch(arg);}
}
