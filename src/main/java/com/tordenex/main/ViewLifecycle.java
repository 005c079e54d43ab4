package com.tordenex.main;

import org.a.a.a.b.d_2;

/**
 * A screen that its start command hands the mediators it works with.
 */
public interface ViewLifecycle {

	void setPresenter(d_2 presenter);

	void setMediator(d_2 mediator);
}
