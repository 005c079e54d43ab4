package com.tordenex.main;

import android.app.Activity;

import org.a.a.a.b.d_2;

/**
 * The base of the app's screens; a screen takes the mediators it needs from its start command.
 */
public class BaseActivity extends Activity implements ViewLifecycle {

	@Override
	public void setPresenter(d_2 presenter) {
	}

	@Override
	public void setMediator(d_2 mediator) {
	}
}
