/*
 * Gives every screen no-op setPresenter and setMediator methods, so a screen overrides only the
 * one its start command calls. MyGroupsActivity does this for setMediator.
 */
package com.tordenex.main;

import android.app.Activity;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * The base of the app's screens; a screen takes the mediators it needs from its start command.
 */
public class BaseActivity extends Activity implements ViewLifecycle {

	@Override
	public void setPresenter(IMediator presenter) {
	}

	@Override
	public void setMediator(IMediator mediator) {
	}
}
