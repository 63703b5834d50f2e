/*
 * Wraps an API result as a category tree; on failure it holds an empty root whose getChildren
 * returns null.
 */
package com.fenvaza.mallcomm.selection;

import com.fenvaza.mallcomm.model.Category;
import com.fenvaza.mallcomm.result.ApiResult;

public class CategoryResult {
	public final Category categories;

	public CategoryResult(final ApiResult result) {
		if (result.isSuccess()) {
			categories = Category.fromArray(result.getResultsArray());
		} else {
			categories = new Category();
		}
	}

	public Category getCategories() {
		return categories;
	}
}
