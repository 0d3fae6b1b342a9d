package eltabex.legacy_2006_2.legacy;

import java.util.Hashtable;

/** A serializable collection of all the BNDF lines in a model.
	<br><br>
	NOTE: addBNDFRecord() refuses records whose quantity is already
	in the list. The put() method is not overridden, so records added
	through put() are not checked for duplicates. */
public class BNDFList extends Hashtable {

	//============================== CLASS MEMBERS ===============================
	static final long serialVersionUID = 1L;

	//============================= INSTANCE MEMBERS =============================
	/** A boolean that tracks whether the BNDF output should be generated. */
	protected boolean d_bOutputEnabled = true;

	//============================= INSTANCE MEMBERS =============================
	//			CTORS			CTORS			CTORS
	//----------------------------------------------------------------------------
	/** Constructs an empty list. */
	public BNDFList() {}

	/** Constructs an empty list with the given enabled state. */
	public BNDFList( boolean outputEnabled ) {
		d_bOutputEnabled = outputEnabled;
	}

	//============================== INSTANCE METHODS ===========================
	/** Adds a BNDF record to this list. If a BNDF record that outputs information
		on the same quantity already exists, the record will not be added and
		false will be returned. Otherwise, the record is added and true is returned.
		Do not modify quantity after adding the record to the list. */
	public boolean addBNDFRecord( eltabex.legacy_2006_2.domain.BNDFRecord record ) {
		// Duplicates are judged by quantity alone, since quantity is the key. Changing a record's
		// quantity after adding it leaves it stored under the old key.
		eltabex.legacy_2006_2.domain.BNDFRecord existingRec = getBNDFRecord(record.getQuantity());

		// if this quantity exists already
		if ( existingRec != null ) {
			return false;
		} else {
			super.put( record.getQuantity(), record );
			return true;
		}
	}

	/** Returns the BNDF record that outputs information on the given quantity.
		This will return null if no such a record exists in this list. */
	public eltabex.legacy_2006_2.domain.BNDFRecord getBNDFRecord( String quantity ) {
		return (eltabex.legacy_2006_2.domain.BNDFRecord)super.get( quantity );
	}

	/** Removes the BNDF record that outputs information on the given quantity
		from the list. Returns true if a record was removed. */
	public boolean removeBNDFRecord( String quantity ) {
		eltabex.legacy_2006_2.domain.BNDFRecord existingRec = getBNDFRecord( quantity );

		// The record is destroyed before it is removed from the table. A quantity that is not
		// present has no effect and returns false.
		if (existingRec != null)
			existingRec.destroy();

		return super.remove( quantity ) != null;
	}

	/** Returns a copy of all of the BNDF records that are in this list. */
	public eltabex.legacy_2006_2.domain.BNDFRecord[] getAllBNDFRecords() {
		// The array is a new one, but the records in it are the same objects held in the list.
		return (eltabex.legacy_2006_2.domain.BNDFRecord[])values().
			toArray( new eltabex.legacy_2006_2.domain.BNDFRecord[size()] );
	}

	public boolean isOutputEnabled() {
		return d_bOutputEnabled;
	}

	public void setOutputEnabled( boolean enabled ) {
		d_bOutputEnabled = enabled;
	}
}
