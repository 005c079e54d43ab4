/*
 * Holds one enrichment as unparsed JSON text; ApplicationMediator parses it each time it reads the
 * address.
 */
package com.tordenex.main.bookshelf;

/**
 * One enrichment of a book, kept as its JSON object's text.
 */
public class AssetData {

	private final String json;

	public AssetData(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}
}
