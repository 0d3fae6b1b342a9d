/*
 * Event type with no fields; receivers learn only that a change happened.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

public class ColorChangedEvent {}
