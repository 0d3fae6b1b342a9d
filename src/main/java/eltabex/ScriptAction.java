package eltabex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.Action;
import javax.swing.JOptionPane;

import thunderheadeng.gui.guiAction;

/**
 * Runs a user script from the plugins folder (a JavaScript file) with the Java scripting engine
 * registered for its extension. The script sees the application as {@code app}, its model as
 * {@code model} and a {@link ScriptApi} as {@code api}.
 */
public class ScriptAction extends guiAction {
	private static final long serialVersionUID = 1L;

	private final File d_script;

	public ScriptAction(File script) {
		// The action is labelled with the file name without its extension.
		super(getName(script));
		d_script = script;
		putValue(Action.SHORT_DESCRIPTION, script.getAbsolutePath());
	}

	/** The file name without its extension. */
	private static String getName(File script) {
		String name = script.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name like ".js" whole instead of making it empty. "run.js" gives "run".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EltaBex app = EltaBex.getApp();
		// Text after the last dot: "a.b.js" gives "js". A name without a dot is used whole as the
		// extension.
		String ext = d_script.getName().substring(d_script.getName().lastIndexOf('.') + 1);
		ScriptEngine engine = new ScriptEngineManager().getEngineByExtension(ext);
		if (engine == null) {
			showError(app, String.format(Intl.intl("No script engine is installed for %s files."), "." + ext));
			return;
		}
		Bindings bindings = engine.createBindings();
		bindings.put("app", app);
		bindings.put("model", app.getMediator());
		bindings.put("api", new ScriptApi());
		// Read as UTF-8. The reader is closed even when eval throws.
		try (Reader in = Files.newBufferedReader(d_script.toPath(), StandardCharsets.UTF_8)) {
			engine.eval(in, bindings);
		} catch (Exception ex) {
			ex.printStackTrace();
			showError(app, String.format(Intl.intl("The script %s failed:\n%s"), d_script.getName(), ex.getMessage()));
		}
	}

	private static void showError(EltaBex app, String msg) {
		JOptionPane.showMessageDialog(app.getMainFrame(), msg, Intl.intl("Script Error"), JOptionPane.ERROR_MESSAGE);
	}
}
