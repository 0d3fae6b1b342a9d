/*
 * Serializable holder that pairs a collection of model objects with a string of unprocessed
 * records and the serial version they were saved under. The shorter constructors default the
 * string to empty and the version to 165.
 */
package eltabex.io;

import java.io.Serializable;
import java.util.Collection;

import eltabex.domain.IPyroObject;

public class PyroDataContainer implements Serializable {
	static final long serialVersionUID = 1L;
	private final Collection<? extends IPyroObject> d_objects;
	private final String d_unprocessed;
	private final int d_serialVersion;
	
	public PyroDataContainer(Collection<? extends IPyroObject> objects) {
		this(objects,"");
	}
	
	public PyroDataContainer(Collection<? extends IPyroObject> objects, String unprocessed) {
		this(objects, unprocessed, 165);
	}
	
	public PyroDataContainer(Collection<? extends IPyroObject> objects, String unprocessed, int version) {
		d_objects = objects;
		d_unprocessed = unprocessed;
		d_serialVersion = version;
	}
	
	public Collection<? extends IPyroObject> getObjects() {
		return d_objects;
	}
	
	public String getUnprocessedRecords() {
		return d_unprocessed;
	}
	
	/**
	 * True only when the stored version equals the default 165 used by the shorter constructors.
	 */
	public boolean isCurrentVersion() {
		return d_serialVersion==165;
	}
}
