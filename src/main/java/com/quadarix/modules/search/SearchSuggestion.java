/*
 * Carries one search suggestion's title, type and intent data as mutable fields, which stay null
 * until set.
 */
package com.quadarix.modules.search;

public class SearchSuggestion {

	private String title;
	private String type;
	private String intentData;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIntentData() {
		return intentData;
	}

	public void setIntentData(String intentData) {
		this.intentData = intentData;
	}
}
