package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.IObservable;
import eltabex.legacy_2012_1.thunderheadeng.util.IObserver;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * A pseudo-strongly-typed {@link JFormattedTextField} supporting generic,
 * type-based validity checking, and extended support for validation of user
 * input.
 */
public class guiFormattedFld<T>
	extends JFormattedTextField
	implements Modifiable, Validateable
{
	private static final long serialVersionUID = 5328550564285487691L;

	//==========================================================================
	//= FormatterFactory
	//==========================================================================
	/**
	 * Wraps a base formatter factory and applies the commit-on-valid-edit
	 * setting to the formatters it supplies.
	 */
	public static class FormatterFactory
		extends JFormattedTextField.AbstractFormatterFactory
	{
		//= members
		private boolean d_commitOnValidEdit;
		private AbstractFormatterFactory d_baseFactory;

		//= ctor
		public FormatterFactory(
				AbstractFormatterFactory baseFactory,
				boolean commitOnValidEdit)
		{
			d_baseFactory = baseFactory;
			d_commitOnValidEdit = commitOnValidEdit;
		}

		//= event processor
		@Override
		public AbstractFormatter getFormatter(JFormattedTextField tf) {
			// Every formatter handed out gets the current commit setting applied, so a formatter
			// installed later still follows setCommitOnValidEdit.
			AbstractFormatter formatter = d_baseFactory.getFormatter(tf);
			updateFormatter(formatter);
			return formatter;
		}

		//= settings
		public void setCommitOnValidEdit(JFormattedTextField field, boolean enabled) {
			d_commitOnValidEdit = enabled;
			// The setting is also pushed to the formatter already installed, since getFormatter is
			// not called again until the factory picks a new one.
			updateFormatter(field.getFormatter());
		}

		//= internal functionality
		public void updateFormatter(AbstractFormatter formatter) {
			// Only DefaultFormatter has a commit-on-valid-edit switch; other formatters pass
			// through unchanged.
			if (formatter instanceof DefaultFormatter) {
				((DefaultFormatter)formatter).setCommitsOnValidEdit(d_commitOnValidEdit);
			}
		}
	}

	//==========================================================================
	//= ctor
	//==========================================================================
	public guiFormattedFld(Format format) {
		this(format, null);
	}

	public guiFormattedFld(Format format, T initValue) {
		this(new Formatter<T>(format), initValue);
	}

	public guiFormattedFld(Formatter<T> formatter) {
		this(formatter, null);
	}

	public guiFormattedFld(Formatter<T> formatter, T initValue) {
		this(new DefaultFormatterFactory(formatter), initValue);
	}

	public guiFormattedFld(AbstractFormatterFactory formatterFactory, T initValue) {
		// The base factory is always wrapped, so getFormatterFactory's cast to FormatterFactory
		// holds; commit-on-valid-edit starts off.
		super(new FormatterFactory(formatterFactory, false));
		init(initValue);
	}

	/**
	 * Common initialization
	 */
	private void init(T initValue) {
		//= override defaults

		d_selectAll = true;
		d_selectAllOnFocusEnabled = true;
		d_highlightOnErrorListener = null;
		
		//-- set size
		Dimension d = this.getPreferredSize();
		// Keeps the look-and-feel height but fixes the preferred width at 90 pixels.
		this.setPreferredSize(new Dimension(90, d.height));

		//-- left align
		this.setHorizontalAlignment(JFormattedTextField.LEFT);

		//-- set a validator
		this.setInputVerifier(new Verifier<T>(true));

		//-- add right-click popup menu
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A mouse press places the caret itself, so the select-all that would follow focus
				// gain is suppressed for this click.
				d_selectAll = false;
				maybeShowPopup(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			private void maybeShowPopup(MouseEvent e) {
				Component c = e.getComponent();
				// Popup triggers differ by platform (press on some, release on others), so both
				// handlers check.
				if (c.isEnabled() && e.isPopupTrigger()) {
					JPopupMenu menu = getRightClickMenu();
					menu.setLocation(e.getPoint());
					menu.show(c, e.getX(), e.getY());
				}
			}
		});

		//-- mark the field as modified when the value is changed
		this.addPropertyChangeListener("value", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Only a real change counts; a "value" event carrying an equal old and new value
				// leaves the modified flag alone.
				if (!theUtil.equal(evt.getOldValue(), evt.getNewValue())) {
					d_modified = true;
				}
			}
		});
		
		//-- highlight text based on validity
		this.setHighlightOnError(true);

		//-- commit the edit on focus lost
		this.setFocusLostBehavior(JFormattedTextField.COMMIT);

		//= set the initial value
		this.setValue(initValue);
		// Clears the flag that setValue may have set through the "value" listener, so a freshly
		// built field reports itself unmodified.
		this.setModified(false);
	}

	//==========================================================================
	//= SETTINGS
	//==========================================================================

	/**
	 * Highlight the field on invalid content.
	 */
	public void setHighlightOnError(boolean highlight) {
		if (highlight && d_highlightOnErrorListener == null) {
			d_highlightOnErrorListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					updateValidState();
				}
			};
			this.addPropertyChangeListener("editValid", d_highlightOnErrorListener);
		}
		else if (!highlight && d_highlightOnErrorListener != null) {
			this.removePropertyChangeListener("editValid", d_highlightOnErrorListener);
			// Dropping the listener reference lets getHightlightOnError report false and lets a
			// later enable add a fresh listener.
			d_highlightOnErrorListener = null; //avoid keeping reference
		}
		// Runs even when nothing changed, so the border matches the current edit validity right
		// after the setting flips.
		updateValidState();
	}

	public boolean getHightlightOnError() {
		return d_highlightOnErrorListener != null;
	}

	@Override
	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);

		//= only consider permanent focus gain/loss
		if (e.isTemporary()) return;

		//-- on focus lost, set for re-selection
		if (e.getID() == FocusEvent.FOCUS_LOST) {
			// Only a permanent focus loss re-arms select-all; temporary losses such as a popup
			// opening return early above and leave the selection as it was.
			d_selectAll = true;
		}
		//-- on focus gained, select all if enabled
		else if (d_selectAllOnFocusEnabled && d_selectAll) {
			selectAll();
		}
	}

	/**
	 * Updates the border to reflect the current state. If invalid, places a red
	 * border --- otherwise reverts to the original border.
	 */
	protected void updateValidState() {
		//= add the red border if invalid
		if (getHightlightOnError() && !isEditValid()) {
			//-- check if need to wrap the current border
			Border border = getBorder();
			// Wraps only once; without this check each invalid edit would nest another red border
			// around the last.
			if (!(border instanceof InvalidBorder)) {
				//-- keep the current border as inner border
				setBorder(new InvalidBorder(border));
			}
		}
		else {
			//= update the border
			//  i.e., remove outer border (red line)
			Border border = getBorder();
			if (border instanceof InvalidBorder) {
				InvalidBorder iborder = (InvalidBorder)border;
				// The inner border is the one saved when the red line was added, so restoring it
				// returns the field to its pre-error look.
				Border existing = iborder.getInsideBorder();
				//-- set to the existing border (red line removed)
				setBorder(existing);
			}
		}
	}
	private PropertyChangeListener d_highlightOnErrorListener;

	/**
	 * An internal border subclass used during error and then unset during
	 * error free state.
	 */
	protected static class InvalidBorder
		extends CompoundBorder
	{
		private static final long serialVersionUID = -6494216944048832137L;

		public InvalidBorder(Border current) {
			super(BorderFactory.createLineBorder(Color.RED), current);
		}
	}

	/**
	 * enabled                     true: all text selected when focus gained
	 *                             false: selection unchanged when focus gained
	 */
	public void setSelectAllOnFocus(boolean enabled) {
		d_selectAllOnFocusEnabled = enabled;
	}

	public boolean getSelectAllOnFocus() {
		return d_selectAllOnFocusEnabled;
	}

	/**
	 * enabled                     true: focus is yielded even if the field
	 *                             is invalid.
	 *                             false: if field is invalid when it loses
	 *                             focus, focus is not yielded until the
	 *                             input is corrected.
	 */
	public void setYieldFocusOnError(boolean enabled) {
		// Assumes the installed verifier is a Verifier; setInputVerifier only accepts that type,
		// and init installs one.
		this.getInputVerifier().setYieldFocusOnErrorEnabled(enabled);
	}

	public boolean getYieldFocusOnError() {
		return this.getInputVerifier().isYieldFocusOnErrorEnabled();
	}

	/**
	 * enabled                     true: commit the value each time the edit
	 *                             is valid --- value can be repeatedly
	 *                             polled using getValue().
	 *                             false: do not commit value on each edit.
	 */
	public void setCommitOnValidEdit(boolean enabled) {
		FormatterFactory current = this.getFormatterFactory();
		if (current != null) {
			current.setCommitOnValidEdit(this, enabled);
		}
	}

	public boolean getCommitOnValidEdit() {
		return this.getFormatterFactory().d_commitOnValidEdit;
	}

	/**
	 * Adds a value change listener.
	 */
	public void addValueChangeListener(PropertyChangeListener listener) {
		this.addPropertyChangeListener("value", listener);
	}

	//==========================================================================
	//= OTHER SETTINGS
	//==========================================================================
	//= Right-click menu
	private JPopupMenu d_rightClickMenu;
	private Map<Object, Action> d_rightClickMenuActions;
	private static final String
		CUT = "cut-to-clipboard",
		COPY = "copy-to-clipboard",
		PASTE = "paste-from-clipboard",
		DELETE_SELECTION = "delete-selection",
		SELECT_ALL = "select-all";

	private JPopupMenu getRightClickMenu() {
		if (d_rightClickMenu == null) {
			d_rightClickMenu = new JPopupMenu();
			d_rightClickMenuActions = new HashMap<Object, Action>();

			Action cut = new DefaultEditorKit.CutAction();
			cut.putValue(Action.NAME, Intl.intl("Cut"));

			Action copy = new DefaultEditorKit.CopyAction();
			copy.putValue(Action.NAME, Intl.intl("Copy"));

			Action paste = new DefaultEditorKit.PasteAction();
			paste.putValue(Action.NAME, Intl.intl("Paste"));

			Action delete = new AbstractAction(Intl.intl("Delete")) {
				private static final long serialVersionUID = -1145220452963451362L;
				public void actionPerformed(ActionEvent e) {
					guiFormattedFld.this.replaceSelection("");
				}
			};

			Action selectAll = new AbstractAction(Intl.intl("Select All")) {
				private static final long serialVersionUID = 7156361685066902730L;
				public void actionPerformed(ActionEvent e) {
					guiFormattedFld.this.selectAll();
				}
			};

			d_rightClickMenuActions.put(CUT, cut);
			d_rightClickMenuActions.put(COPY, copy);
			d_rightClickMenuActions.put(PASTE, paste);
			d_rightClickMenuActions.put(DELETE_SELECTION, delete);
			d_rightClickMenuActions.put(SELECT_ALL, selectAll);
			
			d_rightClickMenu.add(cut);
			d_rightClickMenu.add(copy);
			d_rightClickMenu.add(paste);
			d_rightClickMenu.add(delete);
			d_rightClickMenu.addSeparator();
			d_rightClickMenu.add(selectAll);
		}

		//-- set enabled status of menu items
		String selText = getSelectedText();
		boolean canEdit = isEnabled() && isEditable();
		// Cut and delete need both a selection and an editable, enabled field; copy needs only a
		// selection.
		d_rightClickMenuActions.get(CUT).setEnabled(
				selText != null && canEdit);
		d_rightClickMenuActions.get(COPY).setEnabled(
				selText != null);
		d_rightClickMenuActions.get(PASTE).setEnabled(
				canEdit);
		d_rightClickMenuActions.get(DELETE_SELECTION).setEnabled(
				selText != null && canEdit);
		// Select All is offered only when there is text and not all of it is already selected.
		d_rightClickMenuActions.get(SELECT_ALL).setEnabled(
				!getText().isEmpty() &&
					(selText == null ||
					 selText.length() < getText().length()));

		//-- return the menu
		return d_rightClickMenu;
	}

	//==========================================================================
	//= VALUE
	//==========================================================================
	/**
	 * Access to typed entry.
	 */
	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T)super.getValue();
	}

	//==========================================================================
	//= IModifiable
	//==========================================================================
	private boolean d_modified;

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}

	//==========================================================================
	//= IValidateable
	//==========================================================================
	private boolean d_selectAll;
	private boolean d_selectAllOnFocusEnabled;

	public boolean validateData(boolean showWarn, boolean allowModify) {
		//-- bail if shouldn't validate
		if (!shouldValidate()) return true;

		try {
			//-- check the data
			Verifier<T> verifier = this.getInputVerifier();
			// Parses the text without committing it, so a failure leaves the field's value
			// untouched.
			verifier.check(this);

			//-- commit changes if allowed
			if (allowModify) {
				// Only reached when the text parsed, so commitEdit here should not throw for the
				// same text.
				commitEdit();
			}

			//-- return affirmative
			return true;
		}
		catch (ParseException e) {
			//-- show a messagebox
			if (showWarn) {
				//-- display the error
				showMessageBox(e.getLocalizedMessage(), true);
			}

			//-- return focus to the field on fail
			if (allowModify) {
				// Deferred through invokeLater so the refocus happens after the current event,
				// including any focus change it triggered, has finished.
				requestFocusHack();
			}

			//-- return negative
			return false;
		}
	}

	/**
	 * Checks if the field should be validated.
	 */
	protected boolean shouldValidate() {
		return isEnabled();
	}

	/**
	 * Displays an error message.
	 */
	protected void showMessageBox(String msg) {
		showMessageBox(msg, false);
	}

	/**
	 * Displays an error message.
	 */
	protected void showMessageBox(String msg, boolean removeFocusListeners) {
		//= prevent launching of event
		int focusLostBehavior = getFocusLostBehavior();
		FocusListener[] listeners = null;
		if (removeFocusListeners) {
			//-- no behavior on lost focus
			setFocusLostBehavior(JFormattedTextField.PERSIST);

			//-- get the focus listeners
			listeners = this.getFocusListeners();
			// Focus listeners are detached for the dialog's lifetime so the focus loss it causes
			// fires none of them; they are re-added in the same order afterward.
			for (FocusListener listener : listeners) {
				removeFocusListener(listener);
			}
		}

		//-- get the ancestor
		Window parent = (Window)SwingUtilities.getAncestorOfClass(
				Window.class, this);

		//-- show the message
		JOptionPane.showMessageDialog(
				parent, 
				msg, 
				Intl.intl("Invalid Entry"),
				JOptionPane.WARNING_MESSAGE);

		if (removeFocusListeners) {
			//-- restore listeners
			for (FocusListener listener : listeners) {
				addFocusListener(listener);
			}

			//-- restore the previous focus lost behavior
			setFocusLostBehavior(focusLostBehavior);
		}
	}

	/**
	 * request focus after event finished proc'ing
	 */
	protected void requestFocusHack() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				guiFormattedFld.this.requestFocus();
			}
		});
	}

	//==========================================================================
	//= OVERRIDES
	//==========================================================================
	/**
	 * Sets the default verifier.
	 */
	@Deprecated
	@Override
	public final void setInputVerifier(InputVerifier inputVerifier) {
		//-- only add Verifier<T>'s
		if (!(inputVerifier instanceof Verifier<?>)) {
			// Any other verifier type is silently ignored, which keeps getInputVerifier's cast
			// from failing.
			return;
		}

		//-- forward down to the correct method
		@SuppressWarnings("unchecked")
		Verifier<T> verifier = (Verifier<T>)inputVerifier;
		// Resolves to the Verifier<T> overload, not back to this method, because the argument's
		// static type is Verifier<T>.
		setInputVerifier(verifier);
	}

	public void setInputVerifier(Verifier<T> inputVerifier) {
		super.setInputVerifier(inputVerifier);
	}

	/**
	 * Returns the default verifier.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Verifier<T> getInputVerifier() {
		return (Verifier<T>)super.getInputVerifier();
	}

	/**
	 * Type-less override.
	 */
	@Override
	public AbstractFormatter getFormatter() {
		return super.getFormatter();
	}

	/**
	 * Type-less override.
	 */
	@Override
	public void setFormatterFactory(AbstractFormatterFactory tf) {
		//-- if not a FormatterFactory
		if (!(tf instanceof FormatterFactory)) {
			//-- use previous commit on valid type
			FormatterFactory curr = this.getFormatterFactory();
			// A plain factory replacing a wrapped one keeps the current commit-on-valid-edit
			// setting; with no current factory it defaults to false.
			boolean commit = curr != null ? curr.d_commitOnValidEdit : false;

			//-- wrap the type
			tf = new FormatterFactory(tf, commit);
		}

		super.setFormatterFactory(tf);
	}

	/**
	 * Type-less override.
	 */
	@Override
	public FormatterFactory getFormatterFactory() {
		return (FormatterFactory)super.getFormatterFactory();
	}

	//==========================================================================
	// STATIC CLASSES
	//==========================================================================
	//==========================================================================
	//= Verifier
	//==========================================================================
	/**
	 * Validation of user input.
	 */
	public static class Verifier<T>
		extends javax.swing.InputVerifier
	{
		//= members
		private boolean d_yieldFocusOnError;

		//= ctor
		public Verifier(boolean yieldFocusOnError) {
			d_yieldFocusOnError = yieldFocusOnError;
		}

		//= settings
		public boolean isYieldFocusOnErrorEnabled() {
			return d_yieldFocusOnError;
		}

		public void setYieldFocusOnErrorEnabled(boolean enabled) {
			d_yieldFocusOnError = enabled;
		}

		//= InputVerifier
		@Override
		public boolean verify(JComponent input) {
			try {
				check(input);
				return true;
			}
			catch (ParseException e) {
				return false;
			}
		}
		
		@Override
		public boolean shouldYieldFocus(JComponent input) {
			// Yield setting true lets focus leave even on bad input; otherwise the standard verify
			// result decides.
			return isYieldFocusOnErrorEnabled() || super.shouldYieldFocus(input);
		}

		//= string checks
		///
		/// Performs the input type-based validation.
		///
		public void check(JComponent input) throws ParseException {
			//-- must be a guiFormattedFld<T>
			assert input instanceof guiFormattedFld<?>;
			@SuppressWarnings("unchecked")
			guiFormattedFld<T> fld = (guiFormattedFld<T>)input;

			//-- get the formatter
			AbstractFormatter formatter = fld.getFormatter();
			// With no formatter installed there is nothing to parse against, so any text passes.
			if (formatter != null) {
				//-- get the text
				String text = fld.getText();

				//-- try to parse the text into a typed value
				// ==> will raise ParseException if cannot be formatted
				formatter.stringToValue(text);
			}
		}
	}

	//==========================================================================
	//= Formatter
	//==========================================================================
	///
	/// A subclass of {@link InternationalFormatter} that rejects empty
	/// values (unless allowed) and values excluded by a filter.
	///
	public static class Formatter<T>
		extends InternationalFormatter
		implements IObserver
	{
		private static final long serialVersionUID = 6485261405788018218L;

		private IObjectFilter<T> d_filter;
		private boolean d_nullAllowed;

		//= ctor

		public Formatter(Format format) {
			this(format, null, false);
		}

		public Formatter(Format format, IObjectFilter<T> filter) {
			this(format, filter, false);
		}

		public Formatter(Format format, boolean nullAllowed) {
			this(format, null, nullAllowed);
		}

		public Formatter(
				Format format,
				IObjectFilter<T> filter,
				boolean nullAllowed)
		{
			super(format);
			if (format instanceof IObservable) {
				((IObservable)format).addObserver(this, true);
			}
			d_filter = filter;
			d_nullAllowed = nullAllowed;
		}

		//= IObserver
		public void update(IObservable source, Object arg) {
			//-- uninstall and install to affect any changes to the format
			JFormattedTextField fld = this.getFormattedTextField();
			// Reinstalling reformats the text from the value, which would discard what the user is
			// typing, so a focused field keeps its text until later.
			if (fld != null && !fld.isFocusOwner()) {
				uninstall();
				install(fld);
			}
		}

		//= AbstractFormatter
		@SuppressWarnings("unchecked")
		@Override
		public Object stringToValue(String text) throws ParseException {
			//-- format the value
			T value = (T)super.stringToValue(text);

			//-- disallow null values, if set
			if (value == null && !isNullAllowed()) {
				// Null comes back for empty input, so this rejects a blank field unless null is
				// allowed.
				throw new ParseException(
						Intl.intl("Empty values are not allowed."),
						0);
			}

			//-- disallow values if specified by a filter
			if (d_filter != null && d_filter.shouldFilter(value)) {
				// The filter's toString is used as the error message shown to the user.
				throw new ParseException(d_filter.toString(), 0);
			}

			//-- return the formatted value
			return value;
		}

		//= settings
		/**
		 * Whether null values (i.e., empty input field) are permissible.
		 */
		public boolean isNullAllowed() {
			return d_nullAllowed;
		}

		public void setNullAllowed(boolean allowed) {
			d_nullAllowed = allowed;
		}

		public IObjectFilter<T> getFilter() {
			return d_filter;
		}

		public void setFilter(IObjectFilter<T> filter) {
			d_filter = filter;
		}
	}
}
