package eltabex.legacy_2006_2.domain;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;

/** Model of the HEAD record. HEAD records
 * specify the CHID and TITLE of the currently loaded FDS model.
*/
public class HeadRecord extends ADomainObject<PyroMod>
	implements Serializable, IFDSRenderable, IPyroObject {

	/** Class version ID for the Serializable interface.
	*/
	static final long serialVersionUID = 1; 

	/** The chid of the FDS model.
	*/
	String d_chid;

	/** The title of the FDS model.
	*/
	String d_title;

	/** The maximum number of characters that the get/setCHID may set.
	*/
	public static final int MAX_CHID_LENGTH = 30;

	/** The maximum number of characters that the get/setTitle may set.
	*/
	public static final int MAX_TITLE_LENGTH = 60;

	/** Creates a new HeadRecord with blank CHID and title. */
	public HeadRecord()
		{
		d_chid = null;
		d_title = null;
		}

	/** Creates a new HeadRecord with CHID "chid" and TITLE "title". 
	*/
	public HeadRecord(String chid, String title)
		{
		// Both fields start null so the setters below decide the stored values; a null argument
		// stays null and is omitted from the HEAD record.
		d_chid = null;
		d_title = null;
		// Each setter fires a domain event, so construction through this path notifies listeners
		// twice.
		setTitle(title);
		setCHID(chid);
		}

	/** Returns true if obj is a HeadRecord and has the same CHID and 
	* TITLE.
	*/
	public boolean equals(Object o)
		{
		if (!(o instanceof HeadRecord))
			return false;
		HeadRecord h = (HeadRecord)o;
		// Null-safe comparison: two records with null CHIDs, or null titles, count as equal.
		return (d_chid == null ? h.d_chid == null : 
			d_chid.equals(h.d_chid)) && (d_title == null ? 
			h.d_title == null : d_title.equals(h.d_title));
		}

	/** Returns a deep copy of this object.
	*/
	public Object clone()
		{
		// The constructor re-runs the formatting on already formatted strings, which leaves them
		// unchanged, so the copy matches this object.
		return new HeadRecord(d_chid, d_title);
		}

	/** Sets the title to a properly formatted equivalent of title. Note
	* that titles may be up to MAX_TITLE_LENGTH (60) characters. For
	* details, see getProperTitle.
	*/
	public void setTitle(String title)
		{
		d_title = getProperTitle(title);
		fireDomainEvent(new PyroDomainEvent(this, HeadRecord.class, PyroDomainEvent.OBJECT_CHANGED));
		}

	/** Sets the CHID to a properly formatted equivalent of chid. Note
	* that CHIDs may be up to MAX_CHID_LENGTH (30) characters. For details 
	* see getProperCHID.
	*/
	public void setCHID(String chid)
		{
		d_chid = getProperCHID(chid);
		fireDomainEvent(new PyroDomainEvent(this, HeadRecord.class, PyroDomainEvent.OBJECT_CHANGED));
		}

	/** Returns the title of the FDS model.
	*/
	public String getTitle()
		{
		return d_title;
		}

	/** Returns the CHID of the FDS model.
	*/
	public String getCHID()
		{
		return d_chid;
		}

	/** Returns "HEAD"
	*/
	public String getFDSType()
		{
		return "HEAD";
		}

	/** Adds the FDSInputRecord for the HEAD record to recs. In other
	* words, adds {HEAD CHID="simpleFile" TITLE="Normal Room Fire"}.
	*/
	public void getInputRecords(Collection<FDSInputRecord> recs)
		{
		FDSInputRecord rec = new FDSInputRecord();
		rec.setType("HEAD");
		// A null field is left out entirely rather than written as an empty value.
		if (d_chid != null)
			{
			rec.setValue("CHID", d_chid);			
			}
		if (d_title != null)
			{
			rec.setValue("TITLE", d_title);
			}
		// Don't add empty records
		if (!rec.empty())
			{
			recs.add(rec);
			}
		}

	/** Returns a properly formatted version of requestedCHID. 
	* The requested CHID will be
	* modified as follows: stripped of surrounding whitespace and any
	* directory path, stripped of any file extension, and remaining dots
	* and spaces replaced by underscores. The final CHID will be truncated to
	* MAX_CHID_LENGTH (30) characters. Returns null if requestedCHID is null.
	*/
	public static String getProperCHID(String requestedCHID)
		{
		if (requestedCHID == null)
			{
			return null;
			}
		String newCHID = requestedCHID.trim();
		// Only File.getName is used, to drop any directory part; no file is touched. For example "
		// runs/room fire.v2.fds " becomes "room fire.v2" and then "room_fire_v2".
		File temp = new File(newCHID);
		newCHID = temp.getName();
		// Only the last dot counts as the extension, so "a.b.c" keeps "a.b" and then becomes
		// "a_b".
		int extIndex = newCHID.lastIndexOf('.');
		if (extIndex >= 0)
			{
			newCHID = newCHID.substring(0, extIndex);
			}
		// replace all extant dots
		newCHID = newCHID.replace('.', '_');
		// replace all extant spaces
		newCHID = newCHID.replace(' ', '_');
		// check length
		if (newCHID.length() > MAX_CHID_LENGTH)
			{
			// Truncation happens after the replacements, so the result never exceeds 30
			// characters.
			newCHID = newCHID.substring(0, MAX_CHID_LENGTH);
			}
		return newCHID;
		}

	/** Returns a properly formatted title from requestedTitle,
	* free from leading and ending whitespace.
	* The title will be truncated to
	* MAX_TITLE_LENGTH (60) charaters. Returns null if requestedTitle is 
	* null.
	*/
	public static String getProperTitle(String requestedTitle)
		{
		if (requestedTitle == null)
			{
			return null;
			}
		// Trimming happens before truncation, so leading spaces never use up the 60-character
		// limit.
		String newTitle = requestedTitle.trim();
		// check length
		if (newTitle.length() > MAX_TITLE_LENGTH)
			{
			newTitle = newTitle.substring(0, MAX_TITLE_LENGTH);
			}
		return newTitle;
		}

	/** Returns "Head Record"
	*/
	public String getTypeDescription() {return "Head Record";}

	}
