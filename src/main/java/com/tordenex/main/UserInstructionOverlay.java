/*
 * Builds the help overlay in code, one text line for each entry of help_overlay_lines. A tap
 * anywhere on the layout calls finish.
 */
package com.tordenex.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.uk.dynamicreader.R;

/**
 * The reader's help overlay: what each control does; a tap closes it. The glossary line shows only
 * where the book has one.
 */
public class UserInstructionOverlay extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes pixels, so this is 24 pixels on every side, whatever the screen
		// density.
		layout.setPadding(24, 24, 24, 24);
		String[] lines = getResources().getStringArray(R.array.help_overlay_lines);
		for (int i = 0; i < lines.length; i++) {
			// The last entry of the array is treated as the glossary line.
			boolean glossaryLine = i == lines.length - 1;
			// The glossary line needs the showGlossary extra set to true; a missing extra counts
			// as false. With five entries and no extra, only the first four are shown.
			if (!glossaryLine || getIntent().getBooleanExtra("showGlossary", false)) {
				TextView text = new TextView(this);
				text.setText(lines[i]);
				layout.addView(text);
			}
		}
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(layout);
	}
}
