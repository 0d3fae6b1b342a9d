package eltabex.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane with no border and a divider that is not drawn: the divider is just empty space
 * between the two components that the user can still drag.
 */
public class InvisibleSplitPane extends JSplitPane {

	private static final long serialVersionUID = -3914462786436120532L;

	public InvisibleSplitPane(int orientation, boolean continuousLayout, Component left, Component right) {
		super(orientation, continuousLayout, left, right);
		// Cleared here and again after each updateUI, because installing a UI can put a border
		// back.
		setBorder(null);
	}

	@Override
	public void updateUI() {
		// The look and feel's UI is installed first and then replaced, so a change of look and
		// feel still keeps the invisible divider.
		super.updateUI();
		// the look and feel installs its own divider; it is replaced by one that paints nothing
		setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
					private static final long serialVersionUID = 1L;

					@Override
					public void paint(Graphics g) {
						// invisible
					}
				};
				// With an empty border, the divider takes up space and can still be dragged, but
				// draws no edge.
				divider.setBorder(BorderFactory.createEmptyBorder());
				return divider;
			}
		});
		setBorder(null);
	}
}
