/*
 * Builds the edit screen in code and registers it with the shared MyGroupsMediator, whose current
 * group supplies the name and the members. onCreate asks the mediator for the members;
 * onMembersFetched then lists them in getMembers order, which is also the order tap positions are
 * read in. Tapping invited members collects their ids until Save sends the trimmed name, an empty
 * list and those ids to updateGroup. Invite opens the invite screen, onInviteRequestCompleted
 * reads the members again, and onDestroy undoes the registration made in onCreate.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.taldatra.dialog.LoadingDialog;
import com.tordenex.groups.mediator.MyGroupsMediator;
import com.tordenex.main.core.ServiceLocator;

import java.util.ArrayList;

/**
 * Edits the chosen group: its name and its members; an invited member can be uninvited, and more
 * members can be invited.
 */
public class MyGroupEditActivity extends Activity {

	/**
	 * Looked up by name from the facade, so this screen and the other group screens share one
	 * instance and its current group.
	 */
	private MyGroupsMediator mediator;
	private EditText name;
	private ListView members;
	private TextView status;
	/**
	 * Ids of invited members tapped since the last member fetch, each held once.
	 */
	private final ArrayList<String> uninvited = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediator = (MyGroupsMediator) ServiceLocator.getInstance().retrieveMediator("MyGroupsMediator");
		mediator.setEditActivity(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		name = new EditText(this);
		name.setId(R.id.group_name);
		name.setText(mediator.getCurrentGroup().getName());
		status = new TextView(this);
		status.setId(R.id.groups_message);
		members = new ListView(this);
		members.setId(R.id.group_members);
		members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes getMembers directly. It matches only because
				// onMembersFetched builds the rows from that same list in the same order.
				Group member = mediator.getCurrentGroup().getMembers().get(position);
				// Only a member whose status is "invited" is collected. A joined member's tap does
				// nothing, and a second tap on an invited one neither adds the id again nor
				// removes it.
				if (member.getStatus().equals("invited") && !uninvited.contains(member.getId())) {
					uninvited.add(member.getId());
				}
			}
		});
		Button invite = new Button(this);
		invite.setId(R.id.group_invite);
		invite.setText(R.string.MYGROUP_INVITE);
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyGroupEditActivity.this, MyGroupInviteMemberActivity.class));
			}
		});
		Button save = new Button(this);
		save.setId(R.id.group_save);
		save.setText(R.string.COMMON_SAVE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed, so "  Book club " is sent as "Book club". The empty list
				// goes in the second place, and uninvited is passed as the live list, not a copy.
				mediator.updateGroup(name.getText().toString().trim(), new ArrayList<String>(), uninvited);
			}
		});
		layout.addView(name);
		layout.addView(status);
		layout.addView(invite);
		layout.addView(save);
		layout.addView(members);
		setContentView(layout);
		// The loading dialog is set up before the refresh, and onMembersFetched dismisses it once
		// the members are in.
		LoadingDialog.init(this);
		mediator.refreshEditGroup();
	}

	public void showNoNetworkMessage() {
		status.setText(R.string.COMMON_NOT_CONNECTED_TO_INTERNET);
	}

	/** Lists the members with their role and status. */
	public void onMembersFetched() {
		LoadingDialog.getInstance().dismissSafely();
		// Old tap selections are dropped because the new list can put different members at the
		// same positions.
		uninvited.clear();
		ArrayList<String> rows = new ArrayList<String>();
		for (Group member : mediator.getCurrentGroup().getMembers()) {
			// A row reads as name, then role and status in brackets, for example "Reader
			// (subscribers, invited)".
			rows.add(member.getName() + " (" + member.getRole() + ", " + member.getStatus() + ")");
		}
		members.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	public void showError(String message) {
		status.setText(message);
	}

	public void showSuccess(String message) {
		status.setText(message);
	}

	/** Invitations from this screen went out: the members are read again. */
	public void onInviteRequestCompleted() {
		mediator.refreshEditGroup();
	}

	@Override
	protected void onDestroy() {
		// Clears the reference that onCreate gave the mediator, before the activity is torn down.
		mediator.setEditActivity(null);
		super.onDestroy();
	}
}
