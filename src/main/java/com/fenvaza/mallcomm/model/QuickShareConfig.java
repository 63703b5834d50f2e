/*
 * Parses the quick-share rules of a category. Each rule is a count and a list of MIME types, with
 * an optional maximum image size. The config answers how many files of a kind may be shared and
 * whether given types are allowed. Entries with a count that is not positive, or with no MIME
 * types, are dropped while parsing.
 */
package com.fenvaza.mallcomm.model;

import androidx.annotation.NonNull;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.Helpers.JsonPutHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickShareConfig {

	public enum MimeKind {
		Unclassified,
		Image,
		Document;

		public static MimeKind fromMimeType(String mime) {
			// Any type starting with "image", such as image/png, counts as an image, and
			// application/pdf is the only document type.
			if (mime.startsWith("image"))
				return Image;

			if (mime.equals("application/pdf"))
				return Document;

			return Unclassified;
		}
	}

	public static class QuickShareRule {
		int count;
		int maxImageSize;
		List<String> mimeTypes;

		QuickShareRule(int count, int maxImageSize, List<String> mimeTypes) {
			this.count = count;
			this.maxImageSize = maxImageSize;
			this.mimeTypes = mimeTypes;
		}

		public boolean matchesKind(final MimeKind kind) {
			for (String mime : mimeTypes) {
				if (MimeKind.fromMimeType(mime) == kind)
					return true;
			}

			return false;
		}
	}

	private final List<QuickShareRule> rules = new ArrayList<>();

	public QuickShareConfig(@NonNull final JSONArray config) {

		for (int i = 0; i < config.length(); ++i) {

			final JSONObject item = JsonHelper.getJsonObjectAt(config, i);
			if (item == null) continue;

			int count = JsonHelper.getInt(item, "count");
			int maxImageSize = JsonHelper.getIntOr(item, "image_max_size", 0);

			List<String> mimeTypes = JsonHelper.getStringList(item, "mime_types", Collections.emptyList());

			if (count > 0 && mimeTypes.size() > 0) {
				rules.add(new QuickShareRule(count, maxImageSize, mimeTypes));
			}
		}
	}

	public int getImageMaxSize() {
		for (QuickShareRule rule : rules) {
			if (rule.maxImageSize > 0) {
				return rule.maxImageSize;
			}
		}

		// The first rule with a positive size wins, and 1920 is used when no rule sets one.
		return 1920;
	}

	public int totalCount() {
		int total = 0;
		for (QuickShareRule rule : rules) {
			total += rule.count;
		}
		return total;
	}

	/**
	 * Sums the counts of every rule that lists at least one type of that kind. For example, rules
	 * {3: image/jpeg, application/pdf} and {2: image/png} give 5 for Image and 3 for Document.
	 */
	public int countMatching(final MimeKind kind) {
		int count = 0;

		for (QuickShareRule rule : rules) {
			if (rule.matchesKind(kind))
				count += rule.count;
		}

		return count;
	}

	/**
	 * An empty list is accepted, but any null entry makes the result false.
	 */
	public boolean acceptsAll(List<String> values) {
		int count = 0;
		for (String mime : values) {
			if (mime != null && accepts(mime))
				++count;
		}

		return count == values.size();
	}

	/**
	 * Compares the exact string with each rule's list, so image/png is accepted only if a rule
	 * lists it as written.
	 */
	public boolean accepts(String mime) {
		for (QuickShareRule rule : rules) {
			if (rule.mimeTypes.contains(mime))
				return true;
		}

		return false;
	}

	public JSONArray toJson() {

		final JSONArray result = new JSONArray();

		for (QuickShareRule rule : rules) {

			final JSONObject item = new JSONObject();
			JsonPutHelper.putInt(item, "count", rule.count);
			JsonPutHelper.putInt(item, "image_max_size", rule.maxImageSize);
			JsonPutHelper.putStringList(item, "mime_types", rule.mimeTypes);

			result.put(item);
		}

		return result;
	}

	@Override public String toString() {
		return toJson().toString();
	}
}
