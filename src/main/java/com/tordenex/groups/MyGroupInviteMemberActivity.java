/*
 * Builds a screen in code with an email field, a Send button and a status line, and registers it
 * with the shared MyGroupsMediator. Send splits the field on commas and hands the non-blank
 * entries to the mediator, marked as coming from this screen. onDestroy clears the registration
 * again.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.groups.mediator.MyGroupsMediator;
import com.tordenex.main.core.ServiceLocator;

import java.util.ArrayList;

/**
 * Invites people to the chosen group by their emails, separated by commas.
 */
public class MyGroupInviteMemberActivity extends Activity {

	private MyGroupsMediator mediator;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediator = (MyGroupsMediator) ServiceLocator.getInstance().retrieveMediator("MyGroupsMediator");
		mediator.setInviteActivity(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText emails = new EditText(this);
		emails.setId(R.id.invite_emails);
		emails.setHint(R.string.MYGROUP_INVITE_HINT);
		status = new TextView(this);
		status.setId(R.id.groups_message);
		Button send = new Button(this);
		send.setId(R.id.invite_send);
		send.setText(R.string.MYGROUP_INVITE);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entries are trimmed and blanks are skipped, so "one, ,two " becomes ["one",
				// "two"]. An empty field gives an empty list, which is still sent.
				ArrayList<String> list = new ArrayList<String>();
				for (String email : emails.getText().toString().split(",")) {
					if (!email.trim().isEmpty()) {
						list.add(email.trim());
					}
				}
				// false marks the request as coming from this invite screen rather than from the
				// edit screen, and the proxy's notifications carry that flag back.
				mediator.sendInvites(list, false);
			}
		});
		layout.addView(emails);
		layout.addView(send);
		layout.addView(status);
		setContentView(layout);
	}

	public void showNoNetworkMessage() {
		status.setText(R.string.COMMON_NOT_CONNECTED_TO_INTERNET);
	}

	@Override
	protected void onDestroy() {
		// Clears the reference that onCreate gave the mediator.
		mediator.setInviteActivity(null);
		super.onDestroy();
	}
}
