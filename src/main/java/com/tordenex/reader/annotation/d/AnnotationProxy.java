package com.tordenex.reader.annotation.d;

/**
 * The annotations' proxy, registered as ANNOTATION_PROXY for the feeds screens.
 */
public class AnnotationProxy extends org.a.a.a.c.e.a_2 implements org.a.a.a.b.h {

	public AnnotationProxy(String name) {
		super(name);
	}
}
