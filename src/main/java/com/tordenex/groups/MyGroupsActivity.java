/*
 * Lists the current book's reading groups and opens an action dialog for the tapped one. onCreate
 * sends INITIALIZE_MY_GROUPS with this screen as the body; the command behind it sets the mediator
 * through setMediator, and the fetch that follows depends on that. Each row and dialog is chosen
 * from the group's user role: "owner", "invited" or anything else. Rows are rebuilt from
 * mediator.getGroups on every resume. onDestroy removes the mediator that the edit and invite
 * screens also look up.
 */
package com.tordenex.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookshelfGroup;
import com.tordenex.groups.mediator.MyGroupsMediator;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.core.ServiceLocator;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * The current book's reading groups: each can be opened for its actions as the user's place in it
 * allows (edit or delete an owned group, leave a joined one, join or reject an invitation). The start
 * registers the command that sets it up for INITIALIZE_MY_GROUPS.
 */
public class MyGroupsActivity extends BaseActivity {

	/**
	 * The notification name whose registered command prepares this screen, with the activity as
	 * its body.
	 */
	public static final String INITIALIZE_MY_GROUPS = "INITIALIZE_MY_GROUPS";
	private MyGroupsMediator mediator;
	private Book library;
	private ListView list;
	private TextView message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(this);
		message.setId(R.id.groups_message);
		message.setVisibility(View.GONE);
		list = new ListView(this);
		list.setId(R.id.groups_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes getGroups directly, which matches only while refreshGroups
				// builds the rows from that list in order.
				showActions(mediator.getGroups().get(position));
			}
		});
		layout.addView(message);
		layout.addView(list);
		setContentView(layout);
		// PureMVC delivers a notification synchronously, so the command has already called
		// setMediator when the next line runs. Swapping the two lines would leave mediator null.
		ServiceLocator.getInstance().sendNotification(INITIALIZE_MY_GROUPS, this);
		mediator.fetchAllGroupDetails();
	}

	/** Back in front: the groups as they are now, a renamed one included. */
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the rows first show whatever groups the
		// mediator holds before the fetch replies.
		refreshGroups();
	}

	@Override
	public void setMediator(IMediator mediator) {
		this.mediator = (MyGroupsMediator) mediator;
	}

	public void setLibrary(Book library) {
		this.library = library;
		// The screen title is the book's title.
		setTitle(library.getTitle());
	}

	public void showNoNetworkMessage() {
		message.setText(R.string.COMMON_NOT_CONNECTED_TO_INTERNET);
		message.setVisibility(View.VISIBLE);
	}

	/** Lists the groups with the user's place in each. */
	public void refreshGroups() {
		ArrayList<String> rows = new ArrayList<String>();
		String[] places = getResources().getStringArray(R.array.group_places);
		for (BookshelfGroup group : mediator.getGroups()) {
			String role = group.getUserRole();
			// The role picks an entry of group_places: "owner" takes index 0, "invited" index 2,
			// and any other role index 1. For example, a role of "member" shows places[1].
			rows.add(group.getName() + " (" + places[role.equals("owner") ? 0 : role.equals("invited") ? 2 : 1] + ")");
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void showActions(final BookshelfGroup group) {
		// The group is selected before the dialog opens, so the edit screen started from the
		// dialog finds it as the current group.
		mediator.selectGroup(group.getId());
		final String role = group.getUserRole();
		// The role chooses the item array, and onClick below maps the chosen index back by the
		// same role.
		int actions = role.equals("owner") ? R.array.group_owner_actions : role.equals("invited") ? R.array.group_invite_actions
				: R.array.group_member_actions;
		new AlertDialog.Builder(this).setTitle(group.getName()).setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For an owner, item 0 opens the edit screen and any other item deletes. For
				// "invited", item 0 joins and any other item rejects. For any other role, every
				// item leaves the group.
				if (role.equals("owner")) {
					if (which == 0) {
						startActivity(new Intent(MyGroupsActivity.this, MyGroupEditActivity.class));
					} else {
						mediator.deleteGroup(group.getId());
					}
				} else if (role.equals("invited")) {
					if (which == 0) {
						mediator.joinGroup(group.getId());
					} else {
						mediator.rejectInvite(group.getId());
					}
				} else {
					mediator.leaveGroup(group.getId());
				}
			}
		}).show();
	}

	@Override
	protected void onDestroy() {
		// Removes the mediator under the same name that MyGroupEditActivity and
		// MyGroupInviteMemberActivity retrieve it by.
		ServiceLocator.getInstance().removeMediator("MyGroupsMediator");
		super.onDestroy();
	}
}
