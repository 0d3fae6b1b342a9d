package eltabex.legacy_2006_2.domain;

/**
 * Represents the property definitions of certain AFDSObjects and IFaces.
 */
public interface IProps {

	/**
	 * @return the value of the property associated with <code>propIndex</code>.
	 */
	public abstract <T> T get(int propIndex);
}
