// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the dialog that picks a material from a database and edits its look (color, texture, opacity, texture size).
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Lists the materials of the database (and "no material" if allowed); the chosen one can be
 * edited. Edits are committed through {@link #commitMaterial} when another material is chosen,
 * before an action and on OK. The actions (new, import, remove...) are the subclass's.
 *
 * @param <T> type of the materials
 * @param <DB> type of the database
 */
public abstract class AMaterialDialog<T extends IAdvancedMaterial, DB extends IMaterialDB> extends guiDialog
		implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	private static final String NO_MATERIAL = "<none>";
	private static final String UV_SET = "uvset";

	protected final DB d_texDB;
	/** The chosen material, or null. */
	protected T d_choice;

	private final Events d_events;
	private final Class<T> d_type;
	private final boolean d_includeNull;

	private final DefaultListModel<Object> d_listModel = new DefaultListModel<>();
	private final JList<Object> d_list = new JList<>(d_listModel);
	private final ColorButton d_color = new ColorButton();
	private final ImageBtn d_image = new ImageBtn();
	private final JButton d_clearImage = new JButton("Clear");
	private final ValueField<UnitDouble> d_opacity;
	private final ValueField<UnitDouble> d_width;
	private final ValueField<UnitDouble> d_height;
	private final guiPanel d_editPanel = new guiPanel();
	private boolean d_updatingList;
	// the chosen material as first shown in the fields, to tell whether it was edited
	private IMatAttrs d_loadedAttrs;
	private UnitDouble d_loadedWidth, d_loadedHeight;

	/**
	 * @param init the material chosen first (may be null)
	 * @param includeNull if true, "no material" can be chosen
	 */
	public AMaterialDialog(JFrame parent, String title, Events events, Class<T> type, DB texDB, T init,
			boolean includeNull)
	{
		super(parent, title, OK | CANCEL);
		d_events = events;
		d_type = type;
		d_texDB = texDB;
		d_includeNull = includeNull;

		d_opacity = ValueFields.udFld(new UnitDouble(1.0, Unit.ONE),
				UnitDoubleVR.between(0.0, 1.0, Unit.ONE, true, true), getPercentageUnit());
		d_width = ValueFields.udFld(getLengthUnit());
		d_width.setFilter(v -> v != null && v.getValueNoUnit() > 0.0);
		d_height = ValueFields.udFld(getLengthUnit());
		d_height.setFilter(v -> v != null && v.getValueNoUnit() > 0.0);

		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_list.addListSelectionListener(e -> {
			if(!e.getValueIsAdjusting() && !d_updatingList)
				listSelectionChanged();
		});
		d_image.addActionListener(e -> getImageBtnListener().chooseNewImage(d_image, "Diffuse"));
		d_clearImage.addActionListener(e -> d_image.setImage(null));

		buildLayout();

		events.addObserver(this);
		reloadList();
		setChoice(init);
	}

	// --- subclass hooks ----------------------------------------------------------------------

	protected abstract void actionNew(ActionEvent e);

	protected abstract void actionImport(ActionEvent e);

	protected abstract void actionRemove(ActionEvent e);

	protected abstract void actionRemoveUnused(ActionEvent e);

	/**
	 * Saves edited attributes and texture size to the material.
	 *
	 * @param source the component to show errors over
	 */
	protected abstract void commitMaterial(T entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs,
			Component source);

	protected abstract IImageBtnListener getImageBtnListener();

	/** Unit of the texture size. */
	protected abstract IUnitSrc getLengthUnit();

	/** Unit of the opacity. */
	protected abstract IUnitSrc getPercentageUnit();

	// --- choice ------------------------------------------------------------------------------

	/** The chosen material (null for none). */
	public T getSelectedEntry() { return d_choice; }

	/** Chooses mat (null for none) and shows its attributes, without committing any edit. */
	public void setChoice(T mat)
	{
		d_choice = mat;
		d_updatingList = true;
		try {
			if(mat != null && !d_listModel.contains(mat))
				reloadList();
			if(mat == null && !d_includeNull)
				d_list.clearSelection();
			else
				d_list.setSelectedValue(mat == null ? NO_MATERIAL : mat, true);
		}
		finally {
			d_updatingList = false;
		}
		loadFields();
	}

	/** Attributes for a new material: white, with the given diffuse texture (may be null). */
	protected IMatAttrs newAttrs(Texture diffTex)
	{
		return new MatAttrs(IMatAttrs.DIFFUSE_COLOR, Color.WHITE, IMatAttrs.DIFFUSE_TEXTURE, diffTex);
	}

	/**
	 * Commits the edits of the chosen material, if any.
	 *
	 * @return false if a field holds an invalid value (the action is to be dropped)
	 */
	protected boolean preSave()
	{
		if(d_choice == null)
			return true;
		if(!d_opacity.validateData(true, true) || !d_width.validateData(true, true)
				|| !d_height.validateData(true, true))
			return false;
		IMatAttrs attrs = previewAttrs();
		UnitDouble width = d_width.getValue();
		UnitDouble height = d_height.getValue();
		if(!attrs.equals(d_loadedAttrs) || !width.equals(d_loadedWidth) || !height.equals(d_loadedHeight)) {
			commitMaterial(d_choice, width, height, attrs, this);
			d_loadedAttrs = attrs;
			d_loadedWidth = width;
			d_loadedHeight = height;
		}
		return true;
	}

	protected void showException(Exception e, String msg)
	{
		JOptionPane.showMessageDialog(this, msg + "\n" + e.getLocalizedMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return super.validateData(showWarn, allowModify) && preSave();
	}

	/** Follows additions and removals of materials. */
	@Override
	public void update(Events events)
	{
		if(!events.isAffected(d_type))
			return;
		reloadList();
		if(d_choice != null && !d_listModel.contains(d_choice))
			setChoice(null);
		else
			setChoice(d_choice);
	}

	@Override
	public void dispose()
	{
		d_events.removeObserver(this);
		super.dispose();
	}

	// --- private -----------------------------------------------------------------------------

	private void buildLayout()
	{
		JPanel actions = new JPanel(new GridLayout(0, 1, 0, 6));
		actions.add(actionButton("New...", this::actionNew));
		actions.add(actionButton("Import...", this::actionImport));
		actions.add(actionButton("Remove", this::actionRemove));
		actions.add(actionButton("Remove Unused", this::actionRemoveUnused));
		JPanel actionHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		actionHolder.add(actions);

		JPanel imagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		imagePanel.add(d_image);
		imagePanel.add(d_clearImage);

		GridBagHelper gb = new GridBagHelper(d_editPanel);
		gb.addTitle("Appearance");
		gb.addRow("Color:", d_color);
		gb.addRow("Texture:", imagePanel);
		gb.addRow("Opacity:", d_opacity, 1.0);
		gb.addRow("Texture width:", d_width, 1.0);
		gb.addRow("Texture height:", d_height, 1.0);
		gb.finalizeRows();

		JScrollPane listPane = new JScrollPane(d_list);
		listPane.setPreferredSize(new Dimension(220, 300));

		guiPanel pane = getDialogPane();
		pane.add(listPane, BorderLayout.WEST);
		pane.add(d_editPanel, BorderLayout.CENTER);
		pane.add(actionHolder, BorderLayout.EAST);
	}

	private static JButton actionButton(String text, java.util.function.Consumer<ActionEvent> action)
	{
		JButton btn = new JButton(text);
		btn.addActionListener(action::accept);
		return btn;
	}

	private void reloadList()
	{
		Object sel = d_list.getSelectedValue();
		boolean updating = d_updatingList;
		d_updatingList = true;
		try {
			d_listModel.clear();
			if(d_includeNull)
				d_listModel.addElement(NO_MATERIAL);
			for(Object mat : d_texDB.flatten()) {
				if(d_type.isInstance(mat))
					d_listModel.addElement(mat);
			}
			d_list.setSelectedValue(sel, false);
		}
		finally {
			d_updatingList = updating;
		}
	}

	private void listSelectionChanged()
	{
		Object sel = d_list.getSelectedValue();
		T mat = d_type.isInstance(sel) ? d_type.cast(sel) : null;
		if(mat == d_choice)
			return;
		if(!preSave()) {
			setChoice(d_choice); // back to the material with the invalid entry
			return;
		}
		setChoice(mat);
	}

	private static MatAttrs baseAttrs(IAdvancedMaterial mat)
	{
		return new MatAttrs().mergeWith(mat.getAttributes(), IMatAttrs.ALL);
	}

	private void loadFields()
	{
		boolean enabled = d_choice != null;
		d_editPanel.setEnabled(enabled);
		d_color.setEnabled(enabled);
		d_image.setEnabled(enabled);
		d_clearImage.setEnabled(enabled);
		d_opacity.setEnabled(enabled);
		d_width.setEnabled(enabled);
		d_height.setEnabled(enabled);
		if(!enabled)
			return;
		IMatAttrs attrs = d_choice.getAttributes();
		d_color.setColor(attrs.get(IMatAttrs.DIFFUSE_COLOR));
		Texture tex = attrs.getTexture(MatChannel.DIFFUSE);
		d_image.setImage(tex == null ? null : tex.image);
		d_opacity.setValue(new UnitDouble(attrs.getAlphaFromDiffuseAndOpacity() / 255.0, Unit.ONE));
		d_width.setValue(d_choice.getWidth());
		d_height.setValue(d_choice.getHeight());
		d_loadedAttrs = previewAttrs();
		d_loadedWidth = d_width.getValue();
		d_loadedHeight = d_height.getValue();
	}

	/** The chosen material's attributes as edited in the fields. */
	private IMatAttrs previewAttrs()
	{
		MatAttrs attrs = baseAttrs(d_choice);
		Color c = d_color.getColor();
		int alpha = (int) Math.round(d_opacity.getValue().getValue(Unit.ONE) * 255.0);
		attrs = attrs.applyColorToDiffuseAndOpacity(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
		Texture oldTex = attrs.getTexture(MatChannel.DIFFUSE);
		IImage img = d_image.getImage();
		Texture tex = img == null ? null : oldTex != null ? oldTex.apply(img) : Texture.repeated(img, UV_SET);
		return attrs.applyTexture(MatChannel.DIFFUSE, tex);
	}
}
