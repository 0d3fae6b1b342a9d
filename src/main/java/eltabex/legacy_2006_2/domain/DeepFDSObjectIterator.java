package eltabex.legacy_2006_2.domain;

/**
 * Walks every object below a composite, descending into nested composites; the composites
 * themselves are not returned, only their contents.
 */
public class DeepFDSObjectIterator extends FDSObjectIterator {

	public DeepFDSObjectIterator(final FDSComposite src) {
		// true selects the deep walk into nested composites.
		super(src, true);
	}
}
