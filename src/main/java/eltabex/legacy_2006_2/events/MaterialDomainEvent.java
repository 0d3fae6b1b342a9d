package eltabex.legacy_2006_2.events;

import java.util.Collection;

import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;

/**
 * Event about materials. Added and removed materials are reported with the MaterialList holding them.
 */
public class MaterialDomainEvent extends PyroDomainEvent<MaterialList, Material> {

	public MaterialDomainEvent(final Material material, final int eventType) {
		super(material, Material.class, eventType);
	}

	/**
	 * Several materials in one event carry no MaterialList; only the single-material form names
	 * the list holding it.
	 */
	public MaterialDomainEvent(final Collection<? extends Material> materials, final int eventType) {
		super(materials, Material.class, eventType);
	}

	public MaterialDomainEvent(final MaterialList parent, final Material material, final int eventType) {
		super(parent, material, Material.class, eventType);
	}
}
