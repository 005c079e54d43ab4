/*
 * An empty PureMVC proxy that adds nothing to Proxy beyond a constructor taking its registration
 * name.
 */
package com.tordenex.reader.annotation.model;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * The annotations' proxy, registered as ANNOTATION_PROXY for the feeds screens.
 */
public class AnnotationProxy extends Proxy implements IProxy {

	public AnnotationProxy(String name) {
		super(name);
	}
}
