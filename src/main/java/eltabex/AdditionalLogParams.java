/*
 * Supplies no extra log parameters: getAdditionalParams leaves the caller's list unchanged, and a
 * shared static INSTANCE is provided.
 */
package eltabex;

import java.util.List;

import thunderheadeng.gui.IAdditionalLogParams;

public class AdditionalLogParams implements IAdditionalLogParams {
	public static AdditionalLogParams INSTANCE = new AdditionalLogParams();
	
	@Override
	public void getAdditionalParams(List<String> params) {
	}
}
