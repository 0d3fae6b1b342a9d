package eltabex.domain;

/**
 * A domain object that the FDS writer can be told to write even when nothing in the model refers
 * to it (the "force write" option of the advanced FDS properties).
 */
public abstract class AWriteablePyroObject extends APyroObject {
	static final long serialVersionUID = 1L;

	/** Whether the object is written to the FDS file even when unreferenced. */
	private boolean d_forceWrite = false;

	public boolean isForceWrite() { return d_forceWrite; }

	public void setForceWrite(boolean forceWrite) {
		// No change event when the value is unchanged.
		if (d_forceWrite == forceWrite)
			return;
		d_forceWrite = forceWrite;
		changedEvt();
	}
}
