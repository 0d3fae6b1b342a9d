// Stand-in for the maker's thunderheadeng library (not available): ValueEditor, a small panel in
// which the user types a value for the current drawing tool (a point, an offset, a node, …): it
// holds one labelled field per kind of value, shows the field of the current kind and tells its
// listeners when the value is edited or committed with Enter.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel editing one value whose kind (value type) is chosen among registered choices.
 */
public class ValueEditor extends JPanel
{
	private static final long serialVersionUID = -6230416452781339870L;

	/** Told when the user edits (commit false) or commits with Enter (commit true) the value. */
	public interface IListener
	{
		void valueEditorChanged(ValueEditor editor, boolean commit);
	}

	/** One kind of value: its label and the field it is typed in. */
	public static class Choice
	{
		public final String label;
		public final JTextField field;

		public Choice(String label, JTextField field)
		{
			this.label = label;
			this.field = field;
		}
	}

	private final Map<String, Choice> d_choices = new LinkedHashMap<>();
	private final List<IListener> d_listeners = new ArrayList<>();
	private final guiLabel d_label = new guiLabel();
	private final CardLayout d_cards = new CardLayout();
	private final JPanel d_fields = new JPanel(d_cards);
	private String d_valueType;
	/** The field is being set by code. */
	private boolean d_setting = false;

	public ValueEditor()
	{
		super(new BorderLayout(6, 0));
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		add(d_label, BorderLayout.WEST);
		add(d_fields, BorderLayout.CENTER);
	}

	public void addListener(IListener l)
	{
		if(!d_listeners.contains(l))
			d_listeners.add(l);
	}

	public void removeListener(IListener l)
	{
		d_listeners.remove(l);
	}

	/** Registers a kind of value; the first one registered becomes the current one. */
	public void addChoice(String valueType, Choice choice)
	{
		d_choices.put(valueType, choice);
		d_fields.add(choice.field, valueType);
		choice.field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e)
			{
				edited(valueType);
			}

			public void removeUpdate(DocumentEvent e)
			{
				edited(valueType);
			}

			public void changedUpdate(DocumentEvent e)
			{
			}
		});
		choice.field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ENTER && valueType.equals(d_valueType))
				{
					if(choice.field instanceof Validateable && !((Validateable) choice.field).validateData(true, true))
						return;
					if(choice.field instanceof JFormattedTextField)
					{
						try
						{
							((JFormattedTextField) choice.field).commitEdit();
						}
						catch(java.text.ParseException ex)
						{
							return;
						}
					}
					fireChanged(true);
				}
			}
		});
		if(d_valueType == null)
			setValueType(valueType);
	}

	/** Shows the field of this kind of value. */
	public void setValueType(String valueType)
	{
		Choice choice = d_choices.get(valueType);
		if(choice == null)
			return;
		d_valueType = valueType;
		d_label.setText(choice.label);
		d_cards.show(d_fields, valueType);
	}

	/** @return the value of the current field (null if there is none or its text is invalid) */
	public Object getValue()
	{
		Choice choice = d_choices.get(d_valueType);
		if(choice == null)
			return null;
		if(choice.field instanceof ValueField)
			return ((ValueField<?>) choice.field).getValue();
		if(choice.field instanceof JFormattedTextField)
		{
			JFormattedTextField fld = (JFormattedTextField) choice.field;
			try
			{
				fld.commitEdit();
			}
			catch(java.text.ParseException e)
			{
				return null;
			}
			return fld.getValue();
		}
		return choice.field.getText();
	}

	/** Shows the value in the current field, without telling the listeners. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setValue(Object value)
	{
		Choice choice = d_choices.get(d_valueType);
		if(choice == null)
			return;
		d_setting = true;
		try
		{
			if(choice.field instanceof ValueField)
				((ValueField) choice.field).setValue(value);
			else if(choice.field instanceof JFormattedTextField)
				((JFormattedTextField) choice.field).setValue(value);
			else
				choice.field.setText(value == null ? "" : value.toString());
		}
		finally
		{
			d_setting = false;
		}
	}

	/** @return the text telling what to type now (the label of the current kind of value) */
	public String getStatusMessage()
	{
		Choice choice = d_choices.get(d_valueType);
		return choice == null ? "" : choice.label;
	}

	private void edited(String valueType)
	{
		if(!d_setting && valueType.equals(d_valueType))
			fireChanged(false);
	}

	private void fireChanged(boolean commit)
	{
		for(IListener l : new ArrayList<>(d_listeners))
			l.valueEditorChanged(this, commit);
	}
}
