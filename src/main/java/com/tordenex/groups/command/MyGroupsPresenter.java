package com.tordenex.groups.command;

import android.app.Activity;

import com.tordenex.groups.mediator.GroupsMediator;
import com.tordenex.groups.mediator.MyGroupsMediator;

import com.tordenex.main.ViewLifecycle;

import org.a.a.a.b.e_2;

public class MyGroupsPresenter extends org.a.a.a.c.a.a_2 implements
		org.a.a.a.b.a_2 {

	@Override
	public void a(String id) {
		f_2 = id;
	}

	@Override
	public void a(e_2 event) {
		org.a.a.a.c.b.a_2 registry = ag();
		GroupsMediator mediator = null;
		// Reuse the registered mediator if there is one, otherwise register a new one
		if (registry.i("MyGroupsMediator")) {
			mediator = (GroupsMediator) registry.j("MyGroupsMediator");
			mediator.a();
		} else {
			// The event's b() object is cast both to Activity here and to ViewLifecycle below, so
			// it must be both.
			mediator = new MyGroupsMediator((Activity) event.b());
			registry.a(mediator);
		}
		((ViewLifecycle) (event.b())).setMediator(mediator);
	}
}
