/*
 * Shows a small hover window with a bold title and, optionally, a surface row and a color row, and
 * hides itself when neither row is requested. Each update call records its arguments in a Memento
 * and rebuilds the content pane from scratch. The surface label may change later, for example once
 * its decoration is ready, and then calls back. That callback re-runs update only if the recorded
 * settings still equal the current ones. The surface is held through a weak reference, so the
 * hover does not keep it alive.
 */
package eltabex.mv.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.lang.ref.WeakReference;
import java.util.Objects;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.treeview.PyroTreeCellRenderer;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HoverWindow;
import thunderheadeng.gui.guiLabel;

public class SurfaceHover extends HoverWindow
	{
	private static final long serialVersionUID = 6893727412437978513L;

	public SurfaceHover(Component parent)
		{
		// The owner window is looked up from the parent component, and Swing returns null when the
		// parent is not yet inside a window.
		this(SwingUtilities.getWindowAncestor(parent), parent);
		}
	
	public SurfaceHover(Window window, Component parent)
		{
		super(window, parent);
		}
	
	/**
	 * Snapshot of one update call's arguments, compared by value so that a delayed label callback
	 * can tell whether a newer update has replaced these settings.
	 */
	private static class Memento implements Cloneable
		{
		public final String title;
		public final boolean pickSurf, pickColor;
		public final WeakReference<Surface> surf;
		public final Color color;
		
		public Memento(String title, boolean pickSurf, Surface surf, boolean pickColor,
				Color color)
			{
			this.title = title;
			this.pickSurf = pickSurf;
			this.surf = new WeakReference<Surface>(surf);
			this.pickColor = pickColor;
			this.color = color;
			}
		
		@Override
		protected Memento clone()
			{
			try {
				return (Memento) super.clone();
				}
			catch(CloneNotSupportedException e) { assert false; return null; }
			}
		
		@Override
		public int hashCode() {
			int h = Objects.hash(color, pickColor, surf, title);
			Surface s = surf.get();
			return Objects.hash(h, s);
			}
		
		@Override
		public boolean equals(Object obj)
			{
			if(this == obj) return true;
			if(obj == null) return false;
			if(getClass() != obj.getClass()) return false;
			Memento other = (Memento) obj;
			// Surfaces are compared by their referents, not by the WeakReference objects, so two
			// snapshots of the same surface are equal; a collected surface reads as null.
			Surface surf1 = surf.get(), surf2 = other.surf.get();
			return Objects.equals(color, other.color)
				&& pickColor == other.pickColor
				&& pickSurf == other.pickSurf
				&& Objects.equals(surf1, surf2)
				&& Objects.equals(title, other.title);
			}
		}
	
	private Memento d_lastSettings;
	
	public void update(String title, boolean pickSurf, Surface surf, boolean pickColor,
			Color color)
		{
		// Recorded before the early return, so a pending callback from an earlier build sees
		// changed settings and does nothing even when the window is hidden.
		d_lastSettings = new Memento(title, pickSurf, surf, pickColor, color);
		if(!pickSurf && !pickColor) {
			setVisible(false);
			return;
			}
		
		getContentPane().removeAll();
		
		GridBagHelper gb = new GridBagHelper(getContentPane());
		gb.rowSpace = 2;
		
		gb.addRow("<html><b>" + title + "</b></html>", 0);
		
		gb.indent();
		if(pickSurf) {
			guiLabel lbl = new guiLabel();
			// Rebuild the hover when the label changes later, as long as these settings are still current
			final Memento lastSettings = d_lastSettings.clone();
			// If another update has run with different settings, this callback is ignored; with
			// equal settings it rebuilds, which records a new snapshot and registers a fresh
			// callback.
			Runnable updateAgain = () -> { if(Objects.equals(lastSettings,
					d_lastSettings)) update(
					lastSettings.title, lastSettings.pickSurf, lastSettings.surf.get(),
					lastSettings.pickColor, lastSettings.color); };
			PyroTreeCellRenderer.decorateLabel(EltaBex.getApp().getMediator(), updateAgain,
					lbl, surf);
			
			gb.addRow(Intl.intl("Surface:"), lbl, 0);
			}
		if(pickColor) {
			String name = ColorUtil.format(color);
			guiLabel label = new guiLabel(name);
			// A null color still gets a text row but no swatch icon.
			if(color != null)
				label.setIcon(new ColorIcon(color, 16, 16, 3));
			
			gb.addRow(Intl.intl("Color:"), label, 0);
			}
		gb.finalizeRows();
		
		// Resizes the window to fit the rebuilt rows before it is shown.
		pack();
		setVisible(true);
		repaint();
		}
	}
