package com.tordenex.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyGroupsTest {

	private AppParts app;

	@Before
	public void setUp() throws Exception {
		app = new AppParts("fetchBookshelfData", "BOOKSHELF_DATA_FETCHED").login("ann@example.org", "reader1");
		app.loadShelf();
		app.library.selectBook("101");
	}

	private MyGroupsActivity open() {
		final MyGroupsActivity groups = Robolectric.buildActivity(MyGroupsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyGroupsActivity.class)).setup().get();
		TestSupport.idleUntil(() -> rows(groups).size() > 0, "the groups");
		return groups;
	}

	private static java.util.List<String> rows(MyGroupsActivity groups) {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		ListView list = (ListView) groups.findViewById(R.id.groups_list);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private static void act(MyGroupsActivity groups, String name, int action) {
		java.util.List<String> rows = rows(groups);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(name)) {
				((ListView) groups.findViewById(R.id.groups_list)).performItemClick(null, i, i);
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(dialog).clickOnItem(action);
				return;
			}
		}
		throw new AssertionError(name + " not in " + rows);
	}

	@Test
	public void listsTheGroupsAndJoinsLeavesRejectsAndDeletes() throws Exception {
		final MyGroupsActivity groups = open();
		assertEquals("[Tide readers (owner), Evening class (invited), Coastal club (member)]", rows(groups).toString());

		act(groups, "Evening class", 0);
		TestSupport.idleUntil(() -> rows(groups).get(0).equals("Evening class (member)"), "the join");
		assertEquals(groups.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), ShadowToast.getTextOfLatestToast());

		act(groups, "Coastal club", 0);
		TestSupport.idleUntil(() -> rows(groups).size() == 2, "the leave");
		assertEquals(groups.getString(R.string.GROUP_LEFT_SUCCESSFULLY_MSG), ShadowToast.getTextOfLatestToast());

		act(groups, "Tide readers", 1);
		TestSupport.idleUntil(() -> rows(groups).size() == 1, "the delete");
		assertTrue(app.server.requests.contains("POST /api/user/7/groups/g1/delete"));
	}

	@Test
	public void anInvitationIsRejected() {
		final MyGroupsActivity groups = open();
		act(groups, "Evening class", 1);
		TestSupport.idleUntil(() -> rows(groups).size() == 2, "the rejection");
		assertEquals(groups.getString(R.string.SUCCESSFULLY_INVITE_REJECTED_MSG), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anOwnedGroupIsRenamedAndInvitesAMember() throws Exception {
		MyGroupsActivity groups = open();
		act(groups, "Tide readers", 0);
		Intent intent = shadowOf(groups).getNextStartedActivity();
		final MyGroupEditActivity edit = Robolectric.buildActivity(MyGroupEditActivity.class, intent).setup().get();
		final ListView members = (ListView) edit.findViewById(R.id.group_members);
		TestSupport.idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2, "the members");
		assertEquals("Ann Reader (owners, joined)", members.getAdapter().getItem(0));

		((EditText) edit.findViewById(R.id.group_name)).setText("Tide watchers");
		edit.findViewById(R.id.group_save).performClick();
		TestSupport.idleUntil(() -> ((TextView) edit.findViewById(R.id.groups_message)).getText().length() > 0, "the update");
		assertEquals(edit.getString(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE),
				((TextView) edit.findViewById(R.id.groups_message)).getText().toString());
		assertEquals("Tide watchers", app.server.user("7") != null ? groupName("g1") : "");

		edit.findViewById(R.id.group_invite).performClick();
		MyGroupInviteMemberActivity invite = Robolectric.buildActivity(MyGroupInviteMemberActivity.class,
				shadowOf(edit).getNextStartedActivity()).setup().get();
		((EditText) invite.findViewById(R.id.invite_emails)).setText("cy@example.org");
		final int before = app.server.requests.size();
		invite.findViewById(R.id.invite_send).performClick();
		TestSupport.idleUntil(() -> app.server.requests.size() > before, "the refused invite");
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(!invite.isFinishing());
		((EditText) invite.findViewById(R.id.invite_emails)).setText("ben@example.org, ann@example.org");
		invite.findViewById(R.id.invite_send).performClick();
		TestSupport.idleUntil(invite::isFinishing, "the invite");
	}

	private String groupName(String id) throws Exception {
		java.lang.reflect.Field data = apiserver.ApiServer.class.getDeclaredField("data");
		data.setAccessible(true);
		org.json.JSONArray groups = ((org.json.JSONObject) data.get(app.server)).getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getString("id").equals(id)) {
				return groups.getJSONObject(i).getString("name");
			}
		}
		return null;
	}

	@Test
	public void offlineShowsTheNoNetworkMessage() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		MyGroupsActivity groups = Robolectric.buildActivity(MyGroupsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyGroupsActivity.class)).setup().get();
		assertEquals(View.VISIBLE, groups.findViewById(R.id.groups_message).getVisibility());
		assertEquals(groups.getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET),
				((TextView) groups.findViewById(R.id.groups_message)).getText().toString());
	}
}
