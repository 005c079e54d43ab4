/*
 * Serves the open book's package files over HTTP on the loopback address. One shared server starts
 * on the first call to start, and every later call only swaps in the newly opened book's settings.
 * Each request path, without its leading slash, goes to those settings to open a stream. A missing
 * stream becomes a 404, and a found one is streamed back with a MIME type guessed from the file
 * name.
 */
package com.tordenex.reader.server;

import com.taldatra.util.ReaderSettings;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;

/**
 * A server on this device that serves the open book's package to the reader's web view; its
 * address is the base of the book's pages.
 */
public class LocalContentServer extends NanoHTTPD {

	/**
	 * Shared by every caller; it stays null until the first start and is never cleared here.
	 */
	private static LocalContentServer instance;
	private ReaderSettings settings;

	private LocalContentServer() {
		// Port 0 lets the system choose any free port; getBaseUrl reads back the real one, so
		// callers must never assume a fixed port.
		super("127.0.0.1", 0);
	}

	/** Starts the server, once, for the open book's package. */
	public static LocalContentServer start(ReaderSettings settings) throws IOException {
		if (instance == null) {
			instance = new LocalContentServer();
			instance.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		}
		// Assigned on every call, not just the first, so opening a second book points the running
		// server at that book's content.
		instance.settings = settings;
		return instance;
	}

	/** Null until a book has been opened. */
	public static LocalContentServer getInstance() {
		return instance;
	}

	/** The server's address, without a trailing slash. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getListeningPort();
	}

	@Override
	public Response serve(IHTTPSession session) {
		// Drops the leading slash, so a request for /OPS/s2.xhtml asks the settings for
		// OPS/s2.xhtml.
		String path = session.getUri().substring(1);
		InputStream in = settings == null ? null : settings.openStream(path);
		if (in == null) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
		}
		return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), in);
	}
}
