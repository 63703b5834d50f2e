/*
 * Holds a centre id and its stores, either parsed from an API result or passed in directly; a
 * failed result gives centre id 0 and no stores.
 */
package com.fenvaza.mallcomm.selection;

import androidx.annotation.NonNull;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.ListFilters;
import com.fenvaza.mallcomm.model.Store;
import com.fenvaza.mallcomm.result.ApiResult;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CentreStores {

	public final int centreId;
	public final List<Store> stores;

	public CentreStores(final int centreId, final List<Store> stores) {
		this.centreId = centreId;
		this.stores = stores;
	}

	/**
	 * Keeps the stores whose domain list contains the exact domain. When none match, this instance
	 * is returned unchanged with all its stores, not an empty set.
	 */
	@NonNull
	public CentreStores filterByDomain(@NonNull final String domain) {
		final List<Store> filtered = ListFilters.filter(stores, store -> store.domains.contains(domain));
		if (filtered.size() > 0) {
			return new CentreStores(centreId, filtered);
		}
		return this;
	}

	public CentreStores(@NonNull final ApiResult result) {
		if (result.isSuccess()) {
			final JSONObject data = result.getResultsObject();
			centreId = JsonHelper.getIntFirst(data, "centre_id", "centreid");
			stores = Store.parseList(JsonHelper.getJsonArray(data, "stores"));
		} else {
			centreId = 0;
			stores = Collections.emptyList();
		}
	}
}
