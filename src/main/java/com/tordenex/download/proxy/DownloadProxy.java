package com.tordenex.download.proxy;

/**
 * Downloads books' packages from the service and keeps their status.
 */
public class DownloadProxy extends org.a.a.a.c.e.a_2 implements org.a.a.a.b.h {

	public DownloadProxy(String name) {
		super(name);
	}

	/** Forgets the downloads of the user who logged out. */
	public void reset() {
	}
}
