package eltabex.gui.particle;

import eltabex.Intl;
import eltabex.domain.particle.Particle;

import thunderheadeng.gui.guiComboBox;

/**
 * A combo box of the kinds of particle. Its items are the String constants of this class, so a
 * selection may be compared with them by identity.
 */
public class PartDescCombo extends guiComboBox<String> {
	private static final long serialVersionUID = -7312766458026516237L;

	/**
	 * The items are these very instances, so comparing a selection with them by identity works
	 * even though the texts are translated.
	 */
	public static final String MASSLESS_TRACER = Intl.intl("Massless Tracer");
	public static final String LIQUID = Intl.intl("Liquid Droplet");
	public static final String SOLID = Intl.intl("Solid Particle");

	public PartDescCombo() {
		super(new String[] { MASSLESS_TRACER, LIQUID, SOLID });
		setSelectedItem(MASSLESS_TRACER);
	}

	/** Selects the item of the particle type. */
	public void initDesc(Particle.Type type) {
		switch (type) {
			case LIQUID:
				// The items are set by their constants so the identity comparison stays valid.
				setSelectedItem(LIQUID);
				break;
			case SOLID:
				setSelectedItem(SOLID);
				break;
			// Every type other than liquid and solid shows as a massless tracer; a null type
			// throws a NullPointerException in the switch.
			default:
				setSelectedItem(MASSLESS_TRACER);
				break;
		}
	}
}
