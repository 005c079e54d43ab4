package com.tordenex.reader.controller;

import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.c.AnnotationsMediatorImpl;

import org.a.a.a.b.d_2;
import org.a.a.a.b.e_2;

/**
 * Sets up the reader screen sent as the notification's body: its view mediator
 * ("ReaderViewMediator") and annotations mediator ("AnnotationsMediator"), created or reused.
 */
public class InitializeReaderCommand extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

	@Override
	public void a(e_2 notification) {
		org.a.a.a.c.b.a_2 facade = ag();
		ReaderActivity activity = (ReaderActivity) notification.b();
		d_2 view;
		if (facade.i("ReaderViewMediator")) {
			view = facade.j("ReaderViewMediator");
			((ReaderViewMediator) view).setReader(activity);
			view.a();
		} else {
			view = new ReaderViewMediator(activity);
			facade.a(view);
		}
		d_2 annotations;
		if (facade.i("AnnotationsMediator")) {
			annotations = facade.j("AnnotationsMediator");
			((AnnotationsMediatorImpl) annotations).setActivity(activity);
			annotations.a();
		} else {
			annotations = new AnnotationsMediatorImpl(activity);
			facade.a(annotations);
		}
		activity.setPresenter(view);
		activity.bindView(annotations);
	}

	@Override
	public void a(String key) {
		this.f_2 = key;
	}
}
