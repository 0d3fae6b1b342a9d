package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.domain.HeadRecord;

/**
 * This class will process the &amp;HEAD record and all of its associated parameters.
 *
 */
public class HeadProcessor extends AFDSRecordProcessor {

	public HeadProcessor(FDSParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	public String getFDSTypeParsed() {
		return "HEAD";
	}

	public void done() { }

	/**
	 * Only HEAD records are handled; CHID and TITLE are set on the single existing head record,
	 * and a non-string value raises a format exception.
	 */
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		boolean err = false;
		String chid, title;

		if (!"HEAD".equals(rec.getType())) {
			return false; //This record doesn't belong to HeadProcessor.
		}

		try {
			chid = (String) rec.getValue("CHID");
			title = (String) rec.getValue("TITLE");

			HeadRecord head = getContainer().getHeadManager().getHeadRecord();
			head.setTitle(title);
			head.setCHID(chid);

			flagPyroTypeAffected(HeadRecord.class);

		} catch (NullPointerException e) {
			err = true;
		} catch (ClassCastException e) {
			err = true;
		}

		if (err) {
			throw new FDSRecordFormatException(rec);
		}

		return true; //Assume the HeadProcessor handled the record
	}
}
