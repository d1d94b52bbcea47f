/*
 * Pairs a Category with a flag telling whether it is currently enabled.
 */
package dk.prirebex.api.entities.application;

import dk.prirebex.api.entities.response.Category;

public class ToggableProviderCategory {
	public Category category;
	public boolean isEnabled;
	
	public ToggableProviderCategory(Category cat, boolean isApplied) {
		category = cat;
		isEnabled = isApplied;
	}
}
