/*
 * Tests the groups screens of a logged-in user: MyGroupsActivity lists groups, MyGroupEditActivity
 * edits one, and MyGroupInviteMemberActivity invites members. Robolectric only records started
 * activities, so each next screen is built from the recorded intent. Actions go through the item
 * dialog a row tap opens. The tests wait on the fake server's replies and check the rows, toasts,
 * messages and request paths that follow.
 */
package com.tordenex.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My groups, opened from the shelf's menu for the first book. */
@RunWith(RobolectricTestRunner.class)
public class MyGroupsTest {

	private AppParts app;

	@Before
	public void setUp() throws Exception {
		// Every test starts logged in, so group calls go to the fake server under user 7.
		app = AppParts.loggedIn("ann@example.org", "reader1");
	}

	private ActivityController<MyGroupsActivity> open() {
		// The menu tap only records the start; the activity is built from that intent, and setup
		// runs it through to resumed.
		app.shelf.onOptionsItemSelected(new RoboMenuItem(R.id.action_groups));
		Intent intent = shadowOf(app.shelf).getNextStartedActivity();
		ActivityController<MyGroupsActivity> groups = Robolectric.buildActivity(MyGroupsActivity.class, intent).setup();
		return groups;
	}

	private static List<String> rows(android.app.Activity screen, int list) {
		return AppParts.rows(screen.findViewById(list));
	}

	/**
	 * Taps the named row, which opens an item dialog, then clicks item number action in it. A
	 * failed tap reports the rows that were actually there.
	 */
	private static void act(MyGroupsActivity groups, String name, int action) {
		assertTrue(name + " not in " + rows(groups, R.id.groups_list), AppParts.tap(groups.findViewById(R.id.groups_list), name));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(action);
	}

	@Test
	public void listsTheGroupsAndJoinsLeavesAndDeletes() throws Exception {
		final MyGroupsActivity groups = open().get();
		TestSupport.idleUntil(() -> rows(groups, R.id.groups_list).size() == 3, "the groups");
		// Rows read "name (role)" and keep the server's order: owner, invited, member.
		assertEquals("[Tide readers (owner), Evening class (invited), Coastal club (member)]", rows(groups, R.id.groups_list).toString());

		// Item 0 on an invited group joins it; the group stays first and its role becomes member.
		act(groups, "Evening class", 0);
		TestSupport.idleUntil(() -> rows(groups, R.id.groups_list).get(0).equals("Evening class (member)"), "the join");
		assertEquals(groups.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), ShadowToast.getTextOfLatestToast());

		// Item 0 on a group the user is only a member of leaves it, so the row disappears.
		act(groups, "Coastal club", 0);
		TestSupport.idleUntil(() -> rows(groups, R.id.groups_list).size() == 2, "the leave");
		assertEquals(groups.getString(R.string.GROUP_LEFT_SUCCESSFULLY_MSG), ShadowToast.getTextOfLatestToast());

		// Item 1 on an owned group deletes it; the request path shows this group's id is g1.
		act(groups, "Tide readers", 1);
		TestSupport.idleUntil(() -> rows(groups, R.id.groups_list).size() == 1, "the delete");
		assertTrue(app.server.requests.contains("POST /api/user/7/groups/g1/delete"));
	}

	@Test
	public void invitesRenamingAndUninvitingShowOnTheEditScreenAndTheList() throws Exception {
		ActivityController<MyGroupsActivity> controller = open();
		final MyGroupsActivity groups = controller.get();
		TestSupport.idleUntil(() -> rows(groups, R.id.groups_list).size() == 3, "the groups");
		// Item 0 on an owned group opens its edit screen, whose intent is recorded on the list
		// activity.
		act(groups, "Tide readers", 0);
		ActivityController<MyGroupEditActivity> editing = Robolectric.buildActivity(MyGroupEditActivity.class,
				shadowOf(groups).getNextStartedActivity()).setup();
		final MyGroupEditActivity edit = editing.get();
		TestSupport.idleUntil(() -> rows(edit, R.id.group_members).size() == 2, "the members");
		// Member rows read "name (role, state)", with the owner first.
		assertEquals("Ann Reader (owners, joined)", rows(edit, R.id.group_members).get(0));

		edit.findViewById(R.id.group_invite).performClick();
		MyGroupInviteMemberActivity invite = Robolectric.buildActivity(MyGroupInviteMemberActivity.class,
				shadowOf(edit).getNextStartedActivity()).setup().get();
		((EditText) invite.findViewById(R.id.invite_emails)).setText("cy@example.org, di@example.org");
		// The two addresses are sent as one comma-separated field.
		invite.findViewById(R.id.invite_send).performClick();
		// Waits for both the invite screen to finish and the edit list to show all four members.
		TestSupport.idleUntil(() -> invite.isFinishing() && rows(edit, R.id.group_members).size() == 4, "the invited members");
		assertEquals("[Ann Reader (owners, joined), Ben Teacher (subscribers, joined), Cy Reader (subscribers, invited), "
				+ "Di Reader (subscribers, invited)]", rows(edit, R.id.group_members).toString());

		// Tapping Cy Reader and then saving takes Cy out of the group: the list drops from four to
		// three, and Di moves into third place.
		AppParts.tap(edit.findViewById(R.id.group_members), "Cy Reader");
		((EditText) edit.findViewById(R.id.group_name)).setText("Tide watchers");
		edit.findViewById(R.id.group_save).performClick();
		TestSupport.idleUntil(() -> rows(edit, R.id.group_members).size() == 3, "the update");
		assertEquals(edit.getString(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE),
				((TextView) edit.findViewById(R.id.groups_message)).getText().toString());
		assertEquals("Di Reader (subscribers, invited)", rows(edit, R.id.group_members).get(2));
		// The edit screen is torn down before returning, as leaving it would.
		editing.pause().stop().destroy();

		// Pausing and resuming the list is what brings the new group name into its first row.
		controller.pause().resume();
		assertEquals("Tide watchers (owner)", rows(groups, R.id.groups_list).get(0));
		act(groups, "Tide watchers", 0);
		MyGroupEditActivity again = Robolectric.buildActivity(MyGroupEditActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
		assertEquals("Tide watchers", ((EditText) again.findViewById(R.id.group_name)).getText().toString());
	}

	@Test
	public void offlineShowsTheNoNetworkMessage() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// No active network makes the screen show the not-connected message.
		shadowOf(manager).setActiveNetworkInfo(null);
		MyGroupsActivity groups = open().get();
		assertEquals(View.VISIBLE, groups.findViewById(R.id.groups_message).getVisibility());
		assertEquals(groups.getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET),
				((TextView) groups.findViewById(R.id.groups_message)).getText().toString());
	}
}
