package com.tordenex.reader.feeds.d;

import android.app.Activity;

import com.tordenex.reader.ReaderBridge;
import com.tordenex.reader.annotation.c.AnnotationsMediatorImpl;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.feeds.e.ReTagFeedsView;
import com.tordenex.reader.feeds.e.ReTagViewMediator;
import com.tordenex.reader.feeds.f.FeedsHost;

import org.a.a.a.b.e_2;

/**
 * notification.b() is cast to Activity, ReTagAnnotationActivity and FeedsHost, so the sender must
 * pass an object that is all three.
 */
public class ReTagStartCommand extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

	@Override
	public void a(e_2 notification) {
		org.a.a.a.c.b.a_2 facade = ag();

		ReTagFeedsView viewMediator = null;
		// An existing instance under this name is reused and has a() run again. Otherwise a new
		// one is created and handed to facade.a.
		if (facade.i("ReTagViewMediator")) {
			viewMediator = (ReTagFeedsView) facade.j("ReTagViewMediator");
			viewMediator.a();
		} else {
			viewMediator = new ReTagViewMediator((Activity) notification.b());
			facade.a(viewMediator);
		}

		viewMediator.attachActivity((ReTagAnnotationActivity) notification.b());
    FeedsHost host = (FeedsHost) notification.b();
    host.setFeedsController(viewMediator);

    ReaderBridge annotations = null;
    // This uses the same name as FeedsStartCommand, so both screens share one annotations
    // mediator.
    if (facade.i("AnnotationsMediator")) {
      annotations = (ReaderBridge) facade.j("AnnotationsMediator");
      annotations.a();
    }
    else {
      annotations = new AnnotationsMediatorImpl((Activity) notification.b());
      facade.a(annotations);
    }
    host.setAnnotationManager(annotations);

	}

	@Override
	public void a(String noteName) {
		this.f_2 = noteName;
	}

}
