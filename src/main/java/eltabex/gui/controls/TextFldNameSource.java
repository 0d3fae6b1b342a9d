package eltabex.gui.controls;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.text.JTextComponent;

import eltabex.domain.INamed;

/**
 * Names objects that are being edited in a dialog with a name field: a single object takes the
 * name typed in the field (which may not be saved yet); several objects keep their own names.
 */
public class TextFldNameSource implements ControlSelPnl.INameSource {

	private final JTextComponent d_nameFld;

	public TextFldNameSource(JTextComponent nameFld) {
		d_nameFld = nameFld;
	}

	@Override
	public Stream<String> apply(Stream<? extends INamed> objs) {
		// The stream is collected first because its size decides the result, and a stream can be
		// read only once.
		List<? extends INamed> list = objs.collect(Collectors.toList());
		// Exactly one object takes the field's text, saved or not. No objects give an empty
		// stream.
		if (list.size() == 1)
			return Stream.of(d_nameFld.getText());
		return list.stream().map(INamed::getName);
	}
}
