// Stand-in for the maker's thunderheadeng library (not available): WizardDlg, a dialog that leads
// the user through AWizardCard pages with Back, Next/Finish and Cancel; doModal gives OK when the
// user finished.
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import thunderheadeng.gui.guiDialog;

/**
 * @param <T> the data the pages fill in
 */
public class WizardDlg<T> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	private final AWizardCard<T> d_firstCard;
	private final JLabel d_heading;
	private final JLabel d_cardTitle = new JLabel();
	private final JPanel d_cardHolder = new JPanel(new BorderLayout());
	private final JButton d_back = new JButton("< Back");
	private final JButton d_next = new JButton("Next >");
	/** The pages before the current one, the latest first. */
	private final Deque<AWizardCard<T>> d_previous = new ArrayDeque<AWizardCard<T>>();
	private AWizardCard<T> d_card;
	private T d_data;

	/**
	 * @param heading text shown above the pages
	 */
	public WizardDlg(Window owner, String title, String heading, AWizardCard<T> firstCard)
	{
		super(owner, title, CANCEL);
		d_firstCard = firstCard;
		setResizable(true);

		d_heading = new JLabel(heading);
		d_heading.setFont(d_heading.getFont().deriveFont(Font.BOLD));
		JPanel top = new JPanel(new BorderLayout(0, 4));
		top.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
		top.add(d_heading, BorderLayout.NORTH);
		top.add(d_cardTitle, BorderLayout.SOUTH);

		getDialogPane().setLayout(new BorderLayout());
		getDialogPane().add(top, BorderLayout.NORTH);
		getDialogPane().add(d_cardHolder, BorderLayout.CENTER);

		d_back.addActionListener(e -> back());
		d_next.addActionListener(e -> next());
		JButton cancel = getButton(CANCEL);
		setButtons(new JComponent[] { d_back, d_next, cancel });
		getRootPane().setDefaultButton(d_next);
	}

	/** Sets the data the pages fill in and shows the first page. */
	public void init(T data)
	{
		d_data = data;
		d_previous.clear();
		showCard(d_firstCard);
	}

	public T getData()
	{
		return d_data;
	}

	private void showCard(AWizardCard<T> card)
	{
		d_cardHolder.removeAll();
		d_card = card;
		card.load(d_data);
		d_cardHolder.add(card, BorderLayout.CENTER);
		d_cardTitle.setText(card.getTitle() == null ? "" : card.getTitle());
		d_back.setEnabled(!d_previous.isEmpty());
		d_next.setText(card.isLastCard() ? "Finish" : "Next >");
		d_cardHolder.revalidate();
		d_cardHolder.repaint();
		// a bigger page makes the dialog grow
		if(isShowing())
		{
			java.awt.Dimension pref = getPreferredSize();
			if(pref.width > getWidth() || pref.height > getHeight())
				setSize(Math.max(pref.width, getWidth()), Math.max(pref.height, getHeight()));
		}
	}

	private void back()
	{
		if(!d_previous.isEmpty())
			showCard(d_previous.pop());
	}

	/** Saves the page, then shows the next one, or finishes after the last. */
	private void next()
	{
		if(d_card == null || !d_card.save(d_data))
			return;
		AWizardCard<T> next = d_card.getNextCard(d_data);
		if(next == null)
		{
			endModal(OK);
			return;
		}
		d_previous.push(d_card);
		showCard(next);
	}
}
