/*
 * Parses stores from JSON and keeps only those with a positive id and a non-empty name; the name
 * defaults to an empty string when the key is absent.
 */
package com.fenvaza.mallcomm.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvaza.mallcomm.Helpers.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
	public final int id;
	public final String name;
	public final List<String> domains;

	public Store(JSONObject json) {
		id = JsonHelper.getIntFirst(json, "localid", "local_id", "id");
		name = JsonHelper.getStringOr(json, "store_name", "");
		domains = JsonHelper.getStringList(json, "store_domains", Collections.emptyList());
	}

	/**
	 * Returns an unmodifiable list, and a null or empty array gives the shared empty list.
	 */
	@NonNull
	public static List<Store> parseList(@Nullable JSONArray jsonStores) {
		List<Store> stores;

		if (jsonStores != null && jsonStores.length() > 0) {
			stores = new ArrayList<>();
			for (int i = 0; i < jsonStores.length(); i++) {
				final JSONObject jsonStore = JsonHelper.getJsonObjectAt(jsonStores, i);
				if (jsonStore != null) {
					final Store store = new Store(jsonStore);
					if (store.isValid()) {
						stores.add(store);
					}
				}
			}

			stores = Collections.unmodifiableList(stores);
		} else {
			stores = Collections.emptyList();
		}

		return stores;
	}

	/**
	 * With stores, the result is defaultDomain followed by each store's name, so stores A and B
	 * give [defaultDomain, A, B]; with no stores it is just [defaultLabel].
	 */
	@NonNull
	public static List<String> domainsOrDefault(List<Store> stores, String defaultDomain, String defaultLabel) {
		List<String> domains = new ArrayList<>();
		if (stores.size() > 0) {
			domains.add(defaultDomain);
			for (final Store store : stores) {
				domains.add(store.name);
			}
		} else {
			domains.add(defaultLabel);
		}

		return domains;
	}

	public boolean isValid() {
		return id > 0 && name.length() > 0;
	}
}
