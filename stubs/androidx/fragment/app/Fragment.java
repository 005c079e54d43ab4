/* Stand-in for androidx's Fragment (not served by Maven Central): a part of a screen with its own arguments and
   view, created by its host through attach. */
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
	private Bundle arguments;
	private Activity activity;
	private View view;

	public void setArguments(Bundle arguments) {
		this.arguments = arguments;
	}

	public Bundle getArguments() {
		return arguments;
	}

	public Activity getActivity() {
		return activity;
	}

	public View getView() {
		return view;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** Called by the host once: the fragment creates its view for that activity. */
	public View attach(Activity activity, ViewGroup container) {
		this.activity = activity;
		// Saved state is always null here; androidx passes the saved Bundle when re-creating a
		// fragment.
		view = onCreateView(activity.getLayoutInflater(), container, null);
		return view;
	}
}
