package eltabex.gui.grid;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * A panel for creating a grid by one of several methods: a header shared by all methods (the
 * bounds), a choice of the method, and the page of the chosen method below.
 */
public abstract class CreateGridPanel extends guiPanel {

	private static final long serialVersionUID = 4710561287033094513L;

	private guiPanel d_header;
	private guiPanel[] d_panels;
	private guiComboBox<String> d_methodCB;
	private guiPanel d_cardPanel;
	private CardLayout d_cards;

	/**
	 * Lays out the panel; the choice of the method is shown only when there are several.
	 *
	 * @param panels the page of each method
	 * @param header the part shared by all methods
	 * @param names the name of each method
	 */
	protected void setPanels(guiPanel[] panels, guiPanel header, String[] names) {
		d_header = header;
		d_panels = panels;

		d_cards = new CardLayout();
		d_cardPanel = new guiPanel(d_cards);
		for(int i = 0; i < panels.length; ++i) {
			// Each page is named by its index as a string, which lets the combo's selected index
			// pick the card.
			d_cardPanel.add(panels[i], Integer.toString(i));
		}

		d_methodCB = new guiComboBox<>(names);
		d_methodCB.addItemListener(e -> {
			// The DESELECTED event of the old choice is skipped.
			if(e.getStateChange() == ItemEvent.SELECTED) {
				d_cards.show(d_cardPanel, Integer.toString(d_methodCB.getSelectedIndex()));
			}
		});

		setLayout(new MigLayout("insets 0, gapy 12, fill", "[grow]", "[][][grow]"));
		add(header, "growx, wrap");
		// With a single method the combo is not shown, and the selection stays at index 0.
		if(panels.length > 1) {
			guiPanel methodPanel = new guiPanel(new MigLayout("insets 0, gapx 12"));
			methodPanel.add(new guiLabel(Intl.intl("Division Method:")));
			methodPanel.add(d_methodCB);
			add(methodPanel, "growx, wrap");
		}
		add(d_cardPanel, "grow");
	}

	/** @return the index of the method chosen */
	public int getSelection() {
		return d_methodCB.getSelectedIndex();
	}

	/** Chooses a method by its index. */
	public void setSelection(int index) {
		d_methodCB.setSelectedIndex(index);
		// The card is shown here directly as well, so the page matches the index even when no item
		// event comes from the combo.
		d_cards.show(d_cardPanel, Integer.toString(index));
	}

	/**
	 * Validates the header and the page of the chosen method only: the pages of the other methods
	 * may hold anything.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// A panel that should not be validated always passes.
		if(!shouldValidate())
			return true;
		// The header is checked first; when it fails, the page is not checked, so only one warning
		// is shown.
		return d_header.validateData(showWarn, allowModify)
				&& d_panels[getSelection()].validateData(showWarn, allowModify);
	}
}
