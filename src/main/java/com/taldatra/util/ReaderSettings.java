/*
 * Holds at most one open package at a time. open closes any previous one first, and the stream and
 * read methods then work on it until release. When the path is not a valid zip, the field stays
 * null, so isOpen is false and reads give null or "".
 */
package com.taldatra.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Reads the entries of a book's package, a zip file that may be protected by a password.
 */
public class ReaderSettings {

	private ZipFile zip;

	public void open(String path, String password) {
		release();
		// A null or empty password opens the package without one.
		ZipFile file = password == null || password.equals("") ? new ZipFile(path) : new ZipFile(path, password.toCharArray());
		if (file.isValidZipFile()) {
			zip = file;
		}
	}

	public boolean isOpen() {
		return zip != null;
	}

	/** The entry's bytes, or null when the package has no such entry or cannot be read. */
	public InputStream openStream(String name) {
		try {
			FileHeader header = zip == null ? null : zip.getFileHeader(name);
			// The caller owns the returned stream and must close it.
			return header == null ? null : zip.getInputStream(header);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The entry's text; "" when it is missing or cannot be read, never null. */
	public String readEntry(String name) {
		InputStream in = openStream(name);
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The entry's bytes are taken as UTF-8 text.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public void release() {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			zip = null;
		}
	}
}
