/*
 * Declares the two setters a start command uses to hand a screen its mediators. BaseActivity
 * implements both as empty methods.
 */
package com.tordenex.main;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * A screen that its start command hands the mediators it works with.
 */
public interface ViewLifecycle {

	void setPresenter(IMediator presenter);

	void setMediator(IMediator mediator);
}
