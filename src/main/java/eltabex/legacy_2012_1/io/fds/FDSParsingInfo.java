package eltabex.legacy_2012_1.io.fds;

import java.util.Arrays;
import java.util.Collection;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;

/**
 * Carries all information relevant to an object doing parsing on a PyroMod from an FDS file.
 */
public class FDSParsingInfo {

	/** Name of the file being parsed, or null. */
	private final String d_parsingFile;

	/** Container under construction. */
	private final PyroMod d_wContainer;

	/** Containers from which to read objects: the destination first. */
	private final Collection<PyroMod> d_rContainers;

	/** Results of the parse. */
	private final FDSParseResult d_parseResult = new FDSParseResult();

	/**
	 * @param parsingFile the file being parsed, or null
	 * @param writeMod the PyroMod to update
	 * @param readMod the PyroMod from which objects are also read
	 */
	public FDSParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod) {
		d_parsingFile = parsingFile;
		d_wContainer = writeMod;
		// Compared by identity; one model used for both roles is listed once, so it is not
		// searched twice.
		if (readMod == writeMod) {
			// Arrays.asList gives a fixed-size list, so callers cannot add containers.
			d_rContainers = Arrays.asList(writeMod);
		} else {
			d_rContainers = Arrays.asList(writeMod, readMod);
		}
	}

	public String getParsingFile() {
		return d_parsingFile;
	}

	/** Gets the destination container of the parse. */
	public PyroMod getContainer() {
		return d_wContainer;
	}

	/**
	 * Gets the containers to search before creating new objects: the destination, followed by
	 * the read container if it differs.
	 */
	public Collection<PyroMod> getSourceContainers() {
		return d_rContainers;
	}

	public FDSParseResult getParseResult() {
		return d_parseResult;
	}

	/**
	 * Finds the object of the given class and name in the given containers, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IPyroObject> T findObject(Class<T> clazz, String name, Collection<PyroMod> containers) {
		for (PyroMod container : containers) {
			Composite<? extends IPyroObject> root = getCategoryRoot(container, clazz);
			// The assert only fires with assertions enabled; otherwise a container without a
			// matching root is skipped.
			assert root != null;
			if (root == null) continue;

			// The first match in container order wins, so an object in the destination hides one
			// of the same name in the read model.
			T result = root.find(name, clazz, true);
			if (result != null) return result;
		}
		return null;
	}

	/** Gets the top level composite of the container that holds the given class, or null. */
	@SuppressWarnings("unchecked")
	private static Composite<? extends IPyroObject> getCategoryRoot(PyroMod container, Class<?> type) {
		for (IPyroObject child : container.getMembers()) {
			// Takes the first member composite whose type is the class or a supertype of it;
			// member order decides when several qualify.
			if (child instanceof Composite && ((Composite<?>) child).getType().isAssignableFrom(type)) {
				return (Composite<? extends IPyroObject>) child;
			}
		}
		return null;
	}

	/** Finds the object of the given class and name in the read containers, or null. */
	public <T extends IPyroObject> T findObject(Class<T> clazz, String name) {
		return findObject(clazz, name, d_rContainers);
	}

	/** Finds the object of the given class and name in the destination container, or null. */
	public <T extends IPyroObject> T findReplacementObject(Class<T> clazz, String name) {
		// Only the destination is searched, so objects that exist only in the read model are not
		// found.
		return findObject(clazz, name, Arrays.asList(d_wContainer));
	}

	public void addWarning(FDSParseWarning warning) {
		d_parseResult.warningReport.addWarning(warning);
	}

	public void addWarning(FDSParseRecord rec, String message, String action) {
		addWarning(new FDSParseWarning(rec, message, action));
	}
}
