package eltabex.io.fds;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.NamesDB;
import thunderheadeng.util.Pair;

/**
 * Carries all information relevant to an object doing parsing on a PyroMod
 * from an FDS file.
 */
public class FDSParsingInfo {

  /** Option flag to throw an exception when an error is encountered. */
  public static final int DBL_FAIL_ON_ERROR = 0;

  /** Option flag to not throw an exception but save the error if one occurs. */
  public static final int DBL_CONTINUE_ON_ERROR = 1;

  /** Default debug level for the module. */
  public static final int DEFAULT_DEBUG_LEVEL = DBL_FAIL_ON_ERROR;

  /** Names database generator for the parsers. */
  private final NamesDB d_names;

  /** Name of the file being parsed. */
  private final String d_parsingFile;

  /** Container under construction. */
  private final PyroMod d_wContainer;

  /** Containers from which to read objects. */
  private final Collection<PyroMod> d_rContainers;

  /** Map of class and FDS ID pairs to the ID to look up instead. */
  private final Map<Pair<Class, String>, String> d_aliases;

  private int d_debugLevel;

  /** Results of the parse. */
  private final FDSParseResult d_parseResult = new FDSParseResult();

  public FDSParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod) {
    this(parsingFile, writeMod, readMod, DEFAULT_DEBUG_LEVEL);
  }

  /**
   * Creates a new parsing context.
   *
   * @param parsingFile The file being parsed
   * @param writeMod The PyroMod to update
   * @param readMod The PyroMod from which objects are also read
   * @param debugLevel The level for debugging output from parsing
   */
  public FDSParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod, int debugLevel) {
    // The cloned name database makes generated names avoid names already in the destination while
    // staying separate from it.
    d_names = writeMod.getNames().clone(true);
    d_parsingFile = parsingFile;
    d_debugLevel = debugLevel;
    d_wContainer = writeMod;
    // With the same model for reading and writing it is searched only once; otherwise the
    // destination is searched before the read model.
    if (readMod == writeMod) {
      d_rContainers = Arrays.asList(writeMod);
    } else {
      d_rContainers = Arrays.asList(writeMod, readMod);
    }
    d_aliases = new HashMap<>();
  }

  /**
   * Gets a names database generator for the given type.
   *
   * @param type The type variable
   * @return A name generator that will produce names unique to this parsing
   *         file.
   */
  public NameGenerator getNames(Class<?> type) {
    return d_names.getNames(type);
  }

  /**
   * Gets the name of the file being parsed.
   *
   * @return The name of the file being parsed
   */
  public String getParsingFile() {
    return d_parsingFile;
  }

  /**
   * Gets the debug level of the parse.
   *
   * @return The level of debug information
   */
  public int getDebugLevel() {
    return d_debugLevel;
  }

  /**
   * Gets the destination container for a parse.
   *
   * @return The pyro mod that will be updated
   */
  public PyroMod getContainer() {
    return d_wContainer;
  }

  /**
   * Gets the containers to search in before creating new objects: the
   * destination container, followed by the read container if it differs.
   */
  public Collection<PyroMod> getSourceContainers() {
    return d_rContainers;
  }

  /** Gets the results of the parse. */
  public FDSParseResult getParseResult() {
    return d_parseResult;
  }

  /**
   * Finds a named object of the given class with a given name in the given
   * containers. If it is not found, returns null.
   */
  public static <T extends IPyroObject> T findObject(Class<T> clazz, String name,
      PyroMod... containers) {
    return findObject(clazz, name, Arrays.asList(containers));
  }

  /**
   * Finds a named object of the given class with a given name in the given
   * containers. If it is not found, returns null.
   */
  @SuppressWarnings("unchecked")
  public static <T extends IPyroObject> T findObject(Class<T> clazz, String name,
      Collection<PyroMod> containers) {
    for (PyroMod container : containers) {
      Composite<? extends IPyroObject> root = getCategoryRoot(container, clazz);
      // A missing category root fails the assertion when assertions are on; otherwise that
      // container is skipped.
      assert root != null;
      if (root == null) continue;

      // Get recursive search of sub objects
      T result = root.find(name, clazz, true);
      if (result != null) return result;
    }
    return null;
  }

  /**
   * Gets the composite in this container which contains the given class. If it
   * is not found, returns null
   */
  private static Composite<? extends IPyroObject> getCategoryRoot(PyroMod container, Class type) {

    // Get objects rooted at this object directly
    for (IPyroObject child : container.getMembers()) {
      // A composite is chosen when its type is the requested class or a supertype of it; the first
      // match among the members wins.
      if (child instanceof Composite && ((Composite) child).getType().isAssignableFrom(type)) {
        return (Composite<? extends IPyroObject>) child;
      }
    }
    return null;
  }

  /**
   * Finds an object with a given name in the class in the read containers. If
   * it is not found, returns null.
   */
  public <T extends IPyroObject> T findObject(Class<T> clazz, String name) {

    // Check if any aliases exist for the requested class/name pair
    String aliasedId = d_aliases.get(new Pair<>(clazz, name));
    // An alias replaces the lookup name only for this class, and only once, so chained aliases are
    // not followed.
    if (aliasedId != null) {
      name = aliasedId;
    }
    return findObject(clazz, name, d_rContainers);
  }

  /**
   * Finds a named object of the given class in the destination container. If it
   * is not found, returns null.
   */
  public <T extends IPyroObject> T findReplacementObject(Class<T> clazz, String name) {
    // Only the destination is searched, unlike findObject, which also uses the read model.
    return findObject(clazz, name, d_wContainer);
  }

  /** Adds a warning to the current report. */
  public void addWarning(FDSParseWarning warning) {
    d_parseResult.warningReport.addWarning(warning);
  }

  /** Adds a warning to the current report. */
  public void addWarning(FDSParseRecord rec, String message, String action) {
    d_parseResult.warningReport.addWarning(new FDSParseWarning(rec, message, action));
  }

  /** Adds an alias for the given class and FDS ID. */
  public void addAlias(Class clazz, String fdsId, String alias) {
    d_aliases.put(new Pair<>(clazz, fdsId), alias);
  }
}
